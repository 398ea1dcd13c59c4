/*
 * Sets an upgrade's growth rate from dialog text parsed as a double, which also accepts forms such
 * as "1e-3". Unparseable text is ignored and the old rate stays.
 */
package app.editor;

import app.editor2.NumberInputDialog;
import ru.nortarex.david.cgs.game.UpgradeRegistry;

public final class GrowthRateInputCallback implements NumberInputDialog.Listener2 {
   public final UpgradeRegistry.UpgradeDef upgrade;

   public GrowthRateInputCallback(UpgradeRegistry.UpgradeDef upgrade) {
      this.upgrade = upgrade;
   }

   @Override
   public void onCancel() {
   }

   @Override
   public void onConfirm(String string) {
      try {
         this.upgrade.growthRate = Double.parseDouble(string.trim());
      } catch (NumberFormatException e) {
      }

   }
}
