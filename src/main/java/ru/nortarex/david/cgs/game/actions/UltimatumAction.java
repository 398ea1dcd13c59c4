/*
 * Resolves an ultimatum from the acting country to a target once the sender has paid for it in
 * diplomacy points, then follows the accepted or refused branch according to acceptedByAI. On
 * acceptance, the sender's infamy first rises by a score of the demands, and the chosen terms are
 * then applied in a fixed order: leave alliance, puppet, gold, annex. On refusal, the infamy rise
 * depends on the target's size, and war can follow. Both branches call applyWitnessPenalty.
 * Countries are found by name in GameState, while WarManager calls take color keys that
 * getColorKey finds by scanning its player table.
 */
package ru.nortarex.david.cgs.game.actions;

import app.editor.NationInfo;
import app.editor.WarManager;

import java.util.Map;
import java.util.Set;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.WarBalance;

public class UltimatumAction extends InputAction {
    public String targetCountryName;
    public boolean demandAnnex;
    public boolean demandPuppet;
    public boolean demandLeaveAlliance;
    public boolean demandGold;
    public int armyThreatPercent;
    public boolean acceptedByAI;
    /**
     * A non-empty set makes annexation transfer only these tiles, and its size feeds the infamy
     * score. A null or empty set means the whole country is annexed.
     */
    public Set<Long> demandedPixels;

    public UltimatumAction() {
        super();
    }

    public UltimatumAction(int playerId, String targetCountryName, boolean demandAnnex, boolean demandPuppet, boolean demandLeaveAlliance, boolean demandGold, int armyThreatPercent, boolean acceptedByAI) {
        this.playerId = playerId;
        this.targetCountryName = targetCountryName;
        this.demandAnnex = demandAnnex;
        this.demandPuppet = demandPuppet;
        this.demandLeaveAlliance = demandLeaveAlliance;
        this.demandGold = demandGold;
        this.armyThreatPercent = armyThreatPercent;
        this.acceptedByAI = acceptedByAI;
    }

    public UltimatumAction(int playerId, String targetCountryName, boolean demandAnnex, boolean demandPuppet, boolean demandLeaveAlliance, boolean demandGold, int armyThreatPercent, boolean acceptedByAI, Set<Long> demandedPixels) {
        this(playerId, targetCountryName, demandAnnex, demandPuppet, demandLeaveAlliance, demandGold, armyThreatPercent, acceptedByAI);
        this.demandedPixels = demandedPixels;
    }

    /**
     * The target always loses 35 relation toward the sender. Other countries are skipped if they
     * are the sender or the target, have no territory, are the sender's puppet, or share the
     * sender's alliance. Every remaining country loses round(threatSize * 4), and that amount is
     * doubled when its strength is below 60% of the sender's. For example, threatSize 1.5 costs 6,
     * or 12 for a weaker witness.
     */
    private void applyWitnessPenalty(GameState state, CountryState source, CountryState target) {
        if (state == null || source == null || target == null) return;
        String sourceName = source.getName();
        target.modifyAiRelation(sourceName, -35); // The target remembers the ultimatum
        // The floor of 1 keeps the weakness threshold at 0.6 or more, even when the sender's
        // strength is zero or negative.
        float sourceStrength = Math.max(1.0f, source.calculateTotalStrength());
        float threatSize = WarBalance.sizeFactor(target.getTerritorySize());
        java.util.concurrent.ConcurrentHashMap<String, CountryState> countries = state.countries;
        for (CountryState other : countries.values()) {
            if (other == source || other == target || other.getTerritorySize() <= 0 || 
                (other.isPuppet() && sourceName.equals(other.getPuppetMasterName())) || 
                other.isInSameAlliance(sourceName, countries)) {
                continue;
            }
            int penalty = Math.round(threatSize * 4);
            if (other.calculateTotalStrength() < sourceStrength * 0.6f) {
                penalty += Math.round(threatSize * 4); // Weaker witnesses get a double penalty
            }
            if (penalty > 0) other.modifyAiRelation(sourceName, -penalty);
        }
    }

