/*
 * Keeps a process-wide table of LazyTexture entries, indexed by integer id and guarded by one
 * lock, and hands those ids to callers that later fetch, swap or release them. Loading resolves a
 * path, retrying with an "assets/" prefix, and stores a 32x32 placeholder when neither handle
 * passes its check. Paths containing "/icons/" first go through a pixel classification: dark art
 * is copied through copyForTexture and queued in pendingIcons, pale art is pinned, and ordinary
 * art is loaded the usual way. Queued icons can later be repainted in place or given white twins,
 * which resolveMapped prefers, and resolveId swaps some icon ids for substitutes depending on the
 * current game year.
 */
package app.draw;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import app.editor.ScenarioFileResolver;
import app.editor.UiDraw;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.GdxRuntimeException;

import com.badlogic.gdx.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import ru.nortarex.david.cgs.game.GameState;
import com.badlogic.gdx.files.FileHandle;

public final class ImageManager {
	/**
	 * Slot table where an id is an index; a released slot holds null and its index goes to
	 * freeSlots, so the ids of other entries never shift.
	 */
	public static final ArrayList entries = new ArrayList();
	/**
	 * Indices freed by release; only addImage reuses them, while store always appends.
	 */
	public static final ArrayList freeSlots = new ArrayList();
	/**
	 * Guards entries, freeSlots, pendingIcons, pathsById and whiteTwins; the two id sets are
	 * synchronized on their own.
	 */
	public static final Object lock = new Object();
	/**
	 * PendingImage records of dark icons, reread from their files by repaintInkIcons and
	 * buildWhiteTwins.
	 */
	public static final ArrayList pendingIcons = new ArrayList();
	public static final Set<Integer> pinnedIds = Collections.synchronizedSet(new HashSet<Integer>());
	/**
	 * Ids of icons that loadIconArt classified as dark.
	 */
	public static final Set<Integer> iconIds = Collections.synchronizedSet(new HashSet<Integer>());
	// Resource path of an icon image by id.
	public static final HashMap pathsById = new HashMap();
	public static final HashMap handleMap = new HashMap();
	public static final int[] emptyInts = new int[0];
	/**
	 * Maps an original id to the id of the white-tinted copy made by buildWhiteTwins.
	 */
	public static final HashMap whiteTwins = new HashMap();

	/**
	 * Reuses the most recently freed slot when there is one, otherwise appends; the kind is always
	 * 2.
	 */
	public static final int addImage(Texture texture)
	{
		LazyTexture entry = new LazyTexture(2, texture);
		synchronized (lock) {
			if (freeSlots.isEmpty()) {
				entries.add(entry);
				return entries.size() - 1;
			}
			int idx = ((Integer) freeSlots.remove(freeSlots.size() - 1)).intValue();
			entries.set(idx, entry);
			return idx;
		}
	}

	/**
	 * Always appends and never reuses a freed slot, unlike addImage.
	 */
	public static final int appendImage(Texture texture) {
		return store(new LazyTexture(2, texture));
	}

	/**
	 * Works on a snapshot so the lock is not held while files are read and pixels copied; slots
	 * that already have a twin are skipped, so a second call adds nothing for them.
	 */
	public static void buildWhiteTwins() {
		ArrayList snapshot;
		int i;
		synchronized (lock) {
			snapshot = new ArrayList(pendingIcons);
		}
		for (i = 0; i < snapshot.size(); i++) {
			final PendingImage p = (PendingImage) snapshot.get(i);
			synchronized (lock) {
				if (whiteTwins.containsKey(Integer.valueOf(p.slot)))
					continue;
			}
			Pixmap source = null;
			try {
				FileHandle h = ScenarioFileResolver.resolveFile(p.path);
				// Tries again with an "assets/" prefix, then skips this icon if that check also
				// fails.
				if (!h.exists()) h = ScenarioFileResolver.resolveFile("assets/" + p.path);
				if (!h.exists()) continue;
				source = new Pixmap(h);
				Pixmap white = tint(source, Color.WHITE);
				LazyTexture twin;
				int twinId;
				// The white copy is disposed once it has been passed to the texture constructor,
				// even if storing throws.
				try { twin = new LazyTexture(p.kind, new Texture(white)); twinId = store(twin); } finally { white.dispose(); }
				pinImage(twinId);
				// twin.ensureLoaded runs before its texture field is read and handed to the
				// original entry.
				synchronized (lock) {
					whiteTwins.put(Integer.valueOf(p.slot), Integer.valueOf(twinId));
					LazyTexture original = null;
					if (p.slot >= 0 && p.slot < entries.size()) original = (LazyTexture) entries.get(p.slot);
					if (original != null) {
						twin.ensureLoaded();
						original.alternateTexture = twin.texture;
					}
				}
			} catch (Exception e) {
				Gdx.app.error("ImageManager", "failed to build the white twin of " + p.path, e);
			} finally {
				if (source != null) source.dispose();
			}
		}
	}

