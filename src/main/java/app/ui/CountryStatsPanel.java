/*
 * Slide-out HUD panel that shows one of six statistics for the selected country and charts its
 * recent history, optionally under lines for up to four comparable countries. Each frame
 * updateAnimation runs updateLayout, which animates expandProgress and places every button to the
 * left of the parent panel. drawContent then clips to the revealed width, paints the tabs,
 * rebuilds the cached series when the selection changes or a second passes, and calls drawStats
 * for the header, chart and tooltip. tabIndex, rangeIndex and compareEnabled select the history,
 * its time window and whether peers are gathered. Helpers that rescale the shared fonts set them
 * back to 1.0 afterwards.
 */
package app.ui;

import app.core.Align;
import com.badlogic.gdx.utils.IntArray;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.LayoutMath;
import app.editor.NationInfo;
import app.editor.SortComparator2;
import app.editor.UiDraw;
import app.editor.WarManager;
import app.render2.TextEllipsizer;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import app.math.FloatPair;
import geom.Spline;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.LivingStandardLevels;
import stats.Ranking;
import ui.cell.BaseActor;
import ui.cell.TextButton;

import java.util.ArrayList;
import java.util.List;
import app.util.MathUtil;
import com.badlogic.gdx.Gdx;

/**
 * Shows selected country statistics with historical data.
 */
public final class CountryStatsPanel extends Panel {

    /**
     * Palette shared by the static drawing helpers. ACCENT_COLOR is the same instance as
     * TEXT_COLOR: active tab content uses it, inactive tabs use MID_COLOR.
     */
    public static final Color TEXT_COLOR = UiDraw.textColor;
    public static final Color MID_COLOR = UiDraw.mutedColor;
    public static final Color ACCENT_COLOR = TEXT_COLOR;
    public static final Color BORDER_COLOR = UiDraw.borderColor;

    /**
     * Panel this one docks against. updateLayout reads its x, y, height and selectedNation, and
     * skips all layout while it is null, so the panel stays where the constructor put it until
     * this is set.
     */
    public DiplomacyPanel3 parent;
    /**
     * Full target width, recomputed on each layout pass. During animation the actor's own width
     * holds only the revealed fraction of it.
     */
    public int panelWidth = 0;
    /**
     * Reveal fraction from 0 to 1. At 6 units per second, a full open or close takes about a sixth
     * of a second.
     */
    public float expandProgress = 0f;
    /**
     * Target of the animation. True pulls expandProgress toward 1; false pulls it toward 0, where
     * the panel finally hides itself.
     */
    public boolean expanded = false;
    public int tabIndex = 0; // 0: Happiness, 1: Population, 2: Growth, 3: Budget, 4: Army, 5: Living Standard
    public int rangeIndex = 0; // 0: 30 Days, 1: 1 Year, 2: All Time
    /**
     * When true, the data sync gathers up to four peer countries, and the legend band appears once
     * at least one peer is found.
     */
    public boolean compareEnabled = false;

    /**
     * Created with empty text and transparent colours; their visible look comes from drawTab,
     * which reads back each button's x, y, width and height every frame.
     */
    public final TextButton happinessTab, populationTab, growthTab, budgetTab, armyTab;
    public final TextButton livingStandardTab;
    public final TextButton timeTab30Days, timeTab1Year, timeTabAllTime;

    /**
     * Both share ToggleAction and are told apart by the index 0 or 1 passed to it. The icon button
     * sits at the right end of the title row.
     */
    public final TextButton peerIconButton;
    public final TextButton compareButton;

    /**
     * Initial width is twice the smaller of scale(400) and the screen width minus scale(60), e.g.
     * 1280 wide at scale 1 gives min(400, 1220) × 2 = 800. The panel opens at x = -panelWidth,
     * entirely left of the screen; the first updateLayout with a parent replaces both width and
     * position.
     */
    /** Open or opening (expanded as setVisible last set it): the diplomacy panel's stats button toggles it. */
    public boolean shown;

    public final void setShown(boolean show) {
        setVisible(show);
    }

    public CountryStatsPanel() {
        resetTransition();
        int screenW = UiDraw.screenWidth;
        panelWidth = Math.min(UiDraw.scale(400), screenW - UiDraw.scale(60));
        panelWidth *= 2;

        // Category tabs get indices 0–5 matching tabIndex. isCategory = true separates them from
        // the time tabs, which reuse 0–2 for rangeIndex.
        happinessTab = createTab(0, "stats_tab_happiness", true);
        populationTab = createTab(1, "stats_tab_population", true);
        growthTab = createTab(2, "stats_tab_growth", true);
        budgetTab = createTab(3, "stats_tab_budget", true);
        armyTab = createTab(4, "stats_tab_army", true);
        livingStandardTab = createTab(5, "evt_var_living_standard", true);

        timeTab30Days = createTab(0, "stats_time_0", false);
        timeTab1Year = createTab(1, "stats_time_1", false);
        timeTabAllTime = createTab(2, "stats_time_2", false);

        peerIconButton = new TextButton(0, 0, UiDraw.scale(28), UiDraw.scale(28), "",
            Color.CLEAR, TEXT_COLOR, new ToggleAction(this, 0));
        peerIconButton.icon = ImageAssets.menuCloseIcon;

        compareButton = new TextButton(0, 0, 10, 10, "",
            Color.CLEAR, Color.CLEAR, new ToggleAction(this, 1));

        // Every interactive child is handed to openPanel; drawContent later draws the same list
        // again over the painted tabs.
        java.util.ArrayList<BaseActor> children = new java.util.ArrayList<>();
        children.add(happinessTab);
        children.add(populationTab);
        children.add(growthTab);
        children.add(budgetTab);
        children.add(armyTab);
        children.add(livingStandardTab);
        children.add(timeTab30Days);
        children.add(timeTab1Year);
        children.add(timeTabAllTime);
        children.add(peerIconButton);
        children.add(compareButton);
        openPanel(-panelWidth, 0, panelWidth, UiDraw.screenHeight, children, false, true);

        tabIndex = 0;
        rangeIndex = 0;
    }

    /**
     * Builds a transparent button with no text whose ValueSetter carries the index and whether it
     * selects a category or a time range. text2 is set only when the language has the key.
     */
    public final TextButton createTab(int idx, String key, boolean isCategory) {
        TextButton btn = new TextButton(0, 0, 10, 10, "", Color.CLEAR, Color.CLEAR, new ValueSetter(this, isCategory, idx));
        if (LanguageManager.hasKey(key)) {
            btn.text2 = LanguageManager.translate(key);
        }
        return btn;
    }

    /**
     * One plotted line: the country, its line and legend colour, its trimmed history, and the game
     * day of its newest sample. The tooltip uses that day to line up series that end on different
     * days. values never starts out null because it defaults to the shared empty array.
     */
    public static final class Series {
        public CountryState nation;
        public com.badlogic.gdx.graphics.Color color = com.badlogic.gdx.graphics.Color.GRAY;
        public float[] values = EMPTY_VALUES;
        public int lastDay;
    }

    /**
     * Shared zero-length result for missing or empty histories, so callers can test the length
     * instead of checking for null.
     */
    public static final float[] EMPTY_VALUES = new float[0];

    /**
     * drawContent's data sync fills these and drawStats reads them in the same frame. mainSeries
     * is reused and overwritten; peerSeries is cleared and rebuilt on each sync.
     */
    public final Series mainSeries = new Series();
    public final java.util.ArrayList<Series> peerSeries = new java.util.ArrayList<>();

    /**
     * Selection signature from the last sync; null forces a sync on the first draw with a selected
     * country.
     */
    public String lastStateKey = null;
    /**
     * Seconds since the last sync, advanced only while visible. The large start value also
     * guarantees an immediate first sync.
     */
    public float sinceUpdate = 999f;

