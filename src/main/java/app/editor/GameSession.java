/*
 * Runs the scenario editor screen for government forms: a list grouped by regime on the left, a
 * scrollable detail panel for the selected form on the right, and back, reset-all and save buttons
 * in the header. Data flows from governments_config.json through loadCatalog into the global
 * GovernmentForm registry. rebuildForms wraps each registered form in a FormEntry, and edits
 * change those form objects in place. Dirty tracking compares serialize() with the snapshot taken
 * after loading or saving, and saveConfig writes the enabled forms back as JSON, or deletes the
 * file when everything matches the defaults. Layout runs as layoutPanels, then layoutAddButton,
 * then layoutEditor, then updateScrollPositions; refreshStates rebuilds cached texts and button
 * states after each change, and render only reads those caches.
 */
package app.editor;

import app.core.AppSupport;
import app.draw.BackgroundManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.game.SoundManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import app.core.Budget;
import core.Calc;
import com.badlogic.gdx.utils.Json;
import app.core.ScreenUtil;
import app.editor2.ColorPicker;
import app.editor2.ConfirmDialog;
import app.editor2.NumberInputDialog;
import app.editor2.SelectionMenu;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import app.util.ParcelZipUtil;
import app.flag.UiPainter;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.RegimeCatalog;
import ru.nortarex.david.cgs.game.GovernmentAspects;
import com.badlogic.gdx.ScreenAdapter;
import app.ui.CourseView;
import app.ui.FactionColors;
import app.ui.GovernmentText;
import app.ui.Palette;
import app.ui.Tooltip;
import app.util.MathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import app.core.Layout;

public final class GameSession extends ScreenAdapter {

   /**
    * Fill colour for the range bar between the two slider handles and for the track of a switch
    * that is on.
    */
   public static final Color GREEN_ACCENT = UiDraw.themed("3f7f37ff", "4f9e58ff");
   /**
    * Cached once. This order sets the order of list groups, of regime cards and of the search in
    * findInitialForm.
    */
   public static final GovernmentForm.Regime[] REGIMES = GovernmentForm.Regime.values();
   /**
    * Built-in forms in their fixed order. Object identity against this list decides
    * FormEntry.builtIn, and position in it decides where rebuildForms inserts missing forms.
    */
   public static final List<GovernmentForm> DEFAULT_FORMS = GovernmentForm.getDefaultForms();

   public static final String[] PALETTE_HEX = {
      "#2e86de", "#10ac84", "#e67e22", "#8e44ad", "#c0392b", "#16a085",
      "#d4ac0d", "#e84393", "#34495e", "#27ae60", "#7f8c8d", "#b9770e"
   };
   /**
    * Colour that render clears the whole screen with before any panel is drawn.
    */
   public static final Color BACKGROUND = new Color(0.04F, 0.04F, 0.1F, 1.0F);
   // Latin spelling for the Cyrillic letters U+0430..U+044F
   public static final String[] CYRILLIC_TRANSLIT = {
      "a", "b", "v", "g", "d", "e", "zh", "z", "i", "y", "k", "l", "m", "n", "o", "p",
      "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya"
   };
   public final GameContext game;
   public final ScenarioData prefs;
   /**
    * Shared drawing target taken from the app; every draw helper in this screen writes to it, and
    * render flushes it before each scissor change.
    */
   public final SpriteBatch batch;
   /**
    * Replaced by updateProjection at construction and on every resize; render hands it to the
    * batch before drawing.
    */
   public Matrix4 projection;
   /**
    * Parsed config, or RegimeCatalog.createDefaults() when no file exists or loading fails.
    * saveConfig clears and refills its forms map and active key list before writing it out.
    */
   public RegimeCatalog catalog;
   /**
    * One FormEntry per registered form, plus disabled entries for built-ins missing from the
    * registry. This order is the order written to activeFormKeys on save and is part of the
    * serialize() fingerprint.
    */
   public final ArrayList forms;
   /**
    * Upper-case form key mapped to the number of lines in governments.txt that name it. It is
    * filled once in the constructor, and countForm reads it to fill FormEntry.userCount.
    */
   public final HashMap formCounts;
   /**
    * serialize() output taken after loading and after each successful save; refreshDirty compares
    * against it.
    */
   public String snapshot;
   /**
    * True while the current serialization differs from snapshot. It enables the save button and
    * decides whether leaving asks for confirmation.
    */
   public boolean dirty;
   /**
    * Seconds left to show the saved status in the header. saveConfig sets it to 2.5 and render
    * counts it down to zero.
    */
   public float toastTimer;
   public String title;
   public String subtitle;
   public String unsavedText;
   public String savedText;
   public String onText;
   public String offText;
   public final ArrayList buttons;
   public final ArrayList gridButtons;
   /**
    * Header panel rectangle in top-left based screen pixels, set by layoutPanels.
    */
   public int headerX;
   public int headerY;
   public int headerWidth;
   public int headerHeight;
   /**
    * Horizontal span left for the title between the back button and the reset button; render can
    * shrink the right end further to fit the status text.
    */
   public int titleLeft;
   public int titleRight;
   public int leftX;
   public int leftY;
   public int leftWidth;
   public int leftHeight;
   public int rightX;
   public int rightY;
   public int rightWidth;
   public int rightHeight;
   /**
    * Visible area of the form list inside the left panel, above the add button; set by
    * layoutAddButton.
    */
   public int listX;
   public int listY;
   public int listWidth;
   public int listHeight;
   /**
    * Regime header rows and form rows in display order. Row offsets are in list-content pixels
    * before listScroll is subtracted.
    */
   public final ArrayList rowList;
   /**
    * Indexes into rowList, or -1 for none; layoutAddButton resets both whenever the rows are
    * rebuilt.
    */
   public int hoverRowIndex;
   public int pressedRowIndex;
   /**
    * Form entries in list display order without header rows, so moveSelection can step over the
    * headers.
    */
   public final ArrayList formRowOrder;
   public FormEntry selectedForm;
   /**
    * Scrollable detail area inside the right panel; grid hit tests and the detail scissor box are
    * based on it.
    */
   public int contentX;
   public int contentY;
   public int contentWidth;
   public int contentHeight;
   /**
    * Side length of the round flag card at the top of the detail panel.
    */
   public int cardHeight;
   /**
    * Height of the card row at the top of the detail panel: the card height or the stacked header
    * text, whichever is taller.
    */
   public int rowHeight;
   /**
    * Right limit for the card's name and chips. It is pulled left when the in-scenario switch sits
    * beside the card.
    */
   public int contentRight;
   /**
    * contentY minus detailScroll, the screen y where detail-content y 0 lands; render draws the
    * card there.
    */
   public int contentOffset;
   /**
    * Section labels, note blocks, course chips and effect entries of the detail panel; each keeps
    * a content-relative baseY and a screen y.
    */
   public final ArrayList labels;
   public final ArrayList noteList;
   public final ArrayList courseList;
   public final ArrayList effectList;
   /**
    * Content-relative and screen y of the effect grid.
    */
   public int profileBaseY;
   public int profileY;
   /**
    * Effect grid geometry from layoutEditor: 1 or 2 columns, cell width and row pitch.
    */
   public int effectColumns;
   public int effectCellWidth;
   public int effectRowHeight;
   /**
    * Indexed by range kind: 0 taxes, 1 military spending, 2 conscription, the same mapping as
    * getMin and getMax. layoutEditor nulls all three when nothing is selected.
    */
   public final SliderRow[] sliderRows;
   /**
    * Index into courseList of the course chip to highlight and show a tooltip for, or -1.
    */
   public int selectedCourse;
   /**
    * Slider kind under the pointer and which handle (0 min, 1 max) is nearer; render uses them to
    * light a handle.
    */
   public int hoverSlider;
   public int hoverSliderCorner;
   /**
    * Slider kind being dragged and the handle being moved (0 min, 1 max), both -1 when idle.
    * applySlider reads them, and refreshStates holds off relayout while a drag is active.
    */
   public int dragSlider;
   public int dragSide;
   /**
    * Note blocks whose text refreshStates rewraps in place when the form's ranges or profile
    * change, without a full layout.
    */
   public NoteBlock formNote;
   public NoteBlock characterNote;
   /**
    * stackedLayout puts the list above the detail panel; narrowLayout drops the text from the back
    * and reset buttons.
    */
   public boolean stackedLayout;
   public boolean narrowLayout;
   public MenuButton hoveredButton;
   /**
    * Kept so refreshStates can enable saving only while dirty.
    */
   public MenuButton saveButton;
   public MenuButton resetLookButton;
   public MenuButton resetFormButton;
   /**
    * Look and modified state at the last layoutEditor. refreshStates compares them to decide
    * whether reset buttons have to appear or disappear.
    */
   public boolean hasColorOrIcon;
   public boolean wasModified;
   /**
    * Vertical scroll in pixels for the list and the detail panel, each clamped to 0..max whenever
    * its layout is rebuilt.
    */
   public float listScroll;
   public float listMaxScroll;
   public float detailScroll;
   public float detailMaxScroll;
   public boolean hasScroll;
   public int tabBarOffset;
   public float dragStart;
   public boolean dirtyLayout;
   public int lastTouched;
   public float fadeAmount;
   /**
    * Modal dialogs. While any is active, isDialogOpen is true and render suppresses tooltips;
    * render draws them last, on top.
    */
   public final NumberInputDialog numberDialog;
   public final ConfirmDialog confirmDialog;
   public final ColorPicker colorPicker;
   public final SelectionMenu selectionMenu;
   /**
    * Reused for every text measurement in textWidth, so the measured width is only valid until the
    * next call.
    */
   public final GlyphLayout glyphLayout;
   /**
    * Scratch objects shared by the draw helpers. A helper must set a scratch colour before reading
    * it and must not expect it to survive a call into another helper.
    */
   public final UiPainter.Rect tempRect;
   public final Color tmpColorA;
   public final Color tmpColorB;
   public final Color tmpColorC;
   /**
    * One shared instance, so layoutAddButton can find and remove the previous add button by
    * comparing actions by identity.
    */
   public final EditorMenuAction newFormAction;
   public final Color tmpColorD;

   /**
    * The order of steps matters: the catalog must be loaded into the registry before rebuildForms
    * reads it, and the snapshot must be taken after rebuildForms so a freshly opened screen is not
    * dirty.
    */
   public GameSession(GameContext gameApp, ScenarioData scenario) {
      forms = new ArrayList<>();
      formCounts = new HashMap<>();
      String scenarioName = "";
      snapshot = "";
      buttons = new ArrayList<>();
      gridButtons = new ArrayList<>();
      rowList = new ArrayList<>();
      formRowOrder = new ArrayList<>();
      labels = new ArrayList<>();
      noteList = new ArrayList<>();
      courseList = new ArrayList<>();
      effectList = new ArrayList<>();
      sliderRows = new SliderRow[3];
      hoverRowIndex = -1;
      pressedRowIndex = -1;
      selectedCourse = -1;
      hoverSlider = -1;
      hoverSliderCorner = -1;
      dragSlider = -1;
      dragSide = -1;
      title = "";
      subtitle = "";
      unsavedText = "";
      savedText = "";
      onText = "";
      offText = "";
      numberDialog = new NumberInputDialog();
      confirmDialog = new ConfirmDialog();
      colorPicker = new ColorPicker();
      selectionMenu = new SelectionMenu();
      glyphLayout = new GlyphLayout();
      tempRect = new UiPainter.Rect();
      tmpColorA = new Color();
      tmpColorB = new Color();
      tmpColorC = new Color();
      newFormAction = new EditorMenuAction(this, 6);
      tmpColorD = new Color();
      game = gameApp;
      prefs = scenario;
      // The same lists and dialogs under the names the input handler and the menu actions use.
      primaryButtons = buttons;
      secondaryButtons = gridButtons;
      courseRows = courseList;
      listRows = rowList;
      sliderTracks = sliderRows;
      entries = forms;
      visibleEntries = formRowOrder;
      inputDialog = numberDialog;
      noticeDialog = confirmDialog;
      colorDialog = colorPicker;
      batch = gameApp.batch;
      // Computed before any layout because UiDraw screen sizes are already set; show() later calls
      // resize, which rebuilds it with the real size.
      this.updateProjection();
      this.title = LanguageManager.translate("editor_gov_title");
      String scenarioTitle;
      // The subtitle uses the scenario title when present, otherwise its name; with no scenario it
      // stays empty.
      if (scenario != null && (scenarioTitle = scenario.title) != null) {
         scenarioName = scenarioTitle;
      } else if (scenario != null) {
         scenarioName = scenario.name;
      }

      this.subtitle = LanguageManager.format("editor_gov_subtitle", scenarioName);
      this.unsavedText = LanguageManager.translate("editor_gov_unsaved");
      this.savedText = LanguageManager.translate("editor_gov_saved");
      this.onText = LanguageManager.translate("settings_on");
      this.offText = LanguageManager.translate("settings_off");
      // Resets the GovernmentForm registry and applies stored limits, so rebuildForms below sees
      // the saved state and not leftovers from an earlier visit.
      this.loadCatalog();
      this.formCounts.clear();

      try {
         // The file's lines are counted to show how many entries in the scenario use each form;
         // the count is read-only and never written back.
         FileHandle file = ScenarioFileResolver.resolveLocalizedFile(scenario.directory, "governments.txt");
         if (file.exists()) {
            // Lines are split on LF or CRLF, so files saved on either platform give the same
            // count.
            String[] lines = ScenarioFileResolver.readTextFile(file).split("\\r?\\n");
            for (int index = 0; index < lines.length; index++) {
               String line = lines[index].trim();
               // Blank lines and lines starting with // or # are skipped as comments.
               if (!line.isEmpty() && !line.startsWith("//") && !line.startsWith("#")) {
                  // Only the text after the first separator is used. A separator at position 0 or
                  // a missing one skips the line, so a line with no key part is not counted.
                  int separator = line.indexOf(61);
                  if (separator > 0) {
                     // Keys are upper-cased with Locale.ROOT, so matching does not depend on the
                     // device locale; countForm upper-cases its argument the same way.
                     String key = line.substring(separator + 1).trim().toUpperCase(Locale.ROOT);
                     if (!key.isEmpty()) {
                        // Entries naming this key are counted under AUTOCRACY instead, so they add
                        // to that form's user count.
                        if ("TERRORIST_ORGANIZATION".equals(key)) {
                           key = GovernmentForm.AUTOCRACY.name();
                        }

                        // Counts start at 1 on first sight and add 1 per later line; three lines
                        // naming MONARCHY give MONARCHY -> 3.
                        Integer count = (Integer) this.formCounts.get(key);
                        this.formCounts.put(key, count == null ? 1 : count.intValue() + 1);
                     }
                  }
               }
            }
         }
      } catch (Exception e) {
         // A missing or unreadable file only leaves the counts empty; the editor still opens.
         AppSupport.platformConfig.error("GovernmentsEditorScreen", "Could not read governments.txt", e);
      }

      this.rebuildForms();
      this.snapshot = this.serialize();
      // The selection must exist before layoutPanels, because layoutEditor builds the detail panel
      // for selectedForm.
      this.selectedForm = this.findInitialForm();
      this.layoutPanels();
      // Sets dirty to false and fills the cached row texts that render reads.
      this.refreshDirty();
   }

   /**
    * Swaps the entry's form for a copy under a new key, keeping names, ranges, colour and icon.
    * The user count is read again for the new key, and applyActiveForms pushes the new object into
    * the active list.
    */
   public static void renameForm(GameSession screen, FormEntry entry, String key) {
      GovernmentForm old = entry.form;
      GovernmentForm renamed = new GovernmentForm(
         key,
         old.displayName,
         old.regime,
         old.minTaxes,
         old.maxTaxes,
         old.minMilitarySpending,
         old.maxMilitarySpending,
         old.minConscription,
         old.maxConscription
      );
      renamed.displayNameRU = old.displayNameRU;
      renamed.colorHex = old.colorHex;
      renamed.iconName = old.iconName;
      entry.form = renamed;
      entry.userCount = screen.countForm(key);
      screen.applyActiveForms();
      screen.saveAndRefresh();
   }

   /**
    * Height of one form row in the list, derived from the small and body line heights and a scaled
    * 56 through MathUtil.clampRange.
    */
   public static int formRowHeight() {
      int minimum = UiDraw.scaled(56);
      return MathUtil.clampRange(18, lineHeightSmall() + lineHeightMedium(), minimum);
   }

   // Halves the image until it fits 256 px, then centres it on a transparent 128x128 canvas
   public static Pixmap toIconPixmap(Pixmap source) {
      // Tracks whether source is an intermediate copy made here. The caller's bitmap is never
      // disposed; each halved copy is disposed once the next one replaces it.
      boolean ownsSource = false;
      Pixmap pixels;
      Pixmap.Filter filter;
      Pixmap.Blending blend;
      Pixmap.Format format;

      // Each pass halves both sides, keeping at least 1 pixel. A 1000x600 image becomes 500x300,
      // then 250x150, and the loop stops because 250 is at most 256.
      while (true) {
         pixels = source;
         int largest = Math.max(pixels.getWidth(), pixels.getHeight());
         filter = Pixmap.Filter.BiLinear;
         blend = Pixmap.Blending.None;
         format = Pixmap.Format.RGBA8888;
         if (largest <= 256) {
            break;
         }

         // The whole source is drawn scaled into the half-size bitmap, so no part is cropped.
         Pixmap half = new Pixmap(Math.max(1, pixels.getWidth() / 2), Math.max(1, pixels.getHeight() / 2), format);
         half.setBlending(blend);
         half.setFilter(filter);
         Pixmap target = half;
         target.drawPixmap(pixels, 0, 0, pixels.getWidth(), pixels.getHeight(), 0, 0, target.getWidth(), target.getHeight());
         if (ownsSource) {
            source.dispose();
         }

         ownsSource = true;
         source = half;
      }

      // The canvas is cleared to fully transparent so the borders left by a non-square image stay
      // see-through.
      Pixmap icon = new Pixmap(128, 128, format);
      icon.setBlending(blend);
      icon.setColor(0.0F, 0.0F, 0.0F, 0.0F);
      icon.fill();
      icon.setFilter(filter);
      float size = 128;
      // The smaller ratio fits the longer side to 128. For 250x150 the scale is min(0.512, 0.853)
      // = 0.512, giving about 128x77 drawn at y offset (128-77)/2 = 25. Smaller images are scaled
      // up the same way: 64x32 gets scale 2 and becomes 128x64.
      float scale = Math.min(size / pixels.getWidth(), size / pixels.getHeight());
      int width = MathUtil.roundScale(pixels.getWidth(), scale, 1);
      int height = MathUtil.roundScale(pixels.getHeight(), scale, 1);
      icon.drawPixmap(pixels, 0, 0, pixels.getWidth(), pixels.getHeight(), (128 - width) / 2, (128 - height) / 2, width, height);
      // The last intermediate copy is freed here. The returned icon is new, and the caller owns
      // and must dispose it.
      if (ownsSource) {
         source.dispose();
      }

      return icon;
   }

