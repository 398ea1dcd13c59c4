/*
 * Draws and edits an integer setting as a slider: a label on the left, the value with a percent
 * sign on the right, and below them a track whose fill, optional marker tick and knob show the
 * value. The value lives outside the widget in a ValueHolder. draw reads and clamps it every
 * frame, while setValueAtX turns a touch x position back into a value and writes it only when it
 * changes. Both paths clamp to minValue..maxValue and snap to the step grid, and both do nothing
 * while isActive is false.
 */
package ui.settings;

import app.core.Align;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ui.cell.BaseActor;

public final class SliderWidget extends BaseActor {

    public final String label;
    public final int minValue;
    public final int maxValue;
    public final int step;
    /**
     * The widget keeps no copy of the value, so a change made elsewhere shows on the next draw.
     */
    public final ValueHolder valueHolder;

    /**
     * Optional extra gate for isActive; when null, only the interactive flag decides.
     */
    public Condition condition;
    /**
     * Integer.MIN_VALUE means no marker; any other value draws a faint vertical tick at that point
     * on the track.
     */
    public int markerValue = Integer.MIN_VALUE;
    /**
     * Zero or negative means the label fit width is recomputed on every draw through
     * computeValueWidth(0).
     */
    public int labelWidth = -1;

    public SliderWidget(int x, int y, int width, int height, String label, int minValue, int maxValue,
                        int step, ValueHolder valueHolder) {
        super(x, y, width, height, true, true);
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        // Forcing at least 1 keeps the snapping division from dividing by zero, so a step of 0 or
        // -3 behaves as 1.
        this.step = Math.max(1, step);
        this.valueHolder = valueHolder;
    }

    @Override
    public final void draw(SpriteBatch batch, int xOff, int yOff) {
        if (!visible) return;
        int drawX = x, drawY = y + yOff, drawW = width, drawH = height;
        boolean active = isActive();
        float alpha = active ? 1f : 0.35f;

        // Clamp to the range and snap to the step grid
        int value = Math.min(maxValue, Math.max(minValue, valueHolder.get()));
        // Example: minValue 0, step 5, held value 47 gives 47/5 = 9.4, which rounds to 9, so 45 is
        // drawn; 48 gives 9.6, which rounds to 10, so 50.
        value = Math.min(maxValue, minValue + Math.round((value - minValue) / (float) step) * step);

        float hover = active ? getAnimatedValue() : 0f;
        if (hover > 0.01f) {
            batch.setColor(UiDraw.glowColor.r, UiDraw.glowColor.g, UiDraw.glowColor.b, hover * 0.5f);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, drawX, drawY, drawW, drawH);
            batch.setColor(Color.WHITE);
        }

        final int pad = UiDraw.scaled(10), lh = WidgetUtils.getLineHeight(), vh = lh + UiDraw.scaled(8),
                lw = (labelWidth > 0) ? labelWidth : computeValueWidth(0);

        WidgetUtils.drawText(drawX + pad, drawY, vh, lw, active ? UiDraw.textColor : UiDraw.dimTextColor, batch, label);

        if (UiDraw.font != null) {
            UiDraw.drawTextRightAligned(drawX + drawW - pad, UiDraw.centerTextY(UiDraw.font, drawY, vh), active ? UiDraw.highlightColor : UiDraw.dimTextColor, batch, LayoutMath.appendSuffix(value, "%"));
        }

        int y0 = drawY + drawH - UiDraw.scaled(14) - UiDraw.scaled(8);
        int x0 = x + UiDraw.scaled(10);
        int wS = LayoutMath.innerWidth(10, 2, width);
        int hS = UiDraw.scaled(14);

        batch.setColor(WidgetUtils.withAlpha(UiDraw.trackColor, alpha));
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, x0, y0, wS, hS);
        batch.setColor(Color.WHITE);

        // A range of zero width, where max equals min, gives an empty track instead of a division
        // by zero. Example: range 0..200, value 50 and a track 400 wide give t 0.25 and a fill of
        // 100.
        float t = (maxValue > minValue) ? (value - minValue) / (float) (maxValue - minValue) : 0;
        int fillW = (int) (t * wS);

        if (fillW > 0) {
            batch.setColor(WidgetUtils.withAlpha(WidgetUtils.accentColor, alpha));
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, x0, y0, fillW, hS);
            batch.setColor(Color.WHITE);
        }

        if (markerValue != Integer.MIN_VALUE && maxValue > minValue) {
            int mx = x0 + (int) (((float) (markerValue - minValue) / (float) (maxValue - minValue)) * wS);
            batch.setColor(WidgetUtils.withAlpha(UiDraw.highlightColor, 0.35f * alpha));
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, mx, y0 - UiDraw.scaled(3), Math.max(1, UiDraw.scaled(1)), hS + UiDraw.scaled(6));
            batch.setColor(Color.WHITE);
        }

        UiDraw.drawBorder(x0, y0, wS, hS, UiDraw.scaled(1), WidgetUtils.withAlpha(UiDraw.borderColor, alpha), batch);

        // The knob is centred on the end of the fill and then clamped inside the track. At
        // minValue the fill is 0 and the knob sits flush with x0, rather than half a knob past the
        // left edge.
        int kx = x0 + fillW - (UiDraw.scaled(12) / 2);
        kx = Math.min(Math.max(kx, x0), x0 + wS - UiDraw.scaled(12));
        int ky = y0 - ((UiDraw.scaled(8) + hS - hS) / 2);

        batch.setColor(WidgetUtils.withAlpha(UiDraw.knobColor, alpha));
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, kx, ky, UiDraw.scaled(12), UiDraw.scaled(8) + hS);
        batch.setColor(Color.WHITE);

        UiDraw.drawBorder(kx, ky, UiDraw.scaled(12), UiDraw.scaled(8) + hS, UiDraw.scaled(1), WidgetUtils.withAlpha(UiDraw.borderColor, alpha), batch);
        batch.setColor(Color.WHITE);
    }

    public final boolean isActive() {
        return interactive && (condition == null || condition.act());
    }

    /**
     * Measures maxValue followed by "%" as the width of the value text, then passes the inner
     * width minus that, together with the caller's figure, to MathUtil.availableWidth.
     */
    public final int computeValueWidth(int availableWidth) {
        int valueW = 0;
        if (UiDraw.font != null) {
            UiDraw.layout.setText(UiDraw.font, maxValue + "%");
            valueW = (int) UiDraw.layout.width;
        }
        int innerW = width - 2 * UiDraw.scaled(10);
        return MathUtil.availableWidth(12, innerW - valueW, availableWidth);
    }

    /** setValueAtX under the name the settings screen's input adapter calls it by. */
    public final void slideTo(int targetX) {
        setValueAtX(targetX);
    }

    public final void setValueAtX(int targetX) {
        if (!isActive()) return;
        int sw = LayoutMath.innerWidth(10, 2, width);
        if (sw <= 0) return;

        float t = LayoutMath.remainingSpace(10, x, targetX) / (float) sw;
        // The clamp to 0..1 means a drag past either end pins the value to minValue or maxValue.
        t = Math.max(0f, Math.min(1f, t));

        int value = Align.scaleFraction(t, maxValue - minValue, minValue);
        value = Math.min(maxValue, Math.max(minValue, value));
        value = Math.min(maxValue, minValue + Math.round((value - minValue) / (float) step) * step);

        // Writing only on change avoids repeated setValue calls while a drag stays inside one
        // step.
        if (value != valueHolder.get()) valueHolder.setValue(value);
    }

    public interface Condition {
        boolean act();
    }

    public interface ValueHolder {
        int get();

        void setValue(int value);
    }
}
