/*
 * Deletes a region after confirmation. If layer 7 exists, an undo step is recorded, every pixel of
 * the region's colour within its bounds is cleared to 0, and the layer texture and map are
 * refreshed. The region is then removed from the list, the selection is cleared and the list is
 * refreshed, whether or not any pixels were found.
 */
package app.editor;

import app.cyrito.MapRegions;
import app.editor2.ConfirmDialog;

public final class RegionRemoveCallback implements ConfirmDialog.ConfirmListener {
   public final EditorScreen2 owner;
   public final MapRegions.Region element;

   public RegionRemoveCallback(EditorScreen2 owner, MapRegions.Region element) {
      this.owner = owner;
      this.element = element;
   }

   @Override
   public void onConfirm() {
      if (this.owner.layers[7] != null && this.element != null) {
         // Keeps only the low 24 bits of the parsed colour for the comparison below.
         int color = MapRegions.parseColor(this.element.color) & 16777215;
         int[] bounds = this.owner.mapRegions.computeBounds(this.owner.layers[7], color);
         if (bounds != null) {
            // Pushed before any pixel is changed.
            this.owner.pushUndo(EditorScreen2.ActionKind.REGIONS, "Delete Region (" + this.element.id + ")");

            // Clear every pixel of the region inside its bounding box.
            for (int ty = bounds[1]; ty <= bounds[3]; ty++) {
               for (int tx = bounds[0]; tx <= bounds[2]; tx++) {
                  if (MapRegions.toColorKey(this.owner.layers[7].getPixel(tx, ty)) == color) {
                     this.owner.layers[7].drawPixel(tx, ty, 0);
                  }
               }
            }

            this.owner.layerTextures[7].draw(this.owner.layers[7], 0, 0);
            this.owner.markMapDirty();
         }
      }

      this.owner.mapRegions.regions.remove(this.element);
      this.owner.mapRegions.indexDirty = true;
      this.owner.selectedRegion = null;
      this.owner.regionInfo = EditorScreen2.buildRegionInfo(null);
      this.owner.regionsModified = true;
      this.owner.refreshRegionList();
   }

   @Override
   public void onCancel() {
   }
}