    /**
     * Advances the open/close animation by delta and, when a parent exists, recomputes the width
     * and every child's rectangle. setVisible calls it with delta 0 to place the children without
     * animating.
     */
    public final void updateLayout(float delta) {
        if (expanded) {
            if (expandProgress < 1f) {
                // At 60 fps, delta ≈ 0.0167 adds about 0.1 per frame, so the panel is fully open
                // after roughly 10 frames; the clamp stops the last step from overshooting.
                expandProgress += delta * 6.0f;
                if (expandProgress > 1f) expandProgress = 1f;
            }
        } else {
            if (expandProgress > 0f) {
                expandProgress -= delta * 6.0f;
                if (expandProgress <= 0f) {
                    expandProgress = 0f;
                    // Calls the superclass directly because the overridden setVisible(false) only
                    // clears expanded. This is where the panel actually becomes invisible once a
                    // close finishes.
                    super.setVisible(false);
                }
            }
        }

        if (parent != null) {
            // The slot reserved left of the parent widens from 16 to 52 scaled units when the
            // parent shows the same country that the game has selected.
            boolean flagOnStats = (parent.selectedNation != null && GameState.current().selectedCountry != null &&
                                   parent.selectedNation.name.equals(GameState.current().selectedCountry.getName()));
            int flagSlot = flagOnStats ? UiDraw.scale(52) : UiDraw.scale(16);
            int screenW = UiDraw.screenWidth;
            int gap = UiDraw.scale(16);
            int maxAllowed = parent.x - flagSlot - gap;
            int desired = MathUtil.clampToBounds(60, screenW, UiDraw.scale(800));
            // The scale(320) floor wins over maxAllowed. With the parent at x = 300, scale 1 and a
            // 52 slot, maxAllowed is 232, yet panelWidth is still 320.
            panelWidth = Math.max(UiDraw.scale(320), Math.min(desired, maxAllowed));
            // Only the revealed part becomes the actor's width. The right edge stays at parent.x -
            // flagSlot while the left edge moves outward as expandProgress grows, so the panel
            // slides out leftward from the parent.
            int totalW = (int)(panelWidth * expandProgress);
            int prPanelX = parent.x - totalW - flagSlot;
            int prPanelY = parent.y;
            int prPanelH = parent.getHeight();

            setPosition(prPanelX, prPanelY);
            this.height = prPanelH;
            this.width = totalW;

            // Children are laid out against the full panelWidth from the current left edge. During
            // animation the right part lies beyond this.width and is hidden by the scissor in
            // drawContent.
            int pw = panelWidth;
            int px = this.x, py = this.y;
            int pad = UiDraw.scale(16);
            int tabH = UiDraw.scale(40);
            int rowY = py + pad;
            // Tabs sit 30 scaled units below the title row, which starts pad below the top edge; y
            // grows downward here.
            int tabY = UiDraw.scale(30) + rowY;
            int tabX = px + pad;

            // Six equal columns inside the padding. Integer division leaves any remainder unused
            // at the right: pw 640 and pad 16 give 608 / 6 = 101, with 2 pixels spare.
            int catW = (pw - pad * 2) / 6;
            happinessTab.x = tabX;
            happinessTab.y = tabY;
            happinessTab.width = catW;
            happinessTab.height = tabH;
            populationTab.x = tabX + catW;
            populationTab.y = tabY;
            populationTab.width = catW;
            populationTab.height = tabH;
            growthTab.x = tabX + catW * 2;
            growthTab.y = tabY;
            growthTab.width = catW;
            growthTab.height = tabH;
            budgetTab.x = tabX + catW * 3;
            budgetTab.y = tabY;
            budgetTab.width = catW;
            budgetTab.height = tabH;
            armyTab.x = tabX + catW * 4;
            armyTab.y = tabY;
            armyTab.width = catW;
            armyTab.height = tabH;
            livingStandardTab.x = tabX + catW * 5;
            livingStandardTab.y = tabY;
            livingStandardTab.width = catW;
            livingStandardTab.height = tabH;

            // drawStats later uses the time tabs' y as the lower limit for the chart area.
            int timeY = MathUtil.stackBelow(py, prPanelH, pad, tabH);

            timeTab30Days.x = tabX;
            timeTab30Days.y = timeY;
            // Three equal columns across the same inner width as the category row.
            int timeW = (pw - pad * 2) / 3;
            timeTab30Days.width = timeW;
            timeTab30Days.height = tabH;
            timeTab1Year.x = tabX + timeW;
            timeTab1Year.y = timeY;
            timeTab1Year.width = timeW;
            timeTab1Year.height = tabH;
            timeTabAllTime.x = tabX + timeW * 2;
            timeTabAllTime.y = timeY;
            timeTabAllTime.width = timeW;
            timeTabAllTime.height = tabH;

            // Measured at 0.9 scale, the same scale drawContent uses to draw this label, so the
            // button's width matches the text it covers. The scale is reset because labelFont is
            // shared.
            String compLabel = LanguageManager.hasKey("stats_compare_peers") ? LanguageManager.translate("stats_compare_peers") : "Compare Peers";
            UiDraw.labelFont.getData().setScale(0.9f, 0.9f);
            GlyphLayout layout = UiDraw.glyphLayout;
            layout.setText(UiDraw.labelFont, compLabel);
            int compLabelW = (int) layout.width;
            UiDraw.labelFont.getData().setScale(1.0f, 1.0f);

            int iconSize = UiDraw.scale(28);
            int boxSize = UiDraw.scale(22);
            // compareButton spans the label, a gap and the checkbox; drawContent places the box at
            // its right end.
            int totalCompW = MathUtil.spanWithGap(8, compLabelW, boxSize);
            int rowX = MathUtil.stackBelow(px, pw, pad, iconSize);
            int compX = MathUtil.positionWithin(16, rowX, totalCompW);
            // The checkbox row is vertically centred against the 28-unit icon height on the title
            // row.
            int compY = Align.centerIn(iconSize, boxSize, 2, rowY);

            peerIconButton.x = rowX;
            peerIconButton.y = rowY;
            peerIconButton.width = iconSize;
            peerIconButton.height = iconSize;

            compareButton.x = compX;
            compareButton.y = compY;
            compareButton.width = totalCompW;
            compareButton.height = boxSize;
        }
    }

    /**
     * Showing sets expanded, makes the actor visible and lays it out at once with delta 0, so the
     * children have positions on the first frame. Hiding only clears expanded; the actor stays
     * visible until updateLayout finishes the collapse.
     */
    @Override
    public final void setVisible(boolean show) {
        shown = show;
        if (show) {
            expanded = true;
            super.setVisible(true);
            updateLayout(0f);
        } else {
            expanded = false;
        }
    }

    /**
     * Superclass animation and the refresh timer run only while visible. updateLayout runs in both
     * cases, so child positions follow the parent even while the panel is hidden.
     */
    @Override
    public final void updateAnimation(float delta) {
        if (visible) {
            super.updateAnimation(delta);
            sinceUpdate += delta;
        }
        updateLayout(delta);
    }

    /**
     * While expanded, the first call starts the collapse and returns true. Later calls return
     * false until the panel is shown again, so each call closes the panel at most once.
     */
    @Override
    public final boolean isBlocking() {
        if (!expanded) {
            return false;
        }
        expanded = false;
        shown = false;
        return true;
    }

