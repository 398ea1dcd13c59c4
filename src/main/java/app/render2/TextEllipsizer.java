/*
 * Fits a string into a pixel width by cutting it and appending an ellipsis, measuring each
 * candidate with the shared UiDraw.layout. Results live in a 256-slot static cache keyed by text,
 * font identity, width and id. Each slot holds one entry, so a colliding call overwrites the
 * previous one.
 */
package app.render2;

import app.editor.UiDraw;

import com.badlogic.gdx.graphics.g2d.BitmapFont;

import com.esotericsoftware.kryonet.a_2;

public final class TextEllipsizer {

	public static String ellipsize(int id, BitmapFont font, String text, float maxWidth) {
		BitmapFont.BitmapFontData fontData = font.getData();

		int hash = 31 * text.hashCode();
		hash += 17 * System.identityHashCode(font);
		hash += Float.floatToIntBits(maxWidth);
		hash += id;

		int i = cacheIndex(hash);
		EllipsisCacheEntry c = cache[i];
		// A hit needs every key field to match, plus the o, p and q font data values stored with
		// the entry. A change in those forces a recompute even for the same font object.
		if (c != null &&
				c.id == id &&
				c.font == font &&
				c.maxWidth == maxWidth &&
				c.ascent == fontData.scaleX &&
				c.descent == fontData.scaleY &&
				c.fontFlag == fontData.markupEnabled &&
				(c.original == text || c.original.equals(text))) {
			// unchanged is set by reference equality when the entry is stored, so a hit returns
			// the caller's current string rather than the cached one.
			return c.unchanged ? text : c.truncated;
		}

		String ellipsis = "\u2026"; // Unicode ellipsis character

		// With id 0, if no cut down to length 1 fits, the lone ellipsis is returned.
		String result = ellipsis;
		if (id == 0) {
			UiDraw.layout.setText(font, text);
			if (UiDraw.layout.width <= maxWidth) {
				result = text;
			} else {
				String shortened = text;
				while (shortened.length() > 1) {
					shortened = a_2.f(1, 0, shortened);
					UiDraw.layout.setText(font, shortened + ellipsis);
					if (UiDraw.layout.width <= maxWidth) {
						result = a_2.h(shortened, ellipsis);
						break;
					}
				}
			}
		} else {
			UiDraw.layout.setText(font, text);
			if (UiDraw.layout.width <= maxWidth) {
				result = text;
			} else {
				// With a nonzero id the result starts as the text and is trimmed before the
				// ellipsis is added. If nothing fits, the last cut string is returned without an
				// ellipsis.
				result = text;
				while (result.length() > 1) {
					result = a_2.f(1, 0, result);
					UiDraw.layout.setText(font, result.trim() + ellipsis);
					if (UiDraw.layout.width <= maxWidth) {
						result = result.trim() + ellipsis;
						break;
					}
				}
			}
		}

		cache[i] = new EllipsisCacheEntry(id, font, fontData, maxWidth, text, result);
		return result;
	}

	private static int cacheIndex(int hash) {
		// Folds the high half into the low bits before masking to 0..255. For example, 0x00012345
		// becomes 0x00012344, which is slot 0x44 = 68.
		hash ^= hash >>> 16;
		return hash & 255;
	}

	public static final EllipsisCacheEntry[] cache = new EllipsisCacheEntry[256];

	public static final class EllipsisCacheEntry {
		public final int id;
		public final BitmapFont font;
		public final float ascent;
		public final float descent;
		public final boolean fontFlag;
		public final float maxWidth;
		public final String original;
		public final String truncated;
		public final boolean unchanged;

		public EllipsisCacheEntry(int id, BitmapFont font, BitmapFont.BitmapFontData fontData, float maxWidth, String original, String truncated) {
			this.id = id;
			this.font = font;
			this.ascent = fontData.scaleX;
			this.descent = fontData.scaleY;
			this.fontFlag = fontData.markupEnabled;
			this.maxWidth = maxWidth;
			this.original = original;
			this.truncated = truncated;
			this.unchanged = truncated == original;
		}
	}
}
