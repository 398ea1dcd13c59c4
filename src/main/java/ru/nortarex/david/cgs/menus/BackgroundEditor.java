/*
 * The resource bar's rows: one entry per stock the HUD can show (gold, manpower, raw and made
 * goods), with its label, icon and value for a country; gauges holds which of them the player
 * shows, in order.
 */
package ru.nortarex.david.cgs.menus;

import java.util.ArrayList;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class BackgroundEditor {
    public static final class Entry {
        public final String key;
        public final String labelKey;
        /** Icon id, or -1 to resolve the resource's icon by year and key. */
        public final int sortOrder;

        public Entry(String key) {
            this.key = key;
            this.labelKey = "res_" + key;
            this.sortOrder = -1;
        }

        public float value(CountryState country) {
            if (country == null) return 0f;
            if ("gold".equals(key)) return country.getGold();
            if ("manpower".equals(key)) return country.manpower;
            return country.getResourceAmount(key);
        }

        /** The stock, its daily production and consumption. */
        public String tooltip(int detail, CountryState country) {
            if (country == null) return LanguageManager.translate(labelKey);
            return LanguageManager.translate(labelKey) + ": " + (long) value(country) + "\n+"
                    + country.getResourceProduction(key) + " / -" + country.getResourceConsumption(key);
        }
    }

    public static final String[] KEYS = {"gold", "manpower", "iron", "coal", "oil", "timber", "rubber", "aluminum",
            "uranium", "copper", "steel", "fuel", "ammo", "mechParts", "electronics", "trucks", "consumerGoods"};
    public static final ArrayList<Entry> entries = new ArrayList<>();
    public static final ArrayList<String> entryKeys = new ArrayList<>();

    static {
        for (String k : KEYS) {
            entries.add(new Entry(k));
            entryKeys.add(k);
        }
    }

    public static final TopBarGauges gauges = new TopBarGauges("resourceBar", 10,
            new String[] {"gold", "manpower", "iron", "coal", "oil", "steel"}, () -> entryKeys);

    private BackgroundEditor() {
    }

    public static Entry find(String key) {
        if (key == null) return null;
        for (Entry e : entries) if (e.key.equals(key)) return e;
        return null;
    }
}
