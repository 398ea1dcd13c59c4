/*
 * Settings screen: a SettingsPanel frame with tabs and back, apply and reset buttons around a
 * SettingsPage whose row widgets are built per tab and clipped into a scrollable content area.
 * relayout rebuilds the current tab's rows, fits them to the window, recomputes maxScroll and
 * wraps the rows in a fresh Panel, which scrollBy then shifts by whole pixels. render advances
 * animations and fling momentum, then draws the background, clipped rows, scroll decorations,
 * overlays and tooltip. A GameSettings snapshot taken in show lets back revert edits, while apply
 * saves and reloads language-dependent state.
 */
package app.editor;

import app.core.AppSupport;
import com.badlogic.gdx.ScreenAdapter;
import app.core.Align;
import app.core.Budget;
import app.core.GlState;
import app.draw.BackgroundManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor2.ColorPicker;
import app.game.AudioManager;
import app.util.MathUtil;
import app.render2.TileShadowDrawer;
import app.ui.Panel;
import app.ui.Tooltip;
import app.util.ParcelZipUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import java.util.ArrayList;
import ru.nortarex.david.cgs.AndroidLauncher.OrientationController;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;
import ui.cell.BaseActor;
import ui.cell.TextButton;
import ui.settings.SettingsPage;
import ui.settings.SettingsPanel;
import ui.settings.SliderWidget;
import ui.settings.WidgetUtils;

/**
 * Settings screen with tabs and a scrollable settings page.
 */
public final class GameScreen extends ScreenAdapter {

    public static final Color BACKGROUND = new Color(0.04f, 0.04f, 0.10f, 1f);
    public static final Color TEXT_COLOR = UiDraw.textColor;

    public final GameContext game;
    public final SpriteBatch batch;
    public final GameSettings state;
    /**
     * Colour picker overlay handed to the page through getRenderer and drawn last in render, in
     * its own batch pass, while visible.
     */
    public final ColorPicker overlay;
    /**
     * Replaced with a new Panel on every relayout and holds the rows of the latest build.
     */
    public Panel pageLayout;
    /**
     * leftPanel is a slider pressed but not yet dragged; a non-null activeSlider (being dragged)
     * suspends fling scrolling in render.
     */
    public SliderWidget leftPanel, activeSlider;

    public final SettingsPage scroller;
    public final SettingsPanel layout;

    public int viewportWidth, viewportHeight;
    /**
     * Rebuilt by updateProjection at construction and on resize as a y-down mapping of the window.
     */
    public Matrix4 projection;
    public final Color tint = new Color();

    // Fade-in timer and parallax camera
    public float velocityX = 0;
    /**
     * Eased each frame toward targetX/targetY, which render derives from inputHandler.touchState.
     */
    public float cameraX = 0, cameraY = 0;
    public float targetX = 0, targetY = 0;


    // Touch tracking (ScreenInputAdapter): the press point, the last drag point (-1 when none) and
    // the page rows under the name it reads.
    public int touchStartX, touchStartY;
    public int lastDragX = -1, lastDragY = -1;
    public Panel menu;

    // Touch tracking
    public int touchedIndex = -1;

    // Navigation / selection
    public int selectedIndex = -1;

    // Scroll state
    public float scrollOffset = 0;
    /**
     * Whole-pixel part of scrollOffset that the rows have actually been moved by; scrollBy shifts
     * them only by the change in this value.
     */
    public int scrollOffsetInt = 0;
    /**
     * Page height minus the visible content height, never negative; relayout keeps scrollOffset
     * within 0 to maxScroll.
     */
    public float maxScroll = 0;
    /**
     * Pixels per second applied by render while not dragging; it decays by 0.92 per frame and
     * stops once it is 0.5 or less.
     */
    public float flingVelocity = 0;
    public boolean dragging = false;
    public int pressedIndex = -1;

    // Tab state
    public int tabIndex = 0;

