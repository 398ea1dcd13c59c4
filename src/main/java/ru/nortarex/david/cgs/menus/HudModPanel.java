/*
 * Lets the player choose which gauges appear on the HUD and in what order, with one tab per gauge
 * set. Each tab is a HudTab that maps a gauge key to a label, an icon id, a live value and a
 * tooltip, and exposes a TopBarGauges list whose visible() keys are shown and whose hidden() keys
 * are available. refreshItems copies those keys into names and onto a fixed pool of recycled
 * HudModItem rows. layoutPanel sizes the panel, and layoutItems places the rows against the scroll
 * offset every frame. Touch input runs pressAt, then draggedAt, then touchUpAt, and every change
 * is written through saveList and picked up again through the gauges version.
 */
package ru.nortarex.david.cgs.menus;

import app.core.AppSupport;
import ui.cell.BaseActor;
import ui.cell.TextButton;
import app.core.Align;
import app.draw.ImageAssets;
import app.draw.LazyTexture;
import app.editor.IndexSelectTask;
import app.editor.LayoutMath;
import app.editor.MapScreen;
import app.editor.TaskRunner;
import app.editor.UiDraw;
import app.effects.Transition;
import com.badlogic.gdx.math.Rectangle;
import app.util.MathUtil;
import app.render2.GlyphLayoutCache;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import app.game.HapticManager;
import app.game.SoundManager;
import app.ui.ModeButton;
import app.ui.Panel;
import app.ui.Tooltip;
import app.util.ParcelZipUtil;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;
import java.util.Objects;

public final class HudModPanel extends Panel {

    public static final Color titleColor = UiDraw.colorTitle;
    public static final Color textColor = UiDraw.colorText;
    public static final Color dropColor = UiDraw.colorDrop;
    /**
     * Shared scratch colour: each draw path sets its components just before the fill that uses it,
     * so no value carries over between uses. Being static, it is shared by every panel and row.
     */
    public static final Color highlightColor = new Color();

    /**
     * Tab backed by TopBarStats. A key not found there falls back to the raw key as its name,
     * addIcon as its icon, an empty detail and a null tooltip.
     */
    public static final class TopTab implements HudTab {

        @Override
        public final String getTitleKey() {
            return "hudmod_tab_top";
        }

        @Override
        public final String getHintKey() {
            return "hudmod_hint_top";
        }

        @Override
        public final TopBarGauges getItems() {
            return TopBarStats.gauges;
        }

        @Override
        public final String getName(String key) {
            var entry = TopBarStats.findEntry(key);
            return entry != null ? LanguageManager.get(entry.labelKey) : key;
        }

        /**
         * Callers in this file pass the returned number to drawIcon as an icon id, so an entry's
         * statId picks the icon drawn beside its label.
         */
        @Override
        public final int getOrder(String key) {
            var entry = TopBarStats.findEntry(key);
            return entry != null ? entry.statId : ImageAssets.addIcon;
        }

        @Override
        public final String getDetail(String key, CountryState country) {
            var entry = TopBarStats.findEntry(key);
            return entry != null ? entry.formatter.format(entry.value(country)) : "";
        }

        @Override
        public final String getTooltip(String key, CountryState country) {
            var entry = TopBarStats.findEntry(key);
            return entry != null ? entry.tooltip(country) : null;
        }

        /**
         * Scans the active menu's top entries for the key and returns true only when its slot
         * index is below topCount minus hiddenTopCount. For example, with topCount 8 and
         * hiddenTopCount 3, slots 0 to 4 give true and slots 5 to 7 give false. With no menu, or
         * with the key absent, the result is false.
         */
        @Override
        public final boolean isShown(String key) {
            var menu = getActiveMenu();
            if (menu != null) {
                for (int i = 0; i < menu.topCount; i++) {
                    var entry = menu.topEntries[i];
                    if (entry != null && entry.key.equals(key)) return i < menu.topCount - menu.hiddenTopCount;
                }
            }
            return false;
        }
    }

    /**
     * Tab backed by BackgroundEditor, with the same fallbacks as TopTab for unknown keys.
     */
    public static final class ResTab implements HudTab {

        @Override
        public final String getTitleKey() {
            return "hudmod_tab_res";
        }

        @Override
        public final String getHintKey() {
            return "hudmod_hint_res";
        }

        @Override
        public final TopBarGauges getItems() {
            return BackgroundEditor.gauges;
        }

        @Override
        public final String getName(String key) {
            var entry = BackgroundEditor.find(key);
            return entry != null ? LanguageManager.get(entry.labelKey) : key;
        }

        /**
         * A non-negative sortOrder is used directly as the icon id. Otherwise the id is resolved
         * from the game year and the key. The year stays 1936 when there is no current game state
         * or reading it throws, so rows still get an icon outside a running game.
         */
        @Override
        public final int getOrder(String key) {
            var entry = BackgroundEditor.find(key);
            if (entry == null) return ImageAssets.addIcon;
            int year = 1936;
            try {
                var gameState = GameState.current;
                if (gameState != null) year = gameState.currentYear();
            } catch (Exception ignored) {
            }
            return entry.sortOrder >= 0 ? entry.sortOrder : AppSupport.resolveResourceId(year, entry.key);
        }

        @Override
        public final String getDetail(String key, CountryState country) {
            var entry = BackgroundEditor.find(key);
            return entry != null ? UiDraw.formatValue(entry.value(country)) : "";
        }

        @Override
        public final String getTooltip(String key, CountryState country) {
            var entry = BackgroundEditor.find(key);
            return entry != null ? entry.tooltip(0, country) : null;
        }

        /**
         * Returns true when the key sits at or after resVisibleCount among the menu's resource
         * entries. For example, with resVisibleCount 5, slot 6 gives true and slot 2 gives false.
         * A missing key or menu gives false.
         */
        @Override
        public final boolean isShown(String key) {
            var menu = getActiveMenu();
            if (menu != null) {
                for (int i = 0; i < menu.resEntryCount; i++) {
                    var entry = menu.resEntries[i];
                    if (entry != null && entry.key.equals(key)) return i >= menu.resVisibleCount;
                }
            }
            return false;
        }
    }

