/*
 * Loads event images into textures once and keeps them in a static cache keyed by root directory
 * and file name. A second set remembers keys that failed, so missing or broken files are not
 * retried. evict drops one key from both, letting the next loadImage try again, and clear disposes
 * every cached texture and empties both.
 */
package events;

import app.core.Budget;
import app.editor.ScenarioFileResolver;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.files.FileHandle;
import app.render2.TextureLoader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public final class EventImageCache {
	public static final HashMap cache = new HashMap();
	public static final HashSet<String> failedKeys = new HashSet<String>();

	public static void clear() {
		for (Iterator it = cache.values().iterator(); it.hasNext();) {
			Texture t = (Texture)it.next();
			try {
				t.dispose();
			} catch (Exception ignore) {
			}
		}
		cache.clear();
		failedKeys.clear();
	}

	public static Texture loadImage(String rootDir, String fileName) {
		if (fileName == null || fileName.trim().isEmpty()) return null;
		// A null root becomes empty, so root "scen" with "a.png" gives key "scen::a.png"; the key
		// keeps the untrimmed name while resolveImagePath trims it.
		String key = (rootDir == null ? "" : rootDir) + "::" + fileName;
		Texture cached = (Texture)cache.get(key);
		if (cached != null) return cached;
		if (failedKeys.contains(key)) return null;

		try {
			FileHandle file = resolveImagePath(rootDir, fileName);
			if (file == null || !file.exists()) {
				failedKeys.add(key);
				return null;
			}
			// The pixmap is capped at 1024 or the device's maximum texture size, whichever is
			// smaller, and is disposed once the texture has been built from it.
			Pixmap pixmap = TextureLoader.loadPixmapCapped(file, Math.min(1024, TextureLoader.getMaxTextureSize()));
			Texture texture = new Texture(pixmap);
			pixmap.dispose();
			texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			cache.put(key, texture);
			return texture;
		} catch (Exception e) {
			Budget.platformConfig.error("EventImages", "Cannot load event image " + fileName, e);
			failedKeys.add(key);
			return null;
		}
	}

	public static void evict(String rootDir, String fileName) {
		String key = (rootDir == null ? "" : rootDir) + "::" + fileName;
		Texture old = (Texture)cache.remove(key);
		if (old != null) old.dispose();
		failedKeys.remove(key);
	}

	public static FileHandle resolveImagePath(String rootDir, String fileName) {
		if (fileName == null || fileName.trim().isEmpty()) return null;
		String ref = fileName.trim();
		// "library:" is eight characters, so "library:storm" maps to images/events/storm.png in
		// the bundled files; other names resolve under the root, which gets a trailing slash when
		// missing.
		if (ref.startsWith("library:")) {
			return Budget.fileHandler.c("images/events/" + ref.substring(8) + ".png");
		}
		String root = rootDir == null ? "" : rootDir;
		if (!root.isEmpty() && !root.endsWith("/")) root = root + "/";
		return ScenarioFileResolver.resolveFile(root + ref);
	}

    /** The same as clear (the editor hub's name). */
    public static void disposeAll() {
        clear();
    }
}
