/*
 * Runs the editor's "take from scenario" side panel: a closed state that shows only a pick button,
 * and an open panel that switches between a part checklist (pickerMode 0) and a list of other
 * scenarios to copy from (pickerMode 1). layout() derives every rectangle from panelX, the screen
 * height and the mode, and draw(), handleClick() and rowAt() all call or rely on it so that what
 * is drawn and what is hit-tested always match. Picking a source in handleRelease() scans its
 * files into sourceInfo, which then decides which checklist rows can be ticked. Apply copies the
 * selection into a TransferTask behind a confirmation dialog. That task reports back through the
 * volatile working and statusMessage fields, which draw() shows in the status line.
 */
package app.cyrito;

import app.core.AppSupport;
import app.core.Align;
import app.editor.LayoutMath;
import app.editor.MapEditor;
import app.editor.MapImportHandler;
import app.editor.ScenarioData;
import app.editor.ShowDialogCallback;
import app.editor.UiDraw;
import app.editor2.IconFont;
import com.badlogic.gdx.files.FileHandle;
import app.game.SoundManager;
import com.badlogic.gdx.graphics.Pixmap;
import app.util.MathUtil;
import app.util.ParcelZipUtil;

import ru.nortarex.david.cgs.game.LanguageManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.actions.a_2;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Locale;

/**
 * A press in the list only records the row; the choice is made on release, and only if the pointer
 * is still inside the list box, so a press that slides out of the list selects nothing.
 */
public final class ScenarioImportPanel {

    /**
     * Each panel color is chosen by UiDraw.themed from two variants; warningColor marks a size
     * mismatch in the status line and accentColor marks counts, toasts and progress text.
     */
    public static final Color borderColor = UiDraw.themed("4f4a3fff", "626267ff");
    public static final Color fillColor = UiDraw.themed("1e1b14da", "0b0b10ea");
    public static final Color warningColor = UiDraw.themed("8a5a12ff", "fbbf24ff");
    public static final Color accentColor = UiDraw.themed("1f5f8bff", "7dd3fcff");

    /**
     * Display order of the checklist. The "with countries and flags" row sits at row 1, straight
     * after POLITICAL, so rows map as row 0 to partOrder[0] and row r ≥ 2 to partOrder[r - 1]; the
     * checklist therefore always has partOrder.length + 1 rows, for example 9 rows for these 8
     * layers.
     */
    public static final ScenarioTransfer.MapLayer[] partOrder = new ScenarioTransfer.MapLayer[]{
        ScenarioTransfer.MapLayer.POLITICAL,
        ScenarioTransfer.MapLayer.LANDSCAPE,
        ScenarioTransfer.MapLayer.GROWTH,
        ScenarioTransfer.MapLayer.BACKGROUND,
        ScenarioTransfer.MapLayer.REGIONS,
        ScenarioTransfer.MapLayer.WASTELAND,
        ScenarioTransfer.MapLayer.CITIES,
        ScenarioTransfer.MapLayer.DIPLOMACY
    };

    /**
     * Gives access to the editor (its scenario, layer bitmaps, dialogs and sibling panels) and to
     * hasPendingTask(), which hides the pick button while another task is running.
     */
    public final MapImportHandler owner;

    /**
     * Left edge of the whole panel; every x coordinate computed in layout() is offset from it.
     */
    public int panelX;

    // button
    public int pickX;
    public int pickY;
    public int pickSize;

    // panel
    public boolean open = false;
    /** 0 = part checklist, 1 = pick-a-source list */
    public int pickerMode = 0;
    /**
     * Geometry fields from here down are written only by layout() and are screen coordinates with
     * y growing downward, as the scissor flip in draw() shows.
     */
    public int contentX;
    public int contentY;
    public int contentWidth;
    public int contentHeight;
    public int closeX;
    public int closeY;
    public int closeSize;
    public int dropdownY;
    public int dropdownHeight;
    public int listX;
    public int listY;
    public int listWidth;
    public int listHeight;
    public int rowHeight;
    public int hintY;
    public int applyX;
    public int applyY;
    public int applyWidth;
    public int applyHeight;
    /**
     * 1 while a press that started inside the list box is being tracked, 0 otherwise;
     * handleRelease() clears it on every release.
     */
    public int pressState = 0;
    /**
     * Row index under the press as returned by rowAt(), or -1 when the press fell below the last
     * row.
     */
    public int pressedRow = -1;
    /**
     * Pointer y and scroll offset at the moment of the press.
     */
    public float pressY;
    public float pressScroll;

    /** The scenario the user picked to take parts from. */
    public ScenarioData sourceScenario = null;
    /**
     * Filled in handleRelease() when a source is picked; null until then, and every reader checks
     * for null before using it.
     */
    public ScenarioTransfer.Dimensions sourceInfo = null;
    /**
     * Layers ticked for transfer; cleared whenever a new source is picked, and a layer can only be
     * added if sourceInfo lists it as available.
     */
    public final EnumSet<ScenarioTransfer.MapLayer> selectedParts = EnumSet.noneOf(ScenarioTransfer.MapLayer.class);
    /** Country records are offered only together with the political layer; this is their own switch. */
    public boolean includeMap = true;
    /**
     * Raw list of ScenarioData, rebuilt on each opening of the dropdown; it never contains the
     * scenario being edited.
     */
    public final ArrayList scenarioList = new ArrayList();

    /**
     * volatile, so a value written on another thread is seen by the next draw(); while true the
     * apply button is disabled and every click inside the panel is swallowed.
     */
    public volatile boolean working = false;
    public volatile String statusMessage = "";
    public volatile boolean statusPending = false;
    /**
     * Short message shown in the status line until toastUntil, a System.currentTimeMillis()
     * deadline.
     */
    public String toast = "";
    public long toastUntil = 0L;

    /**
     * Pixels the list is scrolled down; layout() clamps it to [0, maxScrollF] on every call, and
     * it is reset to 0 each time the mode changes.
     */
    public float scrollOffsetF = 0f;
    public float maxScrollF = 0f;
    /**
     * Row drawn with rowHighlightColor; in the checklist the highlight only shows when that row is
     * also available.
     */
    public int selectedRow = -1;
    /**
     * Hover target that draw() reads: 1 pick button, 2 close button, 3 source dropdown, 4 apply
     * button.
     */
    public int highlightedPart = -1;

