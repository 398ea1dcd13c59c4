/*
 * Runs a modal flag editor. It holds the edited SkinState with undo and redo stacks, and turns
 * pointer positions into colour, slider and brush changes. It redraws flag previews with
 * FlagRasterizer into cached pixmaps and textures. Edits set dirty flags (needsRedraw,
 * dirtyPalette, dirtyTools), and render rebuilds only what those flags mark before it draws the
 * panels. snapshot must come before a change and flushPending after it, so that one undo step
 * covers the whole change. updatePreviews runs at most once per frame and frees all textures while
 * the editor is not interactive, and commitEdit caches the result under flagKey and hides the
 * editor.
 */
package app.editor2;

import app.base.AppGraphics;
import app.base.InputAdapter;
import app.core.AppSupport;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.flag.FlagRasterizer;
import app.flag.SkinState;
import app.flag.Symbols;
import app.flag.UiPainter;
import app.gfx.Bitmap2;
import app.gfx.Texture;
import app.gfxdata.TextureData2;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.numbers.MathUtil;
import app.effects.Transition;
import app.ui.Tooltip;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.k_2;
import java.util.ArrayList;
import java.util.Random;

public final class FlagEditor extends InputAdapter {
    /**
     * Shared by every editor: commitEdit stores a copy of the finished state here under flagKey,
     * but only when it differs from the baseline held in stroke.
     */
    public static final FlagCache cacheTitles = new FlagCache(16, 0.75F, true);
    public Bitmap2 canvasPixmap;
    public Texture canvasTexture;
    public Bitmap2 glowTexture;
    public Texture customIcon;
    public Bitmap2 shadowTexture;
    public Texture inGamePanel;
    public Bitmap2 maskPixmap;
    public Bitmap2 swatchTexture;
    public Texture backgroundTexture;
    public int[] pixelBuffer;
    public int hoverRow;
    public int previewWidth;
    public int tooltipOwner;
    public int previewHeight;
    public int activeSlider;
    public float scrollAmount;
    public boolean canReset;
    public int hoverColumn;
    public boolean active;
    public float cornerX;
    public int brushSize4;
    public float cornerY;
    public float animStart;
    public Listener2 listener;
    public String hexText;
    public float animEnd;
    public float centerX;
    public float animTime;
    public FlagRasterizer.Pattern currentPart;
    public FlagRasterizer.Pattern activeArea;
    public int pageIndex;
    public FlagRasterizer.Pattern hoverPattern;
    public SkinState baseFlag;
    public int pageCount;
    public SkinState draftFlag;
    public int dragStartX;
    public int dragStartY;
    public final Transition background = new Transition();
    public final FlagPanel flagPanel = new FlagPanel();
    public String flagKey = "";
    public SkinState state;
    /**
     * Assigns state its fresh SkinState first, then keeps a copy of it as the baseline that
     * commitEdit compares against.
     */
    public SkinState stroke = (state = new SkinState()).copy();
    public final ArrayList<SkinState> undoStack = new ArrayList<>();
    public final ArrayList<SkinState> redoStack = new ArrayList<>();
    public int selectedIndex = -1;
    public int editMode = 0;
    public int activeButton = 0;
    public final float[] hsv = new float[3];
    public int toolMode = 0;
    public int brushEraser = 0;
    public int brushSize3 = 2;
    public int brushShape = 0;
    /**
     * Brush colour: currentColorValue returns it for button 6, and drawBrush paints it with its
     * low byte forced to 0xff.
     */
    public int brushSize1 = 286331391;
    public final int[] slotColors = new int[6];
    public final Random random = new Random();
    public final FlagRasterizer.Callback emptyCallback = new FlagRasterizer.Callback() {};
    public int mouseX = -1;
    public int mouseY = -1;
    public int dragMode = 0;
    public final float[] currentHsv = new float[3];
    public final float[] currentValues = new float[3];
    public final UiPainter.Rect bounds = new UiPainter.Rect();
    public final UiPainter.Rect headerRect = new UiPainter.Rect();
    public final UiPainter.Rect layerListRect = new UiPainter.Rect();
    public final UiPainter.Rect toolbarRect = new UiPainter.Rect();
    public final UiPainter.Rect canvasRect = new UiPainter.Rect();
    public final UiPainter.Rect footerRect = new UiPainter.Rect();
    public final UiPainter.Rect edgeSlot = new UiPainter.Rect();
    public final UiPainter.Rect bottomBox = new UiPainter.Rect();
    public final int[] slotOrder = new int[6];
    /**
     * The array sizes match the loops and indices that use them, such as the 22 pattern previews
     * and the 3 channel sliders indexed by activeSlider.
     */
    public final UiPainter.Rect[] tabRects = newSlotArray(4);
    public final UiPainter.Rect[] patternRects = newSlotArray(22);
    public final UiPainter.Rect[] colorRects = newSlotArray(4);
    public final UiPainter.Rect confirmRect = new UiPainter.Rect();
    public final UiPainter.Rect cancelRect = new UiPainter.Rect();
    public final UiPainter.Rect[] swatchRects = newSlotArray(24);
    public final UiPainter.Rect gradientRect = new UiPainter.Rect();
    public final UiPainter.Rect hueBarRect = new UiPainter.Rect();
    public final UiPainter.Rect[] channelRects = newSlotArray(3);
    public final UiPainter.Rect undoRect = new UiPainter.Rect();
    public final UiPainter.Rect redoRect = new UiPainter.Rect();
    public final UiPainter.Rect[] layerRects = newSlotArray(4);
    public final UiPainter.Rect addRect = new UiPainter.Rect();
    public final UiPainter.Rect removeRect = new UiPainter.Rect();
    public final int[] indexBuffer = new int[200];
    public final FlagRasterizer mainRenderer = new FlagRasterizer();
    public final FlagRasterizer glowRenderer = new FlagRasterizer();
    public final FlagRasterizer shadowRenderer = new FlagRasterizer();
    public final FlagRasterizer panelRenderer = new FlagRasterizer();
    /**
     * All dirty flags start true, so the first render builds the canvas, the small previews and
     * the atlas.
     */
    public boolean needsRedraw = true;
    public boolean dirtyPalette = true;
    public boolean dirtyTools = true;
    /**
     * Palette colours last rendered into the atlas; render compares them with state.colors to
     * decide whether to rebuild the 22 pattern previews.
     */
    public final int[] lastColors = new int[4];
    public final SkinState colorState = new SkinState();
    public final float[] cornersX = new float[4];
    public final float[] cornersY = new float[4];
    public final float[] anchor2 = new float[2];
    public final Color tintColor = new Color();
    /**
     * Frame id of the last updatePreviews pass, -1 until the first one.
     */
    public long drawTime = -1L;

