/*
 * Tracks a one-axis scroll position that follows a finger 1:1 while dragging, coasts with decaying
 * velocity after release, and otherwise eases toward a target set by scrollBy or jumpTo. The
 * caller sets dragging, lastTouchY and lastTouchTime when a touch starts, feeds each move to drag,
 * calls release on lift and calls animate once per frame; nothing here sets dragging to true.
 * displayPos and targetPos are both kept within [0, maxPos] by clamp.
 */
package app.editor2;

import app.core.Align;

/**
 * Touch-fling scroll helper.
 *
 * <p>Velocity is estimated from recent finger motion and decays exponentially
 * after release. While dragging, the display position follows the finger
 * directly. Positions are clamped to {@code [0, maxPos]}.
 */
public final class FlingScroller {
    /** Current (displayed) scroll position in pixels. */
    public float displayPos = 0f;
    /** Target scroll position; the display position springs toward this when idle. */
    public float targetPos = 0f;
    /** Maximum scrollable position. */
    public float maxPos = 0f;
    /** Whether a finger is currently dragging the view. */
    public boolean dragging = false;
    /** Last finger Y recorded during a drag, for delta computation. */
    public int lastTouchY = 0;
    /** Timestamp (ns) of the most recent drag sample. */
    public long lastTouchTime = 0L;
    /** Estimated fling velocity (positive = toward maxPos). */
    public float velocity = 0f;

    /**
     * If maxPos is negative, the outer max wins and the result is 0.
     */
    public final float clamp(float position) {
        return Math.max(0f, Math.min(this.maxPos, position));
    }

    /**
     * Handles a touch drag event. Moves content by the finger delta and records
     * velocity for fling.
     */
    public final void drag(int screenY) {
        if (!this.dragging) return;
        // A finger moving up the screen (smaller Y) gives a positive delta and scrolls toward
        // maxPos.
        final float deltaPx = this.lastTouchY - screenY;
        // Apply displacement directly so the finger/content move 1:1 while dragging.
        this.displayPos = this.displayPos + deltaPx;
        this.targetPos = this.displayPos = this.clamp(this.displayPos);
        final long now = System.nanoTime();
        // The sample interval is floored at 4 ms (1/250 s) so two events close together cannot
        // produce a near-infinite velocity.
        final float sec = Math.max(1f / 250f, (now - this.lastTouchTime) / 1_000_000_000f);
        // Blend this sample with the previous velocity so one jitter does not spike.
        this.velocity = Align.mix(
                deltaPx, sec, 0.4f, this.velocity * 0.6f);
        this.lastTouchY = screenY;
        this.lastTouchTime = now;
    }

    /** animate under the name the screens call it by each frame. */
    public final void update(float dt) {
        animate(dt);
    }

    /** drag under the name the screens' input adapter calls it by. */
    public final void dragTo(int screenY) {
        drag(screenY);
    }

    /** Ends a drag and releases inertial motion. */
    public final void release() {
        if (!this.dragging) return;
        this.dragging = false;
        final long now = System.nanoTime();
        // A finger that rested more than 0.08 s after its last move releases with zero velocity,
        // so the content stops instead of flinging.
        if ((now - this.lastTouchTime) / 1_000_000_000f > 0.08f) {
            this.velocity = 0f; // Released as a hold-drag: do not fling.
        }
    }

    /** Wheel-style scroll by {@code delta} pixels. */
    public final void scrollBy(float delta) {
        // Builds on targetPos rather than displayPos, so repeated wheel steps during an ease add
        // up fully.
        jumpTo(this.targetPos + delta);
    }

    /** Sets the target position to {@code pos} (clamped) and stops any fling. */
    public final void jumpTo(float pos) {
        this.targetPos = clamp(pos);
        this.velocity = 0;
    }

    /**
     * Advances inertial motion or idle spring-to-target. Call once per frame
     * before rendering. No-op while {@link #dragging}.
     */
    public final void animate(float dt) {
        // dt is limited to [0, 0.1] so one long frame cannot carry the position far or overshoot
        // the spring.
        dt = Math.min(0.1f, Math.max(0f, dt));
        if (this.dragging) return;

        // Above 30 px/s the content coasts; at 60 fps the friction factor exp(-5 * 0.016) is about
        // 0.92 per frame.
        if (Math.abs(this.velocity) > 30f) {
            this.targetPos = this.displayPos = this.clamp(this.displayPos + this.velocity * dt);
            this.velocity *= (float)Math.exp(-5.0 * dt); // Framerate-independent friction.
            // Hitting an edge stops a fling immediately rather than chattering
            // against the clamp boundary.
            if (this.displayPos <= 0f || this.displayPos >= this.maxPos) this.velocity = 0f;
        } else {
            this.velocity = 0f;
            // Closes 16 * dt of the remaining gap per frame, about 26% at 60 fps, and snaps once
            // within half a pixel so the position settles exactly.
            this.displayPos += (this.targetPos - this.displayPos) * Math.min(1f, 16f * dt);
            if (Math.abs(this.targetPos - this.displayPos) < 0.5f) this.displayPos = this.targetPos;
        }
    }
}
