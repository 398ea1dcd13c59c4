/*
 * Adapter (outside code): libGDX's GlyphLayout under the shrunk name d_2 that the game's code uses;
 * each one-letter member forwards to the real GlyphLayout member.
 */
package com.badlogic.gdx.graphics.g2d;

import com.badlogic.gdx.graphics.Color;

public class d_2 extends GlyphLayout {
    /** setText(font, str) */
    public void c(BitmapFont font, CharSequence str) {
        setText(font, str);
    }

    /** setText(font, str, color, targetWidth, halign, wrap = true) */
    public void f(BitmapFont font, CharSequence str, Color color, float targetWidth, int halign) {
        setText(font, str, color, targetWidth, halign, true);
    }

    /** the 9-argument setText */
    public void e(BitmapFont font, CharSequence str, int start, int end, Color color, float targetWidth, int halign,
            boolean wrap, String truncate) {
        setText(font, str, start, end, color, targetWidth, halign, wrap, truncate);
    }
}