    /**
     * Draws nothing until the panel is visible and has started opening. Everything between the two
     * flushes is clipped to the revealed rectangle; an early return inside drawStats still comes
     * back here, where the scissor is turned off.
     */
    @Override
    public final void drawContent(SpriteBatch batch) {
        if (!visible || expandProgress <= 0) return;

        int px = this.x;
        int py = this.y;
        int pw = this.width;
        int ph = this.height;

        // Scissor Rect Calculation for clipping
        batch.flush();
        int screenW = UiDraw.screenWidth;
        int screenH = UiDraw.screenHeight;
        // Ratios between the drawable size and HUD units convert the HUD rectangle into
        // framebuffer pixels.
        float scaleX = (float) Gdx.graphics.getWidth() / screenW;
        float scaleY = (float) Gdx.graphics.getHeight() / screenH;

        int scissorX = (int)(px * scaleX);
        // glScissor measures y from the bottom while HUD y grows downward, so the bottom edge py +
        // ph is flipped: screenH 720, py 100 and ph 500 give 120 at scale 1.
        int scissorY = (int)((screenH - py - ph) * scaleY);
        int scissorW = (int)(pw * scaleX);
        int scissorH = (int)(ph * scaleY);

        Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
        Gdx.gl.glScissor(scissorX, scissorY, scissorW, scissorH);

        // The background uses the full panelWidth; the scissor trims it to the revealed width
        // during animation.
        UiDraw.drawPanelBackground(batch, px, py, panelWidth, ph);

        int pad = UiDraw.scale(16);
        int titleY = py + pad;
        String title = LanguageManager.hasKey("stats_title") ? LanguageManager.translate("stats_title") : "COUNTRY STATISTICS";
        UiDraw.drawTitle(px + pad, titleY, TEXT_COLOR, batch, title);

        // Comparison toggle
        TextButton cb = compareButton;
        int sz = UiDraw.scale(22);
        String cLab = LanguageManager.hasKey("stats_compare_peers") ? LanguageManager.translate("stats_compare_peers") : "Compare Peers";
        // Same 0.9 scale as in updateLayout, so the label fills the width reserved for it. The
        // measured height centres the text on the checkbox.
        UiDraw.labelFont.getData().setScale(0.9f, 0.9f);
        UiDraw.glyphLayout.setText(UiDraw.labelFont, cLab);
        int lH = (int) UiDraw.glyphLayout.height;
        UiDraw.drawTextAt(cb.x, cb.y + sz / 2 - lH / 2, TEXT_COLOR, batch, cLab);
        UiDraw.labelFont.getData().setScale(1.0f, 1.0f);

        // The checkbox sits at the right end of compareButton. The checkmark is inset 3 scaled
        // units on each side, and the batch tint is set back to white after it.
        int boxX = cb.x + cb.width - sz;
        UiDraw.drawBorderedBox(batch, boxX, cb.y, sz, sz, Color.CLEAR, UiDraw.gridColor, UiDraw.scale(1));
        if (compareEnabled) {
                batch.setColor(TEXT_COLOR);
                LazyTexture ck = ImageManager.getImage(ImageAssets.checkIcon);
                ck.draw(batch, boxX + UiDraw.scale(3), cb.y + UiDraw.scale(3), sz - UiDraw.scale(6), sz - UiDraw.scale(6));
                batch.setColor(Color.WHITE);
        }

        // Each tab is painted from its button's rectangle. The highlight compares tabIndex with a
        // hard-coded index, so these must match the indices given in createTab.
        drawTab(happinessTab.x, happinessTab.y, happinessTab.width, happinessTab.height,
                ImageAssets.diploHeartIcon, batch, "stats_tab_happiness", "Happiness", tabIndex == 0);
        drawTab(populationTab.x, populationTab.y, populationTab.width, populationTab.height,
                ImageAssets.manpowerStatIcon, batch, "stats_tab_population", "Population", tabIndex == 1);
        drawTab(growthTab.x, growthTab.y, growthTab.width, growthTab.height,
                ImageAssets.trendingUpIcon, batch, "stats_tab_growth", "Growth", tabIndex == 2);
        drawTab(budgetTab.x, budgetTab.y, budgetTab.width, budgetTab.height,
                ImageAssets.paidIcon, batch, "stats_tab_budget", "Budget", tabIndex == 3);
        drawTab(armyTab.x, armyTab.y, armyTab.width, armyTab.height,
                ImageAssets.warIcon, batch, "stats_tab_army", "Army", tabIndex == 4);
        drawTab(livingStandardTab.x, livingStandardTab.y, livingStandardTab.width, livingStandardTab.height,
                ImageAssets.workerIcon, batch, "evt_var_living_standard", "Living Standard", tabIndex == 5);

        // Time tabs pass -1 as the icon id, which drawTab treats as no icon, so their labels are
        // never dropped for lack of room.
        drawTab(timeTab30Days.x, timeTab30Days.y, timeTab30Days.width, timeTab30Days.height,
                -1, batch, "stats_time_0", "30 Days", rangeIndex == 0);
        drawTab(timeTab1Year.x, timeTab1Year.y, timeTab1Year.width, timeTab1Year.height,
                -1, batch, "stats_time_1", "1 Year", rangeIndex == 1);
        drawTab(timeTabAllTime.x, timeTabAllTime.y, timeTabAllTime.width, timeTabAllTime.height,
                -1, batch, "stats_time_2", "All Time", rangeIndex == 2);

        // Data sync
        CountryState cs = GameState.current().selectedCountry;
        if (cs != null) {
            // Signature of everything the cached series depend on, e.g. "Name|2|1|true". Any
            // change, or one second passing, triggers a rebuild, so histories that grow each game
            // day show up within a second.
            String stateKey = cs.getName() + "|" + tabIndex + "|" + rangeIndex + "|" + compareEnabled;
            boolean needsUpdate = !stateKey.equals(lastStateKey) || sinceUpdate >= 1.0f;
            if (needsUpdate) {
                lastStateKey = stateKey;
                sinceUpdate = 0f;
                // Update main series
                mainSeries.nation = cs;
                mainSeries.color = findNationColor(cs);
                // The copy from getHistory is what trimToWindow receives, so returning its input
                // unchanged still gives this series its own array.
                mainSeries.values = trimToWindow(getHistory(tabIndex, cs));
                mainSeries.lastDay = cs.lastTrackedGameDay;

                // Update peer series
                peerSeries.clear();
                if (compareEnabled) {
                    java.util.ArrayList<CountryState> peers = new java.util.ArrayList<>();
                    // Peers for living standard are the nearest entries around the selected
                    // country's position in the ranking list, taken above then below. At index 5
                    // in a list of 20 it takes 4, 6, 3, 7; at index 0 only later entries exist,
                    // giving 1, 2, 3, 4. maxPeers excludes the selected country itself.
                    if (tabIndex == 5) {
                        // Living Standard: nearest neighbours in the world ranking, alternating above and below.
                        Ranking r = GameState.current().rankings();
                        java.util.List<CountryState> rankingList = r.ranking;
                        int myIdx = rankingList.indexOf(cs);
                        // A country missing from the ranking list gets no peers.
                        if (myIdx >= 0) {
                            int found = 0;
                            int offset = 1;
                            int maxPeers = Math.min(4, rankingList.size() - 1);
                            while (found < maxPeers) {
                                boolean added = false;
                                if (myIdx - offset >= 0) { peers.add(rankingList.get(myIdx - offset)); found++; added = true; }
                                if (found >= maxPeers) break;
                                if (myIdx + offset < rankingList.size()) { peers.add(rankingList.get(myIdx + offset)); found++; added = true; }
                                // Ends once neither side yields an entry, so short lists cannot
                                // keep the loop running.
                                if (!added) break;
                                offset++;
                            }
                        }
                    } else {
                        // Military strength: nearest neighbours by total strength, alternating above and below.
                        java.util.ArrayList<CountryState> others = new java.util.ArrayList<>();
                        for (CountryState s : GameState.current().countries.values()) {
                            if (s != null && s.territorySize > 0 && s.getTag() != null && !s.getTag().isEmpty() && !s.getName().equals(cs.getName())) {
                                others.add(s);
                            }
                        }
                        others.sort(new SortComparator2(7));

                        // mIdx is the first position whose strength is at most the selected
                        // country's, or others.size() if every candidate is stronger. With one
                        // stronger candidate, i = 0 fails the test and then hits the last-index
                        // case, giving 1.
                        int mStr = cs.calculateTotalStrength();
                        int mIdx = 0;
                        for (int i = 0; i < others.size(); i++) {
                            if (mStr >= others.get(i).calculateTotalStrength()) {
                                mIdx = i;
                                break;
                            }
                            if (i == others.size() - 1) mIdx = others.size();
                        }

                        if (!others.isEmpty()) {
                            // Example: mIdx 3 in a list of 10 takes upper 2 and lower 3, then 1
                            // and 4. When mIdx equals size, every lowerIdx is out of range and
                            // only upper entries are taken.
                            int found = 0;
                            int offset = 1;
                            int maxPeers = Math.min(4, others.size());
                            while (found < maxPeers) {
                                boolean added = false;
                                // 1. Try to add nation "above" (stronger)
                                int upperIdx = mIdx - offset;
                                if (upperIdx >= 0) {
                                    peers.add(others.get(upperIdx));
                                    found++;
                                    added = true;
                                }

                                if (found >= maxPeers) break;

                                // 2. Try to add nation "below" (weaker)
                                int lowerIdx = mIdx + offset - 1;
                                if (lowerIdx < others.size() && lowerIdx >= 0) {
                                    CountryState p = others.get(lowerIdx);
                                    // The contains check keeps a country from appearing twice.
                                    if (!peers.contains(p)) {
                                        peers.add(p);
                                        found++;
                                        added = true;
                                    }
                                }

                                // Stops once neither side added a country, so the loop cannot run
                                // forever when fewer candidates are reachable than maxPeers.
                                if (!added) break;
                                offset++;
                            }
                        }
                    }

                    // Build a series for each chosen peer
                    for (CountryState peer : peers) {
                        Series s = new Series();
                        s.nation = peer; s.color = findNationColor(peer); s.values = trimToWindow(getHistory(tabIndex, peer)); s.lastDay = peer.lastTrackedGameDay;
                        peerSeries.add(s);
                    }
                }
            }

            // Position calculations
            int statsY = happinessTab.y + happinessTab.height + pad;
            int statsH = UiDraw.scale(80);
            int chartY = statsY + statsH;
            int chartHeight = MathUtil.positionWithin(16, timeTab30Days.y, chartY);

            // Legend: one colour swatch and name per series
            int legendH = peerSeries.isEmpty() ? 0 : (UiDraw.labelFont != null ? (int) Math.ceil(UiDraw.labelFont.getLineHeight()) : UiDraw.scale(13)) + UiDraw.scale(10);
            drawStats(batch, px + pad, statsY, panelWidth - pad * 2, statsH, chartY, chartHeight - legendH, cs);

            if (legendH > 0) {
                int lgY = chartY + chartHeight - legendH + UiDraw.scale(4);
                int lgW = panelWidth - pad * 2;
                if (UiDraw.labelFont != null) {
                    int n = peerSeries.size();
                    int entries = 1 + n;
                    int spacing = UiDraw.scale(10);
                    // Entry width is shared by the main series plus n peers, with spacing between
                    // slots; each slot's x comes from slotPosition.
                    int eW = LayoutMath.solveLinearDivide(spacing, n, lgW, entries);
                    int swatch = UiDraw.scale(10);
                    int rowH = (int) Math.ceil(UiDraw.labelFont.getLineHeight());
                    UiDraw.labelFont.getData().setScale(0.9f, 0.9f);
                    for (int i = 0; i < entries; i++) {
                        // The main series comes first in TEXT_COLOR and peers follow in MID_COLOR.
                        // Each entry gets a bordered swatch in its series colour and a name elided
                        // to the space left after the swatch and gap.
                        Series s = i == 0 ? mainSeries : peerSeries.get(i - 1);
                        // Entries without a country are skipped but keep their slot, because the x
                        // position depends on i.
                        if (s.nation == null) continue;
                        int ex2 = MathUtil.slotPosition(eW, spacing, i, px + pad);
                        batch.setColor(s.color);
                        LazyTexture pixel = ImageManager.getImage(ImageAssets.pixelImage);
                        int dotY = Align.centerIn(rowH, swatch, 2, lgY);
                        pixel.draw(batch, ex2, dotY, swatch, swatch);
                        batch.setColor(Color.WHITE);
                        UiDraw.drawBorder(ex2, dotY, swatch, swatch, UiDraw.scale(1), UiDraw.gridColor, batch);
                        String name = truncateText(eW - swatch - UiDraw.scale(6), s.nation.getLocalizedName());
                        UiDraw.drawTextAt(ex2 + swatch + UiDraw.scale(6), UiDraw.centerY(UiDraw.labelFont, lgY, rowH), i == 0 ? TEXT_COLOR : MID_COLOR, batch, name);
                    }
                    UiDraw.labelFont.getData().setScale(1.0f, 1.0f);
                }
            }
        }

        // Re-draw children (sub-tab buttons, etc.)
        for (BaseActor child : children) {
            if (child != null && child.visible) {
                child.draw(batch, 0, 0);
            }
        }

        // Flushed before disabling so the clipped sprites are sent while the scissor is still
        // active.
        batch.flush();
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
    }

