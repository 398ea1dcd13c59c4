/*
 * Shows a modal, scrollable ranking of countries with five tabs: the overall score plus four
 * criteria. Each frame, drawContent lays out the header, the player's summary card, the tabs, the
 * column header, the clipped row list, the scrollbar and the footer. Row data is rebuilt only when
 * the ranking object, the tab or the player's country changes. Every pass also rebuilds a list of
 * hit regions in drawing order. touchDown, touchDragged and touchUp test against that list, so
 * input always matches the last frame drawn. updateAnimation moves the scroll, fling and expand
 * animations forward between frames, and selectTab and touchUp start them.
 */
package app.ui;

import app.core.AppSupport;
import app.core.Align;
import app.core.Budget;
import app.draw.CountryFlagManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.LayoutMath;
import app.editor.MapScreen;
import app.editor.MapScreen.ScreenHolder;
import app.editor.Navigator;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.editor.WarManager;
import app.effects.FadeEffect;
import app.effects.FadeTimer;
import app.effects.Transition;
import app.game.SoundManager;
import app.util.MathUtil;
import app.util.ParcelZipUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;
import java.util.List;

import ru.nortarex.david.cgs.game.CountryRanking;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.menus.MainMenu;

/**
 * Scrollable country rating panel: a tabbed ranking table with an expandable detail block per
 * country and a summary card for the player's own country.
 */
public final class RatingPanel extends Panel {

    // -------------------------------------------------------------------------
    // Visual constants.
    // -------------------------------------------------------------------------

    public static final Color DIM_OVERLAY = new Color(0f, 0f, 0f, 0.45f);
    /**
     * Each themed colour is built by UiDraw.themedColor from two hex variants. PANEL_BG fills both
     * the player's own row and the summary card.
     */
    public static final Color PANEL_BG = UiDraw.themedColor("efe1b8ff", "3a3223ff");
    /**
     * GOLD, GREY and BRONZE colour the medal discs behind ranks 1, 2 and 3 in drawRow.
     */
    public static final Color GOLD = UiDraw.themedColor("d8b03aff", "d8b03aff");
    public static final Color GREY = UiDraw.themedColor("bcc1c8ff", "b3b9c1ff");
    public static final Color BRONZE = UiDraw.themedColor("cb8c4eff", "c98a4dff");
    public static final Color MUTED_TEXT = UiDraw.themedColor("5b4f43ff", "cfc4b6ff");
    /**
     * AMBER, RED, BLUE and GREEN are the accents for tabs 1 to 4 through tabColor. They colour the
     * tab underline, the share bar and the detail-grid icons.
     */
    public static final Color AMBER = UiDraw.themedColor("9c6d00ff", "e7b73cff");
    public static final Color RED = UiDraw.themedColor("a3271eff", "e0554aff");
    public static final Color BLUE = UiDraw.themedColor("2f5f9eff", "6ea2e0ff");
    public static final Color GREEN = UiDraw.themedColor("2d6b3fff", "5fbf73ff");
    /**
     * Plain colour, not themed; it tints the trophy icon in the header.
     */
    public static final Color SELECTED_GOLD = new Color(0.890f, 0.702f, 0.255f, 1f);
    /**
     * Aliases, so the drawing code below reads from a single set of names.
     */
    public static final Color TEXT_PRIMARY = UiDraw.TEXT_PRIMARY;
    public static final Color TEXT_SECONDARY = UiDraw.TEXT_SECONDARY;

    // -------------------------------------------------------------------------
    // Runtime state.
    // -------------------------------------------------------------------------

    public CountryRanking ratings;

    /**
     * The ranking the current rows were built from. drawContent compares it by identity with the
     * fresh ranking to decide whether to rebuild.
     */
    public CountryRanking previousRatings;

    /**
     * The player's country, or null once the player is eliminated. previousSelected holds the
     * value used for the last rebuild, so a change of country also triggers a rebuild.
     */
    public CountryState selectedPower;
    public CountryState previousSelected;

    /**
     * Set only during a rebuild in which the player holds a positive overall rank. While it is
     * null, the summary card and the footer "my country" button are skipped.
     */
    public String selectedTitle;
    public String selectedBadge;
    public String selectedShare;
    public String aheadText;
    public String behindText;
    public String trendText;
    /**
     * Integer.signum(prevRank - rank): +1 when the rank number fell (the player improved), -1 when
     * it rose, 0 when there is no previous rank.
     */
    public int trendSign;
    /**
     * The suffix drawn after the player's name, built as " (" + translated word + ")".
     */
    public String myLabel;
    /**
     * Cached countdown label. It is only reformatted when lastUpdateDays changes.
     */
    public String nextUpdateText;
    /**
     * The single expanded row, matched by identity with RatingRow.power. Null means every row is
     * collapsed.
     */
    public CountryState expandedPower;
    /**
     * Pending scroll request for the expanded row: 0 none, 1 scroll smoothly just far enough, 2
     * jump so the row is centred. scrollToSelected consumes it and sets it back to 0.
     */
    public int expandState;
    /**
     * When set, the next drawContent with a real batch ticks the transition once. If that tick
     * does not leave the transition opening, the row reveal and the slide animation are cancelled.
     */
    public boolean needsRefresh;
    /**
     * Set by selectTab. Once set, the player's row is left out of the staggered fade so that it
     * can slide on its own instead.
     */
    public boolean tabSwitched;
    /**
     * One-shot flag. The next drawContent turns the captured scrollTarget into a slide animation
     * and clears the flag.
     */
    public boolean animateTabSwitch;
    /**
     * Screen offset of the player's row relative to the list top, captured before a tab switch and
     * clamped to [-rowPadding(), listHeight].
     */
    public float scrollTarget;

    /**
     * scrollAnimating, scrollOffset, scrollDelta and scrollStartNanos together describe the
     * player-row slide that currentOffset evaluates.
     */
    public boolean scrollAnimating;

    public float scrollOffset;

    public float scrollDelta;

    public long scrollStartNanos;

    /**
     * Pixels the list content is scrolled up. drawContent clamps it to [0, maxScroll] every frame.
     */
    public float scrollY;

    /**
     * Fling speed in pixels per second. It is seeded by dragging and decayed in updateAnimation.
     */
    public float scrollVelocity;
    /**
     * maxScroll is contentHeight minus listHeight, floored at 0.
     */
    public float maxScroll;
    public int contentHeight;
    /**
     * The list viewport, recorded during drawContent. The touch handlers and scrollToSelected read
     * it between frames.
     */
    public int listX;
    public int listY;

    public int listWidth;

    public int listHeight;
    /**
     * Number of valid entries at the front of hitRegions. It is reset to 0 at the start of each
     * drawContent, and entries past it are stale pooled objects.
     */
    public int hitCount;
    /**
     * Y of the last touch-down, used to tell a tap from a drag and to check that the drag began
     * inside the list.
     */
    public int touchDownY;
    /**
     * True only while the rows are being drawn. During that time addHitRegion trims regions to the
     * clip rectangle.
     */
    public boolean clipping;
    /**
     * Y of the previous drag event. Each drag scrolls by the difference from it.
     */
    public int lastTouchY;

    /**
     * Clip rectangle copied from the list viewport while clipping is on.
     */
    public int clipX;
    /**
     * True from the moment a drag passes the jitter threshold until touch-up. While it is set,
     * press feedback and smooth scrolling are suppressed.
     */
    public boolean dragScrolling;

    public int clipY;

    public int clipW;
    /**
     * Index of the pressed region, paired with pressedAction. A release fires only when both still
     * match.
     */
    public int pressedIndex;

    public int clipH;
    /**
     * closeDialog reads and clears this to decide whether to refresh the map screen's active
     * panel. The "show country" action clears it without refreshing.
     */
    public boolean pendingRefresh;
    public Object dialogOwner;
    /**
     * Gives access to the MapScreen through holder.owner. A null holder makes closeDialog and the
     * "show country" action do nothing beyond hiding the panel.
     */
    public ScreenHolder screenHolder;
    /**
     * Pool of HitRegion objects, reused each frame so that touch handling allocates nothing.
     */
    public final ArrayList hitRegions = new ArrayList<>();
    /**
     * rows holds the RatingRow objects currently shown, in ranking order. spareRows holds recycled
     * ones that the next rebuild takes from.
     */
    public final ArrayList rows = new ArrayList<>();
    public final ArrayList spareRows = new ArrayList<>();
    /**
     * 0 is the overall ranking; tabs 1 to 4 select criteria 0 to 3 of CountryRanking.
     */
    public int tab = 0;
    /**
     * Starts at -1 so the first drawContent always rebuilds. selectTab also uses it to tell that
     * no layout exists yet.
     */
    public int lastTab = -1;
    /**
     * Flag image id for the summary card, or -1 to draw the fallback rectangle.
     */
    public int selectedFlagId = -1;
    /**
     * Per-tab text rebuilt with the rows: "#rank" badges for the player (null when the player is
     * unranked), short hints, and tooltips that repeat the tab name for tabs too narrow to show
     * their label.
     */
    public final String[] tabBadges = new String[5];
    public final String[] tabHints = new String[5];
    public final String[] tabTooltips = new String[5];
    /**
     * Days-left value last formatted into nextUpdateText. -1 forces the first format.
     */
    public int lastUpdateDays = -1;
    /**
     * Expansion progress from 0 to 1; 1 means finished. drawContent eases it into the expanded
     * row's height, and updateAnimation advances it.
     */
    public float tabSlide = 1.0f;
    /**
     * Timer for the staggered row reveal after a tab switch. drawContent stops it after 0.592 s.
     */
    public final FadeTimer tabFlash = new FadeTimer();
    /**
     * Reusable matrices for drawAnimatedRow, so shifting a row does not allocate.
     */
    public final Matrix4 savedMatrix = new Matrix4();
    public final Matrix4 shiftedMatrix = new Matrix4();
    /**
     * Target for smooth scrolling; -1 means no smooth scroll is in progress.
     */
    public float scrollTargetY = -1f;
    /**
     * Type of the region pressed at touch-down, or -1. It is used for the pressed look and to
     * confirm the action on touch-up.
     */
    public int pressedAction = -1;
    /**
     * Screen metrics the layout was computed for. refreshIfScaleChanged compares them every frame.
     */
    public int cachedW = -1;
    public int cachedH = -1;
    public float cachedDensity = -1f;
    public float cachedScale = -1f;
    /**
     * Cached width of the value column. -1 forces shareColumnWidth to measure again, and every
     * rebuild resets it.
     */
    public int cachedShareWidth = -1;

    /**
     * resetLayout sizes, centres and opens the panel for the current screen. The panel then starts
     * hidden and enters with the RISE transition.
     */
    public RatingPanel() {
        resetLayout();
        transition.type = Transition.TransitionType.RISE;
        setVisible(false);
    }

    /**
     * Any index outside 1 to 4, including the overall tab 0, gets MUTED_TEXT.
     */
    public static Color tabColor(int tabIndex) {
        switch (tabIndex) {
            case 1:
                return AMBER;
            case 2:
                return RED;
            case 3:
                return BLUE;
            case 4:
                return GREEN;
        }
        return MUTED_TEXT;
    }

    /**
     * Height of a footer/detail button row.
     */
    public static int myCountryRowHeight() {
        // The footer button, the detail "show country" button and computeRowHeight all use this
        // height, so the reserved space and the drawn button stay in step.
        int minimum = UiDraw.dp(34);
        return MathUtil.paddedAtLeast(18, smallFontHeight(), minimum);
    }

    /**
     * dp(16) shrunk to the small font's line height, but never below dp(12). For example, with
     * dp(16)=32, a 24 px small font and dp(12)=24, the result is 24.
     */
    public static int badgeSize() {
        int computed = UiDraw.dp(16);
        computed = Math.max(UiDraw.dp(12), Math.min(computed, smallFontHeight()));
        return computed;
    }

