/*
 * Runnable that hides a research panel and then plays the click sound.
 */
package app.ui;

import app.game.SoundManager;

public final class CloseMenuTask implements Runnable {
    public final ResearchPanel menu;

    public CloseMenuTask(ResearchPanel owner) {
        this.menu = owner;
    }

    @Override
    public final void run() {
        this.menu.setVisible(false);
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
    }
}
