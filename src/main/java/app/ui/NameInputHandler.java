/*
 * Applies entered text as the search filter of ReleaseCountriesMenu. Null becomes an empty string.
 * Scroll offset and velocity are zeroed so the filtered list starts at the top, and then
 * applyFilter runs. Cancelling changes nothing.
 */
package app.ui;

import app.editor2.NumberInputDialog;

public final class NameInputHandler implements NumberInputDialog.Listener2 {
   public final ReleaseCountriesMenu owner;

   public NameInputHandler(ReleaseCountriesMenu releaseCountriesMenu) {
      this.owner = releaseCountriesMenu;
   }

   @Override
   public final void onNameEntered(String name) {
      String value = name == null?"":name;
      this.owner.searchText = value;
      this.owner.scrollOffset = 0.0F;
      this.owner.scrollVelocity = 0.0F;
      this.owner.applyFilter();
   }

   @Override
   public final void onCancel() {
   }
}
