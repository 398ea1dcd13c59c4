/*
 * Draws and manages part of a HUD panel for a country: a row of three stat bars with hover
 * tooltips, an optional land-integration row with a detailed tooltip, a fading banner strip,
 * scrolling and button visibility. drawRegionStats reads a CountryState and writes tooltipText
 * when the pointer is over a bar, so the caller reads that field after drawing. getHeight caps the
 * panel to the screen and stores the leftover content height in maxScroll. scrollIntoView relies
 * on that value to clamp scrollOffset, then moves the scrollable children by the change.
 */
package app.ui;

import app.core.Align;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.Layers;
import app.editor.LayoutMath;
import app.editor.PanelContext;
import app.editor.UiDraw;
import app.editor.Widgets.ConfirmListener;
import app.editor.Widgets.DragHandler;
import app.geom.MathUtil;
import app.geom.Rect;
import app.layout.Columns;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.k_2;
import java.util.ArrayList;
import java.util.HashSet;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.WarBalance;
import ru.nortarex.david.cgs.menus.MainMenu;
import ui.cell.BaseActor;
import ui.cell.TextButton;

public final class DiplomacyPanel3 extends HudBase {

    /**
     * Used for bar frames, the infamy marker and value text whose value is zero.
     */
    public static final Color ACTIVE_COLOR = UiDraw.ACTIVE;
    public static final Color neutralColor = UiDraw.NEUTRAL;

    public PanelContext context;
    public boolean dirty;
    public ConfirmListener audioCue;
    public int selectedId = -1;
    public final HashSet selectedItems = new HashSet<>();
    public String filter = "";
    public int focusRow = -1;
    public boolean enabled = false;
    public int scrollOffset2 = 0;
    public String caption = null;
    /** When set, the panel collapses to a single fixed row height. */
    public boolean compact = false;
    public float fadeAlpha = -1f;
    public boolean actionSevenSet = false;
    public int artilleryBudget = 20;
    public int scienceRate = 20;
    public final ArrayList<int[]> rowBounds = new ArrayList<>();
    public final ArrayList<Layers.Entry> entries = new ArrayList<>();
    public int hoverIndex = -1;
    public int cellIndex = 0;
    public int armyBoxX = 0;
    public int armyBoxY = 0;
    public int armyBoxHeight = 0;
    public int animStep = 0;
    public int hoverIndex2 = 0;
    public boolean active = false;
    public boolean finished = false;
    /**
     * Set by drawRegionStats only while the pointer is over a bar; nothing shown here sets it back
     * to null.
     */
    public String tooltipText = null;
    /**
     * Kept within 0..maxScroll by scrollIntoView, which also moves the children by each change in
     * this value.
     */
    public float scrollOffset = 0.0F;
    /**
     * Recomputed only as a side effect of getHeight, and not at all while compact is set.
     */
    public float maxScroll = 0.0F;
    /**
     * Full content height; getHeight never returns more than this, and any excess over the cap
     * becomes maxScroll.
     */
    public int contentHeight = 0;
    public String statusText = null;
    public String bannerText = null;
    /**
     * Drives the banner fade-in; 0.35 or more gives full opacity.
     */
    public float bannerTime = 0.0F;
    public Color bannerColor = UiDraw.HIGHLIGHT;

    public final DragHandler actionRow;
    /**
     * Of these buttons, btnOk, btnDetails, activeIndicator, bribeButton and btnLocked stay put
     * when scrollIntoView moves the other children.
     */
    public final TextButton armyArea;
    public final TextButton btnNext;
    public final TextButton btnClose;
    public final TextButton btnAdd;
    public final TextButton btnRemove;
    public final TextButton allianceButton;
    public final TextButton cedeLandButton;
    public final TextButton btnUp;
    public final TextButton btnDown;
    public final TextButton puppetButton;
    public final TextButton addButton;
    public final TextButton espionageButton;
    public final TextButton btnFilter;
    public final TextButton supportButton;
    public final TextButton regimeChangeButton;
    public final TextButton uprisingButton;
    public final TextButton btnHelp;
    public final TextButton pactButton;
    public final TextButton btnMinus;
    public final TextButton btnPlus;
    public final TextButton allianceCheck;
    public final TextButton btnDetails;
    public final TextButton btnOk;
    public final TextButton activeIndicator;
    public final TextButton bribeButton;
    public final TextButton btnLocked;

