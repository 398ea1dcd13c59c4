/*
 * Draws the flag editor panel each frame: the base colour swatches, the default colour, extra
 * colour slots, the custom colour controls with a saturation/value square and hue bar, labelled
 * slider rows, framed texture previews, and the canvas with either a pixel grid or the selected
 * symbol's outline, handles and guide lines, followed by a hint line at the bottom. The rectangles
 * in the field block are read here, so they must be laid out before any draw method runs. Each
 * control is identified by a code from packPair; the same code drives both its selected look and
 * its tooltip. The tintColor and layerColor fields are scratch colours that are overwritten in
 * turn, so each one must be used before it is set again.
 */
package app.editor2;

import app.core.Align;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.flag.FlagRasterizer;
import app.flag.SkinState;
import app.flag.UiPainter;
import app.image.Picture;
import app.layout.Spacing;
import app.view.BaseView;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.k_2;

import ru.nortarex.david.cgs.game.LanguageManager;

public final class FlagEditor extends BaseView {
    /**
     * Column spacing for the canvas pixel grid, indexed by brushAlpha in drawCanvas, so brushAlpha
     * must stay within 0..3.
     */
    public static final int[] GRID_STEPS = {1, 2, 3, 6};
    public boolean dirty;
    public Picture canvasTexture;
    public int hoverCode;
    public int slotCount;
    public int activeSlider;
    public boolean showNoOutline;
    public int scrollOffset;
    public float cornerX;
    public int maxScroll;
    public float cornerY;
    public float animStart;
    public String hexText;
    public float animEnd;
    public float centerX;
    public float animTime;
    public int contentHeight;
    public int footerHeight;
    public int panelWidth;
    public int headerHeight;
    public int defaultColor = -2139062017;
    public SkinState state;
    /**
     * Field initialisers run in order, so state receives its new SkinState here and stroke starts
     * as a copy of it; state has no initialiser of its own on the line above.
     */
    public SkinState stroke = (state = new SkinState()).copy();

    // Editor state.
    public int selectedLayerIndex = -1;
    public int editMode = 0;
    public int pendingIndex = -1;
    public int panelMode = 0;
    /**
     * Hue in degrees (0..360) followed by saturation and value (0..1), as read by the picker
     * square and the hue bar marker.
     */
    public final float[] hsv = new float[3];
    public int paintTool = 0;
    public int brushAlpha = 0;
    /**
     * Holds up to six extra swatch colours; only the first slotCount entries are drawn, so
     * slotCount must not exceed 6.
     */
    public final int[] slotColors = new int[6];
    public final FlagRasterizer.RenderContext emptyCallback = new FlagRasterizer.RenderContext() {};
    public int mouseX = -1;
    public int mouseY = -1;
    public int activeHandle = 0;
    /**
     * Fractions of the canvas width (layerList) and height (hexBuffer) at which gold guide lines
     * are drawn; a negative value such as this initial -1 means no line is drawn.
     */
    public float layerList = -1.0F;
    public float hexBuffer = -1.0F;
    public int lastCode = Integer.MIN_VALUE;

    // Rectangles for the current frame.
    public final UiPainter.Rect defaultToolbarRect = new UiPainter.Rect();
    public final UiPainter.Rect paletteRect = new UiPainter.Rect();
    public final UiPainter.Rect edgeRect = new UiPainter.Rect();
    public final UiPainter.Rect canvasRect = new UiPainter.Rect();
    public final UiPainter.Rect visibleRect = new UiPainter.Rect();
    public final int[] buttonCodes = new int[6];
    public final UiPainter.Rect backwardRect = new UiPainter.Rect();
    /**
     * There are 24 cells, one for each SkinState.COLORS_FULL entry read by the palette loop in
     * drawEditor.
     */
    public final UiPainter.Rect[] paletteCells = newSlotArray(24);
    public final UiPainter.Rect noOutlineRect = new UiPainter.Rect();
    public final UiPainter.Rect colorRect = new UiPainter.Rect();
    public final UiPainter.Rect[] slotRects = newSlotArray(6);
    public final UiPainter.Rect hueWheelRect = new UiPainter.Rect();
    public final UiPainter.Rect hexRect = new UiPainter.Rect();
    public final UiPainter.Rect pickerRect = new UiPainter.Rect();
    public final UiPainter.Rect hueBarRect = new UiPainter.Rect();
    /**
     * There are three rows, so the index passed to drawSliderRow must be 0, 1 or 2.
     */
    public final UiPainter.Rect[] sliderRows = newSlotArray(3);
    public final UiPainter.Rect listArea = new UiPainter.Rect();
    public final UiPainter.Rect[] extraCells = newSlotArray(9);
    public final UiPainter.Rect extraCell = new UiPainter.Rect();
    public final UiPainter.Rect brushBoxA = new UiPainter.Rect();
    public final int[] cellColors = new int[200];
    public final boolean[] cellFilled = new boolean[200];
    /**
     * Corner points of the selected symbol, read in drawCanvas straight after computeCorners.
     */
    public final float[] cornersX = new float[4];
    public final float[] cornersY = new float[4];
    /**
     * Scratch colours shared by all draw methods. Their values are set just before each draw call
     * and are not kept between calls.
     */
    public final Color tintColor = new Color();
    public final Color layerColor = new Color();

