/*
 * Runs one of two deferred UI actions chosen by kind. owner and payload are cast to the types that
 * kind expects, so a mismatched pair throws ClassCastException. Kind 0 asks to join an ally's war
 * for the payload game's player. Every other kind drives a DebugConsole two-press confirmation for
 * the command in secondaryText.
 */
package app.ui;

import app.editor.MapScreen;

import ui.cell.TextButton;

import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.actions.JoinAllyWarAction;

/**
 * Actions that need an owner, a payload and two strings: joining an ally's
 * war (kind 0) and running a debug console command after a confirmation.
 */
public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Panel owner;
    public final Object payload;
    public final String primaryText;
    public final String secondaryText;

    public ActionRunnable(Panel owner, Object payload, String primaryText, String secondaryText, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                JoinAllyWarAction action = new JoinAllyWarAction(((GameState) payload).localPlayerId, primaryText, secondaryText);
                DiplomacyPanel3 panel = (DiplomacyPanel3) owner;
                MapScreen.InputActionForwarderAlt handler = panel.actionHandler;
                // Without a handler on the panel, the action runs at once against the payload
                // state.
                if (handler != null) {
                    handler.forward(action);
                } else {
                    action.execute((GameState) payload);
                }
                break;
            }
            default: {
                TextButton newTb = ((TextButton[]) payload)[0];
                DebugConsole console = (DebugConsole) owner;
                // A second press on the armed button clears the pending confirmation before
                // running the command.
                if (console.confirmButton == newTb) {
                    console.cancelConfirm();
                    console.executeCommand(secondaryText);
                } else {
                    // First press: arm the button and ask for a second press.
                    console.cancelConfirm();
                    console.confirmButton = newTb;
                    console.confirmLabel = primaryText;
                    // The four-second timer matches the 4 shown in the prompt below, so change
                    // both together.
                    console.confirmTimer = 4.0f;
                    newTb.text2 = LanguageManager.translate("debug_btn_confirm");
                    console.log(3, LanguageManager.format("debug_confirm_prompt", primaryText, 4));
                }
                break;
            }
        }
    }
}
