/*
 * Builds localised text and picks icons for government regimes and their effects.
 * appendSocietyEffects writes coloured rows through formatLivingEffect and formatEffectValue,
 * taking aspect icons from Palette. The regime helpers map a regime to a translation key or an
 * icon, treating null as democracy or as the default icon.
 */
package app.ui;

import app.draw.ImageAssets;
import app.editor.UiDraw;

import ru.nortarex.david.cgs.game.GovernmentAspects;
import ru.nortarex.david.cgs.game.GovernmentAspects.GovernmentProfile;
import ru.nortarex.david.cgs.game.GovernmentForm.Regime;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Display text and icons for government regimes and their effects.
 */
public final class GovernmentText {

    /**
     * Appends one coloured line per non-zero effect: the stability effect and
     * the first 24 aspects in display order, positive ones before negative ones.
     * A "none" line is appended when there is no effect at all.
     */
    public static void appendSocietyEffects(StringBuilder sb, GovernmentProfile gov) {
        boolean any = false;
        // Two passes over the same data keep every positive row ahead of every negative one; the
        // sign of each value decides which pass it shows in.
        for (int pass = 0; pass < 2; pass++) {
            // Positive rows first, then the negatives, each a coloured line.
            boolean positive = pass == 0;
            if (gov.stability != 0f && (gov.stability > 0f) == positive) {
                any = true;
                sb.append('\n').append(Tooltip.colorPrefix(ImageAssets.workerIcon))
                        .append(positive ? UiDraw.colorTag(UiDraw.positiveColor)
                                : UiDraw.colorTag(UiDraw.negativeColor))
                        .append(formatLivingEffect(gov.stability)).append("[]");
            }
            // Only the first 24 entries of displayOrder are read, and the icon is looked up by the
            // aspect id found there, not by k.
            for (int k = 0; k < 24; k++) {
                int id = GovernmentAspects.displayOrder[k];
                float d = gov.aspectLevels[id];
                if (d == 0f || (d > 0f) != positive) continue;
                any = true;
                sb.append('\n').append(Tooltip.colorPrefix(Palette.regimeLabelIdForIndex(id)))
                        .append(positive ? UiDraw.colorTag(UiDraw.positiveColor)
                                : UiDraw.colorTag(UiDraw.negativeColor))
                        .append(formatEffectValue(d, id)).append("[]");
            }
        }
        // any stays false only when stability and all 24 aspects are zero.
        if (!any) {
            sb.append('\n').append(LanguageManager.translate("gov_fx_none"));
        }
    }

    /** The percent shown on one aspect row: the share scaled to percent-points
     *  and passed through the aspect's rule adjustment. */
    public static String formatEffectValue(float share, int id) {
        // A share of 0.125 becomes 12.5, rounds to 13 and then goes through adjustValue for that
        // aspect.
        int pct = Math.round(share * 100f);
        int shown = InstitutionRules.adjustValue(id, pct);
        return LanguageManager.format(InstitutionRules.courseFxKey(id),
                CourseView.formatSignedPercent(shown));
    }

    /** The signed, rounded stability effect on its own row. */
    public static String formatLivingEffect(float amount) {
        // Math.round rounds halves up, so -2.5 shows as -2, and 0.4 shows as 0 with no sign.
        int pct = Math.round(amount);
        String sign = pct > 0 ? "+" : pct < 0 ? "-" : "";
        return LanguageManager.format("gov_fx_living", sign + Math.abs(pct));
    }

    /**
     * The society line: four rounded figures of the profile, the last two
     * scaled to percent-points.
     */
    public static String societyLine(GovernmentProfile gov) {
        // The first two figures are only rounded; stateCapacity 0.456 shows as 46.
        return LanguageManager.format("gov_society_line",
                Math.round(gov.taxRate),
                Math.round(gov.conscriptionRate),
                Math.round(gov.stateCapacity * 100f),
                Math.round(gov.militarism * 100f));
    }

    /** Localised description of a regime; democracy when null. */
    public static String regimeDescription(Regime regime) {
        Regime r = regime != null ? regime : Regime.DEMOCRACY;
        // The key is built from the enum constant's name, as in gov_regime_DEMOCRACY_desc, so
        // renaming a constant breaks its translation.
        return LanguageManager.translate("gov_regime_" + r.name() + "_desc");
    }

    /** A regime's icon. Null-safe. */
    public static int regimeLabelId(Regime regime) {
        if (regime == null) return ImageAssets.accountBalanceIcon;
        // Any regime other than the three listed, democracy included, gets groupsIcon; listing
        // default first does not change matching.
        switch (regime) {
            default: return ImageAssets.groupsIcon;
            case AUTHORITARIANISM: return ImageAssets.workspacePremiumIcon;
            case TOTALITARIANISM: return ImageAssets.policeIcon;
            case COMMUNISM: return ImageAssets.factoryIcon;
        }
    }

    /** A regime's localised name; democracy when null. */
    public static int regimeIcon(Regime regime) {
        return regimeLabelId(regime);
    }

    public static String livingEffect(float amount) {
        return formatLivingEffect(amount);
    }

    public static String effectValue(float share, int id) {
        return formatEffectValue(share, id);
    }

    public static String regimeName(Regime regime) {
        Regime r = regime != null ? regime : Regime.DEMOCRACY;
        return LanguageManager.translate("gov_regime_" + r.name());
    }
}