    /**
     * The order matters: hitTest and drawContent treat tabIndex 1 as the resource tab by passing
     * tabIndex == 1 to fillRectFor.
     */
    public final HudTab[] hudTabs = {new TopTab(), new ResTab()};
    public int tabIndex = 0;
    /**
     * The constructor creates these rows once, and refreshItems only rebinds them to keys; there
     * are never fewer rows than keys either tab can list.
     */
    public final ArrayList<HudModItem> rows = new ArrayList<>();      // HudModItem recycled rows
    /**
     * The current tab's visible keys followed by its hidden keys; only refreshItems rebuilds it.
     */
    public final ArrayList names = new ArrayList();
    public int shownCount = 0;            // leading `names` entries that are shown
    public int lastRevision = -1;                        // gauges.version seen by the last refresh
    public int lastTabIndex = -1;
    public final TextButton[] tabButtons = new TextButton[hudTabs.length];
    /**
     * scrollPos is the offset actually drawn, and wheel scrolling eases it toward scrollTarget.
     * Finger and scrollbar drags set both together to skip the easing. layoutPanel keeps both
     * within 0..maxScroll.
     */
    public float scrollPos = 0, scrollTarget = 0, maxScroll = 0;
    /**
     * Stays -1 until the first press, so draggedAt cannot scroll before pressAt has recorded a
     * starting y; resetDrag leaves it alone.
     */
    public int lastDragY = -1;
    public boolean scrolling = false, pendingPress = false, dragging = false, scrollBarDragging = false;
    public int hitZone = 0; // 2 top bar, 1 shown list, 3 available list
    /**
     * Insertion gap chosen by hitTest: a position between rows of the shown list or between items
     * on the HUD bar, or -1 when nothing is hit.
     */
    public int hitIndex = -1;
    /**
     * dragName, pendingShown and the press position and time are captured when a row body is
     * pressed; draggedAt uses them to tell a drag from a scroll.
     */
    public String dragName;
    public boolean pendingShown;
    public int pressX, pressY;
    public long pressTime;
    public int pointerX, pointerY, dragOffsetY;
    /**
     * panelHeight is the panel's horizontal extent: layoutPanel stores it in super.width and every
     * x span here uses it. totalHeight is the vertical extent.
     */
    public int panelHeight, totalHeight, listTop, listHeight;
    public final int rowHeight, headerHeight, tabHeight, footerHeight, lineHeight;
    public int contentHeight;
    /**
     * hoverRect is filled by the menu's fillRectFor with the HUD area that accepts drops for the
     * current tab. fallbackRect is consulted only when its width is positive.
     */
    public final Rectangle hoverRect = new Rectangle();
    public final Rectangle scrollBarRect = new Rectangle();
    public final Rectangle fallbackRect = new Rectangle();
    public final ModeButton closeButton;
    public final TextButton resetButton;

    /**
     * Builds every child before openPanel so that they are handed over in one list: close button,
     * one tab button per HudTab, the row pool, then the reset button. The row heights come from
     * the fonts' line heights through pickSize, so they follow the font size. The pool size is the
     * largest of each tab's visible-plus-hidden count and the two entry tables, so refreshItems
     * always has a row for each key.
     */
    public HudModPanel() {
        this.transition.type = Transition.TransitionType.RISE;
        this.rows.clear();
        ArrayList buttons = new ArrayList();
        this.rowHeight = MathUtil.pickSize(14, lineHeightOf(UiDraw.fontMain), UiDraw.dp(30));
        this.headerHeight = MathUtil.pickSize(16, lineHeightOf(UiDraw.fontMain), UiDraw.dp(32));
        this.tabHeight = MathUtil.pickSize(12, lineHeightOf(UiDraw.fontMain), UiDraw.dp(30));
        this.footerHeight = MathUtil.pickSize(18, lineHeightOf(UiDraw.fontMain), UiDraw.dp(34));
        this.lineHeight = MathUtil.pickSize(9, lineHeightOf(UiDraw.fontSmall), UiDraw.dp(20));
        int closeSize = MathUtil.fitSize(12, this.headerHeight, UiDraw.dp(18));
        this.closeButton = new ModeButton(0, 0, closeSize, closeSize, 0, Color.CLEAR, Color.WHITE, new TaskRunner(5, this), null);
        buttons.add(this.closeButton);
        for (int i = 0; i < this.tabButtons.length; i++) {
            var tabButton = new TextButton(0, 0, UiDraw.dp(90), this.tabHeight, LanguageManager.get(hudTabs[i].getTitleKey()),
                    UiDraw.buttonFill, UiDraw.buttonText, new IndexSelectTask(this, i, 1));
            tabButton.wrapping = true;
            this.tabButtons[i] = tabButton;
            buttons.add(tabButton);
        }
        int maxItems = 0;
        for (int i = 0; i < hudTabs.length; i++) {
            int n = hudTabs[i].getItems().hidden().size();
            maxItems = Math.max(maxItems, hudTabs[i].getItems().visible().size() + n);
        }
        maxItems = Math.max(maxItems, BackgroundEditor.entries.size());
        maxItems = Math.max(maxItems, TopBarStats.entries.size());
        for (int i = 0; i < maxItems; i++) {
            var mod = new HudModItem(i);
            this.rows.add(mod);
            buttons.add(mod);
        }
        this.resetButton = new TextButton(0, 0, UiDraw.dp(120),
                MathUtil.pickSize(8, lineHeightOf(UiDraw.fontMain), UiDraw.dp(26)),
                LanguageManager.get("hudmod_reset"), UiDraw.buttonFill, UiDraw.buttonText,
                new UpgradesMenuTask(this));
        this.resetButton.wrapping = true;
        buttons.add(this.resetButton);
        openPanel(0, 0, UiDraw.dp(420), UiDraw.dp(200), buttons, false, false);
        // A forced refresh fills names before the first layout, because layoutPanel sizes the list
        // from names.size().
        refreshItems(true);
        layoutPanel(UiDraw.screenWidth / 2);
    }

    /**
     * Returns the menu of MapScreen.instance, or null when there is no screen or no menu; every
     * caller here checks for null.
     */
    public static MainMenu getActiveMenu() {
        MapScreen screen = MapScreen.instance;
        MainMenu sharedMenu = screen != null ? screen.menu : null;
        return sharedMenu != null ? sharedMenu : null;
    }

    /**
     * Rounds the line height up so that rows are never shorter than a text line; returns dp(17)
     * when the font is null.
     */
    public static int lineHeightOf(BitmapFont font) {
        return font != null ? (int) Math.ceil(font.getLineHeight()) : UiDraw.dp(17);
    }

    /**
     * Measures the glyph height of "0" through the layout cache, which is used to centre single
     * lines vertically; returns dp(10) when the font is null.
     */
    public static int fontHeight(BitmapFont font) {
        return font == null ? UiDraw.dp(10) : Math.round(GlyphLayoutCache.getCachedLayout(font, "0", false).height);
    }

