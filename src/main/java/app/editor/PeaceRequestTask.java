/*
 * Runs a MapScreen banner action by mode: mode 0 acts on the banner's selected war, and any other
 * mode only hides the banner.
 */
package app.editor;

import app.ui.Panel;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.actions.RequestPeaceAction;

public final class PeaceRequestTask implements Runnable {
    public final int mode;
    public final MapScreen screen;

    public PeaceRequestTask(MapScreen screen, int mode) {
        this.mode = mode;
        this.screen = screen;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MapScreen w = this.screen;
                WarManager warManager = GameState.get().warManager;
                CountryState player = GameState.get().playerCountry;
                WarManager.War war = w.bannerPanel.selectedWar;
                // With no war manager, player country or selected war, mode 0 does nothing.
                if (warManager != null && player != null && war != null) {
                    // A possible conference comes first. Otherwise, fewer than 25 diplomacy
                    // points, such as 24, only shows a toast, and 25 or more sends a
                    // RequestPeaceAction from the war's from country to its to country.
                    if (w.canStartConference(war)) {
                        w.bannerPanel.setVisible(false);
                        w.hideOverlays();
                        w.startConference(war);
                    } else if (player.getDiplomacyPoints() < 25L) {
                        w.showToast(LanguageManager.translate("toast_not_enough_diplo"));
                    } else {
                        w.sendAction(new RequestPeaceAction(0, war.from.id, war.to.id));
                    }
                }
                break;
            default:
                Panel panel = this.screen.bannerPanel;
                // The banner panel is hidden only when it is present.
                if (panel != null) {
                    panel.setVisible(false);
                }
                break;
        }
    }
}