    /**
     * Draws the colour panel from top to bottom. Each swatch is highlighted when it shares a hue
     * family with the current colour, and marked when its packPair code is selected.
     */
    public final void drawEditor(k_2 batch) {
        int current = currentColorValue();
        // While the panel is in mode 5 with a disabled layer selected, hue-family highlights are
        // turned off and the no-outline circle gains an accent ring instead.
        boolean locked = panelMode == 5 && currentLayerOrNull() != null && !currentLayerOrNull().isEnabled();
        // Base color palette.
        for (int i = 0; i < 24; i++) {
            UiPainter.Rect cell = paletteCells[i];
            // Skips cells that lie wholly above or below visibleRect, so scrolled-away swatches
            // are not drawn.
            if (cell.maxY() < visibleRect.y || cell.y > visibleRect.maxY()) {
                continue;
            }
            int code = packPair(11, i);
            int color = SkinState.COLORS_FULL[i];
            boolean matches = !locked && sameHueFamily(current, color);
            UiPainter.drawAvatar(batch, cell, color, matches, isFlagSelected(code));
        }
        // No-outline choice.
        if (showNoOutline) {
            int code = packPair(14, 0);
            boolean selected = isFlagSelected(code);
            float centerX = noOutlineRect.x + noOutlineRect.width / 2f;
            float centerY = noOutlineRect.y + noOutlineRect.height / 2f;
            // The circle is kept dp(2.5) inside the smaller side of its rectangle. When it is
            // selected and not locked, it grows by dp(1).
            float radius = Math.min(noOutlineRect.width, noOutlineRect.height) / 2f - UiDraw.dp(2.5f);
            if (selected && !locked) {
                radius += UiDraw.dp(1f);
            }
            if (locked) {
                UiPainter.drawCircleOutline(centerX, centerY, radius + UiDraw.dp(3.5f), radius + UiDraw.dp(1.5f), UiPainter.accent, batch);
            }
            UiPainter.drawCircleOutline(centerX, centerY, radius, radius - Math.max(1.5f, UiDraw.dp(2f)), UiDraw.outlineColor, batch);
            // 0.7071 is about cos 45°, so the red slash runs from one point on the circle at 45°
            // to the opposite one. For a radius of 20 the ends sit 14.1 px from the centre on each
            // axis.
            float lineOffset = radius * 0.7071f;
            UiDraw.drawLine(centerX - lineOffset, centerY + lineOffset, centerX + lineOffset, centerY - lineOffset, Math.max(1.5f, UiDraw.dp(2f)), UiPainter.red, batch);
            batch.H(Color.WHITE);
            setTooltip(code, LanguageManager.translate("flag_editor_no_outline"));
        }
        int code = packPair(12, 0);
        boolean active2 = !locked && sameHueFamily(current, defaultColor);
        boolean selected = isFlagSelected(code);
        UiPainter.drawAvatar(batch, colorRect, defaultColor, active2, selected);
        float centerX = colorRect.x + colorRect.width / 2f;
        float centerY = colorRect.y + colorRect.height / 2f;
        // The centre dot contrasts with the swatch: black when the luminance of defaultColor is
        // above 0.6, white otherwise.
        UiPainter.drawCircle(centerX, centerY, Math.max(1.5f, colorRect.width * 0.12f),
                SkinState.luminance(defaultColor) > 0.6f ? Color.BLACK : Color.WHITE, batch);
        setTooltip(code, LanguageManager.translate("flag_editor_country_color_tt"));
        // Extra palette slots.
        for (int i = 0; i < slotCount; i++) {
            int code2 = packPair(13, i);
            UiPainter.Rect cell = slotRects[i];
            int color = slotColors[i];
            boolean active3 = !locked && sameHueFamily(current, color);
            boolean active4 = isFlagSelected(code2);
            UiPainter.drawAvatar(batch, cell, color, active3, active4);
        }
        // Hue wheel and hex field.
        int code3 = packPair(15, 0);
        Color textColor = UiDraw.textColor;
        boolean fill = dirty;
        boolean active5 = isFlagSelected(code3);
        boolean selected3 = isToolActive(code3);
        UiPainter.drawSlider(batch, hueWheelRect, "", null, textColor, true, fill, active5, selected3);
        float size = Math.min(hueWheelRect.height * 0.3f, UiDraw.dp(9f));
        float centerX3 = (float) hueWheelRect.x + UiDraw.dp(9f) + size;
        float centerY3 = (float) hueWheelRect.y + hueWheelRect.height / 2f;
        float outer = size * 0.45f;
        // Twelve 30° hue segments form a small wheel. Each arc sweeps 31°, so it overlaps the next
        // one by a degree.
        for (int i = 0; i < 12; i++) {
            Color hueColor = UiPainter.tmpColor;
            float hue = i * 30f;
            hueColor.fromHsv(hue, 0.85f, 0.95f);
            hueColor.a = 1f;
            UiDraw.drawArc(centerX3, centerY3, size, outer, hue - 90f, 31f, hueColor, batch);
        }
        BitmapFont font = UiDraw.font;
        if (font != null) {
            int labelX = Math.round(UiDraw.dp(7f) + (centerX3 + size));
            String label = LanguageManager.translate("flag_editor_custom");
            // The label is cut to fit the space from just past the wheel to 6 units before the
            // rectangle's right edge.
            String fitted = UiDraw.fitText(font, label, Spacing.beforeEnd(6, hueWheelRect.maxX(), labelX));
            UiDraw.drawText(labelX, UiDraw.textBaseline(font, hueWheelRect.y, hueWheelRect.height), UiDraw.textColor, batch, fitted);
        }
        int code4 = packPair(16, 0);
        Color color = UiDraw.textColor;
        boolean fill2 = isFlagSelected(code4);
        boolean selected4 = isToolActive(code4);
        UiPainter.drawSlider(batch, hexRect, "HEX", null, color, true, false, fill2, selected4);
        setTooltip(code4, LanguageManager.translate("flag_editor_hex_tt"));
        // Saturation/value square and hue bar.
        if (dirty) {
            UiPainter.Rect pickArea = pickerRect;
            if (pickArea.width > 0) {
                float hue = hsv[0];
                // fromHsv returns tintColor itself, so topColor is the same object. The first
                // gradient must therefore be drawn before tintColor is set to opaque black for the
                // darkening overlay.
                Color topColor = tintColor.fromHsv(hue, 1f, 1f);
                topColor.a = 1f;
                layerColor.set(1f, 1f, 1f, 1f);
                UiPainter.drawGradientQuad(batch, pickArea.x, pickArea.y, pickArea.width, pickArea.height, layerColor, topColor, topColor, layerColor);
                layerColor.set(0f, 0f, 0f, 0f);
                tintColor.set(0f, 0f, 0f, 1f);
                UiPainter.drawGradientQuad(batch, pickArea.x, pickArea.y, pickArea.width, pickArea.height, layerColor, layerColor, tintColor, tintColor);
                // Saturation runs left to right and value runs downward from full at pickArea.y.
                // For example, s=0.25 and v=0.8 on a 200x100 square put the marker 50 px right of
                // x and 20 px below y.
                float markerX = (float) pickArea.x + hsv[1] * (float) pickArea.width;
                float markerY = (float) pickArea.y + (1f - hsv[2]) * (float) pickArea.height;
                UiPainter.drawCircleOutline(markerX, markerY, UiDraw.dp(7f), UiDraw.dp(5f), Color.BLACK, batch);
                UiPainter.drawCircleOutline(markerX, markerY, UiDraw.dp(5.5f), UiDraw.dp(3.5f), Color.WHITE, batch);
                UiPainter.Rect hueArea = hueBarRect;
                // Six 60° gradient segments cover 0..360. Each is drawn 0.5 px wider than its step
                // so neighbouring segments touch.
                float step = (float) hueArea.width / 6f;
                for (int i = 0; i < 6; i++) {
                    float startX = (float) hueArea.x + step * (float) i;
                    Color startColor = tintColor.fromHsv((float) i * 60f, 1f, 1f);
                    startColor.a = 1f;
                    Color endColor = layerColor.fromHsv((float) (i + 1) * 60f, 1f, 1f);
                    endColor.a = 1f;
                    UiPainter.drawGradientQuad(batch, startX, hueArea.y, step + 0.5f, hueArea.height, startColor, endColor, endColor, startColor);
                }
                // The marker is placed at hue/360 of the bar width; a hue of 180 on a 300-wide bar
                // lands about 150 px from x. A 5-px black bar with a narrower white bar inside it
                // outlines the position.
                int markerPixelX = Align.fractionToPixel(hsv[0] / 360f, hueArea.width, hueArea.x);
                UiPainter.fillRect(batch, markerPixelX - UiDraw.scaledPx(2), hueArea.y - UiDraw.scaledPx(3), UiDraw.scaledPx(5), hueArea.height + UiDraw.scaledPx(6), Color.BLACK);
                UiPainter.fillRect(batch, markerPixelX - UiDraw.scaledPx(1), hueArea.y - UiDraw.scaledPx(2), Math.max(1, UiDraw.scaledPx(3)), hueArea.height + UiDraw.scaledPx(4), Color.WHITE);
            }
        }
    }