    /**
     * Per frame, rebinds rows if the gauge version or the tab changed, re-lays the panel when the
     * key count changed, then eases scrollPos toward scrollTarget. dt is capped at 0.1 s so a
     * stall cannot jump far. Each step covers min(1, dt*16) of the remaining gap: dt 0.016 moves
     * about 26% per frame, and within 0.4 px it snaps exactly.
     */
    @Override
    public final void updateAnimation(float dt) {
        super.updateAnimation(dt);
        if (!isActive()) return;
        dt = Math.min(dt, 0.1f);
        int prev = names.size();
        refreshItems(false);
        if (names.size() != prev) {
            // Re-centres on fallbackRect's centre when that rect has a width, otherwise on the
            // screen centre.
            int cx = fallbackRect.width > 0 ? (int) (fallbackRect.x + fallbackRect.width / 2) : UiDraw.screenWidth / 2;
            layoutPanel(cx);
        }
        if (Math.abs(scrollTarget - scrollPos) > 0.4f) {
            scrollPos += (scrollTarget - scrollPos) * Math.min(1f, dt * 16f);
            layoutItems();
        } else if (scrollPos != scrollTarget) {
            scrollPos = scrollTarget;
            layoutItems();
        } else layoutItems();
    }

    /**
     * Draws in a fixed order: frame, header, tabs, the clipped list, the scrollbar, the footer,
     * and last the drag overlay so that the overlay sits above everything.
     */
    @Override
    public final void drawContent(SpriteBatch batch) {
        if (!isActive()) return;
        // While the pointer is over the panel and no drag is running, tooltips are suppressed over
        // the panel's own rectangle.
        if (!dragging && containsPoint(AppSupport.volatileCounterI, AppSupport.volatileCounterJ)) {
            Tooltip.sideAnchored = true;
            Tooltip.sideX = super.x;
            Tooltip.minBoundX = super.y;
            Tooltip.sideWidth = panelHeight;
            Tooltip.boundsWidth = totalHeight;
        }
        UiDraw.drawFrame(batch, super.x, super.y, panelHeight, totalHeight);

        int pad = UiDraw.dp(10), titleY = Align.offset(headerHeight, fontHeight(UiDraw.fontMain), 2, super.y);
        UiDraw.drawLabel(super.x + pad, titleY, titleColor, batch, LanguageManager.get("hudmod_title"));
        var items = currentTab().getItems();
        // The header shows the visible count out of the gauge set's capacity, for example 5 of 8.
        String countText = LanguageManager.format("hudmod_count", items.visible().size(), items.capacity);
        UiDraw.drawTextRight(closeButton != null ? closeButton.x - UiDraw.dp(6) : super.x + panelHeight - pad, titleY, textColor, batch, countText);

        for (int i = 0; i < tabButtons.length; i++)
            if (tabButtons[i] != null) tabButtons[i].draw(batch, 0, 0);

        // These rules mark the top and bottom edges of the scrolling list area.
        UiDraw.fillRect(batch, super.x + UiDraw.dp(4), listTop, panelHeight - UiDraw.dp(8), UiDraw.dp(1), UiDraw.colorBorder);
        UiDraw.fillRect(batch, super.x + UiDraw.dp(4), listTop + listHeight, panelHeight - UiDraw.dp(8), UiDraw.dp(1), UiDraw.colorBorder);

        // Flushing first draws the queued header and tab sprites before clipping starts; the
        // second flush pushes out the rows before clipping is switched off.
        batch.flush();
        AppSupport.primaryStore.glEnable(3089);
        // The list's bottom edge is passed as its distance from the screen's bottom, with
        // listHeight as the clip height.
        ParcelZipUtil.setScissor(super.x, UiDraw.screenHeight - listTop - listHeight, panelHeight, listHeight);
        drawSection(batch, sectionY(0), LanguageManager.get("hudmod_sec_shown"));
        drawSection(batch, sectionY(1), LanguageManager.get("hudmod_sec_available"));
        // Rows that layoutItems found entirely outside the list area are skipped.
        for (int i = 0; i < rows.size(); i++) {
            var item = rows.get(i);
            if (item.visible) item.draw(batch, 0, 0);
        }
        batch.flush();
        AppSupport.primaryStore.glDisable(3089);

        // The track and thumb are drawn only when the content is taller than the list.
        if (maxScroll > 0) {
            int sbW = UiDraw.dp(7), sbX = Align.offset((int) scrollBarRect.width, sbW, 2, (int) scrollBarRect.x);
            UiDraw.drawBorderRect(batch, sbX, listTop + UiDraw.dp(2), sbW, listHeight - UiDraw.dp(4),
                    UiDraw.colorScrollTrack, UiDraw.colorBorder, UiDraw.dp(1));
            // The thumb lights up while it is being dragged or hovered.
            boolean active = scrollBarDragging || scrollBarRect.contains(AppSupport.volatileCounterI, AppSupport.volatileCounterJ);
            UiDraw.drawBorderRect(batch, (int) scrollBarRect.x, (int) scrollBarRect.y, (int) scrollBarRect.width, (int) scrollBarRect.height,
                    active ? UiDraw.colorHover : UiDraw.colorIdle, UiDraw.colorFrame, UiDraw.dp(1));
        }

        String hint = LanguageManager.get(currentTab().getHintKey());
        int footerY = super.y + totalHeight - footerHeight, hintY = footerY + (footerHeight - fontHeight(UiDraw.fontSmall)) / 2;
        // The hint is fitted to the width left of the reset button, minus padding on both sides.
        int hintW = (resetButton != null ? resetButton.x - super.x : panelHeight) - pad * 2;
        UiDraw.drawText(super.x + pad, hintY, textColor, batch, UiDraw.fitText(UiDraw.fontSmall, hint, hintW));
        if (resetButton != null) resetButton.draw(batch, 0, 0);

        // During a drag, the overlay marks where the drop would land, then draws a floating label
        // box for the dragged key at the pointer.
        if (dragging && dragName != null) {
            Color accent = UiDraw.colorAccent;
            // Zone 2 tints the HUD drop area and draws a vertical insertion bar at the chosen gap.
            if (hitZone == 2) {
                var menu = getActiveMenu();
                if (menu != null) {
                    menu.fillRectFor(tabIndex == 1, hoverRect);
                    highlightColor.set(accent.r, accent.g, accent.b, 0.16f);
                    UiDraw.fillRect(batch, (int) hoverRect.x, (int) hoverRect.y, (int) hoverRect.width, (int) hoverRect.height, highlightColor);
                    int insertX;
                    if (tabIndex == 1) {
                        // The gap is clamped to 0..resVisibleCount. The bar sits at the left of
                        // that button, after the last button when the gap is at the end, or at
                        // resStartX when no buttons are visible.
                        int index = Math.max(0, Math.min(hitIndex, menu.resVisibleCount));
                        insertX = menu.resVisibleCount <= 0 ? menu.resStartX
                                : index < menu.resVisibleCount && menu.resButtons[index] != null ? menu.resButtons[index].x
                                : (menu.resButtons[menu.resVisibleCount - 1] != null ? menu.resButtons[menu.resVisibleCount - 1].x + menu.resButtons[menu.resVisibleCount - 1].width : menu.resStartX);
                    } else {
                        // The gap is never placed before slot topCount minus hiddenTopCount, which
                        // matches the range hitTest scans.
                        int index = Math.max(Math.max(0, menu.topCount - menu.hiddenTopCount), Math.min(hitIndex, menu.topCount));
                        insertX = index < menu.topCount && menu.topItems[index] != null && menu.topItems[index].visible ? menu.topItems[index].x - UiDraw.dp(8) : menu.topStartX - UiDraw.dp(8);
                    }
                    UiDraw.fillRect(batch, insertX - UiDraw.dp(1), (int) hoverRect.y + UiDraw.dp(3), UiDraw.dp(3), (int) hoverRect.height - UiDraw.dp(6), accent);
                }
            } else if (hitZone == 1) {
                // Zone 1 places a horizontal bar at the gap's y, clamped so that it stays inside
                // the list area.
                int index = sectionY(0) + lineHeight + hitIndex * rowHeight;
                index = Math.max(listTop, Math.min(listTop + listHeight - UiDraw.dp(3), index));
                UiDraw.fillRect(batch, super.x + UiDraw.dp(6), index - UiDraw.dp(1), panelHeight - UiDraw.dp(12), UiDraw.dp(3), accent);
            } else if (hitZone == 3) {
                // Zone 3 tints the available section from its header (or the list top, if the
                // header is scrolled away) to the list bottom, which signals removal.
                int top = Math.max(listTop, sectionY(1)), bottom = listTop + listHeight;
                if (bottom > top) {
                    Color selection = UiDraw.colorSelection;
                    highlightColor.set(selection.r, selection.g, selection.b, 0.18f);
                    UiDraw.fillRect(batch, super.x + UiDraw.dp(4), top, panelHeight - UiDraw.dp(8), bottom - top, highlightColor);
                }
            }
            int titleHeight = fontHeight(UiDraw.fontMain), boxHeight = rowHeight - UiDraw.dp(6);
            int iconSize = MathUtil.pickSize(3, titleHeight, UiDraw.dp(14));
            String label = currentTab().getName(dragName);
            int boxWidth = MathUtil.sumPadded(8, iconSize + UiDraw.dp(10), (int) GlyphLayoutCache.getTextWidth(UiDraw.fontMain, label)) + UiDraw.dp(10);
            // The box is centred vertically on the pointer and kept fully on screen.
            int boxX = LayoutMath.clampAligned(12, pointerX, UiDraw.screenWidth - boxWidth, 0), boxY = Math.max(0, Math.min(UiDraw.screenHeight - boxHeight, pointerY - boxHeight / 2));
            UiDraw.drawBorderRect(batch, boxX, boxY, boxWidth, boxHeight, UiDraw.colorDragFill, accent, UiDraw.dp(2));
            drawIcon(batch, currentTab().getOrder(dragName), boxX + UiDraw.dp(10), Align.offset(boxHeight, iconSize, 2, boxY), iconSize, UiDraw.colorIconDim);
            UiDraw.drawTextAligned(MathUtil.fitWidth(10, boxX, iconSize) + UiDraw.dp(8),
                    Align.offset(boxHeight, titleHeight, 2, boxY), titleColor, batch, label);
        }
    }

