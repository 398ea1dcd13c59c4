/*
 * Shows a modal settings popup: a SettingsPage builds the scrollable items, a SettingsPanel lays
 * out the frame, header and tabs, and this class scrolls the items inside a scissor-clipped area.
 * Opening takes a settings snapshot; the blocking close path restores it, saves and runs the close
 * action. Touch handling is a small state machine: a press on a slider stays pending until the
 * finger moves past a threshold, then either captures the slider horizontally or turns into
 * vertical scrolling, and a release without movement sets the slider at the touch point. scrollPos
 * holds the exact offset while scrollPixels holds the whole-pixel shift already applied to the
 * children.
 */
package app.ui;

import app.core.Budget;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.GameContext;
import app.editor.GameScreen.CloseAction;
import app.editor.GameScreen.PanelListener;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.editor2.ColorPicker;
import app.effects.Transition;
import app.util.MathUtil;
import app.util.ParcelZipUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import java.util.ArrayList;
import ru.nortarex.david.cgs.game.GameSettings;
import ui.cell.BaseActor;
import ui.settings.SettingsPage;
import ui.settings.SettingsPanel;
import ui.settings.SettingsText;
import ui.settings.SliderWidget;

public final class ScrollPanel extends Panel {
    /**
     * Dims the whole screen behind the popup; drawBackdrop scales its alpha by the transition
     * alpha.
     */
    public static final Color overlayColor = new Color(0, 0, 0, 0.45f);

    public final GameContext host;
    public final CloseAction closeAction;
    public final PanelListener listener;
    public final GameSettings player;

    public final ColorPicker tooltip;
    public final SettingsPanel contentLayout;
    public final SettingsPage itemGroup;
    public int selectedIndex = 0;
    public boolean laidOut = false;

    /**
     * Exact scroll offset from 0 to maxScroll; fractional drag and wheel amounts build up here.
     */
    public float scrollPos = 0;
    /**
     * Whole-pixel offset already subtracted from every child's y; scrollBy moves children only by
     * changes to it.
     */
    public int scrollPixels = 0;
    public float maxScroll = 0;
    /**
     * Distance from the panel top to the start of the clipped content area, taken from the panel
     * header height.
     */
    public int contentOffset;
    public int clipHeight;

    public float dragDelta = 0;
    public boolean dragging = false;
    /**
     * -1 means no vertical drag anchor; drags are ignored for scrolling until a press sets it.
     */
    public int dragLastY = -1;
    public int touchStartX, touchStartY;
    /**
     * Slider under the current press while the gesture is still undecided between slider drag,
     * scroll and tap.
     */
    public SliderWidget pressedItem;
    /**
     * Slider captured by a horizontal drag; it receives every further drag x until release.
     */
    public SliderWidget draggingItem;

    public ScrollPanel(GameContext host, CloseAction closeAction, PanelListener listener) {
        this.host = host;
        this.closeAction = closeAction;
        this.listener = listener;
        this.player = GameSettings.getInstance();
        this.tooltip = new ColorPicker();
        this.contentLayout = new SettingsPanel(new LifecycleListenerImpl(this));
        this.itemGroup = new SettingsPage(new ProvinceAdapter(this));

        // relayout runs last because it needs the page, layout and transition set; its first run
        // leaves the panel hidden.
        transition.type = Transition.TransitionType.RISE;
        relayout();
    }

    @Override
    public final void setVisible(boolean visible) {
        SettingsPage group = this.itemGroup;
        // The snapshot is taken only on a hidden-to-visible change, so repeated setVisible(true)
        // calls keep the original values to restore.
        if (visible && !this.visible) {
            this.player.takeSnapshot();
            group.runDeferred();
        }

        // Focus is released on every hide request, even if the panel was already hidden.
        if (!visible) group.releaseFocus();

        super.setVisible(visible);
    }

