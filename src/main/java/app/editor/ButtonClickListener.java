/*
 * On confirm it calls onConfirmed on the event editor's appContext; cancelling the dialog does
 * nothing.
 */
package app.editor;

import app.editor2.ConfirmDialog;

public final class ButtonClickListener implements ConfirmDialog.ConfirmListener {

    public final EventEditor game;

    public ButtonClickListener(EventEditor game) { 
        this.game = game;
    }

    @Override
    public void onConfirm() { 
        game.appContext.onConfirmed(); 
    }

    @Override public void onCancel() { /* no-op */ }
}
