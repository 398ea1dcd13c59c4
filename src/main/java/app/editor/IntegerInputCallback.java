/*
 * Parses a year typed into a number dialog, then posts either an error or the editor task with
 * that year to the platform's runnable queue. The codes 0 and 1 sent to YearErrorPoster separate
 * unparseable input from an out-of-range year.
 */
package app.editor;

import app.core.AppSupport;
import app.editor2.NumberInputDialog;

public final class IntegerInputCallback implements NumberInputDialog.Listener2 {
   public final EditorSelectScreen parent;
   public final ScenarioData sink;
   /** The hub, under the name the error poster reads it by. */
   public final EditorSelectScreen owner;

   public IntegerInputCallback(EditorSelectScreen parent, ScenarioData sink) {
      this.parent = parent;
      this.sink = sink;
      this.owner = parent;
   }

   @Override
   public void onCancel() {
   }

   @Override
   public void onConfirm(String string) {
      int year;
      try {
         // Everything except digits and minus is stripped first, so "year 1945" parses as 1945,
         // while an empty result or a lone "-" throws.
         year = Integer.parseInt(string.replaceAll("[^0-9-]", "").trim());
      } catch (NumberFormatException e) {
         AppSupport.platformConfig.postRunnable(new YearErrorPoster(
                 this, 0));
         return;
      }

      // The accepted range is 1 to 3000 inclusive.
      if (year < 1 || year > 3000) {
         AppSupport.platformConfig.postRunnable(new YearErrorPoster(
                 this, 1));
         return;
      }

      AppSupport.platformConfig.postRunnable(new EditorDeferredTask(
              this, sink, year, 1));
   }
}
