/*
 * The day step of a 1936 match as Germany (GameState.advanceDays): each country's land is counted
 * from the map, a day pays the budget's balance into the treasury and grows manpower from the
 * population that land holds, and a building under construction is finished after its days.
 */
package ru.nortarex.david.cgs.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class DayStepTest {

    @Test
    public void dayPaysTheBudgetGrowsManpowerAndFinishesConstruction() {
        MatchHarness m = MatchHarness.start("ger");
        GameState state = GameState.getInstance();
        // the match option without AI: no other country's move reaches our treasury meanwhile
        state.aiDisabled = true;
        CountryState us = m.player();
        assertEquals(m.nation("ger").pixels, us.getTerritorySize());

        UpgradeCost cost = us.getResourceCostForUpgrade("steelmill");
        us.gold += us.calculateEffectiveGoldCost(cost);
        for (Map.Entry<String, Long> e : cost.resources().entrySet()) us.addResourceAmount(e.getKey(), e.getValue());
        int level = us.getUpgradeLevel("steelmill");
        assertEquals(2, us.startConstruction("steelmill", cost));
        int days = us.underConstruction.get(0).totalDays;
        assertTrue(days > 1);

        for (int day = 0; day < days; day++) {
            assertEquals(level, us.getUpgradeLevel("steelmill"));
            long gold = us.gold, manpower = us.manpower;
            state.advanceDays(1);
            assertEquals(gold + us.lastNetGoldIncome, us.gold);
            assertTrue(us.manpower > manpower);
        }
        assertEquals(level + 1, us.getUpgradeLevel("steelmill"));
        assertTrue(us.underConstruction.isEmpty());
        assertEquals(Integer.valueOf(1), us.unassignedBuildings.get("steelmill"));
    }
}
