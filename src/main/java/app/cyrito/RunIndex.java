/*
 * Answers "which run value covers pixel (x,y)" from a row-compressed table. rowStarts must hold
 * height + 1 offsets: row py's runs occupy indices [rowStarts[py], rowStarts[py + 1]) of the
 * parallel keys (start columns, ascending) and values arrays. find checks bounds and then
 * binary-searches that slice. packColor and countSetBits are standalone helpers for building color
 * keys and counting bits in a packed bitset.
 */
package app.cyrito;

/** Immutable per-row run index: for each row, the sorted run start columns and each run's value. */
public final class RunIndex {
    public final int width;
    public final int height;
    public final int[] rowStarts;
    public final int[] keys;
    public final int[] values;
    /** keys and values under the names the tile bitmap reads. */
    public final int[] runStarts, runValues;

    /**
     * Stores the arrays as given without copying them.
     */
    public RunIndex(int width, int height, int[] rowStarts, int[] keys, int[] values) {
        this.width = width;
        this.height = height;
        this.rowStarts = rowStarts;
        this.keys = keys;
        this.values = values;
        this.runStarts = keys;
        this.runValues = values;
        this.rows = height;
    }

    /** The number of rows (height), as the formables editor reads it. */
    public final int rows;

    /** Same as find: the province (run value) at a map cell, or -1. */
    public int provinceAt(int px, int py) {
        return find(px, py);
    }

    /**
     * Packs the RGB of a pixel into one key, or -1 for any pixel that is too transparent (alpha
     * below 10) or near-white (every RGB channel >= 250).
     */
    public static int packColor(int r, int g, int b, int a) {
        if (a < 10) return -1;
        if (r >= 250 && g >= 250 && b >= 250) return -1;
        // With channels in 0..255 the result is a non-negative 24-bit value, so it can never equal
        // the -1 marker.
        return (r << 16) | (g << 8) | b;
    }

    /** Returns the value of the run covering pixel (px, py), or -1. */
    public int find(int px, int py) {
        if (px < 0 || py < 0 || px >= width || py >= height) {
            return -1;
        }
        int lo = rowStarts[py];
        int hi = rowStarts[py + 1] - 1;
        // Finds the last run in the row whose start column is <= px. The upper midpoint keeps lo =
        // mid moving forward; a lower midpoint would loop forever when hi == lo + 1. For example,
        // with starts [0, 5, 12] and px 7, the search settles on the run starting at 5.
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (keys[mid] <= px) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        // A row without runs has rowStarts[py] == rowStarts[py + 1].
        return lo < rowStarts[py + 1] ? values[lo] : -1;
    }

    /** Population count over the bit range [fromPx, toPx) of a packed bitset. */
    public static int countSetBits(long[] words, long fromPx, long toPx) {
        if (toPx <= fromPx) {
            return 0;
        }
        // Bit i lives in word i >>> 6 at position i & 63. For example, the range [3, 70) spans
        // word 0 and word 1, because 69 >>> 6 is 1.
        int firstWord = (int) (fromPx >>> 6);
        int lastWord = (int) ((toPx - 1) >>> 6);
        // firstMask drops bits below fromPx; lastMask keeps bits up to and including toPx - 1. For
        // example, 69 & 63 is 5, so 63 - 5 = 58 leaves bits 0..5. In total that counts bits 3..63
        // plus 0..5, which is 61 + 6 = 67 = 70 - 3.
        long firstMask = -1L << (fromPx & 63);
        long lastMask = -1L >>> (63 - ((toPx - 1) & 63));
        if (firstWord == lastWord) {
            return Long.bitCount(words[firstWord] & firstMask & lastMask);
        }
        int count = Long.bitCount(words[firstWord] & firstMask);
        for (int w = firstWord + 1; w < lastWord; w++) {
            count += Long.bitCount(words[w]);
        }
        count += Long.bitCount(words[lastWord] & lastMask);
        return count;
    }
}
