/*
 * Recognizes taps, multi-tap counts, long presses, pans, two-finger pinch/zoom and flings from the
 * first two pointers and reports them to a NoOpCallback listener. The InputAdapter touch methods
 * forward to handleDown, handleDrag and handleUp, which share state: the dragging flag stays true
 * while a single pointer stays inside the tap square around its down point, and the flinging flag
 * is true while two pointers are down. Pointer 0 is tracked in currentPosition and pointer 1 in
 * lastPosition. A GameTimer task fires the long-press callback unless it is cancelled first, and a
 * ten-slot VelocityTracker supplies pan deltas and fling speed. touchCancelled sets cancelled,
 * which makes drags and releases inert until the next single-pointer down.
 */
package app.gesture;

import app.core.AppSupport;
import app.math.FloatPair;

import app.core.GameTimer;
import app.core.Budget;

import app.input.InputAdapter;

/**
 * Low-level gesture recognizer that converts raw touch input into higher-level events
 * (tap, pan, pinch, fling, long-press). Uses a velocity tracker to compute fling
 * momentum on release.
 */
public final class TapPanGestureDetector extends InputAdapter {

    /**
     * Callback interface receiving high-level gesture events.
     */
    public interface Callback {
        /** Called when a two-pointer gesture ends. */
        void cancelTap();

        /**
         * Called while two pointers move.
         * @param start1 initial touch position of pointer 1
         * @param start2 initial touch position of pointer 2
         * @param end1 current position of pointer 1
         * @param end2 current position of pointer 2
         * @return true if the event was consumed
         */
        boolean onPinch(FloatPair start1, FloatPair start2, FloatPair end1, FloatPair end2);

        /**
         * Called when panning (dragging) the view.
         * @param x current position x
         * @param y current position y
         * @param deltaX horizontal movement since last event
         * @param deltaY vertical movement since last event
         */
        boolean onPan(float x, float y, float deltaX, float deltaY);

        /**
         * Called on a touch-up that stayed within the tap square.
         * @param x current position x
         * @param y current position y
         * @param tapCount number of consecutive taps
         * @param button mouse button code
         */
        boolean onPanStop(float x, float y, int tapCount, int button);

        /**
         * Called on fling gesture with velocity.
         * @param velocityX horizontal velocity in pixels per second
         * @param velocityY vertical velocity in pixels per second
         * @param button mouse button code
         */
        boolean onFling(float velocityX, float velocityY, int button);

        /**
         * Called on a touch-up that ends a pan.
         * @param x touch position x
         * @param y touch position y
         * @param tapCount pointer ID
         * @param button mouse button code
         */
        boolean onTap(float x, float y, int tapCount, int button);

        /**
         * Called when a long press is detected.
         * @param x touch position x
         * @param y touch position y
         */
        boolean onLongPress(float x, float y);

        /**
         * Called while two pointers move.
         * @param initialDistance distance between the pointers when the gesture started
         * @param distance current distance between the pointers
         */
        void onZoom(float initialDistance, float distance);

        /**
         * Called when a touch down event occurs.
         * @param x touch position x
         * @param y touch position y
         * @param pointer pointer ID
         */
        void onTouchDown(float x, float y, int pointer);
    }

    /**
     * Base listener with empty defaults for some {@link Callback} methods.
     */
    public abstract static class NoOpCallback implements Callback {
        @Override public void cancelTap() {}
        @Override public boolean onPinch(FloatPair start1, FloatPair start2, FloatPair end1, FloatPair end2) { return false; }
        @Override public void onTouchDown(float x, float y, int pointer) {}
    }

    /**
     * Velocity tracker that accumulates position deltas and timestamps
     * for computing fling velocity on touch-up.
     */
    public static final class VelocityTracker {
        /**
         * Size of the ring buffer; at most the last ten movement samples feed the fling average.
         */
        private static final int VELOCITY_SAMPLES = 10;
        public float[] deltaXs = new float[VELOCITY_SAMPLES];
        public float[] deltaYs = new float[VELOCITY_SAMPLES];
        public long[] deltaTimes = new long[VELOCITY_SAMPLES];

        public int sampleCount;
        public float lastX, lastY;
        public float deltaX, deltaY;
        public long lastTime;

        /**
         * Called at each pointer-0 down and when a two-pointer gesture ends, so velocity from one
         * touch never leaks into the next.
         */
        public final void reset(float x, float y, long timeNanos) {
            this.lastX = x;
            this.lastY = y;
            deltaX = deltaY = 0;
            sampleCount = 0;
            for (int i = 0; i < VELOCITY_SAMPLES; i++) {
                deltaXs[i] = deltaYs[i] = 0;
                deltaTimes[i] = 0;
            }
            this.lastTime = timeNanos;
        }

