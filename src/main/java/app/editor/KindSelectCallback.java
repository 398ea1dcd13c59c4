/*
 * Takes the chosen kind string, writes it onto the target event element, and sets the layout
 * editor's dirty flag.
 */
package app.editor;

import events.EventElement;

public final class KindSelectCallback implements LayoutEditorScreen.StringConsumer {
   public final LayoutEditorScreen dialog;
   public final EventElement target;

   public KindSelectCallback(LayoutEditorScreen dialog, EventElement target) {
      this.dialog = dialog;
      this.target = target;
   }

   @Override
   public void accept(String string) {
      this.target.kind = string;
      this.dialog.dirty = true;
   }
}