    /**
     * Wires the panel and page callbacks first, because relayout, called at the end, uses both
     * scroller and layout.
     */
    public GameScreen(GameContext game) {
        this.game = game;
        this.batch = game.batch;
        this.state = GameSettings.getInstance();
        this.overlay = new ColorPicker();
        this.layout = new SettingsPanel(new SettingsPanel.SettingsPanelListener() {
            // Drops focus, restores the snapshot taken in show or by the last apply, stops all
            // audio and returns to the main menu, discarding unapplied edits.
            @Override public void onBack() {
                GameScreen gs = GameScreen.this;
                gs.scroller.releaseFocus();
                gs.state.restoreSnapshot();
                AudioManager.getInstance().stopAll();
                gs.game.showMainMenu();
            }
            @Override public void onApply() {
                GameScreen.reloadLanguage(GameScreen.this);
            }
            // Restores defaults without saving; a later apply keeps them and back reverts them to
            // the snapshot.
            @Override public void reset() {
                GameScreen gs = GameScreen.this;
                gs.state.resetToDefaults();
                AudioManager.getInstance().stopAll();
                gs.relayout();
            }
            @Override public void onTabSelected(int tab) {
                GameScreen.setTab(GameScreen.this, tab);
            }
        });

        this.scroller = new SettingsPage(new SettingsPage.SettingsHost() {

            @Override public GameContext getConsent() { return game; }

            // Reports the panel frame into the caller's four-element array as x, y, width and
            // height.
            @Override public void onSettingsChanged(int[] outContentRect) {
                SettingsPanel g = layout;
                outContentRect[0] = g.panelX;
                outContentRect[1] = g.panelY;
                outContentRect[2] = g.panelWidth;
                outContentRect[3] = g.panelHeight;
            }


            @Override public ColorPicker getRenderer() { return overlay; }

        });
        relayout();
        updateProjection();
    }

    /**
     * Apply handler, doing nothing unless hasChanges is true. It saves, pushes orientation, frame
     * rate and display settings to the platform, reloads the language bundle, fonts and metrics,
     * and refreshes the cached screen size. It then takes a new snapshot, so back keeps the
     * applied values, and reloads assets and map labels.
     */
    public static void reloadLanguage(GameScreen gs) {
        GameSettings setting = gs.state;
        if (setting.hasChanges()) {
            gs.scroller.releaseFocus();
            setting.save();
            OrientationController orientation = gs.game.orientationController;
            if (orientation != null) orientation.setOrientation(setting.orientationMode);
            AppSupport.graphics.setForegroundFPS(setting.targetFps);
            gs.game.applyDisplay();
            LanguageManager.getInstance().loadBundle();
            UiDraw.reloadFonts();
            UiDraw.refreshMetrics();
            UiDraw.screenWidth = AppSupport.graphics.getWidth();
            UiDraw.screenHeight = AppSupport.graphics.getHeight();
            setting.takeSnapshot();
            gs.game.reloadAssets();
            gs.relayout();
            // A failure while refreshing map labels is logged rather than thrown, so the apply
            // that has already happened stands.
            try {
                MapScreen mapScreen = MapScreen.instance;
                if (mapScreen != null) mapScreen.refreshLabels();
            } catch (Exception e) {
                Budget.platformConfig.error("SettingsScreen", "Failed to refresh map country names after language change", e);
            }
        }
    }

    /**
     * Picking a different tab drops focus and zeroes scroll and fling before rebuilding, so the
     * new page opens at its top; picking the current tab does nothing.
     */
    public static void setTab(GameScreen nav, int tab) {
        if (nav.tabIndex != tab) {
            nav.scroller.releaseFocus();
            nav.tabIndex = tab;
            nav.scrollOffset = 0;
            nav.flingVelocity = 0;
            nav.relayout();
        }
    }

    /**
     * Updates scrollOffset through LayoutMath.clampFloatSum with bounds maxScroll and 0, then
     * moves the rows by the change in its integer part only. For example, going from 10.7 to 11.2
     * moves the rows up by 1 pixel, while going from 10.2 to 10.9 moves nothing.
     */
    public void scrollBy(float amount) {
        scrollOffset = LayoutMath.clampFloatSum(scrollOffset, amount, maxScroll, 0);
        int newOffset = (int) scrollOffset;
        int delta = newOffset - scrollOffsetInt;
        if (delta != 0) {
            Panel page = pageLayout;
            // Without a panel, scrollOffsetInt is left as it was, so it keeps matching where the
            // rows actually are.
            if (page == null) return;
            scrollOffsetInt = newOffset;
            page.moveChildren(0, -delta);
            SettingsPanel g = layout;
            // Recomputes which rows fall inside the visible content band after the shift.
            scroller.updateItemVisibility(g.getContentTop(), g.getContentTop() + g.contentHeight);
        }
    }

