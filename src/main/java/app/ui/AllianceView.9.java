/*
 * Draws the rows and controls of a scrolling alliance panel and passes user actions on to the
 * game. Every draw method registers its hit region through addHitRegion before it checks the
 * batch. With a null batch a method only registers regions and returns its height, so one call
 * serves both hit testing and painting. Callers stack controls by adding each returned height to
 * y. Wheel scrolling keeps scrollOffset between 0 and scale. Actions go to the listener's owner
 * when a listener is set, and otherwise run at once on the current game state.
 */
package app.ui;

import app.core.Input2;
import app.core.Layout;
import app.editor.Easing;
import app.editor.GameScreen;
import app.editor.UiKit;
import app.util.MathUtil;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.k_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

// Drawing of item rows, sliders, step buttons and wrapped text lists, plus scrolling and the
// handling of input actions. The members below are declared in other parts of the class and
// are used here:
//   public final void addHitRegion(int id, int index, String label, int x, int y, int width, int height, boolean selected, String extra)
//   public final boolean containsPoint(int x, int y)
//   public final List wrapText(int width, String text)
//   public static int getHeaderHeight()
//   public static void fillRect(k_2 batch, int x, int y, int width, int height, Color color)
//   public static void drawIcon(k_2 batch, int iconIndex, int x, int y, int size, Color color)
//   public static void drawMarker(int x, int y, int size, Color color, k_2 batch, boolean selected)
//   public static int iconIndexFor(int id)
//   public static int textHeight()
//   public static int fontHeight(BitmapFont font)
//   public static int lineAdvance()
//   public static int iconSize()
public final class AllianceView extends UiPanel {
    /**
     * Both colors alias UiKit values: highlightColor is used for labels, values and enabled
     * thumbs, textColor for icons, markers, anchor ticks and disabled slider labels.
     */
    public static final Color highlightColor = UiKit.highlightColor;
    public static final Color textColor = UiKit.textColor;
    public BitmapFont font;

    public GameScreen.GameListener listener;
    public final ArrayList allianceEntries = new ArrayList<>();
    /**
     * anchor starts at -1 and is set back to -1 by onScroll, which also keeps scrollOffset within
     * 0 to scale.
     */
    public float scrollOffset, scrollVelocity, scale, anchor = -1f;
    public int frame = 0;
    public boolean active = false;
    public int activeId = 0;
    public int dropBottom = -1;
    public int focusIndex = -1;
    public int tariffOverride = -1, fundModeOverride = -1, commonMarketOverride = -1, mandatoryWarOverride = -1;
    public int bestScore = Integer.MIN_VALUE;
    public int columnIndex;
    public boolean canUsurpFlag;

    public long lastClickTime;
    public boolean cooldownPending;
    public long cooldownEnd;

    public int contentTop;
    public int contentBottom;
    public int hoverRow;
    public int selectedRow;
    public int panelY;

    public final int[] slotValues = new int[4];
    public final String[] slotLabels = new String[4];
    public final String[] buttonLabels = new String[3];
    /**
     * Unlike the slot and button arrays these two are not final, so they can be replaced with
     * arrays of another length.
     */
    public String[] lineTexts = new String[8];
    public int[] lineValues = new int[8];
    public final String[] slotHints = new String[4];
    public final Color[] slotColors = new Color[4];
    public final int[] buttonIds = new int[3];

