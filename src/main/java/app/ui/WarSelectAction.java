/*
 * Runnable bound to a MilitaryPanel that acts through MapScreen.instance. Mode 0 shows the result
 * of the selected war; any other mode opens diplomacy. Nothing happens when no map screen exists.
 */
package app.ui;

import app.editor.MapScreen;
import app.editor.WarManager;

import ru.nortarex.david.cgs.game.LanguageManager;

public final class WarSelectAction implements Runnable {
   public final int mode;
   public final MilitaryPanel owner;

   public WarSelectAction(MilitaryPanel owner, int mode) {
      this.mode = mode;
      this.owner = owner;
   }

   @Override
   public final void run() {
      String message;
      switch(this.mode) {
      case 0:
         // Mode 0 needs selectedIndex to lie inside the wars list. An index of -1, or one equal to
         // wars.size(), shows the toast_select_war message instead.
         if (this.owner.selectedIndex < 0 || this.owner.selectedIndex >= this.owner.wars.size()) {
            message = LanguageManager.translate("toast_select_war");
            MapScreen toastScreen = MapScreen.instance;
            if (toastScreen != null) {
               toastScreen.showToast(message);
            }

            return;
         }

         WarManager.War war = this.owner.wars.get(this.owner.selectedIndex);
         MapScreen resultScreen = MapScreen.instance;
         // A null entry in wars ends the action with no toast and no result.
         if (resultScreen != null && war != null) {
            resultScreen.showResult(war);
            return;
         }
         break;
      default:
         MapScreen diplomacyScreen = MapScreen.instance;
         if (diplomacyScreen != null) {
            diplomacyScreen.openDiplomacy();
         }
      }

   }
}