    /**
     * Draws the header text for the current tab at (x, y), then the chart in the box starting at
     * chartY with height chartHeight, using the cached series. Each header branch also sets the
     * chart's scale: happiness and living standard use a constant 0–100 percent range, and every
     * other tab auto-scales over all series. It relies on the data sync having filled mainSeries
     * in the same frame.
     */
    public final void drawStats(SpriteBatch batch, int x, int y, int w, int h, int chartY, int chartHeight, CountryState cs) {
        Color labelColor = TEXT_COLOR;

        float maxVal = 0f;
        boolean fixedRange = false;
        boolean isPercentage = false;

        if (tabIndex == 0) {
            // The value is placed just after the label, found by measuring the label with bodyFont
            // and adding a 4-unit gap; every tab repeats this pattern.
            int hap = cs.getHappinessPercent();
            Color valueColor = getPercentColor(hap);
            String label = LanguageManager.hasKey("stats_citizen_hap") ? LanguageManager.translate("stats_citizen_hap") : "Citizen Happiness: ";
            UiDraw.drawText(x, y, labelColor, batch, label);
            GlyphLayout layout = UiDraw.glyphLayout;
            layout.setText(UiDraw.bodyFont, label);
            String valStr = hap + "%";
            UiDraw.drawText(x + (int)layout.width + UiDraw.scale(4), y, valueColor, batch, valStr);
            maxVal = 100f;
            fixedRange = true;
            isPercentage = true;
        } else if (tabIndex == 1) {
            String label = LanguageManager.hasKey("stats_total_pop") ? LanguageManager.translate("stats_total_pop") : "Total Population: ";
            UiDraw.drawText(x, y, labelColor, batch, label);
            GlyphLayout layout = UiDraw.glyphLayout;
            layout.setText(UiDraw.bodyFont, label);
            String valStr = UiDraw.formatAmount(cs.getTotalPopulation());
            UiDraw.drawText(x + (int)layout.width + UiDraw.scale(4), y, Color.valueOf("3498dbff"), batch, valStr);
        } else if (tabIndex == 2) {
            String label = LanguageManager.hasKey("stats_nat_growth") ? LanguageManager.translate("stats_nat_growth") : "Natural Growth Rate: ";
            UiDraw.drawText(x, y, labelColor, batch, label);
            GlyphLayout layout = UiDraw.glyphLayout;
            layout.setText(UiDraw.bodyFont, label);
            // The sign is added only for positive growth, since negative numbers already carry
            // '-'; zero uses Color.GRAY.
            String valStr = Long.toString(cs.lastNaturalGrowth);
            Color valueColor;
            if (cs.lastNaturalGrowth > 0) {
                valStr = "+" + valStr;
                valueColor = Color.valueOf("55cc77ff");
            } else if (cs.lastNaturalGrowth < 0) {
                valueColor = Color.valueOf("ff5555ff");
            } else {
                valueColor = Color.GRAY;
            }
            UiDraw.drawText(x + (int)layout.width + UiDraw.scale(4), y, valueColor, batch, valStr);
        } else if (tabIndex == 3) {
            String bLab = LanguageManager.hasKey("stats_budget_balance") ? LanguageManager.translate("stats_budget_balance") : "Budget Balance: ";
            UiDraw.drawText(x, y, labelColor, batch, bLab);
            GlyphLayout layout = UiDraw.glyphLayout;
            layout.setText(UiDraw.bodyFont, bLab);
            int labelW = (int)layout.width;

            long netIncome = cs.lastNetGoldIncome;
            // Zero counts as non-negative here and gets the '+' prefix, unlike the growth tab,
            // where zero gets neither the prefix nor a signed colour.
            String nPrefix = netIncome >= 0 ? "+" : "";
            Color nCol = netIncome >= 0 ? Color.valueOf("55cc77ff") : Color.valueOf("ff5555ff");
            String nStr = nPrefix + UiDraw.formatAmount(netIncome) + "/s";

            UiDraw.drawText(x + labelW + UiDraw.scale(4), y, nCol, batch, nStr);

            // Breakdown
            String mgmtLab = LanguageManager.translate("cgsstatisticspanel_txtgov"); // Gov
            String milLab = LanguageManager.translate("cgsstatisticspanel_txtmil");
            String ssLab = LanguageManager.translate("cgsstatisticspanel_txtss");
            String sciLab = LanguageManager.translate("cgsstatisticspanel_txtsci");

            String mgmtVal = UiDraw.formatAmount(cs.lastMgmtCost);
            String milVal = UiDraw.formatAmount(cs.lastArmyCost);
            String ssVal = UiDraw.formatAmount(cs.lastSocialSecurityCost);
            String sciVal = UiDraw.formatAmount(cs.lastScienceCost);

            // Breakdown line with each label joined to its value by '-'. drawFittedText draws it
            // one line lower, shrinking it and then eliding it to the width w.
            StringBuilder detBuilder = new StringBuilder()
                    .append(mgmtLab).append("-").append(mgmtVal).append("  |  ")
                    .append(milLab).append("-").append(milVal).append("  |  ")
                    .append(ssLab).append("-").append(ssVal).append("  |  ")
                    .append(sciLab).append("-").append(sciVal);
            String detailStr = detBuilder.toString();

            // Smoothly scale down if width of panel runs out of bounds
            drawFittedText(x, y + UiDraw.scale(22), w, labelColor, batch, detailStr);
        } else if (tabIndex == 4) {
            String aLab = LanguageManager.hasKey("stats_army_strength") ? LanguageManager.translate("stats_army_strength") : "Army Strength: ";
            UiDraw.drawText(x, y, labelColor, batch, aLab);
            GlyphLayout layout = UiDraw.glyphLayout;
            layout.setText(UiDraw.bodyFont, aLab);
            int labelW = (int)layout.width;

            int sVal = cs.calculateTotalStrength();
            String strStr = UiDraw.formatAmount(sVal);
            UiDraw.drawText(x + labelW + UiDraw.scale(4), y, Color.valueOf("e74c3cff"), batch, strStr);

            // Breakdown
            String infLab = LanguageManager.translate("cgsstatisticspanel_txtinf"); // Inf
            String artLab = LanguageManager.translate("cgsstatisticspanel_txtart");
            String tnkLab = LanguageManager.translate("cgsstatisticspanel_txttnk");
            String airLab = LanguageManager.translate("cgsstatisticspanel_txtair");
            String nukLab = LanguageManager.translate("cgsstatisticspanel_txtnuk");

            String infVal = UiDraw.formatAmount(cs.infantry);
            String artVal = UiDraw.formatAmount(cs.artillery);
            String tnkVal = UiDraw.formatAmount(cs.tanks);
            String airVal = UiDraw.formatAmount(cs.aircraft);
            String nukVal = UiDraw.formatAmount(cs.nuclearWeapons);

            // Labels and values are joined with no separator here, unlike the budget breakdown.
            StringBuilder detBuilder = new StringBuilder()
                    .append(infLab).append(infVal).append("  |  ")
                    .append(artLab).append(artVal).append("  |  ")
                    .append(tnkLab).append(tnkVal).append("  |  ")
                    .append(airLab).append(airVal).append("  |  ")
                    .append(nukLab).append(nukVal);
            String detailStr = detBuilder.toString();

            drawFittedText(x, y + UiDraw.scale(22), w, labelColor, batch, detailStr);
        } else if (tabIndex == 5) {
            Math.round(cs.livingStandard);
            Color valueColor = getStandardColor(cs.livingStandard);
            String label = LanguageManager.hasKey("stats_living_standard")
                ? LanguageManager.translate("stats_living_standard") : "Living Standard: ";
            UiDraw.drawText(x, y, labelColor, batch, label);
            GlyphLayout layout = UiDraw.glyphLayout;
            layout.setText(UiDraw.bodyFont, label);
            // The tier from livingStandardTier is mapped to a language key and translated;
            // getStandardColor colours it from the same tier.
            String tierStr = LanguageManager.translate(LivingStandardLevels.livingStandardKey(LivingStandardLevels.livingStandardTier(cs.livingStandard)));
            UiDraw.drawText(x + (int)layout.width + UiDraw.scale(4), y, valueColor, batch, tierStr);

            if (UiDraw.bodyFont != null && UiDraw.labelFont != null) {
                int lineH = (int) Math.ceil(UiDraw.bodyFont.getLineHeight());
                int gap = UiDraw.scale(4);
                // Condensed when two body lines plus the gap exceed the header height: lineH 20,
                // gap 4 and h 40 give 44 > 40. The rank and trend line then uses labelFont through
                // drawTextAt, and the trend is elided to the remaining width.
                boolean condensed = lineH * 2 + gap > h;
                int infoY = y + lineH + gap;

                Ranking ranks = GameState.current().rankings();
                String rankStr; Color rankCol;
                // The rank is shown only when rankOf is positive and isRanked agrees; otherwise a
                // pending message is drawn in the muted colour.
                if (ranks.rankOf(cs) > 0 && ranks.isRanked(cs)) {
                    rankStr = LanguageManager.format("ls_world_rank", ranks.rankOf(cs), ranks.ranking.size());
                    rankCol = UiDraw.borderColor;
                } else {
                    rankStr = LanguageManager.translate("ls_world_rank_pending");
                    rankCol = UiDraw.mutedColor;
                }

                float trend = cs.getLivingStandardTrend(30);
                String trendStr = null; Color trendCol = UiDraw.mutedColor;
                // A NaN trend leaves trendStr null, so only the rank is drawn.
                if (!Float.isNaN(trend)) {
                    // Rounded before the sign and colour are chosen, so a trend of 0.4 shows as 0
                    // in the muted colour.
                    int ti = Math.round(trend);
                    trendStr = LanguageManager.format("ls_trend_30d", (ti > 0 ? "+" : "") + ti);
                    trendCol = ti > 0 ? UiDraw.colorGood : (ti < 0 ? UiDraw.colorBad : UiDraw.mutedColor);
                }

                if (condensed) {
                    UiDraw.drawTextAt(x, infoY, rankCol, batch, rankStr);
                    layout.setText(UiDraw.labelFont, rankStr + "  ");
                    int tx = x + (int) layout.width;
                    if (trendStr != null) {
                        UiDraw.drawTextAt(tx, infoY, trendCol, batch, truncateText(x + w - tx, trendStr));
                    }
                } else {
                    UiDraw.drawText(x, infoY, rankCol, batch, rankStr);
                    layout.setText(UiDraw.bodyFont, rankStr + "  ");
                    int tx = x + (int) layout.width;
                    if (trendStr != null) {
                        UiDraw.drawText(tx, infoY, trendCol, batch, trendStr);
                    }
                }
            }
            fixedRange = true; isPercentage = true; maxVal = 100f;
        }

        // Read once so the segment colours and the tooltip use the tab the header was drawn for.
        int tab = this.tabIndex;

        // Draw Chart Background
        UiDraw.drawBorderedBox(batch, x, chartY, w, chartHeight, Color.CLEAR, UiDraw.gridColor, UiDraw.scale(1));

        CountryState mainNation = mainSeries.nation;
        float[] values = mainSeries.values;
        int count = values.length;

        // Chart Dimensions
        int margin = UiDraw.scale(60);
        int rightPad = UiDraw.scale(12);
        int topPad = UiDraw.scale(12);
        int bottomPad = UiDraw.scale(22); // Reserved for X labels
        int chartX = x + margin;
        int chartYOffset = chartY + topPad;
        int cWidth = w - margin - rightPad;
        int cHeight = chartHeight - topPad - bottomPad;

        // Grid lines (4 intervals each way)
        for (int g = 0; g <= 4; g++) {
            UiDraw.fillRect(batch, chartX, cHeight * g / 4 + chartYOffset, cWidth, UiDraw.scale(1), new Color(0, 0, 0, 0.1f));
        }
        for (int g = 0; g <= 4; g++) {
            UiDraw.fillRect(batch, cWidth * g / 4 + chartX, chartYOffset, UiDraw.scale(1), cHeight, new Color(0, 0, 0, 0.1f));
        }
        // Axes
        int axisW = UiDraw.scale(1);
        Color axisColor = UiDraw.gridColor;
        UiDraw.fillRect(batch, chartX, chartYOffset, axisW, cHeight, axisColor);
        int bottomY = chartYOffset + cHeight;
        UiDraw.fillRect(batch, chartX, bottomY, cWidth, UiDraw.scale(1), axisColor);

        // Fewer than two samples cannot form a line. The placeholder is centred in the plot and
        // the method returns before scaling, labels and tooltip; the header is already drawn.
        if (count < 2) {
            String waitLabel = LanguageManager.hasKey("stats_collecting") ? LanguageManager.translate("stats_collecting") : "COLLECTING DATA...";
            GlyphLayout l = UiDraw.glyphLayout;
            l.setText(UiDraw.bodyFont, waitLabel);
            UiDraw.drawText(cWidth / 2 + chartX - (int) l.width / 2, cHeight / 2 + chartYOffset, Color.GRAY, batch, waitLabel);
            return;
        }

        float minVal;
        if (!fixedRange) {
            // Auto-scale to the data of all series with 10% headroom
            float lo = Float.MAX_VALUE;
            float hi = -Float.MAX_VALUE;
            for (float v : values) {
                if (v < lo) lo = v;
                if (v > hi) hi = v;
            }
            for (Series s : peerSeries) {
                for (float v : s.values) {
                    if (v < lo) lo = v;
                    if (v > hi) hi = v;
                }
            }
            float spread = hi - lo;
            if (spread == 0f) {
                maxVal = hi + 1f;
                minVal = lo - 1f;
            } else {
                float headroom = spread * 0.1f;
                minVal = lo - headroom;
                maxVal = hi + headroom;
            }
        } else {
            // A constant range runs from 0 to the maxVal set by the header branch, which is 100
            // for both such tabs.
            minVal = 0f;
        }
        float range = maxVal - minVal;
        // Keeps the value-to-pixel mapping below from dividing by zero.
        if (range <= 0f) range = 1f;

        // Zero line
        if (minVal < 0f && maxVal > 0f) {
            UiDraw.fillRect(batch, chartX, (int) (bottomY - (0f - minVal) / range * cHeight), cWidth, UiDraw.scale(2), Color.valueOf("555555ff"));
        }

        // Y-axis labels: top, middle, bottom
        float midAxisVal = 0.5f * range + minVal;
        float[] axisValues = {maxVal, midAxisVal, minVal};
        int[] axisY = new int[3];
        axisY[0] = chartYOffset;
        axisY[1] = cHeight / 2 + chartYOffset;
        axisY[2] = bottomY;
        for (int g = 0; g < 3; g++) {
            // Non-percentage labels are cast to long before formatAmount, which drops the
            // fraction. The font scale is set and reset for each label because labelFont is
            // shared.
            String yStr = isPercentage ? Math.round(axisValues[g]) + "%" : "" + UiDraw.formatAmount((long) axisValues[g]);
            UiDraw.labelFont.getData().setScale(0.85f, 0.85f);
            GlyphLayout l = UiDraw.glyphLayout;
            l.setText(UiDraw.labelFont, yStr);
            UiDraw.drawTextAt(chartX - (int)l.width - UiDraw.scale(6), axisY[g] - (int)l.height / 2, labelColor, batch, yStr);
            UiDraw.labelFont.getData().setScale(1.00f, 1.00f);
        }

        // X-axis labels
        String daysS = "Today";
        if (UiDraw.labelFont != null) {
            String todayLabel = LanguageManager.hasKey("stats_today") ? LanguageManager.translate("stats_today") : "Today";
            // The left label spans the main series' full trimmed length: 30 samples give "29 days
            // ago".
            String daysAgoLabel = (count - 1) + " " + (LanguageManager.hasKey("stats_days_ago") ? LanguageManager.translate("stats_days_ago") : "days ago");
            int xLabelY = bottomY + UiDraw.scale(5);
            UiDraw.labelFont.getData().setScale(0.8f, 0.8f);
            UiDraw.drawTextAt(chartX, xLabelY, UiDraw.mutedColor, batch, daysAgoLabel);
            GlyphLayout l = UiDraw.glyphLayout;
            l.setText(UiDraw.labelFont, todayLabel);
            UiDraw.drawTextAt(chartX + cWidth - (int)l.width, xLabelY, UiDraw.mutedColor, batch, todayLabel);
            UiDraw.labelFont.getData().setScale(1.00f, 1.00f);
        }

        // 1. DRAW PEERS (Background under main)
        for (Series s : peerSeries) {
            float[] vals = s.values;
            int pcount = vals.length;
            if (pcount < 2) continue;

            // At most 60 points per line. With pcount 365 and slen 60, point i reads index floor(i
            // × 364 / 59): i = 1 reads 6 and i = 59 reads 364, so both ends are always included.
            int slen = Math.min(pcount, 60);
            float stepX_peer = (float)cWidth / Math.max(1, slen - 1);

            FloatPair[] trailPoints = new FloatPair[slen];
            for (int i = 0; i < slen; i++) {
                float stepIdx = (i / (float)Math.max(1, slen - 1)) * (pcount - 1);
                float v = vals[(int)stepIdx];
                // Values outside the axis range are clamped to the chart edges. Pixel y is bottomY
                // minus the value's fraction of the range times cHeight: range 0–100, cHeight 200
                // and value 25 give 50 above bottomY.
                float clampedVal = Math.max(minVal, Math.min(maxVal, v));
                float py = bottomY - (clampedVal - minVal) / range * cHeight;
                trailPoints[i] = new FloatPair(chartX + (i * stepX_peer), py);
            }

            // Peers use dimmed secondary data color so main is clearly on top
            Color peerColor = new Color(s.color.r, s.color.g, s.color.b, 0.55f);
            int lineThickness = UiDraw.scale(2);

            // With four or more points the line is smoothed. One control point is extrapolated
            // before the first point and one after the last by mirroring the neighbouring step,
            // and the spline is then sampled at up to 120 even steps of t, fewer if the plot is
            // narrower in pixels. Shorter series get straight segments.
            if (slen >= 4) {
                FloatPair[] controlPoints = new FloatPair[slen + 2];
                controlPoints[0] = new FloatPair(trailPoints[0].x - (trailPoints[1].x - trailPoints[0].x), trailPoints[0].y - (trailPoints[1].y - trailPoints[0].y));
                for (int i = 0; i < slen; i++) controlPoints[i + 1] = trailPoints[i];
                controlPoints[slen + 1] = new FloatPair(trailPoints[slen - 1].x + (trailPoints[slen - 1].x - trailPoints[slen - 2].x), trailPoints[slen - 1].y + (trailPoints[slen - 1].y - trailPoints[slen - 2].y));

                Spline trailSpline = new Spline<>(controlPoints);
                int trailSegments = Math.min(cWidth, 120);
                FloatPair prevSegment = new FloatPair();
                FloatPair nextSegment = new FloatPair();
                trailSpline.valueAt(prevSegment, 0f);
                for (int i = 1; i <= trailSegments; i++) {
                    float t = (float) i / trailSegments;
                    trailSpline.valueAt(nextSegment, t);
                    UiDraw.drawLine(prevSegment.x, prevSegment.y, nextSegment.x, nextSegment.y, lineThickness, peerColor, batch);
                    prevSegment.x = nextSegment.x;
                    prevSegment.y = nextSegment.y;
                }
            } else {
                for (int i = 1; i < slen; i++) {
                    UiDraw.drawLine(trailPoints[i-1].x, trailPoints[i-1].y, trailPoints[i].x, trailPoints[i].y, lineThickness, peerColor, batch);
                }
            }
        }

        // 2. DRAW MAIN (On top)
        int len = Math.min(count, 60);
        float plotW = cWidth;
        float stepX = plotW / Math.max(1, len - 1);

        FloatPair[] points = new FloatPair[len];
        for (int i = 0; i < len; i++) {
            float stepIdx = (i / (float)Math.max(1, len - 1)) * (count - 1);
            float v = values[(int)stepIdx];
            float clampedVal = Math.max(minVal, Math.min(maxVal, v));
            float py = bottomY - (clampedVal - minVal) / range * cHeight;
            points[i] = new FloatPair(chartX + (i * stepX), py);
        }
        int lineThickness = UiDraw.scale(3);
        if (len >= 4) {
            FloatPair[] controlPoints = new FloatPair[len + 2];
            controlPoints[0] = new FloatPair(points[0].x - (points[1].x - points[0].x), points[0].y - (points[1].y - points[0].y));
            for (int i = 0; i < len; i++) controlPoints[i + 1] = points[i];
            controlPoints[len + 1] = new FloatPair(points[len - 1].x + (points[len - 1].x - points[len - 2].x), points[len - 1].y + (points[len - 1].y - points[len - 2].y));

            Spline spline = new Spline<>(controlPoints);
            int mainSegments = Math.min(cWidth, 120);
            FloatPair prevSegment = new FloatPair();
            FloatPair nextSegment = new FloatPair();
            spline.valueAt(prevSegment, 0f);
            for (int i = 1; i <= mainSegments; i++) {
                float t = (float) i / mainSegments;
                spline.valueAt(nextSegment, t);
                float midY = (prevSegment.y + nextSegment.y) / 2f;
                // Each segment's colour comes from the value at its vertical midpoint, found by
                // inverting the value-to-pixel mapping, so a happiness line changes colour where
                // it crosses 50 and 85.
                Color lineColor = getValueColor((bottomY - midY) * range / cHeight + minVal, tab);
                UiDraw.drawLine(prevSegment.x, prevSegment.y, nextSegment.x, nextSegment.y, lineThickness, lineColor, batch);
                prevSegment.x = nextSegment.x;
                prevSegment.y = nextSegment.y;
            }
        } else {
            for (int i = 1; i < len; i++) {
                float midY = (points[i - 1].y + points[i].y) / 2f;
                Color lineColor = getValueColor((bottomY - midY) * range / cHeight + minVal, tab);
                UiDraw.drawLine(points[i - 1].x, points[i - 1].y, points[i].x, points[i].y, lineThickness, lineColor, batch);
            }
        }

        // Tooltip
        float scaleXHUD = (float) Gdx.graphics.getWidth() / UiDraw.screenWidth;
        float scaleYHUD = (float) Gdx.graphics.getHeight() / UiDraw.screenHeight;
        int mx = (int)(Gdx.input.getX() / scaleXHUD), my = (int)(Gdx.input.getY() / scaleYHUD);
        int chartRight = chartX + cWidth;
        if (mx >= chartX && mx <= chartRight && my >= chartYOffset && my <= bottomY) {
            int lastIdx = count - 1;
            // The hover index uses the full main series, not the 60 or fewer plotted points. With
            // cWidth 400 and count 31, sX ≈ 13.33; a pointer 100 units in gives 7.5, which rounds
            // to 8, so dOff is 22 days ago.
            float sX = plotW / Math.max(1, lastIdx);
            int dIdx = Math.max(0, Math.min(lastIdx, Math.round((mx - chartX) / sX)));
            float px = dIdx * sX + chartX;
            float pv = values[dIdx];
            float pClamped = Math.max(minVal, Math.min(maxVal, pv));
            float py = bottomY - (pClamped - minVal) / range * cHeight;
            Color hc;
            // The marker colour follows the same per-tab rules as getValueColor, applied to the
            // raw hovered value.
            if (tab == 0) {
                hc = getPercentColor(pv);
            } else if (tab == 5) {
                hc = getStandardColor(pv);
            } else if (tab == 2 || tab == 3) {
                hc = pv > 0 ? Color.valueOf("55cc77ff") : (pv < 0 ? Color.valueOf("ff5555ff") : Color.GRAY);
            } else if (tab == 4) {
                hc = Color.valueOf("e74c3cff");
            } else {
                hc = Color.valueOf("3498dbff");
            }
            int lineX = (int) px;
            UiDraw.fillRect(batch, lineX, chartYOffset, UiDraw.scale(1), cHeight, new Color(0.12f, 0.11f, 0.08f, 0.25f));
            int sz = UiDraw.scale(8);
            int half = sz / 2;
            UiDraw.drawBorderedBox(batch, lineX - half, (int)py - half, sz, sz, hc, UiDraw.gridColor, UiDraw.scale(1));

            // Formatted the same way as the Y-axis labels.
            String pubS = isPercentage ? Math.round(pv) + "%" : UiDraw.formatAmount((long)pv) + "";
            int dOff = lastIdx - dIdx;
            if (dOff == 0) {
                if (LanguageManager.hasKey("stats_today")) {
                    daysS = LanguageManager.translate("stats_today");
                }
            } else {
                daysS = dOff + " " + (LanguageManager.hasKey("stats_days_ago") ? LanguageManager.translate("stats_days_ago") : "days ago");
            }

            java.util.ArrayList<String> lines = new java.util.ArrayList<>();
            java.util.ArrayList<Color> colors = new java.util.ArrayList<>();

            lines.add(mainNation.getLocalizedName() + ": " + pubS);
            colors.add(hc);

            for (Series s : peerSeries) {
                // Determine matching index for peer series
                int peerDay = mainSeries.lastDay - dOff;
                int pLen = s.values.length;
                int pOffDay = s.lastDay - peerDay;
                int pIdx = pLen - 1 - pOffDay;

                if (pIdx >= 0 && pIdx < pLen) {
                    float pv_p = s.values[pIdx];
                    String pS = isPercentage ? Math.round(pv_p) + "%" : UiDraw.formatAmount((long)pv_p) + "";
                    lines.add(s.nation.getLocalizedName() + ": " + pS);
                    colors.add(s.color);
                }
            }

            // The box width is the widest of the heading and the lines at 0.9 scale. lineH comes
            // from the last line measured.
            UiDraw.labelFont.getData().setScale(0.9f, 0.9f);
            GlyphLayout l = UiDraw.glyphLayout;
            l.setText(UiDraw.labelFont, daysS);
            int tW = (int)l.width;
            for (String st : lines) {
                l.setText(UiDraw.labelFont, st);
                if ((int)l.width > tW) tW = (int)l.width;
            }
            int lineH = (int) UiDraw.glyphLayout.height;
            int textH = (lines.size() + 1) * lineH;
            int gapY = UiDraw.scale(6);
            // The height holds the heading and every line, plus gaps numbering lines + 2: two
            // lines, lineH 12 and gap 6 give 36 + 24 = 60.
            int tH = (lines.size() + 2) * gapY + textH;

            int tX = UiDraw.scale(10) + lineX;
            // The box flips to the left of the cursor line when it would cross the chart's right
            // edge.
            if (tX + tW > chartRight) tX = lineX - tW - UiDraw.scale(10);
            // The box grows upward from 10 units above the pointer.
            int tipY = my - UiDraw.scale(10);
            UiDraw.drawBorderedBox(batch, tX - UiDraw.scale(6), tipY - tH - UiDraw.scale(4), UiDraw.scale(12) + tW, UiDraw.scale(8) + tH, UiDraw.tooltipFill, UiDraw.gridColor, UiDraw.scale(1));

            UiDraw.drawTextAt(tX, tipY - UiDraw.scale(14), UiDraw.tooltipText, batch, daysS);
            int currentY = MathUtil.positionWithin(14, tipY, lineH) - UiDraw.scale(6);

            for (int i = 0; i < lines.size(); i++) {
                String st = lines.get(i);
                UiDraw.drawTextAt(tX, currentY, colors.get(i), batch, st);
                currentY = LayoutMath.remainingSpace(6, lineH, currentY);
            }
            UiDraw.labelFont.getData().setScale(1.00f, 1.00f);
        }
    }

