/*
 * Runs the scenario picker that leads into the level editor. It loads every scenario, narrows the
 * list by a filter mode and search text, and shows the chosen scenario's map preview, metadata and
 * grouped action buttons beside a column of hub tabs. layout() recomputes every rectangle and
 * recreates all buttons from the current size, filter results and selection, and render() only
 * reads that state, so any change to the list, the selection, the preview or the search needs a
 * layout() afterwards. Selecting goes through selectScenario(), which counts events and formables,
 * starts an asynchronous preview load and lays out again. Slow file work such as cloning or
 * importing an archive runs on a daemon thread through runBusy(), while volatile busy fields drive
 * a progress overlay that blocks the screen.
 */
package app.editor;

import app.core.AppSupport;
import app.draw.ImageManager;
import android.content.res.AssetManager;

import app.core.Budget;
import com.badlogic.gdx.utils.IntArray;
import app.core.ScreenUtil;
import app.draw.BackgroundManager;
import app.draw.ImageAssets;
import app.editor2.ConfirmDialog;
import app.editor2.NewLevelDialog;
import app.editor2.NumberInputDialog;
import app.editor2.SelectionMenu;
import app.editor2.WorkshopEditor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import com.badlogic.gdx.files.FileHandle;
import app.game.TradeRules;
import app.render2.TextureLoader;
import com.badlogic.gdx.ScreenAdapter;
import app.ui.Tooltip;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.backends.android.AndroidFileHandle;
import com.badlogic.gdx.backends.android.t_2;
import com.badlogic.gdx.backends.android.b_2;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.math.Matrix4;
import events.EventImageCache;
import events.EventStore;
import ru.nortarex.david.cgs.game.FormableJsonIO;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.TerritoryInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import com.badlogic.gdx.backends.android.g_2;

/**
 * Editor launcher screen.
 *
 * Wide layout:
 * - left: search/filter + scenario list
 * - middle: selected scenario preview, metadata and action sections
 * - right: hub tabs.
 *
 * Narrow layout: list on top, selected scenario details below.
 */
public final class EditorSelectScreen extends ScreenAdapter {
    /**
     * Language keys rather than shown text; each is resolved through LanguageManager whenever a
     * label is built, so the text follows the current language.
     */
    private static final String TITLE = "editor_select_title";
    private static final String BACK = "editor_back";
    private static final String SEARCH = "editor_search";
    private static final String FILTER_ALL = "editor_filter_all";
    private static final String FILTER_MINE = "editor_filter_mine";
    private static final String FILTER_BUILTIN = "editor_filter_builtin";
    private static final String FILTER_WORKSHOP = "editor_filter_workshop";

    /**
     * Badge keys chosen by statusBadge in this order of precedence: workshop, then built-in
     * (modified or not), then published, then the user's own.
     */
    private static final String BADGE_MINE = "editor_badge_mine";
    private static final String BADGE_PUBLISHED = "editor_badge_published";
    private static final String BADGE_BUILTIN = "editor_badge_builtin";
    private static final String BADGE_MODIFIED = "editor_badge_modified";
    private static final String BADGE_WORKSHOP = "editor_badge_workshop";

    /**
     * Filled on the first isModified call with whether the writable scenarios folder is a
     * different place from the readable one. Null means not yet checked; once set, the value is
     * kept for the life of the process.
     */
    public static Boolean externalSeedingCache;
    public static final Color BACKGROUND_COLOR = new Color(0.04F, 0.04F, 0.1F, 1.0F);
    /**
     * The same array object that templateFiles exposes further down, so changing an element here
     * changes both.
     */
    public static final String[] CONFIG_FILE_NAMES = {"terrain_config.json", "upgrades_config.json", "governments_config.json"};
    /**
     * Icon glyph font, created in show() and released in hide() and dispose(). It is null while
     * the font file is missing or failed to load, and then drawButton falls back to text-only
     * buttons.
     */
    public BitmapFont iconFont;
    /**
     * Outer box of the details panel. detailX to detailHeight below hold the same box less its
     * padding, and render clips the scrolling details to that inner box.
     */
    public int detailPanelX;
    public int detailPanelY;
    public int detailPanelWidth;
    public int detailPanelHeight;
    public int detailX;
    public int detailY;
    public int detailWidth;
    public int detailHeight;
    /**
     * Screen y of the detail content's top after scrolling, set by applyDetailScroll. The preview
     * and the metadata are drawn relative to it.
     */
    public int detailScrollTop;
    /**
     * Preview and metadata placement relative to detailX and detailScrollTop, computed in layout
     * from the preview's aspect ratio. Side by side, the metadata sits to the right of the
     * preview; otherwise it sits below it.
     */
    public int previewOffsetX;
    public int previewWidth;
    public int previewHeight;
    public int metaOffsetX;
    public int metaOffsetY;
    public int metaWidth;
    /**
     * Orthographic matrix with y growing downwards, rebuilt by updateProjection on each resize.
     */
    public Matrix4 projection;
    public int hubX;
    public int hubY;
    public int hubWidth;
    public int hubHeight;
    /**
     * Title bar box; the back button sits inside it and the title starts after backButtonWidth.
     */
    public int titleBarX;
    public int titleBarY;
    public int titleBarWidth;
    public int titleBarHeight;
    /**
     * backButtonWidth is stored here because render places the title after the back button without
     * access to the button object.
     */
    public int listPanelX;
    public int backButtonWidth;
    public int listPanelY;
    public int listPanelWidth;
    public int listPanelHeight;
    /**
     * Inner list viewport: the area the scissor clips to in render and the area that rowAt
     * hit-tests.
     */
    public int listX;
    public int listY;
    public int listWidth;
    public int listHeight;
    /**
     * One row takes rowHeight + rowGap. rowAt, moveSelection, render and the maxScroll bound all
     * use this same stride, so changing how rows are spaced means changing all four.
     */
    public int rowHeight;
    public int rowGap;
    /**
     * Every scenario from the last reload, in load order. reload replaces the list rather than
     * clearing it.
     */
    public ArrayList<ScenarioData> scenarios = new ArrayList<>();
    /**
     * The scenarios that pass the filter mode and the search. Row drawing, scroll limits, row hits
     * and keyboard moves all index into this list.
     */
    public final ArrayList<ScenarioData> filteredScenarios = new ArrayList<>();
    /**
     * Per-row text and widths, filled by layout in filteredScenarios order so that index i of each
     * list belongs to the same row. Only layout rebuilds them, so after applyFilter they can be
     * stale, which is why render checks their sizes before reading them.
     */
    public final ArrayList<String> rowTitles = new ArrayList<>();
    public final ArrayList<String> rowSubtitles = new ArrayList<>();
    public final ArrayList<String> rowBadges = new ArrayList<>();
    public final ArrayList<Color> rowBadgeColors = new ArrayList<>();
    public final ArrayList<String> rowYears = new ArrayList<>();
    public final IntArray badgeWidths = new IntArray();
    public final IntArray yearWidths = new IntArray();
    /**
     * An empty string means no search; layout adds the clear button only when this is non-empty.
     */
    public String searchText = "";
    /**
     * 0 shows all, 1 the user's own, 2 built-in and 3 workshop scenarios; applyFilter treats any
     * other value as all.
     */
    public int filterMode = 0;
    /**
     * List scroll in pixels, kept within 0..maxScroll. scrollVelocity is the fling speed in pixels
     * per second, which render applies and decays while no drag is in progress.
     */
    public float scrollOffset = 0.0F;
    public float maxScroll = 0.0F;
    public float scrollVelocity = 0.0F;
    /**
     * State of a list drag: the pointer y and the scroll offset at the moment the press started,
     * so the offset can follow the pointer relative to that start.
     */
    public boolean listDragging = false;
    public int dragStartY = 0;
    public float dragStartScroll = 0.0F;
    /**
     * Row indexes into filteredScenarios, with -1 meaning no row; render fills the hovered row
     * with the hover colour.
     */
    public int hoveredRow = -1;
    public int pressedRow = -1;
    /**
     * Scroll of the details panel, kept within 0..detailMaxScroll by layout; the detail drag
     * fields mirror the list drag fields above.
     */
    public float detailScroll = 0.0F;
    public float detailMaxScroll = 0.0F;
    public boolean detailDragging = false;
    public int detailDragStartY = 0;
    public float detailDragStartScroll = 0.0F;
    /**
     * Trimmed description of the selected scenario and its wrapped height, capped at six small
     * lines. Both are set by layout and read by render, which clips the text to that height.
     */
    public String descriptionText = "";
    public int descriptionHeight = 0;
    /**
     * Badge text and colour of the selected scenario, cached by layout so render does not
     * recompute them each frame.
     */
    public String badgeText = "";
    public Color badgeColor = UiDraw.neutralColor;
    /**
     * Chosen from the width in layout. narrowLayout stacks the list above the details; compactHub
     * shrinks the hub to icon-only tabs and makes the back button icon-only. A narrow layout
     * always turns the hub compact too.
     */
    public boolean compactHub = false;
    public boolean narrowLayout = false;
    /**
     * Fixed controls (back, tabs, search, filters, footer) versus the scrolling detail actions.
     * Both lists are rebuilt by every layout, so any reference kept to an earlier button points at
     * an object no longer drawn or hit-tested.
     */
    public final ArrayList<MenuButton> buttons = new ArrayList<>();
    public final ArrayList<MenuButton> detailButtons = new ArrayList<>();
    /**
     * Headers of the detail sections, rebuilt by layout alongside detailButtons and scrolled with
     * them by applyDetailScroll.
     */
    public final ArrayList<SectionHeader> sections = new ArrayList<>();
    /**
     * Cleared by layout through pendingReset, because the button it referred to is discarded
     * there.
     */
    public MenuButton pressedButton = null;
    /**
     * Overlay dialogs. Any of them being open makes isModalOpen true, and render updates and draws
     * them after the main panels so they appear on top.
     */
    public final NumberInputDialog backgroundPanel = new NumberInputDialog();
    /** The prompt dialog under the name the clone flow opens it by. */
    public final NumberInputDialog textInputDialog = backgroundPanel;
    public final ConfirmDialog toastPanel = new ConfirmDialog();
    public final WorkshopEditor dialogPanel = new WorkshopEditor();
    public final NewLevelDialog newScreenPanel = new NewLevelDialog();
    /**
     * render copies active into visible every frame and advances the menu's time only while it is
     * visible.
     */
    public final SelectionMenu hubGlow = new SelectionMenu();
    /**
     * selectScenario compares this field by instance, while other code compares scenarios by
     * folderName. Setting it through selectScenario keeps the counts, the preview and the layout
     * in step.
     */
    public ScenarioData selectedMod = null;
    /**
     * Owned by this screen: every replacement, selection change, hide and dispose releases the old
     * texture first.
     */
    public Texture mapPreview = null;
    /**
     * Counts shown as values on the events and formables buttons; both are recomputed only by
     * selectScenario.
     */
    public int eventCount = 0;
    public int formableCount = 0;
    /**
     * Scratch glyph layout that layout uses for measuring, kept apart from UiDraw.measure, which
     * the draw methods use.
     */
    public final GlyphLayout textMeasure = new GlyphLayout();
    /**
     * Volatile so that changes made on another thread are seen by the render thread. A non-null
     * busyMessage is what makes render draw the progress overlay.
     */
    public volatile boolean busy = false;
    public volatile String busyMessage = null;
    /**
     * Seconds since the busy task began; it drives the sliding progress chunk.
     */
    public float busyTime = 0.0F;
    /**
     * Scratch colours so drawButton allocates nothing per frame: A holds the hover blend, B the
     * faded value and description colour.
     */
    public final Color tmpColorA = new Color();
    public final Color tmpColorB = new Color();
    /**
     * The batch comes from game and is only used here, never disposed.
     */
    public final GameContext game;
    public final SpriteBatch batch;

    /**
     * UiDraw's screen size is set before updateProjection and reload, because both read it, reload
     * through layout.
     */
    public EditorSelectScreen(GameContext game) {
        UiDraw.screenWidth = AppSupport.graphics.getWidth();
        UiDraw.screenHeight = AppSupport.graphics.getHeight();
        this.game = game;
        this.gameContext = game;
        this.batch = game.batch;
        updateProjection();
        reload();
    }

    /**
     * Moves the selection by delta rows within filteredScenarios and scrolls just enough to show
     * the new row. The current row is found by folderName. If nothing matches, current is -1, so a
     * delta of +1 lands on row 0. The target is clamped to the list, so from the last row of five
     * a delta of +1 stays on row 4. An empty list leaves everything unchanged.
     */
    public static void moveSelection(EditorSelectScreen screen, int delta) {
        ArrayList<ScenarioData> filtered = screen.filteredScenarios;
        if (!filtered.isEmpty()) {
            int current = 0;
            while (true) {
                if (current >= filtered.size()) {
                    current = -1;
                    break;
                }
                if (screen.selectedMod != null && filtered.get(current).folderName.equals(screen.selectedMod.folderName)) {
                    break;
                }
                current++;
            }
            int index = Math.max(0, Math.min(filtered.size() - 1, current + delta));
            screen.selectScenario(filtered.get(index));
            // Keeps the selected row inside the visible list area.
            int rowH = screen.rowHeight;
            // Top of the row in content coordinates: with 58 px rows and 6 px gaps, index 3 starts
            // at 192.
            int rowTop = (screen.rowGap + rowH) * index;
            float top = rowTop;
            float scroll = screen.scrollOffset;
            // Row above the view: align its top with the view top. Row below the view: align its
            // bottom with the view bottom. A row already in view leaves the scroll alone.
            if (top < scroll) {
                screen.scrollOffset = top;
            } else {
                int rowBottom = rowTop + rowH;
                int viewHeight = screen.listHeight;
                if (rowBottom > scroll + viewHeight) {
                    screen.scrollOffset = rowBottom - viewHeight;
                }
            }
            // The clamp keeps a short list from scrolling negative, because listHeight can exceed
            // the total height of the rows.
            screen.scrollOffset = Math.max(0.0F, Math.min(screen.maxScroll, screen.scrollOffset));
        }
    }

