/*
 * Holds fixed per-code deposit tables that other code reads by index: enabled flags over eleven
 * codes, spawn chances and weight rows for sixteen codes, movement costs, a biome name-to-kind
 * lookup, and resource names with a case-insensitive search. The chance helper fills both
 * spawnChances and neighborWeights in one call, so the static block that calls it must run after
 * both arrays exist.
 */
package deposits;

/** Static deposit tables: spawn chances and pair weights per code, name-to-kind tables, colours and resource names. */
public final class Curves {

    /** Codes flagged as enabled. */
    public static final boolean[] enabled = new boolean[11];

    static {
        // Codes 4, 6 and 7 are the only ones left false.
        enabled[3] = true;
        enabled[2] = true;
        enabled[1] = true;
        enabled[0] = true;
        enabled[10] = true;
        enabled[9] = true;
        enabled[8] = true;
        enabled[5] = true;
    }

    /** Spawn chance per code, set by {@link #chance}. */
    public static final float[] spawnChances = new float[16];

    /** Sets the spawn chance of code {@code i} and fills its row of {@link #neighborWeights} from (index, weight) pairs. */
    public static void chance(int i, float p, int... pairs) {
        // Pairs are read two at a time as (column, weight). The loop bound drops an odd trailing
        // value, a repeated column keeps the last weight, and a column of 11 or more, like an i of
        // 16 or more, throws ArrayIndexOutOfBoundsException.
        spawnChances[i] = p;
        int idx = 0;
        while ((idx+1) < (pairs.length)) {
            neighborWeights[i][pairs[idx]] = pairs[idx+1];
            idx += 2;
        }
    }

    /** neighborWeights[i][j] ... weight stored for code i at index j by {@link #chance}; 0 where none was given. */
    public static final float[][] neighborWeights = new float[16][11];

    static {
        // This block sits below the neighborWeights declaration because static initializers run in
        // text order, and calling chance earlier would hit a null array. For example, this line
        // sets spawnChances[5] to 0.80, neighborWeights[5][0] to 30 and neighborWeights[5][8] to
        // 28.
        chance(5,.80f, 0,30, 8,28, 1,14, 5,16, 9,12);
        chance(4,.70f, 1,26, 0,20, 8,20, 9,24, 5,8, 3,11);
        chance(13,.62f, 8,26, 0,19, 5,20, 1,14, 9,16);
        chance(2,.55f, 3,31, 2,15, 0,12, 8,10, 5,12, 1,9, 9,11);
        chance(3,.55f, 3,33, 1,13, 0,12, 8,10, 9,12);
        chance(6,.55f, 2,32, 3,13, 1,12);
        chance(7,.42f, 1,17, 0,15, 2,11, 3,14, 8,11, 9,14, 10,6);
        chance(8,.42f, 2,16, 1,18, 0,14, 8,12, 5,15, 9,13, 10,6);
        chance(9,.48f, 3,11, 8,18, 0,15, 9,22, 5,12, 10,20);
        chance(12,.42f, 2,21, 8,16, 0,13, 5,18, 9,15);
        chance(10,.40f, 2,30, 5,21, 8,13, 0,12, 9,14);
        chance(11,.36f, 2,36, 5,21, 8,10, 0,10);
        chance(14,.40f, 1,22, 0,22, 8,18, 3,9, 9,14);
        chance(15,.35f, 0,14, 1,14, 3,11, 8,13, 9,11, 2,8);
        chance(1,.06f, 2,26, 5,15, 0,10, 8,8);
        // No call above targets code 0, so this keeps it explicitly at zero chance.
        spawnChances[0] = 0f;
    }

    /**
     * Weight of category 10 (rubber) on coastal land of each code; tropical and warm lowland codes
     * favour it, the rest do not.
     */
    public static final float[] coastWeights = new float[16];

    static {
        coastWeights[3] = 20f;
        coastWeights[9] = 12f;
        coastWeights[7] = 8f;
        coastWeights[6] = 6f;
    }

    /** Movement costs per code; codes not listed stay 0. */
    public static final float[] movementCosts = new float[16];

    static {
        movementCosts[3] = 30f;
        movementCosts[9] = 34f;
        movementCosts[6] = 12f;
        movementCosts[7] = 12f;
    }

    /** Biome names; {@link #biomeKinds} holds the kind for each entry. */
    public static final String[] biomeNames = {
        "shallows", "ocean", "sea", "drylands", "dryland", "desert",
        "sand", "rainforest", "jungle", "tropic", "forest", "woods",
        "taiga", "boreal", "tundra", "glacier", "arctic", "polar",
        "snow", "ice", "mountain", "highland", "plateau", "hill",
        "marsh", "swamp", "wetland", "bog", "grassland", "farm",
        "meadow", "plain", "steppe", "prairie", "savanna", "scrub",
        "urban", "city", "wasteland", "scorched", "ruin"
    };

    /** Kind code for each entry of {@link #biomeNames}. */
    public static final int[] biomeKinds = {
        0, 0, 0, 12, 12, 10,
        11, 3, 3, 3, 3, 3,
        2, 2, 1, 1, 1, 1,
        1, 1, 5, 13, 13, 4,
        6, 6, 6, 6, 7, 7,
        7, 7, 8, 8, 9, 12,
        14, 14, 12, 12, 14
    };

    public static final int[] biomeColors = {
        0xF0F0F0, 0x0F7114, 0xA97920, 0x3C2941, 0x778B20, 0xC03022, 0x5F1A22
    };

    /**
     * Holds seven entries, as does biomeColors.
     */
    public static final int[] resourceLevels = {
        1, 2, 11, 13, 12, 14, 13
    };

    public static final String[] resourceNames = {
        "iron", "coal", "oil", "wood", "gold",
        "uranium", "stone", "wheat", "copper", "aluminum", "rubber"
    };

    public static int findResourceIndex(String name) {
        if (name == null) return -1;
        // Trimming and lowercasing with Locale.ROOT let " Iron " match index 0 and avoid
        // locale-specific case rules such as the Turkish dotless i.
        String key = name.trim().toLowerCase(java.util.Locale.ROOT);
        for (int i = 0; i < resourceNames.length; i++) {
            // The first equal entry wins. Anything unmatched falls through to -1, the same result
            // as null above.
            if (resourceNames[i].equals(key)) return i;
        }
        return -1;
    }


}
