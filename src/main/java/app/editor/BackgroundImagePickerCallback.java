/*
 * Imports an image chosen in the platform file chooser as a new background. The bytes are handled
 * in a runnable posted to the platform. It writes them into the background directory under a
 * time-stamped name, reloads the editor list, selects the new entry and invalidates the background
 * manager. Unreadable picks are passed to the shared FileChooserCallback handler.
 */
package app.editor;

import app.core.AppSupport;
import app.draw.BackgroundManager;
import com.badlogic.gdx.files.FileHandle;
import app.game.SoundManager;
import app.editor.FileChooserCallback;
import ru.nortarex.david.cgs.platform.PlatformFileChooser;

public final class BackgroundImagePickerCallback implements PlatformFileChooser.FileChooserCallback {
   public final BackgroundEditorScreen editor;

   public BackgroundImagePickerCallback(BackgroundEditorScreen editor) {
      this.editor = editor;
   }

   @Override
   public void onCancelled() {
   }

   @Override
   public void onUnreadable(String uri) {
      FileChooserCallback.onUnreadable(this, uri);
   }

   @Override
   public void onImagePicked(final byte[] bytes) {
      AppSupport.platformConfig.postRunnable(new Runnable() {
         @Override
         public void run() {
            BackgroundEditorScreen screen = editor;
            // A null or empty pick is ignored, and no file is written.
            if (bytes == null || bytes.length == 0) {
               return;
            }
            try {
               // PNG files start with 0x89 'P'; everything else is stored as JPEG
               boolean png = bytes.length > 4 && (bytes[0] & 0xff) == 137 && bytes[1] == 80;
               // The millisecond timestamp keeps names distinct between imports. The name is also
               // used later to find the new entry after the reload.
               String name = "bg_" + System.currentTimeMillis() + (png ? ".png" : ".jpg");
               FileHandle dir = BackgroundManager.getBackgroundDir();
               if (!dir.exists()) {
                  dir.mkdirs();
               }
               dir.child(name).writeBytes(bytes, false);
               screen.reloadList();

               // The match is by file name among non-built-in entries. If nothing matches,
               // selectedIndex keeps its previous value.
               for (int i = 0; i < screen.entries.size(); i++) {
                  BackgroundEditorScreen.BackgroundItem entry = (BackgroundEditorScreen.BackgroundItem) screen.entries.get(i);
                  if (!entry.isBuiltin && entry.file.file().getName().equals(name)) {
                     screen.selectedIndex = i;
                     break;
                  }
               }
               // applySelection and layout run even when no entry matched.
               screen.applySelection();
               screen.layout();
               BackgroundManager.getInstance().reload();
               SoundManager.getInstance().play(SoundManager.Sound.BUTTON_CLICK);
            } catch (Exception e) {
               // Any failure is logged. On this path the list is not reloaded if the write itself
               // failed.
               AppSupport.platformConfig.error("BackgroundEditor", "Failed to import background", e);
            }
         }
      });
   }
}
