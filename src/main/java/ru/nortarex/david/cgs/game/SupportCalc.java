/*
 * Gathers the numeric rules for intervening in another country's government: which forms may be
 * pushed, why a coup is blocked, how strong the rebels are, and how likely a revolution is to
 * succeed or turn into civil war. Support values live in CountryState.supportForms keyed by form
 * name and are read as percentages of their positive total, so getSupportShare, pickBestForm and
 * setSupport share one scale. Game-level data comes through GameState.warManager, and the lookups
 * tolerate a null GameState or an unknown nation.
 */
package ru.nortarex.david.cgs.game;

import app.editor.NationInfo;

import java.util.Map;

public final class SupportCalc {

    public static final int[] STEPS = {5, 10, 20};

    /** Clamps v to [min, max]. */
    public static float clampValue(float v, float min, float max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }

    /** Clamp to [0, 1] — used for revolution risk, war exhaustion, etc. */
    public static float clampUnit(float v) { return clampValue(v, 0f, 1f); }
    public static float clamp(float v, float min, float max) { return clampValue(v, min, max); }

    /** Form eligible as a target for intervention? (has positive risk + not rebel + not player-made by another country). */
    public static boolean isEligibleForm(CountryState actor, CountryState target,
                                         GovernmentForm form, int year) {
        if (target == null || form == null || form == target.currentForm) return false;
        if (RegimeHelper.isRebelForm(form)) return false;
        // A player-made form is only available to the country that owns it.
        if (form.playerMade
                && (actor == null || actor.getName() == null
                    || !actor.getName().equals(form.ownerName))) return false;
        // A zero risk factor rules the form out for that year, e.g. DICTATORSHIP_OF_PROLETARIAT
        // before 1840.
        return RegimeHelper.getRegimeRiskFactor(form, year) > 0f;
    }

    /** Key of the blocking reason, or null if ready. */
    public static String getCoupBlockReason(GameState gs, CountryState actor,
                                            CountryState target) {
        // Checks run in a fixed order and the first failure wins: self or missing target, a nation
        // with no provinces, a puppet, a target for which isAlliedKey holds, then an active
        // cooldown.
        if (actor == null || target == null || actor == target
                || (actor.getName() != null && actor.getName().equals(target.getName()))) {
            return "coup_block_none";
        }
        if (gs != null && gs.warManager != null) {
            int targetColor = gs.warManager.findNameId(target.getName());
            if (targetColor != -1) {
                NationInfo targetNi = gs.warManager.getPlayerByColor(targetColor);
                if (targetNi != null && targetNi.pixels <= 0) {
                    return "coup_block_none";
                }
            }
        }
        if (target.isPuppet()) return "coup_block_vassal";
        if (gs != null && gs.warManager != null) {
            int targetColor = gs.warManager.findNameId(target.getName());
            if (targetColor != -1 && gs.warManager.isAlliedKey(targetColor)) {
                return "coup_block_human";
            }
        }
        // Cooldown counts days left, e.g. cooldown until day 120 on day 100 leaves 20 and blocks;
        // with no GameState it never blocks.
        int remaining = gs != null
                ? Math.max(0, target.regimeChangeCooldownUntilDay - gs.day)
                : 0;
        if (remaining > 0) return "coup_block_cooldown";
        return null;
    }

    // ─── support form composition ─────────────────────────────────────

    /** Returns actor's current form if eligible — otherwise the top eligible by support. */
    public static GovernmentForm pickBestForm(GameState gs, CountryState actor,
                                              CountryState target) {
        // Without a GameState the year defaults to 2000. The actor must be non-null. Ties keep the
        // first form in values() order since only a strictly higher share replaces the best, and
        // null comes back when no form is eligible.
        int year = gs != null ? gs.getYear() : 2000;
        if (isEligibleForm(actor, target, actor.currentForm, year)) {
            return actor.currentForm;
        }
        GovernmentForm best = null;
        float bestSupport = -1f;
        for (GovernmentForm f : GovernmentForm.values()) {
            if (!isEligibleForm(actor, target, f, year)) continue;
            float s = getSupportShare(target, f);
            if (s > bestSupport) {
                bestSupport = s;
                best = f;
            }
        }
        return best;
    }

