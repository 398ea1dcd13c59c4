/*
 * Handles a pick from the template delete list. The id is parsed as an index into templates, and a
 * valid index opens a confirmation panel naming that template. Only confirming deletes the
 * template's file through TemplateStore and shows a deleted status. Negative, out-of-range or
 * non-numeric ids do nothing.
 */
package app.editor;

import events.TemplateStore;
import app.editor2.ConfirmDialog;
import java.util.List;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class TemplateDeleteListener implements LayoutEditorScreen.StringConsumer {
   public final LayoutEditorScreen editor;
   public final List templates;

   public TemplateDeleteListener(LayoutEditorScreen editor, List templates) {
      this.editor = editor;
      this.templates = templates;
   }

   @Override
   public void accept(String selectedId) {
      int index;
      try {
         index = Integer.parseInt(selectedId);
         if (index < 0) {
            return;
         }
      } catch (Exception e) {
         return;
      }
      if (index < this.templates.size()) {
         // The entry is captured now, so a later confirmation deletes this file whatever the list
         // holds by then.
         final TemplateStore.TemplateEntry target = (TemplateStore.TemplateEntry)this.templates.get(index);
         this.editor
            .textPanel
            .show(
               LanguageManager.translate("evla_tpl_delete"),
               LanguageManager.format("evla_tpl_delete_ask", target.layout.name),
               new ConfirmDialog.ConfirmListener() {
                  @Override
                  public void onConfirm() {
                     // Only the stored file is deleted; the templates list itself is not touched.
                     TemplateStore.delete(target.fileName);
                     TemplateDeleteListener.this.editor
                        .showStatus(
                           LanguageManager.translate("evla_tpl_deleted")
                        );
                  }
                  @Override
                  public void onCancel() {
                  }
               }
            );
      }
   }
}
