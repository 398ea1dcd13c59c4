/*
 * Creates a region named from the dialog text, with a unique id derived from that name and the
 * same English and Russian name. It adds the region to the owner's map regions, selects it and
 * refreshes the list. Blank or null input adds nothing.
 */
package app.editor;

import app.cyrito.MapRegions;
import app.editor2.NumberInputDialog;

public final class RegionNameListener implements NumberInputDialog.Listener2 {
   public final RegionAddCallback owner;
   public final String regionName;

   public RegionNameListener(RegionAddCallback owner, String regionName) {
      this.owner = owner;
      this.regionName = regionName;
   }

   @Override
   public void onConfirm(String inputName) {
      String name = inputName == null ? "" : inputName.trim();
      if (!name.isEmpty()) {
         MapRegions.Region newRegion = new MapRegions.Region();
         newRegion.id = this.owner.owner.mapRegions.uniqueId(name);
         newRegion.nameEn = name;
         newRegion.nameRu = name;
         // The string held as regionName becomes the region's colour.
         newRegion.color = this.regionName;
         this.owner.owner.mapRegions.regions.add(newRegion);
         this.owner.owner.mapRegions.indexDirty = true;
         this.owner.owner.selectedRegion = newRegion;
         this.owner.owner.regionInfo = EditorScreen2.buildRegionInfo(newRegion);
         this.owner.owner.regionsModified = true;
         this.owner.owner.refreshRegionList();
      }
   }

   @Override
   public void onCancel() {
   }
}
