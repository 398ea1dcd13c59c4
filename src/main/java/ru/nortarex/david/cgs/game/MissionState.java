/*
 * Keeps one shared set of game-wide fields and turns a CountryState into a number in one of three
 * modes. The modes are: 0 gives a gold-style amount, 1 gives territory size and 2 gives mercenary
 * count. rollAmount draws a new random amount for the mode it is passed and records the coin flip
 * in variant. getAmount reads the current amount using the stored mode and source fields. Callers
 * should reach the object through getInstance, because that is where the -1 defaults and the limit
 * of 300 are set.
 */
package ru.nortarex.david.cgs.game;

public final class MissionState {

    public static MissionState instance;

    public int mode;
    public float strength;
    public float decay;
    public float[] levels;
    public int source;
    public int variant;
    public int bonusA;
    public int bonusB;
    public int counterI;
    public int counterJ;
    public int limit;
    public boolean flagL;
    public boolean flagM;
    public int selected;
    public float valueO;
    public float valueP;
    public float valueQ;
    public boolean flagR;
    public boolean flagS;
    /** The running mission's state, as the mission popup sets it when a mission starts. */
    public boolean completed;
    public boolean failed;
    public int remainingDays;

    /**
     * The first call builds the object with -1 in mode, source, variant and selected, and 300 in
     * limit. Every later call returns that same object, so a field change is seen by every caller.
     */
    public static MissionState getInstance() {
        if (instance == null) {
            final MissionState state = new MissionState();
            state.mode = -1;
            state.strength = 0.0f;
            state.decay = 0.0f;
            state.levels = new float[3];
            state.source = -1;
            state.variant = -1;
            state.bonusA = 0;
            state.bonusB = 0;
            state.counterI = 0;
            state.counterJ = 0;
            state.limit = 300;
            state.flagL = false;
            state.flagM = false;
            state.selected = -1;
            state.valueO = 0.0f;
            state.valueP = 0.0f;
            state.valueQ = 0.0f;
            state.flagR = false;
            state.flagS = false;
            instance = state;
        }
        return instance;
    }

    public final float rollAmount(int mode, final CountryState countryState) {
        float multiplier;
        if (countryState == null) {
            return 0.0f;
        }

        switch (mode) {
            case 0:
                // The flip is stored in the field as a side effect, so readers of variant see the
                // path taken by the last mode-0 roll.
                this.variant = Math.random() < 0.5 ? 1 : 2;
                if (this.variant == 1) {
                    // After truncation, variant 1 gives 2 × [8, 15), which is 16 to 29. Variant 2
                    // gives 1.3 × [250, 450), which is 325 to 584.
                    multiplier = 2.0f * (8.0f + (float) (Math.random() * 7.0));
                } else {
                    multiplier = 1.3f * (250.0f + (float) (Math.random() * 200.0));
                }
                return (int) multiplier;
            case 1:
                final int territorySize = countryState.getTerritorySize();
                // The growth factor lies between 1.104 and 1.195, because 0.08 × 1.3 = 0.104 and
                // 0.15 × 1.3 = 0.195.
                multiplier = (0.08f + (float) Math.random() * 0.07f) * 1.3f + 1.0f;
                if (territorySize > 30000) {
                    // Large territories grow proportionally slower
                    multiplier = (multiplier - 1.0f) / (float) Math.sqrt(territorySize / 30000.0f) + 1.0f;
                }
                // The max forces a gain of at least one, so a small territory whose product
                // truncates back to its own size still grows.
                return (int) Math.max(territorySize + 1, territorySize * multiplier);
            case 2:
                final int mercs = GameState.getInstance().getMercenaryCount(countryState);
                // Growth is 1 or 2, which rounds to a bonus of 1 or 3 (1.3 and 2.6). The result is
                // that bonus plus the mercenary count, capped at 6.
                final int growth = 1 + (int) (Math.random() * 2.0);
                final int bonus = Math.round(growth * 1.3f);
                return Math.min(6, Math.max(1, bonus) + mercs);
            default:
                return 0.0f;
        }
    }

    public final float getAmount(final CountryState countryState) {
        if (countryState == null) {
            return 0.0f;
        }
        switch (this.mode) {
            case 0:
                // Source 1 and 2 return the stored bonuses. Source 0 and any other value,
                // including the default -1, fall back to gold income.
                switch (this.source) {
                    case 0:
                        return countryState.getGoldIncome();
                    case 1:
                        return this.bonusA;
                    case 2:
                        return this.bonusB;
                    default:
                        return countryState.getGoldIncome();
                }
            case 1:
                return countryState.getTerritorySize();
            case 2:
                return GameState.getInstance().getMercenaryCount(countryState);
            default:
                return 0.0f;
        }
    }
}
