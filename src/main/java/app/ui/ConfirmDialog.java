/*
 * Draws a modal confirm dialog over a dimmed screen, with an animated icon badge, a title, a
 * wrapped message, optional custom content and two buttons. show fills in the texts and callbacks,
 * marks the dialog active and starts the rise transition. draw rebuilds the whole layout every
 * frame from the screen size, so the public geometry fields always hold the rectangles of the last
 * drawn frame. hide clears the active state but only flags the per-dialog customisation for reset;
 * the reset itself runs on the next draw once nothing is visible, or in markOpened or show. To
 * customise the dialog after an earlier hide, call markOpened first, then set the fields, then
 * show; otherwise show would wipe the settings.
 */
package app.ui;

import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.effects.FadeEffect;
import app.effects.Transition;
import app.effects.UiEffects;
import app.game.SoundManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ru.nortarex.david.cgs.game.LanguageManager;

import java.util.ArrayList;
import app.core.Budget;
import app.util.MathUtil;

public class ConfirmDialog {
    /**
     * Custom body placed between the message and the buttons. measureHeight receives the text
     * width first, then the height still available; a result of 0 or less hides the body entirely.
     */
    public interface DialogContent {
        int measureHeight(int height, int availableHeight);
        void drawContent(float alpha, int x, int y, int width, SpriteBatch batch);
        void update(float delta);
    }
    public interface Condition {
        /** Implementers write one of the two; each answers through the other. */
        default boolean isEnabled() { return isMet(); }
        default boolean isMet() { return isEnabled(); }
    }
    public interface PointerListener {
        void onTouchDragged(int screenX, int screenY);
        boolean onTouchUp(int screenX, int screenY);
        boolean onTouchDown(int screenX, int screenY);
    }
    public static final class Bubble {
        public float posX, posY, velocityX, velocityY, size, alpha, rotation, lifetime;
        public int regionIndex;
        public Color tint;
    }

    public boolean active = false;
    public String title = "";
    public String message = "";
    public String confirmLabel = "";
    public String cancelLabel = "";
    public Runnable onConfirm;
    public Runnable onCancel;
    public int dialogWidth, dialogHeight, dialogX, dialogY;
    public int buttonWidth, buttonHeight;
    public int firstButtonX, firstButtonY;
    public int secondButtonX, secondButtonY;
    public boolean decorated = false;
    public final Color accentColor = new Color(0.9f, 0.12f, 0.12f, 1f);
    public int iconId = -1;
    public DialogContent content = null;
    public Condition condition = null;
    public int iconRegion = -1;
    public int maxWidth = 550;
    public Color buttonColor = null;
    public int contentHeight = 0;
    public final Transition transition = new Transition();
    public boolean needsReset = false, opened = false;
    public final ArrayList<Bubble> bubbles = new ArrayList<>();
    public float elapsedTime = 0f, animTime = 0f;
    public int focusedButton = -1, pressedButton = -1;
    public final Color textColor = new Color();
    public final Color buttonTint = new Color();
    public final Color glowColor = new Color();