    // Drag mode 6 is the saturation/value gradient, 7 the hue bar.
    public final void applyPickerPosition(int localX, int localY) {
        // Saturation comes from the horizontal offset inside gradientRect. Value is the inverted,
        // clamped vertical fraction, so the top is brightest: with height 200 and an offset of 50,
        // value becomes 1 - 0.25 = 0.75.
        if (this.dragMode == 6 && this.gradientRect.width > 0) {
            hsv[1] = LayoutMath.clampQuotient(
                    localX - this.gradientRect.x, this.gradientRect.width, 1, 0);
            hsv[2] = 1.0F - Math.max(0F, Math.min(1F,
                    (float) (localY - this.gradientRect.y) / this.gradientRect.height));
        } else if (this.dragMode == 7 && this.hueBarRect.width > 0) {
            // Hue is the horizontal fraction times 360, capped at 359.9 so it stays below a full
            // turn; an offset of 100 on a 200-wide bar gives 180.
            hsv[0] = Math.max(0F, Math.min(359.9F,
                    (float) (localX - this.hueBarRect.x) / this.hueBarRect.width * 360F));
        }
        // Runs for any drag mode, so the colour is rebuilt from hsv even when neither rect
        // matched; OR-ing 0xff sets the alpha byte of the RGBA8888 value to fully opaque.
        tintColor.fromHsv(hsv[0], hsv[1], hsv[2]);
        tintColor.a = 1F;
        setSelectedValue(Color.rgba8888(tintColor) | 0xff);
    }

