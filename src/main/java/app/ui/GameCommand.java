/*
 * Runs one game command, chosen by mode, on the int arg, which is mostly a province or country
 * colour key with -1 meaning none. The modes pick a selection mode, trigger strike or protest
 * cards, focus a province, top up diplomacy points and grant casus belli. The default mode
 * declares war through the map screen.
 */
package app.ui;

import app.editor.MapScreen;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameActions;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.TutorialManager;

/**
 * Game commands that take one int argument, selected by mode.
 */
public final class GameCommand implements Runnable {
    public final int mode;
    public final int arg;

    public GameCommand(int arg, int mode) {
        this.mode = mode;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                int i = this.arg;
                GameState gs = GameState.current();
                // Values outside 0-2 reset to 0, so arg 5 selects mode 0.
                gs.selectedMode = (i < 0 || i > 2) ? 0 : i;
                break;
            }
            case 1:
                CountryState.triggerStrikeCard(this.arg);
                break;
            case 2:
                CountryState.triggerProtestCard(this.arg);
                break;
            case 3:
                GameActions.focusProvince(this.arg);
                break;
            case 4: {
                // Make sure the player has at least 120 diplomacy points.
                CountryState playerState = GameState.current().playerCountry;
                if (playerState != null) {
                    long currentDP = playerState.getDiplomacyPoints();
                    if (currentDP < 120L) {
                        // A player at 80 points receives 40; at 120 or more nothing is added.
                        playerState.addDiplomacyPoints(120L - currentDP);
                    }
                }
                GameActions.focusProvince(this.arg);
                break;
            }
            case 5: {
                CountryState playerState = GameState.current().playerCountry;
                if (playerState != null) {
                    int pending = playerState.justificationTargetColorKey;
                    // A pending justification against a different target is cancelled before the
                    // top-up (-1 means none is pending); one against this target is kept.
                    if (pending != -1 && pending != this.arg) {
                        playerState.cancelJustification();
                    }
                }
                TutorialManager.topUpDiplomacyPoints();
                break;
            }
            case 6: {
                int i = this.arg;
                GameState gs = GameState.current();
                CountryState sm = gs.playerCountry;
                if (sm != null && i != -1) {
                    // The second argument is currentDay + 1825, the same value the default mode
                    // passes.
                    sm.grantCasusBelliAgainst(i, gs.day + 1825);
                }
                break;
            }
            default: {
                int i = this.arg;
                MapScreen editor = MapScreen.instance;
                GameState sm = GameState.current();
                if (editor != null && i != -1) {
                    CountryState playerState = sm.playerCountry;
                    // A grant is made only when none is held on the current day, so an existing
                    // one is not replaced.
                    if (playerState != null && !playerState.hasCasusBelliAgainst(i, sm.day)) {
                        playerState.grantCasusBelliAgainst(i, sm.day + 1825);
                    }
                    // War is declared only if the map world knows the target colour; confirmedId
                    // is set first because declareWarOnTarget takes no target argument.
                    if (i != -1 && editor.world != null && editor.world.getPlayerByColor(i) != null) {
                        editor.confirmedId = i;
                        editor.declareWarOnTarget();
                    }
                }
                break;
            }
        }
    }
}
