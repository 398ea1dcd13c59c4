/*
 * Draws the achievement list screen: a summary header with a clean-run badge and a segmented
 * progress bar, a row of category filter chips, and a scrollable list with a locked section and an
 * unlocked section. Layout runs once per show or resize. It fixes every rectangle and builds the
 * list of AchievementRow records. The render calls only read those cached coordinates and strings.
 * Pointer code elsewhere writes hoverX and hoverY and calls filterAt, selectFilter and isInList.
 * Changing the filter rebuilds the rows and restarts the staggered fade, and rebuilding always
 * puts the scroll back at the top.
 */
package app.editor;

import app.core.LibGdx;
import app.util.MathUtil;
import app.core.GlState;
import app.core.Budget;
import app.core.Util;
import app.draw.BackgroundManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor2.FlingScroller;
import app.editor2.HudUtils;
import app.effects.FadeEffect;
import app.effects.FadeTimer;
import app.game.Achievements;
import app.game.SoundManager;
import com.badlogic.gdx.ScreenAdapter;
import app.ui.Panel;
import app.ui.Tooltip;
import app.util.ParcelZipUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.WarBalance;
import ui.cell.BaseActor;
import ui.cell.TextButton;
import ui.settings.WidgetUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Screen state is kept in public fields that the input adapter reads and writes directly. All Y
 * values grow downward from the top of the screen, which matches the projection built in
 * updateProjection.
 */
public final class AchievementScreen extends ScreenAdapter {
    /**
     * The order of values() sets both the chip order (slot i+1 holds category i) and the indexes
     * of the per-category counter arrays, which are read by ordinal.
     */
    public static final Achievements.AchievementCategory[] filters = Achievements.AchievementCategory.values();
    /**
     * The extra slot 0 is the "all" chip, so every filter-indexed array is one longer than the
     * category list.
     */
    public static final int filterCount = filters.length + 1;
    public static final Color background = new Color(0.04f, 0.04f, 0.10f, 1.0f);

    /** Одна строка списка: либо заголовок секции, либо ачивка. */
    public static final class AchievementRow {
        public String label;                                   // заголовок секции (null → ачивка)
        public Achievements.Achievement achievement;           // ачивка
        public int y;                                          // Y в координатах контента (растёт вниз)
        public int height;                                     // высота
        public String title;                                   // заголовок, уже усечённый под ширину
        public final String[] descLines = new String[2];       // описание, перенесённое максимум в 2 строки
        public int lineCount;                                  // число использованных строк
        public String progressText;                            // подпись прогресса «X / Y»
        public String percentText;                             // процент прогресса
        public float progress;                                 // доля прогресса
        public String tag;                                     // тег «за одну игру»
        public String tooltip;                                 // подсказка (полное название + описание)
        public int textHeight;                                 // высота основного блока строки
        public int sideHeight;                                 // высота блока статуса/прогресса справа
    }

    public final GameContext game;
    public final SpriteBatch batch;
    public Matrix4 projection;
    public boolean pendingRefresh;

    public Panel menu;
    /**
     * Holds the shared achievement list itself, not a copy, so unlock state read here is the live
     * state.
     */
    public ArrayList entries;
    public int unlockedCount;
    public int totalCount;
    public final int[] unlockedPerFilter = new int[filters.length];
    public final int[] totalPerFilter = new int[filters.length];
    /**
     * -1 means no category filter. Otherwise it holds a category ordinal, which is the chip slot
     * minus one.
     */
    public int selectedFilter = -1;
    public int cleanRunBadgeX;
    public int cleanRunBadgeY;
    public int cleanRunBadgeW;
    public int cleanRunBadgeH;
    public String cleanRunBadgeText;
    public String cleanRunBadgeTip;
    public Color cleanRunBadgeColor;

    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public int contentX;
    public int contentWidth;
    public int contentY;
    public boolean showTitle;
    public int titleY;
    public int summaryY;
    public int summaryWidth;
    public int barY;
    public int barHeight;
    public boolean pctFits;
    public String blockedNote;
    public int blockedNoteY;

    /** Фильтры по категориям в несколько строк. */
    public final int[] filterX = new int[filterCount];
    public final int[] filterY = new int[filterCount];
    public final int[] filterWidth = new int[filterCount];
    public int rowHeight;
    /** Названия фильтров рисуются на чипах; иначе только счётчики, а названия уходят в подсказку. */
    public boolean showCounts;
    public final String[] filterNames = new String[filterCount];
    public final String[] filterCounts = new String[filterCount];
    public final String[] filterTooltips = new String[filterCount];

    public int listX;
    public int listY;
    public int listWidth;
    public int listHeight;
    /** Видимая ширина строки (без scrollbar). Всё в строке укладывается именно в неё. */
    public int rowWidth;
    /** Узкая раскладка: прогресс выводится под описанием. */
    public boolean compactLayout;
    public int iconSize;
    /** Ширина блока статуса / прогресс-бара. */
    public int valueWidth;

    public final ArrayList<AchievementRow> rows = new ArrayList<>();
    public final FlingScroller scroll = new FlingScroller();
    public final FadeTimer timer = new FadeTimer();
    /**
     * -1 means no pointer over the screen; drawTooltip returns early on a negative hoverX.
     */
    public int hoverX = -1;
    public int hoverY = -1;
    public int focusIndex = -1;
    /**
     * Goes from 0 to 1 during the screen-wide fade-in and is reset to 0 in show.
     */
    public float fadeProgress = 0f;
    /**
     * Scratch output for HudUtils.wrapLines, shared by every row; addSection copies the lines out
     * into each row's own descLines.
     */
    public final String[] wrapBuffer = new String[2];


    /**
     * The order matters: layout reads the counts for its summary and chip labels, and it ends in
     * rebuildRows, which needs the entries list.
     */
    public AchievementScreen(GameContext game) {
        this.game = game;
        this.batch = game.batch;
        countEntries();
        updateProjection();
        layout();
    }

    /**
     * Slot 0 maps to "all" (-1) and slot n maps to category n-1; for example, slot 3 selects
     * ordinal 2. Clicking the chip that is already selected does nothing: no sound, no rebuild and
     * no restarted animation.
     */
    public static void selectFilter(AchievementScreen screen, int slot) {
        int filter;
        if (slot <= 0) {
            filter = -1;
        } else {
            filter = slot - 1;
        }
        if (filter != screen.selectedFilter) {
            screen.selectedFilter = filter;
            SoundManager.getInstance().play(SoundManager.Sound.BUTTON_CLICK);
            screen.rebuildRows();
            FadeTimer fadeTimer = screen.timer;
            fadeTimer.startTime = System.nanoTime();
            fadeTimer.started = true;
        }
    }

