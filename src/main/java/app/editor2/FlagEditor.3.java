/*
 * Draws the flag editor's left-hand selector and its layer strip each frame, and keeps a small
 * cache of wrapped message lines. drawSelector paints the start-option tiles, the 22 pattern
 * tiles, the colour swatches and the optional map-colour row, all read from currentState.
 * drawLayerStack paints a row of cells described by layerCells and layerKinds, plus a count label
 * and two preview images. Both methods rely on rectangles and counts held in the fields, so those
 * must be filled before drawing. Every control gets an id from packPair, and the same id is used
 * for the hover check and the tooltip.
 */
package app.editor2;

import app.draw.ImageAssets;
import app.flag.FlagRasterizer;
import app.flag.FlagSymbols;
import app.flag.IconAtlas;
import app.flag.SkinState;
import app.flag.UiPainter;
import app.core.Align;
import render.PreviewImage;
import screens.BaseScreen;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import util.MathUtil;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.A_2;
import com.badlogic.gdx.graphics.g2d.k_2;

import ru.nortarex.david.cgs.game.LanguageManager;

public final class FlagEditor extends BaseScreen {
    public static final String[] flagStartNames = {
            "flag_editor_start_current",
            "flag_editor_start_original",
            "flag_editor_start_photo",
            "flag_editor_start_draft"
    };

    public static final String[] flagStartTips = {
            "flag_editor_start_current_tt",
            "flag_editor_start_original_tt",
            "flag_editor_start_photo_tt",
            "flag_editor_start_draft_tt"
    };

    public int startOptionCount;
    public int colorCount;
    public PreviewImage customIcon;
    public PreviewImage inGamePanel;
    public boolean layoutDirty;
    public int panelWidth;
    public int panelHeight;
    public float startAnimation;
    public int scrollY;
    public boolean hasMapColor;
    public FlagRasterizer.Pixels activeArea;
    public FlagRasterizer.Pixels currentPart;
    public boolean picking;
    public boolean hasPhoto;
    public String pendingName;
    public int layerCount2;
    public int columnCount;
    public int bonus;
    public String lastWrapText;
    public int lastWrapWidth;
    public int listRowCount;
    public int mouseX;
    public SkinState currentState;
    /**
     * currentState is assigned inside this initializer, so both fields are non-null from
     * construction on; currentStroke starts as a copy of that fresh state, not as the same object.
     */
    public SkinState currentStroke = (currentState = new SkinState()).copy();
    /**
     * These starting values use -1 or Integer.MIN_VALUE to mean "none yet", so the first real
     * value always differs from them.
     */
    public int pressedIndex = -1;
    public int editMode = 0;
    public int selectedIndex = -1;
    public int activeButton = 0;
    public int listScrollRow = -1;
    public float dragOffset = -1.0F;
    public int mouseY = Integer.MIN_VALUE;

    public final float[] currentHsv = new float[3];
    public final float[] currentValues = new float[3];
    public final UiPainter.Rect backwardRect = new UiPainter.Rect();
    public final UiPainter.Rect closeButton = new UiPainter.Rect();
    public final UiPainter.Rect alphaSlot = new UiPainter.Rect();
    public final UiPainter.Rect edgeSlot = new UiPainter.Rect();
    public final UiPainter.Rect bottomBox = new UiPainter.Rect();
    public final UiPainter.Rect[] hueRects = createRects(4);
    public final int[] startOptionIds = new int[4];
    public final UiPainter.Rect[] gridRects = createRects(22);
    public final UiPainter.Rect[] colorBoxes = createRects(4);
    public final UiPainter.Rect brushRect = new UiPainter.Rect();
    public final UiPainter.Rect eraserRect = new UiPainter.Rect();
    public int countryColorY = -1;
    public final UiPainter.Rect[] slotRects = createRects(6);
    public final UiPainter.Rect[] channelRects = createRects(3);
    public final UiPainter.Rect extraCell = new UiPainter.Rect();
    public final UiPainter.Rect[] buttonRects = createRects(4);
    public final UiPainter.Rect emptyRect = new UiPainter.Rect();
    public final UiPainter.Rect[] actionRects = createRects(4);
    public final UiPainter.Rect[] brushSwatchBoxes = createRects(4);
    public final UiPainter.Rect[] layerCells = createRects(12);
    public final int[] layerKinds = new int[12];
    public final Color tintColor = new Color();
    public final Color layerColor = new Color();
    public final String[] colorNames = new String[4];
    public final String[] emptyMessages = new String[3];
    public final UiPainter.Rect colorSwatchArea = new UiPainter.Rect();
    public String pendingTitle = "";
    /**
     * Starting at Integer.MIN_VALUE forces drawLayerStack to build pendingTitle on the first frame
     * that shows the count.
     */
    public int lastScore = Integer.MIN_VALUE;