    public ScenarioImportPanel(MapImportHandler owner) {
        this.owner = owner;
    }

    /**
     * Edges count as inside on all four sides, so a box 10 wide at left 100 accepts x from 100 to
     * 110 inclusive.
     */
    public static boolean pointInRect(int x, int y, int left, int top, int width, int height) {
        return x >= left && x <= left + width && y >= top && y <= top + height;
    }

    /**
     * Returns the fallback whenever LanguageManager.translate gives null for the key, so
     * untranslated keys still show readable text.
     */
    public static String localize(String key, String fallback) {
        String translated = LanguageManager.translate(key);
        return translated != null ? translated : fallback;
    }

    /**
     * Draws the tick box centred vertically in a row of rowHeight. With an icon font it draws one
     * of two glyphs centred on x, colored activeColor when checked, textColor when unchecked and
     * dimTextColor when disabled. Without a font it falls back to a filled square whose fill alone
     * shows the state.
     */
    public final void drawCheckbox(SpriteBatch batch, BitmapFont font, int x, int rowTop, boolean checked, boolean enabled) {
        int boxSize = UiDraw.scale(18);
        // boxY is used only by the fallback square; it is centred in the row and raised by one
        // scaled pixel.
        int boxY = Align.center(this.rowHeight, boxSize, 2, rowTop) - UiDraw.scale(1);
        if (font != null) {
            font.getData().setScale(0.62f, 0.62f);
            font.setColor(enabled ? (checked ? UiDraw.activeColor : UiDraw.textColor) : UiDraw.dimTextColor);
            IconFont.drawCenteredHorizontally(batch, font, checked ? "\ue834" : "\ue835", x, (float) rowTop + (float) this.rowHeight / 2.0f);
            // The icon font is shared, so its color is put back to white after each glyph.
            font.setColor(Color.WHITE);
        } else {
            UiDraw.drawBox(batch, x, boxY, boxSize, boxSize, checked ? UiDraw.activeColor : UiDraw.mutedColor, UiDraw.outlineColor, UiDraw.scale(2));
        }
    }

