/*
 * Opens menu.flagEditor preloaded with an optional starting image and the selected player's flag,
 * and sends the confirmed JPEG bytes to the caller through a DialogCallback. The input bytes are
 * decoded into a texture registered with ImageManager, and that image is released once open
 * returns. Nothing happens when there is no flag editor.
 */
package app.ui;

import app.draw.CountryFlagManager;
import app.draw.ImageManager;
import app.editor.NationInfo;
import app.editor2.FlagEditor;
import app.editor2.GovernmentDesignScreen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.menus.MainMenu;

/**
 * Opens the flag editor with an optional starting image and passes the
 * edited image bytes on to a callback.
 */
public final class ImageDialogHelper {
  public final MainMenu menu;
  /** The HUD menu under the name the government designer reads it by. */
  public final MainMenu screen;
  public final GameState game;
  public final CountryState texts;

  public ImageDialogHelper(MainMenu menu, GameState game, CountryState texts) {
    this.menu = menu;
    this.screen = menu;
    this.game = game;
    this.texts = texts;
  }

  public void openImageDialog(boolean excludePlayer, String currentName, String defaultValue, byte[] input, int color, GovernmentDesignScreen.BytesCallback callback) {
    showImageDialog(excludePlayer, currentName, defaultValue, input, color, callback);
  }

  public void showImageDialog(boolean excludePlayer, String currentName, String defaultValue, byte[] input, int color, GovernmentDesignScreen.BytesCallback callback) {
    if (menu.flagEditor == null) return;
    int inputId = -1;
    if (input != null) {
      // A decode failure is swallowed and leaves inputId at -1, so the editor opens with no
      // starting image.
      try {
        Pixmap bitmap = new Pixmap(input, 0, input.length);
        Texture tex = new Texture(bitmap);
        bitmap.dispose();
        inputId = ImageManager.addImage(tex);
      } catch (Throwable ignored) {}
    }
    // The player's flag is looked up only when not excluded and a city with a player for
    // selectedId exists; otherwise it stays -1.
    int playerImageId = -1;
    if (!excludePlayer) {
      if (game.warManager != null) {
        NationInfo player = game.warManager.getPlayerByColor(game.warManager.selectedId);
        if (player != null) {
          playerImageId = CountryFlagManager.getInstance().findFlagId(player.tag, player.color);
        }
      }
    }
    FlagEditor editor = menu.flagEditor;
    editor.nextTitle = defaultValue;
    editor.open(currentName, texts.getLocalizedName(), inputId, playerImageId, new Color(color), false, new DialogCallback(callback));
    // Release is skipped when no image was registered.
    if (inputId >= 0) {
      ImageManager.release(inputId);
    }
  }
}
