/*
 * Keeps a list of reference images that the scenario editor overlays on its map. Each image has
 * its own position, scale, opacity, visibility, lock and over/under-map placement, and the list is
 * saved as JSON beside the project. The host passes viewport geometry through setViewport, then
 * each frame calls drawBelowLayers, drawSelection and drawPanel, and forwards presses to touchDown
 * and releases to touchUp. touchDown and drawPanel both call layout first, so hit-testing uses the
 * same rectangles that are drawn. Edits set dirty, and save writes only when dirty, either at once
 * through commitChange or when a press ends in touchUp.
 */
package app.cyrito;

import app.core.AppSupport;
import app.core.Budget;
import app.core.Align;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import app.editor.GameContext;
import app.editor.LayoutMath;
import app.editor.ScenarioData;
import app.editor.ScenarioFileResolver;
import app.editor.UiDraw;
import app.editor2.IconFont;
import com.badlogic.gdx.files.FileHandle;
import app.game.SoundManager;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import app.layout.LayoutOps;
import app.util.MathUtil;
import app.render2.TextureLoader;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.actions.ActionUtil;

import com.esotericsoftware.kryonet.PathUtil;

import java.util.ArrayList;
import java.util.Locale;

import ru.nortarex.david.cgs.game.LanguageManager;

/** Free-transform reference-map workspace for the scenario editor. */
public final class RefLayerWorkspace {
    public static final Color BAR_COLOR = UiDraw.themed("c3b490ff", "636368ff");
    /**
     * Outline and corner-handle colour for the selected, unlocked layer, and the fill of the
     * checked backdrop box.
     */
    public static final Color SELECTED_COLOR = Color.valueOf("ffd24aff");
    public static final Color FRAME_COLOR = UiDraw.themed("4f4a3fff", "626267ff");
    public static final Color PANEL_COLOR = UiDraw.themed("1e1b14da", "0b0b10ea");

    /**
     * Supplies the file chooser used by the add button; touchDown skips the chooser when host or
     * its fileChooser is null.
     */
    public final GameContext host;
    /**
     * Its directory and folderName decide where the image folder and the metadata file live.
     */
    public final ScenarioData project;

    /**
     * Order matters: index 0 is the top row of the list and is drawn last, so it appears in front
     * of later layers on the same side of the map.
     */
    public final ArrayList<RefLayer> layers = new ArrayList<>();
    /**
     * Either null or an element of layers. It drives the detail controls, the panel height in
     * layout and the on-map transform.
     */
    public RefLayer selectedLayer = null;
    /**
     * Edited from the panel but not written by save, so it starts from its defaults in each new
     * workspace.
     */
    public boolean backdropVisible = true;
    public float backdropOpacity = 0.15f;
    /**
     * False shows only the toolbar button; true shows the full panel.
     */
    public boolean expanded = false;

    /**
     * Position and size are in the image units the viewport uses; the on-screen size is
     * getScaledWidth or getScaledHeight times zoom.
     */
    public static final class RefLayer {
        public Texture texture;
        public String name = "Reference";
        public String fileName = "";
        /**
         * Pixel size of the source file, kept even when the texture was downscaled. The default of
         * 1 keeps the divisions in fitLayer and the thumbnail finite before an image loads.
         */
        public int imageWidth = 1;
        public int imageHeight = 1;
        /**
         * Top-left corner of the layer in image coordinates.
         */
        public float layerX = 0f;
        public float layerY = 0f;
        /**
         * Kept within 0.02 to 8 by load, fitLayer and setScaleKeepCenter.
         */
        public float scale = 1f;
        public float opacity = 0.6f;
        public boolean visible = true;
        public boolean locked = false;
        /**
         * True draws the layer through drawSelection, false through drawBelowLayers.
         */
        public boolean above = true;

        public float getScaledWidth() {
            return imageWidth * scale;
        }

        public float getScaledHeight() {
            return imageHeight * scale;
        }
    }
    /**
     * Viewport geometry copied in by setViewport, plus the list row height set by layout.
     */
    public int viewX, viewWidth, viewHeight, rowHeight;
    public float viewportWidth = 1f, viewportHeight = 1f, offsetX, offsetY, zoom = 1f;
    /**
     * These control rectangles are recomputed by layout in screen pixels, with y growing downward.
     */
    public int panelX, panelY, panelWidth, panelHeight;
    public int toolbarX, toolbarY, toolbarSize;
    public int closeButtonX, closeButtonY, closeButtonSize;
    public int backdropZoneHeight;
    public int backdropLabelY;
    public int backdropCheckX, backdropCheckY, backdropCheckSize;
    public int backdropSliderX, backdropSliderY, backdropSliderWidth, backdropSliderHeight;
    public int addButtonX, addButtonY, addButtonWidth, addButtonHeight;
    public int listLeft, listTop, listWidth, listHeight;
    /**
     * layout keeps scrollOffset within 0..maxScroll.
     */
    public float scrollOffset = 0f, maxScroll = 0f;
    /**
     * Pointer y and scroll offset at the moment a list press began.
     */
    public float pressY, pressScroll;
    /**
     * Row under a list press, or -1; touchUp turns it into a selection.
     */
    public int pressedRow = -1;
    public int opacitySliderX, opacitySliderY, opacitySliderWidth, opacitySliderHeight;
    public int scaleSliderX, scaleSliderY, scaleSliderWidth, scaleSliderHeight;
    public int buttonRowY, buttonWidth, buttonHeight, fitButtonX, oneToOneButtonX, centerButtonX;
    public int actionRowY, actionButtonHeight, stackToggleX, moveUpButtonX, moveDownButtonX,
            deleteButtonX, stackToggleWidth, moveButtonWidth, deleteButtonWidth;
    /**
     * drawPanel reads hoveredButton as 1 toolbar, 2 close, 3 add, 4 fit, 5 1:1, 6 center, 7 stack
     * toggle, 8 up, 9 down and 10 delete.
     */
    public int hoveredRow = -1, hoveredButton = -1;

    // 0 idle, 1 moving the layer, 2 corner resize, 3 opacity slider, 4 scale slider, 5 list press, 6 backdrop slider
    public int interactionMode = 0;
    /**
     * Pointer and layer position, both in image units, captured when a move starts.
     */
    public float dragOriginX, dragOriginY, dragStartLayerX, dragStartLayerY;
    /**
     * Corner index for mode 2: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left, matching
     * the handle loops in touchDown and drawSelection.
     */
    public int resizeHandle = -1;
    /**
     * Image-space position of the corner opposite resizeHandle, taken when the resize began.
     */
    public float resizeAnchorX, resizeAnchorY;
    /**
     * Set by every edit and cleared at the start of save, so repeated saves without changes do
     * nothing.
     */
    public boolean dirty = false;

    public RefLayerWorkspace(GameContext host, ScenarioData project) {
        this.host = host;
        this.project = project;
    }