    public final void adjustSlider(int localX) {
        // Does nothing when there is no current layer, or when activeSlider is at or beyond
        // brushSize4.
        SkinState.Layer layer = currentLayerOrNull();
        if (layer == null || activeSlider >= brushSize4) return;
        UiPainter.Rect rect = channelRects[activeSlider];
        // The ratio is the pointer offset within the slider track after insets of 14, 28 and a
        // scaled 20, passed through LayoutMath.clampQuotient with bounds 1 and 0.
        float ratio = LayoutMath.clampQuotient(LayoutMath.remainingSpace(14, rect.x, localX),
                MathUtil.innerSpan(28, rect.width, UiDraw.scale(20)), 1, 0);
        if (activeSlider == 0) {
            layer.scale = MathUtil.mapRatio(ratio, 1.25F, 0.05F, 1.30F, 0.05F);
        } else if (activeSlider == 1) {
            // Rotation spans -180 to 180 across the track. Ratio 0.55 gives aim 18 and snap 15,
            // which are within 4, so 15 is used; ratio 0.6 gives aim 36 against snap 30, so the
            // rotation stays 36.
            float aim = ratio * 360F - 180F, snap = Math.round(aim / 15F) * 15F;
            // Snaps to the nearest multiple of 15 degrees when within 4 degrees of it.
            layer.rotation = Math.abs(aim - snap) < 4F ? wrapAngle(snap) : aim;
        } else {
            // The variant is linearly interpolated over the symbol's range and rounded; with low
            // 0, high 4 and ratio 0.6 it picks round(2.4) = 2 before encoding.
            int low = Symbols.minVariant(layer.symbol), high = Symbols.maxVariant(layer.symbol);
            layer.variant = Symbols.encodeVariant(layer.symbol, Math.round(low + ratio * (high - low)));
        }
        // Marks the canvas for recomposition on the next render.
        needsRedraw = true;
    }

    // Paints the brush into the 192 x 126 mask of the current state.
    public final void drawBrush(int centerX, int centerY, int size) {
        if (state.mask == null) return;
        // The eraser writes 0, a fully transparent pixel; otherwise the brush colour is written
        // with its alpha forced opaque.
        int value = brushEraser == 1 ? 0 : (brushSize1 | 0xff);
        // Gives brushSize3 cells per side using Java's truncating division: size 2 gives 0..1,
        // size 3 gives -1..1 and size 4 gives -1..2, so even sizes lean toward positive offsets.
        int start = -(brushSize3 - 1) / 2, end = brushSize3 / 2;
        float center = (start + end) / 2F;
        for (int py = start; py <= end; py++)
            for (int px = start; px <= end; px++) {
                // From size 3 upward, cells outside a disc are skipped. Size 3 keeps all nine
                // cells, because the corner distance 2 is under 1.5² + 0.25 = 2.5; size 4 drops
                // its corners, whose distance 4.5 exceeds 4.25.
                if (brushSize3 >= 3) {
                    float dx = px - center, dy = py - center, radius = brushSize3 / 2F;
                    if (dx * dx + dy * dy > radius * radius + 0.250F) continue;
                }
                // Each cell covers a size by size pixel block that starts at its cell offset times
                // size from the centre; pixels outside the mask are clipped one at a time.
                int startX = centerX + px * size, startY = centerY + py * size;
                for (int y = startY; y < startY + size; y++) {
                    if (y < 0 || y >= 126) continue;
                    int rowStart = y * 192;
                    for (int x = startX; x < startX + size; x++)
                        if (x >= 0 && x < 192) state.mask[rowStart + x] = value;
                }
            }
    }

