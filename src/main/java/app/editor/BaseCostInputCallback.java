/*
 * Sets an upgrade's base cost from dialog text. Input that is not a plain integer after trimming
 * is silently ignored, so the previous cost stays.
 */
package app.editor;

import app.editor2.NumberInputDialog;
import ru.nortarex.david.cgs.game.UpgradeRegistry;

public final class BaseCostInputCallback implements NumberInputDialog.Listener2 {
   public final UpgradeRegistry.UpgradeDef upgrade;

   public BaseCostInputCallback(UpgradeRegistry.UpgradeDef upgrade) {
      this.upgrade = upgrade;
   }

   @Override
   public void onCancel() {
   }

   @Override
   public void onConfirm(String string) {
      try {
         this.upgrade.baseCost = Integer.parseInt(string.trim());
      } catch (NumberFormatException e) {
      }

   }
}
