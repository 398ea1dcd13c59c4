/*
 * Draws a boolean setting as a label, an on/off state text and a switch whose knob slides while
 * its fill blends from the track colour to the accent colour. act flips the value in the
 * BooleanHolder, then calls the optional changeListener. draw compares the value with lastState,
 * so it catches changes made outside act too, and restarts a time-based damped animation whose
 * position getAnimatedValue2 works out from animPos, animStart and the current time.
 */
package ui.settings;

import app.core.Align;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.effects.FadeEffect;
import app.game.HapticManager;
import app.game.SoundManager;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ru.nortarex.david.cgs.game.LanguageManager;
import ui.cell.BaseActor;

public final class ToggleWidget extends BaseActor {

    public final String label;
    public final BooleanHolder valueHolder;
    public final SettingsAction changeListener;

    /**
     * Zero or negative means the label fit width is recomputed on every draw through
     * computeWidth(0).
     */
    public int labelWidthCache;
    /**
     * animStart (System.nanoTime) and animPos are the start time and start position of the current
     * knob animation; lastState is its target.
     */
    public long animStart = 0L;
    public float animPos = 0f;
    public boolean initialized = false;
    public boolean lastState;

    public ToggleWidget(int x, int y, int width, int height, String label, BooleanHolder valueHolder, SettingsAction changeListener) {
        super(x, y, width, height, true, true);
        this.labelWidthCache = -1;
        this.onText = LanguageManager.translate("settings_on");
        this.offText = LanguageManager.translate("settings_off");
        this.label = label;
        this.valueHolder = valueHolder;
        this.changeListener = changeListener;
    }

    @Override
    public final void act() {
        if (!interactive) return;
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        HapticManager.getInstance().vibrate(4);
        valueHolder.setValue(!valueHolder.get());
        if (changeListener != null) changeListener.run();
    }

    @Override
    public final void draw(SpriteBatch batch, int xOff, int yOff) {
        if (!visible) return;
        int drawX = x, drawY = y + yOff;
        int drawW = width, drawH = height;
        boolean active = interactive;
        boolean on = valueHolder.get();

        // Restart the switch animation whenever the value changes
        boolean currentVal = valueHolder.get();
        // The first draw snaps the knob to the current value without animating.
        if (!initialized) {
            initialized = true;
            lastState = currentVal;
            animPos = currentVal ? 1f : 0f;
            animStart = System.nanoTime();
        } else if (currentVal != lastState) {
            // lastState still holds the old target at this point, so this reads where the knob is
            // right now. The new animation starts from there, so a quick double toggle reverses
            // smoothly instead of jumping.
            animPos = getAnimatedValue2();
            animStart = System.nanoTime();
            lastState = currentVal;
        }

        float ap = getAnimatedValue2();
        float hover = active ? getAnimatedValue() : 0f;
        float press = active ? animValue : 0f;

        if (hover > 0.01f || press > 0.01f) {
            float glow = Math.max(hover * 0.55f, press * 0.75f);
            batch.setColor(UiDraw.glowColor.r, UiDraw.glowColor.g, UiDraw.glowColor.b, glow);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, drawX, drawY, drawW, drawH);
            batch.setColor(Color.WHITE);
        }

        final int pad = UiDraw.scaled(10);
        final int sliderW = UiDraw.scaled(44), sliderH = UiDraw.scaled(20);

        int sliderX = MathUtil.centeredStart(drawX, drawW, pad, sliderW);

        int sliderY = Align.centerOffset(drawH, sliderH, 2, drawY);

        Color labelColor = active ? UiDraw.textColor : UiDraw.dimTextColor;
        int lw = (labelWidthCache > 0) ? labelWidthCache : computeWidth(0);

        WidgetUtils.drawText(drawX + pad, drawY, drawH, lw, labelColor, batch, label);

        String stateText = on ? onText : offText;
        if (UiDraw.labelFont != null && stateText != null) {
            UiDraw.layout.setText(UiDraw.labelFont, stateText);
            int tw = (int) UiDraw.layout.width;

            int toggleGap = 8;

            int ty = UiDraw.centerTextY(UiDraw.labelFont, drawY, drawH);
            Color statColor = active ? (on ? UiDraw.highlightColor : UiDraw.textColor) : UiDraw.dimTextColor;
            int availWidth = MathUtil.availableWidth(toggleGap, sliderX, tw);
            UiDraw.drawTextAt(availWidth, ty, statColor, batch, stateText);
        }

        float a = active ? 1f : 0.45f;
        // ap 0 gives the track colour and 1 the accent colour. fillColor is the shared blend
        // instance and is used up before lerpColor runs again.
        Color fillColor = WidgetUtils.lerpColor(UiDraw.trackColor, WidgetUtils.accentColor, ap);

        batch.setColor(fillColor.r, fillColor.g, fillColor.b, fillColor.a * a);
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, sliderX, sliderY, sliderW, sliderH);
        batch.setColor(Color.WHITE);

        UiDraw.drawBorder(sliderX, sliderY, sliderW, sliderH, UiDraw.scaled(1), WidgetUtils.withAlpha(UiDraw.borderColor, a), batch);

        {
            int pin = UiDraw.scaled(16), inset = UiDraw.scaled(2);
            // The knob travels the track width minus both insets and the knob width. When scaled
            // returns its input, that is 44 − 4 − 16 = 24, so ap 0.5 puts the knob 2 + 12 = 14
            // pixels in.
            int kx = sliderX + inset + (int) ((sliderW - inset * 2 - pin) * ap);
            int ky = sliderY + inset;
            batch.setColor(WidgetUtils.withAlpha(UiDraw.knobColor, a));
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, kx, ky, pin, sliderH - inset * 2);
            batch.setColor(Color.WHITE);
            UiDraw.drawBorder(kx, ky, pin, sliderH - inset * 2, UiDraw.scaled(1), WidgetUtils.withAlpha(UiDraw.borderColor, a), batch);
            batch.setColor(Color.WHITE);
        }
    }

    public final float getAnimatedValue2() {
        float target = lastState ? 1f : 0f;
        // Once settled, returns at once without reading the clock.
        if (animPos == target) return target;

        float delta = (System.nanoTime() - animStart) / 1_000_000_000f;
        float pos = FadeEffect.damp(animPos, target, 0.05f, delta);
        // Within 0.004 of the target the result snaps exactly to it.
        return Math.abs(pos - target) < 0.004f ? target : pos;
    }

    public final String onText;
    public final String offText;

    /**
     * Measures the wider of the on and off texts, so the label width stays the same when the state
     * flips. It combines that width, the switch edge and the caller's figure through
     * MathUtil.availableWidth and LayoutMath.remainingSpace.
     */
    public final int computeWidth(int availableWidth) {
        int labelW = 0;
        if (UiDraw.labelFont != null) {
            UiDraw.layout.setText(UiDraw.labelFont, onText);
            int onW = (int) UiDraw.layout.width;
            UiDraw.layout.setText(UiDraw.labelFont, offText);
            labelW = Math.max(onW, (int) UiDraw.layout.width);
        }
        // Left edge of the switch: the right edge minus 10 of padding and the 44-pixel switch
        // width.
        int sliderStart = (x + width) - UiDraw.scaled(10) - UiDraw.scaled(44);
        int textW = MathUtil.availableWidth(8, sliderStart, labelW);
        textW = MathUtil.availableWidth(10, textW, availableWidth);
        return LayoutMath.remainingSpace(10, x, textW);
    }

    public interface BooleanHolder {
        boolean get();

        void setValue(boolean value);
    }
}