    public final void snapshot() {
        // Captures the state before the edit; flushPending later pushes it as one undo entry.
        draftFlag = state.copy();
    }

    public final void syncHsvFromColor() {
        int current = currentColorValue();
        // A zero low byte means no colour (currentColorValue returns 0 for none) or a fully
        // transparent one, so hsv keeps its last values.
        if ((current & 0xff) == 0) return;
        tintColor.set(current);
        tintColor.toHsv(hsv);
        // Replaces a NaN hue with 0 so that the hue bar and later conversions get a number.
        if (Float.isNaN(hsv[0])) hsv[0] = 0F;
    }

    /**
     * Colour value that the active button edits, or 0 when there is none.
     */
    public final int currentColorValue() {
        SkinState.Layer layer = currentLayerOrNull();
        // Buttons 0 to 3 are the four palette colours, 4 the layer stroke, 5 the layer fill (0
        // when the layer has none), 6 the brush colour and 7 state.seed.
        return switch (activeButton) {
            case 5 -> layer != null && layer.hasFill() ? layer.fillColor : 0;
            case 4 -> layer != null ? layer.strokeColor : 0;
            case 6 -> brushSize1;
            case 7 -> state.seed;
            default -> activeButton >= 0 && activeButton < 4 ? state.colors[activeButton] : 0;
        };
    }

    public final void commitEdit() {
        // Flushes any pending snapshot first, so it lands in history before the comparison.
        if (draftFlag != null) flushPending();
        SkinState savedState = state.copy();
        // The seed is copied from the baseline, so a change to the seed alone does not count as an
        // edit.
        savedState.seed = stroke.seed;
        if (!savedState.sameAs(stroke)) {
            SkinState cached = state.copy();
            // A style 1 flag with a chosen currentPart is cached as style 3, with that pattern as
            // its image; the live state keeps style 1.
            if (cached.style == 1 && currentPart != null) {
                cached.style = 3;
                cached.image = currentPart;
            }
            cacheTitles.put(flagKey, cached);
        }
        // The listener is read before hide() runs, and its onCancel is called once the editor is
        // hidden.
        Listener2 callback = listener;
        hide();
        if (callback != null) callback.onCancel();
    }

    // The preview atlas holds 6 columns of 144 x 94 slots.
    public final void storePreview(int slot, int[] composedPixels) {
        // Rasterises into the single 144 x 94 swatch pixmap, then copies it into the atlas cell;
        // slot 22 lands at column 4, row 3, that is at 576, 282. The atlas has blending off, so
        // the copy overwrites the cell.
        FlagRasterizer.writePixels(composedPixels, swatchTexture);
        maskPixmap.drawPixmap(swatchTexture,
                (slot % 6) * 144,
                (slot / 6) * 94);
    }

    public final void setTooltip(int slot, String text) {
        // Only the element whose slot matches tooltipOwner can set the text, and a null text
        // leaves an earlier one in place; render clears both before the panels draw.
        if (tooltipOwner == slot && text != null) hexText = text;
    }

    public final void flushPending() {
        // Pushes the snapshot only when the state actually changed, so a click that edits nothing
        // leaves no undo entry; the draft is cleared either way.
        if (draftFlag != null && !draftFlag.sameAs(state)) pushHistory(draftFlag);
        draftFlag = null;
        needsRedraw = true;
    }

    public final void undo() {
        if (undoStack.isEmpty()) return;
        // The current state moves onto the redo stack, the newest undo entry becomes state, and
        // cancelEdit then runs.
        redoStack.add(state);
        state = undoStack.remove(undoStack.size() - 1);
        cancelEdit();
    }

