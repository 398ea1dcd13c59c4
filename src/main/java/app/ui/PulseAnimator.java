/*
 * Each step returns a rate chosen by the band that input falls in. Inside 0.35 to 0.65 the rate is
 * 4.0 and value pulses on a growing beat count. Anywhere else value goes back to 0.45, beats
 * resets, and the rate is 1.25 or 0.4.
 */
package app.ui;

import app.util.MathUtil;

/** Pulse state whose rate depends on where the input level falls. */
public final class PulseAnimator {
    public int stage;
    public float input;
    public int beats;
    public boolean active;
    public float value;

    public final float step() {
        if (this.input >= 0.35f && this.input <= 0.65f) {
            this.value = MathUtil.pulse(++this.beats, 0.05f, 0.45f, 1.1f);
            return 4.0f;
        }
        // For example, input 0.3 lands here with rate 1.25, while 0.8 or NaN falls through to 0.4.
        if (this.input >= 0.225f && this.input <= 0.775f) {
            this.value = 0.45f;
            this.beats = 0;
            return 1.25f;
        }
        this.value = 0.45f;
        this.beats = 0;
        return 0.4f;
    }
}
