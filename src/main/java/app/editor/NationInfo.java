/*
 * Per-nation record with a fixed id and color, a mutable tag, texts, stability, budget and
 * bounding box. The default stability is 50 and the default budget 50000. It also offers a
 * population tier helper and a display name lookup that prefers live CountryState data from
 * GameState and falls back to the custom name or the localized tag name.
 */
package app.editor;

import com.badlogic.gdx.graphics.Color;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.WarBalance;

import java.util.concurrent.ConcurrentHashMap;

public final class NationInfo {
    public final int id;
    /** id under the name the conference code reads it by: the nation's colour key. */
    public final int colorKey;
    public final Color color;
    public String tag;
    public String customName = null;
    public String description;
    public int stability = 50;
    public long budget = 50000L;
    public volatile long lastUpdateTime;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public boolean defeated = false;
    /** The country's name, its key in GameState.countries; starts as the tag. */
    public String name;
    /** Pixels the nation holds now, and held when the scenario started. */
    public int pixels;
    public int startCells;
    public int coreSize;
    public int population;
    public int initialPopulation;
    public int maxPopulation;
    public int strength;
    public int armies;
    public int techLevel;
    /** Place by land size among all nations, 1 for the largest. */
    public int rank;
    public long gold;
    public long income;

    public NationInfo(int id, Color color, String tag) {
        this.id = id;
        this.colorKey = id;
        // Stores a copy, so later changes to the caller's Color do not affect this nation.
        this.color = new Color(color);
        this.tag = tag;
        this.name = tag;
    }

    /** Tier 1-5 of the scaled count: below 3K, 10K, 30K, 80K, or above. */
    public static int populationTier(int scaledPop) {
        // Tiers use the scaled count: 25000 gives tier 3 and exactly 80000 gives tier 5.
        int s = WarBalance.scaledCount(scaledPop);
        if (s < 3000)   return 1;
        if (s < 10000)  return 2;
        if (s < 30000)  return 3;
        if (s < 80000)  return 4;
        return 5;
    }

    public final String getDisplayName() {
        try {
            ConcurrentHashMap countries = GameState.getInstance().countries;
            if (countries != null) {
                CountryState cs = (CountryState) countries.get(name);
                if (cs != null) {
                    // The government-formed name wins even over a custom name.
                    String govName = cs.formCountryName();
                    if (govName != null) return govName;
                    if (customName != null) return customName;
                    return cs.getLocalizedName();
                }
            }
        } catch (Exception ignored) {}
        if (customName != null) return customName;
        return LanguageManager.countryName(tag);
    }
}
