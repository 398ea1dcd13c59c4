/*
 * Stores a diplomatic relation value typed by the user on the editor screen, clamped to -100..100;
 * for example, 250 becomes 100.
 */
package app.editor;

import app.editor2.NumberInputDialog;
import app.util.MathUtil;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class DiploRelInputCallback implements NumberInputDialog.Listener2 {
   public final EditorScreen2 screen;

   public DiploRelInputCallback(EditorScreen2 screen) {
      this.screen = screen;
   }

   @Override
   public void onCancel() {
   }

   @Override
   public void onConfirm(String string) {
      try {
         this.screen.diploRelValue = MathUtil.clamp(Integer.parseInt(string.trim()), -100, 100);
      } catch (NumberFormatException e) {
         // Non-numeric input keeps the old value and shows a translated hint instead.
         this.screen.app.showMessage(LanguageManager.translate("editor_map_diplo_rel_input_hint"));
      }

   }
}
