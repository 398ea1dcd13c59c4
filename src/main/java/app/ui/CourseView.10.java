/*
 * Shows a scrollable popup panel for one course, with a legend of up to eleven entries laid out in
 * one or two right-aligned rows above the content. rebuildLayout compares the current UiDraw
 * screen metrics with copies it stores and only re-runs arrange when they differ. Pointer hit
 * tests read the pointer position from AppSupport and test it against the Rect fields that arrange
 * fills in. open picks a valid course index through a chain of fallbacks, resets scroll and press
 * state, and then shows the panel.
 */
package app.ui;

import app.core.AppSupport;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.ScreenHost.ScreenCallback;
import app.editor.UiDraw;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.k_2;
import java.util.ArrayList;
import ru.nortarex.david.cgs.game.GameSession;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.Player;

public final class CourseView extends Panel {
    public static final Color tmpColor = new Color();

    public float    scrollOffset  = 0f;
    public float    maxScroll     = 0f;
    public float    idleTime   = 0f;

    public BitmapFont font;
    public ScreenCallback callback;

    public int selectedIndex = 0;
    public int focusIndex = -1;
    public boolean actionPending = false;
    public boolean pressed = false;
    public int lastFocus = -1;

    public final Rect contentRect = new Rect();
    public final Rect scrollView = new Rect();
    public final Rect actionButton = new Rect();

    public final String[][] focusPathKeys;
    public final String[] legendKeys;
    public int itemCount;
    public final String[] unlockKeys;
    public final String[] choiceLabels;
    public int rowCount;
    public final String[] cachedSubtitles;
    public int lineCount;

    public boolean animating;
    public int touchedIndex;

    public int fontRef;
    public int x1;
    public float animTime;
    public float animTarget;

    public final String[] conditionLabels;
    public final int[] legendX;
    public final int[] legendRow;
    public final int[] rowWidths;
    public final int[] legendWidths;

    /**
     * Returns early when width, height, density and text scale all equal the values stored on the
     * last pass in fontRef, x1, animTime and animTarget. Otherwise it stores the new values,
     * clears font and arranges over the full screen.
     */
    public final void rebuildLayout() {
        if (fontRef == UiDraw.screenWidth && x1 == UiDraw.screenHeight
                && animTime == UiDraw.density && animTarget == UiDraw.textScale) return;
        fontRef  = UiDraw.screenWidth;
        x1 = UiDraw.screenHeight;
        animTime = UiDraw.density;
        animTarget = UiDraw.textScale;
        font = null; arrange(0, 0, UiDraw.screenWidth, UiDraw.screenHeight, new ArrayList<>());
    }

