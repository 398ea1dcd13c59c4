/*
 * Handles the declare-war button of the diplomacy panel for the selected pair of countries, and
 * each click ends in exactly one outcome taken from the game state. A non-aggression pact blocks
 * the declaration unless the two countries are already in a border conflict. An open war between
 * them is shown as a result on the map screen. A recent war does nothing. A held casus belli hands
 * off to the panel's goldBar action. Otherwise the player either confirms cancelling a
 * justification already aimed at this target or starts a new one, and every branch after the
 * selection check refreshes the panel.
 */
package app.ui;

import app.core.Budget;
import app.editor.MapScreen;
import app.editor.WarManager;
import app.game.SoundManager;
import com.badlogic.gdx.ScreenAdapter;

import com.badlogic.gdx.graphics.Color;

import java.util.Iterator;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.actions.CancelJustificationAction;
import com.badlogic.gdx.Game;

public final class DeclareWarTask implements Runnable {
    public final DiplomacyPanel3 screen;

    public DeclareWarTask(DiplomacyPanel3 screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        DiplomacyPanel3 screen = this.screen;
        // A selectedId of -1 means no side is chosen. Without both a nation and an id there is no
        // pair to act on, so the method returns without refreshing.
        if (screen.selectedNation == null || screen.selectedId == -1) {
            return;
        }
        GameState instance = GameState.getInstance();
        CountryState player = instance.playerCountry;
        // When hasBorder is true, the code skips the pact check and looks up the existing war
        // instead of starting a new one.
        boolean hasBorder = instance.warManager.hasBorder(screen.selectedId, screen.selectedNation.id);
        boolean wasRecentlyFought = instance.warManager.wasRecentlyFought(screen.selectedId, screen.selectedNation.id);
        // The pact is looked up by the selected nation's name at the current turn. It only blocks
        // when there is no border conflict.
        if (!hasBorder && player.hasNonAggressionPactWith(screen.selectedNation.name, instance.day)) {
            screen.showMessage(LanguageManager.translate("dip_pact_war_blocked"), Color.RED);
            SoundManager.instance().play(SoundManager.SoundEffect.DENIED);
            screen.refresh();
            return;
        }
        if (hasBorder) {
            // Finds the first war that has not ended and links the two keys in either direction:
            // from=selectedId with to=target, or from=target with to=selectedId. Only that war is
            // shown, and only when the current screen is a MapScreen. If none matches, nothing is
            // shown and the panel just refreshes.
            Iterator<WarManager.War> iterator = instance.warManager.wars.iterator();
            while (true) {
                if (iterator.hasNext()) {
                    WarManager.War war = iterator.next();
                    if (!war.ended) {
                        int fromKey = war.from.id;
                        int selectedId = screen.selectedId;
                        if ((fromKey == selectedId && war.to.id == screen.selectedNation.id) || (fromKey == screen.selectedNation.id && war.to.id == selectedId)) {
                            ScreenAdapter current = (ScreenAdapter) ((Game) Budget.platformConfig.getApplicationListener()).getScreen();
                            if (current instanceof MapScreen) {
                                ((MapScreen) current).showResult(war);
                            }
                            break;
                        }
                    }
                } else {
                    break;
                }
            }
            screen.refresh();
            return;
        }
        // A recent war between the pair stops both a new declaration and a new justification for
        // this click.
        if (wasRecentlyFought) {
            screen.refresh();
            return;
        }
        int currentTurn = instance.day;
        // With a casus belli valid at this turn, the war path is handed to goldBar. A null goldBar
        // makes the click do nothing but refresh.
        if (player.hasCasusBelliAgainst(screen.selectedNation.id, currentTurn)) {
            if (screen.goldBar != null) {
                screen.goldBar.run();
            }
        } else {
            int justificationTargetColorKey = player.justificationTargetColorKey;
            int targetKey = screen.selectedNation.id;
            // The player is already justifying against this target, so the click offers to cancel
            // instead. The dialog appears only when the map screen and its board exist; otherwise
            // nothing happens.
            if (justificationTargetColorKey == targetKey) {
                MapScreen mapScreen = MapScreen.instance;
                if (mapScreen != null && mapScreen.board != null) {
                    ConfirmDialog dialog = mapScreen.board;
                    String translate = LanguageManager.translate("dip_cancel_confirm_title");
                    String translate2 = LanguageManager.translate("dip_cancel_confirm_desc");
                    // The button labels fall back to fixed English text when translate returns
                    // null.
                    String translate3 = LanguageManager.translate("menu_ok") != null ? LanguageManager.translate("menu_ok") : "OK";
                    String translate4 = LanguageManager.translate("menu_cancel") != null ? LanguageManager.translate("menu_cancel") : "Cancel";
                    Runnable onConfirm = new Runnable() {
                        @Override
                        public final void run() {
                            DeclareWarTask task = DeclareWarTask.this;
                            DiplomacyPanel3 panel = task.screen;
                            MapScreen.InputActionForwarderAlt commandQueue = panel.actionHandler;
                            // The panel's selectedId is read when OK is pressed, not when the
                            // dialog is built. If the selection changes while the dialog is open,
                            // the cancel goes to the new id.
                            CancelJustificationAction cancelJustificationAction = new CancelJustificationAction(GameState.getInstance().localPlayerId, task.screen.selectedId);
                            commandQueue.submit(cancelJustificationAction);
                        }
                    };
                    dialog.show(translate, translate2, translate3, translate4, onConfirm, new NoOpTask());
                }
            } else if (justificationTargetColorKey == -1) {
                screen.resetFilter(targetKey);
                DiplomacyPanel3.confirmJustifyWar(screen);
            }
        }
        screen.refresh();
    }
}
