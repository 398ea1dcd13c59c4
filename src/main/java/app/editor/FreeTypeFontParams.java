/*
 * Empty subclass of a class in the libGDX FreeType package, adding no members.
 */
package app.editor;

public final class FreeTypeFontParams extends com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeBitmapFontData {}
