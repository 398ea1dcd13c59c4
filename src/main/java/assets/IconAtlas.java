/*
 * Finds the icon of a catalog key (a resource, unit or good name) among the shared icons, through
 * Budget.resolveResourceId, so statistic rows can show the icon of what they count.
 */
package assets;

import app.core.Budget;

public final class IconAtlas {
    private static final IconAtlas instance = new IconAtlas();

    public static IconAtlas getInstance() {
        return instance;
    }

    /**
     * Icon id for key as of the given game year; a null year gives the present-day icon, which
     * ImageManager.resolveId swaps for an older one when drawing in an earlier year.
     */
    public int findIcon(String key, Integer year) {
        return Budget.resolveResourceId(year != null ? year : Integer.MAX_VALUE, key);
    }
}
