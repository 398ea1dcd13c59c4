/*
 * Turns a government form into a GovernmentProfile of tax, conscription, capacity, militarism,
 * propaganda and stability values plus 33 per-index aspect levels, and supplies the formulas that
 * read those profiles. Built-in forms get fixed numbers from makeProfile. Player-made forms start
 * from a copy of their regime's shared base profile and add up to three compatible ASPECTS entries
 * in buildProfile. profileFor caches the result on the form until the form's design stamp changes.
 * The shared static profiles must never be changed in place, so every derived profile starts from
 * copy(), and the remaining methods turn a profile plus current signals into approval,
 * conscription limits, pressure and effect multipliers.
 */
package ru.nortarex.david.cgs.game;

import java.util.Locale;
import app.util.MathUtil;

/** Government aspect definitions and regime profiles. */
public final class GovernmentAspects {

    /**
     * Mutable set of raw pressure readings; pressureScore reads repression, unrest, corruption,
     * dissent and discontent, weighting each one separately.
     */
    public static final class Pressure {
        public float popularity;
        public float wealth;
        public float repression;
        public float corruption;
        public float unrest;
        public float dissent;
        public float discontent;
        /** The tax burden now and the tax people accept; the shock and cut reach 1 at five points past habit. */
        public float tolerance;
        public float toleranceLimit;
        public float taxShock;
        public float socialCut;
    }

    /**
     * One selectable aspect: six scalar effects that buildProfile adds to a profile, an opposing
     * index checked by areCompatible (-1 matches no valid index), and effectPairs read two at a
     * time as (aspectLevels index, hundredths). buildProfile and areCompatible work with positions
     * in ASPECTS, not with aspectId.
     */
    public static final class Aspect {
        public final String aspectName;
        public final int aspectId;
        public final float effectTaxes;
        public final float effectConscription;
        public final float effectMilitary;
        public final float effectCapacity;
        public final float effectStability;
        public final float effectPropaganda;
        public final int opposingAspect;
        public final int[] effectPairs;

        public Aspect(String key, int id, float taxes, float conscription, float military, float capacity, float stability, float propaganda,
               int opposingAspect, int... effectPairs) {
            this.aspectName = key;
            this.aspectId = id;
            this.effectTaxes = taxes;
            this.effectConscription = conscription;
            this.effectMilitary = military;
            this.effectCapacity = capacity;
            this.effectStability = stability;
            this.effectPropaganda = propaganda;
            this.opposingAspect = opposingAspect;
            // The varargs array is stored as passed, so an odd trailing value is later skipped by
            // the pair loop in buildProfile.
            this.effectPairs = effectPairs;
        }
    }

    public static final class GovernmentProfile {
        public float taxRate;
        public float conscriptionRate;
        public float stateCapacity;
        public float militarism;
        public float propaganda;
        public float stability;
        /**
         * Indexed by the first number of each effect pair; any pair index outside 0 to 32 throws
         * ArrayIndexOutOfBoundsException when it is applied.
         */
        public final float[] aspectLevels = new float[33];
        /** The same array under the name the governments editor reads. */
        public final float[] aspects = aspectLevels;
        /** The same array under the name the government designer lists effects from. */
        public final float[] effects = aspectLevels;
        public final GovernmentProfile copy() {
            GovernmentProfile copied = new GovernmentProfile();
            copied.taxRate = taxRate;
            copied.conscriptionRate = conscriptionRate;
            copied.stateCapacity = stateCapacity;
            copied.militarism = militarism;
            copied.propaganda = propaganda;
            copied.stability = stability;
            // The level array is final per instance, so it is copied element by element; the copy
            // can then be changed without touching the shared base profile.
            System.arraycopy(aspectLevels, 0, copied.aspectLevels, 0, aspectLevels.length);
            return copied;
        }
    }

    public static final int[] displayOrder = {
        13, 0, 1, 6, 11, 21, 22, 26, 7, 8, 9, 17, 18, 28, 10, 15, 14, 16, 19, 20, 23, 24,
        12, 25
    };
    /** The 24 effects in display order, under the names the design screen and CombatMath use. */
    public static final int[] EFFECT_ORDER = displayOrder;
    public static final int[] aspectIds = displayOrder;

