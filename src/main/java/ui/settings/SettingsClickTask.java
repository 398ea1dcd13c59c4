/*
 * Runnable whose mode picks the target type: 0 forwards the index to a SettingsPanel listener as
 * the selected tab, 1 cancels a CountryState justification, and any other mode moves a
 * TutorialManager to the step at index.
 */
package ui.settings;

import app.editor.MapScreen;
import app.editor.WarManager;
import ru.nortarex.david.cgs.game.Analytics;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.TutorialManager;

public final class SettingsClickTask implements Runnable {
   public final int mode;

   public final Object target;

   public final int index;

   public SettingsClickTask(Object object, int index, int mode) {
      this.mode = mode;
      this.target = object;
      this.index = index;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0:
            SettingsPanel panel = (SettingsPanel)this.target;
            panel.listener.onTabSelected(this.index);
            return;
         case 1:
            CountryState state = (CountryState)this.target;
            // Cancels only when the pending justification still has this key, so a justification
            // for another key is left untouched.
            if (state.justificationTargetColorKey == this.index) {
               state.cancelJustification();
            }
            return;
         default:
            TutorialManager tutorial = (TutorialManager)this.target;
            MapScreen screen = MapScreen.instance;
            WarManager.War war = tutorial.findFrontEntry();
            // Any break in these conditions, such as no screen, no unresolved front war, an open
            // conference or a pending overlay, resets the counter, so the two counted calls must
            // come in a row.
            if (screen != null && war != null && !war.ended && screen.conferenceState == null && !screen.hasPendingOverlay()) {
               // only acts on every second call while the screen is idle
               if (++tutorial.unusedCounter >= 2) {
                  tutorial.unusedCounter = 0;
                  if (tutorial.active) {
                     int stepIndex = this.index;
                     // Out-of-range indices and the current step are ignored; on a change, the new
                     // step's progress is set to 0 before its enter hook runs and advancement is
                     // recomputed.
                     if (stepIndex >= 0 && stepIndex < tutorial.steps.size() && stepIndex != tutorial.stepIndex) {
                        tutorial.stepIndex = stepIndex;
                        ((Analytics)tutorial.steps.get(stepIndex)).count = 0;
                        tutorial.runStepEnter();
                        tutorial.updateCanAdvance();
                     }
                  }
               }
            } else {
               tutorial.unusedCounter = 0;
            }
            return;
      }
   }
}
