/*
 * Static helpers draw a three-slot button row with minus and plus toggles, and map a pointer
 * position back to the area it hit. Callers fill a RowLayout with coordinates first. drawRow,
 * drawToggle and hitRegion all read that layout, so drawn areas and clickable areas agree as long
 * as the same layout is shared. Text sizes come from the shared UiDraw.layout.
 */
package app.ui;

import app.core.Align;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.UiDraw;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Draws a row of slot buttons with minus/plus toggles and resolves clicks on it.
 */
public final class RowRenderer {
    public static BitmapFont font;

    public static int lastHeight = Integer.MIN_VALUE;
    public static String lastText = "";
    public static long lastStamp = Long.MIN_VALUE;
    public static String lastKey = "";
    public static final Color normalColor = UiDraw.themeColor("d8cfbfff", "3a3835ff");
    public static final Color highlightColor = UiDraw.themeColor("e8e0d0ff", "4a4744ff");
    public static final Color disabledColor = UiDraw.themeColor("e2dccfff", "2c2b29ff");
    public static final Color dimColor = UiDraw.themeColor("8f887aff", "6f6d69ff");

    /**
     * Positions and sizes of the row's areas.
     */
    public static final class RowLayout {
        /**
         * Pixel coordinates; buttonY and buttonHeight give the vertical band shared by the slots
         * and the toggles.
         */
        public int left, top, width, height, buttonY, buttonHeight, slotWidth;
        /**
         * Left edges of the three slots, indexed by slot number 0 to 2.
         */
        public final int[] slotX = new int[3];
        public int minusX, valueX, plusX, toggleWidth, valueWidth, labelX, labelWidth, topPadding, headerHeight;
    }

    /**
     * Returns 0 for a missing font or for null or empty text without measuring; otherwise it
     * rounds UiDraw.layout.d up to a whole int after laying out the text.
     */
    public static int measureWidth(BitmapFont f, String txt) {
        if (f == null || txt == null || txt.isEmpty()) {
            return 0;
        }
        UiDraw.layout.setText(f, txt);
        return (int) Math.ceil(UiDraw.layout.width);
    }

