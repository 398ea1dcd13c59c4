/*
 * On confirmation, posts a DispatchTask carrying this callback, the code 15 and regionName to
 * AppSupport.platformConfig instead of acting directly; cancel does nothing.
 */
package app.editor;

import app.core.Budget;
import app.editor2.ConfirmDialog;

public final class RegionAddCallback implements ConfirmDialog.ConfirmListener {
   public final EditorScreen2 owner;
   /** The same editor (the region prompt's name). */
   public final EditorScreen2 editor;
   public final String regionName;

   public RegionAddCallback(EditorScreen2 owner, String regionName) {
      this.owner = owner;
      this.editor = owner;
      this.regionName = regionName;
   }

   @Override
   public void onConfirm() {
      Budget.platformConfig.postRunnable(new DispatchTask(this, 15, this.regionName));
   }

   @Override
   public void onCancel() {
   }
}
