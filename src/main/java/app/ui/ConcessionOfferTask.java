/*
 * Runs a chain of guards and returns before changing any state if one fails. Once all pass, it
 * fills MapScreen's concession fields and saves the navigator's current scale. It then switches to
 * the political view and starts "concession" painting with a SetUpdateListener tied to the war.
 * The brush tool and selection stats are set after painting starts.
 */
package app.ui;

import app.editor.InfluenceUtils;
import app.editor.MapScreen;
import app.editor.Navigator;
import app.editor.SetUpdateListener;
import app.editor.WarManager;

/** MapLayer -- concession tap: arms the concession state for pendingWar, switches to the political view and starts "concession" painting. */
public final class ConcessionOfferTask implements Runnable {
    public final MapLayer screen;
    public ConcessionOfferTask(MapLayer screen) { this.screen = screen; }

    @Override public void run() {
        if (!screen.mapGate.isOpen) return;
        WarManager.War w = screen.pendingWar;
        if (w == null) return;
        final MapScreen ms = MapScreen.instance;
        if (ms == null) return;
        final WarManager world = ms.world;
        if (world == null || world.running || ms.dragging) return;
        // The war must be unlocked, adjacent and ready.
        if (w.locked || !w.adjacent || !w.ready) return;

        final int attackerIdx, defenderIdx;
        // When reversed, the "from" side attacks and the "to" side defends. Otherwise the roles
        // are swapped.
        if (w.reversed) {
            attackerIdx = w.from.id;
            defenderIdx = w.to.id;
        } else {
            attackerIdx = w.to.id;
            defenderIdx = w.from.id;
        }
        // Only when the defending side is the player's
        if (defenderIdx != ms.playerColorKey) return;

        final int[] influence = InfluenceUtils.computeBounds(world, w, attackerIdx, defenderIdx);
        // A null result from computeBounds stops here, before any MapScreen field is written.
        if (influence == null) return;

        // Enter concession mode
        ms.activeConference = w;
        ms.concessionIndex = attackerIdx;
        ms.cursorY = defenderIdx;
        ms.dragIcon = InfluenceUtils.buildInfluence(world, attackerIdx, defenderIdx, influence);
        ms.dragStartTime = 0;
        ms.concessionCityIndex = 0;
        ms.dropTarget = -1;
        ms.concessionTimer = 0;
        // The view is saved into exportMode before setMode switches it.
        ms.exportMode = Navigator.get().screenType;
        Navigator.get().setMode(Navigator.ViewMode.POLITICAL);
        // The war's participants set is handed to painting as the working selection.
        ms.startPainting(attackerIdx, defenderIdx, "concession", w.participants, false, new SetUpdateListener(ms, w));
        ms.toolName = "brush";
        ms.modeName = "draw";
        ms.refreshSelectionStats();
    }
}
