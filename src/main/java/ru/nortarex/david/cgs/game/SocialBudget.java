/*
 * Splits a social budget into three shares (wages, benefits, pensions) kept as per-mille integers
 * that must total UNIT. normalize is the gatekeeper every other method calls first. Any malformed
 * array is replaced by a copy of DEFAULT_SHARES. getCategoryAmount turns shares into amounts.
 * allocateSpending uses those amounts, overrides one category and rewrites the shares in place.
 * computeSupportRatio and welfareBonus read the shares to produce gameplay coefficients.
 */
package ru.nortarex.david.cgs.game;

import app.editor.LayoutMath;

/**
 * Распределение социального бюджета между тремя категориями (зарплаты, пособия,
 * пенсии). Доли задаются в промилле и в сумме дают {@value #UNIT}.
 */
public final class SocialBudget {

    // ----- Распределение бюджета (промилле) -----

    /** Распределение по умолчанию: 40% зарплаты / 35% пособия / 25% пенсии. */
    public static final int[] DEFAULT_SHARES = {400, 350, 250};
    /**
     * Index order follows the enum declaration, so array slot i always belongs to the constant
     * whose ordinal is i.
     */
    public static final SocialSpendingType[] CATEGORIES = SocialSpendingType.values();
    public static final SocialSpendingType[] categories = CATEGORIES;

    /** Нижняя граница коэффициента поддержки. */
    private static final float SUPPORT_LO = 0.6f;

    /** Верхняя граница коэффициента поддержки. */
    private static final float SUPPORT_HI = 1.4f;

    public static enum SocialSpendingType {
            WAGES("budget_social_wages"), BENEFITS("budget_social_benefits"), PENSIONS("budget_social_pensions");
            public final String label;

            private SocialSpendingType(String l) {
                label = l;
            }
        }

    /**
     * Задаёт сумму категории {@code type} (не больше {@code adj} и не больше остатка до 100)
     * и пересчитывает доли в {@code asample}; остаток округления получает наибольшая категория.
     *
     * @return округлённая общая сумма; 0, если она не положительна
     */
    public static int allocateSpending(int amount, int[] asample, SocialSpendingType type, int adj) {
        // normalize may return asample itself, so every amount is captured in modifiers before
        // asample is overwritten below.
        int[] shares = normalize(asample);
        float[] modifiers = new float[CATEGORIES.length];
        for (SocialSpendingType c : CATEGORIES) {
            modifiers[c.ordinal()] = getCategoryAmount(amount, shares, c);
        }
        int dIdx = type.ordinal();
        // The three category amounts together may not exceed 100.
        final float total = 100;
        float sum = 0;
        for (int i = 0; i < modifiers.length; i++) {
            if (i == dIdx) continue;
            sum += modifiers[i];
        }
        // The chosen category gets adj, but never more than what is left under 100 and never below
        // zero. If the other two already reach 100 it gets 0.
        modifiers[dIdx] = Math.max(0, Math.min(adj, Math.max(0, total-sum)));
        float e = (sum + modifiers[dIdx]);
        // A non-positive total leaves asample holding the normalized shares: the defaults if the
        // input was invalid, otherwise unchanged.
        if (e <= 0) {
            System.arraycopy(shares, 0, asample, 0, CATEGORIES.length);
            return 0;
        }
        int i = 0;
        int used = 0;
        for (int idx = 0; idx < modifiers.length; idx++) {
            // Worked example: amount 100 with default shares gives amounts 40/35/25. Setting WAGES
            // with adj 20 gives 20/35/25 and e = 80. The floored shares are 250/437/312, so used =
            // 999, and the missing 1 goes to index 1, giving 438. The method returns 80.
            asample[idx] = (int) Math.floor((modifiers[idx] / e) * (float) UNIT);
            used += asample[idx];
            // The comparison is strict, so on a tie the lowest index keeps the rounding remainder.
            if (modifiers[idx] > modifiers[i])
                i = idx;
        }
        asample[i] += UNIT - used;
        return Math.round(e);
    }

    private static final int UNIT = 1000;

    /**
     * Коэффициент поддержки: взвешенная сумма текущих долей относительно взвешенной
     * суммы долей по умолчанию, приведённая через {@link LayoutMath#clampQuotient}
     * к границам {@code SUPPORT_HI} / {@code SUPPORT_LO}.
     *
     * @param asample распределение бюджета ({@code [0]}=зарплаты, {@code [1]}=пособия, {@code [2]}=пенсии)
     * @return 1, если взвешенная сумма долей по умолчанию не положительна
     */
    public static float computeSupportRatio(int[] asample, float happy, float ideology,
            float successFn) {
        int[] shares = normalize(asample);
        // The weights are the current shares. Exactly default shares give n == q, a ratio of 1
        // before clamping.
        float n = shares[0] * happy + shares[1] * ideology + shares[2] * successFn;
        float q = DEFAULT_SHARES[0] * happy + DEFAULT_SHARES[1] * ideology + DEFAULT_SHARES[2] * successFn;
        if (q <= 0) return 1;
        return LayoutMath.clampQuotient(n, q, SUPPORT_HI, SUPPORT_LO);
    }

    public static float getCategoryAmount(int amount, int[] shares, SocialSpendingType c) {
        int[] normalized = normalize(shares);
        int idx = c.ordinal();
        // A negative amount counts as 0. For example, amount 100 with share 350 gives 35.0.
        return Math.max(0, amount) * normalized[idx] / (float) UNIT;
    }

    /** Возвращает {@code a}, если это корректные доли; иначе копию распределения по умолчанию. */
    public static int[] normalize(int[] a) {
        // A null array, a wrong length, any negative share or a sum other than UNIT all yield
        // defaults.
        if (a == null || a.length != CATEGORIES.length)
            return DEFAULT_SHARES.clone();
        int sum = 0;
        for (int i = 0; i < a.length; i++) {
            if (a[i] < 0)
                return DEFAULT_SHARES.clone();
            sum += a[i];
        }
        // A valid array is returned as is, not copied, so writing to the result writes to the
        // caller's array. Defaults are cloned so DEFAULT_SHARES itself is never handed out.
        return sum == UNIT ? a : DEFAULT_SHARES.clone();
    }

    /**
     * Бонус за отклонение доли зарплат от базовой, масштабированный по {@code approval}
     * (насыщение при 50).
     */
    public static float welfareBonus(int[] asample, float approval) {
        int[] shares = normalize(asample);
        float share = shares[0] - DEFAULT_SHARES[0];
        // Example: wages share 500 with approval 100 gives 0.1 × 0.15 × 1 / 0.6 = 0.025. A wages
        // share below 400 makes the bonus negative.
        return (share / UNIT) * 0.15f * Math.min(1f, Math.max(0f, approval) / 50f) / SUPPORT_LO;
    }

}
