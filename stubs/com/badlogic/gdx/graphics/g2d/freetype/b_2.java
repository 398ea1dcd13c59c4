/*
 * Adapter (outside code): libGDX's FreeTypeFontGenerator under the shrunk name b_2 that the game's
 * code uses, with its font data (a_2) and parameter (b_3); each one-letter member forwards to the
 * real member.
 */
package com.badlogic.gdx.graphics.g2d.freetype;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

public class b_2 extends FreeTypeFontGenerator {
    public b_2(FileHandle fontFile) {
        super(fontFile);
    }

    /** generateFont(parameter, data) */
    public BitmapFont D(FreeTypeFontParameter parameter, FreeTypeBitmapFontData data) {
        return generateFont(parameter, data);
    }

    /** FreeTypeBitmapFontData */
    public static class a_2 extends FreeTypeBitmapFontData {
    }

    /** FreeTypeFontParameter */
    public static class b_3 extends FreeTypeFontParameter {
    }
}
