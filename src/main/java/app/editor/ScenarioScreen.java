/*
 * The scenario carousel (MenuScreen) under the names its input adapter (ScreenInputAdapter kind 3),
 * its texture callback and the game object use. The adapter keeps its own names for the carousel's
 * state: its dragOffset is the carousel's scroll offset, its scrollOffset the scroll speed, its
 * pressIndex the card a swipe began on and its hoveredIndex the bar segment under the pointer.
 * Those values are handed to the carousel before each frame and read back after it, and around
 * each call that moves the carousel.
 */
package app.editor;

import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Texture;

import app.core.Budget;
import ru.nortarex.david.cgs.game.LanguageManager;

public class ScenarioScreen extends MenuScreen {
    // layout, read by the adapter (copied from the carousel after each frame)
    public int leftArrowX, leftArrowY, rightArrowX, rightArrowY, arrowWidth, arrowHeight;
    public int playButtonX, playButtonY, playButtonWidth, playButtonHeight;
    public int backButtonX, backButtonY, backButtonWidth, backButtonHeight;
    public int carouselX, overlayY, carouselWidth, labelY;
    public final int[] slotIndex = carouselSlotIndex;

    // pointer state the adapter writes
    public boolean leftArrowPressed, rightArrowPressed;
    public boolean leftHeld, rightHeld, playHeld, backHeld;
    public int hoveredIndex = -1;
    public int hoveredSlot = Integer.MIN_VALUE;
    public float touchX, touchY;
    /** A bar drag, and a swipe of the cards. */
    public boolean dragging, pressed;
    public float lastTouchX;

    // the swipe in the adapter's names
    public float dragOffset;
    public float scrollOffset;
    public int pressIndex = -1;
    public boolean stiffSpring;
    public int frameCount;
    public final long[] frameTimes = sampleTimes;
    public final float[] frameDeltas = sampleValues;

    // the wheel accumulator (adapter's own bookkeeping)
    public float drawArrow;
    public long drawSelectionInfo;
    public int bounceCount;
    public long startTime;

    // the thumbnails as the texture callback names them
    public Texture[] show;
    public boolean[] loadFailed, loading;

    public ScenarioScreen(GameContext game) {
        super(game);
        pull();
    }

    /** The adapter's values into the carousel. */
    private void push() {
        super.scrollOffset = dragOffset;
        super.scrollVelocity = scrollOffset;
        super.pressIndex = hoveredIndex;
        super.pressSlot = hoveredSlot;
        leftPressed = leftArrowPressed;
        rightPressed = rightArrowPressed;
        leftHover = leftHeld;
        rightHover = rightHeld;
        playHover = playHeld;
        backHover = backHeld;
        barDragged = dragging;
        carouselDragged = pressed;
        pressDownX = touchX;
        pressDownY = touchY;
        sampleCount = frameCount;
        instantScroll = instantScroll || stiffSpring;
    }

    /** The carousel's values back into the adapter's names. */
    private void pull() {
        dragOffset = super.scrollOffset;
        scrollOffset = super.scrollVelocity;
        stiffSpring = instantScroll;
        frameCount = sampleCount;
        leftArrowX = arrowL_x;
        leftArrowY = arrowL_y;
        rightArrowX = arrowR_x;
        rightArrowY = arrowR_y;
        arrowWidth = arrowW;
        arrowHeight = arrowH;
        playButtonX = playBtn_x;
        playButtonY = playBtn_y;
        playButtonWidth = playBtn_w;
        playButtonHeight = playBtn_h;
        backButtonX = backBtn_x;
        backButtonY = backBtn_y;
        backButtonWidth = backBtn_w;
        backButtonHeight = backBtn_h;
        carouselX = carousel_x;
        overlayY = overlay_y;
        carouselWidth = carousel_w;
        labelY = overlay_h;
        show = previews;
        loadFailed = loadDone;
        loading = loadPending;
    }

    @Override
    public void show() {
        super.show();
        hoveredIndex = -1;
        hoveredSlot = Integer.MIN_VALUE;
        leftArrowPressed = rightArrowPressed = false;
        multiplayerPressed = false;
        pull();
        // the multiplayer button takes its presses before the carousel's adapter
        Budget.inputHandler.setInputProcessor(new InputMultiplexer(new MultiplayerButtonInput(),
                Budget.inputHandler.getInputProcessor()));
    }

