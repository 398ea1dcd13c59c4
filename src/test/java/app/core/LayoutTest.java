package app.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Tab widths and tooltip positions as the editors lay them out. */
public class LayoutTest {

    @Test
    public void dividesTabsAndKeepsTooltipsOnScreen() {
        // Three tabs with two gaps of 10 in 320: 100 each.
        assertEquals(100, Layout.solveLinearDivide(3, 1, 10, 320, 3));
        // A tooltip 300 wide on a 1000 wide screen wanted at 800 is moved back to 700; at -5 it stays at 0.
        assertEquals(700, Layout.clampDifference(1000, 300, 800, 0));
        assertEquals(0, Layout.clampDifference(1000, 300, -5, 0));
        // A tooltip wider than the screen starts at its left edge: the minimum wins.
        assertEquals(0, Layout.clampDifference(100, 300, 50, 0));
    }
}