    /**
     * Six scalars in makeProfile's positional order, then (index, hundredths) pairs; here level 11
     * becomes 0.08 and level 7 becomes -0.10.
     */
    public static final GovernmentProfile DEFAULT_PROFILE = makeProfile(
        48.0f, 12.0f, 1.00f, 0.00f, 0.0f, 3.0f,
        11, 8, 15, 10, 7, -10, 10, -10
    );
    public static final GovernmentProfile AUTHORITARIAN_PROFILE = makeProfile(
        55.0f, 18.0f, 0.60f, 0.30f, 20.0f, -1.0f,
        7, 10, 17, 5, 13, -5, 11, -5
    );
    public static final GovernmentProfile TOTALITARIAN_PROFILE = makeProfile(
        60.0f, 30.0f, 0.35f, 0.60f, 35.0f, -4.0f,
        9, 10, 7, 20, 28, 15, 10, 20, 13, -10, 0, -8, 11, -10, 15, -20, 16, -15
    );
    public static final GovernmentProfile COMMUNIST_PROFILE = makeProfile(
        60.0f, 20.0f, 0.80f, 0.45f, 25.0f, -2.0f,
        0, 10, 6, 10, 7, 10, 13, -10, 22, -15, 26, -20
    );

    public static final Aspect[] ASPECTS = {
        new Aspect("free_market", 0, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, -2.0f, 1, 13, 10, 26, 15, 21, -5),
        new Aspect("planned_economy", 1, 0.0f, 0.0f, 0.0f, 0.05f, 0.0f, 0.0f, 0, 0, 12, 6, 10, 13, -10, 22, -10),
        new Aspect("welfare_state", 2, 0.0f, 0.0f, 0.25f, 0.0f, 0.0f, 4.0f, -1, 21, 5, 22, -15, 13, -5),
        new Aspect("conscript_army", 3, 0.0f, 12.0f, 0.0f, 0.0f, 0.0f, 0.0f, 4, 7, 25, 21, -10, 0, -5),
        new Aspect("professional_army", 3, 0.0f, -4.0f, 0.0f, 0.0f, 0.0f, 0.0f, 3, 9, 10, 18, 15, 28, 10, 7, -20, 8, -15),
        new Aspect("militarism", 5, 0.0f, 6.0f, 0.0f, 0.05f, 20.0f, 0.0f, 6, 9, 8, 10, 20, 1, 10, 15, -15, 16, -15),
        new Aspect("pacifism", 4, 0.0f, -4.0f, 0.05f, 0.0f, 0.0f, 1.0f, 5, 15, 20, 14, 15, 16, 20, 20, 20, 9, -12, 19, -30),
        new Aspect("personality_cult", 5, 5.0f, 5.0f, -0.1f, 0.25f, 10.0f, -3.0f, 8, 25, 20, 12, 10, 11, -15, 15, -15),
        new Aspect("civil_liberties", 6, 0.0f, -2.0f, 0.2f, -0.3f, 0.0f, 3.0f, 7, 11, 10, 21, 5, 25, -15),
        new Aspect("technocrats", 7, 0.0f, 0.0f, -0.1f, 0.0f, 0.0f, 0.0f, -1, 11, 18, 0, 5, 15, -10),
        new Aspect("centralism", 8, 0.0f, 0.0f, -0.1f, 0.1f, 0.0f, 0.0f, -1, 23, 25, 24, 20, 19, 10, 22, -15),
        new Aspect("state_faith", 9, 5.0f, 0.0f, 0.1f, 0.05f, 0.0f, 0.0f, -1, 25, 20, 12, 15, 21, 10, 11, -20),
        new Aspect("trade_power", 10, 0.0f, -2.0f, 0.0f, 0.0f, 0.0f, 1.0f, 13, 13, 8, 26, 20, 15, 10, 17, -10, 7, -10),
        new Aspect("self_reliance", 11, 0.0f, 2.0f, 0.0f, 0.05f, 5.0f, 0.0f, 12, 17, 15, 20, 25, 15, -20, 13, -5, 11, -5),
        new Aspect("participation", 12, 5.0f, 0.0f, 0.3f, -0.1f, 0.0f, 2.0f, -1, 22, -10, 19, -20),
    };

