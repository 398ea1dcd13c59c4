package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Scrolling, stepping and scaling rules the screens share. */
public class MathUtilTest {

    @Test
    public void scrollsStepsAndScalesWithinBounds() {
        // Three wheel notches of 46 from 100 within 0..200 stop at 200, and back up stop at 0.
        assertEquals(200f, MathUtil.clampScroll(3f, 46f, 100f, 200f, 0f), 0f);
        assertEquals(0f, MathUtil.clampScroll(-3f, 46f, 100f, 200f, 0f), 0f);
        // A relation of 90 raised by 25 stays at 100.
        assertEquals(100, MathUtil.addClamped(90, 25, 100, -100));
        // Approach moves by dt * speed towards the target from either side and does not pass it.
        assertEquals(0.9f, MathUtil.approach(0.1f, 1f, 1f, 0f), 1e-6f);
        assertEquals(0.2f, MathUtil.approach(0.1f, 2f, 0f, 1f), 1e-6f);
        assertEquals(0f, MathUtil.approach(1f, 25f, 3f, 0f), 0f);
        // Scaled sizes never drop below the minimum: a 3 px flag at scale 0.1 is still 1 px.
        assertEquals(1, MathUtil.roundScaled(3f, 0.1f, 1));
        assertEquals(30, MathUtil.roundScaled(40f, 0.75f, 1));
    }
}
