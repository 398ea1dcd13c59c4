/*
 * Holds one flag's appearance: a kind, a variant, four colors, a list of placed layers, an
 * optional mask, a seed and a parent reference. Static tables give color palettes and weight
 * arrays, which weightedIndex turns into random picks. pickColor picks a palette color that
 * contrasts with a given color, using colorDistance and luminance. copy makes an independent state
 * for editing, and sameAs compares two states field by field. Empty masks count as equal to no
 * mask.
 */
package app.flag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import app.core.ArmyPlansScreen;

public final class SkinState {
    public static final int[] COLORS_FULL = {-1, -202780673, -53405953, -391964673, -260236545, -718594305, -1373886209,
            2048141055, -411131649, 1781305087, 706698495, 170157055, 3778303, 527421951, 1823270143, 8748287,
            983979519, 9586431, 190656255, 1853565951, 2068458495, -1246382593, 1583243007, 286331391};
    /**
     * Has exactly six entries, matching the fixed loop bound in pickColor.
     */
    public static final int[] COLORS_SMALL = {-1, -53405953, 286331391, -718594305, 170157055, 9586431};
    public static final int[] COLORS_TINY = {-1, -53405953, -391964673, 1823270143, -202780673};
    public static final int[] COLORS_STRONG = {-718594305, -1373886209, 2048141055, 3778303, 170157055, 9586431,
            190656255, 286331391, 1781305087, 8748287, -260236545};
    public static final int[] STYLE_WEIGHTS = {3, 9, 12, 6, 10, 5, 3, 3, 5, 3, 4, 3, 3, 4, 5, 3, 3, 4, 2, 2, 2, 2};
    public static final int[][] COLOR_PAIRS = {{2, 5}, {0, 0}, {6, 0}, {4, 12}, {2, 6}, {2, 8}, {3, 12}, {7, 0},
            {14, 0}, {15, 0}, {16, 0}, {17, 16}, {18, 10}, {10, 0}, {1, 0}, {5, 0}, {19, 0}, {11, 0}};
    /**
     * Has the same length as COLOR_PAIRS (18), so weightedIndex over it always yields a valid
     * index into COLOR_PAIRS.
     */
    public static final int[] PAIR_WEIGHTS = {22, 9, 7, 7, 5, 4, 4, 4, 4, 5, 3, 3, 2, 3, 3, 3, 2, 2};
    public final int[] colors = {-1, 3778303, -718594305, -53405953};
    public final ArrayList<Layer> layers = new ArrayList<>();
    public int[] mask;
    public FlagRasterizer.Pixels parent;
    public int seed;
    public int kind = 0;
    public int variant = 2;

    /**
     * Returns the COLORS_SMALL entry that contrasts most with color. Contrast is the luminance
     * difference plus a quarter of the RGB distance, and the two highest scores are tracked in one
     * pass. Passing a null random always yields the best entry.
     */
    public static int pickColor(int color, Random random) {
        int[] palette = COLORS_SMALL;
        int best = palette[0];
        int second = palette[1];
        float bestScore = -1.0f;
        float secondScore = -1.0f;
        // Starting both scores at -1 guarantees the first candidate becomes best, since every
        // score is at least 0. Example: if the best is 0.80 and the runner-up 0.70, then 0.70 >
        // 0.68, so the runner-up wins half the time.
        for (int i = 0; i < 6; i++) {
            int candidate = palette[i];
            float lumaDiff = Math.abs(luminance(candidate) - luminance(color));
            float score = (colorDistance(candidate, color) * 0.25f) + lumaDiff;
            if (score > bestScore) {
                second = best;
                secondScore = bestScore;
                best = candidate;
                bestScore = score;
            } else if (score > secondScore) {
                second = candidate;
                secondScore = score;
            }
        }
        // Sometimes take the runner-up when it scores almost as well as the best.
        return (random != null && secondScore > bestScore * 0.85f && random.nextBoolean()) ? second : best;
    }

    /**
     * Reads the color as RGBA with red in the top byte and ignores alpha. It returns the Euclidean
     * distance of the normalized channels, from 0 up to about 1.732 (the square root of 3).
     */
    public static float colorDistance(int first, int second) {
        float red = (((first >>> 24) & 255) - ((second >>> 24) & 255)) / 255.0f;
        float green = (((first >>> 16) & 255) - ((second >>> 16) & 255)) / 255.0f;
        float blue = (((first >>> 8) & 255) - ((second >>> 8) & 255)) / 255.0f;
        return (float) Math.sqrt((blue * blue) + ((green * green) + (red * red)));
    }

    /**
     * Weighted sum of the normalized red, green and blue bytes; the weights add up to 1, so the
     * result lies between 0 and 1.
     */
    public static float luminance(int color) {
        return (((color >>> 8) & 255) / 255.0f) * 0.114f
                + ((((color >>> 16) & 255) / 255.0f) * 0.587f + (((color >>> 24) & 255) / 255.0f) * 0.299f);
    }