    /**
     * Arguments are stored by position, not by their names: the third goes to stateCapacity, the
     * fourth to militarism, the fifth to propaganda and the sixth to stability, which is the same
     * order buildProfile uses for Aspect effects.
     */
    public static GovernmentProfile makeProfile(float taxes, float conscription, float military, float capacity,
                                                 float stability, float propaganda, int... aspectPairs) {
        GovernmentProfile profile = new GovernmentProfile();
        profile.taxRate = taxes;
        profile.conscriptionRate = conscription;
        profile.stateCapacity = military;
        profile.militarism = capacity;
        profile.propaganda = stability;
        profile.stability = propaganda;
        // Pairs are added, not assigned, so a repeated index accumulates: (11, 8, 11, 2) yields
        // 0.10. Nothing is clamped here, unlike in buildProfile.
        for (int i = 0; i + 1 < aspectPairs.length; i += 2) {
            profile.aspectLevels[aspectPairs[i]] += aspectPairs[i + 1] * 0.01f;
        }
        return profile;
    }

    /** The name the diplomacy panel asks for a form's profile by. */
    public static GovernmentProfile forForm(GovernmentForm form) {
        return profileFor(form);
    }

    /** The profile of a design that is not a form yet (the government designer's preview). */
    public static GovernmentProfile profileFor(GovernmentForm.Regime regime, int[] aspects) {
        return buildProfile(regime, aspects);
    }

    public static GovernmentProfile profileFor(GovernmentForm form) {
        GovernmentForm resolved = form != null ? form : GovernmentForm.getDefault();
        // Returns the shared constant without caching anything when there is no default form
        // either.
        if (resolved == null) return DEFAULT_PROFILE;
        // The cached profile is reused only while profileStamp still equals designStamp; changing
        // designStamp after editing a form forces a rebuild.
        if (resolved.profileCache != null && resolved.profileStamp == resolved.designStamp) return resolved.profileCache;

        GovernmentProfile profile;
        if (resolved.playerMade) {
            profile = buildProfile(resolved.regime, resolved.aspects);
        } else {
            // Built-in forms match on the upper-cased enum name using Locale.ROOT, so the match
            // does not depend on the default locale.
            switch (resolved.name().toUpperCase(Locale.ROOT)) {
                case "ABSOLUTE_MONARCHY":
                    profile = makeProfile(56.0f, 18.0f, 0.60f, 0.35f, 20.0f, -2.0f, 25, 10, 7, 10, 15, 5, 22, 5, 11, -10, 13, -5);
                    break;
                case "CONSTITUTIONAL_MONARCHY":
                    profile = makeProfile(48.0f, 13.0f, 1.05f, 0.05f, 5.0f, 3.0f, 25, 30, 26, 15, 15, 10, 11, 5, 22, -5);
                    break;
                case "ELECTIVE_MONARCHY":
                    profile = makeProfile(50.0f, 16.0f, 0.85f, 0.10f, 10.0f, 1.0f, 15, 15, 14, 10, 7, 5, 22, -10, 25, -15);
                    break;
                case "CITY_STATE":
                    profile = makeProfile(50.0f, 12.0f, 1.00f, 0.05f, 5.0f, 3.0f, 13, 10, 6, 10, 26, 10, 23, -25, 7, -15);
                    break;
                case "PARLIAMENTARY_REPUBLIC":
                    profile = makeProfile(48.0f, 12.0f, 1.15f, 0.00f, 0.0f, 4.0f, 15, 15, 11, 8, 25, 20, 10, -15, 7, -10);
                    break;
                case "PRESIDENTIAL_REPUBLIC":
                    profile = makeProfile(50.0f, 15.0f, 0.95f, 0.05f, 0.0f, 2.0f, 11, 5, 19, 10, 28, 5, 15, 5, 10, -10);
                    break;
                case "MIXED_REPUBLIC":
                    profile = makeProfile(50.0f, 14.0f, 1.00f, 0.00f, 0.0f, 3.0f, 13, 5, 11, 5, 22, 5, 19, -10, 7, -5);
                    break;
                case "DIRECT_DEMOCRACY":
                    profile = makeProfile(42.0f, 10.0f, 1.35f, 0.00f, 0.0f, 6.0f, 21, 10, 12, 15, 22, -15, 10, -25, 19, -25);
                    break;
                case "ANARCHISM":
                    profile = makeProfile(22.0f, 14.0f, 1.20f, 0.00f, 0.0f, 3.0f, 22, 40, 17, 15, 7, 10, 13, -25, 9, -15, 0, -10);
                    break;
                case "TRIBAL":
                    profile = makeProfile(35.0f, 25.0f, 0.75f, 0.20f, 10.0f, -3.0f, 17, 15, 7, 20, 22, 20, 13, -20, 11, -25, 23, -20);
                    break;
                case "HORDE":
                    profile = makeProfile(45.0f, 35.0f, 0.45f, 0.40f, 30.0f, -4.0f, 9, 15, 7, 30, 18, 10, 23, -40, 6, -20, 11, -30, 13, -15);
                    break;
                case "REBELS":
                    profile = makeProfile(65.0f, 40.0f, 0.30f, 0.50f, 25.0f, -6.0f, 7, 30, 9, 8, 13, -25, 22, -30, 0, -15);
                    break;
                case "DICTATORSHIP_OF_PROLETARIAT":
                    profile = makeProfile(62.0f, 22.0f, 0.80f, 0.50f, 25.0f, -2.0f, 0, 12, 6, 12, 7, 15, 1, 5, 11, 5, 13, -12, 22, -15, 26, -25, 15, -10);
                    break;
                case "THEOCRACY":
                    profile = makeProfile(58.0f, 18.0f, 0.90f, 0.30f, 10.0f, -1.0f, 25, 25, 12, 15, 21, 10, 11, -20, 15, -10);
                    break;
                case "AUTOCRACY":
                    profile = makeProfile(60.0f, 32.0f, 0.35f, 0.60f, 40.0f, -5.0f, 9, 12, 17, 10, 7, 25, 28, 20, 10, 25, 8, 10, 1, 10, 13, -12, 0, -10, 11, -12, 15, -25, 16, -25);
                    break;
                case "BONAPARTISM":
                    profile = makeProfile(56.0f, 25.0f, 0.60f, 0.40f, 35.0f, -2.0f, 9, 12, 28, 15, 7, 15, 10, 10, 16, -20, 13, -5, 11, -5);
                    break;
                case "OLIGARCHY":
                    profile = makeProfile(55.0f, 15.0f, 0.50f, 0.30f, 15.0f, -4.0f, 13, 10, 26, 20, 0, 5, 21, -10, 12, -10);
                    break;
                case "TECHNOCRACY":
                    profile = makeProfile(52.0f, 12.0f, 0.90f, 0.10f, 5.0f, 2.0f, 11, 20, 0, 5, 6, 5, 15, -10, 21, -5);
                    break;
                default:
                    profile = null;
            }
            // Forms without a fixed case copy their regime's base profile. They then blend
            // maxTaxes and maxConscription into it through interpolate and clamp the results to
            // the same 10–80 and 2–60 ranges that buildProfile uses.
            if (profile == null) {
                profile = profileForRegime(resolved.regime).copy();
                profile.taxRate = clamp(MathUtil.interpolate(resolved.maxTaxes, 60.0f, 0.3f, profile.taxRate), 10, 80);
                profile.conscriptionRate = clamp(MathUtil.interpolate(resolved.maxConscription, 30.0f, 0.2f, profile.conscriptionRate), 2, 60);
            }
        }
        // Callers receive the cached instance itself, so changing it would change what later calls
        // return until the stamp moves.
        resolved.profileCache = profile;
        resolved.profileStamp = resolved.designStamp;
        return profile;
    }

