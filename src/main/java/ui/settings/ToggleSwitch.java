/*
 * Draws and drives a two-segment on/off switch for one boolean setting, with a label on the left
 * and a track on the right. The state is read and written only through stateSource. setChecked
 * changes it, plays feedback and runs onChange, whether it is reached from a click on the whole
 * row or on one of the two Segment children. Each frame, draw compares stateSource with the last
 * state it saw and restarts the knob animation from the knob's current position when they differ,
 * so changes made elsewhere also slide.
 */
package ui.settings;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import app.core.Align;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.effects.FadeEffect;
import app.game.HapticManager;
import app.game.SoundManager;
import ui.cell.BaseActor;
import app.util.MathUtil;

/**
 * Segmented two-state toggle control with animated knob sliding.
 * Contains two clickable segments (OFF|ON) that can be tapped directly.
 */
public final class ToggleSwitch extends BaseActor {
    public final String label;
    public final String onText;
    public final String offText;
    public final ToggleWidget.BooleanHolder stateSource;
    public final SettingsAction onChange;
    public final int halfWidth;

    public final Segment offHalf;
    public final Segment onHalf;

    public boolean checked;
    /**
     * Nanosecond timestamp at which the current knob animation started. Together with animValue2
     * (the starting position, 0 for off and 1 for on) and checked (the target), it lets
     * getAnimatedValue3 compute the knob position from elapsed time alone.
     */
    public long animStartNanos = 0L;
    public float animValue2 = 0f;
    /**
     * Stays false until the first draw, which then places the knob on the stored state instead of
     * animating it in from 0.
     */
    public boolean animStarted = false;

    /** Optional condition that must hold for the switch to be enabled. */
    public SettingProvider condition;
    /** Optional label column width; derived from the slider position when not positive. */
    public int labelWidth = -1;

    public ToggleSwitch(int x, int y, int width, int height, String label, String onText, String offText,
                        ToggleWidget.BooleanHolder stateSource, SettingsAction onChange) {
        super(x, y, width, height, true, true);
        this.label = label;
        this.onText = onText == null ? "" : onText;
        this.offText = offText == null ? "" : offText;
        this.stateSource = stateSource;
        this.onChange = onChange;

        int pad = UiDraw.dp(10);
        // The track starts at 62% of the row width inside two paddings. For example, a 300-pixel
        // row with 10-pixel padding gives (300 - 20) * 0.62 = 173.6, truncated to 173.
        int labelW = (int) ((width - pad * 2) * 0.62f);
        int maxTextW = Math.max(UiDraw.textWidth(UiDraw.font, this.onText), UiDraw.textWidth(UiDraw.font, this.offText));
        // minHalf is twice the widest caption plus padding. Because the cap is the larger of
        // minHalf and WidgetUtils.computeWidth, the 62% width is never cut below room for both
        // captions.
        int minHalf = (maxTextW + UiDraw.dp(22)) * 2;
        labelW = Math.min(labelW, Math.max(WidgetUtils.computeWidth(width), minHalf));

        int sliderX = MathUtil.alignEnd(x, width, pad, labelW);
        int sliderY = y + UiDraw.dp(3);
        int sliderH = height - UiDraw.dp(6);
        // halfWidth holds the whole track width computed above; draw uses it for the track
        // background and border.
        this.halfWidth = labelW;

        // The off half gets one extra pixel so the halves overlap at the seam. A 100-pixel track
        // gives an off half 51 wide at sliderX and an on half 50 wide at sliderX + 50. A 101-pixel
        // track gives 51 and 51.
        offHalf = new Segment(sliderX, sliderY, (labelW / 2) + 1, sliderH, false);
        onHalf = new Segment(sliderX + (labelW / 2), sliderY, labelW - (labelW / 2), sliderH, true);
    }

    @Override
    public void act() {
        // Toggle on actor-level click (e.g., clicking the label)
        setChecked(!stateSource.get());
    }

