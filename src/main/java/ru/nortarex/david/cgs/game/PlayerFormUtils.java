/*
 * Static helpers for player-designed government forms: normalizing a hex color with a per-regime
 * fallback, cleaning a label, Base64 encoding, and finding, creating and ownership-checking player
 * forms. validateDesign ties them together: it cleans the design name, resolves and
 * ownership-checks any edited form, compares regime and aspects, and, only when the change lands
 * on the country's current form, prices it and checks support and resources. The outcome comes
 * back in a DesignCheck whose status reflects the first failing check.
 */
package ru.nortarex.david.cgs.game;

import java.util.Locale;

public final class PlayerFormUtils {

    /**
     * Accepts an optional leading '#' and an eight-digit value, whose last two digits are dropped,
     * so "#ff8800cc" becomes "FF8800"; null, wrong-length or non-hex input falls through to the
     * regime's color.
     */
    public static String regimeColor(String rawColor, GovernmentForm.Regime regime) {
        if (rawColor != null) {
            String raw = rawColor.trim();
            if (raw.startsWith("#")) raw = raw.substring(1);
            if (raw.length() == 8) raw = raw.substring(0, 6);
            if (raw.length() == 6) {
                boolean valid = true;
                for (int i = 0; i < 6; i++) {
                    if (Character.digit(raw.charAt(i), 16) < 0) { valid = false; break; }
                }
                if (valid) return raw.toUpperCase(Locale.ROOT);
            }
        }
        switch (regime) {
            case TOTALITARIANISM: return "4B5563";
            case COMMUNISM: return "EF4444";
            case AUTHORITARIANISM: return "EAB308";
            default: return "3B82F6";
        }
    }

    // regimeColor under the names the design screens call it by.
    public static String colorHexFor(String rawColor, GovernmentForm.Regime regime) {
        return regimeColor(rawColor, regime);
    }

    public static String defaultColorHex(String rawColor, GovernmentForm.Regime regime) {
        return regimeColor(rawColor, regime);
    }

    /**
     * Brackets become parentheses and control whitespace becomes spaces; after cutting to 40
     * characters it trims again, so the result can be shorter than 40, and a blank result gives
     * null.
     */
    public static String sanitizeLabel(String value) {
        if (value == null) return null;
        String label = value
                .replace('\n', ' ')
                .replace('\r', ' ')
                .replace('\t', ' ')
                .trim()
                .replace('[', '(')
                .replace(']', ')');
        if (label.length() > 40) label = label.substring(0, 40).trim();
        return label.isEmpty() ? null : label;
    }

    public static String base64Encode(byte[] data) {
        if (data == null || data.length == 0) return null;
        char[] table = Base64Codec.Alphabet.DEFAULT.chars;
        // Output positions at or beyond this length are padding
        int unpaddedLength = (data.length * 4 + 2) / 3;
        // The output is rounded up to whole four-character groups, so one input byte gives 4
        // characters with unpaddedLength 2, meaning two '=', and two bytes give unpaddedLength 3,
        // meaning one '='.
        char[] out = new char[((data.length + 2) / 3) * 4];
        int outIndex = 0;
        int i = 0;
        while (i < data.length) {
            int b0 = data[i++] & 0xff;
            // Missing trailing bytes are zero-filled so the last group's shifts still line up; the
            // sextets they produce are replaced by padding.
            int b1 = i < data.length ? data[i++] & 0xff : 0;
            int b2 = i < data.length ? data[i++] & 0xff : 0;
            int triple = (b0 << 16) | (b1 << 8) | b2;
            out[outIndex++] = table[(triple >>> 18) & 0x3f];
            out[outIndex++] = table[(triple >>> 12) & 0x3f];
            out[outIndex] = outIndex < unpaddedLength ? table[(triple >>> 6) & 0x3f] : '=';
            outIndex++;
            out[outIndex] = outIndex < unpaddedLength ? table[triple & 0x3f] : '=';
            outIndex++;
        }
        return new String(out);
    }

    /**
     * Linear scan matching name() exactly; an unknown id gives null.
     */
    public static GovernmentForm findPlayerForm(String formId) {
        if (formId == null) return null;
        for (GovernmentForm form : GovernmentForm.playerForms()) {
            if (form.name().equals(formId)) return form;
        }
        return null;
    }

