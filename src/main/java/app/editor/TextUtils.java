/*
 * Converts text between a stored key=value form and plain strings: unescape reads back the two
 * escapes that mergeProperties writes. mergeProperties gathers the lower-cased keys that have
 * non-null values, walks the source line by line replacing or dropping matched lines, then appends
 * the keys never matched. Neither method keeps state between calls.
 */
package app.editor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stateless text-processing helpers.
 */
public final class TextUtils {

    /**
     * Turns the escape sequences {@code \n} and {@code \\} back into a newline and a
     * single backslash. Sequences are read left-to-right, so an escaped backslash
     * followed by the letter n stays a backslash and an n.
     *
     * @return the same string if null or without backslashes.
     */
    public static String unescape(String str) {
        // Returning the argument itself when there is nothing to decode avoids building a copy in
        // the common case.
        if (str == null || str.indexOf('\\') < 0) return str;
        // Process escapes left-to-right so `\\n` (backslash + backslash + letter n)
        // stays as `\` + `n` instead of being misparsed as `\\` + newline.
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // A backslash that is the last character, or that is followed by anything other than n
            // or a backslash, falls through and is copied as is, so a backslash followed by t
            // stays those two characters.
            if (c == '\\' && i + 1 < str.length()) {
                char next = str.charAt(i + 1);
                if (next == 'n') {
                    sb.append('\n'); i++;
                    continue;
                }
                if (next == '\\') {
                    sb.append('\\'); i++;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Merge {@code updates} into the {@code source} text while preserving
     * the original line order, comments, blank lines, and formatting of the
     * source. Replaces values for keys that already have a
     * {@code key=...} line; appends new {@code key=value} lines at the end
     * for keys that don't yet appear in the source.
     *
     * Keys are matched case-insensitively and written in lower case. A line
     * whose key maps to null is dropped, as is a repeated line of a key that
     * was already written. Values are escaped the way {@link #unescape}
     * reads them back.
     */
    public static String mergeProperties(String source, LinkedHashMap updates) {
        // Track which keys we've already patched so we don't double-write.
        ArrayList remaining = new ArrayList();
        LinkedHashMap lower = new LinkedHashMap();
        // Only non-null values become pending, so a key mapped to null is never appended; it only
        // causes existing lines to be dropped.
        Iterator it = updates.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            lower.put(((String) e.getKey()).toLowerCase(Locale.ROOT), e.getValue());
            if (e.getValue() != null) {
                remaining.add(((String) e.getKey()).toLowerCase(Locale.ROOT));
            }
        }
        StringBuilder out = new StringBuilder();
        if (source == null || source.isEmpty()) {
            // No source: emit the block from updates only.
        } else {
            // Splitting with limit -1 keeps a trailing empty element, so "a=1\n" gives ["a=1", ""]
            // and the loop writes "a=1\n\n"; the strip after the loop removes the extra newline.
            String[] lines = source.split("\n", -1);
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                String trimmed = line.trim();
                String keyName = null;
                // Blank lines, lines starting with // or #, and lines whose = is missing or at
                // position 0 have no key and are copied unchanged.
                if (!trimmed.isEmpty() && !trimmed.startsWith("//") && !trimmed.startsWith("#")) {
                    int eq = trimmed.indexOf('=');
                    if (eq > 0) keyName = trimmed.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                }
                if (keyName != null && lower.containsKey(keyName)) {
                    String newVal = (String) lower.get(keyName);
                    if (newVal != null) {
                        // Remove from pending list and write updated line.
                        if (remaining.remove(keyName)) {
                            // Backslashes are doubled before newlines become backslash-n, so the
                            // backslash added for a newline is not doubled again; carriage returns
                            // are removed.
                            String esc = newVal.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "");
                            out.append(keyName).append('=').append(esc).append('\n');
                        }
                    }
                    // else: newVal == null → drop the line (treat null as delete).
                    continue;
                }
                out.append(line);
                out.append('\n');
            }
            // Strip the trailing newline we added.
            if (out.length() > 0 && source.endsWith("\n")) {
                out.setLength(out.length() - 1);
            }
        }
        // Append any keys not present in source as new lines.
        Iterator it2 = remaining.iterator();
        while (it2.hasNext()) {
            String key = (String) it2.next();
            // Keeps every appended key on a line of its own.
            if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') out.append('\n');
            out.append(key).append('=');
            String v = (String) lower.get(key);
            String esc = v == null ? "" : v.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "");
            out.append(esc).append('\n');
        }
        return out.toString();
    }
}