    /**
     * Returns shared static instances; anyone who adjusts the result must copy() it first, as
     * buildProfile and profileFor do.
     */
    public static GovernmentProfile profileForRegime(GovernmentForm.Regime regime) {
        if (regime == null) return DEFAULT_PROFILE;
        switch (regime) {
            case AUTHORITARIANISM: return AUTHORITARIAN_PROFILE;
            case TOTALITARIANISM: return TOTALITARIAN_PROFILE;
            case COMMUNISM: return COMMUNIST_PROFILE;
            case DEMOCRACY:
            default: return DEFAULT_PROFILE;
        }
    }

    public static GovernmentProfile buildProfile(GovernmentForm.Regime regime, int[] aspects) {
        GovernmentProfile profile = profileForRegime(regime).copy();
        // limitAspects drops invalid, clashing and excess entries, so at most three aspects are
        // applied and each index is in range for ASPECTS.
        for (int aspect : limitAspects(aspects)) {
            Aspect a = ASPECTS[aspect];
            // Effects are added positionally like makeProfile's scalars; for example,
            // AUTHORITARIAN_PROFILE taxes of 55 plus personality_cult's 5 gives 60.
            profile.taxRate += a.effectTaxes;
            profile.conscriptionRate += a.effectConscription;
            profile.stateCapacity += a.effectMilitary;
            profile.militarism += a.effectCapacity;
            profile.propaganda += a.effectStability;
            profile.stability += a.effectPropaganda;
            for (int i = 0; i + 1 < a.effectPairs.length; i += 2) {
                profile.aspectLevels[a.effectPairs[i]] += a.effectPairs[i + 1] * 0.01f;
            }
        }
        // Clamping happens once, after all aspects are summed, so one aspect can offset another's
        // overshoot before the limits apply.
        profile.taxRate = clamp(profile.taxRate, 10, 80);
        profile.conscriptionRate = clamp(profile.conscriptionRate, 2, 60);
        profile.stateCapacity = clamp(profile.stateCapacity, 0.10f, 1.60f);
        profile.militarism = clamp(profile.militarism, 0.00f, 0.80f);
        profile.propaganda = clamp(profile.propaganda, 0, 60);
        profile.stability = clamp(profile.stability, -10, 10);
        // All 33 levels are clamped to ±0.5, including those inherited from the base profile;
        // DEFAULT_PROFILE level 11 of 0.08 plus civil_liberties' 0.10 gives 0.18.
        for (int i = 0; i < profile.aspectLevels.length; i++) profile.aspectLevels[i] = clamp(profile.aspectLevels[i], -0.50f, 0.50f);
        return profile;
    }