    /**
     * The right-hand gutter is reserved only when there is something to scroll; rows shrink by
     * this amount.
     */
    public final int scrollBarWidth() {
        return maxScroll > 0 ? UiDraw.dp(18) : 0;
    }

    /**
     * Clears every gesture flag and the drop target; lastDragY and the pointer position are kept.
     */
    public final void resetDrag() {
        pendingPress = dragging = scrollBarDragging = scrolling = false;
        dragName = null;
        hitZone = hitIndex = 0;
        hitIndex = -1;
    }

    /**
     * Called by the close button before the panel hides. Every change is already saved through
     * saveList, so this only ends a gesture still in progress.
     */
    public final void apply() {
        resetDrag();
        clearPress();
    }

    @Override
    public final boolean isModal() {
        return false;
    }

    /**
     * While visible, this hides the panel, drops any gesture and reports the input as consumed; a
     * hidden panel reports false.
     */
    @Override
    public final boolean blocksInput() {
        if (!visible) return false;
        resetDrag();
        setVisible(false);
        return true;
    }

    @Override
    public final boolean pressAt(int x, int y) {
        if (!visible) return false;
        // Presses inside the active menu's bounds, or inside fallbackRect when the menu has none,
        // leave the panel open and unconsumed; any other outside press closes it.
        if (!containsPoint(x, y)) {
            var menu = getActiveMenu();
            Rectangle r = menu != null ? menu.getBounds() : null;
            if (r == null || !(r.width > 0)) r = fallbackRect;
            if (r != null && r.width > 0 && r.contains(x, y)) return false;
            resetDrag();
            setVisible(false);
            return false;
        }
        resetDrag();
        lastDragY = y;
        // A press in the scrollbar gutter starts a thumb drag. On the thumb it keeps the grab
        // offset; on the track it first jumps so that the thumb centres on the pointer.
        if (scrollBarWidth() > 0 && x >= super.x + panelHeight - scrollBarWidth() && y >= listTop && y <= listTop + listHeight) {
            if (scrollBarRect.contains(x, y)) {
                dragOffsetY = y - (int) scrollBarRect.y;
                scrollBarDragging = true;
            } else {
                scrollToY(y - (int) scrollBarRect.height / 2);
                scrollBarDragging = true;
                dragOffsetY = (int) scrollBarRect.height / 2;
            }
            return true;
        }
        boolean pressed = super.pressAt(x, y);
        if (pressed && pressedChild instanceof HudModItem) {
            var item = (HudModItem) pressedChild;
            // Only a press on a row's body arms a possible drag; presses on its arrow or remove
            // buttons stay plain clicks for act.
            if (item.itemName != null && item.buttonAt(x) == 0) {
                pendingPress = true;
                dragName = item.itemName;
                pendingShown = item.inShownList;
                pressX = x;
                pressY = y;
                pressTime = System.nanoTime();
            }
        }
        return pressed;
    }

