/*
 * Job 21: budget and social policy from the player's own country panel (the diplomacy view opens
 * on it). A changed tax rate is sent with the other policy values as they stand; the panel's budget
 * tile opens the budget, whose social page moves one part of the social spending.
 */
package ru.nortarex.david.cgs.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.ui.DiplomacyPanel3;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.BudgetState;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.SocialBudget;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class BudgetTest {

    @Test
    public void taxesAndSocialSpending() {
        MatchHarness m = MatchHarness.start("fra");
        CountryState me = m.player();
        m.tap(m.map.menu.findWidget("nav_diplomacy"));
        DiplomacyPanel3 own = m.map.activePanel;
        assertTrue(own.visible);
        assertEquals(me.getName(), own.selectedNation.name);
        // the living standard counts the wages the budget pays from the start (its default shares)
        assertTrue(me.getLivingStandardBreakdown().socialWages > 0f);

        // the tax slider's release: only taxation changes
        int conscription = me.targetConscription, social = me.targetSocialSecurity, military = me.targetMilitarySpending;
        own.taxRate = me.targetTaxation + 10;
        own.actionThreeSet = true;
        own.sendPendingOrders();
        m.app.frames(2);
        assertEquals(own.taxRate, me.targetTaxation);
        assertEquals(conscription, me.targetConscription);
        assertEquals(social, me.targetSocialSecurity);
        assertEquals(military, me.targetMilitarySpending);

        // budget tile, social page (the third tab), wages +5
        m.tap(own.budgetButton);
        BudgetMenu budget = m.map.budgetMenu;
        assertTrue(budget.visible);
        m.tap(budget.children.get(2));
        assertEquals(BudgetMenu.Section.SOCIAL, budget.section);
        int wages = SocialBudget.normalize(me.socialShares)[0];
        BudgetState before = me.getBudget();
        float wagesPart = me.getLivingStandardBreakdown().socialWages;
        m.tap(budget.children.get(4));
        assertEquals(social + BudgetMenu.STEP, me.targetSocialSecurity);
        assertTrue(me.socialShares[0] > wages);
        // the living standard's wage part follows the larger wage share
        assertTrue(me.getLivingStandardBreakdown().socialWages > wagesPart);
        // the budget's social articles follow the new shares: wages gain on pensions
        BudgetState after = me.getBudget();
        assertTrue(after.get(BudgetState.Article.SOCIAL_WAGES) * before.get(BudgetState.Article.SOCIAL_PENSIONS)
            > before.get(BudgetState.Article.SOCIAL_WAGES) * after.get(BudgetState.Article.SOCIAL_PENSIONS));
    }
}
