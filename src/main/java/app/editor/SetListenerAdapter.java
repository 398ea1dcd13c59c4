/*
 * Forwards MapScreen callbacks: a changed selection starts a colony with that set and then resets
 * colony state, while a reset only resets colony state.
 */
package app.editor;

import java.util.AbstractSet;

public final class SetListenerAdapter implements MapScreen.Callback2 {
   public final MapScreen screen;

   public SetListenerAdapter(MapScreen screen) {
      this.screen = screen;
   }

   @Override
   public final void onSelectionChanged(AbstractSet selection) {
      MapScreen screen = this.screen;
      screen.startColonyWithSet(selection);
      screen.resetColonyState();
   }

   @Override
   public final void onReset() {
      this.screen.resetColonyState();
   }
}
