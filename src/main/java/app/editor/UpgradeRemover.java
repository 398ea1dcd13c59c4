/*
 * Removes an upgrade after the user confirms, then rebuilds the screen's upgrade keys and panel
 * layout. If no country is selected, or the id is a global upgrade, it is deleted globally and
 * from every country's overrides. Otherwise only the selected country's override entry is removed.
 */
package app.editor;

import java.util.Map;

import app.editor2.ConfirmDialog;

public final class UpgradeRemover implements ConfirmDialog.ConfirmListener {
   public final UpgradesEditorScreen game;
   public final String upgradeId;

   public UpgradeRemover(UpgradesEditorScreen screen, String identifier) {
      this.game = screen;
      this.upgradeId = identifier;
   }

   @Override
   public void onConfirm() {
      UpgradesEditorScreen screen = this.game;
      String country = screen.selectedCountry;
      String id = this.upgradeId;
      // Global deletion also happens when a country is selected, as long as the id exists in the
      // global table.
      if (country == null || screen.config.upgrades.containsKey(id)) {
         screen = this.game;
         screen.config.upgrades.remove(this.upgradeId);
         if (screen.config.countryUpgrades != null) {

            for (Map map : this.game.config.countryUpgrades.values()) {
               (map).remove(this.upgradeId);
            }
         }
      } else {
         screen = this.game;
         if (screen.config.countryUpgrades != null && screen.config.countryUpgrades.containsKey(screen.selectedCountry)) {
            this.game.config.countryUpgrades.get(this.game.selectedCountry).remove(this.upgradeId);
         }
      }

      // The rebuild runs on both branches, so the list always reflects the removal.
      this.game.buildUpgradeKeys();
      this.game.layoutPanels();
   }

   @Override
   public void onCancel() {
   }
}
