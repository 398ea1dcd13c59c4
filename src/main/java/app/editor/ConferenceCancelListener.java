/*
 * The peace conference's sign dialog was cancelled: painting the conference land goes on from
 * the cells picked so far.
 */
package app.editor;

import java.util.AbstractSet;

public final class ConferenceCancelListener implements Runnable {
    public final MapScreen screen;
    public final WarManager.War war;
    public final AbstractSet selection;

    public ConferenceCancelListener(MapScreen screen, WarManager.War war, AbstractSet selection) {
        this.screen = screen;
        this.war = war;
        this.selection = selection;
    }

    @Override
    public void run() {
        screen.startConference(war, selection);
    }
}
