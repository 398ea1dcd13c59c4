/*
 * Routes pointer, hover, key and scroll events to one of several screens, chosen once by the kind
 * value given at construction. Every handler switches on kind, casts target to the matching screen
 * type, then reads and writes that screen's public fields directly. Press state set in touchDown
 * is what touchDragged and touchUp later consume. Most branches also copy the pointer position
 * into the static AppSupport.volatileCounterI and volatileCounterJ fields, which are shared across
 * the program. Each boolean result tells the caller whether the event was consumed.
 */
package app.editor;

import app.core.AppSupport;
import app.editor2.FlingScroller;
import app.game.HapticManager;
import app.game.SoundManager;
import app.ui.Panel;
import app.ui.SaveListScreen;
import ru.nortarex.david.cgs.game.GameSettings;
import app.util.MathUtil;
import java.util.ArrayList;
import ui.cell.BaseActor;
import ui.cell.TextButton;
import ui.settings.SettingsPanel;
import ui.settings.SliderWidget;
import app.input.InputAdapter;
import com.badlogic.gdx.ScreenAdapter;

/**
 * One adapter instance serves exactly one screen. Each case casts target, so a target that does
 * not match the screen type implied by kind fails with ClassCastException on the first event.
 */
public final class ScreenInputAdapter extends InputAdapter {
    /**
     * Selects the screen: 0 AchievementScreen, 1 EditorScreen, 2 LanguageSelectScreen, 3
     * ScenarioScreen, 4 GameScreen, 5 RecapScreen. Any other value takes the StatsScreen branch in
     * touchDown, touchUp, mouseMoved and keyDown. touchDragged and scrolled handle StatsScreen
     * only for 6 and send unmatched kinds to the superclass.
     */
    public final int kind;
    /**
     * The screen this adapter drives; it is cast again on every event, so it must match kind for
     * the adapter's whole life.
     */
    public final ScreenAdapter target;

