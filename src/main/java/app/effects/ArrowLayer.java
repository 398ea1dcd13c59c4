/*
 * Builds curved arrows between map tiles and keeps them in a fixed pool of six slots. addArrow
 * first moves each end point onto its tile with findTileNear. It then bows a quadratic Bezier
 * sideways and samples it to find where it first enters the target tile, deriving the head
 * direction and size at that point. The Arrow is built outside the lock, which is held only while
 * the slot is written. Every tile lookup casts the CctUploader's owner to WarManager, so callers
 * must pass one whose owner is a WarManager.
 */
package app.effects;

import app.util.MathUtil;

import app.core.Align;
import app.editor.CctUploader;
import app.editor.WarManager;

import java.util.ArrayList;

/**
 * Holds up to six arrows between map tiles. Each arrow is a quadratic Bezier curve whose ends are
 * snapped onto their tile ids and whose head stops where the curve enters the target tile.
 */
public final class ArrowLayer {
    public static final class Arrow {
        /** Source tile id, target tile id. */
        public int fromTile, toTile;
        public float startX, startY, controlX, controlY, endX, endY, offsetX, offsetY;
        public float progress, speed, age, lifetime;
        public float width, scale, glow, pulsePhase, alpha;
        public float headSize;     // Head scale, 0.55..1.05 (x1.12 when highlighted)
        public float bend;
        public boolean highlight;
        public float headT;        // parametric t where the destination tile is entered (head clamp)
        public float frame;
        public float dashOffset = -1.0F;
        public float dirX, dirY;  // unit tangent at the arrowhead, precomputed at creation
        public boolean dashed;
        public int ownerId, targetOwnerId, colorIndex, createdTick;
        public int startIndex = -1, endIndex = -1;
        // Badge view (MeshShapeDrawer): head growth 0..1, tag icons (-1 none), point count, curve spread.
        public float headGrowth, spread;
        public int startTag = -1, endTag = -1, pointCount;
    }

    public final ArrayList<Arrow> arrows = new ArrayList<>();
    /** Guards slots and count. */
    public final Object lock = new Object();
    /**
     * Adds an arrow between two points, snapping each end onto its tile id. Points at (0, 0) are ignored.
     * When all slots are taken, a highlighted arrow replaces the last slot and a plain one replaces the
     * last plain arrow; otherwise it is dropped.
     * @param strength scales the snap radius and head size; values that are not positive count as 1
    */
    public final void addArrow(CctUploader cs, float startX, float startY, float endX, float endY,
                          int fromTile, int toTile, boolean highlight, float strength) {
        // A point at (0, 0) on either end counts as no position, so no arrow is made and the pool
        // is left untouched.
        if ((startX==0 && startY==0) || (endX==0 && endY==0)) return;

        // Zero, negative and NaN strength all fall back to 1, because the comparison is false for
        // NaN.
        float norm = strength > 0 ? strength : 1f;
        // 1. Snap both ends onto their tile ids

        int mode = Math.round(260f * norm);
        // The search radius is 260 times strength, rounded: strength 1 gives 260 and 0.5 gives
        // 130. One buffer is reused for both ends, so each result is read out before the next call
        // overwrites it.
        float[] mapAid = new float[2];

        findTileNear(cs, fromTile, startX, startY, mode, mapAid);
        float startX1 = mapAid[0];
        float startY1 = mapAid[1];

        findTileNear(cs, toTile, endX, endY, mode, mapAid);
        float endX1 = mapAid[0];
        float endY1 = mapAid[1];


        Arrow myArrow = new Arrow();

        myArrow.fromTile = fromTile;
        myArrow.toTile = toTile;
        myArrow.highlight = highlight;


        myArrow.width      = highlight ? 4.4f : 3.4f;

        myArrow.startX = startX1;
        myArrow.startY = startY1;
        myArrow.endX = endX1;
        myArrow.endY = endY1;

        // 2. Compute the curve
        float dx = endX1 - startX1;
        float dy = endY1 - startY1;
        float length = (float)Math.sqrt(dx * dx + dy * dy);

        // When both ends coincide there is no curve: the control point sits on the start, the head
        // stays at t = 1 and a fixed unit direction (0.8, 0.6) is used. 0.616 is the minimum head
        // size 0.55 times the highlight factor 1.12.
        if (length < 0.001f) {
            myArrow.controlX = startX1; myArrow.controlY = startY1;
            myArrow.headT = 1f; myArrow.dirX = 0.8f; myArrow.dirY = 0.6f;
            myArrow.headSize   = highlight ? 0.616f : 0.55f;
        } else {
            // Control point offset sideways from the midpoint by 16% of the length
            float nx =  dy / length;
            float ny = -dx / length;
            // The normal is flipped so the bow always goes to a consistent side: chords that are
            // at least a quarter horizontal end with ny at or below 0, others with nx at or below
            // 0. From (0,0) to (100,0) the normal (0, -1) is kept, the bow is 16 and the control
            // point is (50, -16).
            if (Math.abs(dx) / length >= 0.25f ? ny > 0 : nx > 0) { nx = -nx; ny = -ny; }
            float bow = length * 0.16f;
            myArrow.controlX = (startX1 + endX1) * 0.5f + nx * bow;
            myArrow.controlY = (startY1 + endY1) * 0.5f + ny * bow;

            // 3. Parametric t where the curve first enters the destination tile; stays 1 if it never does.

            myArrow.headT = 1f;

            // One sample per unit of control-polygon length, 1..16384
            float toControlX = myArrow.controlX - startX1;
            float toControlY = myArrow.controlY - startY1;
            float firstLeg = (float)Math.sqrt(toControlY * toControlY + toControlX * toControlX);
            float fromControlX = endX1 - myArrow.controlX;
            float fromControlY = endY1 - myArrow.controlY;
            // The sample count is the control polygon length rounded up. In the (0,0) to (100,0)
            // example both legs are about 52.5, giving 105 steps. The cap of 16384 bounds the cost
            // of very long arrows.
            final int steps = Math.max(1, Math.min(16384, (int)Math.ceil(
                    (float)Math.sqrt(fromControlY * fromControlY + fromControlX * fromControlX) + firstLeg)));

            // Samples run upward from t = 0 and stop at the first point whose truncated
            // coordinates lie on toTile, so headT is the earliest entry. If toTile lies under the
            // start, headT is 0.
            for (int i = 0; i <= steps; i++) {
                float t = (float)i / steps, u = 1f - t;
                float px = u*u*myArrow.startX + 2*u*t*myArrow.controlX + t*t*myArrow.endX;
                float py = u*u*myArrow.startY + 2*u*t*myArrow.controlY + t*t*myArrow.endY;
                if (((WarManager) cs.owner).tileIdAt((int)px, (int)py) == toTile) { myArrow.headT = t; break; }
            }
            // 4. Tangent at the head, normalised; falls back to the chord when degenerate.
            float tQ = myArrow.headT;
            // 2(1 - t) and 2t are the weights of the quadratic Bezier derivative evaluated at
            // headT.
            float startWeight = (1f - tQ) * 2f;
            float endWeight = tQ * 2f;
            float vx = MathUtil.tangentTerm(endX1, myArrow.controlX, endWeight, (myArrow.controlX - startX1) * startWeight);
            float vy = MathUtil.tangentTerm(endY1, myArrow.controlY, endWeight, (myArrow.controlY - startY1) * startWeight);
            float vl = (float)Math.sqrt(vx*vx + vy*vy);
            // A near-zero tangent takes the chord direction instead, which is non-zero here
            // because length is at least 0.001.
            if (vl < 0.001f) { vx = dx; vy = dy; vl = length; }
            myArrow.dirX = vx / vl; myArrow.dirY = vy / vl;

            // Head size, clamped to 0.55..1.05
            final float ease = FadeEffect.clampRange(Align.headScale(length, norm, 0.00055555557f, 0.55f), 0.55f, 1.05f);
            myArrow.headSize   = highlight ? ease * 1.12f : ease;
        }

        // Append while there is room; when full, a highlighted arrow takes the last slot and a plain
        // one takes the last plain arrow's slot.
        synchronized (lock) {
            if (count < slots.length) {
                slots[count++] = myArrow;
            } else {
                // Scanning down from the last slot means replacements land at the end. A plain
                // arrow never displaces a highlighted one, so when all six are highlighted a new
                // plain arrow is dropped.
                for (int i = slots.length - 1; i >= 0; i--) {
                    if (highlight || !slots[i].highlight) { slots[i] = myArrow; break; }
                }
            }
        }
    }


