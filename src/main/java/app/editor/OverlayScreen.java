/*
 * Builds and draws a statistics screen. buildLayout reads GameStatistics and Achievements into
 * three headline cards and five category sections. It measures them into panel, clip and button
 * geometry and sets the scroller's range. Drawing only reads those measured fields: render draws
 * the background, panel and header, drawSections clips the cards and shifts them by the scroller's
 * display position, and the button panel's actors are drawn last. loadCountry must run before
 * buildLayout because the favourite card and its wrapped name depend on countryName. The
 * constructor, show and resize all rebuild the layout, so derived state is recomputed rather than
 * accumulated.
 */
package app.editor;

import app.core.AppSupport;
import ui.settings.Geometry;
import app.core.GlState;
import app.draw.BackgroundManager;
import app.draw.CountryFlagManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor2.FlingScroller;
import app.editor2.HudUtils;
import app.effects.FadeEffect;
import app.game.Achievements;
import app.game.Achievements.AchievementCategory;
import app.game.Achievements.Achievement;
import app.game.GameStatistics;
import app.editor.LayoutMath;
import com.badlogic.gdx.ScreenAdapter;
import app.ui.Panel;
import app.util.ParcelZipUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import ru.nortarex.david.cgs.game.LanguageManager;
import ui.cell.BaseActor;
import ui.cell.TextButton;
import ui.settings.WidgetUtils;

import java.util.ArrayList;

/**
 * Screen showing the player's lifetime statistics and achievement progress.
 */
public class OverlayScreen extends ScreenAdapter {

    /**
     * Clear colour handed to GlState every frame before the background is drawn.
     */
    public static final Color BG_COLOR = new Color(0.04f, 0.04f, 0.10f, 1f);
    /**
     * Seconds the fade-in takes: render adds the frame time divided by this to elapsed until it
     * reaches 1.
     */
    private static final float FADE = 0.22f;

    /** One labelled figure row inside a category card. */
    public static final class StatLine {
        /**
         * Icon resource drawn at the row's left edge through HudUtils.drawScaledIcon.
         */
        public final int labelRes;
        /**
         * Already translated once in the constructor, so rows built before a language change keep
         * their old text until buildLayout runs again.
         */
        public final String labelText;
        public final String valueText;
        /**
         * Set for zero or empty figures by the builders, which makes drawSection paint the value
         * in the accent colour.
         */
        public final boolean highlighted;
        /**
         * Optional short note drawn right-aligned between label and value; it is only drawn when
         * enough width is left.
         */
        public final String tooltip;
        /**
         * Left mutable and set after construction; when true the row gets Theme.scale(10) extra
         * height and a filled win-rate bar under it.
         */
        public boolean showBar;

        public StatLine(int labelRes, String labelKey, String valueText,
                 boolean highlighted, String tooltip) {
            this.labelRes = labelRes;
            this.labelText = LanguageManager.translate(labelKey);
            this.valueText = valueText;
            this.highlighted = highlighted;
            this.tooltip = tooltip;
        }
    }

    /** A card listing related figures under a coloured header. */
    public static final class Section {
        /**
         * Translated title, fitted with an ellipsis at draw time.
         */
        public final String title;
        /**
         * Icon drawn in the header badge, tinted with color.
         */
        public final int titleRes;
        public final Color color;
        public final ArrayList<StatLine> rows = new ArrayList<StatLine>();
        // Measured during layout
        public int offsetX;
        /**
         * offsetX and offsetY are relative to the scrolling content's origin; drawSections adds
         * clipX and the scroll offset.
         */
        public int offsetY;
        public int width;
        public int height;
        /**
         * Header height including its 2-scaled-pixel underline; rows start Theme.scale(4) below
         * it.
         */
        public int titleHeight;

        /**
         * Title translation happens here, so the key must exist at construction time.
         */
        public Section(int titleRes, Color color, String titleKey) {
            this.title = LanguageManager.translate(titleKey);
            this.titleRes = titleRes;
            this.color = color;
        }
    }

    /** A headline card shown above the scrolling sections. */
    public static final class Highlight {
        /**
         * Used for the top stripe and the caption icon tint.
         */
        public Color color;
        public int labelRes;
        public String label;
        public String value;
        /**
         * Detail line under the figure. For the achievement card it sits beside the progress bar
         * and must not be null there.
         */
        public String extra;
        public int offsetX;
        public int offsetY;
        public int width;
        /**
         * Height is shared by all three cards and comes from buildLayout's header-card height.
         */
        public int height;
    }

    public final GameContext game;
    /**
     * Shared with the game instance; this screen never creates its own batch.
     */
    public final SpriteBatch batch;

    /**
     * Keeps targetPos, displayPos and maxPos for the scrolling card area; buildLayout sets maxPos
     * and clamps both positions.
     */
    public final FlingScroller scroller = new FlingScroller();

    /**
     * Recreated on every buildLayout; render draws its children directly.
     */
    public Panel buttonPanel;

    // The drawn panel and the region the scrolling cards live in.
    public int panelX, panelY, panelWidth, panelHeight;
    public int contentX, contentWidth;
    /**
     * titleY and subtitleY are text baselines or top lines in top-down screen coordinates, set in
     * buildLayout.
     */
    public int titleY, subtitleY;
    public String subtitle;
    /**
     * Screen rectangle the cards are clipped to; its y grows downwards and it is converted for
     * scissoring in drawSections.
     */
    public int clipX, clipY, clipWidth, clipHeight;
    /**
     * Top of the button row, taken from the panel's bottom edge minus padding.
     */
    public int buttonY;

    // Height of a figure row, shared by every section.
    public int rowHeight;