    /**
     * Builds the current tab's page at the normal row width and checks whether the title, tabs,
     * buttons and page fit the window, rebuilding at the alternate width if they do not. It then
     * sizes the panel, clamps the scroll, moves the freshly built rows into the content area and
     * wraps them in a new Panel. Must run after any change to the tab, the screen size or the
     * settings values.
     */
    public void relayout() {
        int w = UiDraw.screenWidth;
        int h = UiDraw.screenHeight;

        int panelWidth = MathUtil.clampSize(16, w, UiDraw.scale(560));
        int gap = UiDraw.scale(14);
        int width = SettingsPanel.measureRowWidth(panelWidth, false);
        int pageHeight = scroller.buildPage(tabIndex, gap, width);

        // Windows shorter than scale(640) use the compact layout, with tighter margins and a
        // window height of the full height minus scale(16).
        boolean compact = h < UiDraw.scale(640);
        int neededHeight = SettingsPanel.measureHeight(compact) + pageHeight;
        int buttonHeight = SettingsPanel.measureButtonHeight();
        int tabsHeight = Math.max(UiDraw.scale(38), UiDraw.scale(18) + WidgetUtils.getLineHeight());
        int margin = tabsHeight + buttonHeight + UiDraw.scale(compact ? 10 : 14);
        int windowHeight = compact ? h - UiDraw.scale(16)
                : MathUtil.clampAlt(60, h, UiDraw.scale(300));
        // Rebuild the page with the alternate row width when it doesn't fit.
        boolean overflow = margin + neededHeight > windowHeight;
        if (overflow) pageHeight = scroller.buildPage(tabIndex, gap, SettingsPanel.measureRowWidth(panelWidth, true));
        SettingsPanel layout = this.layout;
        layout.layout(w, h, tabIndex, pageHeight);

        // For example, a 900-pixel page in a 600-pixel content area gives maxScroll 300, and any
        // page that fits gives 0 and cannot scroll.
        maxScroll = Math.max(0, pageHeight - layout.contentHeight);
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        if (scrollOffset < 0) scrollOffset = 0;
        // Rows are placed with the truncated offset, keeping them consistent with the whole-pixel
        // deltas that scrollBy applies later.
        scrollOffsetInt = (int) scrollOffset;

        int dx = layout.panelX;
        int dy = layout.getContentTop() - scrollOffsetInt;
        ArrayList<BaseActor> items = scroller.items;
        // Adds the panel x and the content top minus the scroll to each row; a row at y 50 with
        // content top 120 and scroll 30 ends at y 140.
        for (BaseActor item : items) {
            item.x += dx;
            item.y += dy;
        }

        scroller.updateItemVisibility(layout.getContentTop(), layout.getContentTop() + layout.contentHeight);

        pageLayout = new Panel();
        pageLayout.open(layout.panelX, layout.panelY, layout.panelWidth, layout.panelHeight, items);
        pageLayout.setVisible(true);
        menu = pageLayout;

        scroller.runDeferred();
    }

    /**
     * Starts from projection.g(width, height), then overwrites the y scale and translation so that
     * clip y = 1 - 2y/height. Window y 0 maps to the top edge (+1) and y height to the bottom edge
     * (-1).
     */
    public void updateProjection() {
        int width = AppSupport.graphics.getWidth();
        int height = AppSupport.graphics.getHeight();
        projection = new Matrix4();
        projection.setToOrtho2D(0, 0, width, (float) height);
        float[] values = projection.val;
        values[Matrix4.M11] = -2.0f / height;
        values[Matrix4.M13] = 1.0f;
    }