    public static GovernmentForm createPlayerForm(String ownerName, String formName, GovernmentForm.Regime regime) {
        // These values are used unchanged for any regime without a case below.
        float priesthood = 0f, governance = 60f, policy = 0f, wealth = 60f, education = 0f, military = 30f;
        switch (regime) {
            case AUTHORITARIANISM:
                priesthood = 10f; governance = 85f; policy = 10f; wealth = 75f; education = 5f; military = 45f;
                break;
            case TOTALITARIANISM:
                priesthood = 20f; governance = 90f; policy = 30f; wealth = 100f; education = 20f; military = 80f;
                break;
            case COMMUNISM:
                priesthood = 30f; governance = 90f; policy = 20f; wealth = 90f; education = 10f; military = 70f;
                break;
        }
        GovernmentForm form = new GovernmentForm(ownerName, formName, regime,
                priesthood, governance, policy, wealth, education, military);
        // Without this flag isOwnedPlayerForm rejects the form.
        form.playerMade = true;
        return form;
    }

    /**
     * Ownership is exact name equality with the stored owner, and only forms flagged playerMade
     * can pass.
     */
    public static boolean isOwnedPlayerForm(CountryState owner, GovernmentForm form) {
        return form != null && form.playerMade
                && owner != null && owner.getName() != null
                && owner.getName().equals(form.ownerName);
    }

    public static final class DesignCheck {
        // 0 = ok, 2 = missing input or name, 3 = support too low, 4 = not enough resources, 5 = form not owned
        public int status;
        public boolean isNewForm;
        public boolean aspectsDiffer;
        public boolean isCurrentForm;
        public boolean regimeChanged;
        /**
         * Both costs stay 0 unless the design both differs and targets the current form.
         */
        public long diplomacyCost;
        public long goldCost;
        public float supportLevel;
    }

    public static DesignCheck validateDesign(CountryState country, GovernmentDesign design) {
        DesignCheck c = new DesignCheck();
        c.status = 0;
        if (country == null || design == null || sanitizeLabel(design.name) == null) {
            c.status = 2;
            return c;
        }
        GovernmentForm.Regime regime = design.regimeValue();
        // Support is read for the form in effect, falling back to the default form when the
        // country has none.
        GovernmentForm current = country.currentForm != null ? country.currentForm : GovernmentForm.getDefault();
        c.supportLevel = current != null ? country.getSupportForm(current) : 0f;

        GovernmentForm existing = design.editId != null ? findPlayerForm(design.editId) : null;
        // An edit id that matches no form leaves existing null, which also fails the ownership
        // check and yields status 5.
        if (design.editId != null && !isOwnedPlayerForm(country, existing)) {
            c.status = 5;
            return c;
        }
        c.isNewForm = existing == null;
        if (c.isNewForm) {
            c.aspectsDiffer = true;
            // A new form counts as replacing the current one, so it is always priced and checked.
            c.isCurrentForm = true;
        } else {
            boolean differs = existing.regime != regime;
            if (!differs) {
                int[] oldAspects = existing.aspects;
                // Aspects are compared after limiting: lengths must match and every old aspect
                // must appear among the new ones, in any order.
                int[] newAspects = GovernmentAspects.limitAspects(design.aspects);
                if (oldAspects == null) oldAspects = new int[0];
                differs = oldAspects.length != newAspects.length;
                if (!differs) {
                    for (int aspect : oldAspects) {
                        boolean found = false;
                        for (int value : newAspects) {
                            if (aspect == value) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            differs = true;
                            break;
                        }
                    }
                }
            }
            c.aspectsDiffer = differs;
            // Reference comparison, so only the exact form object in use counts as current.
            c.isCurrentForm = country.currentForm == existing;
        }

        if (c.aspectsDiffer && c.isCurrentForm) {
            GovernmentForm.Regime currentRegime = current != null ? current.regime : null;
            c.regimeChanged = currentRegime != regime;
            c.diplomacyCost = c.regimeChanged ? 100L : 50L;
            // With population 1000, a regime change costs 240 gold and 100 diplomacy; otherwise
            // 120 gold and 50 diplomacy, with the fraction truncated.
            c.goldCost = (long) (country.getTotalPopulation() * (c.regimeChanged ? 0.24f : 0.12f));
            // Support is checked before resources, so low support reports status 3 even when
            // resources also fall short.
            if (c.supportLevel < 40f) {
                c.status = 3;
                return c;
            }
            if (country.getDiplomacyPoints() < c.diplomacyCost || country.getGold() < c.goldCost) {
                c.status = 4;
                return c;
            }
        }
        // Editing a non-current form, or saving it unchanged, passes with status 0 and no cost.
        return c;
    }
}
