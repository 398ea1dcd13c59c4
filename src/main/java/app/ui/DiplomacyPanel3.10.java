/*
 * Draws a diplomacy side panel's rating and area row, and stacks the panel's action buttons into a
 * vertically scrolling column. drawRatingPanel rebuilds its place, area and tooltip strings only
 * when the ranking, the country, the player, the nation or the compact mode changes, and keeps
 * them in instance fields between frames. It also records a hit rectangle and the tooltip for the
 * hovered half of the row. layoutWidgets works out a header height, then walks the button groups
 * top to bottom and sets each button's screen y and each section's anchor. Last, it clamps the
 * scroll offset to the new content height and pins a separate right-hand column that does not
 * scroll.
 */
package app.ui;

import Numbers.MathUtil;
import app.core.Align;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.LayoutMath;
import app.editor.NationInfo;
import app.editor.TerritoryTable;
import app.editor.UiDraw;
import app.effects.SmoothPoint;
import ru.nortarex.david.cgs.game.CountryRanking;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ui.cell.BaseActor;
import ui.cell.TextButton;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.k_2;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Every TextButton field may be null, and each is checked before use; layoutWidgets assigns all of
 * their y positions, so their order there fixes the visual order.
 */
public final class DiplomacyPanel3 extends HudBase {

    public static final Color RATING_ACTIVE_COLOR = UiDraw.accentColor;
    public static final Color RATING_INACTIVE_COLOR = UiDraw.mutedColor;
    public static final float[] ratingBreakpoints = {0.0F, 20.0F, 45.0F, 100.0F};
    /**
     * buttonX, buttonTop, buttonHeight3 and buttonHeight describe the clickable rating column,
     * written by drawRatingPanel only while the focused country is ranked.
     */
    public int buttonHeight;
    /**
     * pressedIndex and dragIndex act as the vertical limits that clip that clickable rectangle.
     */
    public int pressedIndex;
    public int dragIndex;
    public NationInfo selectedNation;
    public CountryState country;
    public CountryRanking cityData;
    public CountryState focusedCountry;
    public CountryState counterpartNation;
    public boolean dirty;
    public String errorText;
    public String areaLabel;
    public String footerText;
    public String detailText;
    public int buttonX;
    public int buttonTop;
    public int buttonHeight3;
    /**
     * Section anchors hold screen y values; Integer.MIN_VALUE means the section was not laid out
     * in the latest layoutWidgets pass, which resets all of them first.
     */
    public int barTopMin = Integer.MIN_VALUE;
    public int cachedRight = Integer.MIN_VALUE;
    public int cachedHeight = Integer.MIN_VALUE;
    public int thirdSectionY = Integer.MIN_VALUE;
    public int cachedLeft = Integer.MIN_VALUE;
    public int anchorY2 = Integer.MIN_VALUE;
    public int cachedLayoutY = Integer.MIN_VALUE;
    public int cachedLayoutWidth = Integer.MIN_VALUE;
    public BitmapFont font = null;
    public int selectedId = -1;
    public final HashSet markedIds = new HashSet<>();
    public boolean enabled = false;
    public int hoverIndex = 0;
    public boolean layoutDirty = false;
    public float animationStart = -1.0F;
    public boolean dragging = false;
    public int marginLeft = 20;
    public int marginRight = 20;
    public int minItemHeight = 50;
    public int nuclearRowY = 0;
    public int lastTouchY = 0;
    public long lastUpdateTime = 0L;
    public final ArrayList<int[]> rowBounds = new ArrayList<>();
    public int selectedIndex = -1;
    public int firstVisibleRow = 0;
    public int lastVisibleRow = 0;
    public int activeTab2 = 0;
    public final SmoothPoint smoothScroll = new SmoothPoint();
    public int touchStartX = 0;
    public int touchStartY = 0;
    public int touchLastY = 0;
    public int dragDistance = 0;
    public int flingSpeed = 0;
    public boolean confirmed = false;
    public boolean active = false;
    public boolean finished = false;
    public String tooltipText = null;
    /**
     * Subtracted from every scrolled widget's y; layoutWidgets keeps it between the current value
     * and the overflow of contentHeight past the screen.
     */
    public float scrollOffset = 0.0F;
    public int contentHeight = 0;
    public int cachedLayoutHeight = 0;
    public String tooltipText2 = null;
    public Color textColor = UiDraw.defaultTextColor;
    /**
     * Starts at Integer.MIN_VALUE so that the first drawRatingPanel call never matches, even when
     * nationId is -1.
     */
    public int cachedRegionKey = Integer.MIN_VALUE;
    public final TextButton armyArea;
    public final TextButton armyInfoButton;
    public final TextButton btnClose;
    public final TextButton btnAdd;
    public final TextButton btnRemove;
    public final TextButton allianceButton;
    public final TextButton middleButton;
    public final TextButton btnUp;
    public final TextButton btnDown;
    public final TextButton puppetButton;
    public final TextButton addButton;
    public final TextButton buttonQuit;
    public final TextButton pairButton;
    public final TextButton allyButton;
    public final TextButton espionageButton;
    public final TextButton btnFilter;
    public final TextButton supportButton;
    public final TextButton regimeChangeButton;
    public final TextButton uprisingButton;
    public final TextButton btnHelp;
    public final TextButton pactButton;
    public final TextButton callAlliesButton;
    public final TextButton btnMinus;
    public final TextButton btnPlus;
    public final TextButton allianceCheck;
    public final TextButton btnDetails;
    public final TextButton btnOk;
    public final TextButton activeIndicator;
    public final TextButton bribeButton;
    public final TextButton btnLocked;