   // Builds an upper-case identifier (A-Z, 0-9, single underscores, max 32 chars) from a display name
   public static String toSafeKey(String name) {
      // A null name gives an empty key, which callers must treat as no usable key.
      if (name == null) {
         return "";
      } else {
         String trimmed = name.trim();
         StringBuilder latin = new StringBuilder(trimmed.length() + 8);

         // Letters are compared lower-cased, so upper- and lower-case Cyrillic map to the same
         // Latin text. Other characters are kept as typed and filtered below.
         for (int index = 0; index < trimmed.length(); index++) {
            int lower = Character.toLowerCase(trimmed.charAt(index));
            if (lower >= 1072 && lower <= 1103) {
               latin.append(CYRILLIC_TRANSLIT[lower - 1072]);
            } else if (lower == 1105) {
               latin.append('e');
            } else {
               latin.append(trimmed.charAt(index));
            }
         }

         // Spaces and hyphens become underscores before filtering, so "Red-Star Union" becomes
         // RED_STAR_UNION.
         String upper = latin.toString().toUpperCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
         StringBuilder key = new StringBuilder();

         // Only A-Z, 0-9 and underscore survive. An underscore is skipped at the start or right
         // after another underscore, so "Red  Star" gives RED_STAR and not RED__STAR. Building
         // stops at 32 characters.
         for (int index = 0; index < upper.length() && key.length() < 32; index++) {
            char ch = upper.charAt(index);
            if ((ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9' || ch == '_')
               && (ch != '_' || key.length() != 0 && key.charAt(key.length() - 1) != '_')) {
               key.append(ch);
            }
         }

         // Trailing underscores are removed, so "Union -" gives UNION.
         while (key.length() > 0 && key.charAt(key.length() - 1) == '_') {
            key.setLength(key.length() - 1);
         }

         String result = key.toString();
         // Keys that would start with CUSTOM_ get the SC_ prefix, so "custom x" becomes
         // SC_CUSTOM_X; the prefix can push the result past 32 characters.
         return result.startsWith("CUSTOM_") ? "SC_".concat(result) : result;
      }
   }

   /**
    * Grid buttons are tested first and only inside the detail area. A button scrolled partly under
    * the header or list is clipped when drawn and must not take clicks there. Header buttons come
    * next, and the first match in list order wins.
    */
   public static MenuButton findButtonAt(GameSession screen, int x, int y) {
      for (MenuButton button : (ArrayList<MenuButton>) screen.gridButtons) {
         if (button.visible && button.enabled && containsRect(x, y, button.x, button.y, button.width, button.height)
            && screen.isInsideGridArea(x, y)) {
            return button;
         }
      }

      for (MenuButton button : (ArrayList<MenuButton>) screen.buttons) {
         if (button.visible && button.enabled && containsRect(x, y, button.x, button.y, button.width, button.height)) {
            return button;
         }
      }

      return null;
   }

   /**
    * Returns the slider kind whose track is near the point, or -1. The hit area extends a scaled
    * 10 px beyond each end of the track and a scaled 16 px above it, so the thin track is easy to
    * grab.
    */
   public static int findSlotAt(GameSession screen, int x, int y) {
      if (screen.isInsideGridArea(x, y)) {
         for (SliderRow row : screen.sliderRows) {
            if (row != null) {
               int reach = UiDraw.scaled(16);
               if (x >= row.trackX - UiDraw.scaled(10)
                  && x <= UiDraw.scaled(10) + row.trackX + row.trackWidth
                  && y >= row.trackY - reach
                  && y <= MathUtil.maxPadded(10, row.trackY, reach)) {
                  return row.kind;
               }
            }
         }
      }

      return -1;
   }

   public static boolean isInsideListArea(GameSession screen, int x, int y) {
      return x >= screen.listX
         && x <= screen.listX + screen.listWidth
         && y >= screen.listY
         && y <= screen.listY + screen.listHeight;
   }

   /**
    * Converts a screen y into list-content space by adding the scroll. With listY 100, scroll 40
    * and y 150 the offset is 90, and the row covering [offset, offset+height) is hit. Header rows
    * report -1 so they cannot be selected.
    */
   public static int rowAt(GameSession screen, int y) {
      int offset = y - screen.listY + (int) screen.listScroll;
      ArrayList rows = screen.rowList;

      for (int index = 0; index < rows.size(); index++) {
         ListRow row = (ListRow) rows.get(index);
         if (offset >= row.offset && offset < row.offset + row.height) {
            return row.entry == null ? -1 : index;
         }
      }

      return -1;
   }

   /**
    * Writes both ends of one range kind: 0 taxes, 1 military spending, anything else conscription.
    * The caller must keep min <= max; this method does not check.
    */
   public static void setRange(GovernmentForm form, int kind, float min, float max) {
      if (kind != 0) {
         if (kind != 1) {
            form.minConscription = min;
            form.maxConscription = max;
         } else {
            form.minMilitarySpending = min;
            form.maxMilitarySpending = max;
         }
      } else {
         form.minTaxes = min;
         form.maxTaxes = max;
      }
   }

   /**
    * Steps through formRowOrder, clamped to its ends. If the selected entry is not in the list,
    * indexOf gives -1, so a step of +1 lands on the first row.
    */
   public static void moveSelection(GameSession screen, int step) {
      ArrayList order = screen.formRowOrder;
      if (!order.isEmpty()) {
         int current = order.indexOf(screen.selectedForm);
         FormEntry next = (FormEntry) order.get(Math.max(0, Math.min(order.size() - 1, current + step)));
         // Relayout is only needed when the selection really changes; the detail scroll is reset
         // so the new form opens at the top.
         if (next != null && next != screen.selectedForm) {
            screen.selectedForm = next;
            screen.detailScroll = 0.0F;
            screen.layoutEditor();
            screen.refreshStates();
         }

         // Runs even when the selection did not move, so pressing a key at the first or last row
         // still brings that row into view.
         screen.scrollToForm(next);
      }
   }

   /**
    * Height used for section-sized buttons such as the add button and look cells, from the body
    * line height and a scaled 40.
    */
   public static int sectionRowHeight() {
      int minimum = UiDraw.scaled(40);
      return MathUtil.clampRange(18, lineHeightMedium(), minimum);
   }

   /**
    * Clamps fixed starting values of 35, 45 and 10 into each range. Taxes 40-60 give max(40,
    * min(60, 35)) = 40; a range that contains the value shows the value itself.
    */
   public static String startLineText(GovernmentForm form) {
      int taxes = Math.max((int) form.minTaxes, Math.min((int) form.maxTaxes, 35));
      int military = Math.max((int) form.minMilitarySpending, Math.min((int) form.maxMilitarySpending, 45));
      int draft = Math.max((int) form.minConscription, Math.min((int) form.maxConscription, 10));
      return LanguageManager.format("editor_gov_start_line", taxes, military, draft);
   }

   public static int capHeight() {
      BitmapFont font = UiDraw.smallFont;
      return font != null ? Math.round(font.getCapHeight()) : UiDraw.scaled(8);
   }

   public static int rowSpacing() {
      return lineHeightSmall() + UiDraw.scaled(6);
   }

   /**
    * Gives "#RRGGBB" for the colour swatch. A stored value gets a leading # if missing and loses
    * anything past seven characters, so "112233ff" shows as #112233. Without a stored colour, the
    * first six characters of libGDX Color.toString(), which is RRGGBBAA hex, are used.
    */
   public static String colorHexOf(FormEntry entry) {
      String colorHex = entry.form.colorHex;
      if (colorHex != null && !colorHex.isEmpty()) {
         String hex;
         if (entry.form.colorHex.startsWith("#")) {
            hex = entry.form.colorHex;
         } else {
            hex = "#" + entry.form.colorHex;
         }

         return hex.length() > 7 ? hex.substring(0, 7) : hex;
      } else {
         return "#" + entry.color.toString().substring(0, 6);
      }
   }

   public static int buttonHeight() {
      int minimum = UiDraw.scaled(28);
      return MathUtil.clampRange(8, lineHeightMedium(), minimum);
   }

   /**
    * Built-in default limits for a range kind, mapped like getMax; isModified and the slider
    * markers compare against them.
    */
   public static float defaultMax(GovernmentForm form, int kind) {
      if (kind != 0) {
         return kind != 1 ? form.defaultMaxConscription : form.defaultMaxMilitarySpending;
      } else {
         return form.defaultMaxTaxes;
      }
   }

   /**
    * Maps a screen x on the track to 0..100. With trackX 100, width 400 and x 300 the result is
    * 50, and points left or right of the track clamp to 0 or 100. The width is floored at 1 to
    * avoid dividing by zero.
    */
   public static float valueToPercent(SliderRow row, int x) {
      return Math.max(0.0F, Math.min(100.0F, (float) (x - row.trackX) / Math.max(1, row.trackWidth) * 100.0F));
   }

   public static float defaultMin(GovernmentForm form, int kind) {
      if (kind != 0) {
         return kind != 1 ? form.defaultMinConscription : form.defaultMinMilitarySpending;
      } else {
         return form.defaultMinTaxes;
      }
   }

   public static float getMax(GovernmentForm form, int kind) {
      if (kind != 0) {
         return kind != 1 ? form.maxConscription : form.maxMilitarySpending;
      } else {
         return form.maxTaxes;
      }
   }

   public static float getMin(GovernmentForm form, int kind) {
      if (kind != 0) {
         return kind != 1 ? form.minConscription : form.minMilitarySpending;
      } else {
         return form.minTaxes;
      }
   }

   public static boolean containsRect(int px, int py, int x, int y, int width, int height) {
      return px >= x && px <= x + width && py >= y && py <= y + height;
   }

   /**
    * Custom forms never report modified; their values have no defaults to differ from. A built-in
    * counts as modified if any of its three ranges differs from the defaults or if a colour or
    * icon name is set at all, even an empty one.
    */
   public static boolean isModified(FormEntry entry) {
      if (!entry.builtIn) {
         return false;
      } else {
         GovernmentForm form = entry.form;

         for (int kind = 0; kind < 3; kind++) {
            if (getMin(form, kind) != defaultMin(form, kind) || getMax(form, kind) != defaultMax(form, kind)) {
               return true;
            }
         }

         return form.colorHex != null || form.iconName != null;
      }
   }

   public static int lineHeightTitle() {
      return EditorSelectScreen.titleLineHeight();
   }

   public static int lineHeightMedium() {
      return EditorSelectScreen.bodyLineHeight();
   }

   public static int lineHeightSmall() {
      return EditorSelectScreen.smallLineHeight();
   }

   /**
    * Picks which handle a press should move: 0 for min, 1 for max. On a tie, which happens when
    * min equals max, a press below the value takes the min handle and any other press takes max.
    * With both at 30, pressing at 10 moves min and pressing at 50 moves max, so collapsed handles
    * can be pulled apart either way.
    */
   public static int nearestSide(float value, int kind, GovernmentForm form) {
      float min = getMin(form, kind);
      float max = getMax(form, kind);
      float toMin = Math.abs(value - min);
      float toMax = Math.abs(value - max);
      if (toMin < toMax) {
         return 0;
      } else if (toMax < toMin) {
         return 1;
      } else {
         return !(value < min) ? 1 : 0;
      }
   }

   /**
    * Whole numbers print without decimals, others with one decimal: 33.0 gives "33%", 33.34 gives
    * "33.3%".
    */
   public static String formatPercent(float value) {
      int rounded = Math.round(value);
      StringBuilder builder = new StringBuilder();
      return Calc.concat(Math.abs(value - rounded) < 0.01F ? String.valueOf(rounded)
         : String.valueOf(Math.round(value * 10.0F) / 10.0F), "%", builder);
   }

   public static String formatNumber(float value) {
      int rounded = Math.round(value);
      return Math.abs(value - rounded) < 0.01F ? String.valueOf(rounded) : String.valueOf(Math.round(value * 10.0F) / 10.0F);
   }

   public static int rowHeightTotal() {
      return Math.max(lineHeightMedium() + UiDraw.scaled(4), buttonHeight());
   }

   public static String rangeText(float min, float max) {
      return LanguageManager.format("editor_gov_range", formatNumber(min), formatNumber(max));
   }

   /**
    * With no unsaved changes the screen closes at once; otherwise a two-item menu offers save or
    * discard, and cancelling keeps the screen open.
    */
   public final void confirmLeave() {
      if (!this.dirty) {
         this.game.popScreen();
      } else {
         String[] options = new String[]{
            LanguageManager.translate("editor_gov_leave_save"),
            LanguageManager.translate("editor_gov_leave_discard")
         };
         String heading = LanguageManager.translate("editor_gov_leave_title");
         SelectionMenu.Callback callback = new SelectionMenu.Callback() {
            @Override
            public final void onCancel() {
            }

            @Override
            public final void onItemSelected(int index) {
               GameSession screen = GameSession.this;
               // Save closes the screen only if writing succeeded; on failure saveConfig has
               // already opened an error dialog and the user stays.
               if (index == 0) {
                  if (screen.saveConfig()) {
                     screen.game.popScreen();
                  }
               } else {
                  // Edits change the registered GovernmentForm objects and the active list in
                  // place. Discarding therefore reloads the catalog from disk to restore them
                  // before leaving.
                  screen.loadCatalog();
                  screen.game.popScreen();
               }
            }
         };
         this.selectionMenu.show(heading, options, callback);
      }
   }

   public final boolean saveConfig() {
      ScenarioData scenario = this.prefs;

      try {
         FileHandle file = ScenarioFileResolver.resolveLocalizedHandle(scenario.directory, "governments_config.json");
         ArrayList entries = this.forms;
         List<GovernmentForm> defaults = DEFAULT_FORMS;
         // The file is deleted only when the list matches DEFAULT_FORMS exactly: same length, each
         // entry built in, enabled, the same object at the same index, and unmodified. Reordering,
         // disabling or adding a form forces an explicit file.
         boolean allDefault = false;
         if (entries.size() == defaults.size()) {
            allDefault = true;
            for (int index = 0; index < entries.size(); index++) {
               FormEntry entry = (FormEntry) entries.get(index);
               if (!entry.builtIn || !entry.enabled || entry.form != defaults.get(index) || isModified(entry)) {
                  allDefault = false;
                  break;
               }
            }
         }

         if (allDefault) {
            if (file.exists()) {
               file.delete();
            }

            // The existence check uses resolveLocalizedFile, which may find a different file than
            // the handle just deleted. If one still resolves, the code falls through and writes a
            // full config so the defaults take effect.
            if (!ScenarioFileResolver.resolveLocalizedFile(scenario.directory, "governments_config.json").exists()) {
               this.snapshot = this.serialize();
               this.toastTimer = 2.5F;
               this.refreshDirty();
               return true;
            }
         }

         // A catalog loaded from an old or partial file can lack either collection, so both are
         // created before being cleared and refilled.
         if (this.catalog == null) {
            this.catalog = RegimeCatalog.createDefaults();
         }

         if (this.catalog.forms == null) {
            this.catalog.forms = new HashMap<>();
         }

         this.catalog.forms.clear();
         if (this.catalog.activeFormKeys == null) {
            this.catalog.activeFormKeys = new ArrayList<>();
         }

         this.catalog.activeFormKeys.clear();

         // Only enabled entries are written, to both the forms map and activeFormKeys, in list
         // order. A disabled custom form is therefore not stored, and a disabled built-in just
         // drops out of the active list. The catalog's regime-wide limits are left as they were
         // loaded.
         for (FormEntry entry : (ArrayList<FormEntry>) entries) {
            if (!entry.enabled) {
               continue;
            }

            GovernmentForm form = entry.form;
            RegimeCatalog.FormLimits limits = new RegimeCatalog.FormLimits();
            limits.minTaxes = form.minTaxes;
            limits.maxTaxes = form.maxTaxes;
            limits.minMilitarySpending = form.minMilitarySpending;
            limits.maxMilitarySpending = form.maxMilitarySpending;
            limits.minConscription = form.minConscription;
            limits.maxConscription = form.maxConscription;
            limits.displayName = form.displayName;
            limits.displayNameRU = form.displayNameRU;
            limits.regime = form.regime.name();
            limits.colorHex = form.colorHex;
            limits.iconName = form.iconName;
            this.catalog.forms.put(form.name(), limits);
            this.catalog.activeFormKeys.add(form.name());
         }

         Json json = new Json();
         // The same serializer setup as loadCatalog, so the written file can be read back by it.
         GovernmentForm.registerSerializer(json);
         file.writeString(json.toJson(this.catalog), false, "UTF-8");
         Budget.platformConfig.log("GovernmentsEditorScreen", "Saved governments config to: " + file.path());
         // The snapshot is refreshed only after the write succeeded, so a failed save leaves the
         // screen dirty.
         this.snapshot = this.serialize();
         this.toastTimer = 2.5F;
         this.refreshDirty();
         return true;
      } catch (Exception e) {
         AppSupport.platformConfig.error("GovernmentsEditorScreen", "Save failed", e);
         String heading = LanguageManager.translate("editor_gov_save_failed_title");
         String message = LanguageManager.format("editor_gov_save_failed", String.valueOf(e.getMessage()));
         SaveFailedListener listener = new SaveFailedListener();
         this.confirmDialog.show(heading, message, listener);
         return false;
      }
   }

   public final void enableScissor(int x, int y, int width, int height) {
      // Pending sprites are flushed first so they are drawn with the previous clip before it
      // changes.
      this.batch.flush();
      AppSupport.primaryStore.glEnable(3089);
      // scissor coordinates are measured from the bottom of the screen
      ParcelZipUtil.setScissor(x, UiDraw.screenHeight - y - height, Math.max(0, width), Math.max(0, height));
   }

   /**
    * Records a section label at a content-relative y and returns the y where the section's content
    * starts below the label and a scaled 6 px gap.
    */
   public final int addSection(int y, String text) {
      LabelEntry label = new LabelEntry(text);
      label.baseY = y;
      this.labels.add(label);
      int bottom = MathUtil.maxPadded(12, lineHeightSmall(), y);
      return UiDraw.scaled(6) + bottom;
   }

   // Text fingerprint of all editable values, compared against the saved state to detect changes
   public final String serialize() {
      StringBuilder builder = new StringBuilder(2048);

      // The fingerprint covers key, enabled flag, regime, all six limits, colour, icon and both
      // names for every entry, in list order. Reordering or toggling therefore makes the screen
      // dirty, and setting a value back to its original clears dirty again. User counts are not
      // included.
      for (FormEntry entry : (ArrayList<FormEntry>) this.forms) {
         GovernmentForm form = entry.form;
         builder.append(form.name());
         builder.append(entry.enabled ? '+' : '-');
         builder.append(form.regime);
         builder.append(':');

         for (int kind = 0; kind < 3; kind++) {
            builder.append(getMin(form, kind));
            builder.append(',');
            builder.append(getMax(form, kind));
            builder.append(',');
         }

         builder.append(form.colorHex);
         builder.append('|');
         builder.append(form.iconName);
         builder.append('|');
         builder.append(form.displayName);
         builder.append('|');
         builder.append(form.displayNameRU);
         builder.append(';');
      }

      return builder.toString();
   }

   public final void updateScrollPositions() {
      // Everything in the detail panel is placed by content-relative baseY; this single offset
      // moves it all when scrolling, without a full relayout.
      int offset = this.contentY - (int) this.detailScroll;
      this.contentOffset = offset;

      for (LabelEntry label : (ArrayList<LabelEntry>) this.labels) {
         label.y = label.baseY + offset;
      }

      for (NoteBlock note : (ArrayList<NoteBlock>) this.noteList) {
         note.y = note.baseY + offset;
      }

      for (CourseRow course : (ArrayList<CourseRow>) this.courseList) {
         course.y = course.baseY + offset;
      }

      for (SliderRow row : this.sliderRows) {
         if (row != null) {
            row.y = row.baseY + offset;
            row.trackY = row.trackBaseY + offset;
         }
      }

      this.profileY = this.profileBaseY + offset;

      for (MenuButton button : (ArrayList<MenuButton>) this.gridButtons) {
         int y = button.baseY + offset;
         button.y = y;
         int top = this.contentY;
         // Buttons entirely outside the visible content area are hidden, which also keeps
         // findButtonAt from hitting them. Their hover and pressed flags are cleared so no state
         // is left behind when they scroll back in.
         boolean visible = y + button.height > top && y < top + this.contentHeight;
         button.visible = visible;
         if (!visible) {
            button.hovered = false;
            button.pressed = false;
         }
      }
   }

   /**
    * Pushes the enabled forms, in list order, to the global active list that the rest of the game
    * reads, then refreshes the cached colours.
    */
   public final void applyActiveForms() {
      ArrayList<GovernmentForm> active = new ArrayList<>();

      for (FormEntry entry : (ArrayList<FormEntry>) this.forms) {
         if (entry.enabled) {
            active.add(entry.form);
         }
      }

      GovernmentForm.setActiveForms(active);
      this.refreshColors();
   }

   public final void rebuildForms() {
      ArrayList entries = this.forms;
      entries.clear();
      List<GovernmentForm> defaults = DEFAULT_FORMS;

      // Each registered form gets an entry; builtIn is set only when the exact object is in
      // DEFAULT_FORMS, so a custom form that reuses a default's name stays non-built-in.
      for (GovernmentForm form : GovernmentForm.values()) {
         boolean builtIn = false;
         for (GovernmentForm defaultForm : defaults) {
            if (defaultForm == form) {
               builtIn = true;
               break;
            }
         }

         entries.add(new FormEntry(form, builtIn));
      }

      // default forms missing from the registry are added disabled, keeping the default order
      for (GovernmentForm form : defaults) {
         String key = form.name();
         FormEntry found = null;
         for (FormEntry entry : (ArrayList<FormEntry>) entries) {
            if (entry.form.name().equalsIgnoreCase(key)) {
               found = entry;
               break;
            }
         }

         if (found == null) {
            FormEntry missing = new FormEntry(form, true);
            missing.enabled = false;
            int order = defaults.indexOf(form);
            int lastBefore = -1;
            int insertAt = 0;

            // Finds the first built-in entry whose default index is greater than the missing
            // form's, and inserts there; if none follows, it inserts right after the last earlier
            // built-in. With defaults [A,B,C] and entries [A,C,X], missing B goes before C, giving
            // [A,B,C,X]. With entries [A,B,X], missing C goes after B, giving [A,B,C,X].
            while (true) {
               if (insertAt >= entries.size()) {
                  insertAt = lastBefore + 1;
                  break;
               }

               FormEntry entry = (FormEntry) entries.get(insertAt);
               if (entry.builtIn) {
                  if (defaults.indexOf(entry.form) > order) {
                     break;
                  }

                  lastBefore = insertAt;
               }

               insertAt++;
            }

            entries.add(insertAt, missing);
         }
      }

      // User counts are read for all entries, including those just inserted, because they are
      // created with a count of zero.
      for (FormEntry entry : (ArrayList<FormEntry>) entries) {
         entry.userCount = this.countForm(entry.form.name());
      }

      this.refreshColors();
   }

   /**
    * Returns 0 for a missing font or empty text, so layout still gets a width when fonts are not
    * loaded.
    */
   public final int textWidth(BitmapFont font, String text) {
      if (font != null && text != null && !text.isEmpty()) {
         GlyphLayout layout = this.glyphLayout;
         layout.setText(font, text);
         return (int) Math.ceil(layout.width);
      } else {
         return 0;
      }
   }

   public final void layoutPanels() {
      int screenWidth = UiDraw.screenWidth;
      int screenHeight = UiDraw.screenHeight;
      int margin = UiDraw.scaled(14);
      int gap = UiDraw.scaled(12);
      ArrayList list = this.buttons;
      list.clear();
      this.hoveredButton = null;
      boolean phone = UiDraw.isPhone();
      boolean iconOnlySave = true;
      // The list stacks above the detail panel on phones or below a scaled 760 px; text on the
      // back and reset buttons is dropped below 900.
      this.stackedLayout = phone || screenWidth < UiDraw.scaled(760);
      this.narrowLayout = screenWidth < UiDraw.scaled(900);
      this.headerX = margin;
      this.headerY = margin;
      int innerWidth = screenWidth - margin * 2;
      this.headerWidth = innerWidth;
      int minHeader = UiDraw.scaled(62);
      int titleHeight = lineHeightTitle();
      int header = this.headerHeight = MathUtil.clampRange(22, lineHeightSmall() + titleHeight, minHeader);
      int top = this.headerY + header + gap;
      int bodyHeight = Math.max(UiDraw.scaled(120), screenHeight - top - margin);
      // In stacked mode the list takes about 40 percent of the body height, bounded so at least a
      // header and two form rows fit; the detail panel takes the rest, never less than a scaled
      // 100 px.
      if (this.stackedLayout) {
         this.leftX = margin;
         this.leftWidth = innerWidth;
         this.leftY = top;
         int rows = formRowHeight() * 2;
         int listMinimum = MathUtil.maxPadded(16, lineHeightSmall(), rows);
         int needed = sectionRowHeight() + listMinimum;
         this.leftHeight = MathUtil.boundedSize(140, bodyHeight, Math.max(UiDraw.scaled(48) + needed, (int) (bodyHeight * 0.4F)));
         int left = this.leftHeight = Math.max(UiDraw.scaled(120), this.leftHeight);
         this.rightX = margin;
         this.rightWidth = innerWidth;
         this.rightY = this.leftY + left + gap;
         this.rightHeight = Math.max(UiDraw.scaled(100), top + bodyHeight - this.rightY);
      } else {
         this.leftX = margin;
         // In side-by-side mode the list takes a third of the width, clamped to a scaled 300..430
         // px: an inner width of 1200 gives 396. The detail panel starts one gap to its right and
         // runs to the right margin.
         int left = this.leftWidth = Math.min(UiDraw.scaled(430), Math.max(UiDraw.scaled(300), (int) (innerWidth * 0.33F)));
         this.leftY = top;
         this.leftHeight = bodyHeight;
         this.rightWidth = margin + innerWidth - (this.rightX = this.leftX + left + gap);
         this.rightY = top;
         this.rightHeight = bodyHeight;
      }

      int pad = UiDraw.scaled(10);
      // Header buttons fit the header with a scaled 10 px padding and are centred vertically.
      int buttonH = Math.min(sectionRowHeight(), this.headerHeight - pad * 2);
      int buttonY = Calc.center(this.headerHeight, buttonH, 2, this.headerY);
      MenuButton back = new MenuButton(this.narrowLayout ? null : LanguageManager.translate("editor_back"),
         ImageAssets.arrowBackIcon, 4, new EditorMenuAction(this, 3));
      back.tooltip = LanguageManager.translate("editor_back");
      back.x = this.headerX + pad;
      back.y = buttonY;
      back.height = buttonH;
      back.width = this.narrowLayout ? UiDraw.scaled(6) + buttonH
         : Math.max(UiDraw.scaled(110), Math.min(UiDraw.scaled(150), this.headerWidth / 6));
      list.add(back);
      int iconSize = Math.min(buttonH - UiDraw.scaled(12), UiDraw.scaled(20));
      int right = this.headerX + this.headerWidth - pad;
      String saveText = LanguageManager.translate("editor_gov_save");
      // The save label is shown only in a header at least a scaled 520 px wide; narrower headers
      // get an icon-only square button.
      if (this.headerWidth >= UiDraw.scaled(520)) {
         iconOnlySave = false;
      }

      this.saveButton = new MenuButton(iconOnlySave ? null : saveText, ImageAssets.checkIcon, 3, new EditorMenuAction(this, 4));
      this.saveButton.tooltip = LanguageManager.translate("editor_gov_save_tt");
      MenuButton save = this.saveButton;
      save.height = buttonH;
      int saveWidth;
      if (iconOnlySave) {
         saveWidth = UiDraw.scaled(6) + buttonH;
      } else {
         int minimum = UiDraw.scaled(130);
         saveWidth = MathUtil.clampRange(38, this.textWidth(UiDraw.bodyFont, saveText) + iconSize, minimum);
      }

      save.width = saveWidth;
      int saveX = save.x = right - save.width;
      save.y = buttonY;
      // Reset is placed left of save with a scaled 10 px gap, so the right edge of the title area
      // depends on the save width computed above.
      int resetRight = saveX - UiDraw.scaled(10);
      String resetText = LanguageManager.translate("editor_gov_reset_all");
      MenuButton reset = new MenuButton(this.narrowLayout ? null : resetText, ImageAssets.replayIcon, 4, new EditorMenuAction(this, 5));
      reset.tooltip = LanguageManager.translate("editor_gov_reset_all_tt");
      reset.height = buttonH;
      int resetWidth;
      if (this.narrowLayout) {
         resetWidth = UiDraw.scaled(6) + buttonH;
      } else {
         int minimum = UiDraw.scaled(110);
         resetWidth = MathUtil.clampRange(38, this.textWidth(UiDraw.bodyFont, resetText) + iconSize, minimum);
      }

      reset.width = resetWidth;
      reset.x = resetRight - resetWidth;
      reset.y = buttonY;
      list.add(reset);
      list.add(this.saveButton);
      this.titleLeft = UiDraw.scaled(18) + back.x + back.width;
      this.titleRight = reset.x - UiDraw.scaled(18);
      // The list geometry depends on the left panel and the detail layout on the right panel, so
      // both are built after the panels are set.
      this.layoutAddButton();
      this.layoutEditor();
   }

   /**
    * Opens a number dialog for one end of a range kind. The confirm handler works on the form
    * captured here, even if the selection changes while the dialog is open.
    */
   public final void editRangeValue(int kind, boolean isMax) {
      FormEntry entry = this.selectedForm;
      if (entry == null) {
         return;
      }

      GovernmentForm form = entry.form;
      String heading = LanguageManager.format(isMax ? "editor_gov_type_max" : "editor_gov_type_min",
         kind != 0
            ? kind != 1 ? LanguageManager.translate("editor_gov_draft") : LanguageManager.translate("editor_gov_military")
            : LanguageManager.translate("editor_gov_taxes"));
      String current = formatNumber(isMax ? getMax(form, kind) : getMin(form, kind));
      String hint = LanguageManager.translate("editor_gov_dialog_pct_hint");
      NumberInputDialog.Listener2 listener = new NumberInputDialog.Listener2() {
         @Override
         public final void onCancel() {
         }

         @Override
         public final void onConfirm(String text) {
            float parsed;
            try {
               // Commas are accepted as the decimal mark and a % sign is ignored, so "12,5%"
               // parses as 12.5; text that still does not parse closes the dialog with no change.
               parsed = Float.parseFloat(text.trim().replace(',', '.').replace("%", ""));
            } catch (Exception e) {
               return;
            }

            // The value is clamped to 0..100 and rounded to a whole number; 12.5 becomes 13.
            float value = Math.round(Math.max(0.0F, Math.min(100.0F, parsed)));
            float min = getMin(form, kind);
            float max = getMax(form, kind);
            // The result keeps min <= max. A new max below the current min sets both ends to the
            // new value: min 20, max 40, typed max 10 gives 10..10. A new min above the max raises
            // the max to match.
            if (isMax) {
               if (!(min > value)) {
                  max = value;
                  value = min;
               } else {
                  max = value;
               }
            } else if (max < value) {
               max = value;
            }

            setRange(form, kind, value, max);
            GameSession screen = GameSession.this;
            // Only custom forms call touchDesign after a change.
            if (!screen.selectedForm.builtIn) {
               form.touchDesign();
            }

            screen.refreshDirty();
         }
      };
      this.numberDialog.open(heading, current, hint, listener);
   }

   /**
    * Moves the dragged handle to the pointer, rounded to a whole percent. A handle cannot cross
    * the other one: dragging min past max stops at max, and dragging max below min stops at min.
    */
   public final void applySlider(int x) {
      int slider = this.dragSlider;
      if (slider >= 0) {
         FormEntry entry = this.selectedForm;
         if (entry != null) {
            SliderRow row = this.sliderRows[slider];
            if (row != null) {
               GovernmentForm form = entry.form;
               float value = Math.round(valueToPercent(row, x));
               float min = getMin(form, this.dragSlider);
               float max = getMax(form, this.dragSlider);
               if (this.dragSide == 0) {
                  float newMin = Math.min(value, max);
                  // An unchanged value returns early, so moving within one percent step plays no
                  // sound and causes no relayout.
                  if (newMin == min) {
                     return;
                  }

                  min = newMin;
               } else {
                  float newMax = Math.max(value, min);
                  if (newMax == max) {
                     return;
                  }

                  max = newMax;
               }

               setRange(form, this.dragSlider, min, max);
               if (!this.selectedForm.builtIn) {
                  form.touchDesign();
               }

               SoundManager.get().play(SoundManager.Sound.UI_SLIDER);
               this.refreshDirty();
            }
         }
      }
   }

   public final void refreshDirty() {
      // Comparing full serializations means that editing a value and then returning it to the
      // saved value clears the dirty flag.
      this.dirty = !this.serialize().equals(this.snapshot);
      this.refreshStates();
   }

   public final void updateProjection() {
      // Sizes are floored at 1 so a minimised window cannot cause a division by zero.
      int width = Math.max(1, UiDraw.screenWidth);
      int height = Math.max(1, UiDraw.screenHeight);
      Matrix4 matrix = this.projection = new Matrix4();
      float heightF = height;
      // The y row is then overwritten so that, with the rest of the row untouched, y maps to
      // -2*y/height + 1: for height 600, y 0 gives 1 and y 600 gives -1.
      matrix.setToOrtho2D(0, 0, width, heightF);
      // flip the Y axis so that y grows downwards from the top edge
      float[] values = this.projection.val;
      values[5] = -2.0F / heightF;
      values[13] = 1.0F;
   }

   /**
    * Keys are upper-cased as in the constructor; unknown keys give 0.
    */
   public final int countForm(String key) {
      Integer count = (Integer) this.formCounts.get(key.toUpperCase(Locale.ROOT));
      return count == null ? 0 : count.intValue();
   }

   /**
    * Greedy word wrap using the small font. A word is moved to a new line only when the current
    * line is not empty, so a single word wider than maxWidth stays on its own line and is cut to
    * fit by fitText below.
    */
   public final String[] wrapText(int maxWidth, int maxLines, String text) {
      String source;
      if (text == null) {
         source = "";
      } else {
         source = text;
      }

      if (UiDraw.smallFont != null && maxWidth > 0) {
         ArrayList<String> lines = new ArrayList<>();

         // Explicit newlines always start a new line; consecutive spaces produce empty words that
         // are kept as spacing.
         for (String paragraph : source.split("\n")) {
            String[] words = paragraph.split(" ");
            StringBuilder line = new StringBuilder();

            for (String word : words) {
               String candidate;
               if (line.length() == 0) {
                  candidate = word;
               } else {
                  candidate = line + " " + word;
               }

               if (line.length() > 0 && this.textWidth(UiDraw.smallFont, candidate) > maxWidth) {
                  lines.add(line.toString());
                  line.setLength(0);
                  line.append(word);
               } else {
                  line.setLength(0);
                  line.append(candidate);
               }
            }

            if (line.length() > 0) {
               lines.add(line.toString());
            }
         }

         // An empty or blank text still yields one empty line, so callers can rely on at least one
         // entry.
         if (lines.isEmpty()) {
            lines.add("");
         }

         if (lines.size() > maxLines) {
            lines = new ArrayList<>(lines.subList(0, maxLines));
            int last = maxLines - 1;
            BitmapFont font = UiDraw.smallFont;
            StringBuilder builder = new StringBuilder();
            lines.set(last, UiDraw.fitText(font, Calc.concat(lines.get(last), " \u2026", builder), maxWidth));
         }

         for (int index = 0; index < lines.size(); index++) {
            lines.set(index, UiDraw.fitText(UiDraw.smallFont, lines.get(index), maxWidth));
         }

         return lines.toArray(new String[0]);
      } else {
         // Without a small font or with no width, the text is returned as one unwrapped line.
         return new String[]{source};
      }
   }

   /**
    * Buttons that are hidden or have no area are skipped. Style 5 draws a selectable regime card,
    * style 6 an on/off switch, and every other style a filled button whose colour depends on the
    * style.
    */
   public final void drawButton(MenuButton button) {
      if (button.visible) {
         int width = button.width;
         if (width > 0) {
            int height = button.height;
            if (height > 0) {
               SpriteBatch target = this.batch;
               int style = button.style;
               if (style == 5) {
                  UiPainter.Rect box = this.tempRect;
                  box.set(button.x, button.y, width, height);
                  // The checked flag marks the regime that is currently selected; its icon and
                  // label use the accent and primary colours.
                  UiPainter.drawPanel(target, box, button.checked, button.hovered);
                  if (UiDraw.bodyFont != null) {
                     int iconSize = Math.min(button.height - UiDraw.scaled(16), UiDraw.scaled(20));
                     int maxText = MathUtil.fitWithin(16, button.width, iconSize) - UiDraw.scaled(8);
                     String label = UiDraw.truncateText(UiDraw.bodyFont, button.label, maxText, "...");
                     int contentWidth = UiDraw.measureWidth(UiDraw.bodyFont, label) + UiDraw.scaled(8) + iconSize;
                     int left = Calc.center(button.width, contentWidth, 2, button.x);
                     int top = Calc.center(button.height, iconSize, 2, button.y);
                     Color iconColor = button.checked ? UiPainter.accent : UiDraw.colorIcon;
                     this.drawIcon(button.icon, left, top, iconSize, iconColor);
                     UiDraw.drawLabel(UiDraw.scaled(8) + (left + iconSize), UiDraw.textY(UiDraw.bodyFont, button.y, button.height),
                        button.checked ? UiDraw.colorTextPrimary : UiDraw.colorTextSecondary, target, label);
                  }

                  return;
               }

               // Switch row: the knob sits at the right end when checked and at the left end when
               // not, and the On or Off text sits left of the switch. The row label is cut to fit
               // before that text.
               if (style == 6) {
                  UiDraw.fillRect(target, button.x, button.y, width, height, button.hovered ? UiDraw.colorHover : UiDraw.colorIdle);
                  int switchWidth = UiDraw.scaled(44);
                  int switchHeight = UiDraw.scaled(22);
                  int switchX = MathUtil.fitWithin(10, button.x + button.width, switchWidth);
                  int switchY = Calc.center(button.height, switchHeight, 2, button.y);
                  Color fill = button.checked ? GREEN_ACCENT : UiDraw.colorPanel;
                  Color track = this.tmpColorA;
                  track.set(fill);
                  // The colour is copied into scratch before the alpha is forced to 1, so the
                  // shared theme colour is not changed.
                  track.a = 1.0F;
                  Color border = UiDraw.colorDivider;
                  UiDraw.drawFrame(target, switchX, switchY, switchWidth, switchHeight, track, border, Math.max(1, UiDraw.scaled(1)));
                  int knob = switchHeight - UiDraw.scaled(4);
                  UiDraw.drawFrame(target,
                     button.checked ? switchWidth + switchX - knob - UiDraw.scaled(2) : UiDraw.scaled(2) + switchX,
                     UiDraw.scaled(2) + switchY, knob, knob,
                     button.hovered ? UiDraw.colorHover : UiDraw.colorKnob, border, Math.max(1, UiDraw.scaled(1)));
                  String state;
                  if (button.checked) {
                     state = this.onText;
                  } else {
                     state = this.offText;
                  }

                  int stateX = MathUtil.fitWithin(10, switchX, UiDraw.measureWidth(UiDraw.bodyFont, state));
                  int textY = UiDraw.textY(UiDraw.bodyFont, button.y, button.height);
                  UiDraw.drawLabel(stateX, textY, button.checked ? UiDraw.colorOk : UiDraw.colorOffText, target, state);
                  int minimum = UiDraw.scaled(20);
                  String label = UiDraw.fitText(UiDraw.bodyFont, button.label,
                     MathUtil.limitToRange(12, stateX - UiDraw.scaled(10) - button.x, minimum));
                  UiDraw.drawLabelTop(UiDraw.scaled(12) + button.x, textY, UiDraw.colorTextPrimary, target, label);
                  return;
               }

               int inset;
               if (button.pressed) {
                  // A pressed button is drawn with a 3 px inset, so it looks pushed in.
                  inset = 3;
               } else {
                  inset = 0;
               }

               Color fill;
               if (button.enabled) {
                  // Style 0 uses the primary colour, 2 the danger colour, 3 the custom colour, and
                  // any other style the plain button colour.
                  if (style != 0) {
                     if (style != 2) {
                        if (style != 3) {
                           fill = UiDraw.colorButton;
                        } else {
                           fill = UiDraw.colorCustom;
                        }
                     } else {
                        fill = UiDraw.colorDanger;
                     }
                  } else {
                     fill = UiDraw.colorPrimary;
                  }

                  if (button.hovered) {
                     // Hover blends the fill 18 percent toward white while keeping its alpha; the
                     // blend is done in scratch so the theme colour stays unchanged.
                     fill = this.tmpColorC.set(fill).lerp(1.0F, 1.0F, 1.0F, fill.a, 0.18F);
                  }
               } else {
                  fill = UiDraw.colorPanel;
               }

               // Enabled buttons pick black or white text by contrast with the fill; disabled ones
               // use the disabled text colour on the panel colour.
               Color textColor = button.enabled ? UiDraw.contrastColor(fill) : UiDraw.colorTextDisabled;
               if (button.enabled) {
                  UiDraw.drawCornerBox(button.x, button.y, button.width, button.height, inset, fill, target);
               } else {
                  UiDraw.drawSoftShadow(0.7F, button.x, button.y, button.width, button.height, 0, fill, target);
               }

               int left = button.x + inset;
               int top = button.y + inset;
               int pad = UiDraw.scaled(10);
               int iconSize = Math.min(button.height - UiDraw.scaled(14), UiDraw.scaled(20));
               boolean hasIcon;
               // The icon slot is used for a real icon index or for a colour swatch; -1 without a
               // swatch means text only.
               if (button.icon < 0 && !button.colorSwatch) {
                  hasIcon = false;
               } else {
                  hasIcon = true;
               }

               String label = button.label;
               if (label != null && !label.isEmpty()) {
                  // Centred buttons, the range value boxes, draw only the fitted label and ignore
                  // icon, value text and caption.
                  if (button.centered) {
                     String fitted = UiDraw.fitText(UiDraw.bodyFont, button.label, button.width - UiDraw.scaled(8));
                     int textW = this.textWidth(UiDraw.bodyFont, fitted);
                     UiDraw.drawLabelTop(Calc.center(button.width, textW, 2, left),
                        UiDraw.textY(UiDraw.bodyFont, top, button.height), textColor, target, fitted);
                     return;
                  }

                  int textX = left + pad;
                  if (hasIcon) {
                     this.drawToggle(button, textX, Calc.center(button.height, iconSize, 2, top), iconSize, textColor);
                     textX = MathUtil.maxPadded(8, iconSize, textX);
                  }

                  int textRight = left + button.width - pad;
                  String value = button.valueText;
                  Color faded = this.tmpColorD;
                  if (value != null && !value.isEmpty()) {
                     BitmapFont small = UiDraw.smallFont;
                     if (small != null) {
                        int valueWidth = this.textWidth(small, button.valueText);
                        int valueX = textRight - valueWidth;
                        // The value text on the right is drawn only if it leaves more than a
                        // scaled 40 px for the label; the label then ends before it.
                        if (valueX > UiDraw.scaled(40) + textX) {
                           UiDraw.drawTextBody(valueX, UiDraw.textY(UiDraw.smallFont, top, button.height),
                              faded.set(textColor.r, textColor.g, textColor.b, textColor.a * 0.72F), target, button.valueText);
                           textRight = Layout.remainingSpace(8, valueWidth, textRight);
                        }
                     }
                  }

                  int available = Math.max(UiDraw.scaled(16), textRight - textX);
                  String caption = button.caption;
                  // With a caption, a small faded caption line sits above the label and the pair
                  // is centred vertically; without one, the label alone is centred.
                  if (caption != null && !caption.isEmpty()) {
                     int smallLine = lineHeightSmall();
                     BitmapFont body = UiDraw.bodyFont;
                     int block = (body != null ? Math.round(body.getCapHeight()) : UiDraw.scaled(10)) + smallLine;
                     int captionY = Math.max(UiDraw.scaled(4), (button.height - block) / 2) + top;
                     float maxWidth = available;
                     String fittedCaption = UiDraw.fitText(UiDraw.smallFont, button.caption, maxWidth);
                     UiDraw.drawTextBody(textX, captionY,
                        faded.set(textColor.r, textColor.g, textColor.b, textColor.a * 0.72F), target, fittedCaption);
                     String fittedLabel = UiDraw.truncateText(UiDraw.bodyFont, button.label, maxWidth, "...");
                     UiDraw.drawLabel(textX, lineHeightSmall() + captionY, textColor, target, fittedLabel);
                  } else {
                     String fitted = UiDraw.fitText(UiDraw.bodyFont, button.label, available);
                     UiDraw.drawLabelTop(textX, UiDraw.textY(UiDraw.bodyFont, top, button.height), textColor, target, fitted);
                  }

                  return;
               }

               // Buttons with no label draw just the centred icon or swatch.
               if (hasIcon) {
                  this.drawToggle(button, Calc.center(button.width, iconSize, 2, left),
                     Calc.center(button.height, iconSize, 2, top), iconSize, textColor);
               }
            }
         }
      }
   }

   public final void drawToggle(MenuButton button, int x, int y, int size, Color color) {
      // A swatch shows the colour of the selected form, not of the button, so it only makes sense
      // for the look buttons of the detail panel. With no selection it falls back to the icon,
      // which swatch buttons set to -1, so nothing is drawn.
      if (button.colorSwatch) {
         FormEntry entry = this.selectedForm;
         if (entry != null) {
            Color border = UiDraw.colorDivider;
            int thickness = Math.max(1, UiDraw.scaled(1));
            UiDraw.drawFrame(this.batch, x, y, size, size, entry.color, border, thickness);
            return;
         }
      }

      int icon = button.icon;
      if (icon >= 0) {
         this.drawIcon(icon, x, y, size, color);
      }
   }

   /**
    * Pill-shaped label with a height of rowSpacing(), filled with the given colour; the text is
    * centred and its colour is chosen by contrast.
    */
   public final void drawChip(int x, int y, int width, String text, Color color) {
      int chipHeight = rowSpacing();
      SpriteBatch target = this.batch;
      UiDraw.fillRect(target, x, y, width, chipHeight, color);
      Color textColor = UiDraw.contrastColor(color);
      UiDraw.drawTextMid((width - UiDraw.measureWidth(UiDraw.smallFont, text)) / 2 + x,
         UiDraw.textY(UiDraw.smallFont, y, chipHeight), textColor, target, text);
   }

   /**
    * Draws a round badge in the form's colour at the given alpha, with a thin ring at 22 percent
    * of that alpha, white on dark themes and black on light ones. The emblem is drawn at 58
    * percent of the size, tinted in the contrast colour.
    */
   public final void drawFlag(FormEntry entry, float centerX, float centerY, int size, float alpha) {
      float sizeF = size;
      float radius = sizeF / 2.0F;
      Color fill = this.tmpColorA;
      fill.set(entry.color);
      fill.a = alpha;
      UiPainter.drawCircle(centerX, centerY, radius, fill, this.batch);
      Color ring = this.tmpColorB;
      if (UiDraw.isDarkTheme()) {
         ring.set(1.0F, 1.0F, 1.0F, alpha * 0.22F);
      } else {
         ring.set(0.0F, 0.0F, 0.0F, alpha * 0.22F);
      }

      UiPainter.drawCircleOutline(centerX, centerY, radius, radius - Math.max(1.0F, UiDraw.scaledFloat(1.0F)), this.tmpColorB, this.batch);
      int emblem = Math.round(sizeF * 0.58F);
      Color contrast = UiDraw.contrastColor(entry.color);
      // tmpColorB is reused for the emblem tint only after the ring has been drawn with it.
      ring.set(contrast.r, contrast.g, contrast.b, contrast.a * alpha);
      float emblemSize = emblem;
      float half = emblemSize / 2.0F;
      FactionColors.drawEmblem(this.batch, entry.form, centerX - half, centerY - half, emblemSize, this.tmpColorB, this.prefs.directory);
   }

   public final void drawIcon(int icon, int x, int y, int size, Color color) {
      Color tint = UiDraw.tintColor(color, icon);
      SpriteBatch target = this.batch;
      target.setColor(tint);
      ImageManager.getImage(icon).draw(this.batch, x, y, size, size);
      target.setColor(Color.WHITE);
   }

   /**
    * Does nothing when the content fits. The thumb length is the visible share of the content: a
    * 300 px track with maxScroll 300 gives a 150 px thumb, never below a scaled 24. The thumb
    * moves over height minus thumb.
    */
   public final void drawScrollbar(float scroll, float maxScroll, int x, int y, int height) {
      if (!(maxScroll <= 0.0F)) {
         int width = UiDraw.scaled(4);
         float heightF = height;
         int thumb = Math.max(UiDraw.scaled(24), (int) (heightF / (maxScroll + heightF) * heightF));
         UiDraw.fillRectAlt(this.batch, x, y, width, height, UiDraw.colorTrack);
         UiDraw.fillRectAlt(this.batch, x, (int) (scroll / maxScroll * (height - thumb)) + y, width, thumb, UiDraw.colorNeutral);
      }
   }

   /**
    * Handle centred on x that reaches a scaled 6 px above and below the track.
    */
   public final void drawStepper(int x, int y, int trackHeight, boolean active) {
      int width = UiDraw.scaled(12);
      int height = UiDraw.scaled(12) + trackHeight;
      int left = x - width / 2;
      int top = y - (height - trackHeight) / 2;
      Color fill = active ? UiDraw.colorHover : UiDraw.colorKnob;
      Color border = UiDraw.colorDivider;
      int thickness = Math.max(1, UiDraw.scaled(1));
      UiDraw.drawFrame(this.batch, left, top, width, height, fill, border, thickness);
   }

   /**
    * Opens a text dialog for the Russian or English display name. Empty or blank input is ignored,
    * so a name cannot be cleared here.
    */
   public final void editName(FormEntry entry, boolean russian) {
      GovernmentForm form = entry.form;
      String current;
      if (russian) {
         current = form.displayNameRU;
      } else {
         current = form.displayName;
      }

      String heading = LanguageManager.translate(russian ? "editor_gov_name_ru" : "editor_gov_name_en");
      String value = current == null ? "" : current;
      String hint = LanguageManager.translate("editor_gov_new_hint");
      NumberInputDialog.Listener2 listener = new NumberInputDialog.Listener2() {
         @Override
         public final void onCancel() {
         }

         @Override
         public final void onConfirm(String text) {
            String name;
            if (text == null) {
               name = "";
            } else {
               name = text.trim();
            }

            if (name.isEmpty()) {
               return;
            }

            if (russian) {
               entry.form.displayNameRU = name;
            } else {
               entry.form.displayName = name;
            }

            // Names appear in list rows and buttons, so the list and detail layouts are rebuilt
            // and dirty is recomputed.
            GameSession.this.saveAndRefresh();
         }
      };
      this.numberDialog.open(heading, value, hint, listener);
   }

   /**
    * Scrolls the list as little as needed to show the entry's row, and returns without change if
    * it has no row.
    */
   public final void scrollToForm(FormEntry entry) {
      int index = 0;
      ArrayList rows;
      ListRow row;

      while (true) {
         rows = this.rowList;
         if (index >= rows.size()) {
            return;
         }

         row = (ListRow) rows.get(index);
         if (row.entry == entry) {
            break;
         }

         index++;
      }

      int top;
      // For the first form of a group the target top is the regime header above it, so the header
      // scrolls into view too; otherwise a scaled 4 px margin is kept above the row.
      if (index > 0) {
         index--;
         if (((ListRow) rows.get(index)).entry == null) {
            // keep the regime header above the row visible
            top = ((ListRow) rows.get(index)).offset;
         } else {
            top = row.offset - UiDraw.scaled(4);
         }
      } else {
         top = row.offset - UiDraw.scaled(4);
      }

      float topF = top;
      float scroll = this.listScroll;
      // Scrolls up when the top is above the view and down when the bottom is below it; a row
      // already fully visible leaves the scroll as it is.
      if (topF < scroll) {
         this.listScroll = topF;
      } else {
         int bottom = row.offset + row.height;
         int visible = this.listHeight;
         if (bottom > scroll + visible) {
            this.listScroll = bottom - visible;
         }
      }

      // Clamped because the header offset or the bottom target can fall outside 0..listMaxScroll.
      this.listScroll = Math.max(0.0F, Math.min(this.listMaxScroll, this.listScroll));
   }

   /**
    * Selects the first form of the first regime that has one, which is the top form row of the
    * list, since the list groups by the same REGIMES order.
    */
   public final FormEntry findInitialForm() {
      for (GovernmentForm.Regime regime : REGIMES) {
         for (FormEntry entry : (ArrayList<FormEntry>) this.forms) {
            if (entry.form.regime == regime) {
               return entry;
            }
         }
      }

      ArrayList entries = this.forms;
      return entries.isEmpty() ? null : (FormEntry) entries.get(0);
   }

   @Override
   public final void dispose() {
   }

   @Override
   public final void show() {
      // The layout is rebuilt for the real window size each time the screen is shown, and then
      // input is routed to this screen.
      this.resize(AppSupport.graphics.getWidth(), AppSupport.graphics.getHeight());
      AppSupport.inputHandler.setInputProcessor(new MapInputHandler(this));
   }

   /**
    * Reports whether a key cannot be used for the given entry. Built-in keys are always taken,
    * with a case-sensitive match; other entries' keys are compared ignoring case. except is
    * skipped, so an entry can keep its own key.
    */
   public final boolean isNameTaken(String key, FormEntry except) {
      boolean isDefault = false;
      for (GovernmentForm form : DEFAULT_FORMS) {
         if (form.name().equals(key)) {
            isDefault = true;
            break;
         }
      }

      if (isDefault) {
         return true;
      }

      for (FormEntry entry : (ArrayList<FormEntry>) this.forms) {
         if (entry != except && entry.form.name().equalsIgnoreCase(key)) {
            return true;
         }
      }

      return false;
   }

   /**
    * The horizontal tolerance of a scaled 8 px on each side matches the scissor box render uses
    * for the detail panel, so what is drawn is also clickable.
    */
   public final boolean isInsideGridArea(int x, int y) {
      if (x >= this.contentX - UiDraw.scaled(8)) {
         int right = this.contentX + this.contentWidth;
         if (x <= UiDraw.scaled(8) + right) {
            int top = this.contentY;
            if (y >= top && y <= top + this.contentHeight) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Flows buttons left to right in equal columns and wraps to a new row when a button's span does
    * not fit the rest of the row. Each button gets a content-relative baseY and is added to
    * gridButtons. The result is the y below the last row plus a scaled 12 px.
    */
   public final int layoutCells(int y, int columns, int height, ArrayList cells) {
      int gap = UiDraw.scaled(10);
      int cellWidth = Layout.solveScaled(columns, 1, gap, this.contentWidth, columns);
      int column = 0;

      for (MenuButton button : (ArrayList<MenuButton>) cells) {
         // Span is kept within 1..columns, so a span-3 button in a 1-column grid still takes
         // exactly one full row.
         int span = Math.max(1, Math.min(button.span, columns));
         if (column + span > columns) {
            y = MathUtil.maxPadded(8, height, y);
            column = 0;
         }

         button.baseY = y;
         button.height = height;
         button.x = MathUtil.gridX(cellWidth, gap, column, this.contentX);
         button.width = (span - 1) * gap + cellWidth * span;
         this.gridButtons.add(button);
         column += span;
         if (column >= columns) {
            y = MathUtil.maxPadded(8, height, y);
            column = 0;
         }
      }

      // A partly filled last row still needs its height added; a full row already advanced y in
      // the loop.
      int bottom = column != 0 ? MathUtil.maxPadded(8, height, y) : y;
      return UiDraw.scaled(12) + bottom;
   }

   /**
    * Rebuilds the whole detail panel for selectedForm. All y values here are content-relative,
    * starting at 0 for the card row, and updateScrollPositions at the end turns them into screen
    * positions.
    */
   public final void layoutEditor() {
      ArrayList grid = this.gridButtons;
      grid.clear();
      this.labels.clear();
      this.noteList.clear();
      ArrayList courses = this.courseList;
      courses.clear();
      ArrayList effects = this.effectList;
      effects.clear();

      // Old slider rows are dropped so input cannot reach rows of a previously selected form.
      for (int index = 0; index < 3; index++) {
         this.sliderRows[index] = null;
      }

      this.formNote = null;
      this.characterNote = null;
      this.resetLookButton = null;
      this.resetFormButton = null;
      this.selectedCourse = -1;
      this.hoverSlider = -1;
      int pad = UiDraw.scaled(16);
      this.contentX = this.rightX + pad;
      this.contentY = this.rightY + pad;
      int doublePad = pad * 2;
      int width = this.contentWidth = this.rightWidth - doublePad - UiDraw.scaled(8);
      this.contentHeight = this.rightHeight - doublePad;
      FormEntry entry = this.selectedForm;
      // With nothing selected the panel is empty and cannot scroll.
      if (entry == null) {
         this.detailMaxScroll = 0.0F;
         this.detailScroll = 0.0F;
         return;
      }

      GovernmentForm form = entry.form;
      // One to three columns, one per scaled 220 px of width: 700 px gives 3, 500 gives 2, 400
      // gives 1.
      int columns = Math.max(1, Math.min(3, width / UiDraw.scaled(220)));
      int minCard = UiDraw.scaled(72);
      int maxCard = UiDraw.scaled(104);
      int textBlock = rowSpacing() + lineHeightTitle();
      this.cardHeight = Layout.clampAligned(22, lineHeightSmall() * 2 + textBlock, maxCard, minCard);
      // The card is also kept to a quarter of the content width, so a narrow panel still has room
      // for the text next to it.
      this.cardHeight = Math.min(this.cardHeight, Math.max(UiDraw.scaled(48), this.contentWidth / 4));
      // Height of the text beside the card: title line, chip row, two small lines and the gaps
      // between them; render stacks the same parts.
      int headerText = UiDraw.scaled(6) + lineHeightTitle();
      headerText = rowSpacing() + headerText;
      headerText = UiDraw.scaled(8) + headerText;
      headerText = lineHeightSmall() * 2 + headerText;
      headerText = UiDraw.scaled(2) + headerText;
      int cardRow = this.rowHeight = Math.max(this.cardHeight, headerText);
      this.contentRight = this.contentX + this.contentWidth;
      boolean builtIn = entry.builtIn;
      int y;
      // Built-in forms get an in-scenario switch. Custom forms have none, since deleting is their
      // way out.
      if (builtIn) {
         String label = LanguageManager.translate("editor_gov_in_scenario");
         MenuButton toggle = new MenuButton(label, -1, 6, new EditorMenuAction(this, 7));
         toggle.checked = entry.enabled;
         toggle.tooltip = LanguageManager.translate("editor_gov_in_scenario_tt");
         toggle.height = UiDraw.scaled(6) + buttonHeight();
         int stateWidth = Math.max(UiDraw.measureWidth(UiDraw.bodyFont, this.onText), UiDraw.measureWidth(UiDraw.bodyFont, this.offText));
         int labelWidth = MathUtil.maxPadded(10, this.textWidth(UiDraw.bodyFont, toggle.label) + UiDraw.scaled(12), stateWidth);
         int toggleWidth = UiDraw.scaled(10) + labelWidth;
         toggleWidth = UiDraw.scaled(44) + toggleWidth;
         toggleWidth = UiDraw.scaled(10) + toggleWidth;
         toggle.width = UiDraw.scaled(4) + toggleWidth;
         // When at least a scaled 240 px remains beside the card and the switch, the switch sits
         // at the right of the header row and the card text must end before it. Otherwise it goes
         // on its own row below the card, at least half the width.
         if (this.contentWidth - this.cardHeight - UiDraw.scaled(16) - toggle.width >= UiDraw.scaled(240)) {
            // room beside the card: the switch sits at the right of the header
            int toggleX = toggle.x = this.contentX + this.contentWidth - toggle.width;
            toggle.baseY = 0;
            this.contentRight = toggleX - UiDraw.scaled(12);
            y = UiDraw.scaled(16) + this.rowHeight;
         } else {
            int toggleY = UiDraw.scaled(10) + this.rowHeight;
            toggle.x = this.contentX;
            int available = this.contentWidth;
            toggle.width = Math.min(available, Math.max(toggle.width, available / 2));
            toggle.baseY = toggleY;
            y = MathUtil.maxPadded(12, toggle.height, toggleY);
         }

         grid.add(toggle);
      } else {
         y = UiDraw.scaled(16) + cardRow;
      }

      // A disabled built-in gets a warning banner of up to three lines; y advances by its text
      // height plus padding.
      if (builtIn && !entry.enabled) {
         NoteBlock banner = this.addNote(LanguageManager.translate("editor_gov_off_banner"),
            this.contentWidth - UiDraw.scaled(44), 3, UiDraw.colorTextPrimary);
         banner.background = UiDraw.colorBanner;
         banner.icon = ImageAssets.warningIcon;
         banner.baseY = UiDraw.scaled(8) + y;
         int textHeight = banner.lineCount * lineHeightSmall();
         y = MathUtil.maxPadded(14, UiDraw.scaled(16) + textHeight, y);
      }

      // Only custom forms can be renamed or given another regime; built-in forms skip these
      // sections.
      if (!builtIn) {
         int nameY = this.addSection(y, LanguageManager.translate("editor_gov_sec_name"));
         ArrayList nameCells = new ArrayList<>();
         String displayNameRU = form.displayNameRU;
         String ruLabel = displayNameRU == null || displayNameRU.trim().isEmpty() ? "\u2014" : displayNameRU;
         // An empty name shows as a dash so the button never looks blank.
         MenuButton ruButton = new MenuButton(ruLabel, ImageAssets.tuneIcon, 1, new EditorMenuAction(this, 10));
         ruButton.caption = LanguageManager.translate("editor_gov_name_ru");
         ruButton.tooltip = LanguageManager.translate("editor_gov_name_ru_tt");
         String displayName = form.displayName;
         String enLabel = displayName == null || displayName.trim().isEmpty() ? "\u2014" : displayName;
         MenuButton enButton = new MenuButton(enLabel, ImageAssets.tuneIcon, 1, new EditorMenuAction(this, 11));
         enButton.caption = LanguageManager.translate("editor_gov_name_en");
         enButton.tooltip = LanguageManager.translate("editor_gov_name_en_tt");
         MenuButton idButton = new MenuButton(form.name(), ImageAssets.linkIcon, 1, new EditorMenuAction(this, 12));
         idButton.caption = LanguageManager.translate("editor_gov_id_label");
         idButton.tooltip = LanguageManager.translate("editor_gov_id_tt");
         nameCells.add(ruButton);
         nameCells.add(enButton);
         nameCells.add(idButton);
         int minimum = sectionRowHeight();
         int regimeY = this.addSection(
            this.layoutCells(nameY, columns, MathUtil.clampRange(14, lineHeightSmall() + lineHeightMedium(), minimum), nameCells),
            LanguageManager.translate("editor_gov_sec_regime"));
         ArrayList regimeCells = new ArrayList<>();
         GovernmentForm.Regime[] regimes = REGIMES;

         // One card per regime. Each tooltip stacks the regime's name, description and society
         // profile lines, using the [H] and [HR] markers.
         for (GovernmentForm.Regime regime : regimes) {
            String regimeName = GovernmentText.regimeName(regime);
            int icon = GovernmentText.regimeIcon(regime);
            DispatchTask action = new DispatchTask(this, 13, regime);
            MenuButton regimeButton = new MenuButton(regimeName, icon, 5, action);
            regimeButton.checked = form.regime == regime;
            GovernmentAspects.GovernmentProfile profile = GovernmentAspects.profileForRegime(regime);
            StringBuilder builder = new StringBuilder("[H]");
            builder.append(GovernmentText.regimeName(regime));
            builder.append('\n');
            builder.append(GovernmentText.regimeDescription(regime));
            builder.append("\n[HR]\n");
            builder.append(GovernmentText.societyLine(profile));
            GovernmentText.appendSocietyEffects(builder, profile);
            regimeButton.tooltip = builder.toString();
            regimeCells.add(regimeButton);
         }

         int gap = UiDraw.scaled(10);
         int widest = 0;

         // Finds the widest regime label plus its icon, so every card can show its label in full.
         for (GovernmentForm.Regime regime : regimes) {
            int iconPart = UiDraw.scaled(8) + UiDraw.scaled(20);
            widest = MathUtil.clampRange(24, UiDraw.measureWidth(UiDraw.bodyFont, GovernmentText.regimeName(regime)) + iconPart, widest);
         }

         int available = this.contentWidth;
         // Four columns if the per-column width from Layout.solveLinearDivide fits the widest
         // label, otherwise two if half the width minus a gap does, otherwise one.
         int regimeColumns = Layout.solveLinearDivide(gap, 3, available, 4) >= widest ? 4 : (available - gap) / 2 >= widest ? 2 : 1;
         int minHeight = UiDraw.scaled(44);
         int afterRegimes = this.layoutCells(regimeY, regimeColumns, MathUtil.clampRange(22, lineHeightMedium(), minHeight), regimeCells);
         NoteBlock description = this.addNote(GovernmentText.regimeDescription(form.regime), this.contentWidth, 2, UiDraw.colorTextSecondary);
         description.baseY = afterRegimes - UiDraw.scaled(2);
         y = MathUtil.maxPadded(14, description.lineCount * lineHeightSmall(), afterRegimes);
      }

      int lookY = this.addSection(y, LanguageManager.translate("editor_gov_sec_look"));
      ArrayList lookCells = new ArrayList<>();
      MenuButton colorButton = new MenuButton(LanguageManager.translate("editor_gov_color"), -1, 1, new EditorMenuAction(this, 13));
      colorButton.colorSwatch = true;
      colorButton.tooltip = LanguageManager.translate("editor_gov_color_tt");
      MenuButton importButton = new MenuButton(LanguageManager.translate("governmentseditorscreen_symbol_import"),
         ImageAssets.folderIcon, 1, new EditorMenuAction(this, 0));
      importButton.tooltip = LanguageManager.translate("editor_gov_symbol_file_tt");
      MenuButton symbolButton = new MenuButton(LanguageManager.translate("governmentseditorscreen_symbol_name"),
         ImageAssets.searchIcon, 1, new EditorMenuAction(this, 1));
      symbolButton.tooltip = LanguageManager.translate("editor_gov_symbol_game_tt");
      lookCells.add(colorButton);
      lookCells.add(importButton);
      lookCells.add(symbolButton);
      String colorHex = form.colorHex;
      boolean customLook;
      // A custom look is any non-empty colour or icon name; only then is the reset-look button
      // added, spanning a full row.
      if (colorHex == null || colorHex.isEmpty()) {
         String iconName = form.iconName;
         customLook = iconName != null && !iconName.isEmpty();
      } else {
         customLook = true;
      }

      // Stored so refreshStates can tell when the look buttons change and relayout is needed.
      this.hasColorOrIcon = customLook;
      if (customLook) {
         MenuButton resetLook = new MenuButton(LanguageManager.translate("editor_gov_look_reset"),
            ImageAssets.replayIcon, 4, new EditorMenuAction(this, 2));
         this.resetLookButton = resetLook;
         resetLook.span = 3;
         resetLook.tooltip = LanguageManager.translate("editor_gov_look_reset_tt");
         lookCells.add(this.resetLookButton);
      }

      int rangesY = this.addSection(this.layoutCells(lookY, columns, sectionRowHeight(), lookCells),
         LanguageManager.translate("editor_gov_sec_ranges"));
      NoteBlock hint = this.addNote(LanguageManager.translate("editor_gov_ranges_hint"), this.contentWidth, 3, UiDraw.colorTextSecondary);
      hint.baseY = rangesY;
      int rowY = MathUtil.maxPadded(10, hint.lineCount * lineHeightSmall(), rangesY);
      // Both value boxes get the width of the wider of "100%" and "99.5%" plus padding, so every
      // value that formatPercent can produce fits.
      int valueWidth = UiDraw.scaled(20) + Math.max(this.textWidth(UiDraw.bodyFont, "100%"), this.textWidth(UiDraw.bodyFont, "99.5%"));

      // One row per range kind: a label line with min and max value boxes at the right, then the
      // track a scaled 16 px below. Track y is stored separately because the track moves with
      // scrolling like the rest.
      for (int kind = 0; kind < 3; kind++) {
         SliderRow row = new SliderRow(kind);
         row.baseY = rowY;
         row.trackX = UiDraw.scaled(8) + this.contentX;
         row.trackWidth = this.contentWidth - UiDraw.scaled(16);
         row.trackBaseY = UiDraw.scaled(16) + rowHeightTotal() + rowY;
         MenuButton maxButton = row.maxButton = new MenuButton("", -1, 1, new SliderAction(this, kind, 0));
         MenuButton minButton = row.minButton = new MenuButton("", -1, 1, new SliderAction(this, kind, 1));

         for (MenuButton valueButton : new MenuButton[]{minButton, maxButton}) {
            valueButton.centered = true;
            valueButton.tooltip = LanguageManager.translate("editor_gov_value_tt");
            valueButton.width = valueWidth;
            valueButton.height = buttonHeight();
         }

         int maxX = row.maxButton.x = this.contentX + this.contentWidth - valueWidth;
         // The min box sits left of the max box with a gap; both are centred in the label line.
         row.minButton.x = MathUtil.fitWithin(24, maxX, valueWidth);
         row.minButton.baseY = (rowHeightTotal() - buttonHeight()) / 2 + rowY;
         row.maxButton.baseY = row.minButton.baseY;
         grid.add(row.minButton);
         grid.add(row.maxButton);
         String defaults = "";
         // Only built-ins show their default range; render draws it only while the current range
         // differs.
         if (builtIn) {
            defaults = LanguageManager.format("editor_gov_default_range", rangeText(defaultMin(form, kind), defaultMax(form, kind)));
         }

         row.defaultText = defaults;
         this.sliderRows[kind] = row;
         int rowSize = UiDraw.scaled(16) + rowHeightTotal();
         rowSize = UiDraw.scaled(10) + rowSize;
         rowY = MathUtil.maxPadded(6, UiDraw.scaled(16) + rowSize, rowY);
      }

      int gameY = this.addSection(UiDraw.scaled(8) + rowY, LanguageManager.translate("editor_gov_sec_game"));
      // Kept as formNote so refreshStates can rewrap it when the ranges change, without a new
      // layout.
      NoteBlock start = this.addNote(startLineText(form), this.contentWidth, 2, UiDraw.colorTextPrimary);
      this.formNote = start;
      start.baseY = gameY;
      int coursesLabelY = MathUtil.maxPadded(12, start.lineCount * lineHeightSmall(), gameY);
      this.addNote(LanguageManager.translate("editor_gov_courses"), this.contentWidth, 1, UiDraw.colorTextSecondary).baseY = coursesLabelY;
      int courseY = MathUtil.maxPadded(6, lineHeightSmall(), coursesLabelY);
      int courseGap = UiDraw.scaled(6);
      int minChip = UiDraw.scaled(30);
      int chipHeight = MathUtil.clampRange(14, lineHeightSmall(), minChip);
      int iconSize = Math.min(chipHeight - UiDraw.scaled(12), UiDraw.scaled(18));
      int rowX = 0;

      // Six course chips flow left to right and wrap when the next chip would pass the content
      // width. A chip that is wider than the whole width still starts a row alone, because
      // wrapping needs rowX > 0.
      for (int course = 0; course < 6; course++) {
         CourseRow courseRow = new CourseRow(course);
         courseRow.name = CourseView.captions(course);
         courseRow.height = chipHeight;
         int chipWidth = UiDraw.scaled(12) + iconSize;
         chipWidth = UiDraw.scaled(8) + chipWidth;
         chipWidth = this.textWidth(UiDraw.smallFont, courseRow.name) + chipWidth;
         chipWidth = UiDraw.scaled(14) + chipWidth;
         courseRow.width = chipWidth;
         if (rowX > 0 && rowX + chipWidth > this.contentWidth) {
            courseY = chipHeight + courseGap + courseY;
            rowX = 0;
         }

         courseRow.x = this.contentX + rowX;
         courseRow.baseY = courseY;
         rowX += chipWidth + courseGap;
         courses.add(courseRow);
      }

      int characterY = UiDraw.scaled(14) + (courseY + chipHeight);
      NoteBlock character = this.addNote(
         LanguageManager.translate(builtIn ? "editor_gov_character_builtin" : "editor_gov_character_custom"),
         this.contentWidth, 2, UiDraw.colorTextSecondary);
      character.baseY = characterY;
      int societyY = MathUtil.maxPadded(4, character.lineCount * lineHeightSmall(), characterY);
      // Kept as characterNote for rewrapping when the regime profile changes.
      NoteBlock society = this.addNote(GovernmentText.societyLine(GovernmentAspects.profileFor(form)), this.contentWidth, 2, UiDraw.colorTextPrimary);
      this.characterNote = society;
      society.baseY = societyY;
      int effectsY = MathUtil.maxPadded(8, society.lineCount * lineHeightSmall(), societyY);
      GovernmentAspects.GovernmentProfile profile = GovernmentAspects.profileFor(form);
      effects.clear();
      if (profile != null) {
         // positive effects first, then negative ones
         for (int pass = 0; pass < 2; pass++) {
            boolean positive = pass == 0;
            float living = profile.stability;
            if (living != 0.0F && living > 0.0F == positive) {
               String text = GovernmentText.livingEffect(living);
               effects.add(new EffectEntry(ImageAssets.chevronLeftIcon, text, positive));
            }

            int[] order = GovernmentAspects.displayOrder;
            for (int index = 0; index < 24; index++) {
               int aspect = order[index];
               float value = profile.aspects[aspect];
               if (value != 0.0F && value > 0.0F == positive) {
                  String text = GovernmentText.effectValue(value, aspect);
                  int icon = Palette.aspectIcon(aspect);
                  effects.add(new EffectEntry(icon, text, positive));
               }
            }
         }
      }

      // Two effect columns from a scaled 560 px of width, otherwise one; effects fill rows left to
      // right.
      this.effectColumns = this.contentWidth >= UiDraw.scaled(560) ? 2 : 1;
      int cellGap = UiDraw.scaled(16);
      int effectCols = this.effectColumns;
      this.effectCellWidth = Layout.solveScaled(effectCols, 1, cellGap, this.contentWidth, effectCols);
      this.effectRowHeight = UiDraw.scaled(4) + lineHeightSmall();
      this.profileBaseY = effectsY;
      // Rows are the effect count divided by columns, rounded up, at least 1 so the empty-state
      // line has room: 5 effects in 2 columns take 3 rows.
      int effectRows = Math.max(1, (effects.size() + this.effectColumns - 1) / this.effectColumns);
      int actionsY = MathUtil.maxPadded(18, effectRows * this.effectRowHeight, effectsY);
      ArrayList actionCells = new ArrayList<>();
      // Stored with hasColorOrIcon so refreshStates can see when the reset-form button should
      // appear or vanish.
      boolean modified = this.wasModified = isModified(entry);
      // Built-ins get a reset-form button only when modified; custom forms always get a delete
      // button in its place.
      if (builtIn) {
         if (modified) {
            this.resetFormButton = new MenuButton(LanguageManager.translate("editor_gov_reset_form"),
               ImageAssets.replayIcon, 1, new EditorMenuAction(this, 8));
            this.resetFormButton.tooltip = LanguageManager.translate("editor_gov_reset_form_tt");
            actionCells.add(this.resetFormButton);
         }
      } else {
         actionCells.add(new MenuButton(LanguageManager.translate("governmentseditorscreen_btndeletetext"),
            ImageAssets.closeIcon, 2, new EditorMenuAction(this, 9)));
      }

      // The action row is the last block, so its bottom minus the visible height is the scroll
      // range; the current scroll is clamped so a shorter layout does not leave it past the end.
      float maxScroll = this.detailMaxScroll = Math.max(0.0F,
         this.layoutCells(actionsY, Math.min(columns, 2), sectionRowHeight(), actionCells) - this.contentHeight);
      this.detailScroll = Math.max(0.0F, Math.min(this.detailScroll, maxScroll));
      this.updateScrollPositions();
   }

   @Override
   public final void render(float delta) {
      ScreenUtil.clear(BACKGROUND);
      BackgroundManager.getInstance().update(delta);
      // Dialogs advance their own animation every frame, even when closed.
      NumberInputDialog inputDialog = this.numberDialog;
      inputDialog.tick(delta);
      ConfirmDialog confirm = this.confirmDialog;
      confirm.update(delta);
      ColorPicker picker = this.colorPicker;
      picker.update(delta);
      SelectionMenu menu = this.selectionMenu;
      // The selection menu's visibility only grows while it is active.
      if (menu.active) {
         menu.visibility += delta;
      }

      float toast = this.toastTimer;
      if (toast > 0.0F) {
         this.toastTimer = Math.max(0.0F, toast - delta);
      }

      SpriteBatch target = this.batch;
      target.setProjectionMatrix(this.projection);
      target.begin();
      BackgroundManager.getInstance().render(target, 1.0F);
      UiDraw.drawBackdrop(target, 0, 0, UiDraw.screenWidth, UiDraw.screenHeight, UiDraw.scaled(30));
      UiDraw.drawPanel(target, this.headerX, this.headerY, this.headerWidth, this.headerHeight);
      UiDraw.drawPanel(target, this.leftX, this.leftY, this.leftWidth, this.leftHeight);
      UiDraw.drawPanel(target, this.rightX, this.rightY, this.rightWidth, this.rightHeight);
      int titleEnd = this.titleRight;
      MenuButton headerTooltip = null;
      // The status is hidden in narrow layouts. Unsaved takes priority over the saved toast, and
      // neither shows once the toast timer has run out.
      if (!this.narrowLayout) {
         String status;
         if (this.dirty) {
            status = this.unsavedText;
         } else if (this.toastTimer > 0.0F) {
            status = this.savedText;
         } else {
            status = null;
         }

         if (status != null) {
            BitmapFont small = UiDraw.smallFont;
            if (small != null) {
               int statusWidth = this.textWidth(small, status);
               int dot = UiDraw.scaled(8);
               int statusX = titleEnd - statusWidth;
               int dotRight = statusX - dot;
               int limit = dotRight - UiDraw.scaled(8);
               // The status and its dot are drawn only if at least a scaled 160 px stays for the
               // title, and the title then ends before the dot.
               if (limit > UiDraw.scaled(160) + this.titleLeft) {
                  Color color;
                  if (this.dirty) {
                     color = UiDraw.colorWarn;
                  } else {
                     color = UiDraw.colorOk;
                  }

                  int centerY = this.headerHeight / 2 + this.headerY;
                  float dotX = statusX - UiDraw.scaled(8);
                  float radius = dot / 2.0F;
                  UiPainter.drawCircle(dotX - radius, centerY, radius, color, target);
                  UiDraw.drawTextMid(statusX, UiDraw.textY(UiDraw.smallFont, this.headerY, this.headerHeight), color, target, status);
                  titleEnd = dotRight - UiDraw.scaled(24);
               }
            }
         }
      }

      int titleWidth = titleEnd - this.titleLeft;
      // The title and subtitle are skipped entirely when less than a scaled 40 px remains.
      if (titleWidth >= UiDraw.scaled(40) && UiDraw.titleFont != null) {
         int block = capHeight() + lineHeightTitle();
         int titleY = Calc.center(this.headerHeight, block, 2, this.headerY);
         float maxWidth = titleWidth;
         String heading = UiDraw.truncateText(UiDraw.titleFont, this.title, maxWidth, "...");
         UiDraw.drawLabelLeft(this.titleLeft, titleY, UiDraw.colorTextPrimary, target, heading);
         String sub = UiDraw.fitText(UiDraw.smallFont, this.subtitle, maxWidth);
         UiDraw.drawTextBody(this.titleLeft, lineHeightTitle() + titleY, UiDraw.colorTextSecondary, target, sub);
      }

      // List rows are clipped to the list area so partly scrolled rows do not spill over the
      // header or the add button.
      this.enableScissor(this.listX, this.listY, this.listWidth, this.listHeight);
      int rowsTop = this.listY - (int) this.listScroll;
      ArrayList rows = this.rowList;

      for (int index = 0; index < rows.size(); index++) {
         ListRow row = (ListRow) rows.get(index);
         int rowY = rowsTop + row.offset;
         int rowBottom = row.height + rowY;
         // Rows wholly outside the visible list are skipped.
         if (rowBottom >= this.listY && rowY <= this.listY + this.listHeight) {
            FormEntry entry = row.entry;
            // Header rows draw the regime icon, the "name · count" text and a divider line that
            // fills the rest of the width when more than a scaled 12 px is left.
            if (entry == null) {
               int iconSize = Math.min(lineHeightSmall(), UiDraw.scaled(16));
               int centerY = rowY + row.height - UiDraw.scaled(6) - lineHeightSmall() / 2;
               int icon = GovernmentText.regimeIcon(row.regime);
               int iconX = UiDraw.scaled(2) + this.listX;
               int iconY = centerY - iconSize / 2;
               Color secondary = UiDraw.colorTextSecondary;
               this.drawIcon(icon, iconX, iconY, iconSize, secondary);
               int textX = UiDraw.scaled(8) + MathUtil.maxPadded(2, this.listX, iconSize);
               float maxWidth = this.listViewWidth() - (textX - this.listX);
               String text = UiDraw.truncateText(UiDraw.smallFont, row.header, maxWidth, "...");
               UiDraw.drawTextMid(textX, centerY - capHeight() / 2, secondary, target, text);
               int lineX = UiDraw.scaled(10) + UiDraw.measureWidth(UiDraw.smallFont, text) + textX;
               int lineWidth = this.listViewWidth() + this.listX - lineX;
               if (lineWidth > UiDraw.scaled(12)) {
                  UiDraw.drawHLine(lineX, centerY, lineWidth, UiDraw.colorLine, target);
               }
            } else {
               boolean selected = entry == this.selectedForm;
               boolean hovered = index == this.hoverRowIndex;
               int rowWidth = this.listViewWidth();
               // Background priority is selected, then hovered, then idle; the selected row also
               // gets an accent bar at its left edge.
               Color color = selected ? UiDraw.colorSelected : hovered ? UiDraw.colorHover : UiDraw.colorIdle;
               UiDraw.fillRect(target, this.listX, rowY, rowWidth, row.height, color);
               if (selected) {
                  UiDraw.fillRectAlt(target, this.listX, rowY, UiDraw.scaled(4), row.height, UiDraw.colorAccentBar);
               }

               int pad = UiDraw.scaled(10);
               int flagSize = Math.min(row.height - UiDraw.scaled(16), UiDraw.scaled(40));
               int flagLeft = this.listX + pad;
               float centerX = flagSize / 2.0F + (UiDraw.scaled(4) + flagLeft);
               float centerY = row.height / 2.0F + rowY;
               float alpha;
               // Disabled forms draw their badge at 40 percent alpha and their name in the
               // disabled colour.
               if (entry.enabled) {
                  alpha = 1.0F;
               } else {
                  alpha = 0.4F;
               }

               this.drawFlag(entry, centerX, centerY, flagSize, alpha);
               int textX = UiDraw.scaled(10) + MathUtil.maxPadded(4, this.listX + pad, flagSize);
               int textRight = this.listX + rowWidth - pad;
               int block = capHeight() + UiDraw.scaled(2) + lineHeightMedium();
               int nameY = Layout.halfOffset(row.height - block, 2.0F, rowY);
               UiDraw.drawLabel(textX, nameY, entry.enabled ? UiDraw.colorTextPrimary : UiDraw.colorTextDisabled, target, entry.nameText);
               // The chip and the user count are right-aligned on the name and ranges lines; their
               // widths come from refreshStates, which also shortened the texts to leave room for
               // them.
               if (entry.chipText != null) {
                  int chipX = textRight - entry.chipWidth;
                  BitmapFont body = UiDraw.bodyFont;
                  this.drawChip(chipX, (body != null ? Math.round(body.getCapHeight()) : UiDraw.scaled(10)) / 2 + nameY - rowSpacing() / 2,
                     entry.chipWidth, entry.chipText, entry.chipColor);
               }

               int rangesY = UiDraw.scaled(2) + lineHeightMedium() + nameY;
               Color secondary = UiDraw.colorTextSecondary;
               UiDraw.drawTextBody(textX, rangesY, secondary, target, entry.rangesText);
               if (entry.countWidth > 0) {
                  int iconSize = lineHeightSmall();
                  int iconX = textRight - entry.countWidth;
                  this.drawIcon(ImageAssets.groupsIcon, iconX, capHeight() / 2 + rangesY - iconSize / 2, iconSize, secondary);
                  UiDraw.drawTextBody(UiDraw.scaled(4) + (iconX + iconSize), rangesY, secondary, target, entry.countText);
               }
            }
         }
      }

      // Flushed before the clip is turned off so the clipped rows are drawn with it.
      target.flush();
      AppSupport.primaryStore.glDisable(3089);
      this.drawScrollbar(this.listScroll, this.listMaxScroll, this.listX + this.listWidth - UiDraw.scaled(4), this.listY, this.listHeight);
      ArrayList courses = this.courseList;
      ArrayList grid = this.gridButtons;
      if (this.selectedForm != null) {
         // The detail clip is a scaled 8 px wider on each side than the content, the same area
         // isInsideGridArea accepts for input.
         this.enableScissor(this.contentX - UiDraw.scaled(8), this.contentY, UiDraw.scaled(16) + this.contentWidth, this.contentHeight);
         FormEntry shown = this.selectedForm;
         GovernmentForm form = shown.form;
         int cardY = this.contentOffset;
         // The card row is drawn only while some of it lies inside the content area.
         if (this.rowHeight + cardY >= this.contentY && cardY <= this.contentY + this.contentHeight) {
            int size = this.cardHeight;
            float half = size / 2.0F;
            this.drawFlag(shown, this.contentX + half, cardY + half, size, !shown.enabled ? 0.45F : 1.0F);
            int textX = UiDraw.scaled(16) + this.contentX + size;
            int maxWidth = Math.max(UiDraw.scaled(40), this.contentRight - textX);
            int block = UiDraw.scaled(6) + lineHeightTitle();
            block = rowSpacing() + block;
            block = UiDraw.scaled(8) + block;
            block = lineHeightSmall() + block;
            block = capHeight() + block;
            // The name, chip row, users line and ID line are stacked and centred in the card row;
            // their heights match the sum in layoutEditor.
            int nameY = Math.max(0, (this.rowHeight - block) / 2) + this.contentOffset;
            float maxWidthF = maxWidth;
            String name = UiDraw.truncateText(UiDraw.titleFont, form.getLocalizedName(), maxWidthF, "...");
            UiDraw.drawLabelLeft(textX, nameY, shown.enabled ? UiDraw.colorTextPrimary : UiDraw.colorTextDisabled, target, name);
            int chipY = MathUtil.maxPadded(6, lineHeightTitle(), nameY);
            int chipHeight = rowSpacing();
            String regimeName = GovernmentText.regimeName(form.regime);
            int iconSize = Math.min(chipHeight - UiDraw.scaled(4), UiDraw.scaled(16));
            int regimeChipWidth = UiDraw.scaled(8) + iconSize;
            regimeChipWidth = UiDraw.scaled(6) + regimeChipWidth;
            regimeChipWidth = UiDraw.measureWidth(UiDraw.smallFont, regimeName) + regimeChipWidth;
            regimeChipWidth = UiDraw.scaled(10) + regimeChipWidth;
            UiDraw.fillRect(target, textX, chipY, regimeChipWidth, chipHeight, UiDraw.colorPanel);
            this.drawIcon(GovernmentText.regimeIcon(form.regime), UiDraw.scaled(8) + textX,
               Calc.center(chipHeight, iconSize, 2, chipY), iconSize, FactionColors.readableFormColor(form));
            int regimeTextX = MathUtil.maxPadded(8, textX, iconSize);
            UiDraw.drawTextMid(UiDraw.scaled(6) + regimeTextX, UiDraw.textY(UiDraw.smallFont, chipY, chipHeight), UiDraw.colorTextPrimary, target, regimeName);
            int chipX = MathUtil.maxPadded(6, regimeChipWidth, textX);
            boolean builtIn = shown.builtIn;
            String kindText = LanguageManager.translate(builtIn ? "editor_gov_builtin" : "editor_gov_chip_custom");
            int kindWidth = UiDraw.scaled(14) + UiDraw.measureWidth(UiDraw.smallFont, kindText);
            // The kind chip and the modified chip are each drawn only if they fit before
            // contentRight, so they never overlap the switch.
            if (chipX + kindWidth <= this.contentRight) {
               this.drawChip(chipX, chipY, kindWidth, kindText, builtIn ? UiDraw.colorNeutral : UiDraw.colorCustom);
               chipX = MathUtil.maxPadded(6, kindWidth, chipX);
            }

            if (isModified(shown)) {
               String modifiedText = LanguageManager.translate("editor_gov_chip_modified");
               int modifiedWidth = UiDraw.scaled(14) + UiDraw.measureWidth(UiDraw.smallFont, modifiedText);
               if (chipX + modifiedWidth <= this.contentRight) {
                  this.drawChip(chipX, chipY, modifiedWidth, modifiedText, UiDraw.colorWarn);
               }
            }

            int usersY = MathUtil.maxPadded(8, chipHeight, chipY);
            int users = shown.userCount;
            // Users are counted from governments.txt; zero shows a separate text instead of "0".
            String usersText = users > 0 ? LanguageManager.format("editor_gov_users_line", Integer.valueOf(users))
               : LanguageManager.translate("editor_gov_users_none");
            int usersIcon = lineHeightSmall();
            Color secondary = UiDraw.colorTextSecondary;
            this.drawIcon(ImageAssets.groupsIcon, textX, capHeight() / 2 + usersY - usersIcon / 2, usersIcon, secondary);
            String fittedUsers = UiDraw.fitText(UiDraw.smallFont, usersText, maxWidth - usersIcon - UiDraw.scaled(6));
            UiDraw.drawTextBody(UiDraw.scaled(6) + (textX + usersIcon), usersY, secondary, target, fittedUsers);
            UiDraw.drawTextBody(textX, lineHeightSmall() + usersY, secondary, target,
               UiDraw.fitText(UiDraw.smallFont, "ID: " + form.name(), maxWidthF));
         }

         for (LabelEntry label : (ArrayList<LabelEntry>) this.labels) {
            int bottom = MathUtil.maxPadded(12, lineHeightSmall(), label.y);
            int top = this.contentY;
            // Labels, notes, slider rows, chips and effects are each culled against the content
            // area before drawing.
            if (bottom >= top) {
               if (label.y > top + this.contentHeight) {
                  continue;
               }

               UiPainter.drawSectionHeader(this.contentX, label.y, this.contentWidth, UiDraw.scaled(12) + lineHeightSmall(), target, label.text);
            }
         }

         for (NoteBlock note : (ArrayList<NoteBlock>) this.noteList) {
            int lineHeight = lineHeightSmall();
            int textHeight = note.lineCount * lineHeight;
            // Banner notes draw a background box padded by a scaled 8 px, an optional icon, and
            // text indented a scaled 34 px; plain notes draw only the text.
            if (note.background != null) {
               int pad = UiDraw.scaled(8);
               int iconSize = lineHeightSmall();
               int noteY = note.y;
               if (noteY + textHeight + pad >= this.contentY) {
                  int boxY = noteY - pad;
                  if (boxY > this.contentY + this.contentHeight) {
                     continue;
                  }

                  UiDraw.fillRect(target, this.contentX, boxY, this.contentWidth, pad * 2 + textHeight, note.background);
                  int icon = note.icon;
                  if (icon >= 0) {
                     this.drawIcon(icon, UiDraw.scaled(10) + this.contentX, Calc.center(lineHeight, iconSize, 2, note.y), iconSize, UiDraw.colorTextPrimary);
                  }

                  for (int line = 0; line < note.lines.length; line++) {
                     UiDraw.drawTextBody(UiDraw.scaled(34) + this.contentX, line * lineHeight + note.y, note.color, target, note.lines[line]);
                  }
               }

               continue;
            }

            int noteY = note.y;
            if (textHeight + noteY >= this.contentY && noteY <= this.contentY + this.contentHeight) {
               // The line count caps drawing as well, since refreshStates rewraps these notes up
               // to the same count.
               for (int line = 0; line < note.lines.length && line < note.lineCount; line++) {
                  UiDraw.drawTextBody(this.contentX, line * lineHeight + note.y, note.color, target, note.lines[line]);
               }
            }
         }

         for (SliderRow row : this.sliderRows) {
            if (row != null) {
               int rowSize = UiDraw.scaled(16) + rowHeightTotal();
               int bottom = MathUtil.maxPadded(16, UiDraw.scaled(10) + rowSize, row.y);
               if (bottom >= this.contentY && row.y <= this.contentY + this.contentHeight) {
                  FormEntry owner = this.selectedForm;
                  GovernmentForm sliderForm = owner.form;
                  int lineHeight = rowHeightTotal();
                  int iconSize = Math.min(lineHeightMedium(), UiDraw.scaled(20));
                  int kind = row.kind;
                  this.drawIcon(kind != 0 ? kind != 1 ? ImageAssets.groupAddIcon : ImageAssets.navMilitaryIcon : ImageAssets.receiptIcon,
                     this.contentX, Calc.center(lineHeight, iconSize, 2, row.y), iconSize, UiDraw.colorIcon);
                  int labelX = UiDraw.scaled(8) + this.contentX + iconSize;
                  String label;
                  if (kind != 0) {
                     if (kind != 1) {
                        label = LanguageManager.translate("editor_gov_draft");
                     } else {
                        label = LanguageManager.translate("editor_gov_military");
                     }
                  } else {
                     label = LanguageManager.translate("editor_gov_taxes");
                  }

                  int minimum = UiDraw.scaled(30);
                  String fitted = UiDraw.truncateText(UiDraw.bodyFont, label, Layout.spaceBetween(12, row.minButton.x, labelX, minimum), "...");
                  int textY = UiDraw.textY(UiDraw.bodyFont, row.y, lineHeight);
                  Color primary = UiDraw.colorTextPrimary;
                  UiDraw.drawLabel(labelX, textY, primary, target, fitted);
                  int labelEnd = UiDraw.measureWidth(UiDraw.bodyFont, label) + labelX;
                  MenuButton minButton = row.minButton;
                  int minRight = minButton.x + minButton.width;
                  int dashGap = UiDraw.scaled(6);
                  int dash = MathUtil.innerSpan(row.maxButton.x, minRight, 2, dashGap);
                  int dashX = (row.maxButton.x - minRight - dash) / 2 + minRight;
                  int dashY = minButton.height / 2 + minButton.y - Math.max(1, UiDraw.scaled(1));
                  int thickness = Math.max(2, UiDraw.scaled(2));
                  Color secondary = UiDraw.colorTextSecondary;
                  UiDraw.fillRectAlt(target, dashX, dashY, dash, thickness, secondary);
                  // Defaults and their markers appear only for built-ins whose range differs from
                  // the default on this kind.
                  boolean isDefault = getMin(sliderForm, kind) == defaultMin(sliderForm, kind)
                     && getMax(sliderForm, kind) == defaultMax(sliderForm, kind);
                  boolean builtIn = owner.builtIn;
                  if (builtIn && !isDefault) {
                     BitmapFont small = UiDraw.smallFont;
                     if (small != null) {
                        int defaultWidth = this.textWidth(small, row.defaultText);
                        int defaultX = MathUtil.fitWithin(12, row.minButton.x, defaultWidth);
                        if (defaultX > UiDraw.scaled(16) + labelEnd) {
                           UiDraw.drawTextBody(defaultX, UiDraw.textY(UiDraw.smallFont, row.y, lineHeight), secondary, target, row.defaultText);
                        }
                     }
                  }

                  int trackX = row.trackX;
                  int trackY = row.trackY;
                  int trackWidth = row.trackWidth;
                  int trackHeight = UiDraw.scaled(10);
                  UiDraw.fillRectAlt(target, trackX, trackY, trackWidth, trackHeight, UiDraw.colorTrack);
                  float min = getMin(sliderForm, kind);
                  float max = getMax(sliderForm, kind);
                  float widthF = trackWidth;
                  // Handle positions are the percent of the track width: width 400, min 25 and max
                  // 60 put the handles at 100 and 240 px from trackX. The filled range is at least
                  // a scaled 2 px wide, so it stays visible when min equals max.
                  int minX = Math.round(min * widthF / 100.0F) + trackX;
                  int maxX = Math.round(max * widthF / 100.0F) + trackX;
                  UiDraw.fillRectAlt(target, minX, trackY, Math.max(UiDraw.scaled(2), maxX - minX), trackHeight, GREEN_ACCENT);
                  if (builtIn && !isDefault) {
                     Color marker = this.tmpColorA;
                     marker.set(primary);
                     marker.a *= 0.45F;
                     int markerWidth = Math.max(1, UiDraw.scaled(1));
                     int defaultMinX = Math.round(defaultMin(sliderForm, kind) * widthF / 100.0F) + trackX;
                     int defaultMaxX = Math.round(defaultMax(sliderForm, kind) * widthF / 100.0F) + trackX;
                     // Thin 45 percent alpha markers show where the default min and max lie on the
                     // track.
                     UiDraw.fillRectAlt(target, defaultMinX, trackY - UiDraw.scaled(5), markerWidth, UiDraw.scaled(10) + trackHeight, this.tmpColorA);
                     UiDraw.fillRectAlt(target, defaultMaxX, trackY - UiDraw.scaled(5), markerWidth, UiDraw.scaled(10) + trackHeight, this.tmpColorA);
                  }

                  UiDraw.drawOutline(trackX, trackY, trackWidth, trackHeight, Math.max(1, UiDraw.scaled(1)), UiDraw.colorDivider, target);
                  int hover = this.hoverSlider;
                  boolean active = hover == kind || this.dragSlider == kind;
                  int side;
                  // A drag lights the handle being dragged; otherwise hover lights the nearer
                  // handle; other rows light none.
                  if (this.dragSlider == kind) {
                     side = this.dragSide;
                  } else if (hover == kind) {
                     side = this.hoverSliderCorner;
                  } else {
                     side = -1;
                  }

                  this.drawStepper(minX, trackY, trackHeight, active && side == 0);
                  this.drawStepper(maxX, trackY, trackHeight, active && side == 1);
                  if (UiDraw.smallFont != null) {
                     int scaleY = UiDraw.scaled(7) + (trackY + trackHeight);
                     UiDraw.drawTextBody(trackX, scaleY, secondary, target, "0");
                     UiDraw.drawTextBody(trackWidth / 2 + trackX - this.textWidth(UiDraw.smallFont, "50") / 2, scaleY, secondary, target, "50");
                     UiDraw.drawTextBody(trackX + trackWidth - this.textWidth(UiDraw.smallFont, "100"), scaleY, secondary, target, "100");
                  }
               }
            }
         }

         FormEntry courseEntry = this.selectedForm;
         if (courseEntry != null) {
            GovernmentForm courseForm = courseEntry.form;

            for (int index = 0; index < courses.size(); index++) {
               CourseRow courseRow = (CourseRow) courses.get(index);
               int rowTop = courseRow.y;
               if (courseRow.height + rowTop >= this.contentY && rowTop <= this.contentY + this.contentHeight) {
                  int course = courseRow.course;
                  // A course the form allows gets a filled chip with a stripe in the course colour
                  // and its icon; a closed course gets an outlined chip with a lock icon.
                  boolean open = InstitutionRules.isFormAllowed(courseForm, course);
                  boolean hovered = index == this.selectedCourse;
                  if (open) {
                     UiPainter.fillRect(target, courseRow.x, courseRow.y, courseRow.width, courseRow.height,
                        hovered ? UiPainter.courseOpenHover : UiPainter.courseOpen);
                     UiPainter.fillRect(target, courseRow.x, courseRow.y, UiDraw.scaled(3), courseRow.height, Palette.courseColor(course));
                  } else {
                     UiPainter.fillRect(target, courseRow.x, courseRow.y, courseRow.width, courseRow.height, UiDraw.colorPanel);
                     UiPainter.drawBorder(courseRow.x, courseRow.y, courseRow.width, courseRow.height, Math.max(1, UiDraw.scaled(1)),
                        hovered ? UiDraw.colorTextDisabled : UiDraw.colorLine, target);
                  }

                  int iconSize = Math.min(courseRow.height - UiDraw.scaled(12), UiDraw.scaled(18));
                  int iconX = UiDraw.scaled(12) + courseRow.x;
                  int icon = open ? Palette.courseIcon(course) : ImageAssets.lockIcon;
                  this.drawIcon(icon, iconX, Calc.center(courseRow.height, iconSize, 2, courseRow.y), iconSize,
                     open ? Palette.courseColor(course) : UiDraw.colorTextDisabled);
                  UiDraw.drawTextBody(UiDraw.scaled(8) + (iconX + iconSize), UiDraw.textY(UiDraw.smallFont, courseRow.y, courseRow.height),
                     open ? UiDraw.colorTextPrimary : UiDraw.colorTextDisabled, target, courseRow.name);
               }
            }
         }

         if (UiDraw.smallFont != null) {
            ArrayList effects = this.effectList;
            // With no effects, one line of text at the grid position says so.
            if (effects.isEmpty()) {
               int top = this.profileY;
               if (this.effectRowHeight + top >= this.contentY && top <= this.contentY + this.contentHeight) {
                  String none = LanguageManager.translate("gov_fx_none");
                  UiDraw.drawTextBody(this.contentX, this.profileY, UiDraw.colorTextSecondary, target, none);
               }
            } else {
               int gap = UiDraw.scaled(16);
               int maximum = UiDraw.scaled(12);
               int iconSize = MathUtil.limitToRange(1, lineHeightSmall(), maximum);

               for (int index = 0; index < effects.size(); index++) {
                  EffectEntry effect = (EffectEntry) effects.get(index);
                  int columns = this.effectColumns;
                  // Effects fill rows left to right: with 2 columns, index 3 goes to row 1, column
                  // 1.
                  int column = index % columns;
                  int line = index / columns;
                  int cellX = MathUtil.gridX(this.effectCellWidth, gap, column, this.contentX);
                  int cellY = line * this.effectRowHeight + this.profileY;
                  if (this.effectRowHeight + cellY >= this.contentY && cellY <= this.contentY + this.contentHeight) {
                     this.drawIcon(effect.icon, cellX, (lineHeightSmall() - iconSize) / 2 + cellY - UiDraw.scaled(1), iconSize,
                        effect.positive ? Palette.positiveColor : Palette.negativeColor);
                     float maxWidth = this.effectCellWidth - iconSize - UiDraw.scaled(8);
                     String text = UiDraw.fitText(UiDraw.smallFont, effect.text, maxWidth);
                     UiDraw.drawTextBody(UiDraw.scaled(8) + (cellX + iconSize), UiDraw.textY(UiDraw.smallFont, cellY, lineHeightSmall()),
                        UiDraw.colorTextPrimary, target, text);
                  }
               }
            }
         }

         for (MenuButton button : (ArrayList<MenuButton>) grid) {
            this.drawButton(button);
         }

         // The detail clip ends before the scrollbar and the header buttons, which must not be
         // clipped.
         target.flush();
         AppSupport.primaryStore.glDisable(3089);
         this.drawScrollbar(this.detailScroll, this.detailMaxScroll, this.rightX + this.rightWidth - UiDraw.scaled(12), this.contentY, this.contentHeight);
      }

      ArrayList header = this.buttons;
      for (MenuButton button : (ArrayList<MenuButton>) header) {
         this.drawButton(button);
      }

      // Tooltips are shown neither while a dialog is open nor during a slider drag. Header buttons
      // win over grid buttons, and a course chip's tooltip is shown only when no button is
      // hovered.
      if (!this.isDialogOpen() && this.dragSlider < 0) {
         for (MenuButton button : (ArrayList<MenuButton>) header) {
            if (button.hovered && button.tooltip != null) {
               headerTooltip = button;
               break;
            }
         }

         MenuButton hoveredButton = headerTooltip;
         if (hoveredButton == null) {
            for (MenuButton button : (ArrayList<MenuButton>) grid) {
               if (button.hovered && button.visible && button.tooltip != null) {
                  hoveredButton = button;
                  break;
               }
            }
         }

         if (hoveredButton != null) {
            Tooltip.showAt(target, hoveredButton.tooltip, hoveredButton.width / 2 + hoveredButton.x,
               UiDraw.scaled(6) + hoveredButton.y + hoveredButton.height);
         } else {
            int course = this.selectedCourse;
            if (course >= 0 && course < courses.size()) {
               CourseRow courseRow = (CourseRow) courses.get(this.selectedCourse);
               Tooltip.showAt(target, courseRow.tooltip, courseRow.width / 2 + courseRow.x,
                  UiDraw.scaled(6) + courseRow.y + courseRow.height);
            }
         }
      }

      // Dialogs are drawn last so they cover everything else.
      inputDialog.paint(target);
      confirm.draw(target);
      picker.draw(target);
      menu.render(target);
      target.end();
   }

   /**
    * Rebuilds the add button at the bottom of the left panel and all list rows; called whenever
    * forms, names or regimes change.
    */
   public final void layoutAddButton() {
      ArrayList list = this.buttons;
      EditorMenuAction action = this.newFormAction;

      // The old add button is found through the shared action object, so repeated calls never
      // stack several add buttons.
      for (int index = list.size() - 1; index >= 0; index--) {
         if (((MenuButton) list.get(index)).action == action) {
            list.remove(index);
         }
      }

      int pad = UiDraw.scaled(12);
      int x = this.leftX + pad;
      int width = this.leftWidth - pad * 2;
      MenuButton addButton = new MenuButton(LanguageManager.translate("editor_gov_new"), ImageAssets.addIcon, 3, action);
      addButton.tooltip = LanguageManager.translate("editor_gov_new_tt");
      addButton.x = x;
      addButton.width = width;
      int height = addButton.height = sectionRowHeight();
      addButton.y = MathUtil.stackHeight(this.leftY, this.leftHeight, pad, height);
      list.add(addButton);
      this.listX = x;
      this.listY = this.leftY + pad;
      this.listWidth = width;
      // The list fills the left panel above the add button with a scaled 12 px gap, and is never
      // shorter than a scaled 40 px.
      this.listHeight = Math.max(UiDraw.scaled(40), addButton.y - UiDraw.scaled(12) - this.listY);
      ArrayList rows = this.rowList;
      rows.clear();
      ArrayList order = this.formRowOrder;
      order.clear();
      int spacing = UiDraw.scaled(4);
      int offset = 0;

      // Groups follow REGIMES order and only regimes with at least one form get a header. Each
      // header shows the name and count, rows are spaced a scaled 4 px, and a scaled 8 px gap
      // follows each group.
      for (GovernmentForm.Regime regime : REGIMES) {
         ArrayList entries = this.forms;
         int count = 0;

         for (FormEntry entry : (ArrayList<FormEntry>) entries) {
            if (entry.form.regime == regime) {
               count++;
            }
         }

         if (count != 0) {
            ListRow headerRow = new ListRow(null, regime, GovernmentText.regimeName(regime) + " \u00b7 " + count);
            headerRow.offset = offset;
            headerRow.height = UiDraw.scaled(16) + lineHeightSmall();
            rows.add(headerRow);
            int rowOffset = offset + headerRow.height;

            for (FormEntry entry : (ArrayList<FormEntry>) entries) {
               if (entry.form.regime != regime) {
                  continue;
               }

               ListRow row = new ListRow(entry, regime, null);
               row.offset = rowOffset;
               row.height = formRowHeight();
               rows.add(row);
               // formRowOrder gets the entries in the same order as the rows, so keyboard steps
               // match what is on screen.
               order.add(entry);
               rowOffset += row.height + spacing;
            }

            offset = rowOffset + UiDraw.scaled(8);
         }
      }

      // The scroll range is the total content height minus the view, and the current scroll is
      // clamped into it so removing forms cannot leave the list scrolled past its end.
      float maxScroll = this.listMaxScroll = Math.max(0.0F, offset - this.listHeight);
      this.listScroll = Math.max(0.0F, Math.min(this.listScroll, maxScroll));
      this.hoverRowIndex = -1;
      this.pressedRowIndex = -1;
   }

   @Override
   public final void resize(int width, int height) {
      // UiDraw sizes are set first because every layout helper reads them.
      UiDraw.screenWidth = width;
      UiDraw.screenHeight = height;
      this.updateProjection();
      this.layoutPanels();
      this.refreshStates();
   }

   /**
    * Width left for row content; a scaled 10 px is kept for the scrollbar only while the list can
    * scroll.
    */
   public final int listViewWidth() {
      return this.listWidth - (this.listMaxScroll > 0.0F ? UiDraw.scaled(10) : 0);
   }

   /**
    * Loads governments_config.json into catalog and rebuilds the global registry from it: custom
    * forms are registered, the active list is set, and stored limits, looks and names are applied
    * to the forms.
    */
   public final void loadCatalog() {
      RegimeCatalog loaded = null;
      try {
         FileHandle file = ScenarioFileResolver.resolveLocalizedFile(this.prefs.directory, "governments_config.json");
         if (file.exists()) {
            Json json = new Json();
            GovernmentForm.registerSerializer(json);
            loaded = json.fromJson(RegimeCatalog.class, file);
         }
      } catch (Exception e) {
         AppSupport.platformConfig.error("GovernmentsEditorScreen", "Error loading existing config", e);
      }

      // A missing or unreadable file falls back to the built-in defaults, so the registry is
      // always reset from a known catalog.
      this.catalog = loaded == null ? RegimeCatalog.createDefaults() : loaded;
      GovernmentForm.resetRegistry();
      Map<String, RegimeCatalog.FormLimits> storedForms = this.catalog.forms;
      // Without a forms map the method stops here, so neither the active keys nor regime-wide
      // limits below are applied.
      if (storedForms == null) {
         return;
      }

      // register stored forms that are not built in
      outer:
      for (Map.Entry<String, RegimeCatalog.FormLimits> stored : storedForms.entrySet()) {
         String key = stored.getKey();
         RegimeCatalog.FormLimits limits = stored.getValue();

         // Stored entries under a built-in key only adjust that built-in further down; they never
         // register a second form.
         for (GovernmentForm defaultForm : DEFAULT_FORMS) {
            if (defaultForm.name().equals(key)) {
               continue outer;
            }
         }

         String displayName = limits.displayName;
         // A custom form without a display name uses its key as the name; the regime is parsed
         // from its stored text.
         GovernmentForm custom = new GovernmentForm(key, displayName != null ? displayName : key,
            GovernmentForm.Regime.fromString(limits.regime), limits.minTaxes, limits.maxTaxes,
            limits.minMilitarySpending, limits.maxMilitarySpending, limits.minConscription, limits.maxConscription);
         custom.displayNameRU = limits.displayNameRU;
         custom.colorHex = limits.colorHex;
         custom.iconName = limits.iconName;
         GovernmentForm.registerCustomForm(custom);
      }

      List<String> activeFormKeys = this.catalog.activeFormKeys;
      // An empty or missing key list leaves the active list as resetRegistry set it.
      if (activeFormKeys != null && !activeFormKeys.isEmpty()) {
         ArrayList<GovernmentForm> active = new ArrayList<>();

         for (String key : this.catalog.activeFormKeys) {
            try {
               // Keys that no registered form matches are skipped, so a stale key cannot stop
               // loading.
               active.add(GovernmentForm.valueOf(key));
            } catch (Exception e) {
               // unknown keys are skipped
            }
         }

         GovernmentForm.setActiveForms(active);
      }

      for (GovernmentForm form : GovernmentForm.values()) {
         RegimeCatalog.FormLimits limits = this.catalog.forms.get(form.name());
         // Forms without their own entry fall back to the limits stored for their regime, keyed by
         // the regime name.
         if (limits == null) {
            Map<String, RegimeCatalog.FormLimits> regimes = this.catalog.regimes;
            if (regimes != null) {
               limits = regimes.get(form.regime.name());
            }
         }

         if (limits != null) {
            form.minTaxes = limits.minTaxes;
            form.maxTaxes = limits.maxTaxes;
            form.minMilitarySpending = limits.minMilitarySpending;
            form.maxMilitarySpending = limits.maxMilitarySpending;
            form.minConscription = limits.minConscription;
            form.maxConscription = limits.maxConscription;
            // Look and name fields are copied only when stored, so a null in the file keeps the
            // form's current value while the limits are always replaced.
            if (limits.colorHex != null) {
               form.colorHex = limits.colorHex;
            }

            if (limits.iconName != null) {
               form.iconName = limits.iconName;
            }

            if (limits.displayName != null) {
               form.displayName = limits.displayName;
            }

            if (limits.displayNameRU != null) {
               form.displayNameRU = limits.displayNameRU;
            }
         }
      }
   }

   public final boolean isDialogOpen() {
      return this.numberDialog.active || this.confirmDialog.active || this.colorPicker.visible || this.selectionMenu.active;
   }

   /**
    * The line count is at least 1 even for empty text, and it is kept as the limit when the note
    * is rewrapped later.
    */
   public final NoteBlock addNote(String text, int width, int maxLines, Color color) {
      NoteBlock note = new NoteBlock();
      note.color = color;
      note.lineCount = Math.max(1, (note.lines = this.wrapText(width, maxLines, text)).length);
      this.noteList.add(note);
      return note;
   }

   public final void refreshColors() {
      for (FormEntry entry : (ArrayList<FormEntry>) this.forms) {
         // Alpha is forced to 1 so the badges and swatches are opaque; drawFlag applies its own
         // alpha on a copy.
         entry.color.set(entry.form.getFormColor());
         entry.color.a = 1.0F;
      }
   }

   /**
    * Recomputes everything derived from form values without moving the layout: save enabled state,
    * list row texts and widths, slider labels, swatch value, switch state, rewrapped notes and
    * course tooltips.
    */
   public final void refreshStates() {
      MenuButton save = this.saveButton;
      if (save != null) {
         save.enabled = this.dirty;
      }

      int rowWidth = this.listViewWidth();
      int pad = UiDraw.scaled(10);

      for (FormEntry entry : (ArrayList<FormEntry>) this.forms) {
         GovernmentForm form = entry.form;
         // Chip priority: custom, then off, then modified, then none; a disabled built-in with
         // changed values shows off.
         if (!entry.builtIn) {
            entry.chipText = LanguageManager.translate("editor_gov_chip_custom");
            entry.chipColor = UiDraw.colorCustom;
         } else if (!entry.enabled) {
            entry.chipText = LanguageManager.translate("editor_gov_chip_off");
            entry.chipColor = UiDraw.colorNeutral;
         } else if (isModified(entry)) {
            entry.chipText = LanguageManager.translate("editor_gov_chip_modified");
            entry.chipColor = UiDraw.colorWarn;
         } else {
            entry.chipText = null;
            entry.chipColor = null;
         }

         String chip = entry.chipText;
         int chipWidth;
         if (chip != null) {
            chipWidth = UiDraw.scaled(14) + UiDraw.measureWidth(UiDraw.smallFont, chip);
         } else {
            chipWidth = 0;
         }

         entry.chipWidth = chipWidth;
         int users = entry.userCount;
         String countText;
         if (users > 0) {
            countText = String.valueOf(users);
         } else {
            countText = "";
         }

         entry.countText = countText;
         int countWidth;
         if (entry.userCount > 0) {
            int textW = this.textWidth(UiDraw.smallFont, countText);
            countWidth = UiDraw.scaled(4) + lineHeightSmall() + textW;
         } else {
            countWidth = 0;
         }

         entry.countWidth = countWidth;
         int flagPart = MathUtil.maxPadded(4, pad, Math.min(formRowHeight() - UiDraw.scaled(16), UiDraw.scaled(40)));
         flagPart = UiDraw.scaled(10) + flagPart;
         int minimum = UiDraw.scaled(30);
         int textSpace = rowWidth - pad - flagPart;
         // Name and ranges text are shortened to the row width left after the badge and, when
         // present, the chip or the user count, but never below a scaled 30 px.
         int nameWidth = Math.max(minimum, textSpace - (entry.chipWidth > 0 ? UiDraw.scaled(8) + entry.chipWidth : 0));
         entry.nameText = UiDraw.truncateText(UiDraw.bodyFont, form.getLocalizedName(), nameWidth, "...");
         String ranges = LanguageManager.format("editor_gov_row_ranges", rangeText(getMin(form, 0), getMax(form, 0)),
            rangeText(getMin(form, 1), getMax(form, 1)), rangeText(getMin(form, 2), getMax(form, 2)));
         int rangesMinimum = UiDraw.scaled(30);
         int rangesWidth = Math.max(rangesMinimum, textSpace - (entry.countWidth > 0 ? UiDraw.scaled(8) + entry.countWidth : 0));
         entry.rangesText = UiDraw.fitText(UiDraw.smallFont, ranges, rangesWidth);
      }

      FormEntry selected = this.selectedForm;
      if (selected == null) {
         return;
      }

      GovernmentForm form = selected.form;
      // Relayout is held off during a slider drag, because layoutEditor rebuilds the slider rows
      // the drag is working on. It runs on a later change once the drag has ended.
      if (this.dragSlider < 0) {
         String colorHex = form.colorHex;
         boolean customLook;
         if (colorHex == null || colorHex.isEmpty()) {
            String iconName = form.iconName;
            customLook = iconName != null && !iconName.isEmpty();
         } else {
            customLook = true;
         }

         // the detail panel gains or loses reset buttons, so it has to be laid out again
         if (customLook != this.hasColorOrIcon || isModified(selected) != this.wasModified) {
            this.layoutEditor();
         }
      }

      for (SliderRow row : this.sliderRows) {
         if (row != null) {
            int kind = row.kind;
            row.minButton.label = formatPercent(getMin(form, kind));
            row.maxButton.label = formatPercent(getMax(form, kind));
         }
      }

      for (MenuButton button : (ArrayList<MenuButton>) this.gridButtons) {
         if (button.colorSwatch) {
            button.valueText = colorHexOf(selected);
         }

         if (button.style == 6) {
            button.checked = selected.enabled;
         }
      }

      NoteBlock start = this.formNote;
      String startText = startLineText(form);
      if (start != null) {
         // Rewrapped with the note's original line count so its height stays as layoutEditor
         // planned.
         start.lines = this.wrapText(this.contentWidth, start.lineCount, startText);
      }

      NoteBlock society = this.characterNote;
      String societyText = GovernmentText.societyLine(GovernmentAspects.profileFor(form));
      if (society != null) {
         society.lines = this.wrapText(this.contentWidth, society.lineCount, societyText);
      }

      for (CourseRow course : (ArrayList<CourseRow>) this.courseList) {
         int kind = course.course;
         String name = course.name;
         boolean open = InstitutionRules.isFormAllowed(form, kind);
         StringBuilder builder = new StringBuilder("[H]");
         builder.append(name);
         builder.append('\n');
         builder.append(LanguageManager.translate(open ? "editor_gov_course_open" : "editor_gov_course_closed"));
         builder.append('\n');
         // Each course gets a tooltip with its name and open or closed state, and a rule line:
         // kinds 1, 2, 3 and 5 fill a format string with the threshold number given here, and
         // every other kind uses a fixed line.
         if (kind != 1) {
            if (kind != 2) {
               if (kind != 3) {
                  if (kind != 5) {
                     builder.append(LanguageManager.translate("editor_gov_course_always"));
                  } else {
                     builder.append(LanguageManager.format("editor_gov_course_need_bureaucracy", Integer.valueOf(Math.round(55.0F))));
                  }
               } else {
                  builder.append(LanguageManager.format("editor_gov_course_need_trade", Integer.valueOf(Math.round(70.0F))));
               }
            } else {
               builder.append(LanguageManager.format("editor_gov_course_need_science", Integer.valueOf(Math.round(50.0F))));
            }
         } else {
            builder.append(LanguageManager.format("editor_gov_course_need_army", Integer.valueOf(Math.round(60.0F))));
         }

         course.tooltip = builder.toString();
      }
   }

   /**
    * Writes nothing to disk: it rebuilds the list rows and the detail layout and then recomputes
    * dirty, so the header status and save button update.
    */
   public final void saveAndRefresh() {
      this.layoutAddButton();
      this.layoutEditor();
      this.refreshDirty();
   }

   // ---- The names MapInputHandler and the menu actions use for the members above ----

   public static final String[] COLORS = PALETTE_HEX;
   public final ArrayList primaryButtons, secondaryButtons, courseRows, listRows, entries, visibleEntries;
   public final SliderRow[] sliderTracks;
   public final NumberInputDialog inputDialog;
   /** The confirm dialog under the name the id-taken notice is shown by. */
   public final ConfirmDialog noticeDialog;
   public final ColorPicker colorDialog;
   /** Press and drag state of MapInputHandler. */
   public MenuButton pressedButton;
   public boolean listDragging, detailDragging;
   public int listDragStartY, detailDragStartY;
   public float listDragStartScroll, detailDragStartScroll;

   public final boolean isModalOpen() { return isDialogOpen(); }
   public final void save() { saveConfig(); }
   public final void saveAll() { saveConfig(); }
   public final void onBack() { confirmLeave(); }
   public final void close() { confirmLeave(); }
   public static MenuButton buttonAt(GameSession screen, int x, int y) { return findButtonAt(screen, x, y); }
   public static int sliderAt(GameSession screen, int x, int y) { return findSlotAt(screen, x, y); }
   public static boolean inList(GameSession screen, int x, int y) { return isInsideListArea(screen, x, y); }
   public static boolean hitTest(int px, int py, int x, int y, int width, int height) { return containsRect(px, py, x, y, width, height); }
   public static float sliderFraction(SliderRow row, int x) { return valueToPercent(row, x); }
   public static int sliderValueAt(float value, int kind, GovernmentForm form) { return nearestSide(value, kind, form); }
   public final boolean inDetailArea(int x, int y) { return isInsideGridArea(x, y); }
   public final void dragSliderTo(int x) { applySlider(x); }
   public final void commitSlider() { refreshDirty(); }
   public final void onDetailScroll() { updateScrollPositions(); }
   public final void rebuildDetails() { layoutEditor(); }
   public final void refreshButtons() { refreshStates(); }
   public final void refreshSelection() { refreshColors(); refreshStates(); }
   public final void markDirty() { refreshDirty(); }
   public final void markModified() { refreshDirty(); }
   public final void applyColors() { refreshColors(); }
   public final void refresh() { refreshColors(); saveAndRefresh(); }
   public final void rebuildList() { saveAndRefresh(); }
   public final void refreshMap() { saveAndRefresh(); }
   public final void rebuildVisibleList() { layoutAddButton(); }
   public final void rebuildIndex() { applyActiveForms(); }
   public final void onEntriesChanged() { applyActiveForms(); refreshDirty(); }
   public final void updateRegimeList() { saveAndRefresh(); }
   public final void updateSummary() { refreshStates(); }
   public final void focusEntry(FormEntry entry) { scrollToForm(entry); }
   /** Editing the Russian (true) or English (false) name: buttons 10 and 11. */
   public final void moveEntry(FormEntry entry, boolean russian) { if (entry != null) editName(entry, russian); }
   public final boolean isIdTaken(String key, FormEntry except) { return isNameTaken(key, except); }
   public static String toIdentifier(String name) { return toSafeKey(name); }
   public static String sanitizeName(String name) { return toSafeKey(name); }
   public static void rename(GameSession screen, FormEntry entry, String key) { renameForm(screen, entry, key); }
   public static Pixmap cropToSquare(Pixmap source) { return toIconPixmap(source); }
   /** Ranges 0 to 2 (taxes, military spending, conscription) back to the defaults: code 8. */
   public static void setSlot(GovernmentForm form, int kind, float min, float max) { setRange(form, kind, min, max); }
   public static float defaultSlotColor(GovernmentForm form, int kind) { return defaultMin(form, kind); }
   public static float defaultSlotName(GovernmentForm form, int kind) { return defaultMax(form, kind); }
   public final RegimeCatalog createState() { return RegimeCatalog.createDefaults(); }
   public final void resetState() { rebuildForms(); }

   /** Selects an entry and shows it: the list scrolls to it and the details are laid out. */
   public final void select(FormEntry entry) {
      selectedForm = entry;
      detailScroll = 0.0F;
      layoutEditor();
      scrollToForm(entry);
      refreshStates();
   }

   public final void showEntry(FormEntry entry) { select(entry); }

   /** Registers forms added in the editor and applies the enabled set. */
   public final void updateEntries() {
      for (FormEntry entry : (ArrayList<FormEntry>) forms) {
         // registerCustomForm keeps a form already registered under the id (valueOf throws for an unknown one).
         if (!entry.builtIn) GovernmentForm.registerCustomForm(entry.form);
      }
      applyActiveForms();
   }

   /** The translated description of a form id, or "" when the language file has none. */
   public final String loadDetails(String formId) {
      String key = "gov_desc_" + formId.toLowerCase(Locale.ROOT);
      return LanguageManager.hasKey(key) ? LanguageManager.translate(key) : "";
   }

   /** Enables (true) or disables the form at index in the list. */
   public final void setFlag(int index, boolean enabled) {
      if (index < 0 || index >= forms.size()) return;
      ((FormEntry) forms.get(index)).enabled = enabled;
      applyActiveForms();
      saveAndRefresh();
   }

   /**
    * Editor-side wrapper around one GovernmentForm. It holds the enabled flag, the user count, the
    * cached colour and the display texts that refreshStates fills and render reads.
    */
   public static final class FormEntry {

      /**
       * Set once from identity with DEFAULT_FORMS; it decides between the switch and delete, the
       * modified check and the chips.
       */
      public final boolean builtIn;
      /** A built-in form: its regime is not changed (the same as builtIn). */
      public final boolean locked;
      /**
       * New entries start enabled; rebuildForms disables only the built-ins it has to insert.
       */
      public boolean enabled;
      public int userCount;
      public final Color color;
      public String nameText;
      public String rangesText;
      public String chipText;
      public Color chipColor;
      public int chipWidth;
      public String countText;
      public int countWidth;
      /**
       * Not final because renameForm swaps in a re-keyed copy.
       */
      public GovernmentForm form;
      /** The form's description text (loadDetails), shown for new forms. */
      public String details;

      public FormEntry(GovernmentForm form, boolean builtIn) {
         this.enabled = true;
         this.color = new Color();
         this.nameText = "";
         this.rangesText = "";
         this.countText = "";
         this.form = form;
         this.builtIn = builtIn;
         this.locked = builtIn;
      }
   }

   /**
    * A row of the form list: a regime header when entry is null, otherwise one form. offset is in
    * list-content pixels before scrolling.
    */
   public static final class ListRow {

      public final FormEntry entry;
      public final GovernmentForm.Regime regime;
      public final String header;
      public int offset;
      public int height;

      public ListRow(FormEntry entry, GovernmentForm.Regime regime, String header) {
         this.entry = entry;
         this.regime = regime;
         this.header = header;
      }
   }

   /**
    * A course chip in the detail panel; baseY is content-relative, and y is its screen position
    * after scrolling.
    */
   public static final class CourseRow {

      public final int course;
      public int x;
      public int width;
      public int height;
      public int baseY;
      public int y;
      public String name;
      public String tooltip = "";

      public CourseRow(int course) {
         this.course = course;
      }
   }

   public static final class LabelEntry {

      public final String text;
      public int baseY;
      public int y;

      public LabelEntry(String text) {
         this.text = text;
      }
   }

   /**
    * Geometry of one range slider; kind uses the 0 taxes, 1 military, 2 conscription mapping. The
    * base y values are content-relative and the plain ones are scrolled screen positions.
    */
   public static final class SliderRow {

      public final int kind;
      public int baseY;
      public int y;
      public int trackBaseY;
      public int trackY;
      public int trackX;
      public int trackWidth;
      public MenuButton minButton;
      public MenuButton maxButton;
      public String defaultText = "";

      public SliderRow(int kind) {
         this.kind = kind;
      }
   }

   /**
    * Clickable element shared by the header, the list area and the detail grid. style selects how
    * drawButton paints it, and span is used only by layoutCells.
    */
   public static final class MenuButton {

      public String label;
      public final int icon;
      public String valueText;
      public String caption;
      public String tooltip;
      public final int style;
      public int span = 1;
      public boolean enabled = true;
      public boolean checked;
      public boolean colorSwatch;
      public boolean centered;
      /**
       * Content-relative y, used only for detail grid buttons; header buttons set y directly and
       * never scroll.
       */
      public int baseY;
      public int x;
      public int y;
      public int width;
      public int height;
      public boolean hovered;
      public boolean pressed;
      public boolean visible = true;
      /**
       * Run by the input handler when the button is clicked; identity is also how layoutAddButton
       * finds the add button.
       */
      public final Runnable action;

      public MenuButton(String label, int icon, int style, Runnable action) {
         this.label = label;
         this.icon = icon;
         this.style = style;
         this.action = action;
      }
   }

   /**
    * A block of wrapped text in the detail panel; a non-null background turns it into a padded
    * banner with an optional icon, and -1 means no icon.
    */
   public static final class NoteBlock {

      public String[] lines = new String[0];
      public int baseY;
      public int y;
      public int lineCount;
      public Color color;
      public Color background;
      public int icon = -1;
   }

   /**
    * One line of the effect grid; positive picks the icon tint and whether it is listed in the
    * first or second pass.
    */
   public static final class EffectEntry {

      public final String text;
      public final int icon;
      public final boolean positive;

      public EffectEntry(int icon, String text, boolean positive) {
         this.text = text;
         this.icon = icon;
         this.positive = positive;
      }
   }
}
