/*
 * Sends an alliance invite to the stored target with the stored scroll value once a name is
 * submitted in the dialog. Cancelling does nothing.
 */
package app.ui;

import app.editor2.NumberInputDialog;

/** Слушатель ввода названия: пустой ввод заменяется значением по умолчанию. */
public final class NameInputListener implements NumberInputDialog.Listener2 {
    public final DiplomacyPanel3 dp3;
    public final String crankTarget;
    public final int savedScrollUsa;
    public final String defaultAttackerName;
    public NameInputListener(DiplomacyPanel3 dp3, String crankTarget, int savedScrollUsa, String defaultAttackerName) {
        this.dp3 = dp3;
        this.crankTarget = crankTarget;
        this.savedScrollUsa = savedScrollUsa;
        this.defaultAttackerName = defaultAttackerName;
    }
    @Override public void onSubmit(String text) {
        // Null or whitespace-only input falls back to defaultAttackerName. Other text is passed on
        // untrimmed.
        String name = (text == null || text.trim().isEmpty()) ? defaultAttackerName : text;
        String tgt = this.crankTarget;
        int scroll = this.savedScrollUsa;
        dp3.sendAllianceInvite(scroll, tgt, name);
    }

    @Override
    public void onCancel() {

    }
}
