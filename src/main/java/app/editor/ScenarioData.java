/*
 * One scenario as listed in the menus and the editor: its folder id, texts, year and directory,
 * read from the scenario.txt descriptor (key=value lines, overlaid by scenario_<lang>.txt). The
 * static helpers build the paths of a scenario's files ("<dir><id>_political.png" and so on) and
 * list every scenario folder the resolver can see, sorted by group and year.
 */
package app.editor;

import app.game.TradeRules;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import ru.nortarex.david.cgs.game.LanguageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

public class ScenarioData {

    /** Scenarios bundled with the app (assets/scenarios); they can be hidden or reverted but not deleted. */
    public static final String[] BUILTIN_IDS = {"1936"};
    public static final String[] builtInScenarios = BUILTIN_IDS;

    /** A run of scenarios shown together in the menu carousel; shared by reference per group id. */
    public static class ScenarioGroup {
        public final String groupId;
        public final String name;
        public final Color color;
        public final int order;

        public ScenarioGroup(String groupId, String name, Color color, int order) {
            this.groupId = groupId;
            this.name = name;
            this.color = color;
            this.order = order;
        }
    }

    /** Folder name, also the prefix of the scenario's map files. */
    public final String folderName;
    public final String id;
    /** Display name. */
    public String title;
    public final String name;
    public final String description;
    public final int year;
    /** "scenarios/<id>/". */
    public final String directory;
    /** The directory under the name the upgrades editor reads. */
    public final String dir;
    public final String filePath;
    public String author;
    public String steamPublishedId;
    public ScenarioGroup group;

    public ScenarioData(String folderName, String title, String description, int year, String directory) {
        this.folderName = folderName;
        this.id = folderName;
        this.title = title;
        this.name = title;
        this.description = description;
        this.year = year;
        this.directory = directory;
        this.dir = directory;
        this.filePath = directory;
    }

    public static boolean isBuiltIn(String id) {
        for (String builtIn : BUILTIN_IDS) {
            if (builtIn.equals(id)) return true;
        }
        return false;
    }

    /** The scenario id of a directory "…scenarios/<id>/", or null when dir is no scenario folder. */
    public static String getFileName(String dir) {
        if (dir == null) return null;
        String d = dir.replace('\\', '/');
        if (d.endsWith("/")) d = d.substring(0, d.length() - 1);
        int slash = d.lastIndexOf('/');
        if (slash < 0 || !d.substring(0, slash + 1).endsWith("scenarios/")) return null;
        String id = d.substring(slash + 1);
        return id.isEmpty() ? null : id;
    }

    private static String prefixed(String dir, String suffix) {
        String id = getFileName(dir);
        return dir + (id == null ? "" : id + "_") + suffix;
    }

    public static String getPoliticalMapPath(String dir) {
        return prefixed(dir, "political.png");
    }

    public static String getBackgroundMapPath(String dir) {
        return prefixed(dir, "bg_map.png");
    }

    public static String descriptorPath(String dir) {
        return dir + "scenario.txt";
    }

    /** The cached preview that PreviewTask writes beside the maps. */
    public final String getPreviewPath() {
        return directory + folderName + "_preview.png";
    }

    /** Kilometres per pixel of a map of this size taken to span the Earth's circumference, 0 for no width. */
    public static float estimateKmPerPixel(int width, int height) {
        return width <= 0 || height <= 0 ? 0.0F : 40075.0F / width;
    }

    /** The estimate for a scenario's political map, read from its PNG header; 0 when it is missing. */
    public static float defaultKmPerPixel(String folderName) {
        try {
            byte[] head = new byte[24];
            FileHandle map = ScenarioFileResolver.resolveFile(getPoliticalMapPath("scenarios/" + folderName + "/"));
            java.io.InputStream in = map.read();
            try {
                if (in.read(head) < 24) return 0.0F;
            } finally {
                in.close();
            }
            java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(head);
            return estimateKmPerPixel(b.getInt(16), b.getInt(20));
        } catch (Exception e) {
            return 0.0F;
        }
    }

    /** key=value lines, keys lower-cased; blank lines, // and # comments skipped. */
    private static LinkedHashMap<String, String> parseDescriptor(String text, LinkedHashMap<String, String> into) {
        for (String raw : text.replace("\uFEFF", "").replace("\r", "").split("\n")) {
            String line = raw.trim();
            int eq = line.indexOf('=');
            if (line.startsWith("//") || line.startsWith("#") || eq <= 0) continue;
            into.put(line.substring(0, eq).trim().toLowerCase(Locale.ROOT), line.substring(eq + 1).trim());
        }
        return into;
    }

    private static String readOrNull(String path) {
        try {
            FileHandle file = ScenarioFileResolver.resolveFile(path);
            return file.exists() ? file.readString("UTF-8") : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads one scenario folder; null when it has no descriptor. */
    private static ScenarioData load(String id, HashMap<String, ScenarioGroup> groups) {
        String dir = "scenarios/" + id + "/";
        String base = readOrNull(descriptorPath(dir));
        String local = readOrNull(dir + "scenario_" + LanguageManager.languageSuffix() + ".txt");
        if (base == null && local == null) return null;
        LinkedHashMap<String, String> p = new LinkedHashMap<>();
        if (base != null) parseDescriptor(base, p);
        if (local != null) parseDescriptor(local, p);
        int year = 0;
        try {
            year = Integer.parseInt(p.getOrDefault("year", "0"));
        } catch (NumberFormatException ignored) {
        }
        ScenarioData data = new ScenarioData(id, p.getOrDefault("name", id), p.getOrDefault("description", ""), year, dir);
        data.author = p.get("author");
        data.steamPublishedId = p.get("steam_published_id");
        String groupId = p.get("group");
        if (groupId != null && !groupId.isEmpty()) {
            ScenarioGroup group = groups.get(groupId);
            if (group == null) {
                Color color = null;
                int order = groups.size();
                try {
                    if (p.containsKey("group_color")) color = Color.valueOf(p.get("group_color"));
                    if (p.containsKey("group_order")) order = Integer.parseInt(p.get("group_order"));
                } catch (RuntimeException ignored) {
                }
                group = new ScenarioGroup(groupId, p.getOrDefault("group_name", groupId), color, order);
                groups.put(groupId, group);
            }
            data.group = group;
        }
        return data;
    }

    /** Every scenario folder with a descriptor, sorted by group order then year; enabledOnly drops disabled mods. */
    public static ArrayList<ScenarioData> loadScenarios(boolean enabledOnly) {
        ArrayList<ScenarioData> list = new ArrayList<>();
        HashMap<String, ScenarioGroup> groups = new HashMap<>();
        TradeRules mods = enabledOnly ? TradeRules.getInstance() : null;
        for (FileHandle dir : ScenarioFileResolver.listScenarios()) {
            String id = dir.name();
            if (mods != null && !mods.isEnabled(id)) continue;
            ScenarioData data = load(id, groups);
            if (data != null) list.add(data);
        }
        Collections.sort(list, new SlotPriorityComparator());
        return list;
    }

    public static ArrayList<ScenarioData> loadAll(boolean enabledOnly) {
        return loadScenarios(enabledOnly);
    }

    public static ArrayList<ScenarioData> listScenarios(boolean enabledOnly) {
        return loadScenarios(enabledOnly);
    }
}