    /**
     * Draws the panel in a fixed order: title bar, close button, source dropdown, then either the
     * scenario list or the part checklist, then the status line, the save hint and the apply
     * button. When closed it draws only the pick button and its tooltip.
     */
    public final void draw(SpriteBatch batch, BitmapFont font) {
        // Recomputed on every frame, so the geometry follows screen-size changes, mode switches
        // and list growth with no separate resize hook.
        layout();
        if (!open) {
            // While the owner has a pending task the closed panel draws nothing at all, which also
            // makes the button unclickable because handleClick() checks the same condition.
            if (!owner.hasPendingTask()) {
                Color pickColor = this.highlightedPart == 1 ? UiDraw.hoverColor : UiDraw.buttonColor;
                UiDraw.drawBox(batch, this.pickX, this.pickY, this.pickSize, this.pickSize, pickColor, UiDraw.outlineColor, UiDraw.scale(4));
                if (font != null) {
                    font.getData().setScale(1.05f, 1.05f);
                    UiDraw.glyphLayout.setText(font, "\ue14d");
                    font.setColor(Color.WHITE);
                    IconFont.drawCenteredHorizontally(batch, font, "\ue14d", a_2.a((float) this.pickSize, UiDraw.glyphLayout.width, 2.0f, (float) this.pickX), (float) this.pickSize / 2.0f + (float) this.pickY);
                }
                if (this.highlightedPart == 1) {
                    UiDraw.mainFont.getData().setScale(0.9f, 0.9f);
                    String tooltip = localize("editor_transfer_title", "TAKE FROM SCENARIO");
                    UiDraw.glyphLayout.setText(UiDraw.mainFont, tooltip);
                    int tw = (int) UiDraw.glyphLayout.width + UiDraw.scale(16);
                    int th = (int) UiDraw.glyphLayout.height + UiDraw.scale(12);
                    // The tooltip box is placed scale(8) to the right of the pick button and
                    // vertically centred on it.
                    int tx = this.pickX + this.pickSize + UiDraw.scale(8);
                    int ty = Align.center(this.pickSize, th, 2, this.pickY);
                    UiDraw.drawBox(batch, tx, ty, tw, th, fillColor, borderColor, UiDraw.scale(2));
                    UiDraw.drawText(tx + UiDraw.scale(8), ty + UiDraw.scale(6), Color.WHITE, batch, tooltip);
                    // mainFont is shared by the whole editor, so every temporary scale in this
                    // method is set back to 1.0 after use.
                    UiDraw.mainFont.getData().setScale(1.0f, 1.0f);
                }
            }
            return;
        }

        // Everything below is drawn only while the panel is open.
        UiDraw.drawPanel(batch, this.contentX, this.contentY, this.contentWidth, this.contentHeight);

        int titleRowHeight = UiDraw.scale(34);
        UiDraw.mainFont.getData().setScale(1.05f, 1.05f);
        // In picker mode the title switches so the user can see the dropdown has taken over the
        // list area.
        String title = this.pickerMode == 1
                ? localize("editor_transfer_pick_source", "TAKE FROM\u2026")
                : localize("editor_transfer_title", "TAKE FROM SCENARIO");
        int titleX = this.contentX + UiDraw.scale(12);
        // When the icon font is present the title text is pushed right by scale(24) to leave room
        // for the title icon.
        if (font != null) {
            font.getData().setScale(0.72f, 0.72f);
            font.setColor(UiDraw.textColor);
            IconFont.drawCenteredHorizontally(batch, font, "\ue14d", this.contentX + UiDraw.scale(10), (float) titleRowHeight / 2.0f + (float) this.contentY);
            font.setColor(Color.WHITE);
            titleX += UiDraw.scale(24);
        }
        UiDraw.glyphLayout.setText(UiDraw.mainFont, title);
        UiDraw.drawText(titleX, Align.center(titleRowHeight, (int) UiDraw.glyphLayout.height, 2, this.contentY), UiDraw.textColor, batch, title);

        // The close button backs out of picker mode instead of closing the panel; handleClick()
        // holds that rule.
        Color closeColor = this.highlightedPart == 2 ? UiDraw.hoverColor : UiDraw.buttonColor;
        UiDraw.drawBox(batch, this.closeX, this.closeY, this.closeSize, this.closeSize, closeColor, UiDraw.outlineColor, UiDraw.scale(2));
        if (font != null) {
            font.getData().setScale(0.6f, 0.6f);
            UiDraw.glyphLayout.setText(font, "\ue5cd");
            font.setColor(Color.WHITE);
            IconFont.drawCenteredHorizontally(batch, font, "\ue5cd", a_2.a((float) this.closeSize, UiDraw.glyphLayout.width, 2.0f, (float) this.closeX), (float) this.closeSize / 2.0f + (float) this.closeY);
        }

        int dropX = this.contentX + UiDraw.scale(8);
        int dropWidth = this.contentWidth - UiDraw.scale(16);
        Color dropColor = this.highlightedPart == 3 ? UiDraw.hoverColor : UiDraw.buttonColor;
        UiDraw.drawBox(batch, dropX, this.dropdownY, dropWidth, this.dropdownHeight, dropColor, UiDraw.outlineColor, UiDraw.scale(2));
        int dropTextX = dropX + UiDraw.scale(10);
        if (font != null) {
            font.getData().setScale(0.65f, 0.65f);
            font.setColor(Color.WHITE);
            IconFont.drawCenteredHorizontally(batch, font, "\ue2c4", dropTextX, (float) this.dropdownY + (float) this.dropdownHeight / 2.0f);
            font.setColor(Color.WHITE);
            dropTextX += UiDraw.scale(26);
        }
        UiDraw.mainFont.getData().setScale(0.95f, 0.95f);
        // The dropdown shows "title (year)" of the chosen source, or a prompt while none is
        // chosen.
        String sourceLabel = sourceScenario == null
                ? localize("editor_transfer_choose_source", "Choose a source scenario\u2026")
                : sourceScenario.title + " (" + sourceScenario.year + ")";
        // scale(46) is taken off the width to leave room for the leading icon and padding before
        // ellipsizing.
        String clipped = UiDraw.ellipsize(UiDraw.mainFont, sourceLabel, dropWidth - UiDraw.scale(46));
        UiDraw.glyphLayout.setText(UiDraw.mainFont, clipped);
        UiDraw.drawText(dropTextX, Align.center(this.dropdownHeight, (int) UiDraw.glyphLayout.height, 2, this.dropdownY), Color.WHITE, batch, clipped);

        // Picker mode: one row per scenario in scenarioList, with the title on the left and the
        // year right-aligned in dim text.
        if (this.pickerMode == 1) {
            UiDraw.drawBox(batch, this.listX, this.listY, this.listWidth, this.listHeight, Color.valueOf("00000022"), borderColor, UiDraw.scale(1));
            // An empty list means either no other scenarios exist or listing them failed, since
            // handleClick() logs the error and leaves the list as it was filled up to that point.
            ArrayList list = this.scenarioList;
            if (list.isEmpty()) {
                UiDraw.mainFont.getData().setScale(0.85f, 0.85f);
                UiDraw.drawTextCentered(this.listX + this.listWidth / 2, this.listY + this.listHeight / 2, UiDraw.textColor, batch, localize("editor_transfer_no_scenarios", "No other scenarios found"));
            } else {
                // Sprites already queued must be drawn before the clip changes, or they would be
                // clipped to the list box too.
                batch.flush();
                // 3089 = GL_SCISSOR_TEST, clips the rows to the list box
                AppSupport.primaryStore.glEnable(3089);
                // GL scissor rectangles are measured from the bottom of the screen, so the
                // top-based list box is flipped: with screenHeight 800, listY 160 and listHeight
                // 360, the scissor y is 280.
                ParcelZipUtil.setScissor(this.listX, UiDraw.screenHeight - this.listY - this.listHeight, this.listWidth, this.listHeight);
                // Rows start above listY by the scroll offset; with scroll 30 and rowHeight 44,
                // row 0 begins 30 pixels above the list top and is partly clipped.
                int rowTop = this.listY - (int) this.scrollOffsetF;
                for (int index = 0; index < list.size(); index++) {
                    ScenarioData scenario = (ScenarioData) list.get(index);
                    int rowY = rowTop + index * this.rowHeight;
                    // Rows that lie completely above or below the list box are skipped; rows that
                    // partly overlap are drawn and trimmed by the scissor.
                    if (rowY + this.rowHeight >= this.listY && rowY <= this.listY + this.listHeight) {
                        Color rowColor = this.selectedRow == index ? UiDraw.rowHighlightColor : UiDraw.mutedColor;
                        UiDraw.fillRect(batch, this.listX + UiDraw.scale(2), rowY + UiDraw.scale(1), this.listWidth - UiDraw.scale(4), this.rowHeight - UiDraw.scale(3), rowColor);
                        UiDraw.mainFont.getData().setScale(0.95f, 0.95f);
                        String name = UiDraw.ellipsize(UiDraw.mainFont, scenario.title, this.listWidth - UiDraw.scale(90));
                        UiDraw.drawText(this.listX + UiDraw.scale(10), UiDraw.centerTextY(UiDraw.mainFont, rowY + UiDraw.scale(1), this.rowHeight - UiDraw.scale(3)), UiDraw.textColor, batch, name);
                        UiDraw.mainFont.getData().setScale(0.78f, 0.78f);
                        String yearText = String.valueOf(scenario.year);
                        UiDraw.glyphLayout.setText(UiDraw.mainFont, yearText);
                        UiDraw.drawText(this.listX + this.listWidth - UiDraw.scale(10) - (int) UiDraw.glyphLayout.width, UiDraw.centerTextY(UiDraw.mainFont, rowY + UiDraw.scale(1), this.rowHeight - UiDraw.scale(3)), UiDraw.dimTextColor, batch, yearText);
                    }
                }
                // Flushes the clipped rows while the scissor is still on, then turns it off so
                // later drawing is not clipped.
                batch.flush();
                AppSupport.primaryStore.glDisable(3089);
                UiDraw.mainFont.getData().setScale(1.0f, 1.0f);
            }
        } else {
            // Checklist mode: partOrder.length + 1 rows, which stay empty until a source is
            // picked.
            UiDraw.drawBox(batch, this.listX, this.listY, this.listWidth, this.listHeight, Color.valueOf("00000022"), borderColor, UiDraw.scale(1));
            if (sourceScenario == null) {
                UiDraw.mainFont.getData().setScale(0.85f, 0.85f);
                UiDraw.drawTextCentered(this.listX + this.listWidth / 2, this.listY + this.listHeight / 2, UiDraw.textColor, batch, localize("editor_transfer_no_source", "Pick a scenario to take parts from"));
            } else {
                batch.flush();
                AppSupport.primaryStore.glEnable(3089);
                ParcelZipUtil.setScissor(this.listX, UiDraw.screenHeight - this.listY - this.listHeight, this.listWidth, this.listHeight);
                // Same scrolling and scissoring as the scenario list, over the fixed checklist
                // rows.
                int rowTop = this.listY - (int) this.scrollOffsetF;
                for (int row = 0; row < partOrder.length + 1; row++) {
                    int rowY = rowTop + row * this.rowHeight;
                    if (rowY + this.rowHeight >= this.listY && rowY <= this.listY + this.listHeight) {
                        // Row 1 is the countries-and-flags option under the political layer
                        if (row == 1) {
                            // The countries option can only be used when POLITICAL is ticked and
                            // the source actually has country records.
                            boolean available = this.selectedParts.contains(ScenarioTransfer.MapLayer.POLITICAL) && this.sourceInfo != null && this.sourceInfo.countries > 0;
                            Color rowColor = this.selectedRow == row && available ? UiDraw.rowHighlightColor : UiDraw.mutedColor;
                            UiDraw.fillRect(batch, this.listX + UiDraw.scale(2), rowY + UiDraw.scale(1), this.listWidth - UiDraw.scale(4), this.rowHeight - UiDraw.scale(3), rowColor);
                            int boxLeft = this.listX + UiDraw.scale(26);
                            // includeMap may stay true while the row is unavailable; the checkbox
                            // then shows unticked, and handleClick() ANDs it again with POLITICAL
                            // before starting the transfer.
                            boolean checked = includeMap && available;
                            drawCheckbox(batch, font, boxLeft, rowY, checked, available);
                            int x = boxLeft + UiDraw.scale(26);
                            UiDraw.mainFont.getData().setScale(0.9f, 0.9f);
                            Color text = available ? UiDraw.textColor : UiDraw.dimTextColor;
                            String name = localize("editor_transfer_countries", "\u2026with countries and flags");
                            UiDraw.glyphLayout.setText(UiDraw.mainFont, name);
                            UiDraw.drawText(x, Align.center(this.rowHeight, (int) UiDraw.glyphLayout.height, 2, rowY) - UiDraw.scale(3), text, batch, name);
                            // The country count is shown whenever the source has countries, even
                            // if POLITICAL is not ticked; it is then drawn in dim text.
                            if (this.sourceInfo != null && this.sourceInfo.countries > 0) {
                                UiDraw.mainFont.getData().setScale(0.78f, 0.78f);
                                String count = LanguageManager.format("editor_transfer_count", String.valueOf(this.sourceInfo.countries));
                                UiDraw.glyphLayout.setText(UiDraw.mainFont, count);
                                UiDraw.drawText(this.listX + this.listWidth - UiDraw.scale(10) - (int) UiDraw.glyphLayout.width, Align.center(this.rowHeight, (int) UiDraw.glyphLayout.height, 2, rowY) - UiDraw.scale(2), available ? accentColor : UiDraw.dimTextColor, batch, count);
                            }
                            UiDraw.mainFont.getData().setScale(1.0f, 1.0f);
                        } else {
                            // Maps the display row to a layer, skipping the countries row: row 0
                            // gives POLITICAL and row 2 gives partOrder[1], LANDSCAPE.
                            ScenarioTransfer.MapLayer part = partOrder[row > 1 ? row - 1 : row];
                            // Availability comes from the scan done in handleRelease() when the
                            // source was picked.
                            boolean available = this.sourceInfo != null && this.sourceInfo.available.contains(part);
                            boolean selected = this.selectedParts.contains(part);
                            Color rowColor = this.selectedRow == row && available ? UiDraw.rowHighlightColor : UiDraw.mutedColor;
                            UiDraw.fillRect(batch, this.listX + UiDraw.scale(2), rowY + UiDraw.scale(1), this.listWidth - UiDraw.scale(4), this.rowHeight - UiDraw.scale(3), rowColor);
                            int x = this.listX + UiDraw.scale(8);
                            drawCheckbox(batch, font, x, rowY, selected, available);
                            x += UiDraw.scale(26);
                            UiDraw.mainFont.getData().setScale(0.95f, 0.95f);
                            Color text = available ? UiDraw.textColor : UiDraw.dimTextColor;
                            // Label key is built from the lowercased enum name, for example
                            // editor_transfer_part_landscape, with the raw enum name as fallback.
                            String name = localize("editor_transfer_part_" + part.name().toLowerCase(Locale.ROOT), part.name());
                            UiDraw.glyphLayout.setText(UiDraw.mainFont, name);
                            UiDraw.drawText(x, Align.center(this.rowHeight, (int) UiDraw.glyphLayout.height, 2, rowY) - UiDraw.scale(4), text, batch, name);
                            UiDraw.mainFont.getData().setScale(0.78f, 0.78f);
                            String detail = null;
                            // The right-hand detail is chosen by the first matching case: missing
                            // layer, then the extra table for LANDSCAPE or GROWTH, then a count
                            // for REGIONS, CITIES and DIPLOMACY. Other layers show nothing.
                            if (!available) {
                                detail = localize("editor_transfer_missing", "not in source");
                            } else if (part == ScenarioTransfer.MapLayer.LANDSCAPE && this.sourceInfo.hasTerrain) {
                                detail = localize("editor_transfer_with_terrain", "+ terrain table");
                            } else if (part == ScenarioTransfer.MapLayer.GROWTH && this.sourceInfo.hasGrowth) {
                                detail = localize("editor_transfer_with_growth", "+ value table");
                            } else if (part == ScenarioTransfer.MapLayer.REGIONS) {
                                // A zero region count shows a note that regions will come from
                                // layer colours instead of a count.
                                detail = this.sourceInfo.regions > 0 ? LanguageManager.format("editor_transfer_count", String.valueOf(this.sourceInfo.regions)) : localize("editor_transfer_regions_auto", "+ from layer colours");
                            } else if (part == ScenarioTransfer.MapLayer.CITIES) {
                                detail = LanguageManager.format("editor_transfer_count", String.valueOf(this.sourceInfo.cities));
                            } else if (part == ScenarioTransfer.MapLayer.DIPLOMACY) {
                                detail = LanguageManager.format("editor_transfer_count", String.valueOf(this.sourceInfo.diplomacy));
                            }
                            if (detail != null) {
                                UiDraw.glyphLayout.setText(UiDraw.mainFont, detail);
                                UiDraw.drawText(this.listX + this.listWidth - UiDraw.scale(10) - (int) UiDraw.glyphLayout.width, Align.center(this.rowHeight, (int) UiDraw.glyphLayout.height, 2, rowY) - UiDraw.scale(2), available ? accentColor : UiDraw.dimTextColor, batch, detail);
                            }
                            UiDraw.mainFont.getData().setScale(1.0f, 1.0f);
                        }
                    }
                }
                batch.flush();
                AppSupport.primaryStore.glDisable(3089);
            }
        }

        // Status line priority: a running transfer's message, then an unexpired toast, then a
        // source-versus-current map size comparison, otherwise nothing.
        UiDraw.mainFont.getData().setScale(0.8f, 0.8f);
        String status;
        Color statusColor;
        if (this.working) {
            status = this.statusMessage;
            statusColor = accentColor;
        } else if (this.toast != null && !this.toast.isEmpty() && System.currentTimeMillis() < this.toastUntil) {
            status = this.toast;
            statusColor = accentColor;
        } else if (this.sourceInfo != null && this.sourceInfo.width > 0) {
            // Size of the map being edited is read from the first layer bitmap and counts as 0x0
            // when that bitmap is null.
            Pixmap bitmap = this.owner.editor.layerBitmaps[0];
            int mapWidth = bitmap == null ? 0 : bitmap.getWidth();
            int mapHeight = bitmap == null ? 0 : bitmap.getHeight();
            // Source map size » size of the map being edited
            status = this.sourceInfo.width + "x" + this.sourceInfo.height + "  »  " + mapWidth + "x" + mapHeight;
            statusColor = UiDraw.textColor;
            // On a mismatch the message depends on whether POLITICAL is ticked: with it the
            // current map will be resized to the source size, without it the source will be fitted
            // to the current size; either way it is shown in warningColor.
            if (this.sourceInfo.width != mapWidth || this.sourceInfo.height != mapHeight) {
                boolean grid = this.selectedParts.contains(ScenarioTransfer.MapLayer.POLITICAL);
                status = grid
                        ? LanguageManager.format("editor_transfer_will_resize_map", String.valueOf(this.sourceInfo.width), String.valueOf(this.sourceInfo.height))
                        : LanguageManager.format("editor_transfer_will_fit", String.valueOf(mapWidth), String.valueOf(mapHeight));
                statusColor = warningColor;
            }
        } else {
            status = null;
            statusColor = UiDraw.textColor;
        }
        // The status text is ellipsized to the panel width less scale(20), so long messages never
        // spill past the panel edge.
        if (status != null) {
            String clippedStatus = UiDraw.ellipsize(UiDraw.mainFont, status, this.contentWidth - UiDraw.scale(20));
            UiDraw.drawText(this.contentX + UiDraw.scale(10), this.hintY + UiDraw.scale(4), statusColor, batch, clippedStatus);
        }
        // The save hint is always shown, on the second line of the hint area scale(22) below the
        // status line.
        String hint = localize("editor_transfer_hint", "Nothing is written until you save the scenario");
        UiDraw.mainFont.getData().setScale(0.74f, 0.74f);
        String clippedHint = UiDraw.ellipsize(UiDraw.mainFont, hint, this.contentWidth - UiDraw.scale(20));
        UiDraw.drawText(this.contentX + UiDraw.scale(10), this.hintY + UiDraw.scale(26), UiDraw.dimTextColor, batch, clippedHint);
        UiDraw.mainFont.getData().setScale(1.0f, 1.0f);

        // Same conditions that handleClick() checks before offering the transfer, so a muted
        // button never starts one.
        boolean canApply = !this.working && this.pickerMode == 0 && this.sourceScenario != null && !this.selectedParts.isEmpty();
        Color applyColor = !canApply ? UiDraw.mutedColor : (this.highlightedPart == 4 ? UiDraw.hoverColor : UiDraw.activeColor);
        UiDraw.drawBox(batch, this.applyX, this.applyY, this.applyWidth, this.applyHeight, applyColor, UiDraw.outlineColor, UiDraw.scale(2));
        UiDraw.mainFont.getData().setScale(1.0f, 1.0f);
        String action = this.working
                ? localize("editor_transfer_working", "Transferring\u2026")
                : localize("editor_transfer_apply", "TRANSFER");
        Color actionColor = canApply ? Color.WHITE : UiDraw.dimTextColor;
        int centerX = this.applyX + this.applyWidth / 2;
        // The leading icon is drawn only when the button is active; a disabled or busy button
        // shows centred text alone.
        if (font != null && canApply) {
            font.getData().setScale(0.65f, 0.65f);
            UiDraw.glyphLayout.setText(UiDraw.mainFont, action);
            int actionWidth = (int) UiDraw.glyphLayout.width;
            int actionHeight = (int) UiDraw.glyphLayout.height;
            int iconGap = UiDraw.scale(22);
            // Centres icon plus text as one group: with a text width of 100 and an icon gap of 22,
            // the group starts 61 pixels left of the button centre.
            int startX = centerX - (actionWidth + iconGap) / 2;
            font.setColor(Color.WHITE);
            IconFont.drawCenteredHorizontally(batch, font, "\ue876", startX, (float) this.applyY + (float) this.applyHeight / 2.0f);
            UiDraw.drawText(startX + iconGap, Align.center(this.applyHeight, actionHeight, 2, this.applyY), actionColor, batch, action);
        } else {
            UiDraw.drawTextCentered(centerX, this.applyY + this.applyHeight / 2, actionColor, batch, action);
        }
        UiDraw.mainFont.getData().setScale(1.0f, 1.0f);
    }

