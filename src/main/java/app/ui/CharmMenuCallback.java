/*
 * Maps a button index onto the end-game overlay: kinds 0 and 1 record the trophy choice as
 * silhouette or flag, 2 to 4 run the resume, new-country and observe handlers, and any other value
 * runs the main-menu handler.
 */
package app.ui;

/**
 * Колбэки оверлея конца игры: выбор трофея и кнопки меню
 * (continue / выбор страны / observe / main menu).
 */
public final class CharmMenuCallback implements Runnable {
   public final int kind;
   public final EndGameOverlay owner;

   public CharmMenuCallback(EndGameOverlay owner, int kind) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         EndGameOverlay.markFinished(this.owner, true);
         return;
      case 1:
         EndGameOverlay.markFinished(this.owner, false);
         return;
      case 2: {
         // Handlers are read from the overlay when the button is clicked, not at construction, so
         // they may be assigned after layout; an unset handler makes the button do nothing.
         Runnable action = this.owner.onResume;
         if(action != null) {
            action.run();
         }

         return;
      }
      case 3: {
         Runnable action = this.owner.onNewCountry;
         if(action != null) {
            action.run();
         }

         return;
      }
      case 4: {
         Runnable action = this.owner.onObserve;
         if(action != null) {
            action.run();
         }

         return;
      }
      default: {
         Runnable action = this.owner.onMainMenu;
         if(action != null) {
            action.run();
         }

      }
      }
   }
}