    public final void scrollBy(float delta) {
        // The new offset is clamped into the scroll range and only its integer part moves
        // children, so tiny wheel or drag steps add up across calls.
        float temp = LayoutMath.clampFloatSum(scrollPos, delta, maxScroll, 0);
        scrollPos = temp;
        int newPixels = (int) temp;

        int diff = newPixels - scrollPixels;
        if (diff != 0) {
            scrollPixels = newPixels;

            // Children move by the change in whole pixels, opposite to the scroll direction:
            // scrolling down by 3 px shifts every child up by 3.
            moveChildren(0, -diff);
            int contentTop = y + contentOffset;
            int contentBottom = contentTop + clipHeight;
            // Visibility is refreshed for the new positions against the clipped content band only.
            itemGroup.updateItemVisibility(contentTop, contentBottom);
        }
    }

    public final void relayout() {
        int w = UiDraw.screenWidth, h = UiDraw.screenHeight;
        int panelW = MathUtil.clampSize(16, w, UiDraw.scale(560));
        int gap = UiDraw.scale(14);
        int order = SettingsPanel.measureRowWidth(panelW, false);

        // Builds the items for the selected tab and returns their total height, which is the
        // scrollable content height.
        int sliderH = itemGroup.buildPage(selectedIndex, gap, order);
        int sliderW = SettingsPanel.measureHeight(h < UiDraw.scale(640)) + sliderH;

        int toggleH = SettingsPanel.measureButtonHeight();
        int labelH = SettingsText.lineHeight();
        int headerH = Math.max(UiDraw.scale(38), UiDraw.scale(18) + labelH);
        // Heights of header, tab buttons, spacing and items, with tighter spacing on screens lower
        // than scale(640).
        int neededH = headerH + toggleH + UiDraw.scale(h < UiDraw.scale(640) ? 10 : 14) + sliderW;
        int maxPanelH = h < UiDraw.scale(640) ? h - UiDraw.scale(16) : MathUtil.clampAlt(60, h, UiDraw.scale(300));
        // When the content cannot fit, the page is rebuilt with measureRowWidth's alternate flag
        // and its height is used instead.
        if (neededH > maxPanelH) {
            sliderH = itemGroup.buildPage(selectedIndex, gap, SettingsPanel.measureRowWidth(panelW, true));
        }

        SettingsPanel panel = contentLayout;
        int idx = selectedIndex;
        panel.layout(w, h, idx, sliderH);
        contentOffset = panel.headerHeight;
        clipHeight = panel.contentHeight;
        // maxScroll is how far the content exceeds the clip, or 0 when it fits, which disables
        // drag scrolling and the wheel.
        float maxY = Math.max(0, sliderH - clipHeight);
        maxScroll = maxY;

        // Keeps the old scroll offset across relayouts but clamps it into the new range.
        if (scrollPos > maxScroll) scrollPos = maxScroll;
        if (scrollPos < 0) scrollPos = 0;
        scrollPixels = (int) scrollPos;

        ArrayList<BaseActor> items = itemGroup.items;
        for (BaseActor item : items) {
            // Items are shifted into the content area and by the current scroll.
            item.y = item.y + contentOffset - scrollPixels;
        }

        boolean active;
        // Active only on a relayout of an already laid-out and visible panel; the first call from
        // the constructor stays hidden.
        if (laidOut && visible) active = true;
        else active = false;
        laidOut = true;

        openPanel(panel.panelX, panel.panelY, panel.panelWidth, panel.panelHeight, items, active, true);
        itemGroup.runDeferred();

        int contentStart = y + contentOffset;
        int contentEnd = contentStart + clipHeight;
        itemGroup.updateItemVisibility(contentStart, contentEnd);
        setVisible(active);
    }

    @Override
    public final boolean onDragged(int screenX, int screenY) {
        if (!visible) return false;
        SliderWidget capturedButton = this.pressedItem;
        if (capturedButton != null) {
            int dx = screenX - touchStartX;
            int dy = screenY - touchStartY;
            int dragThreshold = UiDraw.scale(12);
            // Horizontal movement past scale(12) that is at least as large as the vertical one
            // hands the press to the slider: at scale 1, dx 20 and dy 5 capture the slider.
            if (Math.abs(dx) > dragThreshold && Math.abs(dx) >= Math.abs(dy)) {
                SliderWidget slider = draggingItem = capturedButton;
                pressedItem = null;
                slider.setValueAtX(screenX);
                return true;
            }
            // Vertical movement past the threshold turns the press into scrolling anchored at the
            // current y.
            if (Math.abs(dy) > dragThreshold) {
                pressedItem = null;
                dragging = true;
                dragLastY = screenY;
                dragDelta = 0f;
            }
            // A pending press consumes drags even below the threshold, so small jitter neither
            // scrolls nor moves the slider.
            return true;
        }

        SliderWidget draggedSlider = draggingItem;
        if (draggedSlider != null) {
            draggedSlider.setValueAtX(screenX);
            return true;
        }
        if (dragging && dragLastY != -1) {
            // Moving the finger up gives a positive delta and scrolls the content down; clearPress
            // runs once the move exceeds 2 px.
            float delta = dragLastY - screenY;
            if (Math.abs(delta) > 2) clearPress();
            scrollBy(delta);
            dragDelta = delta;
            dragLastY = screenY;
            return true;
        }
        return false;
    }