    /**
     * Elides with the label font at its current scale through TextEllipsizer. With no font the
     * text is returned unchanged, and null always becomes the empty string.
     */
    public static String truncateText(int maxW, String text) {
        if (text != null) {
            BitmapFont font = UiDraw.labelFont;
            if (font != null) {
                return TextEllipsizer.ellipsize(1, font, text, maxW);
            }
        }
        return text == null ? "" : text;
    }

    /**
     * Colour registered for the nation with the war manager, or grey if none is found.
     *
     * @param cs nation to colour
     * @return its colour
     */
    public static com.badlogic.gdx.graphics.Color findNationColor(CountryState cs) {
        WarManager wm = GameState.current().warManager;
        if (wm != null) {
            for (NationInfo info : wm.playersByColor.values()) {
                if (info.name.equals(cs.getName())) return info.color;
            }
        }
        return com.badlogic.gdx.graphics.Color.GRAY;
    }

    /**
     * Trim a history series to the selected time window.
     *
     * @param src full local history
     * @return only the most recent 30/365/all values
     */
    public final float[] trimToWindow(float[] src) {
        // With 100 samples in the 30-day window, indices 70 to 99 are copied. A history that
        // already fits is returned as the same array, without copying.
        if (src == null || src.length == 0) return EMPTY_VALUES;
        int keep = rangeIndex == 0 ? 30 : (rangeIndex == 1 ? 365 : Integer.MAX_VALUE);
        if (src.length <= keep) return src;
        float[] out = new float[keep];
        System.arraycopy(src, src.length - keep, out, 0, keep);
        return out;
    }

