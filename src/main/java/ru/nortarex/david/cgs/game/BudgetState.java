/*
 * Holds one long amount for each budget article plus a running balance, and derives totals from
 * them. Amounts live in a flat array indexed by enum ordinal, so the Article constants double as
 * array slots. Each Article carries a group number and an income flag, which groupExpenses and
 * total use to filter the sums.
 */
package ru.nortarex.david.cgs.game;

import app.core.Align;

/**
 * Budget amounts per article and the resulting balance.
 */
public final class BudgetState {
    public static final Article[] ARTICLES = Article.values();
    /**
     * Copies the first five entries of Align.values; the copy throws if that array has fewer than
     * five.
     */
    public static final int[] GROUP_ALIGNMENTS;
    public long balance;
    /**
     * Indexed by Article.ordinal(). Inserting or reordering enum constants moves which slot each
     * article reads.
     */
    public final long[] amounts = new long[ARTICLES.length];

    static {
        int[] alignments = new int[5];
        System.arraycopy(Align.values, 0, alignments, 0, 5);
        GROUP_ALIGNMENTS = alignments;
    }

    public final long get(Article article) {
        return article == null ? 0L : amounts[article.ordinal()];
    }

    /** Sum of the expense articles in the given group; group 0 yields 0. */
    public final long groupExpenses(int group) {
        long sum = 0L;
        if (group == 0) {
            return 0L;
        }
        for (int i = 0; i < ARTICLES.length; i++) {
            Article article = ARTICLES[i];
            if (article.group == group && !article.income) {
                sum += amounts[i];
            }
        }
        return sum;
    }

    /** Sum of all income articles, or of all expense articles. */
    public final long total(boolean income) {
        // For example, with only TAX_BASE 100 and TRADE_EXPORT 50 set among income articles,
        // total(true) returns 150.
        long sum = 0L;
        for (int i = 0; i < ARTICLES.length; i++) {
            if (ARTICLES[i].income == income) {
                sum += amounts[i];
            }
        }
        return sum;
    }

    public enum Article {
        TAX_BASE(1, true, true, "budget_art_tax_base"),
        TAX_WORKERS(1, true, false, "budget_art_tax_workers"),
        TRADE_EXPORT(3, true, false, "budget_art_trade_export"),
        TRIBUTE_IN(5, true, false, "budget_art_tribute_in"),
        REPARATIONS_IN(5, true, false, "budget_art_reparations_in"),
        SUBSIDY_IN(5, true, false, "budget_art_subsidy_in"),
        LENDING_IN(5, true, false, "budget_art_lending_in"),
        MGMT(1, false, true, "budget_art_mgmt"),
        ARMY(2, false, true, "budget_art_army"),
        TRIBUTE_OUT(5, false, false, "budget_art_tribute_out"),
        REPARATIONS_OUT(5, false, false, "budget_art_reparations_out"),
        SUBSIDY_OUT(5, false, false, "budget_art_subsidy_out"),
        DEBT_SERVICE(5, false, false, "budget_art_debt_service"),
        SOCIAL_WAGES(4, false, false, "budget_art_social_wages"),
        SOCIAL_BENEFITS(4, false, false, "budget_art_social_benefits"),
        SOCIAL_PENSIONS(4, false, false, "budget_art_social_pensions"),
        SCIENCE(3, false, false, "budget_art_science"),
        TRADE_IMPORT(3, false, false, "budget_art_trade_import"),
        EPIDEMIC(4, false, false, "budget_art_epidemic");

        /**
         * Group numbers used here run from 1 to 5 and are what groupExpenses matches against.
         */
        public final int group;
        public final boolean income;
        public final boolean base;
        public final String labelKey;

        Article(int group, boolean income, boolean base, String labelKey) {
            this.group = group;
            this.income = income;
            this.base = base;
            this.labelKey = labelKey;
        }
    }
}
