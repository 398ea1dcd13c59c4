/*
 * Receives a confirmed flag bitmap for one key from a FlagEditor dialog and stores it in the owner
 * EditorScreen2; cancelling changes nothing and a null bitmap is ignored.
 */
package app.editor;

import app.draw.CountryFlagManager;
import app.editor2.FlagEditor;
import com.badlogic.gdx.graphics.Pixmap;

import java.util.Locale;

/** Stores a loaded flag bitmap under its key, hands the replaced one back to the
 *  editor, updates the flag registry and marks the editor dirty. */
public final class AssetLoadListener implements FlagEditor.Listener2 {
   public final EditorScreen2 owner;
   public final String key;

   public AssetLoadListener(EditorScreen2 owner, String key) {
      this.owner = owner;
      this.key = key;
   }

   @Override
   public final void onConfirm(Pixmap bitmap, byte[] pngBytes, String fileName) {
      if (bitmap == null) return;

      // Stored under the key lower-cased with Locale.ROOT; the replaced bitmap is released only
      // when it differs, so confirming the same one twice keeps it.
      Pixmap prev = this.owner.flagBitmaps.put(this.key.toLowerCase(Locale.ROOT), bitmap);
      if (prev != null && prev != bitmap) {
         this.owner.releaseBitmap(prev);
      }

      // registerFlag gets the key as given, not lower-cased, and only when indexOf finds the
      // bitmap.
      int flagIndex = CountryFlagManager.getInstance().indexOf(bitmap);
      if (flagIndex >= 0) {
         CountryFlagManager.getInstance().registerFlag(flagIndex, this.key);
      }

      this.owner.dirty = true;
   }

   @Override
   public final void onCancel() {
   }
}