    @Override
    public void draw(SpriteBatch group, int parentX, int parentY) {
        if (!visible) return;
        int cx = x;
        int cy = y + parentY;
        int cw = width;
        int ch = height;

        boolean enabled = isEnabled();

        // The row highlight uses the strongest of the row's and both segments' hover animations,
        // so hovering either half lights the whole row; a disabled switch never highlights.
        float hoverAlopha = enabled ? Math.max(getAnimatedValue(), Math.max(offHalf.getAnimatedValue(), onHalf.getAnimatedValue())) : 0f;
        float activeAlopha = enabled ? animValue : 0f;
        if (hoverAlopha > 0.01f || activeAlopha > 0.01f) {
            // Press feedback outweighs hover: at full strength the overlay alpha is 0.75, against
            // 0.55 for hover.
            float alopha = Math.max(hoverAlopha * 0.55f, activeAlopha * 0.75f);
            group.setColor(UiDraw.hoverColor.r, UiDraw.hoverColor.g, UiDraw.hoverColor.b, alopha);
            ImageManager.getImage(ImageAssets.pixelImage).draw(group, cx, cy, cw, ch);
            group.setColor(Color.WHITE);
        }

        Color labelColor = enabled ? UiDraw.textColor : UiDraw.disabledTextColor;
        // Without a positive labelWidth, the label may run from its left padding up to one padding
        // short of the track.
        int textWidth = labelWidth > 0 ? labelWidth : (offHalf.x - cx - UiDraw.dp(10) - UiDraw.dp(10));
        WidgetUtils.drawText(cx + UiDraw.dp(10), cy, ch, textWidth, labelColor, group, label);

        // A disabled switch draws its track, knob and border at 45% opacity.
        float alopha = enabled ? 1f : 0.45f;
        int sliderX = offHalf.x;
        int sliderY = offHalf.y + parentY;
        int sliderH = offHalf.height;

        Color bleachBorder = WidgetUtils.withAlopha(UiDraw.trackColor, alopha);
        group.setColor(bleachBorder);
        ImageManager.getImage(ImageAssets.pixelImage).draw(group, sliderX, sliderY, halfWidth, sliderH);

        // Changes from any source are detected by comparing the stored value against checked, the
        // target of the running animation.
        boolean interactive = stateSource.get();
        // On the first frame the animation starts already at rest on the current state, so
        // getAnimatedValue3 returns the target at once.
        if (!animStarted) {
            animStarted = true;
            checked = interactive;
            animValue2 = interactive ? 1f : 0f;
            animStartNanos = System.nanoTime();
        } else if (interactive != checked) {
            // The knob's current position becomes the new starting point before retargeting, so
            // reversing mid-slide continues from where the knob is instead of jumping.
            animValue2 = getAnimatedValue3();
            animStartNanos = System.nanoTime();
            checked = interactive;
        }
        float t = getAnimatedValue3();

        // Knob width and x are computed from t, with the off segment as the base and the
        // on-minus-off differences as the span, so the accent block follows the same eased
        // progress.
        int knobWidth = LayoutMath.roundAffine(onHalf.width - offHalf.width, t, offHalf.width);
        int knobX = Align.interpolate(onHalf.x - offHalf.x, t, sliderX);
        
        group.setColor(WidgetUtils.withAlopha(WidgetUtils.accentColor, alopha));
        ImageManager.getImage(ImageAssets.pixelImage).draw(group, knobX, sliderY, knobWidth, sliderH);

        group.setColor(Color.WHITE);
        
        Color border = WidgetUtils.withAlopha(UiDraw.borderColor, alopha);
        int thickness = UiDraw.dp(1);
        UiDraw.drawBorder(sliderX, sliderY, halfWidth, sliderH, thickness, border, group);

        // A one-pixel separator marks the seam at the start of the on half, over the border just
        // drawn.
        int sepX = onHalf.x;
        group.setColor(border);
        ImageManager.getImage(ImageAssets.pixelImage).draw(group, sepX, sliderY, Math.max(1, UiDraw.dp(1)), sliderH);

        group.setColor(Color.WHITE);
    }