    /**
     * Places the pick button, panel, close button, dropdown, list, hint area and apply button from
     * top to bottom. Heights depend on mode and row count, and the current scroll offset is
     * clamped into the new range.
     */
    public final void layout() {
        this.pickSize = UiDraw.scale(46);
        this.pickX = this.panelX + UiDraw.scale(10);
        int headerBottom = UiDraw.scale(78);
        this.pickY = LayoutMath.centerOffset(8, UiDraw.scale(46), 2, headerBottom);

        this.contentWidth = UiDraw.scale(430);
        this.contentX = this.panelX + UiDraw.scale(10);
        this.contentY = UiDraw.scale(78);
        // Scenario rows are taller than checklist rows, so rowHeight changes on each mode switch.
        this.rowHeight = UiDraw.scale(pickerMode == 1 ? 44 : 40);

        int titleHeight = UiDraw.scale(34);
        int dropdownHeight = UiDraw.scale(46);
        int hintHeight = UiDraw.scale(56);
        int buttonHeight = UiDraw.scale(42);
        // Fixed height around the list in unscaled units: 20 padding + 34 title + 46 dropdown + 56
        // hint + 42 button = 198.
        int chromeHeight = UiDraw.scale(20) + titleHeight + dropdownHeight + hintHeight + buttonHeight;
        // Must match the row counts used by draw() and rowAt(): scenarioList.size() in picker
        // mode, partOrder.length + 1 in the checklist.
        int rowCount = pickerMode == 1 ? scenarioList.size() : (1 + partOrder.length);
        // The list asks for room for all rows, at least one row and at most scale(420); 9
        // checklist rows of 40 ask for 360.
        int listSpace = Math.min(Math.max(this.rowHeight, rowCount * this.rowHeight), UiDraw.scale(420));
        // Capped to fit on screen with scale(90) spare below; with screenHeight 600 this gives
        // min(600 - 78 - 90, 198 + 360) = 432.
        this.contentHeight = Math.min(UiDraw.screenHeight - this.contentY - UiDraw.scale(90), chromeHeight + listSpace);
        // Never shorter than the chrome plus one row, even on a very short screen, so the list
        // keeps at least one row.
        this.contentHeight = Math.max(this.contentHeight, chromeHeight + this.rowHeight);

        this.closeSize = UiDraw.scale(24);
        this.closeX = this.contentX + this.contentWidth - this.closeSize - UiDraw.scale(8);
        this.closeY = Align.center(titleHeight, this.closeSize, 2, this.contentY);
        this.dropdownY = this.contentY + titleHeight;
        this.dropdownHeight = dropdownHeight - UiDraw.scale(8);
        this.listX = this.contentX + UiDraw.scale(8);
        this.listWidth = this.contentWidth - UiDraw.scale(16);
        this.listY = this.contentY + titleHeight + dropdownHeight;
        // The list takes what is left after the title, dropdown, hint and button areas and
        // scale(10) padding: a panel of 432 gives a list of 244.
        this.listHeight = (this.contentHeight - (this.listY - this.contentY) - hintHeight - buttonHeight) - UiDraw.scale(10);
        // Guards against a negative or tiny height when contentHeight was capped.
        if (this.listHeight < this.rowHeight) {
            this.listHeight = this.rowHeight;
        }
        // Scroll range is the hidden part of the rows: 9 rows of 40 in a 244 list gives 116, and a
        // list that fits gives 0.
        this.maxScrollF = Math.max(0f, (rowCount * this.rowHeight) - this.listHeight);
        // Clamping here keeps an offset from a longer list, or from the other mode, from scrolling
        // past the end.
        this.scrollOffsetF = MathUtil.clamp(this.scrollOffsetF, 0f, this.maxScrollF);
        // Status and hint text sit just under the list, and the apply button is anchored to the
        // bottom of the panel.
        this.hintY = this.listY + this.listHeight + UiDraw.scale(4);
        this.applyX = this.contentX + UiDraw.scale(8);
        this.applyWidth = this.contentWidth - UiDraw.scale(16);
        this.applyHeight = buttonHeight - UiDraw.scale(8);
        this.applyY = (this.contentY + this.contentHeight) - this.applyHeight - UiDraw.scale(8);
    }