    /**
     * Extra height of an expanded row: the per-criterion grid plus the "show country" button.
     */
    public static int computeRowHeight(int entryWidth) {
        // Must mirror the expanded branch of drawRow: dp(10) above the grid, one or two lines of
        // label plus value, dp(12), the button, then dp(12) below.
        int textBlock = bodyFontHeight() + (UiDraw.dp(4) + smallFontHeight());
        // The one-line/two-line switch at dp(520) matches drawRow's narrow test, which is width <
        // dp(520) with the same width passed in.
        int lines = entryWidth >= UiDraw.dp(520) ? 1 : 2;
        int gridBottom = MathUtil.plusGaps(8, lines - 1, textBlock * lines + UiDraw.dp(10));
        int buttonTop = UiDraw.dp(12) + gridBottom;
        int buttonBottom = myCountryRowHeight() + buttonTop;
        return UiDraw.dp(12) + buttonBottom;
    }

    /**
     * Draws a flag with its aspect ratio preserved and a thin frame; falls back to a plain
     * rectangle when the image is missing.
     */
    public static void drawBadge(SpriteBatch batch, int iconId, int x, int y, int maxW, int maxH) {
        // A null batch draws nothing; drawBadge is not used in the hit-only pass.
        if (batch == null) {
            return;
        }
        // A negative id, or an image that is missing or has no size, falls through to the plain
        // TRACK_COLOR rectangle at the end.
        LazyTexture icon = (iconId >= 0) ? ImageManager.getImage(iconId) : null;
        if (icon != null) {
            icon.ensureLoaded();
            if (icon.width > 0) {
                icon.ensureLoaded();
                if (icon.height > 0) {
                    icon.ensureLoaded();
                    // The smaller of the two scale factors fits the image inside maxW × maxH
                    // without distortion. For example, a 40×40 image in a 33×22 box uses
                    // min(0.825, 0.55) = 0.55 and is drawn 22×22, centred horizontally. Each side
                    // is at least 1 px.
                    float scaleX = (float) maxW / icon.width;
                    icon.ensureLoaded();
                    float scale = Math.min(scaleX, (float) maxH / icon.height);
                    icon.ensureLoaded();
                    int drawW = Math.max(1, Math.round(icon.width * scale));
                    icon.ensureLoaded();
                    int drawH = MathUtil.scaleAtLeast(icon.height, scale, 1);
                    int drawX = Align.center(maxW, drawW, 2, x);
                    int drawY = Align.center(maxH, drawH, 2, y);
                    Color white = Color.WHITE;
                    batch.setColor(white);
                    icon.drawAtSize(batch, drawX, drawY, drawW, drawH);
                    // The frame sits one dp outside the drawn image on every side, so it never
                    // covers flag pixels.
                    UiDraw.drawBorder(drawX - UiDraw.dp(1), drawY - UiDraw.dp(1), UiDraw.dp(2) + drawW, UiDraw.dp(2) + drawH, Math.max(1, UiDraw.dp(1)), UiDraw.BORDER_COLOR, batch);
                    batch.setColor(white);
                    return;
                }
            }
        }
        drawRect(batch, x, y, maxW, maxH, UiDraw.TRACK_COLOR);
    }