    /**
     * Replaces the current layers with those listed in the metadata file; a missing file leaves
     * the workspace empty.
     */
    public void load() {
        // Disposes the existing textures first, so reloading does not leak them.
        clearLayers();
        FileHandle metadata = ScenarioFileResolver.resolveFile(getMetadataPath());
        if (!metadata.exists()) return;
        try {
            JsonValue root = new JsonReader().parse(metadata);
            if (root == null || !root.isArray()) return;
            // Each child describes one layer. Entries with no file name, or whose image is gone,
            // are skipped so the rest still load.
            for (JsonValue item = root.child; item != null; item = item.next) {
                String fileName = item.getString("file", "");
                if (fileName.isEmpty()) continue;
                FileHandle image = ScenarioFileResolver.resolveFile(getImageFolder() + fileName);
                if (!image.exists()) {
                    Budget.logger.log("RefLayerWorkspace", "Missing reference image: " + fileName);
                    continue;
                }
                RefLayer layer = new RefLayer();
                layer.fileName = fileName;
                layer.name = item.getString("name", fileName);
                layer.layerX = item.getFloat("x", 0f);
                layer.layerY = item.getFloat("y", 0f);
                // Stored values outside the range are clamped rather than rejected; for example, a
                // scale of 20 becomes 8.
                layer.scale = MathUtil.clamp(item.getFloat("scale", 1f), 0.02f, 8f);
                layer.opacity = MathUtil.clamp(item.getFloat("opacity", 0.6f), 0f, 1f);
                layer.visible = item.getBoolean("visible", true);
                layer.locked = item.getBoolean("locked", false);
                layer.above = item.getBoolean("above", true);
                // Added only if the texture was created, so load never adds an entry whose image
                // failed.
                if (loadReferenceImage(layer, image)) layers.add(layer);
            }
        } catch (Exception error) {
            AppSupport.logger.error("RefLayerWorkspace", "Failed to read " + getMetadataPath(), error);
        }
    }

