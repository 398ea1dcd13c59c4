/*
 * Chooses by mode: 0 shows the bgedit_folder_hint message for folder as a toast on the Game held
 * in g, and any other value passes folder to GameActions.selectUpgrade.
 */
package app.editor;

import app.core.AppSupport;
import ru.nortarex.david.cgs.game.GameActions;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Runnable that in mode 0 shows the background-editor folder hint for `folder` on the running
 * game; any other mode passes `folder` to `GameActions.selectUpgrade`.
 */
public final class FolderHintTask implements Runnable {
  @Override public final void run() {
    String hExpr = folder;
    switch (mode) {
      case 0: {
        com.badlogic.gdx.backends.android.b_2 cfg = AppSupport.platformConfig;
        GameContext gScope = (GameContext) cfg.getApplicationListener();
        // When g holds anything other than a Game, including null, the hint is dropped.
        if (gScope instanceof GameContext) {
          gScope.showToast(LanguageManager.format("bgedit_folder_hint", hExpr));
        }
        return;
      }
      default: {
        GameActions.selectUpgrade(hExpr);
        return;
      }
    }
  }

  public final String folder;
  public final int mode;

  public FolderHintTask(String value, int mode) {
    this.mode = mode;
    folder = value;
  }

}
