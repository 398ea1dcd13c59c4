/*
 * Shows a modal yes/no dialog over the whole screen and reports the user's choice to a
 * ConfirmListener. show() stores the texts, starts the rise animation and makes the dialog the
 * input processor, first saving the previous processor. hide() hands input back to that saved
 * processor. draw() recomputes the panel and button rectangles each frame, and the touch handlers
 * test against the rectangles from the most recent draw. So before the first draw every rectangle
 * is zero-sized at the origin. A touch counts only if it goes down and comes back up on the same
 * button, and ENTER and ESCAPE act at once.
 */
package app.editor2;

import app.core.AppSupport;
import app.core.Budget;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.effects.Transition;
import app.effects.UiEffects;
import app.game.SoundManager;
import app.input.InputAdapter;
import com.badlogic.gdx.InputProcessor;
import app.util.MathUtil;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Align;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Modal confirmation dialog with customizable OK and Cancel buttons.
 */
public final class ConfirmDialog extends InputAdapter {

    public int dialogX;
    public int dialogY;
    public int dialogWidth;
    public int dialogHeight;
    public int okX;
    public int okY;
    public int okWidth;
    public int okHeight;
    public int cancelX;
    public int cancelY;
    public int cancelWidth;
    public int cancelHeight;
    /**
     * When true, the dialog draws and takes input. Once it is false, the dialog still draws while
     * the animation reports itself active, but it ignores every event.
     */
    public boolean active = false;
    public String message = "";
    public String subtitle = "";
    public String okLabel;
    public String cancelLabel;
    /**
     * Set by touchDown when a touch lands on a button, and cleared on every touchUp. The button is
     * drawn pressed while the flag is set.
     */
    public boolean okPressed = false;
    public boolean cancelPressed = false;
    public ConfirmListener listener;
    /**
     * The input processor that was in place before show(). hide() restores it.
     */
    public InputProcessor savedInputProcessor;
    /**
     * Owned by this dialog. Its progress() becomes the alpha used for every element that is drawn.
     */
    public final Transition animation = new Transition();
    /**
     * A scratch colour that is reset before each use, so no draw call keeps a colour from the one
     * before it.
     */
    public final Color tint = new Color();

    public interface ConfirmListener {
        void onConfirm();
        /** Nothing by default, so a lambda can be the listener of a message that only needs OK. */
        default void onCancel() {
        }
    }

    public ConfirmDialog() {
        this.animation.type = Transition.TransitionType.RISE;
    }

    public void draw(SpriteBatch sb) {
        // Drawing also continues after hide() while the animation is still running, so the dialog
        // is not cut off in a single frame.
        if (!active && !animation.isActive())
            return;
        int windowWidth = AppSupport.graphics.getWidth();
        int windowHeight = AppSupport.graphics.getHeight();
        float a = animation.progress();

        // A black overlay at 60% times the animation alpha darkens the screen behind the dialog.
        sb.setColor(0f, 0f, 0f, 0.6f * a);
        ImageManager.getImage(ImageAssets.pixelImage).draw(sb, 0, 0, windowWidth, windowHeight);

        dialogWidth = MathUtil.fitSize(40, windowWidth, UiDraw.dp(500));
        dialogHeight = UiDraw.dp(200);
        // The dialog is centred: with a 1280-wide window and a 500-wide dialog, dialogX = (1280 -
        // 500) / 2 = 390.
        dialogX = (windowWidth - dialogWidth) / 2;
        dialogY = (windowHeight - dialogHeight) / 2;
        animation.draw(sb, dialogX, dialogY, dialogWidth, dialogHeight);
        // animation.end is in a finally block so it is always paired with animation.draw, even if
        // drawing the content throws.
        try {
            drawContent(sb, a);
        } finally {
            animation.end(sb);
        }
    }

