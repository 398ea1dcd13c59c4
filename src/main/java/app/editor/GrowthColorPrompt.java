/*
 * Runnable posted from the growth-value dialog. It opens the editor's color picker with the given
 * title, starting at "#00FF00", and passes the chosen color on together with the threshold value.
 */
package app.editor;

public final class GrowthColorPrompt implements Runnable {
   public final GrowthColorInputCallback owner;
   public final String title;
   public final float value;

   public GrowthColorPrompt(GrowthColorInputCallback callback, String title, float value) {
      this.owner = callback;
      this.title = title;
      this.value = value;
   }

   @Override
   public void run() {
      this.owner.screen.colorPicker.show(this.title, "#00FF00", new GrowthColorPickCallback(
              this.owner, this.value));
   }
}
