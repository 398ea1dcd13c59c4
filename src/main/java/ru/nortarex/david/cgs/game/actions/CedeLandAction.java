/*
 * Validates and applies a peacetime gift of land from the acting country to an alliance partner.
 * canCedeTo and dpCost are public static. execute applies both before charging diplomacy points
 * and moves the tiles through WarManager. It then pays out relation and influence sized by the
 * gift's share of the recipient's territory.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.core.Align;

import app.editor.NationInfo;
import app.editor.WarManager;

import java.util.Set;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.GameState;

/**
 * Cede land to a partner outside any war — a purely diplomatic move.
 *
 * The donor spends diplomacy points to transfer land to another nation of its alliance. Goodwill
 * is paid out with tiles: the more land changes hands, the bigger the relation boost and the
 * influence gain.
 */
public class CedeLandAction extends InputAction {

    /** Base diplomacy-point cost of a cession — see {@link #dpCost(CountryState)}. */
    public static final float CEDE_DP_BASE = 25f;

    // Goodwill scales with the share of the partner's territory changing hands.
    private static final int RELATION_MIN = 2, RELATION_MAX = 35;
    private static final float RELATION_SCALE = 50f;
    private static final int INFLUENCE_MIN = 1, INFLUENCE_MAX = 15;
    private static final float INFLUENCE_SCALE = 20f;

    public String targetCountryName;
    public Set<Long> pixels;

    public CedeLandAction() {}

    public CedeLandAction(int playerId, String targetCountryName, Set<Long> pixels) {
        this.playerId = playerId;
        this.targetCountryName = targetCountryName;
        this.pixels = pixels;
    }

    // === Rules ===

    /**
     * Land may be ceded only between two different nations of the same alliance that are not at
     * war with each other, and never from a master to its own puppet.
     */
    public static boolean canCedeTo(GameState gs, CountryState from, CountryState to) {
        if (gs == null || from == null || to == null) return false;
        if (from.getName().equals(to.getName())) return false;

        // Blocks only the master-to-puppet direction; a puppet may still cede to its master if the
        // other checks pass.
        if (to.isPuppet() && from.getName().equals(to.getPuppetMasterName())) return false;

        WarManager war = gs.warManager;
        if (war == null) return false;
        int fId = war.findNameId(from.getName());
        int tId = war.findNameId(to.getName());
        if (fId == -1 || tId == -1) return false;
        if (war.areAtWar(fId, tId)) return false;

        return from.isInSameAlliance(to.getName(), gs.countries);
    }

    /** Diplomacy-point price of a land gift, scaled by the donor's cost multiplier. */
    public static long dpCost(CountryState donor) {
        if (donor == null) return 0L;
        // Example: a multiplier of 1.2 gives round(30.0) = 30 points.
        return Math.round(CEDE_DP_BASE * donor.getDiplomacyCostMultiplier());
    }

    /** Relation boost (0..max), scaled to the share of the gifted country's territory. */
    public static int relationGain(long pixels, long gifteeTerritory) {
        if (pixels <= 0) return 0;
        // Example: 100 px given to a 1000 px country is a share of 0.1, giving round(5) = 5; 1 px
        // gives 0.05, rounded to 0 and lifted to the minimum of 2.
        return Math.max(RELATION_MIN, Math.min(RELATION_MAX, Math.round(share(pixels, gifteeTerritory) * RELATION_SCALE)));
    }

    /** Influence in the gifted country (at least some, even for a small gift). */
    public static int influenceGain(long pixels, long gifteeTerritory) {
        if (pixels <= 0) return 0;
        // Same share scaled by 20: 100 px of 1000 gives 2, and any gift of at least one pixel
        // yields 1 or more.
        return Math.max(INFLUENCE_MIN, Math.min(INFLUENCE_MAX, Math.round(share(pixels, gifteeTerritory) * INFLUENCE_SCALE)));
    }

    private static float share(long pixels, long territory) {
        if (pixels <= 0) return 0f;
        // Territory is floored at 1 and the share capped at 1, so a recipient with territory 0
        // counts as a full-share gift (35 relation, 15 influence).
        return Math.min(1f, (float) pixels / (float) Math.max(1L, territory));
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder("CedeLand(target=").append(targetCountryName);
        return Align.appendCountWithSuffix(pixels != null ? pixels.size() : 0, ")", sb.append(" px=")); 
    }

    @Override
    public void execute(GameState gs) {
        CountryState from = resolveSourceCountry(gs);
        if (from == null || targetCountryName == null || pixels == null || pixels.isEmpty()) return;

        CountryState to = gs.countries.get(targetCountryName);
        if (!canCedeTo(gs, from, to)) return;

        WarManager war = gs.warManager;
        // canCedeTo has already rejected a null war and -1 ids, so these lookups yield valid ids.
        int fromId = war.findNameId(from.getName());
        int toId = war.findNameId(to.getName());

        long cost = dpCost(from);
        // Checked before any change, so a refused gift costs nothing.
        if (from.diplomacyPoints < cost) return;

        // The donor may not give away its whole territory.
        NationInfo donor = war.getPlayerByColor(fromId);
        // Example: a donor with territory 40 offering 40 px is refused; the check is skipped when
        // the donor is unknown or reports territory 0.
        if (donor != null && donor.pixels > 0 && pixels.size() >= donor.pixels) return;

        NationInfo recv = war.getPlayerByColor(toId);
        // Read before transferTiles, so gains are sized against the recipient's pre-gift
        // territory; an unknown recipient counts as 0, which yields the maximum gains.
        long gifteeTerritory;
        if (recv != null) {
            gifteeTerritory = recv.pixels;
        } else {
            gifteeTerritory = 0L;
        }

        from.diplomacyPoints -= cost;

        // Argument order is recipient id first, then donor id.
        war.transferTiles(toId, fromId, pixels);

        int relGain = relationGain(pixels.size(), gifteeTerritory);
        to.modifyAiRelation(from.getName(), relGain);
        // Example: relGain 5 gives the donor +2, and relGain 2 gives +1.
        from.modifyAiRelation(to.getName(), Math.max(1, relGain / 2));   // mutual goodwill, even if smaller
        to.addInfluence(from.getName(), influenceGain(pixels.size(), gifteeTerritory));

        AppSupport.platformConfig.log("InputAction",
                describe() + " -> rel +" + relGain);
    }
}
