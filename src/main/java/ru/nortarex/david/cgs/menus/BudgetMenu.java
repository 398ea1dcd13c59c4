/*
 * The budget menu: the income or the expense articles of the player's budget (BudgetState), or
 * the social spending split (wages, benefits, pensions) with buttons that move a part by five
 * points (SetSocialBudgetPartAction).
 */
package ru.nortarex.david.cgs.menus;

import app.editor.MapScreen;
import app.editor.UiDraw;
import app.ui.TitledPanel;
import ru.nortarex.david.cgs.game.BudgetState;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.SocialBudget;
import ru.nortarex.david.cgs.game.actions.SetSocialBudgetPartAction;

/**
 * Lists the player's budget as rows that are rebuilt each time the panel opens. A row of three
 * buttons switches the section by reopening the panel. Income and expenses show one row per
 * non-zero article and then their total. The social section shows a minus and a plus row for each
 * spending part, and those rows send the part's new points to the screen as an action.
 */
public final class BudgetMenu extends TitledPanel {
    public enum Section {
        INCOME, EXPENSES, SOCIAL
    }

    public static final int STEP = 5;

    public final MapScreen screen;
    public Section section = Section.INCOME;

    public BudgetMenu(MapScreen screen) {
        super("budget_title");
        this.screen = screen;
    }

    public void open(Section section) {
        this.section = section != null ? section : Section.INCOME;
        // Clearing first matters: without it the rows of the previous section would stay and the
        // new ones would be added after them.
        children.clear();
        layoutRows();
        setVisible(true);
    }

    @Override
    public void layoutRows() {
        CountryState c = GameState.getInstance().playerCountry;
        // With no player country the panel stays empty, since open has already cleared its rows.
        if (c == null) return;
        sharedSlots = 0;
        addButtonRow(new String[]{LanguageManager.translate("budget_income"), LanguageManager.translate("budget_expenses"),
                LanguageManager.translate("budget_social")}, new Runnable[]{sectionAction(Section.INCOME),
                sectionAction(Section.EXPENSES), sectionAction(Section.SOCIAL)});
        if (section == Section.SOCIAL) {
            SocialBudget.SocialSpendingType[] parts = SocialBudget.SocialSpendingType.values();
            for (int i = 0; i < parts.length; i++) {
                // The anonymous Runnables capture this final copy of the loop index.
                final int part = i;
                addRow(LanguageManager.translate(parts[i].label) + "  -" + STEP, null, new Runnable() {
                    @Override
                    public void run() {
                        move(part, -STEP);
                    }
                });
                addRow(LanguageManager.translate(parts[i].label) + "  +" + STEP, UiDraw.accentColor, new Runnable() {
                    @Override
                    public void run() {
                        move(part, STEP);
                    }
                });
            }
            // The social section ends here, without articles or a total row.
            return;
        }
        boolean income = section == Section.INCOME;
        BudgetState budget = c.getBudget();
        for (BudgetState.Article a : BudgetState.ARTICLES) {
            if (a.income != income) continue;
            long v = budget.get(a);
            // Zero articles are skipped, so a section whose articles are all zero shows only its
            // total row.
            if (v == 0L) continue;
            addRow(LanguageManager.translate(a.labelKey) + ": " + v, null, null);
        }
        addRow(LanguageManager.translate(income ? "budget_total_income" : "budget_total_expenses") + ": "
                + budget.total(income), UiDraw.highlightColor, null);
    }

    private Runnable sectionAction(final Section target) {
        return new Runnable() {
            @Override
            public void run() {
                open(target);
            }
        };
    }

    private void move(int part, int delta) {
        CountryState c = GameState.getInstance().playerCountry;
        if (c == null) return;
        int[] shares = SocialBudget.normalize(c.socialShares);
        // the part's points out of the social security target (the action sets that amount)
        int current = Math.round(SocialBudget.getCategoryAmount(c.targetSocialSecurity, shares, SocialBudget.categories[part]));
        // The new value is kept within 0..100: 30 - 5 gives 25, 2 - 5 gives 0 and 98 + 5 gives
        // 100.
        int value = Math.max(0, Math.min(100, current + delta));
        // The action carries the part's new absolute value, not the step.
        screen.sendAction(new SetSocialBudgetPartAction(GameState.getInstance().localPlayerId, part, value));
    }
}
