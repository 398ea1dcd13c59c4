/*
 * Completes adding a growth color. The picked hex and the threshold become a new entry, which is
 * appended to the screen's list and selected.
 */
package app.editor;

import com.badlogic.gdx.graphics.Color;

import app.editor2.ColorPicker;

public final class GrowthColorPickCallback implements ColorPicker.ColorPickerListener {
   public final GrowthColorInputCallback owner;
   public final float value;

   public GrowthColorPickCallback(GrowthColorInputCallback callback, float n) {
      this.owner = callback;
      this.value = n;
   }

   @Override
   public void onCancel() {
   }

   @Override
   public void onConfirm(final String atom) {
      EditorScreen2.GrowthColor entry = new EditorScreen2.GrowthColor();
      entry.color = atom;
      entry.value = value;
      owner.screen.growthColors.add(entry);
      EditorScreen2 s = owner.screen;
      s.selectedGrowthColor = entry;
      try {
         // The '#' is removed before parsing. If parsing fails, the previous preview color stays,
         // but the entry has already been added.
         s.growthColor = Color.valueOf(atom.replace("#", ""));
      } catch (Exception ignored) {
      }
      s.growthColorsChanged = true;
      // The max scroll counts one row more than the list holds. For example, with rowHeight 20,
      // rowGap 4, 5 colors and listHeight 100, it is 24*6-100 = 44. Math.max keeps it from going
      // below zero.
      s.growthListMaxScroll = Math.max(0, (s.rowHeight + s.rowGap) * (s.growthColors.size() + 1) - s.listHeight);
   }
}