    @Override public final void drawBackdrop(k_2 batch, float alpha) {
        if (batch == null || alpha <= 0.01f) return;
        batch.G(UiDraw.backdropColor.r, UiDraw.backdropColor.g, UiDraw.backdropColor.b, alpha);
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, 0, 0, UiDraw.screenWidth, UiDraw.screenHeight);
        batch.H(Color.WHITE);
    }

    /**
     * Returns false whenever the panel is hidden or closing, even if the pointer lies inside area.
     */
    public final boolean hitsArea(Rect area) {
        if (!visible || isClosing()) return false;
        int sx = AppSupport.volatileCounterI, sy = AppSupport.volatileCounterJ;
        if (!area.contains(sx, sy)) return false;

        // While focusIndex is 0 or more, a pointer inside scrollView is held back from every area
        // except actionButton.
        if (actionButton != area && focusIndex >= 0 && scrollView.contains(sx, sy)) return false;
        return true;
    }

    public final boolean inScrollArea(Rect area) {
        return hitsArea(area) && contentRect.contains(AppSupport.volatileCounterI, AppSupport.volatileCounterJ);
    }

    /**
     * Builds each label on first request and then reuses it from legendKeys, where null means not
     * built yet. idx must be a valid index into legendKeys.
     */
    public final String getLegendLabel(int idx) {
        if (legendKeys[idx] == null)
            legendKeys[idx] = formatName(InstitutionRules.courseFxKey(idx));
        return legendKeys[idx];
    }

    // Places the legend entries in at most two right-aligned rows and returns the height they take.
    public final int layoutRows(int maxWidth, int[] outCount) {
        int pad = Math.max(UiDraw.dp(14), capHeight()), gap = UiDraw.dp(18);
        int labelH = capHeight();
        int lineHeight  = UiDraw.dp(6) + labelH;
        int[] colW = rowWidths;
        colW[0] = 0;
        colW[1] = 0;
        int[] rows = legendRow;
        int lineW = 0, row = 0, count = 0;

        // Eleven entries, matching getIconLabel indices 0 to 10, where 10 falls to the default
        // case.
        for (int i = 0; i < 11; i++) {
            int icon = UiDraw.dp(6) + pad;
            int w = measureTextWidth(UiDraw.smallFont, getIconLabel(i)) + icon;

            // For example, with maxWidth 100 and gap 18, entries 40, 40 and 30 wide go like this:
            // 40 fits, then 40+18+40=98 fits, then 98+18+30=146 overflows, so colW[0]=98 and the
            // third entry starts row 1 at width 30.
            int next = lineW == 0 ? w : lineW + gap + w;
            if (next > maxWidth) {
                // Stops when the second row is already full, or when a single entry alone is wider
                // than maxWidth on an empty first row. Entries after the stop are not placed and
                // are not counted.
                if (row == 1 || lineW == 0) break;
                colW[row] = lineW;
                lineW = w;
                row = 1;
                if (w > maxWidth) break;
            } else {
                lineW = next;
            }
            rows[i] = row;
            count = i + 1;
        }
        // Records the width of the row still open when the loop ends.
        colW[row] = lineW;

        // Each row starts at maxWidth minus its total width, which right-aligns it. In the
        // example, row 0 starts at 2 and row 1 starts at 70.
        int left0 = maxWidth - colW[0];
        int left1 = maxWidth - colW[1];

        for (int i = 0; i < count; i++) {
            int icon  = UiDraw.dp(6) + pad;
            int w = measureTextWidth(UiDraw.smallFont, getIconLabel(i)) + icon;

            if (rows[i] == 0) { legendX[i] = left0; left0 = w + gap + left0; }
            else { legendX[i] = left1; left1 = w + gap + left1; }
        }

        if (outCount != null) outCount[0] = count;

        // The height is one or two line heights, or 0 when no entry fit.
        return count != 0 ? (row + 1) * lineHeight : 0;
    }

    public final String getIconLabel(int idx) {
        return switch (idx) {
            case 0 -> LanguageManager.translate("course_legend_adopted");
            case 1 -> LanguageManager.translate("course_legend_available");
            case 2 -> LanguageManager.translate("course_legend_need_point");
            case 3 -> LanguageManager.translate("course_legend_locked");
            case 4 -> LanguageManager.translate("course_legend_choice");
            case 5 -> LanguageManager.translate("course_legend_closed");
            case 6 -> LanguageManager.translate("course_legend_keystone");
            case 7 -> LanguageManager.translate("course_legend_look");
            case 8 -> LanguageManager.translate("course_legend_price");
            case 9 -> localize(0, "course_cond_war");
            default -> localize(1, "course_cond_peace");
        };
    }

    /**
     * Ignores the coordinates, so the panel claims every point whenever it is visible.
     */
    @Override
    public final boolean containsPoint(int sx, int sy) {
        return visible;
    }

    @Override
    public final boolean isPopup() { return true; }

    /**
     * Consumes scroll input whenever the panel is visible, even when there is no room to scroll.
     * Each unit of amt moves the offset by dp(48) or three row spans, whichever is larger. The
     * move also resets idleTime, and clampScroll then keeps the offset in range.
     */
    @Override
    public final boolean onScroll(float amt) {
        if (!visible) return false;
        if (maxScroll > 0f) {
            scrollOffset += amt * Math.max(UiDraw.dp(48), rowSpan() * 3);
            idleTime = 0f;
            clampScroll();
        }
        return true;
    }

    public final void open(int index) {
        GameSession session = GameSession.instance;
        Player player;
        if (session != null) {
            player = session.player;
        } else {
            player = null;
        }
        // Tries the player's current course first, then findCourse(0, player), then the previously
        // selected index, and finally 0. The player-based steps run only when a session with a
        // player exists.
        if (!InstitutionRules.isValidCourse(index) && player != null) {
            index = InstitutionRules.currentCourse(player);
        }
        if (!InstitutionRules.isValidCourse(index) && player != null) {
            index = InstitutionRules.findCourse(0, player);
        }
        if (!InstitutionRules.isValidCourse(index)) {
            if (InstitutionRules.isValidCourse(selectedIndex)) {
                index = selectedIndex;
            } else {
                index = 0;
            }
        }
        selectedIndex = index;
        // Rebuilds the content after selectedIndex is set, so it uses the new course.
        rebuildContent();
        actionPending = false;
        pressed = false;
        scrollOffset = 0f;
        idleTime = 0f;
        animating = false;
        touchedIndex = -1;
        setShown(true);
    }

    public static final class Rect {
        public int x2, y2, width, height;

        public void set(int x2, int y2, int width, int height) {
            this.x2  = x2;
            this.y2  = y2;
            this.width  = width;
            this.height = height;
        }

        public void clear() {
            x2  = y2  = width  = height = 0;
        }

        /**
         * Empty when width or height is zero or less. Both edges count as inside, so a width of 10
         * at x2 0 accepts sx from 0 to 10.
         */
        public boolean contains(int sx, int sy) {
            return width > 0 && height > 0
                    && sx >= x2 && sx <= x2 + width
                    && sy >= y2 && sy <= y2 + height;
        }
    }

    /**
     * columnOffsets holds one more slot than cellSizes and cellFlags.
     */
    public static final class Layout {
        public int count;
        public final int[] columnOffsets = new int[10];
        public final int[] cellSizes = new int[9];
        public final int[] cellFlags = new int[9];
    }
}