    /**
     * Turns a screen y into a row index using the current scroll: with listY 200, scroll 30 and
     * rowHeight 40, y 245 gives offset 75 and row 1. It returns -1 above the list top or past the
     * last row, and does not check the bottom edge of the list box.
     */
    public final int rowAt(int y) {
        // The scroll offset is truncated to whole pixels, the same way draw() places rows, so hits
        // line up with drawn rows.
        int offset = y - this.listY + (int) this.scrollOffsetF;
        if (offset < 0) {
            return -1;
        }
        int index = offset / this.rowHeight;
        // The row count comes from the current mode, so a press in the checklist can never map
        // onto a scenario index or the other way round.
        int rows = this.pickerMode == 1 ? this.scenarioList.size() : (1 + partOrder.length);
        return (index < 0 || index >= rows) ? -1 : index;
    }

    /**
     * Each call replaces any earlier toast and restarts its timer, for example a toast shown at
     * time t stays until t + 6000 ms.
     */
    public final void showToast(String message) {
        this.toast = message;
        this.toastUntil = System.currentTimeMillis() + 6000L;
    }

    /**
     * Takes effect at the next layout(), which draw() and handleClick() both run first.
     */
    public final void setPanelX(int panelX) {
        this.panelX = panelX;
    }

    /**
     * Returns true when the click was taken by this panel. The checks run in order: pick button
     * while closed, clicks outside the open panel (not taken), busy swallow, close, dropdown,
     * apply, and finally a press in the list, which is completed later by handleRelease().
     */
    public final boolean handleClick(int x, int y) {
        // Layout is redone so hit tests use the same rectangles as the last draw even if no frame
        // has run since a change.
        layout();
        if (!this.open) {
            // Opening is blocked while the owner has a pending task, matching the hidden button in
            // draw().
            if (!this.owner.hasPendingTask() && pointInRect(x, y, this.pickX, this.pickY, this.pickSize, this.pickSize)) {
                // Close the other side panels before opening this one
                MapEditor editor = this.owner.editor;
                // Opening this panel closes the library panel, and closes the share panel only
                // when it is not busy, so a running share keeps its panel open.
                RefLayerWorkspace libraryPanel = editor.libraryPanel;
                if (libraryPanel != null) {
                    libraryPanel.expanded = false;
                    libraryPanel.interactionMode = 0;
                }
                CountryPoolPanel sharePanel = editor.sharePanel;
                if (sharePanel != null && !sharePanel.busy) {
                    sharePanel.open = false;
                    sharePanel.dragging = 0;
                    sharePanel.mode = 0;
                }
                // Always opens on the checklist, keeping any source and selection from the
                // previous opening.
                this.open = true;
                this.pickerMode = 0;
                SoundManager.get().play(SoundManager.SoundEffect.BUTTON_CLICK);
                return true;
            }
            return false;
        }
        // Clicks outside the open panel are not taken, so the editor underneath still receives
        // them.
        if (!pointInRect(x, y, this.contentX, this.contentY, this.contentWidth, this.contentHeight)) {
            return false;
        }
        // While a transfer runs, every click inside the panel is taken but does nothing.
        if (this.working) {
            return true;
        }
        if (pointInRect(x, y, this.closeX, this.closeY, this.closeSize, this.closeSize)) {
            SoundManager.get().play(SoundManager.SoundEffect.BUTTON_CLICK);
            // In picker mode close returns to the checklist and resets the scroll; only from the
            // checklist does it close the panel.
            if (this.pickerMode == 1) {
                this.pickerMode = 0;
                this.scrollOffsetF = 0f;
            } else if (!this.working) {
                this.open = false;
                this.pickerMode = 0;
                this.pressState = 0;
            }
            return true;
        }
        // The dropdown toggles picker mode: from the list it goes back to the checklist, from the
        // checklist it rebuilds the scenario list and opens it.
        if (pointInRect(x, y, this.contentX + UiDraw.scale(8), this.dropdownY, this.contentWidth - UiDraw.scale(16), this.dropdownHeight)) {
            SoundManager.get().play(SoundManager.SoundEffect.BUTTON_CLICK);
            if (this.pickerMode == 1) {
                this.pickerMode = 0;
            } else {
                // The list is rebuilt on every opening, so scenarios added or removed since the
                // last time are picked up.
                ArrayList list = this.scenarioList;
                list.clear();
                // The scenario being edited is left out by folderName; when there is no current
                // scenario every listed scenario is offered.
                ScenarioData current = this.owner.editor.scenario;
                try {
                    Iterator iterator = ScenarioData.loadScenarios(true).iterator();
                    while (iterator.hasNext()) {
                        ScenarioData candidate = (ScenarioData) iterator.next();
                        if (current == null || !candidate.folderName.equals(current.folderName)) {
                            list.add(candidate);
                        }
                    }
                } catch (Exception exception) {
                    // A failure while listing is logged and the list keeps the entries added
                    // before it, possibly none; picker mode still opens.
                    AppSupport.platformConfig.error("ScenarioImportPanel", "Failed to list scenarios", exception);
                }
                this.pickerMode = 1;
                this.scrollOffsetF = 0f;
            }
            return true;
        }
        // The apply area takes every click, but it acts only in checklist mode and only under the
        // same conditions as canApply in draw().
        if (pointInRect(x, y, this.applyX, this.applyY, this.applyWidth, this.applyHeight)) {
            if (this.pickerMode == 0) {
                SoundManager.get().play(SoundManager.SoundEffect.BUTTON_CLICK);
                if (!this.working && this.sourceScenario != null && !this.selectedParts.isEmpty()) {
                    ScenarioData source = this.sourceScenario;
                    // The selection is copied so toggles made while the confirmation dialog is
                    // open do not change what the task receives.
                    EnumSet parts = EnumSet.copyOf(this.selectedParts);
                    // Country records travel only with the political layer, whatever includeMap
                    // says on its own.
                    boolean withMap = this.includeMap && parts.contains(ScenarioTransfer.MapLayer.POLITICAL);
                    MapImportHandler handler = this.owner;
                    String title = localize("editor_transfer_title", "TAKE FROM SCENARIO");
                    String message = LanguageManager.format("editor_transfer_confirm", String.valueOf(parts.size()), source.title);
                    // The TransferTask is handed to the confirmation dialog through
                    // ShowDialogCallback; this method starts nothing on its own.
                    ShowDialogCallback callback = new ShowDialogCallback(new ScenarioImportTask(this, source, parts, withMap));
                    handler.editor.dialogs.confirm(title, message, callback);
                }
            }
            return true;
        }
        // A press in the list only records the row and the scroll position; the choice is made in
        // handleRelease().
        if (pointInRect(x, y, this.listX, this.listY, this.listWidth, this.listHeight)) {
            this.pressState = 1;
            this.pressY = (float) y;
            this.pressScroll = this.scrollOffsetF;
            this.pressedRow = rowAt(y);
        }
        // Any other click inside the open panel is taken so it does not reach the map underneath.
        return true;
    }

