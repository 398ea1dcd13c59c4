/*
 * Runs one of two deferred actions chosen by kind, reading its inputs from untyped fields that are
 * cast to the types that kind expects, so a field of the wrong type throws ClassCastException when
 * run. Kind 0 sets a country's startup government, finalizes it, selects it by name in a
 * WarManager, makes it the game's player country and then applies a war record. Any other kind
 * opens a color picker for an enabled settings entry.
 */
package app.editor;

import app.editor2.ColorPicker;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.GovernmentSetup;
import ui.settings.SectionCallbackAdapter;
import ui.settings.SettingsPage;

public final class CapturedTask implements Runnable {
   public final Object state;
   public final Object name;
   public final Object country;
   public final Object game;
   public final Object listener;
   public final int kind;

   /**
    * The country argument comes second and name third, unlike the field order, so callers must
    * pass them in this order.
    */
   public CapturedTask(Object state, Object country, Object name, Object game, Object listener, int kind) {
      this.kind = kind;
      this.state = state;
      this.country = country;
      this.name = name;
      this.game = game;
      this.listener = listener;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         WarManager manager = (WarManager)this.state;
         CountryState selected = (CountryState)this.country;
         GovernmentSetup.applyStartupGovernment(selected, (GovernmentForm)this.name);
         GovernmentSetup.finalizeCountry(selected);
         manager.selectCountry(selected.getName());
         ((GameState)this.game).setPlayerCountry(selected);
         manager.applyRecord((WarManager.WarRecord)this.listener);
         return;
      default:
         SettingsPage.Section section = (SettingsPage.Section)this.state;
         if(((ui.cell.BaseActor)this.country).enabled) {
            ColorPicker picker = section.page.host.getColorPicker();
            String value = ((SettingsPage.TextSupplier)this.game).getText();
            SectionCallbackAdapter callback = new SectionCallbackAdapter(section, (SettingsPage.StringConsumer)this.listener);
            picker.open((String)this.name, value, callback);
         }
      }
   }
}
