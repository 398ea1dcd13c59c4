/*
 * Swaps the pause screen for a save list pushed as a new touch layer, and shows the pause screen
 * again when the list closes.
 */
package app.ui;

import app.editor.UiDraw;

public final class PopupOpener implements Runnable {
    public final PauseScreen host;

    public PopupOpener(PauseScreen host) {
        this.host = host;
    }

    @Override
    public void run() {
        if (host.gameState == null) return;
        host.setVisible(false);
        // A one-slot array lets the close callback reach the list, which does not exist yet while
        // the callback is being built.
        final SaveListScreen[] holder = new SaveListScreen[1];
        SaveListScreen list = new SaveListScreen(host.gameState, true, new Runnable() {
            @Override
            public void run() {
                // Pops the topmost layer, which is the one pushed below as long as nothing was
                // added on top since.
                if (UiDraw.touchRouter != null) UiDraw.touchRouter.layers.remove(UiDraw.touchRouter.layers.size() - 1);
                if (holder[0] != null) holder[0].reset();
                host.setVisible(true);
            }
        });
        holder[0] = list;
        UiDraw.touchRouter.addLayer(list);
    }
}
