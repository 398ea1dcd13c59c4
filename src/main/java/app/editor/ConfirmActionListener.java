/*
 * On confirmation, posts a MultiActionTask to the platform with the scenario data, name, title and
 * action code 2. Cancelling does nothing.
 */
package app.editor;

import app.core.AppSupport;
import app.editor2.ConfirmDialog;

public final class ConfirmActionListener implements ConfirmDialog.ConfirmListener {
   public final EditorSelectScreen parent;
   public final ScenarioData sink;
   public final String title;
   public final String name;

   /**
    * The constructor takes name before title, matching the order passed on to MultiActionTask.
    */
   public ConfirmActionListener(EditorSelectScreen parent, ScenarioData sink, String name, String title) {
      this.parent = parent;
      this.sink = sink;
      this.name = name;
      this.title = title;
   }

   @Override
   public void onConfirm() {
      AppSupport.platformConfig.postRunnable(new MultiActionTask(this, sink, name, title, 2));
   }

   @Override
   public void onCancel() {
   }
}