    @Override
    public final boolean pressAt(int screenX, int screenY) {
        if (!visible) return false;
        // Each press starts a new gesture, so leftover slider capture or drag state from an
        // earlier touch is cleared.
        touchStartX = screenX;
        touchStartY = screenY;
        pressedItem = null;
        draggingItem = null;
        dragging = false;

        SettingsPanel panel = contentLayout;
        // Header controls of the layout get the first chance at the press.
        if (panel.onTouchDown(screenX, screenY)) return true;

        int panelLeft = x;
        int panelRight = panelLeft + width;
        if (screenX >= panelLeft && screenX <= panelRight) {
            int contentTop = y + contentOffset;
            int contentBottom = contentTop + clipHeight;
            // Only presses inside the clipped content band can hit items, which keeps scrolled-out
            // items from being pressed.
            if (screenY >= contentTop && screenY <= contentBottom) {
                SliderWidget hit = itemGroup.findSliderAt(screenX, screenY);
                if (hit != null) {
                    pressedItem = hit;
                    return true;
                } else {
                    super.pressAt(screenX, screenY);
                    boolean b = maxScroll > 0f;
                    // Drag scrolling is armed only when the content is taller than the clip.
                    dragging = b;
                    dragLastY = screenY;
                    dragDelta = 0f;
                }
            }
        }
        // Presses anywhere while visible are consumed, including those outside the panel, so
        // nothing behind the popup reacts.
        return true;
    }

    @Override
    public final boolean onTouchUp(int screenX, int screenY) {
        if (!visible) return false;
        SliderWidget capturedSlider = this.pressedItem;
        // A release while the press is still pending is a tap: the slider jumps to the touch x.
        if (capturedSlider != null) {
            capturedSlider.setValueAtX(screenX);
            pressedItem = null;
            draggingItem = null;
            dragging = false;
            dragLastY = -1;
            return true;
        }
        if (draggingItem != null) {
            draggingItem = null;
            dragging = false;
            dragLastY = -1;
            return true;
        }
        SettingsPanel panel = contentLayout;
        if (panel.onTouchUp(screenX, screenY)) return true;

        // Drag state is cleared after the base handler runs, whatever it returns.
        boolean result = super.onTouchUp(screenX, screenY);
        dragging = false;
        dragLastY = -1;
        return result;
    }

    @Override
    public final void drawContent(SpriteBatch batch) {
        if (!isActive()) return;

        int panelX = this.x;
        int panelY = this.y;
        int panelW = this.width;
        int panelH = this.height;

        UiDraw.drawFrame(batch, panelX, panelY, panelW, panelH);
        int padding = UiDraw.scale(8);
        int gridLeft = panelX + padding;
        int gridTop = panelY + padding;
        // Despite their names these are the inner width and height, used as loop limits for
        // offsets from gridLeft and gridTop.
        int gridRight = panelW - padding * 2;
        int gridBottom = panelH - padding * 2;

        batch.setColor(UiDraw.gridColor);

        // Dot grid behind the content, aligned to the screen.
        int cellSize = UiDraw.scale(16);
        int stroke = UiDraw.scale(2);
        // A start offset greater than 0 is moved below zero, and negative offsets are skipped
        // below: with gridLeft 20 and cellSize 16 the start is -4, so the first dot is drawn at
        // offset 12, x 32.
        int startX = -(gridLeft % cellSize);
        if (startX > 0) startX -= cellSize;
        int start = -(gridTop % cellSize);
        if (start > 0) start -= cellSize;

        for (int gx = startX; gx < gridRight; gx += cellSize) {
            for (int gy = start; gy < gridBottom; gy += cellSize) {
                if (gx >= 0 && gy >= 0)
                    ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, gridLeft + gx, gridTop + gy, stroke, stroke);
            }
        }

