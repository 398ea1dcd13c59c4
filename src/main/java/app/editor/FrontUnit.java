/*
 * One stretch of a war front held by a side: the packed front cells (x << 16 | y & 0xFFFF), their
 * centre once sealed, the side fighting from and towards, its tactic and the point it aims at.
 */
package app.editor;

import com.badlogic.gdx.utils.IntArray;

public class FrontUnit {

    public enum Tactic {
        PUSH, THRUST, ENCIRCLE, DEFEND, NAVAL_INVASION
    }

    public final int fromId;
    public final int toId;
    public final int owner;
    /** The two nations of the front under the names the pair matcher compares. */
    public final int sourceId, targetId;
    public Tactic tactic;
    public final IntArray cells = new IntArray(16);
    public int slot;
    public float weight = 1f;
    public float posX;
    public float posY;
    public float targetX;
    public float targetY;
    public boolean playerOwned;

    public FrontUnit(int fromId, int toId, Tactic tactic) {
        this.fromId = fromId;
        this.toId = toId;
        this.owner = fromId;
        this.sourceId = fromId;
        this.targetId = toId;
        this.tactic = tactic;
    }

    public final void addCell(int x, int y) {
        cells.add(x << 16 | y & 0xFFFF);
    }

    /** Fixes the unit's position at the centre of its cells. */
    public final void seal() {
        int n = cells.size;
        if (n == 0) return;
        float sx = 0f, sy = 0f;
        for (int i = 0; i < n; i++) {
            int p = cells.get(i);
            sx += p >> 16;
            sy += (short) (p & 0xFFFF);
        }
        posX = sx / n;
        posY = sy / n;
    }

    public final void setTarget(float x, float y) {
        targetX = x;
        targetY = y;
    }
}
