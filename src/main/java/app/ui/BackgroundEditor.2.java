/*
 * Draws an editor panel and answers its input: an outline glow that traces round the panel as
 * `fill` grows, a header toggle with a pulsing glow and icon, falling particles, a rising notice
 * text, labelled percentage bars, and rows that show either a switch or a value. `drawPanel` reads
 * layout fields such as `panelX`, `listX` and `footerY` that must already be set, and it writes
 * `textX`, `textY`, `hovered` and the toggle size, which later hit tests rely on. `containsPoint`,
 * `onScroll`, `itemAt` and `scrollToItem` share `listOpen`, `listScroll`, `maxScroll` and the
 * `filteredCountries` rows. Each `PanelButton` adds itself to `toggleRows` when built, and draws
 * through the outer editor's `drawToggle` and scratch colours.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.k_2;
import core.Input2;
import core.Layout;
import java.util.ArrayList;
import kit.Easing;
import kit.UiKit;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.LanguageManager;
import sprites.SpriteId;
import sprites.Sprites;
import util.MathUtil;
import widgets.Button;

/**
 * Each group of x, y, width and height fields describes one rectangle. `containsPoint` widens each
 * rectangle by a margin, and `onScroll` and `itemAt` test the pointer against them, so they must
 * describe the current layout before input arrives.
 */