    @Override
    public void render(float delta) {
        push();
        super.render(delta);
        pull();
        drawMultiplayerButton();
    }

    // ==================== multiplayer ====================

    /** The multiplayer button, beside the play and back buttons (or above them on a narrow screen). */
    public int multiplayerButtonX, multiplayerButtonY, multiplayerButtonWidth, multiplayerButtonHeight;
    public boolean multiplayerPressed;

    private void drawMultiplayerButton() {
        if (scenarios.isEmpty()) return;
        int w = UiDraw.dp(150), h = playButtonHeight;
        int x = playButtonX + playButtonWidth + UiDraw.dp(22), y = playButtonY;
        if (x + w > UiDraw.screenWidth - UiDraw.dp(8)) {
            x = playButtonX + playButtonWidth - w;
            y = playButtonY - UiDraw.dp(22) - h;
        }
        multiplayerButtonX = x;
        multiplayerButtonY = y;
        multiplayerButtonWidth = w;
        multiplayerButtonHeight = h;
        batch.begin();
        drawButton(x, y, w, h, UiDraw.secondaryColor, LanguageManager.translate("scenario_multiplayer"), 1f,
                multiplayerPressed);
        batch.end();
    }

    /** The multiplayer lobby for the focused scenario: host it or join a game on the network. */
    public void openMultiplayer() {
        if (scenarios.isEmpty()) return;
        ScenarioData data = scenarios.get(wrapIndex(scrolling ? targetIndex : currentIndex));
        game.navigateNow(new MultiplayerLobbyScreen(game, data.directory));
    }

    /** A tap that starts and ends on the multiplayer button opens the lobby. */
    private final class MultiplayerButtonInput extends InputAdapter {
        @Override
        public boolean touchDown(int x, int y, int pointer, int button) {
            if (pointer != 0 || !contains(x, y, multiplayerButtonX, multiplayerButtonY, multiplayerButtonWidth,
                    multiplayerButtonHeight)) return false;
            multiplayerPressed = true;
            return true;
        }

        @Override
        public boolean touchUp(int x, int y, int pointer, int button) {
            if (pointer != 0 || !multiplayerPressed) return false;
            multiplayerPressed = false;
            if (contains(x, y, multiplayerButtonX, multiplayerButtonY, multiplayerButtonWidth, multiplayerButtonHeight)) {
                openMultiplayer();
            }
            return true;
        }
    }

    @Override
    public void resize(int w, int h) {
        push();
        super.resize(w, h);
        pull();
    }

    // ==================== the adapter's calls ====================

    public static boolean contains(int px, int py, int x, int y, int w, int h) {
        return pointInRect(px, py, x, y, w, h);
    }

    public static int carouselIndexAt(ScenarioScreen screen, int x) {
        return indexAtX(screen, x);
    }

    public static void recordSample(ScenarioScreen screen, float value) {
        screen.sampleCount = screen.frameCount;
        recordDragSample(screen, value);
        screen.frameCount = screen.sampleCount;
    }

    /** True while the pointer stays within the tap slop of where it went down. */
    public static boolean isTap(ScenarioScreen screen, int x, int y) {
        return Math.abs(x - screen.touchX) < 20f && Math.abs(y - screen.touchY) < 20f;
    }

    public static int itemSpacing() {
        return cardSpacingPx();
    }

    /** One card back or forward. */
    public void step(int direction, boolean instant) {
        push();
        nudgeScroll(direction, instant);
        pull();
    }

    public void snapTo(int index, boolean instant) {
        push();
        menuScrollTo(index, instant);
        pull();
    }

    /** Stops the carousel where it is (a new swipe takes it from there). */
    public void cancelMotion() {
        push();
        super.scrollVelocity = 0f;
        scrolling = false;
        pull();
    }

    public void startSelected() {
        launchSelected();
    }

    /** The previous or next group of scenarios. */
    public void moveRow(int direction) {
        push();
        stepGroup(direction);
        pull();
    }

    @Override
    public void scrollToIndex(int index, boolean instant) {
        push();
        super.scrollToIndex(index, instant);
        pull();
    }
}
