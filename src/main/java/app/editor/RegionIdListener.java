/*
 * Receives text from the input dialog and writes it to one field of a map region. Ids are checked
 * for uniqueness, and the map is marked modified only when a value is stored. Cancelling does
 * nothing.
 */
package app.editor;

import app.cyrito.MapRegions;
import app.editor2.NumberInputDialog;
import ru.nortarex.david.cgs.game.LanguageManager;

/** Applies entered text to a map region field selected by {@code kind}: 0 id, 1 group, 2 English name, else Russian name. */
public final class RegionIdListener implements NumberInputDialog.Listener2 {
    public final EditorScreen2 screen;
    public final int kind;
    public final MapRegions.Region target;

    public RegionIdListener(EditorScreen2 editorScreen2, int i, MapRegions.Region region) {
        this.screen = editorScreen2;
        this.kind = i;
        this.target = region;
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onText(String value) {
        String id;
        // Null input becomes an empty string and other input is trimmed, so later steps never see
        // null.
        if (value == null) {
            id = "";
        } else {
            id = value.trim();
        }
        EditorScreen2 editorScreen2 = this.screen;
        MapRegions.Region region = this.target;
        int i = this.kind;
        if (i == 0) {
            String normalizeId = MapRegions.normalizeId(id);
            // An id that normalizes to empty is rejected with a hint and returns before mapDirty
            // is set, leaving the region unchanged.
            if (normalizeId.isEmpty()) {
                editorScreen2.status.show(LanguageManager.get("editor_map_region_id_hint"));
                return;
            }
            MapRegions.Region existing = editorScreen2.regions.find(normalizeId);
            // A match on this same region is allowed, so re-entering the region's current id
            // succeeds.
            if (existing != null && existing != region) {
                editorScreen2.status.show(LanguageManager.format("editor_map_region_id_taken", normalizeId));
                return;
            }
            region.id = normalizeId;
        } else if (i == 1) {
            // The group and both names accept any trimmed text, including an empty string.
            region.group = id;
        } else if (i == 2) {
            region.nameEn = id;
        } else {
            region.nameRu = id;
        }
        editorScreen2.mapDirty = true;
    }
}