    public static float scrollStep(AchievementScreen screen) {
        // The step is the larger of dp(48) and three and a half title lines; for example, a 20 px
        // title line gives 70 px per step.
        return Math.max(Theme.dp(48), HudUtils.titleLineHeight() * 3.5F);
    }

    @Override
    public final void show() {
        // Counting again on every show keeps the header and chip totals in line with unlocks made
        // since the screen was last open.
        countEntries();
        Budget.inputHandler.setInputProcessor(new ScreenInputAdapter(this, 0));
        updateProjection();
        layout();
        FlingScroller scroller = this.scroll;
        // The scroll is reset here after layout, and rebuildRows inside layout has already zeroed
        // it too, so the screen always opens at the top.
        scroller.targetPos = 0.0F;
        scroller.displayPos = 0.0F;
        scroller.velocity = 0.0F;
        scroller.dragging = false;
        fadeProgress = 0f;
        FadeTimer fadeTimer = this.timer;
        fadeTimer.startTime = System.nanoTime();
        fadeTimer.started = true;
    }

    @Override
    public final void resize(int width, int height) {
        Theme.screenWidth = width;
        Theme.screenHeight = height;
        updateProjection();
        // layout ends in rebuildRows, which zeroes the scroll, so the current position is saved
        // first and then restored.
        float keptScroll = scroll.displayPos;
        layout();
        scroll.jumpTo(keptScroll);
        // Caps the restored position at the new maxPos, because the list may have grown shorter at
        // the new size.
        scroll.displayPos = Math.min(keptScroll, scroll.maxPos);
    }

    public final void updateProjection() {
        int width = LibGdx.graphics.getWidth();
        int height = LibGdx.graphics.getHeight();
        Matrix4 matrix = this.projection = new Matrix4();
        float screenH = height;
        matrix.setToOrtho2D(0, 0, width, screenH);
        // Ось Y направлена вниз: (0,0) — левый верхний угол экрана.
        float[] mat = this.projection.val;
        // In libGDX's column-major Matrix4, entry 5 is the Y scale and entry 13 the Y offset. With
        // -2/height and +1, y=0 maps to clip +1 (top) and y=height maps to -1 (bottom).
        mat[5] = -2.0F / screenH;
        mat[13] = 1.0F;
    }

    public final void countEntries() {
        // Every counter is reset before counting, so calling this again never adds onto old
        // totals.
        ArrayList list = this.entries = Achievements.getInstance().entries;
        this.unlockedCount = 0;
        this.totalCount = list.size();
        for (int i = 0; i < filters.length; ++i) {
            this.unlockedPerFilter[i] = 0;
            this.totalPerFilter[i] = 0;
        }
        // Each achievement counts toward its own category by ordinal; unlocked ones also count
        // toward the screen-wide unlockedCount.
        for (Achievements.Achievement a : (ArrayList<Achievements.Achievement>) this.entries) {
            int index = a.category.ordinal();
            ++this.totalPerFilter[index];
            if (a.unlocked) {
                ++this.unlockedPerFilter[index];
                ++this.unlockedCount;
            }
        }
    }

