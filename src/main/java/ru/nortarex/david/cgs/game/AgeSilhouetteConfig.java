/*
 * Loads age-silhouette settings from the Android asset age_silhouettes/config.json when an
 * instance is built. Each top-level JSON key maps to a LanguageConfig. That config holds either
 * one fixed list of age ranges or, when "randomize" is set, several sets of ranges. parseRanges
 * turns each range entry into a SilhouetteRange with image, label, colour and label position.
 * findRange then picks the first range containing an age for a language, using setIndices to
 * choose the set for randomized configs.
 */
package ru.nortarex.david.cgs.game;

import android.content.res.AssetManager;

import com.badlogic.gdx.backends.android.AndroidFileHandle;
import com.badlogic.gdx.graphics.Color;

import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.Files;

import java.util.ArrayList;
import java.util.HashMap;
import com.badlogic.gdx.backends.android.g_2;

public final class AgeSilhouetteConfig {
    
    public static AgeSilhouetteConfig instance;
    
    /**
     * Keys are the top-level member names from the JSON, exactly as written there.
     */
    public final HashMap<String, LanguageConfig> configs = new HashMap<>();
    /**
     * Holds the chosen set index per language. findRange resets a missing or out-of-bounds index
     * to 0 and stores it.
     */
    public final HashMap<String, Integer> setIndices = new HashMap<>();
    
    public static final class SilhouetteRange {
        public final int minValue;
        public final int maxValue;
        public final String image;
        public final String label;
        public final Color color;
        public final float labelX;
        public final float labelY;
        public int cachedIndex = -2;
        
        public SilhouetteRange(final int minValue, final int maxValue, 
                               final String image, final String label, 
                               final Color color, final float labelX, final float labelY) {
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.image = image;
            this.label = label;
            this.color = color;
            this.labelX = labelX;
            this.labelY = labelY;
        }
    }
    
    public static final class SilhouetteSet {
        public final ArrayList<SilhouetteRange> ranges;
        
        public SilhouetteSet(final ArrayList<SilhouetteRange> ranges) {
            this.ranges = ranges;
        }
    }
    
    /**
     * The constructor below fills only one list: ranges when randomize is false, sets when it is
     * true. The other list is null.
     */
    public static final class LanguageConfig {
        public final boolean randomize;
        public final ArrayList<SilhouetteRange> ranges;
        public final ArrayList<SilhouetteSet> sets;
        
        public LanguageConfig(final boolean randomize, 
                              final ArrayList<SilhouetteRange> ranges,
                              final ArrayList<SilhouetteSet> sets) {
            this.randomize = randomize;
            this.ranges = ranges;
            this.sets = sets;
        }
    }
    
    /**
     * Any failure, such as a missing asset or bad JSON, is logged rather than thrown. In that case
     * configs keeps only the languages parsed before the failure.
     */
    public AgeSilhouetteConfig() {
        try {
            JsonValue child;
            JsonValue root;
            final AssetManager assets = AppContext.files.c;
            final String json = new g_2(assets, "age_silhouettes/config.json",
                    Files.FileType.Internal).readString("UTF-8");
            root = new JsonReader().parse(json.toCharArray(), 0, json.length());
            child = root.child;
            
            while (child != null) {
                final String lang = child.name;
                
                // An entry without "randomize" is treated as a fixed list read from its "ranges"
                // member.
                if (!child.getBoolean("randomize", false)) {
                    final ArrayList<SilhouetteRange> ranges = parseRanges(child.get("ranges"));
                    configs.put(lang, new LanguageConfig(false, ranges, null));
                } else {
                    final ArrayList<SilhouetteSet> sets = new ArrayList<>();
                    final JsonValue setsJson = child.get("sets");
                    if (setsJson != null) {
                        for (JsonValue setEntry = setsJson.child; setEntry != null; setEntry = setEntry.next) {
                            setEntry.getString("name", "Unknown");
                            final ArrayList<SilhouetteRange> ranges = parseRanges(setEntry.get("ranges"));
                            // SilhouetteSet keeps only its ranges, so sets are told apart solely
                            // by their position in the list.
                            sets.add(new SilhouetteSet(ranges));
                        }
                    }
                    configs.put(lang, new LanguageConfig(true, null, sets));
                }
                
                child = child.next;
            }
            
            AppContext.platformConfig.log("AgeSilhouette", "Loaded config for " + configs.size() + " languages");
        } catch (final Exception e) {
            AppContext.platformConfig.error("AgeSilhouette", "Failed to load config", e);
        }
    }
    
    // Reads every range entry below the given node; missing nodes give an empty list.
    public static ArrayList<SilhouetteRange> parseRanges(final JsonValue ranges) {
        final ArrayList<SilhouetteRange> list = new ArrayList<>();
        if (ranges == null) return list;
        for (JsonValue rangeEntry = ranges.child; rangeEntry != null; rangeEntry = rangeEntry.next) {
            // Defaults are 0 and 99. findRange treats both bounds as inclusive.
            final int min = rangeEntry.getInt("min", 0);
            final int max = rangeEntry.getInt("max", 99);
            final String imageName = rangeEntry.getString("image", "");
            final String labelName = rangeEntry.getString("label", "");
            final String colorHex = rangeEntry.getString("color", "#FFFFFF");
            Color c;
            try {
                // A leading '#' is dropped and six-digit values get an "FF" alpha, so "#3366CC" is
                // parsed as "3366CCFF" and is fully opaque. Any parse error falls back to white.
                final String hex = colorHex.startsWith("#") ? colorHex.substring(1) : colorHex;
                c = Color.valueOf(hex.length() == 6 ? hex + "FF" : hex);
            } catch (Exception e) {
                c = Color.WHITE;
            }
            final float labelX = rangeEntry.getFloat("labelX", 0.5f);
            final float labelY = rangeEntry.getFloat("labelY", 0.5f);
            list.add(new SilhouetteRange(min, max, imageName, labelName, c, labelX, labelY));
        }
        return list;
    }
    
    /**
     * The result is null for an unknown language, an empty set list or an age in no range. Ranges
     * are checked in file order and the first match wins. For example, age 17 with ranges 0–17 and
     * 17–30 returns the first range.
     */
    public final SilhouetteRange findRange(final int age, final String lang) {
        final LanguageConfig config = configs.get(lang);
        ArrayList<SilhouetteRange> rangesToSearch;
        if (config == null) {
            rangesToSearch = new ArrayList<>();
        } else if (!config.randomize) {
            rangesToSearch = config.ranges != null ? config.ranges : new ArrayList<>();
        } else {
            final ArrayList<SilhouetteSet> sets = config.sets;
            if (sets == null || sets.isEmpty()) {
                rangesToSearch = new ArrayList<>();
            } else {
                Integer idx = setIndices.get(lang);
                // An index stored when more sets existed is treated like a missing one.
                if (idx == null || idx >= sets.size()) {
                    idx = 0;
                    setIndices.put(lang, idx);
                }
                rangesToSearch = sets.get(idx).ranges;
            }
        }
        
        for (final SilhouetteRange range : rangesToSearch) {
            if (age >= range.minValue && age <= range.maxValue) {
                return range;
            }
        }
        
        return null;
    }
}