    /**
     * Fixed order matters: index 1 is the favourite-country card and index 2 the achievement card,
     * and drawHighlight checks identity against these slots.
     */
    public final Highlight[] highlights = new Highlight[3];
    public final ArrayList<Section> sections = new ArrayList<Section>();
    /**
     * Unlocked achievements counted per category ordinal, so its length always matches
     * AchievementCategory.values().
     */
    public final int[] achievementsByRarity = new int[AchievementCategory.values().length];
    /**
     * Total achievements, locked or not; the progress strip divides by it.
     */
    public int achievementCount;

    public String countryCode;
    public String countryName;
    /**
     * Minus one means no favourite country or no flag found.
     */
    public int flagId = -1;
    /**
     * Number of lines the country name was wrapped into, from zero to two; zero means the
     * favourite card has no name to draw.
     */
    public int hintLineCount;
    /**
     * Wrapped lines of the country name filled by HudUtils.splitTwoLines; only the first
     * hintLineCount entries are drawn.
     */
    public final String[] favoriteLines = new String[2];

    // Pointer position, used for the hover highlight.
    public int touchX = -1;
    /**
     * touchX and touchY start at minus one so no row counts as hovered until they are updated.
     */
    public int touchY = -1;

    /**
     * Rebuilt by updateProjection whenever the viewport size may have changed.
     */
    public Matrix4 projection;
    /**
     * Fade-in progress from 0 to 1, reset in show.
     */
    public float elapsed = 0f;
    public boolean dirty = false;

    /**
     * Order matters: the country must be known before buildLayout fills the favourite card, and
     * the projection must exist before any render.
     */
    public OverlayScreen(GameContext game) {
        this.game = game;
        this.batch = game.batch;
        loadCountry();
        updateProjection();
        buildLayout();
    }

    // ===================================================================
    // Data gathering
    // ===================================================================

    public final void loadCountry() {
        // Fills countryCode, countryName and flagId from the most played scenario, or clears all
        // three.
        GameStatistics stats = GameStatistics.getInstance();
        // The most played country, if any.
        String best = stats.getMostPlayedScenario();
        // A null result or the literal "Unknown" both mean no favourite. All three fields are
        // reset so a stale country from an earlier show does not remain.
        if (best == null || "Unknown".equals(best)) {
            countryCode = null;
            countryName = null;
            flagId = -1;
            return;
        }
        countryCode = best;
        // The name depends on the last scenario path as well as the code.
        countryName = LanguageManager.scenarioCountryName(best, stats.lastScenarioPath);
        // Load the scenario's flags when this country's flag is not loaded yet.
        if (!CountryFlagManager.getInstance().hasFlag(best)
                && stats.lastScenarioPath != null) {
            // Flags are loaded only when the flag is missing and a scenario path is known. Without
            // a path, findFlagId may still fail and leave flagId negative.
            CountryFlagManager.getInstance().loadScenarioFlags(
                stats.lastScenarioPath + "flags");
        }
        flagId = CountryFlagManager.getInstance().findFlagId(best, null);
    }

    /**
     * Formats a counter and marks it highlighted when it is exactly zero. For example, 0 becomes
     * an accent-coloured value, while 1234 is formatted by HudUtils.formatNumber in normal colour.
     */
    public static StatLine createStatLine(int labelRes, String labelKey, long value) {
        return new StatLine(labelRes, labelKey,
            HudUtils.formatNumber(value), value == 0L, null);
    }

