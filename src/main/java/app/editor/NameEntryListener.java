/*
 * Receives the answer of a name-entry dialog for a LayoutEditorScreen; cancel changes nothing.
 */
package app.editor;

import app.editor2.NumberInputDialog;

/** On confirm with non-empty trimmed input sets the layout name and marks the screen dirty. */
public final class NameEntryListener implements NumberInputDialog.Listener2 {
   public final LayoutEditorScreen screen;

   public NameEntryListener(LayoutEditorScreen screen) {
      this.screen = screen;
   }

   @Override
   public final void onNameEntered(String name) {
      // Null or blank input is ignored; "  Map 1 " is stored as "Map 1".
      if (name != null && !name.trim().isEmpty()) {
         this.screen.layout.name = name.trim();
         this.screen.dirty = true;
      }
   }

   @Override
   public final void onCancel() {
   }
}