        public final void addSample(float x, float y, long timeNanos) {
            this.deltaX = x - this.lastX;
            this.deltaY = y - this.lastY;
            this.lastX = x;
            this.lastY = y;

            long dt = timeNanos - this.lastTime;
            this.lastTime = timeNanos;

            // Slots are reused cyclically: the twelfth sample (sampleCount 11) lands in slot 1,
            // overwriting the second. Averaging treats all filled slots alike, so their order does
            // not matter.
            int idx = this.sampleCount % VELOCITY_SAMPLES;
            this.deltaXs[idx] = this.deltaX;
            this.deltaYs[idx] = this.deltaY;
            this.deltaTimes[idx] = dt;

            this.sampleCount++;
        }
    }

    /**
     * Half-extents of the tap square; both start at tapSizeHalf, and the test is strict, so with
     * 20 a point exactly 20 away is already outside.
     */
    public float tapHalfWidth;
    public float tapHalfHeight;
    /**
     * Stored in nanoseconds: a tapInterval of 0.4 seconds becomes 400,000,000.
     */
    public final long tapCountInterval;
    public final long maxFlingInterval;
    /**
     * Passed unchanged to GameTimer.schedule, unlike the two intervals, which are converted to
     * nanoseconds.
     */
    public final float longPressDelay;
    public final NoOpCallback listener;

    public final FloatPair currentPosition = new FloatPair();
    public final FloatPair lastPosition = new FloatPair();
    public final FloatPair startPosition = new FloatPair();
    public final FloatPair lastStartPosition = new FloatPair();
    public final VelocityTracker tracker = new VelocityTracker();
    /**
     * The listener's result is stored in cancelled, so a consumed long press makes the remaining
     * drags and the release of that touch do nothing.
     */
    public final GameTimer.TimerTask tapTask = new GameTimer.TimerTask() {
        @Override
        public void run() {
            if (!cancelled) {
                cancelled = listener.onLongPress(currentPosition.x, currentPosition.y);
            }
        }
    };

    public float downX, downY;
    public float tapX, tapY;
    public int tapButton;
    public int tapPointer;
    public int tapCount;
    public long lastTapTime;
    public long lastTouchTime;
    /**
     * Set whenever a pan is reported; handleUp uses it to decide whether to call onTap.
     */
    public boolean tapPending;
    /**
     * True only while a single pointer has not left its tap square; a release in this state counts
     * as a tap.
     */
    public boolean dragging;
    public boolean flinging;
    /**
     * Cleared only by a single-pointer down; set by touchCancelled or a consumed long press.
     */
    public boolean cancelled;

    public TapPanGestureDetector(float tapSizeHalf, float tapInterval,
                                 float longPressDelay, float maxFlingInterval,
                                 NoOpCallback listener) {
        this.tapHalfWidth = tapSizeHalf;
        this.tapHalfHeight = tapSizeHalf;
        this.tapCountInterval = (long) (tapInterval * 1E9f);
        this.longPressDelay = longPressDelay;
        this.maxFlingInterval = (long) (maxFlingInterval * 1E9f);
        this.listener = listener;
    }

    /**
     * Returns whether the given point lies within the tap-tolerance square centered on (cx, cy).
     */
    public final boolean isWithinTapSquare(float x, float y, float cx, float cy) {
        return Math.abs(x - cx) < this.tapHalfWidth
                && Math.abs(y - cy) < this.tapHalfHeight;
    }

    /**
     * Cancels the pending long-press task and clears pan, tap and tracker time state.
     */
    public final void reset() {
        // Leaves flinging, cancelled and the tap count untouched; a tracker time of 0 means stale
        // time state.
        this.tapTask.cancel();
        this.lastTouchTime = 0;
        this.tapPending = false;
        this.dragging = false;
        this.tracker.lastTime = 0;
    }

