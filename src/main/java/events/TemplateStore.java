/*
 * Keeps a small library of event layouts as JSON files in the editor_layouts directory resolved
 * through ScenarioFileResolver. save copies a layout, clears its id, derives a file name from its
 * title and writes it. list reads every .json file back, sanitizes each layout, skips files that
 * fail to parse and sorts the entries by name, ignoring case. delete removes one file by the name
 * that list reports. Every method logs and swallows exceptions, so callers only ever see false, an
 * empty or partial list, or null.
 */
package events;

import app.editor.ScenarioFileResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import com.badlogic.gdx.utils.JsonWriter;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

public final class TemplateStore {

	public static final String DIR = "editor_layouts/";
	private static final String LOG = "EventLayoutTemplates";

	private TemplateStore() {
	}

	/** @return {@code true} если файл существовал и был удалён. */
	public static boolean delete(String fileName) {
		try {
			FileHandle dir = ScenarioFileResolver.getFileHandle(DIR);
			if (!dir.exists()) return false;
			FileHandle f = dir.child(fileName);
			// Returns true only when both calls succeed; every other outcome falls through to
			// false.
			if (f.exists() && f.delete()) {
				return true;
			}
		} catch (Exception e) {
			Gdx.app.error(LOG, "Failed to delete template " + fileName, e);
		}
		return false;
	}

	/** Список шаблонов, отсортированный по названию без учёта регистра. */
	public static List<TemplateEntry> list() {
		ArrayList<TemplateEntry> templates = new ArrayList<>();
		try {
			FileHandle dir = ScenarioFileResolver.getFileHandle(DIR);
			if (!dir.exists()) return templates;
			Json json = new Json();
			for (FileHandle file : dir.list()) {
				if (file.isDirectory()) continue;
				File javaFile = file.file();
				if (!javaFile.getName().toLowerCase(Locale.ROOT).endsWith(".json")) continue;
				// Each file is parsed in its own try block, so one broken file is logged and
				// skipped while the rest are still read.
				try {
					String text = file.readString("UTF-8");
					JsonReader reader = new JsonReader();
					char[] chars = text.toCharArray();
					EventLayout layout = json.readValue(EventLayout.class, null, reader.parse(chars, 0, chars.length));
					if (layout == null) continue;
					layout.sanitize();
					// A missing or empty name is replaced by the value of file.r() before the
					// entry is kept.
					if (layout.name == null || layout.name.isEmpty()) {
						layout.name = file.nameWithoutExtension();
					}
					templates.add(new TemplateEntry(layout, javaFile.getName()));
				} catch (Exception e) {
					Gdx.app.error(LOG, "Skipping unreadable template " + javaFile.getName(), e);
				}
			}
		} catch (Exception e) {
			Gdx.app.error(LOG, "Failed to list templates", e);
		}

		Collections.sort(templates, new Comparator<TemplateEntry>() {
			@Override
			public int compare(TemplateEntry a, TemplateEntry b) {
				return a.layout.name.compareToIgnoreCase(b.layout.name);
			}
		});
		return templates;
	}

	/**
	 * Lower-cases the trimmed name and keeps only a-z and 0-9, folding each run of other
	 * characters into one underscore. Leading separators are dropped because out is still empty,
	 * and trailing underscores are cut off. The result is capped at 48 characters. For example, "
	 * My Event #1 " becomes "my_event_1". An empty result falls back to layout_ plus the current
	 * time in milliseconds.
	 */
	private static String safeName(String name) {
		StringBuilder out = new StringBuilder();
		String s = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
		for (int i = 0; i < s.length() && out.length() < 48; i++) {
			char c = s.charAt(i);
			if (c >= 'a' && c <= 'z') out.append(c);
			else if (c >= '0' && c <= '9') out.append(c);
			else if (out.length() > 0 && out.charAt(out.length() - 1) != '_') out.append('_');
		}
		while (out.length() > 0 && out.charAt(out.length() - 1) == '_') out.setLength(out.length() - 1);
		if (out.length() == 0) out.append("layout_").append(System.currentTimeMillis());
		return out.toString();
	}

	/**
	 * Сохранить макет в библиотеку. Макет копируется, id копии сбрасывается.
	 *
	 * @return имя файла или {@code null}, если макета нет или произошла ошибка.
	 */
	public static String save(EventLayout layout, String name) {
		if (layout == null) return null;
		try {
			EventLayout copy = layout.copy();
			// A null or blank name keeps the layout's own title; otherwise the trimmed name is
			// used.
			copy.name = (name == null || name.trim().isEmpty()) ? layout.name : name.trim();
			copy.id = "";
			copy.sanitize();

			FileHandle dir = ScenarioFileResolver.getFileHandle(DIR);
			dir.mkdirs();
			String base = safeName(copy.name);
			FileHandle file = dir.child(base + ".json");
			// Collisions are avoided by trying base.json, then base_2.json, base_3.json and so on;
			// the loop stops at suffix 500, so base_499.json is the last name tried.
			int suffix = 2;
			while (file.exists() && suffix < 500) {
				file = dir.child(base + "_" + suffix + ".json");
				suffix++;
			}

			JsonWriter.OutputType outputType = JsonWriter.OutputType.json;
			Json json = new Json(outputType);
			json.setUsePrototypes(false);
			file.writeString(json.toJson(copy), false, "UTF-8");
			Gdx.app.log(LOG, "Saved template " + file.path());
			// Returns the plain file name, the same form that list() stores in
			// TemplateEntry.fileName and that delete() takes.
			return file.file().getName();
		} catch (Exception e) {
			Gdx.app.error(LOG, "Failed to save template", e);
			return null;
		}
	}

	/** Один файл шаблона в библиотеке. */
	public static final class TemplateEntry {
		public final EventLayout layout;
		/** Имя файла в {@link TemplateStore#DIR}. */
		public final String fileName;

		public TemplateEntry(EventLayout layout, String fileName) {
			this.layout = layout;
			this.fileName = fileName;
		}
	}
}
