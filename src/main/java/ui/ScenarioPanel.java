/*
 * The in-match scenario panel: the scenarios in a grid of columns (mode 0), and a scenario's
 * detail page (mode 1) that Back leaves first. confirm starts the selected scenario.
 */
package ui;

import java.util.ArrayList;

import app.editor.GameContext;
import app.editor.ScenarioData;
import app.game.SoundManager;
import app.ui.TitledPanel;
import ru.nortarex.david.cgs.game.GameState;

public final class ScenarioPanel extends TitledPanel {
    public final GameContext game;
    public final String[] columns = {"scenario_name", "scenario_year", "scenario_author"};
    public int column;
    /** 0 the list, 1 a scenario's page. */
    public int mode;
    public int selected = -1;
    public ArrayList<ScenarioData> scenarios = new ArrayList<>();
    public Runnable onClose;

    public ScenarioPanel(GameContext game) {
        super("menu_scenarios");
        this.game = game;
    }

    public static void playSound(SoundManager.SoundEffect effect) {
        SoundManager.getInstance().play(effect);
    }

    public void moveSelection(int dir) {
        if (scenarios.isEmpty()) return;
        selected = Math.max(0, Math.min(scenarios.size() - 1, selected + dir));
    }

    public void setColumn(int column) {
        this.column = column;
    }

    /** From a scenario's page back to the list; false when already on the list. */
    public boolean goBack() {
        if (mode == 1) {
            mode = 0;
            return true;
        }
        return false;
    }

    /** The list opens the selected scenario's page; the page starts it. */
    public void confirm() {
        if (selected < 0 || selected >= scenarios.size()) return;
        if (mode == 0) {
            mode = 1;
            return;
        }
        GameState.sessionReset();
        if (game != null) game.setScreen(new app.editor.LoadingScreen(game, scenarios.get(selected).directory, null, null));
    }

    @Override
    public void layoutRows() {
        scenarios = ScenarioData.loadScenarios(true);
        for (int i = 0; i < scenarios.size(); i++) {
            final int index = i;
            addRow(scenarios.get(i).title, null, new Runnable() {
                @Override
                public void run() {
                    selected = index;
                    confirm();
                }
            });
        }
    }

    @Override
    public void close() {
        super.close();
        if (onClose != null) onClose.run();
    }
}
