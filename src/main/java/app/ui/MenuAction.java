/*
 * Runs one of four save-list actions chosen by kind. Kinds 0 and 1 hand off to the owning screen's
 * load and delete confirmations, and 2 runs the screen's close handler if one is set. Any other
 * value opens a naming dialog for a save. That save path reads the screen's current selection to
 * choose between overwriting that slot and creating a new one, then gives the chosen title and
 * file name to a NameEntryCallback for the dialog.
 */
package app.ui;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.esotericsoftware.kryonet.a_2;

import ru.nortarex.david.cgs.game.GameSave;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class MenuAction implements Runnable {
    public final int kind;
    public final SaveListScreen owner;

    public MenuAction(SaveListScreen owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                owner.confirmLoad();
                break;
            case 1:
                owner.confirmDelete();
                break;
            case 2:
                Runnable onClose = owner.onClose;
                if (onClose != null) {
                    onClose.run();
                }
                break;
            default:
                SaveListScreen screen = owner;
                // The pattern has no spaces or colons, so the same stamp can serve both a file
                // name and the display title.
                String timestamp = (new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss")).format(new Date());
                String baseName = "Save";
                // A scenario name with no translation entry is used unchanged.
                try {
                    GameState.getInstance();
                    if (GameState.getInstance().scenario != null) {
                        String name = GameState.getInstance().scenario.title;
                        baseName = LanguageManager.find(name);
                        if (baseName == null) {
                            baseName = name;
                        }
                    }
                } catch (Exception e) {
                    // the default name is used
                }

                GameSave selected = screen.selectedSave;
                boolean overwrite;
                if (selected != null) {
                    overwrite = true;
                } else {
                    overwrite = false;
                }

                // Overwriting reuses the selected save's file name so the same slot is written; a
                // new save gets a name built by a_2.l from the save_ prefix and the timestamp.
                String fileName = overwrite ? selected.saveName : a_2.l("save_", timestamp);

                String title;
                if (overwrite) {
                    title = SaveListScreen.saveTitle(screen.selectedSave);
                } else {
                    title = a_2.i(baseName, " ", timestamp);
                }

                String prompt = SaveListScreen.translate("menu_name_save", "Name your save");
                NameEntryCallback callback = new NameEntryCallback(screen, title, fileName);
                screen.renameDialog.showInput(prompt, title, "", callback);
        }

    }
}
