/*
 * Receives the confirmed text from a NumberInputDialog and passes a name to the
 * AllianceView.Callback.
 */
package app.ui;

import app.editor2.NumberInputDialog;

public final class AllianceNameInputHandler implements NumberInputDialog.Listener2 {
   public final AllianceView.Callback target;
   public final String defaultName;

   public AllianceNameInputHandler(AllianceView.Callback target, String defaultName) {
      this.target = target;
      this.defaultName = defaultName;
   }

   /**
    * Cancelling never calls target.
    */
   @Override
   public final void onCancel() {
   }

   @Override
   public final void onConfirm(String input) {
      String name = input;
      // Null, empty or whitespace-only input falls back to defaultName. Other input is passed on
      // untrimmed, so " Axis " arrives with its spaces.
      if (input == null || input.trim().isEmpty()) {
         name = this.defaultName;
      }

      this.target.accept(name);
   }
}
