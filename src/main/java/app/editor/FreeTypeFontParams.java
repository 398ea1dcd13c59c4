/*
 * Empty subclass of a class in the libGDX FreeType package, adding no members.
 */
package app.editor;

public final class FreeTypeFontParams extends com.badlogic.gdx.graphics.g2d.freetype.b_2.a_2 {}
