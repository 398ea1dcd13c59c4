/*
 * Holds the position, size, visibility and text shared by these UI cells, plus two independent
 * animation channels: a time-based 0-to-1 value that setActive starts and getAnimatedValue reads,
 * and a per-frame animValue that animate moves toward 1 or 0 depending on smooth. Subclasses
 * override act, draw, getText and getIndex.
 */
package ui.cell;

import app.editor.Easing;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public class BaseActor {
    public int x, y, width, height;
    public boolean interactive, visible;
    public String title;

    public boolean active = false;
    public boolean smooth = false;
    public float animValue = 0;

    public BaseActor(int iX, int iY, int iW, int iH, boolean iInteractive, boolean iVisible) {
        x = iX; y = iY; width = iW; height = iH;
        interactive = iInteractive; visible = iVisible;
    }

    public void act() {}
    public void draw(SpriteBatch batch, int offX, int offY) {}

    public long changeTime = 0;
    public float fromValue = 0;

    // eases from the value captured at the last toggle towards the current target
    public final float getAnimatedValue() {
        float target = active ? 1f : 0f;
        if (fromValue == target) return target;

        float elapsed = (System.nanoTime() - changeTime) / 1e9f;
        float result = app.effects.FadeEffect.damp(fromValue, target, 0.018f, elapsed);
        // Snaps to the target once within 0.004, so callers get an exact 0 or 1 at rest rather
        // than a value that only approaches it.
        return Math.abs(result - target) < 0.004f ? target : result;
    }

    /** False switches the actor off (Button draws it dimmed and ignores taps). */
    public boolean enabled = true;
    /** Hover text the owning panel shows for this actor (the title menu shows it for a locked button). */
    public String tooltip;

    public String getTooltip() { return tooltip; }
    /** The 0-to-1 hover channel (setActive while the pointer is over it). */
    public final float hoverProgress() { return getAnimatedValue(); }
    /** Keyboard focus shows as the same highlight as hover. */
    public final void setFocused(boolean b) { setActive(b); }

    public String getText() { return text; }
    public int getIndex() { return -1; }
    public final boolean isVisible() { return visible; }

    public final void setHeight(int h) { height = h; }
    public final void setActive(boolean b) {
        if (active == b) return;
        // fromValue is sampled before active flips because getAnimatedValue reads active, so
        // reversing mid-transition resumes from the current eased value instead of jumping; a call
        // with the unchanged state returns early and leaves the running transition alone.
        fromValue = getAnimatedValue(); changeTime = System.nanoTime(); active = b;
    }
    public final void setX(int v) { x = v; }
    public final void setY(int v) { y = v; }
    public String text = null;

    public final void setText(String s) { text = s; }

    public final void setVisible(boolean b) { visible = b; }

    public final void setWidth(int v) { width = v; }

    /** The per-frame step the panels call; moves animValue as {@link #animate} does. */
    public void update(float dt) { animate(dt); }

    public void animate(float dt) {
        if (smooth) animValue = Easing.stepUp(dt, 14, animValue, 1f);
        else animValue = Easing.stepDown(dt, 10, animValue, 0f);
    }
}