    public final void layout() {
        int width = Theme.screenWidth;
        int height = Theme.screenHeight;
        // Vertical padding is height/36 clamped to the range dp(10) to dp(26); at dp(n)=n, a 720
        // px screen gets 20 px top and bottom.
        int screenPadX = Theme.dp(16);
        int screenPadY = Math.max(Theme.dp(10), Math.min(Theme.dp(26), height / 36));
        // The panel is at most dp(860) wide and is centred horizontally; on narrow screens it
        // fills the width minus the side padding.
        this.panelWidth = Math.min(Theme.dp(860), width - 2 * screenPadX);
        this.panelHeight = height - 2 * screenPadY;
        this.panelX = (width - this.panelWidth) / 2;
        this.panelY = screenPadY;

        // Panels narrower than dp(520) use the smaller inner padding, which leaves more width for
        // chips and rows.
        int contentPad = this.panelWidth < Theme.dp(520) ? Theme.dp(14) : Theme.dp(24);
        this.contentX = this.panelX + contentPad;
        this.contentWidth = this.panelWidth - 2 * contentPad;

        // contentY is the top of the back-button strip at the bottom of the panel. The list's
        // height is later measured up to this line.
        int buttonHeight = MathUtil.maxDp(18, HudUtils.titleLineHeight(), Theme.dp(44));
        this.contentY = MathUtil.bottomOffset(this.panelY, this.panelHeight, contentPad, buttonHeight);
        int buttonWidth = Math.min(MathUtil.maxDp(48, HudUtils.measureWidth(Theme.titleFont, LanguageManager.translate("menu_back")), Theme.dp(170)), this.contentWidth);

        ArrayList buttons = new ArrayList<>();
        // The back button sits at the bottom right, with its width fitted to its translated label
        // but never wider than the content area.
        TextButton back = new TextButton(this.contentX + this.contentWidth - buttonWidth, this.contentY, buttonWidth, buttonHeight,
            LanguageManager.translate("menu_back"),
            Theme.buttonColor,
            Color.WHITE,
            new Runnable() {
                @Override
                public final void run() {
                    AchievementScreen.this.game.goBack();
                }
            }
        );
        back.wrapping = true;
        buttons.add(back);
        // A new Panel is built on every layout, so widgets from an earlier size are dropped, not
        // moved.
        this.menu = new Panel();
        this.menu.open(this.panelX, this.panelY, this.panelWidth, this.panelHeight, buttons);
        this.menu.setEnabled(true);

        // До трёх попыток: с заголовком и названиями фильтров, без названий, без заголовка —
        // пока списку не хватит высоты хотя бы на две строки.
        int iconH = MathUtil.scaledMax(HudUtils.titleLineHeight(), 1.9F, Theme.dp(36));
        // The list must fit at least two rows of (dp(22) + icon height); for example, a 36 px icon
        // needs (22+36)*2 = 116 px.
        int listMinH = (Theme.dp(22) + iconH) * 2;
        // Attempt 0 keeps the title and chip names, attempt 1 drops the names, and attempt 2 also
        // drops the title and the blocked note. If attempt 2 still falls short, its layout is kept
        // as it is.
        for (int attempt = 0; attempt <= 2; attempt++) {
            int y = this.panelY + contentPad - Theme.dp(2);
            this.showTitle = attempt < 2;
            if (this.showTitle) {
                this.titleY = y;
                y = MathUtil.addDp(8, HudUtils.headerLineHeight(), y);
            }
            this.cleanRunBadgeH = Theme.dp(10) + HudUtils.lineHeight();
            this.summaryWidth = Math.max(HudUtils.headerLineHeight(), this.cleanRunBadgeH);
            this.summaryY = y;
            // A non-null return is a translation key that explains why the clean run is broken; it
            // picks the red badge state and fills the tooltip text.
            String blockReason = WarBalance.cleanRunStatus();
            // Badge states in priority order: mode off (muted), mode on but broken (error colour),
            // mode on and intact (success colour).
            if (!WarBalance.cleanRunEnabled) {
                this.cleanRunBadgeText = LanguageManager.translate("cleanrun_badge_off");
                this.cleanRunBadgeColor = Theme.mutedColor;
            } else if (blockReason != null) {
                this.cleanRunBadgeText = LanguageManager.translate("cleanrun_badge_broken");
                this.cleanRunBadgeColor = Theme.errorColor;
            } else {
                this.cleanRunBadgeText = LanguageManager.translate("cleanrun_badge_on");
                this.cleanRunBadgeColor = Theme.successColor;
            }
            this.cleanRunBadgeTip = "[H]"
                + this.cleanRunBadgeText
                + "\n"
                + LanguageManager.translate("cleanrun_btn_tt")
                + "\n[HR]\n"
                + (blockReason == null ? LanguageManager.translate("cleanrun_tt_ok") : LanguageManager.format("cleanrun_tt_blocked", LanguageManager.translate(blockReason)));
            int cleanBox = Math.max(Theme.dp(6), HudUtils.smallTextHeight());
            int maxCleanW = this.contentWidth / 2;
            // The badge width is the dot, its paddings and the label width, capped at half the
            // content width; any longer label is cut with "..." in drawHeader.
            this.cleanRunBadgeW = Math.min(maxCleanW, cleanBox + Theme.dp(12) + Theme.dp(7) + Theme.textWidth(Theme.bodyFont, this.cleanRunBadgeText) + Theme.dp(12));
            // The badge is right-aligned in the content area, and the percent label's fit is
            // tested against its left edge.
            this.cleanRunBadgeX = this.contentX + this.contentWidth - this.cleanRunBadgeW;
            // summaryWidth is used as the height of the summary row: it is the larger of the
            // header line height and the badge height, and the badge is centred vertically inside
            // it.
            this.cleanRunBadgeY = Util.center(this.summaryWidth, this.cleanRunBadgeH, 2, this.summaryY);
            int unlockableW = Theme.textWidth(Theme.headerFont, this.unlockedCount + " / " + this.totalCount);
            int percentW = HudUtils.measureWidth(Theme.bodyFont, LanguageManager.format("ach_summary_pct", Integer.toString(HudUtils.percent(this.unlockedCount, this.totalCount))));
            int summaryRight = MathUtil.addDp(10, this.contentX + unlockableW, percentW);
            // The percent label is drawn only if the count, a gap and the percent text still end
            // dp(12) to the left of the badge.
            this.pctFits = Theme.dp(12) + summaryRight <= this.cleanRunBadgeX;

            // The segmented progress bar sits below the summary row, and everything below it is
            // measured from its bottom edge.
            int barTop = MathUtil.addDp(8, this.summaryWidth, y);
            this.barHeight = Theme.dp(8);
            this.barY = barTop;
            int y2 = barTop + this.barHeight;
            this.blockedNote = null;
            String blocked = WarBalance.cleanRunStatus();
            // The red note is dropped on the last attempt to win back vertical space; the reason
            // is still available in the badge tooltip.
            if (blocked != null && attempt < 2) {
                this.blockedNote = Theme.wrapText(Theme.bodyFont, LanguageManager.format("cleanrun_tt_blocked", LanguageManager.translate(blocked)), this.contentWidth);
                this.blockedNoteY = Theme.dp(6) + y2;
                y2 = HudUtils.lineHeight() + this.blockedNoteY;
            }
            int y3 = Theme.dp(14) + y2;

            boolean withNames = attempt == 0;
            // The chip height is one text line plus padding, with a floor of dp(32).
            this.rowHeight = MathUtil.maxDp(14, HudUtils.lineHeight(), Theme.dp(32));
            // Slot 0 is the "all" chip, with screen-wide counts; slots 1 and up follow the
            // category order.
            this.filterNames[0] = LanguageManager.translate("ach_filter_all");
            this.filterCounts[0] = this.unlockedCount + "/" + this.totalCount;
            for (int i = 0; i < filters.length; ++i) {
                this.filterNames[i + 1] = LanguageManager.translate(HudUtils.categoryKey(filters[i]));
                this.filterCounts[i + 1] = this.unlockedPerFilter[i] + "/" + this.totalPerFilter[i];
            }
            for (int i = 0; i < filterCount; i++) {
                this.filterTooltips[i] = this.filterNames[i] + "  " + this.filterCounts[i];
            }
            // Chips start with names only on the first attempt. Later attempts use count-only
            // chips from the start.
            this.showCounts = withNames;
            int y4 = this.layoutFilters(y3, withNames);
            // With gap dp(8), two chip rows span 2*rowHeight + dp(8), so a larger span means three
            // or more rows. For example, with rowHeight 32, two rows end at 72 and three rows at
            // 112. In that case the chips are laid out again without names.
            if (this.showCounts && y4 - y3 > Theme.dp(8) + 2 * this.rowHeight) {
                this.showCounts = false;
                y4 = this.layoutFilters(y3, false);
            }
            // The list starts dp(12) below the chips and stops dp(12) above the back button.
            this.listY = Theme.dp(12) + y4;
            this.listHeight = this.contentY - Theme.dp(12) - this.listY;
            if (this.listHeight >= listMinH) break;
        }

        this.listX = this.contentX;
        this.listWidth = this.contentWidth;
        // dp(14) on the right is kept free for the scrollbar; rows, hit tests and edge gradients
        // use rowWidth, not listWidth.
        this.rowWidth = this.listWidth - Theme.dp(14);

        // Rows are built last because their wrapping depends on rowWidth and the scroll limit
        // depends on listHeight, and both are set only here.
        rebuildRows();
    }

    public final int layoutFilters(int yStart, boolean counts) {
        int gap = Theme.dp(8);
        int iconSide = this.rowContentHeight();
        int x = this.contentX;
        int y = yStart;
        // Chips flow left to right and wrap to a new row when they reach the right edge of the
        // content area; the coordinates are stored for drawing and for filterAt.
        for (int i = 0; i < filterCount; i++) {
            // A chip's width is left padding, icon, gap, optional name, count text and dp(11)
            // right padding. It is capped at the content width, so a single chip never overflows.
            int w = Theme.dp(6) + (Theme.dp(10) + iconSide);
            if (counts) {
                w += Theme.textWidth(Theme.bodyFont, this.filterNames[i]) + Theme.dp(6);
            }
            w = HudUtils.measureWidth(Theme.bodyFont, this.filterCounts[i]) + w;
            w = Math.min(Theme.dp(11) + w, this.contentWidth);
            // The chip first in a row is never wrapped, even when it is too wide, so the loop
            // cannot produce an empty row.
            if (x > this.contentX && x + w > this.contentWidth + this.contentX) {
                y = this.rowHeight + gap + y;
                x = this.contentX;
            }
            this.filterX[i] = x;
            this.filterY[i] = y;
            this.filterWidth[i] = w;
            x += w + gap;
        }
        // Returns the bottom edge of the last chip row, which is where the list area starts.
        return y + rowHeight;
    }

