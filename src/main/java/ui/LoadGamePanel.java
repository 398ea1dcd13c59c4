/*
 * The in-match load panel: the saves in a grid of columns; mode 0 browses, mode 2 asks to
 * confirm the load of the selected save. confirm loads it through the saved-games screen.
 */
package ui;

import java.util.ArrayList;

import app.editor.GameContext;
import app.game.SoundManager;
import app.ui.TitledPanel;
import ru.nortarex.david.cgs.game.GameFlags;
import ru.nortarex.david.cgs.game.GameSave;

public final class LoadGamePanel extends TitledPanel {
    public final GameContext game;
    public final String[] columns = {"save_name", "save_date", "save_country"};
    public int column;
    /** 0 browsing, 2 confirming a load. */
    public int mode;
    public boolean confirming;
    public int selected = -1;
    public final ArrayList<String> saves = new ArrayList<>();
    public Runnable onClose;

    public LoadGamePanel(GameContext game) {
        super("menu_load_game");
        this.game = game;
    }

    public static void playSound(SoundManager.SoundEffect effect) {
        SoundManager.getInstance().play(effect);
    }

    public void moveSelection(int dir) {
        if (saves.isEmpty()) return;
        selected = Math.max(0, Math.min(saves.size() - 1, selected + dir));
    }

    public void setColumn(int column) {
        this.column = column;
    }

    /** Lists the saves folder's saves, one row each. */
    @Override
    public void layoutRows() {
        saves.clear();
        com.badlogic.gdx.files.FileHandle dir = com.badlogic.gdx.Gdx.files.local("saves");
        if (dir.exists()) {
            for (com.badlogic.gdx.files.FileHandle f : dir.list()) {
                if (f.isDirectory()) saves.add(f.name());
            }
        }
        for (int i = 0; i < saves.size(); i++) {
            final int index = i;
            addRow(saves.get(i), null, new Runnable() {
                @Override
                public void run() {
                    selected = index;
                    confirm();
                }
            });
        }
    }

    /** Browsing: asks to confirm the selected save; confirming: loads it. */
    public void confirm() {
        if (selected < 0 || selected >= saves.size()) return;
        if (mode != 2) {
            mode = 2;
            confirming = true;
            return;
        }
        GameSave save = GameFlags.loadGame(saves.get(selected));
        mode = 0;
        confirming = false;
        if (save == null || game == null) return;
        app.editor.LoadingScreen loading = new app.editor.LoadingScreen(game, save.scenarioPath, null, null);
        loading.save = save;
        game.setScreen(loading);
    }
}
