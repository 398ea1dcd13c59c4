/*
 * The game object: the libGDX application listener that AndroidLauncher starts. It holds the shared
 * batch and the platform services the launcher hands in, switches screens (replace, navigate with a
 * back stack, go back, return to the title menu), runs posted screen switches on the next frame,
 * shows a crash screen when a frame throws, and draws a short message over any screen.
 * create() sets up the Gdx holders, settings, language, images, fonts, theme and the batch, then
 * shows the splash, which leads to the language choice and the age gate on a first run and to the
 * title menu otherwise.
 */
package app.editor;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;

import app.core.Budget;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.ui.ModsScreen;
import ru.nortarex.david.cgs.AndroidLauncher;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.multiplayer.MultiplayerManager;
import ru.nortarex.david.cgs.platform.AdService;
import ru.nortarex.david.cgs.platform.PlatformFileChooser;
import ru.nortarex.david.cgs.platform.PlatformFrameRateService;
import ru.nortarex.david.cgs.platform.PlatformTiltService;

public class GameContext extends Game {

    /** Builds a screen when a switch asked for through it actually happens. */
    public interface ScreenSupplier {
        Screen create();
    }

    /** Seconds a toast stays up; a message from showMessage stays longer. */
    public static final float TOAST_SECONDS = 2.5F;
    public static final float MESSAGE_SECONDS = 4.0F;

    // Services handed in by the launcher before initialize.
    public PlatformFileChooser fileChooser;
    public AdService adService;
    public AndroidLauncher.OrientationController orientationController;
    public AndroidLauncher.ConsentInformation consentInformation;
    public MultiplayerManager multiplayerManager;
    public PlatformFrameRateService frameRateService;
    public PlatformTiltService tiltService;
    /** What the tilt service was last told; only the title menu reads the accelerometer. */
    private boolean tiltWanted;

    /** The batch every screen draws with; made in create. */
    public SpriteBatch batch;
    /**
     * Result of the genuineness check. The check is not part of this build, so nothing sets it and
     * what it locks (load, new game, tutorial) stays locked.
     */
    public boolean genuine;

    /** The screen shown now (also returned by getScreen). */
    public Screen currentScreen;
    /** The title menu's settings screen and saved-games screen, made in create. */
    public Screen menuScreen;
    public Screen gameScreen;
    /** The cached mods screen; the code that opens it replaces and disposes the old one. */
    public ModsScreen modsScreen;
    public Screen mapScreen;
    /** The scenario carousel, cached between visits (ScreenFactory drops it while busy). */
    public ScenarioScreen scenarioScreen, menu;

    /** Set once scenario or mod data may have changed, so cached screens are rebuilt. */
    public boolean busy;
    public boolean modsChanged;
    public boolean openingEditor;
    /** Set by a caller just before it asks for a switch; cleared when the switch happens. */
    public boolean transitionPending;
    public boolean screenChangePending;
    public boolean switchingScreen;

    // Map state that the tutorial start resets when it tears down a running map.
    public boolean mapReady;
    public boolean mapPaused;
    public float transitionTime;

    /** Set while the crash screen is up; any other screen asked for then waits in pendingScreen. */
    public boolean crashActive;
    public Screen pendingScreen;
    /** Set while the application is paused or a crash has stopped the game. */
    public boolean paused;

    /**
     * The title menu's overlay state: while the menu is visible it draws the overlay itself (with
     * the tint below), so render does not draw it a second time; menuSpeed scales its fade.
     */
    public boolean menuVisible;
    public float menuSpeed = 1.0F;
    public boolean overlayTint;
    public float overlayR, overlayG, overlayB;

    private final ArrayList<Screen> backStack = new ArrayList<>();
    private MainMenuScreen titleMenu;
    private final Matrix4 overlayProjection = new Matrix4();
    private String overlayText;
    private float overlayTime;
    private float overlayLength;

