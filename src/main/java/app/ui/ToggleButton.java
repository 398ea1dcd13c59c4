/*
 * Click handler whose behaviour is fixed by the mode given at construction. Both branches work on
 * the owning LandIntegrationScreen and reach the MapScreen through its context.
 */
package app.ui;

import app.game.HapticManager;
import app.game.SoundManager;
import java.util.ArrayList;
import ui.cell.BaseActor;

// Button of the land integration screen. Mode 0 resets the map mode once land is ready;
// any other mode closes the screen and confirms the pending selection.
public final class ToggleButton extends BaseActor {
    public final int mode;
    public final LandIntegrationScreen owner;

    public ToggleButton(LandIntegrationScreen owner, int x, int y, int width, int height, int mode) {
        super(x, y, width, height, true, true);
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void act() {
        switch (mode) {
            case 0:
                LandIntegrationScreen screen = owner;
                // Both conditions must hold. Otherwise only the denied sound plays and nothing
                // changes.
                if (screen.landData.isAvailable() && screen.landData.hasLand()) {
                    SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                    HapticManager.getInstance().vibrate(4);
                    // With no context, the click sound and vibration still fire but no mode reset
                    // happens.
                    if (screen.context != null) {
                        screen.context.outer.resetMode();
                    }
                    return;
                }
                SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
                return;
            default:
                LandIntegrationScreen owner = this.owner;
                // If the screen is already hidden the click does nothing, not even a sound.
                if (owner.visible) {
                    SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                    ArrayList<BaseActor> actors = owner.children;
                    // Every child is deactivated before the screen is hidden, so no child stays
                    // clickable afterwards.
                    for (int i = 0; i < actors.size(); i++) {
                        actors.get(i).setActive(false);
                    }
                    owner.setVisible(false);
                    if (owner.context != null) {
                        owner.context.outer.confirmPending();
                    }
                }
        }
    }
}