    // Draws a minus toggle, or a plus toggle when longToggle is set.
    public static void drawToggle(SpriteBatch b, int x, RowLayout l, boolean longToggle, boolean on, boolean pressed) {
        // The track is the disabled colour whenever the toggle is off, even if pressed; when on,
        // it is highlighted while pressed and uses the normal toggle colour otherwise. The glyph
        // dims when off.
        Color track = !on ? disabledColor : pressed ? highlightColor : UiDraw.toggleColor;
        Color glow = on ? UiDraw.textColor : dimColor;
        UiDraw.fillRoundRect(b, x, l.buttonY, l.toggleWidth, l.buttonHeight, track, UiDraw.outlineColor, UiDraw.dp(2));
        // The bar's half-length is a quarter of the toggle width but never below dp(5); for
        // example, a 40 px toggle gives an arm of 10 when dp(5) is smaller, so the bar is 20 px
        // long.
        int arm = Math.max(UiDraw.dp(5), l.toggleWidth / 4);
        int stroke = Math.max(2, UiDraw.dp(2));
        int cx = x + l.toggleWidth / 2, cy = l.buttonY + l.buttonHeight / 2;
        UiDraw.fillRect(b, cx - arm, cy - stroke / 2, arm * 2, stroke, glow);
        // The horizontal bar alone reads as minus; adding a vertical bar of the same size turns it
        // into plus.
        if (longToggle) {
            UiDraw.fillRect(b, cx - stroke / 2, cy - arm, stroke, arm * 2, glow);
        }
    }

    
    /**
     * slot must be 0 to 2 because it indexes slotX directly; selectedSlot chooses which slot is
     * highlighted.
     */
    public static void drawRow(SpriteBatch b, RowLayout l, int slot, int icon, String label, int selectedSlot, boolean pressed) {
        int x = l.slotX[slot];
        boolean selected = slot == selectedSlot;

        // A selected slot 1 uses the alternate selected colour; pressed only matters for
        // unselected slots.
        Color fill = selected ? (slot == 1 ? UiDraw.selectedAltColor : UiDraw.selectedColor)
                : pressed ? highlightColor : normalColor;

        UiDraw.fillRoundRect(b, x, l.buttonY, l.slotWidth, l.buttonHeight, fill, UiDraw.outlineColor, UiDraw.dp(2));

        if (selected) {
            UiDraw.drawOutline(1f, x, l.buttonY, l.slotWidth, l.buttonHeight, UiDraw.strokeWidth(UiDraw.dp(2)), fill, b);
        }

        Color text = selected ? UiDraw.selectedTextColor : UiDraw.textColor;

        String textValue = LanguageManager.translate(label);
        // Icon size follows the main font line height but is clamped to between dp(14) and dp(20).
        int iconSize = Math.max(UiDraw.dp(14), Math.min(UiDraw.dp(20), fontLineHeight()));
        int gap = UiDraw.dp(6);
        // The label may use the slot width minus dp(12) of padding, the icon and the gap; longer
        // labels are ellipsized to fit.
        int maxW = l.slotWidth - UiDraw.dp(12) - iconSize - gap;

        String safeText = UiDraw.ellipsize(UiDraw.smallFont, textValue, maxW);
        int textW = measureWidth(UiDraw.smallFont, safeText);

        int total = iconSize + gap + textW;

        // Icon and text are centred together as one group inside the slot.
        int sx = Align.center(l.slotWidth, total, 2, x);

        LazyTexture s =
                ImageManager.getResolved(icon);

        // With no resolved image the icon is skipped but its space is kept, so the text stays in
        // place; the tint is reset to white after the icon is drawn.
        if (s != null) {
            b.setColor(UiDraw.iconTint(text, icon));
            s.draw(b, sx, Align.center(l.buttonHeight, iconSize, 2, l.buttonY), iconSize, iconSize);
            b.setColor(Color.WHITE);
        }

        UiDraw.drawText(sx + iconSize + gap, UiDraw.centerTextY(UiDraw.smallFont, l.buttonY, l.buttonHeight), text, b, safeText);
    }

    // Returns -1 outside the row, 0 on empty space, 1-3 for a slot, 4 for minus and 5 for plus.
    public static int hitRegion(RowLayout l, int mx, int my) {
        // Tests run from coarse to fine. Outside the horizontal span, or outside a vertical band
        // that extends above top by headerHeight plus topPadding, the result is -1. Inside the row
        // but off the button band, the result is 0.
        if (mx < l.left || mx > l.left + l.width) {
            return -1;
        }

        if (my < l.top - l.headerHeight - l.topPadding || my > l.top + l.height) {
            return -1;
        }

        if (my < l.buttonY || my > l.buttonY + l.buttonHeight) {
            return 0;
        }

        // Slots are tested before the toggles, so where the two overlap the slot wins.
        if (mx >= l.slotX[0] && mx < l.slotX[0] + l.slotWidth) {
            return 1;
        }
		if (mx >= l.slotX[1] && mx < l.slotX[1] + l.slotWidth) {
		    return 2;
		}
		if (mx >= l.slotX[2] && mx < l.slotX[2] + l.slotWidth) {
            return 3;
        }

        if (mx >= l.minusX && mx <= l.minusX + l.toggleWidth) {
            return 4;
        }

        if (mx >= l.plusX && mx <= l.plusX + l.toggleWidth) {
            return 5;
        }

        return 0;
    }

    public static int fontLineHeight() {
        // Falls back to dp(17) when the main font is not loaded.
        BitmapFont f = UiDraw.mainFont;
        return f != null ? (int) Math.ceil(f.getLineHeight()) : UiDraw.dp(17);
    }
}
