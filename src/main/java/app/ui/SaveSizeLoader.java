/*
 * Runs one of two jobs, chosen by mode. Mode 0 treats owner as a ReleaseCountriesMenu and advances
 * its release queue to index + 1. Any other mode treats owner as a SaveListScreen and caches each
 * named save folder's total size in megabytes, so owner must match mode or the cast throws.
 */
package app.ui;

import app.core.AppSupport;
import com.badlogic.gdx.backends.android.g_2;
import com.badlogic.gdx.files.FileHandle;

import java.util.ArrayList;

public final class SaveSizeLoader implements Runnable {

    public final int mode;

    public final Panel owner;

    public final ArrayList names;

    /** Queue position in mode 0, load version to match otherwise. */
    public final int index;

    public SaveSizeLoader(Panel owner, ArrayList names, int index, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.names = names;
        this.index = index;
    }

    @Override public final void run() {
        switch (mode) {
            case 0: {
                int next = index + 1;
                ArrayList saveNames = names;
                ((ReleaseCountriesMenu) owner).processReleaseQueue(saveNames, next);
                break;
            }
            default:
                SaveListScreen saves = (SaveListScreen) owner;
                for (String name : (ArrayList<String>) names) {
                    // Stops as soon as loadVersion no longer equals index, so a newer load makes
                    // this pass quit early.
                    if (index != saves.loadVersion) break;
                    // A failure on one save is swallowed; that save gets no cache entry and the
                    // loop moves on.
                    try {
                        g_2 dir = AppSupport.fileHandler.d("saves/" + name);
                        if (!dir.exists() || !dir.isDirectory()) continue;
                        FileHandle[] subs = dir.list();
                        long size = 0;
                        for (FileHandle sub : subs) {
                            size += sub.length();
                        }
                        // Dividing by 1,048,576 turns bytes into megabytes, so 3,145,728 bytes are
                        // stored as 3.0.
                        saves.sizeCacheMb.put(name, size / 1_048_576f);
                    } catch (Exception ignored) {}
                }
        }
    }
}
