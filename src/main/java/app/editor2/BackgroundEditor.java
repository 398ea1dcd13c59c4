/*
 * Fills the inherited xChars and capChars arrays with the iconE145 glyph.
 */
package app.editor2;

public final class BackgroundEditor extends com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeBitmapFontData {
   public BackgroundEditor() {
	   xChars=new char[]{IconFont.iconE145.charAt(0)};
	   capChars=new char[]{IconFont.iconE145.charAt(0)};
   }
}
