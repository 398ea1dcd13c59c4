/*
 * Memoises text measurements in a fixed, direct-mapped array. Each (font, text, kerning) hashes to
 * one of 512 slots: a matching entry is returned directly, while a miss measures the text with the
 * shared glyphLayout and overwrites the slot. Entries also record the font data fields o, p and q,
 * so a change to those values makes the next lookup miss and measure again.
 */
package app.render2;

import app.editor.UiDraw;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;

/** Cache of text width and height measurements, keyed by font, text, font data and kerning flag. */
public final class GlyphLayoutCache {

    /**
     * Must stay a power of two, because the slot index is taken with & (size - 1); 512 gives the
     * mask 511.
     */
    private static final int GLYPH_CACHE_SIZE = 512;
    public static final CachedLayout[] glyphCache = new CachedLayout[GLYPH_CACHE_SIZE];
    
    /**
     * Immutable record of one measurement plus every value a lookup compares, so a hit can be
     * confirmed without measuring again.
     */
    public static final class CachedLayout {
        public final BitmapFont font;
        public final String text;
        public final float scaleX, scaleY;
        public final boolean fontFlag;
        public final boolean kerning;
        public final float width;
        public final float height;
        /** width under the name the menu measures labels by. */
        public final float g;
        /** height under the name the orb renderer reads it by. */
        public final float h;
        
        public CachedLayout(BitmapFont font, String text, float scaleX, float scaleY, boolean fontFlag,
                     boolean kerning, float width, float height) {
            this.font = font;
            this.text = text;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.fontFlag = fontFlag;
            this.kerning = kerning;
            this.width = width;
            this.g = width;
            this.h = height;
            this.height = height;
        }
    }
    
    /**
     * One instance is shared by every measurement and is only touched inside the synchronized
     * block below.
     */
    public static final GlyphLayout glyphLayout = new GlyphLayout();

    public static CachedLayout getCachedLayout(BitmapFont font, String text, boolean kerning) {
        // text must be non-null, because text.hashCode throws on null before any lookup.
        BitmapFont.BitmapFontData fontData = font.getData();
        int hash = text.hashCode() * 31 + System.identityHashCode(font) + (kerning ? 1 : 0);
        // Folding the high 16 bits into the low ones lets them affect the slot: hash 0x12345
        // becomes 0x12344, and & 511 gives slot 324.
        int idx = (hash ^ (hash >>> 16)) & (GLYPH_CACHE_SIZE - 1);
        
        CachedLayout cached = glyphCache[idx];
        // Different keys that share a slot simply replace each other, so alternating between them
        // misses every time; the reference check on text skips equals when the same String is
        // passed again.
        if (cached != null && cached.font == font && cached.kerning == kerning
            && cached.scaleX == fontData.scaleX
            && cached.scaleY == fontData.scaleY
            && cached.fontFlag == fontData.markupEnabled
            && (cached.text == text || cached.text.equals(text))) {
            return cached;
        }
        
        // The lock covers only the measurement; the slot write below happens outside it.
        synchronized (GlyphLayoutCache.class) {
            glyphLayout.setText(font, text);
            // With kerning the width comes from UiDraw.getKernedWidth instead of glyphLayout.d,
            // while the height is always glyphLayout.e from setText.
            float w = kerning ? UiDraw.getKernedWidth(font, text) : glyphLayout.width;
            cached = new CachedLayout(font, text, fontData.scaleX, fontData.scaleY, fontData.markupEnabled,
                kerning, w, glyphLayout.height);
        }
        glyphCache[idx] = cached;
        return cached;
    }

    /** getCachedLayout under the name the theme code calls it by. */
    public static CachedLayout layout(BitmapFont font, String text, boolean kerning) {
        return getCachedLayout(font, text, kerning);
    }

    public static float getTextWidth(BitmapFont font, String text) {
        // Always uses the non-kerning entry, so it shares slots and entries with
        // getCachedLayout(font, text, false).
        return getCachedLayout(font, text, false).width;
    }

}
