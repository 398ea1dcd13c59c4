/*
 * Shows a modal text-entry dialog that installs itself as the input processor while open and hands
 * input back when it closes. open resets the state and sizes the slider range. tick advances the
 * fade-in, the cursor blink, the held-backspace repeat and the slider's edge growth. paint draws
 * everything and also stores every hit rectangle (text box, step buttons, slider, OK, Cancel) that
 * the mouse and touch handlers test, so paint must run before touches land where expected. Buttons
 * act on touch-up only when the touch-down started on the same button. Numeric text gets four step
 * buttons and a slider, stepping by hundredths or tenths when the text contains a '.' and by whole
 * numbers otherwise.
 */
package app.editor2;

import app.core.AppSupport;
import app.core.Align;
import app.core.Budget;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.LayoutMath;
import app.editor.Theme;
import app.game.SoundManager;
import app.input.InputAdapter;
import com.badlogic.gdx.InputProcessor;
import app.layout.CenterMath;
import app.util.MathUtil;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.esotericsoftware.kryonet.a_2;
import java.util.Locale;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Text/number input dialog. Numeric values get four step buttons and a slider (drag to set).
 * Supports both keyboard (PC) and touch (Android).
 */
public final class NumberInputDialog extends InputAdapter {
    /**
     * False after hide; tick and paint then do nothing, and every input handler returns false
     * except touchDown's hand-back branch.
     */
    public boolean active = false;
    public String title = "";
    public String text = "";
    public String hint = "";

    /** Whether touch Y coordinates are already top-down. */
    public boolean topDown = true;
    /**
     * Seconds since open; paint turns the first 0.2 s into a fade and scale-in.
     */
    public float elapsed = 0f;
    /**
     * Cursor blink clock, reset to 0 after each edit so the cursor shows at once.
     */
    public float blinkTime = 0f;
    /**
     * Set by touchDown inside the button and acted on in touchUp only if the release is still
     * inside it; paint draws the button in pressed state meanwhile.
     */
    public boolean okPressed = false;
    public boolean cancelPressed = false;

    /**
     * Set by a plain DEL key-down and cleared on its key-up; while it is set, tick repeats
     * backspace using repeatTimer.
     */
    public boolean backspaceHeld = false;
    public float repeatTimer = 0f;

    /** When true, the next typed character replaces the existing text ("select all then type"). */
    public boolean replaceOnType = false;

    /**
     * Scratch color reused for every tinted draw in paint and refilled before each use, so one
     * allocation serves the whole frame.
     */
    public final Color buttonColor = new Color();

    /**
     * True from a touch-down on the slider until the next touch-up; tick reapplies dragScreenX
     * every frame while it is set.
     */
    public boolean sliderDragging = false;
    /** Value range covered by the slider. */
    public double numpadSliderMin = 0.0;
    /**
     * open and paint widen this range around the current value, and holding past either end of the
     * slider widens it further.
     */
    public double numpadSliderMax = 10.0;
    /**
     * Last touch X of a slider drag, kept so tick can keep applying it while the finger is still,
     * which lets the range keep growing at the ends.
     */
    public int dragScreenX = 0;

    /** Hovered/pressed step button index 0..3, or -1. */
    public int hoveredStepIndex = -1;
    /**
     * Index of the step button that received the touch-down; the step is applied in touchUp only
     * if the release is on that same button.
     */
    public int pressedStepIndex = -1;
    /**
     * Top of the step-button row, written by paint and read by the hit tests in mouseMoved,
     * touchDown and touchUp.
     */
    public int stepRowY;


    // Coordinate state (top-left)
    public int dialogX, dialogY, dialogW, dialogH;
    /**
     * These rectangles are all written by paint from the current scaled dialog size and used as
     * top-left hit boxes by the input handlers.
     */
    public int okX, okY, okW, okH;
    public int cancelX, cancelY, cancelW, cancelH;
    public int textX, textY, textW, textH;
    public int sliderX, sliderY, sliderW, sliderH;

    /** X position for each of the four step buttons. */
    public final int[] stepButtonX = new int[4];

    /**
     * Receives onConfirm or onCancel after the dialog hides; may be null, in which case closing
     * only hides.
     */
    public Listener listener;

    /** Input processor to restore when the dialog closes. */
    public InputProcessor previousInputProcessor;

