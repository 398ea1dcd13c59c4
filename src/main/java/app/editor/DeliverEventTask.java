/*
 * Runnable that, when run, removes the held war from the map screen's world, doing nothing if that
 * world is currently null.
 */
package app.editor;

public final class DeliverEventTask implements Runnable {

    public final MapScreen host;
    public final WarManager.War event;

    public DeliverEventTask(MapScreen host, WarManager.War event) {
        this.host = host;
        this.event = event;
    }

    @Override
    public final void run() {
        WarManager world = host.world;
        if (world != null)
            world.removeCountry(event);
    }
}
