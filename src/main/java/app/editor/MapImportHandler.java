/*
 * Copies data taken from another scenario into a map editor: cities, countries with their flags,
 * scenario items, layer images, region overlays and terrain types. Each import replaces the
 * editor's matching collection or layer rather than merging with it. It also resets the related
 * selection and sets the dirty or rebuild flags the editor relies on. Layer images are fitted to
 * the current map size, except a political map, which instead sets the scenario size and rescales
 * the other layers, the canvas and city positions to match. The last methods report whether a
 * workspace or panel is still open and abort a running task with a message.
 */
package app.editor;

import app.core.AppSupport;
import com.badlogic.gdx.utils.JsonValue;
import app.cyrito.CountryPoolPanel;
import app.cyrito.MapRegions;
import app.cyrito.RefLayerWorkspace;
import app.cyrito.ScenarioTransfer;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.Color;
import deposits.TerrainType;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class MapImportHandler {

    /**
     * Editor whose fields every import writes. The handler keeps no state of its own.
     */
    public final MapEditor editor;
    /** The same editor (the import task's name). */
    public final MapEditor screen;

    public MapImportHandler(MapEditor map) {
        this.editor = map;
        this.screen = map;
    }

    /**
     * mapWidth and mapHeight are the size of the source map that the incoming city coordinates
     * refer to.
     */
    public final void importCities(int mapWidth, int mapHeight, ArrayList<MapNode> src) {
        MapEditor m = this.editor;
        if (src == null) return;
        Pixmap[] pm = m.layerPixmaps;
        Pixmap bg = pm[0];
        // Layer 0's pixmap gives the target size. Without it the size is 0, and the scale below
        // stays 1.
        int tw = bg == null ? 0 : bg.getWidth();
        int th = bg == null ? 0 : bg.getHeight();
        // Scale from source to target coordinates. Example: a 1000-wide source on a 2000-wide
        // layer gives sx = 2, so a city at x 150 lands at 300.
        float sx = mapWidth > 0 && tw > 0 ? (float) tw / mapWidth : 1.0f;
        float sy = mapHeight > 0 && th > 0 ? (float) th / mapHeight : 1.0f;
        ArrayList<MapNode> dst = m.cities;
        // Existing cities are dropped, not merged, and null entries in the source are skipped.
        dst.clear();
        for (MapNode c : src) {
            if (c == null) continue;
            // Each city is copied, so scaling never changes the objects in the source list.
            MapNode copy = new MapNode(c.id, c.name, c.x * sx, c.y * sy, c.main);
            copy.level = c.level;
            dst.add(copy);
        }
        // The selection and drag state referred to the discarded cities, so they are reset before
        // onCitiesChanged runs.
        m.selectedCity = null;
        m.selectedCityIndex = -1;
        m.draggingCity = false;
        m.onCitiesChanged();
        AppSupport.platformConfig.log("MapEditorScreen", "Imported " + dst.size() + " cities");
    }

    public final void importCountries(ArrayList<MapEditor.CountryData> countriesData, ScenarioData activeScenario) {
        MapEditor m = this.editor;
        // A null or empty list leaves the current countries unchanged instead of wiping them.
        if (countriesData == null || countriesData.isEmpty()) return;

        ArrayList<MapEditor.CountryData> builderCountries = m.countries;
        builderCountries.clear();
        builderCountries.addAll(countriesData);

        final MapEditor.CountryData firstCountry;

        if (builderCountries.isEmpty()) {
            firstCountry = null;
        } else {

            firstCountry = builderCountries.get(0);
        }
        // The first country becomes selected, and its color with any # removed becomes the brush
        // color. If the color cannot be parsed, the old brush color is kept.
        m.selectedCountry = firstCountry;
        if (m.selectedCountry != null) {
            try {
                m.brushColor = Color.valueOf(m.selectedCountry.color.replace("#", ""));
            } catch (Exception ignored) {
            }
        }
        // Old flag textures and regions are cleared before reloading, so flags of countries no
        // longer present do not remain.
        LinkedHashMap<?, ?> valueMap = m.flagTextures;
        if (valueMap != null) valueMap.clear();
        LinkedHashMap<?, ?> valueMap2 = m.flagRegions;
        if (valueMap2 != null) valueMap2.clear();

        int flagsLoaded = 0;
        for (MapEditor.CountryData country : builderCountries) {
            String code = country.tag;
            FileHandle flagFile = null;
            // Flag files are looked up by upper-case code first, then lower-case
            if (activeScenario != null && code != null && !code.trim().isEmpty()) {
                FileHandle h = ScenarioFileResolver.resolveFile(
                        activeScenario.directory + "flags/" + code.trim().toUpperCase(Locale.ROOT) + ".png");
                if (h.exists()) flagFile = h;
                else {
                    h = ScenarioFileResolver.resolveFile(activeScenario.directory + "flags/" + code.trim().toLowerCase(Locale.ROOT) + ".png");
                    if (h.exists()) flagFile = h;
                }
            }
            // Countries without a flag file, or with a blank tag, are skipped and not counted in
            // flagsLoaded.
            if (flagFile == null) continue;
            m.loadFlag(flagFile, country.tag);
            flagsLoaded++;
        }
        AppSupport.platformConfig.log("MapEditorScreen", "Imported " + builderCountries.size() + " countries from " + (activeScenario == null ? null : activeScenario.folderName) + " (" + flagsLoaded + " flags)");
        // Removes every pair that names a country findCountry no longer finds, so the remaining
        // pairs refer only to imported countries.
        Iterator<MapEditor.CountryPair> it = m.countryPairs.iterator();
        while (it.hasNext()) {
            MapEditor.CountryPair p = it.next();
            if (m.findCountry(p.first) == null || m.findCountry(p.second) == null) it.remove();
        }
    }

    public final void importScenarioItems(ArrayList<MapEditor.ScenarioItem> src) {
        MapEditor m = this.editor;
        // An empty source keeps the current items. Otherwise the first imported item becomes
        // selected.
        if (src == null || src.isEmpty()) return;
        m.scenarioItems.clear();
        m.scenarioItems.addAll(src);
        m.selectedScenarioItem = m.scenarioItems.get(0);
    }

    public final void importLayerImage(MapEditor.ActionKind layer, Pixmap src) {
        MapEditor m = this.editor;
        if (layer == null) return;
        Pixmap[] pm = m.layerPixmaps;
        // The background may be larger than the map so it can hold more detail, but it is kept
        // within the editor's size limit.
        if (layer == MapEditor.ActionKind.BACKGROUND) {
            Pixmap firstLayer = pm[0];
            // The base size is layer 0's size, or the imported image's own size when layer 0 is
            // missing.
            int sourceWidth = firstLayer == null ? src.getWidth() : firstLayer.getWidth();
            int sourceHeight = firstLayer == null ? src.getHeight() : firstLayer.getHeight();
            Pixmap backgroundBeforeImport = pm[3];
            int previousBackgroundWidth = backgroundBeforeImport == null ? 0 : backgroundBeforeImport.getWidth();
            int previousBackgroundHeight = backgroundBeforeImport == null ? 0 : backgroundBeforeImport.getHeight();
            // Takes the larger of the two axis ratios, caps it so neither side exceeds
            // maxBackgroundSize, and floors it at 1 so the background is never smaller than the
            // base. Example: base 1000x500, image 3000x1000, limit 2000. The ratios 3 and 2 give
            // 3, and the cap min(2, 4) = 2 lowers it to 2, so the background becomes about
            // 2000x1000.
            float extendScale = Math.max(
                    (float) src.getWidth() / (float) sourceWidth,
                    (float) src.getHeight() / (float) sourceHeight);
            extendScale = Math.max(
                    1.0f,
                    Math.min(extendScale,
                            Math.min(
                                    (float) MapEditor.maxBackgroundSize() / (float) sourceWidth,
                                    (float) MapEditor.maxBackgroundSize() / (float) sourceHeight)));
            int backgroundWidth = MathUtil.scaleToInt((float) sourceWidth, extendScale, 1);
            int backgroundHeight = MathUtil.scaleToInt((float) sourceHeight, extendScale, 1);
            Pixmap normalizedBackground = src;
            if (src.getWidth() != backgroundWidth
                    || src.getHeight() != backgroundHeight) {
                // The source is disposed only when a resized copy replaces it. Otherwise it
                // becomes the layer pixmap itself.
                normalizedBackground = ScenarioTransfer.resize(src, backgroundWidth, backgroundHeight, true);
                src.dispose();
            }
            m.setLayerPixmap(3, normalizedBackground, true);
            ArrayList<MapEditor.Layer> layersList = m.backgroundLayers;
            // All existing background layers are released, because the import replaces them with a
            // single layer.
            for (MapEditor.Layer l : layersList) {
                if (l.pixmap != null) m.releasePixmap(l.pixmap);
                if (l.texture != null) l.texture.dispose();
            }
            layersList.clear();
            m.activeBackgroundLayer = null;
            // The new single layer is a copy of pm[3] drawn with blending off, so pixels, alpha
            // included, are copied as they are instead of being composited.
            MapEditor.Layer l = new MapEditor.Layer();
            l.pixmap = new Pixmap(
                    backgroundWidth,
                    backgroundHeight,
                    Pixmap.Format.RGBA8888);
            l.pixmap.setBlending(Pixmap.Blending.None);
            l.pixmap.drawPixmap(pm[3], 0, 0);
            l.texture = new Texture(l.pixmap);
            l.texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            l.name = LanguageManager.translate("editor_map_layer_background");
            l.opacity = 1.0f;
            layersList.add(l);
            m.activeBackgroundLayer = l;
            // Layer 3 is marked dirty only when the background size actually changed.
            if (backgroundWidth != previousBackgroundWidth
                    || backgroundHeight != previousBackgroundHeight) {
                m.markLayerDirty(3);
            }
        } else if (layer == MapEditor.ActionKind.POLITICAL) {
            int ordinal = layer.ordinal();
            MapRegions overlay = m.regions;
            Pixmap previousLayer = pm[ordinal];
            int oldWidth = previousLayer == null ? 0 : previousLayer.getWidth();
            int oldHeight = previousLayer == null ? 0 : previousLayer.getHeight();
            int newWidth = src.getWidth();
            int newHeight = src.getHeight();
            // The political image is stored as it is and never resized, because it defines the
            // scenario size.
            m.setLayerPixmap(ordinal, src, false);
            // A political map of another size resizes the whole scenario
            if (newWidth != oldWidth || newHeight != oldHeight) {
                AppSupport.platformConfig.log("MapEditorScreen",
                        "Imported political map resizes the scenario " + oldWidth + "x" + oldHeight + " -> " + newWidth + "x" + newHeight);
                // Every other layer except cities is brought to the new size. The background keeps
                // its previous ratio to the map, capped by the editor limit and never below 1.
                for (int i = 0; i < MapEditor.ActionKind.values().length; i++) {
                    MapEditor.ActionKind kind = MapEditor.ActionKind.values()[i];
                    if (kind == MapEditor.ActionKind.POLITICAL || kind == MapEditor.ActionKind.CITIES) continue;
                    Pixmap layerPixmap = pm[i];
                    if (layerPixmap == null) continue;
                    boolean isBackground = kind == MapEditor.ActionKind.BACKGROUND;
                    Pixmap data = layerPixmap;
                    if (kind == MapEditor.ActionKind.BACKGROUND) {
                        // Example: an old map 1000 wide with a 2000-wide background gives
                        // previousScale 2. A new 1500-wide political map with a 4000 limit keeps
                        // scale min(2, 2.67) = 2, giving a background about 3000 wide.
                        float previousScale = (float) data.getWidth() / Math.max(1, oldWidth);
                        float width = newWidth;
                        float scale = Math.max(1.0f, Math.min(previousScale, Math.min((float) MapEditor.maxBackgroundSize() / width, (float) MapEditor.maxBackgroundSize() / newHeight)));
                        int scaledWidth = MathUtil.scaleToInt(width, scale, 1);
                        int scaledHeight = MathUtil.scaleToInt(newHeight, scale, 1);
                        if (data.getWidth() != scaledWidth || data.getHeight() != scaledHeight) {
                            m.setLayerPixmap(i, ScenarioTransfer.resize(layerPixmap, scaledWidth, scaledHeight, true), true);
                        }
                    } else if (data.getWidth() != newWidth || data.getHeight() != newHeight) {
                        // Non-background layers are resized to exactly the political map's size.
                        m.setLayerPixmap(i, ScenarioTransfer.resize(layerPixmap, newWidth, newHeight, isBackground), isBackground);
                    }
                }
                // The canvas is sized to the background layer rather than to the political map.
                Pixmap background = pm[3];
                if (background != null) {
                    Pixmap data = background;
                    m.resizeCanvas(data.getWidth(), data.getHeight());
                }
                // Cities are rescaled by the size ratio only when there was an old size. With no
                // previous political map they keep their coordinates. Example: going from 1000x500
                // to 2000x1000 doubles every coordinate.
                if (oldWidth > 0 && oldHeight > 0) {
                    float sx = (float) newWidth / oldWidth;
                    float sy = (float) newHeight / oldHeight;
                    for (MapNode city : m.cities) {
                        city.x *= sx;
                        city.y *= sy;
                    }
                }
                // Every layer is marked dirty, and regions are flagged and rebuilt for the new
                // size.
                for (int i = 0; i < MapEditor.ActionKind.values().length; i++) {
                    m.markLayerDirty(i);
                }
                overlay.needsRebuild = true;
                m.regionsDirty = true;
                m.rebuildRegions();
                // Zoom fits the new map height into the screen height minus 100 dp at 85 percent,
                // never below 0.1, and the view returns to pan 0.
                m.zoom = Math.max(0.1f, (float) (UiScale.screenHeight - UiScale.dp(100)) / newHeight * 0.85f);
                m.panX = 0.0f;
                m.panY = 0.0f;
            }
            ArrayList<MapEditor.CountryData> countries = m.countries;
            // The first country is reselected after any political import, even one that kept the
            // same size.
            m.selectedCountry = countries.isEmpty() ? null : countries.get(0);
        } else {
            // Other layers are resized to the existing layer's size, or kept at the imported size
            // when that layer is empty.
            Pixmap existingLayer = pm[layer.ordinal()];
            final int targetWidth = existingLayer == null ? src.getWidth() : existingLayer.getWidth();
            final int targetHeight = existingLayer == null ? src.getHeight() : existingLayer.getHeight();
            Pixmap toSet = src;
            if (src.getWidth() != targetWidth
                    || src.getHeight() != targetHeight) {
                toSet = ScenarioTransfer.resize(src, targetWidth, targetHeight, false);
                src.dispose();
            }
            m.setLayerPixmap(layer.ordinal(), toSet, false);
            // Each layer kind sets the flag its derived data depends on, and regions are rebuilt
            // at once.
            if (layer == MapEditor.ActionKind.WASTELAND) m.wastelandDirty = true;
            if (layer == MapEditor.ActionKind.REGIONS) {
                MapRegions overlay = m.regions;
                overlay.needsRebuild = true;
                m.regionsDirty = true;
                m.rebuildRegions();
            }
            if (layer == MapEditor.ActionKind.RESOURCES) m.resourcesDirty = true;
        }
    }

    public final void importOverlay(MapRegions o) {
        MapEditor m = this.editor;
        if (o == null) return;
        // Entries are replaced in place, keeping the editor's own MapRegions object. The region
        // selection is cleared because it could point to a removed entry.
        m.regions.entries.clear();
        m.regions.entries.addAll(o.entries);
        MapRegions overlay = m.regions;
        overlay.modified = true;
        overlay.needsRebuild = true;
        m.selectedRegion = null;
        m.regionsDirty = true;
        m.rebuildRegions();
    }

    /**
     * Expects an object with a TERRAIN array. Each element becomes one terrain type, with defaults
     * for missing fields.
     */
    public final void importTerrain(JsonValue b) {
        MapEditor m = this.editor;
        if (b == null) return;
        JsonValue tj = b.get("TERRAIN");
        if (tj == null || !tj.isArray()) return;

        ArrayList<TerrainType> loaded = new ArrayList<>();
        for (JsonValue e = tj.child; e != null; e = e.next) {
            String nm = e.getString("NAME", "unknown");
            String hex = e.getString("COLOR", "#000000");
            int c = 0;
            try {
                // The color is read as hex after removing #, and a value that cannot be parsed
                // leaves c at 0.
                c = Integer.parseInt(hex.replace("#", ""), 16);
            } catch (Exception ignored) {
            }
            JsonValue tagsArr = e.get("RESOURCE_TAGS");
            String[] rt = null;
            if (tagsArr != null && tagsArr.isArray()) {
                rt = tagsArr.asStringArray();
            }
            loaded.add(new TerrainType(nm, c,
                    e.getFloat("CAPTURE_SPEED_MULTIPLIER", 1.0F),
                    e.getInt("ATTACK_BONUS", 10),
                    e.getInt("DEFENSE_BONUS", 10),
                    e.getFloat("MOVEMENT_SPEED_MULTIPLIER", 1.0F),
                    e.getBoolean("IS_WATER", false),
                    e.getBoolean("TRANSPARENT", false),
                    rt));
        }
        // The config and the list are replaced only if at least one terrain loaded, so an empty
        // array keeps the current terrain.
        if (!loaded.isEmpty()) {
            m.terrainConfig = b;
            m.terrainTypes.clear();
            m.terrainTypes.addAll(loaded);
            m.selectedTerrain = m.terrainTypes.get(0);
        }
    }

    public final void importLayers(ArrayList<MapEditor.ActionKind> layers) {
        MapEditor m = this.editor;
        String label = LanguageManager.translate("editor_transfer_undo");
        // Falls back to a fixed label when the translation comes back null.
        if (label == null) label = "Import from scenario";
        // Each layer is transferred separately under the same label, and null entries are skipped.
        for (MapEditor.ActionKind l : layers) {
            if (l == null) continue;
            m.transferLayer(l, label);
        }
    }

    /**
     * True while the reference-layer workspace is active or the country pool panel is open.
     */
    public final boolean hasPendingTask() {
        MapEditor m = this.editor;
        RefLayerWorkspace refLayerActive = m.refLayerWorkspace;
        if (refLayerActive != null && refLayerActive.expanded) return true;
        CountryPoolPanel panelActive = m.countryPoolPanel;
        if (panelActive != null && panelActive.open) return true;
        return false;
    }

    public final void abortWithMessage(String text) {
        MapEditor m = this.editor;
        // Sets the cancel flag and zero progress before stopping the task, asks the pool panel to
        // close, and shows a toast only when text is given.
        m.cancelled = true;
        m.progress = 0.0f;
        m.stopTask();
        CountryPoolPanel closablePanel = m.countryPoolPanel;
        if (closablePanel != null) closablePanel.open = false;
        if (text != null) m.ui.showToast(text);
    }
}
