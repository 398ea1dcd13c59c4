/*
 * First step of adding a growth color. It parses the typed threshold as a float and posts a
 * GrowthColorPrompt that opens the color picker. Any failure, including a parse error, quietly
 * ends the flow.
 */
package app.editor;

import app.core.AppSupport;
import app.editor2.NumberInputDialog;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class GrowthColorInputCallback implements NumberInputDialog.Listener2 {
   public final EditorScreen2 screen;

   public GrowthColorInputCallback(EditorScreen2 screen) {
      this.screen = screen;
   }

   @Override
   public void onCancel() {
   }

   @Override
   public void onConfirm(String string) {
      try {
         final float n = Float.parseFloat(string.trim());
         // Falls back to "Growth Color" when translate returns null.
         String title = LanguageManager.translate("editor_map_growth_color_title") != null ? LanguageManager.translate("editor_map_growth_color_title") : "Growth Color";
         AppSupport.platformConfig.postRunnable(new GrowthColorPrompt(
                 this, title, n));
      } catch (Exception ignored) {}
   }
}