    /**
     * Rebuilds every card and all geometry from the current statistics and Theme screen size. It
     * can run many times, so each collection is cleared or refilled before use.
     */
    public final void buildLayout() {
        int screenWidth = Theme.screenWidth;
        int screenHeight = Theme.screenHeight;

        GameStatistics stats = GameStatistics.getInstance();

        // Every pixel size goes through Theme.scale, so layout follows the UI scale.
        int margin = Theme.scale(16);
        int pad;
        // Outer gap clamped between 10 and 26 scaled pixels. For example, a 720-pixel-high screen
        // gives 720 / 36 = 20, which stays inside those limits.
        int gap = Math.max(Theme.scale(10), Math.min(Theme.scale(26), screenHeight / 36));
        // Panel width is capped and leaves a margin on each side.
        panelWidth = Math.min(Theme.scale(940), screenWidth - margin * 2);

        // Narrow panels get tighter padding.
        pad = panelWidth >= Theme.scale(520) ? Theme.scale(24) : Theme.scale(14);

        // Width available to cards inside the panel. At a scale of 1 on a 1920-pixel screen this
        // is 940 - 48 = 892.
        contentWidth = panelWidth - pad * 2;

        // ---- Category cards, in reading order -------------------------
        sections.clear();

        // Sections are built in the order they will flow into columns.
        Section war = new Section(ImageAssets.decoSwordsIcon,
                HudUtils.colorRed, "stat_sec_war");
        // won and lost are read once and reused so the rate text and its bar agree.
        int won = stats.warsWon;
        int lost = stats.warsLost;
        war.rows.add(createStatLine(ImageAssets.trophyIcon, "stat_wars_won", won));
        war.rows.add(createStatLine(ImageAssets.flagIcon, "stat_wars_lost", lost));
        // Win rate is rounded to a whole percent. For example, 3 wins and 1 loss give round(300 /
        // 4) = 75, so "75%". With no wars at all a placeholder string is shown and the row is
        // highlighted.
        StatLine rate = new StatLine(ImageAssets.percentIcon, "stat_win_rate",
                (won + lost) > 0 ? (Math.round(won * 100f / (won + lost)) + "%") : "\u2014",
                won + lost == 0, null);
        // The bar is only shown once at least one war has been decided.
        rate.showBar = won + lost > 0;
        war.rows.add(rate);
        // The current streak appears as a tooltip beside the best streak, and only while it is
        // positive.
        int streak = stats.currentWinStreak;
        war.rows.add(new StatLine(ImageAssets.fireIcon, "stat_best_win_streak",
                HudUtils.formatNumber(stats.bestWinStreak), stats.bestWinStreak == 0,
                streak > 0 ? LanguageManager.format("stat_now_fmt", HudUtils.formatNumber(streak)) : null));
        war.rows.add(createStatLine(ImageAssets.militaryTechIcon,
                "stat_countries_capitulated", stats.countriesCapitulated));
        war.rows.add(createStatLine(ImageAssets.strengthIcon,
                "stat_casualties_inflicted", stats.casualtiesInflicted));
        war.rows.add(createStatLine(ImageAssets.radiationIcon,
                "stat_nukes_launched", stats.nukesLaunched));
        sections.add(war);

        Section empire = new Section(ImageAssets.globeIcon,
                HudUtils.colorGreen, "stat_sec_empire");
        empire.rows.add(createStatLine(ImageAssets.mapStatIcon,
                "stat_provinces_conquered", stats.provincesConquered));
        empire.rows.add(createStatLine(ImageAssets.globeIcon,
                "stat_max_provinces_held", stats.maxProvincesHeld));
        empire.rows.add(createStatLine(ImageAssets.manpowerStatIcon,
                "stat_max_population", stats.maxPopulation));
        empire.rows.add(createStatLine(ImageAssets.accountTreeIcon,
                "stat_max_puppets", stats.maxPuppetsHeld));
        empire.rows.add(createStatLine(ImageAssets.rocketLaunchIcon,
                "stat_max_nukes", stats.maxNukesBuilt));
        sections.add(empire);

        Section develop = new Section(ImageAssets.constructionIcon,
                HudUtils.colorGold, "stat_sec_development");
        develop.rows.add(createStatLine(ImageAssets.constructionIcon,
                "stat_upgrades_purchased", stats.upgradesPurchased));
        develop.rows.add(createStatLine(ImageAssets.scienceIcon,
                "stat_techs_researched", stats.techsResearched));
        develop.rows.add(createStatLine(ImageAssets.healingIcon,
                "stat_epidemics_survived", stats.epidemicsSurvived));
        develop.rows.add(createStatLine(ImageAssets.policeIcon,
                "stat_revolutions_suppressed", stats.revolutionsSuppressed));
        sections.add(develop);

        Section diplomacy = new Section(ImageAssets.handshakeStatIcon,
                HudUtils.colorPurple, "stat_sec_diplomacy");
        diplomacy.rows.add(createStatLine(ImageAssets.handshakeStatIcon,
                "stat_friends_made", stats.friendsMade));
        diplomacy.rows.add(createStatLine(ImageAssets.warIcon,
                "stat_enemies_made", stats.enemiesMade));
        // Both peace rows use formatDuration instead of formatNumber and mark zero durations as
        // highlighted.
        diplomacy.rows.add(new StatLine(ImageAssets.timerIcon, "stat_peace_now",
                HudUtils.formatDuration(stats.ticksWithoutWar), stats.ticksWithoutWar == 0, null));
        diplomacy.rows.add(new StatLine(ImageAssets.eduIcon, "stat_longest_peace",
                HudUtils.formatDuration(stats.longestPeaceDays), stats.longestPeaceDays == 0, null));
        sections.add(diplomacy);

        Section play = new Section(ImageAssets.playArrowIcon,
                HudUtils.colorBlue, "stat_sec_games");
        play.rows.add(createStatLine(ImageAssets.playArrowIcon,
                "stat_games_started", stats.gamesStarted));
        play.rows.add(createStatLine(ImageAssets.flagIcon,
                "stat_countries_played", stats.scenarioPlays.size()));
        play.rows.add(createStatLine(ImageAssets.touchAppIcon,
                "stat_total_clicks", stats.totalClicks));
        sections.add(play);

        // ---- Headline cards -------------------------------------------
        Highlight playTime = new Highlight();
        playTime.color = HudUtils.colorBlue;
        playTime.labelRes = ImageAssets.timerIcon;
        playTime.label = LanguageManager.translate("stat_play_time");
        // Play time is stored as seconds and truncated to a long before formatting.
        playTime.value = HudUtils.formatPlayTime((long) stats.playTimeSeconds);
        // Average session length is play time divided by games started. The gamesStarted > 0 guard
        // keeps this division off a zero count; with no games there is no extra line.
        playTime.extra = stats.gamesStarted > 0
            ? LanguageManager.format("stat_avg_session",
                HudUtils.formatPlayTime((long) (stats.playTimeSeconds / stats.gamesStarted)))
            : null;
        highlights[0] = playTime;

        Highlight favourite = new Highlight();
        favourite.color = HudUtils.colorPurple;
        favourite.labelRes = ImageAssets.flagIcon;
        favourite.label = LanguageManager.translate("stat_favorite_country");
        favourite.value = countryName != null ? countryName : "\u2014";
        String timesPlayed;
        if (countryName != null) {
            String most = stats.getMostPlayedScenario();
            // Play count for the favourite scenario, with CompatUtils supplying a default when the
            // key is absent.
            int plays = ((Integer) CompatUtils.getIntOrDefault(stats.scenarioPlays, most)).intValue();
            timesPlayed = LanguageManager.format("stat_times_played", HudUtils.formatNumber(plays));
        } else {
            timesPlayed = LanguageManager.translate("stat_fav_none");
        }
        favourite.extra = timesPlayed;
        highlights[1] = favourite;

        Achievements achievements = Achievements.getInstance();
        // Break the unlocked count down by category for the progress strip.
        java.util.Arrays.fill(achievementsByRarity, 0);
        // The array is zeroed just above, because buildLayout runs again on show and resize and
        // counts would otherwise pile up.
        achievementCount = achievements.entries.size();
        // Only unlocked entries are counted, by category ordinal, so the segments together cover
        // unlocked/total of the bar.
        for (Achievement entry : achievements.entries) {
            if (entry.unlocked) {
                achievementsByRarity[entry.category.ordinal()]++;
            }
        }

        Highlight achievementTile = new Highlight();
        achievementTile.color = HudUtils.colorGold;
        achievementTile.labelRes = ImageAssets.achievementIcon;
        achievementTile.label = LanguageManager.translate("stat_achievements");
        // Value shows unlocked over total, for example "7 / 20", and the extra line shows the
        // percentage from HudUtils.percent.
        achievementTile.value = achievements.getUnlockedCount() + " / "
            + achievements.entries.size();
        achievementTile.extra = LanguageManager.format("ach_summary_pct",
            Integer.toString(HudUtils.percent(achievements.getUnlockedCount(),
                                              achievements.entries.size())));
        highlights[2] = achievementTile;

        // ---- Vertical geometry ----------------------------------------
        int largeLine = HudUtils.largeLineHeight();
        int smallLine = HudUtils.smallLineHeight();
        // Height reserved above the clip area for the title and subtitle lines.
        int headerSpace = Theme.scale(16)
            + LayoutMath.stackBelow(6, largeLine, smallLine);

        int buttonHeight = Theme.scale(44);
        // Button height is derived from the medium line height and a 44-scaled-pixel base, and is
        // then used for both buttons.
        int buttonRowHeight = LayoutMath.centerWithin(18, HudUtils.mediumLineHeight(), buttonHeight);
        // Space under the clip area for the button row plus a 14-scaled-pixel gap.
        int footerSpace = Theme.scale(14) + buttonRowHeight;

        // ---- Column / card geometry -----------------------------------
        panelX = (screenWidth - panelWidth) / 2;
        // The panel is centred horizontally, and content starts one pad inside it.
        contentX = panelX + pad;

        int gutter = Theme.scale(14);
        // At 600 scaled pixels or more the three headline cards sit side by side; below that they
        // stack at full width.
        boolean wide = contentWidth >= Theme.scale(600);
        // Common height of every headline card: top padding, the caption line, the value block,
        // the detail line and bottom padding.
        int y = Theme.scale(8) + LayoutMath.stackBelow(8, Theme.scale(14) + smallLine, LayoutMath.centerWithin(2, HudUtils.mediumLineHeight() * 2, largeLine)) + smallLine + Theme.scale(14);
        int rowY = 0;
        // In wide mode every card shares row 0 and is placed at i times (width + gutter). In
        // narrow mode rowY advances after each card, so the cards stack vertically.
        for (int i = 0; i < highlights.length; i++) {
            Highlight highlight = highlights[i];
            if (wide) {
                highlight.width = ColumnMath.evenWidth(gutter, 2, contentWidth, 3);
                highlight.offsetX = i * (highlight.width + gutter);
                highlight.offsetY = 0;
            } else {
                highlight.width = contentWidth;
                highlight.offsetX = 0;
                highlight.offsetY = rowY;
                rowY = LayoutMath.stackBelow(10, y, rowY);
            }
            // All headline cards get the same height, so drawHighlight's vertical steps fit every
            // card.
            highlight.height = y;
        }
        // Sections begin below the headline block: one card height plus 20 when wide, or the
        // stacked height plus 10 when narrow.
        int contentY = wide ? (y + Theme.scale(20)) : (rowY + Theme.scale(10));
        int contentHeight = contentY;

        // Wrap the favourite country's name onto up to two lines.
        hintLineCount = 0;
        // The name is wrapped only when there is a favourite. Its width is the favourite card's
        // width minus side padding, the 1.5:1 flag and a 10-scaled-pixel gap.
        if (countryName != null) {
            int flagHeight = HudUtils.mediumLineHeight() * 2 + Theme.scale(2);
            int flagWidth = Math.round(flagHeight * 1.5f);
            int hintWidth = highlights[1].width - gutter * 2 - flagWidth - Theme.scale(10);
            // splitTwoLines writes into favoriteLines and returns how many lines it used.
            hintLineCount = HudUtils.splitTwoLines(Theme.font, countryName, hintWidth, favoriteLines);
        }

        // Shared height of a figure row.
        int rowBase = Theme.scale(32);
        // Row height is shared by all sections; bar rows add Theme.scale(10) on top of it here and
        // in drawSection.
        rowHeight = LayoutMath.centerWithin(12, HudUtils.mediumLineHeight(), rowBase);

        // ---- Card flow: place every section in the shortest column ----
        int cols = contentWidth >= Theme.scale(640) ? 2 : 1;
        // Two card columns only from 640 scaled pixels of content width; otherwise cards take the
        // full width.
        int cardWidth = ColumnMath.columnWidth(cols, 1, gutter, contentWidth, cols);
        int[] colY = new int[cols];
        // Every column starts at the same y, just under the headline cards.
        for (int i = 0; i < cols; i++) colY[i] = contentHeight;
        for (Section s : sections) {
            int col = 0;
            // Greedy placement: each section goes into the column with the smallest current
            // bottom, and ties go to the lower index. With heights 200, 150 and 180 in two
            // columns, the third section lands under the 150 card.
            for (int i = 1; i < cols; i++) if (colY[i] < colY[col]) col = i;
            int titleHeight = LayoutMath.centerWithin(14, HudUtils.mediumLineHeight(), Theme.scale(30));
            int cardBodyHeight = Theme.scale(4) + titleHeight;
            // Card height is the header, a 4-pixel gap and each row, plus 10 for a bar row; it
            // must match the arithmetic in drawSection.
            for (StatLine row : s.rows) cardBodyHeight += rowHeight + (row.showBar ? Theme.scale(10) : 0);
            s.titleHeight = titleHeight;
            s.offsetX = col * (cardWidth + gutter);
            s.offsetY = colY[col];
            s.width = cardWidth;
            s.height = cardBodyHeight;
            // The column bottom moves past this card with an 18-unit spacing.
            colY[col] = LayoutMath.stackBelow(18, cardBodyHeight, s.offsetY);
        }
        // The columns' bottoms are merged into the total content height, which sets how far the
        // card area can scroll.
        for (int i = 0; i < cols; i++) contentHeight = LayoutMath.stackAbove(18, colY[i], contentHeight);
        contentHeight += Theme.scale(4);

        // Panel height is capped so a gap stays above and below. Content taller than the remaining
        // clip area is scrolled, not squeezed.
        panelHeight = Math.min(screenHeight - gap * 2, pad + headerSpace + contentHeight
                + footerSpace + pad);
        // The panel is centred vertically once its height is known.
        panelY = (screenHeight - panelHeight) / 2;

        // ---- Header / content / footer lines --------------------------
        titleY = panelY + pad - Theme.scale(2);
        // The subtitle sits one large line plus 6 scaled pixels under the title.
        subtitleY = titleY + largeLine + Theme.scale(6);

        clipX = contentX;
        // The clip area starts below the header space and ends 14 scaled pixels above the buttons.
        clipY = panelY + pad + headerSpace;
        clipWidth = contentWidth;
        buttonY = LayoutMath.spanEnd(panelY, panelHeight, pad, buttonRowHeight);
        clipHeight = buttonY - Theme.scale(14) - clipY;

        // Scroll range is the overflow of content over clip height, never negative. For example,
        // content of 900 in a 600 clip gives maxPos 300, and content of 500 gives 0, which
        // disables scrolling.
        scroller.maxPos = Math.max(0, contentHeight - clipHeight);
        // Both positions are clamped so a rebuild with a smaller range cannot leave the view past
        // the end.
        scroller.targetPos = scroller.clamp(scroller.targetPos);
        scroller.displayPos = scroller.clamp(scroller.displayPos);

        // With no recorded play, show the empty hint instead of the subtitle.
        boolean empty = stats.playTimeSeconds < 60f && stats.gamesStarted == 0
            && stats.warsWon + stats.warsLost == 0;
        // Empty means under a minute of play, no games and no wars; then a hint replaces the
        // subtitle. Either text is trimmed to the content width.
        subtitle = Theme.fitText(Theme.smallFont,
            LanguageManager.translate(empty ? "stat_empty_hint" : "stat_subtitle"),
            contentWidth);

        // ---- Buttons ---------------------------------------------------
        ArrayList<BaseActor> actors = new ArrayList<BaseActor>();
        // Back width fits its label plus 48 but no less than 110 and no more than half the row.
        // Recap takes what is left, up to 300. At scale 1 with a 600-wide row and a 60-wide label,
        // back is 110 and recap is min(300, 474) = 300.
        int buttonGap = Theme.scale(16);
        int half = (contentWidth - buttonGap) / 2;
        int backWidth = Math.min(half,
            Math.max(Theme.scale(110), HudUtils.textWidth(Theme.font, LanguageManager.translate("menu_back")) + Theme.scale(48)));
        int recapWidth = Math.min(Theme.scale(300), contentWidth - buttonGap - backWidth);
        // Both buttons use GameActionTask with this screen and an index, 0 for recap and 1 for
        // back, to tell the actions apart.
        TextButton recapButton = new TextButton(contentX, buttonY, recapWidth, buttonRowHeight,
                LanguageManager.translate("stat_recap_btn"), Theme.buttonColor, Theme.buttonTextColor,
                new GameActionTask(this, 0));
        // Only draw the play icon when the label still leaves room
        // for it inside the button.
        int recapTextWidth = HudUtils.textWidth(Theme.font, LanguageManager.translate("stat_recap_btn"));
        int preferredWidth = recapTextWidth + Theme.scale(24);
        // The icon needs 48 scaled pixels beyond the label's own 24 of padding. A 200-wide label
        // therefore needs a button at least 272 wide.
        if (preferredWidth + Theme.scale(48) <= recapWidth) {
            recapButton.icon = ImageAssets.playArrowIcon;
        }
        recapButton.wrapping = true;
        actors.add(recapButton);
        // The back button is right-aligned to the content edge, so the two buttons sit at opposite
        // ends of the row.
        TextButton backButton = new TextButton(contentX + contentWidth - backWidth, buttonY,
                backWidth, buttonRowHeight, LanguageManager.translate("menu_back"),
                Theme.secondaryButtonColor, Color.WHITE,
                new GameActionTask(this, 1));
        backButton.wrapping = true;
        actors.add(backButton);

        // A fresh panel is built on each layout so button positions match the new geometry.
        buttonPanel = new Panel();
        buttonPanel.open(panelX, panelY, panelWidth, panelHeight, actors);
        buttonPanel.setVisible(true);
    }

