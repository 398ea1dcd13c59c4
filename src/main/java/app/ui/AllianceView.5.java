/*
 * Renders the alliance and economic-union rule editors and turns pointer input into rule choices.
 * Drawing methods lay out option grids, radio-style rows and sliders, register hit regions, and
 * return the height they used, so callers can stack sections vertically. pressAt records where a
 * press landed and either starts a slider drag or stores a pending tap target. onDragged then
 * continues that slider drag or switches to list scrolling. Pending edits live in the override
 * fields until applyAllianceRules or applyEconomicUnionRules merges them with the country's
 * current values and queues a rules action.
 */
package app.ui;

import app.core.Collections2.Layout;
import app.draw.SpriteId;
import app.editor.mapmodel.Easing;
import app.editor.mapmodel.UiKit;
import app.editor.mapmodel.Widgets;
import app.ui.Numbers.MathUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.k_2;

import java.util.ArrayList;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.actions.AllianceRulesAction;
import ru.nortarex.david.cgs.game.actions.EconomicUnionRulesAction;

public final class AllianceView extends Panel {
    public static final Color highlightColor = UiKit.accentColor;
    public static final Color textColor = UiKit.textColor;

    /**
     * Current scroll position, changed only through Easing.clampFloatSum with scale as a bound and
     * 0 as the other.
     */
    public float scrollOffset;
    public float scale;
    /**
     * Set to thirty times the last drag step, so a 4-pixel move gives 120.
     */
    public float scrollVelocity;
    public int selectedIndex;
    public int buttonTotal;
    public int focusIndex;
    public int cursorX;
    /**
     * Both apply methods return early unless the edited country is this same instance.
     */
    public CountryState boundUnion;
    public CountryState allianceCountry;
    public CountryState centerNation;
    /**
     * Y coordinate of the most recent press, used to measure drag distance.
     */
    public int selectedRow;
    /**
     * Y coordinate from the previous drag event; each scroll step is measured from it.
     */
    public int columnIndex;
    public int hoverIndex;
    /**
     * True once the current gesture has become a list scroll; pressAt clears it.
     */
    public boolean canUsurpFlag;
    public int avgTrade;
    public int entryCount;
    public String title;
    /**
     * True while a press that began on a draggable region is held; onDragged then forwards moves
     * to confirmAction.
     */
    public boolean enabled;
    public int animType;
    public int animStart;
    public int animDuration;
    public int clipY;
    public Widgets.Entry entry;
    public int anchorX;
    public int anchorY;
    public boolean measuring = false;
    public int bitmaskTarget = 0;
    public float anchor = -1.0F;
    public final boolean[] toggles = new boolean[2];
    public int focusedSection = 0;
    public int focusTop = -1;
    public int focusBottom = -1;
    /**
     * Region id of the tapped region waiting for release; -1 means none, and scrolling cancels it.
     */
    public int bottomIndex = -1;
    public int mode = 0;
    /**
     * The rule overrides use -1 for "not edited", in which case the value is read from
     * centerNation.
     */
    public int discountOverride = -1;
    public int tariffOverride = -1;
    /**
     * Integer.MIN_VALUE means the subsidy percentage was not edited.
     */
    public int bestScore = Integer.MIN_VALUE;
    public int fundModeOverride = -1;
    public int commonMarketOverride = -1;
    /**
     * Values of 0 or more override the mandatory-war flag, and only 1 means true.
     */
    public int mandatoryWarOverride = -1;
    public final int[] slotValues = new int[4];
    public final String[] rowLabels = new String[3];
    public final String[] slotLabels = new String[4];
    public final Color[] slotColors = new Color[4];
    public final int[] rowValues = new int[3];
    public final int[] slotIcons = new int[4];
    public final String[] slotHints = new String[4];

    public static final class Section {
        public String name;
        public boolean collapsed;
        public int count;
        public final ArrayList items = new ArrayList<>();
        public String label = "";
    }

