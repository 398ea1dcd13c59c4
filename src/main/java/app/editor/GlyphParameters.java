/*
 * An empty final subclass that adds nothing to its parent.
 */
package app.editor;

public final class GlyphParameters extends com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeBitmapFontData {
}