    /**
     * Resets per-session state and installs the dialog as the input processor. Numeric initial
     * text sets the slider range: "25" gives max = max(10, 50) = 50 and min 0, while "-3" gives
     * max = max(10, 6) = 10 and min -6. A null initialText becomes empty, which is not numeric, so
     * the range from the last session is kept. replaceOnType and blinkTime are not reset here.
     */
    /** Same as open. */
    public final void showPrompt(String title, String initialText, String hint, Listener listener) {
        open(title, initialText, hint, listener);
    }

    /** Same as open. */
    public final void prompt(String title, String initialText, String hint, Listener listener) {
        open(title, initialText, hint, listener);
    }

    /** Same as open. */
    public final void show(String title, String initialText, String hint, Listener listener) {
        open(title, initialText, hint, listener);
    }

    /** Same as open (the save list's naming dialog). */
    public final void showInput(String title, String initialText, String hint, Listener listener) {
        open(title, initialText, hint, listener);
    }

    /** Same as open (the text-entry form DiplomacyPanel3 uses for alliance names). */
    public final void showTextInput(String title, String initialText, String hint, Listener listener) {
        open(title, initialText, hint, listener);
    }

    public final void open(
        String title,
        String initialText,
        String hint,
        Listener listener
    ) {
        this.title = title;
        this.text = initialText == null ? "" : initialText;
        this.hint = hint;
        this.listener = listener;
        this.active = true;
        this.backspaceHeld = false;
        this.elapsed = 0f;
        this.okPressed = false;
        this.cancelPressed = false;
        this.sliderDragging = false;
        this.dragScreenX = 0;
        this.hoveredStepIndex = -1;
        this.pressedStepIndex = -1;
        try {
            if (isNumber()) {
                double v = Double.parseDouble(text.trim());
                this.numpadSliderMax = Math.max(10.0, Math.abs(v) * 2.0);
                if (v < 0) this.numpadSliderMin = v * 2.0;
                else this.numpadSliderMin = 0.0;
            }
        } catch (Exception ignored) {}

        // Only a processor other than this dialog is remembered, so opening again while the dialog
        // is already installed keeps the earlier processor for hide to restore.
        InputProcessor proc = Budget.inputHandler.getInputProcessor();
        if (proc != this) previousInputProcessor = proc;
        AppSupport.inputHandler.setInputProcessor(this);
        SoundManager.getInstance().play(SoundManager.SoundEffect.SCREEN_TRANSITION);
    }