    /**
     * Processes a touch-down event. Handles simultaneous two-pointer pinch start
     * and single-pointer drag/tap detection.
     * @param x touch x
     * @param y touch y
     * @param pointer pointer index
     * @param button mouse button
     * @return always false (event not consumed)
     */
    public final boolean handleDown(float x, float y, int pointer, int button) {
        // Only pointers 0 and 1 take part; higher pointers are ignored by all three handlers.
        if (pointer > 1) return false;

        FloatPair cur = this.currentPosition;
        FloatPair last = this.lastPosition;
        FloatPair start = this.startPosition;
        FloatPair startLast = this.lastStartPosition;
        GameTimer.TimerTask tapTask = this.tapTask;

        // Pointer 0 restarts the velocity tracker and stamps lastTouchTime, which handleUp later
        // measures the fling window from.
        if (pointer == 0) {
            cur.x = x;
            cur.y = y;
            this.lastTouchTime = Budget.inputHandler.getCurrentEventTime();
            this.tracker.reset(x, y, this.lastTouchTime);

            // If pointer 1 is already down, this press begins a two-pointer gesture: both start
            // positions are snapshotted as the pinch baseline and the long press is cancelled.
            if (AppSupport.inputHandler.isTouched(1)) {
                this.dragging = false;
                this.flinging = true;
                start.set(cur);
                startLast.set(last);
                tapTask.cancel();
            } else {
                this.dragging = true;
                this.flinging = false;
                this.cancelled = false;
                this.downX = x;
                this.downY = y;
                // The long-press task is scheduled only if it is not already pending, so a
                // repeated down does not queue it twice.
                if (!tapTask.isScheduled()) {
                    GameTimer.schedule(tapTask, this.longPressDelay);
                }
            }
        } else {
            // A second pointer always switches to two-pointer mode, using pointer 0's current
            // position and this touch as the pinch baseline.
            last.x = x;
            last.y = y;
            this.dragging = false;
            this.flinging = true;
            start.set(cur);
            startLast.x = last.x;
            startLast.y = last.y;
            tapTask.cancel();
        }

        // Reported for both pointers, after the internal state is updated; the return value tells
        // the caller the event was not consumed.
        this.listener.onTouchDown(x, y, pointer);
        return false;
    }

    /**
     * Processes a touch-drag event. Handles pinch scaling, pan dragging,
     * and velocity sampling.
     * @param x current touch x
     * @param y current touch y
     * @param pointer pointer index
     * @return true during a two-pointer gesture or if the pan handler consumed the event
     */
    public final boolean handleDrag(float x, float y, int pointer) {
        if (pointer > 1) return false;
        if (this.cancelled) return false;

        FloatPair cur = this.currentPosition;
        FloatPair last = this.lastPosition;
        // Pointer 0 updates currentPosition and pointer 1 updates lastPosition, so the pinch pair
        // stays current whichever finger moves.
        if (pointer == 0) {
            cur.x = x;
            cur.y = y;
        } else {
            last.x = x;
            last.y = y;
        }

        // In two-pointer mode every drag reports the pinch and the zoom and is consumed: fingers
        // that start 100 apart and are now 150 apart give onZoom(100, 150). No velocity sample is
        // taken.
        if (this.flinging) {
            this.listener.onPinch(this.startPosition, this.lastStartPosition, cur, last);
            this.listener.onZoom(
                    this.startPosition.distanceTo(this.lastStartPosition),
                    cur.distanceTo(last));
            return true;
        }

        long now = Budget.inputHandler.getCurrentEventTime();
        this.tracker.addSample(x, y, now);

        // Leaving the tap square ends the tap candidate for the rest of this touch and cancels the
        // long press; returning inside does not restore it.
        if (this.dragging && !isWithinTapSquare(x, y, this.downX, this.downY)) {
            this.tapTask.cancel();
            this.dragging = false;
        }

        // Panning starts only after the tap square is left; drags inside it are not reported and
        // return false. Deltas come from the tracker sample just added.
        if (!this.dragging) {
            this.tapPending = true;
            return this.listener.onPan(x, y, this.tracker.deltaX, this.tracker.deltaY);
        }
        return false;
    }