    // ===================================================================
    // Drawing
    // ===================================================================

    public final void drawSections() {
        FlingScroller scroller = this.scroller;
        int screenHeight = Theme.screenHeight;

        // Content origin on screen: the clip top moved up by the rounded scroll position.
        int offset = clipY - Math.round(scroller.displayPos);

        // Queued sprites are flushed so they are not cut by the scissor about to be enabled.
        batch.flush();
        AppSupport.gl.glEnable(3089); // GL_SCISSOR_TEST
        // The clip rectangle's top-down y is turned into a bottom-up one. For example, with a 1080
        // screen, clipY 200 and height 600, the scissor y is 1080 - 800 = 280.
        ParcelZipUtil.setScissor(clipX, screenHeight - (clipY + clipHeight), clipWidth, clipHeight);
        // The finally block disables scissoring even if drawing throws, so later drawing is not
        // cut off.
        try {
            for (Highlight card : highlights) {
                int y = offset + card.offsetY;
                // Cards wholly above or below the clip area are skipped; partly visible ones are
                // drawn and cut by the scissor.
                if (y + card.height < clipY || y > clipY + clipHeight) continue;
                drawHighlight(card, clipX + card.offsetX, y);
            }

            // Hover highlighting is off while dragging and when the pointer is outside the clip
            // area.
            boolean hover = !scroller.dragging && touchX >= clipX
                && touchX < clipX + clipWidth && touchY >= clipY
                && touchY < clipY + clipHeight;
            for (Section section : sections) {
                int y = offset + section.offsetY;
                if (y + section.height < clipY || y > clipY + clipHeight) continue;
                drawSection(section, clipX + section.offsetX, y, hover);
            }
        } finally {
            // Flushed again while the scissor is still on, so the last clipped sprites are cut
            // before the test is disabled.
            batch.flush();
            AppSupport.gl.glDisable(3089);
        }

        // Scroll shadows and a position marker.
        int shadow = Theme.scale(14);
        // Edge shadows only appear when there is content to scroll toward. The one-pixel margins
        // stop them flickering at the ends.
        if (scroller.displayPos > 1) {
            WidgetUtils.drawGradientBar(0.22f, clipX, clipY, clipWidth, shadow, batch, true);
        }
        if (scroller.displayPos < scroller.maxPos - 1) {
            WidgetUtils.drawGradientBar(0.22f, clipX, clipY + clipHeight - shadow, clipWidth, shadow, batch, false);
        }
        // A position marker is drawn only when the content overflows.
        if (scroller.maxPos > 0) {
            HudUtils.drawSplitBar(scroller.displayPos, scroller.maxPos, panelX + panelWidth - Theme.scale(12), clipY, Theme.scale(6), clipHeight, batch);
        }
    }

