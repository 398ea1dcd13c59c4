/*
 * Ranks an upgrade menu entry for the given country as 0, 1 or 2. It returns 2 when the entry has
 * no name or the country's level for it is at most 0. Otherwise it takes the ordinal of the
 * building state at the resolved level and maps ordinal 1 to 1, ordinal 2 to 0, and any other
 * ordinal to 2.
 */
package app.ui;

import java.util.function.ToIntFunction;

import ru.nortarex.david.cgs.game.BuildingUtils;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;

public final class UpgradeStateMapper implements ToIntFunction {
    public final CountryState game;

    public UpgradeStateMapper(CountryState game) {
        this.game = game;
    }

    @Override
    public final int applyAsInt(Object opCode) {
        final CountryState country = this.game;
        final CGSUpgradesMenu.UpgradeEntry op = (CGSUpgradesMenu.UpgradeEntry) opCode;
        final String buildingName = CGSUpgradesMenu.getUpgradeName(op);
        if (buildingName == null) return 2;
        final int level = country.getUpgradeLevel(buildingName);
        if (level <= 0) return 2;
        final int state = BuildingUtils.stateOf(country, buildingName, BuildingUtils.resolveLevel(buildingName, country)).ordinal();
        switch (state) {
            case 1: return 1;
            case 2: return 0;
            case 0: default: return 2;
        }
    }
}