    /**
     * pressAt uses left as the region id (99 is ignored) and top as the entry count. It also reads
     * label, width and padding, and acts only when selected is true.
     */
    public static final class HitArea {
        public int left;
        public int top;
        public int width;
        public int height;
        public int padding;
        public int gap;
        public String label;
        public boolean selected;
    }

    @Override
    public final boolean onDragged(int screenX, int screenY) {
        if (!visible) return false;
        // Any pending press state is cleared first, so a drag never also counts as a plain press.
        clearPress();
        if (enabled) {
            confirmAction(screenX, false);
            return true;
        }
        // Start scrolling once the pointer has moved far enough from a press inside the list area.
        if (!canUsurpFlag && Math.abs(screenY - selectedRow) > UiKit.scaled(8)
            && selectedRow >= buttonTotal && selectedRow <= buttonTotal + cursorX) {
            canUsurpFlag = true;
            // Clearing anchor and bottomIndex drops the pending tap, so releasing after a scroll
            // selects nothing.
            anchor = -1f;
            bottomIndex = -1;
        }
        if (canUsurpFlag) {
            // The delta is positive when the pointer moves up. A move from y 300 to y 280 adds 20
            // to the offset before clamping.
            float delta = columnIndex - screenY;
            scrollOffset = Easing.clampFloatSum(scrollOffset, delta, scale, 0f);
            scrollVelocity = delta * 30f;
            columnIndex = screenY;
            return true;
        }
        // Dragging outside a slider or scroll is consumed only while the pointer stays inside the
        // panel.
        return containsPoint(screenX, screenY);
    }

    @Override
    public final boolean pressAt(int screenX, int screenY) {
        if (!visible) return false;
        if (!containsPoint(screenX, screenY)) return false;

        // Both the press origin and the last drag position start at the press point, so the first
        // scroll delta is measured from here.
        selectedRow = screenY;
        columnIndex = screenY;
        canUsurpFlag = false;
        enabled = false;

        HitArea hit = findHitArea(screenX, screenY);
        bottomIndex = -1;
        // A region registered with its selected flag false, or with id 99, is ignored, and the
        // press is still consumed.
        if (hit != null && hit.left != 99 && hit.selected) {
            switch (hit.left) {
                // These regions follow the pointer while it is held down.
                case 14, 26, 29, 37, 41 -> {
                    enabled = true;
                    animType = hit.left;
                    // The drag offset is the region's width plus a small margin, so confirmAction
                    // can map the pointer X into the track.
                    animStart = hit.width + UiKit.scaled(6);
                    animDuration = MathUtil.scaleFactor(12, hit.padding, 1);
                    // The value jumps to the pressed position at once instead of waiting for the
                    // first drag event.
                    confirmAction(screenX, false);
                }
                default -> {
                    bottomIndex = hit.left;
                    entryCount = hit.top;
                    title = hit.label;
                }
            }
        }
        return true;
    }