    /**
     * Gesture resolution order: thumb drag first, then arming or cancelling a row drag, then
     * following a row drag, and finally scrolling the list by finger.
     */
    @Override
    public final boolean onDrag(int x, int y) {
        if (!visible) return false;
        if (scrollBarDragging) {
            scrollToY(y - dragOffsetY);
            return true;
        }
        if (pendingPress && !dragging) {
            int dx = x - pressX, dy = y - pressY, slop = UiDraw.dp(6);
            // Movement under dp(6) from the press point does not decide anything yet.
            if (dx * dx + dy * dy >= slop * slop) {
                UiDraw.touchFeedback();
                // A quick, mostly vertical move on a scrollable list counts as scrolling. For
                // example, dx 4 and dy 8 within 0.18 s gives 4 <= 12, so the row drag is dropped
                // and scrolling takes over.
                boolean scrollIntent = maxScroll > 0 && (System.nanoTime() - pressTime) / 1e9f < 0.18f && Math.abs(dx) <= Math.abs(dy) * 1.5f;
                if (scrollIntent) pendingPress = false;
                else {
                    dragging = true;
                    // Starting a drag clears the pressed child and deactivates all children, so
                    // that the release does not also fire a row's action.
                    clearPress();
                    for (int i = 0; i < children.size(); i++) {
                        var c = children.get(i);
                        if (c != null) c.setActive(false);
                    }
                }
            }
        }
        if (dragging) {
            pointerX = x;
            pointerY = y;
            hitTest(x, y);
            return true;
        }
        // Finger scrolling needs a recorded start y and at least dp(6) of movement before it
        // engages; children are deactivated once at that point.
        if (maxScroll <= 0 || lastDragY < 0) return false;
        int dy = y - lastDragY;
        if (!scrolling && Math.abs(dy) < UiDraw.dp(6)) return false;
        if (!scrolling) {
            for (int i = 0; i < children.size(); i++) {
                var c = children.get(i);
                if (c != null) c.setActive(false);
            }
        }
        scrolling = true;
        clearPress();
        // Moving the finger down, which increases y, lowers the offset, so the content follows the
        // finger. Setting the target too skips the easing.
        scrollTarget = scrollPos = Math.max(0, Math.min(maxScroll, scrollPos - dy));
        lastDragY = y;
        layoutItems();
        return true;
    }

    @Override
    public final boolean onTouchUp(int wx, int wy) {
        if (scrollBarDragging) {
            scrollBarDragging = false;
            return true;
        }
        // The order list is applied here, at drop time. A dragged row follows the finger
        // only through hitZone/hitIndex, and nothing else is changed mid-drag.
        if (dragging) {
            // Hit testing at the release point means the drop uses the final position even if no
            // move event arrived there.
            hitTest(wx, wy);
            if (dragName != null) {
                var gauges = currentTab().getItems();
                boolean changed = false;
                if (hitZone == 2 || hitZone == 1) {
                    int insertIndex = hitIndex;
                    // Reordering a shown key: the gap index counts the key's old slot. For
                    // example, with visible [A,B,C,D] and B dropped at gap 3, the index drops to 2
                    // and the result is [A,C,B,D]; dropped at gap 4 it becomes [A,C,D,B].
                    if (pendingShown) {
                        int from = gauges.visible().indexOf(dragName);
                        if (from >= 0 && insertIndex > from) insertIndex--;
                        from = gauges.visible().indexOf(dragName);
                        if (from >= 0) {
                            ArrayList list = new ArrayList(gauges.visible());
                            // The clamp to size-1 is taken before removal, so the largest index
                            // still reaches the end of the shortened list; when nothing moves,
                            // nothing is saved.
                            int insertAt = Math.max(0, Math.min(insertIndex, list.size() - 1));
                            if (insertAt != from) {
                                list.remove(from);
                                list.add(insertAt, dragName);
                                gauges.saveList(list);
                                changed = true;
                            }
                        }
                    } else if (dragName != null && !gauges.visible().contains(dragName)
                            && gauges.source.available().contains(dragName)
                            && gauges.visible().size() < gauges.capacity) {
                        ArrayList list = new ArrayList(gauges.visible());
                        list.add(Math.max(0, Math.min(insertIndex, list.size())), dragName);
                        gauges.saveList(list);
                        changed = true;
                    }
                    // A failed add into a full set plays the denied sound and returns without the
                    // select feedback.
                    if (!changed && !pendingShown && gauges.visible().size() >= gauges.capacity) { // Full hud and we were trying to add
                        SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
                        resetDrag();
                        clearPress();
                        return true;
                    }
                } else if (hitZone == 3 && dragName != null && gauges.visible().contains(dragName)) {
                    ArrayList list = new ArrayList(gauges.visible());
                    list.remove(dragName);
                    gauges.saveList(list);
                    changed = true;
                }
                if (changed) {
                    SoundManager.getInstance().play(SoundManager.SoundEffect.SELECT);
                    HapticManager.getInstance().vibrate(4);
                }
            }
            resetDrag();
            clearPress();
            return true;
        }
        // A release without a drag falls through to the normal button handling.
        pendingPress = false;
        return super.onTouchUp(wx, wy);
    }

    @Override
    public final boolean onScroll(float my) {
        // Wheel input counts only while the pointer is over the panel; one unit of my moves the
        // target by one row height, clamped to 0..maxScroll.
        if (!visible || maxScroll <= 0) return false;
        if (!containsPoint(AppSupport.volatileCounterI, AppSupport.volatileCounterJ)) return false;
        scrollTarget = Math.max(0, Math.min(maxScroll, scrollTarget + my * rowHeight));
        return true;
    }

    /**
     * Section 0 is the shown header at the scrolled list top; section 1 starts after that header
     * line and all shown rows.
     */
    public final int sectionY(int section) {
        int top = listTop - (int) scrollPos;
        if (section == 0) return top;
        return top + lineHeight + shownCount * rowHeight;
    }

    /**
     * Maps a thumb top to an offset in proportion along the track. For example, with listHeight
     * 300 and a thumb of 100, the track is 200, and a top 50 below listTop gives 0.25 of
     * maxScroll; max(1, ...) avoids dividing by zero.
     */
    public final void scrollToY(int top) {
        int track = Math.max(1, listHeight - (int) scrollBarRect.height);
        scrollTarget = scrollPos = Math.max(0, Math.min(maxScroll, (top - listTop) / (float) track * maxScroll));
        layoutItems();
    }