    @Override
    public final void render(float delta) {
        // Each frame moves the fade by at most 0.1 s, so a stall cannot skip the animation; at
        // steady frame rates it completes in about 0.22 s.
        float visible = Math.min(delta, 0.1f);
        this.fadeProgress = Math.min(1.0F, visible / 0.22f + this.fadeProgress);
        if (this.menu != null) {
            this.menu.update(delta);
        }
        this.scroll.update(delta);
        BackgroundManager backdrop = BackgroundManager.getInstance();
        backdrop.update(delta);
        GlState.clear(background);
        this.batch.setProjectionMatrix(this.projection);
        this.batch.begin();
        backdrop.draw(this.batch, 1f, 0f, 0f, 0f, 0f);
        // The darkening alpha is 0.7 over dark backdrops and 0.098 over light ones.
        float overlay = (backdrop.isLight() ? 0.14f : 1f) * 0.7f;
        this.batch.setColor(0, 0, 0.02f, overlay);
        ImageManager.getImage(ImageAssets.gradientVerticalFull)
            .draw(this.batch, 0, Theme.screenHeight / 3, Theme.screenWidth, Theme.screenHeight * 2 / 3);
        this.batch.setColor(Color.WHITE);
        float fade = FadeEffect.ease(this.fadeProgress);
        // pushFade reports whether it actually pushed, and the finally block pops only in that
        // case, so the batch state stays balanced even if drawing throws.
        boolean scoped = FadeEffect.pushFade(this.batch, fade);
        try {
            // Draw order sets stacking: panel, header, chips, list, the back button, and the
            // tooltip last so it sits on top of everything.
            Theme.drawPanel(this.batch, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
            this.drawHeader();
            this.drawFilters();
            this.drawRows();
            Panel panel = this.menu;
            if (panel != null) {
                for (BaseActor widget : panel.children) {
                    if (widget != null && widget.visible) {
                        widget.draw(this.batch, 0, 0);
                    }
                }
            }
            this.drawTooltip();
        } finally {
            if (scoped) {
                FadeEffect.popFade(this.batch);
            }
        }
        this.batch.setColor(Color.WHITE);
        this.batch.end();
    }

    public final void drawHeader() {
        if (this.showTitle) {
            String title = LanguageManager.translate("ach_screen_title");
            int titleTextWidth = HudUtils.measureWidth(Theme.headerFont, title);
            int badgeSize = MathUtil.scaledMax(HudUtils.glyphHeight(Theme.headerFont, 13), 1.9f, Theme.dp(18));
            int titleWidth = badgeSize + Theme.dp(10) + titleTextWidth;
            // The icon and title are centred together as one block across the content width.
            int headerX = this.contentX + (this.contentWidth - titleWidth) / 2;
            HudUtils.drawIcon(this.batch, ImageAssets.achievementIcon, headerX, this.titleY + HudUtils.glyphHeight(Theme.headerFont, 13) / 2 - badgeSize / 2, badgeSize, HudUtils.iconTint);
            Theme.drawTitle(headerX + badgeSize + Theme.dp(10), this.titleY, Theme.textColor, this.batch, title);
        }

        String count = this.unlockedCount + " / " + this.totalCount;
        Color baseColor = HudUtils.primaryColor;
        int capHeight = HudUtils.glyphHeight(Theme.headerFont, 13);
        // The count is vertically centred in the summary row. The percent label is then
        // bottom-aligned to the same baseline, using the header cap height minus the small text
        // height.
        int summaryTextY = Util.center(this.summaryWidth, capHeight, 2, this.summaryY);
        Theme.drawHeadline(this.contentX, summaryTextY, Theme.textColor, this.batch, count);
        if (this.pctFits) {
            String pct = LanguageManager.format("ach_summary_pct", Integer.toString(HudUtils.percent(this.unlockedCount, this.totalCount)));
            Theme.drawSmallText(this.contentX + Theme.textWidth(Theme.headerFont, count) + Theme.dp(10), summaryTextY + capHeight - HudUtils.smallTextHeight(), Theme.secondaryTextColor, this.batch, pct);
        }
        // Only the badge background reacts to hover; its tooltip is chosen separately in
        // drawTooltip.
        boolean hover = inRect(this.hoverX, this.hoverY, this.cleanRunBadgeX, this.cleanRunBadgeY, this.cleanRunBadgeW, this.cleanRunBadgeH);
        Theme.fillRect(this.batch, this.cleanRunBadgeX, this.cleanRunBadgeY, this.cleanRunBadgeW, this.cleanRunBadgeH, hover ? Theme.hoverColor : Theme.panelColor);
        Theme.strokeRect(this.cleanRunBadgeX, this.cleanRunBadgeY, this.cleanRunBadgeW, this.cleanRunBadgeH, Math.max(1, Theme.dp(1)), Theme.borderColor, this.batch);
        int box = Math.max(Theme.dp(6), HudUtils.smallTextHeight());
        HudUtils.fillCircle(this.cleanRunBadgeX + Theme.dp(12) + box / 2, this.cleanRunBadgeY + this.cleanRunBadgeH / 2, box, this.cleanRunBadgeColor, this.batch);
        int textXClean = Theme.dp(7) + MathUtil.addDp(12, this.cleanRunBadgeX, box);
        // The badge label is cut to fit between the text start and dp(10) from the badge's right
        // edge.
        String badgeText = Theme.truncate(Theme.bodyFont, this.cleanRunBadgeText, MathUtil.subtractDp(10, this.cleanRunBadgeX + this.cleanRunBadgeW, textXClean), "...");
        Theme.drawText(textXClean, Theme.centerTextY(Theme.bodyFont, this.cleanRunBadgeY, this.cleanRunBadgeH), Theme.textColor, this.batch, badgeText);

        // The grey track spans the whole width. Coloured segments then stack on it per category,
        // so the coloured total equals the unlocked share.
        Theme.fillRect(this.batch, this.contentX, this.barY, this.contentWidth, this.barHeight, Theme.borderColor);
        int filled = 0;
        for (int i = 0; i < filters.length; ++i) {
            // Categories with no unlocks are skipped, and an empty achievement list draws no
            // segments, which also avoids dividing by zero.
            if (this.unlockedPerFilter[i] == 0 || this.totalCount == 0) continue;
            // Edges come from the running sum, so rounding never leaves gaps. For example, with 40
            // achievements and width 400, 10 unlocked in the first category fill 0 to 100 and 6 in
            // the next fill 100 to 160.
            int startX = this.contentX + Math.round((float) filled / (float) this.totalCount * (float) this.contentWidth);
            filled += this.unlockedPerFilter[i];
            int endX = this.contentX + Math.round((float) filled / (float) this.totalCount * (float) this.contentWidth);
            Theme.fillRect(this.batch, startX, this.barY, Math.max(1, endX - startX), this.barHeight, HudUtils.categoryColor(filters[i]));
        }
        // blockedNote is null unless layout found a block reason and kept the note.
        if (this.blockedNote != null) {
            Theme.drawSmallText(this.contentX, this.blockedNoteY, Theme.errorColor, this.batch, this.blockedNote);
        }
    }

    public final void drawFilters() {
        int contentH = this.rowContentHeight();
        int accentW = Math.max(1, Theme.dp(1));
        for (int i = 0; i < filterCount; ++i) {
            // Turns selectedFilter back into a chip slot: -1 becomes 0, and ordinal n becomes n+1.
            int selectedSlot = this.selectedFilter == -1 ? 0 : this.selectedFilter + 1;
            boolean selected = i == selectedSlot;
            boolean hovered = !selected && inRect(this.hoverX, this.hoverY, this.filterX[i], this.filterY[i], this.filterWidth[i], this.rowHeight);
            // The "all" chip uses the text colour as its accent; category chips use the category
            // colour, which fills the whole chip when it is selected.
            Color accent = i == 0 ? Theme.textColor : HudUtils.categoryColor(filters[i - 1]);
            Color bg = selected ? accent : (hovered ? Theme.hoverColor : Theme.panelColor);
            Theme.fillRect(this.batch, this.filterX[i], this.filterY[i], this.filterWidth[i], this.rowHeight, bg);
            Theme.strokeRect(this.filterX[i], this.filterY[i], this.filterWidth[i], this.rowHeight, accentW, selected ? accent : Theme.borderColor, this.batch);

            // On a selected chip, text and icon switch to a colour that contrasts with the accent
            // fill.
            Color fg = selected ? Theme.contrastColor(accent) : Theme.textColor;
            Color iCol = selected ? fg : (i == 0 ? Theme.accentColor : accent);
            int iconLeft = this.filterX[i] + Theme.dp(10);
            int iTex;
            if (i == 0) {
                iTex = ImageAssets.achievementIcon;
            } else {
                Achievements.AchievementCategory category = filters[i - 1];
                if (category == null) {
                    iTex = ImageAssets.helpIcon;
                } else {
                    // Only the first four category ordinals have their own icons; any higher
                    // ordinal falls back to the generic icon.
                    int ordinal = category.ordinal();
                    iTex = ordinal != 0
                        ? ordinal != 1 ? ordinal != 2 ? ordinal != 3 ? ImageAssets.helpIcon : ImageAssets.autoAwesomeIcon
                        : ImageAssets.achievementIcon : ImageAssets.workspacePremiumIcon
                        : ImageAssets.trophyIcon;
                }
            }
            HudUtils.drawIcon(this.batch, iTex, iconLeft, Util.center(this.rowHeight, contentH, 2, this.filterY[i]), contentH, iCol);
            int textLeft = MathUtil.addDp(6, contentH, iconLeft);
            int contentMidY = Theme.centerTextY(Theme.bodyFont, this.filterY[i], this.rowHeight);
            int canvasRight = this.filterX[i] + this.filterWidth[i];
            // The count is right-aligned dp(11) inside the chip edge, and the name gets whatever
            // room is left to its left minus dp(6).
            int padRight = canvasRight - Theme.dp(11);
            int countW = HudUtils.measureWidth(Theme.bodyFont, this.filterCounts[i]);
            // Without names, the chip shows only its icon and count, and the name goes into the
            // filter tooltip.
            if (this.showCounts) {
                Theme.drawText(textLeft, contentMidY, fg, this.batch,
                    Theme.truncate(Theme.bodyFont, this.filterNames[i], MathUtil.subtractDp(6, padRight - countW, textLeft), "..."));
            }
            // The count text is measured again here with the same font and string as in
            // layoutFilters, so it lands in the width reserved there.
            Theme.drawSmallText(padRight - countW, contentMidY, selected ? fg : Theme.secondaryTextColor, this.batch, this.filterCounts[i]);
        }
    }

    /** Размер иконки на чипе фильтра. */
    public final int rowContentHeight() {
        // The icon is about 1.1 text lines tall, at least dp(14), but always leaves dp(12) of
        // vertical padding in the chip. For example, a 20 px line and a 32 px chip give min(20,
        // 22) = 20.
        return Math.min(this.rowHeight - Theme.dp(12), Math.max(Theme.dp(14), Math.round(HudUtils.lineHeight() * 1.1f)));
    }

    public final void drawRows() {
        FlingScroller scroller = this.scroll;
        int screenH = Theme.screenHeight;
        // Anything already batched is flushed before the scissor is turned on, so earlier drawing
        // is not clipped to the list.
        this.batch.flush();
        // 3089 = GL_SCISSOR_TEST: строки обрезаются по области списка.
        LibGdx.gl.glEnable(3089);
        // The scissor rectangle takes a bottom-left origin, so the list's bottom edge is converted
        // as screenHeight - (listY + listHeight).
        ParcelZipUtil.setScissor(this.listX, screenH - (this.listY + this.listHeight), this.listWidth, this.listHeight);
        try {
            // Turns a row's content Y into a screen Y; rows move up as the scroll position grows.
            int translate = this.listY - Math.round(scroller.displayPos);
            // Row hover is turned off while dragging, so rows do not flicker under a moving
            // finger.
            boolean rowHover = !scroller.dragging && this.isInList(this.hoverX, this.hoverY);
            int animationStep = 0;
            for (AchievementRow row : rows) {
                int y = translate + row.y;
                // Rows are stored in increasing Y, so rows fully above the view are skipped and
                // the first row below it ends the loop.
                if (y + row.height < this.listY) continue;
                if (y > this.listY + this.listHeight) break;
                // The step counts only rows that are drawn, so the stagger always starts with the
                // top visible row, whatever the scroll position.
                float alpha = this.timer.getStaggeredAlpha(animationStep++);
                // Rows that are still fading slide up into place from at most dp(12) below; at
                // alpha 0.5 the offset is dp(6).
                int slide = Math.round((1.0f - alpha) * (float) Theme.dp(12));
                boolean pushed = alpha < 1.0f && FadeEffect.pushFade(this.batch, alpha);
                try {
                    if (row.label != null) {
                        this.drawRowLabel(row, this.listX, y + slide);
                    } else {
                        // The pointer must be left of rowWidth, so the scrollbar strip never
                        // highlights a row.
                        boolean hover = rowHover && this.hoverY >= y && this.hoverY < y + row.height && this.hoverX < this.listX + this.rowWidth;
                        this.drawAchievementRow(row, this.listX, y + slide, hover);
                    }
                } finally {
                    if (pushed) {
                        FadeEffect.popFade(this.batch);
                    }
                }
            }
        } finally {
            // Flushing inside the scissor makes sure the last rows are clipped before the test is
            // turned off.
            this.batch.flush();
            LibGdx.gl.glDisable(3089);
        }

        int fade = Theme.dp(14);
        // The top fade appears once the list has scrolled more than 1 px, and the bottom fade
        // until the list is within 1 px of maxPos.
        if (scroller.displayPos > 1.0f) {
            WidgetUtils.drawGradientBar(0.22f, this.listX, this.listY, this.rowWidth, fade, this.batch, true);
        }
        if (scroller.displayPos < scroller.maxPos - 1.0f) {
            WidgetUtils.drawGradientBar(0.22f, this.listX, this.listY + this.listHeight - fade, this.rowWidth, fade, this.batch, false);
        }

        // The scrollbar is drawn after the scissor is off, in the dp(6) strip to the right of
        // rowWidth.
        HudUtils.drawScrollbar(scroller.displayPos, scroller.maxPos, this.listX + this.listWidth - Theme.dp(6), this.listY, Theme.dp(6), this.listHeight, this.batch);
    }

    public final void drawAchievementRow(AchievementRow row, int x, int y, boolean hovered) {
        Achievements.Achievement a = row.achievement;
        // Unlocked rows get the panel background and a dp(3) accent stripe on the left; locked
        // rows use the dimmer locked colour.
        boolean earned = a.unlocked;
        Color accent = HudUtils.categoryColor(a.category);
        Color bg = hovered ? Theme.hoverColor : (earned ? Theme.panelColor : Theme.lockedRowColor);
        Theme.fillRect(this.batch, x, y, this.rowWidth, row.height, bg);
        if (earned) {
            Theme.fillRect(this.batch, x, y, Theme.dp(3), row.height, accent);
        }

        int iconPad = Theme.dp(14);
        int iconCenterX = x + iconPad + this.iconSize / 2;
        int iconCenterY = y + row.height / 2;
        // The inner circle is smaller than the outer one by twice a margin of at least dp(2) that
        // scales with the icon, so the outer circle shows as a ring.
        int iconRingSize = this.iconSize - 2 * MathUtil.scaledMax(this.iconSize, 0.09f, Theme.dp(2));
        HudUtils.fillCircle(iconCenterX, iconCenterY, this.iconSize, earned ? accent : Theme.borderColor, this.batch);
        HudUtils.fillCircle(iconCenterX, iconCenterY, iconRingSize, earned ? Theme.panelColor : bg, this.batch);
        // The glyph takes 52% of the icon size; a 36 px icon gives a 19 px glyph.
        int glyph = Math.round((float) this.iconSize * 0.52f);
        Color glyphTint = earned ? accent : Theme.dimIconColor;
        HudUtils.drawIcon(this.batch, a.icon, iconCenterX - glyph / 2, iconCenterY - glyph / 2, glyph, glyphTint);

        int textLeft = x + iconPad + this.iconSize + Theme.dp(12);
        int titleH = HudUtils.titleLineHeight();
        int lineH = HudUtils.lineHeight();
        // The shift corrects for the gap between line height and drawn glyph height, using the
        // body metrics when there is a description and the title metrics when there is not.
        int titleShift = (row.lineCount > 0 ? lineH - HudUtils.smallTextHeight() : titleH - HudUtils.glyphHeight(Theme.titleFont, 10)) / 2;
        // The text block of textHeight is centred vertically in the row, nudged by the shift
        // above.
        int titleY = y + (row.height - (row.textHeight - titleShift)) / 2;
        Theme.drawFontText(this.batch, Theme.titleFont, row.title, textLeft, titleY, Theme.textColor);
        int bodyY = titleY + titleH + Theme.dp(3);
        for (int i = 0; i < row.lineCount; ++i) {
            Theme.drawSmallText(textLeft, bodyY + i * lineH, Theme.secondaryTextColor, this.batch, row.descLines[i]);
        }

        int rightAreaX = x + this.rowWidth - iconPad;
        int trackY = y + row.height / 2;
        // Compact rows stack the progress text, bar and tag under the description and keep only a
        // check or the percent at the right, centred vertically.
        if (this.compactLayout) {
            // tagTop moves down past each piece that is drawn, so the tag ends up under the bar
            // when there is one and under the description when there is not.
            int tagTop = bodyY + row.lineCount * lineH;
            if (row.progressText != null) {
                int metricLineTop = tagTop + Theme.dp(6);
                Theme.drawText(textLeft, metricLineTop, Theme.textColor, this.batch, row.progressText);
                int compactBarY = MathUtil.addDp(4, lineH, metricLineTop);
                int compactBarW = MathUtil.subtractDp(10, rightAreaX - this.valueWidth, textLeft);
                HudUtils.drawProgressBar(row.progress, textLeft, compactBarY, compactBarW, Theme.dp(6), accent, Theme.borderColor, this.batch);
                tagTop = compactBarY + Theme.dp(6);
            }
            if (row.tag != null) {
                Theme.drawSmallText(textLeft, tagTop + Theme.dp(3), Theme.secondaryTextColor, this.batch, row.tag);
            }
            // An unlocked row shows only the check icon; the percent is shown only for locked rows
            // that have progress text.
            if (earned) {
                int checkSide = Math.round((float) titleH * 1.1f);
                HudUtils.drawIcon(this.batch, ImageAssets.checkIcon, rightAreaX - checkSide, trackY - checkSide / 2, checkSide, Theme.successColor);
            } else if (row.percentText != null) {
                Theme.drawRightAligned(this.batch, Theme.bodyFont, row.percentText, rightAreaX, trackY - HudUtils.smallTextHeight() / 2, Theme.textColor);
            }
            return;
        }

        // Wide rows keep a valueWidth column on the right for status, progress text, bar and tag.
        int trackRight = rightAreaX - this.valueWidth;
        // Unlocked rows show a check and a "done" label, right-aligned, and nothing else on the
        // right.
        if (earned) {
            String label = LanguageManager.translate("ach_status_done");
            int checkSide = Math.round((float) lineH * 1.15f);
            int checkLeft = MathUtil.subtractDp(6, rightAreaX - Theme.textWidth(Theme.bodyFont, label), checkSide);
            HudUtils.drawIcon(this.batch, ImageAssets.checkIcon, checkLeft, trackY - checkSide / 2, checkSide, Theme.successColor);
            Theme.drawText(checkLeft + checkSide + Theme.dp(6), trackY - HudUtils.smallTextHeight() / 2, Theme.successColor, this.batch, label);
            return;
        }
        // Locked rows without a progress target (target of 1 or less) show nothing on the right.
        if (row.progressText != null) {
            // The progress block of sideHeight is centred vertically in the row.
            int metricTop = Util.center(row.height, row.sideHeight, 2, y);
            Theme.drawText(trackRight, metricTop, Theme.textColor, this.batch, row.progressText);
            // The percent is right-aligned in the column. The progress text was cut in addSection
            // to leave room for "100%" plus dp(8).
            Theme.drawSmallText(rightAreaX - HudUtils.measureWidth(Theme.bodyFont, row.percentText), metricTop, Theme.secondaryTextColor, this.batch, row.percentText);
            int trackTop = metricTop + lineH + Theme.dp(5);
            HudUtils.drawProgressBar(row.progress, trackRight, trackTop, this.valueWidth, Theme.dp(6), accent, Theme.borderColor, this.batch);
            if (row.tag != null) {
                Theme.drawSmallText(trackRight, trackTop + Theme.dp(6) + Theme.dp(4), Theme.secondaryTextColor, this.batch, row.tag);
            }
        }
    }

    public final void drawRowLabel(AchievementRow row, int x, int y) {
        int lineH = HudUtils.lineHeight();
        // The label sits dp(8) above the bottom of the header row, so the extra top gap of a
        // non-first header stays above it.
        int labelY = MathUtil.subtractDp(8, y + row.height, lineH);
        Theme.drawText(x + Theme.dp(2), labelY, Theme.secondaryTextColor, this.batch, row.label);
        int labelW = Theme.textWidth(Theme.bodyFont, row.label);
        int ruleY = labelY + HudUtils.smallTextHeight() / 2;
        // The divider runs from dp(10) after the label to the right edge of the row, and is drawn
        // only if that leaves any length.
        int ruleX = MathUtil.addDp(2, x, labelW) + Theme.dp(10);
        int ruleRight = x + this.rowWidth;
        if (ruleX < ruleRight) {
            Theme.fillRect(this.batch, ruleX, ruleY, ruleRight - ruleX, Math.max(1, Theme.dp(1)), Theme.borderColor);
        }
    }

    public final void rebuildRows() {
        this.rows.clear();
        // Locked and unlocked achievements go into separate sections, and only those in the
        // selected category are kept.
        ArrayList todo = new ArrayList<>();
        ArrayList done = new ArrayList<>();
        for (Achievements.Achievement a : (ArrayList<Achievements.Achievement>) this.entries) {
            if (this.selectedFilter != -1 && a.category.ordinal() != this.selectedFilter) continue;
            (a.unlocked ? done : todo).add(a);
        }
        // Only the locked list is sorted; unlocked rows keep the order of the shared list.
        Collections.sort(todo, new ByValueComparator());
        // Rows narrower than dp(470) use the compact layout.
        this.compactLayout = this.rowWidth < Theme.dp(470);
        this.iconSize = MathUtil.scaledMax(HudUtils.titleLineHeight(), 1.9f, Theme.dp(36));
        if (this.compactLayout) {
            int percentW = HudUtils.measureWidth(Theme.bodyFont, "100%");
            this.valueWidth = MathUtil.scaledMax(HudUtils.titleLineHeight(), 1.2f, percentW);
        } else {
            // In wide rows the value column is 27% of the row width, clamped to dp(130) to
            // dp(210); a 600 px row gives 162 px.
            this.valueWidth = Math.max(Theme.dp(130), Math.min(Theme.dp(210), this.rowWidth * 27 / 100));
        }

        int py = 0;
        // The locked section comes first; it is built only if it has entries, so an empty section
        // gets no header.
        if (!todo.isEmpty()) {
            py = this.addSection(LanguageManager.translate("ach_section_locked"), todo, 0, true);
        }
        // The unlocked section counts as first only when there is no locked section, which drops
        // its top gap. maxPos is the total content height minus the visible height, floored at 0.
        float maxPos = Math.max(0,
            (!done.isEmpty() ? this.addSection(LanguageManager.translate("ach_section_unlocked"), done, py, todo.isEmpty()) : py)
                - this.listHeight);
        FlingScroller scroller = this.scroll;
        // The clamp calls below are made before the position is zeroed, so after every rebuild the
        // list always shows its top.
        scroller.maxPos = Math.max(0.0F, maxPos);
        scroller.targetPos = scroller.clamp(scroller.targetPos);
        scroller.clamp(scroller.displayPos);
        scroller.targetPos = 0.0F;
        scroller.displayPos = 0.0F;
        scroller.velocity = 0.0F;
        scroller.dragging = false;
    }

    public final int addSection(String title, ArrayList list, int py, boolean first) {
        AchievementRow header = new AchievementRow();
        // Заголовок секции + количество; линия-разделитель дорисовывается в drawRowLabel.
        header.label = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(title, "  ").append(list.size()).toString();
        header.y = py;
        // A header that is not the first gets dp(10) of extra space above it to set it apart from
        // the section before.
        header.height = (first ? 0 : Theme.dp(10)) + HudUtils.lineHeight() + Theme.dp(8);
        this.rows.add(header);
        py += header.height;

        for (Achievements.Achievement a : (ArrayList<Achievements.Achievement>) list) {
            AchievementRow r = new AchievementRow();
            r.achievement = a;
            // Text starts after the left padding, the icon and a dp(12) gap, the same as in
            // drawAchievementRow.
            int textLeft = Theme.dp(14) + this.iconSize + Theme.dp(12);
            boolean earned = a.unlocked;
            long target = a.target;
            boolean hasProgress;
            if (!earned) {
                Color baseColor = HudUtils.primaryColor;
                // Only locked achievements with a target above 1 get a progress display; a target
                // of 1 is a plain yes or no.
                hasProgress = target > 1L;
            } else {
                hasProgress = false;
            }
            boolean hasStatus = earned || hasProgress;
            // Width is kept on the right for the status block only when something will be drawn
            // there (a check, or progress).
            int blockW = hasStatus ? this.valueWidth + (this.compactLayout ? Theme.dp(10) : Theme.dp(16)) : 0;
            // This width is shared by the title, the description wrap and, in compact mode, the
            // progress text and tag.
            int textW = this.rowWidth - textLeft - Theme.dp(14) - blockW;
            float maxW = textW;
            r.title = Theme.truncate(Theme.titleFont, LanguageManager.translate(a.nameKey), maxW, "...");

            // Описание переносится максимум в 2 строки; если текст не уместился — полный уходит в подсказку.
            int further = HudUtils.wrapLines(Theme.bodyFont, LanguageManager.translate(a.descriptionKey), textW, this.wrapBuffer);
            // A negative return from wrapLines means the description did not fit in two lines.
            // That, or a title cut by truncate, adds a tooltip with the full name and description.
            if (further < 0 || !r.title.equals(LanguageManager.translate(a.nameKey))) {
                r.tooltip = "[H]" + LanguageManager.translate(a.nameKey) + "\n" + LanguageManager.translate(a.descriptionKey);
            }
            // The absolute value gives the number of lines written into wrapBuffer, whether or not
            // the text was cut.
            r.lineCount = Math.abs(further);
            for (int line = 0; line < r.lineCount; line++) r.descLines[line] = this.wrapBuffer[line];

            if (hasProgress) {
                // The bar uses progressRatio, while the percent text clamps progress to the
                // target, so the percent never goes above 100.
                r.progress = a.progressRatio();
                StringBuilder builder = new StringBuilder();
                r.percentText = Util.concat(HudUtils.percent(Math.min(a.progress, target), target), "%", builder);
                // The denominator is at least 1 and reached is clamped into 0 to denom, so the "X
                // / Y" text never shows a negative value or a value above the target.
                long denom = Math.max(1L, target);
                long reached = Math.max(0L, Math.min(a.progress, denom));
                // Three ids are shown as durations, one in short form; all others use plain number
                // formatting.
                r.progressText = "ach_veteran".equals(a.id) || "ach_afk_empire".equals(a.id) ? HudUtils.formatDuration(reached) + " / " + HudUtils.formatDuration(denom)
                    : ("ach_pacifist".equals(a.id) ? HudUtils.formatShortDuration(reached) + " / " + HudUtils.formatShortDuration(denom)
                        : HudUtils.formatNumber(reached) + " / " + HudUtils.formatNumber(denom));
            }
            // The one-game tag is shown only while the achievement is still locked.
            if (a.singleGame && !a.unlocked) r.tag = LanguageManager.translate("ach_tag_one_game");

            int lineH = HudUtils.lineHeight();
            int titleH = HudUtils.titleLineHeight();
            // The text block is a title line plus, when there is a description, a dp(3) gap and
            // one line per description line.
            r.textHeight = titleH + (r.lineCount > 0 ? Theme.dp(3) + lineH * r.lineCount : 0);
            // Compact rows stack the progress line, bar and tag into textHeight; wide rows put
            // them into sideHeight.
            if (this.compactLayout) {
                if (hasProgress) {
                    r.progressText = Theme.truncate(Theme.bodyFont, r.progressText, maxW, "...");
                    r.textHeight = MathUtil.addDp(6, Theme.dp(4) + (Theme.dp(6) + lineH), r.textHeight);
                }
                if (r.tag != null) {
                    r.tag = Theme.wrapText(Theme.bodyFont, r.tag, maxW);
                    r.textHeight = MathUtil.addDp(3, lineH, r.textHeight);
                }
                r.sideHeight = HudUtils.titleLineHeight();
            } else if (hasProgress) {
                int percentW = HudUtils.measureWidth(Theme.bodyFont, "100%");
                r.progressText = Theme.truncate(Theme.bodyFont, r.progressText, this.valueWidth - percentW - Theme.dp(8), "...");
                r.sideHeight = Theme.dp(6) + (Theme.dp(5) + lineH);
                if (r.tag != null) {
                    r.tag = Theme.wrapText(Theme.bodyFont, r.tag, this.valueWidth);
                    r.sideHeight = MathUtil.addDp(4, lineH, r.sideHeight);
                }
            } else {
                r.sideHeight = HudUtils.titleLineHeight();
            }
            // The row is as tall as the tallest of the icon, text block and side block, plus
            // padding.
            r.height = MathUtil.addGaps(11, 2, Math.max(this.iconSize, Math.max(r.textHeight, r.sideHeight)));
            r.y = py;
            this.rows.add(r);
            // The next row starts after this one plus a small gap; the final value is the
            // section's bottom edge.
            py = MathUtil.addDp(6, r.height, py);
        }
        return py;
    }

    /** One keyboard scroll step: the height of a row without description plus the gap to the next. */
    public static int rowHeight(AchievementScreen screen) {
        return screen.iconSize + Theme.dp(11) * 2 + Theme.dp(6);
    }

    public final int filterAt(int mouseX, int mouseY) {
        for (int i = 0; i < filterCount; ++i) {
            // Chips use half-open bounds like inRect, so a pointer on the boundary between two
            // chips hits only one.
            if (mouseX < this.filterX[i] || mouseX >= this.filterX[i] + this.filterWidth[i]) continue;
            if (mouseY >= this.filterY[i] && mouseY < this.filterY[i] + this.rowHeight) return i;
        }
        // The returned index is a chip slot (0 is "all"), the same numbering selectFilter expects.
        return -1;
    }

    public final boolean isInList(int x, int y) {
        // This tests the whole list rectangle, scrollbar strip included.
        return x >= this.listX && x < this.listX + this.listWidth && y >= this.listY && y < this.listY + this.listHeight;
    }

    public final void drawTooltip() {
        // No tooltip appears while the pointer is away or during a drag.
        if (this.hoverX < 0 || this.scroll.dragging) return;
        String tip = null;
        // Priority order: badge, then chip, then list row; only the first match is shown.
        if (inRect(this.hoverX, this.hoverY, this.cleanRunBadgeX, this.cleanRunBadgeY, this.cleanRunBadgeW, this.cleanRunBadgeH)) {
            tip = this.cleanRunBadgeTip;
        } else if (!this.showCounts) {
            int fi = this.filterAt(this.hoverX, this.hoverY);
            if (fi >= 0) tip = this.filterTooltips[fi];
        }
        // Uses the same content-to-screen offset as drawRows, so the row under the pointer is the
        // one drawn there.
        if (tip == null && this.isInList(this.hoverX, this.hoverY)) {
            int translate = this.listY - Math.round(this.scroll.displayPos);
            for (AchievementRow r : rows) {
                int y = translate + r.y;
                if (this.hoverY >= y && this.hoverY < y + r.height) {
                    // Section headers and rows whose text fit have a null tooltip, so nothing is
                    // shown for them.
                    tip = r.tooltip;
                    break;
                }
            }
        }
        if (tip != null) {
            Tooltip.showAtPointer(this.batch, tip, null);
        }
    }

    /**
     * The right and bottom edges are excluded, so the same point never hits two rectangles that
     * touch.
     */
    public static boolean inRect(int mx, int my, int rx, int ry, int rw, int rh) {
        return mx >= rx && mx < rx + rw && my >= ry && my < ry + rh;
    }
}
