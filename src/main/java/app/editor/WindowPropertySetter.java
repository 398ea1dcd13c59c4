/*
 * Writes one numeric value from the template editor into the window layout field named by key,
 * then marks the editor dirty. Percent inputs are divided by 100 and passed to clampFraction with
 * 0.15 for width and height or 0 for centers and vignette, so 50 becomes 0.5. Pixel inputs are
 * floored at 120, 100 or 0 and truncated to int.
 */
package app.editor;

public final class WindowPropertySetter implements LayoutEditorScreen.FloatConsumer {
   public final String key;
   public final LayoutEditorScreen owner;

   public WindowPropertySetter(LayoutEditorScreen owner, String key) {
      this.owner = owner;
      this.key = key;
   }

   @Override
   public final void accept(float value) {
      LayoutEditorScreen editor = this.owner;
      String property = this.key;
      if("win_w".equals(property)) {
         editor.layout.widthPct = LayoutEditorScreen.clampFraction(value / 100.0F, 0.15F);
      } else if("win_h".equals(property)) {
         editor.layout.heightPct = LayoutEditorScreen.clampFraction(value / 100.0F, 0.15F);
      } else if("win_cx".equals(property)) {
         editor.layout.centerXPct = LayoutEditorScreen.clampFraction(value / 100.0F, 0.0F);
      } else if("win_cy".equals(property)) {
         editor.layout.centerYPct = LayoutEditorScreen.clampFraction(value / 100.0F, 0.0F);
      } else if("win_minw".equals(property)) {
         editor.layout.minWidth = (int)Math.max(120.0F, value);
      } else if("win_minh".equals(property)) {
         editor.layout.minHeight = (int)Math.max(100.0F, value);
      } else if("win_borderw".equals(property)) {
         editor.layout.borderWidth = (int)Math.max(0.0F, value);
      } else if("win_vignette".equals(property)) {
         editor.layout.vignette = LayoutEditorScreen.clampFraction(value / 100.0F, 0.0F);
      } else {
         // Unknown keys return here, so they never set dirty.
         return;
      }

      editor.dirty = true;
   }
}