    public final void computeCorners(SkinState.Layer layer) {
        // Each half extent is the symbol's size from Symbols.sizeOf, times half the layer scale
        // times the canvas height, plus a scaled pad of 6, so the box encloses the symbol with a
        // margin.
        float direction = layer.scale * 0.5F, radius = direction * canvasRect.height;
        Symbols.sizeOf(anchor2, layer.symbol);
        float pad = UiDraw.scaleF(6);
        float symX = anchor2[0], symY = anchor2[1];
        float halfX = symX * radius + pad, halfY = symY * radius + pad;
        float centerX = canvasRect.x + layer.posX * canvasRect.width;
        float centerY = canvasRect.y + layer.posY * canvasRect.height;
        double angle = Math.toRadians(layer.rotation);
        float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);

        // Corners run (-x,-y), (+x,-y), (+x,+y), (-x,+y) in layer space and are rotated about the
        // layer centre; corner 2 is also kept in cornerX and cornerY.
        for (int i = 0; i < 4; i++) {
            float localX = i == 0 || i == 3 ? -halfX : halfX;
            float localY = i < 2 ? -halfY : halfY;
            cornersX[i] = centerX + localX * cos - localY * sin;
            cornersY[i] = centerY + localX * sin + localY * cos;
        }
        cornerX = cornersX[2];
        cornerY = cornersY[2];

