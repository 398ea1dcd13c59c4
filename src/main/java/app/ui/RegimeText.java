/*
 * The regime and aspect texts of the diplomacy panel's government tooltip, under the names the
 * panel calls them by; GovernmentText builds them.
 */
package app.ui;

import ru.nortarex.david.cgs.game.GovernmentAspects;
import ru.nortarex.david.cgs.game.GovernmentForm.Regime;

public final class RegimeText {
    private RegimeText() {
    }

    /** The regime's icon (GovernmentText.regimeIcon). */
    public static int iconFor(Regime regime) {
        return GovernmentText.regimeIcon(regime);
    }

    /** The regime's localised name; democracy when null. */
    public static String nameOf(Regime regime) {
        return GovernmentText.regimeName(regime);
    }

    /** The society line of the profile: taxes, conscription, state capacity, militarism. */
    public static String aspectsSummary(GovernmentAspects.Summary summary) {
        return GovernmentText.societyLine(summary.profile);
    }

    /** Appends one coloured line per non-zero effect of the profile. */
    public static void appendAspects(StringBuilder builder, GovernmentAspects.Summary summary) {
        GovernmentText.appendSocietyEffects(builder, summary.profile);
    }
}