    public void drawContent(SpriteBatch sb, float a) {
        UiEffects.drawShaderGlow(sb, dialogX, dialogY, dialogWidth, dialogHeight, 0f, 0f, 0f, 0.5f * a, UiDraw.dp(20));
        sb.setColor(1f, 1f, 1f, a);
        UiDraw.drawPanel(sb, dialogX, dialogY, dialogWidth, dialogHeight);
        tint.set(UiDraw.textColor.r, UiDraw.textColor.g, UiDraw.textColor.b, a);
        UiDraw.drawText(dialogX + dialogWidth / 2, dialogY + UiDraw.dp(25), tint, sb, message);

        // Cancel on left, OK on right
        cancelWidth = UiDraw.dp(120);
        cancelHeight = UiDraw.dp(40);
        // Cancel ends dp(10) left of the centre line and OK starts dp(10) right of it, so the gap
        // between them is 2·dp(10). Both sit dp(20) above the bottom edge of the panel.
        cancelX = dialogX + dialogWidth / 2 - cancelWidth - UiDraw.dp(10);
        cancelY = dialogY + dialogHeight - cancelHeight - UiDraw.dp(20);

        okWidth = UiDraw.dp(120);
        okHeight = UiDraw.dp(40);
        okX = dialogX + dialogWidth / 2 + UiDraw.dp(10);
        okY = dialogY + dialogHeight - okHeight - UiDraw.dp(20);

        int subtitleTopY = dialogY + UiDraw.dp(45);
        if (subtitle != null && !subtitle.isEmpty()) {
            UiDraw.font.getData().setScale(1f, 1f);
            GlyphLayout layout = UiDraw.layout;
            layout.setText(UiDraw.font, subtitle, tint, dialogWidth - UiDraw.dp(40), Align.center, true);
            // Centres the wrapped subtitle between subtitleTopY and the top of the buttons. For
            // example, with 100 units of room and a 40-high layout the leftover is 60, so the text
            // starts 30 below subtitleTopY. If the text is taller than the room, the leftover is
            // clamped at 0 and the text starts at the top.
            int subtitleAreaHeight = Math.max(0, cancelY - subtitleTopY - (int) layout.height);
            UiDraw.drawLayout(sb, layout,
                    dialogX + UiDraw.dp(20), subtitleTopY + subtitleAreaHeight / 2, tint);
        }

        // Index 2 is used while the button is held and 0 otherwise. The same index goes to
        // drawButton and to the label offsets, so the button and its label always show the same
        // state.
        int cancelIndex = cancelPressed ? 2 : 0;
        int okIndex = okPressed ? 2 : 0;

        tint.set(0.3f, 0.3f, 0.3f, a);
        UiDraw.drawButton(cancelX, cancelY, cancelWidth, cancelHeight, cancelIndex, tint, sb);

        tint.set(0.2f, 0.4f, 0.2f, a);
        UiDraw.drawButton(okX, okY, okWidth, okHeight, okIndex, tint, sb);

        // A caller label wins. If there is none, the translation is used, and if translate returns
        // null, the English default is used.
        String ct = (cancelLabel != null) ? cancelLabel :
                (LanguageManager.translate("menu_cancel") != null ? LanguageManager.translate("menu_cancel") : "Cancel");
        String ot = (okLabel != null) ? okLabel :
                (LanguageManager.translate("menu_ok") != null ? LanguageManager.translate("menu_ok") : "OK");

        // clayout and olayout are the same shared UiDraw.layout. The cancel label is measured and
        // drawn before the layout is reset with the OK text.
        GlyphLayout clayout = UiDraw.layout;
        clayout.setText(UiDraw.font, ct);
        tint.set(1f, 1f, 1f, a);
        int ctx = LayoutMath.sumOffsets(cancelWidth, (int) clayout.width, 2, cancelX, cancelIndex);
        int cty = LayoutMath.sumOffsets(cancelHeight, (int) clayout.height, 2, cancelY, cancelIndex);
        UiDraw.drawLabel(ctx, cty, tint, sb, ct);

        GlyphLayout olayout = UiDraw.layout;
        olayout.setText(UiDraw.font, ot);
        tint.set(1f, 1f, 1f, a);
        int otx = LayoutMath.sumOffsets(okWidth, (int) olayout.width, 2, okX, okIndex);
        int oty = LayoutMath.sumOffsets(okHeight, (int) olayout.height, 2, okY, okIndex);
        UiDraw.drawLabel(otx, oty, tint, sb, ot);

        // Resets the batch colour so that later drawing is not tinted or faded.
        sb.setColor(Color.WHITE);
    }

    /** Same as show: a yes/no question. */
    /** A notice: the same dialog, answered by its listener. */
    public void showInfo(String message, String subtitle, ConfirmListener listener) {
        show(message, subtitle, listener);
    }