    /**
     * Returns the row height from MathUtil.paddedAtLeast, which takes the text height and a
     * minimum of dp(44); callers add it to y for the next row. The marker is drawn as hovered when
     * activeId equals id.
     */
    public final int drawItemRow(k_2 batch, int x, int y, int width, int id, String label, String value) {
        int minHeight = UiKit.dp(44);
        int rh = MathUtil.paddedAtLeast(22, textHeight(), minHeight);
        int labelWidth = 0;
        boolean hovered = this.activeId == id;
        // Registered before the null check, so a measuring pass with no batch still produces the
        // clickable region under id 44.
        addHitRegion(44, id, null, x, y, width, rh, true, null);
        if (batch == null) {
            return rh;
        }
        int padding = UiKit.dp(14);
        int markerMin = UiKit.dp(16);
        int countSize = MathUtil.paddedAtLeast(6, fontHeight(UiKit.bodyFont), markerMin);
        // The marker sits at the right end, and safeRight leaves a dp(10) gap before it; the value
        // is right-aligned to safeRight.
        int markerX = MathUtil.alignEnd(x, width, padding, countSize);
        int safeRight = markerX - UiKit.dp(10);
        int valueWidth = UiKit.textWidth(UiKit.bodyFont, value);
        int textY = UiKit.centeredTextY(UiKit.bodyFont, y, rh);

        int icon = iconIndexFor(id);
        int iconMin = UiKit.dp(16);
        int iconSize = MathUtil.paddedAtLeast(6, fontHeight(UiKit.bodyFont), iconMin);
        int currentX = x + padding;
        if (icon > 0) {
            drawIcon(batch, icon, currentX, Layout.center(rh, iconSize, 2, y), iconSize, textColor);
            currentX = MathUtil.advance(10, iconSize, currentX);
        }
        BitmapFont labelFont = UiKit.bodyFont;
        int labelMin = UiKit.dp(40);
        // The space held back for the value is capped at half the padded row width. Example at dp
        // scale 1: width 400 gives (400 - 28) / 2 = 186, so a value 250 wide holds back only 186
        // from the label's room.
        String truncateText = UiKit.clipText(labelFont, label, Easing.fitWidth(16, safeRight - Math.min(valueWidth, (width - padding * 2) / 2), currentX, labelMin));
        BitmapFont measureFont = UiKit.bodyFont;
        // If clipping yields null, labelWidth stays 0 and the value may use the whole space left
        // of safeRight.
        if (truncateText != null && measureFont != null) {
            GlyphLayout layout = UiKit.glyphLayout;
            layout.setText(measureFont, truncateText);
            labelWidth = (int) layout.width;
        }
        UiKit.drawLabel(currentX, textY, highlightColor, batch, truncateText);
        // The value gets whatever is left after the label plus a dp(16) gap, but never less than
        // dp(30).
        String shownValue = UiKit.truncate(UiKit.bodyFont, value, Math.max(UiKit.dp(30), safeRight - (UiKit.dp(16) + (currentX + labelWidth))), "...");
        UiKit.drawRightAligned(batch, UiKit.bodyFont, shownValue, safeRight, textY, highlightColor);
        drawMarker(markerX, Layout.center(rh, countSize, 2, y), countSize, textColor, batch, hovered);
        return rh;
    }

    /**
     * Lays out an optional small label line, then a row with a decrease button, the bar and an
     * increase button, each button iconSize square. The result is the label advance plus iconSize
     * plus dp(6). With no label and iconSize 32 at scale 1, it returns 38.
     */
    public final int drawSlider(k_2 batch, int x, int y, int width, String label, float progress, float inertiaAnchor, int bodyTileId, int decreaseTileId, int increaseTileId, boolean enabled, Color fillColor) {
        Color effText = textColor;
        Color addText = highlightColor;

        int top;
        if (label != null) {
            if (batch != null) {
                UiKit.drawSmallText(x, y, enabled ? addText : effText, batch, UiKit.truncate(UiKit.smallFont, label, width, "..."));
            }
            top = MathUtil.advance(6, lineAdvance(), y);
        } else {
            top = y;
        }
        int iconSize = iconSize();

        int barX = UiKit.dp(14) + (x + iconSize);
        // The bar fills the width between the two buttons, with a dp(14) gap on each side. For
        // width 300 and iconSize 32, barWidth is 300 - 92 = 208 and barX is x + 46.
        int barWidth = width - (UiKit.dp(14) + iconSize) * 2;
        int barY = iconSize / 2 + top;

        drawStepButton(batch, x, top, iconSize, false, enabled, decreaseTileId);
        drawStepButton(batch, x + width - iconSize, top, iconSize, true, enabled, increaseTileId);

        // The bar's hit region reaches dp(6) past each end of the bar and always uses index 0.
        addHitRegion(bodyTileId, 0, null, barX - UiKit.dp(6), top, UiKit.dp(12) + barWidth, iconSize, enabled, null);

        if (batch != null && barWidth > 0) {
            int trackHeight = UiKit.dp(6);
            int trackY = barY - (trackHeight / 2);
            fillRect(batch, barX, trackY, barWidth, trackHeight, UiKit.trackColor);

            float clamped = Math.max(0.0f, Math.min(1.0f, progress));
            float trackLength = barWidth;
            // The fill runs between progress and inertiaAnchor, whichever comes first. With
            // progress 0.7, anchor 0.4 and a 200-wide bar, it fills from 80 to 140. With an anchor
            // of 0 it fills from the start up to the thumb.
            int startOffset = Math.round(Math.min(clamped, inertiaAnchor) * trackLength);
            int endOffset = Math.round(Math.max(clamped, inertiaAnchor) * trackLength);
            fillRect(batch, barX + startOffset, trackY, endOffset - startOffset, trackHeight, enabled ? fillColor : UiKit.disabledColor);

            // The anchor tick is drawn only for a positive anchor, and it extends dp(5) above and
            // below the track.
            if (inertiaAnchor > 0.0f) {
                int anchorW = Math.max(2, UiKit.dp(2));
                int anchorX = Layout.scaledOffset(trackLength, inertiaAnchor, barX) - (anchorW / 2);
                fillRect(batch, anchorX, trackY - UiKit.dp(5), anchorW, UiKit.dp(10) + trackHeight, effText);
            }

            // The thumb is a filled circle with a smaller panel-colored circle over it, leaving a
            // ring at least 1.5 wide. Its radius is the larger of dp(7) and 30% of iconSize.
            float r = Math.max(UiKit.dpExact(7.0f), iconSize * 0.3f);
            float thumbX = barX + (trackLength * clamped);
            float thumbY = barY;
            UiKit.drawArc(thumbX, thumbY, r, 0.0f, 0.0f, 360.0f, enabled ? addText : UiKit.disabledColor, batch);
            UiKit.drawArc(thumbX, thumbY, r - Math.max(1.5f, UiKit.dpExact(2.0f)), 0.0f, 0.0f, 360.0f, UiKit.panelColor, batch);
        }
        return UiKit.dp(6) + ((top - y) + iconSize);
    }

