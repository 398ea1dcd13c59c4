/*
 * Modal list picker state plus its drawing and input handling, driven by a WidgetPanel. A caller
 * fills items, sets multiSelect and either pendingRequest or pendingChoice, and calls applyFilter
 * to build visibleIndices before render. render draws a dimmed full-screen backdrop, the search
 * box with its match count, an optional footer note, a scissor-clipped scrolled list and the
 * bottom buttons, registering hit areas keyed by item index. onButton receives those hit ids,
 * toggles selections or writes the result into the target FormableEntry through
 * FormableEditor.recordChange, and reset closes and clears the picker.
 */
package app.cyrito;

import app.core.AppSupport;
import app.core.Collections2;
import app.draw.CountryFlagManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.AchievementPick;
import app.editor.UpgradeTarget;
import app.editor.FormableEditor;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.editor2.WidgetPanel;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import app.ui.UiMath;

import com.badlogic.gdx.graphics.Color;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Modal list picker used inside the Formables window. In single-select mode clicking an item sets
 * the pending entry's achievement and closes the modal; in multi-select mode items are toggled and
 * the confirm button stores the ticked ids as the entry's claimants.
 */
public final class FormablePicker {

    /**
     * render and onButton do nothing while this is false.
     */
    public boolean open;
    public boolean multiSelect;
    public String title = "";
    public String footer = "";
    public ArrayList<PickerItem> items = new ArrayList<PickerItem>();
    /** Ticked ids for multi-select - mutated live while the modal is open. */
    public final HashSet<String> selectedIds = new HashSet<String>();
    public String searchQuery = "";
    /**
     * Indices into items in display order; only applyFilter refills it, so it must be rebuilt
     * whenever items or searchQuery change.
     */
    public final ArrayList<Integer> visibleIndices = new ArrayList<Integer>();
    public boolean searchFocused;
    /** Single-select request: the entry whose achievement is being picked. */
    public AchievementPick pendingRequest;

    /**
     * x/y/width/height is the modal panel rectangle; left/top/listWidth/listHeight is the list
     * area inside it used by render.
     */
    public int x, y, width, height;
    public int left, top, listWidth, listHeight;
    /**
     * render clamps scrollOffset into [0, maxScroll] on every frame.
     */
    public float scrollOffset, maxScroll, animTime;
    /** A drag in the list scrolls it (FormablesInputHandler). */
    public boolean dragging;
    public int dragStartY;
    public float dragStartScroll;
    public int hoverIndex;

    /**
     * Clears both pending targets and the selection, and swaps in a fresh items list instead of
     * clearing the old one; multiSelect, title and scrollOffset are kept.
     */
    public void reset() {
        open = false;
        pendingRequest = null;
        pendingChoice = null;
        items = new ArrayList<PickerItem>();
        selectedIds.clear();
        searchQuery = "";
        footer = "";
        visibleIndices.clear();
        searchFocused = false;
    }

    /** Draws the flag of countryId vertically centred in the row at bx and returns its right edge. */
    public static int drawBadge(int bx, int rowY, int rowHeight, com.badlogic.gdx.graphics.g2d.SpriteBatch batch,
            String countryId) {
        int badgeH = UiMath.insetMin(8, rowHeight, UiDraw.dp(20));
        // Flags use a 3:2 aspect ratio; for example, a badge 20 high is 30 wide.
        int badgeW = badgeH * 3 / 2;
        int badgeY = Collections2.centerIn(rowHeight, badgeH, 2, rowY);
        // If the flag lookup throws, a grey placeholder is drawn instead; the border is drawn
        // either way.
        try {
            int flagId = CountryFlagManager.getInstance().findFlagId(countryId, null);
            LazyTexture flag = ImageManager.getImage(flagId);
            if (flag != null) {
                batch.setColor(Color.WHITE);
                flag.drawAtSize(batch, bx, badgeY, badgeW, badgeH);
            }
        } catch (Exception e) {
            UiDraw.fillRect(batch, bx, badgeY, badgeW, badgeH, UiDraw.inactiveColor);
        }
        UiDraw.drawBorder(batch, bx, badgeY, badgeW, badgeH, UiDraw.borderColor);
        return bx + badgeW;
    }