    public ScreenInputAdapter(ScreenAdapter target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Returns whether the press was consumed. Kinds 1, 3 and 5 consume every press (kind 3 only
     * from the first pointer). The other kinds refuse presses that miss their menus, filters,
     * sliders and lists.
     */
    @Override
    public final boolean touchDown(int x, int y, int pointer, int button) {
        switch (kind) {
            case 0: {
                AchievementScreen screen = (AchievementScreen) target;
                screen.hoverX = x;
                screen.hoverY = y;
                AppSupport.volatileCounterI = x;
                AppSupport.volatileCounterJ = y;
                Panel menu = screen.menu;
                // The menu gets first refusal. Only a press it does not consume is tested against
                // the filter strip and then the list.
                if (menu == null || !menu.touchDown(x, y)) {
                    int filterIdx = screen.filterAt(x, y);
                    if (filterIdx >= 0) {
                        // Remembers which filter was pressed so that touchUp can select it only if
                        // the release lands on the same one.
                        screen.focusIndex = filterIdx;
                    } else if (screen.isInList(x, y)) {
                        // pendingRefresh marks a list drag in progress. While it is set,
                        // touchDragged forwards y to the scroller, and touchUp releases the
                        // scroller and clears it.
                        screen.pendingRefresh = true;
                        FlingScroller scrollerRef = screen.scroll;
                        // Arms the scroller for a new drag by recording the start y and time and
                        // zeroing any running fling velocity, so the list stops under the finger.
                        scrollerRef.dragging = true;
                        scrollerRef.lastTouchY = y;
                        scrollerRef.lastTouchTime = System.nanoTime();
                        scrollerRef.velocity = 0.0F;
                    } else {
                        // Presses that miss the menu, the filters and the list are left
                        // unconsumed.
                        return false;
                    }
                }
                return true;
            }
            case 1: {
                EditorScreen screen = (EditorScreen) target;
                // Every pointer event is forwarded to the overlay and reported as consumed,
                // whatever the overlay does with it.
                screen.overlay.touchDown(x, y);
                return true;
            }
            case 2: {
                LanguageSelectScreen screen = (LanguageSelectScreen) target;
                // While the variant dialog is open it captures all presses. Only the hover flags
                // of the two options change here; the choice itself is made on release.
                if (screen.overlayVisible) {
                    screen.traditionalHovered = LanguageSelectScreen.contains(screen.traditionalX, screen.traditionalY, screen.optionWidth, screen.optionHeight, x, y);
                    screen.simplifiedHovered = LanguageSelectScreen.contains(screen.simplifiedX, screen.simplifiedY, screen.optionWidth, screen.optionHeight, x, y);
                    return true;
                }
                Panel menu = screen.menu;
                // With no menu, or a hidden one, the press is not consumed.
                if (menu == null || !menu.visible) {
                    return false;
                }
                return menu.touchDown(x, y);
            }
            case 3: {
                ScenarioScreen screen = (ScenarioScreen) target;
                // Only the first pointer drives this screen; other pointers are ignored here and
                // in touchDragged and touchUp.
                if (pointer != 0) return false;
                screen.touchX = (float) x;
                screen.touchY = (float) y;
                // Hit tests run in priority order, so an arrow wins over anything overlapping it.
                // Arrows step at once on press, while play and back only arm a flag that touchUp
                // must confirm.
                if (ScenarioScreen.contains(x, y, screen.leftArrowX, screen.leftArrowY, screen.arrowWidth, screen.arrowHeight)) {
                    screen.leftArrowPressed = true;
                    screen.step(-1, false);
                } else if (ScenarioScreen.contains(x, y, screen.rightArrowX, screen.rightArrowY, screen.arrowWidth, screen.arrowHeight)) {
                    screen.rightArrowPressed = true;
                    screen.step(1, false);
                } else if (ScenarioScreen.contains(x, y, screen.playButtonX, screen.playButtonY, screen.playButtonWidth, screen.playButtonHeight)) {
                    screen.playPressed = true;
                } else if (ScenarioScreen.contains(x, y, screen.backButtonX, screen.backButtonY, screen.backButtonWidth, screen.backButtonHeight)) {
                    screen.backPressed = true;
                } else if (ScenarioScreen.contains(x, y, screen.carouselX, screen.overlayY, screen.carouselWidth, screen.labelY) && screen.scenarios.size() > 1) {
                    screen.dragging = true;
                    screen.hoveredIndex = ScenarioScreen.carouselIndexAt(screen, x);
                    screen.scrollToIndex(screen.hoveredIndex, true);
                } else {
                    // Any other press starts a swipe. Motion is cancelled, the drag origin and
                    // press index are reset, and frameCount is zeroed so the velocity samples
                    // start fresh. Then the first sample is recorded at x.
                    screen.cancelMotion();
                    screen.pressed = true;
                    screen.scrolling = false;
                    screen.scrollOffset = 0.0f;
                    screen.targetIndex = screen.currentIndex;
                    screen.pressIndex = screen.currentIndex;
                    screen.lastTouchX = (float) x;
                    screen.frameCount = 0;
                    ScenarioScreen.recordSample(screen, (float) x);
                }
                return true;
            }
            case 4: {
                // Clears all drag state left from an earlier gesture: no slider is pending or
                // active and no fling carries over. velocityX holds the starting y as the
                // reference point for vertical scroll deltas.
                AppSupport.volatileCounterI = x;
                AppSupport.volatileCounterJ = y;
                GameScreen screen = (GameScreen) target;
                screen.lastDragX = x;
                screen.lastDragY = y;
                screen.velocityX = y;
                screen.touchStartX = x;
                screen.touchStartY = y;
                screen.dragging = false;
                screen.flingVelocity = 0.0F;
                screen.leftPanel = null;
                screen.activeSlider = null;
                // The layout gets the first chance, and presses it consumes never start a drag.
                if (screen.layout.touchDown(x, y)) return true;
                Panel menu = screen.menu;
                // Presses outside the layout, or with no visible menu, are refused.
                if (menu == null || !menu.visible || !screen.layout.contains(x, y)) {
                    return false;
                }
                // A slider under the press is only made pending in leftPanel. touchDragged later
                // decides from the direction of movement whether it becomes the active slider or
                // the press becomes a page scroll.
                SliderWidget slider = ((GameScreen) target).scroller.sliderAt(x, y);
                if (slider != null) {
                    ((GameScreen) target).leftPanel = slider;
                    return true;
                }
                ((GameScreen) target).menu.touchDown(x, y);
                ((GameScreen) target).dragging = true;
                return true;
            }
            case 5: {
                RecapScreen screen = (RecapScreen) target;
                screen.mouseX = x;
                screen.mouseY = y;
                AppSupport.volatileCounterI = x;
                AppSupport.volatileCounterJ = y;
                screen.downX = x;
                screen.downY = y;
                // The button under the press is remembered; touchUp acts only if the release is
                // over the same button.
                screen.pointerState = RecapScreen.buttonAt(screen, x, y);
                return true;
            }
            default: {
                StatsScreen screen = (StatsScreen) target;
                screen.touchX = x;
                screen.touchY = y;
                AppSupport.volatileCounterI = x;
                AppSupport.volatileCounterJ = y;
                Panel menu = screen.menu;
                // The menu gets first refusal. The list takes a press only when it can scroll
                // (maxPos above zero) and the point lies inside its half-open rectangle, e.g.
                // listX 0 and listWidth 300 accept x from 0 to 299.
                if (menu == null || !menu.touchDown(x, y)) {
                    FlingScroller scrollerRef = screen.scroll;
                    if (scrollerRef.maxPos > 0.0F && x >= screen.listX && x < screen.listX + screen.listWidth &&
                            y >= screen.listY && y < screen.listY + screen.listHeight) {
                        screen.dragging = true;
                        scrollerRef.dragging = true;
                        scrollerRef.lastTouchY = y;
                        scrollerRef.lastTouchTime = System.nanoTime();
                        scrollerRef.velocity = 0.0F;
                        return true;
                    }
                    return false;
                }
                return true;
            }
        }
    }

    /**
     * Completes the gesture begun in touchDown. Each screen clears the press state it set there
     * and acts only if the release still matches it, as the filter, button and slider checks show.
     */
    @Override
    public final boolean touchUp(int x, int y, int pointer, int button) {
        switch (kind) {
            case 0: {
                AchievementScreen screen = (AchievementScreen) target;
                screen.hoverX = x;
                screen.hoverY = y;
                AppSupport.volatileCounterI = x;
                AppSupport.volatileCounterJ = y;
                // A list drag ends by releasing the scroller, which owns any fling from here on;
                // no filter or menu handling follows.
                if (screen.pendingRefresh) {
                    screen.pendingRefresh = false;
                    screen.scroll.release();
                    return true;
                } else if (screen.focusIndex >= 0) {
                    int idx = screen.filterAt(x, y);
                    if (idx == screen.focusIndex) {
                        AchievementScreen.selectFilter(screen, idx);
                    }
                    screen.focusIndex = -1;
                    return true;
                } else {
                    Panel menu = screen.menu;
                    return menu != null && menu.touchUp(x, y);
                }
            }
            case 1: {
                EditorScreen screen = (EditorScreen) target;
                screen.overlay.touchUp(x, y);
                return true;
            }
            case 2: {
                LanguageSelectScreen screen = (LanguageSelectScreen) target;
                // In the dialog, a release over the first option applies traditionalChineseIndex
                // and one over the second applies chineseIndex. A release anywhere else closes the
                // dialog and clears the keyboard choice held in tappedOption.
                if (screen.overlayVisible) {
                    if (LanguageSelectScreen.contains(screen.traditionalX, screen.traditionalY, screen.optionWidth, screen.optionHeight, x, y)) {
                        screen.applyVariant(screen.traditionalChineseIndex);
                    } else if (LanguageSelectScreen.contains(screen.simplifiedX, screen.simplifiedY, screen.optionWidth, screen.optionHeight, x, y)) {
                        screen.applyVariant(screen.chineseIndex);
                    } else {
                        screen.overlayVisible = false;
                        screen.tappedOption = -1;
                    }
                    screen.traditionalHovered = false;
                    screen.simplifiedHovered = false;
                    return true;
                }
                Panel menu = screen.menu;
                if (menu == null || !menu.visible) {
                    return false;
                }
                return menu.touchUp(x, y);
            }
            case 3: {
                ScenarioScreen screen = (ScenarioScreen) target;
                if (pointer != 0) return false;
                // All press, hover and held flags are cleared before the armed actions run, so the
                // next gesture starts clean.
                screen.leftArrowPressed = false;
                screen.rightArrowPressed = false;
                screen.dragging = false;
                screen.leftHeld = false;
                screen.rightHeld = false;
                screen.playHeld = false;
                screen.backHeld = false;
                screen.hoveredIndex = -1;
                screen.hoveredSlot = Integer.MIN_VALUE;
                float velocity;
                // Play and back fire only for a tap that ends inside the same button it began in.
                // Back also plays a click and a short vibration before leaving.
                if (screen.playPressed) {
                    screen.playPressed = false;
                    if (ScenarioScreen.isTap(screen, x, y) && ScenarioScreen.contains(x, y, screen.playButtonX, screen.playButtonY, screen.playButtonWidth, screen.playButtonHeight)) {
                        screen.startSelected();
                    }
                }
                if (screen.backPressed) {
                    screen.backPressed = false;
                    if (ScenarioScreen.isTap(screen, x, y) && ScenarioScreen.contains(x, y, screen.backButtonX, screen.backButtonY, screen.backButtonWidth, screen.backButtonHeight)) {
                        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                        HapticManager.getInstance().vibrate(4);
                        screen.game.back();
                    }
                }
                if (screen.pressed) {
                    int ci;
                    int vi;
                    screen.pressed = false;
                    // The release point is recorded as a final sample before the velocity is
                    // estimated.
                    ScenarioScreen.recordSample(screen, (float) x);
                    // A tap on a side slot jumps straight to that slot's scenario and skips the
                    // fling logic. A tap on the current item falls through and snaps back in
                    // place.
                    if (ScenarioScreen.isTap(screen, x, y)) {
                        int clickedSlot = ScenarioScreen.slotAt(screen, x, y);
                        if (clickedSlot >= 0 && (ci = screen.slotIndex[clickedSlot]) != screen.currentIndex) {
                            screen.snapTo(ci, false);
                            return true;
                        }
                    }
                    // samplesUsed is capped at 8, the size of the frameTimes and frameDeltas ring
                    // buffers, which are indexed by frameCount modulo 8.
                    int spacing = ScenarioScreen.itemSpacing();
                    int samplesUsed = Math.min(screen.frameCount, 8);
                    velocity = 0.0F;
                    if (samplesUsed >= 2) {
                        // Estimate release velocity from the samples of the last 100 ms in the ring buffer
                        int endSlot = (screen.frameCount - 1) % 8;
                        int startSlot = endSlot;
                        int sample = 1;
                        // Walks backwards from the newest slot while the samples stay within 100
                        // ms of it. E.g. with frameCount 10 the newest slot is 1 and the
                        // candidates are 0, 7, 6 and so on, stopping at the first one older than
                        // 100 ms.
                        while (sample < samplesUsed) {
                            int candidate = (screen.frameCount - 1 - sample) % 8;
                            if (screen.frameTimes[endSlot] - screen.frameTimes[candidate] > 100_000_000L) {
                                break;
                            }
                            startSlot = candidate;
                            sample++;
                        }
                        float durationSecs = (screen.frameTimes[endSlot] - screen.frameTimes[startSlot]) / 1_000_000_000.0f;
                        // Spans under 8 ms leave velocity at zero instead of dividing a small
                        // movement by a tiny time.
                        if (durationSecs >= 0.008f) {
                            velocity = (screen.frameDeltas[endSlot] - screen.frameDeltas[startSlot]) / durationSecs;
                        }
                    }
                    // Velocity is limited to eight item spacings per second; e.g. spacing 200 and
                    // a raw 2000 give velocity2 1600.
                    float velocity2 = MathUtil.clamp(velocity, (float) (-spacing) * 8.0f, (float) spacing * 8.0f);
                    // The fling adds at most 1.5 items: 1600 × 0.12 / 200 = 0.96. With
                    // currentIndex 3 and dragOffset −250, the target below is 3 + 1.25 − 0.96 =
                    // 3.29, which rounds to 3. A raw value of −0.7 becomes 16383.8, truncates to
                    // 16383 and yields −1.
                    float flingAmount = MathUtil.clamp((velocity2 * 0.12f) / ((float) spacing), -1.5f, 1.5f);
                    // Rounds to the nearest index; the offset keeps the truncating cast correct for negative values
                    int target = (int) ((float) screen.currentIndex - screen.dragOffset / (float) spacing - flingAmount + 16384.5) - 16384;
                    // A fast fling that is not a tap always moves at least one item past
                    // targetIndex, and a leftward swipe (negative velocity) advances. E.g.
                    // targetIndex 3, rounded target 3 and velocity2 −900 above the threshold give
                    // direction 1; since (3 − 3) × 1 < 1, index 4 is chosen.
                    if (!ScenarioScreen.isTap(screen, x, y) && Math.abs(velocity2) > UiDraw.dp(450)) {
                        int direction = velocity2 < 0.0f ? 1 : -1;
                        vi = ((target - screen.targetIndex) * direction) < 1
                                ? screen.targetIndex + direction : target;
                    } else {
                        vi = target;
                    }
                    screen.snapTo(vi, false);
                    // While a scroll animation runs, scrollOffset passes the release velocity into
                    // it only when that velocity points back toward the resting position. It is
                    // capped at 13 (26 with stiffSpring) times the remaining distance, e.g.
                    // offsetFromTarget −100 with velocity2 1600 yields 1300. A velocity of the
                    // same sign as the offset yields 0.
                    if (screen.scrolling) {
                        float offsetFromTarget = screen.dragOffset - ScenarioScreen.itemSpacing() * (screen.currentIndex - screen.pressIndex);
                        if ((velocity2 * offsetFromTarget) >= 0.0f) {
                            screen.scrollOffset = 0.0f;
                        } else {
                            float springMultiplier = screen.stiffSpring ? 26.0f : 13.0f;
                            float maxSpeed = Math.abs(offsetFromTarget) * springMultiplier;
                            screen.scrollOffset = MathUtil.clamp(velocity2, -maxSpeed, maxSpeed);
                        }
                    }
                }
                // This branch reports every release as unconsumed except the tap that jumps to a
                // side slot.
                return false;
            }
            case 4: {
                GameScreen screen = (GameScreen) target;
                screen.lastDragX = -1;
                screen.lastDragY = -1;
                screen.dragging = false;
                // A pending slider released before the drag direction was decided is treated as a
                // tap and jumps to the release x.
                if (screen.leftPanel != null) {
                    screen.leftPanel.slideTo(x);
                    screen.leftPanel = null;
                    screen.activeSlider = null;
                    return true;
                } else if (screen.activeSlider != null) {
                    screen.activeSlider = null;
                    return true;
                } else if (screen.layout.touchUp(x, y)) {
                    return true;
                } else {
                    Panel menu = screen.menu;
                    if (menu == null || !menu.visible) {
                        return false;
                    }
                    return menu.touchUp(x, y);
                }
            }
            case 5: {
                RecapScreen screen = (RecapScreen) target;
                screen.mouseX = x;
                screen.mouseY = y;
                AppSupport.volatileCounterI = x;
                AppSupport.volatileCounterJ = y;
                // pressedNav is read and cleared first so no later event sees a stale button.
                int pressedNav = screen.pointerState;
                screen.pointerState = 0;
                int dx = x - screen.downX;
                int dy = y - screen.downY;
                // A mostly horizontal swipe turns the page
                if (Math.abs(dx) > UiDraw.dp(70) && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                    // A leftward swipe shows the next page and a rightward one the previous. E.g.
                    // dx −200 with dy 50 is wider than 1.5 × 50 = 75, so it counts as a swipe when
                    // 200 also exceeds dp(70).
                    if (dx < 0) {
                        RecapScreen.showNext(screen);
                    } else {
                        RecapScreen.showPrevious(screen);
                    }
                    return true;
                } else if (pressedNav != 0 && RecapScreen.buttonAt(screen, x, y) == pressedNav) {
                    switch (pressedNav) {
                        case 1:
                            GameContext context = screen.game;
                            context.post(new ScreenFactory(context, 2));
                            break;
                        case 2:
                            RecapScreen.showPrevious(screen);
                            break;
                        case 3:
                            RecapScreen.showNext(screen);
                            break;
                        default:
                            if (x < UiDraw.screenWidth * 0.3f) {
                                RecapScreen.showPrevious(screen);
                            } else {
                                RecapScreen.showNext(screen);
                            }
                            break;
                    }
                    return true;
                } else {
                    return true;
                }
            }
            default: {
                StatsScreen screen = (StatsScreen) target;
                screen.touchX = x;
                screen.touchY = y;
                AppSupport.volatileCounterI = x;
                AppSupport.volatileCounterJ = y;
                // A list drag ends by releasing the scroller. Otherwise only the menu can consume
                // the release.
                if (screen.dragging) {
                    screen.dragging = false;
                    screen.scroll.release();
                    return true;
                }
                Panel menu = screen.menu;
                return menu != null && menu.touchUp(x, y);
            }
        }
    }

    /**
     * Handles movement while pressed; only kinds 0, 1, 3, 4 and 6 have cases here.
     */
    @Override
    public boolean touchDragged(int x, int y, int pointer) {
        switch (kind) {
            case 0: {
                AchievementScreen screen = (AchievementScreen) target;
                screen.hoverX = x;
                screen.hoverY = y;
                AppSupport.volatileCounterI = x;
                AppSupport.volatileCounterJ = y;
                // Drags matter only while a list drag begun in touchDown is active, and then the
                // scroller follows y.
                if (screen.pendingRefresh) {
                    screen.scroll.dragTo(y);
                    return true;
                }
                return false;
            }
            case 1: {
                EditorScreen screen = (EditorScreen) target;
                screen.overlay.touchDragged(x, y);
                return true;
            }
            case 3: {
                if (pointer != 0) return false;
                ScenarioScreen screen = (ScenarioScreen) target;
                // A carousel drag moves the hovered index with x. Otherwise a swipe adds the x
                // movement since the last event to dragOffset and records a velocity sample.
                if (screen.dragging) {
                    screen.hoveredIndex = ScenarioScreen.carouselIndexAt(screen, x);
                    screen.scrollToIndex(screen.hoveredIndex, true);
                } else {
                    if (screen.pressed) {
                        float newOffset = (float) x;
                        float drag = newOffset - screen.lastTouchX;
                        screen.dragOffset += drag;
                        screen.lastTouchX = newOffset;
                        ScenarioScreen.recordSample(screen, newOffset);
                    }
                    // Hover and held flags are refreshed too; because pressed is set, hoveredSlot
                    // is cleared.
                    mouseMoved(x, y);
                }
                return true;
            }
            case 4: {
                GameScreen screen = (GameScreen) target;
                if (screen.leftPanel != null) {
                    // The pending slider is resolved once movement passes a dp(12) slop. E.g. dx
                    // 20 and dy 5 with slop 12 grab the slider, while dx 5 and dy 20 drop it and
                    // turn the press into a page scroll from the current y. Smaller movements keep
                    // waiting.
                    int dragDx = x - screen.touchStartX;
                    int dragDy = y - screen.touchStartY;
                    int slop = UiDraw.dp(12);
                    // Horizontal movement grabs the slider, vertical movement scrolls the page
                    if (Math.abs(dragDx) > slop && Math.abs(dragDx) >= Math.abs(dragDy)) {
                        SliderWidget slider = screen.activeSlider = screen.leftPanel;
                        screen.leftPanel = null;
                        slider.slideTo(x);
                    } else if (Math.abs(dragDy) > slop) {
                        screen.leftPanel = null;
                        screen.dragging = true;
                        screen.velocityX = y;
                    }
                    return true;
                } else if (screen.activeSlider != null) {
                    screen.activeSlider.slideTo(x);
                    return true;
                } else {
                    // The parallax target shifts a quarter unit per pixel dragged and is held
                    // within ±40 horizontally and ±20 vertically, the same range mouseMoved
                    // produces. A lastDragX of −1, set by touchUp, means there is no reference
                    // point yet.
                    if (screen.lastDragX != -1 && screen.lastDragY != -1) {
                        screen.targetX += ((float) (x - screen.lastDragX)) * 0.25F;
                        screen.targetY -= ((float) (y - screen.lastDragY)) * 0.25F;
                        screen.targetX = Math.max(-40.0F, Math.min(40.0F, screen.targetX));
                        screen.targetY = Math.max(-20.0F, Math.min(20.0F, screen.targetY));
                        screen.lastDragX = x;
                        screen.lastDragY = y;
                    }
                    // Page scrolling uses the previous y stored in velocityX, so moving up by 10
                    // px gives scrollDelta 10. Any step over 2 px cancels the menu's pending touch
                    // so the press does not also act as a click. The last delta is kept as
                    // flingVelocity.
                    if (screen.dragging && screen.velocityX != -1) {
                        float scrollDelta = screen.velocityX - y;
                        if (Math.abs(scrollDelta) > 2.0F) {
                            Panel menu = screen.menu;
                            if (menu != null) menu.cancelTouch();
                        }
                        screen.scrollBy(scrollDelta);
                        screen.flingVelocity = scrollDelta;
                        screen.velocityX = y;
                    }
                    // Movement handled by the page itself still returns false.
                    return false;
                }
            }
            case 6: {
                StatsScreen screen = (StatsScreen) target;
                screen.touchX = x;
                screen.touchY = y;
                AppSupport.volatileCounterI = x;
                AppSupport.volatileCounterJ = y;
                if (screen.dragging) {
                    screen.scroll.dragTo(y);
                    return true;
                }
                return false;
            }
            default:
                // Kinds with no case here, including 2 and 5, use the superclass behaviour.
                return super.touchDragged(x, y, pointer);
        }
    }

    /**
     * Pointer movement without a press updates hover and active state. touchDragged for kind 3
     * also calls this to keep the hover flags current during a swipe.
     */
    @Override
    public final boolean mouseMoved(int x, int y) {
        switch (kind) {
            case 0: {
                AchievementScreen screen = (AchievementScreen) target;
                screen.hoverX = x;
                screen.hoverY = y;
                AppSupport.volatileCounterI = x;
                AppSupport.volatileCounterJ = y;
                Panel menu = screen.menu;
                // Hover is recomputed for every visible child with a half-open hit test, x within
                // [actor.x, actor.x + width). Hidden children keep whatever state they had.
                if (menu != null && menu.children != null) {
                    for (BaseActor actor : menu.children) {
                        if (actor != null && actor.visible) {
                            boolean over = x >= actor.x && x < actor.x + actor.width
                                    && y >= actor.y && y < actor.y + actor.height;
                            actor.setActive(over);
                        }
                    }
                }
                return false;
            }
            case 1: {
                EditorScreen screen = (EditorScreen) target;
                SaveListScreen overlay = screen.overlay;
                // The same hover pass runs over the overlay's children, but this event is always
                // reported as consumed.
                if (overlay.children != null) {
                    for (BaseActor actor : overlay.children) {
                        if (actor != null && actor.visible) {
                            boolean over = x >= actor.x && x < actor.x + actor.width
                                    && y >= actor.y && y < actor.y + actor.height;
                            actor.setActive(over);
                        }
                    }
                }
                return true;
            }
            case 2: {
                LanguageSelectScreen screen = (LanguageSelectScreen) target;
                // In the dialog only the two options and the dismiss control track hover. Any
                // movement drops the keyboard choice, so mouse and keyboard never both show a
                // selection.
                if (screen.overlayVisible) {
                    screen.traditionalHovered = LanguageSelectScreen.contains(screen.traditionalX, screen.traditionalY, screen.optionWidth, screen.optionHeight, x, y);
                    screen.simplifiedHovered = LanguageSelectScreen.contains(screen.simplifiedX, screen.simplifiedY, screen.optionWidth, screen.optionHeight, x, y);
                    screen.closeHovered = LanguageSelectScreen.contains(screen.closeButtonX, screen.closeButtonY, screen.closeButtonSize, screen.closeButtonSize, x, y);
                    screen.tappedOption = -1;
                } else {
                    Panel menu = screen.menu;
                    if (menu != null && menu.children != null) {
                        boolean consumed = false;
                        for (BaseActor actor : menu.children) {
                            if (actor != null && actor.visible) {
                                boolean over = x >= actor.x && x < actor.x + actor.width
                                        && y >= actor.y && y < actor.y + actor.height;
                                actor.setActive(over);
                                if (over) consumed = true;
                            }
                        }
                        // Mouse hover takes over from keyboard focus
                        if (consumed) screen.focusedIndex = -1;
                    }
                }
                return false;
            }
            case 3: {
                AppSupport.graphics.getWidth();
                ScenarioScreen screen = (ScenarioScreen) target;
                AppSupport.graphics.getHeight();
                // The held flags follow the pointer over each button, and touchUp clears them.
                screen.leftHeld = ScenarioScreen.contains(x, y, screen.leftArrowX, screen.leftArrowY, screen.arrowWidth, screen.arrowHeight);
                screen.rightHeld = ScenarioScreen.contains(x, y, screen.rightArrowX, screen.rightArrowY, screen.arrowWidth, screen.arrowHeight);
                screen.playHeld = ScenarioScreen.contains(x, y, screen.playButtonX, screen.playButtonY, screen.playButtonWidth, screen.playButtonHeight);
                screen.backHeld = ScenarioScreen.contains(x, y, screen.backButtonX, screen.backButtonY, screen.backButtonWidth, screen.backButtonHeight);
                if (ScenarioScreen.contains(x, y, screen.carouselX, screen.overlayY, screen.carouselWidth, screen.labelY)) {
                    screen.hoveredIndex = ScenarioScreen.carouselIndexAt(screen, x);
                } else {
                    screen.hoveredIndex = -1;
                }
                // The slot under the pointer shows as hovered only when no swipe or carousel drag
                // is running; Integer.MIN_VALUE marks no hovered slot.
                if (!screen.pressed && !screen.dragging) {
                    int slot = ScenarioScreen.slotAt(screen, x, y);
                    screen.hoveredSlot = slot >= 0 ? screen.slotIndex[slot] : Integer.MIN_VALUE;
                } else {
                    screen.hoveredSlot = Integer.MIN_VALUE;
                }
                return true;
            }
            case 4: {
                // Maps the pointer to the parallax target. The left edge gives targetX 40, the
                // right edge −40 and the centre 0; the top edge gives targetY −20 and the bottom
                // 20.
                AppSupport.volatileCounterI = x;
                AppSupport.volatileCounterJ = y;
                ((GameScreen) target).targetX = (-(((float) x / AppSupport.graphics.getWidth()) - 0.5F)) * 80.0F;
                ((GameScreen) target).targetY = (((float) y / AppSupport.graphics.getHeight()) - 0.5F) * 40.0F;
                // Menu children count as hovered only when the pointer is also inside the layout.
                // Layout buttons use their own hit test through SettingsPanel.containsButtonAt.
                boolean insideLayout = ((GameScreen) target).layout.contains(x, y);
                Panel pageMenu = ((GameScreen) target).menu;
                if (pageMenu != null && pageMenu.children != null) {
                    for (BaseActor actor : pageMenu.children) {
                        if (actor != null && actor.visible) {
                            boolean over = insideLayout && x >= actor.x && x < actor.x + actor.width && y >= actor.y && y < actor.y + actor.height;
                            actor.setActive(over);
                        }
                    }
                }
                for (TextButton btn : ((GameScreen) target).layout.buttons) {
                    if (btn != null) {
                        btn.setActive(SettingsPanel.containsButtonAt(btn, x, y));
                    }
                }
                return false;
            }
            case 5: {
                RecapScreen screen = (RecapScreen) target;
                screen.mouseX = x;
                screen.mouseY = y;
                AppSupport.volatileCounterI = x;
                AppSupport.volatileCounterJ = y;
                return false;
            }
            default: {
                StatsScreen screen = (StatsScreen) target;
                screen.touchX = x;
                screen.touchY = y;
                AppSupport.volatileCounterI = x;
                AppSupport.volatileCounterJ = y;
                Panel menu = screen.menu;
                if (menu != null && menu.children != null) {
                    for (BaseActor actor : menu.children) {
                        if (actor != null && actor.visible) {
                            boolean over = x >= actor.x && x < actor.x + actor.width && y >= actor.y && y < actor.y + actor.height;
                            actor.setActive(over);
                        }
                    }
                }
                return false;
            }
        }
    }

    /**
     * Keycodes 4 and 111 leave or close in kinds 0, 1, 3, 4, 5 and the StatsScreen branch; kind 2
     * handles them only while its dialog is open. Keycode 3 jumps to the start wherever it is
     * handled.
     */
    @Override
    public final boolean keyDown(int keycode) {
        switch (kind) {
            case 0: {
                AchievementScreen screen = (AchievementScreen) target;
                if (keycode == 3) {
                    screen.scroll.jumpTo(0.0F);
                    return true;
                } else if (keycode != 4 && keycode != 111) {
                    if (keycode == 19) {
                        screen.scroll.scrollBy(-AchievementScreen.rowHeight(screen));
                        return true;
                    } else if (keycode == 20) {
                        screen.scroll.scrollBy(AchievementScreen.rowHeight(screen));
                        return true;
                    } else if (keycode == 21 || keycode == 45) {
                        // The filter index is shifted so that selectedFilter −1 maps to 0 and any
                        // other value to value + 1, then stepped by one modulo filterCount. Adding
                        // filterCount first keeps the backward step from going negative. E.g.
                        // filterCount 4 and selectedFilter −1 give 3 going back and 1 going
                        // forward.
                        int idx2 = screen.selectedFilter;
                        int cur = (idx2 != -1 ? idx2 + 1 : 0) + AchievementScreen.filterCount;
                        int prev = (cur - 1) % AchievementScreen.filterCount;
                        AchievementScreen.selectFilter(screen, prev);
                        return true;
                    } else if (keycode == 22 || keycode == 33 || keycode == 61) {
                        int idx = screen.selectedFilter;
                        int cur = (idx != -1 ? idx + 1 : 0) + 1;
                        int next = cur % AchievementScreen.filterCount;
                        AchievementScreen.selectFilter(screen, next);
                        return true;
                    } else if (keycode == 123) {
                        screen.scroll.jumpTo(screen.scroll.maxPos);
                        return true;
                    } else if (keycode == 62 || keycode == 93) {
                        // Page keys move by 85 percent of the list height, so a line of context
                        // stays visible across pages.
                        screen.scroll.scrollBy((float) screen.listHeight * 0.85F);
                        return true;
                    } else if (keycode == 92) {
                        screen.scroll.scrollBy((float) (-screen.listHeight) * 0.85F);
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    screen.game.back();
                    return true;
                }
            }
            case 1: {
                EditorScreen screen = (EditorScreen) target;
                SaveListScreen overlay = screen.overlay;
                // Every key is ignored while the overlay is busy or locked, the back keys
                // included.
                if (overlay.isBusy() || overlay.locked) return false;
                if (keycode == 3) {
                    overlay.selectIndex(0);
                    return true;
                } else if (keycode != 4 && keycode != 111) {
                    if (keycode == 19 || keycode == 51) {
                        overlay.moveSelection(-1);
                        return true;
                    } else if (keycode == 20 || keycode == 47) {
                        overlay.moveSelection(1);
                        return true;
                    } else if (keycode == 123) {
                        // Keycode 123 passes Integer.MAX_VALUE to ask for the last entry, as
                        // keycode 3 passes 0 for the first.
                        overlay.selectIndex(Integer.MAX_VALUE);
                        return true;
                    } else if (keycode == 160 || keycode == 66) {
                        if (overlay.selected != null) overlay.openSelected();
                        return true;
                    } else if (keycode == 92) {
                        // Page keys move scrollOffset by scrollStep, held between 0 and maxScroll.
                        overlay.scrollOffset = Math.max(0.0F, overlay.scrollOffset - overlay.scrollStep);
                        return true;
                    } else if (keycode == 93) {
                        overlay.scrollOffset = Math.min(overlay.maxScroll, overlay.scrollOffset + overlay.scrollStep);
                        return true;
                    } else if (keycode != 112) {
                        return false;
                    } else {
                        if (overlay.selected != null) {
                            overlay.deleteSelected();
                        }
                        return true;
                    }
                } else {
                    // The back keys defer to the overlay's onBack callback and are consumed even
                    // when no callback is set.
                    Runnable cb = overlay.onBack;
                    if (cb != null) {
                        cb.run();
                    }
                    return true;
                }
            }
            case 2: {
                LanguageSelectScreen screen = (LanguageSelectScreen) target;
                // While the dialog is open it consumes every key. tappedOption holds the keyboard
                // choice: −1 none, 0 the chineseIndex option (left), 1 the traditionalChineseIndex
                // option.
                if (screen.overlayVisible) {
                    if (keycode == 4) {
                        screen.overlayVisible = false;
                        screen.tappedOption = -1;
                    } else if (keycode == 61) {
                        int cur = screen.tappedOption;
                        // Tab with no choice yet picks the option matching the current language (0
                        // when selectedLanguage is chineseIndex, else 1). Later presses toggle
                        // between 0 and 1.
                        int newcur = cur < 0
                                ? (screen.selectedLanguage == screen.chineseIndex ? 0 : 1)
                                : 1 - cur;
                        screen.tappedOption = newcur;
                        SoundManager.getInstance().play(SoundManager.SoundEffect.SELECT);
                    } else {
                        if (keycode != 62 && keycode != 66 && keycode != 160) {
                            if (keycode != 111) {
                                if (keycode == 21) {
                                    screen.tappedOption = 0;
                                    SoundManager.getInstance().play(SoundManager.SoundEffect.SELECT);
                                } else if (keycode == 22) {
                                    screen.tappedOption = 1;
                                    SoundManager.getInstance().play(SoundManager.SoundEffect.SELECT);
                                }
                                return true;
                            }
                            screen.overlayVisible = false;
                            screen.tappedOption = -1;
                            return true;
                        }
                        // Confirm keys apply the chosen option, falling back to the current
                        // language's option when nothing has been chosen.
                        int cur = screen.tappedOption;
                        if (cur < 0) {
                            cur = screen.selectedLanguage == screen.chineseIndex ? 0 : 1;
                        }
                        int newcur = cur;
                        screen.applyVariant(newcur == 0 ? screen.chineseIndex : screen.traditionalChineseIndex);
                    }
                    return true;
                } else if (keycode == 61 || keycode == 22) {
                    screen.moveFocus(1, 0);
                    return true;
                } else if (keycode == 62 || keycode == 66 || keycode == 160) {
                    // A focused traditionalChineseIndex entry opens the variant dialog when a
                    // chineseIndex exists. Choosing the language already in use clicks the back
                    // button instead of reapplying it. Anything else applies the focused language
                    // with a click and a vibration. With nothing focused, confirm also clicks
                    // back.
                    if (screen.focusedIndex >= 0) {
                        if (screen.focusedIndex == screen.traditionalChineseIndex && screen.chineseIndex >= 0) {
                            SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                            screen.showVariantDialog();
                        } else {
                            boolean sameLang = screen.selectedLanguage == screen.focusedIndex
                                    || (screen.focusedIndex == screen.traditionalChineseIndex && screen.selectedLanguage == screen.chineseIndex);
                            if (sameLang) {
                                TextButton btn = screen.backButton;
                                if (btn != null) btn.click();
                            } else {
                                SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                                HapticManager.getInstance().vibrate(4);
                                screen.applyLanguage(screen.focusedIndex);
                            }
                        }
                        return true;
                    } else {
                        TextButton btn = screen.backButton;
                        if (btn != null) btn.click();
                        return true;
                    }
                } else if (keycode == 19) {
                    screen.moveFocus(0, -1);
                    return true;
                } else if (keycode == 20) {
                    screen.moveFocus(0, 1);
                    return true;
                } else if (keycode == 21) {
                    screen.moveFocus(-1, 0);
                    return true;
                } else {
                    return false;
                }
            }
            case 3: {
                ScenarioScreen screen = (ScenarioScreen) target;
                ArrayList<?> scenarios = screen.scenarios;
                // An empty scenario list refuses every key, the back keys included.
                if (scenarios.isEmpty()) return false;
                if (keycode == 3) {
                    screen.scrollToIndex(0, false);
                    return true;
                } else if (keycode != 4 && keycode != 111) {
                    // Keys 21 and 29 step one item back and 22 and 32 one forward. Keys 19, 51 and
                    // 92 move a row back and 20, 47 and 93 a row forward.
                    if (keycode != 21 && keycode != 29) {
                        if (keycode != 19 && keycode != 51 && keycode != 92) {
                            if (keycode == 22 || keycode == 32) {
                                screen.step(1, false);
                                return true;
                            } else if (keycode == 20 || keycode == 47 || keycode == 93) {
                                screen.moveRow(1);
                                return true;
                            } else if (keycode == 62 || keycode == 66 || keycode == 160) {
                                screen.startSelected();
                                return true;
                            } else if (keycode == 123) {
                                screen.scrollToIndex(scenarios.size() - 1, false);
                                return true;
                            } else {
                                return false;
                            }
                        } else {
                            screen.moveRow(-1);
                            return true;
                        }
                    } else {
                        screen.step(-1, false);
                        return true;
                    }
                } else {
                    // Leaving plays a click and a short vibration, as the on-screen back button
                    // does.
                    SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                    HapticManager.getInstance().vibrate(4);
                    screen.game.back();
                    return true;
                }
            }
            case 4: {
                GameScreen screen = (GameScreen) target;
                if (keycode != 4 && keycode != 111) {
                    if (keycode == 22 || keycode == 61) {
                        // Tabs cycle over three values; adding 2 modulo 3 steps back without going
                        // negative, e.g. from tab 0 to 2.
                        GameScreen.setTab(screen, (screen.tabIndex + 1) % 3);
                        return true;
                    } else if (keycode == 21 || keycode == 45) {
                        GameScreen.setTab(screen, (screen.tabIndex + 2) % 3);
                        return true;
                    } else if (keycode == 33) {
                        GameScreen.setTab(screen, (screen.tabIndex + 1) % 3);
                        return true;
                    } else if (keycode == 160 || keycode == 66) {
                        GameScreen.reloadLanguage(screen);
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // Before going back, the scroller is closed, the screen state committed and
                    // the settings store saved, in this order.
                    screen.scroller.close();
                    screen.state.commit();
                    GameSettings.getInstance().save();
                    screen.game.back();
                    return true;
                }
            }
            case 5: {
                RecapScreen screen = (RecapScreen) target;
                // Keycode 3 shows page 0 and 123 shows page 7. The back keys post the same
                // ScreenFactory built with 2 that nav button 1 uses in touchUp.
                if (keycode == 3) {
                    screen.showPage(0);
                    return true;
                } else if (keycode != 4 && keycode != 111) {
                    if (keycode == 22 || keycode == 32 || keycode == 62 || keycode == 66 || keycode == 160) {
                        RecapScreen.showNext(screen);
                        return true;
                    } else if (keycode == 21 || keycode == 29 || keycode == 67) {
                        RecapScreen.showPrevious(screen);
                        return true;
                    } else if (keycode == 123) {
                        screen.showPage(7);
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    GameContext context = screen.game;
                    context.post(new ScreenFactory(context, 2));
                    return true;
                }
            }
            default: {
                StatsScreen screen = (StatsScreen) target;
                if (keycode == 3) {
                    screen.scroll.jumpTo(0.0F);
                    return true;
                } else if (keycode != 4 && keycode != 111) {
                    if (keycode == 19) {
                        // Arrow keys scroll two lines and page keys 85 percent of the list height.
                        // Confirm keys post a ScreenFactory built with 10.
                        screen.scroll.scrollBy(-screen.lineHeight * 2.0F);
                        return true;
                    } else if (keycode == 20) {
                        screen.scroll.scrollBy(screen.lineHeight * 2.0F);
                        return true;
                    } else if (keycode == 62 || keycode == 93) {
                        screen.scroll.scrollBy(screen.listHeight * 0.85F);
                        return true;
                    } else if (keycode == 92) {
                        screen.scroll.scrollBy((-screen.listHeight) * 0.85F);
                        return true;
                    } else if (keycode == 66 || keycode == 160) {
                        GameContext context = screen.game;
                        context.post(new ScreenFactory(context, 10));
                        return true;
                    } else if (keycode == 123) {
                        screen.scroll.jumpTo(screen.scroll.maxPos);
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    screen.game.back();
                    return true;
                }
            }
        }
    }

    /**
     * Handles wheel and touchpad scrolling. dy is the axis used everywhere except kind 3, which
     * takes whichever axis moved more.
     */
    @Override
    public boolean scrolled(float dx, float dy) {
        switch (kind) {
            case 0: {
                AchievementScreen screen = (AchievementScreen) target;
                // Each wheel unit scrolls by one row height.
                screen.scroll.scrollBy(AchievementScreen.rowHeight(screen) * dy);
                return true;
            }
            case 1: {
                EditorScreen screen = (EditorScreen) target;
                // The overlay decides whether the scroll is consumed.
                return screen.overlay.onScroll(dy);
            }
            case 3: {
                // The larger axis drives the carousel, so a horizontal touchpad swipe also works.
                // A zero delta is consumed without effect.
                if (Math.abs(dx) > Math.abs(dy)) dy = dx;
                if (dy == 0) return true;
                long now = System.nanoTime();
                ScenarioScreen screen = (ScenarioScreen) target;
                // Whole-number deltas come from wheel notches; fractional ones from touchpads are accumulated
                if (Math.abs(dy) >= 1 && (float) ((int) dy) == dy) {
                    // Each whole notch steps once, e.g. dy 3 steps three items forward. The
                    // fractional accumulator in drawArrow is reset and drawSelectionInfo stamps
                    // the event time.
                    screen.drawArrow = 0.0F;
                    screen.drawSelectionInfo = now;
                    int dir = dy > 0 ? 1 : -1;
                    int steps = (int) Math.abs(dy);
                    while (steps-- > 0) {
                        screen.step(dir, true);
                    }
                    return true;
                } else {
                    // The accumulator restarts after a 250 ms pause or a change of sign. On
                    // reaching one whole unit it steps one item, stores the direction in
                    // bounceCount and blocks more steps that way until startTime, 250 ms later.
                    // E.g. deltas 0.4, 0.4 and 0.3 step once at 1.1; further same-direction deltas
                    // in the next 250 ms are ignored, while opposite ones still accumulate.
                    if (now - screen.drawSelectionInfo > 250000000L
                            || Math.signum(dy) != Math.signum(screen.drawArrow)) {
                        screen.drawArrow = 0.0F;
                    }
                    screen.drawSelectionInfo = now;
                    int dir = dy > 0 ? 1 : -1;
                    if (dir != screen.bounceCount || now >= screen.startTime) {
                        screen.drawArrow += dy;
                        if (Math.abs(screen.drawArrow) >= 1.0F) {
                            screen.drawArrow = 0.0F;
                            screen.bounceCount = dir;
                            screen.startTime = now + 250000000L;
                            screen.step(dir, true);
                        }
                        return true;
                    }
                    return true;
                }
            }
            case 4: {
                GameScreen screen = (GameScreen) target;
                // Scrolls a fixed dp(50) per event in the wheel's direction, whatever its
                // magnitude, and only when the page can scroll and the menu is shown.
                if (screen.maxScroll > 0.0F && screen.menu != null && screen.menu.visible) {
                    screen.scrollBy(Math.signum(dy) * UiDraw.dp(50));
                    return true;
                }
                return false;
            }
            case 6: {
                StatsScreen screen = (StatsScreen) target;
                // Each unit scrolls at least dp(48), or 2.5 lines when that is larger; e.g.
                // lineHeight 30 gives 75 when dp(48) is smaller.
                float scrollStep = Math.max(UiDraw.dp(48), screen.lineHeight * 2.5F);
                screen.scroll.scrollBy(scrollStep * dy);
                return true;
            }
            default:
                // Kinds 2 and 5, and any kind without a case here, use the superclass behaviour.
                return super.scrolled(dx, dy);
        }
    }
}