    public void confirm(String message, String subtitle, ConfirmListener listener) {
        show(message, subtitle, listener);
    }

    public void open(String message, String subtitle, ConfirmListener listener) {
        show(message, subtitle, listener);
    }

    public void showYesNo(String message, String subtitle, ConfirmListener listener) {
        show(message, subtitle, listener);
    }

    public void showConfirm(String message, String subtitle, ConfirmListener listener) {
        show(message, subtitle, listener);
    }

    public void show(String message, String subtitle, ConfirmListener listener) {
        this.message = message;
        this.subtitle = subtitle;
        this.listener = listener;
        // Clearing the labels here means a later plain show() does not reuse labels from an
        // earlier showWithLabels().
        this.okLabel = null;
        this.cancelLabel = null;
        this.active = true;
        this.okPressed = false;
        this.cancelPressed = false;
        this.animation.start();
        InputProcessor current = Budget.inputHandler.getInputProcessor();
        // Reading inputHandler.M before the swap keeps the dialog from saving itself when show()
        // is called while it is already open. That would leave hide() with no processor to return
        // to.
        if (current != this)
            savedInputProcessor = current;
        AppSupport.inputHandler.setInputProcessor(this);
        SoundManager.get().play(SoundManager.SoundEffect.SCREEN_TRANSITION);
    }

    public void show(String message, String subtitle, String okLabel, String cancelLabel, ConfirmListener listener) {
        showWithLabels(message, subtitle, okLabel, cancelLabel, listener);
    }

    public void showWithLabels(String message, String subtitle, String okLabel, String cancelLabel, ConfirmListener listener) {
        show(message, subtitle, listener);
        // The labels are set after show() because show() clears them.
        this.okLabel = okLabel;
        this.cancelLabel = cancelLabel;
    }

    public void update(float delta) {
        animation.advance();
    }

    public void hide() {
        this.active = false;
        this.animation.stop();
        if (Budget.inputHandler.getInputProcessor() == this) {
            // Input is handed back only if this dialog still holds it, so a processor installed
            // elsewhere in the meantime is not replaced.
            AppSupport.inputHandler.setInputProcessor(savedInputProcessor != this ? savedInputProcessor : null);
        }
        savedInputProcessor = null;
    }

    @Override
    public boolean keyDown(int keycode) {
        if (!active)
            return false;
        // hide() runs before the listener call, so the previous input processor is already back if
        // the listener opens another dialog.
        ConfirmListener listener = this.listener;
        SoundManager.SoundEffect soundEffect = SoundManager.SoundEffect.BUTTON_CLICK;
        switch (keycode) {
            case Input.Keys.ENTER:
                hide();
                SoundManager.get().play(soundEffect);
                if (listener != null)
                    listener.onConfirm();
                break;
            case Input.Keys.ESCAPE:
                hide();
                SoundManager.get().play(soundEffect);
                if (listener != null)
                    listener.onCancel();
                break;
        }
        // Any key is consumed while the dialog is active, even keys other than ENTER and ESCAPE,
        // so keys do not reach the screen underneath.
        return true;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if (!active)
            return false;
        // Bounds are inclusive on both edges. Cancel is checked first, although the two rectangles
        // do not overlap.
        if (screenX >= cancelX && screenX <= cancelX + cancelWidth &&
                screenY >= cancelY && screenY <= cancelY + cancelHeight) {
            cancelPressed = true;
        } else if (screenX >= okX && screenX <= okX + okWidth &&
                screenY >= okY && screenY <= okY + okHeight) {
            okPressed = true;
        }
        return true;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (!active)
            return false;
        // A release fires a button only if that same button was pressed. Moving off the button
        // before releasing cancels the click.
        if (cancelPressed && screenX >= cancelX && screenX <= cancelX + cancelWidth &&
                screenY >= cancelY && screenY <= cancelY + cancelHeight) {
            hide();
            SoundManager.get().play(SoundManager.SoundEffect.BUTTON_CLICK);
            if (listener != null)
                listener.onCancel();
        } else if (okPressed && screenX >= okX && screenX <= okX + okWidth &&
                screenY >= okY && screenY <= okY + okHeight) {
            hide();
            SoundManager.get().play(SoundManager.SoundEffect.BUTTON_CLICK);
            if (listener != null)
                listener.onConfirm();
        }
        cancelPressed = false;
        okPressed = false;
        return true;
    }
}
