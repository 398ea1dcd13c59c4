/*
 * Applies a hex color chosen in the picker to a formable entry, and records undo only when the
 * color actually changes.
 */
package app.editor;

import java.util.Locale;

import app.editor2.ColorPicker;

public final class ColorListener implements ColorPicker.ColorPickerListener {
   public final FormableEditor editor;
   public final FormableEditor.FormableEntry entry;

   public ColorListener(FormableEditor editor, FormableEditor.FormableEntry entry) {
      this.editor = editor;
      this.entry = entry;
   }

   @Override
   public void onConfirm(String atom) {
      // The entry may have been removed while the picker was open; in that case the pick is
      // dropped.
      if (!this.editor.entries.contains(this.entry)) {
         return;
      }

      String normalized = atom.trim();
      if (normalized.startsWith("#"))   {normalized = normalized.substring(1);}
      // Eight or more characters are cut to the first six, so "#ff8800cc" becomes "ff8800". A
      // length of 7, or fewer than 6, is rejected below.
      if (normalized.length() >= 8)    {normalized = normalized.substring(0, 6);}

      if (normalized.length() != 6) {
         return;
      }
      // A negative result from parseHex is treated as invalid.
      if (FormableEditor.parseHex(normalized) < 0) {
         return;
      }

      normalized = normalized.toLowerCase(Locale.ROOT);
      // The color is stored lowercase. The comparison ignores case, so picking "FF8800" when
      // "ff8800" is already set adds no undo step.
      if (normalized.equalsIgnoreCase(this.entry.formable.colorHex)) {
         return;
      }

      // Undo is recorded before the write so that it captures the old color.
      this.editor.recordUndo(this.entry);
      this.entry.formable.colorHex = normalized;
   }

   @Override
   public void onCancel() {
   }
}
