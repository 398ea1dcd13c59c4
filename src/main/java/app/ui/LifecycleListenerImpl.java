/*
 * Handles settings-panel events for a ScrollPanel, which owns the editable settings, a saved snapshot
 * of them and the popup. Edits are applied live to audio. Back throws them away by restoring the
 * snapshot; apply writes them and also reloads the resources that depend on the display.
 */
package app.ui;

import app.core.Input2;
import app.editor.GameContext;
import app.editor.UiKit;
import app.game.AudioManager;
import ru.nortarex.david.cgs.AndroidLauncher;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;
import ui.settings.SettingsPanel;

public final class LifecycleListenerImpl implements SettingsPanel.SettingsPanelListener {
   public final ScrollPanel host;

   public LifecycleListenerImpl(ScrollPanel host) {
      this.host = host;
   }

   @Override
   public final void reset() {
      ScrollPanel host = this.host;
      // Resets to defaults without saving; back still restores the last snapshot.
      host.player.resetToDefaults();
      AudioManager.getInstance().applySettings();
      host.relayout();
   }

   @Override
   public final void onTabSelected(int tab) {
      ScrollPanel host = this.host;
      // Re-selecting the current tab does nothing; a new tab starts scrolled to the top with no
      // leftover scroll motion.
      if(host.selectedIndex != tab) {
         host.itemGroup.releaseFocus();
         host.selectedIndex = tab;
         host.scrollPos = 0.0F;
         host.dragDelta = 0.0F;
         host.relayout();
      }

   }

   @Override
   public final void onBack() {
      ScrollPanel host = this.host;
      host.itemGroup.releaseFocus();
      host.player.restoreSnapshot();
      AudioManager.getInstance().applySettings();
      Runnable backAction = host.closeAction;
      if(backAction != null) {
         backAction.run();
      }

   }

   @Override
   public final void onApply() {
      ScrollPanel host = this.host;
      GameSettings settings = host.player;
      // Apply with no changes does nothing, and appliedAction is not run.
      if(settings.hasChanges()) {
         host.itemGroup.releaseFocus();
         settings.save();
         GameContext context = host.host;
         AndroidLauncher.OrientationController controller = context.orientationController;
         if(controller != null) {
            controller.setOrientation(settings.orientationMode);
         }

         Input2.graphics.setForegroundFPS(settings.targetFps);
         // Language, fonts, skin and the cached screen size are reloaded between beginReload and
         // finishReload, since orientation and fonts may have changed. The snapshot is retaken so
         // a later back keeps the applied values.
         context.beginReload();
         LanguageManager.getInstance().reload();
         UiKit.reloadFonts();
         UiKit.reloadSkin();
         UiKit.screenWidth = Input2.graphics.getWidth();
         UiKit.screenHeight = Input2.graphics.getHeight();
         settings.takeSnapshot();
         context.finishReload();
         Runnable appliedAction = host.listener;
         if(appliedAction != null) {
            appliedAction.run();
         }
      }

   }
}
