/*
 * When the layer has a pending war and a MapScreen exists, this disables the layer and starts
 * peace painting keyed to the enemy side. Either painting callback refreshes the war's display and
 * re-enables the layer.
 */
package app.ui;

import app.editor.MapScreen;
import app.editor.WarManager;

import java.util.AbstractSet;

/** MapLayer -- starts "peace" painting for pendingWar; the layer stays non-interactive until painting ends. */
public final class PeaceOfferTask implements Runnable {
    public final MapLayer screen;
    public PeaceOfferTask(MapLayer screen) { this.screen = screen; }

    @Override public void run() {
        MapLayer screen = PeaceOfferTask.this.screen;
        WarManager.War w = screen.pendingWar;
        if (w == null) return;
        final MapScreen ms = MapScreen.instance;
        if (ms == null) return;
        // The enemy is the war's "to" side when reversed and the "from" side otherwise. The same
        // id is used for both painting keys.
        int enemyId = w.reversed ? w.to.id : w.from.id;
        // Only the two callbacks below turn interaction back on.
        screen.setInteractive(false);
        ms.startPainting(enemyId, enemyId, "peace", w.participants, false, new MapScreen.Callback2() {
            @Override public void onReset() {
                // A reset keeps the participants as they were and only redraws.
                screen.refreshCity(w);
                screen.setInteractive(true);
            }
            @Override public void onSelectionChanged(AbstractSet cities) {
                // Replace the war's participants with the painted selection
                w.participants.clear();
                w.participants.addAll(cities);
                screen.refreshCity(w);
                screen.setInteractive(true);
            }
        });
    }
}
