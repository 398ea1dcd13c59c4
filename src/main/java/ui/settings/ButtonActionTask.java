/*
 * Runnable that forwards a footer button press to the panel listener: mode 0 calls reset, mode 1
 * calls onApply, and any other mode calls onBack.
 */
package ui.settings;

public final class ButtonActionTask implements Runnable {

    public final int mode;

    public final SettingsPanel.SettingsPanelListener listener;

    public ButtonActionTask(SettingsPanel.SettingsPanelListener ctx, int mode) {
        this.mode = mode;
        this.listener = ctx;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                this.listener.reset();
                break;
            case 1:
                this.listener.onApply();
                break;
            default:
                this.listener.onBack();
                break;
        }
    }
}
