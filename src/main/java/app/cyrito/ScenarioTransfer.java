/*
 * Finds and reads the parts of a scenario that the editor can take into the scenario open in it
 * (ScenarioImportPanel, ScenarioImportWorker): the map layers, which are PNG files named after the
 * scenario (WW_political.png ...), and other files of the scenario folder. readSize reads a PNG's
 * size from its header without decoding it; resize scales a layer to another map size.
 */
package app.cyrito;

import com.badlogic.gdx.graphics.Pixmap;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.EnumSet;

import app.editor.ScenarioData;
import app.editor.ScenarioFileResolver;
import com.badlogic.gdx.files.FileHandle;

public final class ScenarioTransfer {

    private ScenarioTransfer() {
    }

    /** The parts of a scenario that can be taken. */
    public enum MapLayer {
        POLITICAL,
        LANDSCAPE,
        GROWTH,
        BACKGROUND,
        REGIONS,
        WASTELAND,
        RESOURCES,
        CITIES,
        DIPLOMACY
    }

    /** What a source scenario offers: its map size, its record counts and the parts it has. */
    public static final class Dimensions {
        public int width;
        public int height;
        public int countries;
        public int cities;
        public int diplomacy;
        public int regions;
        public boolean hasTerrain;
        public boolean hasGrowth;
        public final EnumSet<MapLayer> available = EnumSet.noneOf(MapLayer.class);
    }

    /** The scenario's file of this name (the scenario-prefixed one first), or null if it has none. */
    public static FileHandle findFile(ScenarioData scenario, String name) {
        if (scenario == null) return null;
        FileHandle file = ScenarioFileResolver.resolveLocalizedFile(scenario.directory, name);
        return file.exists() ? file : null;
    }

    /** The image file of a map layer, or null; cities and diplomacy are data, not images. */
    public static FileHandle findLayerFile(ScenarioData scenario, MapLayer layer) {
        if (scenario == null) return null;
        String name;
        switch (layer) {
            case POLITICAL: name = "political.png"; break;
            case LANDSCAPE: name = "landscape.png"; break;
            case GROWTH: name = "growth.png"; break;
            case BACKGROUND: name = "bg_map.png"; break;
            case REGIONS: name = "regions.png"; break;
            case WASTELAND: name = "wasteland.png"; break;
            case RESOURCES: name = "resources.png"; break;
            default: return null;
        }
        return findFile(scenario, name);
    }

    /** Width and height from a PNG's IHDR chunk, or null when the file is not a readable PNG. */
    public static int[] readSize(FileHandle file) {
        try (InputStream in = file.read()) {
            DataInputStream data = new DataInputStream(in);
            byte[] signature = new byte[8];
            data.readFully(signature);
            if ((signature[0] & 0xFF) != 0x89 || signature[1] != 'P' || signature[2] != 'N' || signature[3] != 'G') {
                return null;
            }
            data.readInt();
            if (data.readInt() != 0x49484452) return null; // "IHDR"
            return new int[] {data.readInt(), data.readInt()};
        } catch (Exception e) {
            return null;
        }
    }

    /** The decoded image of a layer, or null when the scenario has none. */
    public static Pixmap loadLayer(ScenarioData scenario, MapLayer layer) {
        FileHandle file = findLayerFile(scenario, layer);
        return file == null ? null : new Pixmap(file);
    }

    /** A new image of src scaled to width x height, smoothly or keeping hard pixel edges. */
    public static Pixmap resize(Pixmap src, int width, int height, boolean smooth) {
        Pixmap out = new Pixmap(width, height, src.getFormat());
        out.setFilter(smooth ? Pixmap.Filter.BiLinear : Pixmap.Filter.NearestNeighbour);
        out.setBlending(Pixmap.Blending.None);
        out.drawPixmap(src, 0, 0, src.getWidth(), src.getHeight(), 0, 0, width, height);
        return out;
    }

    /** The countries of a scenario (country_tags.txt with names and governments), as the map editor reads them. */
    public static java.util.ArrayList<app.editor.MapEditor.CountryData> loadCountries(ScenarioData scenario) {
        return app.editor.MapEditor.loadCountries(scenario);
    }

    /** The cities of a scenario (cities.json). */
    public static java.util.ArrayList<app.editor.MapNode> loadCities(ScenarioData scenario) {
        return app.editor.MapEditor.loadCities(scenario);
    }

    /** The starting relations of a scenario (diplomacy.txt). */
    public static java.util.ArrayList<app.editor.MapEditor.DiplomacyRelation> loadDiplomacy(ScenarioData scenario) {
        return app.editor.MapEditor.loadDiplomacy(scenario);
    }

    /** The growth colours of a scenario (growth.json, else the colours of its growth map). */
    public static java.util.ArrayList<app.editor.MapEditor.ScenarioItem> loadScenarioItems(ScenarioData scenario) {
        java.util.ArrayList<app.editor.MapEditor.ScenarioItem> items = app.editor.MapEditor.loadGrowth(scenario);
        if (items.isEmpty()) {
            Pixmap growth = loadLayer(scenario, MapLayer.GROWTH);
            if (growth != null) {
                items = app.editor.MapEditor.growthFromImage(growth);
                growth.dispose();
            }
        }
        return items;
    }

    /**
     * Adds a region entry for each colour of a region image that has none; returns how many
     * regions the table holds, or -1 when the image has more than 2048 colours.
     */
    public static int buildRegions(MapRegions regions, Pixmap image) {
        if (regions == null) return 0;
        if (image != null) {
            com.badlogic.gdx.utils.IntArray keys = new com.badlogic.gdx.utils.IntArray();
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int p = image.getPixel(x, y);
                    if ((p & 0xFF) == 0) continue;
                    int k = p >>> 8;
                    if (keys.contains(k)) continue;
                    keys.add(k);
                    if (keys.size > 2048) return -1;
                }
            }
            if (regions.indexDirty) regions.rebuildIndex();
            for (int i = 0; i < keys.size; i++) {
                if (regions.regionByColor(keys.get(i)) != null) continue;
                MapRegions.Region r = new MapRegions.Region();
                r.color = String.format("#%06X", keys.get(i));
                r.id = regions.uniqueId("region");
                r.nameEn = r.id;
                r.nameRu = r.id;
                regions.regions.add(r);
                regions.indexDirty = true;
            }
        }
        return regions.regions.size();
    }
}