    /**
     * Zero or negative sizes and a null colour draw nothing. White is handed back to the batch
     * after the stretched pixel image, as every helper here does.
     */
    public static void drawRect(SpriteBatch batch, int x, int y, int width, int height, Color color) {
        if (batch == null || color == null || width <= 0 || height <= 0) {
            return;
        }
        batch.setColor(color.r, color.g, color.b, color.a * 1.0F);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x, y, width, height);
        batch.setColor(Color.WHITE);
    }

    /**
     * An id of 0 or below draws nothing. This differs from drawBadge, where only negative ids fall
     * back.
     */
    public static void drawIcon(SpriteBatch batch, int iconId, int x, int y, int size, Color iconColor) {
        if (batch == null || iconId <= 0) {
            return;
        }
        // The finally block hands white back to the batch even if resolving or drawing the image
        // throws.
        try {
            batch.setColor(UiDraw.withAlpha(iconColor != null ? iconColor : UiDraw.DEFAULT_TINT, iconId));
            ImageManager.getResolved(iconId).drawAtSize(batch, x, y, size, size);
        } finally {
            batch.setColor(Color.WHITE);
        }
    }

    /**
     * Before the fonts are loaded, each height falls back to a nominal size times density and
     * scale. With density 2 and scale 1, the title, body and small fallbacks are 46, 36 and 30 px.
     */
    public static int titleFontHeight() {
        BitmapFont f = UiDraw.titleFont;
        return f != null ? (int) Math.ceil(f.getLineHeight()) : Math.round(UiDraw.density * 23 * UiDraw.scale);
    }

    public static int bodyFontHeight() {
        BitmapFont f = UiDraw.bodyFont;
        return f != null ? (int) Math.ceil(f.getLineHeight()) : Math.round(UiDraw.density * 18 * UiDraw.scale);
    }

    public static int smallFontHeight() {
        BitmapFont f = UiDraw.smallFont;
        return f != null ? (int) Math.ceil(f.getLineHeight()) : Math.round(UiDraw.density * 15 * UiDraw.scale);
    }

    /**
     * The header font falls back to the title height, just as drawContent falls back to the title
     * font for the badge.
     */
    public static int headerFontHeight() {
        BitmapFont f = UiDraw.headerFont;
        return f != null ? (int) Math.ceil(f.getLineHeight()) : titleFontHeight();
    }

    /**
     * Height of a collapsed ranking row.
     */
    public static int rowPadding() {
        // Collapsed row height. It is also the unit for wheel scrolling, the slide clamp and the
        // space test for the summary card.
        int minimum = UiDraw.dp(40);
        return MathUtil.paddedAtLeast(18, bodyFontHeight(), minimum);
    }

    /**
     * Without a platform config or audio handler, for example before the platform is set up,
     * sounds are silently skipped.
     */
    public static void playSound(SoundManager.SoundEffect e) {
        if (AppSupport.platformConfig == null || AppSupport.audioHandler == null) {
            return;
        }
        SoundManager.getInstance().play(e);
    }

    /**
     * The shared UiDraw.layout is reused, so the width is read right after setText, before any
     * other layout call. The fractional width is truncated toward zero.
     */
    public static int textWidth(BitmapFont font, String text) {
        if (text == null || font == null) {
            return 0;
        }
        GlyphLayout g = UiDraw.layout;
        g.setText(font, text);
        return (int) g.width;
    }

    /**
     * Formats a row value for the given tab: the overall tab shows a percentage, the land tab
     * a fractional value and the other tabs a rounded number.
     */
    public static String formatPercent(double score, int tab) {
        // Tab 0 appends "%", tab 4 uses the fractional formatter, and tabs 1 to 3 round to a whole
        // number first. The detail grid passes part + 1, so criterion 3 gets the tab 4 formatting.
        switch (tab) {
            case 0:
                return RatingUtils.formatPercent((float) score) + "%";
            case 4:
                return UiDraw.formatPercentFloat(score);
            default:
                return UiDraw.formatPercentRound(Math.round(score));
        }
    }

    /**
     * Advances the tab slide, the smooth scroll towards a target and the fling inertia.
     */
    @Override
    public final void updateAnimation(float dt) {
        // Nothing advances while the panel is inactive, but a changed screen size is still checked
        // first on each active frame.
        super.updateAnimation(dt);
        if (!isActive()) {
            return;
        }

        refreshIfScaleChanged();
        // Capping dt at 0.1 s stops one long frame from running the animations to completion or
        // sending a fling far off the end of the list.
        if (dt > 0.1f) {
            dt = 0.1f;
        }
        if (tabSlide < 1f) {
            // Dividing by 0.18 finishes the expansion in 0.18 s; at 60 fps each frame adds about
            // 0.093.
            tabSlide = Math.min(1f, tabSlide + dt / 0.18f);
        }

        if (scrollTargetY >= 0f && !dragScrolling) {
            // Exponential approach: each frame covers dt × 14 of the remaining distance. With 100
            // px left at dt = 1/60, it moves about 23 px. Within half a pixel it snaps exactly and
            // clears the target.
            float diff = scrollTargetY - scrollY;
            if (Math.abs(diff) < 0.5f) {
                scrollY = scrollTargetY;
                scrollTargetY = -1f;
            } else {
                scrollY += diff * Math.min(1f, dt * 14f);
            }
            // A smooth scroll cancels any fling so the two never add together.
            scrollVelocity = 0f;
        } else if (!dragScrolling && Math.abs(scrollVelocity) > 1f) {
            scrollY += scrollVelocity * dt;
            // After one second only 2% of the speed remains. At dt = 1/60 the factor is about
            // 0.937 per frame, and motion stops once the speed is 1 px/s or less.
            scrollVelocity *= (float) Math.pow(0.02, dt);
            // Hitting either end stops the fling instead of letting it push against the limit.
            if (scrollY < 0f) {
                scrollY = 0f;
                scrollVelocity = 0f;
            }
            if (scrollY > maxScroll) {
                scrollY = maxScroll;
                scrollVelocity = 0f;
            }
        }
    }

    /**
     * Records the visible part of a hit target. Regions are recreated every frame in drawing
     * order so touch handling mirrors what is on screen.
     */
    public final void addHitRegion(int type, String text, int index, int x, int y, int width, int height) {
        // Empty rectangles are ignored before anything else, so no zero-size region is ever
        // stored.
        if (width <= 0 || height <= 0) {
            return;
        }
        int right = x + width;
        int bottom = y + height;
        // Type 1, the list area itself, is never trimmed. Everything else is cut to the visible
        // part. For example, a row spanning y 90–150 against a clip starting at 100 is stored as y
        // 100, height 50, and a row wholly outside is dropped.
        if (clipping && type != 1) { // list content is clipped to the list viewport
            x = Math.max(x, clipX);
            y = Math.max(y, clipY);
            right = Math.min(right, clipX + clipW);
            bottom = Math.min(bottom, clipY + clipH);
            if (right <= x || bottom <= y) {
                return;
            }
        }
        // Type 0 marks something not pressable, such as a disabled button or the value column
        // heading. It goes through clipping but is never stored, so touches pass through it.
        if (type == 0) {
            return;
        }
        // Reuses the pooled object at position hitCount and grows the pool only when the frame
        // needs more regions than any earlier frame.
        HitRegion r;
        if (hitCount < hitRegions.size()) {
            r = (HitRegion) hitRegions.get(hitCount);
        } else {
            r = new HitRegion();
            hitRegions.add(r);
        }
        hitCount++;
        r.type = type;
        r.index = index;
        r.x = x;
        r.y = y;
        r.width = right - x;
        r.height = bottom - y;
    }

    /**
     * Scrolls the expanded row into view: state 2 centres it immediately, state 1 scrolls
     * smoothly only as far as needed.
     */
    public final void scrollToSelected() {
        // Finds the expanded row by identity. If that country is no longer in the rows, for
        // example after a rebuild, the request is dropped.
        if (expandState == 0) {
            return;
        }
        RatingRow row = null;
        for (int i = 0; i < rows.size(); i++) {
            if (((RatingRow) rows.get(i)).power == expandedPower) {
                row = (RatingRow) rows.get(i);
                break;
            }
        }
        if (row == null) {
            expandState = 0;
            return;
        }

        // Uses the fully expanded height rather than the animated one, so the target already
        // allows for the height the row is growing to.
        int rowHeight = rowPadding();
        rowHeight = computeRowHeight(listWidth - UiDraw.dp(10)) + rowHeight;
        float target = scrollY;
        if (expandState == 2) { // centre the row
            // Centring example: rowY 1000, listHeight 600 and rowHeight 200 give a target of 1000
            // - 200 = 800.
            target = row.rowY - (listHeight - rowHeight) / 2f;
        } else {
            // Minimal scroll: first scroll down until the row's bottom sits dp(8) above the
            // viewport bottom. Then, if the row's top is above the viewport, align it dp(8) below
            // the top. When the row is taller than the viewport, the top wins.
            int bottom = row.rowY + rowHeight;
            if (bottom - target > listHeight) {
                target = UiDraw.dp(8) + (bottom - listHeight);
            }
            int top = row.rowY;
            target = top - target < 0f ? top - UiDraw.dp(8) : target;
        }
        // Clamping keeps the target reachable, so rows near either end are scrolled as close as
        // the list allows.
        target = Math.max(0f, Math.min(maxScroll, target));
        // Centring jumps immediately and cancels any smooth target. The minimal mode starts a
        // smooth scroll only when it must move more than 1 px.
        if (expandState == 2) {
            scrollY = target;
            scrollTargetY = -1f;
        } else if (Math.abs(target - scrollY) > 1f) {
            scrollTargetY = target;
        }
        expandState = 0;
    }

    /**
     * pendingRefresh is read and cleared before the panel hides, so one close refreshes the active
     * panel at most once, and only when that panel has a dialog.
     */
    public final void closeDialog() {
        boolean refresh = pendingRefresh;
        pendingRefresh = false;
        setVisible(false);
        if (refresh) {
            ScreenHolder holder = screenHolder;
            if (holder != null) {
                DiplomacyPanel3 dialog = holder.owner.activePanel;
                if (dialog != null && dialog.confirmDialog != null) {
                    dialog.refresh(true);
                }
            }
        }
    }

    /**
     * Draws an icon-and-label button; a disabled button is drawn faded and registers no hit
     * region.
     */
    public final void drawButton(SpriteBatch batch, int x, int y, int width, int height, String label, int iconId,
            int action, int index, boolean enabled) {
        // The hit region is registered before the batch check, so the hit-only pass still records
        // enabled buttons. Disabled buttons register type 0, which is not stored.
        int press = 0;
        addHitRegion(enabled ? action : 0, null, index, x, y, width, height);
        if (batch == null) {
            return;
        }
        // The pressed look needs the same action and index as the touch-down and no drag in
        // progress. It shifts the panel and its content by dp(2).
        if (enabled && pressedAction == action && pressedIndex == index && !dragScrolling) {
            press = UiDraw.dp(2);
        }
        Color background = UiDraw.BUTTON_COLOR;
        if (enabled) {
            UiDraw.drawPanel(x, y, width, height, press, background, batch);
        } else {
            UiDraw.drawPanelAlpha(0.45F, x, y, width, height, 0, background, batch);
        }
        BitmapFont font = UiDraw.smallFont;
        if (font == null) {
            return;
        }
        Color color = enabled ? TEXT_PRIMARY : UiDraw.DISABLED_TEXT;
        int iconSize = MathUtil.insetCapped(14, height, UiDraw.dp(16));
        // Leaves room for the icon and dp(26) of padding, then centres the icon, a dp(8) gap and
        // the fitted text together inside the button.
        String text = UiDraw.fitText(font, label, width - iconSize - UiDraw.dp(26));
        int textW = textWidth(font, text);
        int startX = (width - (UiDraw.dp(8) + iconSize + textW)) / 2 + (x + press);
        int top = y + press;
        drawIcon(batch, iconId, startX, Align.center(height, iconSize, 2, top), iconSize, color);
        UiDraw.drawSmallLabel(UiDraw.dp(8) + (startX + iconSize), UiDraw.centerTextY(font, top, height), color, batch, text);
    }

    /**
     * Footer below the list: the "my country" button and the countdown to the next update.
     */
    public final void drawFooter(SpriteBatch batch, GameState data, int x, int y, int width, int height) {
        // A one-dp border line along the top separates the footer from the list.
        if (batch != null) {
            drawRect(batch, x, y, width, UiDraw.dp(1), UiDraw.BORDER_COLOR);
        }
        int buttonH = myCountryRowHeight();
        int buttonY = Align.center(height, buttonH, 2, y);
        int textRight = x + width;
        // The "my country" button only exists while a summary is available. It sits at the right
        // edge, uses action 6 with index 0, and is at most half the footer's width.
        if (selectedTitle != null) {
            String label = LanguageManager.translate("rating_my_country");
            int iconSize = MathUtil.insetCapped(14, buttonH, UiDraw.dp(16));
            BitmapFont small = UiDraw.smallFont;
            int labelW = (small != null ? textWidth(small, label) : UiDraw.dp(90)) + iconSize;
            int buttonW = Math.min(UiDraw.dp(34) + labelW, width / 2);
            int buttonX = textRight - buttonW;
            drawButton(batch, buttonX, buttonY, buttonW, buttonH, label, ImageAssets.flagIcon, 6, 0, true);
            // The countdown text may use the width up to dp(14) left of the button, or the full
            // footer width when there is no button.
            textRight = buttonX - UiDraw.dp(14);
        }
        if (batch != null && UiDraw.smallFont != null) {
            // the rating is recalculated every 30 days
            int daysLeft = 30 - Math.floorMod(data.day, 30);
            // Reformatting only when the number changes avoids building a translated string every
            // frame.
            if (daysLeft != lastUpdateDays || nextUpdateText == null) {
                lastUpdateDays = daysLeft;
                nextUpdateText = LanguageManager.format("rating_next_update", String.valueOf(daysLeft));
            }
            String text = UiDraw.fitText(UiDraw.smallFont, nextUpdateText, textRight - x);
            UiDraw.drawSmallLabel(x, UiDraw.centerTextY(UiDraw.smallFont, buttonY, buttonH), TEXT_SECONDARY, batch, text);
        }
    }

    /**
     * Draws one ranking row and, when it is expanded, its per-criterion details. With a null
     * batch only the hit regions are recorded.
     */
    public final void drawRow(SpriteBatch batch, RatingRow row, int index, int x, int y, int width) {
        // The full layout runs even with a null batch because it records hit regions and refreshes
        // the cached name layout. The row's own region covers only the collapsed part (rowH); the
        // expanded part's button registers separately.
        int rowH = rowPadding();
        boolean expanded = row.power == expandedPower;
        addHitRegion(4, null, index, x, y, width, rowH);
        if (batch != null) {
            // The player's background and the accent stripe on the left span row.rowHeight, so
            // they grow with the expansion. Other rows are only tinted while expanded.
            if (row.isPlayer) {
                drawRect(batch, x, y, width, row.rowHeight, PANEL_BG);
                drawRect(batch, x, y, Math.max(2, UiDraw.dp(3)), row.rowHeight, UiDraw.ACCENT_COLOR);
            } else if (expanded) {
                drawRect(batch, x, y, width, row.rowHeight, UiDraw.HIGHLIGHT_BG);
            }
            // The divider sits at the bottom of the animated height, so it moves down as the row
            // expands.
            drawRect(batch, x, row.rowHeight + y - UiDraw.dp(1), width, UiDraw.dp(1), UiDraw.BORDER_COLOR);
        }
        int rankX = UiDraw.dp(8) + x;
        int centerY = rowH / 2 + y;
        Color textColor = TEXT_PRIMARY;
        if (batch != null) {
            // scoreText holds the rank as text. Ranks 1 to 3 are drawn centred on a medal disc,
            // and every other rank is right-aligned in a dp(38) column.
            int rank = row.rank;
            if (rank >= 1 && rank <= 3) {
                // the top three get a medal disc behind the rank
                Color medal = rank == 1 ? GOLD : rank == 2 ? GREY : BRONZE;
                float minRadius = UiDraw.dp(10);
                float maxRadius = UiDraw.dp(14);
                // The disc radius follows the small font height and stays within dp(10) to dp(14).
                float radius = LayoutMath.clampFloatSum(smallFontHeight() * 0.75F, UiDraw.dp(2), maxRadius, minRadius);
                float medalX = UiDraw.dp(38) / 2.0F + rankX - UiDraw.dp(4);
                UiDraw.drawArc(medalX, centerY, radius, 0.0F, 0.0F, 360.0F, medal, batch);
                BitmapFont small = UiDraw.smallFont;
                if (small != null) {
                    int rankW = UiDraw.textWidthOf(small, row.scoreText);
                    UiDraw.drawString(batch, UiDraw.smallFont, row.scoreText, Math.round(medalX - rankW / 2.0F),
                            UiDraw.centerTextY(UiDraw.smallFont, centerY - smallFontHeight() / 2, smallFontHeight()),
                            UiDraw.RANK_TEXT_COLOR);
                }
            } else {
                BitmapFont body = UiDraw.bodyFont;
                if (body != null) {
                    int rankW = UiDraw.textWidthOf(body, row.scoreText);
                    UiDraw.drawString(batch, UiDraw.bodyFont, row.scoreText,
                            MathUtil.spaceBetween(8, UiDraw.dp(38) + rankX, rankW),
                            UiDraw.centerTextY(UiDraw.bodyFont, y, rowH), textColor);
                }
            }
        }
        // The movement column starts dp(38) after the rank column; the flag column follows dp(38)
        // later.
        int changeX = UiDraw.dp(38) + rankX;
        if (batch != null) {
            int change = row.change;
            // Integer.MIN_VALUE means there is no previous rank to compare with, and 0 means no
            // movement. Both draw nothing. A positive change is an improvement and shows the up
            // arrow with the absolute value.
            if (change != Integer.MIN_VALUE && change != 0 && UiDraw.smallFont != null) {
                Color changeColor = change > 0 ? UiDraw.POSITIVE_COLOR : UiDraw.NEGATIVE_COLOR;
                int arrowY = centerY - badgeSize() / 2;
                drawIcon(batch, change > 0 ? ImageAssets.trendingUpIcon : ImageAssets.trendingDownIcon, changeX, arrowY,
                        badgeSize(), changeColor);
                String changeText = row.changeText;
                int afterArrow = badgeSize() + changeX;
                UiDraw.drawSmallLabel(UiDraw.dp(2) + afterArrow, UiDraw.centerTextY(UiDraw.smallFont, y, rowH),
                        changeColor, batch, changeText);
            }
        }
        int flagX = changeX + UiDraw.dp(38);
        if (batch != null) {
            // The flag is fitted into a dp(33) × dp(22) box centred on the collapsed row's middle.
            drawBadge(batch, row.badgeRank, flagX, centerY - UiDraw.dp(22) / 2, UiDraw.dp(33), UiDraw.dp(22));
        }
        int flagRight = UiDraw.dp(33) + flagX;
        int nameX = UiDraw.dp(10) + flagRight;
        int rowRight = x + width;
        int valueRight = rowRight - UiDraw.dp(10);
        // Every row uses the same width for the value column, so the values line up.
        int valueW = shareColumnWidth();
        int barW;
        // The share bar only appears at dp(560) or wider. It takes 20% of the row, capped at
        // dp(150), and sits dp(12) left of the value column.
        if (width >= UiDraw.dp(560)) {
            barW = Math.min(UiDraw.dp(150), Math.round(width * 0.2F));
        } else {
            barW = 0;
        }
        int valueLeft = valueRight - valueW;
        int barX = MathUtil.spaceBetween(12, valueLeft, barW);
        // The name may run up to dp(12) before the bar, or before the value column when there is
        // no bar.
        int nameRight = (barW > 0 ? barX : valueLeft) - UiDraw.dp(12);
        int markSize = Math.min(UiDraw.dp(18), bodyFontHeight());
        // Each ally or war mark reserves its icon size plus dp(6) after the name.
        int markCount = (row.isAlly ? 1 : 0) + (row.isEnemy ? 1 : 0);
        int marksW = markCount > 0 ? markCount * (UiDraw.dp(6) + markSize) : 0;
        String youLabel = row.isPlayer ? myLabel : null;
        BitmapFont small;
        int youW;
        if (youLabel != null && (small = UiDraw.smallFont) != null) {
            youW = textWidth(small, youLabel);
        } else {
            youW = 0;
        }
        // The name keeps at least dp(30) even when the marks and the "you" label take the rest.
        int nameMax = Math.max(UiDraw.dp(30), nameRight - nameX - marksW - youW);
        BitmapFont body = UiDraw.bodyFont;
        // The trimmed name is cached per available width, so it is only recomputed when the width
        // changes or after a rebuild resets nameLayout. The player's name is ellipsized with
        // "..."; other names go through fitText.
        if (body != null && (row.nameMaxWidth != nameMax || row.nameLayout == null)) {
            row.nameMaxWidth = nameMax;
            row.nameLayout = row.isPlayer ? UiDraw.ellipsize(body, row.nameText, nameMax, "...")
                    : UiDraw.fitText(body, row.nameText, nameMax);
        }
        int nameY = body != null ? UiDraw.centerTextY(body, y, rowH) : y;
        String nameLayout;
        int nameW;
        if (body != null && (nameLayout = row.nameLayout) != null) {
            // The player's name is measured with the same family of calls that draws it, so the
            // "you" label starts exactly at the end of the name.
            nameW = row.isPlayer ? UiDraw.textWidthOf(body, nameLayout) : textWidth(body, nameLayout);
            if (batch != null) {
                if (row.isPlayer) {
                    UiDraw.drawString(batch, body, row.nameLayout, nameX, nameY, textColor);
                } else {
                    UiDraw.drawLabel(nameX, nameY, textColor, batch, row.nameLayout);
                }
            }
        } else {
            nameW = 0;
        }
        int afterName = nameX + nameW;
        int markX = UiDraw.dp(6) + afterName;
        Color muted = TEXT_SECONDARY;
        if (youLabel != null && batch != null) {
            // With the body font available, the smaller "you" text is shifted by the difference in
            // cap heights so that its letter tops line up with the name's.
            UiDraw.drawSmallLabel(afterName,
                    body != null ? Math.round(body.getCapHeight() - UiDraw.smallFont.getCapHeight()) + nameY
                            : UiDraw.centerTextY(UiDraw.smallFont, y, rowH), muted, batch, youLabel);
            markX += youW;
        }
        if (row.isAlly) {
            int markY = centerY - markSize / 2;
            LanguageManager.translate("rating_mark_ally");
            drawIcon(batch, ImageAssets.allianceIcon, markX, markY, markSize, UiDraw.POSITIVE_COLOR);
            markX = MathUtil.sumPadded(6, markSize, markX);
        }
        if (row.isEnemy) {
            int markY = centerY - markSize / 2;
            LanguageManager.translate("rating_mark_war");
            drawIcon(batch, ImageAssets.warIcon, markX, markY, markSize, UiDraw.NEGATIVE_COLOR);
        }
        if (batch != null) {
            if (barW > 0) {
                int barH = Math.max(UiDraw.dp(6), smallFontHeight() / 2);
                int barY = centerY - barH / 2;
                drawRect(batch, barX, barY, barW, barH, UiDraw.TRACK_COLOR);
                // share is already clamped to 0..1. Any positive fill is drawn at least dp(2) wide
                // so that tiny values stay visible. For example, a share of 0.5 on a 150 px bar
                // fills 75 px in the tab's accent.
                int fill = Math.round(barW * row.share);
                if (fill > 0) {
                    drawRect(batch, barX, barY, Math.max(UiDraw.dp(2), fill), barH, tabColor(tab));
                }
            }
            if (body != null) {
                String shareText = row.shareText;
                if (shareText != null) {
                    // The value is ellipsized to the shared column width and right-aligned to its
                    // right edge.
                    String fitted = UiDraw.ellipsize(body, shareText, valueW, "...");
                    UiDraw.drawString(batch, body, fitted, valueRight - UiDraw.textWidthOf(body, fitted),
                            UiDraw.centerTextY(body, y, rowH), textColor);
                }
            }
        }
        if (expanded) {
            int totalH = row.rowHeight;
            // Details appear only once the animated height exceeds the collapsed height, so a row
            // collapsing back draws none.
            if (totalH > rowH) {
                int detailTop = y + rowH;
                int detailH = totalH - rowH;
                String[] values = row.trendLines;
                String[] places = row.detailLines;
                // The four place and value strings and the summary line are built on the first
                // expanded draw after a rebuild. A rebuild clears detailText, which causes them to
                // be rebuilt.
                if (ratings != null && row.detailText == null) {
                    for (int part = 0; part < 4; part++) {
                        places[part] = LanguageManager.format("rating_part_place",
                                String.valueOf(ratings.getCriterionRank(part, row.power)));
                        CountryState power = row.power;
                        CountryRanking.RankEntry entry;
                        if (power != null && part >= 0 && part < 4) {
                            entry = ratings.entryByCountry.get(power);
                        } else {
                            entry = null;
                        }
                        // A country without an entry shows a value of 0.
                        values[part] = formatPercent(entry != null ? entry.criteria[part] : 0.0, part + 1);
                    }
                    int place = ratings.getRank(row.power);
                    int count = ratings.sortedCountries.size();
                    StringBuilder text = new StringBuilder()
                            .append(LanguageManager.format("rating_place", String.valueOf(place), String.valueOf(count)))
                            .append(" \u2014 ");
                    String share = RatingUtils.formatPercent(ratings.getScore(row.power));
                    // The summary reads "place X of N — share", using the overall rank and the
                    // number of ranked countries.
                    row.detailText = LayoutMath.appendFormatted("rating_power_share", new Object[]{share}, text);
                }
                // Must match the dp(520) switch in computeRowHeight, or the grid would not fit the
                // reserved height.
                boolean narrow = width < UiDraw.dp(520);
                int sidePad = UiDraw.dp(14);
                int lineH = bodyFontHeight() + (UiDraw.dp(4) + smallFontHeight());
                int columns = narrow ? 2 : 4;
                int innerW = width - sidePad * 2;
                int cellW = innerW / columns;
                int gridTop = UiDraw.dp(10) + detailTop;
                for (int part = 0; part < 4; part++) {
                    // With two columns, parts 0 and 1 fill the first line and parts 2 and 3 the
                    // second. With four columns all parts share one line.
                    int cellX = part % columns * cellW + (x + sidePad);
                    int cellY = LayoutMath.rowOffset(8, lineH, part / columns, gridTop);
                    // Cells that do not yet fit inside the animated height are skipped, so the
                    // grid appears line by line as the row opens.
                    if (cellY + lineH <= detailTop + detailH && batch != null) {
                        int iconSize = Math.min(UiDraw.dp(16), smallFontHeight());
                        drawIcon(batch, RatingUtils.getRatingPartIcon(part), cellX,
                                (smallFontHeight() - iconSize) / 2 + cellY, iconSize, tabColor(part + 1));
                        String partName = UiDraw.fitText(UiDraw.smallFont, RatingUtils.getRatingPartName(part),
                                cellW - iconSize - UiDraw.dp(12));
                        UiDraw.drawSmallLabel(UiDraw.dp(6) + (cellX + iconSize),
                                UiDraw.centerTextY(UiDraw.smallFont, cellY, smallFontHeight()), muted, batch, partName);
                        int valueY = UiDraw.dp(4) + (smallFontHeight() + cellY);
                        BitmapFont valueFont = UiDraw.bodyFont;
                        if (valueFont != null) {
                            String placeText = UiDraw.ellipsize(valueFont, places[part], cellW - UiDraw.dp(10), "...");
                            int placeW = UiDraw.textWidthOf(valueFont, placeText);
                            UiDraw.drawString(batch, valueFont, placeText, cellX,
                                    UiDraw.centerTextY(valueFont, valueY, bodyFontHeight()), textColor);
                            // The value is shown after the place text only when more than dp(20)
                            // remains in the cell.
                            int rest = cellW - placeW - UiDraw.dp(18);
                            if (rest > UiDraw.dp(20)) {
                                BitmapFont valueSmall = UiDraw.smallFont;
                                if (valueSmall != null) {
                                    String valueText = UiDraw.fitText(valueSmall, values[part], rest);
                                    UiDraw.drawSmallLabel(UiDraw.dp(8) + (cellX + placeW),
                                            UiDraw.centerTextY(UiDraw.smallFont, valueY, bodyFontHeight()), muted,
                                            batch, valueText);
                                }
                            }
                        }
                    }
                }
                int lines = narrow ? 2 : 1;
                int gridBottom = MathUtil.plusGaps(8, lines - 1, lines * lineH + gridTop);
                int buttonY = UiDraw.dp(12) + gridBottom;
                int buttonH = myCountryRowHeight();
                // The button and summary line are drawn only once the row has grown tall enough to
                // hold them, so they appear last during expansion.
                if (buttonY + buttonH <= detailTop + detailH) {
                    String label = LanguageManager.translate("rating_show_country");
                    BitmapFont labelFont = UiDraw.smallFont;
                    int iconSize = MathUtil.insetCapped(14, buttonH, UiDraw.dp(16));
                    int labelW = (labelFont != null ? textWidth(labelFont, label) : UiDraw.dp(80)) + iconSize;
                    int buttonW = Math.min(UiDraw.dp(34) + labelW, innerW);
                    int buttonX = rowRight - sidePad - buttonW;
                    // The summary text is fitted between the left padding and dp(14) before the
                    // button, and only drawn when more than dp(40) is available.
                    if (batch != null && labelFont != null && row.detailText != null) {
                        int textRight = buttonX - UiDraw.dp(14);
                        int textX = x + sidePad;
                        int textW = textRight - textX;
                        if (textW > UiDraw.dp(40)) {
                            String fitted = UiDraw.fitText(labelFont, row.detailText, textW);
                            UiDraw.drawSmallLabel(textX, UiDraw.centerTextY(labelFont, buttonY, buttonH), muted, batch, fitted);
                        }
                    }
                    // The button is enabled only for rows with diplomacy info. Its action 5
                    // carries the row index that touchUp uses to look the row up again.
                    drawButton(batch, buttonX, buttonY, buttonW, buttonH, label, ImageAssets.flagIcon, 5, index,
                            row.diplomacy != null);
                }
            }
        }
    }

    /**
     * Draws a row shifted vertically by {@code offsetY} and faded to {@code alpha}; the batch
     * transform and alpha are restored afterwards.
     */
    public final void drawAnimatedRow(SpriteBatch batch, RatingRow row, int index, int x, int y, int width, float offsetY,
            float alpha) {
        // A null batch or a fully transparent row still takes the hit-only path, so the row stays
        // pressable at its unshifted position.
        if (batch == null || alpha <= 0.001F) {
            drawRow(null, row, index, x, y, width);
            return;
        }
        int shift = Math.round(offsetY);
        boolean shifted = shift != 0;
        Matrix4 saved = savedMatrix;
        if (shifted) {
            // The batch is flushed before the transform changes and again before it is restored,
            // so geometry queued earlier is drawn with the transform it was queued under. The
            // finally block restores the saved transform even if drawing throws.
            batch.flush();
            saved.set(batch.getTransformMatrix());
            Matrix4 moved = shiftedMatrix;
            moved.set(saved);
            moved.translate(0.0F, shift, 0.0F);
            batch.setTransformMatrix(moved);
        }
        boolean faded = false;
        try {
            // Alpha is pushed only below full opacity, and it is popped only when pushAlpha
            // reported success.
            faded = alpha < 1.0F && FadeEffect.pushAlpha(batch, alpha);
            drawRow(batch, row, index, x, y, width);
        } finally {
            if (faded) {
                FadeEffect.popAlpha(batch);
            }
            if (shifted) {
                batch.flush();
                batch.setTransformMatrix(saved);
            }
        }
    }

    /**
     * Any change in width, height, density or scale redoes the layout. Visibility is reapplied
     * afterwards if the panel was visible, so a resize does not close it.
     */
    public final void refreshIfScaleChanged() {
        if (cachedW != UiDraw.screenWidth || cachedH != UiDraw.screenHeight || cachedDensity != UiDraw.density
                || cachedScale != UiDraw.scale) {
            boolean wasVisible = visible;
            resetLayout();
            if (wasVisible) {
                setVisible(true);
            }
        }
    }

    /**
     * Height of the player's summary card; variant 0 also shows the neighbours above and below.
     */
    public final int headerCardHeight(int variant) {
        // Must mirror the card drawn in drawContent. The height is the tallest of the flag area,
        // the text block and the badge block, plus dp(14) padding above and below. Variant 0 adds
        // two small lines and a dp(6) gap for the neighbours.
        int titleH = titleFontHeight();
        int gap = UiDraw.dp(4) + titleH;
        int textBlock = bodyFontHeight() + gap;
        int extra;
        if (variant == 0) {
            int spacing = UiDraw.dp(6);
            extra = smallFontHeight() * 2 + spacing;
        } else {
            extra = 0;
        }
        int textH = textBlock + extra;
        int badgeH = headerFontHeight() + (trendText != null ? UiDraw.dp(2) + smallFontHeight() : 0);
        int pad = UiDraw.dp(14) * 2;
        int flagMin = UiDraw.dp(44);
        int flagTitleH = titleFontHeight();
        return Math.max(MathUtil.paddedAtLeast(8, smallFontHeight() + flagTitleH, flagMin), Math.max(textH, badgeH)) + pad;
    }

    /**
     * Finds the region under the point. Buttons win over the list area; failing an exact hit,
     * the nearest small button within a slack margin is taken.
     */
    public final HitRegion hitTestRow(int px, int py) {
        // Searches from the last region drawn backwards, so later regions win. Any non-list region
        // returns at once, and the list area is kept only as a fallback.
        HitRegion content = null;
        for (int i = hitCount - 1; i >= 0; i--) {
            HitRegion r = (HitRegion) hitRegions.get(i);
            if (px >= r.x && px <= r.x + r.width && py >= r.y && py <= r.y + r.height) {
                if (r.type != 1) {
                    return r;
                }
                content = r;
            }
        }
        // When no button is hit exactly, small buttons are enlarged toward a dp(36) target using
        // slack derived from their size. The candidate whose centre is nearest wins by squared
        // distance. Rows (type 4) and the list area are not enlarged.
        int best = -1;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < hitCount; i++) {
            HitRegion r = (HitRegion) hitRegions.get(i);
            int type = r.type;
            if (type != 1 && type != 4) {
                int slackX = MathUtil.halfShortfall(UiDraw.dp(36), r.width, 2, 0);
                int slackY = MathUtil.halfShortfall(UiDraw.dp(36), r.height, 2, 0);
                if (px >= r.x - slackX && px <= r.x + r.width + slackX
                        && py >= r.y - slackY && py <= r.y + r.height + slackY) {
                    // The distances are computed in long, so squaring large coordinates cannot
                    // overflow.
                    long dx = r.width / 2 + r.x - px;
                    long dy = r.height / 2 + r.y - py;
                    long distance = dy * dy + dx * dx;
                    if (distance < bestDistance) {
                        best = i;
                        bestDistance = distance;
                    }
                }
            }
        }
        return best >= 0 ? (HitRegion) hitRegions.get(best) : content;
    }

    @Override
    public final boolean touchDragged(int sx, int sy) {
        if (!visible) {
            return false;
        }
        clearPress();
        // small finger jitter does not turn a tap into a drag
        if (!dragScrolling && Math.abs(sy - touchDownY) > UiDraw.dp(8)
                && touchDownY >= listY && touchDownY <= listY + listHeight) {
            dragScrolling = true;
            scrollTargetY = -1f;
            pressedAction = -1;
        }
        if (dragScrolling) {
            // Finger movement maps one to one onto the scroll, clamped to [0, maxScroll]. The last
            // step times 30 seeds the fling that updateAnimation continues after release.
            float delta = lastTouchY - sy;
            scrollY = LayoutMath.clampFloatSum(scrollY, delta, maxScroll, 0f);
            scrollVelocity = delta * 30f;
            lastTouchY = sy;
            return true;
        }
        // Drags that never become scrolls are still consumed while they stay inside the panel.
        return containsPoint(sx, sy);
    }

    @Override
    public final boolean touchDown(int sx, int sy) {
        if (!visible) {
            return false;
        }
        if (!containsPoint(sx, sy)) {
            return false;
        }
        // actions fire on touch-up, so touch-down only records the press
        touchDownY = sy;
        lastTouchY = sy;
        dragScrolling = false;
        // Only buttons, tabs and rows become the pressed action. A touch on bare list area leaves
        // pressedAction at -1, so that release does nothing.
        HitRegion hit = hitTestRow(sx, sy);
        pressedAction = -1;
        if (hit != null) {
            int type = hit.type;
            if (type != 1) {
                pressedAction = type;
                pressedIndex = hit.index;
            }
        }
        return true;
    }

    /**
     * Evaluates the slide over 0.35 s with a cubic ease, and clears scrollAnimating once the time
     * is up. At t = 0 it returns scrollDelta + scrollOffset = scrollTarget - rawDelta, which puts
     * the player's row back at its old screen offset. The offset then eases to 0.
     */
    public final float currentOffset() {
        if (!scrollAnimating) {
            return 0;
        }
        float t = ((System.nanoTime() - scrollStartNanos) / 1_000_000_000f) / 0.35f;
        if (t >= 1f) {
            scrollAnimating = false;
            return 0;
        }
        return scrollDelta + scrollOffset * (1f - FadeEffect.easeInOutCubic(t));
    }

    /**
     * The panel is the screen size minus margins, limited to dp(340)–dp(820) wide and
     * dp(320)–dp(780) tall, and centred. At dp = 1 on a 1280×720 screen it is 820×688 at (230,
     * 16).
     */
    public final void resetLayout() {
        cachedW = UiDraw.screenWidth;
        cachedH = UiDraw.screenHeight;
        cachedDensity = UiDraw.density;
        cachedScale = UiDraw.scale;
        int screenW = UiDraw.screenWidth;
        int screenH = UiDraw.screenHeight;
        int width = Math.max(UiDraw.dp(340), Math.min(screenW - UiDraw.dp(16), UiDraw.dp(820)));
        int height = Math.max(UiDraw.dp(320), Math.min(screenH - UiDraw.dp(32), UiDraw.dp(780)));
        open((screenW - width) / 2, (screenH - height) / 2, width, height, new ArrayList<>());
    }

    @Override
    public final boolean touchUp(int sx, int sy) {
        if (!visible) {
            return false;
        }
        if (dragScrolling) {
            dragScrolling = false;
            pressedAction = -1;
            return true;
        }
        int action = pressedAction;
        int index = pressedIndex;
        pressedAction = -1;
        if (action > 0) {
            HitRegion hit = hitTestRow(sx, sy);
            if (hit != null && hit.type == action && hit.index == index) {
                SoundManager.SoundEffect click = SoundManager.SoundEffect.BUTTON_CLICK;
                switch (action) {
                    case 2: // close
                        playSound(click);
                        closeDialog();
                        break;
                    case 3: // tab
                        selectTab(index);
                        break;
                    case 4: { // row: expand or collapse
                        // The index is rechecked because the rows may have been rebuilt between
                        // touch-down and touch-up.
                        if (index < 0 || index >= rows.size()) {
                            break;
                        }
                        CountryState power = ((RatingRow) rows.get(index)).power;
                        playSound(SoundManager.SoundEffect.TAB_SWITCH);
                        // Tapping the expanded row collapses it at once. Tapping another row
                        // expands that row from tabSlide 0 and asks for a minimal smooth scroll.
                        if (expandedPower == power) {
                            expandedPower = null;
                        } else {
                            expandedPower = power;
                            tabSlide = 0f;
                            expandState = 1;
                        }
                        break;
                    }
                    case 5: { // show the country in the diplomacy screen
                        if (index < 0 || index >= rows.size()) {
                            break;
                        }
                        NationInfo dip = ((RatingRow) rows.get(index)).diplomacy;
                        if (dip == null) {
                            break;
                        }
                        playSound(click);
                        // The rating panel hides without refreshing. The map screen is switched
                        // only when it has an active panel and is not in its interactive state.
                        // The steps run in order: hide the other panels, select the nation, close
                        // the panel's sub-views, refresh it, note the nation if it is not the
                        // player's own, open the diplomacy screen and focus the map on it.
                        pendingRefresh = false;
                        setVisible(false);
                        ScreenHolder holder = screenHolder;
                        if (holder != null) {
                            MapScreen ms = holder.owner;
                            if (ms.activePanel != null && !ms.interactive) {
                                ms.hidePanels();
                                int selectedId = dip.id;
                                ms.selectedNationId = selectedId;
                                Navigator.getInstance().selectedNation = selectedId;
                                ms.activePanel.selectNation(dip);
                                DiplomacyPanel3 panel = ms.activePanel;
                                panel.tradeOpen = false;
                                panel.armyOpen = false;
                                panel.detailsOpen = false;
                                panel.refresh(true);
                                if (selectedId != ms.playerColorKey) {
                                    Navigator.getInstance().lastNation = selectedId;
                                }
                                Navigator.getInstance().navigateTo(Navigator.ScreenType.DIPLOMACY);
                                MainMenu menu = ms.menu;
                                if (menu != null) {
                                    menu.openScreen(BuildMode.eDIPLOMACY);
                                }
                                ms.focusProvince(selectedId);
                            }
                        }
                        break;
                    }
                    case 6: { // my country
                        // tabSlide is set to 1 so the row opens at full height at once. With
                        // expandState 2, the next frame then centres it using its final height.
                        if (selectedPower == null) {
                            break;
                        }
                        playSound(SoundManager.SoundEffect.TAB_SWITCH);
                        expandedPower = selectedPower;
                        tabSlide = 1f;
                        expandState = 2;
                        break;
                    }
                }
                return true;
            }
        }
        // Releases without a matching action are consumed while they fall inside the panel.
        return containsPoint(sx, sy);
    }

    @Override
    public final void drawContent(SpriteBatch batch) {
        // Also works with a null batch. Layout, row rebuilding and hit regions are then computed
        // without drawing.
        if (!isActive()) {
            return;
        }

        // Resetting the count here means the regions rebuilt below exactly reflect this pass's
        // drawing order.
        hitCount = 0;

        int panelX = x;
        int panelY = y;
        int panelW = width;
        int panelH = height;
        if (batch != null) {
            UiDraw.drawPanelBackground(batch, panelX, panelY, panelW, panelH);
        }

        GameState data = GameState.current;
        if (data == null) {
            return;
        }
        // The ranking is fetched every frame, but rows are rebuilt only when its identity, the tab
        // or the player's country has changed.
        CountryRanking latest = ratings = data.getRanking();
        selectedPower = data.gameOver ? null : data.playerCountry;
        boolean rebuild = latest != previousRatings
                || tab != lastTab
                || selectedPower != previousSelected;
        if (rebuild) {
            // All current rows go to the spare pool first and are taken back one at a time, so
            // rebuilding allocates only when the list grows.
            spareRows.addAll(rows);
            rows.clear();
            // The value strings change with the rows, so the cached column width is invalidated.
            cachedShareWidth = -1;
            // Build all labels once per table rebuild rather than on every draw call.
            for (int t = 0; t < 5; t++) {
                String info = (t == 1) ? LanguageManager.translate("rating_part_economy_tt")
                        : (t == 2) ? LanguageManager.translate("rating_part_army_tt")
                        : (t == 3) ? LanguageManager.translate("rating_part_population_tt")
                        : (t == 4) ? LanguageManager.translate("rating_part_land_tt")
                        : LanguageManager.translate("rating_about");
                tabHints[t] = info;
                tabTooltips[t] = (t == 0 ? LanguageManager.translate("rating_tab_overall") : RatingUtils.getRatingPartName(t - 1))
                        + "\n" + tabHints[t];
            }
            myLabel = LayoutMath.appendTranslated("rating_you", ")", new StringBuilder(" ("));
            previousRatings = ratings;
            lastTab = tab;
            previousSelected = selectedPower;

            // With no ranking the row list stays empty, and the list shows the empty message.
            if (previousRatings != null) {
                CountryRanking prev2 = data.previousRanking;
                WarManager wars = data.warManager;
                // The player's id from the war manager, or -1 when it is unknown. Ally and war
                // marks need it.
                int selNameId = (previousSelected != null && wars != null) ? wars.findNameId(previousSelected.getName()) : -1;
                int criterion = tab - 1;

                List<CountryState> order;
                if (tab == 0) {
                    order = ratings.sortedCountries;
                } else {
                    order = criterion >= 0 && criterion < 4 ? ratings.sortedByCriterion[criterion] : ratings.sortedCountries;
                }

                // The tab's maximum value, used to scale the share bars. With no valid maximum
                // every bar is empty.
                double max;
                if (tab == 0) {
                    max = (float) ratings.maxScore;
                } else if (criterion >= 0 && criterion < 4) {
                    max = ratings.criterionMaxes[criterion];
                } else {
                    max = 0.0;
                }
                for (int i = 0; i < order.size(); i++) {
                    CountryState state = order.get(i);
                    // Takes from the end of the spare list, which avoids shifting elements.
                    RatingRow row = spareRows.isEmpty() ? new RatingRow()
                            : (RatingRow) spareRows.remove(spareRows.size() - 1);
                    row.power = state;
                    row.diplomacy = wars == null ? null : wars.findPlayerByName(state.getName());
                    int badgeRank = -1;
                    if (row.diplomacy != null) {
                        // A failed flag lookup leaves -1, and drawBadge then draws the plain
                        // rectangle.
                        try {
                            badgeRank = CountryFlagManager.getInstance()
                                    .findFlagId(row.diplomacy.tag, row.diplomacy.color);
                        } catch (RuntimeException ignored) {
                            // no flag available; the fallback rectangle is drawn instead
                        }
                    }
                    row.badgeRank = badgeRank;
                    row.nameText = row.diplomacy != null
                            ? row.diplomacy.getDisplayName()
                            : state.getLocalizedName();

                    // position in the chosen ranking
                    int rank = (tab == 0) ? ratings.getRank(state)
                            : ratings.getCriterionRank(tab - 1, state);
                    row.rank = rank;
                    row.scoreText = String.valueOf(rank);

                    // change since the previous ranking, if there is one
                    int prevRank = 0;
                    if (prev2 != null) {
                        prevRank = (tab == 0) ? prev2.getRank(state)
                                : prev2.getCriterionRank(tab - 1, state);
                    }
                    // For example, previous rank 5 and rank 3 now give +2, shown as an up arrow
                    // with "2". A previous rank of 0 or less means there is no comparison.
                    row.change = (prevRank > 0) ? prevRank - rank : Integer.MIN_VALUE;
                    if (row.change == Integer.MIN_VALUE || row.change == 0) {
                        row.changeText = null;
                    } else {
                        row.changeText = String.valueOf(Math.abs(row.change));
                    }

                    double rowValue;
                    if (tab == 0) {
                        rowValue = ratings.getScore(state);
                    } else {
                        CountryRanking.RankEntry entry;
                        if (state != null && criterion >= 0 && criterion < 4) {
                            entry = ratings.entryByCountry.get(state);
                        } else {
                            entry = null;
                        }
                        rowValue = entry != null ? entry.criteria[criterion] : 0.0;
                    }
                    // For example, a value of 45 with a maximum of 90 gives a share of 0.5. The
                    // share is always clamped to 0..1.
                    row.share = max > 0 ? (float) Math.max(0, Math.min(1, rowValue / max)) : 0;
                    row.shareText = formatPercent(rowValue, tab);
                    row.isPlayer = state == selectedPower;
                    int rawId = row.diplomacy != null ? row.diplomacy.id : -1;
                    // The player's own row never gets marks. The ally mark comes from
                    // wars.areAllied and the war mark from wars.hasBorder, and both need known ids
                    // on both sides.
                    row.isAlly = !row.isPlayer && selNameId != -1 && rawId != -1
                            && wars.areAllied(selNameId, rawId);
                    row.isEnemy = !row.isPlayer && selNameId != -1 && rawId != -1
                            && wars.hasBorder(selNameId, rawId);
                    // Reused rows still hold the previous layout and detail text, so those caches
                    // are cleared here.
                    row.nameMaxWidth = -1;
                    row.nameLayout = null;
                    row.detailText = null;
                    rows.add(row);
                }
            }

            // prebuilt strings for the player's summary card and the tab badges
            selectedTitle = null;
            for (int t = 0; t < 5; t++) {
                tabBadges[t] = null;
            }

            CountryRanking ranking = ratings;
            if (ranking != null && selectedPower != null && ranking.getRank(selectedPower) > 0) {
                CountryState pc = selectedPower;
                WarManager wars = data.warManager;
                NationInfo pinfo = (wars == null) ? null : wars.findPlayerByName(pc.getName());
                int pbadge = -1;
                if (pinfo != null) {
                    try {
                        pbadge = CountryFlagManager.getInstance()
                                .findFlagId(pinfo.tag, pinfo.color);
                    } catch (RuntimeException ignored) {
                    }
                }
                selectedFlagId = pbadge;
                selectedTitle = pinfo != null ? pinfo.getDisplayName() : pc.getLocalizedName();

                int pr = ranking.getRank(pc);
                selectedBadge = LanguageManager.format("rating_badge", String.valueOf(pr));

                selectedShare = LayoutMath.appendFormatted("rating_power_share",
                        new Object[]{RatingUtils.formatPercent(ranking.getScore(pc))},
                        new StringBuilder()
                                .append(LanguageManager.format("rating_place", String.valueOf(pr), String.valueOf(ranking.sortedCountries.size())))
                                .append(" — "));

                List<CountryState> order = ranking.sortedCountries;
                // Neighbours come from the overall order. The ahead text carries a positive score
                // gap to the country above, and the behind text the gap to the country below.
                int idx = order.indexOf(pc);
                aheadText = null;
                behindText = null;
                if (idx > 0) {
                    CountryState ahead = order.get(idx - 1);
                    NationInfo aheadInfo = (wars == null) ? null : wars.findPlayerByName(ahead.getName());
                    String otherName = aheadInfo != null ? aheadInfo.getDisplayName() : ahead.getLocalizedName();
                    aheadText = LanguageManager.format("rating_ahead", otherName,
                            RatingUtils.formatPercent(ranking.getScore(ahead) - ranking.getScore(pc)));
                }
                if (idx >= 0 && idx + 1 < order.size()) {
                    CountryState behind = order.get(idx + 1);
                    NationInfo behindInfo = (wars == null) ? null : wars.findPlayerByName(behind.getName());
                    String otherName = behindInfo != null ? behindInfo.getDisplayName() : behind.getLocalizedName();
                    behindText = LanguageManager.format("rating_behind", otherName,
                            RatingUtils.formatPercent(ranking.getScore(pc) - ranking.getScore(behind)));
                }

                // trend (only if a previous ranking is available)
                CountryRanking prevR = data.previousRanking;
                // The trend text is shown only when a previous rank exists and differs. "+" means
                // the rank number fell, i.e. the player improved.
                int prevRank = (prevR == null) ? 0 : prevR.getRank(pc);
                trendSign = (prevRank > 0) ? Integer.signum(prevRank - pr) : 0;
                if (prevRank <= 0 || prevRank == pr) {
                    trendText = null;
                } else {
                    String sign = prevRank > pr ? "+" : "-";
                    trendText = LanguageManager.format("rating_trend_month", sign + Math.abs(prevRank - pr));
                }

                // tab badges
                for (int t = 0; t < 5; t++) {
                    // The badges are filled for every tab at once, so switching tabs only changes
                    // which badge is active.
                    tabBadges[t] = "#" + (t == 0 ? ranking.getRank(pc) : ranking.getCriterionRank(t - 1, pc));
                }
            }
        }

        // ---- Header: icon, title and close button ----
        int margin = UiDraw.dp(3);
        // The header strip is inset dp(3) on every side of the panel edge.
        int headerH = UiDraw.headerHeight(titleFontHeight());
        int innerX = panelX + margin;
        int innerY = panelY + margin;
        drawRect(batch, innerX, innerY, panelW - margin * 2, headerH, UiDraw.HEADER_BG);
        int headerIcon = MathUtil.insetCapped(14, headerH, UiDraw.dp(26));
        drawIcon(batch, ImageAssets.trophyIcon, UiDraw.dp(14) + innerX, Align.center(headerH, headerIcon, 2, innerY),
                headerIcon, SELECTED_GOLD);

        // The close button is at most dp(34) and dp(10) shorter than the header. It registers
        // action 2 with index 0.
        int closeSize = Math.min(headerH - UiDraw.dp(10), UiDraw.dp(34));
        int closeX = MathUtil.alignRight(panelX, panelW, margin, closeSize) - UiDraw.dp(6);
        int closeY = Align.center(headerH, closeSize, 2, innerY);
        int closeIcon = ImageAssets.closeIcon;
        Color closeColor = UiDraw.CLOSE_COLOR;
        addHitRegion(2, LanguageManager.translate("menu_close"), 0, closeX, closeY, closeSize, closeSize);
        if (batch != null) {
            int press;
            if (pressedAction == 2 && pressedIndex == 0 && !dragScrolling) {
                press = UiDraw.dp(2);
            } else {
                press = 0;
            }
            UiDraw.drawPanel(closeX, closeY, closeSize, closeSize, press, closeColor, batch);
            // The glyph is three fifths of the button but at least dp(12). For a 34 px button it
            // is 20 px, inset 7 px on each side.
            int glyph = Math.max(UiDraw.dp(12), Math.min(closeSize, closeSize) * 3 / 5);
            int inset = (closeSize - glyph) / 2;
            drawIcon(batch, closeIcon, inset + (closeX + press), closeY + press + inset, glyph, UiDraw.iconColorOn(closeColor));
        }

        // Header text limited to the space left of the close button
        int headerTextX = UiDraw.dp(12) + MathUtil.sumPadded(14, innerX, headerIcon);
        String headerLabel = LanguageManager.translate("rating_title");
        // Space between the title start and dp(10) before the close button. When the title font
        // does not fit there, the body font is used with an ellipsis instead.
        int maxTextW = MathUtil.spaceBetween(10, closeX, headerTextX);
        if (batch != null && headerLabel != null && maxTextW > 0) {
            BitmapFont titleFont = UiDraw.titleFont;
            if (titleFont != null && UiDraw.textWidthOf(titleFont, headerLabel) <= maxTextW) {
                UiDraw.drawString(batch, titleFont, headerLabel, headerTextX, UiDraw.centerTextY(titleFont, innerY, headerH), UiDraw.TITLE_COLOR);
            } else {
                BitmapFont bodyFont = UiDraw.bodyFont;
                if (bodyFont != null) {
                    UiDraw.drawString(batch, bodyFont, UiDraw.ellipsize(bodyFont, headerLabel, maxTextW, "..."), headerTextX,
                            UiDraw.centerTextY(bodyFont, innerY, headerH), UiDraw.TITLE_COLOR);
                }
            }
        }

        int contentX = panelX + UiDraw.dp(16);
        int contentW = panelW - UiDraw.dp(32);
        int contentY = UiDraw.dp(12) + (innerY + headerH);
        // The footer is pinned to the bottom of the panel. Everything between the header and the
        // footer is shared by the card, the tabs and the list.
        int footerH = MathUtil.paddedAtLeast(16, myCountryRowHeight(), UiDraw.dp(52));
        int footerY = MathUtil.spaceBetween(8, panelY + panelH, footerH);

        // ---- Player summary card: the full variant first, the compact one if space is short ----
        if (selectedTitle != null) {
            int tabRowH = MathUtil.paddedAtLeast(20, bodyFontHeight(), UiDraw.dp(40));
            int tabsAndHeader = UiDraw.dp(12) + MathUtil.sumPadded(12, smallFontHeight(), tabRowH);
            int variant;
            // Tries the full card (variant 0), then the compact one (variant 1). The first that
            // still leaves room for four collapsed rows below the card, tabs and column header is
            // used. If neither fits, variant reaches 2 and no card is drawn.
            for (variant = 0; variant < 2; variant++) {
                int cardBottom = headerCardHeight(variant) + contentY;
                if (footerY - (UiDraw.dp(12) + cardBottom + tabsAndHeader) >= rowPadding() * 4) {
                    break;
                }
            }
            if (variant < 2) {
                int cardH = headerCardHeight(variant);
                if (batch != null) {
                    UiDraw.drawFramedRect(batch, contentX, contentY, contentW, cardH, PANEL_BG, UiDraw.BORDER_COLOR, Math.max(1, UiDraw.dp(1)));
                    int pad = UiDraw.dp(14);
                    int flagMin = UiDraw.dp(44);
                    int flagTitleH = titleFontHeight();
                    int flagH = MathUtil.paddedAtLeast(8, smallFontHeight() + flagTitleH, flagMin);
                    // The flag box is 3:2, as tall as the title and small line plus padding, and
                    // at least dp(44).
                    int flagW = Math.round(flagH * 1.5F);
                    int flagX = contentX + pad;
                    drawBadge(batch, selectedFlagId, flagX, Align.center(cardH, flagH, 2, contentY), flagW, flagH);
                    BitmapFont badgeFont = UiDraw.headerFont == null ? UiDraw.titleFont : UiDraw.headerFont;
                    int badgeW = badgeFont != null ? UiDraw.textWidthOf(badgeFont, selectedBadge) : 0;
                    int trendW;
                    if (trendText != null && UiDraw.smallFont != null) {
                        int arrow = UiDraw.dp(4) + badgeSize();
                        trendW = textWidth(UiDraw.smallFont, trendText) + arrow;
                    } else {
                        trendW = 0;
                    }
                    // The text area stops where the wider of the rank badge and the trend line
                    // begins.
                    int rightW = Math.max(badgeW, trendW);
                    int rightEdge = contentX + contentW - pad;
                    int textLimit = rightEdge - rightW;
                    int badgeH = headerFontHeight();
                    int trendLine = trendText != null ? smallFontHeight() + UiDraw.dp(2) : 0;
                    // The badge and the optional trend line are centred in the card as one block.
                    int badgeY = (cardH - (badgeH + trendLine)) / 2 + contentY;
                    if (badgeFont != null) {
                        UiDraw.drawString(batch, badgeFont, selectedBadge, rightEdge - badgeW,
                                UiDraw.centerTextY(badgeFont, badgeY, headerFontHeight()), TEXT_PRIMARY);
                    }
                    if (trendText != null && UiDraw.smallFont != null) {
                        int trendY = UiDraw.dp(2) + (headerFontHeight() + badgeY);
                        int trendX = rightEdge - trendW;
                        int sign = trendSign;
                        // trendText is null whenever trendSign is 0, so only the up and down
                        // colours can appear here.
                        Color trendColor = sign > 0 ? UiDraw.POSITIVE_COLOR : UiDraw.NEGATIVE_COLOR;
                        int arrowY = (smallFontHeight() - badgeSize()) / 2 + trendY;
                        drawIcon(batch, sign > 0 ? ImageAssets.trendingUpIcon : ImageAssets.trendingDownIcon, trendX, arrowY,
                                badgeSize(), trendColor);
                        int afterArrow = badgeSize() + trendX;
                        UiDraw.drawSmallLabel(UiDraw.dp(4) + afterArrow, UiDraw.centerTextY(UiDraw.smallFont, trendY, smallFontHeight()),
                                trendColor, batch, trendText);
                    }
                    int textX = UiDraw.dp(14) + (flagX + flagW);
                    int textW = MathUtil.spaceBetween(14, textLimit, textX);
                    int titleH = titleFontHeight();
                    int titleGap = UiDraw.dp(4) + titleH;
                    // The vertical centring term must match headerCardHeight for the same variant.
                    int textY = (cardH - (bodyFontHeight() + titleGap
                            + (variant == 0 ? UiDraw.dp(6) + smallFontHeight() * 2 : 0))) / 2 + contentY;
                    BitmapFont titleFont = UiDraw.titleFont;
                    if (titleFont != null && textW > 0) {
                        UiDraw.drawString(batch, titleFont, UiDraw.ellipsize(titleFont, selectedTitle, textW, "..."), textX,
                                UiDraw.centerTextY(titleFont, textY, titleFontHeight()), TEXT_PRIMARY);
                    }
                    int shareY = MathUtil.sumPadded(4, titleFontHeight(), textY);
                    BitmapFont bodyFont = UiDraw.bodyFont;
                    if (bodyFont != null && textW > 0) {
                        String share = UiDraw.fitText(bodyFont, selectedShare, textW);
                        UiDraw.drawLabel(textX, UiDraw.centerTextY(UiDraw.bodyFont, shareY, bodyFontHeight()), TEXT_PRIMARY, batch, share);
                    }
                    int neighboursY = bodyFontHeight() + shareY;
                    if (variant == 0 && UiDraw.smallFont != null && textW > 0) {
                        int aheadY = UiDraw.dp(6) + neighboursY;
                        if (aheadText != null) {
                            String s = UiDraw.fitText(UiDraw.smallFont, aheadText, textW);
                            UiDraw.drawSmallLabel(textX, UiDraw.centerTextY(UiDraw.smallFont, aheadY, smallFontHeight()), TEXT_SECONDARY, batch, s);
                        }
                        int behindY = smallFontHeight() + aheadY;
                        if (behindText != null) {
                            String s = UiDraw.fitText(UiDraw.smallFont, behindText, textW);
                            UiDraw.drawSmallLabel(textX, UiDraw.centerTextY(UiDraw.smallFont, behindY, smallFontHeight()), TEXT_SECONDARY, batch, s);
                        }
                    }
                }
                // The tabs start dp(12) below the card.
                contentY = MathUtil.sumPadded(12, cardH, contentY);
            }
        }

        // ---- Tabs ----
        int tabH = MathUtil.paddedAtLeast(20, bodyFontHeight(), UiDraw.dp(40));
        int underline = Math.max(2, UiDraw.dp(3));
        if (batch != null) {
            drawRect(batch, contentX, contentY + tabH - UiDraw.dp(1), contentW, UiDraw.dp(1), UiDraw.BORDER_COLOR);
        }
        // Five equal tabs, with the last one taking the rounding remainder. For example, 788 px
        // gives four tabs of 157 and a last one of 160.
        int tabW = contentW / 5;
        BitmapFont tabFont = UiDraw.bodyFont;
        BitmapFont badgeFont = UiDraw.smallFont;
        for (int t = 0; t < 5; t++) {
            int tabX = t * tabW + contentX;
            int w = t == 4 ? contentW - tabW * 4 : tabW;
            boolean active = tab == t;
            String label = t == 0 ? LanguageManager.translate("rating_tab_overall") : RatingUtils.getRatingPartName(t - 1);
            String badge = tabBadges[t];
            int iconSize = MathUtil.insetCapped(18, tabH, UiDraw.dp(20));
            int badgeW;
            if (badge != null && badgeFont != null) {
                badgeW = UiDraw.textWidthOf(badgeFont, badge) + UiDraw.dp(10);
            } else {
                badgeW = 0;
            }
            // Space left for the label once the icon, padding and badge (with its dp(6) gap) are
            // taken.
            int room = MathUtil.spaceBetween(16, w, iconSize) - (badgeW > 0 ? UiDraw.dp(6) + badgeW : 0);
            int labelW;
            if (tabFont != null) {
                labelW = active ? UiDraw.textWidthOf(tabFont, label) : textWidth(tabFont, label);
            } else {
                labelW = 0;
            }
            // the label is hidden when it does not fit; the tooltip then carries the tab name
            boolean showLabel = UiDraw.dp(8) + labelW <= room;
            // All five tabs register action 3 with their index, whether or not their label is
            // shown.
            addHitRegion(3, showLabel ? tabHints[t] : tabTooltips[t], t, tabX, contentY, w, tabH);
            if (batch != null) {
                Color accent = tabColor(t);
                if (active) {
                    drawRect(batch, tabX, contentY, w, tabH - underline, UiDraw.HIGHLIGHT_BG);
                    drawRect(batch, tabX, contentY + tabH - underline, w, underline, accent);
                } else {
                    UiDraw.dp(1);
                }
                int innerH = tabH - underline;
                int totalW = (showLabel ? UiDraw.dp(8) + labelW : 0) + iconSize + (badgeW > 0 ? UiDraw.dp(6) + badgeW : 0);
                // The icon, label and badge are centred as a group but never start closer than
                // dp(6) to the tab's left edge.
                int drawX = Math.max(UiDraw.dp(6), (w - totalW) / 2) + tabX;
                int icon = t != 0 ? RatingUtils.getRatingPartIcon(t - 1) : ImageAssets.trophyIcon;
                int iconY = Align.center(innerH, iconSize, 2, contentY);
                Color muted = TEXT_SECONDARY;
                if (!active) {
                    accent = muted;
                }
                drawIcon(batch, icon, drawX, iconY, iconSize, accent);
                int cursor = drawX + iconSize;
                Color activeText = TEXT_PRIMARY;
                if (showLabel && tabFont != null) {
                    int labelX = UiDraw.dp(8) + cursor;
                    int labelY = UiDraw.centerTextY(tabFont, contentY, innerH);
                    if (active) {
                        UiDraw.drawString(batch, tabFont, label, labelX, labelY, activeText);
                    } else {
                        UiDraw.drawLabel(labelX, labelY, muted, batch, label);
                    }
                    cursor = labelX + labelW;
                }
                if (badgeW > 0) {
                    int badgeX = UiDraw.dp(6) + cursor;
                    int badgeH = UiDraw.dp(4) + smallFontHeight();
                    int badgeY = Align.center(innerH, badgeH, 2, contentY);
                    drawRect(batch, badgeX, badgeY, badgeW, badgeH, active ? UiDraw.BADGE_ACTIVE_BG : UiDraw.BADGE_BG);
                    UiDraw.drawString(batch, badgeFont, badge, UiDraw.dp(5) + badgeX, UiDraw.centerTextY(badgeFont, badgeY, badgeH),
                            active ? activeText : muted);
                }
            }
        }

        // ---- Column header ----
        int columnsY = contentY + tabH;
        // The column header is drawn only when the small font is available.
        int columnsH = UiDraw.dp(12) + smallFontHeight();
        if (batch != null && UiDraw.smallFont != null) {
            int colW = contentW - UiDraw.dp(10);
            int textY = UiDraw.centerTextY(UiDraw.smallFont, columnsY, columnsH);
            UiDraw.drawSmallLabel(UiDraw.dp(8) + contentX, textY, TEXT_SECONDARY, batch, "#");
            int rankX = UiDraw.dp(8) + contentX;
            int changeX = UiDraw.dp(38) + rankX;
            UiDraw.drawSmallLabel(UiDraw.dp(38) + changeX, textY, TEXT_SECONDARY, batch, LanguageManager.translate("rating_col_country"));
            String valueLabel;
            switch (tab) {
                case 1:
                    valueLabel = LanguageManager.translate("rating_col_economy");
                    break;
                case 2:
                    valueLabel = LanguageManager.translate("rating_col_army");
                    break;
                case 3:
                    valueLabel = LanguageManager.translate("rating_part_population");
                    break;
                case 4:
                    valueLabel = LanguageManager.translate("dip_area");
                    break;
                default:
                    valueLabel = LanguageManager.translate("rating_col_power");
                    break;
            }
            int labelW = textWidth(UiDraw.smallFont, valueLabel);
            int valueRight = contentX + colW - UiDraw.dp(10);
            int minimum = UiDraw.dp(40);
            int shareW = shareColumnWidth();
            // The heading may span the bar and the value columns, following the same dp(560) bar
            // rule as drawRow, with at least dp(40). Its type 0 region is never stored.
            int colMax = Math.max(minimum,
                    (colW >= UiDraw.dp(560) ? Math.min(UiDraw.dp(150), Math.round(colW * 0.2F)) : 0) + shareW);
            String fitted = UiDraw.fitText(UiDraw.smallFont, valueLabel, colMax);
            UiDraw.drawSmallLabel(valueRight - Math.min(labelW, textWidth(UiDraw.smallFont, fitted)), textY, TEXT_SECONDARY, batch, fitted);
            addHitRegion(0, tabHints[tab], 0, valueRight - colMax, columnsY, colMax, columnsH);
            drawRect(batch, contentX, columnsY + columnsH - UiDraw.dp(1), colW, UiDraw.dp(1), UiDraw.BORDER_COLOR);
        }

        // ---- Row layout from the current expand progress ----
        int listTop = columnsY + columnsH;
        listX = contentX;
        listY = listTop;
        listWidth = contentW;
        // The list fills the space from below the column header to dp(6) above the footer, and is
        // never shorter than dp(40).
        listHeight = LayoutMath.spanAtLeast(6, footerY, listTop, UiDraw.dp(40));
        int rowW = listWidth - UiDraw.dp(10);
        int pad = rowPadding();
        int expandedH = computeRowHeight(rowW);
        // Only the expanded row gets extra height: the full expanded height times the eased
        // progress. At a progress of 0.5 and 200 px of detail, it adds 100 px.
        float prog = FadeEffect.easeOut(tabSlide);
        int yAccum = 0;
        for (int r = 0; r < rows.size(); r++) {
            RatingRow row = (RatingRow) rows.get(r);
            row.rowY = yAccum;
            row.rowHeight = (row.power == expandedPower ? Math.round(expandedH * prog) : 0) + pad;
            yAccum += row.rowHeight;
        }
        // A dp(8) margin below the last row keeps it clear of the list's bottom edge when fully
        // scrolled.
        contentHeight = UiDraw.dp(8) + yAccum;
        maxScroll = Math.max(0f, contentHeight - listHeight);

        // Runs after this frame's row positions are known, so the requested scroll uses current
        // rowY values.
        if (expandState != 0) {
            scrollToSelected();
        }
        // The clamps keep scrollY inside the new bounds after rows collapse or the tab shrinks the
        // list.
        if (scrollY > maxScroll) {
            scrollY = maxScroll;
        }
        if (scrollY < 0f) {
            scrollY = 0f;
        }
        // After a tab switch the player's row slides from its old screen position to the new one.
        if (animateTabSwitch) {
            animateTabSwitch = false;
            scrollAnimating = false;
            for (int i = 0; i < rows.size(); i++) {
                RatingRow row = (RatingRow) rows.get(i);
                if (row.isPlayer) {
                    float rawDelta = row.rowY - scrollY;
                    float clampedTarget = Math.max(-rowPadding(), Math.min((float) listHeight, rawDelta));
                    float diff = scrollTarget - clampedTarget;
                    if (Math.abs(diff) >= 1f) {
                        scrollDelta = clampedTarget - rawDelta;
                        scrollOffset = diff;
                        scrollStartNanos = System.nanoTime();
                        scrollAnimating = true;
                    }
                    break;
                }
            }
        }
        // The transition is ticked only on a real drawing pass, so the hit-only pass cannot
        // advance it.
        if (needsRefresh && batch != null) {
            needsRefresh = false;
            Transition d = transition;
            d.tick();
            if (d.phase != Transition.TransitionPhase.OPENING) {
                tabFlash.started = false;
                animateTabSwitch = false;
                scrollAnimating = false;
            }
        }

        // ---- Clipped rows area ----
        int lX = listX;
        int lY = listY;
        int lW = listWidth;
        int lH = listHeight;
        // Everything registered until clipping is switched off is trimmed to the list viewport.
        clipping = true;
        clipX = lX;
        clipY = lY;
        clipW = lW;
        clipH = lH;
        if (batch != null) {
            batch.flush();
            AppSupport.primaryStore.glEnable(3089 /* SCISSOR_TEST */);
            // scissor Y is bottom-origin while the layout is top-origin
            ParcelZipUtil.setScissor(lX, UiDraw.screenHeight - lY - lH, Math.max(0, lW), Math.max(0, lH));
        }
        // The list area is added before the rows. hitTestRow searches backwards, so rows are found
        // first and the list area is only the fallback.
        addHitRegion(1, null, 0, listX, listY, listWidth, listHeight);
        // The empty message is centred horizontally at one third of the list's height.
        if (rows.isEmpty()) {
            if (batch != null && UiDraw.bodyFont != null) {
                String msg = LanguageManager.translate("rating_empty");
                msg = UiDraw.fitText(UiDraw.bodyFont, msg, rowW - UiDraw.dp(24));
                UiDraw.drawLabel((rowW - textWidth(UiDraw.bodyFont, msg)) / 2 + lX, lH / 3 + lY, TEXT_SECONDARY, batch, msg);
            }
        } else {
            // Converts each row's unscrolled rowY to screen space.
            int baseRowY = listY - Math.round(scrollY);
            boolean dipAnim;
            if (batch != null) {
                FadeTimer timer = tabFlash;
                if (!timer.started) {
                    dipAnim = false;
                } else {
                    // The reveal runs for 0.592 s after selectTab starts the timer.
                    if ((System.nanoTime() - timer.startTime) / 1E09F >= 0.592F) {
                        timer.started = false;
                    }
                    dipAnim = timer.started;
                }
            } else {
                dipAnim = false;
            }
            float slideOffset = (batch != null) ? currentOffset() : 0f;
            boolean sliding = batch != null && scrollAnimating;
            int flashIndex = 0;
            int expandRowIdx = -1;
            for (int dri = 0; dri < rows.size(); dri++) {
                RatingRow row = (RatingRow) rows.get(dri);
                int rowY = baseRowY + row.rowY;

                // the sliding player row is drawn last, on top of the others
                if (row.isPlayer && sliding) {
                    expandRowIdx = dri;
                    continue;
                }

                // Rows wholly outside the viewport are neither drawn nor registered, so they
                // cannot be tapped.
                if (rowY + row.rowHeight < listY || rowY > listY + listHeight) {
                    continue;
                }
                // Once tabSwitched is set, the player's row is left out of the staggered fade and
                // appears only through the slide.
                if (dipAnim && (!row.isPlayer || !tabSwitched)) {
                    // rows fade and rise in one after another
                    float p = tabFlash.rowProgress(flashIndex);
                    // flashIndex counts only visible rows, so the stagger starts from the first
                    // row on screen whatever the scroll. Each row rises dp(12) while fading in.
                    drawAnimatedRow(batch, row, dri, listX, rowY, rowW, (1 - p) * UiDraw.dp(12), p);
                    flashIndex++;
                } else {
                    drawRow(batch, row, dri, listX, rowY, rowW);
                }
            }
            // The player's row is drawn after all others so that it slides over them. It is drawn
            // if either its final or its current shifted position is inside the viewport.
            if (expandRowIdx >= 0) {
                RatingRow row = (RatingRow) rows.get(expandRowIdx);
                int naturalY = baseRowY + row.rowY;
                float effectiveY = naturalY + slideOffset;

                boolean visNat = naturalY + row.rowHeight >= listY && naturalY <= listY + listHeight;
                boolean visEff = effectiveY + row.rowHeight >= listY && effectiveY <= listY + listHeight;

                if (visNat || visEff) {
                    drawAnimatedRow(batch, row, expandRowIdx, listX, naturalY, rowW, slideOffset, 1f);
                }
            }
        }
        // Clipping ends before the scrollbar and footer, so their regions are stored untrimmed.
        clipping = false;
        if (batch != null) {
            batch.flush();
            AppSupport.primaryStore.glDisable(3089 /* SCISSOR_TEST */);
        }

        // Scrollbar (only when scrolling is needed)
        if (batch != null && maxScroll > 0f) {
            int sbX = listX + listWidth - UiDraw.dp(4);
            int minThumb = UiDraw.dp(24);
            long viewH = listHeight;
            int thumbH = Math.max(minThumb, (int) (viewH * viewH / Math.max(1, contentHeight)));
            float track = listHeight - thumbH;
            int thumbY = listY + (int) (scrollY / maxScroll * track);
            drawRect(batch, sbX, listY, UiDraw.dp(3), listHeight, UiDraw.BORDER_COLOR);
            drawRect(batch, sbX, thumbY, UiDraw.dp(3), thumbH, UiDraw.SCROLL_THUMB);
        }

        drawFooter(batch, data, contentX, footerY, contentW, footerH);
    }

    /**
     * Selects a ranking criterion and starts the row reveal; when the player's row is on screen
     * its current position is captured so it can slide to its new place.
     */
    /** selectTab under the name the map's key handler calls it by. */
    public final void setTab(int newTab) {
        selectTab(newTab);
    }

    public final void selectTab(int newTab) {
        // Reselecting the current tab or passing an index outside 0..4 does nothing, including no
        // sound.
        if (newTab == tab || newTab < 0 || newTab >= 5) {
            return;
        }
        animateTabSwitch = false;
        // The old position is captured only after a layout exists (listHeight > 0 and lastTab ≥
        // 0). Adding currentOffset lets a slide already running continue from where the row
        // appears now.
        if (listHeight > 0 && lastTab >= 0) {
            for (int i = 0; i < rows.size(); i++) {
                RatingRow row = (RatingRow) rows.get(i);
                if (row.isPlayer) {
                    float rawDelta = row.rowY - scrollY;
                    float targetRaw = currentOffset() + rawDelta;
                    scrollTarget = Math.max(-rowPadding(), Math.min((float) listHeight, targetRaw));
                    animateTabSwitch = true;
                    break;
                }
            }
        }
        tab = newTab;
        playSound(SoundManager.SoundEffect.TAB_SWITCH);
        CountryState expanded = expandedPower;
        // An expanded row stays expanded and is centred in the new order on the next frame.
        // Without one, the list returns to the top and all scroll motion stops.
        expandState = expanded != null ? 2 : 0;
        if (expanded == null) {
            scrollY = 0f;
            scrollTargetY = -1f;
        }
        scrollVelocity = 0f;

        // Starting the timer here makes the next drawing pass fade the rows in.
        FadeTimer timer = tabFlash;
        timer.startTime = System.nanoTime();
        timer.started = true;

        tabSwitched = true;
    }

    @Override
    public final void drawBackdrop(SpriteBatch batch, float alpha) {
        // Dims the whole screen behind the modal panel, scaled by the transition alpha. At an
        // alpha of 0.01 or below nothing is drawn.
        if (batch != null && !(alpha <= 0.01F)) {
            Color color = DIM_OVERLAY;
            batch.setColor(color.r, color.g, color.b, color.a * alpha);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, 0, 0, UiDraw.screenWidth, UiDraw.screenHeight);
            batch.setColor(Color.WHITE);
        }
    }

    /**
     * Width of the value column: the widest value text, cached until the rows are rebuilt.
     */
    public final int shareColumnWidth() {
        // The widest value text, clamped to dp(70)–dp(220). Without a body font it returns dp(90)
        // and caches nothing, so it measures again once the font exists.
        if (cachedShareWidth < 0) {
            BitmapFont font = UiDraw.bodyFont;
            if (font == null) {
                return UiDraw.dp(90);
            }
            int widest = 0;
            for (int i = 0; i < rows.size(); i++) {
                String text = ((RatingRow) rows.get(i)).shareText;
                if (text != null) {
                    widest = Math.max(widest, UiDraw.textWidthOf(font, text));
                }
            }
            cachedShareWidth = Math.max(UiDraw.dp(70), Math.min(UiDraw.dp(220), widest));
        }
        return cachedShareWidth;
    }

    @Override
    public final boolean containsPoint(int sx, int sy) {
        // Edges count as inside, and a hidden panel contains no points.
        if (visible) {
            if (sx >= x && sx <= x + width) {
                if (sy >= y && sy <= y + height) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final boolean isModal() {
        // Reported as modal.
        return true;
    }

    @Override
    public final boolean scrolled(float amount) {
        // Each wheel unit scrolls 1.5 collapsed rows, for example 60 px with 40 px rows. It only
        // acts under the mouse and cancels smooth scrolling and the fling first.
        if (!visible) {
            return false;
        }
        if (!containsPoint(Budget.volatileCounterI, Budget.volatileCounterJ)) {
            return false;
        }
        scrollTargetY = -1f;
        scrollVelocity = 0f;
        scrollY = Math.max(0f, Math.min(maxScroll, amount * rowPadding() * 1.5F + scrollY));
        return true;
    }

    /**
     * Pooled per-country row data. drawContent rebuilds it in place and reuses objects through
     * spareRows.
     */
    public static final class RatingRow {

        /**
         * Identity key for expansion and for detecting the player's row.
         */
        public CountryState power;

        /**
         * Source of the display name, the flag and the id for ally and war marks. Null disables
         * the "show country" button.
         */
        public NationInfo diplomacy;

        public String nameText;

        /**
         * Holds the rank number as text, drawn in the rank column.
         */
        public String scoreText;

        /**
         * Rank for the current tab; 1 to 3 get medal discs.
         */
        public int rank;

        /**
         * Previous rank minus current rank, or Integer.MIN_VALUE when there is no previous rank.
         */
        public int change;

        public String changeText;

        /**
         * shareText is the formatted tab value. share is that value divided by the tab maximum, in
         * 0..1, and sets the bar fill.
         */
        public String shareText;

        public float share;

        public boolean isPlayer;
        public boolean isAlly;
        public boolean isEnemy;

        /**
         * Name trimmed to nameMaxWidth; null until drawRow first computes it.
         */
        public String nameLayout;

        /**
         * Lazily built "place of count — share" line for the expanded view; null means it still
         * needs building.
         */
        public String detailText;

        /**
         * rowY is the row's top relative to the unscrolled list. rowHeight includes any animated
         * expansion.
         */
        public int rowY;

        public int rowHeight;

        /**
         * Flag image id, not a rank; -1 means none.
         */
        public int badgeRank = -1;

        public int nameMaxWidth = -1;

        /**
         * detailLines holds the four criterion places and trendLines the four criterion values,
         * both filled lazily with detailText.
         */
        public final String[] detailLines = new String[4];
        public final String[] trendLines = new String[4];
    }

    /**
     * Screen rectangle recorded while drawing. Types: 1 list area, 2 close, 3 tab, 4 row, 5 show
     * country, 6 my country. index is the tab or row index.
     */
    public static final class HitRegion {

        public int type;
        public int index;

        public int x;
        public int y;

        public int width;
        public int height;
    }
}
