/*
 * Hides the given panel, plays the button click, then runs the panel's onClose callback if one is
 * set, so the callback already sees the panel hidden.
 */
package app.ui;

import app.game.SoundManager;

/** Action that hides the research panel. */
public final class PanelCloser implements Runnable {
    public final ResearchPanel panel;

    public PanelCloser(final ResearchPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void run() {
        final ResearchPanel panel = this.panel;
        panel.setVisible(false);
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        if (panel.onClose != null) {
            panel.onClose.run();
        }
    }
}