    /**
     * Text counts as numeric when, once trimmed, Double.parseDouble accepts it; null, blank or
     * unparsable text gives false. Exponent forms such as "1e3" pass but contain no '.', so they
     * get whole-number steps. paint and the handlers call this on every use, so typing a letter
     * hides the step row and slider at once.
     */
    public final boolean isNumber() {
        String txt = this.text;
        if (txt == null) return false;
        String t = txt.trim();
        if (t.isEmpty()) return false;
        try {
            Double.parseDouble(t);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Hide dialog and restore previous input processor. */
    public final void hide() {
        // Clearing active first sends any later events into the handlers' inactive branches.
        active = false;
        AppSupport.inputHandler.setOnscreenKeyboardVisible(false);
        // Restore the input processor that was active before the dialog
        if (Budget.inputHandler.getInputProcessor() == this) {
            AppSupport.inputHandler.setInputProcessor(previousInputProcessor == this ? null : previousInputProcessor);
        }
        // Cleared so the next open records a fresh processor.
        previousInputProcessor = null;
    }

    /**
     * Called every frame; it only advances state while active.
     */
    public final void tick(float dt) {
        if (!active) return;
        elapsed += dt;
        blinkTime += dt;
        if (sliderDragging) {
            // Passing dt > 0 lets a finger held beyond a slider end keep growing the range; touch
            // events pass 0 and never grow it.
            updateSliderFromTouch(dt, this.dragScreenX);
        }
        if (backspaceHeld) {
            repeatTimer += dt;
            // After the initial delay, repeat roughly every 0.04 s.
            if (repeatTimer > 0.4f) {
                // Subtracting instead of resetting keeps the remainder, so at 60 fps the timer
                // drops under 0.4 after each repeat and climbs back over it within about three
                // frames; at most one backspace runs per tick.
                repeatTimer -= 0.04f;
                backspace();
            }
        }
    }

    /**
     * Draws the dim overlay and the dialog and stores every hit rectangle for the input handlers.
     * Every draw uses alpha authorProgress, so the dialog and background fade in together over 0.2
     * s.
     */
    public final void paint(SpriteBatch batch) {
        if (!active) return;
        topDown = true;

        final int sw = AppSupport.graphics.getWidth();
        final int sh = AppSupport.graphics.getHeight();

        // Example: 0.1 s after open this is 0.5, giving a background alpha of 0.3 and a dialog
        // scale of 0.85 + 0.075 = 0.925.
        final float authorProgress = Math.min(1f, elapsed / 0.2f);
        final float backgroundAlpha = 0.6f * authorProgress;
        batch.setColor(0f, 0f, 0f, backgroundAlpha);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(
            batch,
            0,
            0,
            sw,
            sh
        );

        dialogW = MathUtil.clampSize(
            40,
            sw,
            Theme.dp(500)
        );
        // Numeric text gets a taller dialog (320 dp against 200 dp) to fit the step row and
        // slider; the height switches the moment the text becomes or stops being numeric.
        dialogH = Theme.dp(isNumber() ? 320 : 200);
        float scale = 0.85f + authorProgress * 0.15f;
        // The scaled size is centered horizontally and stored back into dialogW and dialogH, so
        // hit tests during the fade-in use the smaller box; the top edge stays at dp(30).
        int dw = (int) (dialogW * scale);
        int dh = (int) (dialogH * scale);
        dialogX = (sw - dw) / 2;
        dialogY = Theme.dp(
            30
        );
        dialogW = dw;
        dialogH = dh;

        batch.setColor(1f, 1f, 1f, authorProgress);
        Theme.drawPanel(
            batch,
            dialogX,
            dialogY,
            dialogW,
            dialogH
        );

        buttonColor.set(
            Theme.accentColor.r,
            Theme.accentColor.g,
            Theme.accentColor.b,
            authorProgress
        );
        Theme.drawCenteredText(
            dialogX + dialogW / 2,
            dialogY + Theme.dp(25),
            buttonColor,
            batch,
            title
        );

        int pad = 30;
        // The text box ends up dp(60) below the dialog top (45 plus 15) and is inset dp(30) on
        // both sides.
        textY =
            dialogY +
            Theme.dp(
                45
            );
        textW = dialogW - Theme.dp(
            pad * 2
        );
        textH = Theme.dp(
            44
        );
        textX = dialogX + Theme.dp(
            pad
        );
        textY += Theme.dp(
            15
        );
        batch.setColor(
            0,
            0,
            0,
            0.4f * authorProgress
        );
        ImageManager.getImage(
            ImageAssets.pixelImage
        ).drawAtSize(
            batch,
            textX,
            textY,
            textW,
            textH
        );
        batch.setColor(
            Theme.underlineColor.r,
            Theme.underlineColor.g,
            Theme.underlineColor.b,
            authorProgress
        );
        ImageManager.getImage(
            ImageAssets.pixelImage
        ).drawAtSize(
            batch,
            textX,
            textY + textH - Theme.dp(
                2
            ),
            textW,
            Theme.dp(
                2
            )
        );

        String displayText = text;
        // In select-all mode, a translucent blue box as wide as the measured text marks what the
        // next keystroke will replace.
        if (replaceOnType && !text.isEmpty()) {
            Theme.glyphLayout.setText(
                Theme.textFont,
                displayText
            );
            float tw = Theme.glyphLayout.width;
            batch.setColor(
                0.2f,
                0.4f,
                0.8f,
                0.7f * authorProgress
            );
            ImageManager.getImage(
                ImageAssets.pixelImage
            ).drawAtSize(
                batch,
                textX + Theme.dp(
                    8
                ),
                textY + Theme.dp(
                    5
                ),
                (int) tw + Theme.dp(
                    4
                ),
                textH - Theme.dp(
                    10
                )
            );
        }
        Theme.textFont.getData().setScale(
            1f,
            1f
        );
        // Empty text shows the hint in light grey; otherwise the real text is drawn in white.
        if (text.isEmpty() && !hint.isEmpty()) {
            Theme.glyphLayout.setText(
                Theme.textFont,
                hint
            );
            buttonColor.set(
                0.85f,
                0.85f,
                0.85f,
                authorProgress
            );
            Theme.drawText(
                textX + Theme.dp(
                    10
                ),
                Align.center(
                    textH,
                    (int) Theme.glyphLayout.height,
                    2,
                    textY
                ),
                buttonColor,
                batch,
                hint
            );
        } else {
            buttonColor.set(
                1,
                1,
                1,
                authorProgress
            );
            Theme.drawText(
                textX + Theme.dp(
                    10
                ),
                Align.center(
                    textH,
                    (int) Theme.glyphLayout.height,
                    2,
                    textY
                ),
                buttonColor,
                batch,
                displayText
            );
        }

        // (int)(blinkTime * 2) is even for the first half of each second, so the cursor shows for
        // 0.5 s and hides for 0.5 s; it is not drawn in select-all mode.
        if ((int) (blinkTime * 2) % 2 == 0 && !replaceOnType) {
            Theme.glyphLayout.setText(
                Theme.textFont,
                displayText
            );
            float textWidth = Theme.glyphLayout.width;
            // The cursor sits after the measured text width; empty text uses no width so the
            // cursor stays at the box's left edge.
            int cursorX =
                textX +
                Theme.dp(
                    12
                ) +
                (text.isEmpty()
                    ? 0
                    : (int) textWidth);
            batch.setColor(
                1,
                1,
                1,
                authorProgress
            );
            ImageManager.getImage(
                ImageAssets.pixelImage
            ).drawAtSize(
                batch,
                cursorX,
                textY +
                    Theme.dp(
                        10
                    ),
                Theme.dp(
                    2
                ),
                textH -
                    Theme.dp(
                        20
                    )
            );
        }

        // The step row and slider exist only for numeric text, and the handlers skip their hit
        // tests through the same isNumber check.
        if (isNumber()) {
            int buttonW = Theme.dp(80);
            int buttonH = Theme.dp(32);
            int buttonGap = Theme.dp(10);
            // Total row width is 4 * 80 + 3 * 10 = 350 dp.
            int totalW = 4 * buttonW + 3 * buttonGap;
            int startX = Align.center(dialogW, totalW, 2, dialogX);
            stepRowY = textY + textH + Theme.dp(15);


            // Labels use the same '.' test as the step logic in touchUp, so they always match the
            // amounts applied.
            String[] labels = (text != null && text.contains(".")) ? new String[] { "-0.1", "-0.01", "+0.01", "+0.1" } : new String[] { "-10", "-1", "+1", "+10" };
            for (int i = 0; i < 4; i++) {
                int x = startX + i * (buttonW + buttonGap);
                stepButtonX[i] = x;
                boolean hovered = hoveredStepIndex == i;
                boolean pressed = pressedStepIndex == i;
                int state = pressed ? 2 : 0;
                Color c = hovered ? Theme.hoverColor : Theme.stepButtonColor;
                batch.setColor(c.r, c.g, c.b, authorProgress);
                Theme.drawButton(x, stepRowY, buttonW, buttonH, state, c, batch);
                Theme.textFont.getData().setScale(1f, 1f);
                Theme.glyphLayout.setText(Theme.textFont, labels[i]);
                buttonColor.set(1f, 1f, 1f, authorProgress);
                Theme.drawLabel(CenterMath.offset(buttonW, 2, x, state), CenterMath.offset(buttonH, 2, stepRowY, state), buttonColor, batch, labels[i]);
            }

            int sliderTopY = stepRowY + buttonH;

            sliderW = dialogW - Theme.dp(60);
            sliderH = Theme.dp(32);
            sliderX = dialogX + Theme.dp(30);
            // The slider track sits dp(20) below the step row and is inset dp(30) from each side
            // of the dialog.
            sliderY = sliderTopY + Theme.dp(20);

            double v = 0;
            try {
                v = Double.parseDouble(text.trim());
            } catch (Exception e) {}

            // The range only grows here and never shrinks: a value of 40 with max 10 raises max to
            // 60, and a value of -4 with min 0 lowers min to min(-6, -10) = -10.
            if (v > this.numpadSliderMax) this.numpadSliderMax = Math.max(v * 1.5, 10.0);
            if (v < this.numpadSliderMin) this.numpadSliderMin = Math.min(v * 1.5, -10.0);

            batch.setColor(0.1f, 0.1f, 0.1f, authorProgress);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, sliderX, sliderY + sliderH / 2 - Theme.dp(4), sliderW, Theme.dp(8));

            
            // ratio places the value within the range and is clamped to [0, 1] so the fill and
            // handle stay on the track; with min 0, max 10 and a value of 4, the fill covers 40%
            // of sliderW.
            double range = this.numpadSliderMax - this.numpadSliderMin;
            double ratio = 0;
            if (range > 0) {
                ratio = Math.max(0, Math.min(1, (v - this.numpadSliderMin) / range));
            }
            batch.setColor(Theme.accentColor.r, Theme.accentColor.g, Theme.accentColor.b, authorProgress);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, sliderX, sliderY + sliderH / 2 - Theme.dp(4), (int)(sliderW * ratio), Theme.dp(8));
            int hW = Theme.dp(16), hH = Theme.dp(24);
            // The handle is centered on the end of the fill, so at ratio 0 or 1 it overhangs the
            // track by half its width.
            int hX = sliderX + (int)(sliderW * ratio) - hW / 2;
            int hY = sliderY + sliderH / 2 - hH / 2;
            batch.setColor(0.8f, 0.8f, 0.8f, authorProgress);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, hX, hY, hW, hH);
            batch.setColor(0.5f, 0.5f, 0.5f, authorProgress);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, hX, hY, hW, Theme.dp(2));
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, hX, hY + hH - Theme.dp(2), hW, Theme.dp(2));
        }

        // Cancel and OK sit side by side, dp(10) to either side of the dialog's center line and
        // dp(20) above its bottom edge.
        cancelW = Theme.dp(120);
        cancelH = Theme.dp(40);
        cancelX =
            dialogX +
            dialogW / 2 -
            cancelW -
            Theme.dp(10);
        cancelY =
            dialogY +
            dialogH -
            cancelH -
            Theme.dp(20);
        okW = Theme.dp(120);
        okH = Theme.dp(40);
        okX =
            dialogX + dialogW / 2 + Theme.dp(10);
        okY =
            dialogY +
            dialogH -
            okH -
            Theme.dp(20);

        int cancelState = cancelPressed ? 2 : 0;
        int okState = okPressed ? 2 : 0;
        buttonColor.set(
            0.3f,
            0.3f,
            0.3f,
            authorProgress
        );
        Theme.drawButton(
            cancelX,
            cancelY,
            cancelW,
            cancelH,
            cancelState,
            buttonColor,
            batch
        );
        buttonColor.set(
            0.2f,
            0.4f,
            0.2f,
            authorProgress
        );
        Theme.drawButton(
            okX,
            okY,
            okW,
            okH,
            okState,
            buttonColor,
            batch
        );
        // A null translation falls back to English text; translate is called twice per label on
        // every frame.
        String cancelTxt = (LanguageManager.translate(
            "menu_cancel"
        ) != null)
            ? LanguageManager.translate(
                  "menu_cancel"
              )
            : "Cancel";
        String okTxt = (LanguageManager.translate(
            "menu_ok"
        ) != null)
            ? LanguageManager.translate(
                  "menu_ok"
              )
            : "OK";

        Theme.glyphLayout.setText(
            Theme.buttonFont,
            cancelTxt
        );
        buttonColor.set(
            1,
            1,
            1,
            authorProgress
        );
        Theme.drawButtonText(
            LayoutMath.centerShifted(
                cancelW,
                (int) Theme.glyphLayout.width,
                2,
                cancelX,
                cancelState
            ),
            LayoutMath.centerShifted(
                cancelH,
                (int) Theme.glyphLayout.height,
                2,
                cancelY,
                cancelState
            ),
            buttonColor,
            batch,
            cancelTxt
        );

        Theme.glyphLayout.setText(
            Theme.buttonFont,
            okTxt
        );
        buttonColor.set(
            1,
            1,
            1,
            authorProgress
        );
        Theme.drawButtonText(
            LayoutMath.centerShifted(
                okW,
                (int) Theme.glyphLayout.width,
                2,
                okX,
                okState
            ),
            LayoutMath.centerShifted(
                okH,
                (int) Theme.glyphLayout.height,
                2,
                okY,
                okState
            ),
            buttonColor,
            batch,
            okTxt
        );

        // Leaves the batch color white for whatever draws next.
        batch.setColor(Color.WHITE);
    }

    /**
     * Hides before calling onConfirm, so the earlier input processor is back in place when the
     * listener runs with the final text.
     */
    public final void confirm() {
        hide();
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        if (listener != null) {
            listener.onConfirm(text);
        }
    }

    public interface Listener {
        void onConfirm(String text);
        void onCancel();
    }

    /**
     * Listener whose implementations name the confirm and cancel callbacks in their own words;
     * each implementation overrides one of them, and the others stay no-ops.
     */
    public interface Listener2 extends Listener {
        @Override
        default void onConfirm(String text) {
            onText(text); onSubmit(text); onTextEntered(text); onNameEntered(text); onEntered(text); onInput(text);
        }
        default void onText(String text) { }
        default void onSubmit(String text) { }
        default void onTextEntered(String text) { }
        default void onNameEntered(String text) { }
        default void onEntered(String text) { }
        default void onInput(String text) { }
        @Override
        default void onCancel() { onCancelled(); onCanceled(); }
        default void onCancelled() { }
        default void onCanceled() { }
    }

    /** A Listener2 that is also told when the dialog starts. */
    public interface InputListener extends Listener2 {
        default void onStart() { }
    }

    // InputProcessor implementation

    @Override
    public final boolean keyDown(int keycode) {
        if (!active) return false;

        // Ctrl state is read from the input handler rather than the event, so either Ctrl key
        // counts.
        final boolean ctrl = AppSupport.inputHandler.isKeyPressed(
            Input.Keys.CONTROL_LEFT
        ) || AppSupport.inputHandler.isKeyPressed(
            Input.Keys.CONTROL_RIGHT
        );

        // Ctrl+DEL enters select-all mode and backspaces, which clears all text in one step; a
        // plain DEL calls backspace at once and starts the hold-to-repeat timer that tick and
        // keyUp manage.
        if (keycode == Input.Keys.DEL) {
            if (ctrl) {
                replaceOnType = true;
                backspace();
            } else {
                backspaceHeld = true;
                repeatTimer = 0f;
                backspace();
            }
        } else if (keycode == Input.Keys.ENTER) {
            confirm();
        } else if (keycode == Input.Keys.ESCAPE) {
            hide();
            SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
            if (listener != null) {
                listener.onCancel();
            }
        } else if (ctrl && keycode == Input.Keys.A) {
            replaceOnType = true;
            blinkTime = 0f;
        } else if (ctrl && keycode == Input.Keys.V) {
            // A paste replaces the text in select-all mode and otherwise appends. It keeps only
            // letters, digits, space, '-', '_' and '.', and stops adding at 100 characters; a null
            // clipboard leaves the text untouched.
            String pasted = Budget.platformConfig.getClipboard().getContents();
            if (pasted != null) {
                if (replaceOnType) {
                    text = "";
                    replaceOnType = false;
                }
                for (char ch : pasted.toCharArray()) {
                    if (text.length() < 100 && (Character.isLetterOrDigit(ch) || ch == ' ' || ch == '-' || ch == '_' || ch == '.')) {
                        text += ch;
                    }
                }
            }
            blinkTime = 0f;
        }

        // Every key is reported as handled while active.
        return true;
    }

    @Override
    public final boolean keyTyped(char character) {
        if (!active) return false;

        // Characters typed with Ctrl held are dropped, so Ctrl+A and Ctrl+V do not also insert a
        // letter.
        if (AppSupport.inputHandler.isKeyPressed(
            Input.Keys.CONTROL_LEFT
        ) || AppSupport.inputHandler.isKeyPressed(
            Input.Keys.CONTROL_RIGHT
        )) return false;

        // A newline or carriage return confirms instead of being inserted.
        if (character == '\n' || character == '\r') {
            confirm();
            return true;
        }

        // Accepts printable ASCII 32 to 126 plus any Unicode letter or digit; control characters
        // such as tab or backspace are ignored here, and DEL is handled in keyDown.
        if (
            (character >= 32 && character <= 126) ||
            Character.isLetterOrDigit(
                character
            ) ||
            character == ' ' ||
            character == '-' ||
            character == '_' ||
            character == '.'
        ) {
            if (replaceOnType) {
                text = "";
                replaceOnType = false;
            }
            // Input is capped at 100 characters and extra characters are dropped silently,
            // although select-all mode still clears the text first.
            if (text.length() < 100) {
                text += character;
                blinkTime = 0f;
            }
        }

        return true;
    }

    @Override
    public final boolean keyUp(int keycode) {
        if (!active) return false;

        // Releasing DEL stops the repeat; other key releases are only reported as handled.
        if (keycode == Input.Keys.DEL) {
            backspaceHeld = false;
        }

        return true;
    }

    /**
     * In select-all mode this clears everything; otherwise it passes non-empty text through a_2.f
     * and does nothing for empty text. Both paths reset the blink and play a click.
     */
    public final void backspace() {
        if (replaceOnType) {
            text = "";
            replaceOnType = false;
            blinkTime = 0f;
            SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        } else if (text.length() > 0) {
            text = a_2.f(
                        1,
                        0,
                        text
                    );
            blinkTime = 0f;
            SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        }
    }

    @Override
    public final boolean mouseMoved(int screenX, int screenY) {
        if (!active) return false;
        // Y is flipped against the screen height only when topDown is false.
        int sy = topDown ? screenY : AppSupport.graphics.getHeight() - screenY;
        // Hover is cleared first so moving off every button removes the highlight; stepButtonX
        // comes from the last paint.
        hoveredStepIndex = -1;
        if (isNumber()) {
            int buttonW = Theme.dp(80), buttonH = Theme.dp(32);
            for (int i = 0; i < 4; i++) {
                int x = stepButtonX[i];
                if (screenX >= x && screenX <= x + buttonW && sy >= stepRowY && sy <= stepRowY + buttonH) {
                    hoveredStepIndex = i;
                    break;
                }
            }
        }
        return true;
    }

    @Override
    public final boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // A touch that arrives after the dialog closed, while it is still the installed processor,
        // hands input back to the stored processor and passes the event on with false.
        if (!active) {
            // Not active: hand input back to the previous processor.
            InputProcessor proc = Budget.inputHandler.getInputProcessor();
            if (proc == this && previousInputProcessor != null && previousInputProcessor != this) {
                AppSupport.inputHandler.setInputProcessor(previousInputProcessor);
                previousInputProcessor = null;
            }
            return false;
        }
        final int sy = topDown ? screenY : AppSupport.graphics.getHeight() - screenY;

        // Cancel and OK only record the press here; the action happens in touchUp.
        if (screenX >= cancelX && screenX <= cancelX + cancelW && sy >= cancelY && sy <= cancelY + cancelH) {
            cancelPressed = true;
            return true;
        }
        if (screenX >= okX && screenX <= okX + okW && sy >= okY && sy <= okY + okH) {
            okPressed = true;
            return true;
        }

        if (isNumber()) {
            int buttonW = Theme.dp(80);
            int buttonH = Theme.dp(32);
            for (int i = 0; i < 4; i++) {
                int x = stepButtonX[i];
                if (screenX >= x && screenX <= x + buttonW && sy >= stepRowY && sy <= stepRowY + buttonH) {
                    // Step buttons and the slider hide the onscreen keyboard so it does not cover
                    // them during adjustment.
                    AppSupport.inputHandler.setOnscreenKeyboardVisible(false);
                    pressedStepIndex = i;
                    return true;
                }
            }
            // The slider's hit box extends dp(20) left and right and dp(10) above and below the
            // track, and the value jumps to the touch point at once.
            if (screenX >= sliderX - Theme.dp(20) && screenX <= sliderX + sliderW + Theme.dp(20) && sy >= sliderY - Theme.dp(10) && sy <= sliderY + sliderH + Theme.dp(10)) {
                AppSupport.inputHandler.setOnscreenKeyboardVisible(false);
                sliderDragging = true;
                dragScreenX = screenX;
                updateSliderFromTouch(0f, screenX);
                return true;
            }
        }

        // Tapping the text box opens the onscreen keyboard; any other touch, inside or outside the
        // dialog, is still consumed.
        if (screenX >= textX && screenX <= textX + textW && sy >= textY && sy <= textY + textH) {
            AppSupport.inputHandler.setOnscreenKeyboardVisible(true);
        }

        return true;
    }

    /**
     * Maps screenX linearly onto [numpadSliderMin, numpadSliderMax] and rewrites the text.
     * Example: with sliderX 100, sliderW 400 and screenX 300, ratio is 0.5; over a range of 0..10
     * the value is 5, written as "5" for integer text. Decimal text is formatted in Locale.US, so
     * the decimal mark stays '.' whatever the device locale.
     */
    public final void updateSliderFromTouch(float deltaTime, int screenX) {
        double ratio = (double)(screenX - sliderX) / sliderW;

        // Holding past either end keeps extending the range.
        if (ratio > 1.0) {
            ratio = 1.0;
            if (deltaTime > 0) {
                // Growth per tick is the larger of 10 per second and 150% of the current magnitude
                // per second: with max 10 and dt 0.016 it adds max(0.16, 0.24) = 0.24.
                this.numpadSliderMax += Math.max(10.0 * deltaTime, Math.abs(this.numpadSliderMax) * 1.5 * deltaTime);
            }
        } else if (ratio < 0.0) {
            ratio = 0.0;
            if (deltaTime > 0) {
                this.numpadSliderMin -= Math.max(10.0 * deltaTime, Math.abs(this.numpadSliderMin) * 1.5 * deltaTime);
            }
        }

        double v = this.numpadSliderMin + (ratio * (this.numpadSliderMax - this.numpadSliderMin));
        // Decimal mode formats with "%.2f", so slider values snap to hundredths before the loop
        // runs while the text ends in '0' and a trailing '.' is checked.
        if (text != null && text.contains(".")) {
            text = String.format(Locale.US, "%.2f", v);
            if (text.contains(".")) {
                while (text.endsWith("0")) {
                    text = a_2.f(1, 0, text);
                }
                if (text.endsWith(".")) {
                    text = a_2.f(1, 0, text);
                }
            }
            if (text.isEmpty()) {
                text = "0";
            }
        } else {
            // Integer mode truncates toward zero: 4.9 becomes "4" and -4.9 becomes "-4".
            text = String.valueOf((long) v);
        }
        // Moving the slider leaves select-all mode, so the next keystroke appends.
        replaceOnType = false;
        blinkTime = 0f;
    }

    @Override
    public final boolean touchDragged(int screenX, int screenY, int pointer) {
        if (!active) return false;
        if (sliderDragging) {
            // Stored so tick keeps reapplying this X while the finger holds still.
            dragScreenX = screenX;
            updateSliderFromTouch(0f, screenX);
            return true;
        }
        return false;
    }

    @Override
    public final boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (!active) return false;
        final int sy = topDown ? screenY : AppSupport.graphics.getHeight() - screenY;

        // Cancel fires only when both the press and the release landed on it; a release elsewhere
        // just clears the pressed flag below.
        if (
            cancelPressed &&
            screenX >= cancelX &&
            screenX <=
                cancelX +
                    cancelW &&
            sy >= cancelY &&
            sy <=
            cancelY + cancelH
        ) {
            hide();
            SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
            if (listener != null) {
                listener.onCancel();
            }
            cancelPressed = false;
            return true;
        }

        if (
            okPressed &&
            screenX >= okX &&
            screenX <=
                okX +
                    okW &&
            sy >= okY &&
            sy <=
            okY + okH
        ) {
            confirm();
            okPressed = false;
            return true;
        }

        // Any other release clears both pressed flags, so dragging off a button cancels it.
        cancelPressed = false;
        okPressed = false;
        // Ending a slider drag consumes the release without checking the step buttons.
        if (sliderDragging) {
            sliderDragging = false;
            return true;
        }
        // A step is applied only when the release lands on the same button as the press, using
        // positions from the last paint.
        if (pressedStepIndex != -1) {
            int index = pressedStepIndex;
            pressedStepIndex = -1;
            int buttonW = Theme.dp(80);
            int buttonH = Theme.dp(32);
            int x = stepButtonX[index];
            if (screenX >= x && screenX <= x + buttonW && sy >= stepRowY && sy <= stepRowY + buttonH) {
                SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                try {
                    double v = Double.parseDouble(text.trim());
                    // Decimal text steps by the labelled amount, formats to two decimals, then
                    // strips trailing zeros and a trailing '.'. Example: "2.5" plus 0.1 gives
                    // "2.60", shown as "2.6". "2.9" plus 0.1 gives "3.00", stripped to "3"; that
                    // text has no '.', so later steps and the slider work in whole numbers.
                    if (text != null && text.contains(".")) {
                        double[] values = { -0.1, -0.01, 0.01, 0.1 };
                        v += values[index];
                        text = String.format(Locale.US, "%.2f", v);
                        if (text.contains(".")) {
                            while (text.endsWith("0")) {
                                text = text.substring(0, text.length() - 1);
                            }
                            if (text.endsWith(".")) {
                                text = text.substring(0, text.length() - 1);
                            }
                        }
                        if (text.isEmpty()) {
                            text = "0";
                        }
                    } else {
                        // Integer text steps by -10, -1, +1 or +10, and the long cast drops any
                        // fraction.
                        long[] values = { -10, -1, 1, 10 };
                        v += values[index];
                        text = String.valueOf((long) v);
                    }
                    replaceOnType = false;
                    blinkTime = 0f;
                } catch (Exception ignored) {}
            }
        }

        return true;
    }

    /** The editor hub's names for tick and paint. */
    public final void update(float dt) {
        tick(dt);
    }

    public final void draw(SpriteBatch batch) {
        paint(batch);
    }
}
