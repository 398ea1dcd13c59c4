/*
 * Greedy word wrap: splits text at spaces into lines no wider than a width in the given font. A
 * word wider than the width stays whole on its own line, and the last allowed line takes every
 * remaining word.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import java.util.List;

/**
 * Word wrapping.
 */
public final class TextWrap {
    private static final GlyphLayout layout = new GlyphLayout();

    private TextWrap() {
    }

    /** Clears result and fills it with at most maxLines lines of text. */
    public static void wrapLines(BitmapFont font, String text, int width, int maxLines, List<String> result) {
        result.clear();
        if (text == null || maxLines <= 0) return;
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            if (line.length() == 0) {
                line.append(words[i]);
                continue;
            }
            String candidate = line + " " + words[i];
            layout.setText(font, candidate);
            if (layout.width <= width || result.size() == maxLines - 1) {
                line.setLength(0);
                line.append(candidate);
            } else {
                result.add(line.toString());
                line.setLength(0);
                line.append(words[i]);
            }
        }
        if (line.length() > 0) result.add(line.toString());
    }
}
