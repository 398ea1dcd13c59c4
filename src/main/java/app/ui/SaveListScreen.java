/*
 * The saved games list: the saves folder's saves grouped by match (session), newest first, one
 * row each. In load mode a chosen save asks to be loaded (the loading screen restores it); in
 * save mode the first row makes a new save under a typed name and a chosen save is overwritten.
 * A chosen save can also be deleted. Sizes on disk are read in the background (SaveSizeLoader).
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

import app.core.AppSupport;
import app.core.GameTimer;
import app.editor.GameContext;
import app.editor.LoadingScreen;
import app.editor.UiDraw;
import app.editor2.ConfirmDialog;
import app.editor2.NumberInputDialog;
import com.badlogic.gdx.files.FileHandle;
import ru.nortarex.david.cgs.game.GameFlags;
import ru.nortarex.david.cgs.game.GameSave;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ui.cell.BaseActor;
import ui.cell.TextButton;

public final class SaveListScreen extends Panel {
    /** The saves of one match, newest first. */
    public static class SaveGroup {
        public final String key;
        public final ArrayList<GameSave> saves = new ArrayList<>();

        public SaveGroup(String key) {
            this.key = key;
        }
    }

    /** A match's saves as a session the player can act on as a whole. */
    public static final class SessionGroup extends SaveGroup {
        public SessionGroup(String key) {
            super(key);
        }
    }

    /** Deletes one save once confirmed. */
    public static final class DeleteListener implements ConfirmDialog.ConfirmListener {
        public final SaveListScreen owner;
        public final GameSave save;

        public DeleteListener(SaveListScreen owner, GameSave save) {
            this.owner = owner;
            this.save = save;
        }

        @Override
        public void onConfirm() {
            new app.editor.DispatchTask(this, 22, save).run();
        }

        @Override
        public void onCancel() {
        }
    }

    public final GameContext game;
    public final boolean saveMode;
    public final Runnable onBack;
    public final Runnable onClose;
    public final LinkedHashMap<String, SaveGroup> groups = new LinkedHashMap<>();
    public final ArrayList<GameSave> saves = new ArrayList<>();
    public final ConcurrentHashMap<String, Float> sizeCacheMb = new ConcurrentHashMap<>();
    public final NumberInputDialog renameDialog = new NumberInputDialog();
    public final ConfirmDialog confirm = new ConfirmDialog();
    /** The chosen row's save (selected and selectedSave are the same save). */
    public GameSave selected, selectedSave;
    public int selectedIndex = -1;
    public float scrollOffset, scrollStep;
    public int maxScroll;
    public boolean locked, saving;
    public int loadVersion;
    public int rowHeight = UiDraw.dp(56);

    public SaveListScreen(GameContext game, boolean saveMode, Runnable onBack) {
        this.game = game;
        this.saveMode = saveMode;
        this.onBack = onBack;
        this.onClose = onBack;
        reloadSaves();
        layout();
    }

    /** The text of key, or the fallback while the language lacks it. */
    public static String translate(String key, String fallback) {
        String t = LanguageManager.translate(key);
        return t == null || t.equals(key) ? fallback : t;
    }

    /** A save's title: its display name, else its file name. */
    public static String saveTitle(GameSave save) {
        if (save == null) return "";
        return save.displayName != null && !save.displayName.isEmpty() ? save.displayName : save.saveName;
    }

    /** Runs the task once no save is being written (polled in the background). */
    public static void saveThen(SaveListScreen screen, Runnable task) {
        GameTimer.schedule(new SaveDeleteTask(screen, task, new int[] {100}), 0.0F);
    }

    public boolean isBusy() {
        return saving || GameFlags.saveInProgress;
    }

    /** Reads the saves folder again. */
    public void reloadSaves() {
        loadSaves();
        rebuildList();
    }

    public void loadSaves() {
        saves.clear();
        groups.clear();
        FileHandle dir = AppSupport.fileHandler.d("saves/");
        if (!dir.exists() || !dir.isDirectory()) return;
        ArrayList<String> names = new ArrayList<>();
        for (FileHandle sub : dir.list()) {
            if (!sub.isDirectory() || !sub.child("data.json").exists()) continue;
            GameSave save = GameFlags.loadGame(sub.name());
            if (save == null) continue;
            if (save.saveName == null) save.saveName = sub.name();
            saves.add(save);
            names.add(sub.name());
        }
        Collections.sort(saves, (a, b) -> Long.compare(b.creationTimeMs, a.creationTimeMs));
        for (GameSave s : saves) {
            String key = s.sessionId != null ? s.sessionId : s.saveName;
            SaveGroup g = groups.get(key);
            if (g == null) groups.put(key, g = new SessionGroup(key));
            g.saves.add(s);
        }
        loadVersion++;
        new Thread(new SaveSizeLoader(this, names, loadVersion, 1), "SaveSizes").start();
    }

    /**
     * One row per save in group order, each with its delete button; a match with several saves
     * gets a header row whose delete button deletes the whole match. Save mode starts with the
     * new-save row. The close button sits at the top right.
     */
    public void rebuildList() {
        children.clear();
        int top = y + UiDraw.dp(60);
        int step = rowHeight + UiDraw.dp(6);
        int del = rowHeight;
        TextButton close = new TextButton(x + width - UiDraw.dp(16) - del, y + UiDraw.dp(8), del, UiDraw.dp(44), "X",
                UiDraw.buttonColor, Color.WHITE, new MenuAction(this, 2));
        close.centered = true;
        children.add(close);
        int i = 0;
        if (saveMode) {
            addRow(top, translate("menu_new_save", "New save"), new Runnable() {
                @Override
                public void run() {
                    // a new slot: nothing chosen, so the save is not an overwrite
                    clearSelection();
                    new MenuAction(SaveListScreen.this, 3).run();
                }
            }, UiDraw.accentColor, 0);
            i++;
        }
        final int first = saveMode ? 1 : 0;
        final ArrayList<GameSave> ordered = new ArrayList<>();
        for (SaveGroup g : groups.values()) {
            if (g.saves.size() > 1) {
                final SessionGroup session = (SessionGroup) g;
                addRow(top + i * step, session.key + "  (" + g.saves.size() + ")", null, null, del);
                addDelete(top + i * step, del, new Runnable() {
                    @Override
                    public void run() {
                        confirm.showWithLabels(translate("menu_delete_confirm", "Delete this save?"), session.key,
                                translate("menu_delete", "Delete"), translate("menu_cancel", "Cancel"),
                                new DeferredActionCallback(SaveListScreen.this, session));
                    }
                });
                i++;
            }
            for (final GameSave s : g.saves) {
                final int index = ordered.size() + first;
                ordered.add(s);
                addRow(top + i * step, saveTitle(s) + "  " + (s.dateStr != null ? s.dateStr : ""),
                        new Runnable() {
                            @Override
                            public void run() {
                                selectIndex(index);
                                openSelected();
                            }
                        }, s == selected ? UiDraw.highlightColor : null, del);
                addDelete(top + i * step, del, new Runnable() {
                    @Override
                    public void run() {
                        selectIndex(index);
                        deleteSelected();
                    }
                });
                i++;
            }
        }
        saves.clear();
        saves.addAll(ordered);
        relayout();
    }

    private void addRow(int rowY, String text, Runnable action, Color fill, int room) {
        TextButton b = new TextButton(x + UiDraw.dp(16), rowY, width - UiDraw.dp(32) - (room > 0 ? room + UiDraw.dp(6) : 0),
                rowHeight, text, fill != null ? fill : UiDraw.buttonColor, Color.WHITE, action);
        b.interactive = action != null;
        children.add(b);
    }

    private void addDelete(int rowY, int size, Runnable action) {
        TextButton b = new TextButton(x + width - UiDraw.dp(16) - size, rowY, size, rowHeight,
                translate("menu_delete", "Delete"), UiDraw.alertColor, Color.WHITE, action);
        b.centered = true;
        children.add(b);
    }

    /** Sizes the list to the screen. */
    public void layout() {
        width = Math.min(UiDraw.dp(640), UiDraw.screenWidth - UiDraw.dp(20));
        height = UiDraw.screenHeight - UiDraw.dp(40);
        x = (UiDraw.screenWidth - width) / 2;
        y = UiDraw.dp(20);
        rebuildList();
    }

    public void relayout() {
        int rows = (saveMode ? 1 : 0) + saves.size();
        for (SaveGroup g : groups.values()) if (g.saves.size() > 1) rows++;
        int content = rows * (rowHeight + UiDraw.dp(6)) + UiDraw.dp(60);
        maxScroll = Math.max(0, content - height);
        scrollStep = Math.max(rowHeight, height * 0.85F);
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));
    }

    /** Index counts rows; Integer.MAX_VALUE means the last one. */
    public void selectIndex(int index) {
        int first = saveMode ? 1 : 0;
        int count = saves.size();
        if (count == 0) {
            clearSelection();
            return;
        }
        int i = Math.max(0, Math.min(count - 1, index == Integer.MAX_VALUE ? count - 1 : index - first));
        selectedIndex = i + first;
        selected = selectedSave = saves.get(i);
    }

    public void moveSelection(int dir) {
        selectIndex(selectedIndex < 0 ? (saveMode ? 1 : 0) : selectedIndex + dir);
    }

    public void clearSelection() {
        selected = selectedSave = null;
        selectedIndex = -1;
    }

    /** Load mode asks to load the chosen save; save mode asks for its new name (overwriting it). */
    public void openSelected() {
        if (selected == null) return;
        if (saveMode) {
            new MenuAction(this, 3).run();
        } else {
            confirm.showWithLabels(translate("menu_load_confirm", "Load this game?"), saveTitle(selected),
                    translate("menu_load", "Load"), translate("menu_cancel", "Cancel"), new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            confirmLoad();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }
    }

    /** Loads the chosen save: its scenario's world, then the saved match. */
    public void confirmLoad() {
        if (selected == null || game == null || !game.genuine) return;
        GameSave save = GameFlags.loadGame(selected.saveName);
        if (save == null) return;
        // a fresh match state (the last match, if any, is ended) for the save to fill
        GameState.initialize();
        LoadingScreen loading = new LoadingScreen(game, save.scenarioPath, null, null);
        loading.save = save;
        game.setScreen(loading);
    }

    public void deleteSelected() {
        if (selected == null) return;
        confirm.showWithLabels(translate("menu_delete_confirm", "Delete this save?"), saveTitle(selected),
                translate("menu_delete", "Delete"), translate("menu_cancel", "Cancel"), new DeleteListener(this, selected));
    }

    public void confirmDelete() {
        if (selected == null) return;
        new DeleteListener(this, selected).onConfirm();
        clearSelection();
    }

    public void reset() {
        clearSelection();
        scrollOffset = 0;
        confirm.active = false;
    }

    /** A modal list: what lies under it takes no touches. */
    @Override
    public boolean isPopup() {
        return true;
    }

    @Override
    public boolean onScroll(float dy) {
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset + dy * rowHeight));
        return true;
    }

    @Override
    public void drawContent(SpriteBatch batch) {
        UiDraw.drawPanel(batch, x, y, width, height);
        UiDraw.drawText(x + UiDraw.dp(16), y + UiDraw.dp(16), UiDraw.titleColor, batch,
                translate(saveMode ? "menu_save_game" : "menu_load_game", saveMode ? "Save game" : "Load game"));
        for (BaseActor child : children) if (child != null && child.visible) child.draw(batch, 0, -(int) scrollOffset);
        if (confirm.active) confirm.draw(batch);
        if (renameDialog.active) {
            renameDialog.tick(com.badlogic.gdx.Gdx.graphics.getDeltaTime());
            renameDialog.paint(batch);
        }
    }
}