    @Override
    public void create() {
        Budget.gl = Budget.primaryStore = Gdx.gl;
        Budget.secondaryStore = Gdx.gl20;
        UiDraw.screenWidth = UiDraw.width = UiDraw.designWidth = UiDraw.virtualWidth = Gdx.graphics.getWidth();
        UiDraw.screenHeight = UiDraw.height = UiDraw.designHeight = UiDraw.virtualHeight = UiDraw.viewportHeight = Gdx.graphics.getHeight();
        GameSettings settings = GameSettings.getInstance();
        ThreadDumper.startRenderWatchdog();
        ThreadDumper.startHeapWatch();
        // A failure on any other thread is written to a crash report file and shown on the next frame.
        CrashReport.contextSource = new ScreenFactory(this, 0);
        Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> reportCrash(thread, failure));
        // The screens handle BACK themselves: Android must not finish the activity on it.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        if (orientationController != null) orientationController.setOrientation(settings.orientationMode);
        applyFrameRate(settings.targetFps);
        LanguageManager.getInstance().loadBundle();
        ImageAssets.loadAssets();
        UiDraw.setTheme(settings.uiTheme);
        UiDraw.reloadFonts();
        batch = new SpriteBatch();
        menuScreen = new GameScreen(this);
        EditorScreen saves = new EditorScreen();
        saves.stage = this;
        saves.batch = batch;
        saves.projection = new Matrix4();
        gameScreen = saves;
        ScreenAdapter next;
        if (!settings.languageSet) {
            next = new LanguageSelectScreen(this);
        } else if (!settings.ageSet) {
            next = new AgeScreen(this);
        } else {
            next = titleMenu();
        }
        setScreen(new SplashScreen(this, next));
    }

    @Override
    public void render() {
        // Each frame tells the render watchdog the main loop is alive.
        ThreadDumper.lastActivityTime = System.currentTimeMillis();
        ThreadDumper.watchdogRunning = false;
        float delta = Gdx.graphics.getDeltaTime();
        if (overlayText != null && (overlayTime += delta * menuSpeed) >= overlayLength) {
            overlayText = null;
        }
        Screen shown = screen;
        if (shown == null) return;
        try {
            shown.render(delta);
        } catch (Throwable t) {
            showCrash(t);
            return;
        }
        if (!menuVisible) renderOverlay();
    }

    @Override
    public void resize(int width, int height) {
        UiDraw.virtualWidth = width;
        UiDraw.virtualHeight = UiDraw.viewportHeight = height;
        super.resize(width, height);
    }

    @Override
    public void pause() {
        paused = true;
        // No frames come while paused: the watchdog stands down until the next one.
        ThreadDumper.watchdogRunning = true;
        super.pause();
    }

    @Override
    public void resume() {
        paused = crashActive;
        super.resume();
    }

    /**
     * Replaces the shown screen (hide on the old one, show and resize on the new one). While the
     * crash screen is up the new screen waits in pendingScreen instead.
     */
    @Override
    public void setScreen(Screen next) {
        if (crashActive && !(next instanceof CrashScreen)) {
            pendingScreen = next;
            return;
        }
        super.setScreen(next);
        currentScreen = next;
        wantTilt(next instanceof MainMenuScreen);
        transitionPending = false;
        screenChangePending = false;
        switchingScreen = false;
    }

    public void setScreen(ScreenSupplier supplier) {
        setScreen(supplier.create());
    }

    public void changeScreen(Screen next) {
        setScreen(next);
    }

    public void switchScreen(Screen next) {
        setScreen(next);
    }

    public void openScreen(Screen next) {
        setScreen(next);
    }

    /** Shows the supplied screen and keeps the current one to come back to. */
    public void navigate(ScreenSupplier supplier) {
        navigateNow(supplier.create());
    }

    public void navigateNow(Screen next) {
        if (screen != null && screen != next) backStack.add(screen);
        setScreen(next);
    }

    /** Runs on the next frame, outside the current input or render pass. */
    public void post(Runnable task) {
        Gdx.app.postRunnable(task);
    }

    /** Navigates to the supplied screen on the next frame. */
    public void post(final ScreenSupplier supplier) {
        post(new Runnable() {
            @Override
            public void run() {
                navigate(supplier);
            }
        });
    }

    public void schedule(ScreenSupplier supplier) {
        post(supplier);
    }

    /** Shows the screen this one was navigated from, or the title menu when there is none. */
    public void goBack() {
        if (backStack.isEmpty()) {
            returnToMenu();
        } else {
            setScreen(backStack.remove(backStack.size() - 1));
        }
    }

    /** Leaves an editor for the screen before it, which shows the saved scenario again. */
    public void refresh() {
        goBack();
    }

    public void goBackWide() {
        goBack();
    }

    public void back() {
        goBack();
    }

    public void popScreen() {
        goBack();
    }

    /** A confirmed leave (the event editor's discard dialog) goes back. */
    public void onConfirmed() {
        goBack();
    }

    /** Drops the back stack and shows the title menu. */
    public void returnToMenu() {
        backStack.clear();
        setScreen(titleMenu());
    }

    public void showMainMenu() {
        returnToMenu();
    }

    public void exitToMenu() {
        returnToMenu();
    }

    /** The tutorial's end starts the game over from the title menu. */
    public void restart() {
        returnToMenu();
    }

    /** After the age gate: the first-run screens behind it are not returned to. */
    public void onAgeConfirmed() {
        backStack.clear();
    }

    public void startGame() {
        returnToMenu();
    }

    /** The title menu's editor button: opens the scenario editor hub. */
    public void resumeGame() {
        navigate(new ScreenFactory(this, 4));
    }

    /** The screen a new game starts from: the scenario selection. */
    public Screen defaultScreen() {
        busy = false;
        if (scenarioScreen == null) scenarioScreen = menu = new ScenarioScreen(this);
        return scenarioScreen;
    }

    public void setMapScreen(Screen map) {
        mapScreen = map;
    }

    /** Shows the crash screen for a failure; a failure in the crash screen itself is rethrown. */
    public void showCrash(Throwable failure) {
        if (crashActive) throw new RuntimeException(failure);
        Budget.platformConfig.error("cgsGame", "Frame failed", failure);
        crashActive = true;
        paused = true;
        pendingScreen = null;
        backStack.clear();
        setScreen(new CrashScreen(this, failure));
    }

    /** A thread died of a failure: its report is written beside the thread dumps and shown on the crash screen. */
    public void reportCrash(Thread thread, Throwable failure) {
        final String report = CrashReport.buildReport(thread, failure);
        try {
            ThreadDumper.dumpToFile("crash_", report, "[Crash] " + thread.getName());
        } catch (Throwable ignored) {
        }
        Gdx.app.postRunnable(() -> {
            if (crashActive) return;
            crashActive = true;
            paused = true;
            pendingScreen = null;
            backStack.clear();
            setScreen(new CrashScreen(this, report));
        });
    }

    public void showToast(String text) {
        showOverlay(text, TOAST_SECONDS);
    }

    public void showMessage(String text) {
        showOverlay(text, MESSAGE_SECONDS);
    }

    private void showOverlay(String text, float seconds) {
        overlayText = text;
        overlayTime = 0.0F;
        overlayLength = seconds;
    }

    public void clearOverlays() {
        overlayText = null;
    }

    /** Draws the current toast or message near the bottom of the screen (y-down, as the UI draws), fading out at its end. */
    public void renderOverlay() {
        String text = overlayText;
        if (text == null || batch == null) return;
        int w = Gdx.graphics.getWidth();
        int h = Gdx.graphics.getHeight();
        float alpha = Math.min(1.0F, (overlayLength - overlayTime) / 0.4F);
        int pad = UiDraw.dp(10);
        String shown = UiDraw.fitText(UiDraw.bodyFont, text, w - pad * 4);
        int textW = UiDraw.textWidth(UiDraw.bodyFont, shown);
        int boxW = textW + pad * 2;
        int boxH = UiDraw.lineHeight(UiDraw.bodyFont) + pad * 2;
        int x = (w - boxW) / 2;
        int y = h - UiDraw.dp(48) - boxH;
        Color fill = overlayTint ? new Color(overlayR, overlayG, overlayB, 0.9F * alpha)
                : new Color(0.0F, 0.0F, 0.0F, 0.75F * alpha);
        overlayProjection.setToOrtho2D(0, 0, w, h);
        overlayProjection.val[Matrix4.M11] = -2.0F / h;
        overlayProjection.val[Matrix4.M13] = 1.0F;
        batch.setProjectionMatrix(overlayProjection);
        batch.begin();
        UiDraw.fillRect(batch, x, y, boxW, boxH, fill);
        UiDraw.drawText(x + pad, UiDraw.centerTextY(UiDraw.bodyFont, y, boxH),
                new Color(1.0F, 1.0F, 1.0F, alpha), batch, shown);
        batch.setColor(Color.WHITE);
        batch.end();
    }

    /** Applies the display settings: vertical sync, the frame rate and the UI theme. */
    public void applyDisplay() {
        GameSettings settings = GameSettings.getInstance();
        Gdx.graphics.setVSync(settings.vsync);
        applyFrameRate(settings.targetFps);
        UiDraw.setTheme(settings.uiTheme);
    }

    /** Caps the frame rate (0: no cap) and asks the platform for it as the display's refresh rate. */
    private void applyFrameRate(int fps) {
        Gdx.graphics.setForegroundFPS(fps);
        if (frameRateService != null) frameRateService.applyPreferredFrameRate(fps);
    }

    private void wantTilt(boolean wanted) {
        if (tiltService != null && wanted != tiltWanted) {
            tiltWanted = wanted;
            tiltService.setTiltWanted(wanted);
        }
    }

    public void beginReload() {
        applyDisplay();
    }

    /** Redraws the theme-dependent icons after the settings changed. */
    public void reloadAssets() {
        ImageManager.repaintInkIcons();
    }

    public void finishReload() {
        reloadAssets();
    }

    /** After a language change: fonts are made again for the new language's letters. */
    public void rebuild() {
        UiDraw.reloadFonts();
        UiDraw.refreshMetrics();
    }

    private MainMenuScreen titleMenu() {
        if (titleMenu == null) titleMenu = new MainMenuScreen(this);
        return titleMenu;
    }

    /** The match as it was when the pause menu opened; the pause menu's cancel puts it back. */
    public ru.nortarex.david.cgs.game.GameSave savedState;

    /** Puts a saved match state back into the running game. */
    public void restore(ru.nortarex.david.cgs.game.GameSave save) {
        if (save != null) ru.nortarex.david.cgs.game.GameState.getInstance().restore(save);
    }
}
