/*
 * The confirm step for removing a charm from a ChainMenu. It clears the dialog's disabled flag
 * and removes the entry's item from the loaded charm collection. When the item was present, it
 * handles the item's .png silhouette as below and saves. The chain entry is removed from the
 * dialog in every case, even when the item is null or was not found.
 */
package ru.nortarex.david.cgs.menus;

import app.editor.LayoutMath;

import java.io.File;
import java.util.ArrayList;

import ru.nortarex.david.cgs.game.CharmCollection;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

public final class DeleteCharmAction implements Runnable {

    public DeleteCharmAction(ChainMenu dialog, ChainMenu.Chain entry) {
        this.dialog = dialog;
        this.entry = entry;
    }

    public final ChainMenu dialog;
    public final ChainMenu.Chain entry;

    @Override
    public void run() {
        dialog.disabled = false;
        CharmCollection collection = CharmCollection.getInstance();
        CharmCollection.Item item = entry.item;
        if (item != null) {
            // ensureLoaded runs before the list is read, so the removal works on the loaded
            // charms.
            collection.ensureLoaded();
            ArrayList<CharmCollection.Item> charms = collection.charms;
            boolean removed = charms.remove(item);
            if (removed) {
                String path = item.path;
                if (path != null && path.endsWith(".png")) {
                    // Файл силуэта удаляется, только если его больше не использует ни один оберег.
                    boolean inUse = false;
                    for (CharmCollection.Item remaining : charms) {
                        if (path.equals(remaining.path)) {
                            inUse = true;
                            break;
                        }
                    }
                    if (!inUse) {
                        try {
                            Files.FileType type = Files.FileType.Local;
                            // Backslashes become slashes in both the root and the item path, so a
                            // stored path like a\b.png resolves as a/b.png under the charms root.
                            String charmsRoot = "charms/".replace('\\', '/');
                            File root = new File(charmsRoot);
                            String relPath = path.replace('\\', '/');
                            FileHandle target;
                            if (root.getPath().length() == 0) {
                                target = new com.badlogic.gdx.backends.android.g_2(null, new File(relPath), type);
                            } else {
                                target = new com.badlogic.gdx.backends.android.g_2(null, new File(root, relPath), type);
                            }
                            if (target.exists()) {
                                target.delete();
                            }
                        } catch (Exception ex) {
                            LayoutMath.logError(ex, new StringBuilder("не удалось убрать силуэт " + path + ": "), app.core.Budget.app, "CharmCollection");
                        }
                    }
                }
                // Saving happens only when an item was actually removed.
                collection.save();
            }
        }
        dialog.items.remove(entry);
    }
}
