/*
 * Adds a new map region named from the dialog text and gives it a colour that no region uses yet.
 * Candidate colours come from an HSV sequence seeded by the current region count. Each is turned
 * into a 24-bit RGB key and checked against the regions' colour index. If none of 4096 candidates
 * is free, the lowest unused key is taken instead. The new region is then appended and selected,
 * and the index is marked for rebuild.
 */
package app.editor;

import app.cyrito.MapRegions;
import app.editor2.NumberInputDialog;
import app.util.MathUtil;

public final class ColorItemAddListener implements NumberInputDialog.Listener2 {
   public final EditorScreen2 owner;

   public ColorItemAddListener(EditorScreen2 owner) {
      this.owner = owner;
   }

   @Override
   public void onConfirm(String value) {
      String name = value == null ? "" : value.trim();
      // Blank or null input adds nothing.
      if (!name.isEmpty()) {
         MapRegions.Region region = new MapRegions.Region();
         region.id = this.owner.mapRegions.uniqueId(name);
         region.nameEn = name;
         region.nameRu = name;
         MapRegions mapRegions = this.owner.mapRegions;
         // regionsById must be current before it is used below to reject colours already taken.
         if (mapRegions.indexDirty) {
            mapRegions.rebuildIndex();
         }
         int seed = mapRegions.regions.size();
         String chosen = null;

         // Step the hue by the golden ratio to find a distinct, unused color.
         for (int p = 0; p < 4096; p++) {
            int n = seed + p;
            // Saturation and value cycle with n, so neighbouring candidates also differ in shade.
            float sat = Math.min(1.0F, n % 3 * 0.16F + 0.45F);
            float val = Math.min(1.0F, n % 4 * 0.09F + 0.62F);
            float hue6 = n * 0.618034F % 1.0F * 6.0F;
            int sector = (int) hue6;
            float frac = hue6 - sector;
            float pc = (1.0F - sat) * val;
            float qc = MathUtil.scaledComplement(frac, sat, 1.0F, val);
            float tc = (1.0F - (1.0F - frac) * sat) * val;
            float red;
            float green;
            float blue;
            // These are the standard HSV sectors. For n = 0, hue6 is 0, sat 0.45 and val 0.62, so
            // pc and tc are both about 0.341. That gives red 158, green 87 and blue 87, the key
            // #9E5757.
            switch (sector % 6) {
               case 0:
                  red = val;
                  green = tc;
                  blue = pc;
                  break;
               case 1:
                  red = qc;
                  green = val;
                  blue = pc;
                  break;
               case 2:
                  red = pc;
                  green = val;
                  blue = tc;
                  break;
               case 3:
                  red = pc;
                  green = qc;
                  blue = val;
                  break;
               case 4:
                  red = tc;
                  green = pc;
                  blue = val;
                  break;
               default:
                  red = val;
                  green = pc;
                  blue = qc;
                  break;
            }
            int rgb = Math.round(blue * 255.0F) | (Math.round(red * 255.0F) << 16 | Math.round(green * 255.0F) << 8);
            // The sequence never picks pure black or pure white.
            if (rgb != 0 && rgb != 16777215 && !mapRegions.regionsById.containsKey(rgb)) {
               chosen = String.format("#%06X", rgb);
               break;
            }
         }

         if (chosen == null) {
            // Scans every key from 1 to 0xFFFFFE in order, and uses white only if all of them are
            // taken.
            for (int i = 1; i < 16777215; i++) {
               if (!mapRegions.regionsById.containsKey(i)) {
                  chosen = String.format("#%06X", i);
                  break;
               }
            }

            if (chosen == null) {
               chosen = "#FFFFFF";
            }
         }

         region.color = chosen;
         this.owner.mapRegions.regions.add(region);
         this.owner.mapRegions.indexDirty = true;
         this.owner.selectedRegion = region;
         this.owner.regionInfo = EditorScreen2.buildRegionInfo(region);
         this.owner.regionsModified = true;
         this.owner.refreshRegionList();
      }
   }

   @Override
   public void onCancel() {
   }
}