        float animationOffset = UiDraw.scaleF(26);
        // Rotates the local point (0, -halfY), the middle of the edge between corners 0 and 1,
        // into canvas space; animStart and animEnd are the same point pushed a further scaled 26
        // out. With rotation 0 these are (cx, cy - halfY) and (cx, cy - halfY - scaled 26).
        this.centerX = centerX + halfY * sin;
        animTime = centerY - halfY * cos;
        animStart = centerX + (halfY + animationOffset) * sin;
        animEnd = centerY - (halfY + animationOffset) * cos;
    }

    public final void updatePreviews(float deltaTime) {
        AppGraphics graphics = AppSupport.graphics;
        // The frame id stops this from running twice in one frame; with no graphics the id is -1
        // and the check never skips.
        long currentFrame = graphics != null ? graphics.getFrameId() : -1L;
        if (currentFrame >= 0 && currentFrame == drawTime) return;
        drawTime = currentFrame;
        // The flag panel is advanced here, not in render.
        if (flagPanel.visible) flagPanel.update(deltaTime);
        if (!isInteractive() && (canvasTexture != null || backgroundTexture != null)) {
            // Releases the textures while the editor is not shown; the dirty flags rebuild them.
            if (canvasTexture != null) canvasTexture.dispose();
            if (canvasPixmap != null) canvasPixmap.dispose();
            if (customIcon != null) customIcon.dispose();
            if (glowTexture != null) glowTexture.dispose();
            if (inGamePanel != null) inGamePanel.dispose();
            if (shadowTexture != null) shadowTexture.dispose();
            if (backgroundTexture != null) backgroundTexture.dispose();
            if (maskPixmap != null) maskPixmap.dispose();
            if (swatchTexture != null) swatchTexture.dispose();
            canvasTexture = null;
            canvasPixmap = null;
            customIcon = null;
            glowTexture = null;
            inGamePanel = null;
            shadowTexture = null;
            backgroundTexture = null;
            maskPixmap = null;
            swatchTexture = null;
            // The pixel buffer and the pattern references are cleared along with the textures.
            pixelBuffer = null;
            activeArea = null;
            hoverPattern = null;
            currentPart = null;
            needsRedraw = true;
            dirtyPalette = true;
            dirtyTools = true;
        }
    }

    /**
     * Rebuilds the flag textures that are out of date, then draws the editor panels.
     */
    public final void render(k_2 sb) {
        UiPainter.Rect r = bounds;
        if (!isInteractive()) return;

        // The frame delta is capped at 0.1 s so one long frame cannot overshoot; 0.016 s is used
        // when graphics is missing.
        float delta = Math.min(0.1f, AppSupport.graphics != null ? AppSupport.graphics.getDeltaTime() : 0.016f);
        float target = currentValues[editMode];
        if (dragMode != 9) {
            float prev = currentHsv[editMode];
            // Eases the shown value toward its target by delta * 16 of the remaining gap, about a
            // quarter per frame at 60 fps; the value is held while dragMode is 9.
            currentHsv[editMode] = prev + (target - prev) * Math.min(1f, delta * 16f);
        }
        // Snaps to the target once within 0.5 so the easing ends instead of creeping on; this also
        // applies in drag mode 9.
        if (Math.abs(target - currentHsv[editMode]) < 0.5f) currentHsv[editMode] = target;

        // Layout must run before any rebuild, because the sizes of canvasRect, edgeSlot and
        // bottomBox set the pixmap sizes.
        layoutComponents();
        if (needsRedraw) {
            needsRedraw = false;
            canReset = state.isCustomized();
            // The canvas pixmap is at least 16 x 10, so a collapsed layout still yields a valid
            // image; it is recreated only when its size changes.
            int canvasW = Math.max(16, canvasRect.width), canvasH = Math.max(10, canvasRect.height);
            if (canvasPixmap == null || canvasPixmap.pixmap.width != canvasW
                    || canvasPixmap.pixmap.height != canvasH) {
                if (canvasTexture != null) canvasTexture.dispose();
                if (canvasPixmap != null) canvasPixmap.dispose();
                canvasPixmap = new Bitmap2(canvasW, canvasH,
                        Bitmap2.PixelFormat.RGBA8888);
                canvasTexture = new Texture(new TextureData2(canvasPixmap,
                        null, false, false, true));
                canvasTexture.setFilter(2, 2);
            }
            int[] composedPixels = mainRenderer.composeFlag(state, emptyCallback,
                    canvasW, canvasH);
            FlagRasterizer.writePixels(composedPixels, canvasPixmap);
            uploadPixmap(canvasTexture, canvasPixmap);
            // Keeps the composed pixels and their size for later reads without rasterising again.
            this.pixelBuffer = composedPixels;
            this.previewWidth = canvasW;
            this.previewHeight = canvasH;

            // The edge and bottom previews are redrawn with their own renderers and skipped when
            // their slot has zero width.
            if (edgeSlot.width > 0) {
                glowTexture = ensurePixmap(glowTexture, edgeSlot.width, edgeSlot.height);
                customIcon = ensureTexture(customIcon, glowTexture,
                        glowRenderer.composeFlag(state, emptyCallback,
                                glowTexture.pixmap.width, glowTexture.pixmap.height));
            }
            if (bottomBox.width > 0) {
                shadowTexture = ensurePixmap(shadowTexture, bottomBox.width, bottomBox.height);
                inGamePanel = ensureTexture(inGamePanel, shadowTexture,
                        shadowRenderer.composeFlag(state, emptyCallback,
                                shadowTexture.pixmap.width, shadowTexture.pixmap.height));
            }
        }

        // Render flag previews into the 864 x 470 preview atlas.
        if (dirtyPalette || dirtyTools) {
            boolean changed = false;
            // Building the atlas for the first time forces every preview and an upload.
            if (maskPixmap == null) {
                maskPixmap = new Bitmap2(864, 470,
                        Bitmap2.PixelFormat.RGBA8888);
                maskPixmap.setBlending(Bitmap2.PixmapBlend.None);

                swatchTexture = new Bitmap2(144, 94,
                        Bitmap2.PixelFormat.RGBA8888);
                changed = dirtyPalette = dirtyTools = true;
            }

            boolean colorsChanged = false;
            for (int i = 0; i < 4; i++)
                if (lastColors[i] != state.colors[i]) colorsChanged = true;
            // While the picker is dragged, the 22 pattern previews are not rebuilt on each move;
            // dirtyPalette stays set so they are rebuilt after release.
            boolean wheelDragging = dragMode == 6 || dragMode == 7;
            // Operator precedence groups this as (dirty, colours changed and not dragging) or no
            // background texture yet.
            if (dirtyPalette && colorsChanged && !wheelDragging || backgroundTexture == null) {
                changed = true;
                System.arraycopy(this.state.colors, 0, this.lastColors, 0, 4);
                // colorState is reused, so its layers, mask and style are reset and each of slots
                // 0 to 21 shows only pattern i in the current four colours.
                colorState.layers.clear();
                colorState.mask = null;
                colorState.style = 0;
                System.arraycopy(this.state.colors, 0, colorState.colors, 0, 4);
                for (int i = 0; i < 22; i++) {
                    colorState.pattern = i;
                    storePreview(i, this.panelRenderer.composeFlag(colorState, this.emptyCallback,
                            144, 94));
                }
            }
            if (!wheelDragging) dirtyPalette = false;
            if (dirtyTools) {
                changed = true;
                dirtyTools = false;
                // Slots 22 to 24 show the current pattern in styles 1, 2 and 3, slot 24 with
                // hoverPattern as its image, and slot 25 shows the base flag when there is one.
                // The image is reset to null afterwards so later previews don't inherit it.
                colorState.pattern = state.pattern;
                colorState.style = 1;
                storePreview(22, this.panelRenderer.composeFlag(colorState, this.emptyCallback,
                        144, 94));
                colorState.style = 2;
                storePreview(23, this.panelRenderer.composeFlag(colorState, this.emptyCallback,
                        144, 94));
                colorState.style = 3;
                colorState.image = hoverPattern;
                storePreview(24, this.panelRenderer.composeFlag(colorState, this.emptyCallback,
                        144, 94));
                colorState.image = null;
                if (baseFlag != null)
                    storePreview(25, this.panelRenderer.composeFlag(baseFlag,
                            this.emptyCallback, 144, 94));
            }
            // The atlas texture is created once; after that it is re-uploaded only when a preview
            // changed.
            if (this.backgroundTexture == null) {
                backgroundTexture = new Texture(
                        new TextureData2(maskPixmap, null, false, false, true));
                backgroundTexture.setFilter(2, 2);
            } else if (changed) uploadPixmap(backgroundTexture, maskPixmap);
        }
        // Tooltip state is reset before the panels draw, and drawing code calls setTooltip to fill
        // it.
        if (active) UiDraw.resetHover();
        tooltipOwner = 0;
        hexText = null;

        sb.G(0, 0, 0, background.alpha() * 0.62F);
        ImageManager.getImage(ImageAssets.pixelImage)
                .draw(sb, 0, 0, UiDraw.width, UiDraw.height);
        sb.H(Color.WHITE);
        background.begin(sb);
        // The nested finally blocks keep pushBounds with popBounds and begin with end paired, even
        // if a draw step throws.
        try {
            background.pushBounds(sb, r.x, r.y, r.width, r.height);
            try {
                UiDraw.drawPanel(sb, r.x, r.y, r.width, r.height);
                drawTitleBar(sb);
                drawCanvas(sb);
                drawLayerStack(sb);
                drawTabs(sb);
                drawSidebar(sb);
            } finally {
                background.popBounds(sb);
            }
        } finally {
            background.end(sb);
        }
        // Shows the tooltip only if a draw step set hexText this frame and the flag panel is
        // hidden, offset from the pointer by a scaled 14 and 22.
        if (hexText != null && active && !flagPanel.visible) {
            Tooltip.showAt(sb, hexText, mouseX + UiDraw.scale(14), mouseY + UiDraw.scale(22));
        }
        // The flag panel draws last, so it sits above the editor.
        if (flagPanel.visible) flagPanel.draw(sb);

        sb.H(Color.WHITE);
    }

    /**
     * commitEdit calls onCancel after hiding the editor.
     */
    public interface Listener2 {
        void onConfirm(Bitmap2 canvasTexture, byte[] flagData, String flagKey);
        void onCancel();
    }
}