    /**
     * Draws one category card with its top-left at x, y in screen coordinates. Row positions
     * repeat the height arithmetic from buildLayout.
     */
    public final void drawSection(Section section, int x, int y, boolean hoverArea) {
        // Card header: a tinted icon tile, the title and an underline in
        // the category colour.
        int badge = Math.round(HudUtils.mediumLineHeight() * 1.05f);
        // The badge is centred in the header space above the underline.
        int badgeY = y + (section.titleHeight - Theme.scale(2) - badge) / 2;
        HudUtils.drawScaledIcon(batch, section.titleRes, x + Theme.scale(2), badgeY, badge, section.color);
        Theme.drawText(batch, Theme.font, Theme.ellipsize(Theme.font, section.title, section.width - badge
                - Theme.scale(12), "..."), x + badge + Theme.scale(10),
            Theme.centerY(Theme.font, y, section.titleHeight - Theme.scale(2)), Theme.textColor);
        // Underline across the card's width at the bottom of the header, in the category colour.
        Theme.fillRect(batch, x, y + section.titleHeight - Theme.scale(2), section.width, Theme.scale(2), section.color);

        // Figure rows, with the hovered row highlighted and dividers between rows.
        int rowTop = y + section.titleHeight + Theme.scale(4);

        int capHeight = HudUtils.mediumLineHeight();
        int iconSize = Math.round(capHeight * 0.95f);
        int dividerThickness = Math.max(1, Theme.scale(1));
        for (int i = 0; i < section.rows.size(); i++) {
            StatLine row = section.rows.get(i);
            // Block height must match buildLayout: a row plus 10 scaled pixels when it carries a
            // bar.
            int rowBlock = rowHeight + (row.showBar ? Theme.scale(10) : 0);
            // The hover test covers the whole row block, bar included, and only counts when
            // hoverArea was passed true.
            if (hoverArea && touchX >= x && touchX < x + section.width
                    && touchY >= rowTop && touchY < rowTop + rowBlock) {
                Theme.fillRect(batch, x, rowTop, section.width, rowBlock, Theme.highlightBgColor);
            }
            // Text baseline centred in the row's base height, not the whole block, so bar rows
            // keep their text at the same place.
            int yCentered = Theme.centerY(Theme.font, rowTop, rowHeight);
            // The status glyph, the figure's name and the figure itself.
            int iconX = x + Theme.scale(4);
            int iconY = Geometry.center(rowHeight, iconSize, 2, rowTop);
            Color iconColour = Theme.iconColor;
            HudUtils.drawScaledIcon(batch, row.labelRes, iconX, iconY, iconSize, iconColour);
            // Values are right-aligned 6 scaled pixels from the card edge, and their measured
            // width bounds the space left for the tooltip and label.
            int valueX = x + section.width - Theme.scale(6);
            Color valueColor = row.highlighted ? Theme.accentColor : Theme.textColor;
            int valueW = Theme.measureWidth(Theme.font, row.valueText);
            Theme.drawRightText(batch, Theme.font, row.valueText,
                valueX, yCentered, valueColor);

            String tooltip = row.tooltip;
            // tipRight is the right limit for the label; it moves further left when a tooltip is
            // drawn.
            int tipRight = valueX - valueW - Theme.scale(12);
            if (tooltip != null) {

                int width = HudUtils.textWidth(Theme.smallFont, tooltip);
                int textRight = tipRight - width;
                int iconRight = LayoutMath.stackBelow(4, x, iconSize) + Theme.scale(10);
                // The tooltip is drawn only if at least 60 scaled pixels stay between it and the
                // label start. Otherwise it is dropped and the label keeps the space.
                if (textRight > iconRight + Theme.scale(60)) {
                    Theme.drawLabel(textRight, HudUtils.capHeight(Theme.font, 10)
                        + yCentered - HudUtils.defaultCapHeight(),
                        Theme.accentColor, batch, tooltip);
                    tipRight = textRight - Theme.scale(10);
                }
            }
            int textLeft = LayoutMath.stackBelow(4, x, iconSize) + Theme.scale(10);
            // The label is trimmed to whatever width the value and tooltip left.
            String shownLabel = Theme.fitText(Theme.font, row.labelText, tipRight - textLeft);
            Theme.drawInfo(textLeft, yCentered, Theme.textColor, batch, shownLabel);

            if (row.showBar) {
                GameStatistics stats = GameStatistics.getInstance();
                // The bar reads the win rate live from the statistics, with Math.max guarding a
                // zero total. For example, 3 wins and 1 loss fill 0.75 of the bar width.
                float rate = stats.warsWon / (float) Math.max(1, stats.warsWon + stats.warsLost);
                int barY = rowTop + rowHeight - Theme.scale(2);
                int barHeight = Theme.scale(6);
                // The bar spans from the label start to the value's right edge.
                int barW = valueX - textLeft;
                int filled = Math.round(rate * barW);
                Theme.fillRect(batch, textLeft, barY, barW, barHeight, Theme.barTrackColor);
                // A zero fill is skipped so no empty fill rectangle is drawn.
                if (filled > 0) Theme.fillRect(batch, textLeft, barY, filled, barHeight, Theme.barFillColor);
            }

            rowTop += rowBlock;
            // Dividers go between rows only, drawn at the bottom of each row block except the
            // last.
            if (i < section.rows.size() - 1) {
                Theme.fillRect(batch, x, rowTop - dividerThickness, section.width, dividerThickness, Theme.dividerColor);
            }
        }
    }

