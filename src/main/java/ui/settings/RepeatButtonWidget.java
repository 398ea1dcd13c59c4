/*
 * Adds auto-repeat to TextButton. While the button is both smooth and interactive, animate adds up
 * the hold time, and after REPEAT_DELAY seconds it fires the action with a click and a vibration
 * every REPEAT_INTERVAL seconds; in any other state both timers reset to zero.
 */
package ui.settings;

import app.editor.UiDraw;
import app.game.HapticManager;
import app.game.SoundManager;
import ui.cell.TextButton;

public final class RepeatButtonWidget extends TextButton {

    private static final float REPEAT_DELAY = 0.4f;
    private static final float REPEAT_INTERVAL = 0.06f;

    public final Runnable action;

    public float holdTime = 0f;
    public float repeatTimer = 0f;

    public RepeatButtonWidget(int x, int y, int width, int height, String label, Runnable action) {
        super(x, y, width, height, label, UiDraw.buttonFillColor, UiDraw.highlightColor, action);
        this.action = action;
        this.bordered = true;
    }

    @Override
    public final void animate(float delta) {
        super.animate(delta);
        if (smooth && interactive) {
            holdTime += delta;
            if (holdTime > REPEAT_DELAY) {
                repeatTimer += delta;
                // A loop rather than an if, so one long frame fires once for every interval it
                // covered: a 0.15 s delta starting from zero fires twice and carries 0.03 s over.
                while (repeatTimer > REPEAT_INTERVAL) {
                    repeatTimer -= REPEAT_INTERVAL;
                    if (action != null) {
                        SoundManager.getInstance().playWithOptions(SoundManager.SoundEffect.BUTTON_CLICK, 1f, 0f,true);
                        HapticManager.getInstance().vibrate(4);
                        action.run();
                    }
                }
            }
        } else {
            holdTime = 0f;
            repeatTimer = 0f;
        }
    }
}
