/*
 * Derives the display name of a state from its tag and government form, resets a country's form
 * support after a regime change, gives each form an era-dependent risk factor, and pushes a
 * rebel-imposed name onto the matching nation record. formatStateName feeds applyRebelName.
 * Localized strings come from LanguageManager, and nation records are reached through the
 * GameState singleton's warManager.
 */
package ru.nortarex.david.cgs.game;

import app.editor.NationInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class RegimeHelper {
    /**
     * A form-specific translation wins only when it differs from the plain country name; otherwise
     * the name is built from a template chosen by form. Example: with no form-specific name and a
     * kingdom template lacking {0}, " {0}" is appended and the base name lands at the end.
     */
    public static String formatStateName(String tag, GovernmentForm form) {
        String countryName = null;
        if (tag != null && !tag.isEmpty()) {
            // Plain country name for the tag
            String name = LanguageManager.countryName(tag);
            if (name != null && !name.isEmpty()) {
                countryName = name;
            }
            // A form-specific name that differs from the plain name is returned as is
            String translated = LanguageManager.countryNameForForm(tag, form);
            if (translated != null && !translated.isEmpty() && !translated.equals(name)) {
                return translated;
            }
        }
        // Fall back to the tag itself, or "?" when there is no tag.
        String baseName = (countryName != null && !countryName.isEmpty())
                ? countryName
                : ((tag == null || tag.isEmpty()) ? "?" : tag);
        // {0} in the template is replaced by the base name.
        String key = "rebel_state_state";
        if (form != null) {
            // Matching is on the upper-cased constant name. Unlisted forms fall back to their
            // regime type, and anything else, including a null form, keeps the generic
            // rebel_state_state key.
            switch (form.name().toUpperCase()) {
                case "ANARCHISM":
                case "CITY_STATE":
                    key = "rebel_state_free";
                    break;
                case "CONSTITUTIONAL_MONARCHY":
                case "ABSOLUTE_MONARCHY":
                case "ELECTIVE_MONARCHY":
                    key = "rebel_state_kingdom";
                    break;
                case "BONAPARTISM":
                    key = "rebel_state_empire";
                    break;
                case "THEOCRACY":
                    key = "rebel_state_theocracy";
                    break;
                case "TRIBAL":
                case "HORDE":
                    key = "rebel_state_horde";
                    break;
                case "AUTOCRACY":
                    key = "rebel_state_junta";
                    break;
                case "DICTATORSHIP_OF_PROLETARIAT":
                    key = "rebel_state_people";
                    break;
                case "DIRECT_DEMOCRACY":
                case "MIXED_REPUBLIC":
                case "PARLIAMENTARY_REPUBLIC":
                case "PRESIDENTIAL_REPUBLIC":
                    key = "rebel_state_republic";
                    break;
                default:
                    if (form.regime == GovernmentForm.RegimeType.COMMUNISM) {
                        key = "rebel_state_people";
                    } else if (form.regime == GovernmentForm.RegimeType.DEMOCRACY) {
                        key = "rebel_state_republic";
                    }
                    break;
            }
        }
        // A missing key or an empty translation degrades to a bare {0}, so the result is just the
        // base name.
        String tmpl = null;
        if (LanguageManager.hasKey(key)) {
            tmpl = LanguageManager.translate(key);
        }
        if (tmpl == null || tmpl.isEmpty()) {
            tmpl = "{0}";
        }
        // Ensure {0} is actually used; otherwise the country name would never appear in the generated name.
        if (!tmpl.contains("{0}")) {
            tmpl = tmpl + " {0}";
        }
        return tmpl.replace("{0}", baseName);
    }


    /**
     * The given form becomes both current form and target course and gets 100 while every other
     * form gets 0. The focus check runs after the form fields change, so it sees the new form.
     * With a null form every entry is 0.
     */
    public static void resetSupportForms(CountryState state, GovernmentForm form) {
        if (state == null) return;
        state.currentForm = form;
        state.targetCourse = form;
        InstitutionRules.clearInvalidFocus(state);
        if (state.supportForms == null) state.supportForms = new HashMap<>();
        else state.supportForms.clear();
        for (GovernmentForm f : GovernmentForm.values()) {
            state.supportForms.put(f.name(), (f == form) ? 100f : 0f);
        }
        state.normalizeSupportForms();
        state.revolutionRisk = 0f;
        state.rebellionStage = 0;
    }

    public static boolean isRebelForm(GovernmentForm form) {
        return form != null && "REBELS".equalsIgnoreCase(form.name());
    }

    /**
     * The regime must be non-null. Each listed form switches between two values at a fixed year,
     * e.g. ABSOLUTE_MONARCHY gives 1.2 up to 1899 and 0.35 from 1900; unlisted forms get 0.5. A
     * result of 0 makes the form ineligible in SupportCalc.isEligibleForm.
     */
    public static float getRegimeRiskFactor(GovernmentForm regime, int year) {
        switch (regime.name().toUpperCase()) {
            case "ABSOLUTE_MONARCHY":
                return (year >= 1900) ? 0.35f : 1.2f;
            case "CONSTITUTIONAL_MONARCHY":
                return (year < 1700) ? 0.20f : 0.8f;
            case "ELECTIVE_MONARCHY":
                return (year >= 1800) ? 0.10f : 0.5f;
            case "BONAPARTISM":
                return (year < 1789) ? 0.20f : 0.8f;
            case "THEOCRACY":
                return (year < 1800) ? 0.90f : 0.35f;
            case "TRIBAL":
                return (year < 1500) ? 0.70f : 0.10f;
            case "HORDE":
                return (year >= 1500) ? 0.05f : 0.6f;
            case "AUTOCRACY":
                return 1.2f;
            case "DICTATORSHIP_OF_PROLETARIAT":
                return (year >= 1840) ? 1.4f : 0.0f;
            case "CITY_STATE":
                return (year >= 1800) ? 0.08f : 0.4f;
            case "ANARCHISM":
                return (year < 1860) ? 0.05f : 0.35f;
            case "MIXED_REPUBLIC":
                return (year < 1780) ? 0.10f : 0.4f;
            case "DIRECT_DEMOCRACY":
                return 0.2f;
            case "OLIGARCHY":
                return 0.6f;
            case "PARLIAMENTARY_REPUBLIC":
            case "PRESIDENTIAL_REPUBLIC":
                return (year < 1780) ? 0.25f : 1.2f;
            case "TECHNOCRACY":
                return (year >= 1950) ? 0.3f : 0.05f;
            default:
                return 0.5f;
        }
    }

    /**
     * Acts only for countries flagged rebelImposedName. customName is set first; the nation record
     * is found by comparing getName() with NationInfo.name, and the province selection is
     * refreshed by that name.
     */
    public static void applyRebelName(CountryState cs) {
        if (cs == null || !cs.rebelImposedName) return;
        String newName = RegimeHelper.formatStateName(cs.getTag(), cs.currentForm);
        if (newName == null || newName.isEmpty()) return;
        cs.customName = newName;
        // Exceptions from the war manager side are swallowed, so customName keeps the new name
        // even if the display update fails.
        try {
            GameState gs = GameState.getInstance();
            if (gs.warManager != null) {
                for (NationInfo p : gs.warManager.playersByColor.values()) {
                    if (cs.getName().equals(p.name)) {
                        p.customName = newName;
                        break;
                    }
                }
                gs.warManager.selectCountry(cs.getName());
            }
        } catch (Exception ignored) {
        }
    }

}
