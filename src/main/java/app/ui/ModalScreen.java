/*
 * The government menu's confirm dialog for a reform or a revolution. open(type) shows it and
 * fades in a dimming backdrop; the menu owns the input (it fills hoverIndex and pressedIndex from
 * the public button rectangles and runs onSelect for button 0), and draw lays the dialog out
 * centred on the screen every frame, so the rectangles always match the last drawn frame.
 * Button 0 (first, left) confirms and button 1 (second, right) cancels. options tells whether the
 * action of a kind can be taken now; the confirm button is drawn greyed out while it cannot.
 */
package app.ui;

import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.UiDraw;
import app.game.SoundManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class ModalScreen {
    /** What the dialog confirms; the ordinal is the index options.isAvailable is asked for. */
    public enum ModalType { NONE, PROPAGANDA, REFORM, REVOLUTION }

    /**
     * The dimming layer behind the dialog. freeze is called each frame while the dialog is up and
     * raises the dim towards full; release drops it at once when the dialog closes.
     */
    public static final class Backdrop {
        public float alpha;
        public boolean held;
        public long lastFreeze;

        public void freeze() {
            long now = System.currentTimeMillis();
            float delta = held ? Math.min(0.1f, (now - lastFreeze) / 1000f) : 0f;
            held = true;
            lastFreeze = now;
            // Full dim after a quarter of a second.
            alpha = Math.min(1f, alpha + delta * 4f);
        }

        public void release() {
            held = false;
            alpha = 0f;
        }
    }

    /**
     * Whether the player's country can take an action now. A reform follows GovernmentAction's
     * REFORM rule: within the same regime it needs 40% support for the target course, 50 diplomacy
     * and 0.12 gold per person; across regimes 60%, 100 and 0.24. A revolution only needs a target
     * course other than the current form. Other kinds are always available.
     */
    public static final class Options {
        public boolean isAvailable(int index) {
            GameState state = GameState.getInstance();
            CountryState country = state != null ? state.playerCountry : null;
            if (index == ModalType.REFORM.ordinal() || index == ModalType.REVOLUTION.ordinal()) {
                if (country == null || country.targetCourse == null || country.targetCourse == country.currentForm) return false;
                if (index == ModalType.REVOLUTION.ordinal()) return true;
                GovernmentForm target = country.targetCourse;
                boolean sameRegime = country.currentForm != null && country.currentForm.regime == target.regime;
                float minSupport = sameRegime ? 40.0f : 60.0f;
                long diploCost = sameRegime ? 50L : 100L;
                long goldCost = (long) (country.getTotalPopulation() * (sameRegime ? 0.12f : 0.24f));
                return country.getSupportForm(target) >= minSupport && country.getDiplomacyPoints() >= diploCost
                        && country.gold >= goldCost;
            }
            return true;
        }
    }

    public boolean active;
    public ModalType kind = ModalType.NONE;
    /** Run when the first button is released over itself. */
    public Runnable onSelect;
    public final Backdrop panel = new Backdrop();
    public final Options options = new Options();
    /** -1, or the button under the pointer / pressed (0 confirm, 1 cancel). */
    public int hoverIndex = -1, pressedIndex = -1;
    public int dialogX, dialogY, dialogWidth, dialogHeight;
    public int firstX, firstY, secondX, secondY, buttonWidth, buttonHeight;

    public void open(ModalType type) {
        kind = type;
        active = true;
        hoverIndex = -1;
        pressedIndex = -1;
        panel.release();
        SoundManager.getInstance().play(SoundManager.SoundEffect.SCREEN_TRANSITION);
    }

    public void draw(SpriteBatch batch) {
        if (!active) return;
        int width = UiDraw.screenWidth, height = UiDraw.screenHeight;
        float alpha = panel.alpha;
        batch.setColor(0f, 0f, 0f, 0.6f * alpha);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, 0, 0, width, height);
        batch.setColor(Color.WHITE);

        boolean revolution = kind == ModalType.REVOLUTION;
        String title = LanguageManager.translate(revolution ? "cgsgovernmentmenu_txtrevolution" : "cgsgovernmentmenu_txtreform");
        String message = LanguageManager.translate(revolution ? "gov_tt_revolution" : "gov_tt_reform");
        boolean available = options.isAvailable(kind.ordinal());

        int pad = UiDraw.scale(20);
        dialogWidth = Math.min(width - UiDraw.scale(40), UiDraw.scale(420));
        buttonHeight = UiDraw.scale(44);
        dialogHeight = pad * 2 + UiDraw.scale(32) + UiDraw.scale(40) + buttonHeight;
        dialogX = (width - dialogWidth) / 2;
        dialogY = (height - dialogHeight) / 2;
        UiDraw.drawFrame(batch, dialogX, dialogY, dialogWidth, dialogHeight);

        int textX = dialogX + dialogWidth / 2;
        UiDraw.drawTextMid(textX, dialogY + pad, UiDraw.textColor, batch, title);
        UiDraw.font.getData().setScale(0.85f, 0.85f);
        UiDraw.drawTextMid(textX, dialogY + pad + UiDraw.scale(32), UiDraw.textColor, batch, message);
        UiDraw.font.getData().setScale(1f, 1f);

        int spacing = UiDraw.scale(12);
        buttonWidth = (dialogWidth - pad * 2 - spacing) / 2;
        firstX = dialogX + pad;
        secondX = firstX + buttonWidth + spacing;
        firstY = secondY = dialogY + dialogHeight - pad - buttonHeight;
        Color confirm = new Color(revolution ? UiDraw.badColor : UiDraw.goodColor);
        if (!available) confirm.lerp(0.45f, 0.43f, 0.4f, 1f, 0.72f);
        else if (pressedIndex == 0 || hoverIndex == 0) confirm.lerp(Color.WHITE, 0.15f);
        Color cancel = new Color(0.5f, 0.5f, 0.5f, 1f);
        if (pressedIndex == 1 || hoverIndex == 1) cancel.lerp(Color.WHITE, 0.15f);
        UiDraw.drawButtonBase(firstX, firstY, buttonWidth, buttonHeight, pressedIndex == 0 ? 1 : 0, confirm, batch);
        UiDraw.drawButtonBase(secondX, secondY, buttonWidth, buttonHeight, pressedIndex == 1 ? 1 : 0, cancel, batch);
        int labelY = UiDraw.centerY(UiDraw.font, firstY, buttonHeight);
        UiDraw.drawTextMid(firstX + buttonWidth / 2, labelY, available ? Color.WHITE : Color.LIGHT_GRAY, batch, title);
        UiDraw.drawTextMid(secondX + buttonWidth / 2, labelY, Color.WHITE, batch, LanguageManager.translate("btn_cancel"));
        batch.setColor(Color.WHITE);
    }
}
