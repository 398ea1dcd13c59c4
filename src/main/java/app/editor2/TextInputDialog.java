/*
 * Runs a modal multi-line text editor driven by three calls: show() seeds the state and takes over
 * input, update(delta) advances the fade, caret-blink and backspace-repeat timers, and
 * render(batch) lays out and draws everything. render() also writes the dialog, text area and
 * button rectangles and maxScroll into fields. The input callbacks read those fields for hit
 * testing and scroll clamping, so input always works against the geometry of the last drawn frame.
 * Ctrl+enter or the confirm button hides the dialog and then hands the text to the listener;
 * escape or the cancel button only hides it.
 */
package app.editor2;

import app.core.AppSupport;
import app.core.Budget;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.game.SoundManager;
import app.game.SoundManager.SoundEffect;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import app.input.InputAdapter;
import com.badlogic.gdx.InputProcessor;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * A modal <em>multi-line</em> text editor dialog with a wrapped, scrollable
 * text area, a character counter and cancel / confirm buttons.
 * <p>
 * Touching the text area shows the platform software keyboard; closing the
 * dialog hides it again. While active it installs itself as the
 * {@link InputProcessor} and restores the previously active processor on close,
 * so the editor keeps receiving its input afterwards.
 */
public final class TextInputDialog extends InputAdapter {

    /**
     * Receives the confirmed text when the dialog is accepted.
     */
    public interface ConfirmListener {

        /**
         * Called once the user confirms the dialog.
         *
         * @param text the text as edited by the user
         */
        public abstract void onConfirm(String text);
    }

    /**
     * Backspace auto-repeat delay in seconds.
     */
    private static final float REPEAT_DELAY = 0.4f;

    /**
     * Backspace auto-repeat interval in seconds.
     */
    private static final float REPEAT_INTERVAL = 0.04f;

    /**
     * Seconds for the open fade.
     */
    private static final float FADE_TIME = 0.2f;

    /**
     * Unscaled pixels scrolled per mouse-wheel step.
     */
    private static final int SCROLL_STEP = 30;

    /**
     * Whether the dialog is currently shown.
     */
    public boolean active = false;

    /**
     * Current dialog title.
     */
    public String title = "";

    /**
     * Current edited text.
     */
    public String text = "";

    /**
     * Placeholder shown while the text is empty.
     */
    public String placeholder = "";

    /**
     * Maximum number of characters the user may type or paste.
     */
    public int maxLength = 4000;

    /**
     * Listener notified on confirmation.
     */
    public ConfirmListener listener;

    // Dialog, text area and button layout, computed in render().
    public int dialogX, dialogY, dialogWidth, dialogHeight;
    public int textAreaX, textAreaY, textAreaWidth, textAreaHeight;
    public int confirmX, confirmY, confirmWidth, confirmHeight;
    public int cancelX, cancelY, cancelWidth, cancelHeight;

    public boolean confirmPressed = false;
    public boolean cancelPressed = false;
    public boolean confirmHovered = false;
    public boolean cancelHovered = false;

    // Scroll state of the text area.
    public float scrollOffset = 0f;
    public float maxScroll = 0f;
    public boolean dragging = false;
    public int dragStartY = 0;
    public float dragStartScroll = 0f;
    public float caretBlinkTimer = 0f;

    // Fade state
    public float fadeTimer = 0f;

    public boolean backspaceHeld = false;
    public float repeatTimer = 0f;

    /**
     * Processor that received input before the dialog, restored on close.
     */
    public InputProcessor previousProcessor;

    /**
     * Reusable tint buffer for draw calls, avoiding per-frame allocation.
     */
    public final Color tintColor = new Color();

    /**
     * Shows the dialog with the given title and seed text.
     *
     * @param title       the dialog title
     * @param existing    the text to edit (may be {@code null})
     * @param maxChars    the maximum number of characters to accept (at least 16)
     * @param onConfirmed the listener notified on confirmation
     */
    /** Same as show. */
    public void openText(String title, String existing, int maxChars, ConfirmListener onConfirmed) {
        show(title, existing, maxChars, onConfirmed);
    }