    public void render(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, WidgetPanel wu) {
        if (!open) return;

        batch.setColor(0f, 0f, 0f, 0.7f);
        LazyTexture pixel = ImageManager.getImage(ImageAssets.pixelImage);
        pixel.drawAtSize(batch, 0, 0, UiDraw.screenWidth, UiDraw.screenHeight);
        batch.setColor(Color.WHITE);
        // The full-screen backdrop gets its own hit area, and onButton ignores clicks on it, so
        // clicks outside the panel do nothing.
        wu.addHitArea(0, "pk_modal", 0, 0, 0, UiDraw.screenWidth, UiDraw.screenHeight);

        UiDraw.drawPanel(batch, x, y, width, height);
        UiDraw.titleFont.getData().setScale(1f, 1f);
        UiDraw.drawTextCentered(x + width / 2, y + UiDraw.dp(12) + WidgetPanel.lineHeight() / 2 + UiDraw.dp(6),
                UiDraw.textColor, batch, title);

        // Search box.
        int searchH = UiMath.padMax(12, WidgetPanel.lineHeight(), UiDraw.dp(30));
        int searchY = y + UiDraw.dp(34) + WidgetPanel.lineHeight();
        UiDraw.fillBox(batch, left, searchY, listWidth, searchH, UiDraw.fieldColor);
        UiDraw.drawBorder(batch, left, searchY, listWidth, searchH, UiDraw.borderColor);
        UiDraw.font.getData().setScale(1f, 1f);
        boolean emptyQuery = searchQuery.isEmpty();
        int searchTextY = UiDraw.centerTextY(UiDraw.font, searchY, searchH);
        String searchTxt;
        if (emptyQuery) {
            searchTxt = LanguageManager.translate("editor_formables_pick_search");
        } else {
            // Typed query followed by a caret.
            StringBuilder q = new StringBuilder();
            searchTxt = Collections2.concat(searchQuery, "_", q);
        }
        Color searchColor = emptyQuery ? UiDraw.mutedTextColor : UiDraw.textColor;
        String sfit = WidgetPanel.fitText(listWidth - UiDraw.dp(80), searchTxt);
        UiDraw.drawText(left + UiDraw.dp(8), searchTextY, searchColor, batch, sfit);

        // Group headers (null id) are not counted as matches.
        int matchCount = 0;
        for (int i = 0; i < visibleIndices.size(); i++) {
            if (items.get(visibleIndices.get(i)).id != null) matchCount++;
        }
        String matchTxt = String.valueOf(matchCount);
        UiDraw.drawTextRight(left + listWidth - UiDraw.dp(8), searchTextY, UiDraw.mutedTextColor, batch, matchTxt);

        // Optional note above the list, wrapped to the list width; the list shrinks below it.
        int listBaseY = top;
        int listAvailH = listHeight;
        if (!footer.isEmpty()) {
            com.badlogic.gdx.graphics.g2d.GlyphLayout cap = UiDraw.layout;
            cap.setText(UiDraw.font, footer, UiDraw.mutedTextColor,
                    listWidth - UiDraw.dp(16), 8, true);
            // The footer height comes from the wrapped text layout plus padding; the list then
            // starts below it and loses that much height.
            int footerH = (int) cap.height + UiDraw.dp(12);
            UiDraw.fillRect(batch, left, listBaseY, listWidth, footerH, UiDraw.noteColor);
            UiDraw.font.draw(batch, cap, left + UiDraw.dp(8), listBaseY + UiDraw.dp(6));
            listBaseY = UiMath.addPadded(6, footerH, listBaseY);
            listAvailH = LayoutMath.subtractPadded(6, footerH, listAvailH);
        }

        // List.
        int itemH = UiMath.padMax(12, WidgetPanel.lineHeight() * 2, UiDraw.dp(40));
        int gap = UiDraw.dp(3);
        int contentH = visibleIndices.size() * (itemH + gap);
        // For example, 10 rows of height 40 with gap 3 give 430 content height; with 300
        // available, the list scrolls up to 130.
        maxScroll = Math.max(0, contentH - listAvailH);
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        if (scrollOffset < 0) scrollOffset = 0;

        // Flushing first keeps earlier queued draws from being clipped by the scissor.
        batch.flush();
        AppSupport.gl.glEnable(3089); // GL_SCISSOR_TEST
        // The GL scissor origin is bottom-left, so y is flipped. For example, with screen 1000,
        // list top 200 and list height 600, the scissor y is 200.
        HdpiUtils.glScissor(left, (UiDraw.screenHeight - listBaseY - listAvailH),
                listWidth, Math.max(0, listAvailH));
        wu.setClip(left, listBaseY, listWidth, listAvailH);

        for (int row = 0; row < visibleIndices.size(); row++) {
            int idx = visibleIndices.get(row);
            PickerItem it = items.get(idx);
            int iy = listBaseY + row * (itemH + gap) - (int) scrollOffset;
            // Rows entirely above or below the visible list area are skipped.
            if (iy + itemH < listBaseY || iy > listBaseY + listAvailH) continue;

            // Headers get no hit area, so they cannot be clicked.
            if (it.id == null) {
                String gtxt = it.name.toUpperCase(Locale.ROOT);
                UiDraw.drawText(left + UiDraw.dp(4), UiDraw.centerTextY(UiDraw.font, iy, itemH),
                        UiDraw.mutedTextColor, batch, gtxt);
                continue;
            }

            boolean selected = multiSelect && selectedIds.contains(it.id);
            // Hover and hit area both use the item index, not the row number, so onButton receives
            // an index into items.
            boolean hovered = wu.isHovered(idx, "pk_item");
            Color bg = selected ? UiDraw.selectedRowColor : (hovered ? UiDraw.hoverRowColor : UiDraw.rowColor);
            UiDraw.fillBox(batch, left, iy, listWidth, itemH, bg);
            wu.addHitArea(idx, "pk_item", 0, left, iy, listWidth, itemH);

            int x0 = left + UiDraw.dp(10);
            if (it.color != null) {
                UiDraw.fillRect(batch, left, iy, UiDraw.dp(4), itemH, it.color);
                x0 = left + UiDraw.dp(12);
            }
            if (multiSelect) {
                int box = UiDraw.dp(16);
                int by = Collections2.centerIn(itemH, box, 2, iy);
                UiDraw.fillRect(batch, left + UiDraw.dp(8), by, box, box,
                        selected ? UiDraw.accentColor : UiDraw.inactiveColor);
                UiDraw.drawBorder(batch, left + UiDraw.dp(8), by, box, box, UiDraw.borderColor);
                if (selected) {
                    batch.setColor(UiDraw.tint(UiDraw.iconColor, ImageAssets.checkIcon));
                    ImageManager.getImage(ImageAssets.checkIcon).drawAtSize(batch,
                            left + UiDraw.dp(6),
                            by - UiDraw.dp(2),
                            box + UiDraw.dp(4), box + UiDraw.dp(4));
                    batch.setColor(Color.WHITE);
                }
                x0 = UiMath.addPadded(8, left, box) + UiDraw.dp(8);
            }
            if (it.subtitle != null) {
                x0 = drawBadge(x0, iy, itemH, batch, it.subtitle);
                x0 += UiDraw.dp(8);
            }

            boolean hasDesc = it.description != null && !it.description.isEmpty();
            int textRight = (left + listWidth) - x0 - UiDraw.dp(12);
            int lineH = WidgetPanel.lineHeight();
            // With a description, the two text lines are centred as a block with at least 4dp top
            // padding; otherwise the single name line is centred.
            int textY = hasDesc
                    ? iy + Math.max(UiDraw.dp(4), (itemH - lineH * 2) / 2)
                    : UiDraw.centerTextY(UiDraw.font, iy, itemH);
            String nfit = WidgetPanel.fitText(textRight, it.name);
            UiDraw.drawText(x0, textY, UiDraw.textColor, batch, nfit);
            if (hasDesc) {
                String dfit = WidgetPanel.fitText(textRight, it.description);
                UiDraw.drawText(x0, textY + lineH, UiDraw.mutedTextColor, batch, dfit);
            }
        }
        wu.viewHeight = 0;
        batch.flush();
        AppSupport.gl.glDisable(3089);

        // Shown when the filter leaves nothing, including headers.
        if (visibleIndices.isEmpty()) {
            com.badlogic.gdx.graphics.g2d.GlyphLayout g = UiDraw.layout;
            g.setText(UiDraw.font,
                    LanguageManager.translate("editor_formables_pick_nothing"),
                    UiDraw.mutedTextColor, listWidth, 1, true);
            UiDraw.font.draw(batch, g, left, listBaseY + UiDraw.dp(30));
        }

        // Bottom buttons.
        int btnH = UiMath.padMax(18, WidgetPanel.lineHeight(), UiDraw.dp(38));
        int btnY = y + height - btnH - UiDraw.dp(14);
        if (multiSelect) {
            // Multi-select splits the bottom row into Cancel and a Confirm button that shows how
            // many ids are ticked.
            int half = UiMath.halfPadded(42, width, 2);
            wu.drawButton(0, x + UiDraw.dp(14), btnY, half, btnH, UiDraw.buttonColor, batch, "pk_cancel",
                    LanguageManager.translate("btn_cancel"));
            wu.drawButton(0, UiMath.addPadded(28, x, half), btnY, half, btnH, UiDraw.accentColor, batch, "pk_confirm",
                    LanguageManager.format("editor_formables_pick_done",
                            String.valueOf(selectedIds.size())));
        } else {
            wu.drawButton(0, x + UiDraw.dp(14), btnY, width - UiDraw.dp(28), btnH, UiDraw.buttonColor, batch,
                    "pk_cancel", LanguageManager.translate("btn_cancel"));
        }
    }

