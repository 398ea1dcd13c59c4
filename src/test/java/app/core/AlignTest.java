package app.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Centring as the screens place a box in a row or column. */
public class AlignTest {

    @Test
    public void centresABoxInItsRowDroppingTheOddPixel() {
        // A 20 wide box in a 100 wide row starting at 10 sits at 50; in a 101 wide row the odd pixel is dropped.
        assertEquals(50, Align.center(100, 20, 2, 10));
        assertEquals(40, Align.center(101, 20, 2, 0));
    }
}
