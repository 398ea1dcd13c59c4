/*
 * Pairs a formable editor with one of its entries; it only holds these two references.
 */
package app.editor;

public final class UpgradeTarget {
   public final FormableEditor editor;
   public final FormableEditor.FormableEntry entry;

   public UpgradeTarget(FormableEditor editor, FormableEditor.FormableEntry entry) {
      this.editor = editor;
      this.entry = entry;
   }
}
