/*
 * Runs one deferred action against an untyped target, with the branch chosen by an integer code,
 * so a single Runnable class can be posted for several unrelated screens and menus. The
 * constructor only stores the code and the target. run casts the target to the type its code
 * expects, so a mismatched pair fails with a ClassCastException only when the task runs. Codes 0
 * through 7 have their own branches, and every other code treats the target as a RemoteAction.
 */
package app.editor;

import app.core.Budget;
import remote.RemoteAction;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.menus.ActionMenu;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;
import ru.nortarex.david.cgs.menus.HudModPanel;
import ru.nortarex.david.cgs.menus.HudPanel;

/**
 * Отложенное действие над целевым объектом; какое именно — задаёт {@code kind}.
 */
public final class TaskRunner implements Runnable {

    /**
     * Values outside 0 to 7 fall through to the default branch, which executes the target as a
     * RemoteAction.
     */
    public final int kind;
    public final Object target;

    public TaskRunner(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
        case 0:
            ((EditorScreen) this.target).stage.goBack();
            return;
        case 1:
            ((HelpScreen) this.target).game.goBack();
            return;
        case 2: {
            LanguageSelectScreen screen = (LanguageSelectScreen) this.target;
            // A negative selectedLanguage means nothing is chosen, so the task does nothing and
            // languageSet stays as it was.
            if (screen.selectedLanguage >= 0) {
                GameSettings settings = screen.settings;
                settings.languageSet = true;
                settings.save();
                LanguageManager.getInstance().reload();
                Screens.refresh();
                screen.app.rebuild();
                GameContext menu = screen.app;
                // The StartMenuTask with code 7 is posted after the rebuild, so it runs later
                // rather than inside this task.
                menu.post(new StartMenuTask(menu, 7));
            }
            return;
        }
        case 3:
            try {
                // A disposed manager is skipped, but the finally block still clears warmUpPending.
                if (!((WarManager) this.target).disposed) {
                    ((WarManager) this.target).prepareGrid();
                    GridCache cache = ((WarManager) this.target).gridCache;
                    if (cache != null) {
                        // Warm-up holds the cache's monitor, so other code that synchronizes on
                        // the same GridCache waits until it ends.
                        synchronized (cache) {
                            cache.warmUp();
                        }
                    }
                    WarManager.finishWarmUp((WarManager) this.target);
                }
            } catch (Exception e) {
                // Any Exception from these steps is logged and swallowed, and the steps after the
                // failing one do not run.
                Budget.logger.log("WarManager", "War grid warm-up failed: " + e.getMessage());
            } finally {
                ((WarManager) this.target).warmUpPending = false;
            }
            return;
        case 4:
            ((ActionMenu) this.target).setVisible(false);
            return;
        case 5: {
            HudModPanel panel = (HudModPanel) this.target;
            panel.apply();
            panel.setVisible(false);
            return;
        }
        case 6: {
            // Переход карты в режим выбора места для нового города
            WorldMap.CityFoundListener listener = ((CGSUpgradesMenu) this.target).cityFoundListener;
            if (listener != null) {
                WorldMap map = listener.worldMap;
                map.pickingCitySite = true;
                TileSelection selection = map.tileSelection;
                selection.clear();
                // The focus id and the picked tile coordinates are reset to sentinel values, so no
                // earlier pick carries into site picking.
                selection.focusId = Integer.MIN_VALUE;
                map.pickedTileX = -1;
                map.pickedTileY = -1;
                CGSUpgradesMenu upgradesMenu = map.upgradesMenu;
                if (upgradesMenu != null) {
                    upgradesMenu.setVisible(false);
                }
                map.showHint(LanguageManager.translate("city_found_pick"));
                HudPanel hud = map.hud;
                if (hud != null) {
                    // The hud's cancel action becomes a WorldMapTask with code 0 on this map.
                    // Without a hud, no cancel action is set.
                    WorldMapTask task = new WorldMapTask(map, 0);
                    hud.cancelVisible = true;
                    hud.cancelAction = task;
                }
            }
            return;
        }
        case 7:
            ((com.badlogic.gdx.backends.android.b_2) this.target).finish();
            return;
        default:
            ((RemoteAction) this.target).execute();
            return;
        }
    }

}