    /**
     * Rebel power for the intervention cost:
     *   method 1       → base 2
     *   methods 2 to 4 → base 8
     *   anything else  → 0
     *   the actor's institution multiplier and the target's population scale the base.
     */
    public static float getRebelPower(GameState gs, CountryState actor, CountryState target,
                                      int methodOrdinal) {
        float base;
        if (methodOrdinal == 1) {
            base = 2f;
        } else if (methodOrdinal == 2 || methodOrdinal == 3 || methodOrdinal == 4) {
            base = 8f;
        } else {
            return 0f;
        }
        float institutionMult = InstitutionRules.totalMultiplier(16, actor);
        // When the target nation is not found, the population defaults to 4096 before sizeFactor
        // scales it.
        long totalPop = 4_096L;
        if (gs != null && gs.warManager != null) {
            int colorId = gs.warManager.findNameId(target.getName());
            NationInfo ni = (colorId != -1) ? gs.warManager.getPlayerByColor(colorId) : null;
            if (ni != null) totalPop = ni.population;
        }
        float targetMult = WarBalance.sizeFactor(totalPop);
        return targetMult * base * institutionMult;
    }

    /** SplitMix64 finalizer: scrambles the bits of a 64-bit value. */
    public static long mix64(long l) {
        long z = (l ^ (l >>> 30)) * -4658895280553007687L;
        z = (z ^ (z >>> 27)) * -7723592293110705685L;
        return z ^ (z >>> 31);
    }

    // ─── revolution assessment ────────────────────────────────────────

    public static final class RevolutionAssessment {
        public boolean guaranteed;
        public float threshold;
        public float support;
        public float successChance;
        public float civilWarChance;
        public boolean largeCore;
        /** guaranteed, successChance and civilWarChance under the names the coup action reads. */
        public boolean triggered;
        public float chance;
        public float bonus;

        final RevolutionAssessment publish() {
            triggered = guaranteed;
            chance = successChance;
            bonus = civilWarChance;
            return this;
        }
    }

    /** Fills {@code out} (or a new instance when it is null) with the revolution
     *  outcome for the given support and opposition levels, and returns it. */
    public static RevolutionAssessment assessRevolution(GameState gs, CountryState target,
                                                        float supPct, float oppPct,
                                                        RevolutionAssessment out) {
        if (out == null) out = new RevolutionAssessment();
        GovernmentForm currentForm = target.currentForm;
        out.support = supPct;
        // The threshold runs from 50 at form factor 0 to 80 at factor 1; e.g. factor 0.5 gives 65,
        // and support at or above it guarantees success.
        out.threshold = Math.round(50f + getFormFactor(currentForm) * 30f);
        out.largeCore = hasLargeCore(gs, target);
        if (supPct >= out.threshold) {
            out.guaranteed = true;
            out.successChance = 1f;
            out.civilWarChance = 0f;
            out.publish();
            return out;
        }

        out.guaranteed = false;
        // Math.max(1, ...) keeps the ratio defined when both sides are 0. Example: support 30,
        // opposition 70, revolution risk 0.5, exhaustion 0 and form factor 0.5 give 0.08 + 0.24 +
        // 0.1 - 0.075 = 0.345 success.
        float chance = 0.08f + (supPct / Math.max(1f, oppPct + supPct)) * 0.8f;
        chance += clampUnit(target.revolutionRisk) * 0.2f;
        chance += clampUnit(target.warExhaustion) * 0.1f;
        if (gs != null && gs.warManager != null) {
            int colorId = gs.warManager.findNameId(target.getName());
            if (colorId != -1 && gs.warManager.hasPendingPeace(colorId)) {
                chance += 0.05f;
            }
        }
        float stabilityCost = getFormFactor(currentForm) * 0.15f;
        out.successChance = clampValue(chance - stabilityCost, 0.05f, 0.9f);
        // Civil war needs a large core and rises from 0 at 20 % support to the 0.6 cap at 50 %; it
        // is then scaled by the failure chance, so the example above with a large core gives 0.2 *
        // 0.655 = 0.131.
        out.civilWarChance = out.largeCore
                ? clampValue((supPct - 20f) / 50f, 0f, 0.6f)
                : 0f;
        float remaining = 1f - out.successChance;
        out.civilWarChance *= remaining;
        Math.max(0f, remaining - out.civilWarChance);
        out.publish();
        return out;
    }

