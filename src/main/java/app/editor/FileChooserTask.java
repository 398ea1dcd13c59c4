/*
 * Carries out one step of the Android file-chooser flow for its owner AndroidFileChooser, with
 * kind choosing the step. Kind 0 cancels the pending callback, 1 reports a reference-image load
 * failure and cancels, 2 cancels and clears the callback, 3 opens the scenarios folder in an
 * external app, and any other value launches the system image picker. Failures while starting an
 * activity are logged instead of thrown, and a failed picker launch creates a kind-0 task of this
 * same class.
 */
package app.editor;

import app.core.AppSupport;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.core.Budget;

import java.io.File;

import ru.nortarex.david.cgs.AndroidLauncher;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.platform.PlatformFileChooser;

/**
 * Runnable used by AndroidFileChooser; kind selects the action to perform.
 */
public final class FileChooserTask implements Runnable
  {
  public final int kind;
  public final AndroidFileChooser owner;

  public FileChooserTask(AndroidFileChooser owner, int kind)
    {
    this.kind = kind;
    this.owner = owner;
    }

  @Override
  public void run()
    {
    switch (kind)
      {
      case 0:
        // Assumes a callback is pending; unlike kind 1, it neither checks for null nor clears the
        // field.
        owner.fileChooserCallback.onCancelled();
        break;

      case 1:
        {
        // Reference image could not be loaded: tell the user, then cancel the pending request
        try
          {
          // The message is shown only when the current listener is a MainGame, and any failure
          // there is swallowed so the cancellation below still runs.
          Object listener = Budget.platformConfig.getApplicationListener();
          if (listener instanceof GameContext)
            {
            ((GameContext) listener).showMessage(LanguageManager.get("editor_ref_load_failed"));
            }
          }
        catch (Exception ignored)
          {
          }
        PlatformFileChooser.FileChooserCallback callback = owner.fileChooserCallback;
        if (callback != null)
          {
          callback.onCancelled();
          // Clearing the field leaves the owner with no pending callback.
          owner.fileChooserCallback = null;
          }
        break;
        }

      case 2:
        owner.fileChooserCallback.onCancelled();
        owner.fileChooserCallback = null;
        break;

      case 3:
        {
        // Open the scenarios folder in an external file manager
        String path;
        try
          {
          // Without a resolver root the path stays null, and the app's external files directory is
          // used below instead.
          if (ScenarioFileResolver.scenariosRoot == null)
            {
            path = null;
            }
          else
            {
            path = ScenarioFileResolver.scenariosRoot + "/scenarios";
            }
          }
        catch (Exception e)
          {
          AppSupport.platformConfig.error("AndroidFileChooser", "Failed to open scenarios folder", e);
          break;
          }
        AndroidLauncher launcher = owner.launcher;
        try
          {
          if (path == null)
            {
            path = new File(launcher.getExternalFilesDir(null), "scenarios").getAbsolutePath();
            }
          File folder = new File(path);
          if (!folder.exists())
            {
            folder.mkdirs();
            }
          // The authority must match a FileProvider declared for this package, or getUriForFile
          // throws and the outer catch logs it.
          Uri uri = FileProvider.getUriForFile(launcher, launcher.getPackageName() + ".fileprovider", folder);
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(uri, "resource/folder");
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          try
            {
            launcher.startActivity(Intent.createChooser(intent,
                LanguageManager.get("android_open_scenarios_folder")));
            }
          catch (Exception e)
            {
            // No app can open the folder: show its path instead
            AppSupport.platformConfig.postRunnable(new ShowPathTask(path, 0));
            }
          }
        catch (Exception e)
          {
          AppSupport.platformConfig.error("AndroidFileChooser", "Failed to open scenarios folder", e);
          }
        break;
        }

      default:
        try
          {
          Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
          intent.setType("image/*");
          intent.addCategory(Intent.CATEGORY_OPENABLE);
          Intent chooser = Intent.createChooser(intent, LanguageManager.get("android_pick_image"));
          // Request code 9001 is the code the picked image's result is delivered with.
          owner.launcher.startActivityForResult(chooser, 9001);
          }
        catch (Exception e)
          {
          AppSupport.platformConfig.error("AndroidFileChooser", "Failed to launch image picker", e);
          // The failure is reported as a kind-0 cancellation task only when a callback is pending.
          if (owner.fileChooserCallback != null)
            {
            AppSupport.platformConfig.postRunnable(new FileChooserTask(owner, 0));
            owner.fileChooserCallback = null;
            }
          }
        break;
      }
    }
  }