    /**
     * Writes every layer as a JSON array in list order, so the stacking order survives a reload.
     */
    public void save() {
        // Because dirty is cleared before writing, a failed write is logged but not retried until
        // another edit.
        if (!dirty) return;
        dirty = false;
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("[\n");
            for (int i = 0; i < layers.size(); i++) {
                RefLayer layer = layers.get(i);
                // Backslashes are escaped before quotes; the other order would double the
                // backslash added for each quote. For example, a"b becomes a\"b.
                builder.append("  { \"name\": \"").append(layer.name == null ? "" : layer.name.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"");
                builder.append(", \"file\": \"").append(layer.fileName == null ? "" : layer.fileName.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"");
                // Locale.US forces a dot as the decimal separator, keeping the numbers valid JSON
                // under comma locales. Scale keeps five decimals so values near the 0.02 minimum
                // survive the round trip.
                builder.append(String.format(Locale.US, ", \"x\": %.2f, \"y\": %.2f", layer.layerX, layer.layerY));
                builder.append(String.format(Locale.US, ", \"scale\": %.5f", layer.scale));
                builder.append(String.format(Locale.US, ", \"opacity\": %.3f", layer.opacity));
                builder.append(", \"visible\": ").append(layer.visible);
                builder.append(", \"locked\": ").append(layer.locked);
                builder.append(", \"above\": ").append(layer.above);
                builder.append(" }");
                if (i < layers.size() - 1) builder.append(",");
                builder.append("\n");
            }
            builder.append("]\n");
            FileHandle metadata = ScenarioFileResolver.getFileHandle(getMetadataPath());
            // An empty list never creates a new file but does overwrite an existing one, so
            // deleting the last layer empties it on disk.
            if (!layers.isEmpty() || metadata.exists()) metadata.writeString(builder.toString(), false, "UTF-8");
        } catch (Exception error) {
            AppSupport.logger.error("RefLayerWorkspace", "Failed to write " + getMetadataPath(), error);
        }
    }

    /**
     * Must be called before drawing or hit-testing, because every coordinate conversion reads
     * these values.
     */
    public void setViewport(int viewX, int viewWidth, int viewHeight, float viewportWidth, float viewportHeight, float offsetX, float offsetY, float zoom) {
        this.viewX = viewX;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.zoom = zoom;
    }

    /**
     * Inverse of imageToScreenX. With viewX 100, viewWidth 800, offsetX 0, zoom 2 and
     * viewportWidth 400, screen x 600 gives (600 - 500) / 2 + 200 = 250.
     */
    public float screenToImageX(float screenX) {
        return ((screenX - (viewX + viewWidth / 2f + offsetX)) / zoom) + viewportWidth / 2f;
    }

    /**
     * Unlike the x conversion there is no view origin term: the view's top is screen y 0, matching
     * the 0..viewHeight check in touchDown.
     */
    public float screenToImageY(float screenY) {
        return ((screenY - (viewHeight / 2f + offsetY)) / zoom) + viewportHeight / 2f;
    }

    /**
     * The viewport centre maps to the view centre shifted by the pan offset. With the numbers
     * above, image x 250 gives 500 + 50 * 2 = 600.
     */
    public float imageToScreenX(float imageX) {
        return viewX + viewWidth / 2f + offsetX + (imageX - viewportWidth / 2f) * zoom;
    }

    public float imageToScreenY(float imageY) {
        return viewHeight / 2f + offsetY + (imageY - viewportHeight / 2f) * zoom;
    }

    /**
     * Draws only layers whose above flag is false; the caller decides where in the frame this
     * happens relative to the map.
     */
    public void drawBelowLayers(SpriteBatch batch) {
        drawLayers(batch, false);
    }

    /**
     * Returns true when the press is consumed. When collapsed, only the toolbar button reacts.
     * When expanded, any press inside the panel is consumed even if it hits no control, and the
     * checks run in order with the first matching rectangle winning.
     */
    public boolean touchDown(int x, int y, int button) {
        layout();
        if (!expanded) {
            if (isInside(x, y, toolbarX, toolbarY, toolbarSize, toolbarSize)) {
                expanded = true;
                SoundManager.effects().play(SoundManager.SoundEffect.BUTTON_CLICK);
                return true;
            }
            return false;
        }
        if (isInside(x, y, panelX, panelY, panelWidth, panelHeight)) {
            if (isInside(x, y, closeButtonX, closeButtonY, closeButtonSize, closeButtonSize)) {
                expanded = false;
                SoundManager.effects().play(SoundManager.SoundEffect.BUTTON_CLICK);
            } else if (isInside(x, y, backdropCheckX, backdropCheckY, backdropCheckSize, backdropCheckSize)) {
                backdropVisible = !backdropVisible;
                SoundManager.effects().play(SoundManager.SoundEffect.BUTTON_CLICK);
            } else if (isInside(x, y, backdropSliderX - UiDraw.dp(6), backdropSliderY - UiDraw.dp(8), backdropSliderWidth + UiDraw.dp(12), backdropSliderHeight + UiDraw.dp(16))) {
                interactionMode = 6;
                backdropOpacity = MathUtil.clamp((float) (x - backdropSliderX) / backdropSliderWidth, 0f, 1f);
            } else if (isInside(x, y, addButtonX, addButtonY, addButtonWidth, addButtonHeight)) {
                SoundManager.effects().play(SoundManager.SoundEffect.BUTTON_CLICK);
                if (host != null && host.fileChooser != null) host.fileChooser.pickImage(new ImagePickCallback(this));
            } else if (isInside(x, y, listLeft, listTop, listWidth, listHeight)) {
                // The row comes from the scrolled offset: with rowHeight 44, scrollOffset 30 and y
                // 20 below listTop, (20 + 30) / 44 truncates to row 1.
                int row = (int) ((y - listTop + scrollOffset) / rowHeight);
                if (row >= 0 && row < layers.size()) {
                    RefLayer layer = layers.get(row);
                    // The leftmost 30dp toggles visibility and the rightmost 34dp toggles the
                    // lock, matching the icons drawn in drawPanel; both return before a list press
                    // starts. They set dirty so the next save includes the change.
                    if (x <= listLeft + UiDraw.dp(30)) {
                        layer.visible = !layer.visible;
                        dirty = true;
                        SoundManager.effects().play(SoundManager.SoundEffect.BUTTON_CLICK);
                        return true;
                    }
                    if (x >= listLeft + listWidth - UiDraw.dp(34)) {
                        layer.locked = !layer.locked;
                        dirty = true;
                        SoundManager.effects().play(SoundManager.SoundEffect.BUTTON_CLICK);
                        return true;
                    }
                    // Selection waits for touchUp. A press below the last row still starts mode 5,
                    // with no row recorded.
                    pressedRow = row;
                }
                interactionMode = 5;
                pressY = y;
                pressScroll = scrollOffset;
            } else if (selectedLayer != null && isInside(x, y, opacitySliderX - UiDraw.dp(6), opacitySliderY - UiDraw.dp(8), opacitySliderWidth + UiDraw.dp(12), opacitySliderHeight + UiDraw.dp(16))) {
                interactionMode = 3;
                if (selectedLayer != null) {
                    selectedLayer.opacity = MathUtil.clamp((float) (x - opacitySliderX) / opacitySliderWidth, 0f, 1f);
                    dirty = true;
                }
            } else if (selectedLayer != null && isInside(x, y, scaleSliderX - UiDraw.dp(6), scaleSliderY - UiDraw.dp(8), scaleSliderWidth + UiDraw.dp(12), scaleSliderHeight + UiDraw.dp(16))) {
                interactionMode = 4;
                applyScaleSlider(x);
            } else if (selectedLayer != null && isInside(x, y, fitButtonX, buttonRowY, buttonWidth, buttonHeight)) {
                fitLayer(selectedLayer);
                commitChange();
            } else if (selectedLayer != null && isInside(x, y, oneToOneButtonX, buttonRowY, buttonWidth, buttonHeight)) {
                setScaleKeepCenter(selectedLayer, 1f);
                commitChange();
            } else if (selectedLayer != null && isInside(x, y, centerButtonX, buttonRowY, buttonWidth, buttonHeight)) {
                // Centres the layer in the viewport at its current scale.
                selectedLayer.layerX = (viewportWidth - selectedLayer.getScaledWidth()) / 2f;
                selectedLayer.layerY = (viewportHeight - selectedLayer.getScaledHeight()) / 2f;
                commitChange();
            } else if (selectedLayer != null && isInside(x, y, stackToggleX, actionRowY, stackToggleWidth, actionButtonHeight)) {
                selectedLayer.above = !selectedLayer.above;
                commitChange();
            } else if (selectedLayer != null && isInside(x, y, moveUpButtonX, actionRowY, moveButtonWidth, actionButtonHeight)) {
                moveLayer(selectedLayer, -1);
            } else if (selectedLayer != null && isInside(x, y, moveDownButtonX, actionRowY, moveButtonWidth, actionButtonHeight)) {
                moveLayer(selectedLayer, 1);
            } else if (selectedLayer != null && isInside(x, y, deleteButtonX, actionRowY, deleteButtonWidth, actionButtonHeight)) {
                // Removes the layer, frees its texture and deletes its image file. File errors are
                // ignored, so the layer still leaves the list and the change is saved.
                layers.remove(selectedLayer);
                if (selectedLayer.texture != null) {
                    selectedLayer.texture.dispose();
                    selectedLayer.texture = null;
                }
                try {
                    FileHandle imageFile = ScenarioFileResolver.getFileHandle(getImageFolder() + selectedLayer.fileName);
                    if (imageFile.exists()) imageFile.delete();
                } catch (Exception ignored) {}
                selectedLayer = null;
                commitChange();
            }
            return true;
        }
        // Outside the panel, only a left press inside the view on the selected, visible, unlocked
        // layer starts a transform.
        if (selectedLayer != null && !selectedLayer.locked && selectedLayer.visible && button == Input.Buttons.LEFT && x >= viewX && x <= viewX + viewWidth && y >= 0 && y <= viewHeight) {
            int drawX = Math.round(imageToScreenX(selectedLayer.layerX));
            int drawY = Math.round(imageToScreenY(selectedLayer.layerY));
            // Rectangle computed exactly as in drawSelection, so the handles the user sees are the
            // ones that respond.
            int drawWidth = LayoutOps.roundScaled(selectedLayer.getScaledWidth(), zoom, 2);
            int drawHeight = LayoutOps.roundScaled(selectedLayer.getScaledHeight(), zoom, 2);
            int handleSize = UiDraw.dp(14);
            // Each handle's hit box is padded 4dp on every side, so a 14dp handle accepts presses
            // over 22dp.
            int hitSize = handleSize + UiDraw.dp(4) * 2;
            // Corners are tested before the body, so a press on a handle resizes instead of
            // moving.
            for (int index = 0; index < 4; index++) {
                int cornerX = (index == 0 || index == 3) ? drawX : drawX + drawWidth - handleSize;
                int cornerY = index < 2 ? drawY : drawY + drawHeight - handleSize;
                if (isInside(x, y, cornerX - UiDraw.dp(4), cornerY - UiDraw.dp(4), hitSize, hitSize)) {
                    interactionMode = 2;
                    resizeHandle = index;
                    // The anchor is the opposite corner in image coordinates: handle 0 (top-left)
                    // anchors at layerX plus scaled width and layerY plus scaled height.
                    resizeAnchorX = index == 0 || index == 3 ? selectedLayer.layerX + selectedLayer.getScaledWidth() : selectedLayer.layerX;
                    resizeAnchorY = index < 2 ? selectedLayer.layerY + selectedLayer.getScaledHeight() : selectedLayer.layerY;
                    return true;
                }
            }
            if (isInside(x, y, drawX, drawY, drawWidth, drawHeight)) {
                interactionMode = 1;
                // Pointer and layer start are both kept in image units, so a later pointer delta
                // can be added to layerX and layerY without dividing by zoom.
                dragOriginX = screenToImageX(x);
                dragOriginY = screenToImageY(y);
                dragStartLayerX = selectedLayer.layerX;
                dragStartLayerY = selectedLayer.layerY;
                return true;
            }
        }
        return false;
    }

    /**
     * Ends whatever touchDown started. A list press completes here: tapping the selected row
     * deselects it, and tapping another row selects that one.
     */
    public boolean touchUp(int x, int y) {
        if (interactionMode == 5 && pressedRow >= 0 && pressedRow < layers.size()) {
            RefLayer tapped = layers.get(pressedRow);
            selectedLayer = selectedLayer == tapped ? null : tapped;
            SoundManager.effects().play(SoundManager.SoundEffect.BUTTON_CLICK);
        }
        // Any non-idle mode may have edited something, so save runs; save itself does nothing
        // unless dirty was set.
        boolean changed = interactionMode != 0;
        if (changed) save();
        interactionMode = 0;
        pressedRow = -1;
        // Also consumes the release when it lands on the visible panel or on the toolbar button.
        return changed || (expanded ? isInside(x, y, panelX, panelY, panelWidth, panelHeight) : isInside(x, y, toolbarX, toolbarY, toolbarSize, toolbarSize));
    }

    // The scale slider is logarithmic between 0.02 and 8.
    public void applyScaleSlider(int x) {
        RefLayer layer = selectedLayer;
        if (layer == null) return;
        // Ratio 0 gives 0.02, ratio 1 gives 8, and ratio 0.5 gives sqrt(0.02 * 8) = 0.4. The
        // result is clamped again to absorb float rounding at the ends, and the new scale keeps
        // the layer's centre fixed.
        float ratio = MathUtil.clamp((float) (x - scaleSliderX) / scaleSliderWidth, 0f, 1f);
        double minLog = Math.log(0.02f);
        setScaleKeepCenter(layer, MathUtil.clamp((float) Math.exp((Math.log(8.0) - Math.log(0.02f)) * ratio + minLog), 0.02f, 8f));
        dirty = true;
    }

    /**
     * Iterates from the last index down, so index 0 is drawn last and appears on top. Layers that
     * are hidden, have no texture, belong to the other side of the map, or are at most 1% opaque
     * are skipped.
     */
    public void drawLayers(SpriteBatch batch, boolean above) {
        for (int index = layers.size() - 1; index >= 0; index--) {
            RefLayer layer = layers.get(index);
            if (!layer.visible || layer.texture == null || layer.above != above || layer.opacity <= 0.01f) continue;
            float screenX = imageToScreenX(layer.layerX);
            float screenY = imageToScreenY(layer.layerY);
            float drawWidth = layer.getScaledWidth() * zoom;
            float drawHeight = layer.getScaledHeight() * zoom;
            batch.setColor(1f, 1f, 1f, layer.opacity);
            // The whole texture is stretched to the layer's size, so a downscaled texture still
            // covers the original image dimensions.
            batch.draw(layer.texture, screenX, screenY, drawWidth, drawHeight, 0, 0, layer.texture.getTextureData().getWidth(), layer.texture.getTextureData().getHeight(), false, true);
        }
        // Restores the batch tint so later drawing is not faded by the last layer's opacity.
        batch.setColor(Color.WHITE);
    }

    /**
     * Draws the over-map layers. Then, if the panel is open, it outlines the selected visible
     * layer and, when that layer is unlocked, adds the four resize handles that touchDown tests.
     */
    public void drawSelection(SpriteBatch batch) {
        drawLayers(batch, true);
        RefLayer layer = selectedLayer;
        if (layer == null || !expanded || !layer.visible) return;
        int drawX = Math.round(imageToScreenX(layer.layerX));
        int drawY = Math.round(imageToScreenY(layer.layerY));
        int drawWidth = LayoutOps.roundScaled(layer.getScaledWidth(), zoom, 2);
        int drawHeight = LayoutOps.roundScaled(layer.getScaledHeight(), zoom, 2);
        // Locked layers get the frame colour and no handles, matching touchDown, which ignores
        // locked layers.
        UiDraw.outline(drawX, drawY, drawWidth, drawHeight, UiDraw.dp(2), layer.locked ? FRAME_COLOR : SELECTED_COLOR, batch);
        if (!layer.locked) {
            int handleSize = UiDraw.dp(14);
            for (int index = 0; index < 4; index++) {
                int cornerX = (index == 0 || index == 3) ? drawX : drawX + drawWidth - handleSize;
                int cornerY = index < 2 ? drawY : drawY + drawHeight - handleSize;
                UiDraw.drawBox(batch, cornerX, cornerY, handleSize, handleSize, SELECTED_COLOR, UiDraw.borderColor, UiDraw.dp(2));
            }
        }
    }

    /**
     * Draws either the collapsed toolbar button, with a layer count and a hover label, or the full
     * panel. The full panel has a header, backdrop controls, add button, scrolling layer list, the
     * selected layer's controls and a hint line. The shared label font's scale is set for each
     * element and put back to 1 afterwards.
     */
    public void drawPanel(SpriteBatch batch, BitmapFont iconFont) {
        layout();
        if (!expanded) {
            // The toolbar button is dimmer when there are no layers.
            Color buttonColor = hoveredButton == 1 ? UiDraw.activeColor : (layers.isEmpty() ? UiDraw.inactiveColor : UiDraw.idleColor);
            UiDraw.drawBox(batch, toolbarX, toolbarY, toolbarSize, toolbarSize, buttonColor, UiDraw.borderColor, UiDraw.dp(4));
            if (iconFont != null) {
                iconFont.getData().setScale(1.05f, 1.05f);
                GlyphLayout metrics = UiDraw.scratchLayout;
                metrics.setText(iconFont, "\uE53B");
                iconFont.setColor(Color.WHITE);
                IconFont.drawCenteredHorizontally(batch, iconFont, "\uE53B", ActionUtil.centerX(toolbarSize, metrics.width, 2.0f, toolbarX), toolbarY + toolbarSize / 2f);
            }
            if (!layers.isEmpty()) {
                UiDraw.labelFont.getData().setScale(0.8f, 0.8f);
                String count = String.valueOf(layers.size());
                // Layer-count badge near the button's top-right corner.
                UiDraw.drawCenteredText(toolbarX + toolbarSize - UiDraw.dp(6), toolbarY + UiDraw.dp(6), Color.WHITE, batch, count);
                UiDraw.labelFont.getData().setScale(1f, 1f);
            }
            if (hoveredButton == 1) {
                UiDraw.labelFont.getData().setScale(0.9f, 0.9f);
                String label = localizedText("editor_ref_layers_title", "CARTOGRAPHER LAYERS");
                GlyphLayout metrics = UiDraw.scratchLayout;
                metrics.setText(UiDraw.labelFont, label);
                int labelWidth = (int) metrics.width + UiDraw.dp(16);
                int labelHeight = (int) metrics.height + UiDraw.dp(12);
                int labelX = toolbarX + toolbarSize + UiDraw.dp(8);
                int labelY = Align.center(toolbarSize, labelHeight, 2, toolbarY);
                UiDraw.drawBox(batch, labelX, labelY, labelWidth, labelHeight, PANEL_COLOR, FRAME_COLOR, UiDraw.dp(2));
                UiDraw.drawText(labelX + UiDraw.dp(8), labelY + UiDraw.dp(6), Color.WHITE, batch, label);
                UiDraw.labelFont.getData().setScale(1f, 1f);
            }
            return;
        }
        UiDraw.drawPanelBg(batch, panelX, panelY, panelWidth, panelHeight);
        int headerH = UiDraw.dp(34);
        UiDraw.labelFont.getData().setScale(1.05f, 1.05f);
        String title = localizedText("editor_ref_layers_title", "CARTOGRAPHER LAYERS");
        int textX = panelX + UiDraw.dp(12);
        if (iconFont != null) {
            iconFont.getData().setScale(0.72f, 0.72f);
            iconFont.setColor(UiDraw.textColor);
            IconFont.drawCenteredHorizontally(batch, iconFont, "\uE53B", panelX + UiDraw.dp(10), panelY + headerH / 2f);
            iconFont.setColor(Color.WHITE);
            textX += UiDraw.dp(24);
        }
        GlyphLayout metrics = UiDraw.scratchLayout;
        metrics.setText(UiDraw.labelFont, title);
        UiDraw.drawText(textX, Align.center(headerH, (int) metrics.height, 2, panelY), UiDraw.textColor, batch, title);
        drawIconButton(closeButtonX, closeButtonY, closeButtonSize, closeButtonSize, hoveredButton == 2 ? UiDraw.activeColor : UiDraw.inactiveColor, iconFont, batch, "\uE5CD");
        UiDraw.labelFont.getData().setScale(0.78f, 0.78f);
        StringBuilder backdropLabel = new StringBuilder();
        backdropLabel.append(localizedText("editor_map_backdrop_opacity", "BACKDROP OPACITY")).append(" (");
        String opacityText = LayoutMath.appendRoundedFloat(backdropOpacity, 100f, backdropLabel, "%)");
        UiDraw.drawText(backdropSliderX, backdropLabelY + UiDraw.dp(14), UiDraw.textColor, batch, opacityText);
        UiDraw.labelFont.getData().setScale(1f, 1f);
        UiDraw.drawBox(batch, backdropCheckX, backdropCheckY, backdropCheckSize, backdropCheckSize, Color.valueOf("2c2925ff"), Color.valueOf("8a8174ff"), UiDraw.dp(1));
        if (backdropVisible) UiDraw.fillBox(batch, backdropCheckX + UiDraw.dp(3), backdropCheckY + UiDraw.dp(3), backdropCheckSize - UiDraw.dp(6), backdropCheckSize - UiDraw.dp(6), SELECTED_COLOR);
        drawSlider(backdropOpacity, backdropSliderX, backdropSliderY, backdropSliderWidth, backdropSliderHeight, batch, interactionMode == 6);
        Color addColor = hoveredButton == 3 ? UiDraw.activeColor : UiDraw.idleColor;
        UiDraw.drawBox(batch, addButtonX, addButtonY, addButtonWidth, addButtonHeight, addColor, UiDraw.borderColor, UiDraw.dp(2));
        UiDraw.labelFont.getData().setScale(1f, 1f);
        String addText = localizedText("editor_ref_add_image", "ADD IMAGE");
        int addCenterX = addButtonX + addButtonWidth / 2;
        if (iconFont != null) {
            iconFont.getData().setScale(0.65f, 0.65f);
            metrics.setText(UiDraw.labelFont, addText);
            // Icon, a 22dp gap and the text are centred as one block: contentX starts half the
            // combined width left of the button centre.
            int contentX = addCenterX - (UiDraw.dp(22) + (int) metrics.width) / 2;
            iconFont.setColor(Color.WHITE);
            IconFont.drawCenteredHorizontally(batch, iconFont, "\uE43E", contentX, addButtonY + addButtonHeight / 2f);
            UiDraw.drawText(contentX + UiDraw.dp(22), Align.center(addButtonHeight, (int) metrics.height, 2, addButtonY), Color.WHITE, batch, addText);
        } else {
            UiDraw.drawCenteredText(addCenterX, addButtonY + addButtonHeight / 2, Color.WHITE, batch, addText);
        }
        UiDraw.drawBox(batch, listLeft, listTop, listWidth, listHeight, Color.valueOf("00000022"), FRAME_COLOR, UiDraw.dp(1));
        if (layers.isEmpty()) {
            UiDraw.labelFont.getData().setScale(0.85f, 0.85f);
            String emptyText = localizedText("editor_ref_empty", "No reference layers yet");
            UiDraw.drawCenteredText(listLeft + listWidth / 2, listTop + listHeight / 2, UiDraw.textColor, batch, emptyText);
            UiDraw.labelFont.getData().setScale(1f, 1f);
        } else {
            // The batch is flushed before the scissor is enabled, so earlier sprites are not
            // clipped, and again before it is disabled, so every row is.
            batch.flush();
            AppSupport.primaryStore.glEnable(GL20.GL_SCISSOR_TEST);
            // Scissor takes a bottom-up y, so the top-down list box is flipped: with screenHeight
            // 1080, listTop 300 and listHeight 200 the box starts at 580.
            HdpiUtils.glScissor(listLeft, UiDraw.screenHeight - listTop - listHeight, listWidth, listHeight);
            int firstY = listTop - (int) scrollOffset;
            for (int index = 0; index < layers.size(); index++) {
                RefLayer layer = layers.get(index);
                int rowY = firstY + index * rowHeight;
                // Rows wholly above or below the visible list are skipped; partly visible rows are
                // drawn and clipped.
                if (rowY + rowHeight < listTop || rowY > listTop + listHeight) continue;
                Color rowFill = layer == selectedLayer ? UiDraw.highlightColor : (hoveredRow == index ? UiDraw.trackColor : UiDraw.rowColor);
                UiDraw.fillRect(batch, listLeft + UiDraw.dp(2), rowY + UiDraw.dp(1), listWidth - UiDraw.dp(4), rowHeight - UiDraw.dp(3), rowFill);
                int iconColumnX = listLeft + UiDraw.dp(8);
                if (iconFont != null) {
                    iconFont.getData().setScale(0.62f, 0.62f);
                    iconFont.setColor(layer.visible ? UiDraw.textColor : UiDraw.iconColor);
                    IconFont.drawCenteredHorizontally(batch, iconFont, layer.visible ? "\uE8F4" : "\uE8F5", iconColumnX, rowY + UiDraw.dp(1) + (rowHeight - UiDraw.dp(3)) / 2f);
                    iconFont.setColor(Color.WHITE);
                }
                int thumbX = iconColumnX + UiDraw.dp(26);
                int thumbWidth = UiDraw.dp(38);
                int thumbHeight = UiDraw.dp(26);
                if (layer.texture != null) {
                    // The thumbnail keeps its aspect ratio inside a 38x26dp box: a 2000x1000 image
                    // uses min(0.019, 0.026) = 0.019, about 38x19.
                    float scale = Math.min((float) thumbWidth / layer.imageWidth, (float) thumbHeight / layer.imageHeight);
                    int drawWidth = LayoutOps.roundScaled(layer.imageWidth, scale, 2);
                    int drawHeight = LayoutOps.roundScaled(layer.imageHeight, scale, 2);
                    int drawX = Align.center(thumbWidth, drawWidth, 2, thumbX);
                    int drawY = Align.center(rowHeight, drawHeight, 2, rowY);
                    // Hidden layers show a faded thumbnail.
                    batch.setColor(1f, 1f, 1f, layer.visible ? 1f : 0.35f);
                    batch.draw(layer.texture, drawX, drawY, drawWidth, drawHeight, 0, 0, layer.texture.getTextureData().getWidth(), layer.texture.getTextureData().getHeight(), false, true);
                    batch.setColor(Color.WHITE);
                    UiDraw.outline(drawX, drawY, drawWidth, drawHeight, UiDraw.dp(1), UiDraw.borderColor, batch);
                }
                int textStartX = LayoutOps.spanEnd(8, thumbWidth, thumbX);
                UiDraw.labelFont.getData().setScale(0.75f, 0.75f);
                int firstLineY = Math.round(rowY + UiDraw.dp(1) + (rowHeight - UiDraw.dp(3)) / 2f - (UiDraw.labelFont.getCapHeight() + UiDraw.dp(18)) / 2f);
                UiDraw.labelFont.getData().setScale(0.92f, 0.92f);
                String layerName = layer.name != null ? layer.name : "";
                int maxNameWidth = UiDraw.dp(150);
                GlyphLayout nameMetrics = UiDraw.scratchLayout;
                nameMetrics.setText(UiDraw.labelFont, layerName);
                // Names wider than 150dp pass through PathUtil.cut one step at a time and are
                // measured again with an ellipsis until they fit. If they still do not fit at
                // three characters, the loop ends and the name is drawn without the ellipsis.
                if (nameMetrics.width > maxNameWidth) while (layerName.length() > 3) {
                    layerName = PathUtil.cut(1, 0, layerName);
                    nameMetrics.setText(UiDraw.labelFont, layerName + "\u2026");
                    if (nameMetrics.width <= maxNameWidth) {
                        layerName = PathUtil.appendSuffix(layerName, "\u2026");
                        break;
                    }
                }
                UiDraw.drawText(textStartX, firstLineY, UiDraw.textColor, batch, layerName);
                UiDraw.labelFont.getData().setScale(0.75f, 0.75f);
                StringBuilder details = new StringBuilder();
                details.append(layer.imageWidth).append("\u00d7").append(layer.imageHeight);
                details.append("  \u00b7  ").append(Math.round(layer.opacity * 100f)).append("%");
                details.append("  \u00b7  ");
                String detailsText = LayoutMath.appendRoundedFloat(layer.scale, 100f, details, "%");
                UiDraw.drawText(textStartX, firstLineY + UiDraw.dp(18), UiDraw.detailColor, batch, detailsText);
                if (iconFont != null) {
                    iconFont.getData().setScale(0.6f, 0.6f);
                    iconFont.setColor(layer.locked ? UiDraw.activeColor : UiDraw.iconColor);
                    IconFont.drawCenteredHorizontally(batch, iconFont, layer.locked ? "\uE897" : "\uE898", listLeft + listWidth - UiDraw.dp(28), rowY + UiDraw.dp(1) + (rowHeight - UiDraw.dp(3)) / 2f);
                    iconFont.setColor(Color.WHITE);
                }
            }
            batch.flush();
            AppSupport.primaryStore.glDisable(GL20.GL_SCISSOR_TEST);
            UiDraw.labelFont.getData().setScale(1f, 1f);
            if (maxScroll > 0f) {
                int barWidth = UiDraw.dp(4);
                int barX = listLeft + listWidth - barWidth - UiDraw.dp(2);
                // Thumb height is the visible fraction of the content: listHeight 200 and
                // maxScroll 200 give 0.5, a 100 pixel thumb, never under 20dp. Its offset is
                // scrollOffset / maxScroll of the remaining track.
                float thumbRatio = listHeight / (listHeight + maxScroll);
                int thumbHeight = Math.max(UiDraw.dp(20), (int) (listHeight * thumbRatio));
                int thumbY = listTop + (int) ((scrollOffset / maxScroll) * (listHeight - thumbHeight));
                UiDraw.fillBox(batch, barX, listTop, barWidth, listHeight, new Color(0f, 0f, 0f, 0.15f));
                UiDraw.fillBox(batch, barX, thumbY, barWidth, thumbHeight, UiDraw.inactiveColor);
            }
        }
        RefLayer layer = selectedLayer;
        if (layer != null) {
            UiDraw.labelFont.getData().setScale(0.82f, 0.82f);
            String opacityLabel = localizedText("editor_ref_opacity", "OPACITY");
            UiDraw.drawText(opacitySliderX, opacitySliderY - UiDraw.dp(8), UiDraw.textColor, batch, opacityLabel);
            StringBuilder opacityPercent = new StringBuilder();
            String opacityPercentText = LayoutMath.appendRoundedFloat(layer.opacity, 100f, opacityPercent, "%");
            UiDraw.drawText(opacitySliderX + opacitySliderWidth - UiDraw.dp(34), opacitySliderY - UiDraw.dp(8), UiDraw.textColor, batch, opacityPercentText);
            drawSlider(layer.opacity, opacitySliderX, opacitySliderY, opacitySliderWidth, opacitySliderHeight, batch, interactionMode == 3);
            String scaleLabel = localizedText("editor_ref_scale", "SCALE");
            UiDraw.drawText(scaleSliderX, scaleSliderY - UiDraw.dp(8), UiDraw.textColor, batch, scaleLabel);
            String scaleText = Math.round(layer.scale * 100f) + "%  (" + Math.round(layer.getScaledWidth()) + "\u00d7" + Math.round(layer.getScaledHeight()) + ")";
            GlyphLayout scaleMetrics = UiDraw.scratchLayout;
            scaleMetrics.setText(UiDraw.labelFont, scaleText);
            UiDraw.drawText(scaleSliderX + scaleSliderWidth - (int) scaleMetrics.width, scaleSliderY - UiDraw.dp(8), UiDraw.textColor, batch, scaleText);
            // Inverse of the mapping in applyScaleSlider, so a scale of 0.4 shows the knob at 0.5.
            float scaleProgress = MathUtil.clamp((float) ((Math.log(layer.scale) - Math.log(0.02f)) / (Math.log(8.0) - Math.log(0.02f))), 0f, 1f);
            drawSlider(scaleProgress, scaleSliderX, scaleSliderY, scaleSliderWidth, scaleSliderHeight, batch, interactionMode == 4);
            drawTextButton(batch, fitButtonX, buttonRowY, buttonWidth, buttonHeight, localizedText("editor_ref_fit", "FIT MAP"), hoveredButton == 4, false);
            drawTextButton(batch, oneToOneButtonX, buttonRowY, buttonWidth, buttonHeight, "1:1", hoveredButton == 5, false);
            drawTextButton(batch, centerButtonX, buttonRowY, buttonWidth, buttonHeight, localizedText("editor_ref_center", "CENTER"), hoveredButton == 6, false);
            String stackKey = layer.above ? "editor_ref_above" : "editor_ref_below";
            String stackFallback = layer.above ? "OVER MAP" : "UNDER MAP";
            // The stack toggle uses the active fill while the layer is over the map.
            drawTextButton(batch, stackToggleX, actionRowY, stackToggleWidth, actionButtonHeight, localizedText(stackKey, stackFallback), hoveredButton == 7, layer.above);
            drawIconButton(moveUpButtonX, actionRowY, moveButtonWidth, actionButtonHeight, hoveredButton == 8 ? UiDraw.activeColor : UiDraw.inactiveColor, iconFont, batch, "\uE5D8");
            drawIconButton(moveDownButtonX, actionRowY, moveButtonWidth, actionButtonHeight, hoveredButton == 9 ? UiDraw.activeColor : UiDraw.inactiveColor, iconFont, batch, "\uE5DB");
            drawIconButton(deleteButtonX, actionRowY, deleteButtonWidth, actionButtonHeight, hoveredButton == 10 ? UiDraw.activeColor : UiDraw.dimColor, iconFont, batch, "\uE872");
            UiDraw.labelFont.getData().setScale(1f, 1f);
        }
        UiDraw.labelFont.getData().setScale(0.82f, 0.82f);
        // The hint depends on whether a layer is selected.
        String hint = selectedLayer == null ? localizedText("editor_ref_hint_select", "Pick a layer to move and scale it on the map") : localizedText("editor_ref_hint_transform", "Drag the layer on the map, corners resize it");
        UiDraw.drawCenteredText(panelX + panelWidth / 2, panelY + panelHeight - UiDraw.dp(16), UiDraw.textColor, batch, hint);
        UiDraw.labelFont.getData().setScale(1f, 1f);
    }

    /**
     * Shared boxed-glyph button; without an icon font only the box is drawn.
     */
    public static void drawIconButton(int x, int y, int width, int height, Color color, BitmapFont iconFont, SpriteBatch batch, String glyph) {
        UiDraw.drawBox(batch, x, y, width, height, color, UiDraw.borderColor, UiDraw.dp(2));
        if (iconFont == null) return;
        iconFont.getData().setScale(0.6f, 0.6f);
        GlyphLayout metrics = UiDraw.scratchLayout;
        metrics.setText(iconFont, glyph);
        iconFont.setColor(Color.WHITE);
        IconFont.drawCenteredHorizontally(batch, iconFont, glyph, ActionUtil.centerX(width, metrics.width, 2.0f, x), y + height / 2f);
    }

    /**
     * Hover takes priority over active when picking the fill colour.
     */
    public static void drawTextButton(SpriteBatch batch, int x, int y, int width, int height, String text, boolean hovered, boolean active) {
        UiDraw.drawBox(batch, x, y, width, height, hovered ? UiDraw.activeColor : (active ? UiDraw.idleColor : UiDraw.inactiveColor), UiDraw.borderColor, UiDraw.dp(2));
        UiDraw.labelFont.getData().setScale(0.82f, 0.82f);
        UiDraw.drawCenteredText(x + width / 2, y + height / 2, Color.WHITE, batch, text);
    }

    /**
     * Draws a track, a fill inset 2dp on each side, and a knob, with value clamped to 0..1. The
     * knob travels the width minus its own width so it stays on the track: on a 200px track with a
     * 10px knob, value 0.5 puts it at x + 95.
     */
    public static void drawSlider(float value, int x, int y, int width, int height, SpriteBatch batch, boolean dragging) {
        UiDraw.drawBox(batch, x, y, width, height, UiDraw.trackColor, UiDraw.borderColor, UiDraw.dp(2));
        int fillWidth = Math.max(0, Math.round(MathUtil.clamp(value, 0f, 1f) * (width - UiDraw.dp(4))));
        if (fillWidth > 0) UiDraw.fillBox(batch, x + UiDraw.dp(2), y + UiDraw.dp(2), fillWidth, height - UiDraw.dp(4), BAR_COLOR);
        int knobWidth = UiDraw.dp(10);
        int knobX = x + Math.round(MathUtil.clamp(value, 0f, 1f) * (width - knobWidth));
        UiDraw.drawBox(batch, knobX, y - UiDraw.dp(3), knobWidth, height + UiDraw.dp(6), dragging ? UiDraw.activeColor : UiDraw.idleColor, UiDraw.borderColor, UiDraw.dp(2));
    }

    /**
     * Scales the layer to fit entirely inside the viewport and centres it. With a 1000x500
     * viewport and a 2000x2000 image the scale is min(0.5, 0.25) = 0.25, giving 500x500 at x 250,
     * y 0.
     */
    public void fitLayer(RefLayer layer) {
        layer.scale = MathUtil.clamp(Math.min(viewportWidth / layer.imageWidth, viewportHeight / layer.imageHeight), 0.02f, 8f);
        layer.layerX = (viewportWidth - layer.getScaledWidth()) / 2f;
        layer.layerY = (viewportHeight - layer.getScaledHeight()) / 2f;
    }

    /**
     * Changes the scale while holding the layer's centre fixed. A 100x100 image at 0,0 with scale
     * 1 has centre 50,50; at scale 2 it moves to -50,-50 and spans 200x200.
     */
    public static void setScaleKeepCenter(RefLayer layer, float scale) {
        float centerX = layer.layerX + layer.getScaledWidth() / 2f;
        float centerY = layer.layerY + layer.getScaledHeight() / 2f;
        layer.scale = MathUtil.clamp(scale, 0.02f, 8f);
        layer.layerX = centerX - layer.getScaledWidth() / 2f;
        layer.layerY = centerY - layer.getScaledHeight() / 2f;
    }

    /**
     * Moves the layer one step in list order; negative offsets go toward index 0, which is drawn
     * in front. At either end, or if the layer is not in the list, nothing changes and nothing is
     * saved.
     */
    public void moveLayer(RefLayer layer, int offset) {
        int index = layers.indexOf(layer);
        int target = index + offset;
        if (index >= 0 && target >= 0 && target < layers.size()) {
            layers.remove(index);
            layers.add(target, layer);
            commitChange();
        }
    }

    /**
     * Used by panel buttons that make a one-off edit, so the change reaches disk without waiting
     * for touchUp.
     */
    public void commitChange() {
        dirty = true;
        SoundManager.effects().play(SoundManager.SoundEffect.BUTTON_CLICK);
        save();
    }

    /**
     * Recomputes every control rectangle from viewX, the screen height, the layer count and the
     * selection. It must run before hit-testing or drawing, which is why touchDown and drawPanel
     * call it first.
     */
    public void layout() {
        toolbarSize = UiDraw.dp(46);
        toolbarX = viewX + UiDraw.dp(10);
        toolbarY = UiDraw.dp(78);
        rowHeight = UiDraw.dp(44);
        panelWidth = UiDraw.dp(340);
        panelX = viewX + UiDraw.dp(10);
        panelY = UiDraw.dp(78);
        int headerHeight = UiDraw.dp(34);
        backdropZoneHeight = UiDraw.dp(46);
        int footerHeight = UiDraw.dp(38);
        // 170dp is reserved for the opacity, scale, button and action rows only while a layer is
        // selected.
        int adjustHeight = selectedLayer != null ? UiDraw.dp(170) : 0;
        int hintHeight = UiDraw.dp(30);
        int chrome = headerHeight + backdropZoneHeight + footerHeight + adjustHeight + hintHeight + UiDraw.dp(16);
        int availableHeight = UiDraw.screenHeight - panelY - UiDraw.dp(90);
        // Panel height is the fixed chrome plus room for the layers: at least one row and at most
        // 300dp, limited by the screen but never below chrome plus one row. With dp returning its
        // argument, no selection and three layers: chrome 164, rows 132, panel 296; the list
        // starts 118 below the panel top and is 140 tall, so maxScroll is 0.
        int desiredHeight = Math.min(availableHeight, chrome + Math.min(Math.max(rowHeight, layers.size() * rowHeight), UiDraw.dp(300)));
        panelHeight = Math.max(desiredHeight, chrome + rowHeight);
        closeButtonSize = UiDraw.dp(24);
        closeButtonX = panelX + panelWidth - closeButtonSize - UiDraw.dp(8);
        closeButtonY = Align.center(headerHeight, closeButtonSize, 2, panelY);
        backdropLabelY = panelY + headerHeight;
        backdropCheckSize = UiDraw.dp(16);
        backdropCheckX = panelX + UiDraw.dp(8);
        backdropSliderX = backdropCheckX + backdropCheckSize + UiDraw.dp(10);
        backdropSliderWidth = panelWidth - UiDraw.dp(16) - backdropCheckSize - UiDraw.dp(10);
        backdropSliderHeight = UiDraw.dp(14);
        backdropSliderY = backdropLabelY + UiDraw.dp(24);
        backdropCheckY = Align.center(backdropSliderHeight, backdropCheckSize, 2, backdropSliderY);
        addButtonX = panelX + UiDraw.dp(8);
        addButtonY = panelY + headerHeight + backdropZoneHeight;
        addButtonWidth = panelWidth - UiDraw.dp(16);
        addButtonHeight = footerHeight - UiDraw.dp(6);
        listLeft = panelX + UiDraw.dp(8);
        listTop = addButtonY + footerHeight;
        listWidth = panelWidth - UiDraw.dp(16);
        listHeight = panelHeight - (listTop - panelY) - adjustHeight - hintHeight - UiDraw.dp(8);
        if (listHeight < rowHeight) listHeight = rowHeight;
        // Clamping scrollOffset here keeps the list valid after layers are removed or the panel
        // shrinks.
        maxScroll = Math.max(0f, layers.size() * rowHeight - listHeight);
        scrollOffset = MathUtil.clamp(scrollOffset, 0f, maxScroll);
        int detailY = listTop + listHeight + UiDraw.dp(6);
        opacitySliderX = panelX + UiDraw.dp(8);
        opacitySliderWidth = panelWidth - UiDraw.dp(16);
        opacitySliderHeight = UiDraw.dp(16);
        opacitySliderY = detailY + UiDraw.dp(24);
        scaleSliderX = opacitySliderX;
        scaleSliderWidth = opacitySliderWidth;
        scaleSliderHeight = UiDraw.dp(16);
        scaleSliderY = opacitySliderY + opacitySliderHeight + UiDraw.dp(24);
        buttonRowY = scaleSliderY + scaleSliderHeight + UiDraw.dp(10);
        buttonHeight = UiDraw.dp(30);
        // The 12 matches the two 6dp gaps between the three buttons placed next.
        buttonWidth = LayoutOps.columnWidth(12, opacitySliderWidth, 3);
        fitButtonX = opacitySliderX;
        oneToOneButtonX = fitButtonX + buttonWidth + UiDraw.dp(6);
        centerButtonX = oneToOneButtonX + buttonWidth + UiDraw.dp(6);
        actionRowY = buttonRowY + buttonHeight + UiDraw.dp(6);
        actionButtonHeight = UiDraw.dp(30);
        moveButtonWidth = UiDraw.dp(30);
        deleteButtonWidth = UiDraw.dp(64);
        // The stack toggle takes the width left after two move buttons, the delete button and
        // three 6dp gaps.
        stackToggleWidth = opacitySliderWidth - moveButtonWidth * 2 - deleteButtonWidth - UiDraw.dp(18);
        stackToggleX = opacitySliderX;
        moveUpButtonX = stackToggleX + stackToggleWidth + UiDraw.dp(6);
        moveDownButtonX = moveUpButtonX + moveButtonWidth + UiDraw.dp(6);
        deleteButtonX = moveDownButtonX + moveButtonWidth + UiDraw.dp(6);
    }

    /**
     * Decodes the image, records its original size on the layer and creates its texture. When
     * either side exceeds the device's maximum texture size, it downscales first. Any failure is
     * logged and returns false, leaving the layer without a texture.
     */
    public static boolean loadReferenceImage(RefLayer layer, FileHandle image) {
        Pixmap bitmap = null;
        try {
            Pixmap loaded = new Pixmap(image);
            Pixmap source = loaded;
            bitmap = loaded;
            layer.imageWidth = source.getWidth();
            layer.imageHeight = source.getHeight();
            int maxSize = TextureLoader.getMaxTextureSize();
            // Oversized images are downscaled to the largest texture size the device supports.
            if (source.getWidth() > maxSize || source.getHeight() > maxSize) {
                // A single factor keeps the aspect ratio: with a 4096 limit, an 8192x2048 image
                // uses 0.5 and becomes 4096x1024. Math.max keeps very thin images at least one
                // pixel wide.
                float factor = Math.min((float) maxSize / source.getWidth(), (float) maxSize / source.getHeight());
                int targetWidth = Math.max(1, (int) (source.getWidth() * factor));
                int targetHeight = Math.max(1, (int) (source.getHeight() * factor));
                Pixmap scaled = new Pixmap(targetWidth, targetHeight, Pixmap.Format.RGBA8888);
                scaled.setFilter(Pixmap.Filter.BiLinear);
                scaled.drawPixmap(source, 0, 0, source.getWidth(), source.getHeight(), 0, 0, targetWidth, targetHeight);
                // The full-size bitmap is freed here and bitmap switches to the scaled copy, so
                // the finally block frees only one bitmap.
                loaded.dispose();
                bitmap = scaled;
            }
            layer.texture = new Texture(bitmap);
            layer.texture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            return true;
        } catch (Exception error) {
            AppSupport.logger.error("RefLayerWorkspace", "Failed to load reference image " + image, error);
            return false;
        } finally {
            // Runs on success and failure alike, releasing whichever bitmap is current.
            if (bitmap != null) bitmap.dispose();
        }
    }

    /**
     * Frees every texture before emptying the list, and clears the selection, which would
     * otherwise point at a removed layer.
     */
    public void clearLayers() {
        for (RefLayer layer : layers) {
            if (layer.texture != null) {
                layer.texture.dispose();
                layer.texture = null;
            }
        }
        layers.clear();
        selectedLayer = null;
    }

    /**
     * Both paths are built from project.directory and project.folderName, so each project has its
     * own image folder and metadata file.
     */
    public String getImageFolder() {
        return Align.appendPath(project.folderName, "_ref_layers/", new StringBuilder().append(project.directory));
    }

    public String getMetadataPath() {
        return Align.appendPath(project.folderName, "_ref_layers.json", new StringBuilder().append(project.directory));
    }

    /**
     * Edges are inclusive, so a point on the right or bottom edge counts as inside.
     */
    public static boolean isInside(int pointX, int pointY, int x, int y, int width, int height) {
        return pointX >= x && pointX <= x + width && pointY >= y && pointY <= y + height;
    }

    /**
     * Returns the fallback when LanguageManager has no translation for the key.
     */
    public static String localizedText(String key, String fallback) {
        String value = LanguageManager.translate(key);
        return value != null ? value : fallback;
    }

    public static boolean contains(int x, int y, int left, int top, int width, int height) {
        return isInside(x, y, left, top, width, height);
    }
}