    /**
     * Processes a touch-up event. Handles multi-tap counting, pan stop,
     * fling detection, tap, and long-press cancellation.
     * @param x touch x
     * @param y touch y
     * @param pointer pointer index
     * @param button mouse button
     * @return true if the event was consumed
     */
    public final boolean handleUp(float x, float y, int pointer, int button) {
        if (pointer > 1) return false;

        // Repeats the drag test at the release point in case the last move event was skipped.
        if (this.dragging && !isWithinTapSquare(x, y, this.downX, this.downY)) {
            this.dragging = false;
        }

        boolean tapWasPending = this.tapPending;
        this.tapPending = false;
        this.tapTask.cancel();

        // The pending flag is cleared and the long press cancelled before this return, so a
        // cancelled gesture leaves no timer running.
        if (this.cancelled) return false;

        if (this.dragging) {
            // The count restarts when the button or pointer changes, the previous tap is older
            // than tapCountInterval, or the release is outside the square around it: with a 0.4 s
            // interval, a second tap 0.3 s later nearby gives 2, one 0.5 s later gives 1. Timing
            // here uses System.nanoTime, not the input handler clock.
            if (this.tapButton != button || this.tapPointer != pointer
                    || System.nanoTime() - this.lastTapTime > this.tapCountInterval
                    || !isWithinTapSquare(x, y, this.tapX, this.tapY)) {
                this.tapCount = 0;
            }
            this.tapCount++;
            this.lastTapTime = System.nanoTime();
            this.tapX = x;
            this.tapY = y;
            this.tapButton = button;
            this.tapPointer = pointer;
            // Zeroing lastTouchTime keeps a tap from also being measured for a fling.
            this.lastTouchTime = 0;
            return this.listener.onPanStop(x, y, this.tapCount, button);
        }

        // Lifting one of two fingers ends the pinch and restarts the tracker at the finger still
        // down (pointer 1's lastPosition when pointer 0 lifts). Since dragging stays false, later
        // drags of that finger are reported as pans.
        if (this.flinging) {
            this.flinging = false;
            this.listener.cancelTap();
            this.tapPending = true;
            if (pointer == 0) {
                this.tracker.reset(this.lastPosition.x, this.lastPosition.y,
                        Budget.inputHandler.getCurrentEventTime());
            } else {
                this.tracker.reset(this.currentPosition.x, this.currentPosition.y,
                        Budget.inputHandler.getCurrentEventTime());
            }
            return false;
        }

        boolean consumed = false;
        // tapPending was cleared above and not set again on this path, so this fires whenever a
        // pan happened during the touch; the pointer id is passed in the tapCount slot.
        if (tapWasPending && !this.tapPending) {
            consumed = this.listener.onTap(x, y, pointer, button);
        }

        long now = Budget.inputHandler.getCurrentEventTime();
        // A fling is measured only if the release comes within maxFlingInterval of the pointer-0
        // down; a zero lastTouchTime makes the gap huge, so no fling follows a tap.
        if (now - this.lastTouchTime <= this.maxFlingInterval) {
            this.tracker.addSample(x, y, now);

            {
                float sum = 0;
                // Velocity is the mean delta divided by the mean sample time in seconds: deltas 10
                // and 20 with 16 ms each give 15 / 0.016 = 937.5 pixels per second. The time sum
                // is divided as a long before scaling, dropping the fractional nanoseconds.
                int count = Math.min(10, this.tracker.sampleCount);
                for (int i = 0; i < count; i++) sum += this.tracker.deltaXs[i];
                float avg = sum / count;
                long sumTime = 0;
                count = Math.min(10, this.tracker.sampleCount);
                for (int i = 0; i < count; i++) sumTime += this.tracker.deltaTimes[i];
                float avgTime = (count == 0 ? 0L : sumTime / count) / 1E9f;
                float vx = avgTime == 0 ? 0 : avg / avgTime;

                sum = 0;
                count = Math.min(10, this.tracker.sampleCount);
                for (int i = 0; i < count; i++) sum += this.tracker.deltaYs[i];
                avg = sum / count;
                sumTime = 0;
                count = Math.min(10, this.tracker.sampleCount);
                for (int i = 0; i < count; i++) sumTime += this.tracker.deltaTimes[i];
                avgTime = (count == 0 ? 0L : sumTime / count) / 1E9f;
                float vy = avgTime == 0 ? 0 : avg / avgTime;

                // A fling result of true makes the release consumed even if onTap returned false.
                consumed = this.listener.onFling(vx, vy, button) || consumed;
            }
        }

        this.lastTouchTime = 0;
        return consumed;
    }

    @Override
    public final boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // The result of handleDown is discarded and false returned, so other processors still see
        // the down.
        handleDown(screenX, screenY, pointer, button);
        return false;
    }

    @Override
    public final boolean touchDragged(int screenX, int screenY, int pointer) {
        return handleDrag(screenX, screenY, pointer);
    }

    @Override
    public final boolean touchUp(int screenX, int screenY, int pointer, int button) {
        return handleUp(screenX, screenY, pointer, button);
    }

    @Override
    public final boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
        // Marking the gesture cancelled makes later drags and the release return false until the
        // next single-pointer down.
        this.tapTask.cancel();
        this.cancelled = true;
        return super.touchCancelled(screenX, screenY, pointer, button);
    }
}