    /**
     * Only the first startOptionCount entries of hueRects and startOptionIds are read, and only
     * the first colorCount colour boxes. A larger count than the arrays hold would overrun them.
     */
    public final void drawSelector(k_2 batch) {
        UiPainter.Rect paneRect = this.alphaSlot;

        for (int i = 0; i < startOptionCount; i++) {
            UiPainter.Rect slot = this.hueRects[i];
            int option = startOptionIds[i];
            int startId = packPair(8, option);
            boolean selected;
            float pulse;

            // A start tile is marked selected when currentState.kind matches its option: option 0
            // goes with kind 1 and option 1 with kind 2. Option 2 also needs kind 3 and the same
            // parent object as currentPart, compared by reference. Option 3 is never marked.
            if ((option == 0 && this.currentState.kind == 1) || (option == 1 && this.currentState.kind == 2)) {
                selected = true;
            } else if (option == 2) {
                selected = this.currentState.kind == 3 && this.currentPart != null && this.currentState.parent == this.currentPart;
            } else {
                selected = false;
            }

            UiPainter.drawPanel(batch, slot, selected, this.isFlagSelected(startId));
            int pad = UiDraw.dp(5);
            int previewW = slot.width - pad * 2;
            // The preview height comes from the padded width through a fixed ratio, so every start
            // tile keeps the same aspect whatever the slot width.
            int previewH = Math.round((float) previewW / 1.5238096F);
            int px = slot.x + pad;
            int py = slot.y + pad;

            // When option 2 has no currentPart there is nothing to preview, so a filled box with a
            // centred icon is drawn instead.
            if (option == 2 && this.currentPart == null) {
                tintColor.set(UiDraw.baseColor);
                UiPainter.fillRect(batch, px, py, previewW, previewH, tintColor);
                int bulbSize = Math.min(previewW, previewH) * 3 / 4;
                // While picking, the icon's alpha pulses as 0.45 plus 0.35 times a sine of the
                // clock over 180 ms, so it swings between 0.10 and 0.80 about every 1.13 seconds.
                // Otherwise the alpha stays at full.
                pulse = picking ? (float) Math.sin(System.currentTimeMillis() / 180.0) * 0.35F + 0.45F : 1.0F;
                tintColor.set(UiDraw.glowColor);
                tintColor.a *= pulse;
                A_2 bulbTex = IconAtlas.getDigit(9);
                UiPainter.drawRegionTexture(
                        batch,
                        bulbTex,
                        Align.axisOffset(previewW, bulbSize, 2, px),
                        Align.axisOffset(previewH, bulbSize, 2, py),
                        bulbSize,
                        bulbSize,
                        tintColor
                );
            } else {
                // Start options use preview indices from 22 on, right after the 22 pattern tiles
                // (0 to 21). drawSelectionCell relies on the same mapping.
                this.drawTilePreview(batch, option + 22, px, py, previewW, previewH);
            }

            if (selected) {
                UiPainter.drawBadge(batch, slot.maxX() - UiDraw.dp(3), slot.y + UiDraw.dp(3));
            }

            String name = LanguageManager.translate(flagStartNames[option]);
            if (UiDraw.font != null) {
                // The name is cut to the slot width minus 6 dp before it is centred, so the
                // computed x stays inside the slot. It is set on a baseline in the band between
                // the preview's bottom and the slot's bottom.
                name = UiDraw.fitText(UiDraw.font, name, slot.width - UiDraw.dp(6));
                UiDraw.drawText(
                        slot.x + (slot.width - UiPainter.measureText(UiDraw.font, name)) / 2,
                        UiDraw.baselineY(UiDraw.font, py + previewH, slot.maxY() - (py + previewH)),
                        UiDraw.textColor,
                        batch,
                        name
                );
            }

            this.setTooltip(startId, LanguageManager.translate(flagStartTips[option]));
        }

        // The photo message appears only when hasPhoto is set and at least one start tile exists,
        // because its rows are placed under hueRects[0]. A null pendingName gives the failure
        // text.
        if (hasPhoto && startOptionCount > 0 && UiDraw.font != null) {
            UiPainter.Rect tooltip = this.hueRects[0];
            String label = this.pendingName == null ? LanguageManager.translate("flag_editor_photo_failed") : LanguageManager.format("flag_editor_photo_format", this.pendingName);
            // wrapText fills emptyMessages and sets listRowCount, and the loop below draws exactly
            // that many rows. Its cache keeps this cheap when the text and width are the same each
            // frame.
            this.wrapText(paneRect.width - UiDraw.dp(12), label);
            for (int i = 0; i < listRowCount; i++) {
                UiDraw.drawText(paneRect.x, tooltip.maxY() + UiDraw.dp(4) + UiPainter.lineHeightSmall() * i, UiPainter.red, batch, this.emptyMessages[i]);
            }
        }

        for (int i = 0; i < 22; i++) {
            UiPainter.Rect slot = this.gridRects[i];
            // Pattern tiles outside the vertical span of paneRect are skipped, both drawing and
            // tooltip. This keeps scrolled-off tiles from being painted or hovered.
            if (slot.maxY() >= paneRect.y && slot.y <= paneRect.maxY()) {
                int gridId = packPair(9, i);
                // A pattern tile is selected only for kind 0, with variant equal to the tile
                // index.
                boolean selected = this.currentState.kind == 0 && this.currentState.variant == i;
                UiPainter.drawPanel(batch, slot, selected, this.isFlagSelected(gridId));
                int pad = UiDraw.dp(4);
                this.drawTilePreview(batch, i, slot.x + pad, slot.y + pad, slot.width - pad * 2, slot.height - pad * 2);
                if (selected) {
                    UiPainter.drawBadge(batch, slot.maxX() - UiDraw.dp(2), slot.y + UiDraw.dp(2));
                }

                String label;
                // Cases 1 to 21 give each pattern tile its own tooltip key. Index 0 falls through
                // to the solid-pattern key.
                switch (i) {
                    case 1:
                        label = "flag_pattern_bicolor_h";
                        break;
                    case 2:
                        label = "flag_pattern_tricolor_h";
                        break;
                    case 3:
                        label = "flag_pattern_bicolor_v";
                        break;
                    case 4:
                        label = "flag_pattern_tricolor_v";
                        break;
                    case 5:
                        label = "flag_pattern_triband_wide";
                        break;
                    case 6:
                        label = "flag_pattern_pale";
                        break;
                    case 7:
                        label = "flag_pattern_stripes";
                        break;
                    case 8:
                        label = "flag_pattern_nordic";
                        break;
                    case 9:
                        label = "flag_pattern_nordic_bordered";
                        break;
                    case 10:
                        label = "flag_pattern_cross";
                        break;
                    case 11:
                        label = "flag_pattern_saltire";
                        break;
                    case 12:
                        label = "flag_pattern_diagonal";
                        break;
                    case 13:
                        label = "flag_pattern_band_diagonal";
                        break;
                    case 14:
                        label = "flag_pattern_triangle";
                        break;
                    case 15:
                        label = "flag_pattern_triangle_tricolor";
                        break;
                    case 16:
                        label = "flag_pattern_hoist_band";
                        break;
                    case 17:
                        label = "flag_pattern_canton";
                        break;
                    case 18:
                        label = "flag_pattern_quartered";
                        break;
                    case 19:
                        label = "flag_pattern_border";
                        break;
                    case 20:
                        label = "flag_pattern_zigzag";
                        break;
                    case 21:
                        label = "flag_pattern_rays";
                        break;
                    default:
                        label = "flag_pattern_solid";
                }

                this.setTooltip(gridId, LanguageManager.translate(label));
            }
        }

        for (int i = 0; i < colorCount; i++) {
            UiPainter.Rect slot = this.colorBoxes[i];
            int colorId = packPair(10, i);
            // Swatch i is shown active when activeButton equals i, so the colour swatches take
            // activeButton values 0 to 3.
            UiPainter.drawAvatar(
                    batch,
                    slot,
                    this.currentState.colors[i],
                    activeButton == i,
                    this.isFlagSelected(colorId)
            );
            this.setTooltip(colorId, this.colorNames[i]);
        }

        // The map-colour row needs both hasMapColor and a non-negative countryColorY. A layout
        // that leaves countryColorY at -1 hides the row.
        if (hasMapColor && countryColorY >= 0) {
            int mapColorId = packPair(29, 0);
            UiPainter.drawAvatar(
                    batch,
                    this.brushRect,
                    this.currentState.seed,
                    activeButton == 7,
                    this.isFlagSelected(mapColorId)
            );
            if (UiDraw.font != null) {
                int textX = this.brushRect.maxX() + UiDraw.dp(10);
                // The label starts 10 dp right of the swatch and is cut to the width that
                // clampedIndex gives from eraserRect.x and textX, so it does not run into the
                // button drawn in eraserRect.
                UiDraw.drawText(textX, UiDraw.baselineY(UiDraw.font, this.brushRect.y, this.brushRect.height), UiDraw.textColor, batch, UiDraw.fitText(UiDraw.font, LanguageManager.translate("flag_editor_map_color"), MathUtil.clampedIndex(8, this.eraserRect.x, textX)));
            }

            int mapButtonId = packPair(30, 0);
            UiPainter.drawSlider(
                    batch,
                    this.eraserRect,
                    LanguageManager.translate("flag_editor_map_from_flag"),
                    null,
                    UiDraw.textColor,
                    true,
                    false,
                    this.isFlagSelected(mapButtonId),
                    this.isToolActive(mapButtonId)
            );
            this.setTooltip(mapColorId, LanguageManager.translate("flag_editor_map_color_tt"));
            this.setTooltip(mapButtonId, LanguageManager.translate("flag_editor_map_from_flag_tt"));
        }

        // drawEditor runs last, after all selector content, so whatever it paints lands on top.
        if (layoutDirty) {
            drawEditor(batch);
        }
    }