    /**
     * Draws the two-cell rating/area row at (x, y, w, h) and updates the hover highlight, the
     * chevron, the hit rectangle and tooltipText from the mouse position. When the ranking is
     * non-null, ranking.getRank(c) gives the place, and a place of 0 or less is treated as "not
     * ranked".
     */
    public final void drawRatingPanel(final k_2 batch, final int x, final int y, final int w, final int h, final boolean selected,
            final CountryState c, final NationInfo nation, final CountryState player, final int mouseX, final int mouseY) {
        final GameState game = GameState.get();
        final CountryRanking ranking = game.getRanking();
        final int nationId;
        if (nation != null) {
            nationId = nation.regionKey;
        } else {
            nationId = -1;
        }
        // The compact-mode flag is part of the cache key, so the strings are rebuilt when the mode
        // toggles.
        final boolean currentDirty = UiDraw.isCompactMode();
        // The rating texts are rebuilt only when one of their inputs changes.
        if (ranking != this.cityData || c != this.focusedCountry || player != this.counterpartNation
                || nationId != this.cachedRegionKey || currentDirty != this.dirty || this.errorText == null) {
            // errorText is null only before the first build, which forces that build; after it,
            // errorText is never null again.
            this.cityData = ranking;
            this.focusedCountry = c;
            this.counterpartNation = player;
            this.cachedRegionKey = nationId;
            this.dirty = currentDirty;
            final int place;
            if (ranking != null) {
                // place stays 0 when there is no ranking, so every later branch guarded by place >
                // 0 can dereference ranking without a null check.
                place = ranking.getRank(c);
            } else {
                place = 0;
            }
            // An em dash stands in for the place when the country is unranked.
            String placeStr = "\u2014";
            if (place > 0) {
                int total = ranking.sortedCountries.size();
                // For example, third of twelve sorted countries formats "rating_place_short" with
                // the arguments "3" and "12".
                placeStr = LanguageManager.format("rating_place_short", String.valueOf(place), String.valueOf(total));
            }

            // Despite its name, errorText holds the formatted place shown in the rating cell.
            this.errorText = placeStr;
            CountryRanking.Entry entry = null;
            // footerText is null exactly when the country is unranked; that nullness later serves
            // as the hasRating flag and blocks the left-half tooltip.
            this.footerText = place > 0 ? RatingFormat.tooltip(ranking, game.ratingContext, c) : null;
            final TerritoryTable territories = game.territories;
            // nationId is -1 whenever nation is null, so the nationId >= 0 test also guarantees
            // that nation can be dereferenced; a negative regionKey also gives the dash.
            this.areaLabel = nationId >= 0 && territories != null ? UiDraw.formatNumber(territories.getTerritoryValue(nation.id)) : "\u2014";
            // Builds the right-half tooltip: an area line always, and when ranked, a share line
            // plus the icon, name and rank of criterion 3.
            final StringBuilder sb = new StringBuilder(160);
            sb.append("[H]");
            sb.append(LanguageManager.text("dip_area"));
            sb.append('\t');
            sb.append(this.areaLabel);
            if (place > 0) {
                sb.append('\n');
                if (c != null) {
                    entry = ranking.entries.get(c);
                }
                double totalWeight;
                float share;
                // The share is guarded against a missing entry and against a total that is zero or
                // negative, which would make the division meaningless; for example, values[3] = 25
                // and totals[3] = 200 give 0.125.
                if (entry != null && !((totalWeight = ranking.totals[3]) <= 0.0)) {
                    share = (float) (entry.values[3] / totalWeight);
                } else {
                    share = 0.0F;
                }
                sb.append(LanguageManager.format("rating_share", RatingFormat.percent(share)));
                sb.append("\n[I:");
                sb.append(RatingFormat.criterionIcon(3));
                sb.append("] ");
                sb.append(RatingFormat.criterionName(3));
                sb.append('\t');
                sb.append(LanguageManager.format("rating_part_place", String.valueOf(ranking.getCriterionRank(3, c))));
            }

            this.detailText = sb.toString();
        }

        // textW is the width of the left, clickable column; the hover fill, the chevron and
        // buttonHeight3 all use it.
        final int textW = MathUtil.columnWidth(10, w, 2);
        final boolean hasRating = this.footerText != null;
        // The hover fill is drawn only for a ranked country, and only while the pointer is inside
        // the left column; all edges are inclusive.
        if (hasRating && mouseY >= y && mouseY <= y + h && mouseX >= x && mouseX <= x + textW) {
            final Color selectedBack = UiDraw.hoverBackground;
            batch.G(selectedBack.r, selectedBack.g, selectedBack.b, selectedBack.a);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, x, y, textW, h);
            batch.H(Color.WHITE);
        }