        float contentAlpha = 1f;
        batch.setColor(Color.WHITE);

        SettingsPanel panel = contentLayout;
        panel.drawTitleAndTabs(batch, contentAlpha);
        // Flushes before scissoring so the frame, grid and header already batched are not clipped.
        batch.flush();

        int clipHeight = this.clipHeight;
        if (clipHeight > 0) {
            Budget.gl.glEnable(GL20.GL_SCISSOR_TEST);
            int screenHeight = UiDraw.screenHeight;
            int contentOffset = this.contentOffset;

            // GL scissor y counts from the screen bottom: with screen height 720, panel top 100,
            // offset 40 and clip 400 the box starts at 180.
            int top = screenHeight - (panelY + contentOffset + clipHeight);
            ParcelZipUtil.setScissor(panelX, top, panelW, clipHeight);

            for (BaseActor child : this.children) {
                if (child != null && child.visible) {
                    // Children are drawn with zero offsets because their positions already include
                    // the scroll shift.
                    child.draw(batch, 0, 0);
                }
            }

            // Batched child draws must be flushed while the scissor is still on, or they would
            // render unclipped.
            batch.flush();
            Budget.gl.glDisable(GL20.GL_SCISSOR_TEST);
        }

        float innerAlpha = contentAlpha;
        // The change state from settings decides how drawPanel renders its buttons.
        boolean buttonState = player.hasChanges();

        panel.drawScrollArrows(batch, scrollPos, maxScroll, innerAlpha);
        panel.drawPanel(batch, buttonState, innerAlpha);
        panel.drawScrollbar(batch, scrollPos, maxScroll);

        BaseActor resetButton = panel.resetButton;
        String tooltipText = null;
        boolean active = resetButton != null && resetButton.active;

        if (active) {
            tooltipText = resetButton.text;
        }

        // Publishes the popup bounds to TooltipHelpers on every frame, as the shared overlay area
        // used when drawing tooltips.
        TooltipHelpers.overlayActive = true;
        TooltipHelpers.overlayLeft = panelX;
        TooltipHelpers.overlayTop = panelY;
        TooltipHelpers.overlayWidth = panelW;
        TooltipHelpers.overlayHeight = panelH;
        if (tooltipText != null) {
            TooltipHelpers.drawTooltip(batch, tooltipText, panel);
        }

        ColorPicker drawnTooltip = tooltip;
        if (drawnTooltip != null && drawnTooltip.visible) {
            drawnTooltip.draw(batch);
        }
    }

    @Override
    public final void drawBackdrop(SpriteBatch batch, float alpha) {
        // Near-zero alpha skips the full-screen fill; white is restored after the tinted draw.
        if (alpha > 0.01f) {
            batch.setColor(overlayColor.r, overlayColor.g, overlayColor.b, overlayColor.a * alpha);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, 0, 0, UiDraw.screenWidth, UiDraw.screenHeight);
            batch.setColor(Color.WHITE);
        }
    }

    @Override
    public final boolean containsPoint(int screenX, int screenY) {
        // Claims every point, so the popup captures all input while shown.
        return true;
    }

    @Override
    public final boolean isPopup() {
        return true;
    }

    @Override
    public final boolean isBlocking() {
        // Closing restores the snapshot taken on opening, saves, then runs the close action; it
        // always reports true.
        itemGroup.releaseFocus();
        player.restoreSnapshot();
        GameSettings.getInstance().save();

        Runnable action = this.closeAction;
        if (action != null) {
            action.run();
        }

        return true;
    }

    @Override
    public final boolean onScroll(float amountY) {
        if (!visible || maxScroll <= 0) return false;
        // Each wheel unit scrolls scale(50) pixels; input is ignored when the content fits.
        scrollBy(amountY * UiDraw.scale(50));
        return true;
    }
}
