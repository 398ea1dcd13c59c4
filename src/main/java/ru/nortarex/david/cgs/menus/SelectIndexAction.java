/*
 * A click action that holds a fixed index and passes it to the current game state's selectTab each
 * time it runs.
 */
package ru.nortarex.david.cgs.menus;

import ru.nortarex.david.cgs.game.GameState;

public final class SelectIndexAction implements Runnable {

    public final int selectIndex;

    public SelectIndexAction(int selectIndex) {
        this.selectIndex = selectIndex;
    }

    @Override
    public void run() {
        var gs = GameState.current();
        gs.selectTab(selectIndex);
    }

}