        final Color inactiveColor = RATING_INACTIVE_COLOR;
        final Color activeColor = RATING_ACTIVE_COLOR;
        // The rating cell takes the active color only when ranked, while the area cell always uses
        // the active color.
        drawDoubleRow(batch, x, y, w, h, selected, ImageAssets.trophyIcon, null, LanguageManager.text("rating_label"),
                this.errorText, hasRating ? activeColor : inactiveColor, ImageAssets.mapStatIcon,
                LanguageManager.text("dip_area"), this.areaLabel, activeColor);
        if (hasRating) {
            // The chevron is dp(16) but never taller than a body line; it sits right-aligned in
            // the left column with a dp(2) inset and is centered vertically in h.
            final int chevronSize = Math.min(UiDraw.dp(16), getBodyLineHeight());
            batch.H(UiDraw.tint(inactiveColor, ImageAssets.chevronRightIcon));
            ImageManager.getImage(ImageAssets.chevronRightIcon).draw(batch, x + textW - chevronSize - UiDraw.dp(2),
                    Align.center(h, chevronSize, 2, y), chevronSize, chevronSize);
            batch.H(Color.WHITE);
            // The hit rectangle is the row clipped to [pressedIndex, dragIndex]; for example, y =
            // 100, h = 40, pressedIndex = 120 and dragIndex = 200 give top 120 and height 20. When
            // the ranges do not overlap, the width becomes 0 and the height may be negative.
            final int lineX = Math.max(y, this.pressedIndex);
            final int lineXEnd = Math.min(y + h, this.dragIndex);
            this.buttonX = x;
            this.buttonTop = lineX;
            this.buttonHeight3 = lineXEnd > lineX ? textW : 0;
            this.buttonHeight = lineXEnd - lineX;
        }

