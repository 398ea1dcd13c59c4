/*
 * Deletes a background file after confirmation. First it drops the preview and any cached texture
 * for the file, then it deletes the file. Its name is also removed from the settings' disabled
 * list. Whatever the outcome, the editor list is reloaded and laid out afterward.
 */
package app.editor;

import java.util.LinkedHashSet;

import app.core.Budget;
import app.draw.BackgroundManager;
import app.editor2.ConfirmDialog;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import ru.nortarex.david.cgs.game.GameSettings;

public final class BackgroundDeleteCallback implements ConfirmDialog.ConfirmListener {
   public final BackgroundEditorScreen editor;
   public final FileHandle background;

   public BackgroundDeleteCallback(BackgroundEditorScreen editor, FileHandle bg) {
      this.editor = editor;
      this.background = bg;
   }

   @Override
   public void onConfirm() {
      FileHandle file = this.background;
      BackgroundEditorScreen editor = this.editor;

      try {
         // The cache is keyed by file path, and the texture is disposed before the file is
         // removed.
         editor.disposePreview();
         Texture tex = (Texture)editor.textureCache.remove(file.path());
         if (tex != null) {
            tex.dispose();
         }

         file.delete();
         GameSettings settings = GameSettings.getInstance();
         String fileName = file.file().getName();
         if (fileName != null) {
            LinkedHashSet list = settings.getDisabledFiles();
            // Settings are rewritten, and the manager invalidated, only if the name was actually
            // in the disabled list.
            if (list.remove(fileName)) {
               settings.encodeDisabledFiles(list);
               BackgroundManager.getInstance().reload();
            }
         }
      } catch (Exception e) {
         LayoutMath.logError(e, new StringBuilder("Delete failed: "), Budget.platformConfig, "BackgroundEditor");
      }

      // This runs after the catch, so the list refreshes even when deletion failed.
      editor.reloadList();
      editor.layout();
      BackgroundManager.getInstance().reload();
   }

   @Override
   public void onCancel() {
   }
}