    public final int drawOptionGrid(k_2 batch, int left, int top, int width, String[] labels, int[] icons, int totalCount, int selectedIndex, int actionId, int baseId, Color accent) {
        if (totalCount <= 0) return 0;

        // The column count is baseId clamped to between 1 and totalCount. With totalCount 5 and
        // baseId 3 there are 3 columns, and cell 4 lands in column 1, row 1.
        int columns = Math.max(1, Math.min(baseId, totalCount));
        int gap = UiKit.scaled(6);
        int cellWidth = Easing.solveScaled(columns, 1, gap, width, columns);
        int height = cellHeight();
        int rows = Easing.scaleIndex(totalCount, columns, 1, columns);

        for (int index = 0; index < totalCount; index++) {
            int cellX = MathUtil.gridPos(cellWidth, gap, index % columns, left);
            int cellY = MathUtil.gridPos(height, gap, index / columns, top);
            boolean active = index == selectedIndex;

            // An actionId of 0 draws a display-only grid with no hit regions. The flag passed is
            // false for the active cell.
            if (actionId != 0) {
                addHitRegion(actionId, index, null, cellX, cellY, cellWidth, height, !active, null);
            }

            // A null batch runs layout only, registering hits and returning the height without
            // drawing.
            if (batch != null) {
                if (active) {
                    drawCellBackground(batch, cellX, cellY, cellWidth, height, accent);
                } else {
                    drawCellBackground(batch, cellX, cellY, cellWidth, height, UiKit.idleColor);
                    UiKit.drawFrame(cellX, cellY, cellWidth, height, UiKit.scaled(1), UiKit.borderColor, batch);
                }

                Color textColor = active ? UiKit.brighten(accent) : highlightColor;
                int textX = cellX + UiKit.scaled(8);
                // An icon is used only when the array reaches this index and holds a positive id.
                // With an icon the caption sits after it; without one the caption is centred.
                boolean hasIcon = icons != null && index < icons.length && icons[index] > 0;
                if (hasIcon) {
                    int iconSize = MathUtil.iconSize(10, height, UiKit.scaled(16));
                    drawIcon(batch, icons[index], textX, Layout.centerY(height, iconSize, 2, cellY), iconSize, textColor);
                    textX = MathUtil.advance(6, iconSize, textX);
                }
                String caption = UiKit.fitText(UiKit.font, labels[index], MathUtil.remainingWidth(8, cellX + cellWidth, textX));
                if (!hasIcon) {
                    textX = cellX + (cellWidth - measureLayoutWidth(caption)) / 2;
                }
                UiKit.drawText(textX, UiKit.baselineY(UiKit.font, cellY, height), textColor, batch, caption);
            }
        }

        // The total height has no trailing gap. For example, 2 rows of height 40 with gap 6 give
        // 86.
        return rows * (height + gap) - gap;
    }

    public final void applyAllianceRules() {
        if (allianceCountry == null || allianceCountry != boundUnion) return;
        // Unedited values fall back to the country's stored subsidy percentage and war obligation.
        int subsidies = bestScore == Integer.MIN_VALUE ? allianceCountry.getAllianceSubsidiesPercent() : bestScore;
        boolean mandatoryWar = mandatoryWarOverride >= 0 ? mandatoryWarOverride == 1 : allianceCountry.isAllianceMandatoryWar();
        queueAction(new AllianceRulesAction(GameState.getInstance().playerId, subsidies, mandatoryWar));
    }