public final class BackgroundEditor
extends Panel {
    public static final PanelDefaults defaults = new PanelDefaults();
    public static final Color labelColor;
    public static final Color iconColor;
    /**
     * The "on" colour of the header toggle; `drawBar` also tints the target marker with it when
     * the value is within 0.05 of the target.
     */
    public static final Color activeColor;
    public static final Color markerColor;
    public static final Color optionToggleColor;
    /**
     * Tint of the outline segments that `drawPanel` draws around the panel.
     */
    public static final Color glowColor;
    /**
     * Base colour of the rising notice; its alpha is replaced each frame by the fading timer
     * value.
     */
    public static final Color noticeColor;
    public static final Color onTextColor;
    public static final Color offTextColor;
    /**
     * The toggle size is reset on every `drawPanel` call, to dp(44) by dp(22).
     */
    public int toggleWidth;
    public int toggleHeight;
    public String caption;
    public int barX;
    public int barWidth;
    public int rowHeight;
    public String heading;
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public int sidePanelX;
    public int sidePanelY;
    public int sidePanelWidth;
    public int listX;
    public int sidePanelHeight;
    public int listY;
    public int infoPanelX;
    public int listWidth;
    public int infoPanelY;
    public int listHeight;
    public int infoPanelWidth;
    public int itemHeight;
    public int infoPanelHeight;
    public int footerX;
    public int headerX;
    public int footerY;
    public int footerWidth;
    public int headerY;
    public int footerHeight;
    public int headerWidth;
    public int headerHeight;
    public int headerPadding;
    public int columnGap;
    public int columnWidth;
    public int columnOffset;
    public int rowX;
    public int rowY;
    public int rowSpacing;
    public Section section;
    public int scrollbarWidth;
    public PanelButton sandboxRow;
    public Button closeButton;
    /**
     * Top-left corner of the header toggle, set in `drawPanel`; the hover area and the notice
     * position are both measured from it.
     */
    public int textX;
    public int textY;
    public GovernmentForm governmentForm = null;
    public int hoveredIndex;
    public boolean dragging;
    public boolean initialized;
    public boolean dirty;
    public String valueText;
    /**
     * Filled by the `PanelButton` constructor; every button built adds one entry and none is
     * removed here.
     */
    public final ArrayList toggleRows;
    public final int[] layoutRect;
    public final int[] listRect;
    public boolean listDirty;
    public final ArrayList buttons;
    /**
     * Changed by `onScroll` only when `contentMaxScroll` is positive and the pointer lies over the
     * main panel.
     */
    public float contentScroll;
    public float contentMaxScroll;
    /**
     * While true, `containsPoint` claims every point, `onScroll` moves the list instead of the
     * content, and the header toggle cannot be hovered.
     */
    public boolean listOpen;
    /**
     * The rows of the list; `itemAt` and `scrollToItem` keep every index below its size.
     */
    public final ArrayList filteredCountries;
    public float listScroll;
    public float maxScroll;
    /**
     * Set to -1 by `scrollToItem` when the list is empty.
     */
    public int selectedIndex;
    public float animationTime;
    public boolean hovered;
    public int pressedIndex;
    /**
     * Drives both how much of the outline is drawn (clamped to 1) and how strongly the toggle
     * glows and fills.
     */
    public float fill;
    public float phase;
    /**
     * Parallel particle arrays: only the first `particleCount` entries are live, and their order
     * changes whenever one expires.
     */
    public final float[] particleX;
    public final float[] particleY;
    public final float[] particleVelX;
    public final float[] particleVelY;
    public final float[] particleAge;
    public final float[] particleLife;
    public final float[] particleSize;
    public int particleCount;
    /**
     * Counts down in `drawPanel`. Because alpha is min(1, timer × 2), the notice stays opaque
     * until the last half second and then fades out linearly.
     */
    public float noticeTimer;
    public float noticeRise;
    public boolean noticeShown;
    public String onText;
    public String offText;
    /**
     * Shared scratch colours, overwritten by `drawBar`, `drawToggle`, `drawPanel` and
     * `PanelButton.draw`; their contents do not survive from one call to the next.
     */
    public final Color scratchColor;
    public final Color lerpColor;
    /**
     * Receives the x, y, width and height written by `computePlayerListRect` in `containsPoint`.
     */
    public final int[] bounds;

    /**
     * Advances the particle and notice animations by `delta` seconds while drawing.
     * `outlinePadding` pushes the traced outline that far outside the panel on every side.
     */
    public final void drawPanel(float delta, int mouseX, int mouseY, int outlinePadding, k_2 batch) {
        int padding = UiKit.dp(24);
        int outlineX = this.panelX - outlinePadding;
        int outlineY = this.panelY - outlinePadding;
        int outlineWidth = this.panelWidth + outlinePadding * 2;
        int outlineHeight = this.panelHeight + outlinePadding * 2;
        // Nothing is traced while `fill` is zero or negative.
        if (!(this.fill <= 0.0f)) {
            int thickness = UiKit.dpCeil(4);
            // Each side is shortened by one thickness so that the four segments meet at the
            // corners without overlapping.
            float horizontal = outlineWidth - thickness;
            float vertical = outlineHeight - thickness;
            // The glow runs around the panel side by side as the fill grows.
            float remaining = (horizontal + vertical + horizontal + vertical) * Math.min(1.0f, this.fill);
            batch.H(glowColor);
            if (remaining > 0.0f) {
                int length = (int)Math.min(remaining, horizontal);
                // The first segment lies on the `outlineY` row; its x comes from
                // `MathUtil.alignEdge`, given the full width, the thickness and the length drawn
                // so far.
                Sprites.get(SpriteId.pixel).drawAt(batch, MathUtil.alignEdge(outlineX, outlineWidth, thickness, length), outlineY, length, thickness);
                remaining -= (float)length;
            }
            if (remaining > 0.0f) {
                int length = (int)Math.min(remaining, vertical);
                // The second segment runs along the `outlineX` column, starting at `outlineY`.
                Sprites.get(SpriteId.pixel).drawAt(batch, outlineX, outlineY, thickness, length);
                remaining -= (float)length;
            }
            if (remaining > 0.0f) {
                int length = (int)Math.min(remaining, horizontal);
                // The third segment lies along the opposite horizontal edge and starts from
                // `outlineX`.
                Sprites.get(SpriteId.pixel).drawAt(batch, outlineX, outlineY + outlineHeight - thickness, length, thickness);
                remaining -= (float)length;
            }
            if (remaining > 0.0f) {
                int length = (int)Math.min(remaining, vertical);
                // The last segment runs along the far vertical edge and is positioned with
                // `alignEdge`, like the first.
                Sprites.get(SpriteId.pixel).drawAt(batch, outlineX + outlineWidth - thickness, MathUtil.alignEdge(outlineY, outlineHeight, thickness, length), thickness, length);
            }
            // Resets the tint so that later sprites are drawn uncoloured.
            batch.H(Color.WHITE);
        }
        this.toggleWidth = UiKit.dp(44);
        this.toggleHeight = UiKit.dp(22);
        BitmapFont font = UiKit.font;
        // When no font is loaded, a line height of dp(18) is assumed.
        int lineHeight = font != null ? (int)font.getLineHeight() : UiKit.dp(18);
        int top = this.panelY + padding;
        int centerY = lineHeight / 2 + top;
        // The toggle is right-aligned inside the padding and centred vertically on the first line
        // of text.
        this.textX = this.panelX + this.panelWidth - padding - this.toggleWidth;
        this.textY = centerY - this.toggleHeight / 2;
        // Advance the particles; expired ones are replaced by the last live one.
        for (int index = this.particleCount - 1; index >= 0; --index) {
            this.particleAge[index] += delta;
            if (this.particleAge[index] >= this.particleLife[index]) {
                int last = --this.particleCount;
                this.particleX[index] = this.particleX[last];
                this.particleY[index] = this.particleY[last];
                this.particleVelX[index] = this.particleVelX[last];
                this.particleVelY[index] = this.particleVelY[last];
                this.particleAge[index] = this.particleAge[last];
                this.particleLife[index] = this.particleLife[last];
                this.particleSize[index] = this.particleSize[last];
            } else {
                this.particleX[index] = this.particleVelX[index] * delta + this.particleX[index];
                this.particleY[index] = this.particleVelY[index] * delta + this.particleY[index];
                // Position uses the velocity from before this step, and then a fall of 150 units
                // per second squared is taken off the y velocity.
                this.particleVelY[index] -= 150.0f * delta;
            }
        }
        boolean hover;
        // The hover area reaches dp(32) to the left to cover the flare icon, and dp(8) above and
        // below the toggle.
        if (!this.listOpen && !isFeatureActive()) {
            hover = pointInRect(mouseX, mouseY, this.textX - UiKit.dp(32), this.textY - UiKit.dp(8), UiKit.dp(32) + this.toggleWidth, UiKit.dp(16) + this.toggleHeight);
        } else {
            hover = false;
        }
        this.hovered = hover;
        if (!isFeatureActive()) {
            float centerX = this.toggleWidth / 2.0f + (float)this.textX;
            float toggleCenterY = this.toggleHeight / 2.0f + (float)this.textY;
            // Hovering alone gives the glow at least 0.35 strength, even when `fill` is zero.
            float glow = Math.max(this.fill, this.hovered ? 0.35f : 0.0f);
            if (!(glow <= 0.0f)) {
                batch.F(770, 1, 770, 1);
                // `pulse` swings between 0 and 1, so the outer dot grows from dp(46) to dp(56) and
                // the inner dot from dp(30) to dp(36).
                float pulse = (float)Math.sin(this.phase * 3.2f) * 0.5f + 0.5f;
                int outerSize = (int)(UiKit.dp(10) * pulse + (float)UiKit.dp(46));
                batch.G(1.0f, 0.82f, 0.25f, 0.35f * glow);
                Sprites.get(SpriteId.dot).drawAt(batch, (int)(centerX - outerSize / 2.0f), (int)(toggleCenterY - outerSize / 2.0f), outerSize, outerSize);
                int innerSize = (int)(UiKit.dp(6) * pulse + (float)UiKit.dp(30));
                batch.G(1.0f, 0.9f, 0.4f, 0.55f * glow);
                Sprites.get(SpriteId.dot).drawAt(batch, (int)(centerX - innerSize / 2.0f), (int)(toggleCenterY - innerSize / 2.0f), innerSize, innerSize);
                // This call with 770 and 771 undoes the earlier call with 770 and 1, so that
                // normal drawing resumes.
                batch.F(770, 771, 770, 771);
                batch.H(Color.WHITE);
            }
            this.drawToggle(batch, this.textX, this.textY, this.toggleWidth, this.toggleHeight, this.fill, activeColor, this.hovered);
            int iconSize = UiKit.dp(20);
            batch.H(Color.WHITE);
            // The icon sits dp(8) to the left of the toggle and is centred on its height.
            Sprites.get(SpriteId.menuFlare).drawAt(batch, this.textX - iconSize - UiKit.dp(8), Layout.center(this.toggleHeight, iconSize, 2, this.textY), iconSize, iconSize);
        }
        if (this.particleCount > 0) {
            batch.F(770, 1, 770, 1);
            for (int index = 0; index < this.particleCount; ++index) {
                // Alpha falls linearly from 1 when a particle is born to 0 at the end of its life.
                batch.G(1.0f, 0.8f, 0.2f, 1.0f - this.particleAge[index] / this.particleLife[index]);
                int size = (int)this.particleSize[index];
                int half = size / 2;
                Sprites.get(SpriteId.dot).drawAt(batch, (int)this.particleX[index] - half, (int)this.particleY[index] - half, size, size);
            }
            batch.F(770, 771, 770, 771);
            batch.H(Color.WHITE);
        }
        if (this.noticeTimer > 0.0f) {
            this.noticeTimer = Math.max(0.0f, this.noticeTimer - delta);
            // The notice rises dp(30) per second for as long as its timer runs.
            this.noticeRise = UiKit.dp(30) * delta + this.noticeRise;
            float alpha = Math.min(1.0f, this.noticeTimer * 2.0f);
            if (alpha > 0.0f && UiKit.font != null) {
                String message = LanguageManager.translate("sandbox_mode_enabled_notif");
                int messageWidth = measureTextWidth(UiKit.font, message);
                // The text is right-aligned to the toggle's right edge and lifted dp(15) above it,
                // plus the rise so far.
                int messageX = this.textX + this.toggleWidth - messageWidth;
                int messageY = this.textY - UiKit.dp(15) - (int)this.noticeRise;
                // A black copy offset by one pixel and sharing the same alpha serves as a drop
                // shadow.
                this.scratchColor.set(0.0f, 0.0f, 0.0f, alpha);
                UiKit.drawText(messageX + 1, messageY + 1, this.scratchColor, batch, message);
                this.lerpColor.set(noticeColor);
                this.lerpColor.a = alpha;
                UiKit.drawText(messageX, messageY, this.lerpColor, batch, message);
            }
        }
    }

    /**
     * A hidden panel never claims a point. Otherwise the point counts if it lies in any of the
     * panel, side panel, info panel or footer rectangles, each widened by dp(6) on every side, or
     * in the player-list rectangle when `computePlayerListRect` reports one.
     */
    @Override
    public final boolean containsPoint(int pointerX, int pointerY) {
        if (!this.visible) {
            return false;
        }
        if (this.listOpen) {
            return true;
        }
        int margin = UiKit.dp(6);
        int doubleMargin = margin * 2;
        if (pointInRect(pointerX, pointerY, this.panelX - margin, this.panelY - margin, this.panelWidth + doubleMargin, this.panelHeight + doubleMargin)) {
            return true;
        }
        if (pointInRect(pointerX, pointerY, this.sidePanelX - margin, this.sidePanelY - margin, this.sidePanelWidth + doubleMargin, this.sidePanelHeight + doubleMargin)) {
            return true;
        }
        if (pointInRect(pointerX, pointerY, this.infoPanelX - margin, this.infoPanelY - margin, this.infoPanelWidth + doubleMargin, this.infoPanelHeight + doubleMargin)) {
            return true;
        }
        if (pointInRect(pointerX, pointerY, this.footerX - margin, this.footerY - margin, this.footerWidth + doubleMargin, this.footerHeight + doubleMargin)) {
            return true;
        }
        int[] rect = this.bounds;
        // `bounds` holds x, y, width and height in that order; the margin is applied on both sides
        // of each axis.
        return this.computePlayerListRect(rect) && pointerX >= rect[0] - margin && pointerX <= rect[0] + rect[2] + margin && pointerY >= rect[1] - margin && pointerY <= rect[1] + rect[3] + margin;
    }

    /**
     * Draws nothing when the row does not overlap the viewport. `value` and `target` are
     * percentages from 0 to 100, and a negative `target` hides the marker.
     */
    public final void drawBar(k_2 batch, int barY, String label, float value, Color lowColor, Color highColor, float target, boolean active) {
        if (!this.overlapsViewport(barY, this.rowHeight)) {
            return;
        }
        int labelX = this.barX;
        int maxLabelWidth = this.barWidth;
        BitmapFont font = UiKit.font;
        if (font != null && label != null) {
            float scaleX = font.getData().scaleX;
            float scaleY = font.getData().scaleY;
            try {
                int labelWidth = measureTextWidth(font, label);
                // Shrink labels that do not fit, but not below 80%.
                if (labelWidth > maxLabelWidth && labelWidth > 0) {
                    // Example: a space of 100 and a label 110 wide give a scale of 99/110 = 0.9; a
                    // label 200 wide would give 0.495, which is raised to 0.8, so that label can
                    // still overflow.
                    float scale = Math.max(0.8f, ((float)maxLabelWidth - 1.0f) / (float)labelWidth);
                    font.getData().setScale(scaleX * scale, scale * scaleY);
                }
                UiKit.drawText(labelX, barY, labelColor, batch, label);
            }
            finally {
                // The shared font's scale is restored even if drawing throws; otherwise every
                // later text would keep the shrunken size.
                font.getData().setScale(scaleX, scaleY);
            }
        }
        int trackX = this.barX;
        int minOffset = UiKit.dp(24);
        int labelHeight = labelHeight();
        // The track starts dp(24) below the label, or dp(5) below the label height when the label
        // is taller than that.
        int trackY = Math.max(minOffset, UiKit.dp(5) + labelHeight) + barY;
        int trackWidth = this.barWidth;
        int trackHeight = UiKit.dp(22);
        Color trackColor = UiKit.trackStart;
        Color outline = UiKit.outline;
        UiKit.drawBox(batch, trackX, trackY, trackWidth, trackHeight, trackColor, outline, UiKit.dp(1));
        float trackWidthF = trackWidth;
        // `value` is clamped to 0–100 before scaling; for example, 50 on a 200-wide track fills
        // 100.
        int filled = (int)(Math.max(0.0f, Math.min(100.0f, value)) / 100.0f * trackWidthF);
        // The fill colour is a blend from `lowColor` toward `highColor`, by a mix that
        // `Easing.remap` derives from `value`.
        float mix = Easing.remap(value, 100.0f, 1.0f, 0.0f);
        this.scratchColor.set(lowColor).lerp(highColor, mix);
        batch.H(this.scratchColor);
        if (filled > 0) {
            // The fill is inset by dp(1) on each side so the outline stays visible.
            Sprites.get(SpriteId.pixel).drawAt(batch, UiKit.dp(1) + trackX, UiKit.dp(1) + trackY, filled - UiKit.dp(2), trackHeight - UiKit.dp(2));
        }
        Color white = Color.WHITE;
        batch.H(white);
        if (target >= 0.0f) {
            int markerX = (int)(target / 100.0f * trackWidthF) + trackX;
            batch.H(Math.abs(value - target) < 0.05f ? activeColor : markerColor);
            Sprites.get(SpriteId.pixel).drawAt(batch, markerX - UiKit.dp(1), trackY + trackHeight + UiKit.dp(2), UiKit.dp(2), UiKit.dp(5));
            batch.H(white);
        }
        int knobWidth = UiKit.dp(active ? 18 : 14);
        int knobHeight = trackHeight + UiKit.dp(active ? 12 : 8);
        int halfKnob = knobWidth / 2;
        int knobY = trackY - (knobHeight - trackHeight) / 2;
        // The knob is centred on the end of the fill but clamped, so its centre never leaves the
        // track's x range; an active bar gets a larger, highlighted knob.
        UiKit.drawBox(batch, Math.max(trackX - halfKnob, Math.min(trackX + trackWidth - halfKnob, trackX + filled - halfKnob)), knobY, knobWidth, knobHeight, active ? UiKit.highlightFill : UiKit.plainFill, outline, UiKit.dp(1));
    }

    /**
     * `progress` is clamped to 0–1 and used both to blend the track from `UiKit.trackStart` to
     * `onColor` and to slide the square knob between its leftmost position and the far end through
     * `Layout.blend`.
     */
    public final void drawToggle(k_2 batch, int x, int y, int width, int height, float progress, Color onColor, boolean highlighted) {
        float amount = Math.max(0.0f, Math.min(1.0f, progress));
        this.lerpColor.set(UiKit.trackStart).lerp(onColor, amount);
        this.lerpColor.a = 1.0f;
        Color outline = UiKit.outline;
        UiKit.drawBox(batch, x, y, width, height, this.lerpColor, outline, UiKit.dp(1));
        int knobSize = height - UiKit.dp(4);
        int knobMinX = UiKit.dp(2) + x;
        UiKit.drawBox(batch, Layout.blend(MathUtil.spanBefore(2, x + width - knobSize, knobMinX), amount, knobMinX), UiKit.dp(2) + y, knobSize, knobSize, highlighted ? UiKit.highlightFill : UiKit.plainFill, outline, UiKit.dp(1));
    }

    @Override
    public final boolean onScroll(float amount) {
        if (!this.visible) {
            return false;
        }
        int pointerX = Input2.volatileCounterI;
        int pointerY = Input2.volatileCounterJ;
        if (this.listOpen) {
            // An open list takes every scroll event, in steps of dp(48), whatever the pointer
            // position.
            this.listScroll = MathUtil.smoothDamp(amount, UiKit.dp(48), this.listScroll, this.maxScroll, 0.0f);
            return true;
        }
        boolean overPanel = pointerX >= this.panelX && pointerX <= this.panelX + this.panelWidth && pointerY >= this.panelY && pointerY <= this.panelY + this.panelHeight;
        if (this.contentMaxScroll > 0.0f && overPanel) {
            // Content scrolling uses steps of dp(56), and happens only if there is something to
            // scroll and the pointer is over the main panel.
            this.contentScroll = MathUtil.smoothDamp(amount, UiKit.dp(56), this.contentScroll, this.contentMaxScroll, 0.0f);
            return true;
        }
        return false;
    }

    /**
     * Returns the row under the pointer or -1. The row is (pointerY − listY + listScroll) /
     * itemHeight; for example, listY 100, pointerY 160, scroll 40 and item height 50 give row 2.
     */
    public final int itemAt(int pointerX, int pointerY) {
        int row;
        // A zero or negative row height returns -1 at once, which also keeps the division below
        // from dividing by zero.
        if (this.itemHeight <= 0) {
            return -1;
        }
        if (pointerX >= this.listX && pointerX <= this.listX + this.listWidth && pointerY >= this.listY && pointerY <= this.listHeight + this.listY && (row = (int)(((float)(pointerY - this.listY) + this.listScroll) / (float)this.itemHeight)) >= 0 && row < this.filteredCountries.size()) {
            return row;
        }
        return -1;
    }

    /**
     * Selects the clamped index and scrolls the list by as little as possible to bring that row
     * fully into view.
     */
    public final void scrollToItem(int index) {
        if (this.filteredCountries.isEmpty()) {
            this.selectedIndex = -1;
            return;
        }
        this.selectedIndex = Math.max(0, Math.min(this.filteredCountries.size() - 1, index));
        float itemTop = this.selectedIndex * this.itemHeight;
        float itemBottom = (float)this.itemHeight + itemTop;
        if (itemTop < this.listScroll) {
            this.listScroll = itemTop;
        } else if (itemBottom > this.listScroll + (float)this.listHeight) {
            this.listScroll = itemBottom - (float)this.listHeight;
        }
        // The maximum is applied before zero, so a negative `maxScroll` still ends with a scroll
        // of 0.
        if (this.listScroll > this.maxScroll) {
            this.listScroll = this.maxScroll;
        }
        if (this.listScroll < 0.0f) {
            this.listScroll = 0.0f;
        }
    }

    /**
     * A list row that draws either a switch with on/off text, when it has a `ValueCheck`, or the
     * editor's `valueText` with an icon. Its label comes from a translation key.
     */
    public class PanelButton
    extends Button {
        public final String label;
        public final ValueCheck check;
        public float toggleAnim;

        public PanelButton(String key, ValueCheck check, Runnable action) {
            // The button starts at 0,0 with a 1×1 size, empty text and clear colours; everything
            // visible comes from the `draw` override.
            super(0, 0, 1, 1, "", Color.CLEAR, Color.CLEAR, action);
            String translated = LanguageManager.translate(key);
            String text;
            if (translated != null) {
                // Drop trailing colons, including the full-width one.
                for (text = translated.trim(); text.endsWith(":") || text.endsWith("\uff1a"); text = text.substring(0, text.length() - 1).trim()) {
                }
            } else {
                text = "";
            }
            this.label = text;
            this.check = check;
            // The animation starts at the check's current state, so the first frame shows the
            // switch already settled.
            this.toggleAnim = check != null && check.get() ? 1.0f : 0.0f;
            BackgroundEditor.this.toggleRows.add(this);
        }

        @Override
        public final void draw(k_2 batch, int offsetX, int offsetY) {
            if (!this.visible) {
                return;
            }
            int left = this.x;
            int top = this.y + offsetY;
            int rowWidth = this.width;
            int buttonHeight = this.height;
            BackgroundEditor editor = BackgroundEditor.this;
            // Only interactive rows highlight; the band reaches dp(6) past the row on each side.
            float highlight = this.interactive ? this.getAnimatedValue() : 0.0f;
            if (highlight > 0.01f) {
                Color tint = editor.scratchColor;
                tint.set(UiKit.highlightFill);
                tint.a *= highlight;
                UiKit.fillRect(batch, left - UiKit.dp(6), top, UiKit.dp(12) + rowWidth, buttonHeight, editor.scratchColor);
            }
            BitmapFont font = UiKit.font;
            if (font == null) {
                return;
            }
            // Drawing stops after the highlight when no font is loaded, so the label, switch and
            // value are skipped.
            int baseline = UiKit.textBaseline(font, top, buttonHeight);
            int right = rowWidth + left;
            Color textColor = BackgroundEditor.labelColor;
            int valueX;
            if (this.check != null) {
                int switchWidth = UiKit.dp(44);
                int switchHeight = UiKit.dp(22);
                int switchX = right - switchWidth;
                // The switch knob is highlighted once the row highlight passes 0.5.
                editor.drawToggle(batch, switchX, Layout.center(buttonHeight, switchHeight, 2, top), switchWidth, switchHeight, this.toggleAnim, BackgroundEditor.optionToggleColor, highlight > 0.5f);
                boolean enabled = this.check.get();
                String stateText = enabled ? editor.onText : editor.offText;
                // The "on" or "off" text is placed just left of the switch through
                // `MathUtil.spanBefore` with a gap of 10, and `valueX` then marks where the label
                // must end.
                valueX = MathUtil.spanBefore(10, switchX, BackgroundEditor.measureTextWidth(font, stateText));
                BackgroundEditor.drawColoredText(batch, font, stateText, valueX, baseline, enabled ? BackgroundEditor.onTextColor : BackgroundEditor.offTextColor);
            } else {
                // Value rows draw an icon at the right edge and end their text dp(4) to its left.
                // The value is shortened with "…" to a width from `MathUtil.splitWidth`, then
                // right-aligned.
                int valueRight = BackgroundEditor.drawRightIcon(right, top, buttonHeight, BackgroundEditor.iconColor, batch) - UiKit.dp(4);
                String value = UiKit.ellipsize(font, editor.valueText, MathUtil.splitWidth(valueRight, left, 2, UiKit.dp(40)), "\u2026");
                valueX = valueRight - UiKit.measureWidth(font, value);
                UiKit.drawStyledText(batch, font, value, valueX, baseline, textColor);
            }
            // The label is truncated to the space between the row's left edge and the start of the
            // value or state text.
            BackgroundEditor.drawColoredText(batch, font, BackgroundEditor.truncateText(MathUtil.spanBefore(10, valueX, left), font, this.label), left, baseline, textColor);
        }
    }

    /**
     * Supplies the current on/off state of a row; it is read once when the button is built and
     * again on every draw.
     */
    public interface ValueCheck {
        boolean get();
    }
}
