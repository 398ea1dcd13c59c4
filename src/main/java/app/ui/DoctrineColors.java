/*
 * Maps a doctrine key string to a display color, an ImageAssets icon id and a text color, and
 * turns a level number into a Roman-numeral label. A null key or an unknown key falls back to the
 * neutral color and the hardware icon.
 */
package app.ui;

import app.draw.ImageAssets;
import app.editor.UiDraw;
import com.badlogic.gdx.graphics.Color;

/**
 * Colors, icons and numerals for alliance doctrines.
 */
public final class DoctrineColors {
    public static final Color INTENSIVE_COLOR = UiDraw.colorOf("c9971aff", "e0b545ff");
    public static final Color LEAN_COLOR = UiDraw.colorOf("2c5f9eff", "4278b8ff");
    public static final Color RAPID_COLOR = UiDraw.colorOf("2f8f4eff", "2f9152ff");
    public static final Color MEGA_COLOR = UiDraw.colorOf("b25c14ff", "e08a30ff");
    public static final Color FLOW_COLOR = UiDraw.colorOf("1f7a7aff", "279090ff");
    public static final Color TRUST_COLOR = UiDraw.colorOf("5b6b25ff", "6f8430ff");
    public static final Color CLOSED_COLOR = UiDraw.colorOf("6b3fa0ff", "8b5cc4ff");
    public static final Color NEUTRAL_COLOR = UiDraw.colorOf("6b6459ff", "7c7973ff");

    // Roman numerals for doctrine levels (index = level).
    public static final String[] ROMAN_NUMERALS = {"I", "II", "III", "IV", "V", "VI"};

    public static Color colorFor(String key) {
        if (key == null) return NEUTRAL_COLOR;
        switch (key) {
            case "intensive": return INTENSIVE_COLOR;
            case "lean": return LEAN_COLOR;
            case "rapid": return RAPID_COLOR;
            case "mega": return MEGA_COLOR;
            case "flow": return FLOW_COLOR;
            case "trust": return TRUST_COLOR;
            case "closed": return CLOSED_COLOR;
            default: return NEUTRAL_COLOR;
        }
    }

    public static int styleFor(String key) {
        if (key == null) return ImageAssets.hardwareIcon;
        switch (key) {
            case "intensive": return ImageAssets.trendingUpIcon;
            case "lean": return ImageAssets.peopleIcon;
            case "rapid": return ImageAssets.rocketLaunchIcon;
            case "mega": return ImageAssets.factoryIcon;
            case "flow": return ImageAssets.trainIcon;
            case "trust": return ImageAssets.accountBalanceIcon;
            case "closed": return ImageAssets.lockStatIcon;
            default: return ImageAssets.hardwareIcon;
        }
    }

    /**
     * The text color is chosen from the background's relative luminance with the Rec. 709 weights,
     * which sum to 1. Channels are libGDX floats from 0 to 1, so white scores 1.0 and gets
     * lightTextColor, because anything above 0.5 does.
     */
    public static Color textColorFor(String key) {
        Color bg = colorFor(key);
        float lum = 0.2126f * bg.r + 0.7152f * bg.g + 0.0722f * bg.b;
        return lum > 0.5f ? UiDraw.lightTextColor : UiDraw.darkTextColor;
    }

    // Numeral label for a doctrine level, clamped to the table.
    public static String romanNumeral(int level) {
        // Zero and negative levels give "I". Otherwise the level indexes directly, so 1 gives "II"
        // and 9 is clamped to index 5, giving "VI".
        if (level <= 0) return ROMAN_NUMERALS[0];
        return ROMAN_NUMERALS[Math.min(level, ROMAN_NUMERALS.length - 1)];
    }
}