    /**
     * Hit-tests the detail actions first, then the fixed buttons, and returns the first one under
     * the point or null. Hidden, disabled and already selected buttons are skipped, so pressing
     * the active tab or the current filter does nothing. Because the edges count as inside, a
     * point on a shared edge goes to whichever button is checked first.
     */
    public static MenuButton buttonAt(EditorSelectScreen screen, int x, int y) {
        for (MenuButton button : screen.detailButtons) {
            if (button.visible && button.enabled && !button.selected
                    && pointInRect(x, y, button.x, button.y, button.width, button.height)) {
                return button;
            }
        }
        for (MenuButton button : screen.buttons) {
            if (button.visible && button.enabled && !button.selected
                    && pointInRect(x, y, button.x, button.y, button.width, button.height)) {
                return button;
            }
        }
        return null;
    }

    /**
     * Builds a short error text for messages. A null error gives "?", and a null or empty message
     * falls back to the exception's simple class name, so a bare IOException shows as IOException.
     */
    public static String describeError(Throwable error) {
        String text;
        if (error == null) {
            text = "?";
        } else {
            String message = error.getMessage();
            text = message != null && !message.isEmpty() ? message : error.getClass().getSimpleName();
        }
        return text;
    }

    /**
     * Derives a target id from the archive name, trimmed and cut to at most 48 characters. When
     * that leaves nothing, the extracted folder is deleted and the bad-archive message is shown.
     * Otherwise the import runs as a busy task, which does nothing if another task is already
     * running.
     */
    public static void startImport(ImportJob job, EditorSelectScreen screen, String name) {
        String id = "";
        if (name != null) {
            String cleaned = name.replaceAll("", "").trim();
            id = cleaned.length() > 48 ? cleaned.substring(0, 48) : cleaned;
        }
        if (id.isEmpty()) {
            try {
                // Failures to delete are ignored so that the message still appears.
                job.extractDir.deleteDirectory();
            } catch (Exception ignored) {
            }
            screen.showMessage(LanguageManager.get("editor_import_bad_archive"));
        } else {
            screen.runBusy(LanguageManager.get("editor_busy_import"), new ScenarioArchiveImportTask(job, screen, id));
        }
    }

    /**
     * Maps a screen y to a row of filteredScenarios, or -1. With 58 px rows and 6 px gaps the
     * stride is 64: a content offset of 130 gives index 2 with 2 px into the row, so row 2; an
     * offset of 125 falls 61 px into stride 1, which is inside the gap, so -1.
     */
    public static int rowAt(EditorSelectScreen screen, int y) {
        int offset = y - screen.listY + (int) screen.scrollOffset;
        int row = -1;
        if (offset >= 0) {
            int index = offset / (screen.rowHeight + screen.rowGap);
            if (index >= 0 && index < screen.filteredScenarios.size()) {
                int rowH = screen.rowHeight;
                // Points in the gap below a row belong to no row, so a tap between rows selects
                // nothing.
                if (offset % (screen.rowGap + rowH) < rowH) {
                    row = index;
                }
            }
        }
        return row;
    }

    /**
     * At least 40 dp high, or the body line height plus 18 dp when the font is larger.
     */
    public static int actionButtonHeight() {
        return Math.max(UiDraw.dp(40), bodyLineHeight() + UiDraw.dp(18));
    }

    /**
     * Badges are one small line high plus 8 dp of padding; layout and render both use this height.
     */
    public static int badgeHeight() {
        return UiDraw.dp(8) + smallLineHeight();
    }

    /**
     * Recursively copies the files under src into dest and returns how many were copied. Paths are
     * rebuilt relative to the top src with forward slashes, so nested files keep their folder
     * layout under dest. Cache files that ScenarioFileResolver marks as noisy are skipped. A null
     * listing counts as zero files.
     */
    public static int copyFiles(FileHandle src, FileHandle dest, String relativeSrc, String oldId, String newId) {
        FileHandle[] children = src.list();
        if (children == null) return 0;

        int copied = 0;
        for (FileHandle child : children) {
            String childRelative = relativeSrc.isEmpty()
                    ? child.file().getName()
                    : relativeSrc + "/" + child.file().getName();
            if (child.isDirectory()) {
                // Subfolders write into the same dest root; their position in the tree is carried
                // in childRelative rather than in dest.
                copied += copyFiles(child, dest, childRelative, oldId, newId);
                continue;
            }
            if (ScenarioFileResolver.isNoisyOrSdfCache(childRelative)) continue;
            // Any path segment starting with oldId is renamed to start with newId, as rebasePath
            // explains.
            FileHandle target = dest.child(rebasePath(childRelative, oldId, newId));
            // Parent folders are created first so that copyTo can write into nested targets.
            target.parent().mkdirs();
            child.copyTo(target);
            copied++;
        }
        return copied;
    }

    /**
     * Mode numbers match filterMode; any unknown mode gets the All label, just as applyFilter
     * treats it as all.
     */
    public static String filterLabel(int mode) {
        if (mode == 1) return LanguageManager.get(FILTER_MINE);
        if (mode == 2) return LanguageManager.get(FILTER_BUILTIN);
        if (mode == 3) return LanguageManager.get(FILTER_WORKSHOP);
        return LanguageManager.get(FILTER_ALL);
    }