    @Override
    public void execute(GameState state) {
        CountryState source = resolveSourceCountry(state);
        CountryState target = state.countries.get(targetCountryName);
        if (source == null || target == null) return;

        // Ultimatum Diplo-Points check
        float costMult = source.getDiplomacyCostMultiplier();
        // Cost example: a multiplier of 1.0 and infamy of 25 give 55 * 1.5 = 82.5, which rounds to
        // 83 points.
        float baseCost = 55.0f * costMult;
        float infamyMult = 1.0f + (source.getInfamy() / 50f);
        long finalCost = Math.round(baseCost * infamyMult);

        long currentPts = source.diplomacyPoints;
        // Too few points ends the action with no effect. The points are taken before the
        // WarManager check below, so they are spent even if that check ends the action.
        if (currentPts < finalCost) return;
        source.diplomacyPoints = currentPts - finalCost;

        WarManager warManager = state.warManager;
        if (warManager == null) return;

        // getColorKey returns -1 for a name with no entry in the war manager's player table.
        int sourceId = getColorKey(warManager, source.getName());
        int targetId = getColorKey(warManager, targetCountryName);

        if (this.acceptedByAI) {
            java.util.concurrent.ConcurrentHashMap<String, CountryState> countries = state.countries;
            NationInfo tNi = warManager.getPlayerByColor(targetId);
            long tSize = tNi != null ? tNi.pixels : 0;
            // reqSize is the count of demanded pixels, 0 when none were given, and tSize is the
            // target's current pixel count; both go into the infamy score.
            long reqSize = (this.demandedPixels != null && !this.demandedPixels.isEmpty()) ? this.demandedPixels.size() : 0;
            float infamyGain = WarBalance.fundingScore(this.demandAnnex, this.demandPuppet, this.demandLeaveAlliance, this.demandGold, reqSize, tSize);
            source.addInfamy(infamyGain);
            applyWitnessPenalty(state, source, target);
            // 1. Leave Alliance
            if (this.demandLeaveAlliance) {
                String targetAllianceLeader = target.getAllianceLeaderName();
                // Leadership is read before the target's own alliance fields are cleared. If the
                // target led an alliance, every other ally whose leader is the target is released
                // as well, which dissolves the alliance.
                boolean isLeader = target.getName().equals(targetAllianceLeader);
                target.setAlly(false);
                target.setAllyOfCountryName(null);
                // If leader, free all its junior allies too
                if (isLeader) {
                    for (CountryState other : countries.values()) {
                        if (other != target && other.isAlly()) {
                            if (target.getName().equals(other.getAllianceLeaderName())) {
                                other.setAlly(false);
                                other.setAllyOfCountryName(null);
                            }
                        }
                    }
                }
            }
            // 2. Puppet
            if (this.demandPuppet) {
                target.setPuppet(true, source.getName());
            }
            // 3. Gold reparations
            if (this.demandGold) {
                // The cooldown is per target and counted in game days. If gold was last taken on
                // day 100, the next demand can take gold on day 830. Integer division rounds down,
                // so 101 gold yields 50.
                final int GOLD_ULTIMATUM_COOLDOWN = 730;
                if (state.day - target.lastGoldUltimatumDay >= GOLD_ULTIMATUM_COOLDOWN) {
                    long halfGold = target.getGold() / 2L;
                    target.addGold(-halfGold);
                    source.addGold(halfGold);
                    target.lastGoldUltimatumDay = state.day;
                }
            }
            // 4. Annex the demanded pixels, or the whole country if none were given
            if (this.demandAnnex) {
                // Annexation comes last, after the puppet and gold terms have been applied to the
                // same target.
                if (this.demandedPixels != null && !this.demandedPixels.isEmpty()) {
                    warManager.transferTiles(sourceId, targetId, this.demandedPixels);
                } else {
                    annexCountry(warManager, sourceId, targetId);
                }
            }
        } else {
            java.util.concurrent.ConcurrentHashMap<String, CountryState> countries = state.countries;
            NationInfo tNi = warManager.getPlayerByColor(targetId);
            long tSize = tNi != null ? tNi.pixels : 0;
            // For example, a sizeFactor of 0.05 gives 0.25, which is raised to the 0.5 floor.
            float infamyGainRefused = Math.max(0.5f, WarBalance.sizeFactor(tSize) * 5f);
            source.addInfamy(infamyGainRefused);
            applyWitnessPenalty(state, source, target);
            // Refused: declare war on the target, leaving a shared alliance first
            if (sourceId != -1 && targetId != -1 && !warManager.hasBorder(sourceId, targetId)) {
                // Before war is declared, the sender leaves any alliance it shares with the
                // target, releasing its juniors if it leads, in the same way as the leave-alliance
                // term above.
                if (source.isInSameAlliance(target.getName(), countries)) {
                    boolean isSourceLeader = source.getName().equals(source.getAllianceLeaderName());
                    source.setAlly(false);
                    source.setAllyOfCountryName(null);
                    if (isSourceLeader) {
                        for (CountryState other : countries.values()) {
                            if (other != source && other.isAlly()) {
                                if (source.getName().equals(other.getAllianceLeaderName())) {
                                    other.setAlly(false);
                                    other.setAllyOfCountryName(null);
                                }
                            }
                        }
                    }
                }
                warManager.declareWar(sourceId, targetId, "Refused Ultimatum", false);
            }
        }
    }

    /**
     * Linear scan matching NationInfo.name exactly; the first match wins.
     */
    private int getColorKey(WarManager wm, String countryName) {
        for (Map.Entry<Integer, NationInfo> entry : wm.playersByColor.entrySet()) {
            if (entry.getValue().name.equals(countryName)) return entry.getKey();
        }
        return -1;
    }

    /**
     * Either key being -1 means a country was not found in the war manager, so nothing is
     * transferred.
     */
    private void annexCountry(WarManager wm, int sourceId, int targetId) {
        if (sourceId == -1 || targetId == -1) return;
        wm.transferProvince(sourceId, targetId, false);
    }

    @Override
    public String describe() {
        return "UltimatumAction(target=" + targetCountryName + " accepted=" + acceptedByAI + ")";
    }
}