    /**
     * Target example: taxRate 48, stateCapacity 1.0, wealth 50 and security 70 give 48 + (15 + 5)
     * = 68. Both signals are clamped to 0–100 first, and a security value below 50 lowers the
     * target.
     */
    public static float approvalRating(GovernmentProfile profile, float wealthSignal, float securitySignal, float previous) {
        float target = profile.taxRate + profile.stateCapacity *
            (0.30f * clamp(wealthSignal, 0, 100) + 0.25f * (clamp(securitySignal, 0, 100) - 50.0f));
        // Only when previous is above taxRate is it blended toward the target through interpolate;
        // otherwise the target is used directly. Both paths are clamped to 5–95.
        return clamp(previous > profile.taxRate
            ? MathUtil.interpolate(previous, profile.taxRate, 0.35f, target) : target, 5, 95);
    }

    /**
     * Up to 0.5 there is no penalty; above that the factor falls linearly to 0.85 at 1.0 and stays
     * there, so 0.75 gives 1 - 0.15 * 0.5 = 0.925.
     */
    public static float dissentFactor(float dissent) {
        if (dissent <= 0.5f) return 1.0f;
        return 1.0f - 0.15f * clamp((dissent - 0.5f) / 0.5f, 0, 1);
    }

    public static float maxConscription(GovernmentProfile profile, boolean atWar, float populationMorale, float previousMax) {
        float target = profile.conscriptionRate;
        // Wartime adds up to 12 points as morale drops: a rate of 12 with morale 0.25 gives 12 + 9
        // = 21. Outside war the profile rate is the target.
        if (atWar) target += 12.0f * (1.0f - clamp(populationMorale, 0, 1));
        // The upper bound here is 90, above the 60 cap that buildProfile puts on conscriptionRate,
        // so the wartime bonus can push past that cap.
        return clamp(previousMax > profile.conscriptionRate
            ? MathUtil.interpolate(previousMax, profile.conscriptionRate, 0.30f, target) : target, 2, 90);
    }

    public static float pressureScore(GovernmentProfile profile, Pressure pressure, float approval, int[] pressureIds) {
        float repression = pressure.repression * 0.025f;
        float unrest = pressure.unrest * 0.015f;
        float corruption = pressure.corruption * 0.030f;
        // Corruption is weighted and folded into dissent, so it also counts toward dissent when
        // the dominant source is picked.
        float dissent = pressure.dissent * 0.010f + corruption;
        float warWeariness = pressure.discontent * 0.015f;
        // Approval is read as a 0–1 fraction and only values under 0.30 add anything; for example,
        // 0.10 adds (0.30 - 0.10) * 1.5 = 0.30.
        float legitimacy = Math.max(0.0f, 0.30f - clamp(approval, 0, 1)) * 1.5f;
        // Militarism reduces the total by up to 80%, since its factor is clamped to 0–0.8.
        float total = (repression + unrest + dissent + warWeariness + legitimacy)
                * (1.0f - clamp(profile.militarism, 0, 0.8f));
        if (pressureIds != null && pressureIds.length > 0) {
            // Dominant pressure source; 0 when none exceeds the threshold.
            int bestId = 0;
            // Strict comparisons mean a tie keeps the earlier source, and a source must exceed
            // 0.0001 to count at all; legitimacy (5) must beat every other weighted term.
            float bestValue = 0.0001f;
            if (repression > bestValue) { bestValue = repression; bestId = 1; }
            if (unrest > bestValue) { bestValue = unrest; bestId = 2; }
            if (dissent > bestValue) { bestValue = dissent; bestId = 3; }
            if (warWeariness > bestValue) { bestValue = warWeariness; bestId = 4; }
            // Only the first slot of pressureIds is written.
            pressureIds[0] = legitimacy > bestValue ? 5 : bestId;
        }
        return clamp(total, 0, 1);
    }