    /**
     * Draws one slider row: a label on the left, valueText right-aligned, and a track filled up to
     * fraction with a round knob. Nothing is drawn when the row is off screen or no font is
     * loaded.
     */
    public final void drawSliderRow(k_2 batch, int index, String label, String valueText, float fraction) {
        UiPainter.Rect row = sliderRows[index];
        if (row.maxY() < visibleRect.y || row.y > visibleRect.maxY() || UiDraw.font == null) {
            return;
        }
        int code = packPair(22, index);
        // The row stays highlighted while its knob is being dragged, even if its code is not
        // selected.
        boolean draggingRow = activeHandle == 5 && activeSlider == index;
        boolean selected = isFlagSelected(code) || draggingRow;
        if (selected) {
            UiPainter.fillRect(batch, row.x, row.y, row.width, row.height, UiDraw.highlightColor);
        }
        int textY = row.y + UiDraw.scaledPx(4);
        UiDraw.drawText(row.x + UiDraw.scaledPx(8), textY, UiDraw.textColor, batch, label);
        int labelWidth = UiPainter.measureText(UiDraw.font, valueText);
        UiDraw.drawText(Spacing.beforeEnd(8, row.maxX(), labelWidth), textY, UiDraw.outlineColor, batch, valueText);
        int trackX = row.x + UiDraw.scaledPx(14);
        int trackW = Spacing.shrink(28, row.width, UiDraw.scaledPx(20));
        int trackY = row.y + UiDraw.scaledPx(4) + UiPainter.lineHeightSmall() + UiDraw.scaledPx(10);
        int trackH = Math.max(3, UiDraw.scaledPx(4));
        int trackTop = trackY - trackH / 2;
        UiPainter.fillRect(batch, trackX, trackTop, trackW, trackH, UiDraw.trackColor);
        // fraction is clamped to 0..1 before scaling. With trackW 200, a fraction of 0.375 fills
        // 75 px and 1.4 fills all 200.
        int fillWidth = Math.round(trackW * Math.max(0f, Math.min(1f, fraction)));
        UiPainter.fillRect(batch, trackX, trackTop, fillWidth, trackH, UiPainter.accent);
        float knobX = trackX + fillWidth;
        // The knob grows from dp(8) to dp(9) while dragged. Its shadow is drawn first, dp(1)
        // larger and shifted by dp(1), so it shows around the knob.
        float knobR = UiDraw.dp(draggingRow ? 9f : 8f);
        Color shadow = tintColor;
        shadow.set(0f, 0f, 0f, 0.35f);
        UiPainter.drawCircle(knobX, trackY + UiDraw.dp(1f), knobR + UiDraw.dp(1f), shadow, batch);
        UiPainter.drawCircle(knobX, trackY, knobR, UiDraw.knobColor, batch);
        UiPainter.drawCircleOutline(knobX, trackY, knobR, knobR - Math.max(1f, UiDraw.dp(1.5f)), UiPainter.accent, batch);
    }

