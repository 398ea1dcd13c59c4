/*
 * The budget views a link can open by name (the link's data is the constant's name).
 */
package ru.nortarex.david.cgs.menus;

public final class MenuSelections {
    private MenuSelections() {
    }

    public enum Selection {
        INCOME(BudgetMenu.Section.INCOME), EXPENSES(BudgetMenu.Section.EXPENSES), SOCIAL(BudgetMenu.Section.SOCIAL);

        public final BudgetMenu.Section section;

        Selection(BudgetMenu.Section section) {
            this.section = section;
        }
    }
}
