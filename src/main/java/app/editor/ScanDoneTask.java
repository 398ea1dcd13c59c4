/*
 * Finishes a host scan by clearing the lobby's scanning flag and status text. The found host list
 * is shown only if the lobby is still in the joining state.
 */
package app.editor;

public final class ScanDoneTask implements Runnable {
   public final HostScanTask host;

   public ScanDoneTask(HostScanTask host) {
      this.host = host;
   }

   @Override
   public void run() {
      MultiplayerLobbyScreen owner = host.owner;
      owner.scanning = false;
      owner.statusText = "";
      if (owner.state == MultiplayerLobbyScreen.ConnectionState.JOINING) {
         owner.showHostList();
         host.owner.rebuildLayout();
      }
   }
}