    /**
     * Completes a list press. In picker mode it picks that scenario as the source and scans it; in
     * the checklist it toggles a layer or the countries option. It always clears the press state.
     */
    public final boolean handleRelease(int x, int y) {
        // The release counts as taken if a press was tracked, even when it ends outside the panel.
        boolean consumed = this.pressState != 0;
        // Needs a tracked list press on a real row and a release inside the list box; the row used
        // is the one from the press, not the one under the release.
        if (this.pressState == 1 && this.pressedRow >= 0 && pointInRect(x, y, this.listX, this.listY, this.listWidth, this.listHeight)) {
            // The size check guards against a list that changed between press and release.
            if (this.pickerMode == 1 && this.pressedRow < this.scenarioList.size()) {
                SoundManager.get().play(SoundManager.SoundEffect.BUTTON_CLICK);
                this.sourceScenario = (ScenarioData) this.scenarioList.get(this.pressedRow);
                // Builds a fresh availability record for the new source; nothing from the previous
                // source is kept.
                ScenarioTransfer.Dimensions info = new ScenarioTransfer.Dimensions();
                ScenarioData source = this.sourceScenario;
                if (source != null) {
                    // Every layer except CITIES and DIPLOMACY counts as available when its layer
                    // file is found; those two are decided by their record counts further down.
                    ScenarioTransfer.MapLayer[] values = ScenarioTransfer.MapLayer.values();
                    for (ScenarioTransfer.MapLayer part : values) {
                        // CITIES and DIPLOMACY are left out here and added below only when the
                        // source has at least one record of that kind.
                        if (part != ScenarioTransfer.MapLayer.CITIES && part != ScenarioTransfer.MapLayer.DIPLOMACY) {
                            FileHandle partFile = ScenarioTransfer.findLayerFile(source, part);
                            if (partFile != null) {
                                info.available.add(part);
                            }
                        }
                    }
                    // Map size comes from the political layer's file; without that file, or if its
                    // size cannot be read, width and height stay at their defaults and draw()
                    // skips the size comparison while width is not above 0.
                    FileHandle mapFile = ScenarioTransfer.findLayerFile(source, ScenarioTransfer.MapLayer.POLITICAL);
                    if (mapFile != null) {
                        int[] dimensions = ScenarioTransfer.readSize(mapFile);
                        if (dimensions != null) {
                            info.width = dimensions[0];
                            info.height = dimensions[1];
                        }
                    }
                    // The terrain table is looked for under two file names, and either one counts.
                    FileHandle terrain = ScenarioTransfer.findFile(source, "terrain.json");
                    if (terrain == null) {
                        terrain = ScenarioTransfer.findFile(source, "terrain_config.json");
                    }
                    info.hasTerrain = terrain != null;
                    info.hasGrowth = ScenarioTransfer.findFile(source, "growth_data.txt") != null;
                    // These counts feed the right-hand details in the checklist and the
                    // country-row rule.
                    info.countries = ScenarioTransfer.loadCountries(source).size();
                    info.cities = ScenarioTransfer.loadCities(source).size();
                    info.diplomacy = ScenarioTransfer.loadDiplomacy(source).size();
                    info.regions = MapRegions.load(source.directory, source.folderName).regions.size();
                    // For example a source with 12 cities and no diplomacy records offers CITIES
                    // but greys out DIPLOMACY.
                    if (info.cities > 0) {
                        info.available.add(ScenarioTransfer.MapLayer.CITIES);
                    }
                    if (info.diplomacy > 0) {
                        info.available.add(ScenarioTransfer.MapLayer.DIPLOMACY);
                    }
                    // A region count is only shown for a source whose REGIONS layer exists;
                    // otherwise it is forced to 0.
                    if (!info.available.contains(ScenarioTransfer.MapLayer.REGIONS)) {
                        info.regions = 0;
                    }
                }
                // A new source resets the selection and the countries switch and returns to the
                // checklist with the scroll at the top.
                this.sourceInfo = info;
                this.selectedParts.clear();
                this.includeMap = true;
                this.pickerMode = 0;
                this.scrollOffsetF = 0f;
                // Tells the user right away when the chosen scenario offers no layer at all.
                if (this.sourceInfo != null && this.sourceInfo.available.isEmpty()) {
                    showToast(localize("editor_transfer_source_empty", "This scenario has nothing to take"));
                }
            } else if (this.pickerMode == 0 && this.sourceScenario != null && this.pressedRow >= 0 && this.pressedRow <= partOrder.length) {
                // The countries row toggles only while it is usable, the same rule draw() uses to
                // enable it.
                if (this.pressedRow == 1) {
                    if (this.selectedParts.contains(ScenarioTransfer.MapLayer.POLITICAL) && this.sourceInfo != null && this.sourceInfo.countries > 0) {
                        this.includeMap = !this.includeMap;
                        SoundManager.get().play(SoundManager.SoundEffect.BUTTON_CLICK);
                    }
                } else {
                    // Same row-to-layer mapping as draw(); unavailable layers ignore the press.
                    ScenarioTransfer.MapLayer part = partOrder[this.pressedRow > 1 ? this.pressedRow - 1 : this.pressedRow];
                    if (this.sourceInfo != null && this.sourceInfo.available.contains(part)) {
                        // EnumSet.remove returns false when the layer was not ticked, so this pair
                        // of calls flips the tick.
                        if (!this.selectedParts.remove(part)) {
                            this.selectedParts.add(part);
                        }
                        SoundManager.get().play(SoundManager.SoundEffect.BUTTON_CLICK);
                    }
                }
            }
        }
        // Cleared on every release so a later release without a matching press does nothing.
        this.pressState = 0;
        this.pressedRow = -1;
        // A release inside the open panel is also taken, so the editor underneath does not see
        // half of a click.
        if (!consumed && this.open && pointInRect(x, y, this.contentX, this.contentY, this.contentWidth, this.contentHeight)) {
            consumed = true;
        }
        return consumed;
    }

    /** The list row under the pointer (set by the map editor's input handler). */
    public int hoverRow = -1;

    public static boolean contains(int x, int y, int left, int top, int width, int height) {
        return pointInRect(x, y, left, top, width, height);
    }

    public final boolean touchDown(int x, int y) {
        return handleClick(x, y);
    }

    public final boolean touchUp(int x, int y) {
        return handleRelease(x, y);
    }
}