	// 1: every visible pixel is dark; 2: almost every opaque pixel is pale; 0: otherwise.
	public static int classifyIcon(Pixmap pixmap) {
		// The low byte of each value is taken as alpha and the top three bytes as red, green and
		// blue; pixels with alpha under 24 are ignored, and only pixels with alpha 200 or more
		// count toward the pale test.
		final Pixmap native_ = pixmap;
		final int width = native_.getWidth();
		final int height = native_.getHeight();
		boolean grayish = true;
		boolean paleish = true;
		int corePixels = 0;
		int paleCore = 0;
		int pixels = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int argb = native_.getPixel(x, y);
				int a = argb & 0xFF;
				if (a < 24) continue;
				int r = argb >>> 24 & 0xFF;
				int g = argb >>> 16 & 0xFF;
				int b = argb >>> 8 & 0xFF;
				int lo = Math.min(r, Math.min(g, b));
				int hi = Math.max(r, Math.max(g, b));
				pixels++;
				if (hi > 96) grayish = false;
				if (a >= 200) {
					corePixels++;
					// Example: an opaque pixel (200, 205, 190) has lo 190 and hi 205, a spread of
					// 15, so it counts as pale; an opaque pixel whose hi is 96 or less rules out
					// class 2.
					if (lo >= 170 && hi - lo <= 40) {
						paleCore++;
					} else if (hi <= 96) {
						paleish = false;
					}
				}
				// Returns early once neither class can still apply.
				if (!grayish && !paleish) return 0;
			}
		}
		// An image with no pixel at alpha 24 or more gives 0, because pixels stays zero.
		if (grayish && pixels > 0) return 1;
		// Example: with 50 core pixels, 49 must be pale, since 49 >= 49.0.
		if (paleish && corePixels > 0 && (float) paleCore >= (float) corePixels * 0.98f) return 2;
		return 0;
	}

	/**
	 * Disposes every live entry before emptying the tables, so ids handed out earlier refer to
	 * nothing afterwards.
	 */
	public static void clear() {
		synchronized (lock) {
			for (int i = 0; i < entries.size(); i++) {
				LazyTexture lt = (LazyTexture) entries.get(i);
				if (lt != null) lt.release();
			}
			entries.clear();
			freeSlots.clear();
			pendingIcons.clear();
			iconIds.clear();
			whiteTwins.clear();
			pinnedIds.clear();
		}
	}

	/**
	 * Applies year substitution first; an out-of-range id or a released slot falls back to entry
	 * 0.
	 */
	public static final LazyTexture getImage(int id) {
		int resolved = resolveId(id);
		synchronized (lock) {
			if (resolved < 0 || resolved >= entries.size())
				return (LazyTexture) entries.get(0);
			LazyTexture entry = (LazyTexture) entries.get(resolved);
			if (entry == null)
				return (LazyTexture) entries.get(0);
			return entry;
		}
	}

	public static LazyTexture getResolved(int id) {
		// Unlike getImage, this also prefers the white twin of the substituted id.
		return getImage(resolveMapped(id));
	}

	/**
	 * Returns the stored id for dark or pale art, or null when the art is ordinary or reading
	 * fails, in which case loadImageAs stores it the usual way; pix is disposed on every path.
	 */
	public static Integer loadIconArt(String path, FileHandle raw, int kind) {
		Pixmap.Format fmt = Pixmap.Format.RGBA8888;
		Pixmap pix = null;
		try {
			pix = new Pixmap(raw);
			int kind2 = ImageManager.classifyIcon(pix);
			// Dark art is queued with its path and kind so it can be rebuilt later from the file.
			if (kind2 == 1) {
				Texture t = copyForTexture(pix);
				int id = ImageManager.store(new LazyTexture(kind, t));
				synchronized (lock) {
					pendingIcons.add(new PendingImage(id, path, kind));
				}
				iconIds.add(Integer.valueOf(id));
				Integer n = id;
				return n;
			}
			// Pale art is stored straight from raw and pinned.
			if (kind2 == 2) {
				int id = ImageManager.store(new LazyTexture(kind, new Texture(raw, fmt, false)));
				pinImage(id);
				Integer n = id;
				return n;
			}
			return null;
		} catch (Exception e) {
			Gdx.app.error("ImageManager", "icon-art check failed for " + path, e);
			return null;
		} finally {
			if (pix != null) pix.dispose();
		}
	}

	public static final int loadImage(String path) {
		return loadImageAs(2, path);
	}

	/**
	 * Returns -1 only when a GdxRuntimeException is thrown; an unresolved path still gets an id for the
	 * placeholder.
	 */
	public static final int loadImageAs(int kind, String path) {
		Pixmap.Format fmt = Pixmap.Format.RGBA8888;
		try {
			FileHandle handle = ScenarioFileResolver.resolveFile(path);
			if (!handle.exists()) {
				handle = ScenarioFileResolver.resolveFile("assets/" + path);
			}
			if (!handle.exists()) {
				Gdx.app.error("ImageManager", "FAILED TO LOAD IMAGE: " + path);
				Pixmap placeholder = new Pixmap(32, 32, fmt);
				placeholder.setColor(1f, 0f, 1f, 1f);
				placeholder.fill();
				Texture t = new Texture(placeholder);
				placeholder.dispose();
				return ImageManager.store(new LazyTexture(kind, t));
			}
			// Only paths containing "/icons/" are classified and have their path recorded.
			boolean presume = path != null && path.indexOf("/icons/") >= 0;
			if (presume) {
				Integer spared = loadIconArt(path, handle, kind);
				if (spared != null) {
					recordPath(spared.intValue(), path);
					return spared.intValue();
				}
			}
			int id = ImageManager.store(new LazyTexture(kind, new Texture(handle, fmt, false)));
			if (presume) recordPath(id, path);
			return id;
		} catch (GdxRuntimeException e) {
			Gdx.app.error("ImageManager", "ERROR LOADING IMAGE: " + path, e);
			return -1;
		}
	}

	public static void pinImage(int id) {
		if (id >= 0) pinnedIds.add(Integer.valueOf(id));
	}

	/**
	 * Non-icon files whose handle passes the check are stored as a LazyTexture with only file,
	 * format and kind set, without building a texture here; icons, unresolved paths and a thrown
	 * GdxRuntimeException go through loadImageAs.
	 */
	public static final void preload(String path) {
		try {
			FileHandle h = ScenarioFileResolver.resolveFile(path);
			if (!h.exists()) {
				h = ScenarioFileResolver.resolveFile("assets/".concat(path));
			}
			if (h.exists() && !(path.indexOf("/icons/") >= 0)) {
				LazyTexture lazy = new LazyTexture();
				lazy.source = h;
				lazy.pixelFormat = Pixmap.Format.RGBA8888;
				lazy.size = 2;
				ImageManager.store(lazy);
			} else {
				loadImageAs(2, path);
			}
		} catch (GdxRuntimeException e) {
			loadImageAs(2, path);
		}
	}

	public static void recordPath(int id, String path) {
		if (id < 0) return;
		synchronized (lock) {
			pathsById.put(Integer.valueOf(id), path);
		}
	}

	/**
	 * Without ink tinting the source is wrapped directly; otherwise a tinted copy is built and
	 * disposed after use, and in both cases the caller still owns and disposes source.
	 */
	public static Texture copyForTexture(Pixmap source) {
		if (!UiDraw.isDarkTheme()) {
			return new Texture(source);
		}
		Pixmap dyed = tint(source, UiDraw.inkColor);
		try {
			return new Texture(dyed);
		} finally {
			dyed.dispose();
		}
	}

	/**
	 * Rebuilds each queued icon from its file with the current ink setting and swaps the result
	 * into the same slot, so ids held elsewhere keep working; the old texture is disposed unless
	 * it is the new one, and the new texture is disposed if the slot is gone.
	 */
	public static void repaintInkIcons() {
		ArrayList snapshot;
		int i;
		synchronized (lock) {
			if (pendingIcons.isEmpty()) return;
			snapshot = new ArrayList(pendingIcons);
		}
		for (i = 0; i < snapshot.size(); i++) {
			final PendingImage p = (PendingImage) snapshot.get(i);
			Pixmap source = null;
			try {
				FileHandle h = ScenarioFileResolver.resolveFile(p.path);
				if (!h.exists()) h = ScenarioFileResolver.resolveFile("assets/" + p.path);
				if (!h.exists()) continue;
				source = new Pixmap(h);
				Texture fresh = copyForTexture(source);
				LazyTexture slot = null;
				synchronized (lock) {
					if (p.slot >= 0 && p.slot < entries.size()) slot = (LazyTexture) entries.get(p.slot);
				}
				if (slot != null) {
					slot.ensureLoaded();
					Texture old = slot.texture;
					slot.setTexture(fresh, p.kind, p.kind);
					if (old != null && old != fresh) old.dispose();
				} else {
					fresh.dispose();
				}
			} catch (Exception e) {
				Gdx.app.error("ImageManager", "failed to repaint ink icon " + p.path, e);
			} finally {
				if (source != null) source.dispose();
			}
		}
	}

	/**
	 * Always appends, so the returned id equals the size before the add.
	 */
	public static int store(LazyTexture lt) {
		synchronized (lock) {
			entries.add(lt);
			return entries.size() - 1;
		}
	}

	// Returns a copy of source filled with the given color, keeping source's alpha.
	public static Pixmap tint(Pixmap source, Color color) {
		// Example: Color.WHITE gives r, g and b of 255, so rgb is 0xFFFFFF00, and each output
		// value is that OR the source's low byte, which keeps the source alpha.
		final Pixmap native_ = source;
		final int width = native_.getWidth();
		final int height = native_.getHeight();
		final Pixmap out = new Pixmap(width, height, Pixmap.Format.RGBA8888);
		out.setBlending(Pixmap.Blending.None);
		int r = (int) (color.r * 255f) & 0xFF;
		int g = (int) (color.g * 255f) & 0xFF;
		int b = (int) (color.b * 255f) & 0xFF;
		int rgb = r << 24 | g << 16 | b << 8;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				out.drawPixel(x, y, rgb | (native_.getPixel(x, y) & 0xFF));
			}
		}
		return out;
	}

	/**
	 * The slot is cleared and queued for reuse under the lock, but the entry is disposed outside
	 * it; a failure while disposing is logged, not thrown.
	 */
	public static final void release(int id) {
		LazyTexture lt = null;
		synchronized (lock) {
			if (id >= 0 && id < entries.size()) {
				lt = (LazyTexture) entries.get(id);
				if (lt != null) {
					entries.set(id, null);
					freeSlots.add(Integer.valueOf(id));
					pinnedIds.remove(Integer.valueOf(id));
					iconIds.remove(Integer.valueOf(id));
					whiteTwins.remove(Integer.valueOf(id));
					whiteTwins.values().remove(Integer.valueOf(id));
					for (int i = pendingIcons.size() - 1; i >= 0; i--) {
						if (((PendingImage) pendingIcons.get(i)).slot == id) pendingIcons.remove(i);
					}
				}
			}
		}
		if (lt != null) {
			try {
				lt.release();
			} catch (Exception e) {
				Gdx.app.error("ImageManager", "Error disposing temp image", e);
			}
		}
	}

	// Before certain game years some icons are shown with older substitutes.
	public static int resolveId(int id) {
		// -1 passes through unchanged, and any exception while reading the game state leaves the
		// id as given. Example: in year 1800, sword_icon becomes deco_swords_icon; in year 1400,
		// sniper_icon becomes the white twin of deco_castle_icon, or deco_castle_icon itself when
		// there is no twin.
		if (id == -1) return id;
		try {
			GameState.current();
			int gh = GameState.current().currentYear();
			if (gh < 1900) {
				if (id == ImageAssets.singleSwordIcon || id == ImageAssets.tankBadgeIcon) id = ImageAssets.decoSwordsIcon;
				else if (id == ImageAssets.tankFactoryIcon) id = ImageAssets.decoShieldIcon;
			}
			if (gh < 1500) {
				if (id == ImageAssets.weaponsFactoryIcon) id = ImageAssets.workshopIcon;
				else if (id == ImageAssets.infantryIcon) {
					synchronized (lock) {
						Integer ink = (Integer) whiteTwins.get(Integer.valueOf(ImageAssets.decoCastleIcon));
						id = ink != null ? ink.intValue() : ImageAssets.decoCastleIcon;
					}
				}
			}
		} catch (Exception ignored) {}
		return id;
	}

	public static int resolveMapped(int id) {
		// The white-twin lookup uses the id after year substitution.
		int mapped = resolveId(id);
		synchronized (lock) {
			Integer twin = (Integer) whiteTwins.get(Integer.valueOf(mapped));
			if (twin != null) mapped = twin.intValue();
		}
		return mapped;
	}

	/**
	 * Holds the slot, file path and kind of a dark icon so it can be reloaded from its file later.
	 */
	public static final class PendingImage {
		public final int slot;
		public final String path;
		public final int kind;

		public PendingImage(int slot, String path, int kind) {
			this.slot = slot;
			this.path = path;
			this.kind = kind;
		}
	}
}
