/*
 * Screen-wide caches that a language change makes stale.
 */
package app.editor;

import java.util.Arrays;

import app.render2.GlyphLayoutCache;

public final class Screens {
    private Screens() {
    }

    /** Drops the cached text layouts, which hold the old language's words. */
    public static void refresh() {
        Arrays.fill(GlyphLayoutCache.glyphCache, null);
        UiDraw.resetLayout();
    }
}
