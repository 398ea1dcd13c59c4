/*
 * Runnable whose kind field selects one small job, with target cast to the type that job expects.
 * The jobs cancel an import callback, refresh Android or menu UI, delete an imported archive,
 * re-enable built-in scenarios, refresh the save list, forward a background job, run pending
 * activity runnables, or hide the soft keyboard. Any kind above 13 runs a GameCommand.
 */
package app.editor;

import android.view.inputmethod.InputMethodManager;

import android.app.Activity;
import androidx.activity.ComponentActivity;

import app.game.TradeRules;
import app.ui.GameCommand;
import app.ui.SaveDeleteTask;
import app.ui.SaveListScreen;
import app.ui.NameEntryCallback;
import app.ui.PollTask;
import app.work.BackgroundJob;

import ru.nortarex.david.cgs.AndroidLauncher;
import ru.nortarex.david.cgs.game.TutorialManager;
import ru.nortarex.david.cgs.menus.MainMenu;
import ru.nortarex.david.cgs.platform.PlatformFileChooser;

public final class MainThreadTask implements Runnable {
    public final int kind;
    public final Object target;

    public MainThreadTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        Object target = this.target;
        switch (this.kind) {
            case 0:
                ((PlatformFileChooser.ImportCallback) target).onCancelled();
                break;
            case 1:
                ((AndroidLauncher) target).updateSystemUi();
                break;
            case 2:
                ((MatchSession) target).refresh();
                break;
            case 3:
                // Failures while deleting the archive are ignored, so this step never throws.
                EditorSelectScreen.ImportJob archiveImport = (EditorSelectScreen.ImportJob) target;
                try {
                    archiveImport.extractDir.delete();
                } catch (Exception unused) {
                }
                break;
            case 4:
                ActionCallback actionCallback = (ActionCallback) target;
                actionCallback.getClass();
                TradeRules instance = TradeRules.getInstance();
                instance.getClass();
                boolean changed = false;
                // Clears the disabled flag for every built-in scenario id.
                for (int i = 0; i < ScenarioData.builtInScenarios.length; i++) {
                    String protectedBase = ScenarioData.builtInScenarios[i];
                    if (instance.disabledMods.removeValue(protectedBase, false)) {
                        changed = true;
                    }
                }
                // Saves only when at least one setFlag call returned true, yet always reloads the
                // host so the list reflects the current flags.
                if (changed) {
                    instance.save();
                }
                actionCallback.host.reload();
                break;
            case 5:
                ((ShowPanelCallback) target).screen.panel.show();
                break;
            case 6:
                ((MainMenu) target).rebuildLayout();
                break;
            case 7:
                NameEntryCallback dialog = ((PollTask) target).callback;
                SaveListScreen saveListScreen = dialog.parent;
                // Clears the saving flag and selection before reloading and laying out the list
                // again.
                saveListScreen.saving = false;
                saveListScreen.clearSelection();
                SaveListScreen saveListScreen2 = dialog.parent;
                saveListScreen2.reloadSaves();
                saveListScreen2.layout();
                break;
            case 8:
                SaveListScreen saveListScreen3 = ((SaveDeleteTask) target).owner;
                saveListScreen3.saving = false;
                saveListScreen3.reloadSaves();
                saveListScreen3.layout();
                break;
            case 9:
                BackgroundJob job = (BackgroundJob) target;
                job.getClass();
                // Passes the job on as an ActionTask of kind 7, posted to the job's own executor
                // rather than run here.
                ActionTask actionTask = new ActionTask(7, job);
                job.executor.post(actionTask);
                break;
            case  10:
                ((Activity) target).invalidateOptionsMenu();
                break;
            case 11:
                ComponentActivity.e_2 task = (ComponentActivity.e_2) target;
                // The stored runnable runs at most once, because the field is cleared after it
                // runs and later runs find null.
                Runnable runnable = task.b;
                if (runnable != null) {
                    runnable.run();
                    task.b = null;
                }
                break;
            case 12:
                androidx.activity.h_2.a((androidx.activity.h_2) target);
                break;
            case 13:
                // Hides the soft keyboard with InputMethodManager.hideSoftInputFromWindow, passing
                // 0 as the flags.
                com.badlogic.gdx.backends.android.w_2 input = (com.badlogic.gdx.backends.android.w_2) target;
                ((InputMethodManager) input.B.getSystemService("input_method")).hideSoftInputFromWindow(input.O.getWindowToken(), 0);
                break;
            default:
                ((GameCommand) target).run();
                // Diplomacy points are topped up after every GameCommand run through this path.
                TutorialManager.topUpDiplomacyPoints();
        }
    }
}