        // The left half, including the exact midpoint, shows footerText; an unranked left half
        // leaves the previous tooltip in place, and the right half always shows detailText.
        if (mouseY >= y && mouseY <= y + h && mouseX >= x && mouseX <= x + w) {
            if (mouseX <= w / 2 + x) {
                if (this.footerText != null) {
                    this.tooltipText = this.footerText;
                }
            } else {
                this.tooltipText = this.detailText;
            }
        }

    }

    /**
     * Computes the header height (cached by describe() text), then places three button groups
     * below it in panel coordinates. Each screen y is panelTop + rowY - scrollOffset. A visible
     * button advances rowY by one step of dp(56) + dp(16); a hidden one still receives the current
     * y but takes no space.
     */
    public final void layoutWidgets() {
        // height is the bottom padding added to contentHeight, and iconSize - maxheight is the
        // dp(16) gap written after a group.
        final int height = UiDraw.dp(32);
        final int scrollMaxheight = UiDraw.dp(56);
        final int maxheight = UiDraw.dp(16);
        final int iconSize = UiDraw.dp(32);
        // selectedNow holds only when the selected nation's id equals selectedId; since selectedId
        // is -1 when unset, it is then false.
        final boolean selectedNow = this.selectedNation != null && this.selectedId != -1 && this.selectedNation.id == this.selectedId;
        final String curr = this.describe(selectedNow);
        int header;
        // The header is reused only when a positive cached height exists and describe(selectedNow)
        // still equals tooltipText2.
        if (this.cachedLayoutHeight > 0 && curr.equals(this.tooltipText2)) {
            header = this.cachedLayoutHeight;
        } else {
            // base adds up to dp(92); a panel without a nation or country only adds dp(4) to it.
            int base = UiDraw.dp(32);
            base = UiDraw.dp(44) + base;
            base = UiDraw.dp(16) + base;
            // There are three header shapes: nothing selected, the full detail view for the nation
            // matching selectedId, and a shorter summary for any other nation.
            if (this.selectedNation != null && this.country != null) {
                if (selectedNow) {
                    int extra;
                    if (!this.hasExtraSection()) {
                        extra = 0;
                    } else {
                        int section = !this.hasExtraSection() ? 0 : this.isCompactSection() ? getCompactSectionHeight() : getFullSectionHeight();
                        // When present, the extra section costs one row height plus either the
                        // compact or the full section height.
                        extra = getRowHeight(false) + section;
                    }
                    int y = base + extra;
                    int spacing = UiDraw.dp(22);
                    y = MathUtil.offsetBy(10, MathUtil.lineSpan(5, getBodyLineHeight(), spacing), y);
                    y = getHeaderHeight() * 4 + y;
                    y = UiDraw.dp(10) + y;
                    final CountryState nc = this.country;
                    // The layout block is counted twice while the country has a pending land
                    // integration.
                    int layoutHeight = computeLayoutHeight() * (nc != null && nc.hasPendingLandIntegration() ? 2 : 1);
                    y = getRowHeight(true) + layoutHeight + y;
                    int measured = measureHeight();
                    y = getRowHeight(true) + measured + y;
                    y = MathUtil.offsetBy(12, UiDraw.dp(36), y);
                    y = UiDraw.dp(8) + y;
                    // Tab 0 and the other tab stack different blocks, so the header height depends
                    // on activeTab2.
                    if (this.activeTab2 == 0) {
                        y = LayoutMath.multiplyAddOffset(16, UiDraw.dp(56), 4, y);
                        y = MathUtil.offsetBy(4, UiDraw.dp(56), y);
                        header = UiDraw.standardButtonHeight() + y;
                    } else {
                        y = MathUtil.offsetBy(16, UiDraw.dp(56), y);
                        y = MathUtil.offsetBy(16, UiDraw.dp(56), y);
                        y = MathUtil.offsetBy(8, UiDraw.dp(20) * 3, y);
                        int gap = UiDraw.dp(36);
                        y = MathUtil.offsetBy(8, MathUtil.lineSpan(16, getBodyLineHeight(), gap), y);
                        int pad = UiDraw.dp(6);
                        y = MathUtil.offsetBy(14, UiDraw.dp(56) + pad, y);
                        y = UiDraw.dp(20) + y;
                        // A negative selectedIndex counts as 0, which reserves a fixed dp(34);
                        // otherwise each row costs dp(32) + dp(6), so 3 rows give dp(114).
                        int sr = Math.max(0, this.selectedIndex);
                        int listHeight;
                        if (sr == 0) {
                            listHeight = UiDraw.dp(34);
                        } else {
                            int rowSize = UiDraw.dp(32);
                            listHeight = sr * (UiDraw.dp(6) + rowSize);
                        }
                        y = y + listHeight;
                        int inset = UiDraw.dp(14);
                        y = MathUtil.offsetBy(10, UiDraw.dp(8) + inset, y);
                        header = UiDraw.standardButtonHeight() + y;
                    }
                } else {
                    // this.country is non-null here because of the outer check; a puppet country
                    // gets one extra panel height.
                    int y = MathUtil.offsetBy(8, getHeaderHeight(), base);
                    y = getPanelHeight() + y;
                    y = getPanelHeight() + y;
                    if (this.country.isPuppet()) {
                        y = y + getPanelHeight();
                    }

                    y = getPanelHeight() + y;
                    y = getHeaderHeight() * 4 + y;
                    y = UiDraw.dp(12) + y;
                    header = UiDraw.standardButtonHeight() + y;
                }
            } else {
                header = UiDraw.dp(4) + base;
            }
        }

        // rowY starts dp(16) below the header and is in panel coordinates, before panelTop and
        // scrolling are applied.
        int rowY = UiDraw.dp(16) + header;
        final int actionRow = getCellHeight();
        // Every anchor is reset, so a section skipped in this pass reads as absent rather than
        // keeping a stale position.
        this.barTopMin = Integer.MIN_VALUE;
        this.cachedRight = Integer.MIN_VALUE;
        this.thirdSectionY = Integer.MIN_VALUE;
        this.cachedHeight = Integer.MIN_VALUE;
        this.cachedLeft = Integer.MIN_VALUE;
        this.anchorY2 = Integer.MIN_VALUE;
        this.cachedLayoutY = Integer.MIN_VALUE;
        this.cachedLayoutWidth = Integer.MIN_VALUE;
        // The first group needs buttonQuit visible and both pairButton and allyButton present;
        // pairButton and allyButton share one row.
        if (this.buttonQuit != null && this.buttonQuit.visible && this.pairButton != null && this.allyButton != null) {
            this.cachedHeight = this.panelTop + rowY - (int) this.scrollOffset;
            int diplo = MathUtil.offsetBy(6, actionRow, rowY);
            this.cachedLeft = this.panelTop + diplo - (int) this.scrollOffset;
            diplo = MathUtil.offsetBy(16, this.measureTierHeight(), diplo);
            this.anchorY2 = this.panelTop + diplo - (int) this.scrollOffset;
            int cards = getCardHeight() * 2;
            int titled = getTitleLineHeight() + cards;
            diplo = MathUtil.offsetBy(16, UiDraw.dp(4) + titled, diplo);
            this.cachedLayoutY = this.panelTop + diplo - (int) this.scrollOffset;
            int title = getTitleLineHeight();
            int titlePad = UiDraw.dp(8) + title;
            diplo = MathUtil.offsetBy(14, UiDraw.dp(10) + titlePad, diplo);
            this.buttonQuit.y = this.panelTop + diplo - (int) this.scrollOffset;
            int buttonStep = scrollMaxheight + maxheight;
            int afterQuit = diplo + buttonStep;
            this.cachedLayoutWidth = this.panelTop + afterQuit - (int) this.scrollOffset;
            int pairRow = MathUtil.offsetBy(8, getTitleLineHeight(), afterQuit);
            int pairY = this.pairButton.y = this.panelTop + pairRow - (int) this.scrollOffset;
            this.allyButton.y = pairY;
            // After the pair row, rowY moves past one button step and then a dp(16) gap.
            rowY = iconSize - maxheight + (pairRow + buttonStep);
        }

        // status becomes 1 when any of armyArea, callAlliesButton or btnMinus is visible; that
        // group then gets a heading anchor at barTopMin and one action row.
        int status = this.armyArea == null || !this.armyArea.visible ? (this.callAlliesButton == null || !this.callAlliesButton.visible ? (this.btnMinus == null || !this.btnMinus.visible ? 0 : 1) : 1) : 1;
        if (status != 0) {
            this.barTopMin = this.panelTop + rowY - (int) this.scrollOffset;
            rowY += actionRow;
        }

        // armyArea and armyInfoButton share a row, and only armyArea's visibility advances rowY.
        if (this.armyArea != null) {
            this.armyArea.y = this.panelTop + rowY - (int) this.scrollOffset;
        }

        if (this.armyInfoButton != null) {
            this.armyInfoButton.y = this.panelTop + rowY - (int) this.scrollOffset;
        }

        if (this.armyArea != null && this.armyArea.visible) {
            rowY += scrollMaxheight + maxheight;
        }

        if (this.callAlliesButton != null) {
            this.callAlliesButton.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.callAlliesButton.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        if (this.btnMinus != null) {
            this.btnMinus.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.btnMinus.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        // A trailing dp(16) gap closes the group, but only if its heading was placed.
        if (status != 0) {
            rowY += iconSize - maxheight;
        }

        // The second group's heading appears when any of these eight buttons is visible;
        // middleButton is placed inside the group but is not part of this test.
        byte state2 = 0;
        if (this.allianceButton != null && this.allianceButton.visible
                || this.btnPlus != null && this.btnPlus.visible
                || this.allianceCheck != null && this.allianceCheck.visible
                || this.btnUp != null && this.btnUp.visible
                || this.pactButton != null && this.pactButton.visible
                || this.puppetButton != null && this.puppetButton.visible
                || this.btnAdd != null && this.btnAdd.visible
                || this.btnDown != null && this.btnDown.visible) {
            state2 = 1;
        }

        if (state2 != 0) {
            this.cachedRight = this.panelTop + rowY - (int) this.scrollOffset;
            rowY += actionRow;
        }

        // btnAdd and btnRemove share a row, and only btnAdd's visibility advances rowY.
        if (this.btnAdd != null && this.btnRemove != null) {
            this.btnRemove.y = this.btnAdd.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.btnAdd.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        if (this.allianceButton != null) {
            this.allianceButton.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.allianceButton.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        if (this.btnPlus != null) {
            this.btnPlus.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.btnPlus.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        if (this.allianceCheck != null) {
            this.allianceCheck.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.allianceCheck.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        if (this.middleButton != null) {
            this.middleButton.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.middleButton.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        if (this.btnUp != null) {
            this.btnUp.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.btnUp.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        if (this.btnDown != null) {
            this.btnDown.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.btnDown.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        if (this.pactButton != null) {
            this.pactButton.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.pactButton.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        CountryState pc = GameState.get().playerCountry;
        // The nuclear row exists only in the detail view on tab 0 when the player's reactor level
        // is positive; otherwise nuclearRowY is 0, not Integer.MIN_VALUE.
        if (selectedNow && pc != null && pc.nuclearReactorLevel > 0 && this.activeTab2 == 0) {
            this.nuclearRowY = this.panelTop + rowY - (int) this.scrollOffset;
            rowY = MathUtil.offsetBy(56, maxheight, rowY);
        } else {
            this.nuclearRowY = 0;
        }

        // addButton is placed on the puppet row, and only puppetButton's visibility advances rowY.
        if (this.puppetButton != null) {
            int puppetY = this.puppetButton.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.addButton != null) {
                this.addButton.y = puppetY;
            }

            if (this.puppetButton.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        // Unlike the groups above, the third group puts its dp(16) gap before its heading anchor.
        status = this.btnClose != null && this.btnClose.visible
                || this.supportButton != null && this.supportButton.visible
                || this.regimeChangeButton != null && this.regimeChangeButton.visible
                || this.uprisingButton != null && this.uprisingButton.visible
                || this.btnHelp != null && this.btnHelp.visible
                || this.espionageButton != null && this.espionageButton.visible ? 1 : 0;
        if (status != 0) {
            rowY += iconSize - maxheight;
            this.thirdSectionY = this.panelTop + rowY - (int) this.scrollOffset;
            rowY += actionRow;
        }

        if (this.btnClose != null) {
            this.btnClose.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.btnClose.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        if (this.regimeChangeButton != null) {
            this.regimeChangeButton.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.regimeChangeButton.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        if (this.uprisingButton != null) {
            this.uprisingButton.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.uprisingButton.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        if (this.btnHelp != null) {
            this.btnHelp.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.btnHelp.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        if (this.supportButton != null) {
            this.supportButton.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.supportButton.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        // A confirmed, visible support button reserves dp(164) below it.
        boolean hasPurchaseDetailPanel = this.confirmed && this.supportButton != null && this.supportButton.visible;
        if (hasPurchaseDetailPanel) {
            rowY += UiDraw.dp(164);
        }

        if (this.espionageButton != null) {
            // While enabled or finished, a visible espionage button is pushed down an extra
            // dp(45); btnFilter then shares its row.
            if (this.enabled || this.finished) {
                if (this.espionageButton.visible) {
                    rowY += UiDraw.dp(45);
                }
            }

            int espionageY = this.espionageButton.y = this.panelTop + rowY - (int) this.scrollOffset;
            if (this.btnFilter != null) {
                this.btnFilter.y = espionageY;
            }

            if (this.espionageButton.visible) {
                rowY += scrollMaxheight + maxheight;
            }
        }

        // An active, visible btnFilter reserves dp(244) below the espionage row.
        if (this.active && this.btnFilter != null && this.btnFilter.visible) {
            rowY += UiDraw.dp(244);
        }

        this.contentHeight = rowY + height;
        // The visible height runs from panelTop to dp(20) above the screen bottom, and overflow is
        // the largest allowed scroll.
        int visible = UiDraw.screenHeight - this.panelTop - UiDraw.dp(20);
        int overflow = Math.max(0, this.contentHeight - visible);
        // Keep the scroll offset inside the new content height and move the scrolled widgets along.
        if (this.scrollOffset > (float) overflow) {
            // For example, with a visible height of 880 and contentHeight 1200, overflow is 320; a
            // scrollOffset of 400 gives delta 80. The y values set above used the old offset, so
            // the scrolled children move down by the truncated delta, and the fixed right column
            // is skipped.
            float delta = this.scrollOffset - (float) overflow;
            this.scrollOffset = (float) overflow;
            for (BaseActor act : (ArrayList<BaseActor>) this.children) {
                if (act != null && act != this.btnOk && act != this.btnDetails && act != this.activeIndicator && act != this.bribeButton && act != this.btnLocked) {
                    act.y += (int) delta;
                }
            }
        }

        // The right column hugs panelWidth and is positioned from panelTop without scrollOffset,
        // so it does not move on scroll; btnOk sits dp(80) below panelTop.
        if (this.btnOk != null) {
            this.btnOk.x = this.panelWidth - this.btnOk.width;
            this.btnOk.y = UiDraw.dp(80) + this.panelTop;
            this.btnOk.visible = selectedNow;
        }

        // btnDetails sits dp(80) + dp(56) + dp(16) below panelTop, the next slot after btnOk.
        if (this.btnDetails != null) {
            this.btnDetails.x = this.panelWidth - this.btnDetails.width;
            int detailsY = UiDraw.dp(80) + this.panelTop;
            detailsY = UiDraw.dp(56) + detailsY;
            this.btnDetails.y = UiDraw.dp(16) + detailsY;
            this.btnDetails.visible = selectedNow;
        }

        // activeIndicator takes slot 2 of the same multiplyAddOffset series;
        // refreshIndicator(true) decides its state instead of selectedNow.
        if (this.activeIndicator != null) {
            this.activeIndicator.x = this.panelWidth - this.activeIndicator.width;
            int indicatorTop = UiDraw.dp(80) + this.panelTop;
            this.activeIndicator.y = LayoutMath.multiplyAddOffset(16, UiDraw.dp(56), 2, indicatorTop);
            this.refreshIndicator(true);
        }

        // bribeButton and btnLocked take slots 3 and 4 of that series, and both are shown only in
        // the detail view.
        if (this.bribeButton != null) {
            this.bribeButton.x = this.panelWidth - this.bribeButton.width;
            int bribeTop = UiDraw.dp(80) + this.panelTop;
            this.bribeButton.y = LayoutMath.multiplyAddOffset(16, UiDraw.dp(56), 3, bribeTop);
            this.bribeButton.visible = selectedNow;
        }

        if (this.btnLocked != null) {
            this.btnLocked.x = this.panelWidth - this.btnLocked.width;
            int lockedTop = UiDraw.dp(80) + this.panelTop;
            this.btnLocked.y = LayoutMath.multiplyAddOffset(16, UiDraw.dp(56), 4, lockedTop);
            this.btnLocked.visible = selectedNow;
        }

    }

}
