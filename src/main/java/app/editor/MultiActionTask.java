/*
 * Runnable whose kind field picks one of three jobs, with state, owner, value and extra cast to
 * kind-specific types. Kind 0 copies a file handle's bytes into a content Uri and reports the
 * result to an export callback. Kind 1 checks a new scenario id before cloning a scenario, asking
 * for confirmation when the id would overwrite an existing scenario. Any other kind performs the
 * clone after that confirmation.
 */
package app.editor;

import app.core.AppSupport;
import android.net.Uri;


import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.platform.PlatformFileChooser;
import com.badlogic.gdx.files.FileHandle;

/**
 * Runnable that performs one of several actions, chosen by kind.
 * Its fields hold unrelated values depending on the kind.
 *
 * */

public final class MultiActionTask implements Runnable {

    /**
     * Only 0 and 1 are tested explicitly; every other value falls through to the
     * clone-after-confirm branch.
     */
    public final int kind;
    public final Object state;
    public final Object owner;
    public final Comparable value;
    public final Object extra;

    public MultiActionTask(Object state, Object owner, Comparable value, Object extra, int kind) {
        this.kind = kind;
        this.state = state;
        this.owner = owner;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public final void run() {
        final Object extra = this.extra;
        final Comparable value = this.value;
        final Object owner = this.owner;
        final Object state = this.state;

        switch (this.kind) {
            case 0:
                // Kind 0 layout: state is the AndroidFileChooser, owner the source handle, value
                // the destination Uri, extra the export callback.
                final FileHandle source = (FileHandle) owner;
                final Uri dest = (Uri) value;
                final PlatformFileChooser.ExportCallback exportCb = (PlatformFileChooser.ExportCallback) extra;
                AndroidFileChooser instance = (AndroidFileChooser) state;
                instance.getClass();
                PlatformFileChooser.ExportCallback callback = exportCb;
                FileHandle fileHandle = source;
                Uri uri = dest;

                // Both streams are opened in the try-with-resources header, so a failure to open
                // either one is caught below and reported as an error.
                try (java.io.InputStream in = fileHandle.read();
                     java.io.OutputStream out = instance.launcher.getContentResolver().openOutputStream(uri)) {

                    // Streams in 8192-byte chunks until read returns -1; a 20000-byte file takes
                    // writes of 8192, 8192 and 3616.
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    final PlatformFileChooser.ExportCallback cb = callback;
                    // Success is reported only after the whole copy finishes, by passing an
                    // ExportCallbackRunner with mode 0 to platformConfig.o.
                    AppSupport.platformConfig.postRunnable(new ExportCallbackRunner(cb, 0));
                } catch (Throwable t) {
                    // Any Throwable from opening, reading or writing is logged, then handed to the
                    // callback through a DispatchTask with mode 2.
                    AppSupport.platformConfig.error("AndroidFileChooser", "Failed to export file", t);
                    AppSupport.platformConfig.postRunnable(new DispatchTask(callback, 2, t));
                }
                break;
            case 1:
                NameSanitizingListener holder = ((NameCommitListener) state).sanitizer;
                holder.screen.getClass();
                final EditorSelectScreen screen = holder.screen;
                EditorSelectScreen screen2 = screen;
                ScenarioData data = (ScenarioData) owner;
                final ScenarioData data2 = data;
                final String extra2 = (String) extra;
                String string = (String) value;
                // Checks run in order: the scenario's own folder name, then a built-in id, then an
                // existing scenario; only the first match applies.
                if (string.equals(data2.folderName)) {
                    screen.showError(LanguageManager.translate("editor_clone_id_same"));
                } else if (ScenarioData.isBuiltIn(string)) {
                    screen.showError(LanguageManager.format("editor_clone_id_builtin", string));
                } else if (ScenarioFileResolver.hasScenario(string)) {
                    // An existing id is not cloned yet: the same screen, data, id and extra go
                    // into a ConfirmActionListener shown in the overwrite dialog.
                    screen.toastPanel.showConfirm(
                            LanguageManager.translate("editor_clone_overwrite_title"),
                            LanguageManager.format("editor_clone_overwrite_msg", string),
                            new ConfirmActionListener(screen2, data2, string, extra2)
                    );
                } else {
                    // A new, non-built-in id clones straight away without any dialog.
                    screen.cloneScenario(data2, string, extra2);
                }
                break;
            default:
                // Here state is a ConfirmActionListener, and the clone uses its parent screen with
                // the id in value and the extra string.
                EditorSelectScreen screen3 = ((ConfirmActionListener) state).parent;
                final ScenarioData data3 = (ScenarioData) owner;
                screen3.cloneScenario(data3, (String) value, (String) extra);
                break;
        }
    }
}