    /**
     * Copies the country's history for the tab into a new float array, using only the first size
     * entries of the backing array. A null country, a null history or an unknown tab gives
     * EMPTY_VALUES.
     */
    public static float[] getHistory(int tab, CountryState cs) {
        if (cs == null) return EMPTY_VALUES;
        switch(tab) {
            case 0: return cs.happinessHistory != null ? toFloatArray(cs.happinessHistory) : EMPTY_VALUES;
            case 1: {
                float[] out = EMPTY_VALUES;
                if (cs.populationHistory != null) {
                    out = new float[cs.populationHistory.size];
                    for (int i = 0; i < cs.populationHistory.size; i++) {
                        out[i] = cs.populationHistory.items[i];
                    }
                }
                return out;
            }
            case 2: {
                float[] out = EMPTY_VALUES;
                if (cs.growthHistory != null) {
                    int size = cs.growthHistory.size;
                    out = new float[size];
                    System.arraycopy(cs.growthHistory.items, 0, out, 0, size);
                }
                return out;
            }
            case 3: {
                float[] out = EMPTY_VALUES;
                if (cs.budgetHistory != null) {
                    out = new float[cs.budgetHistory.size];
                    for (int i = 0; i < cs.budgetHistory.size; i++) {
                        out[i] = cs.budgetHistory.items[i];
                    }
                }
                return out;
            }
            case 4: return cs.armyStrengthHistory != null ? toFloatArray(cs.armyStrengthHistory) : EMPTY_VALUES;
            case 5: return cs.livingStandardHistory != null ? toFloatArray(cs.livingStandardHistory) : EMPTY_VALUES;
            default: return EMPTY_VALUES;
        }
    }

