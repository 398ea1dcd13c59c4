/*
 * Shows a full-screen editor that lists built-in and custom menu backgrounds, lets each one be
 * switched on or off, and previews the selected one. reloadList builds the items, builtins first
 * and then image files from the backgrounds folder. layout derives every rectangle from the screen
 * size, and render draws the list, preview pane and buttons from those fields each frame. The
 * static helpers take the screen as an argument and change its items together with the
 * disabled-name sets in GameSettings, refreshing BackgroundManager after each change. Changes
 * reach storage through saveSwitches, which hide and pause call; hide and dispose also free every
 * texture this screen loaded.
 */
package app.editor;

import app.core.AppSupport;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;

import app.game.SoundManager;
import app.util.MathUtil;
import app.core.Budget;
import app.core.Align;
import app.core.GlState;
import app.draw.BackgroundManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor2.ConfirmDialog;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import app.util.ButtonLayout;
import com.badlogic.gdx.ScreenAdapter;
import app.util.ParcelZipUtil;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;
import ui.settings.WidgetUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public final class BackgroundEditorScreen extends ScreenAdapter {

	// ==================== Constants ====================
	public static final Color BACKGROUND_COLOR = new Color(0.04f, 0.04f, 0.1f, 1f);
	/**
	 * Upper bound on custom thumbnails held in textureCache. Once it is reached, uncached files
	 * draw as an empty box instead of loading, and nothing is evicted until disposeAll clears the
	 * cache.
	 */
	private static final int THUMBNAIL_CACHE_MAX = 24;

	/**
	 * Button and summary rectangles in screen pixels, with y growing downward, all computed by
	 * layout. They are only valid for the current screen size after layout has run.
	 */
	public int addButtonX, addButtonY, addButtonWidth, addButtonHeight, deleteButtonX, deleteButtonY,
	deleteButtonWidth, deleteButtonHeight, allOnButtonX, allOnButtonY,
	allOnButtonWidth, allOnButtonHeight, allOffButtonX, allOffButtonY,
	allOffButtonWidth, allOffButtonHeight, orderButtonX, orderButtonY,
	orderButtonWidth, orderButtonHeight, backButtonX, backButtonY,
	backButtonWidth, backButtonHeight, summaryX, summaryY, summaryWidth;
	/**
	 * Per-button hover and press flags. render reads them to pick each button's color and the
	 * pressed value 2 (else 0) passed to drawButton and labelCenter.
	 */
	public boolean addHovered, addPressed, deleteHovered, deletePressed,
	allOnHovered, allOnPressed, allOffHovered, allOffPressed,
	orderHovered, orderPressed, backHovered, backPressed;
	/**
	 * While true, render leaves scrollOffset alone instead of applying scrollVelocity.
	 */
	public boolean isDragging = false;
	public int dragStartIndex = 0;
	public float dragStartY = 0;
	/**
	 * Row indices, with -1 meaning none. render uses hoveredIndex for the hover color, and only
	 * when that row is not also selected.
	 */
	public int hoveredIndex = -1;
	public int focusedIndex = -1;
	public int touchedIndex = -1;

	/**
	 * Built by updateProjection, and rebuilt on every resize.
	 */
	public Matrix4 projectionMatrix;

	public final GameContext game;
	public final SpriteBatch batch;

	// ==================== Data ====================
	public static final class BackgroundItem {
		/**
		 * True for entries taken from BackgroundManager.BUILTIN_NAMES, which carry a name and a
		 * null file. Custom entries carry a file and a null name.
		 */
		public final boolean isBuiltin;
		public final String name;                 // not null for builtins
		public final FileHandle file;               // not null for files
		/**
		 * Mirrors whether the entry's name is absent from the matching disabled set in
		 * GameSettings. toggleItem and setAllEnabled change both together.
		 */
		public boolean enabled;

		public BackgroundItem(boolean isBuiltin, String name, FileHandle file, boolean enabled) {
			this.isBuiltin = isBuiltin;
			this.name = name;
			this.file = file;
			this.enabled = enabled;
		}

		/**
		 * True only for a builtin whose name BackgroundManager reports as the world map. Such rows
		 * get a globe icon and the atlas title, and are left out of the builtin numbering.
		 */
		public final boolean isAvailable() {
			return isBuiltin && BackgroundManager.isWorldMap(name);
		}
	}

	/**
	 * Custom image files found by reloadList, sorted by name. items holds all builtins first and
	 * then one entry per file in this order, so any index past the builtin count is a custom file.
	 */
	public final ArrayList customFiles = new ArrayList<>(); // List<FileHandle>
	public final ArrayList items = new ArrayList<>();       // List<BackgroundItem> all backgrounds combined
	/** The list under the name the image import callback walks it by. */
	public final ArrayList entries = items;

	// list thumbnails of custom files, cached by path
	public final HashMap textureCache = new HashMap<>();
	/**
	 * Paths whose image failed to decode. Thumbnail loading skips them and their rows show the
	 * broken status line; markBroken adds each path once.
	 */
	public final ArrayList brokenPaths = new ArrayList<>();

	// Preview of the selected custom file
	public Texture previewTexture;
	/**
	 * Path of the file behind previewTexture, or null when no custom preview is loaded.
	 * loadPreview compares against it to avoid decoding the same file again.
	 */
	public String previewPath;

	// UI positions
	public int panelX, panelY, panelWidth, panelHeight;
	public int listX, listY, listWidth, listHeight;
	public int itemHeight, itemGap;
	/**
	 * Row whose toggle area is being pressed. render highlights that row's toggle column.
	 */
	public int pressedIndex = -1;

	/**
	 * Index into items, or -1 when nothing is selected. reloadList clamps it into range and
	 * moveSelection keeps it there.
	 */
	public int selectedIndex = -1;

	public int previewX, previewY, previewWidth, previewHeight;

	// Scissor-clipped, scrollable list
	public float scrollOffset = 0f;
	/**
	 * Largest allowed scrollOffset: content height minus list height, or 0 when all rows fit.
	 */
	public float maxScrollOffset = 0f;
	/**
	 * Inertial scroll speed passed to MathUtil.scrollStep by render. It decays each frame, and
	 * once its magnitude is 0.1 or less render stops applying it.
	 */
	public float scrollVelocity = 0f;

	public final ConfirmDialog confirmDialog = new ConfirmDialog();
	/** The game under the name the input handler reaches it by (back, file chooser). */
	public final GameContext projection;
	/** Press state of the input handler: the row and the toggle row pressed, and the scroll at the press. */
	public int downItemIndex = -1, downListIndex = -1;
	public float dragStartOffset;

	// The names the input handler calls the helpers below by.
	public static boolean containsPoint(int x, int y, int rectX, int rectY, int width, int height) {
		return isInside(x, y, rectX, rectY, width, height);
	}

	public static int indexAtPoint(BackgroundEditorScreen screen, int x, int y) {
		return toggleIndexAt(screen, x, y);
	}

	public static void selectItem(BackgroundEditorScreen screen, int delta) {
		moveSelection(screen, delta);
	}

	public final int itemAt(int y) {
		return indexAtY(y);
	}

	/**
	 * UiDraw's screen size is set first because layout reads it. reloadList runs before layout so
	 * that maxScrollOffset is computed from the real item count.
	 */
	public BackgroundEditorScreen(GameContext game) {
		UiDraw.screenWidth = AppSupport.graphics.getWidth();
		UiDraw.screenHeight = AppSupport.graphics.getHeight();
		this.game = game;
		this.projection = game;
		this.batch = game.batch;
		updateProjection();
		reloadList();
		layout();
	}

	/**
	 * Edges count as inside, so a rectangle at x 10 with width 20 accepts x from 10 through 30
	 * inclusive.
	 */
	public static boolean isInside(int x, int y, int rectX, int rectY, int width, int height) {
		return x >= rectX && x <= rectX + width && y >= rectY && y <= rectY + height;
	}

	/** Index of the row whose on/off toggle area contains the point, or -1. */
	public static int toggleIndexAt(BackgroundEditorScreen screen, int x, int y) {
		int toggleLeft = screen.listInnerRight();
		int index = -1;
		// Only the strip from listInnerRight to the list's right edge counts, the same strip
		// render highlights for pressedIndex. A point inside that strip but below the last row
		// still gets -1 from indexAtY.
		if (x >= toggleLeft && x <= screen.listX + screen.listWidth) {
			int top = screen.listY;
			if (y >= top && y <= top + screen.listHeight) {
				index = screen.indexAtY(y);
			}
		}
		return index;
	}

	/**
	 * Switches every item at once. Enabling removes all current item names from both disabled
	 * sets, and disabling adds them, so names in the sets that match no listed item are kept
	 * either way.
	 */
	public static void setAllEnabled(BackgroundEditorScreen screen, boolean enabled) {
		GameSettings settings = GameSettings.getInstance();
		ArrayList<String> builtinNames = new ArrayList<>();
		ArrayList<String> fileNames = new ArrayList<>();
		for (BackgroundItem item : (ArrayList<BackgroundItem>) screen.items) {
			if (item.isBuiltin) {
				builtinNames.add(item.name);
			} else {
				fileNames.add(item.file.file().getName());
			}
			item.enabled = enabled;
		}
		LinkedHashSet disabledBuiltins = settings.getDisabledBuiltins();
		LinkedHashSet disabledFiles = settings.getDisabledFiles();
		if (enabled) {
			disabledBuiltins.removeAll(builtinNames);
		} else {
			disabledBuiltins.addAll(builtinNames);
		}
		if (enabled) {
			disabledFiles.removeAll(fileNames);
		} else {
			disabledFiles.addAll(fileNames);
		}
		// The builtin set is stored as comma-joined text, for example {a, b} becomes "a,b". The
		// file set goes through setDisabledFiles instead.
		StringBuilder builder = new StringBuilder();
		Iterator iterator = disabledBuiltins.iterator();
		while (iterator.hasNext()) {
			builder.append((CharSequence) iterator.next());
			if (iterator.hasNext()) {
				builder.append(",");
			}
		}
		settings.menuBackgroundDisabledBuiltins = builder.toString();
		settings.setDisabledFiles(disabledFiles);
		// BackgroundManager is refreshed once, only after both sets hold their new contents.
		BackgroundManager.getInstance().reload();
		// Turning everything on while menuBackgroundMode is 2 resets the mode to 0; turning
		// everything off leaves the mode alone.
		if (enabled && settings.menuBackgroundMode == 2) {
			settings.setMenuBackgroundMode(0);
		}
		SoundManager.getInstance().play(SoundManager.Sound.BUTTON_CLICK);
	}

	/**
	 * Flips one row: a row that was on has its name added to the matching disabled set, and a row
	 * that was off has it removed. Indices outside items are ignored. The settings and
	 * BackgroundManager are refreshed only when the set actually changed, while the row's enabled
	 * flag flips in every case.
	 */
	public static void toggleItem(BackgroundEditorScreen screen, int index) {
		if (index >= 0) {
			ArrayList items = screen.items;
			if (index < items.size()) {
				GameSettings settings = GameSettings.getInstance();
				BackgroundItem item = (BackgroundItem) items.get(index);
				boolean wasEnabled = item.enabled;
				if (item.isBuiltin) {
					String name = item.name;
					if (name != null) {
						LinkedHashSet disabled = settings.getDisabledBuiltins();
						// add and remove report whether the set changed. For example, adding a
						// name that is already disabled returns false, and the text rewrite and
						// refresh are skipped.
						if (!wasEnabled ? disabled.remove(name) : disabled.add(name)) {
							StringBuilder builder = new StringBuilder();
							Iterator iterator = disabled.iterator();
							while (iterator.hasNext()) {
								builder.append((CharSequence) iterator.next());
								if (iterator.hasNext()) {
									builder.append(",");
								}
							}
							settings.menuBackgroundDisabledBuiltins = builder.toString();
							BackgroundManager.getInstance().reload();
						}
					}
				} else {
					String name = item.file.file().getName();
					if (name != null) {
						LinkedHashSet disabled = settings.getDisabledFiles();
						if (!wasEnabled ? disabled.remove(name) : disabled.add(name)) {
							settings.setDisabledFiles(disabled);
							BackgroundManager.getInstance().reload();
						}
					}
				}
				item.enabled = !wasEnabled;
				// Same mode reset as setAllEnabled, applied only when this row was just turned on.
				if (!wasEnabled && settings.menuBackgroundMode == 2) {
					settings.setMenuBackgroundMode(0);
				}
				SoundManager.getInstance().play(SoundManager.Sound.BUTTON_CLICK);
			}
		}
	}

	/**
	 * Steps the selection by delta via MathUtil.clampStep, with last and 0 passed as bounds,
	 * starting from row 0 when nothing is selected. It then loads the new preview and scrolls just
	 * enough to show the whole row.
	 */
	public static void moveSelection(BackgroundEditorScreen screen, int delta) {
		ArrayList items = screen.items;
		if (!items.isEmpty()) {
			int last = items.size() - 1;
			int current = screen.selectedIndex;
			screen.selectedIndex = MathUtil.clampStep(current < 0 ? 0 : current, delta, last, 0);
			screen.loadPreview();
			// keep the selected row inside the visible part of the list
			int rowTop = (screen.itemGap + screen.itemHeight) * screen.selectedIndex;
			// With rows 64 high and 8 apart (pitch 72), row 5 has rowTop 360. At scrollOffset 400
			// the list scrolls up to 360. At scrollOffset 0 with listHeight 300, the row bottom
			// 424 exceeds 300, so the list scrolls to 124.
			if (rowTop < screen.scrollOffset) {
				screen.scrollOffset = rowTop;
			} else {
				int rowBottom = rowTop + screen.itemHeight;
				if (rowBottom > screen.scrollOffset + screen.listHeight) {
					screen.scrollOffset = rowBottom - screen.listHeight;
				}
			}
			// The final clamp keeps the offset between 0 and maxScrollOffset, even when the list
			// is shorter than the row it tried to reveal.
			screen.scrollOffset = Math.max(0.0f, Math.min(screen.maxScrollOffset, screen.scrollOffset));
			SoundManager.getInstance().play(SoundManager.Sound.BUTTON_CLICK);
		}
	}

	/**
	 * Writes GameSettings to storage. A failure is logged rather than thrown, so hide and pause
	 * still complete. The toggle helpers change settings only in memory, so the switches persist
	 * only once this runs.
	 */
	public static void saveSwitches() {
		try {
			GameSettings.getInstance().save();
		} catch (Exception e) {
			com.badlogic.gdx.backends.android.b_2 application = AppSupport.application;
			MathUtil.logError(e, new StringBuilder("Could not save the background switches: "), application, "BackgroundEditor");
		}
	}

	// ==================== Layout ====================
	public final void layout() {
		// Lays the screen out top to bottom: summary line, all-on and all-off row, scrollable
		// list, then the add and back row. The preview pane sits right of the list, with the order
		// and delete buttons near its bottom. It must run again after a resize or after the item
		// count changes, because maxScrollOffset depends on items.size().
		int sw = UiDraw.screenWidth;
		int sh = UiDraw.screenHeight;
		panelWidth = MathUtil.insetSize(40, sw, UiDraw.dp(1000));
		panelHeight = Math.min(sh - UiDraw.dp(100), UiDraw.dp(700));
		panelX = (sw - panelWidth) / 2;
		panelY = (sh - panelHeight) / 2;

		itemHeight = UiDraw.dp(64);
		itemGap = UiDraw.dp(8);
		listX = panelX + UiDraw.dp(20);
		// The list takes 42% of the panel width. For example, a 1000-pixel panel gives a 420-pixel
		// list, and each all-on or all-off button gets half of that minus actionGap.
		listWidth = (int) (panelWidth * 0.42f);
		BitmapFont fx = UiDraw.font;
		// Falls back to dp(16) when UiDraw.font is null, so the rows can still be placed.
		int fontH = (int) Math.ceil(fx != null ? fx.getLineHeight() : UiDraw.dp(16));
		int actionH = MathUtil.paddedHeight(12, fontH, UiDraw.dp(30));
		int actionGap = UiDraw.dp(10);
		int actionW = (listWidth - actionGap) / 2;

		// Summary header
		summaryX = listX;
		summaryY = panelY + UiDraw.dp(14);
		summaryWidth = panelWidth - UiDraw.dp(40);

		// All-on/All-off row below summary
		int rowY = summaryY + fontH + UiDraw.dp(8);
		allOnButtonX = listX;
		allOnButtonY = rowY;
		allOnButtonWidth = actionW;
		allOnButtonHeight = actionH;
		allOffButtonX = allOnButtonX + actionW + actionGap;
		allOffButtonY = rowY;
		allOffButtonWidth = actionW;
		allOffButtonHeight = actionH;
		listY = rowY + actionH + UiDraw.dp(10);

		// visibleH is what remains of the panel below listY; both the list and the preview heights
		// are derived from it.
		int visibleH = panelHeight - (listY - panelY);
		listHeight = MathUtil.clampHeight(80, visibleH, UiDraw.dp(120));
		// For example, 10 rows at a 72 pitch give 720, and against a 500-pixel list the maximum is
		// 220; the last row's trailing gap is included. The existing offset is then clamped in
		// case the new range is smaller.
		maxScrollOffset = Math.max(0, items.size() * (itemHeight + itemGap) - listHeight);
		scrollOffset = Math.max(0, Math.min(scrollOffset, maxScrollOffset));

		// Bottom row
		int bottomButtonHeight = UiDraw.dp(45);
		int actionButtonY = listY + listHeight + UiDraw.dp(15);
		int halfWidth = MathUtil.splitWidth(10, listWidth, 2);
		addButtonX = listX;
		addButtonY = actionButtonY;
		addButtonWidth = halfWidth;
		addButtonHeight = bottomButtonHeight;
		backButtonX = addButtonX + halfWidth + UiDraw.dp(10);
		backButtonY = actionButtonY;
		backButtonWidth = halfWidth;
		backButtonHeight = bottomButtonHeight;

		// Preview pane right of the list
		previewX = listX + listWidth + UiDraw.dp(30);
		// The preview spans from 30 dp right of the list to 20 dp inside the panel's right edge.
		previewWidth = panelX + panelWidth - UiDraw.dp(20) - previewX;
		previewY = listY;
		previewHeight = MathUtil.clampHeight(20, visibleH, UiDraw.dp(200));

		int actionBtnH = UiDraw.dp(45);
		int innerW = previewWidth - UiDraw.dp(40);
		// Delete sits 15 dp above the preview box's bottom, and order sits one button height plus
		// 10 dp above delete. render draws order always and delete only for a custom selection.
		int actionTopY = previewY + previewHeight - actionBtnH - UiDraw.dp(15);
		orderButtonHeight = actionBtnH;
		orderButtonY = actionTopY - actionBtnH - UiDraw.dp(10);
		orderButtonX = previewX + UiDraw.dp(20);
		orderButtonWidth = innerW;
		deleteButtonHeight = actionBtnH;
		deleteButtonY = actionTopY;
		deleteButtonX = previewX + UiDraw.dp(20);
		deleteButtonWidth = innerW;
	}

	/**
	 * Clearing previewPath as well makes the next loadPreview decode the file afresh.
	 */
	public final void disposePreview() {
		Texture texture = previewTexture;
		if (texture != null) {
			texture.dispose();
			previewTexture = null;
		}
		previewPath = null;
	}

	/**
	 * Frees the custom preview, releases every background in BackgroundManager's shared
	 * loadedBackgrounds map and clears it, then disposes and clears the thumbnail cache. hide and
	 * dispose run it.
	 */
	public final void disposeAll() {
		disposePreview();
		HashMap<String, LazyTexture> loaded = BackgroundManager.getInstance().loadedBackgrounds;
		for (LazyTexture texture : loaded.values()) {
			if (texture != null) {
				texture.release();
			}
		}
		loaded.clear();
		HashMap cache = textureCache;
		for (Texture texture : (Collection<Texture>) cache.values()) {
			if (texture != null) {
				texture.dispose();
			}
		}
		cache.clear();
	}

	/**
	 * Adds scrollOffset to the distance below listY and divides by the row pitch. With rows 64
	 * high and gaps 8, y = listY + 150 at scroll 0 gives offset 150 and row 2. A point in the gap
	 * after a row maps to that row, and anything past the last row or above the list returns -1.
	 */
	public final int indexAtY(int y) {
		int offset = (int) (y - listY + scrollOffset);
		if (offset < 0) {
			return -1;
		}
		int index = offset / (itemHeight + itemGap);
		if (index >= 0 && index < items.size()) {
			return index;
		}
		return -1;
	}

	/**
	 * True only when the selection is a file entry; render uses it to decide whether to show the
	 * delete button.
	 */
	public final boolean isSelectedCustom() {
		int selected = selectedIndex;
		if (selected >= 0) {
			if (selected < items.size() && !((BackgroundItem) items.get(selectedIndex)).isBuiltin) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps previewTexture in step with the selection. Builtins and an empty or out-of-range
	 * selection drop it, because render previews builtins through BackgroundManager. A custom file
	 * is decoded only when its path differs from previewPath.
	 */
	/** Brings the preview in step with a selection made from outside (an imported image). */
	public final void applySelection() {
		loadPreview();
	}

	public final void loadPreview() {
		int selected = selectedIndex;
		if (selected >= 0) {
			if (selected < items.size()) {
				BackgroundItem item = (BackgroundItem) items.get(selectedIndex);
				if (item.isBuiltin) {
					disposePreview();
					return;
				}
				String loadedPath = previewPath;
				FileHandle file = item.file;
				if (loadedPath != null && loadedPath.equals(file.path())) {
					return;
				}
				disposePreview();
				// OutOfMemoryError is caught too, so an oversized image is marked broken like an
				// unreadable one. When decoding fails, previewPath stays null and render shows the
				// no-preview box.
				try {
					(previewTexture = new Texture(file)).setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
					previewPath = file.path();
				} catch (Exception | OutOfMemoryError e) {
					markBroken(file);
				}
				return;
			}
		}
		disposePreview();
	}

	/**
	 * The path is recorded once, but the log line is written on every call.
	 */
	public final void markBroken(FileHandle file) {
		String path = file.path();
		ArrayList broken = brokenPaths;
		if (!broken.contains(path)) {
			broken.add(file.path());
		}
		AppSupport.application.log("BackgroundEditor", "Unreadable image: " + file.path());
	}

	// ==================== Data loading ====================
	public final void reloadList() {
		// Rebuilds customFiles and items from disk and settings, then clamps the selection and
		// reloads its preview. Call layout afterwards if the item count may have changed.
		ArrayList files = customFiles;
		files.clear();
		FileHandle folder = BackgroundManager.openBackgroundsFolder();
		// A listing error is logged, and the list continues with whatever files were collected
		// before it, plus all builtins.
		try {
			if (folder.exists() && folder.isDirectory()) {
				for (FileHandle child : folder.list()) {
					if (!child.isDirectory()) {
						String lowerName = child.file().getName().toLowerCase(Locale.ROOT);
						if (lowerName.endsWith(".png") || lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg")) {
							files.add(child);
						}
					}
				}
			}
		} catch (Exception e) {
			com.badlogic.gdx.backends.android.b_2 application = AppSupport.application;
			MathUtil.logError(e, new StringBuilder("Could not list backgrounds: "), application, "BackgroundEditor");
		}
		Collections.sort(files, new NameComparator());
		ArrayList allItems = items;
		allItems.clear();
		BackgroundManager.getInstance();
		GameSettings.getInstance();
		Set disabledBuiltins = GameSettings.getInstance().getDisabledBuiltins();
		// Builtins keep BUILTIN_NAMES order, and each is enabled unless its name is in the
		// disabled builtin set.
		String[] builtinNames = BackgroundManager.BUILTIN_NAMES;
		ArrayList entries = new ArrayList<>(builtinNames.length);
		for (String name : builtinNames) {
			entries.add(new BackgroundManager.BuiltinEntry(name, !disabledBuiltins.contains(name)));
		}
		for (BackgroundManager.BuiltinEntry entry : (ArrayList<BackgroundManager.BuiltinEntry>) entries) {
			allItems.add(new BackgroundItem(true, entry.name, null, entry.enabled));
		}
		// Custom files are matched against the disabled set by bare file name, not by full path.
		Set disabledFiles = GameSettings.getInstance().getDisabledFiles();
		for (FileHandle file : (ArrayList<FileHandle>) files) {
			boolean enabled = !disabledFiles.contains(file.file().getName());
			allItems.add(new BackgroundItem(false, null, file, enabled));
		}
		// For example, a selection of 7 with only 5 items left becomes 4. An empty list ends with
		// -1.
		if (selectedIndex >= allItems.size()) {
			selectedIndex = allItems.size() - 1;
		}
		if (selectedIndex < 0 && !allItems.isEmpty()) {
			selectedIndex = 0;
		}
		loadPreview();
	}

	/** Left edge of the on/off toggle area inside a list row. */
	public final int listInnerRight() {
		// Leaves a 112 dp toggle column plus an 8 dp margin at the list's right edge. For example,
		// with dp returning its input, a list at x 50 that is 420 wide gives 350. toggleIndexAt
		// and render's pressed highlight share this edge.
		return listX + listWidth - UiDraw.dp(8) - UiDraw.dp(112);
	}

	public final void updateProjection() {
		int width = AppSupport.graphics.getWidth();
		int height = AppSupport.graphics.getHeight();
		Matrix4 matrix = projectionMatrix = new Matrix4();
		float heightF = height;
		matrix.setToOrtho2D(0, 0, width, heightF);
		// y axis points down
		float[] values = projectionMatrix.val;
		// In the column-major value array, entry 5 scales y and entry 13 offsets it. Clip y
		// becomes 1 minus 2y/height, so y 0 maps to the top edge (+1) and y = height maps to the
		// bottom (-1).
		values[5] = -2.0f / heightF;
		values[13] = 1.0f;
	}

	@Override
	public final void dispose() {
		disposeAll();
	}

	@Override
	public final void show() {
		// Each time the screen is shown, a new input handler is built around this screen and works
		// on its fields directly.
		AppSupport.inputHandler.setInputProcessor(new BackgroundEditorInputHandler(this));
	}

	@Override
	public final void hide() {
		// hide frees all textures and then saves; pause only saves.
		disposeAll();
		saveSwitches();
	}

	// ==================== Rendering ====================
	@Override
	public final void render(float dt) {
		// Each frame, the background and dialog are advanced first and inertial scroll is applied.
		// Drawing then goes back to front: animated background, overlay, title, panel, summary,
		// clipped list, preview, buttons, and the confirm dialog on top.
		GlState.clear(BACKGROUND_COLOR);

		BackgroundManager.getInstance().update(dt);

		confirmDialog.update(dt);
		if (!isDragging && Math.abs(scrollVelocity) > 0.1f) {
			scrollOffset = MathUtil.scrollStep(scrollVelocity, dt, scrollOffset, maxScrollOffset, 0);
			// At dt = 1/60 the factor is about e^-0.1, roughly 0.905 per frame, so after one
			// second about 0.25% of the starting speed remains.
			scrollVelocity *= Math.exp(-6f * dt);
		}

		batch.setProjectionMatrix(projectionMatrix);
		batch.begin();

		BackgroundManager.getInstance().render(batch, 1f);

		UiDraw.drawOverlay(batch, 0, 0, UiDraw.screenWidth, UiDraw.screenHeight, UiDraw.dp(30));

		// Title
		String title = MathUtil.scaledText(UiDraw.titleFont, 1f, 1f, "bgedit_title");
		UiDraw.drawTitle(UiDraw.screenWidth / 2, panelY / 2, Color.WHITE, batch, title);

		// Panel
		UiDraw.drawPanel(batch, panelX, panelY, panelWidth, panelHeight);

		// ===== Summary header =====
		boolean grMasterOff = GameSettings.getInstance().menuBackgroundMode == 2;
		int onCount = 0;
		boolean hasMapOption = false;
		for (int i = 0; i < items.size(); i++) {
			BackgroundItem item = (BackgroundItem) items.get(i);
			if (item.enabled) {
				onCount++;
				if (item.isAvailable()) hasMapOption = true;
			}
		}
		// The map entry drops out of the count when something else is also on. For example, the
		// map plus two images shows 2, while the map alone still counts as 1.
		if (hasMapOption && onCount > 1) onCount--;
		String summary;
		Color summaryColor;
		// menuBackgroundMode 2 takes priority over the count; otherwise a count of zero shows the
		// none-on text.
		if (grMasterOff) {
			summary = LanguageManager.get("bgedit_master_off");
			summaryColor = UiDraw.warningColor;
		} else if (onCount == 0) {
			summary = LanguageManager.get("bgedit_none_on");
			summaryColor = UiDraw.mutedTextColor;
		} else {
			summary = LanguageManager.format("bgedit_summary", onCount, items.size());
			summaryColor = UiDraw.textColor;
		}
		UiDraw.font.getData().setScale(1.0f, 1.0f);
		summary = UiDraw.ellipsize(UiDraw.font, summary, summaryWidth);
		UiDraw.drawText(summaryX, summaryY, summaryColor, batch, summary);

		// ===== List (scissor-clipped) =====
		batch.flush();
		GL20 gl = Budget.primaryStore;
		gl.glEnable(com.badlogic.gdx.graphics.GL20.GL_SCISSOR_TEST);
		ParcelZipUtil.setScissor(listX, UiDraw.screenHeight - listY - listHeight, listWidth, listHeight);

		// True once any enabled row is not the map. The enabled map row then shows the
		// bgedit_map_hidden line.
		boolean showMapHint = false;
		for (int i = 0; i < items.size(); i++) {
			BackgroundItem item = (BackgroundItem) items.get(i);
			if (item.enabled && !item.isAvailable()) {
				showMapHint = true;
				break;
			}
		}

		// Rows start at contentY, shifted up by the scroll. A row that is partly inside the list
		// is still drawn, and the scissor trims it.
		int contentY = listY - (int) scrollOffset;
		for (int index = 0; index < items.size(); index++) {
			int itemY = MathUtil.rowY(itemHeight, itemGap, index, contentY);
			if (itemY + itemHeight < listY || itemY > listY + listHeight) continue; // off-screen cull

			BackgroundItem item = (BackgroundItem) items.get(index);
			// A selected row keeps its color even when hovered.
			Color rowBg = index == selectedIndex ? UiDraw.selectedRowColor
					: (hoveredIndex == index ? UiDraw.hoverColor : UiDraw.rowColor);
			UiDraw.fillRect(batch, listX, itemY, listWidth, itemHeight, rowBg);

			// Dim disabled backgrounds so the on/off state reads at a glance.
			float dim = item.enabled ? 1f : 0.4f;

			// Thumbnail
			int thumbW = UiDraw.dp(72);
			int thumbH = itemHeight - UiDraw.dp(16);
			int thumbX = listX + UiDraw.dp(8);
			int thumbY = itemY + UiDraw.dp(8);
			boolean isMap = item.isAvailable();
			boolean isBuiltin = item.isBuiltin;
			FileHandle file = item.file;
			// Three thumbnail sources: a boxed globe for the map, BackgroundManager for other
			// builtins, and textureCache for files. Each is drawn at alpha dim.
			if (isMap) {
				UiDraw.drawBox(batch, thumbX, thumbY, thumbW, thumbH, UiDraw.thumbFillColor, UiDraw.thumbBorderColor, 2);
				LazyTexture globe = ImageManager.getImage(ImageAssets.globeIcon);
				if (globe != null) {
					int icoSize = Math.min(thumbW, thumbH) - UiDraw.dp(14);
					batch.setColor(UiDraw.textColor.r, UiDraw.textColor.g, UiDraw.textColor.b, dim);
					globe.drawAtSize(batch, thumbX + (thumbW - icoSize) / 2,
							Align.center(thumbH, icoSize, 2, thumbY),
							icoSize, icoSize);
					batch.setColor(Color.WHITE);
				}
			} else if (isBuiltin) {
				LazyTexture thumb = BackgroundManager.getInstance().loadBackground(item.name);
				if (thumb != null) {
					batch.setColor(1f, 1f, 1f, dim);
					thumb.drawAtSize(batch, thumbX, thumbY, thumbW, thumbH);
					batch.setColor(Color.WHITE);
				}
			} else {
				Texture custom = null;
				String path = file.path();
				// Broken paths are never decoded again here. A successful decode stays cached by
				// path until disposeAll.
				if (!brokenPaths.contains(path)) {
					custom = (Texture) textureCache.get(path);
					if (custom == null && textureCache.size() < THUMBNAIL_CACHE_MAX) {
						try {
							custom = new Texture(file);
							custom.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
							textureCache.put(path, custom);
						} catch (Exception | OutOfMemoryError e) {
							markBroken(file);
							custom = null;
						}
					}
				}
				if (custom != null) {
					batch.setColor(1f, 1f, 1f, dim);
					batch.draw(custom, thumbX, thumbY, thumbW, thumbH,
							0, 0, custom.getTextureData().getWidth(), custom.getTextureData().getHeight(), false, true);
					batch.setColor(Color.WHITE);
				} else {
					UiDraw.drawBox(batch, thumbX, thumbY, thumbW, thumbH, UiDraw.thumbFillColor, UiDraw.thumbBorderColor, 2);
				}
			}

			// Names
			int textX = thumbX + thumbW + UiDraw.dp(12);
			int nameW2 = MathUtil.leftOf(6, listInnerRight(), textX);
			UiDraw.font.getData().setScale(1.0f, 1.0f);
			BackgroundItem titleItem = (BackgroundItem) items.get(index);
			String itemTitle;
			if (titleItem.isAvailable()) {
				itemTitle = LanguageManager.get("settings_bg_atlas");
			} else if (titleItem.isBuiltin) {
				// builtins are numbered by their position among the non-map builtins
				int number = 0;
				// For example, builtins [A, map, B] number B as 2, because the map row is not
				// counted.
				for (int j = 0; j <= index; j++) {
					BackgroundItem other = (BackgroundItem) items.get(j);
					if (other.isBuiltin && !other.isAvailable()) {
						number++;
					}
				}
				itemTitle = LanguageManager.format("bgedit_builtin_name", number);
			} else {
				itemTitle = titleItem.file.file().getName();
			}
			String name = UiDraw.ellipsize(UiDraw.font, itemTitle, nameW2);
			UiDraw.drawText(textX, itemY + UiDraw.dp(16),
					item.enabled ? UiDraw.textColor : UiDraw.mutedTextColor, batch, name);
			Color statusColor = UiDraw.hintColor;
			String statusLine = null;
			if (item.isAvailable()) {
				if (item.enabled && showMapHint) {
					statusLine = LanguageManager.get("bgedit_map_hidden");
				}
			} else if (!item.isBuiltin) {
				// Sizes are whole kilobytes by integer division, so 1536 bytes reads 1 KB and
				// anything under 1024 bytes reads 0 KB.
				statusLine = brokenPaths.contains(file.path())
						? LanguageManager.get("bgedit_broken")
						: (file.length() / 1024L) + " KB";
			}
			if (statusLine != null) {
				statusLine = UiDraw.ellipsize(UiDraw.font, statusLine, nameW2);
				UiDraw.drawText(textX, itemY + UiDraw.dp(38), statusColor, batch, statusLine);
			}

			// On/off toggle on the right: a pill with a knob that slides
			boolean rowOn = item.enabled;
			boolean rowPressed = pressedIndex == index;
			// The pressed highlight covers the 112 dp column starting at listInnerRight, the same
			// strip toggleIndexAt hit-tests.
			int deleteBtnX = listInnerRight();
			int deleteBtnW = UiDraw.dp(112);
			if (rowPressed) {
				batch.setColor(UiDraw.hoverColor.r, UiDraw.hoverColor.g, UiDraw.hoverColor.b, 0.9f);
				ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, deleteBtnX, itemY + UiDraw.dp(4),
						deleteBtnW, itemHeight - UiDraw.dp(8));
				batch.setColor(Color.WHITE);
			}
			// The track sits 14 dp inside the list's right edge, with the on/off label 8 dp to its
			// left. lerpColor with 1 or 0 picks the accent color when on and toggleOffColor when
			// off.
			int toggleW = UiDraw.dp(44), toggleH = UiDraw.dp(20), toggleX = MathUtil.leftOf(14, listX + listWidth, toggleW);
			int toggleY = Align.center(itemHeight, toggleH, 2, itemY);
			String stateLabel = LanguageManager.get(rowOn ? "menu_status_on" : "menu_status_off");
			UiDraw.font.getData().setScale(1.0f, 1.0f);
			com.badlogic.gdx.graphics.g2d.GlyphLayout stateLayout = UiDraw.glyphLayout;
			stateLayout.setText(UiDraw.font, stateLabel);
			UiDraw.drawText(MathUtil.leftOf(8, toggleX, (int) stateLayout.width),
					Align.center(itemHeight, (int) stateLayout.height, 2, itemY),
					rowOn ? UiDraw.onTextColor : UiDraw.mutedTextColor, batch, stateLabel);
			Color trackColor = WidgetUtils.lerpColor(UiDraw.toggleOffColor, WidgetUtils.accentColor, rowOn ? 1f : 0f);
			batch.setColor(trackColor.r, trackColor.g, trackColor.b, trackColor.a);
			ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, toggleX, toggleY, toggleW, toggleH);
			batch.setColor(Color.WHITE);
			UiDraw.drawOutline(toggleX, toggleY, toggleW, toggleH, UiDraw.dp(1), UiDraw.outlineColor, batch);
			// Knob sits on the right when on, on the left when off
			int pad = UiDraw.dp(2), knobSize = UiDraw.dp(16);
			int knobX = rowOn ? MathUtil.alignEnd(toggleX, toggleW, pad, knobSize) : toggleX + pad;
			int knobY = toggleY + pad, knobH = toggleH - pad * 2;
			batch.setColor(UiDraw.knobColor);
			ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, knobX, knobY, knobSize, knobH);
			batch.setColor(Color.WHITE);
			UiDraw.drawOutline(knobX, knobY, knobSize, knobH, UiDraw.dp(1), UiDraw.outlineColor, batch);
		}

		// The empty-list message is drawn while the scissor is still on, so it is clipped to the
		// list as well.
		if (items.isEmpty()) {
			String empty = MathUtil.scaledText(UiDraw.largeFont, 1f, 1f, "bgedit_empty");
			UiDraw.drawMessage(
					listX + listWidth / 2,
					listY + listHeight / 2,
					UiDraw.textColor,
					batch, empty);
		}

		// This flush must come before disabling the scissor, or the queued list sprites would be
		// drawn unclipped.
		batch.flush();
		gl.glDisable(com.badlogic.gdx.graphics.GL20.GL_SCISSOR_TEST);

		// ===== Preview pane =====
		UiDraw.drawBox(batch, previewX, previewY, previewWidth, previewHeight, UiDraw.rowColor, UiDraw.outlineColor, 4);

		// pvH leaves 165 dp below the image for the folder hint and the order and delete buttons.
		int pvX = previewX + UiDraw.dp(20), pvY = previewY + UiDraw.dp(20);
		int pvW = previewWidth - UiDraw.dp(40);
		int pvH = previewHeight - UiDraw.dp(110) - UiDraw.dp(55);

		BackgroundItem previewItem = (BackgroundItem) (selectedIndex >= 0 && selectedIndex < items.size()
				? items.get(selectedIndex) : null);
		// Builtins preview straight from BackgroundManager. Map items are builtins too, so the
		// globe fallback below appears only when loadBackground returns null for them.
		LazyTexture preview = previewItem != null && previewItem.isBuiltin
				? BackgroundManager.getInstance().loadBackground(previewItem.name) : null;
		// Fits the image inside pvW by pvH, keeps its aspect ratio and centers it. For example,
		// 1920x1080 into 400x300 scales by min(0.208, 0.278) to 400x225. Math.max(1, …) keeps each
		// side at least one pixel.
		if (preview != null) {
			preview.ensureLoaded();
			float widthScale = (float) pvW / preview.width;
			preview.ensureLoaded();
			float scale = Math.min(widthScale, (float) pvH / preview.height);
			preview.ensureLoaded();
			int drawW = Math.max(1, (int) (preview.width * scale));
			preview.ensureLoaded();
			int drawH = Math.max(1, (int) (preview.height * scale));
			int drawX = Align.center(pvW, drawW, 2, pvX);
			int drawY = Align.center(pvH, drawH, 2, pvY);
			batch.setColor(Color.WHITE);
			preview.drawAtSize(batch, drawX, drawY, drawW, drawH);
		} else if (previewTexture != null) {
			float scale = Math.min((float) pvW / previewTexture.getTextureData().getWidth(),
					(float) pvH / previewTexture.getTextureData().getHeight());
			int drawW = Math.max(1, (int) (previewTexture.getTextureData().getWidth() * scale));
			int drawH = Math.max(1, (int) (previewTexture.getTextureData().getHeight() * scale));
			int drawX = Align.center(pvW, drawW, 2, pvX);
			int drawY = Align.center(pvH, drawH, 2, pvY);
			batch.setColor(Color.WHITE);
			batch.draw(previewTexture, drawX, drawY, drawW, drawH,
					0, 0, previewTexture.getTextureData().getWidth(), previewTexture.getTextureData().getHeight(), false, true);
		} else if (previewItem != null && previewItem.isAvailable()) {
			UiDraw.drawBox(batch, pvX, pvY, pvW, pvH, UiDraw.thumbFillColor, UiDraw.thumbBorderColor, 2);
			LazyTexture globe = ImageManager.getImage(ImageAssets.globeIcon);
			int icoSize = Math.max(UiDraw.dp(24), Math.min(pvW, pvH) * 2 / 5);
			if (globe != null) {
				batch.setColor(UiDraw.textColor);
				globe.drawAtSize(batch, pvX + (pvW - icoSize) / 2,
						Align.center(pvH, icoSize, 2, pvY) - UiDraw.dp(10),
						icoSize, icoSize);
				batch.setColor(Color.WHITE);
			}
			UiDraw.font.getData().setScale(1.0f, 1.0f);
			String name = UiDraw.ellipsize(UiDraw.font, LanguageManager.get("settings_bg_atlas"), pvW - UiDraw.dp(16));
			UiDraw.drawCentered(pvX + pvW / 2, pvY + (icoSize + pvH) / 2 + UiDraw.dp(8),
					UiDraw.textColor, batch, name);
		} else {
			UiDraw.drawBox(batch, pvX, pvY, pvW, pvH, UiDraw.thumbFillColor, UiDraw.thumbBorderColor, 2);
			String noPreview = MathUtil.scaledText(UiDraw.font, 1f, 1f, "bgedit_no_preview");
			UiDraw.drawCentered(pvX + pvW / 2, pvY + pvH / 2, UiDraw.textColor, batch, noPreview);
		}

		UiDraw.font.getData().setScale(1.0f, 1.0f);
		// The hint shows the folder's absolute path, shortened to the preview width, just below
		// the image area.
		String absolutePath = LanguageManager.format("bgedit_folder_hint",
				BackgroundManager.openBackgroundsFolder().file().getAbsolutePath());
		absolutePath = UiDraw.ellipsize(UiDraw.font, absolutePath, pvW);
		UiDraw.drawCentered(previewX + previewWidth / 2, pvY + pvH + UiDraw.dp(22),
				UiDraw.hintColor, batch, absolutePath);

		// ===== Buttons =====
		UiDraw.drawButton(addButtonX, addButtonY, addButtonWidth, addButtonHeight,
				addPressed ? 2 : 0, addHovered ? UiDraw.buttonHoverColor : UiDraw.primaryButtonColor, batch);
		String addLabel = LanguageManager.get("bgedit_add");
		UiDraw.drawCentered(
				ButtonLayout.labelCenter(addButtonWidth, 2, addButtonX, addPressed ? 2 : 0),
				ButtonLayout.labelCenter(addButtonHeight, 2, addButtonY, addPressed ? 2 : 0),
				Color.WHITE, batch, addLabel);

		UiDraw.drawButton(backButtonX, backButtonY, backButtonWidth, backButtonHeight,
				backPressed ? 2 : 0, backHovered ? UiDraw.buttonHoverColor : UiDraw.secondaryButtonColor, batch);
		String back = LanguageManager.get("editor_back");
		UiDraw.drawCentered(
				ButtonLayout.labelCenter(backButtonWidth, 2, backButtonX, backPressed ? 2 : 0),
				ButtonLayout.labelCenter(backButtonHeight, 2, backButtonY, backPressed ? 2 : 0),
				Color.WHITE, batch, back);

		// All on / all off
		UiDraw.drawButton(allOnButtonX, allOnButtonY, allOnButtonWidth, allOnButtonHeight,
				allOnPressed ? 2 : 0, allOnHovered ? UiDraw.buttonHoverColor : UiDraw.primaryButtonColor, batch);
		String allOn = UiDraw.ellipsize(UiDraw.font, LanguageManager.get("bgedit_all_on"),
				allOnButtonWidth - UiDraw.dp(12));
		UiDraw.drawCentered(
				ButtonLayout.labelCenter(allOnButtonWidth, 2, allOnButtonX, allOnPressed ? 2 : 0),
				ButtonLayout.labelCenter(allOnButtonHeight, 2, allOnButtonY, allOnPressed ? 2 : 0),
				Color.WHITE, batch, allOn);

		UiDraw.drawButton(allOffButtonX, allOffButtonY, allOffButtonWidth, allOffButtonHeight,
				allOffPressed ? 2 : 0, allOffHovered ? UiDraw.buttonHoverColor : UiDraw.secondaryButtonColor, batch);
		String allOff = UiDraw.ellipsize(UiDraw.font, LanguageManager.get("bgedit_all_off"),
				allOffButtonWidth - UiDraw.dp(12));
		UiDraw.drawCentered(
				ButtonLayout.labelCenter(allOffButtonWidth, 2, allOffButtonX, allOffPressed ? 2 : 0),
				ButtonLayout.labelCenter(allOffButtonHeight, 2, allOffButtonY, allOffPressed ? 2 : 0),
				Color.WHITE, batch, allOff);

		// Random/sequential display order
		GameSettings settings = GameSettings.getInstance();
		UiDraw.drawButton(orderButtonX, orderButtonY, orderButtonWidth, orderButtonHeight,
				orderPressed ? 2 : 0, orderHovered ? UiDraw.buttonHoverColor : UiDraw.orderButtonColor, batch);
		// A menuBackgroundOrder of 1 shows the random label; any other value shows the sequential
		// one.
		StringBuilder orderBuilder = new StringBuilder();
		MathUtil.appendText("bgedit_order", " ", orderBuilder);
		String order = UiDraw.ellipsize(UiDraw.font,
				orderBuilder.append(settings.menuBackgroundOrder == 1
						? LanguageManager.get("bgedit_order_random")
						: LanguageManager.get("bgedit_order_sequential")).toString(),
				orderButtonWidth - UiDraw.dp(12));
		UiDraw.drawCentered(
				ButtonLayout.labelCenter(orderButtonWidth, 2, orderButtonX, orderPressed ? 2 : 0),
				ButtonLayout.labelCenter(orderButtonHeight, 2, orderButtonY, orderPressed ? 2 : 0),
				Color.WHITE, batch, order);

		// The delete button appears only while a custom file is selected; builtins cannot be
		// deleted from here.
		if (isSelectedCustom()) {
			UiDraw.drawButton(deleteButtonX, deleteButtonY, deleteButtonWidth, deleteButtonHeight,
					deletePressed ? 2 : 0, deleteHovered ? UiDraw.buttonHoverColor : UiDraw.dangerButtonColor, batch);
			String del = LanguageManager.get("bgedit_delete");
			UiDraw.drawCentered(
					ButtonLayout.labelCenter(deleteButtonWidth, 2, deleteButtonX, deletePressed ? 2 : 0),
					ButtonLayout.labelCenter(deleteButtonHeight, 2, deleteButtonY, deletePressed ? 2 : 0),
					Color.WHITE, batch, del);
		}

		// The dialog is drawn last so it covers the whole screen.
		confirmDialog.draw(batch);

		batch.end();
	}

	@Override
	public final void resize(int width, int height) {
		// UiDraw's size is updated before layout, because layout reads it rather than the new
		// arguments.
		UiDraw.screenWidth = width;
		UiDraw.screenHeight = height;
		updateProjection();
		layout();
	}

	@Override
	public final void pause() {
		// Only saves; textures stay loaded until hide or dispose.
		saveSwitches();
	}
}
