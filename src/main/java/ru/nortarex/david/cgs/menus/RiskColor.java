/*
 * Bounds are inclusive: 0.29 stays neutral, 0.3 is warn and 0.6 is bad.
 */
package ru.nortarex.david.cgs.menus;

import com.badlogic.gdx.graphics.Color;

/** The risk gradient: neutral, then warn from 0.3, then bad from 0.6. */
public final class RiskColor implements TerritoryData.ColorRule {
    @Override
    public final Color colorOf(float v) {
        if (v >= 0.60f) return TerritoryData.colorBad;
        return (v >= 0.30f) ? TerritoryData.colorWarn : TerritoryData.colorNeutral;
    }
}