    public ConfirmDialog() { transition.type = Transition.TransitionType.RISE; }
    /**
     * Runs any pending reset before the caller configures the dialog, and sets opened so that the
     * following show does not reset again.
     */
    /** The map screen that shows this dialog (the diplomacy panel opens its alliance view through it). */
    public app.editor.MapScreen owner;
    /** The decoration image of a war-style dialog. */
    public int backgroundId = -1;
    /** The name the war dialog calls {@link #markOpened} by. */
    public void ensureEditable() { markOpened(); }
    /** False keeps the dialog open on a tap outside it. */
    public boolean dismissible = true;
    /** The name the panels call {@link #markOpened} by before they configure the dialog. */
    public void ensureInitialized() { markOpened(); }
    public void markOpened() { if (needsReset && !opened) { reset(); needsReset = false; } opened = true; }
    public void draw(SpriteBatch batch) {
        // Once the dialog is inactive and the transition has finished, nothing is on screen, so a
        // reset deferred by hide takes effect here.
        if (!active && !transition.isActive()) { if (needsReset) { reset(); needsReset = false; } return; }
        int width = Budget.graphics.getWidth();
        int height = Budget.graphics.getHeight();
        float alpha = transition.getProgress();
        float sepTop = 0f;
        // Full-screen scrim: decorated dialogs dim to 85% of the transition progress and plain
        // ones to 75%.
        if (decorated) { batch.setColor(0f, 0f, 0f, alpha * 0.85f); ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, 0, 0, width, height);
            for (Bubble p : bubbles) {
                // The bubble's own alpha is boosted by 1.3 and capped at 1 before the fade is
                // applied; for example, 0.5 becomes 0.65, and anything from about 0.77 up becomes
                // 1.
                float bubbleAlpha = Math.min(1f, p.alpha * 1.3f) * alpha;
                batch.setColor(p.tint.r, p.tint.g, p.tint.b, bubbleAlpha);
                LazyTexture texture = ImageManager.getImage(p.regionIndex);
                if (texture != null) {
                    float half = p.size / 2f;
                    texture.ensureLoaded();
                    int regionWidth = texture.width;
                    texture.ensureLoaded();
                    texture.drawRegion(batch, (int) (p.posX - half), (int) (p.posY - half), (int) half, (int) half,
                            (int) p.size, (int) p.size, 1f, 1f, p.rotation, 0,
                            regionWidth, texture.height, true);
                }
            }
        } else { batch.setColor(0f, 0f, 0f, alpha * 0.75f); ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, 0, 0, width, height); }
        // The layout is rebuilt from scratch every frame, so a screen resize needs no extra
        // handling.
        dialogWidth = MathUtil.clampSize(40, width, UiDraw.dp(maxWidth)); int padding = UiDraw.dp(20);
        int textWidth = dialogWidth - UiDraw.dp(40); UiDraw.font.getData().setScale(1f, 1f);
        // The wrapped message is measured here only for its height; it is laid out again with the
        // faded text colour when it is drawn.
        if (!message.isEmpty()) { UiDraw.glyphLayout.setText(UiDraw.font, message, Color.WHITE, textWidth, 1, true); sepTop = UiDraw.glyphLayout.height; }
        int minHeight = UiDraw.dp(182); contentHeight = 0;
        if (content != null) { int maxContentHeight = MathUtil.clampBounds(40, height, minHeight);
            // Content gets the height left after the message, but never less than dp(120).
            maxContentHeight = Math.max(UiDraw.dp(120), maxContentHeight - (int) sepTop );
            contentHeight = content.measureHeight(textWidth, maxContentHeight);
            // The dp(14) gap is added only for non-empty content, so a result of zero leaves the
            // height unchanged and skips drawContent below.
            if (contentHeight > 0) contentHeight += UiDraw.dp(14);
        }
        // Example at dp(n)=n: a 40 px message and content measuring 100 give 182 + 40 + 114 = 336.
        dialogHeight = minHeight + (int) sepTop + contentHeight;
        dialogX = (width - dialogWidth) / 2; dialogY = (height - dialogHeight) / 2;
        // begin and end bracket everything inside the dialog box; the finally keeps end paired
        // with begin even if drawing throws.
        transition.begin(batch, dialogX, dialogY, dialogWidth, dialogHeight);
        try {
            if (decorated) UiEffects.drawPulseGlow(batch, dialogX, dialogY, dialogWidth, dialogHeight, accentColor.r, accentColor.g, accentColor.b, alpha * 0.42f, UiDraw.dp(30), 0.45f, 0.26f);
            else UiEffects.drawShaderGlow(batch, dialogX, dialogY, dialogWidth, dialogHeight, 0f, 0f, 0f, alpha * 0.5f, UiDraw.dp(20));
            batch.setColor(1f, 1f, 1f, alpha);
        UiDraw.drawFrame(batch, dialogX, dialogY, dialogWidth, dialogHeight);
        int lineThickness = UiDraw.dp(6); batch.setColor(0.85f, 0.35f, 0.15f, alpha);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, dialogX + UiDraw.dp(4), dialogY + UiDraw.dp(4), dialogWidth - UiDraw.dp(8), lineThickness); batch.setColor(Color.WHITE);
        // The badge size follows an ease-out-back of the elapsed time divided by 0.8; while that
        // size is still 0, the whole badge is skipped.
        float iconScale = FadeEffect.easeOutBackParam(transition.getElapsed() / 0.8f, 0.6f); int spread = (int) (UiDraw.dp(64) * iconScale);
        // The badge is centred horizontally and on the dialog's top edge line, so half of it lies
        // outside the frame.
        int spriteX = dialogX + dialogWidth / 2 - spread / 2, spriteY = dialogY - spread / 2;
        if (spread > 0) {
            float iconPulse = FadeEffect.pulse(UiEffects.getElapsedSeconds(), 0.64f);
            glowColor.set(0.9f, 0.38f, 0.16f, 1f); UiEffects.drawShaderRect(spriteX + spread / 2f, spriteY + spread / 2f, spread * 0.95f + UiDraw.dp(10), LayoutMath.scaleAffine(iconPulse, 0.15f, 0.55f, alpha), glowColor, batch);
        batch.setColor(UiDraw.accentColor.r, UiDraw.accentColor.g, UiDraw.accentColor.b, alpha);
            int glowPadding = UiDraw.dp(3);
            ImageManager.getImage(ImageAssets.dotIcon).drawAtSize(batch, spriteX - glowPadding, spriteY - glowPadding, spread + glowPadding * 2, spread + glowPadding * 2);
            batch.setColor(0.12f, 0.1f, 0.06f, 0.95f * alpha); ImageManager.getImage(ImageAssets.dotIcon).drawAtSize(batch, spriteX, spriteY, spread, spread); int iconInset = UiDraw.dp(12); batch.setColor(1f, 1f, 1f, alpha);
            // An iconRegion of -1 means no custom region was set: the iconId the caller set is used,
            // or the fire icon when neither is set.
            LazyTexture icon = ImageManager.getResolved(iconRegion != -1 ? iconRegion : iconId != -1 ? iconId : ImageAssets.fireIcon); icon.drawAtSize(batch, spriteX + iconInset, spriteY + iconInset, spread - iconInset * 2, spread - iconInset * 2); batch.setColor(Color.WHITE);
        }
        // The title starts below the padding, the accent line and a dp(16) gap; verticalOffset
        // then moves down through the divider, message, content and buttons in that order.
        int titleX = dialogX + padding, titleY = dialogY + padding + lineThickness + UiDraw.dp(16); textColor.set(UiDraw.textColor.r, UiDraw.textColor.g, UiDraw.textColor.b, alpha);
        UiDraw.titleFont.getData().setScale(1f, 1f); UiDraw.glyphLayout.setText(UiDraw.titleFont, title); UiDraw.drawText(dialogX + (dialogWidth - (int) UiDraw.glyphLayout.width) / 2, titleY, textColor, batch, title);
        int verticalOffset = titleY + UiDraw.dp(28); batch.setColor(UiDraw.dividerColor.r, UiDraw.dividerColor.g, UiDraw.dividerColor.b, alpha);
        int labelHeight = UiDraw.dp(1);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, titleX, verticalOffset, textWidth, labelHeight);
        verticalOffset += UiDraw.dp(16);
        if (!message.isEmpty()) { UiDraw.font.getData().setScale(1f, 1f); UiDraw.glyphLayout.setText(UiDraw.font, message, textColor, textWidth, 1, true); UiDraw.font.draw(batch, UiDraw.glyphLayout, titleX, verticalOffset);
        } verticalOffset += (int) sepTop; UiDraw.font.setColor(Color.WHITE);
            // Content is drawn dp(14) below the message, matching the gap already counted in
            // contentHeight.
            if (content != null && contentHeight > 0) { content.drawContent(alpha, titleX, verticalOffset + UiDraw.dp(14), textWidth, batch); verticalOffset += contentHeight; }
            verticalOffset += UiDraw.dp(32); int buttonSpacing = UiDraw.dp(20);
        // The two buttons are equal in width and share the dialog width minus the dp(20) side
        // margins and the spacing; at dialogWidth 550 with dp(n)=n, each is (550-40-20)/2 = 245.
        buttonWidth = (dialogWidth - UiDraw.dp(40) - buttonSpacing) / 2; buttonHeight = UiDraw.dp(48); firstButtonX = dialogX + UiDraw.dp(20);
        // Cancel (index 1) goes on the left and confirm (index 0) on the right; the stored
        // rectangles always reflect the last drawn frame.
        firstButtonY = verticalOffset; secondButtonX = firstButtonX + buttonWidth + buttonSpacing; secondButtonY = verticalOffset; drawButton(batch, firstButtonX, firstButtonY, buttonWidth, buttonHeight, 1, cancelLabel, alpha);
        drawButton(batch, secondButtonX, secondButtonY, buttonWidth, buttonHeight, 0, confirmLabel, alpha); batch.setColor(Color.WHITE);
        } finally { transition.end(batch); }
    }
    public void drawButton(SpriteBatch batch, int x, int y, int width, int height, int index, String label, float alpha) {
        // Index 0 is the confirm button, the only one that condition can disable.
        boolean pressed = pressedButton == index;
        boolean disabled = index == 0 && condition != null && !condition.isEnabled();
        boolean selected = focusedButton == index && !disabled;
        // A focused, enabled button is drawn 2 px larger, and its label is shifted by the same
        // amount.
        int focusExpand = selected ? 2 : 0;
        // Confirm uses buttonColor or a default green, and cancel a neutral grey; alpha carries
        // the transition fade.
        buttonTint.set(index == 0 ? (buttonColor != null ? buttonColor.r : 0.2f) : 0.5f,
                       index == 0 ? (buttonColor != null ? buttonColor.g : 0.6f) : 0.5f,
                       index == 0 ? (buttonColor != null ? buttonColor.b : 0.3f) : 0.5f, alpha);
        // Disabled takes precedence over pressed: the tint is pulled 72% toward a dull grey. The
        // pressed highlight shows only while no button has focus.
        if (disabled) buttonTint.lerp(0.45f, 0.43f, 0.4f, alpha, 0.72f);
        else if (pressed && focusedButton == -1) buttonTint.lerp(Color.WHITE, 0.15f);
        UiDraw.drawButtonBase(x, y, width, height, focusExpand, buttonTint, batch);
        UiDraw.font.getData().setScale(1f, 1f); UiDraw.glyphLayout.setText(UiDraw.font, label);
        int labelWidth = (int) UiDraw.glyphLayout.width, labelHeight = (int) UiDraw.glyphLayout.height; float labelAlpha = disabled ? 0.55f * alpha : alpha;
        UiDraw.drawLabel(x + focusExpand + (width - labelWidth) / 2, LayoutMath.sumOffsets(height, labelHeight, 2, y, focusExpand), textColor.set(1f, 1f, 1f, labelAlpha), batch, label);
    }
    /**
     * Customisation is only flagged through needsReset here; the actual reset waits for draw,
     * markOpened or show.
     */
    /** hide under the name the map's tasks call. */
    public void dismiss() { hide(); }
    public void hide() { active = false; opened = false; needsReset = true; bubbles.clear(); transition.reset(); }
    /**
     * Restores only the per-dialog customisation; texts, callbacks and bubbles are left unchanged.
     */
    public void reset() { decorated = false; accentColor.set(0.9f, 0.12f, 0.12f, 1f); iconId = -1; content = null; condition = null; iconRegion = -1; maxWidth = 550; buttonColor = null; contentHeight = 0; }
    /** show under the name the peace conference's confirmation calls it by. */
    public void showConfirm(String title, String message, String confirmLabel, String cancelLabel, Runnable onConfirm, Runnable onCancel) {
        show(title, message, confirmLabel, cancelLabel, onConfirm, onCancel);
    }

    public void show(String title, String message, String confirmLabel, String cancelLabel, Runnable onConfirm, Runnable onCancel) {
        this.title = title != null ? title : ""; this.message = message != null ? message : "";
        // Null labels fall back to translated defaults, while a null title or message becomes
        // empty, and an empty message hides the message block.
        this.confirmLabel = confirmLabel != null ? confirmLabel : LanguageManager.translate("btn_ok");
        this.cancelLabel = cancelLabel != null ? cancelLabel : LanguageManager.translate("btn_cancel");
        // Focus and press state start cleared, so no button appears selected when the dialog
        // opens.
        this.onConfirm = onConfirm; this.onCancel = onCancel; active = true; animTime = 0f; focusedButton = pressedButton = -1;
        // The reset is skipped once markOpened has run, which keeps any settings applied between
        // markOpened and show.
        if (needsReset && !opened) reset(); needsReset = false; transition.start(); SoundManager.getInstance().play(SoundManager.SoundEffect.SCREEN_TRANSITION);
    }
}
