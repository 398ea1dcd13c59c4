/*
 * Classifies a value against two inclusive thresholds: with high 70 and low 40, 70 is good, 55 is
 * warn and 39.9 is bad.
 */
package ru.nortarex.david.cgs.menus;

import com.badlogic.gdx.graphics.Color;

/** "Good / warn / bad" staging: good from {@code high}, warn from {@code low}, the rest bad. */
public final class ThresholdColor implements TerritoryData.ColorRule {
    public final float high;
    public final float low;

    public ThresholdColor(float high, float low) {
        this.high = high;
        this.low = low;
    }

    @Override
    public final Color colorOf(float v) {
        if (v >= this.high) return TerritoryData.colorGood;
        return (v >= this.low) ? TerritoryData.colorWarn : TerritoryData.colorBad;
    }
}
