/*
 * Manpower and combat strength of a division template. Line battalions take 1000 men each and
 * support battalions 500; strength is the unit strength ParcelZipUtil computes for a composition.
 */
package combat;

import app.util.ParcelZipUtil;
import campaign.units.ArmyComposition;

public final class DivisionStats {
    private DivisionStats() {
    }

    public static long manpowerOf(ArmyComposition template) {
        long line = template.infantry + template.artillery + template.cavalry + template.siege;
        return line * 1000L + template.support * 500L;
    }

    public static float strengthOf(ArmyComposition template) {
        return ParcelZipUtil.calcUnitStrength(template);
    }
}
