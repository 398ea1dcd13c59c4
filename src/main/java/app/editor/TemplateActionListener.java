/*
 * Handles a choice from the template menu. "delete" opens a second overlay listing every template
 * for deletion. Any other id is read as an index into templates, and that template's layout
 * replaces the editor's current one. The window geometry, style and colours are copied field by
 * field and the elements are swapped in, then the result is sanitized and the editor marked dirty.
 */
package app.editor;

import events.EventLayout;
import events.TemplateStore;
import java.util.ArrayList;
import java.util.List;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class TemplateActionListener implements LayoutEditorScreen.StringConsumer {
   public final LayoutEditorScreen editor;
   public final List templates;

   public TemplateActionListener(LayoutEditorScreen editor, List templates) {
      this.editor = editor;
      this.templates = templates;
   }

   @Override
   public void accept(String selectedId) {
      if ("delete".equals(selectedId)) {
         ArrayList<LayoutEditorScreen.OverlayItem> delItems = new ArrayList<>();

         // Each entry's id is its list position as a string, which TemplateDeleteListener parses
         // back into an index.
         for (int i = 0; i < this.templates.size(); i++) {
            delItems.add(
               new LayoutEditorScreen.OverlayItem(
                  String.valueOf(i),
                  ((TemplateStore.TemplateEntry)this.templates.get(i)).layout.name,
                  ((TemplateStore.TemplateEntry)this.templates.get(i)).fileName
               )
            );
         }

         this.editor.openOverlay(LanguageManager.translate("evla_tpl_delete"), delItems, new TemplateDeleteListener(this.editor, this.templates));
      } else {
         int index;
         // Ids that are not integers or are out of range are ignored without a message.
         try {
            index = Integer.parseInt(selectedId);
         } catch (Exception e) {
            return;
         }
         if (index >= 0 && index < this.templates.size()) {
            EventLayout tpl = ((TemplateStore.TemplateEntry)this.templates.get(index)).layout;
            EventLayout copy = tpl.copy();
            EventLayout target = this.editor.layout;
            target.widthPct = copy.widthPct;
            target.heightPct = copy.heightPct;
            target.centerXPct = copy.centerXPct;
            target.centerYPct = copy.centerYPct;
            target.minWidth = copy.minWidth;
            target.minHeight = copy.minHeight;
            target.windowStyle = copy.windowStyle;
            target.bgColor = copy.bgColor;
            target.borderColor = copy.borderColor;
            target.borderWidth = copy.borderWidth;
            target.vignette = copy.vignette;
            target.accentBar = copy.accentBar;
            // Elements are replaced, not merged; fields not assigned here, such as the layout's
            // name, keep their current values.
            target.elements.clear();
            target.elements.addAll(copy.elements);
            target.sanitize();
            // The old selection index may no longer point to a valid element, so it is cleared.
            this.editor.selectedElement = -1;
            this.editor.dirty = true;
            this.editor.showStatus(LanguageManager.format("evla_tpl_applied", tpl.name));
         }
      }
   }
}