    /**
     * For "pk_item", btn is the item index registered in render.
     */
    public void onButton(int btn, String id) {
        if (!open) return;
        if ("pk_modal".equals(id)) return;
        if ("pk_cancel".equals(id)) {
            reset();
            return;
        }
        if ("pk_confirm".equals(id)) {
            // The target and a copy of the selection are taken before reset, because reset clears
            // both.
            UpgradeTarget target = pendingChoice;
            HashSet<String> chosen = new HashSet<String>(selectedIds);
            reset();
            if (target != null) {
                FormableEditor editor = target.editor;
                FormableEditor.FormableEntry entry = target.entry;
                // An entry that was removed from the editor while the modal was open is ignored.
                if (editor.entries.contains(entry)) {
                    // Existing claimants keep their order; newly ticked tags follow in list order.
                    ArrayList<String> claimants = new ArrayList<String>();
                    ArrayList<String> current = entry.formable.claimants;
                    if (current != null) {
                        for (String c : current) {
                            // Stored claimants are compared after trimming and lowercasing, and
                            // ones no longer ticked are dropped. For example, current ["B", "a"],
                            // ticked {a, b, c} and tag order a, b, c give [b, a, c].
                            String tag = c.trim().toLowerCase(Locale.ROOT);
                            if (chosen.contains(tag) && !claimants.contains(tag)) claimants.add(tag);
                        }
                    }
                    for (FormableEditor.TagEntry t : editor.tags) {
                        if (chosen.contains(t.id) && !claimants.contains(t.id)) claimants.add(t.id);
                    }
                    // The old list is normalised the same way before comparing, so ["A "] against
                    // ["a"] counts as unchanged; nothing is recorded and the stored casing stays.
                    ArrayList<String> previous = new ArrayList<String>();
                    ArrayList<String> old = entry.formable.claimants;
                    if (old != null) {
                        for (String c : old) {
                            previous.add(c.trim().toLowerCase(Locale.ROOT));
                        }
                    }
                    if (!previous.equals(claimants)) {
                        // recordChange is called before the mutation, and only when the list
                        // actually differs.
                        editor.recordChange(entry);
                        entry.formable.claimants = claimants;
                    }
                }
            }
            return;
        }
        if ("pk_item".equals(id) && btn >= 0 && btn < items.size()) {
            PickerItem it = items.get(btn);
            if (it.id == null) return;
            if (multiSelect) {
                // remove returns false when the id was absent, so one call both unticks and ticks.
                if (!selectedIds.remove(it.id)) selectedIds.add(it.id);
            } else {
                AchievementPick target = pendingRequest;
                reset();
                if (target != null) {
                    FormableEditor editor = target.editor;
                    FormableEditor.FormableEntry entry = target.entry;
                    if (editor.entries.contains(entry)) {
                        // An empty id clears the achievement, and a blank current value counts as
                        // none, so picking it on a blank entry changes nothing.
                        String picked = it.id.isEmpty() ? null : it.id;
                        String current = FormableEditor.isBlank(entry.formable.achievement)
                                ? null : entry.formable.achievement;
                        // Null-aware comparison, so a change is recorded only when the achievement
                        // really differs.
                        if (picked == null ? current != null : !picked.equals(current)) {
                            editor.recordChange(entry);
                            entry.formable.achievement = picked;
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds visibleIndices from the search query. Group headers (null id) are kept, but while
     * searching a header with no matching item after it is dropped.
     */
    public void applyFilter() {
        visibleIndices.clear();
        // Matching is a case-insensitive substring test on the trimmed query against the name or
        // description.
        String q = searchQuery.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < items.size(); i++) {
            PickerItem it = items.get(i);
            if (it.id == null) {
                visibleIndices.add(Integer.valueOf(i));
                continue;
            }
            if (q.isEmpty()
                    || (it.name != null && it.name.toLowerCase(Locale.ROOT).contains(q))
                    || (it.description != null
                    && it.description.toLowerCase(Locale.ROOT).contains(q))) {
                visibleIndices.add(Integer.valueOf(i));
            }
        }
        // With no query, every header stays, even one with no items under it.
        if (q.isEmpty()) return;
        // Scanning backwards, a header is removed when it is last or directly followed by another
        // header. For example, [H1, H2, item] loses H1. Removing at i only shifts entries that
        // were already checked.
        for (int i = visibleIndices.size() - 1; i >= 0; i--) {
            if (items.get(visibleIndices.get(i)).id != null) continue;
            if (i == visibleIndices.size() - 1
                    || items.get(visibleIndices.get(i + 1)).id == null) {
                visibleIndices.remove(i);
            }
        }
    }

    /** One row of the picker; a null id marks a group header. */
    public static final class PickerItem {
        public final String id;
        public final String name;
        public final String description;
        /**
         * When set, the row gets a 4dp colour stripe at its left edge and the text moves right.
         */
        public Color color;
        /** A country id - rendered as a flag badge to the left of the name. */
        public String subtitle;
        public boolean checked;

        public PickerItem(String id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }
    }

    /** Multi-select request: the entry whose claimants are being picked. */
    public UpgradeTarget pendingChoice;
}