    /**
     * Fixed pool of six arrows.
     */
    public final Arrow[] slots = new Arrow[6];
    /**
     * Number of filled slots, changed only under lock. Once it reaches six it stays there and
     * arrows are only replaced.
     */
    public int count = 0;
    public boolean closed = false;

    /**
     * Writes (actX, actY) into result if that point lies on tile id. Otherwise searches rings of growing
     * radius (2..maxRadius) around it and writes the centre of the first cell on tile id; if none is
     * found, result keeps (actX, actY).
     */
    public static void findTileNear(CctUploader cs, int id,
                                            float actX, float actY, int maxRadius, float[] result) {
        // Direct start already correct id
        result[0] = actX;
        result[1] = actY;
        WarManager g = (WarManager) cs.owner;

        // A start already on the wanted tile is returned unchanged, without snapping it to the
        // cell centre.
        if (g.tileIdAt((int) actX, (int) actY) == id) return;

        // Ring search for the id
        for (float r = 2; r <= maxRadius; r += Math.max(2f, r * 0.15f)) {
            // The radius grows by at least 2, and by 15% once r passes about 13: r = 2, 4, ...,
            // 14, then 16.1 and 18.5. The angle count is the circumference over 5, kept within
            // 8..96: r = 2 gives 8, and r = 80 would give 100 and is capped at 96.
            final int angularSteps = Math.max(8, Math.min(96, (int) (2 * Math.PI * r / 5)));
            for (int i = 0; i < angularSteps; i++) {
                final double angle = (Math.PI * 2 * (double) i) / angularSteps;
                // Using floor rather than a cast keeps negative offsets on the right cell, so -0.4
                // maps to -1, not 0.
                final int x = (int) Math.floor(Math.cos(angle) * r + actX);
                final int y = (int) Math.floor(Math.sin(angle) * r + actY);

                if (g.tileIdAt(x, y) == id) {
                    // Centre of the matching cell
                    result[0] = (float)x + 0.5F;
                    result[1] = (float)y + 0.5F;
                    return;
                }
            }
        }
    }
}