    /**
     * Snapshots the settings so back can revert them, refreshes the monitor and resolution lists,
     * restarts the fade-in timer, relays out and installs a ScreenInputAdapter.
     */
    @Override
    public void show() {
        GameSettings s = this.state;
        s.takeSnapshot();
        s.refreshMonitors();
        s.refreshResolutions();
        velocityX = 0;
        relayout();
        AppSupport.inputHandler.setInputProcessor(new ScreenInputAdapter(this, 4));
    }

    @Override
    public void hide() {
        scroller.releaseFocus();
    }

    /**
     * Runs once per frame. It advances timers, animations and fling, and enables apply only while
     * there are changes. It then draws everything in one batch pass, with the colour picker in a
     * second pass.
     */
    @Override
    public void render(float delta) {
        // velocityX counts seconds since show, and alpha ramps linearly to 1 over 0.5 s; for
        // example, 0.25 s gives 0.5.
        float alpha = Math.min(1f, (velocityX += delta) / 0.5f);
        BackgroundManager.getInstance().update(delta);

        // Parallax
        float tx = targetX = -Budget.inputHandler.getAccelerometerX() * 8f;
        float ty = targetY = (Budget.inputHandler.getAccelerometerY() - 5f) * 4f;
        cameraX += (tx - cameraX) * 2.5f * delta;
        cameraY += (ty - cameraY) * 2.5f * delta;


        float back = delta;
        Panel pl = pageLayout;
        if (pl != null) pl.updateAnimation(back);

        SettingsPanel layout = this.layout;
        for (TextButton btn : layout.allButtons) if (btn != null) btn.animate(back);

        boolean changed = state.hasChanges();
        BaseActor ab = layout.applyButton;
        // Apply is clickable only while unapplied changes exist.
        if (ab != null) ab.interactive = changed;

        GlState.clearColor(BACKGROUND);
        Matrix4 projection = this.projection;
        SpriteBatch batch = this.batch;
        batch.setProjectionMatrix(projection);
        batch.begin();
        int width = UiDraw.screenWidth;
        int height = UiDraw.screenHeight;

        // Background layers
        float menuAlpha = alpha;
        float menuCamX = cameraX;
        float menuCamY = cameraY;
        BackgroundManager bgm = BackgroundManager.getInstance();

        bgm.renderWithOverlay(batch, menuAlpha, menuCamX, menuCamY, 45f, 25f);
        // The tint alpha is 0.55 times the fade, or 0.088 times it when isDefaultOnly is true.
        batch.setColor(0, 0, 0.02f, (bgm.isDefaultOnly() ? 0.16f : 1f) * 0.55f * menuAlpha);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, 0, 0, width, height);
        TileShadowDrawer.drawShadowTiles(batch, UiDraw.screenWidth, UiDraw.screenHeight, menuCamX, menuCamY, menuAlpha);
        batch.setColor(0, 0, 0.03f, menuAlpha * 0.3f);
        ImageManager.getImage(ImageAssets.gradientVerticalFull).drawAtSize(batch, 0, height / 3, width, height * 2 / 3);
        batch.setColor(0, 0, 0.03f, menuAlpha * 0.2f);
        ImageManager.getImage(ImageAssets.gradientVerticalImage).drawAtSize(batch, 0, 0, width, height / 3);

        // Decay is per frame, so a fling's reach depends on the frame rate.
        if (!dragging && activeSlider == null && Math.abs(flingVelocity) > 0.5f) {
            scrollBy(flingVelocity * delta);
            flingVelocity *= 0.92f;
        }

        // Settings frame and tabs
        UiDraw.drawFrame(batch, layout.panelX, layout.panelY, layout.panelWidth, layout.panelHeight);
        layout.drawTitleAndTabs(batch, alpha);

