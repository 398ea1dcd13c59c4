/*
 * Renames a formable's tag from dialog input after normalizing and checking it. Nothing happens if
 * the entry has since been removed from the editor or the tag is unchanged. A tag used by another
 * entry, or one longer than 24 characters after normalizing, only produces a warning, and blank
 * input is ignored silently.
 */
package app.editor;

import app.editor2.NumberInputDialog;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class TagEditListener implements NumberInputDialog.Listener2 {
   public final FormableEditor editor;
   public final FormableEditor.FormableEntry entry;

   public TagEditListener(FormableEditor editor, FormableEditor.FormableEntry entry) {
      this.editor = editor;
      this.entry = entry;
   }

   @Override
   public void onConfirm(String value) {
      if (this.editor.entries.contains(this.entry)) {
         String normalized = FormableEditor.normalizeTag(value);
         if (!normalized.isEmpty() && normalized.length() <= 24) {
            if (normalized.equals(this.entry.formable.tag)) {
               return;
            }

            if (this.editor.isTagTaken(normalized, this.entry)) {
               this.editor.showWarning(LanguageManager.format("editor_formables_warn_tag_duplicate", normalized));
               return;
            }

            // beforeTagChange runs while the entry still holds its old tag.
            this.editor.beforeTagChange(this.entry);
            this.entry.formable.tag = normalized;
         } else if (!FormableEditor.isBlank(value)) {
            this.editor.showWarning(LanguageManager.format("editor_formables_warn_tag_format", String.valueOf(24)));
         }
      }
   }

   @Override
   public void onCancel() {
   }
}