    /**
     * Resolves the drop target: the HUD area (zone 2) wins over the panel, then the shown list
     * (zone 1), then, for drags that began in the shown list, the area below it (zone 3).
     */
    public final void hitTest(int x, int y) {
        hitZone = 0;
        hitIndex = -1;
        var menu = getActiveMenu();
        if (menu != null) {
            menu.fillRectFor(tabIndex == 1, hoverRect);
            if (hoverRect.width > 0 && hoverRect.contains(x, y)) {
                hitZone = 2;
                if (tabIndex == 1) {
                    // The gap is the first visible button whose midpoint lies right of x; past
                    // them all, it is resVisibleCount.
                    for (int i = 0; i < menu.resVisibleCount; i++)
                        if (menu.resButtons[i] != null && menu.resButtons[i].visible && x < menu.resButtons[i].x + menu.resButtons[i].width / 2) {
                            hitIndex = i;
                            return;
                        }
                    hitIndex = menu.resVisibleCount;
                } else {
                    for (int i = Math.max(0, menu.topCount - menu.hiddenTopCount); i < menu.topCount; i++)
                        if (menu.topItems[i] != null && menu.topItems[i].visible) {
                            // An item's right edge includes its extra widget when that is visible.
                            // For example, an item at x 100 whose extra ends at 180 splits at 140.
                            int right = menu.topExtras[i] != null && menu.topExtras[i].visible
                                    ? menu.topExtras[i].x + menu.topExtras[i].width
                                    : menu.topItems[i].x + menu.topItems[i].width;
                            if (x < (menu.topItems[i].x + right) / 2) {
                                hitIndex = i;
                                return;
                            }
                        }
                    hitIndex = menu.topCount;
                }
                return;
            }
        }
        // Points outside the panel or outside the list rows leave zone 0.
        if (!containsPoint(x, y) || y < listTop || y > listTop + listHeight) return;
        int shownTop = sectionY(0) + lineHeight;
        // The shown zone reaches half a header line below the last shown row, so a drop just under
        // it still appends.
        if (y < shownTop + shownCount * rowHeight + lineHeight / 2) {
            hitZone = 1;
            // The row position is rounded to the nearest gap. With rowHeight 30, an offset of 44
            // gives (44+15)/30 = 1, and 46 gives 2; the result is clamped to 0..shownCount.
            hitIndex = Math.max(0, Math.min(shownCount, (y - shownTop + rowHeight / 2) / rowHeight));
        } else if (pendingShown) hitZone = 3;
    }

    /**
     * Skips the work unless forced, the gauges version moved or the tab changed. Rows past the key
     * count get a null key, which hides them in layoutItems and draw.
     */
    public final void refreshItems(boolean force) {
        var gauges = currentTab().getItems();
        if (!force && gauges.version == lastRevision && tabIndex == lastTabIndex) return;
        lastRevision = gauges.version;
        lastTabIndex = tabIndex;
        names.clear();
        names.addAll(gauges.visible());
        shownCount = names.size();
        names.addAll(gauges.hidden());
        for (int i = 0; i < rows.size(); i++) {
            var item = rows.get(i);
            String key = i < names.size() ? (String) names.get(i) : null;
            boolean shown = i < shownCount;
            // A row whose key changed drops its old value text, and tipTime 0 makes animate fetch
            // the new one on the next frame.
            if (!Objects.equals(item.itemName, key)) {
                item.tipText = "";
                item.tipTime = 0;
            }
            item.itemName = key;
            item.inShownList = shown;
        }
    }

    public final HudTab currentTab() {
        return hudTabs[tabIndex];
    }

    /**
     * Positions the close button, tab buttons, rows, scrollbar thumb and reset button from
     * super.x, super.y, the panel size and scrollPos; it keeps no state of its own beyond these
     * positions.
     */
    public final void layoutItems() {
        int pad = UiDraw.dp(10);
        listTop = super.y + headerHeight + tabHeight;
        if (closeButton != null) {
            closeButton.x = super.x + panelHeight - closeButton.width - UiDraw.dp(8);
            closeButton.y = Align.offset(headerHeight, closeButton.height, 2, super.y);
        }
        // The usable width is split evenly between the tab buttons, and the selected flag follows
        // tabIndex.
        int segmentWidth = MathUtil.splitWidth(6, panelHeight - pad * 2, tabButtons.length);
        for (int i = 0; i < tabButtons.length; i++) {
            if (tabButtons[i] != null) {
                tabButtons[i].width = segmentWidth;
                tabButtons[i].height = tabHeight - UiDraw.dp(6);
                tabButtons[i].x = LayoutMath.multiplyAddOffset(6, segmentWidth, i, super.x + pad);
                tabButtons[i].y = super.y + headerHeight + UiDraw.dp(1);
                tabButtons[i].selected = i == tabIndex;
            }
        }
        // Rows start one header line below the scrolled list top, and a second header line is
        // inserted before the first available row.
        int y = listTop - (int) scrollPos + lineHeight;
        for (int i = 0; i < rows.size(); i++) {
            var item = rows.get(i);
            if (i == shownCount) y += lineHeight;
            if (i >= names.size()) {
                item.visible = false;
                item.interactive = false;
                continue;
            }
            item.x = super.x + UiDraw.dp(2);
            item.y = y;
            item.width = panelHeight - UiDraw.dp(4) - scrollBarWidth();
            item.height = rowHeight;
            // A row counts as visible, and takes input, only if it overlaps the list area by more
            // than one dp at either edge.
            boolean visible = item.y + rowHeight > listTop + UiDraw.dp(1) && item.y < listTop + listHeight - UiDraw.dp(1);
            item.visible = visible;
            item.interactive = visible;
            y += rowHeight;
        }
        int scrollWidth = scrollBarWidth();
        if (scrollWidth <= 0) scrollBarRect.set(0, 0, 0, 0);
        else {
            int width = UiDraw.dp(11), x = super.x + panelHeight - scrollBarWidth() + UiDraw.dp(2);
            // The thumb height is in proportion to listHeight over contentHeight: 300 of 900 gives
            // 100, never below dp(30) or one row. The long product avoids int overflow.
            int height = Math.max(Math.max(UiDraw.dp(30), rowHeight), (int) ((long) listHeight * listHeight / Math.max(1, contentHeight)));
            int travel = Math.max(0, listHeight - height);
            // The thumb's offset is scrollPos over maxScroll of its free travel.
            scrollBarRect.set(x, listTop + (travel > 0 ? (int) (scrollPos / maxScroll * travel) : 0), width, height);
        }
        if (resetButton != null) {
            int width = Math.min(UiDraw.dp(140), panelHeight - pad * 2);
            resetButton.width = width;
            resetButton.x = MathUtil.anchorRight(super.x, panelHeight, width, pad);
            resetButton.y = Align.offset(footerHeight, resetButton.height, 2, super.y + totalHeight - footerHeight);
            var items = currentTab().getItems();
            // Reset is only clickable while a saved HUD value exists for this gauge set.
            resetButton.interactive = GameSettings.getInstance().getHudValue(items.name) != null;
        }
    }

