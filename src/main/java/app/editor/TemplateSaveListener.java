/*
 * Saves the owner's layout as a template under the entered name and shows a saved or failed
 * status, where failure means TemplateStore.save returned null; cancel does nothing.
 */
package app.editor;

import app.editor2.NumberInputDialog;
import events.TemplateStore;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class TemplateSaveListener implements NumberInputDialog.Listener2 {
   public final LayoutEditorScreen owner;

   public TemplateSaveListener(LayoutEditorScreen owner) {
      this.owner = owner;
   }

   @Override
   public void onConfirm(String value) {
      Object saved = TemplateStore.save(this.owner.layout, value);
      this.owner.showStatus(LanguageManager.translate(saved == null ? "evla_tpl_failed" : "evla_tpl_saved"));
   }

   @Override
   public void onCancel() {
   }
}
