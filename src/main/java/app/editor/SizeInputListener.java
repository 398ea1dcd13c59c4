/*
 * Sets the owner's brushRadius from the confirmed dialog text; text that does not parse as a number
 * leaves it unchanged.
 */
package app.editor;

import app.editor2.NumberInputDialog;

public final class SizeInputListener implements NumberInputDialog.Listener2 {
   public final FormableEditor owner;

   public SizeInputListener(FormableEditor owner) {
      this.owner = owner;
   }

   @Override
   public void onConfirm(String value) {
      try {
         float px = Float.parseFloat(value.trim());
         // Rounds, then clamps to 0..200: "57.6" gives 58, "350" gives 200, "-3" gives 0.
         this.owner.brushRadius = Math.max(0, Math.min(200, Math.round(px)));
      } catch (Exception ignored) {
      }
   }

   @Override
   public void onCancel() {
   }
}
