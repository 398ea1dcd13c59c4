/*
 * Chance that an attacker of one strength beats a defender of another: the attacker's share of
 * the combined strength, scaled so that equal forces give evenOdds, kept within [floor, 1 - floor].
 */
package world;

public final class BattleOdds {
    private BattleOdds() {
    }

    public static float estimate(float attacker, float defender, float evenOdds, float floor) {
        float total = attacker + defender;
        float share = total > 0f ? attacker / total : 0.5f;
        float odds = share * 2f * evenOdds;
        return Math.max(floor, Math.min(1f - floor, odds));
    }
}