    /**
     * Finds the folder that holds a scenario descriptor, starting at dir. The second argument
     * counts up with each level and the search stops once it passes 3, so a call with 0 searches
     * dir and three levels below it. Plain files in a folder are checked before its subfolders,
     * and subfolders are tried in listing order, so the shallowest descriptor on the first branch
     * found wins. Returns null for a null argument, a plain file or nothing found.
     */
    public static FileHandle findScenarioDir(FileHandle dir, int depthRemaining) {
        if (dir == null || depthRemaining > 3 || !dir.isDirectory()) return null;
        FileHandle[] children = dir.list();
        if (children == null) return null;
        for (FileHandle child : children) {
            String name = child.file().getName();
            // Any plain file whose name starts with scenario and ends with .txt counts,
            // scenario_x.txt included.
            if (!child.isDirectory() && name.startsWith("scenario") && name.endsWith(".txt")) return dir;
        }
        for (FileHandle child : children) {
            if (!child.isDirectory()) continue;
            FileHandle found = findScenarioDir(child, depthRemaining + 1);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Looks for name under four scenario roots in a fixed order and returns the first that exists,
     * or null. findTemplate uses this to find config files for new scenarios.
     */
    public static FileHandle findBuiltinScenario(String name) {
        String[] roots = {"1936", "", "ModernWorld", "greatwarplus"};
        for (int i = 0; i < 4; i++) {
            FileHandle file = ScenarioFileResolver.locate("scenarios/" + roots[i] + "/" + name);
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /**
     * True when the scenario's writable folder holds anything besides the caches and preview
     * images that selecting or caching writes. Only the top level is listed and entries are not
     * filtered by type, so a subfolder also counts as a change. A null scenario, a missing folder
     * or an empty folder gives false.
     */
    public static boolean hasModFiles(ScenarioData mod) {
        if (mod == null) return false;

        FileHandle dir = ScenarioFileResolver.getFileHandle(mod.directory);
        if (!dir.exists() || !dir.isDirectory()) return false;

        FileHandle[] files = dir.list();
        if (files == null || files.length == 0) return false;

        for (FileHandle file : files) {
            String name = file.file().getName().toLowerCase(Locale.ROOT);
            // Names are compared in lower case, so the cache checks ignore letter case.
            if (ScenarioFileResolver.isNoisyOrSdfCache(name)) continue;
            if (name.equals("cache.bin")) continue;
            // The hub's own preview cache (written on selecting) is no change either, as the clone leaves it out.
            if (name.endsWith("_preview.png")) continue;
            return true;
        }
        return false;
    }

    /**
     * Rectangle test that includes all four edges; the last parameter is the height. A zero or
     * negative width or height never matches, so buttons not yet given a size cannot be hit.
     */
    public static boolean pointInRect(float x, float y, float left, float top, float width, float alignIfWide) {
        return width > 0f && alignIfWide > 0f
                && x >= left && x <= left + width
                && y >= top && y <= top + alignIfWide;
    }

    /**
     * Whitespace-only ids count as unpublished.
     */
    public static boolean isPublished(ScenarioData mod) {
        return mod != null
                && mod.steamPublishedId != null
                && !mod.steamPublishedId.trim().isEmpty();
    }

    /**
     * Judged only from the folder path: backslashes are turned into slashes and case is ignored,
     * so a path such as a\Workshop\Content\123\ matches. A null scenario or a null directory gives
     * false.
     */
    public static boolean isWorkshop(ScenarioData mod) {
        String path = mod == null || mod.directory == null ? "" : mod.directory.replace('\\', '/').toLowerCase(Locale.ROOT);
        return path.contains("/workshop/content/");
    }

    /**
     * Falls back to a fixed dp height while the font is not loaded, so layout gives sensible sizes
     * before fonts exist; the two methods below do the same for their fonts.
     */
    public static int titleLineHeight() {
        BitmapFont font = UiDraw.fontTitle;
        return font != null ? (int) Math.ceil(font.getLineHeight()) : UiDraw.dp(22);
    }

    public static int bodyLineHeight() {
        BitmapFont font = UiDraw.fontBody;
        return font != null ? (int) Math.ceil(font.getLineHeight()) : UiDraw.dp(17);
    }

    public static int smallLineHeight() {
        BitmapFont font = UiDraw.fontSmall;
        return font != null ? (int) Math.ceil(font.getLineHeight()) : UiDraw.dp(13);
    }

    /**
     * At least 58 dp, or a title line plus a subtitle line plus 20 dp of padding.
     */
    public static int listRowHeight() {
        return Math.max(UiDraw.dp(58), bodyLineHeight() + smallLineHeight() + UiDraw.dp(20));
    }

    /**
     * Returns base itself when free, otherwise the first free numbered form: if foo and foo2 are
     * taken, foo3 is returned. Numbers run from 2 to 999.
     */
    public static String uniqueId(String base) {
        if (!ScenarioFileResolver.idTaken(base)) {
            return base;
        }
        for (int i = 2; i < 1000; i++) {
            if (!ScenarioFileResolver.idTaken(base + i)) {
                return base + i;
            }
        }
        // After 998 taken numbered forms, the current time in milliseconds is appended instead,
        // without a further check.
        return base + System.currentTimeMillis();
    }

    /**
     * Renames each slash-separated segment that starts with oldId. With oldId old_ and newId new_,
     * old_a/old_b.png becomes new_a/new_b.png, while x_old_b.png is left alone because only a
     * prefix match counts.
     */
    public static String rebasePath(String relative, String oldId, String newId) {
        String[] parts = relative.split("/");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) out.append('/');
            out.append(parts[i].startsWith(oldId)
                    ? newId + parts[i].substring(oldId.length())
                    : parts[i]);
        }
        return out.toString();
    }

    /**
     * A scenario counts as modified only when scenarios are read from a different place than they
     * are written and the scenario has its own written files. The place check runs once and is
     * cached in externalSeedingCache.
     */
    public static boolean isModified(ScenarioData mod) {
        if (externalSeedingCache == null) {
            boolean external = true;
            try {
                FileHandle writable = ScenarioFileResolver.getFileHandle("scenarios/");
                FileHandle readable = ScenarioFileResolver.findFile("scenarios/");
                // Canonical paths make different spellings of the same folder compare equal. If
                // either lookup throws, the default of true is kept.
                external = !writable.file().getCanonicalPath().equals(readable.file().getCanonicalPath());
            } catch (Exception ignored) {
            }
            externalSeedingCache = external;
        }
        return externalSeedingCache && hasModFiles(mod);
    }

    /**
     * Uses the same order of checks as statusBadge, so a row's colour and its badge text always
     * agree.
     */
    public static Color rowColor(ScenarioData mod) {
        if (isWorkshop(mod)) return UiDraw.greenColor;
        if (ScenarioData.isBuiltIn(mod.folderName)) {
            return isModified(mod) ? UiDraw.modifiedColor : UiDraw.neutralColor;
        }
        return isPublished(mod) ? UiDraw.greenColor : UiDraw.blueColor;
    }

    /**
     * Text for the row badge and the detail badge; built-in scenarios get the modified text when
     * isModified holds.
     */
    public static String statusBadge(ScenarioData mod) {
        if (isWorkshop(mod)) return LanguageManager.get(BADGE_WORKSHOP);
        if (ScenarioData.isBuiltIn(mod.folderName)) {
            return LanguageManager.get(isModified(mod) ? BADGE_MODIFIED : BADGE_BUILTIN);
        }
        return LanguageManager.get(isPublished(mod) ? BADGE_PUBLISHED : BADGE_MINE);
    }

    /**
     * Turns each section header's and detail button's content offset (baseY) into a screen y for
     * the current detailScroll, and marks those outside the detail viewport invisible. Invisible
     * buttons lose their hover and press state, and buttonAt skips them, so a scrolled-away button
     * cannot be hit or keep its tooltip. Must run after every change to detailScroll, because
     * drawing and hit-testing read y and visible, not baseY.
     */
    public final void applyDetailScroll() {
        int top = detailY - (int) detailScroll;
        detailScrollTop = top;

        for (SectionHeader section : sections) {
            section.y = section.baseY + top;
            // A header takes one small line plus 12 dp, the same height layoutSection leaves above
            // its buttons.
            int bottom = section.y + smallLineHeight() + UiDraw.dp(12);
            section.visible = bottom > detailY && section.y < detailY + detailHeight;
        }

        for (MenuButton button : detailButtons) {
            int y = button.baseY + top;
            button.y = y;
            button.visible = button.height + y > detailY && y < detailY + detailHeight;
            if (!button.visible) {
                button.hovered = false;
                button.pressed = false;
            }
        }
    }

    /**
     * Rebuilds every rectangle and button from the screen size, the filter results and the
     * selection. The fixed controls and the list geometry with its row caches come first; the
     * details are built last, ending with the detail scroll clamped and applied. With no selection
     * the detail lists stay empty.
     */
    public final void layout() {
        int w = UiDraw.screenWidth;
        int h = UiDraw.screenHeight;
        int margin = UiDraw.dp(14);
        int gap = UiDraw.dp(12);

        buttons.clear();
        detailButtons.clear();
        sections.clear();
        pendingReset();
        // Phone layouts and widths under 680 dp stack the list above the details; under 1020 dp
        // the hub also turns icon-only.
        narrowLayout = UiDraw.isPhoneLayout() || w < UiDraw.dp(680);
        compactHub = narrowLayout || w < UiDraw.dp(1020);

        titleBarX = margin;
        titleBarY = margin;
        titleBarWidth = w - margin * 2;
        titleBarHeight = Math.max(UiDraw.dp(52), titleLineHeight() + UiDraw.dp(22));
        int contentY = titleBarY + titleBarHeight + gap;
        int contentHeight = h - contentY - margin;
        int hubW;
        if (compactHub) {
            // The compact hub is 52 dp wide: room for a 30 dp icon and its padding.
            hubW = Math.max(UiDraw.dp(52), UiDraw.dp(30) + UiDraw.dp(22));
        } else {
            // The wide hub takes a seventh of the width, kept between 180 and 250 dp: at 1400 px
            // with 1 px per dp that gives 200.
            hubW = Math.min(UiDraw.dp(250), Math.max(UiDraw.dp(180), w / 7));
        }
        hubWidth = hubW;
        hubX = w - margin - hubW;
        hubY = contentY;
        hubHeight = contentHeight;
        // Width left for the list and the details between the left margin and the hub.
        int mainWidth = hubX - gap - margin;

        if (narrowLayout) {
            listPanelX = margin;
            listPanelWidth = mainWidth;
            detailPanelX = margin;
            detailPanelWidth = mainWidth;
            // Narrow list height: what the footer, one badge, one action button and two rows need,
            // but at least 58 percent of the content height and at most the content height less
            // 150 dp and a gap. With 800 of content, a 12 gap and 300 wanted, the maximum is 638
            // and the result is 464.
            int wanted = listFooterHeight() + badgeHeight() + actionButtonHeight() + listRowHeight() * 2 + UiDraw.dp(30);
            int maxListHeight = Math.max(UiDraw.dp(110), contentHeight - gap - UiDraw.dp(150));
            listPanelY = contentY;
            listPanelHeight = Math.min(maxListHeight, Math.max(Math.min(wanted, maxListHeight), (int) (contentHeight * 0.58F)));
            detailPanelY = listPanelY + listPanelHeight + gap;
            // The details take what is left, but never less than 100 dp, even if that runs past
            // the content bottom.
            detailPanelHeight = Math.max(UiDraw.dp(100), contentY + contentHeight - detailPanelY);
        } else {
            listPanelX = margin;
            // The wide list takes 32 percent of the main width, kept within 280..430 dp; the
            // details fill the rest.
            listPanelWidth = Math.min(UiDraw.dp(430), Math.max(UiDraw.dp(280), (int) (mainWidth * 0.32F)));
            listPanelY = contentY;
            listPanelHeight = contentHeight;
            detailPanelX = listPanelX + listPanelWidth + gap;
            detailPanelWidth = margin + mainWidth - detailPanelX;
            detailPanelY = contentY;
            detailPanelHeight = contentHeight;
        }

        int backPadding = UiDraw.dp(10);
        int backHeight = titleBarHeight - backPadding * 2;
        // Compact mode drops the label and makes the button almost square (its height plus 6 dp);
        // the tooltip still carries the text.
        String backLabel = compactHub ? null : LanguageManager.get(BACK);
        MenuButton back = new MenuButton(backLabel, "", 4, new ScreenAction(this, 1));
        back.x = titleBarX + backPadding;
        back.y = titleBarY + backPadding;
        back.height = backHeight;
        back.width = compactHub ? UiDraw.dp(6) + backHeight : Math.min(UiDraw.dp(150), titleBarWidth / 4);
        back.tooltip = LanguageManager.get(BACK);
        backButtonWidth = back.width;
        buttons.add(back);

        int hubPadding = UiDraw.dp(10);
        // The non-compact hub leaves 34 dp at the top for the hub title that render draws there.
        int hubStart = hubY + (compactHub ? hubPadding : UiDraw.dp(34) + hubPadding);
        int hubSpace = hubY + hubHeight - hubPadding - hubStart;
        int tabGap = UiDraw.dp(8);
        int preferredTab;
        if (compactHub) {
            preferredTab = Math.max(UiDraw.dp(44), UiDraw.dp(30) + UiDraw.dp(16));
        } else {
            preferredTab = Math.max(UiDraw.dp(46), bodyLineHeight() + smallLineHeight() + UiDraw.dp(18));
        }
        // Three tabs share the hub height less two gaps, each capped at its preferred height and
        // never below 18 dp.
        int tabHeight = Math.max(UiDraw.dp(18), Math.min(preferredTab, (hubSpace - tabGap * 2) / 3));
        for (int tab = 0; tab < 3; tab++) {
            // Tab 0 is this screen's own tab and is always selected; because buttonAt skips
            // selected buttons, only tabs 1 and 2 react to presses.
            String tabKey = tab != 1 ? tab != 2 ? "editor_hub_scenarios" : "editor_hub_mods" : "editor_hub_backgrounds";
            String tabLabel = compactHub ? null : LanguageManager.get(tabKey);
            String tabIcon = tab != 1 ? tab != 2 ? "" : "" : "";
            MenuButton tabButton = new MenuButton(tabLabel, tabIcon, 0, new IndexAction(this, tab, 0));
            if (!compactHub) {
                tabButton.description = LanguageManager.get(tab != 1
                        ? tab != 2 ? "editor_hub_scenarios_desc" : "editor_hub_mods_desc" : "editor_hub_backgrounds_desc");
            }
            tabButton.tooltip = LanguageManager.get(tabKey);
            tabButton.selected = tab == 0;
            tabButton.x = hubX + hubPadding;
            tabButton.width = hubWidth - hubPadding * 2;
            tabButton.y = hubStart + tab * (tabHeight + tabGap);
            tabButton.height = tabHeight;
            buttons.add(tabButton);
        }

        int listPadding = UiDraw.dp(12);
        int innerX = listPanelX + listPadding;
        int innerWidth = listPanelWidth - listPadding * 2;
        int innerY = listPanelY + listPadding;
        int searchHeight = Math.max(UiDraw.dp(34), smallLineHeight() + UiDraw.dp(14));
        String search = searchText;
        boolean hasSearch = search != null && !search.isEmpty();
        // With a search, the button shows the query itself in the blue style and leaves room for a
        // square clear button; otherwise it shows the placeholder label in the default style.
        String searchTitle = hasSearch ? searchText : LanguageManager.get(SEARCH);
        MenuButton searchButton = new MenuButton(searchTitle, "", hasSearch ? 3 : 4, new ScreenAction(this, 2));
        searchButton.x = innerX;
        searchButton.y = innerY;
        searchButton.height = searchHeight;
        searchButton.width = hasSearch ? innerWidth - searchHeight - UiDraw.dp(6) : innerWidth;
        buttons.add(searchButton);
        if (hasSearch) {
            MenuButton clear = new MenuButton(null, "", 4, new ScreenAction(this, 3));
            clear.tooltip = LanguageManager.get("editor_search_clear");
            clear.x = innerX + innerWidth - searchHeight;
            clear.y = innerY;
            clear.width = searchHeight;
            clear.height = searchHeight;
            buttons.add(clear);
        }

        int filterY = innerY + searchHeight + UiDraw.dp(8);
        int filterGap = UiDraw.dp(4);
        // Four filters with three gaps: an inner width of 300 and 4 px gaps give four buttons 72
        // px wide.
        int filterWidth = (innerWidth - filterGap * 3) / 4;
        int filterHeight = Math.max(UiDraw.dp(30), badgeHeight() + UiDraw.dp(4));
        for (int mode = 0; mode < 4; mode++) {
            String filterIcon = mode != 1 ? mode != 2 ? mode != 3 ? "" : "" : "" : "";
            MenuButton button = new MenuButton(filterLabel(mode), filterIcon, 4, new IndexAction(this, mode, 1));
            // The active filter is selected, so buttonAt ignores it and only the other three can
            // be pressed.
            button.selected = filterMode == mode;
            button.tooltip = filterLabel(mode);
            button.x = innerX + mode * (filterWidth + filterGap);
            button.y = filterY;
            button.width = filterWidth;
            button.height = filterHeight;
            buttons.add(button);
        }

        int listTop = filterY + filterHeight + UiDraw.dp(10);
        int footerHeight = listFooterHeight();
        listX = innerX;
        listY = listTop;
        listWidth = innerWidth;
        // The list is never shorter than one row, even if the footer leaves less room.
        listHeight = Math.max(listRowHeight(), listPanelY + listPanelHeight - listPadding - footerHeight - listTop);
        rowHeight = listRowHeight();
        rowGap = UiDraw.dp(6);
        // Copies of the list box under the names the input handler reads; they have to be
        // refreshed together with listX to listHeight.
        listLeft = listX;
        this.listTop = listY;
        listInnerWidth = listWidth;
        listViewHeight = listHeight;
        int count = filteredScenarios.size();
        // Total row height less the view height: 10 rows at a 64 px stride in a 400 px view give a
        // maxScroll of 240, and fewer rows than fit give 0.
        float max = maxScroll = Math.max(0, (rowHeight + rowGap) * count - listHeight);
        // Re-clamped because the list may have shrunk since the last layout.
        scrollOffset = Math.max(0.0F, Math.min(scrollOffset, max));

        // Row texts and badge widths are measured once per layout.
        rowTitles.clear();
        rowSubtitles.clear();
        rowBadges.clear();
        rowBadgeColors.clear();
        rowYears.clear();
        // Setting size to 0 empties the IntArrays while keeping their storage for the refill.
        badgeWidths.size = 0;
        yearWidths.size = 0;
        int rowPadding = UiDraw.dp(12);
        GlyphLayout measure = textMeasure;
        for (ScenarioData mod : filteredScenarios) {
            String badge = statusBadge(mod);
            rowBadges.add(badge);
            rowBadgeColors.add(rowColor(mod));
            measure.setText(UiDraw.fontSmall, badge);
            // A badge is never wider than half the list.
            int badgeWidth = Math.min(listWidth / 2, UiDraw.dp(16) + (int) Math.ceil(measure.width));
            badgeWidths.add(badgeWidth);
            String year = String.valueOf(mod.year);
            rowYears.add(year);
            measure.setText(UiDraw.fontSmall, year);
            int yearWidth = (int) Math.ceil(measure.width);
            yearWidths.add(yearWidth);
            // The title shares its line with the badge and the subtitle shares its line with the
            // year, so each is fitted to the row width less that item, the padding and 10 dp, but
            // never to less than 30 dp.
            int titleWidth = Math.max(UiDraw.dp(30), listWidth - rowPadding * 2 - badgeWidth - UiDraw.dp(10));
            String title = mod.name;
            // Scenarios without a name show their folder name.
            if (title == null) {
                title = mod.folderName;
            }
            rowTitles.add(UiDraw.truncateText(UiDraw.fontBody, title, titleWidth, "..."));
            String description = mod.description;
            if (description == null) {
                description = "";
            }
            int subtitleWidth = Math.max(UiDraw.dp(30), listWidth - rowPadding * 2 - yearWidth - UiDraw.dp(10));
            rowSubtitles.add(UiDraw.fitText(UiDraw.fontSmall, description, subtitleWidth));
        }

        // The footer is measured upwards from the panel bottom by listFooterHeight, which has to
        // add up the same buttons placed below, or they would overlap the list or spill out of the
        // panel.
        int footerY = listPanelY + listPanelHeight - listPadding - footerHeight + UiDraw.dp(2);
        MenuButton create = new MenuButton(LanguageManager.get("editor_create_new"), "", 3, new ScreenAction(this, 4));
        create.tooltip = LanguageManager.get("editor_create_new");
        MenuButton importZip = new MenuButton(LanguageManager.get("editor_import_zip"), "", 1, new ScreenAction(this, 5));
        importZip.tooltip = LanguageManager.get("editor_import_tip");
        create.height = actionButtonHeight();
        importZip.height = actionButtonHeight();
        int lastHeight;
        // Narrow: create and import sit side by side with an 8 dp gap. Wide: they are stacked 10
        // dp apart, each as wide as the list.
        if (narrowLayout) {
            int half = (innerWidth - UiDraw.dp(8)) / 2;
            create.x = innerX;
            create.y = footerY;
            create.width = half;
            importZip.x = UiDraw.dp(8) + (innerX + half);
            importZip.y = footerY;
            importZip.width = innerWidth - half - UiDraw.dp(8);
            lastHeight = actionButtonHeight();
        } else {
            create.x = innerX;
            create.y = footerY;
            create.width = innerWidth;
            footerY = footerY + actionButtonHeight() + UiDraw.dp(10);
            importZip.x = innerX;
            importZip.y = footerY;
            importZip.width = innerWidth;
            lastHeight = actionButtonHeight();
        }
        int restoreY = footerY + lastHeight + UiDraw.dp(12);
        buttons.add(create);
        buttons.add(importZip);
        TradeRules settings = TradeRules.getInstance();
        // One restore button appears when at least one built-in id is disabled in TradeRules:
        // enabled ids are skipped and the loop stops after adding it. listFooterHeight applies the
        // same test.
        for (String builtinId : ScenarioData.BUILTIN_IDS) {
            if (settings.isEnabled(builtinId)) {
                continue;
            }
            MenuButton restore = new MenuButton(LanguageManager.get("editor_restore_builtins"), "", 4, new ScreenAction(this, 6));
            restore.x = innerX;
            restore.y = restoreY;
            restore.width = innerWidth;
            restore.height = Math.max(UiDraw.dp(32), smallLineHeight() + UiDraw.dp(12));
            buttons.add(restore);
            break;
        }

        int detailPadding = UiDraw.dp(14);
        detailX = detailPanelX + detailPadding;
        detailY = detailPanelY + detailPadding;
        detailWidth = detailPanelWidth - detailPadding * 2;
        detailHeight = detailPanelHeight - detailPadding * 2;
        ScenarioData mod = selectedMod;
        // With nothing selected nothing in the details scrolls and no description is kept.
        if (mod == null) {
            detailMaxScroll = 0.0F;
            detailScroll = 0.0F;
            descriptionText = "";
            descriptionHeight = 0;
        } else {
            int columnGap = UiDraw.dp(10);
            badgeText = statusBadge(mod);
            badgeColor = rowColor(mod);
            // The preview sits beside the metadata when the detail area is at least 520 dp wide,
            // and then takes 46 percent of it, up to 560 dp; otherwise it is centred above the
            // metadata at full width.
            boolean sideBySide = detailWidth >= UiDraw.dp(520);
            int shownWidth = sideBySide ? Math.min(UiDraw.dp(560), (int) (detailWidth * 0.46F)) : detailWidth;
            Texture preview = mapPreview;
            // Width over height of the loaded preview. Until it arrives 16:9 is assumed, and the
            // value never drops below 0.2, so a very tall image cannot shrink the width to
            // nothing.
            float aspect = Math.max(0.2F,
                    preview != null ? (float) preview.getTextureData().getWidth() / Math.max(1, mapPreview.getTextureData().getHeight()) : 1.7777778F);
            int maxPreviewHeight;
            if (sideBySide) {
                maxPreviewHeight = Math.max(UiDraw.dp(180), Math.min(UiDraw.dp(430), (int) (detailHeight * 0.44F)));
            } else {
                maxPreviewHeight = Math.max(UiDraw.dp(110), (int) (detailHeight * 0.4F));
            }
            // Height at the chosen width. At 460 wide and 16:9 that is 259, which is kept if
            // within the maximum. A square image at 460 wide would need 460, so with a maximum of
            // 300 the width shrinks to 300 instead.
            int fitHeight = Math.round(shownWidth / aspect);
            if (fitHeight > maxPreviewHeight) {
                shownWidth = Math.min(shownWidth, Math.round(maxPreviewHeight * aspect));
            } else {
                maxPreviewHeight = fitHeight;
            }
            // The preview box is never lower than 80 dp, even for a very wide image.
            int shownHeight = Math.max(UiDraw.dp(80), maxPreviewHeight);
            int offsetX = sideBySide ? 0 : (detailWidth - shownWidth) / 2;
            previewOffsetX = offsetX;
            previewWidth = shownWidth;
            previewHeight = shownHeight;
            metaOffsetX = sideBySide ? UiDraw.dp(16) + (offsetX + shownWidth) : 0;
            metaOffsetY = sideBySide ? 0 : UiDraw.dp(12) + shownHeight;
            metaWidth = sideBySide ? detailWidth - metaOffsetX : detailWidth;
            int badgeTop = titleLineHeight() + UiDraw.dp(6);
            int metaTop = badgeTop + badgeHeight() + UiDraw.dp(10);
            String author = mod.author;
            // Must count the same rows render draws with drawMetaRow: id and year always, the
            // author when present, the published id when published.
            int metaRows = author != null && !author.isEmpty() ? 3 : 2;
            if (isPublished(mod)) {
                metaRows++;
            }
            int metaBottom = metaTop + metaRows * (smallLineHeight() + UiDraw.dp(5)) + UiDraw.dp(6);
            String rawDescription = mod.description;
            String description = rawDescription == null ? "" : rawDescription.trim();
            BitmapFont smallFont;
            if (!description.isEmpty() && (smallFont = UiDraw.fontSmall) != null) {
                // Wrapped to metaWidth with left alignment to get the real height, which is capped
                // at six small lines.
                measure.setText(smallFont, description, 0, description.length(), UiDraw.mutedTextColor, metaWidth, 8, true, null);
                int maxDescriptionHeight = smallLineHeight() * 6;
                int shownDescription = descriptionHeight = Math.min((int) Math.ceil(measure.height), maxDescriptionHeight);
                descriptionText = description;
                metaBottom = metaBottom + shownDescription + UiDraw.dp(8);
            } else {
                descriptionText = "";
                descriptionHeight = 0;
            }
            // Side by side, the header ends at the lower of preview and metadata; stacked, the two
            // heights add up with a 12 dp gap.
            int headerBottom = sideBySide ? Math.max(shownHeight, metaBottom) : metaBottom + shownHeight + UiDraw.dp(12);
            int sectionTop = UiDraw.dp(16) + headerBottom;
            // One column per 210 dp, from 1 to 3: 500 dp of width gives 2 columns.
            int columns = Math.max(1, Math.min(3, detailWidth / UiDraw.dp(210)));
            int cellWidth = (detailWidth - (columns - 1) * columnGap) / columns;

            String contentTitle = LanguageManager.get("editor_sec_content");
            ArrayList<MenuButton> contentItems = new ArrayList<>();
            // The map button spans a full row, and its value shows the preview's pixel size once
            // the texture is loaded.
            MenuButton map = new MenuButton(LanguageManager.get("editor_btn_map"), "", 0, new ScenarioAction(this, mod, 5));
            map.span = 3;
            map.value = mapPreview == null ? null : mapPreview.getTextureData().getWidth() + "" + mapPreview.getTextureData().getHeight();
            map.tooltip = LanguageManager.get("editor_btn_map_tip");
            contentItems.add(map);
            contentItems.add(new MenuButton(LanguageManager.get("editor_btn_upgrades"), "", 0, new ScenarioAction(this, mod, 6)));
            contentItems.add(new MenuButton(LanguageManager.get("editor_btn_regimes"), "", 0, new ScenarioAction(this, mod, 7)));
            MenuButton events = new MenuButton(LanguageManager.get("editor_btn_events_short"), "", 0, new ScenarioAction(this, mod, 8));
            events.value = String.valueOf(eventCount);
            contentItems.add(events);
            MenuButton formables = new MenuButton(LanguageManager.get("editor_btn_formables_short"), "", 0, new ScenarioAction(this, mod, 9));
            formables.value = String.valueOf(formableCount);
            contentItems.add(formables);
            // layoutSection returns the y where the next section starts, so sections stack in the
            // order of these calls.
            int next = layoutSection(sectionTop, columns, cellWidth, columnGap, contentTitle, contentItems);

            String scenarioTitle = LanguageManager.get("editor_sec_scenario");
            ArrayList<MenuButton> scenarioItems = new ArrayList<>();
            boolean workshop = isWorkshop(mod);
            MenuButton rename = new MenuButton(LanguageManager.get("editor_btn_rename_short"), "", 1, new ScenarioAction(this, mod, 10));
            rename.value = mod.name;
            rename.span = 2;
            // Workshop scenarios are read-only here: rename, year and delete are disabled, and
            // clone becomes a workshop import spanning two columns.
            boolean editable = !workshop;
            rename.enabled = editable;
            scenarioItems.add(rename);
            MenuButton year = new MenuButton(LanguageManager.get("editor_btn_year_short"), "", 1, new ScenarioAction(this, mod, 0));
            year.value = String.valueOf(mod.year);
            year.enabled = editable;
            scenarioItems.add(year);
            MenuButton clone = new MenuButton(LanguageManager.get(workshop ? "editor_btn_workshop_import" : "editor_btn_clone"),
                    workshop ? "" : "", workshop ? 3 : 1, new ScenarioAction(this, mod, 1));
            clone.span = workshop ? 2 : 1;
            clone.tooltip = LanguageManager.get(workshop ? "editor_workshop_import_tip" : "editor_btn_clone_tip");
            scenarioItems.add(clone);
            String id = mod.folderName;
            // A built-in scenario with its own written files gets a revert button in place of
            // delete.
            boolean revert = ScenarioData.isBuiltIn(id) && hasModFiles(mod);
            MenuButton delete = new MenuButton(LanguageManager.get(revert ? "editor_btn_revert" : "editor_btn_delete"),
                    revert ? "" : "", revert ? 4 : 2, new ScenarioAction(this, mod, 2));
            delete.enabled = editable;
            delete.tooltip = LanguageManager.get(workshop ? "editor_workshop_readonly"
                    : revert ? "editor_btn_revert_tip" : "editor_btn_delete_tip");
            scenarioItems.add(delete);
            next = layoutSection(next, columns, cellWidth, columnGap, scenarioTitle, scenarioItems);

            String shareTitle = LanguageManager.get("editor_sec_share");
            ArrayList<MenuButton> shareItems = new ArrayList<>();
            MenuButton export = new MenuButton(LanguageManager.get("editor_btn_export"), "", 3, new ScenarioAction(this, mod, 3));
            export.span = 2;
            export.tooltip = LanguageManager.get("editor_export_tip");
            shareItems.add(export);
            // The open-folder button is added only when AppSupport.app is set.
            if (AppSupport.app != null) {
                MenuButton openFolder = new MenuButton(LanguageManager.get("editor_btn_open_folder"), "", 1, new ScreenAction(this, 0));
                openFolder.tooltip = LanguageManager.get("editor_open_folder_tip");
                shareItems.add(openFolder);
            }
            next = layoutSection(next, columns, cellWidth, columnGap, shareTitle, shareItems);

            String workshopTitle = LanguageManager.get("editor_sec_workshop");
            ArrayList<MenuButton> workshopItems = new ArrayList<>();
            ScenarioData.isBuiltIn(id);
            boolean published = isPublished(mod);
            MenuButton publish = new MenuButton(LanguageManager.get(published ? "editor_update_mod" : "editor_publish"), "", 3,
                    new ScreenAction(this, mod, 7));
            publish.span = published ? 2 : 3;
            // Created disabled, with a tooltip key that gives the reason; buttonAt skips disabled
            // buttons, so it is shown but never reacts. The unpublish button below is disabled the
            // same way.
            publish.enabled = false;
            publish.tooltip = LanguageManager.get("workshop_err_no_steam");
            workshopItems.add(publish);
            if (published) {
                MenuButton openPage = new MenuButton(LanguageManager.get("editor_btn_open_workshop_page"), "", 1,
                        new ScenarioAction(this, mod, 4));
                openPage.value = mod.steamPublishedId;
                workshopItems.add(openPage);
                MenuButton unpublish = new MenuButton(LanguageManager.get("workshop_btn_unpublish"), "", 2,
                        new ScreenAction(this, mod, 8));
                unpublish.span = 3;
                unpublish.enabled = false;
                workshopItems.add(unpublish);
            }
            // The last section's bottom less the viewport height is how far the details can
            // scroll; content that fits gives 0.
            float maxDetail = detailMaxScroll = Math.max(0.0F,
                    layoutSection(next, columns, cellWidth, columnGap, workshopTitle, workshopItems) - detailHeight);
            // Clamped because the new content may be shorter than before, then applied so that
            // every detail button gets its screen y and visibility.
            detailScroll = Math.max(0.0F, Math.min(detailScroll, maxDetail));
            applyDetailScroll();
        }
    }

    private void pendingReset() {
        pressedButton = null;
    }

    /**
     * Draws one button: box, optional selection strip, icon, right-aligned value and a title with
     * an optional description line. Hidden or zero-sized buttons draw nothing.
     */
    public final void drawButton(MenuButton button) {
        if (button.visible && button.width > 0 && button.height > 0) {
            // Pressed buttons draw shifted 3 px, and the icon and text shift with them.
            int pressOffset = button.pressed ? 3 : 0;
            Color fill;
            if (button.enabled) {
                boolean selected = button.selected;
                Color base;
                if (selected) {
                    base = UiDraw.selectedColor;
                } else {
                    // kind picks the fill: 0 green, 2 danger, 3 blue, anything else the default
                    // button colour. Selected buttons ignore kind.
                    int kind = button.kind;
                    if (kind == 0) {
                        base = UiDraw.greenColor;
                    } else if (kind == 2) {
                        base = UiDraw.dangerColor;
                    } else if (kind == 3) {
                        base = UiDraw.blueColor;
                    } else {
                        base = UiDraw.buttonColor;
                    }
                }
                // Hover blends 18 percent toward white: a red channel of 0.2 becomes 0.2 + 0.8 ×
                // 0.18 = 0.344. Selected buttons do not lighten on hover.
                fill = button.hovered && !selected ? tmpColorA.set(base).lerp(1.0F, 1.0F, 1.0F, base.a, 0.18F) : base;
            } else {
                fill = UiDraw.disabledColor;
            }
            // Enabled text takes the contrast colour of its fill; disabled buttons use a fixed
            // text colour on a faded box.
            Color textColor = button.enabled ? UiDraw.contrastText(fill) : UiDraw.disabledTextColor;
            if (button.enabled) {
                UiDraw.drawButtonBox(button.x, button.y, button.width, button.height, pressOffset, fill, batch);
            } else {
                UiDraw.drawButtonBoxFaded(0.7F, button.x, button.y, button.width, button.height, 0, fill, batch);
            }
            if (button.selected) {
                // Selected buttons get an accent strip 4 dp above their bottom edge, inset 4 dp on
                // each side.
                int barHeight = Math.max(UiDraw.dp(3), UiDraw.dp(4));
                UiDraw.fillRect(batch, UiDraw.dp(4) + button.x, button.y + button.height - barHeight - UiDraw.dp(4),
                        button.width - UiDraw.dp(8), barHeight, UiDraw.accentColor);
            }
            int left = button.x + pressOffset;
            int top = button.y + pressOffset;
            int padding = UiDraw.dp(10);
            int iconSize = Math.min(button.height - UiDraw.dp(10), UiDraw.dp(22));
            boolean hasIcon = iconFont != null;
            String title = button.title;
            boolean hasTitle = title != null && !title.isEmpty();
            // Buttons without a title show only a centred icon; without an icon font they show
            // nothing.
            if (hasIcon && !hasTitle) {
                drawIcon(button.width / 2.0F + left, button.height / 2.0F + top, iconSize, textColor, button.icon);
                return;
            }
            if (!hasTitle) {
                return;
            }
            int textStart = left + padding;
            int textX = (hasIcon ? UiDraw.dp(8) + iconSize : 0) + textStart;
            int textRight = button.width + left - padding;
            // Too narrow for a label: show the icon alone.
            if (hasIcon && textRight - textX < bodyLineHeight() * 1.8F) {
                drawIcon(button.width / 2.0F + left, button.height / 2.0F + top, iconSize, textColor, button.icon);
                return;
            }
            if (hasIcon) {
                drawIcon(iconSize / 2.0F + textStart, button.height / 2.0F + top, iconSize, textColor, button.icon);
            }
            String value = button.value;
            Color faded = tmpColorB;
            if (value != null && !value.isEmpty()) {
                // The value is fitted to a third of the button width, but at least 20 dp.
                String shownValue = UiDraw.fitText(UiDraw.fontSmall, button.value, Math.max(UiDraw.dp(20), button.width / 3));
                GlyphLayout measure = UiDraw.measure;
                measure.setText(UiDraw.fontSmall, shownValue);
                int valueWidth = (int) Math.ceil(measure.width);
                int valueX = textRight - valueWidth;
                // The value is drawn only if more than 30 dp remain for the title; the title's
                // right edge then moves left past it.
                if (valueX > UiDraw.dp(30) + textX) {
                    UiDraw.drawSmall(valueX, UiDraw.textY(UiDraw.fontSmall, top, button.height),
                            faded.set(textColor.r, textColor.g, textColor.b, textColor.a * 0.72F), batch, shownValue);
                    textRight = textRight - valueWidth - UiDraw.dp(8);
                }
            }
            int textWidth = Math.max(UiDraw.dp(16), textRight - textX);
            String description = button.description;
            if (description != null && !description.isEmpty()) {
                BitmapFont smallFont = UiDraw.fontSmall;
                // The title and the description are centred together as one block: a body line
                // plus the small font's cap height.
                int blockHeight = bodyLineHeight() + (smallFont != null ? Math.round(smallFont.getCapHeight()) : smallLineHeight());
                int blockTop = Math.max(UiDraw.dp(4), (button.height - blockHeight) / 2) + top;
                float maxWidth = textWidth;
                UiDraw.drawBody(textX, blockTop, textColor, batch, UiDraw.fitText(UiDraw.fontBody, title, maxWidth));
                String shownDescription = UiDraw.fitText(UiDraw.fontSmall, button.description, maxWidth);
                UiDraw.drawSmall(textX, bodyLineHeight() + blockTop,
                        faded.set(textColor.r, textColor.g, textColor.b, textColor.a * 0.72F), batch, shownDescription);
            } else {
                String shownTitle = UiDraw.fitText(UiDraw.fontBody, title, textWidth);
                UiDraw.drawBody(textX, UiDraw.textY(UiDraw.fontBody, top, button.height), textColor, batch, shownTitle);
            }
        }
    }

    /**
     * The text is centred and fitted to the badge width less 8 dp, in a colour chosen for contrast
     * with the fill.
     */
    public final void drawBadge(int x, int y, int width, String text, Color color) {
        int height = badgeHeight();
        UiDraw.fillRounded(batch, x, y, width, height, color);
        Color textColor = UiDraw.contrastText(color);
        UiDraw.drawFitCentered(batch, text, width / 2 + x, height / 2 + y, width - UiDraw.dp(8), textColor, 0.7F);
    }

    /**
     * Draws an icon glyph centred on centerX by scaling the shared icon font from its reference
     * size to the requested size. Nothing is drawn without the font or for an empty icon.
     */
    public final void drawIcon(float centerX, float centerY, int size, Color color, String icon) {
        if (iconFont == null || icon.isEmpty()) return;

        // The reference size matches the pixel size show() generates the font at, so a size equal
        // to it draws at scale 1.
        float baseSize = Math.max(1, Math.round(UiDraw.uiScale * 28.0F));
        float prev = iconFont.getData().scaleX;

        try {
            BitmapFont.BitmapFontData data = iconFont.getData();
            float scale = size / baseSize;
            data.setScale(scale, scale);
            iconFont.setColor(color);
            GlyphLayout runs = UiDraw.measure;
            runs.setText(iconFont, icon);
            iconFont.draw(batch, icon, centerX - runs.width / 2.0F, centerY);
        } finally {
            // Restored in finally so other users of iconFont see its usual scale and white colour
            // even if drawing throws.
            iconFont.getData().setScale(prev, prev);
            iconFont.setColor(Color.WHITE);
        }
    }

    /**
     * Draws a muted label on the left and the value right-aligned within metaWidth, then returns
     * the y of the next row. The value is skipped when 20 dp or less remain for it. The row step
     * has to match layout's metaRows sum, or the description and sections would be placed at the
     * wrong height.
     */
    public final int drawMetaRow(int x, String label, int y, String value) {
        int rowStep = smallLineHeight() + UiDraw.dp(5);
        UiDraw.drawSmall(x, y, UiDraw.mutedTextColor, batch, label);
        GlyphLayout measure = UiDraw.measure;
        measure.setText(UiDraw.fontSmall, label);
        int labelWidth = UiDraw.dp(10) + (int) Math.ceil(measure.width);
        int rightPadding = UiDraw.dp(6);
        int valueSpace = metaWidth - labelWidth - rightPadding;
        if (valueSpace > UiDraw.dp(20)) {
            String shown = UiDraw.fitText(UiDraw.fontSmall, value == null ? "" : value, valueSpace);
            measure.setText(UiDraw.fontSmall, shown);
            UiDraw.drawSmall(x + metaWidth - rightPadding - (int) Math.ceil(measure.width), y, UiDraw.textColor, batch, shown);
        }
        return y + rowStep;
    }

    /**
     * The thumb length is the viewport's share of the total: a 400 px track with a max of 600
     * gives 400/1000 × 400 = 160 px, never less than 24 dp. The thumb moves over the track less
     * its own length in proportion to scroll/max. Nothing is drawn when there is nothing to
     * scroll.
     */
    public final void drawScrollbar(float scroll, float max, int x, int y, int height) {
        if (max <= 0.0F) {
            return;
        }
        int barWidth = UiDraw.dp(4);
        float trackHeight = height;
        int thumbHeight = Math.max(UiDraw.dp(24), (int) (trackHeight / (max + trackHeight) * trackHeight));
        UiDraw.fillRect(batch, x, y, barWidth, height, UiDraw.trackColor);
        UiDraw.fillRect(batch, x, (int) (scroll / max * (height - thumbHeight)) + y, barWidth, thumbHeight, UiDraw.neutralColor);
    }

    /**
     * Height of the list footer, which has to match what layout places there: one button row when
     * narrow, two stacked rows with 10 dp between them otherwise, 12 dp on top, plus the restore
     * button and 8 dp when any built-in is disabled.
     */
    public final int listFooterHeight() {
        int height;
        if (narrowLayout) {
            height = actionButtonHeight();
        } else {
            height = actionButtonHeight() + UiDraw.dp(10) + actionButtonHeight();
        }
        height = UiDraw.dp(12) + height;
        TradeRules settings = TradeRules.getInstance();
        for (String builtinId : ScenarioData.BUILTIN_IDS) {
            if (!settings.isEnabled(builtinId)) {
                height = height + Math.max(UiDraw.dp(32), smallLineHeight() + UiDraw.dp(12)) + UiDraw.dp(8);
                break;
            }
        }
        return height;
    }

    /**
     * Places a titled section's buttons in a grid of columns starting at top, and returns where
     * the next section starts. baseY is relative to the detail content, not the screen. An empty
     * list adds no header and returns top unchanged.
     */
    public final int layoutSection(int top, int columns, int cellWidth, int gap, String title, ArrayList<MenuButton> items) {
        if (items.isEmpty()) {
            return top;
        }
        SectionHeader header = new SectionHeader(title);
        header.baseY = top;
        sections.add(header);
        // Buttons start below the header's line (one small line plus 12 dp) and a further 4 dp.
        int y = top + smallLineHeight() + UiDraw.dp(12) + UiDraw.dp(4);
        int buttonHeight = actionButtonHeight();
        int column = 0;
        for (MenuButton button : items) {
            // A span wider than the grid is cut to the column count, so the map's span of 3 fills
            // one row of a 2-column grid.
            int span = Math.max(1, Math.min(button.span, columns));
            // An item that does not fit the rest of the row starts a new row, leaving cells empty.
            if (column + span > columns) {
                y = y + buttonHeight + UiDraw.dp(8);
                column = 0;
            }
            button.baseY = y;
            button.height = buttonHeight;
            button.x = detailX + column * (cellWidth + gap);
            // A spanning button also covers the gaps it crosses: span 2 with 200 px cells and 10
            // px gaps is 410 px wide.
            button.width = (span - 1) * gap + cellWidth * span;
            detailButtons.add(button);
            column += span;
            if (column >= columns) {
                y = y + buttonHeight + UiDraw.dp(8);
                column = 0;
            }
        }
        // A partly filled last row still counts its full height; 10 dp separate this section from
        // the next.
        int bottom = column != 0 ? y + buttonHeight + UiDraw.dp(8) : y;
        return UiDraw.dp(10) + bottom;
    }

    /**
     * Releases the same resources as hide and nulls both fields, so releasing twice does nothing
     * more.
     */
    @Override
    public final void dispose() {
        Texture preview = mapPreview;
        if (preview != null) {
            preview.dispose();
            mapPreview = null;
        }
        BitmapFont font = iconFont;
        if (font != null) {
            font.dispose();
            iconFont = null;
        }
    }

    /**
     * Lays out for the current size, installs a fresh input handler, builds the icon font if
     * needed and checks that the remembered selection still exists.
     */
    @Override
    public final void show() {
        // Resize comes first so that layout and selection work with the current window size.
        resize(AppSupport.graphics.getWidth(), AppSupport.graphics.getHeight());
        AppSupport.input.setInputProcessor(new EditorSelectInputHandler(this));
        // The font is built only when missing; hide releases it, so each return to this screen
        // builds it again.
        if (iconFont == null) {
            try {
                t_2 files = Budget.files;
                Files.FileType type = Files.FileType.Internal;
                AssetManager assets = files.c;
                AndroidFileHandle fontFile = new g_2(assets, "MaterialIcons-Regular.ttf", type);
                if (fontFile.exists()) {
                    FreeTypeFontGenerator generator = new FreeTypeFontGenerator(fontFile);
                    FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
                    parameter.characters = "";
                    parameter.size = Math.max(8, Math.round(UiDraw.uiScale * 28.0F));
                    parameter.color = Color.WHITE;
                    parameter.minFilter = Texture.TextureFilter.Linear;
                    parameter.magFilter = Texture.TextureFilter.Linear;
                    // flip matches the y-down projection that updateProjection builds.
                    parameter.flip = true;
                    GlyphParameters data = new GlyphParameters();
                    data.xChars = new char[]{"".charAt(0)};
                    data.capChars = new char[]{"".charAt(0)};
                    iconFont = generator.generateFont(parameter, data);
                    generator.dispose();
                }
            } catch (Exception e) {
                b_2 app = AppSupport.app;
                app.log("EditorSelectScreen", "Icon font unavailable: " + e.getMessage());
                iconFont = null;
            }
        }
        EventImageCache.disposeAll();
        ScenarioData selected = selectedMod;
        if (selected != null) {
            try {
                // If the selected scenario's descriptor is gone, the selection is dropped and the
                // list reloaded, which selects the first visible entry. Lookup errors are ignored
                // and keep the selection.
                if (!ScenarioFileResolver.locate(ScenarioData.descriptorPath(selected.directory)).exists()) {
                    selectedMod = null;
                    reload();
                }
            } catch (Exception ignored) {
            }
            // hide() released the preview: the same selection loads it again, the panel kept where it was.
            if (selectedMod == selected && mapPreview == null) {
                float scroll = detailScroll;
                // selectScenario returns early for the same instance, so the field is cleared
                // first. The detail scroll that selectScenario resets is then restored and layout
                // re-run to clamp and apply it.
                selectedMod = null;
                selectScenario(selected);
                detailScroll = scroll;
                layout();
            }
        } else if (!filteredScenarios.isEmpty()) {
            selectScenario(filteredScenarios.get(0));
        }
    }

    /**
     * True while a busy task runs or any overlay is open; render hides tooltips then, and isBusy
     * gives the input handler the same test.
     */
    public final boolean isModalOpen() {
        return busy || backgroundPanel.active || toastPanel.active || dialogPanel.visible || newScreenPanel.active
                || hubGlow.active;
    }

    /**
     * Copies source into a new folder named newId on the busy thread, writes a fresh descriptor
     * for it, then selects the copy. A null or blank id does nothing, and nothing starts while
     * another task is busy.
     */
    public final void cloneScenario(final ScenarioData source, final String newId, final String newName) {
        if (newId != null && !newId.trim().isEmpty()) {
            // Built once, so the copy's descriptor file and the ScenarioData selected afterwards
            // carry the same description.
            final String description = LanguageManager.format("editor_cloned_from", source.name);
            runBusy(LanguageManager.format("editor_busy_clone", source.name), new Task() {
                @Override
                public final void onComplete(Throwable error) {
                    // revertDir is taken and cleared whatever the outcome; after a failure the
                    // folder it named stays on disk.
                    FileHandle reverted = revertDir;
                    revertDir = null;
                    if (error != null) {
                        boolean noSeeding = ScenarioFileResolver.noExternalSeeding;
                        AppSupport.app.error("EditorSelectScreen", "Cloning failed (externalSeeding=" + !noSeeding + ")", error);
                        // The text names the source folder and the error, with "[seeding]" added
                        // when noExternalSeeding is false.
                        showMessage(LanguageManager.format("editor_clone_failed_empty", source.folderName) + "\n\n"
                                + describeError(error) + (!noSeeding ? "  [seeding]" : ""));
                        return;
                    }
                    if (reverted != null) {
                        reverted.deleteDirectory();
                    }
                    // A fresh ScenarioData for the copy becomes the selection; reload then finds
                    // the loaded entry with the same folder name and selects that one instead.
                    selectedMod = new ScenarioData(newId, newName, description, source.year, "scenarios/" + newId + "/");
                    reload();
                }

                @Override
                public final void run() throws IOException {
                    ScenarioData mod = source;
                    LinkedHashMap<String, FileHandle> files = ScenarioFileResolver.listFiles(mod.directory);
                    // Throws when the source has no files or no political map, so in both cases
                    // nothing is written.
                    if (files.isEmpty()) {
                        throw new IOException("no files found for " + mod.folderName);
                    }
                    // A scenario can only be cloned when it has a political map.
                    for (String path : files.keySet()) {
                        // Any file ending in political.png or world_map_colors.png allows the
                        // copy; the body returns after copying, so it runs at most once.
                        if (!path.endsWith("political.png") && !path.endsWith("world_map_colors.png")) {
                            continue;
                        }
                        String id = newId;
                        FileHandle targetDir = ScenarioFileResolver.getFileHandle("scenarios/" + id + "/");
                        // An existing folder under the new id is deleted first, so the copy
                        // replaces it completely.
                        if (targetDir.exists()) {
                            targetDir.deleteDirectory();
                        }
                        targetDir.mkdirs();
                        String oldPrefix = mod.folderName + "_";
                        String newPrefix = id + "_";
                        int copied = 0;
                        for (Map.Entry<String, FileHandle> entry : files.entrySet()) {
                            String key = entry.getKey();
                            if (key == null) {
                                continue;
                            }
                            // The filters look only at the lower-cased file name, while the copy
                            // keeps the original relative path.
                            String name = key.toLowerCase(Locale.ROOT);
                            int slash = name.lastIndexOf('/');
                            if (slash >= 0) {
                                name = name.substring(slash + 1);
                            }
                            // Leaves out previews, caches, backup and old copies, temporary files
                            // and names ending in a tilde, so the new scenario starts without
                            // them.
                            if (!name.endsWith("preview.png") && !name.endsWith("_preview.png")
                                    && !ScenarioFileResolver.isNoisyOrSdfCache(key)
                                    && !name.equals("cache.bin") && !name.contains("_backup") && !name.contains("_old")
                                    && !name.contains("_preriver") && !name.contains("_prex3") && !name.endsWith(".tmp")
                                    && !name.endsWith("~")) {
                                // Segments starting with the source folder name and an underscore
                                // are renamed: for ids src and new, src_map.png becomes
                                // new_map.png.
                                FileHandle target = targetDir.child(rebasePath(key, oldPrefix, newPrefix));
                                target.parent().mkdirs();
                                entry.getValue().copyTo(target);
                                copied++;
                            }
                        }
                        AppSupport.app.log("EditorSelectScreen",
                                "Cloned " + mod.folderName + " -> " + id + " (" + copied + " files)");
                        FileHandle descriptor = ScenarioFileResolver.locate(mod.directory + "scenario.txt");
                        String kmLine = "";
                        if (descriptor.exists()) {
                            try {
                                // The last km_per_pixel line of the source descriptor wins; read
                                // errors leave the line empty.
                                for (String line : descriptor.readString("UTF-8").replace("\r", "").split("\n")) {
                                    if (line.trim().toLowerCase(Locale.ROOT).startsWith("km_per_pixel")) {
                                        kmLine = line.trim() + "\n";
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        if (kmLine.isEmpty()) {
                            // Without such a line, the default for the source's folder is used,
                            // and only when it is positive.
                            float kmPerPixel = ScenarioData.defaultKmPerPixel(mod.folderName);
                            if (kmPerPixel > 0.0F) {
                                kmLine = "km_per_pixel=" + kmPerPixel + "\n";
                            }
                        }
                        // scenario.txt is written anew rather than copied, so the name,
                        // description and year belong to the copy.
                        targetDir.child("scenario.txt")
                                .writeString("name=" + newName + "\ndescription=" + description + "\nyear=" + mod.year + "\n" + kmLine, false, "UTF-8");
                        FileHandle[] children = targetDir.list();
                        for (FileHandle child : children) {
                            String childName = child.file().getName();
                            // Copied scenario_*.txt files are deleted from the new root, leaving
                            // the fresh scenario.txt as its only descriptor there.
                            if (childName.startsWith("scenario_") && childName.endsWith(".txt")) {
                                child.delete();
                            }
                        }
                        return;
                    }
                    throw new IOException("no political map in " + mod.folderName);
                }
            });
        }
    }

    /**
     * Refills filteredScenarios from scenarios by filter mode, then by search text, and scrolls
     * the list back to the top. It does not lay out: the row caches, maxScroll and buttons stay
     * stale until the caller runs layout.
     */
    public final void applyFilter() {
        ArrayList<ScenarioData> filtered = filteredScenarios;
        filtered.clear();
        for (ScenarioData mod : scenarios) {
            int mode = filterMode;
            boolean matches = true;
            boolean inFilter;
            if (mode == 1) {
                inFilter = mod != null && !ScenarioData.isBuiltIn(mod.folderName) && !isWorkshop(mod);
            } else if (mode == 2) {
                inFilter = ScenarioData.isBuiltIn(mod.folderName);
            } else if (mode == 3) {
                inFilter = isWorkshop(mod);
            } else {
                inFilter = true;
            }
            if (inFilter) {
                String search = searchText;
                // The query is trimmed and lower-cased; an empty query lets every entry of the
                // mode through.
                String query = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
                if (!query.isEmpty()) {
                    String name = mod.name;
                    if (name == null || !name.toLowerCase(Locale.ROOT).contains(query)) {
                        String id = mod.folderName;
                        if (id == null || !id.toLowerCase(Locale.ROOT).contains(query)) {
                            String author = mod.author;
                            if (author == null || !author.toLowerCase(Locale.ROOT).contains(query)) {
                                // Matches the name, then the folder name, then the author, then
                                // the year, all as case-insensitive substrings, so the query 19
                                // finds year 1936.
                                matches = String.valueOf(mod.year).contains(query);
                            }
                        }
                    }
                }
                if (matches) {
                    filtered.add(mod);
                }
            }
        }
        // The scroll resets because the row indexes have changed.
        scrollOffset = 0.0F;
        scrollVelocity = 0.0F;
    }

    /**
     * Loads all scenarios again, keeps the selection when a loaded entry has the same folder name,
     * and otherwise selects the first visible one. The kept entry is searched in the full list, so
     * a selection hidden by the filter stays selected.
     */
    public final void reload() {
        ArrayList<ScenarioData> all = scenarios = ScenarioData.loadAll(true);
        ScenarioData keep = null;
        if (selectedMod != null) {
            for (ScenarioData mod : all) {
                if (mod.folderName.equals(selectedMod.folderName)) {
                    keep = mod;
                    break;
                }
            }
        }
        applyFilter();
        if (keep == null && !filteredScenarios.isEmpty()) {
            keep = filteredScenarios.get(0);
        }
        // Cleared so that selectScenario, which skips the same instance, always recounts, reloads
        // the preview and lays out.
        selectedMod = null;
        if (keep != null) {
            selectScenario(keep);
        } else {
            // No scenario at all: counts, scroll and preview are reset by hand, since
            // selectScenario is not called to lay out.
            selectedMod = null;
            eventCount = 0;
            formableCount = 0;
            detailScroll = 0.0F;
            Texture preview = mapPreview;
            if (preview != null) {
                preview.dispose();
                mapPreview = null;
            }
            layout();
        }
    }

    /**
     * Releases the preview and the icon font so they do not stay in memory while another screen
     * runs; show() loads both again.
     */
    @Override
    public final void hide() {
        Texture preview = mapPreview;
        if (preview != null) {
            preview.dispose();
            mapPreview = null;
        }
        BitmapFont font = iconFont;
        if (font != null) {
            font.dispose();
            iconFont = null;
        }
    }

    /**
     * Ignored while a task is already running, so a second request cannot start a parallel job.
     * The message and timer are set before the thread starts, so the overlay appears on the next
     * frame. The thread is a daemon and does not keep the process alive.
     */
    public final void runBusy(String message, Task task) {
        if (busy) {
            return;
        }
        busy = true;
        busyMessage = message;
        busyTime = 0.0F;
        Thread thread = new Thread(new DispatchTask(this, 6, task), "");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public final void render(float delta) {
        ScreenUtil.clear(BACKGROUND_COLOR);
        BackgroundManager.get().update(delta);
        // Dialogs update before anything is drawn, so this frame shows their new state.
        backgroundPanel.update(delta);
        toastPanel.update(delta);
        WorkshopEditor dialog = dialogPanel;
        if (dialog.visible) {
            dialog.openTime += delta;
            dialog.time += delta;
            if (dialog.pressing) {
                dialog.pressTime += delta;
            } else if (dialog.deleteHeld) {
                float timer = dialog.deleteTimer + delta;
                dialog.deleteTimer = timer;
                if (timer > 0.4F) {
                    dialog.deleteTimer = timer - 0.04F;
                    dialog.deleteChar();
                }
            }
        }
        NewLevelDialog newDialog = newScreenPanel;
        // syncFromHub runs every frame, whether the dialog is visible or not.
        newDialog.syncFromHub();
        if (newDialog.visible) {
            newDialog.openTime += delta;
            newDialog.time += delta;
            if (newDialog.deleteHeld) {
                float timer = newDialog.deleteTimer + delta;
                newDialog.deleteTimer = timer;
                if (timer > 0.4F) {
                    newDialog.deleteTimer = timer - 0.04F;
                    newDialog.deleteChar();
                }
            }
        }
        SelectionMenu menu = hubGlow;
        menu.visible = menu.active;
        if (menu.visible) {
            menu.time += delta;
        }
        if (busy) {
            busyTime += delta;
        }
        // Kinetic list scrolling after a fling.
        if (!listDragging && Math.abs(scrollVelocity) > 0.1F) {
            // The offset is clamped at both ends while the velocity keeps decaying; speeds of 0.1
            // px/s or less are no longer applied.
            float scroll = scrollOffset = scrollVelocity * delta + scrollOffset;
            scrollOffset = Math.max(0.0F, Math.min(maxScroll, scroll));
            double velocity = scrollVelocity;
            // Exponential decay: at 60 frames a second each frame keeps exp(−0.1) ≈ 90 percent of
            // the speed, and after one second about 0.25 percent remains.
            scrollVelocity = (float) (Math.exp(delta * -6.0F) * velocity);
        }
        batch.setProjectionMatrix(projection);
        batch.begin();
        BackgroundManager.get().draw(batch, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        UiDraw.drawBackdrop(batch, 0, 0, UiDraw.screenWidth, UiDraw.screenHeight, UiDraw.dp(30));
        UiDraw.drawPanel(batch, titleBarX, titleBarY, titleBarWidth, titleBarHeight);
        UiDraw.drawPanel(batch, listPanelX, listPanelY, listPanelWidth, listPanelHeight);
        UiDraw.drawPanel(batch, detailPanelX, detailPanelY, detailPanelWidth, detailPanelHeight);
        UiDraw.drawPanel(batch, hubX, hubY, hubWidth, hubHeight);

        int titlePadding = UiDraw.dp(10);
        int afterBack = titleBarX + titlePadding + backButtonWidth;
        int titleX = UiDraw.dp(16) + afterBack;
        String title = LanguageManager.get(TITLE);
        int titleRight = titleBarX + titleBarWidth - titlePadding;
        int countWidth;
        if (!narrowLayout) {
            // The count label shows visible over total scenarios, and only in the wide layout.
            String countLabel = LanguageManager.format("editor_count_label", String.valueOf(filteredScenarios.size()),
                    String.valueOf(scenarios.size()));
            GlyphLayout measure = UiDraw.measure;
            measure.setText(UiDraw.fontSmall, countLabel);
            countWidth = (int) Math.ceil(measure.width);
            UiDraw.drawSmall(titleRight - countWidth, UiDraw.textY(UiDraw.fontSmall, titleBarY, titleBarHeight),
                    UiDraw.mutedTextColor, batch, countLabel);
        } else {
            countWidth = 0;
        }
        // The title is truncated to fit between the back button and the count label, and skipped
        // below 40 dp.
        int titleSpace = titleRight - countWidth - UiDraw.dp(16) - titleX;
        if (titleSpace > UiDraw.dp(40)) {
            String shownTitle = UiDraw.truncateText(UiDraw.fontTitle, title, titleSpace, "...");
            UiDraw.drawTitle(titleX, UiDraw.textY(UiDraw.fontTitle, titleBarY, titleBarHeight), UiDraw.textColor, batch, shownTitle);
        }

        GL20 gl = Budget.gl;
        // Earlier drawing is flushed before clipping is turned on, so the panels are not cut by
        // the scissor. glScissor uses a bottom-left origin, so the top-down y is flipped:
        // screenHeight − listY − listHeight.
        batch.flush();
        gl.glEnable(3089);
        HdpiUtils.glScissor(listX, UiDraw.screenHeight - listY - listHeight, listWidth, listHeight);
        ArrayList<ScenarioData> filtered = filteredScenarios;
        // An empty list shows an icon, a message and a hint centred in the viewport.
        if (filtered.isEmpty()) {
            int centerY = listHeight / 2 + listY;
            float centerX = listWidth / 2.0F + listX;
            float iconY = centerY - bodyLineHeight();
            Color muted = UiDraw.mutedTextColor;
            drawIcon(centerX, iconY, UiDraw.dp(30), muted, "");
            UiDraw.drawBodyCentered(listWidth / 2 + listX, UiDraw.dp(6) + centerY, UiDraw.textColor, batch,
                    LanguageManager.get("editor_list_empty"));
            String hint = LanguageManager.get("editor_list_empty_hint");
            int hintY = UiDraw.dp(6) + centerY;
            UiDraw.drawSmallCentered(listWidth / 2 + listX, bodyLineHeight() + hintY, muted, batch, hint);
        } else {
            int firstTop = listY - (int) scrollOffset;
            for (int index = 0; index < filtered.size(); index++) {
                int rowH = rowHeight;
                int rowY = firstTop + index * (rowH + rowGap);
                // Only rows that overlap the viewport are drawn; the scissor trims the partly
                // visible ones.
                if (rowH + rowY >= listY && rowY <= listY + listHeight) {
                    ScenarioData mod = filtered.get(index);
                    ScenarioData selected = selectedMod;
                    // Compared by folder name, so the row stays highlighted after reload swaps in
                    // a new instance.
                    boolean isSelected = selected != null && selected.folderName.equals(mod.folderName);
                    boolean isHovered = hoveredRow == index;
                    Color rowFill = isSelected ? UiDraw.selectedColor
                            : isHovered ? UiDraw.hoverColor : index % 2 == 0 ? UiDraw.rowEvenColor : UiDraw.rowOddColor;
                    UiDraw.fillRounded(batch, listX, rowY, listWidth, rowHeight, rowFill);
                    if (isSelected) {
                        UiDraw.fillRect(batch, listX, rowY, UiDraw.dp(4), rowHeight, UiDraw.accentColor);
                    }
                    int rowPadding = UiDraw.dp(12);
                    int textX = listX + rowPadding;
                    // The caches can be shorter than the list after a filter without a layout;
                    // such rows fall back to the folder name and no subtitle.
                    String rowTitle = index < rowTitles.size() ? rowTitles.get(index) : mod.folderName;
                    String subtitle = index < rowSubtitles.size() ? rowSubtitles.get(index) : "";
                    BitmapFont bodyFont = UiDraw.fontBody;
                    // The title alone is centred by its cap height; with a subtitle, the body
                    // line, 2 dp and the small cap height are centred as one block.
                    float textHeight = bodyFont != null ? bodyFont.getCapHeight() : UiDraw.dp(10);
                    BitmapFont smallFont = UiDraw.fontSmall;
                    float smallHeight = smallFont != null ? smallFont.getCapHeight() : UiDraw.dp(7);
                    if (!subtitle.isEmpty()) {
                        textHeight = UiDraw.dp(2) + bodyLineHeight() + smallHeight;
                    }
                    int textY = Math.round((rowHeight - textHeight) / 2.0F) + rowY;
                    UiDraw.drawRowTitle(textX, textY, UiDraw.textColor, batch, rowTitle);
                    if (!subtitle.isEmpty()) {
                        int subtitleY = bodyLineHeight() + textY;
                        UiDraw.drawSmall(textX, UiDraw.dp(2) + subtitleY, UiDraw.mutedTextColor, batch, subtitle);
                    }
                    if (index < badgeWidths.size && index < rowBadges.size()) {
                        int badgeWidth = badgeWidths.get(index);
                        // The badge sits right-aligned on the title line and the year
                        // right-aligned on the subtitle line, matching the widths layout reserved.
                        drawBadge(listX + listWidth - rowPadding - badgeWidth, textY - UiDraw.dp(1), badgeWidth,
                                rowBadges.get(index), rowBadgeColors.get(index));
                    }
                    if (index < yearWidths.size && index < rowYears.size()) {
                        String year = rowYears.get(index);
                        int yearX = listX + listWidth - rowPadding - yearWidths.get(index);
                        int yearY = bodyLineHeight() + textY;
                        UiDraw.drawSmall(yearX, UiDraw.dp(2) + yearY, UiDraw.mutedTextColor, batch, year);
                    }
                }
            }
        }
        // Clipping is turned off again before the scrollbar, which is drawn over the list's right
        // edge.
        batch.flush();
        gl.glDisable(3089);
        drawScrollbar(scrollOffset, maxScroll, listX + listWidth - UiDraw.dp(4), listY, listHeight);

        ScenarioData selected = selectedMod;
        if (selected == null) {
            int centerX = detailX + detailWidth / 2;
            int centerY = detailHeight / 2 + detailY;
            float iconY = centerY - titleLineHeight();
            Color muted = UiDraw.mutedTextColor;
            drawIcon(centerX, iconY, UiDraw.dp(38), muted, "");
            UiDraw.drawTitleCentered(centerX, UiDraw.dp(8) + centerY, UiDraw.textColor, batch,
                    LanguageManager.get("editor_no_selection_title"));
            String hint = LanguageManager.get("editor_no_selection_hint");
            int hintY = UiDraw.dp(8) + centerY;
            UiDraw.drawSmallCentered(centerX, titleLineHeight() + hintY, muted, batch, hint);
        } else {
            GL20 detailGl = Budget.gl;
            batch.flush();
            detailGl.glEnable(3089);
            HdpiUtils.glScissor(detailX, UiDraw.screenHeight - detailY - detailHeight, detailWidth, detailHeight);
            ScenarioData mod = selectedMod;
            int previewX = detailX + previewOffsetX;
            int previewY = detailScrollTop;
            // The framed box is drawn even without a texture and then holds a placeholder icon and
            // label.
            UiDraw.drawFramed(batch, previewX, previewY, previewWidth, previewHeight, UiDraw.disabledColor, UiDraw.borderColor, 3);
            if (mapPreview != null) {
                int inset = UiDraw.dp(3);
                Texture preview = mapPreview;
                float innerHeight = previewHeight - inset * 2;
                int texWidth = preview.getTextureData().getWidth();
                int texHeight = mapPreview.getTextureData().getHeight();
                // flipY is true because the projection makes y grow downwards.
                batch.draw(preview, previewX + inset, previewY + inset, previewWidth - inset * 2, innerHeight, 0, 0, texWidth, texHeight, false, true);
            } else {
                float iconX = previewWidth / 2.0F + previewX;
                float iconY = previewHeight / 2.0F + previewY - smallLineHeight();
                Color muted = UiDraw.mutedTextColor;
                drawIcon(iconX, iconY, UiDraw.dp(34), muted, "");
                String noImage = LanguageManager.get("editor_no_map_image");
                int labelY = previewHeight / 2 + previewY;
                UiDraw.drawSmallCentered(previewWidth / 2 + previewX, smallLineHeight() + labelY, muted, batch, noImage);
            }
            int metaX = detailX + metaOffsetX;
            int metaY = detailScrollTop + metaOffsetY;
            String name = mod.name;
            String id = mod.folderName;
            String shownName = UiDraw.truncateText(UiDraw.fontTitle, name == null ? id : name, metaWidth, "...");
            UiDraw.drawTitle(metaX, metaY, UiDraw.textColor, batch, shownName);
            int badgeY = metaY + titleLineHeight() + UiDraw.dp(6);
            int badgeWidth = Math.min(UiDraw.dp(140), (metaWidth - UiDraw.dp(6)) / 2);
            drawBadge(metaX, badgeY, badgeWidth, badgeText, badgeColor);
            // A published scenario gets a second badge, except a workshop one, whose first badge
            // already says workshop.
            if (isPublished(mod) && !isWorkshop(mod)) {
                drawBadge(UiDraw.dp(6) + (metaX + badgeWidth), badgeY, badgeWidth, LanguageManager.get(BADGE_PUBLISHED), UiDraw.greenColor);
            }
            // Starts at the same offset layout used for metaTop (title line, 6 dp, badge, 10 dp),
            // so the rows end where layout expects the description.
            int rowY = badgeY + badgeHeight() + UiDraw.dp(10);
            rowY = drawMetaRow(metaX, LanguageManager.get("editor_meta_id"), rowY, id);
            rowY = drawMetaRow(metaX, LanguageManager.get("editor_meta_year"), rowY, String.valueOf(mod.year));
            String author = mod.author;
            if (author != null && !author.isEmpty()) {
                rowY = drawMetaRow(metaX, LanguageManager.get("editor_meta_author"), rowY, mod.author);
            }
            if (isPublished(mod)) {
                rowY = drawMetaRow(metaX, LanguageManager.get("editor_meta_workshop_id"), rowY, mod.steamPublishedId);
            }
            // The description is clipped to the overlap of its own capped height and the detail
            // viewport, so text past six lines or outside the viewport is hidden.
            if (descriptionHeight > 0 && !descriptionText.isEmpty() && UiDraw.fontSmall != null) {
                int descriptionY = UiDraw.dp(6) + rowY;
                int clipTop = Math.max(descriptionY, detailY);
                int clipBottom = Math.min(descriptionHeight + descriptionY, detailY + detailHeight);
                if (clipBottom > clipTop) {
                    batch.flush();
                    HdpiUtils.glScissor(metaX, UiDraw.screenHeight - clipBottom, metaWidth, clipBottom - clipTop);
                    // The font colour is saved component by component and restored in finally, and
                    // the detail scissor is set back, so the drawing that follows is unaffected
                    // even if this throws.
                    float red = UiDraw.fontSmall.getColor().r;
                    float green = UiDraw.fontSmall.getColor().g;
                    float blue = UiDraw.fontSmall.getColor().b;
                    float alpha = UiDraw.fontSmall.getColor().a;
                    try {
                        UiDraw.fontSmall.setColor(UiDraw.mutedTextColor);
                        UiDraw.fontSmall.draw(batch, descriptionText, metaX, descriptionY, metaWidth, 8, true);
                    } finally {
                        UiDraw.fontSmall.setColor(red, green, blue, alpha);
                        batch.flush();
                        HdpiUtils.glScissor(detailX, UiDraw.screenHeight - detailY - detailHeight, detailWidth, detailHeight);
                    }
                }
            }
            for (SectionHeader section : sections) {
                if (!section.visible) {
                    continue;
                }
                // Each visible header gets its label and, when at least 12 dp remain, a divider
                // running to the right edge.
                int labelY = UiDraw.dp(4) + section.y;
                String label = section.title;
                UiDraw.drawSectionLabel(detailX, labelY, UiDraw.mutedTextColor, batch, label);
                int labelWidth = (int) Math.ceil(UiDraw.textWidth(UiDraw.fontSmall, label));
                int lineX = UiDraw.dp(10) + (detailX + labelWidth);
                int lineWidth = detailX + detailWidth - lineX;
                if (lineWidth > UiDraw.dp(12)) {
                    int lineTop = UiDraw.dp(4) + section.y;
                    UiDraw.drawDivider(lineX, smallLineHeight() / 2 + lineTop, lineWidth, UiDraw.dividerColor, batch);
                }
            }
            // drawButton skips invisible buttons, so buttons scrolled out of view cost nothing.
            for (MenuButton button : detailButtons) {
                drawButton(button);
            }
            batch.flush();
            detailGl.glDisable(3089);
            drawScrollbar(detailScroll, detailMaxScroll, detailX + detailWidth - UiDraw.dp(4), detailY, detailHeight);
        }

        if (!compactHub) {
            String hubTitle = UiDraw.fitText(UiDraw.fontSmall, LanguageManager.get("editor_hub_title"), hubWidth - UiDraw.dp(20));
            UiDraw.drawSmallCentered(hubWidth / 2 + hubX, UiDraw.dp(20) + hubY, UiDraw.mutedTextColor, batch, hubTitle);
        }
        for (MenuButton button : buttons) {
            drawButton(button);
        }

        // Tooltips appear only when no overlay is open: first for a hovered fixed button, then for
        // a visible hovered detail button, drawn 6 dp below it.
        if (!isModalOpen()) {
            MenuButton hovered = null;
            for (MenuButton button : buttons) {
                if (button.hovered && button.tooltip != null) {
                    hovered = button;
                    break;
                }
            }
            if (hovered == null) {
                for (MenuButton button : detailButtons) {
                    if (button.hovered && button.visible && button.tooltip != null) {
                        hovered = button;
                        break;
                    }
                }
            }
            if (hovered != null) {
                int tooltipX = hovered.width / 2 + hovered.x;
                int tooltipY = UiDraw.dp(6) + (hovered.y + hovered.height);
                Tooltip.draw(batch, hovered.tooltip, tooltipX, tooltipY);
            }
        }

        // Overlays are drawn last, in a fixed order, so the busy overlay covers everything.
        backgroundPanel.draw(batch);
        toastPanel.draw(batch);
        dialogPanel.draw(batch);
        if (newDialog.visible) {
            int width = AppSupport.graphics.getWidth();
            int height = AppSupport.graphics.getHeight();
            // Fades in over 0.2 s: at 0.1 s alpha is 0.5 and the backdrop dims to 0.3.
            float alpha = Math.min(1.0F, newDialog.openTime / 0.2F);
            float dimAlpha = alpha * 0.6F;
            batch.setColor(0.0F, 0.0F, 0.0F, dimAlpha);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, 0, 0, width, height);
            // The size is recomputed from the window each frame before scaling, so writing the
            // scaled value back never compounds.
            newDialog.dialogWidth = Math.min(width - UiDraw.dp(40), UiDraw.dp(620));
            int fullHeight = newDialog.dialogHeight = Math.min(height - UiDraw.dp(40), UiDraw.dp(560));
            // Dialog grows in while it opens.
            float grow = alpha * 0.15F + 0.85F;
            // The dialog scales from 85 to 100 percent: at alpha 0.5 the factor is 0.925.
            int scaledWidth = (int) (newDialog.dialogWidth * grow);
            newDialog.dialogX = (width - scaledWidth) / 2;
            newDialog.dialogY = UiDraw.dp(20);
            newDialog.dialogWidth = scaledWidth;
            newDialog.dialogHeight = (int) (fullHeight * grow);
            batch.setColor(1.0F, 1.0F, 1.0F, alpha);
            UiDraw.drawPanel(batch, newDialog.dialogX, newDialog.dialogY, newDialog.dialogWidth, newDialog.dialogHeight);
            Color text = UiDraw.textColor;
            Color tint = newDialog.tint;
            tint.set(text.r, text.g, text.b, alpha);
            String newTitle = LanguageManager.get("editor_new_title");
            UiDraw.drawTitleCentered(newDialog.dialogWidth / 2 + newDialog.dialogX, UiDraw.dp(25) + newDialog.dialogY, tint, batch, newTitle);
            int fieldPadding = UiDraw.dp(30);
            int fieldHeight = UiDraw.dp(40);
            int nameY = UiDraw.dp(75) + newDialog.dialogY;
            int fieldWidth = newDialog.dialogWidth - fieldPadding * 2;
            int halfWidth = (fieldWidth - UiDraw.dp(20)) / 2;
            String nameLabel = LanguageManager.get("editor_new_field_name");
            int nameX = newDialog.dialogX + fieldPadding;
            newDialog.drawLabel(batch, nameLabel, nameX, nameY, alpha);
            // Field indexes: the name is 1, the id 0, the year 2, and the two size fields 3 and 4.
            // setFieldBounds stores where each is drawn.
            newDialog.setFieldBounds(1, nameX, nameY, fieldWidth, fieldHeight);
            newDialog.drawField(batch, 1, alpha);
            int idY = UiDraw.dp(32) + (nameY + fieldHeight);
            String idLabel = LanguageManager.get("editor_new_field_id");
            int idX = newDialog.dialogX + fieldPadding;
            newDialog.drawLabel(batch, idLabel, idX, idY, alpha);
            newDialog.setFieldBounds(0, idX, idY, fieldWidth, fieldHeight);
            newDialog.drawField(batch, 0, alpha);
            int yearY = UiDraw.dp(32) + (idY + fieldHeight);
            newDialog.drawLabel(batch, LanguageManager.get("editor_new_field_year"), newDialog.dialogX + fieldPadding, yearY, alpha);
            newDialog.setFieldBounds(2, newDialog.dialogX + fieldPadding, yearY, halfWidth, fieldHeight);
            newDialog.drawField(batch, 2, alpha);
            String sizeLabel = LanguageManager.get("editor_new_field_size");
            int sizeX = newDialog.dialogX + fieldPadding + halfWidth;
            newDialog.drawLabel(batch, sizeLabel, UiDraw.dp(20) + sizeX, yearY, alpha);
            int sizeFieldWidth = (halfWidth - UiDraw.dp(24)) / 2;
            int sizeFieldX = newDialog.dialogX + fieldPadding + halfWidth;
            newDialog.setFieldBounds(3, UiDraw.dp(20) + sizeFieldX, yearY, sizeFieldWidth, fieldHeight);
            newDialog.drawField(batch, 3, alpha);
            tint.set(text.r, text.g, text.b, alpha);
            int[] fieldX = newDialog.fieldX;
            // The small separator sits 7 dp after field 3, and field 4 starts 24 dp after it.
            int separatorX = fieldX[3] + sizeFieldWidth;
            UiDraw.drawSmall(UiDraw.dp(7) + separatorX, UiDraw.textY(UiDraw.fontSmall, yearY, fieldHeight), tint, batch, "");
            int heightFieldX = fieldX[3] + sizeFieldWidth;
            newDialog.setFieldBounds(4, UiDraw.dp(24) + heightFieldX, yearY, sizeFieldWidth, fieldHeight);
            newDialog.drawField(batch, 4, alpha);
            int pickY = UiDraw.dp(32) + fieldHeight + yearY;
            newDialog.pickWidth = fieldWidth;
            newDialog.pickHeight = UiDraw.dp(40);
            newDialog.pickX = newDialog.dialogX + fieldPadding;
            newDialog.pickY = pickY;
            int pickOffset;
            if (newDialog.pickPressed) {
                pickOffset = 2;
            } else {
                pickOffset = 0;
            }
            tint.set(0.3F, 0.3F, 0.4F, alpha);
            UiDraw.drawButtonBox(newDialog.pickX, newDialog.pickY, newDialog.pickWidth, newDialog.pickHeight, pickOffset, newDialog.tint, batch);
            String pickLabel = newDialog.backgroundFile == null ? LanguageManager.get("editor_new_pick_bg")
                    : LanguageManager.format("editor_new_bg_chosen", newDialog.backgroundName);
            tint.set(1.0F, 1.0F, 1.0F, alpha);
            int pickLabelX = newDialog.pickX + newDialog.pickWidth / 2 + pickOffset;
            int pickLabelY = newDialog.pickY + newDialog.pickHeight / 2 + pickOffset;
            UiDraw.drawSmallCentered(pickLabelX, pickLabelY, tint, batch, pickLabel);
            int hintY = pickY + newDialog.pickHeight + UiDraw.dp(14);
            // A validation message replaces the size hint, and the create button and its label are
            // dimmed.
            String error = newDialog.validationError();
            int createOffset;
            if (error != null) {
                tint.set(0.75F, 0.15F, 0.1F, alpha);
                UiDraw.drawSmall(newDialog.dialogX + fieldPadding, hintY, tint, batch, error);
                createOffset = 0;
            } else {
                tint.set(text.r, text.g, text.b, 0.8F * alpha);
                createOffset = 0;
                String sizeHint = LanguageManager.format("editor_new_size_hint", String.valueOf(64), String.valueOf(5460));
                UiDraw.drawSmall(newDialog.dialogX + fieldPadding, hintY, tint, batch, sizeHint);
            }
            newDialog.cancelWidth = UiDraw.dp(130);
            newDialog.cancelHeight = UiDraw.dp(42);
            // Cancel and create sit either side of the dialog's centre, 10 dp from it, 20 dp above
            // the bottom.
            newDialog.cancelX = newDialog.dialogWidth / 2 + newDialog.dialogX - newDialog.cancelWidth - UiDraw.dp(10);
            newDialog.cancelY = newDialog.dialogY + newDialog.dialogHeight - newDialog.cancelHeight - UiDraw.dp(20);
            newDialog.createWidth = UiDraw.dp(160);
            newDialog.createHeight = UiDraw.dp(42);
            int dialogCenter = newDialog.dialogWidth / 2 + newDialog.dialogX;
            newDialog.createX = UiDraw.dp(10) + dialogCenter;
            newDialog.createY = newDialog.cancelY;
            int cancelOffset;
            if (newDialog.cancelPressed) {
                cancelOffset = 2;
            } else {
                cancelOffset = 0;
            }
            if (newDialog.createPressed) {
                createOffset = 2;
            }
            tint.set(0.3F, 0.3F, 0.3F, alpha);
            UiDraw.drawButtonBox(newDialog.cancelX, newDialog.cancelY, newDialog.cancelWidth, newDialog.cancelHeight, cancelOffset,
                    newDialog.tint, batch);
            if (error == null) {
                tint.set(0.2F, 0.4F, 0.2F, alpha);
            } else {
                tint.set(0.25F, 0.25F, 0.25F, alpha * 0.7F);
            }
            UiDraw.drawButtonBox(newDialog.createX, newDialog.createY, newDialog.createWidth, newDialog.createHeight, createOffset,
                    newDialog.tint, batch);
            String cancelLabel = LanguageManager.get("menu_cancel");
            String createLabel = LanguageManager.get("editor_new_create");
            tint.set(1.0F, 1.0F, 1.0F, alpha);
            int cancelLabelX = newDialog.cancelX + newDialog.cancelWidth / 2 + cancelOffset;
            int cancelLabelY = newDialog.cancelY + newDialog.cancelHeight / 2 + cancelOffset;
            UiDraw.drawSmallCentered(cancelLabelX, cancelLabelY, tint, batch, cancelLabel);
            tint.set(1.0F, 1.0F, 1.0F, error != null ? dimAlpha : alpha);
            int createLabelX = newDialog.createX + newDialog.createWidth / 2 + createOffset;
            int createLabelY = newDialog.createY + newDialog.createHeight / 2 + createOffset;
            UiDraw.drawSmallCentered(createLabelX, createLabelY, tint, batch, createLabel);
            // The batch colour is reset to white so later drawing is not tinted or faded.
            batch.setColor(Color.WHITE);
        }
        hubGlow.draw(batch);

        String message = busyMessage;
        // Busy overlay: a dimmed screen and a centred box with the message and a sliding progress
        // chunk.
        if (message != null) {
            batch.setColor(0.0F, 0.0F, 0.0F, 0.7F);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, 0, 0, UiDraw.screenWidth, UiDraw.screenHeight);
            batch.setColor(Color.WHITE);
            int boxWidth = Math.min(UiDraw.screenWidth - UiDraw.dp(60), UiDraw.dp(440));
            int boxHeight = Math.max(UiDraw.dp(96), bodyLineHeight() + UiDraw.dp(64));
            int boxX = (UiDraw.screenWidth - boxWidth) / 2;
            int boxY = (UiDraw.screenHeight - boxHeight) / 2;
            UiDraw.drawPanel(batch, boxX, boxY, boxWidth, boxHeight);
            String shownMessage = UiDraw.fitText(UiDraw.fontBody, message, boxWidth - UiDraw.dp(32));
            UiDraw.drawBodyCentered(boxWidth / 2 + boxX, UiDraw.dp(30) + boxY, UiDraw.textColor, batch, shownMessage);
            int barX = UiDraw.dp(20) + boxX;
            int barWidth = boxWidth - UiDraw.dp(40);
            int barY = boxY + boxHeight - UiDraw.dp(30);
            int barHeight = UiDraw.dp(10);
            UiDraw.fillRect(batch, barX, barY, barWidth, barHeight, UiDraw.trackColor);
            // Indeterminate progress: a chunk sliding across the bar.
            int chunk = Math.max(UiDraw.dp(40), barWidth / 4);
            // The chunk sweeps from fully left of the bar to fully right every 1/0.6 ≈ 1.67 s.
            // With a 400 px bar, a 100 px chunk and 0.5 s elapsed, it starts 50 px into the bar;
            // the parts outside the bar are cut off.
            int chunkX = (int) (busyTime * 0.6F % 1.0F * (barWidth + chunk)) + barX - chunk;
            int visibleX = Math.max(barX, chunkX);
            int visibleWidth = Math.min(barX + barWidth, chunkX + chunk) - visibleX;
            if (visibleWidth > 0) {
                UiDraw.fillRect(batch, visibleX, barY, visibleWidth, barHeight, UiDraw.blueColor);
            }
        }
        batch.end();
    }

    /**
     * Makes mod the selection, counts its events and formables, drops the old preview, starts
     * loading the new one and lays out. Selecting the same instance again does nothing, which is
     * why callers clear selectedMod first when they need a refresh. A null mod clears the
     * selection.
     */
    public final void selectScenario(final ScenarioData mod) {
        if (selectedMod == mod) {
            return;
        }
        selectedMod = mod;
        int formables = 0;
        eventCount = mod == null ? 0 : EventStore.load(mod.directory).events.size();
        if (mod != null) {
            try {
                String directory = mod.directory;
                String path;
                if (directory == null) {
                    path = "";
                } else {
                    path = directory.replace('\\', '/');
                }
                // findFile gets the folder path with slashes only and a trailing slash.
                FileHandle folder = ScenarioFileResolver.findFile(!path.isEmpty() && !path.endsWith("/") ? path.concat("/") : path);
                String json = FormableJsonIO.readJson(folder);
                ArrayList<TerritoryInfo> list;
                if (json == null) {
                    list = null;
                } else {
                    list = FormableJsonIO.parse(json, folder.path());
                }
                // Any error while reading or parsing the formables is swallowed and the count
                // stays 0.
                formables = (list == null ? new ArrayList<TerritoryInfo>() : list).size();
            } catch (Throwable ignored) {
            }
        }
        formableCount = formables;
        detailScroll = 0.0F;
        Texture preview = mapPreview;
        if (preview != null) {
            preview.dispose();
            mapPreview = null;
        }
        if (mod != null) {
            TextureLoader.loadPreview(mod, 1600, new TextureLoader.Callback() {
                @Override
                public final void onLoaded(Texture texture) {
                    // A late result for a scenario no longer selected is disposed, so changing the
                    // selection quickly neither leaks textures nor shows the wrong map.
                    if (selectedMod == mod) {
                        Texture old = mapPreview;
                        if (old != null) {
                            old.dispose();
                        }
                        mapPreview = texture;
                        layout();
                    } else if (texture != null) {
                        texture.dispose();
                    }
                }
            });
        }
        // Layout runs now without a preview, assuming 16:9, and again when the texture arrives.
        layout();
    }

    // ---- The names the editor tasks use for members above ----

    public static final Color HIGHLIGHT_COLOR = UiDraw.highlightColor;
    /** The toast dialog under the name the export notice uses. */
    public final ConfirmDialog messageDialog = toastPanel;

    /** Config files a new scenario copies from the built-in one when it has them. */
    public static final String[] templateFiles = CONFIG_FILE_NAMES;

    /**
     * Looks up a template config file by name under the built-in scenario roots; null when none
     * has it.
     */
    public static FileHandle findTemplate(String fileName) {
        return findBuiltinScenario(fileName);
    }

    public final void refreshList() {
        reload();
    }

    public static String uniqueName(String base) {
        return uniqueId(base);
    }

    public final void showError(String message) {
        showMessage(message);
    }

    public final void runBackground(String message, Task task) {
        runBusy(message, task);
    }

    /**
     * Only refilters; relayout is still needed for the rows and scroll limits to change.
     */
    public final void applySearch() {
        applyFilter();
    }

    public final void relayout() {
        layout();
    }

    /** A built-in's changed copy that a revert removes once its backup clone is written (ActionRunnable 3). */
    public FileHandle revertDir;

    // ---- The names the hub's input handler (EditorSelectInputHandler) uses ----

    /** The list box (set with listX/Y/Width/Height in layout). */
    public int listLeft, listTop, listInnerWidth, listViewHeight;
    /** The button pressed and not yet released (its action runs on release over it). */
    public MenuButton pendingDialog;
    /** A press on the list: the list follows the finger; selectedRow is the row pressed (-1: none or dragged). */
    public boolean scrollLocked;
    public int selectedRow = -1;
    /**
     * These are the same list objects, not copies. Field initialisers run from top to bottom, so
     * these aliases must stay below detailButtons and filteredScenarios or they would be null.
     */
    public final ArrayList<MenuButton> placedButtons = detailButtons;
    public final ArrayList<ScenarioData> filteredMods = filteredScenarios;

    /** The same as game. */
    public final GameContext gameContext;

    /**
     * True for any open overlay, not just a running task.
     */
    public final boolean isBusy() {
        return isModalOpen();
    }

    public static MenuButton findButtonAt(EditorSelectScreen screen, int x, int y) {
        return buttonAt(screen, x, y);
    }

    public static int entryIndexAt(EditorSelectScreen screen, int y) {
        return rowAt(screen, y);
    }

    /**
     * Takes a row delta, not an index, exactly like moveSelection.
     */
    public static void scrollToIndex(EditorSelectScreen screen, int delta) {
        moveSelection(screen, delta);
    }

    public final void applyScrollOffset() {
        applyDetailScroll();
    }

    public final void selectMod(ScenarioData mod) {
        selectScenario(mod);
    }

    /**
     * The toast always carries the screen title; closing it runs an empty callback.
     */
    public final void showMessage(String message) {
        String title = LanguageManager.get(TITLE);
        toastPanel.show(title, message, () -> {
        });
    }

    /**
     * The sizes are stored first, then the projection, then layout, because layout reads UiDraw's
     * size.
     */
    @Override
    public final void resize(int width, int height) {
        UiDraw.screenWidth = width;
        UiDraw.screenHeight = height;
        updateProjection();
        layout();
    }

    /**
     * Sizes are clamped to at least 1, so a zero-size window cannot cause a division by zero in
     * the flip below.
     */
    public final void updateProjection() {
        int w = Math.max(1, UiDraw.screenWidth);
        int h = Math.max(1, UiDraw.screenHeight);
        Matrix4 matrix = projection = new Matrix4();
        float height = h;
        matrix.setToOrtho2D(0, 0, w, height);
        // Flip the y axis so that y grows downwards.
        float[] val = projection.val;
        // Maps y = 0 to the top of clip space (+1) and y = height to the bottom (−1), matching the
        // top-down coordinates used throughout.
        val[5] = -2.0F / height;
        val[13] = 1.0F;
    }

    /**
     * Hand-off data for an archive import; startImport deletes extractDir when the archive name
     * gives no id.
     */
    public static final class ImportJob {
        public FileHandle extractDir;
        public FileHandle scenarioDir;
        public String archiveName;
        public String targetId;
    }

    /**
     * baseY is the position within the scrolling detail content; y is the screen value
     * applyDetailScroll derives from it, while fixed buttons have y set directly. kind picks the
     * fill colour in drawButton, span counts grid columns in layoutSection, and value is
     * right-aligned text beside the title.
     */
    public static final class MenuButton {
        public String value;
        public String description;
        public String tooltip;
        public int baseY;
        public int x;
        public int y;
        public int width;
        public int height;
        public boolean hovered;
        public boolean pressed;
        public int span = 1;
        public boolean enabled = true;
        public boolean selected = false;
        public boolean visible = true;
        public final String title;
        public final String icon;
        public final int kind;
        public final Runnable action;

        public MenuButton(String title, String icon, int kind, Runnable action) {
            this.title = title;
            this.icon = icon;
            this.kind = kind;
            this.action = action;
        }
    }

    /**
     * Work handed to runBusy. As cloneScenario's onComplete shows, a null error means success and
     * anything else is the failure.
     */
    public interface Task {
        void onComplete(Throwable error);

        void run() throws IOException;
    }

    /**
     * baseY is relative to the detail content; applyDetailScroll sets y and visible from it for
     * each scroll position.
     */
    public static final class SectionHeader {
        public int baseY;
        public int y;
        public boolean visible = true;
        public final String title;

        public SectionHeader(String title) {
            this.title = title;
        }
    }
}