        // Scrollable row widgets clipped to content area
        batch.flush();
        // The flush just above sends earlier drawing before the scissor is enabled, so only the
        // rows are clipped; with zero content height the rows are skipped entirely.
        if (layout.contentHeight > 0) {
            // 3089 is GL_SCISSOR_TEST
            AppSupport.primaryStore.glEnable(3089);
            // Scissor y counts up from the window bottom, so the band's lower edge in y-down
            // terms, content top plus height, is subtracted from height.
            ParcelZipUtil.setScissor(layout.panelX, height - (layout.getContentTop() + layout.contentHeight), layout.panelWidth, layout.contentHeight);
            pl = pageLayout;
            if (pl != null && pl.visible) {
                ArrayList<BaseActor> children = pl.children;
                for (BaseActor child : children) {
                    if (child != null && child.visible) {
                        child.draw(batch, 0, 0);
                    }
                }
            }
            // Flushes while the scissor is still on, so the queued rows are drawn clipped.
            batch.flush();
            AppSupport.primaryStore.glDisable(3089);
        }

        // Scroll arrows, bottom panel, scrollbar
        layout.drawScrollArrows(batch, scrollOffset, maxScroll, alpha);
        layout.drawPanel(batch, changed, menuAlpha);
        layout.drawScrollbar(batch, scrollOffset, maxScroll);

        // FPS & version overlay
        batch.setColor(1f, 1f, 1f, menuAlpha);
        if (state.showFps && UiDraw.overlayFont != null) {
            int fps = AppSupport.graphics.getFramesPerSecond();
            Color fpsColor = tint;
            // Green at 55 fps or more, yellow from 30 to 54, red below 30.
            if (fps >= 55) fpsColor.set(0.3f, 1f, 0.5f, menuAlpha);
            else if (fps >= 30) fpsColor.set(1f, 0.85f, 0.2f, menuAlpha);
            else fpsColor.set(1f, 0.3f, 0.3f, menuAlpha);
            UiDraw.drawOverlayText(width - 70, 14, fpsColor, batch, Align.prefixedInt(fps, "FPS: "));
        }
        if (UiDraw.overlayFont != null) {
            UiDraw.drawOverlayText(8, height - 16, TEXT_COLOR, batch,
                    LanguageManager.format("app_version", "0.70"));
        }

        // Row tooltip
        pl = pageLayout;
        // The first visible, active row with text supplies the tooltip; otherwise the reset
        // button's text is used if that button is active.
        if (pl != null && pl.children != null) {
            String text = null;
            Object owner = null;

            ArrayList<BaseActor> children = pl.children;
            for (BaseActor actor : children) {
                if (actor != null && actor.visible && actor.active && actor.getText() != null) {
                    owner = actor;
                    text = actor.getText();
                    break;
                }
            }

            // Fall back to the reset button's hint.
            if (text == null) {
                BaseActor resetButton2 = layout.resetButton;
                if (resetButton2 != null && resetButton2.active) {
                    text = resetButton2.text;
                    owner = layout;
                }
            }

            if (text != null) {
                SettingsPanel layout2 = layout;
                int sideX = layout2.panelX;
                int minBoundX = layout2.panelY;
                int sideWidth = layout2.panelWidth;
                int boundsWidth = layout2.panelHeight;
                // The tooltip's static fields receive the panel's x, y, width and height, in that
                // order, before showWithOwner.
                Tooltip.sideAnchored = true;
                Tooltip.sideX = sideX;
                Tooltip.minBoundX = minBoundX;
                Tooltip.sideWidth = sideWidth;
                Tooltip.boundsWidth = boundsWidth;
                Tooltip.showWithOwner(batch, text, owner);
            }
        }
        Tooltip.draw(batch);

        batch.setColor(Color.WHITE);
        batch.end();

        ColorPicker picker = this.overlay;
        // The picker updates only while visible and draws after the main pass ends, so it sits on
        // top of everything.
        if (picker.visible) {
            picker.update(delta);
            batch.begin();
            picker.draw(batch);
            batch.end();
        }
    }

    @Override
    public void resize(int width, int height) {
        UiDraw.screenWidth = width;
        UiDraw.screenHeight = height;
        updateProjection();
        relayout();
    }

    @Override
    public void dispose() {
    }

    /** The back action a settings scroll panel runs when it is closed. */
    public interface CloseAction extends Runnable {
    }

    /** Run by a settings scroll panel after its changes are applied. */
    public interface PanelListener extends Runnable {
    }

    /** Run when a panel opened from the settings closes. */
    public interface Callback extends Runnable {
    }
}