    /**
     * Draws three labelled bars (war exhaustion, revolution risk, infamy) and, while a land
     * integration is pending, a second row with its progress bar. Sets {@link #tooltipText}
     * when the pointer is over a bar. Returns the Y below the drawn block.
     */
    public final int drawRegionStats(k_2 batch, int tx, int y, int panelWidth, CountryState c, int mx, int my) {
        // cellW is the width each of the three columns and their bars gets; Columns.columnX places
        // column col using it and the margin.
        int margin = UiDraw.scale(8);
        int cellW = LayoutMath.solveLinearDivide(margin, 2, panelWidth, 3);
        int labelH = getTitleLineHeight();
        int gap = UiDraw.scale(2);
        int barH = UiDraw.scale(7);
        int barGap = UiDraw.scale(4);

        // Each column stacks a label, a 2 px gap, the value line, a 4 px gap and the bar. At scale
        // 1 with y 100, title height 14 and body height 12, valueY is 116 and barY is 132.
        int labelY = y + labelH;
        int valueY = labelY + gap;
        int barY = valueY + getBodyLineHeight() + barGap;

        // Fractions become whole percents by truncation, so 0.657 gives 65. Infamy is truncated as
        // it is, with no scaling.
        int exhaustPct = (int) (c.getWarExhaustion() * 100f);
        int riskPct = (int) (c.revolutionRisk * 100f);
        int infamyVal = (int) c.getInfamy();
        // The same 28 switches the infamy value colour, picks the danger tooltip key and places
        // the marker on the infamy bar.
        boolean infamyDanger = infamyVal >= 28;
        Color bodyColor = UiDraw.BODY;
        String[] labels = {
            LanguageManager.translate("war_exhaustion"),
            LanguageManager.translate("revolution_risk"),
            LanguageManager.translate("infamy_label"),
        };
        String[] values = {
            LayoutMath.concatIntString(exhaustPct, "%"),
            LayoutMath.concatIntString(riskPct, "%"),
            LayoutMath.concatIntString(infamyVal, " / 100"),
        };
        // These numbers act both as the 0..100 bar fill and as the zero test that picks the value
        // text colour.
        float[] fillVals = {exhaustPct, riskPct, infamyVal};
        // Values at or past their warning level are drawn in the warning colour.
        Color[] valueColors = {
            exhaustPct >= 50 ? UiDraw.WARNING : bodyColor,
            riskPct >= 50 ? UiDraw.WARNING : bodyColor,
            infamyDanger ? UiDraw.WARNING : bodyColor,
        };

        String exhaustTt = LanguageManager
            .format("ingame_tt_war_exhaustion", exhaustPct);
        // Emphasise the first line of the tooltip while there is any exhaustion.
        int paraBreak = exhaustTt.indexOf('\n');

        // Needs a newline after the first character; with no newline, or one at index 0, the
        // tooltip is used unchanged.
        if (exhaustPct > 0 && paraBreak > 0) {
            exhaustTt = MenuScreen2.emphasize(exhaustTt.substring(0, paraBreak), false)
                + exhaustTt.substring(paraBreak);
        }

        String[] tooltips = {
            exhaustTt,
            LanguageManager.translate("tt_revolution_risk"),
            LanguageManager.translate(infamyDanger ? "infamy_tt_danger" : "infamy_tt"),
        };
        // Only the infamy bar gets a threshold marker.
        float[] thresholds = {-1f, -1f, 28f};

        for (int col = 0; col < 3; col++) {
            int colX = Columns.columnX(cellW, margin, col, tx);
            UiDraw.drawLabel(colX, y, neutralColor, batch,
                fitText(cellW, labels[col], true));

            // A zero value is drawn in ACTIVE_COLOR instead of its warning or body colour.
            UiDraw.drawText(colX, valueY, fillVals[col] > 0 ? valueColors[col] : ACTIVE_COLOR, batch,
                UiDraw.ellipsize(UiDraw.bodyFont, values[col], cellW, "\u2026"));

            batch.H(UiDraw.BAR_BACKGROUND);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, colX, barY, cellW, barH);

            // Fill in the value's colour.
            int fillW = (int) (cellW * Math.max(0, Math.min(100, fillVals[col])) / 100f);
            // With cellW 120, 65% exhaustion fills 78 px. Infamy 140 is clamped to 100 and fills
            // all 120 px. A zero value skips the fill draw.
            if (fillW > 0) {
                batch.H(valueColors[col]);
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, colX, barY, fillW, barH);
            }
            batch.H(Color.WHITE);

