package app.editor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The curves, steps and fractions that animations and panels use. */
public class EasingTest {

    @Test
    public void curvesStepsAndFractionsStayWithinTheirEnds() {
        // Smoothstep (3 - 2t) * t * t, as menu backgrounds blend: 0, 0.15625 at a quarter, 0.5, 1.
        for (float[] c : new float[][] {{0f, 0f}, {0.25f, 0.15625f}, {0.5f, 0.5f}, {1f, 1f}}) {
            float t = c[0];
            assertEquals(c[1], Easing.cubic(t, 2f, 3f, t * t), 1e-6f);
        }
        // A button opening or closing steps towards its end and never passes it.
        assertEquals(0.5f, Easing.approachUp(0.1f, 2f, 0.3f, 1f), 1e-6f);
        assertEquals(1f, Easing.approachUp(1f, 14f, 0.9f, 1f), 0f);
        assertEquals(0f, Easing.approachDown(1f, 10f, 0.2f, 0f), 0f);
        // Opinion -100..100 as a 0..1 bar: +50 fills three quarters, past the end stays full.
        assertEquals(0.75f, Easing.clampQuotient(50 + 100, 200f, 1f, 0f), 1e-6f);
        assertEquals(1f, Easing.clampQuotient(150 + 100, 200f, 1f, 0f), 0f);
        // Rows needed for 10 items in 4 columns: 3; for 8 items: 2.
        assertEquals(3, Easing.scaleIndex(10, 4, 1, 4));
        assertEquals(2, Easing.scaleIndex(8, 4, 1, 4));
    }
}
