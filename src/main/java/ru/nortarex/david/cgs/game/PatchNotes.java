/*
 * Finds and parses localized text files that are searched through ScenarioFileResolver, first
 * under the given path and then under "assets/". loadPatchNotes reads one patch-notes file, splits
 * it into lines and tags each line with a kind. The parsed list is kept in static fields until
 * LanguageManager.bundleVersion changes. findChangelog only locates a changelog file and leaves
 * reading it to the caller.
 */
package ru.nortarex.david.cgs.game;

import app.editor.ScenarioFileResolver;
import com.badlogic.gdx.files.FileHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class PatchNotes {
    public static ArrayList<PatchNote> cachedNotes;
    public static int cachedVersion = Integer.MIN_VALUE;
    public static FileHandle cachedFile;
    public static int lastVersion = Integer.MIN_VALUE;

    /**
     * Names are tried from most to least specific: the language's bbcode and txt, then English,
     * then the unsuffixed name. For each name the directory child is tried before the assets path.
     * An exception for one name moves on to the next, and null means nothing was found.
     */
    public static FileHandle findChangelog(final String directory, final String language) {
        // A null language counts as English. Lowercasing with Locale.ROOT keeps file names the
        // same whatever the device locale is.
        final String lang = language == null ? "en" : language.toLowerCase(Locale.ROOT);
        final String[] candidates = {
                "changelog_" + lang + ".bbcode",
                "changelog_" + lang + ".txt",
                "changelog_en.bbcode",
                "changelog_en.txt",
                "changelog.bbcode",
                "changelog.txt"
        };
        for (String name : candidates) {
            try {
                final FileHandle file = ScenarioFileResolver.resolveFile(directory + name);
                if (file.exists()) {
                    return file;
                }
                final FileHandle asset = ScenarioFileResolver.resolveFile("assets/" + directory + name);
                if (asset.exists()) {
                    return asset;
                }
            } catch (Exception ignored) {}
        }
        return null;
    }

    public static List<PatchNote> loadPatchNotes() {
        final int version = LanguageManager.bundleVersion;
        // The cache holds only while the bundle version is unchanged, so a language switch that
        // bumps the version forces a reread.
        if (cachedNotes != null && version == cachedVersion) {
            return cachedNotes;
        }
        final ArrayList<PatchNote> notes = new ArrayList<>();
        String lang = GameSettings.getInstance().language;
        String[] candidates = {
                "patchnotes/0.70_" + (lang == null ? "en" : lang.toLowerCase(Locale.ROOT)) + ".txt",
                "patchnotes/0.70_en.txt",
                "patchnotes/0.70.txt"
        };
        FileHandle file = null;
        for (String path : candidates) {
            try {
                FileHandle hDest = ScenarioFileResolver.resolveFile(path);
                // The plain path is tried first and the assets-prefixed path second.
                if (!hDest.exists()) hDest = ScenarioFileResolver.resolveFile("assets/" + path);
                if (hDest.exists()) { file = hDest; break; }
            } catch (Exception ignored) {}
        }
        if (file != null) {
            String text;
            try {
                text = file.readString("UTF-8");
            } catch (Exception readError) {
                // A failed read still caches the empty list, so the file is not read again until
                // the version changes.
                AppContext.platformConfig.error("PatchNotes", "could not read " + file, readError);
                cachedNotes = notes;
                cachedVersion = version;
                return notes;
            }
            // Splitting on an optional carriage return accepts both LF and CRLF files.
            for (final String raw : text.split("\\r?\\n")) {
                final String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // '@' gives kind 0, '*' gives kind 1, and '-' or no prefix gives kind 2. For
                // example, "* Fixed map" becomes kind 1 with the text "Fixed map".
                if (line.startsWith("@")) {
                    notes.add(new PatchNote(0, line.substring(1).trim()));
                } else if (line.startsWith("*")) {
                    notes.add(new PatchNote(1, line.substring(1).trim()));
                } else if (line.startsWith("-")) {
                    notes.add(new PatchNote(2, line.substring(1).trim()));
                } else {
                    notes.add(new PatchNote(2, line));
                }
            }
        }
        // When no file is found, the empty list is cached as well.
        cachedNotes = notes;
        cachedVersion = version;
        return notes;
    }

    public static final class PatchNote {
        public final int kind;
        public final String text;

        public PatchNote(final int kind, final String text) {
            this.kind = kind;
            this.text = text;
        }
    }
}
