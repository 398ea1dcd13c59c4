/*
 * Defines single-character icon glyph strings, joins them all into iconCombined, and draws font
 * text centered on a point by measuring the extent of its laid-out glyph vertices. measureBounds
 * lays the text out at the origin in the font's cache, scans the vertex arrays of each region for
 * the smallest and largest x and y, and stores that box in the shared static glyphBounds. The two
 * draw methods call measureBounds first and then read glyphBounds, so each draw relies on the box
 * written by its own measure call just before.
 */
package app.editor2;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class IconFont {
	public static final String iconE5C4 = String.valueOf((char) 58820);
	public static final String iconE145 = String.valueOf((char) 57669);
	public static final String iconE5CD = String.valueOf((char) 58829);
	public static final String iconE876 = String.valueOf((char) 59510);
	public static final String iconE8B6 = String.valueOf((char) 59574);
	public static final String iconE166 = String.valueOf((char) 57702);
	public static final String iconE15A = String.valueOf((char) 57690);
	public static final String iconE161 = String.valueOf((char) 57697);
	public static final String iconE97A = String.valueOf((char) 59770);
	public static final String iconE8D2 = String.valueOf((char) 59602);
	public static final String iconE14D = String.valueOf((char) 57677);
	public static final String iconE872 = String.valueOf((char) 59506);
	public static final String iconE3C9 = String.valueOf((char) 58313);
	public static final String iconE8F4 = String.valueOf((char) 59636);
	public static final String iconE002 = String.valueOf((char) 57346);
	public static final String iconE000 = String.valueOf((char) 57344);
	public static final String iconE86C = String.valueOf((char) 59500);
	public static final String iconE5CF = String.valueOf((char) 58831);
	public static final String iconE5CE = String.valueOf((char) 58830);
	/**
	 * Fields declared without an initializer get their one required assignment in the static block
	 * below.
	 */
	public static final String iconE5D8;
	public static final String iconE5DB;
	public static final String iconE429;
	public static final String iconF233;
	public static final String iconE8E2;
	public static final String iconE40A;
	public static final String iconE913;
	public static final String iconE264;
	public static final String iconE3F4;
	public static final String iconE2C4;
	public static final String iconE2C6;
	public static final String iconE878;
	public static final String iconE88E;
	public static final String iconE889;

	// Every icon glyph in one string
	public static final String iconCombined;

	/**
	 * Holds minX, minY, maxX and maxY from the last successful measureBounds; a failed measure
	 * leaves the previous values in place.
	 */
	public static final float[] glyphBounds = new float[4];

	public BitmapFont font;
	public float fontScale = 1.0f;
	public final GlyphLayout layout = new GlyphLayout();

	static {
		// Glyphs held in locals like this one appear only inside iconCombined and have no field of
		// their own.
		String iconE5CC = String.valueOf((char) 58828);
		iconE5D8 = String.valueOf((char) 58840);
		iconE5DB = String.valueOf((char) 58843);
		iconE429 = String.valueOf((char) 58409);
		iconF233 = String.valueOf((char) 62003);
		String iconE8B5 = String.valueOf((char) 59573);
		iconE8E2 = String.valueOf((char) 59618);
		iconE40A = String.valueOf((char) 58378);
		iconE913 = String.valueOf((char) 59667);
		String iconE157 = String.valueOf((char) 57687);
		iconE264 = String.valueOf((char) 57956);
		iconE3F4 = String.valueOf((char) 58356);
		iconE2C4 = String.valueOf((char) 58052);
		iconE2C6 = String.valueOf((char) 58054);
		iconE878 = String.valueOf((char) 59512);
		iconE88E = String.valueOf((char) 59534);
		String iconEA0B = String.valueOf((char) 59915);
		String iconE153 = String.valueOf((char) 57683);
		String iconE040 = String.valueOf((char) 57408);
		String iconE935 = String.valueOf((char) 59701);
		String iconE152 = String.valueOf((char) 57682);
		iconE889 = String.valueOf((char) 59529);
		// The glyphs are joined in a fixed order, with the public fields and the block's locals
		// interleaved.
		iconCombined = ""
				+ iconE5C4 + iconE145 + iconE5CD + iconE876 + iconE8B6
				+ iconE166 + iconE15A + iconE161 + iconE97A
				+ iconE8D2 + iconE14D + iconE872 + iconE3C9
				+ iconE8F4 + iconE002 + iconE000 + iconE86C
				+ iconE5CF + iconE5CE + iconE5CC + iconE5D8
				+ iconE5DB + iconE429 + iconF233 + iconE8B5
				+ iconE8E2 + iconE40A + iconE913 + iconE157
				+ iconE264 + iconE3F4 + iconE2C4 + iconE2C6
				+ iconE878 + iconE88E + iconEA0B + iconE153
				+ iconE040 + iconE935 + iconE152 + iconE889;
	}

	// The icons by what they show (Material Icons code points above), as the editors name them.
	public static final String GLYPHS = iconCombined;
	public static final String BACK = iconE5C4, ADD = iconE145, NEW = iconE145, plusIcon = iconE145;
	public static final String CLEAR = iconE5CD, closeIcon = iconE5CD;
	public static final String CHECK = iconE876, check = iconE876, iconCheck = iconE876, OK = iconE876;
	public static final String SEARCH = iconE8B6, search = iconE8B6;
	public static final String UNDO = iconE166, REDO = iconE15A, SAVE = iconE161, TREE = iconE97A;
	public static final String TEXT = iconE8D2, iconText = iconE8D2, header = iconE8D2;
	public static final String DUPLICATE = iconE14D, DELETE = iconE872, delete = iconE872, remove = iconE872;
	public static final String EDIT = iconE3C9, PREVIEW = iconE8F4, WARNING = iconE002, ERROR = iconE000;
	public static final String SAVED = iconE86C, SATISFY = iconE86C;
	public static final String collapse = iconE5CE, expand = iconE5CF, arrowUp = iconE5D8, arrowDown = iconE5DB;
	public static final String RESET = iconE889, LIST = iconE264, IMPORT = iconE2C4, importFile = iconE2C4;
	public static final String FILE = iconE8E2, PALETTE = iconE40A, image = iconE3F4;
	public static final String TRIGGER = iconE878, iconTrigger = iconE878, CONDITIONS = iconE429, iconConditions = iconE429;
	public static final String OPTIONS = iconF233, iconOptions = iconF233, SELECT = iconE913, EMPTY = iconE88E;

	/** Pixel size the font was generated at. */
	public int size;

	public static void drawCentered(SpriteBatch batch, BitmapFont bitmapFont, String text, float x, float y) {
		// text is dereferenced before any null check, so it must not be null here, unlike in
		// drawCenteredHorizontally.
		if (bitmapFont == null || text.isEmpty() || !measureBounds(bitmapFont, text)) {
			return;
		}
		// Subtracting the box midpoint moves the glyph box center onto (x, y); bounds 2, -10, 18,
		// 4 give midpoints 10 and -3, so drawing starts at x - 10, y + 3.
		bitmapFont.draw(batch, text, x - (glyphBounds[0] + glyphBounds[2]) / 2.0f, y - (glyphBounds[1] + glyphBounds[3]) / 2.0f);
	}

	public static void drawCenteredHorizontally(SpriteBatch batch, BitmapFont bitmapFont, String text, float x, float y) {
		if (bitmapFont == null || text == null || text.isEmpty() || !measureBounds(bitmapFont, text)) {
			return;
		}
		// Only the vertical midpoint is subtracted; x stays the left origin of the layout.
		bitmapFont.draw(batch, text, x, y - (glyphBounds[1] + glyphBounds[3]) / 2.0f);
	}

	// Lays the text out in the font cache and stores the bounds of its glyph vertices in glyphBounds.
	public static boolean measureBounds(BitmapFont bitmapFont, String text) {
		float[] vertices;
		BitmapFontCache cache = bitmapFont.getCache();
		cache.clear();
		cache.addText(text, 0.0f, 0.0f, 0, text.length(), 0.0f, 8, false, null);
		// One vertex array per font region is scanned.
		int pageCount = bitmapFont.getRegions().size;
		float minY = Float.MAX_VALUE;
		// The extremes start at the opposite ends of the float range, so the first vertex read
		// replaces all four.
		float maxY = -3.4028235E38f;
		float maxX = -3.4028235E38f;
		float minX = Float.MAX_VALUE;
		for (int i = 0; i < pageCount; ++i) {
			int vertexCount = cache.getVertexCount(i);
			if (vertexCount <= 0) continue;
			vertices = cache.getVertices(i);
			int offset = 0;
			// Each five floats are read as one vertex with x first and y second, and the bound on
			// offset + 1 keeps the y read inside the counted range.
			while (offset + 1 < vertexCount) {
				minX = Math.min(minX, vertices[offset]);
				maxX = Math.max(maxX, vertices[offset]);
				minY = Math.min(minY, vertices[offset + 1]);
				maxY = Math.max(maxY, vertices[offset + 1]);
				offset += 5;
			}
		}
		cache.clear();
		// With no vertices scanned, minY is still Float.MAX_VALUE, so the method returns false and
		// callers draw nothing.
		if (minY > maxY) {
			return false;
		}
		vertices = glyphBounds;
		vertices[0] = minX;
		vertices[1] = minY;
		vertices[2] = maxX;
		vertices[3] = maxY;
		return true;
	}
}