    /**
     * Picks index i with probability weights[i] / total by walking a roll down the running sum.
     * Example: weights {3, 9, 12} give a total of 24; a roll of 5 leaves 2 after index 0 and -7
     * after index 1, so 1 is returned.
     */
    // The tables above under the names the flag editor's random flag uses: pattern (variant)
    // weights, the two palettes it alternates, and symbol kinds ({type, size}) with their weights.
    public static final int[] VARIANT_WEIGHTS = STYLE_WEIGHTS;
    public static final int[] PALETTE_FIRST = COLORS_FULL;
    public static final int[] PALETTE_SECOND = COLORS_STRONG;
    public static final int[][] SYMBOL_KINDS = COLOR_PAIRS;
    public static final int[] SYMBOL_WEIGHTS = PAIR_WEIGHTS;

    public static int pickWeighted(Random random, int[] weights) {
        return weightedIndex(random, weights);
    }

    /** Whether the flag carries painted pixels (the editor then offers to clear them). */
    public final boolean isCustomized() {
        return hasMask();
    }

    public static int weightedIndex(Random random, int[] weights) {
        int total = 0;
        for (int weight : weights) {
            total += weight;
        }
        // Math.max keeps nextInt valid when all weights are zero; the roll is then 0, never drops
        // below zero, and the fallback returns index 0, as it also does for an empty array.
        int roll = random.nextInt(Math.max(1, total));
        for (int i = 0; i < weights.length; i++) {
            roll -= weights[i];
            if (roll < 0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Colors and layers are copied so that edits to the copy leave this state alone. The parent
     * and the mask array are shared by reference.
     */
    public final SkinState copy() {
        SkinState skinState = new SkinState();
        skinState.kind = this.kind;
        skinState.variant = this.variant;
        System.arraycopy(this.colors, 0, skinState.colors, 0, this.colors.length);
        skinState.parent = this.parent;
        skinState.seed = this.seed;
        for (int i = 0; i < this.layers.size(); i++) {
            skinState.layers.add(this.layers.get(i).copy());
        }
        // Sharing the array lets sameAs return early on its reference check for copies; writing
        // into the mask of either state changes both.
        skinState.mask = this.mask;
        return skinState;
    }

    /**
     * A mask counts only if at least one entry is non-zero; null and all-zero arrays both report
     * false.
     */
    public final boolean hasMask() {
        if (this.mask == null) {
            return false;
        }
        for (int i = 0; i < this.mask.length; i++) {
            if (this.mask[i] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for null, or for a different kind, parent reference or seed. Kind 0 also
     * compares the variant and the first symbolLayerCount colors. Layers must match in count,
     * order and every field. Masks match when they are the same array, both empty by hasMask, or
     * both non-empty and equal element by element.
     */
    public final boolean sameAs(SkinState other) {
        boolean same;
        if (other != null) {
            int kind = this.kind;
            if (kind == other.kind && this.parent == other.parent && this.seed == other.seed) {
                if (kind == 0) {
                    if (this.variant != other.variant) {
                        return false;
                    }
                    // Only the colors used by this variant's symbol layers take part, so
                    // differences in unused color slots do not make two states differ.
                    int symbolLayerCount = FlagSymbols.symbolLayerCount(this.variant);
                    for (int i = 0; i < symbolLayerCount; i++) {
                        if (this.colors[i] != other.colors[i]) {
                            return false;
                        }
                    }
                }
                if (this.layers.size() != other.layers.size()) {
                    return false;
                }
                for (int i = 0; i < this.layers.size(); i++) {
                    Layer layer = this.layers.get(i);
                    Layer otherLayer = other.layers.get(i);
                    if (otherLayer != null) {
                        // Floats are compared exactly, so a layer that was moved and moved back
                        // through rounding can count as changed.
                        if (layer.type != otherLayer.type || layer.size != otherLayer.size || layer.x != otherLayer.x || layer.y != otherLayer.y || layer.scale != otherLayer.scale || layer.angle != otherLayer.angle || layer.index != otherLayer.index || layer.flags != otherLayer.flags || layer.flipped != otherLayer.flipped) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
                // Same array, including both null, settles the mask check without scanning.
                if (this.mask == other.mask) {
                    return true;
                }
                boolean hasMask = hasMask();
                boolean otherHasMask = other.hasMask();
                // Masks without any set entry count as no mask.
                if (!hasMask && !otherHasMask) {
                    return true;
                }
                if (hasMask && otherHasMask && Arrays.equals(this.mask, other.mask)) {
                    same = true;
                } else {
                    same = false;
                }
                if (same) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * One placed element of the flag; copy duplicates all nine fields. The defaults put a new
     * layer at the center (0.5, 0.5) with scale 0.5.
     */
    public static final class Layer {
        public int type;
        public int size;
        public float angle;
        public int flags;
        public boolean flipped;
        public float x = 0.5f;
        public float y = 0.5f;
        public float scale = 0.5f;
        /**
         * -1 is the default before any index is assigned.
         */
        public int index = -1;

        public final Layer copy() {
            Layer layer = new Layer();
            layer.type = this.type;
            layer.size = this.size;
            layer.x = this.x;
            layer.y = this.y;
            layer.scale = this.scale;
            layer.angle = this.angle;
            layer.index = this.index;
            layer.flags = this.flags;
            layer.flipped = this.flipped;
            return layer;
        }

        /**
         * Tests only the low 8 bits; higher bits of flags do not count.
         */
        public final boolean hasFlags() {
            return (this.flags & 0xff) != 0;
        }

        /** Whether the layer is outlined: the outline colour in flags has a non-zero alpha. */
        public final boolean isEnabled() {
            return hasFlags();
        }
    }
}