    /**
     * Draws a headline card at x, y. Slot identity in highlights picks the flag layout for the
     * favourite card and the progress bar for the achievement card.
     */
    public final void drawHighlight(Highlight card, int x, int y) {
        int pad = Theme.scale(14);
        Theme.fillRect(batch, x, y, card.width, card.height, Theme.cardColor);
        Theme.strokeRect(x, y, card.width, card.height, Math.max(1, Theme.scale(1)), Theme.dividerColor, batch);
        // A colour stripe 3 scaled pixels high across the card's top.
        Theme.fillRect(batch, x, y, card.width, Theme.scale(3), card.color);

        int inner = card.width - pad * 2;
        // cursorY walks down the card: caption, then value block, then the detail line, with the
        // same steps as the height in buildLayout.
        int cursorY = y + pad;

        // Caption row with the tinted status glyph.
        int badge = Math.round(HudUtils.smallLineHeight() * 1.05f);
        HudUtils.drawScaledIcon(batch, card.labelRes, x + pad, cursorY + (HudUtils.smallLineHeight() - badge) / 2 - Theme.scale(1), badge, card.color);
        String caption = Theme.fitText(Theme.smallFont, card.label, inner - badge - Theme.scale(8));
        Theme.drawLabel(x + pad + badge + Theme.scale(8), cursorY, Theme.accentColor, batch, caption);
        cursorY = LayoutMath.stackBelow(8, HudUtils.smallLineHeight(), cursorY);

        // The headline figure. The favourite-country card shows its flag
        // with the name wrapped onto up to two lines.
        int valueHeight = HudUtils.largeLineHeight();
        // The value block is sized to two medium lines so the wrapped country name and the single
        // large figure take equal height.
        int valueBlock = LayoutMath.centerWithin(2, HudUtils.mediumLineHeight() * 2, valueHeight);
        // The flag layout is used only when a country is known; otherwise the favourite card shows
        // its placeholder value like the other cards.
        if (card == highlights[1] && countryCode != null) {
            int flagHeight = HudUtils.mediumLineHeight() * 2 + Theme.scale(2);
            // The flag keeps a 1.5:1 ratio, matching the width subtracted when the name was
            // wrapped in buildLayout.
            int flagWidth = Math.round(flagHeight * 1.5f);
            Theme.drawFlagFrame(batch, flagId, x + pad,
                Geometry.center(valueBlock, flagHeight, 2, cursorY),
                flagWidth, flagHeight, null, Theme.flagBorderColor, Math.max(1, Theme.scale(1)));
            int textX = x + pad + flagWidth + Theme.scale(10);
            int lineH = HudUtils.mediumLineHeight();
            int blockH = hintLineCount * lineH;
            // The wrapped name block is centred vertically within the value block, with the cap
            // height correcting for the space above the glyphs.
            int textY = cursorY + (valueBlock - (blockH - (lineH - HudUtils.capHeight(Theme.font, 10)))) / 2;
            for (int i = 0; i < hintLineCount; i++) {
                Theme.drawText(batch, Theme.font, favoriteLines[i], textX, textY + i * lineH, Theme.textColor);
            }
        } else {
            // Other figures use the title font, ellipsized to the inner width.
            String figure = Theme.ellipsize(Theme.titleFont, card.value, inner, "...");
            Theme.drawValue(x + pad, Theme.centerY(Theme.titleFont, cursorY, valueBlock), Theme.textColor, batch, figure);
        }
        cursorY = LayoutMath.stackBelow(8, valueBlock, cursorY);

        // Footer: either a detail line or the achievement progress bar.
        if (card == highlights[2]) {
            // On the achievement card the detail text is right-aligned and the bar fills the width
            // left of it with a 10-scaled-pixel gap.
            int barHeight = Theme.scale(6);
            int barY = cursorY + (HudUtils.smallLineHeight() - barHeight) / 2;
            String detail = card.extra;
            int detailW = HudUtils.textWidth(Theme.smallFont, detail);
            int barWidth = inner - detailW - Theme.scale(10);
            // A full-width track is drawn first, so locked achievements show as the uncoloured
            // remainder.
            Theme.fillRect(batch, x + pad, barY, barWidth, barHeight, Theme.dividerColor);
            // A zero total is skipped so the divisions below never divide by zero, and a zero
            // width is skipped as well.
            if (achievementCount > 0 && barWidth > 0) {
                // One segment per category, sized by its unlocked count.
                AchievementCategory[] categories = AchievementCategory.values();
                int offset = 0;
                for (int i = 0; i < categories.length; i++) {
                    if (achievementsByRarity[i] == 0) continue;
                    // Segment edges come from the running total, so adjacent segments share an
                    // edge with no gaps from rounding. For example, with 10 total, counts 2, 0, 3
                    // and a 100-wide bar, the segments span 0–20 and 20–50.
                    int segX = x + pad + Math.round(offset / (float) achievementCount * barWidth);
                    offset += achievementsByRarity[i];
                    int segRight = x + pad + Math.round(offset / (float) achievementCount * barWidth);
                    // Each segment is at least one pixel wide, so a category with few unlocks
                    // still shows.
                    Theme.fillRect(batch, segX, barY, Math.max(1, segRight - segX), barHeight, HudUtils.categoryColor(categories[i]));
                }
            }
            Theme.drawLabel(LayoutMath.spanEnd(x, card.width, pad, detailW),
                cursorY, Theme.accentColor, batch, detail);
        } else if (card.extra != null) {
            // Other cards show their extra line trimmed to the inner width, if there is one.
            String extra = Theme.fitText(Theme.smallFont, card.extra, inner);
            Theme.drawLabel(x + pad, cursorY, Theme.accentColor, batch, extra);
        }
    }