    /**
     * Militarism is divided by 0.8 and clamped, so militarism 0.4 gives 0.5, anything from 0.8 up
     * gives 1, and a form without a profile gives 0.
     */
    public static float getFormFactor(GovernmentForm form) {
        GovernmentAspects.GovernmentProfile profile = GovernmentAspects.profileFor(form);
        return clampUnit(profile != null ? profile.militarism / 0.8f : 0f);
    }

    // ─── support form mutations ───────────────────────────────────────

    /** Collapse the supportForms map so the chosen form ends at newSupport %,
     *  and the remaining forms receive the leftover proportionally to their
     *  pre-existing share. */
    public static void setSupport(CountryState country, GovernmentForm form, float newSupport) {
        if (country == null || form == null) return;
        country.initSupportFormsIfNeeded();
        float clamped = clampValue(newSupport, 0f, 100f);
        String key = form.name();

        // Shares are measured against the sum of positive entries only; null or negative values
        // count as 0 and end up at 0 after rescaling.
        float totalPos = 0f;
        for (Float v : country.supportForms.values()) {
            if (v != null && v > 0f) totalPos += v;
        }
        Float existing = country.supportForms.get(key);
        float existingPos = (existing != null && existing > 0f) ? existing : 0f;
        float otherShare = 100f - (totalPos > 0f
                ? (existingPos / totalPos) * 100f
                : 100f);

        // Other forms are scaled to fill 100 minus the new value. Example: {A:30, B:10, C:60} with
        // B set to 40 gives otherShare 90 and scale 60/90, so A becomes 20 and C becomes 40.
        float scale = (otherShare > 0.0001f) ? ((100f - clamped) / otherShare) : 0f;
        for (Map.Entry<String, Float> entry : country.supportForms.entrySet()) {
            if (key.equals(entry.getKey())) continue;
            Float v = entry.getValue();
            float currentShare = (totalPos > 0f && v != null && v > 0f)
                    ? (v / totalPos) * 100f : 0f;
            entry.setValue(currentShare * scale);
        }
        country.supportForms.put(key, clamped);
        // No other form had any share → hand the leftover to the current form so it stays represented.
        if (otherShare <= 0.0001f && clamped < 100f) {
            GovernmentForm cf = country.currentForm;
            if (cf != null && cf != form) {
                country.supportForms.put(cf.name(), 100f - clamped);
            }
        }
        country.normalizeSupportForms();
    }

    /** Share (0..100) of the given form in the country's supportForms map. */
    public static float getSupportShare(CountryState country, GovernmentForm form) {
        if (country == null || form == null) return 0f;
        country.initSupportFormsIfNeeded();
        float total = 0f;
        for (Float v : country.supportForms.values()) {
            if (v != null && v > 0f) total += v;
        }
        // An empty or all-zero map is read as full support for the current form.
        if (total <= 0f) {
            return (form == country.currentForm) ? 100f : 0f;
        }
        Float s = country.supportForms.get(form.name());
        if (s == null || s <= 0f) return 0f;
        return (s / total) * 100f;
    }

    /** Moves support toward 100 % over turnsHeld turns, capped at 95 %;
     *  a higher form factor slows the growth. */
    public static float boostSupport(float current, int turnsHeld, GovernmentForm form) {
        current = clampValue(current, 0f, 100f);
        if (turnsHeld <= 0 || current >= 95f) return current;
        float phi = 1f - getFormFactor(form) * 0.3f;
        float speed = 1.2f;
        // Each turn closes a fraction phi*1.2/100 of the gap to 100. Example: current 50, form
        // factor 0 and 10 turns give 100 - 50*0.988^10 ≈ 55.7. The result never drops below the
        // input and never exceeds 95 unless the input already did.
        float newVal = 100f - (float) ((100.0 - current) * Math.pow(1.0 - (phi * speed) / 100.0, turnsHeld));
        return Math.min(95f, Math.max(current, newVal));
    }

    /** True when the game state allows it and the country's core territory exceeds 150. */
    public static boolean hasLargeCore(GameState gs, CountryState target) {
        // Any disabled, paused or non-positive rebel spawn setting turns off large-core civil
        // wars, whatever the territory size.
        if (gs == null || gs.spawnBlocked || gs.spawnPaused) return false;
        if (gs.spawnRate <= 0f) return false;
        return target.coreTerritorySize > 150;
    }
}
