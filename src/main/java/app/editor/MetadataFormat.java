/*
 * Edits a scenario descriptor (scenario.txt: key=value lines, keys matched without regard to case,
 * // and # comments) while keeping everything it does not change. mergeProperties sets each given
 * key: an existing line gets the new value, a null value removes the key's lines, and a key not yet
 * present is appended.
 */
package app.editor;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class MetadataFormat {

    private MetadataFormat() {
    }

    public static String mergeProperties(String content, Map<String, String> properties) {
        Map<String, String> pending = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : properties.entrySet()) {
            pending.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
        }
        Map<String, String> keyCase = new LinkedHashMap<>();
        for (String key : properties.keySet()) {
            keyCase.put(key.toLowerCase(Locale.ROOT), key);
        }
        StringBuilder out = new StringBuilder();
        if (content != null && !content.isEmpty()) {
            for (String raw : content.split("\n", -1)) {
                String line = raw.trim();
                int eq = line.indexOf('=');
                String key = eq > 0 && !line.startsWith("//") && !line.startsWith("#")
                        ? line.substring(0, eq).trim().toLowerCase(Locale.ROOT) : null;
                if (key != null && keyCase.containsKey(key)) {
                    String value = properties.get(keyCase.get(key));
                    if (value != null) {
                        out.append(line, 0, eq).append('=').append(value).append('\n');
                    }
                    pending.remove(key);
                    continue;
                }
                out.append(raw).append('\n');
            }
            // split keeps the text after the last newline as an empty piece; drop its newline.
            if (content.endsWith("\n")) out.setLength(out.length() - 1);
        }
        for (Map.Entry<String, String> e : pending.entrySet()) {
            if (e.getValue() == null) continue;
            if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') out.append('\n');
            out.append(keyCase.get(e.getKey())).append('=').append(e.getValue()).append('\n');
        }
        return out.toString();
    }
}