    // ===================================================================
    // Screen lifecycle
    // ===================================================================

    public final void updateProjection() {
        // Builds a fresh matrix from the current viewport size.
        int viewportWidth = AppSupport.graphics.getWidth();
        int viewportHeight = AppSupport.graphics.getHeight();
        projection = new Matrix4();
        projection.setToOrtho2D(0, 0, viewportWidth, (float) viewportHeight);
        // Flip the y axis so y grows downwards from the top edge.
        projection.val[5] = -2f / viewportHeight;
        // With the y axis flipped, screen coordinates grow downward, which matches every top-down
        // layout value in this screen.
        projection.val[13] = 1f;
    }

    @Override
    public final void show() {
        // A new input adapter is installed each time the screen becomes active.
        AppSupport.inputHandler.setInputProcessor(new ScreenInputAdapter(this, 6));

        updateProjection();
        // The country and layout are reloaded because statistics may have changed since the screen
        // was built.
        loadCountry();
        buildLayout();

        // Scrolling restarts at the top with no momentum. It is reset after buildLayout, so its
        // clamping has no lasting effect here.
        scroller.targetPos = 0;
        scroller.displayPos = 0;
        scroller.velocity = 0;
        scroller.dragging = false;
        elapsed = 0;
    }

    @Override
    public void render(float deltaTime) {
        // A frame's time is capped at 0.1 second before advancing the fade. For example, 0.016
        // adds about 0.073, so full opacity takes about 14 frames, and a long stall cannot skip
        // the fade.
        elapsed = Math.min(1f, Math.min(deltaTime, 0.1f) / FADE + elapsed);

        if (buttonPanel != null) buttonPanel.updateAnimation(deltaTime);
        // Scroller and background animate before drawing, so this frame uses the updated
        // positions.
        scroller.animate(deltaTime);
        BackgroundManager background = BackgroundManager.getInstance();
        background.update(deltaTime);

        GlState.setClearColor(BG_COLOR);

        batch.setProjectionMatrix(projection);
        batch.begin();

        background.renderWithOverlay(batch, 1.0f, 0, 0, 0, 0);
        // Gives 0.14 × 0.7 = 0.098 when only the default background is present, and 0.7 otherwise.
        float tint = background.isDefaultOnly() ? 0.14f : 1f;
        batch.setColor(0f, 0f, 0.02f, tint * 0.7f);
        // A vertical gradient covers the lower two thirds of the screen.
        ImageManager.getImage(ImageAssets.gradientVerticalFull).drawAtSize(batch, 0, Theme.screenHeight / 3,
            Theme.screenWidth, Theme.screenHeight * 2 / 3);
        batch.setColor(Color.WHITE);

        // The fade applies only to the panel and its contents; the background was drawn before it.
        boolean fading = FadeEffect.pushFade(batch, FadeEffect.easeOut(elapsed));
        // The finally block pops the fade only if it was pushed, even when drawing throws.
        try {
            Theme.drawPanel(batch, panelX, panelY, panelWidth, panelHeight);

            String header = LanguageManager.translate("menu_statistics");
            int headerWidth = HudUtils.textWidth(Theme.titleFont, header);
            // The title and subtitle are centred horizontally within the content width.
            Theme.drawTitle(contentX + (contentWidth - headerWidth) / 2, titleY, Theme.textColor, batch, header);
            int subWidth = HudUtils.textWidth(Theme.smallFont, subtitle);
            Theme.drawLabel(contentX + (contentWidth - subWidth) / 2, subtitleY, Theme.accentColor, batch, subtitle);

            drawSections();

            if (buttonPanel != null) {
                // Null and invisible children are skipped, and each is drawn with a zero offset.
                for (BaseActor child : buttonPanel.children) {
                    if (child != null && child.visible) {
                        child.draw(batch, 0, 0);
                    }
                }
            }
        } finally {
            if (fading) FadeEffect.popFade(batch);
        }
        // The colour is reset to white so the fade or tint does not carry into the next frame.
        batch.setColor(Color.WHITE);
        batch.end();
    }

    @Override
    public final void resize(int width, int height) {
        // The Theme size is updated first because buildLayout reads its size from Theme.
        Theme.screenWidth = width;
        Theme.screenHeight = height;
        updateProjection();
        // The scroll position is kept across the rebuild and then limited to the new range, so a
        // smaller layout cannot leave the view past its end.
        float restore = scroller.displayPos;
        buildLayout();
        scroller.jumpTo(restore);
        scroller.displayPos = Math.min(restore, scroller.maxPos);
    }
}
