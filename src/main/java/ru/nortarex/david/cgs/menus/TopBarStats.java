/*
 * The top bar's statistic rows under the name the HUD settings panel uses: the catalogue is
 * TerritoryData's (entries, findEntry) and its gauges are TerritoryData.topBarGauges.
 */
package ru.nortarex.david.cgs.menus;

import java.util.ArrayList;

public final class TopBarStats {
    public static final TopBarGauges gauges = TerritoryData.topBarGauges;
    public static final ArrayList<TerritoryData.StatEntry> entries = TerritoryData.entries;

    private TopBarStats() {
    }

    public static TerritoryData.StatEntry findEntry(String key) {
        return TerritoryData.findEntry(key);
    }
}