    /**
     * Opposition is checked in both directions because each aspect stores its own opposingAspect
     * and the link need not be mutual. Equal indices are never compatible, which also rejects
     * duplicates.
     */
    public static boolean areCompatible(int a, int b) {
        return isValidAspect(a) && isValidAspect(b) && a != b
            && ASPECTS[a].opposingAspect != b && ASPECTS[b].opposingAspect != a;
    }

    /**
     * Keeps, in input order, the first three valid aspects that are compatible with every aspect
     * already kept; [0, 1, 2] gives [0, 2], since free_market opposes 1.
     */
    public static int[] limitAspects(int[] aspects) {
        if (aspects == null) return new int[0];
        int[] temp = new int[Math.min(3, aspects.length)];
        int count = 0;
        for (int aspect : aspects) {
            if (count >= 3 || !isValidAspect(aspect)) continue;
            boolean ok = true;
            for (int i = 0; i < count; i++) if (!areCompatible(temp[i], aspect)) { ok = false; break; }
            if (ok) temp[count++] = aspect;
        }
        // The temp array is returned as is when it is full, otherwise it is trimmed to count; null
        // input gives an empty array.
        if (count == temp.length) return temp;
        int[] out = new int[count];
        System.arraycopy(temp, 0, out, 0, count);
        return out;
    }

    /**
     * No range check is made, so an index outside ASPECTS throws; index 0 yields
     * gov_aspect_free_market.
     */
    public static String aspectKey(int aspect) {
        return "gov_aspect_" + ASPECTS[aspect].aspectName;
    }

    public static float clamp(float value, float min, float max) {
        // NaN fails both comparisons and is returned unchanged.
        return value < min ? min : value > max ? max : value;
    }

    public static float approach(float current, float target, float strength, float riseTime, float fallTime) {
        // A negative current jumps straight to the target. Zero or negative strength, or a value
        // already equal to the target, leaves current as it is.
        if (current < 0.0f) return target;
        if (strength <= 0.0f || current == target) return current;
        float response = target > current ? riseTime : fallTime;
        // Rise time applies when moving up and fall time when moving down, each treated as at
        // least 1; strength 1 with a response of 1 gives alpha ≈ 0.632.
        float alpha = 1.0f - (float) Math.exp(-strength / Math.max(1.0f, response));
        float out = MathUtil.interpolate(target, current, alpha, current);
        // Results within 0.05 of the target snap onto it, so the value settles instead of
        // creeping.
        return Math.abs(out - target) < 0.05f ? target : out;
    }

    public static float effectMultiplier(GovernmentProfile profile, int index) {
        if (profile == null || index < 0 || index >= profile.aspectLevels.length) return 1.0f;
        float delta = profile.aspectLevels[index];
        // Bonus indices, as reported by InstitutionRules.isBonusIndex, invert the sign: delta 0.1
        // gives 0.9 there and 1.1 elsewhere. The 0.20 floor cannot bind for profiles from
        // buildProfile, whose levels lie within ±0.5.
        return delta == 0 ? 1.0f : InstitutionRules.isBonusIndex(index) ? Math.max(0.20f, 1.0f - delta) : Math.max(0.20f, 1.0f + delta);
    }

    // Caller names for effectMultiplier.
    public static float aspectValue(GovernmentProfile profile, int index) {
        return effectMultiplier(profile, index);
    }

    public static float aspectModifier(GovernmentProfile profile, int index) {
        return effectMultiplier(profile, index);
    }

    public static boolean isValidAspect(int aspect) {
        // Bounds are the 15 ASPECTS entries, not the 33 aspect level slots.
        return aspect >= 0 && aspect < ASPECTS.length;
    }

    /** A form's profile as the diplomacy panel's government tooltip reads it (RegimeText). */
    public static final class Summary {
        public final GovernmentProfile profile;

        public Summary(GovernmentProfile profile) {
            this.profile = profile;
        }
    }

    /** The summary of a form's profile (profileFor). */
    public static Summary of(GovernmentForm form) {
        return new Summary(profileFor(form));
    }
}
