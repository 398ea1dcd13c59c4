/*
 * Enables a dialog option only while the country's diplomacy points are at least the required
 * amount. The comparison is inclusive, so 50 points against 50 required enables it.
 */
package app.ui;

import ru.nortarex.david.cgs.game.CountryState;

public final class DiplomacyPointsCondition implements ConfirmDialog.Condition {
   public final CountryState diplomacy;
   public final long requiredPoints;

   public DiplomacyPointsCondition(long minimumPoints, CountryState countryState) {
      this.diplomacy = countryState;
      this.requiredPoints = minimumPoints;
   }

   @Override
   public final boolean isEnabled() {
      return this.diplomacy.getDiplomacyPoints() >= this.requiredPoints;
   }
}