    /**
     * Sets the panel size from the screen and the key count, centres it on centerX within dp(8)
     * margins, and clamps the scroll state to the new maxScroll.
     */
    public final void layoutPanel(int centerX) {
        int width = UiDraw.screenWidth, height = UiDraw.screenHeight;
        // The horizontal size is the screen width minus dp(24), held between dp(260) and dp(420);
        // a 360 dp screen gives 336.
        panelHeight = Math.min(UiDraw.dp(420), Math.max(UiDraw.dp(260), width - UiDraw.dp(24)));
        int bottom = height - (UiDraw.topInset() + UiDraw.bottomInset()) - UiDraw.dp(8);
        // Content is two section header lines plus one row per key; the list is never taller than
        // that.
        contentHeight = lineHeight * 2 + names.size() * rowHeight;
        listHeight = Math.min(contentHeight, LayoutMath.fillRemainder(16, bottom, headerHeight + tabHeight + footerHeight, rowHeight * 2));
        totalHeight = headerHeight + tabHeight + listHeight + footerHeight;
        super.x = Math.max(UiDraw.dp(8), Math.min(width - panelHeight - UiDraw.dp(8), centerX - panelHeight / 2));
        super.y = UiDraw.topInset() + UiDraw.bottomInset() + UiDraw.dp(8);
        super.width = panelHeight;
        super.height = totalHeight;
        // Shrinking content can lower maxScroll, so both offsets are clamped down to it before
        // layout.
        maxScroll = Math.max(0, contentHeight - listHeight);
        if (scrollPos > maxScroll) scrollPos = maxScroll;
        if (scrollTarget > maxScroll) scrollTarget = maxScroll;
        layoutItems();
    }

    /**
     * Skipped when the header line is entirely outside the list area; otherwise draws the title
     * and a rule running from after the title toward the right edge.
     */
    public final void drawSection(SpriteBatch batch, int y, String title) {
        if (y + lineHeight < listTop || y > listTop + listHeight) return;
        int titleHeight = fontHeight(UiDraw.fontSmall);
        int titleX = super.x + UiDraw.dp(10);
        UiDraw.drawText(titleX, Align.offset(lineHeight, titleHeight, 2, y), textColor, batch, title);
        UiDraw.layout.setText(UiDraw.fontSmall, title);
        int lineX = titleX + (int) UiDraw.layout.width + UiDraw.dp(8);
        int lineWidth = MathUtil.remaining(12, super.x + panelHeight, lineX);
        if (lineWidth > 0)
            UiDraw.fillRect(batch, lineX, y + lineHeight / 2, lineWidth, UiDraw.dp(1), UiDraw.colorBorder);
    }

    /**
     * The id is looked up through LayoutMath.drawWithColor; when no texture comes back, nothing is
     * drawn at the given position.
     */
    public static void drawIcon(SpriteBatch batch, int id, int x, int y, int size, Color color) {
        LazyTexture tex = LayoutMath.drawWithColor(id, color, batch, id);
        if (tex != null) tex.drawAtSize(batch, x, y, size, size);
        batch.setColor(Color.WHITE);
    }

    /**
     * One gauge set as the panel sees it: text keys for its tab and hint, the editable list, and
     * per-key label, icon id, value text, tooltip and an on-screen check.
     */
    public interface HudTab {
        String getTitleKey();

        String getHintKey();

        TopBarGauges getItems();

        String getName(String key);

        int getOrder(String key);

        String getDetail(String key, CountryState country);

        String getTooltip(String key, CountryState country);

        boolean isShown(String key);
    }

    /**
     * One recycled list row. refreshItems binds it to a key and a section, layoutItems places it,
     * and it draws the key's icon, name and live value. Shown rows add move-left, move-right and
     * remove buttons.
     */
    public final class HudModItem extends BaseActor {

        /**
         * Pool position; for shown rows this equals the key's place in the visible list, which
         * draw and the arrow enabling rely on.
         */
        public final int index;
        public String itemName;
        public boolean inShownList;
        public String tipText = "";
        public float tipTime = 0;

        public HudModItem(int index) {
            super(0, 0, 10, 10, true, true);
            this.index = index;
        }

        /**
         * The hover fill is drawn only when the button is enabled, at more than twice the base
         * alpha, capped at 1. Chevrons use the whole button width as their icon size.
         */
        public static void drawRowButton(SpriteBatch batch, int x, int y, int w, int h, int id, boolean hover, boolean enabled) {
            if (hover && enabled) {
                highlightColor.set(UiDraw.colorBase);
                highlightColor.a = Math.min(1f, highlightColor.a * 2.2f);
                UiDraw.fillRect(batch, x, y + UiDraw.dp(3), w, h - UiDraw.dp(6), highlightColor);
            }
            int size = (id == ImageAssets.chevronLeftIcon || id == ImageAssets.chevronRightIcon)
                    ? w : MathUtil.fitSize(9, w, UiDraw.dp(12));
            Color color = !enabled ? UiDraw.colorMuted : hover ? UiDraw.colorTitle : UiDraw.colorIconDim;
            drawIcon(batch, id, Align.offset(w, size, 2, x), Align.offset(h, size, 2, y), size, color);
        }

        /**
         * The square size of each row button, derived from the row height.
         */
        public final int buttonSize() {
            return MathUtil.fitSize(4, rowHeight, UiDraw.dp(26));
        }

        // Refreshes the value text and schedules the next refresh
        public final void refreshTip() {
            // Schedules the next refresh 0.25 s ahead, whether or not there is a key.
            this.tipTime = 0.25f;
            if (this.itemName == null) {
                this.tipText = "";
                return;
            }
            var gameState = GameState.current;
            // The detail is requested even without a game, with a null country.
            this.tipText = currentTab().getDetail(this.itemName, gameState != null ? gameState.playerCountry : null);
        }

        /**
         * A click on an available row appends its key if allowed, otherwise plays denied. On a
         * shown row, button 3 removes the key and buttons 1 and 2 move it one place left or right.
         */
        @Override
        public final void act() {
            if (!this.interactive || this.itemName == null) return;
            var items = currentTab().getItems();
            if (!this.inShownList) {
                if (this.itemName == null || items.visible().contains(this.itemName)
                        || !items.source.available().contains(this.itemName)
                        || items.visible().size() >= items.capacity) {
                    SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
                    return;
                }
                ArrayList list = new ArrayList(items.visible());
                list.add(this.itemName);
                items.saveList(list);
                SoundManager.getInstance().play(SoundManager.SoundEffect.SELECT);
                HapticManager.getInstance().vibrate(4);
                return;
            }
            int button = buttonAt(AppSupport.volatileCounterI);
            if (button == 0) return;
            if (button == 3) {
                if (this.itemName != null && items.visible().contains(this.itemName)) {
                    ArrayList list = new ArrayList(items.visible());
                    list.remove(this.itemName);
                    items.saveList(list);
                    SoundManager.getInstance().play(SoundManager.SoundEffect.SELECT);
                    HapticManager.getInstance().vibrate(4);
                    return;
                }
            } else {
                // Button 1 moves toward the front. For example, with [A,B,C] and B, the move gives
                // [B,A,C]; moving A left would go out of range and fall through to denied.
                int direction = button == 1 ? -1 : 1, from = items.visible().indexOf(this.itemName);
                if (from >= 0 && direction != 0) {
                    int to = from + direction;
                    ArrayList list = new ArrayList(items.visible());
                    if (to >= 0 && to < list.size()) {
                        list.remove(from);
                        list.add(to, this.itemName);
                        items.saveList(list);
                        SoundManager.getInstance().play(SoundManager.SoundEffect.SELECT);
                        HapticManager.getInstance().vibrate(4);
                        return;
                    }
                }
            }
            SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
        }