    /**
     * Picks the preview index for the current state so the base layer cell matches the selected
     * tile: kind 1 gives 22 and kind 2 gives 23. Kind 3 gives 24 only when its parent is
     * currentPart, otherwise 22. Any other kind uses the pattern variant.
     */
    public final void drawSelectionCell(k_2 batch, int x, int y, int w, int h) {
        switch (this.currentState.kind) {
            case 1:
                this.drawTilePreview(batch, 22, x, y, w, h);
                break;
            case 2:
                this.drawTilePreview(batch, 23, x, y, w, h);
                break;
            case 3:
                this.drawTilePreview(batch, this.currentState.parent == this.currentPart ? 24 : 22, x, y, w, h);
                break;
            default:
                this.drawTilePreview(batch, this.currentState.variant, x, y, w, h);
                break;
        }
    }

    public final void drawLayerStack(k_2 batch) {
        int gap = UiDraw.dp(16);
        int pad = UiDraw.dp(22);
        UiPainter.Rect buttonRect = this.closeButton;
        // The icon size comes from the button height with the two dp values passed to
        // clampDifferenceAlt. Its x is taken from bonus, and its bounds are then saved in
        // colorSwatchArea.
        int iconSize = LayoutMath.clampDifferenceAlt(18, buttonRect.height, pad, gap);
        UiPainter.drawRegionTexture(
                batch,
                IconAtlas.getDigit(13),
                this.bonus,
                Align.axisOffset(buttonRect.height, iconSize, 2, buttonRect.y),
                iconSize,
                iconSize,
                UiDraw.accentTextColor
        );
        this.colorSwatchArea.set(this.bonus, buttonRect.y, iconSize, buttonRect.height);

        // Only the first layerCount2 entries of layerCells and layerKinds are drawn. Kind 0 is the
        // base cell, kind 255 is the paint cell, and any other kind k shows currentState.layers
        // entry k - 1.
        UiDraw.beginOverlay();
        for (int i = 0; i < this.layerCount2; i++) {
            UiPainter.Rect itemArea = this.layerCells[i];
            int kind = this.layerKinds[i];
            int cellId = packPair(32, kind);
            // Each cell type is selected under its own editMode: 0 for the base, 2 for paint, and
            // 1 for layers. A layer also needs selectedIndex equal to kind - 1, so kind 3 is
            // selected when selectedIndex is 2.
            boolean selected = kind == 0 ? this.editMode == 0 : (kind == 255 ? this.editMode == 2 : this.editMode == 1 && this.selectedIndex == kind - 1);
            UiPainter.drawPanel(batch, itemArea, selected, this.isFlagSelected(cellId));
            int inset = UiDraw.dp(5);

            if (kind == 0) {
                this.drawSelectionCell(batch, itemArea.x + inset, itemArea.y + inset, itemArea.width - inset * 2, itemArea.height - inset * 2);
                this.setTooltip(cellId, LanguageManager.translate("flag_editor_layer_base_tt"));
            } else if (kind == 255) {
                int ringSize = Math.min(itemArea.width, itemArea.height) - inset * 2 - UiDraw.dp(4);
                UiPainter.drawTextureRegion(
                        batch,
                        ImageAssets.ringTexture,
                        itemArea.x + itemArea.width / 2 - ringSize / 2,
                        itemArea.y + itemArea.height / 2 - ringSize / 2,
                        ringSize,
                        UiDraw.textColor
                );
                this.setTooltip(cellId, LanguageManager.translate("flag_editor_layer_paint_tt"));
            } else {
                SkinState.Layer layer = this.currentState.layers.get(kind - 1);
                // A light layer colour (luminance above 0.55) gets the dark backdrop, and any
                // other gets cream, so the symbol stays visible against it.
                boolean dark = SkinState.luminance(layer.index) > 0.55f;
                UiPainter.fillRect(
                        batch,
                        itemArea.x + inset,
                        itemArea.y + inset,
                        itemArea.width - inset * 2,
                        itemArea.height - inset * 2,
                        dark ? UiPainter.dark : UiPainter.cream
                );
                int symbolSize = Math.min(itemArea.width, itemArea.height) - inset * 2 - UiDraw.dp(4);
                layerColor.set(layer.index);
                // Alpha is forced to 1 after copying the layer colour, so the symbol is always
                // drawn opaque whatever alpha layer.index carries.
                layerColor.a = 1f;
                int type = layer.type;
                int size = layer.size;
                IconAtlas.ensureLoaded();
                // pick the icon of the same symbol type whose size is closest
                int bestDistance = Integer.MAX_VALUE;
                int bestIndex = 0;
                // The strict less-than keeps the first of equally close sizes. With sizes 8 and 12
                // and a layer size of 10, both are 2 away and the earlier definition wins. If no
                // definition has the layer's type, index 0 is used.
                for (int s = 0; s < 23; s++) {
                    int[] definition = FlagSymbols.definitions[s];
                    if (definition[0] == type) {
                        int distance = Math.abs(definition[1] - size);
                        if (distance < bestDistance) {
                            bestIndex = s;
                            bestDistance = distance;
                        }
                    }
                }
                A_2 icon = IconAtlas.symbolIcons[bestIndex];
                UiPainter.drawRegionTexture(
                        batch,
                        icon,
                        itemArea.x + itemArea.width / 2 - symbolSize / 2,
                        itemArea.y + itemArea.height / 2 - symbolSize / 2,
                        symbolSize,
                        symbolSize,
                        layerColor
                );
                this.setTooltip(cellId, LanguageManager.translate(FlagSymbols.symbolResourceName(layer.type, layer.size)));
            }
        }

        if (columnCount > 0 && layerCount2 > 0 && UiDraw.font != null) {
            // The count label goes after the last cell, stepping back one cell when that last cell
            // is the paint cell (kind 255) and another cell exists.
            UiPainter.Rect lastReable = this.layerCells[layerCount2 - 1 - (this.layerKinds[layerCount2 - 1] == 255 && layerCount2 > 1 ? 1 : 0)];
            // pendingTitle is rebuilt only when columnCount changes, so the same string is reused
            // frame after frame with no new concatenation.
            if (columnCount != lastScore) {
                lastScore = columnCount;
                pendingTitle = "+" + columnCount;
            }

            UiDraw.drawText(lastReable.maxX() + UiDraw.dp(10), UiDraw.baselineY(UiDraw.font, this.closeButton.y, this.closeButton.height), UiDraw.accentTextColor, batch, pendingTitle);
        }

        if (UiDraw.font != null) {
            String inGameText = LanguageManager.translate("flag_editor_in_game");
            int textWidth = UiPainter.measureText(UiDraw.font, inGameText);
            int textX = MathUtil.clampedIndex(12, this.bottomBox.x, textWidth);
            UiDraw.drawText(textX, UiDraw.baselineY(UiDraw.font, this.closeButton.y, this.closeButton.height), UiDraw.accentTextColor, batch, inGameText);
        }

        // The in-game panel and the custom icon previews are drawn after the cells and labels,
        // into bottomBox and edgeSlot.
        this.drawTexturePreview(batch, this.inGamePanel, this.bottomBox);
        this.drawTexturePreview(batch, this.customIcon, this.edgeSlot);
    }