    /**
     * Draws a texture with a translucent dark border one pixel wider on every side.
     */
    public final void drawTexturePreview(k_2 batch, Picture texture, UiPainter.Rect rectangle) {
        tintColor.set(0f, 0f, 0f, 0.35f);
        UiPainter.fillRect(batch, rectangle.x - 1, rectangle.y - 1, rectangle.width + 2, rectangle.height + 2, tintColor);
        UiPainter.drawTextureRegion(batch, texture, rectangle.x, rectangle.y, rectangle.width, rectangle.height);
    }

    /**
     * Draws the canvas area: a dark edge, two offset translucent shadows, the canvas texture and a
     * faint frame. It then adds the grid or the symbol outline depending on editMode, and finishes
     * with the hint text.
     */
    public final void drawCanvas(k_2 batch) {
        UiPainter.fillRect(batch, edgeRect.x, edgeRect.y, edgeRect.width, edgeRect.height, UiPainter.dark);
        Color color = tintColor;
        color.set(0f, 0f, 0f, 0.35f);
        // color is the same object as tintColor, so each color.set call changes what the following
        // fillRect draws.
        UiPainter.fillRect(batch, canvasRect.x + UiDraw.scaledPx(4), canvasRect.y + UiDraw.scaledPx(6),
                canvasRect.width, canvasRect.height, tintColor);
        color.set(0f, 0f, 0f, 0.2f);
        UiPainter.fillRect(batch, canvasRect.x + UiDraw.scaledPx(2), canvasRect.y + UiDraw.scaledPx(3),
                canvasRect.width, canvasRect.height, tintColor);
        UiPainter.drawTextureRegion(batch, canvasTexture, canvasRect.x, canvasRect.y, canvasRect.width, canvasRect.height);
        color.set(1f, 1f, 1f, 0.14f);
        UiPainter.drawFrame(canvasRect.x - 1, canvasRect.y - 1, canvasRect.width + 2, canvasRect.height + 2, 1, tintColor, batch);
        if (editMode == 2) {
            // Pixel grid over the 192x126 canvas, shown only when its cells are large enough.
            int step = GRID_STEPS[brushAlpha];
            // With step 2 and a 384-px canvas, each grid cell is 384/192·2 = 4 px, which is below
            // 7 at a dp scale of 1, so no grid is drawn. At a width of 960 each cell is 10 px and
            // the grid appears.
            if (canvasRect.width / 192.0F * step >= UiDraw.dp(7f)) {
                color.set(0f, 0f, 0f, 0.16f);
                // Each line position is given by the column index times the canvas width, scaled
                // against 192 columns and offset by the left edge.
                for (int xCell = step; xCell < 192; xCell += step) {
                    UiPainter.fillRect(batch, LayoutMath.roundQuotientOffset(canvasRect.width * xCell, 192.0F, canvasRect.x), canvasRect.y, 1, canvasRect.height, tintColor);
                }
                for (int yCell = step; yCell < 126; yCell += step) {
                    UiPainter.fillRect(batch, canvasRect.x, LayoutMath.roundQuotientOffset(canvasRect.height * yCell, 126.0F, canvasRect.y), canvasRect.width, 1, tintColor);
                }
            }
            UiDraw.resetState();
        } else {
            // Outlines are drawn only in mode 1 with a layer selected. Any other mode that is not
            // 2 draws no overlay.
            SkinState.Layer selected = editMode == 1 ? currentLayerOrNull() : null;
            if (selected != null) {
                // Outline of the selected symbol with its size and rotation handles.
                computeCorners(selected);
                color.set(0f, 0f, 0f, 0.6f);
                float borderWidth = Math.max(3f, UiDraw.dp(3.5f));
                float lineWidth = Math.max(1.2f, UiDraw.dp(1.5f));
                // Each side joins corner i to corner (i+1)%4, so the last side closes the shape
                // from corner 3 back to 0. This wide dark pass comes first so the thin white pass
                // drawn over it looks outlined.
                for (int i = 0; i < 4; i++) {
                    UiDraw.drawLine(cornersX[i], cornersY[i], cornersX[(i + 1) % 4], cornersY[(i + 1) % 4], borderWidth, tintColor, batch);
                }
                // Draws the segment from (centerX, animTime) to (animStart, animEnd); the rotation
                // handle is drawn at that far end.
                UiDraw.drawLine(centerX, animTime, animStart, animEnd, borderWidth, tintColor, batch);
                for (int i = 0; i < 4; i++) {
                    UiDraw.drawLine(cornersX[i], cornersY[i], cornersX[(i + 1) % 4], cornersY[(i + 1) % 4], lineWidth, Color.WHITE, batch);
                }
                UiDraw.drawLine(centerX, animTime, animStart, animEnd, lineWidth, Color.WHITE, batch);
                batch.H(Color.WHITE);
                // A handle is active while it is being dragged (activeHandle 2 for size, 3 for
                // rotation), or when the pointer is over the canvas code and inside that handle's
                // circle.
                boolean sizeActive = activeHandle == 2
                        || hoverCode == packPair(31, 0) && isInCircle(cornerX, cornerY, mouseX, mouseY);
                boolean rotateActive = activeHandle == 3
                        || hoverCode == packPair(31, 0) && isInCircle(animStart, animEnd, mouseX, mouseY);
                drawColorDot(batch, cornerX, cornerY, sizeActive);
                drawColorDot(batch, animStart, animEnd, rotateActive);
                // The handle name is shown only on hover, not during a drag. If both handles are
                // hovered, the rotation label wins because it is assigned last.
                if (sizeActive && activeHandle == 0) {
                    hexText = LanguageManager.translate("flag_editor_size");
                }
                if (rotateActive && activeHandle == 0) {
                    hexText = LanguageManager.translate("flag_editor_rotation");
                }
                if (activeHandle == 1) {
                    Color amber = UiPainter.gold;
                    tintColor.set(amber.r, amber.g, amber.b, 0.85f);
                    int thick = Math.max(1, UiDraw.scaledPx(1));
                    // During drag mode 1, each guide line is drawn only when its fraction is
                    // non-negative.
                    if (layerList >= 0f) {
                        UiPainter.fillRect(batch, Align.fractionToPixel(layerList, canvasRect.width, canvasRect.x), canvasRect.y, thick, canvasRect.height, tintColor);
                    }
                    if (hexBuffer >= 0f) {
                        UiPainter.fillRect(batch, canvasRect.x, Align.fractionToPixel(hexBuffer, canvasRect.height, canvasRect.y), canvasRect.width, thick, tintColor);
                    }
                }
            }
        }
        BitmapFont font = UiDraw.font;
        if (font != null) {
            UiDraw.resetState();
            String hint;
            // The hint depends on editMode first. Any mode other than 0 and 1 is then split by
            // paintTool, and tools other than 2 and 3 get the paint hint.
            if (editMode == 0) {
                hint = LanguageManager.translate("flag_editor_hint_base");
            } else if (editMode == 1) {
                hint = currentLayerOrNull() == null
                        ? LanguageManager.translate("flag_editor_hint_symbols_empty")
                        : LanguageManager.translate("flag_editor_hint_symbols_touch");
            } else if (paintTool == 2) {
                hint = LanguageManager.translate("flag_editor_hint_fill");
            } else if (paintTool == 3) {
                hint = LanguageManager.translate("flag_editor_hint_picker");
            } else {
                hint = LanguageManager.translate("flag_editor_hint_paint_touch");
            }
            // The hint is cut to fit within the edge width minus 24 scaled pixels.
            String fitted = UiDraw.fitText(font, hint, edgeRect.width - UiDraw.scaledPx(24));
            // The baseline is set within a band footerHeight tall that ends 6 scaled pixels above
            // the bottom of edgeRect.
            int baseline = UiDraw.textBaseline(font, edgeRect.maxY() - footerHeight - UiDraw.scaledPx(6), footerHeight);
            // Centres the text: for a 400-wide edge and a 120-px hint it starts 140 px right of
            // edgeRect.x.
            UiDraw.drawText(edgeRect.x + (edgeRect.width - UiPainter.measureText(font, fitted)) / 2, baseline, UiPainter.light, batch, fitted);
        }
    }
}
