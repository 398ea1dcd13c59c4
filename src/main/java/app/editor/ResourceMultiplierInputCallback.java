/*
 * Sets an upgrade's resource multiplier from dialog text parsed as a float. Input that does not
 * parse is dropped and the current multiplier stays.
 */
package app.editor;

import app.editor2.NumberInputDialog;
import ru.nortarex.david.cgs.game.UpgradeRegistry;

public final class ResourceMultiplierInputCallback implements NumberInputDialog.Listener2 {
   public final UpgradeRegistry.UpgradeDef upgrade;

   public ResourceMultiplierInputCallback(UpgradeRegistry.UpgradeDef upgrade) {
      this.upgrade = upgrade;
   }

   @Override
   public void onCancel() {
   }

   @Override
   public void onConfirm(String string) {
      try {
         this.upgrade.resourceMultiplier = Float.parseFloat(string.trim());
      } catch (NumberFormatException e) {
      }

   }
}