    /**
     * Greedy word wrap into emptyMessages, at most three rows. The row count is left in
     * listRowCount, and the result is cached on the text and width together.
     */
    public final void wrapText(int width, String value) {
        // Null is treated as an empty string, so the cache compare and split below never see null.
        value = value == null ? "" : value;
        if (value.equals(this.lastWrapText) && width == this.lastWrapWidth) {
            return;
        }
        this.lastWrapText = value;
        this.lastWrapWidth = width;
        // The row count is reset before the font check, so with no font the caller draws zero
        // rows, and the same text and width still hit the cache next time.
        this.listRowCount = 0;
        if (UiDraw.font == null) {
            return;
        }
        String[] words = value.split(" ");
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < words.length && this.listRowCount < this.emptyMessages.length; i++) {
            String candidate = line.length() == 0 ? words[i] : line + " " + words[i];
            // A word starts a new row only if adding it overflows and the current row is not
            // empty. A single word wider than width stays on a row by itself here.
            if (UiPainter.measureText(UiDraw.font, candidate) > width && line.length() != 0) {
                this.emptyMessages[this.listRowCount++] = line.toString();
                line.setLength(0);
                line.append(words[i]);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        // Leftover text becomes a new row, cut to width, when a row is still free. If all rows are
        // used it is joined onto the last row and cut. With two words per row, "a b c d e f g h"
        // gives rows "a b", "c d", "e f"; the loop stops holding "g", so the last row becomes "e f
        // g" cut to width, and "h" is never read.
        if (line.length() > 0 && this.listRowCount < this.emptyMessages.length) {
            this.emptyMessages[this.listRowCount++] = UiDraw.fitText(UiDraw.font, line.toString(), width);
        } else if (line.length() > 0 && this.listRowCount == this.emptyMessages.length) {
            this.emptyMessages[this.listRowCount - 1] = UiDraw.fitText(UiDraw.font, this.emptyMessages[this.listRowCount - 1] + " " + line, width);
        }
    }
}