            // Threshold marker on infamy
            if (thresholds[col] > 0 && thresholds[col] < 100) {
                // With cellW 120 the marker sits at 33 px from colX, because 33.6 is truncated. It
                // is 2 px wide, starts 1 px left of that point and overhangs the bar by 2 px above
                // and below.
                int tx2 = (int) (cellW * thresholds[col] / 100f) + colX;
                batch.H(ACTIVE_COLOR);
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, tx2 - UiDraw.scale(1), barY - UiDraw.scale(2),
                    UiDraw.scale(2), barH + UiDraw.scale(4));
                batch.H(Color.WHITE);
            }

            // Frame drawn last, over the fill.
            UiDraw.drawFrame(colX, barY, cellW, barH, UiDraw.scale(1), ACTIVE_COLOR, batch);

            // The hover box runs from the label top down to the bar bottom, edges included. A
            // later match overwrites an earlier one, and a miss leaves tooltipText as it was.
            if (mx >= colX && mx <= colX + cellW
                && my >= y && my <= barY + barH) {
                // A zero value passes null as the tone instead of its value colour.
                Color iconTone = fillVals[col] > 0 ? valueColors[col] : null;
                int img = col == 0 ? ImageAssets.warExhaustionIcon
                    : col == 1 ? ImageAssets.campaignIcon
                    : ImageAssets.fireIcon;
                tooltipText = MenuScreen2.tintedIcon(iconTone, img) + tooltips[col];
            }
        }

        if (c.hasPendingLandIntegration()) {
            // The integration row starts one block height below y, and its bar spans the full
            // panelWidth rather than one column.
            int ly = getBlockHeight() + y;
            int labelY2 = ly + labelH;
            int valueY2 = labelY2 + gap;
            int barY2 = valueY2 + getBodyLineHeight() + barGap;
            // Rounded, unlike the truncated top row, so 0.675 shows as 68.
            int pct = Math.round(c.getLandIntegrationProgress01() * 100f);

            // Highest national unrest, right-aligned; warning colour from 80%.
            float maxUnrest = c.getMaxNationalUnrest();
            if (maxUnrest > 0f) {
                String unrest = LanguageManager.format("land_integration_unrest",
                    String.valueOf(WarBalance.roundPercent(maxUnrest)));
                // The unrest text is cut to at most half the panel width, then right-aligned by
                // subtracting its width from the right edge. It is drawn only when unrest is above
                // zero.
                String shown = UiDraw.ellipsize(UiDraw.bodyFont, unrest, panelWidth / 2, "\u2026");
                int ux = tx + panelWidth - UiDraw.textWidth(UiDraw.bodyFont, shown);
                UiDraw.drawText(ux, valueY2, maxUnrest >= 0.8f ? UiDraw.WARNING : bodyColor, batch, shown);
            }

            UiDraw.drawLabel(tx, ly, neutralColor, batch, fitText(panelWidth,
                LanguageManager.translate("land_integration_label"), true));
            UiDraw.drawText(tx, valueY2, bodyColor, batch, Align.concat(pct, "%", new StringBuilder()));

            // Background for the unfilled remainder; frame on top.
            batch.H(UiDraw.BAR_BACKGROUND);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, tx, barY2, panelWidth, barH);
            // With panelWidth 300 and 68%, the fill is 204 px wide.
            int fillW = (int) (Math.max(0f, Math.min(100f, pct)) * panelWidth / 100f);
            if (fillW > 0) {
                batch.H(bodyColor);
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, tx, barY2, fillW, barH);
            }
            batch.H(Color.WHITE);
            UiDraw.drawFrame(tx, barY2, panelWidth, barH, UiDraw.scale(1), ACTIVE_COLOR, batch);

            // This tooltip is built after the column loop, so when both hover boxes match, this
            // one wins.
            if (mx >= tx && mx <= tx + panelWidth && my >= ly && my <= barY2 + barH) {
                StringBuilder tt = new StringBuilder();
                int icon = ImageAssets.mapStatIcon;
                tt.append("[H]").append(MenuScreen2.iconTag(icon))
                    .append(LanguageManager.translate("land_integration_label"))
                    .append('\t').append(Math.round(c.getLandIntegrationProgress01() * 100f))
                    .append("%\n[S]")
                    .append(LanguageManager.translate("land_integration_tt_head")).append("\n");
                // Counts as besieged only when activeEnemies exists and has at least one entry;
                // the flag feeds brigadeCount.
                boolean besieged = c.activeEnemies != null && c.activeEnemies.size > 0;
                float queue = c.getIntegrationQueueCells();
                // One line per unfinished region: its unpaid cost, or its progress while active.
                for (int i = 0; i < c.landIntegrations.size(); i++) {
                    CountryState.ConqueredRegion ci = c.landIntegrations.get(i);
                    // Null or complete regions get neither a line nor an integration note.
                    if (ci == null || ci.isComplete()) continue;
                    float unpaid = CountryState.unpaidCells(ci);
                    int bid;
                    // Unpaid regions list their cost. Only fully paid regions with pending cells
                    // show progress and the brigade count. A paid region with no pending cells
                    // gets only its note.
                    if (unpaid > 0) {
                        tt.append("\n").append(MenuScreen2.iconTag(ImageAssets.paidIcon))
                            .append(LanguageManager.format("land_integration_tt_region_unpaid",
                                getHomelandName(ci), UiDraw.formatAmount(c.integrationCostForHops(unpaid, ci.hops))));
                    } else if (ci.pendingCells > 0) {
                        // The queue size passed in is never smaller than this region's own pending
                        // cells.
                        bid = WarBalance.brigadeCount(0, ci.pendingCells,
                            Math.max(queue, ci.pendingCells),
                            c.financeLevel, besieged, c.bureaucracyK());
                        tt.append("\n").append(MenuScreen2.iconTag(ImageAssets.hourglassIcon))
                            .append(LanguageManager.format("land_integration_tt_region_active",
                                getHomelandName(ci), Math.round(ci.progress01() * 100f), bid));
                    }
                    String hook = MainMenu.integrationNote(c, ci);
                    if (hook != null) tt.append("\n[I:-1] ").append(hook);
                }
                if (c.getUnpaidIntegrationCells() > 0) {
                    tt.append("\n[S]").append(MenuScreen2.iconTag(ImageAssets.campaignIcon))
                        .append(LanguageManager.translate("land_integration_tt_unrest_hint"));
                }
                // Effects of the unintegrated land on population, management and happiness.
                float rational = c.getUnintegratedShare();
                // The zero check avoids dividing by zero. For example, 40 debuff cells over a core
                // of 200 gives 40 × 0.95 / 200 × 100 = 19.
                int popPct = c.coreTerritorySize > 0
                    ? Math.round(c.getIntegrationDebuffCells() * 0.95f
                          / c.coreTerritorySize * 100f)
                    : 0;
                // A multiplier of 1.12 yields 12. A multiplier at or below 1 yields no income
                // line.
                int incomePct = Math.round((WarBalance.spendingMultiplier(rational) - 1f) * 100f);
                // A penalty of 0.3 gives 0.3 / 1.5 × 100 = 20 points.
                int moralePoints = Math.round(c.getIntegrationHappinessPenalty()
                    / 1.5f * 100f);
                // The effects heading appears only when at least one of the three lines below will
                // be written; zero or negative values are left out.
                if (popPct > 0 || incomePct > 0 || moralePoints > 0) {
                    tt.append("\n[H]").append(LanguageManager.translate("land_integration_tt_effects"));
                }
                if (popPct > 0) {
                    tt.append("\n").append(MenuScreen2.iconTag(ImageAssets.peopleIcon))
                        .append(LanguageManager.translate("stats_tab_population"))
                        .append('\t').append(MenuScreen2.emphasize("-" + popPct + "%", false));
                }
                if (incomePct > 0) {
                    tt.append("\n").append(MenuScreen2.iconTag(ImageAssets.globeIcon))
                        .append(LanguageManager.translate("st_management"))
                        .append('\t').append(MenuScreen2.emphasize("+" + incomePct + "%", false));
                }
                if (moralePoints > 0) {
                    tt.append("\n").append(MenuScreen2.iconTag(ImageAssets.psychologyIcon))
                        .append(LanguageManager.translate("stats_tab_happiness"))
                        .append('\t').append(MenuScreen2.emphasize("-" + moralePoints, false));
                }
                tt.append("\n[HR]\n[S]").append(LanguageManager.translate("land_integration_map_hint"));
                tooltipText = tt.toString();
            }
        }

        // Returns y plus one block height, or two when an integration is pending. The pending
        // check is repeated here rather than reused from above.
        return getBlockHeight() * (c.hasPendingLandIntegration() ? 2 : 1) + y;
    }

    /**
     * Clears the enabled, finished and active flags, scrollOffset2 and caption; scrollOffset and
     * tooltipText are left untouched.
     */
    public final void resetHover() {
        enabled = false;
        finished = false;
        active = false;
        scrollOffset2 = 0;
        caption = null;
    }

    /** Clears the selection and filter text and focuses the given row. */
    public final void resetFilter(int row) {
        selectedItems.clear();
        filter = "";
        this.focusRow = row;
    }

    /**
     * Scrolls so that the named element lies inside the viewport, moving the scrollable
     * children along. Returns whether the offset changed.
     */
    public final boolean scrollIntoView(String name) {
        Rect r = hitAreaFor(name);
        // An unknown name has no hit area, so nothing moves and the method returns false.
        if (r == null) return false;
        // At scale 1 the viewport top is y + 76 and the bottom is y + getHeight(). Calling
        // getHeight here also refreshes maxScroll before the clamp below.
        float top = UiDraw.scale(44) + (UiDraw.scale(32) + y);
        float bottom = getHeight() + y;
        int margin = UiDraw.scale(16);
        float old = scrollOffset;
        // Example with top 76 and margin 16: an element at r.y 50 with height 20 lies above the
        // top, so the offset drops by 92 − 50 = 42, taking an old offset of 100 to 58.
        if (r.height > bottom - top - margin * 2) {
            // Taller than the viewport: align its top with the viewport top.
            if (Math.abs(r.y - (top + margin)) <= 1f) return false;
            scrollOffset = old - (top + margin - r.y);
        } else if (r.y < top) {
            scrollOffset = old - (top + margin - r.y);
        } else if (r.y + r.height > bottom) {
            scrollOffset = old + (r.y + r.height - bottom + margin);
        } else {
            return false;
        }
        // Clamping can cancel the move, for example when the offset is already 0 and the element
        // lies above. In that case the method returns false.
        scrollOffset = MathUtil.clamp(scrollOffset, 0f, maxScroll);
        if (scrollOffset == old) return false;
        // The change is truncated to whole pixels. With old 100 and new 58, every scrollable
        // child's y grows by 42.
        int delta = (int) (old - scrollOffset);
        // The fixed buttons are not scrolled.
        for (BaseActor a : (ArrayList<BaseActor>) children) {
            if (a == null || a == btnOk || a == btnDetails || a == activeIndicator
                || a == bribeButton || a == btnLocked) continue;
            a.y += delta;
        }
        return true;
    }

    /** Panel height, capped to the space left on screen; the rest becomes scroll range. */
    @Override
    public final int getHeight() {
        // Compact mode returns a fixed 40 px and leaves maxScroll at its previous value.
        if (compact) return UiDraw.scale(40);
        // With a screen of 720, y 100 and scale 1, the available height is 600 and the floor is
        // 300. Content of 900 gives maxScroll 300 and a height of 600; content of 200 gives
        // maxScroll 0 and a height of 200.
        int viewport = UiDraw.screenHeight - y - UiDraw.scale(20);
        int floor = UiDraw.scale(300);
        int bh = Math.max(floor, viewport);
        maxScroll = Math.max(0, contentHeight - bh);
        return Math.min(contentHeight, bh);
    }

    /** Draws the banner strip near the bottom of the given area, fading in with {@link #bannerTime}. */
    public final void drawTitleBar(k_2 batch, int tx, int ty, int panelWidth, int panelHeight) {
        int inset = UiDraw.scale(32);
        int headerH = UiDraw.scale(38);
        int panelX = tx + inset;
        int w = panelWidth - inset * 2;
        // The strip is 38 px tall, sits 10 px above the area's bottom edge and is inset 32 px on
        // both sides.
        int panelY = ty + panelHeight - headerH - UiDraw.scale(10);
        // Opacity ramps linearly, so a bannerTime of 0.175 gives 0.5, and it is capped at 1.
        float alpha = Math.min(1f, bannerTime / 0.35f);

        UiDraw.drawPanel(alpha,
            panelX, panelY, w, headerH, UiDraw.scale(2),
            UiDraw.PANEL_BACKGROUND, UiDraw.HIGHLIGHT, batch);

        // Coloured stripe on the left edge.
        batch.G(bannerColor.r, bannerColor.g, bannerColor.b, alpha);
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, panelX, panelY, UiDraw.scale(4), headerH);
        batch.H(Color.WHITE);

        Color textColor = new Color(bannerColor.r, bannerColor.g, bannerColor.b, alpha);
        // The text is fitted 20 px narrower than the strip, leaving room beside the 4 px stripe,
        // and is centred in the strip.
        String txt = fitText(w - UiDraw.scale(20), bannerText, true);
        UiDraw.drawCenteredText(
            w / 2 + panelX,
            headerH / 2 + panelY,
            textColor,
            batch, txt
        );
    }

    public final void setButtonsVisible(boolean visible) {
        // Each button is null-checked. btnMinus, allianceCheck, cedeLandButton, btnUp, btnHelp,
        // btnAdd, btnRemove and btnDetails are set hidden whatever the argument, and
        // setSecondaryVisible always receives false.
        if (btnClose != null) {
            btnClose.visible = visible;
        }
        if (allianceButton != null) {
            allianceButton.visible = visible;
        }
        if (btnPlus != null) {
            btnPlus.visible = visible;
        }
        if (btnMinus != null) {
            btnMinus.visible = false;
        }
        if (allianceCheck != null) {
            allianceCheck.visible = false;
        }
        if (cedeLandButton != null) {
            cedeLandButton.visible = false;
        }
        if (btnUp != null) {
            btnUp.visible = false;
        }
        if (btnDown != null) {
            btnDown.visible = visible;
        }
        if (puppetButton != null) {
            puppetButton.visible = visible;
        }
        if (addButton != null) {
            addButton.visible = visible;
        }
        setSecondaryVisible(false);
        if (armyArea != null) {
            armyArea.visible = visible;
        }
        if (btnNext != null) {
            btnNext.visible = visible;
        }
        if (espionageButton != null) {
            espionageButton.visible = visible;
        }
        if (btnFilter != null) {
            btnFilter.visible = visible;
        }
        if (supportButton != null) {
            supportButton.visible = visible;
        }
        if (regimeChangeButton != null) {
            regimeChangeButton.visible = visible;
        }
        if (uprisingButton != null) {
            uprisingButton.visible = visible;
        }
        if (btnHelp != null) {
            btnHelp.visible = false;
        }
        if (pactButton != null) {
            pactButton.visible = visible;
        }
        if (btnAdd != null) {
            btnAdd.visible = false;
        }
        if (btnRemove != null) {
            btnRemove.visible = false;
        }
        if (btnDetails != null) {
            btnDetails.visible = false;
        }
    }

    public final void setSelectedIndex(int idx) {
        // Only stores the index; nothing else in this class changes with it.
        selectedId = idx;
    }
}
