/*
 * Handles a confirmed colour for one map region: normalises the input to #RRGGBB, rejects
 * unchanged or taken colours, recolours matching pixels inside the old colour's bounds in the
 * region bitmap, then stores the new colour and flags the lookup index, panel and editor as
 * changed.
 */
package app.editor;

import app.cyrito.MapRegions;
import app.cyrito.MapRegions.Region;
import com.badlogic.gdx.graphics.Pixmap;
import ru.nortarex.david.cgs.game.LanguageManager;

/** Colour-picker listener for region recolouring; on change, remaps painted pixels and updates the region's colour. */
public final class RegionColorInput implements app.editor2.ColorPicker.ColorPickerListener {
	public RegionColorInput(MapEditor owner, Region region) {
		this.mapEditor = owner;
		this.region = region;
	}
	
	public final MapEditor mapEditor;
	public final Region region;

	@Override
	public void onConfirm(String storageKey) {
		// strip the '#' prefix so a bare 6-digit RGB string survives the hex parse
		String hex = storageKey.replace("#", "").trim().toUpperCase(java.util.Locale.ROOT);
		// Too few hex digits are ignored silently; for example "#a1b2c3" becomes "A1B2C3", while
		// "#abc" is dropped here.
		if (hex.length() < 6) return;
		// normalise to #RRGGBB (truncate any extra characters)
		String hexColor = "#" + hex.substring(0, 6);
		// --- Apply the colour change to the live region ---
		int oldColor = MapRegions.parseColor(region.color) & 0x00FFFFFF;
		int newColor = MapRegions.parseColor(hexColor)     & 0x00FFFFFF;
		if (newColor == oldColor) return;
		// Reject a colour already used by another region (collision check).
		MapRegions layer = mapEditor.mapRegions;
		Region owner = layer.regionByColor(newColor);
		if (owner != null && owner != region) {
			mapEditor.screen.showMessage(
					LanguageManager.format("editor_map_region_color_taken",
							owner.localizedName(MapEditor.currentLanguage())));
			return;
		}
		// Batch the pixel recolour into one undoable step (region bounding box only).
		Pixmap regionMap = mapEditor.layerBitmaps[7];
		// A null box means no pixel of the old colour was found, so no undo step or redraw
		// happens, yet the region's colour field still changes below.
		int[] bbox = (regionMap != null) ? layer.computeBounds(regionMap, oldColor) : null;
		if (bbox != null) {
			mapEditor.pushUndo(MapEditor.ActionKind.REGIONS, "Region Colour (" + region.id + ")");
			// RGBA pixel with full alpha
			int newPixel = (newColor << 8) | 0xFF;
			// Both box bounds are inclusive.
			for (int py = bbox[1]; py <= bbox[3]; py++)
				for (int px = bbox[0]; px <= bbox[2]; px++)
					if ((MapRegions.toColorKey(regionMap.getPixel(px, py))) == oldColor)
						regionMap.drawPixel(px, py, newPixel);
			mapEditor.layerTextures[7].draw(regionMap, 0, 0);
			mapEditor.onLayersChanged();
		}
		region.color = hexColor;
		layer.indexDirty = true;
		// If the recoloured region is the selected one, repopulate the editor panel so
		// its displayed colour stays in sync.
		if (mapEditor.selectedRegion == region)
			mapEditor.regionPanel = MapEditor.buildRegionPanel(region);
		mapEditor.modified = true;
	}

	@Override
	public void onCancel() {}
}
