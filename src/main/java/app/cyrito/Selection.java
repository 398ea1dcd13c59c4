/*
 * The map editor's pixel selection: one bit per map pixel, row-major.
 */
package app.cyrito;

import java.util.BitSet;

/**
 * Keeps one flag per map pixel in a BitSet at index y*width+x; reads and writes outside the
 * width×height box are ignored, and such reads count as unselected.
 */
public final class Selection {
    public final int width;
    public final int height;
    public final BitSet bits;

    public Selection(int width, int height) {
        this.width = width;
        this.height = height;
        // Example: a 4×3 selection uses bits 0 to 11, so pixel (1,2) is bit 9.
        this.bits = new BitSet(width * height);
    }

    public boolean isSelected(int x, int y) {
        return x >= 0 && y >= 0 && x < width && y < height && bits.get(y * width + x);
    }

    public void set(int x, int y, boolean selected) {
        if (x >= 0 && y >= 0 && x < width && y < height) bits.set(y * width + x, selected);
    }

    public void selectAll() {
        bits.set(0, width * height);
    }

    public void clear() {
        bits.clear();
    }

    public void invert() {
        // The range stops at width*height, so no bit past the map gets set.
        bits.flip(0, width * height);
    }
}
