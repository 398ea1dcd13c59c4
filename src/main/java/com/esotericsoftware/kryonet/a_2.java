/*
 * Small helpers of the game's own code that the build left in this package: string joins and
 * cuts, Kryo registration in groups of four, the resource a click extracts, an upgrade definition
 * with its category, and the done checks of the intro, course and war tutorial steps (the id picks
 * the check).
 */
package com.esotericsoftware.kryonet;

import app.editor.MapScreen;
import com.esotericsoftware.kryo.Kryo;
import ru.nortarex.david.cgs.game.Analytics;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.TutorialManager;
import ru.nortarex.david.cgs.game.UpgradeRegistry;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;

public final class a_2 implements Analytics.Condition {
    public final int id;

    public a_2(int id) {
        this.id = id;
    }

    /**
     * 11/12: the course view is open/closed; 13: the upgrades menu shows the tech tree; 14/15: armor
     * or aviation is researched or queued; 16: the upgrades menu is closed; 17: the map is in
     * attack-plan mode; 18: the player is at war.
     */
    @Override
    public boolean isSatisfied() {
        MapScreen screen = MapScreen.instance;
        switch (id) {
            case 11:
                return screen != null && screen.courseView != null && screen.courseView.visible;
            case 12:
                return screen == null || screen.courseView == null || !screen.courseView.visible;
            case 13:
                return screen != null && screen.upgradesMenu != null && screen.upgradesMenu.visible
                        && screen.upgradesMenu.currentCategory == CGSUpgradesMenu.UpgradeCategory.TECH_TREE;
            case 14:
                return TutorialManager.isResearched("tech_armor");
            case 15:
                return TutorialManager.isResearched("tech_aviation");
            case 16:
                return screen == null || screen.upgradesMenu == null || !screen.upgradesMenu.visible;
            case 17:
                return screen != null && screen.armyPlanType == 1;
            default:
                return TutorialManager.hasTutorialFront();
        }
    }

    /**
     * What clicks extract of a raw resource: its income times the rate and the click yield, and
     * nothing where the country's land holds no deposit of it.
     */
    public static float c(CountryState country, String resource, float income, float rate, float clicks) {
        if (!country.hasResourceDeposit(resource)) return 0f;
        return income * rate * clicks;
    }

    /** s without its first start and last n characters. */
    public static String f(int n, int start, String s) {
        return s.substring(start, s.length() - n);
    }

    /** prefix + value + suffix. */
    public static String g(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    public static String h(String a, String b) {
        return a + b;
    }

    public static String i(String a, String b, String c) {
        return a + b + c;
    }

    public static void k(Kryo kryo, Class a, Class b, Class c, Class d) {
        kryo.register(a);
        kryo.register(b);
        kryo.register(c);
        kryo.register(d);
    }

    /** An upgrade of the given base cost, cost growth per level and category. */
    public static UpgradeRegistry.UpgradeDef j(int baseCost, double growthRate, String category) {
        UpgradeRegistry.UpgradeDef def = new UpgradeRegistry.UpgradeDef(baseCost, growthRate);
        def.category = category;
        return def;
    }

    public static String l(String a, String b) {
        return a + b;
    }
}