    /**
     * isFocused serves as the enabled flag. It sets the region's selected state and picks the
     * symbol color. A horizontal bar is always drawn, and the increase button adds a vertical bar.
     * For size 40 at scale 1, the symbol is 16 long and 2 thick, offset 12 along its length and 19
     * across.
     */
    public final void drawStepButton(k_2 batch, int x, int y, int size, boolean isIncrease, boolean isFocused, int actionId) {
        addHitRegion(actionId, 0, null, x, y, size, size, isFocused, null);
        if (batch == null) return;

        // A pressed button is drawn shifted down by one unit
        boolean isActive = (isFocused && this.focusIndex == actionId && !this.canUsurpFlag);
        int pressOffset = isActive ? UiKit.dp(1) : 0;

        // Pressed means enabled, focusIndex equal to actionId and canUsurpFlag false; only then is
        // the background filled.
        if (isActive) fillRect(batch, x, y + pressOffset, size, size, UiKit.pressedColor);

        UiKit.drawRectOutline(x, y + pressOffset, size, size, UiKit.dp(1), UiKit.borderColor, batch);

        Color symbolColor = isFocused ? highlightColor : UiKit.inactiveColor;
        int symbolSize = Math.max(UiKit.dp(8), (size * 2) / 5);
        int barThickness = Math.max(2, UiKit.dp(2));
        int offset = (size - symbolSize) / 2;
        int barOffset = (size - barThickness) / 2;
        fillRect(batch, x + offset, (y + pressOffset) + barOffset, symbolSize, barThickness, symbolColor);
        if (isIncrease) {
            fillRect(batch, x + barOffset, (y + pressOffset) + offset, barThickness, symbolSize, symbolColor);
        }
    }

    /**
     * Consumes the wheel only when the panel is visible and the mouse is inside it. It clears
     * anchor and scrollVelocity so that no earlier motion carries on. One unit moves
     * getHeaderHeight() * 1.5, so a 40-high header scrolls by 60, kept within 0 to scale.
     */
    @Override
    public final boolean onScroll(float scrollAmount) {
        if (!this.visible) return false;
        boolean handled = containsPoint(Input2.mouseX, Input2.mouseY);

        if (handled) {
            this.anchor = -1.0f;
            this.scrollOffset = Math.max(0.0f, Math.min(this.scale, this.scrollOffset + (scrollAmount * getHeaderHeight() * 1.5f)));
            this.scrollVelocity = 0;
        }
        return handled;
    }

    /**
     * The height is computed the same way with or without a batch: lines times lineAdvance() plus
     * dp(2). When wrapText yields no lines, the result is just dp(2).
     */
    public final int drawTextList(int x, int y, int width, Color color, k_2 batch, String text) {
        List wrapText = wrapText(width, text);
        if (batch != null) {
            Iterator it = wrapText.iterator();
            while (it.hasNext()) {
                UiKit.drawText(x, y, color, batch, (String) it.next());
                y += lineAdvance();
            }
        }
        int size = wrapText.size();
        return (lineAdvance() * size) + UiKit.dp(2);
    }

    /**
     * A null action is ignored. Otherwise the action is either handed to the listener's owner or
     * executed immediately against GameState.current(), and lastClickTime is reset to 0 after
     * either path.
     */
    public final void queueAction(InputAction inputAction) {
        if (inputAction == null) return;
        if (this.listener != null) {
            this.listener.owner.submitAction(inputAction);
        } else {
            inputAction.execute(GameState.current());
        }
        this.lastClickTime = 0L;
    }

    /**
     * Holds the values that addHitRegion takes, apart from its extra string.
     */
    public static final class HitArea {
        public int id;
        public int index;
        public int left;
        public int top;
        public int width;
        public int height;
        public String label;
        public boolean selected;
    }

    public interface Callback {
        void accept(String param);
    }

    /**
     * Pairs a country with an AllianceHelper result and two integer values.
     */
    public static final class Binding {
        public CountryState country;
        public AllianceHelper.AllianceResult effect;
        public int level;
        public int amount;
    }

    public static final class Section {
        public String name;
        public boolean collapsed;
        public int count;
        public final ArrayList items = new ArrayList<>();
        public String label = "";
    }
}