    public void show(String title, String existing, int maxChars, ConfirmListener onConfirmed) {
        this.title = title != null ? title : "";
        // Seed text is not cut to maxLength, so a longer seed is kept whole; typing and pasting
        // then add nothing until the text is shorter than maxLength.
        this.text = existing != null ? existing : "";
        this.placeholder = "";

        // Enforces a floor of 16, so a request for 5 characters still allows 16.
        this.maxLength = Math.max(16, maxChars);
        this.listener = onConfirmed;
        this.active = true;
        this.fadeTimer = 0f;
        this.scrollOffset = 0f;
        this.confirmPressed = false;
        this.cancelPressed = false;

        // take over input, remembering whoever was active before
        InputProcessor current = Budget.inputHandler.getInputProcessor();
        // Showing again while already active keeps the processor remembered on the first show,
        // instead of remembering the dialog itself.
        if (current != this) {
            previousProcessor = current;
        }
        AppSupport.inputHandler.setInputProcessor(this);

        SoundManager.getInstance().play(SoundEffect.SCREEN_TRANSITION);
    }

    /**
     * Advances the fade and auto-repeat timers by one frame.
     *
     * @param delta the frame delta time in seconds
     */
    public void update(float delta) {
        if (!active) {
            return;
        }
        fadeTimer = fadeTimer + delta;
        caretBlinkTimer = caretBlinkTimer + delta;

        // auto-repeat the backspace key while held
        if (backspaceHeld) {
            // Example with REPEAT_DELAY 0.4: at a timer of 0.41 one character is deleted and the
            // timer drops to 0.37, so the next deletion waits until another 0.03 s has passed.
            // After the initial delay this gives about one deletion per REPEAT_INTERVAL.
            repeatTimer = repeatTimer + delta;
            if (repeatTimer > REPEAT_DELAY) {
                repeatTimer = repeatTimer - REPEAT_INTERVAL;
                backspace();
            }
        }
    }

    /**
     * Renders the dialog if active.
     *
     * @param batch the batch to draw with
     */
    public void render(SpriteBatch batch) {
        if (!active) {
            return;
        }

        int screenWidth = AppSupport.graphics.getWidth();
        int screenHeight = AppSupport.graphics.getHeight();
        // Ramps from 0 to 1 over FADE_TIME; at 0.1 s alpha is 0.5 and the backdrop is drawn at 0.3
        // opacity.
        float alpha = Math.min(1f, fadeTimer / FADE_TIME);

        // dim full-screen backdrop
        batch.setColor(0f, 0f, 0f, 0.6f * alpha);
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, 0, 0, screenWidth, screenHeight);

        // size and locate the dialog box
        dialogWidth = MathUtil.fitSize(40, screenWidth, UiDraw.scaled(720));
        dialogHeight = MathUtil.fitSize(40, screenHeight, UiDraw.scaled(520));
        dialogX = (screenWidth - dialogWidth) / 2;
        dialogY = (screenHeight - dialogHeight) / 2;

        batch.setColor(1f, 1f, 1f, alpha);
        UiDraw.drawPanel(batch, dialogX, dialogY, dialogWidth, dialogHeight);

        // dialog title
        tintColor.set(UiDraw.titleColor.r, UiDraw.titleColor.g, UiDraw.titleColor.b, alpha);
        UiDraw.drawCenteredText(dialogX + dialogWidth / 2, dialogY + UiDraw.scaled(26), tintColor, batch, title);

        // layout the text area and buttons
        int buttonH = UiDraw.scaled(46);
        int padding = UiDraw.scaled(24);

        textAreaX = dialogX + padding;
        textAreaY = dialogY + UiDraw.scaled(54);
        // Subtracting twice the 24-unit padding leaves equal margins on the left and right.
        textAreaWidth = dialogWidth - UiDraw.scaled(48);
        int textAreaHeightMax = MathUtil.remainingSpace(54, dialogHeight, buttonH) - UiDraw.scaled(38);
        textAreaHeight = textAreaHeightMax;

