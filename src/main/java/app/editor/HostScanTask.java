/*
 * Runs host discovery on the lobby's manager and logs any exception. The finally block always
 * posts a ScanDoneTask, so the scanning flag is cleared even when discovery fails.
 */
package app.editor;

import app.core.AppSupport;

public final class HostScanTask implements Runnable {
   public final MultiplayerLobbyScreen owner;

   public HostScanTask(MultiplayerLobbyScreen lobby) {
      this.owner = lobby;
   }

   @Override
   public void run() {
      try {
         this.owner.manager.discoverHosts();
      } catch (Exception e) {
         AppSupport.platformConfig.log("MP", "Scan failed: "
                 + e.getMessage());
      } finally {
         AppSupport.platformConfig.postRunnable(new ScanDoneTask(
                 this));
      }

   }
}
