/*
 * A change the editor hub applies on the main thread after a prompt was accepted. Kind 1 stores a
 * new start year: the year property is merged into every top-level scenario metadata file
 * (scenario.txt and scenario_<lang>.txt) of the scenario, and the hub reloads its list so the
 * scenario shows the new year. A scenario without metadata files gets a fresh scenario.txt.
 */
package app.editor;

import app.core.AppSupport;
import com.badlogic.gdx.files.FileHandle;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class EditorDeferredTask implements Runnable {
    public final IntegerInputCallback owner;
    public final ScenarioData scenario;
    public final int value;
    public final int kind;

    public EditorDeferredTask(IntegerInputCallback owner, ScenarioData scenario, int value, int kind) {
        this.owner = owner;
        this.scenario = scenario;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 1) return;
        String dir = scenario.directory;
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("year", String.valueOf(value));
        Map<String, FileHandle> files = new LinkedHashMap<>();
        try {
            for (Map.Entry<String, FileHandle> entry : ScenarioFileResolver.listFiles(dir).entrySet()) {
                String name = entry.getKey();
                String lower = name.toLowerCase(Locale.ROOT);
                if (name.indexOf('/') < 0 && (lower.equals("scenario.txt")
                        || lower.startsWith("scenario_") && lower.endsWith(".txt"))) {
                    files.put(name, entry.getValue());
                }
            }
        } catch (Exception e) {
            AppSupport.platformConfig.error("ScenarioMetadata", "Failed to list metadata for " + dir, e);
            owner.parent.showError(LanguageManager.translate("editor_rename_write_failed"));
            return;
        }
        if (files.isEmpty()) files.put("scenario.txt", null);
        int written = 0;
        for (Map.Entry<String, FileHandle> entry : files.entrySet()) {
            try {
                FileHandle handle = entry.getValue();
                String content = handle != null && handle.exists() ? handle.readString("UTF-8").replace("\r", "") : "";
                if (!content.isEmpty() && content.charAt(0) == '\ufeff') content = content.substring(1);
                FileHandle target = ScenarioFileResolver.getFileHandle(dir + entry.getKey());
                target.parent().mkdirs();
                target.writeString(MetadataFormat.mergeProperties(content, properties), false, "UTF-8");
                written++;
            } catch (Exception e) {
                AppSupport.platformConfig.error("ScenarioMetadata", "Failed to write " + dir + entry.getKey(), e);
            }
        }
        if (written == 0) {
            owner.parent.showError(LanguageManager.translate("editor_rename_write_failed"));
        } else {
            owner.parent.reload();
        }
    }
}
