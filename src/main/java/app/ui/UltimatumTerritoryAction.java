/*
 * Runnable for an UltimatumDialog. It hides the dialog, starts map painting for the target nation,
 * and copies the painted selection back into the dialog, which then shows again.
 */
package app.ui;

import app.editor.MapScreen;

import java.util.AbstractSet;

public final class UltimatumTerritoryAction implements Runnable {
   public final UltimatumDialog owner;

   public UltimatumTerritoryAction(UltimatumDialog owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      MapScreen screen = MapScreen.instance;
      // Nothing happens without both a map screen and a target nation.
      if (screen != null && this.owner.targetNation != null) {
         UltimatumDialog dialog = this.owner;
         dialog.setVisible(false);
         int nationId = this.owner.targetNation.id;
         // The target nation's id is passed twice, and the dialog's current selection is handed
         // in. On cancel nothing changes; an applied selection shows the dialog again.
         screen.startPainting(nationId, nationId, "ultimatum", this.owner.selection, false, new MapScreen.SelectionCallback() {
            @Override
            public final void onCancel() {
            }

            @Override
            public final void onSelected(AbstractSet set) {
               // Replaces the dialog's selection with the painted set. A non-empty result clears
               // both alternative-demand flags; refresh runs and the dialog shows in either case.
               UltimatumTerritoryAction.this.owner.selection.clear();
               UltimatumDialog target = UltimatumTerritoryAction.this.owner;
               target.selection.addAll(set);
               target.hasSelection = !target.selection.isEmpty();
               if (target.hasSelection) {
                  target.annexSelected = false;
                  target.goldDemanded = false;
               }

               target.refresh();
               target.setVisible(true);
            }
         });
      }
   }
}
