/*
 * Handles a click on the ultimatum control. It always reports the "dip_ultimatum" click to
 * TutorialManager. It then runs the screen's focusHandler only when a nation is selected,
 * selectedId is not -1 and the handler exists.
 */
package app.ui;

import ru.nortarex.david.cgs.game.Analytics;
import ru.nortarex.david.cgs.game.TutorialManager;

public final class UltimatumClickAction implements Runnable {
   public final DiplomacyPanel3 diplomacyScreen;

   public UltimatumClickAction(DiplomacyPanel3 diplomacyScreen) {
      this.diplomacyScreen = diplomacyScreen;
   }

   @Override
   public final void run() {
      TutorialManager.getInstance().onClickEvent("dip_ultimatum", Analytics.EventCategory.CLICK_UI);
      if(this.diplomacyScreen.selectedNation != null && this.diplomacyScreen.selectedId != -1 && this.diplomacyScreen.focusHandler != null) {
         this.diplomacyScreen.focusHandler.run();
      }

   }
}