    public void setChecked(boolean value) {
        if (!isEnabled()) return;
        // This reads as (!current) == value, so the block runs only when value differs from the
        // stored state; tapping the half that is already active does nothing.
        if (!stateSource.get() == value) {
            SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
            HapticManager.getInstance().vibrate(4);
            // The state is written before onChange runs, so the callback already sees the new
            // value.
            stateSource.setValue(value);
            onChange.run();
        }
    }

    /**
     * One clickable half of the track. A click sets the switch to forOn rather than toggling it,
     * and draw paints this half's hover highlight and caption.
     */
    public final class Segment extends BaseActor {
        public final boolean forOn;

        public Segment(int x, int y, int w, int h, boolean onSegment) {
            super(x, y, w, h, true, true);
            this.forOn = onSegment;
        }

        @Override
        public void act() {
            ToggleSwitch.this.setChecked(forOn);
        }

        @Override
        public void draw(SpriteBatch batch, int px, int py) {
            if (!visible) return;
            int bx = x;
            int by = y + py;
            int bw = width;
            int bh = height;
            
            boolean isEnabled = ToggleSwitch.this.isEnabled();
            boolean isActive = stateSource.get() == forOn;
            
            // Only the inactive half highlights on hover or press, since tapping the active half
            // changes nothing. The highlight is inset one pixel on each side so the border lines
            // stay visible.
            if (isEnabled && !isActive) {
                float durak = Math.max(getAnimatedValue(), animValue);
                if (durak > 0.01f) {
                    batch.setColor(UiDraw.hoverColor.r, UiDraw.hoverColor.g, UiDraw.hoverColor.b, durak * 0.9f);
                    ImageManager.getImage(ImageAssets.pixelImage).draw(batch, (bx + 1), (by + 1), (bw - 2), (bh - 2));
                    batch.setColor(Color.WHITE);
                }
            }
 
            String txt = forOn ? offText : onText;
            int textX = bx + bw / 2;
            int textY = by + bh / 2;
            int availableWidth = bw - UiDraw.dp(12);
 
            // Caption colour is chosen in priority order: disabled first, then the active half
            // emphasized, then the hover colour once the hover animation passes its midpoint.
            if (!isEnabled) {
                UiDraw.drawCenteredText(batch, txt, textX, textY, availableWidth, UiDraw.disabledTextColor);
            } else if (isActive) {
                UiDraw.drawCenteredTextEmphasized(batch, txt, textX, textY, availableWidth, UiDraw.activeTextColor);
            } else {
                UiDraw.drawCenteredText(batch, txt, textX, textY, availableWidth, getAnimatedValue() > 0.5f ? UiDraw.hoverTextColor : UiDraw.textColor);
            }
        }

        @Override
        public String getText() {
            return ToggleSwitch.this.text;
        }
    }

    public boolean isEnabled() {
        // The switch is enabled only when the inherited interactive flag is set and, if a provider
        // is attached, its act() condition holds. setChecked and every highlight check go through
        // this.
        return interactive && (condition == null || condition.act());
    }

    public float getAnimatedValue3() {
        float target = checked ? 1f : 0f;
        // Returns at once when start and target match, which is the resting state after the first
        // draw or once an animation has settled.
        if (animValue2 == target) return target;
        float deltaTime = (System.nanoTime() - animStartNanos) / 1000000000f;
        float next = FadeEffect.damp(animValue2, target, 0.05f, deltaTime);
        // Once the value is within 0.004 of the target it is reported as exactly 0 or 1, so the
        // knob lands precisely on its end position.
        return Math.abs(next - target) < 0.004f ? target : next;
    }
}