        @Override
        public final void draw(SpriteBatch batch, int px, int py) {
            if (this.itemName == null) return;
            var items = currentTab().getItems();
            int drawX = this.x, drawY = this.y + py, drawWidth = this.width, drawHeight = this.height;
            // Available rows are locked once the visible list is at capacity: greyed out and
            // without hover.
            boolean locked = !this.inShownList && items.visible().size() >= items.capacity;
            if (this.inShownList) UiDraw.fillRect(batch, drawX, drawY, drawWidth, drawHeight, dropColor);
            float hover = getAnimatedValue();
            if (hover > 0.01f && !locked) {
                highlightColor.set(UiDraw.colorBase);
                highlightColor.a *= hover;
                UiDraw.fillRect(batch, drawX, drawY, drawWidth, drawHeight, highlightColor);
            }
            int pad = UiDraw.dp(8), textHeight = fontHeight(UiDraw.fontMain);
            int textY = Align.offset(drawHeight, textHeight, 2, drawY);
            Color nameColor = locked ? UiDraw.colorMuted : titleColor;
            int iconSize = MathUtil.pickSize(5, textHeight, UiDraw.dp(17));
            int x = drawX + pad;
            if (this.inShownList) {
                // Shown rows show their 1-based position instead of the add icon.
                String idx = String.valueOf(index + 1);
                UiDraw.drawText(x, drawY + (drawHeight - fontHeight(UiDraw.fontSmall)) / 2, textColor, batch, idx);
            } else
                drawIcon(batch, ImageAssets.addIcon, x, Align.offset(drawHeight, iconSize, 2, drawY), iconSize, locked ? UiDraw.colorMuted : UiDraw.colorIconDim);
            int nameSize = MathUtil.pickSize(3, textHeight, UiDraw.dp(14));
            x += iconSize + pad;
            drawIcon(batch, currentTab().getOrder(this.itemName), x, Align.offset(drawHeight, nameSize, 2, drawY), nameSize, locked ? UiDraw.colorMuted : UiDraw.colorIconDim);

            // Shown rows reserve space for three buttons at the right before the value text.
            int rightPad = this.inShownList ? buttonSize() * 3 + UiDraw.dp(6) : pad;
            int detailWidth = this.tipText == null ? 0 : (int) GlyphLayoutCache.getTextWidth(UiDraw.fontMain, this.tipText);
            // A warning icon precedes the value text on shown rows for which the tab's isShown
            // returns true.
            int warningWidth = this.inShownList && this.itemName != null && currentTab().isShown(this.itemName)
                    ? MathUtil.fitSize(2, textHeight, UiDraw.dp(10)) + UiDraw.dp(6) : 0;
            int detailRight = drawX + drawWidth - rightPad - UiDraw.dp(4);
            int detailX = detailRight - detailWidth - warningWidth;
            if (warningWidth > 0)
                drawIcon(batch, ImageAssets.warningIcon, detailX,
                        drawY + (drawHeight - (warningWidth - UiDraw.dp(6))) / 2, warningWidth - UiDraw.dp(6), UiDraw.colorAccent);

            int nameX = x + nameSize + pad;
            int nameRight = detailX - UiDraw.dp(6);
            // The name is fitted to the space before the value, but is always given at least
            // dp(20).
            UiDraw.drawTextAligned(nameX, textY, nameColor, batch, UiDraw.fitText(UiDraw.fontMain, currentTab().getName(this.itemName), Math.max(UiDraw.dp(20), nameRight - nameX)));
            UiDraw.drawTextRight(detailRight, textY, locked ? UiDraw.colorMuted : this.inShownList ? titleColor : textColor, batch, this.tipText);

            if (this.inShownList) {
                int button = buttonSize(), buttonRight = drawX + drawWidth - UiDraw.dp(6);
                // Button hover follows the pointer only while the row is active.
                int hoverButton = active ? buttonAt(AppSupport.volatileCounterI) : 0;
                // The left arrow is disabled on the first shown row and the right arrow on the
                // last; remove is always enabled.
                drawRowButton(batch, buttonRight - button * 3, drawY, button, drawHeight, ImageAssets.chevronLeftIcon, hoverButton == 1, index > 0);
                drawRowButton(batch, buttonRight - button * 2, drawY, button, drawHeight, ImageAssets.chevronRightIcon, hoverButton == 2, index < shownCount - 1);
                drawRowButton(batch, buttonRight - button, drawY, button, drawHeight, ImageAssets.closeIcon, hoverButton == 3, true);
            }
        }

        /**
         * Returns the hover text: the full message for locked available rows, otherwise the tab's
         * tooltip or, failing that, the name after a [H] tag.
         */
        @Override
        public final String getText() {
            if (this.itemName == null) return null;
            var items = currentTab().getItems();
            if (!this.inShownList && items.visible().size() >= items.capacity)
                return LanguageManager.get("hudmod_full");
            var gameState = GameState.current;
            String tip = currentTab().getTooltip(this.itemName, gameState != null ? gameState.playerCountry : null);
            if (tip == null) tip = "[H]" + currentTab().getName(this.itemName);
            // Shown items that do not fit on the screen get an extra note
            if (this.inShownList && this.itemName != null && currentTab().isShown(this.itemName))
                return com.badlogic.gdx.scenes.scene2d.actions.a_2.b(tip, "\n[HR]\n")
                        .append(UiDraw.colorTag(UiDraw.colorSubtle))
                        .append(LanguageManager.get("hudmod_offscreen")).append("[]").toString();
            return tip;
        }

        @Override
        public final void animate(float dt) {
            // The value countdown runs only while the panel is active and the row has a key.
            super.animate(dt);
            if (!HudModPanel.this.isActive() || this.itemName == null) return;
            this.tipTime -= dt;
            if (this.tipTime <= 0) this.refreshTip();
        }

        /**
         * Only shown rows have buttons. Slots are checked from 3 down to 1, slot 3 ending at the
         * right edge less dp(6) and each further slot one button size left; 0 when x hits none.
         */
        public final int buttonAt(int x) {
            if (!this.inShownList) return 0;
            int size = buttonSize(), right = this.x + this.width - UiDraw.dp(6);
            for (int i = 3; i >= 1; i--) {
                int buttonRight = right - (3 - i) * size;
                if (x >= buttonRight - size && x < buttonRight) return i;
            }
            return 0;
        }
    }

}