    /**
     * Copies the first size entries of the list's backing array. The list must not be null, which
     * getHistory checks before every call.
     */
    public static float[] toFloatArray(IntArray list) {
        float[] out = new float[list.size];
        for (int i = 0; i < list.size; i++) {
            out[i] = list.items[i];
        }
        return out;
    }

    /** Fit the label to the panel width, shrinking the font before eliding. */
    public static void drawFittedText(int x, int y, int w, Color color, SpriteBatch batch, String text) {
        if (UiDraw.labelFont == null) return;
        UiDraw.labelFont.getData().setScale(0.85f, 0.85f);
        GlyphLayout l = UiDraw.glyphLayout;
        l.setText(UiDraw.labelFont, text);
        if (l.width > w) {
            float s = Math.max(0.60f, 0.85f * (w / l.width));
            UiDraw.labelFont.getData().setScale(s, s);
        }
        UiDraw.drawTextAt(x, y, color, batch, truncateText(w, text));
        UiDraw.labelFont.getData().setScale(1.00f, 1.00f);
    }

    /**
     * Paints one tab: a bordered box, highlighted when active, then an optional tinted icon and
     * the label, centred together in both directions. An iconId below 0 means no icon. Font scales
     * are set back before returning.
     */
    public static void drawTab(int x, int y, int w, int h, int iconId, SpriteBatch batch, String key, String fallback, boolean active) {
        String text = LanguageManager.hasKey(key) ? LanguageManager.translate(key) : fallback;
        Color bg = active ? UiDraw.highlightFill : UiDraw.panelFill;
        UiDraw.drawBorderedBox(batch, x, y, w, h, bg, UiDraw.gridColor, UiDraw.scale(1));
        Color contentColor = active ? ACCENT_COLOR : MID_COLOR;

        boolean hasIcon = iconId >= 0;
        // The icon is at most 20 scaled units and always 8 less than the tab height.
        int iconSize = Math.min(h - UiDraw.scale(8), UiDraw.scale(20));
        int iconGap = UiDraw.scale(6);
        int padInner = UiDraw.scale(8);
        int availW = w - padInner - (hasIcon ? iconSize + iconGap : 0);

        int fW = 0, fH = 0;
        float maxLblScale = 1.0f;
        if (text != null && UiDraw.bodyFont != null && availW > 0) {
            GlyphLayout availLayout = UiDraw.glyphLayout;
            availLayout.setText(UiDraw.bodyFont, text);
            // Scale needed to fit the label; below 0.7, a tab with an icon drops its text. A label
            // 120 wide in availW 80 needs 0.67, so only the icon is drawn, while a time tab would
            // draw the text at 0.67.
            maxLblScale = availLayout.width > availW ? availW / availLayout.width : 1.0f;
            if (maxLblScale < 0.7f && hasIcon) {
                text = null; // Hide text gracefully and rely only on the icon
            } else {
                if (maxLblScale < 1.0f) UiDraw.bodyFont.getData().setScale(maxLblScale, maxLblScale);
                availLayout.setText(UiDraw.bodyFont, text);
                fW = (int) availLayout.width;
                fH = (int) availLayout.height;
                UiDraw.bodyFont.getData().setScale(1.0f, 1.0f);
            }
        }

        int totalContentW = fW;
        if (hasIcon) {
            // The gap is added only when a label will be drawn, so icon-only tabs centre the icon
            // alone.
            totalContentW += iconSize + (fW > 0 ? iconGap : 0);
        }

        int startX = x + w / 2 - totalContentW / 2;
        int cY = y + h / 2;
        int fontDrawY = cY - fH / 2;

        if (hasIcon) {
            int iconY = cY - iconSize / 2;
            batch.setColor(contentColor);
            ImageManager.getImage(iconId).draw(batch, startX, iconY, iconSize, iconSize);
            batch.setColor(Color.WHITE);
            startX += iconSize + (fW > 0 ? iconGap : 0);
        }

        if (text != null && UiDraw.bodyFont != null) {
            if (maxLblScale < 1.0f) UiDraw.bodyFont.getData().setScale(maxLblScale, maxLblScale);
            UiDraw.drawText(startX, fontDrawY, contentColor, batch, text);
            if (maxLblScale < 1.0f) UiDraw.bodyFont.getData().setScale(1.0f, 1.0f);
        }

        if (active) {
            // Active tabs get a 3-unit underline in BORDER_COLOR just inside the bottom border.
            UiDraw.fillRect(batch, x + UiDraw.scale(1), y + h - UiDraw.scale(4), w - UiDraw.scale(2), UiDraw.scale(3), BORDER_COLOR);
        }
    }

