/*
 * Removes the war from the map screen's WarManager through removeCountry when a world is present,
 * then hides the panels and starts a conference for the same war. The conference starts even when
 * the world is null.
 */
package app.editor;

/**
 * Runnable that removes a war from the map screen's world, hides the panels and starts a
 * conference for that war.
 */
public final class RebuildTask implements Runnable {
  @Override public final void run() {
    MapScreen map = scene;
    WarManager countryMap = map.world;
    WarManager.War ownership = listener;
    if (countryMap != null) {
      countryMap.removeCountry(ownership);
    }
    map.hidePanels();
    map.startConference(ownership);
  }

  /** Map screen the war is handled on. */
  public final MapScreen scene;
  /** War to remove and hold the conference for. */
  public final WarManager.War listener;

  public RebuildTask(MapScreen scene, WarManager.War listener) {
    this.scene = scene;
    this.listener = listener;
  }

}
