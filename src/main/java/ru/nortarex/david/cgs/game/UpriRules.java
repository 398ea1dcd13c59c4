/*
 * Rules of sponsored uprisings: when a country may fund rebels in or start an uprising against
 * another, what it costs, how likely it succeeds and how big the rebel army and land get. The
 * uprising panel previews them and SponsorUprisingAction applies them.
 */
package ru.nortarex.david.cgs.game;

public final class UpriRules {

    /** Funding options of the panel, as multiples of the minimum funding. */
    public static final float[] multipliers = {1f, 2f, 4f};

    /** What a funding option would buy, as the panel shows it. */
    public static final class Preview {
        public long gold;
        public long treasury;
        public long army;
        public long targetArmy;
        public float chance;
        public float landChance;
        public float infamy;
    }

    /** Least gold that can fund an uprising: grows with the target's army. */
    public static long minFunding(CountryState target) {
        if (target == null) return 1000L;
        return Math.max(1000L, target.calculateTotalStrength() * 2L);
    }

    /** Chance (0..1) that an uprising bought with gold succeeds. */
    public static float successChance(long gold, CountryState target) {
        if (target == null) return 0f;
        float ratio = gold / (float) Math.max(1L, minFunding(target) * 4L);
        float unrest = Math.max(target.revolutionRisk, target.getMaxNationalUnrest());
        return Math.max(0.02f, Math.min(0.95f, ratio * 0.6f + unrest * 0.3f + target.warExhaustion * 0.2f));
    }

    /** Share of the target's land the rebels take. */
    public static float uprisingSize(float strength, float support, float revolutionRisk) {
        return Math.max(0.02f, Math.min(0.5f, strength * 0.25f + support / 400f + revolutionRisk * 0.1f));
    }

    /** Infantry the gold buys for rebels, scaled by the speed of the game. */
    public static long fundedArmy(long gold, CountryState target, float speed) {
        return (long) (Math.max(0L, gold) / 20f * Math.max(0.1f, speed));
    }

    public static long uprisingInfantry(long gold, CountryState target, Difficulty difficulty) {
        return fundedArmy(gold, target, difficulty != null ? difficulty.speedFactor : 1f);
    }

    /** Infamy a sponsored uprising earns: more against a big or friendly target. */
    public static float infamyCost(GameState state, CountryState target) {
        if (target == null) return 0f;
        return 4f + Math.min(6f, target.getTerritorySize() / 5000f);
    }

    /** Why no uprising may be started now, or null. */
    public static String checkBlock(GameState state, CountryState source, CountryState target) {
        if (source == null || target == null || source == target) return "uprising_block_none";
        if (state != null && target.sponsoredUprisingCooldownUntilDay > state.day) return "uprising_block_cooldown";
        if (target.isPuppet() && source.getName().equals(target.getPuppetMasterName())) return "uprising_block_puppet";
        if (source.isInSameAlliance(target.getName(), state != null ? state.countries : null)) return "uprising_block_ally";
        return null;
    }

    public static String checkStart(GameState state, CountryState source, CountryState target, long gold) {
        String block = checkBlock(state, source, target);
        if (block != null) return block;
        if (gold < minFunding(target)) return "uprising_block_funds";
        if (source.getGold() < gold) return "uprising_block_gold";
        return null;
    }

    public static String checkFund(GameState state, CountryState source, CountryState target, long gold) {
        if (source == null || target == null) return "uprising_block_none";
        if (gold <= 0L || source.getGold() < gold) return "uprising_block_gold";
        return findFundTarget(state, source, target) == null ? "uprising_block_none" : null;
    }

    /** Rebels already fighting the target that funding would go to, or null. */
    public static CountryState findFundTarget(GameState state, CountryState source, CountryState target) {
        if (state == null || target == null) return null;
        for (CountryState c : state.countries.values()) {
            if (c != target && c != source && c.activeEnemies.contains(target.getName())
                    && c.currentForm == GovernmentForm.REBELS) return c;
        }
        return null;
    }

    /** The text shown for a block reason. */
    public static String describeBlock(GameState state, CountryState source, CountryState target, String reason) {
        if (reason == null) return null;
        return LanguageManager.format(reason, target != null ? target.getLocalizedName() : "");
    }

    public static void fillPreview(GameState state, CountryState source, CountryState target, GovernmentForm form,
                                   long gold, Preview out) {
        if (out == null) return;
        out.gold = gold;
        out.treasury = source != null ? source.getGold() : 0L;
        out.army = fundedArmy(gold, target, state != null && state.difficulty != null ? state.difficulty.speedFactor : 1f);
        out.targetArmy = target != null ? target.getInfantry() : 0L;
        out.chance = successChance(gold, target);
        out.landChance = target != null && form != null ? uprisingSize(out.chance, target.getSupportForm(form), target.revolutionRisk) : 0f;
        out.infamy = infamyCost(state, target);
    }
}