    public final int drawRulesSection(k_2 batch, int left, int top, int width, int action, boolean dealActive) {
        int inset = UiKit.scaled(14);
        int contentX = left + inset;
        int contentWidth = width - inset * 2;
        int y = top + UiKit.scaled(2);
        Color accent = colorForTarget(bitmaskTarget);
        Color textColor = AllianceView.textColor;

        // The action picks one rule editor. Rows that share an id act as one radio group, told
        // apart by their index argument.
        switch (action) {
            case 1 -> {
                boolean fullAid = mandatoryWarOverride >= 0 ? mandatoryWarOverride == 1 : allianceCountry.isAllianceMandatoryWar();
                y += drawMemberRow(batch, contentX, y, contentWidth, LanguageManager.translate("alliance_obl_defensive"), LanguageManager.translate("alliance_obl_defensive_hint"), !fullAid, dealActive, 3, 0, accent);
                y += drawMemberRow(batch, contentX, y, contentWidth, LanguageManager.translate("alliance_obl_all"), LanguageManager.translate("alliance_obl_all_hint"), fullAid, dealActive, 3, 1, accent);
            }
            case 2 -> {
                int percentage = bestScore == Integer.MIN_VALUE ? allianceCountry.getAllianceSubsidiesPercent() : bestScore;
                y += UiKit.scaled(6);
                // Maps a subsidy range of -100 to 100 onto 0 to 1, so 20 becomes 0.6. Id 41 is one
                // of the draggable regions in pressAt.
                y += drawSlider(batch, contentX, y, contentWidth, null, (percentage + 100) / 200f, 0.5f, 41, 42, 43, dealActive, accent);
                y += drawHeaderRow(contentX, y, contentWidth, SpriteId.helpOutlineIcon, textColor, batch, LanguageManager.translate("alliance_subsidies_hint"));
            }
            case 3 -> {
                boolean marketOn = commonMarketOverride >= 0 ? commonMarketOverride == 1 : centerNation.econUnionCommonMarket;
                y += drawMemberRow(batch, contentX, y, contentWidth, LanguageManager.translate("econ_on"), LanguageManager.translate("econ_market_hint"), marketOn, dealActive, 25, 0, accent);
                y += drawMemberRow(batch, contentX, y, contentWidth, LanguageManager.translate("econ_off"), null, !marketOn, dealActive, 25, 1, accent);
            }
            case 4 -> {
                int discountPercent = discountOverride < 0 ? centerNation.econUnionDiscount : discountOverride;
                y += UiKit.scaled(6);
                // Discount and tariff map 0 to 100 percent onto 0 to 1, so 35 becomes 0.35.
                y += drawSlider(batch, contentX, y, contentWidth, null, discountPercent / 100f, 0f, 26, 27, 28, dealActive, accent);
                y += drawHeaderRow(contentX, y, contentWidth, SpriteId.helpOutlineIcon, textColor, batch, LanguageManager.translate("econ_discount_hint"));
            }
            case 5 -> {
                int tariffPercent = tariffOverride < 0 ? centerNation.econUnionTariff : tariffOverride;
                y += UiKit.scaled(6);
                y += drawSlider(batch, contentX, y, contentWidth, null, tariffPercent / 100f, 0f, 29, 30, 31, dealActive, accent);
                y += drawHeaderRow(contentX, y, contentWidth, SpriteId.helpOutlineIcon, textColor, batch, LanguageManager.translate("econ_tariff_hint"));
            }
            case 6 -> {
                int modeIdx = fundModeOverride < 0 ? centerNation.econUnionFundMode : fundModeOverride;
                String[] modeKeys = {"econ_fund_equal", "econ_fund_need", "econ_fund_leader"};
                for (int mi = 0; mi < 3; mi++) {
                    String k = modeKeys[mi];
                    // Each fund mode's hint key is its label key with "_hint" appended, and the
                    // row at index mi is on when it equals the current mode.
                    y += drawMemberRow(batch, contentX, y, contentWidth, LanguageManager.translate(k), LanguageManager.translate(k + "_hint"), modeIdx == mi, dealActive, 32, mi, accent);
                }
            }
        }

        // Without an active deal the rows are still drawn, followed by a lock notice.
        // bitmaskTarget 1 selects the economic-union wording.
        if (!dealActive) {
            y += UiKit.scaled(4);
            y += drawHeaderRow(contentX, y, contentWidth, SpriteId.lockIcon, textColor, batch, LanguageManager.translate(bitmaskTarget == 1 ? "econ_rules_readonly" : "alliance_rules_readonly"));
        }

        y += UiKit.scaled(10);
        // During a measuring pass the focused section records its extent. The top is raised by at
        // least 44 scaled pixels, or more if the header needs it, so the header stays in view.
        if (measuring && focusedSection == action) {
            int minGap = UiKit.scaled(44);
            int headerHeight = headerHeight();
            focusTop = top - Math.max(minGap, UiKit.scaled(22) + headerHeight);
            focusBottom = y;
        }
        return y - top;
    }

    public final void applyEconomicUnionRules() {
        if (centerNation == null || centerNation != boundUnion) return;
        int discountPercent = discountOverride < 0 ? centerNation.econUnionDiscount : discountOverride;
        int tariffPercent = tariffOverride < 0 ? centerNation.econUnionTariff : tariffOverride;
        boolean commonMarket = commonMarketOverride >= 0 ? commonMarketOverride == 1 : centerNation.econUnionCommonMarket;
        int fundMode = fundModeOverride >= 0 ? fundModeOverride : centerNation.econUnionFundMode;
        // Each rule falls back to centerNation's stored value when no override is set, so the
        // action always carries a full rule set.
        queueAction(new EconomicUnionRulesAction(GameState.getInstance().playerId, discountPercent, tariffPercent, commonMarket, fundMode));
    }
}