        // text area well
        batch.setColor(0f, 0f, 0f, 0.35f * alpha);
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, textAreaX, textAreaY, textAreaWidth, textAreaHeight);
        tintColor.set(UiDraw.accentColor.r, UiDraw.accentColor.g, UiDraw.accentColor.b, alpha);
        batch.setColor(tintColor);
        // Draws a 2-unit accent line along the bottom edge of the text area.
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, textAreaX, textAreaY + textAreaHeight - UiDraw.scaled(2), textAreaWidth, UiDraw.scaled(2));
        batch.setColor(Color.WHITE);

        // wrap & render the text
        int textInnerX = textAreaX + UiDraw.scaled(10);
        int textInnerW = textAreaWidth - UiDraw.scaled(20);

        // The counter below sets this shared font to 0.85, so the scale must be reset before
        // layout; otherwise the next frame would wrap the text at the smaller size.
        UiDraw.textFont.getData().setScale(1.0f, 1.0f);

        String displayedText = text.isEmpty() ? placeholder : text;
        // When the text is empty the placeholder is drawn in grey, and the caret is skipped
        // further down.
        Color textColor = text.isEmpty() ? new Color(0.75f, 0.75f, 0.75f, alpha) : new Color(1f, 1f, 1f, alpha);

        // 8 = left alignment
        GlyphLayout layout = UiDraw.sharedLayout;
        layout.setText(UiDraw.textFont, displayedText, textColor, textInnerW, 8, true);

        // Reads the wrapped height from the shared layout after the call above. Example:
        // totalHeight 500 and visibleHeight 284 give maxScroll 216; text that fits gives 0.
        int totalHeight = (int) layout.height;
        int visibleHeight = textAreaHeight - UiDraw.scaled(16);
        maxScroll = Math.max(0, totalHeight - visibleHeight);
        // Input handlers set scrollOffset from the previous frame's maxScroll, and deleting text
        // can shrink maxScroll, so the offset is pulled back into 0..maxScroll here before
        // drawing.
        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }

        // mask the text area so wrapped glyphs never bleed past its well (3089 = GL_SCISSOR_TEST)
        batch.flush();
        AppSupport.primaryStore.glEnable(3089);
        // The scissor rectangle takes a bottom-left origin while the layout uses top-down y, so y
        // is flipped: a screen 1000 high with textAreaY 200 and height 300 gives a scissor y of
        // 500.
        HdpiUtils.glScissor(
                textAreaX,
                AppSupport.graphics.getHeight() - textAreaY - textAreaHeight,
                textAreaWidth,
                textAreaHeight
        );
        // Subtracting scrollOffset moves the text up, with an 8-unit top inset.
        UiDraw.textFont.draw(batch, layout, textInnerX, textAreaY + UiDraw.scaled(8) - (int) scrollOffset);
        batch.flush();
        AppSupport.primaryStore.glDisable(3089);

        // draw the blinking caret marker at the last line of text
        boolean caretVisible = (int) (caretBlinkTimer * 2f) % 2 == 0;
        if (caretVisible && !text.isEmpty()) {
            // lays out the text with a trailing bar to find the caret line
            layout.setText(UiDraw.textFont, text + "|", new Color(1f, 1f, 1f, alpha), textInnerW, 8, true);
            int cursorY = textAreaY + UiDraw.scaled(8) - (int) scrollOffset + (int) layout.height - UiDraw.scaled(4);
            // The caret is drawn after the scissor is disabled, so this bounds check alone keeps
            // it inside the text area.
            if (cursorY > textAreaY && cursorY < textAreaY + textAreaHeight) {
                batch.setColor(1f, 1f, 1f, alpha);
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, textInnerX, cursorY, UiDraw.scaled(2), UiDraw.scaled(2));
            }
        }

        // scroll bar hint
        if (maxScroll > 0) {
            int barX = textAreaX + textAreaWidth - UiDraw.scaled(4);
            tintColor.set(UiDraw.scrollTrackColor.r, UiDraw.scrollTrackColor.g, UiDraw.scrollTrackColor.b, alpha);
            batch.setColor(tintColor);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, barX, textAreaY, UiDraw.scaled(3), textAreaHeight);

            // The handle is proportional to the visible share but at least 24 scaled units: area
            // 300 and totalHeight 899 give 300 / 900 × 300 = 100.
            int barHandleH = Math.max(UiDraw.scaled(24), (int) ((float) textAreaHeight / (totalHeight + 1) * textAreaHeight));
            // Moves the handle over the free track in proportion to scrollOffset / maxScroll. At
            // maxScroll it sits at the bottom of the area. Math.max guards the division.
            int barHandleY = textAreaY + (int) (scrollOffset / Math.max(1, maxScroll) * (textAreaHeight - barHandleH));
            tintColor.set(UiDraw.scrollThumbColor.r, UiDraw.scrollThumbColor.g, UiDraw.scrollThumbColor.b, alpha);
            batch.setColor(tintColor);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, barX, barHandleY, UiDraw.scaled(3), barHandleH);
            batch.setColor(Color.WHITE);
        }

        // char counter
        UiDraw.textFont.getData().setScale(0.85f, 0.85f);
        tintColor.set(UiDraw.mutedColor.r, UiDraw.mutedColor.g, UiDraw.mutedColor.b, alpha);
        // Example: 120 characters with the default limit give "120 / 4000".
        String counter = text.length() + " / " + maxLength;
        layout.setText(UiDraw.textFont, counter);
        // Right-aligns the counter with the text area's right edge, just below the area.
        UiDraw.drawText(
                textAreaX + textAreaWidth - (int) layout.width,
                textAreaY + textAreaHeight + UiDraw.scaled(4),
                tintColor,
                batch,
                counter
        );

        // buttons
        int buttonW = MathUtil.splitSpace(16, textAreaWidth, 2);

        cancelX = textAreaX;
        cancelY = dialogY + dialogHeight - buttonH - UiDraw.scaled(18);
        cancelWidth = buttonW;
        cancelHeight = buttonH;

        // Confirm sits to the right of cancel with a 16-unit gap; both use the same width and the
        // same y.
        confirmX = textAreaX + buttonW + UiDraw.scaled(16);
        confirmY = cancelY;
        confirmWidth = buttonW;
        confirmHeight = buttonH;

        drawButton(batch, cancelX, cancelY, cancelWidth, cancelHeight, LanguageManager.translate("btn_cancel"), UiDraw.cancelColor, cancelPressed, cancelHovered, alpha);
        drawButton(batch, confirmX, confirmY, confirmWidth, confirmHeight, LanguageManager.translate("btn_confirm"), UiDraw.confirmColor, confirmPressed, confirmHovered, alpha);
        batch.setColor(Color.WHITE);
    }

    /**
     * Draws one button with label.
     *
     * @param batch   the batch
     * @param x       button x
     * @param y       button y
     * @param width   button width
     * @param height  button height
     * @param label   button label text
     * @param bgColor button background color
     * @param pressed true if currently pressed
     * @param hovered true if hovered
     * @param alpha   fade alpha
     */
    public void drawButton(SpriteBatch batch, int x, int y, int width, int height, String label, Color bgColor, boolean pressed, boolean hovered, float alpha) {

        tintColor.set(bgColor.r, bgColor.g, bgColor.b, alpha);
        // Hover lightens the color 15 % toward white, but only while the button is not pressed.
        if (hovered && !pressed) {
            tintColor.lerp(Color.WHITE, 0.15f);
        }

        // The pressed state picks frame 2. The same value also goes into both label-centering
        // calls.
        int frame = pressed ? 2 : 0;
        UiDraw.drawButtonFrame(x, y, width, height, frame, tintColor, batch);

        UiDraw.buttonFont.getData().setScale(1.0f, 1.0f);
        GlyphLayout layout = UiDraw.sharedLayout;
        layout.setText(UiDraw.buttonFont, label);

        int textX = LayoutMath.centeredPosition(width, (int) layout.width, 2, x, frame);
        int textY = LayoutMath.centeredPosition(height, (int) layout.height, 2, y, frame);
        UiDraw.drawButtonText(textX, textY, Color.WHITE, batch, label);
    }

    /**
     * Closes the dialog and restores the previously active input processor.
     */
    public void hide() {
        active = false;
        backspaceHeld = false;
        // The keyboard is always hidden, even when the dialog no longer owns input.
        AppSupport.inputHandler.setOnscreenKeyboardVisible(false);
        // Restores the previous processor only if the dialog still owns input, so a processor
        // installed meanwhile is left alone; a self-reference restores null.
        if (Budget.inputHandler.getInputProcessor() == this) {
            InputProcessor restore = previousProcessor;
            AppSupport.inputHandler.setInputProcessor(restore != this ? restore : null);
        }
        previousProcessor = null;
    }

    /**
     * Removes the last character, if any.
     */
    public void backspace() {
        // Does nothing on empty text; otherwise shows the caret at once and jumps to the bottom
        // using the last rendered maxScroll.
        if (text.length() > 0) {
            text = com.esotericsoftware.kryonet.a_2.f(1, 0, text);
            caretBlinkTimer = 0f;
            scrollOffset = maxScroll;
        }
    }

    // ===================================================================
    // input-processor behaviour
    // key codes: 67 backspace, 111 escape, 66 enter, 50 V, 31 C,
    // 129 / 130 left / right control
    // ===================================================================

    @Override
    public boolean keyDown(int keycode) {
        if (!active) {
            return false;
        }

        // Either control key counts as the modifier.
        boolean isCtrlDown = AppSupport.inputHandler.isKeyPressed(129) || AppSupport.inputHandler.isKeyPressed(130);

        if (keycode == 67) {
            // Deletes one character at once and restarts the repeat timer; update() repeats the
            // deletion while held, and keyUp clears the flag.
            backspaceHeld = true;
            repeatTimer = 0f;
            backspace();
        } else if (keycode == 111) {
            SoundManager.getInstance().play(SoundEffect.BUTTON_CLICK);
            hide();
        } else if (isCtrlDown && keycode == 66) {
            // confirm on ctrl+enter
            ConfirmListener callback = listener;
            String outputText = text;
            SoundManager.getInstance().play(SoundEffect.BUTTON_CLICK);
            hide();
            if (callback != null) {
                callback.onConfirm(outputText);
            }
        } else if (isCtrlDown && keycode == 50) {
            // paste from the platform clipboard
            String clip = Budget.platformConfig.getClipboard().getContents();
            if (clip != null) {
                // Keeps newlines and printable characters but drops carriage returns and other
                // control characters, so "a\r\nb" pastes as "a\nb". Characters past maxLength are
                // skipped, not truncated mid-loop.
                for (int i = 0; i < clip.length(); i++) {
                    char ch = clip.charAt(i);
                    if (ch == '\r') {
                        // skip carriage returns, keep plain newlines
                        continue;
                    }
                    if (ch == '\n' || ch >= ' ') {
                        if (text.length() < maxLength) {
                            text = text + ch;
                        }
                    }
                }
                scrollOffset = maxScroll;
            }
        } else if (isCtrlDown && keycode == 31) {
            // copy to the platform clipboard
            Budget.platformConfig.getClipboard().setContents(text);
        }
        // Every key is consumed while active, so none reach the editor beneath.
        return true;
    }

    @Override
    public boolean keyTyped(char character) {
        if (!active) {
            return false;
        }

        // do not let typed control characters duplicate the key-down handling
        if (AppSupport.inputHandler.isKeyPressed(129) || AppSupport.inputHandler.isKeyPressed(130)) {
            return false;
        }

        // Consumed without change because deletion already happens on the backspace key-down and
        // its auto-repeat.
        if (character == '\b' || character == 127) {
            return true;

        } else if (character == '\r' || character == '\n') {
            // allow typing ENTER manually to create new lines
            if (text.length() < maxLength) {
                text = text + "\n";
                caretBlinkTimer = 0f;
                scrollOffset = maxScroll;
            }
        } else if (character >= ' ') {
            if (text.length() < maxLength) {
                text = text + character;
                caretBlinkTimer = 0f;
                scrollOffset = maxScroll;
            }
        }
        return true;
    }

    @Override
    public boolean keyUp(int keycode) {
        if (!active) {
            return false;
        }
        if (keycode == 67) {
            backspaceHeld = false;
        }
        return true;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        if (!active) {
            return false;
        }
        // Hover uses the rectangles stored by the last render().
        confirmHovered = isInside(screenX, screenY, confirmX, confirmY, confirmWidth, confirmHeight);
        cancelHovered = isInside(screenX, screenY, cancelX, cancelY, cancelWidth, cancelHeight);
        return true;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        if (!active) {
            return false;
        }
        // amountY > 0: mouse wheel scrolling down
        scrollOffset = MathUtil.scrollClamped(amountY, UiDraw.scaled(SCROLL_STEP), scrollOffset, maxScroll, 0f);
        return true;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if (!active) {
            // safety cleanup if the processor was left registered after the dialog closed
            if (Budget.inputHandler.getInputProcessor() == this) {
                InputProcessor previous = previousProcessor;
                if (previous != null && previous != this) {
                    AppSupport.inputHandler.setInputProcessor(previous);
                    previousProcessor = null;
                }
            }
            return false;
        }

        // Checked in this order: confirm, then cancel, then the text area. A touch anywhere else
        // is consumed with no effect.
        if (isInside(screenX, screenY, confirmX, confirmY, confirmWidth, confirmHeight)) {
            confirmPressed = true;
        } else if (isInside(screenX, screenY, cancelX, cancelY, cancelWidth, cancelHeight)) {
            cancelPressed = true;
        } else if (isInside(screenX, screenY, textAreaX, textAreaY, textAreaWidth, textAreaHeight)) {
            // A touch in the text area both raises the software keyboard and starts a scroll drag
            // from the current offset.
            AppSupport.inputHandler.setOnscreenKeyboardVisible(true);
            dragging = true;
            dragStartY = screenY;
            dragStartScroll = scrollOffset;
        }
        return true;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (!active) {
            return false;
        }
        // No drag scrolling when the text fits, since maxScroll is then 0.
        if (dragging && maxScroll > 0) {
            // The delta is positive when the finger moves up: from y 400 to 350 gives 50, relative
            // to the offset at touch-down.
            scrollOffset = LayoutMath.offsetClamped(dragStartScroll, dragStartY - screenY, maxScroll, 0f);
        }
        return true;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (!active) {
            return false;
        }
        // Any release ends a text-area drag.
        dragging = false;
        if (confirmPressed) {
            confirmPressed = false;
            // Confirm and cancel act only when the release lands inside the same button that was
            // pressed, so sliding off the button aborts.
            if (isInside(screenX, screenY, confirmX, confirmY, confirmWidth, confirmHeight)) {
                ConfirmListener callback = listener;
                String outputText = text;
                SoundManager.getInstance().play(SoundEffect.BUTTON_CLICK);
                hide();
                if (callback != null) {
                    callback.onConfirm(outputText);
                }
            }
        } else if (cancelPressed) {
            cancelPressed = false;
            if (isInside(screenX, screenY, cancelX, cancelY, cancelWidth, cancelHeight)) {
                SoundManager.getInstance().play(SoundEffect.BUTTON_CLICK);
                hide();
            }
        }
        return true;
    }

    /**
     * Checks whether a point lies inside a rectangle.
     *
     * @param px     point x
     * @param py     point y
     * @param rectX  rectangle x
     * @param rectY  rectangle y
     * @param rectW  rectangle width
     * @param rectH  rectangle height
     * @return true if the point is inside the rectangle
     */
    public static boolean isInside(int px, int py, int rectX, int rectY, int rectW, int rectH) {
        // Both edges are inclusive: a rectangle at x 10 with width 20 accepts x 10 through 30.
        return px >= rectX && px <= rectX + rectW && py >= rectY && py <= rectY + rectH;
    }
}
