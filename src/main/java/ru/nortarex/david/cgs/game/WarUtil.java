/*
 * Answers whether a country is attacking in a WarManager war, and turns a speed and an HQ army
 * size into a rounded duration.
 */
package ru.nortarex.david.cgs.game;

import app.editor.LayoutMath;
import app.editor.WarManager;

public final class WarUtil {

    public static boolean isCountryInWar(int countryId, WarManager wm) {
        if (wm == null || countryId == -1) {
            return false;
        }
        // toArray takes a copy, so the loop sees a fixed snapshot even if wars changes meanwhile.
        // Only started, unfinished wars count, and a country matches only as attacker, never as
        // defender.
        Object[] array = wm.wars.toArray();
        for (Object obj : array) {
            if (obj instanceof WarManager.War) {
                WarManager.War war = (WarManager.War) obj;
                if (war.started && !war.ended) {
                    int attID = war.from != null ? war.from.id : -1;
                    // Without an explicit attacker, take the side opposite the defender.
                    if (attID == -1 && war.from != null && war.to != null) {
                        int defID = war.to.id;
                        attID = war.from.id == defID ? war.to.id : war.from.id;
                    }
                    if (attID == countryId) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Speed of zero or less gives Integer.MAX_VALUE. Otherwise 0.5/speed is clamped to the range
     * 0.35 to 4, then multiplied by 240 and by the square root of tech, with hqArmy floored at 1.
     * For example, speed 1 gives 0.5, so 120·sqrt(tech); speed 2 gives 0.25, raised to 0.35, so
     * 84·sqrt(tech).
     */
    public static int calculateDuration(float speed, int hqArmy) {
        if (speed <= 0.0f) {
            return Integer.MAX_VALUE;
        }

        float tech = LayoutMath.clampedRatio(35.0f, Math.max(1, hqArmy), 2.0f, 0.25f);
        float duration = 0.5f / speed;
        duration = Math.max(0.35f, Math.min(4.0f, duration));

        duration = duration * 240.0f * (float) Math.sqrt(tech);

        return Math.round(duration);
    }
}