    /**
     * Same per-tab colouring as the tooltip marker: percent thresholds for happiness, tier colours
     * for living standard, sign-based colours for growth and budget, and constant colours for army
     * and population.
     */
    public static Color getValueColor(float val, int tab) {
        if (tab == 0) return getPercentColor(val);
        if (tab == 5) return getStandardColor(val);
        if (tab == 2 || tab == 3) return val > 0 ? Color.valueOf("55cc77ff") : (val < 0 ? Color.valueOf("ff5555ff") : Color.GRAY);
        if (tab == 4) return Color.valueOf("e74c3cff");
        return Color.valueOf("3498dbff");
    }

    /**
     * Below 50 is bad, 50 up to but not including 85 is a warning, and 85 or more is good; 84.9 is
     * a warning.
     */
    public static Color getPercentColor(float percent) {
        if (percent < 50) return UiDraw.colorBad;
        if (percent < 85) return UiDraw.colorWarn;
        return UiDraw.colorGood;
    }

    /**
     * Tiers 1 and below are bad, tier 2 is a warning, and tier 3 and above are good.
     */
    public static Color getStandardColor(float value) {
        int tier = LivingStandardLevels.livingStandardTier(value);
        return tier <= 1 ? UiDraw.colorBad : (tier == 2 ? UiDraw.colorWarn : UiDraw.colorGood);
    }
}
