/*
 * Asks GameState.beginIntegration to start integrating one conquered homeland for the source
 * country, optionally limited to painted cell runs. A null job means the request was not accepted,
 * and then nothing is logged. On success one line is logged with the job's cell count and the gold
 * it cost. describe only reports the total painted cell count from the runs.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.core.Align;

import com.badlogic.gdx.backends.android.b_2;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

/**
 * Starts integrating one conquered-homeland region.
 */
public class StartIntegrationAction extends InputAction {

    public int homelandKey;
    // Painted cells as runs of three ints each; the third int is the run's length.
    public int[] runs;

    public StartIntegrationAction() {
    }

    public StartIntegrationAction(int playerId, int homelandKey) {
        this.playerId = playerId;
        this.homelandKey = homelandKey;
    }

    public StartIntegrationAction(int playerId, int homelandKey, int[] runs) {
        this(playerId, homelandKey);
        this.runs = runs;
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder().append("StartIntegration(homeland=").append(this.homelandKey);
        String s3 = "";
        if (this.runs != null) {
            StringBuilder painted = new StringBuilder(", painted ");
            int cells = 0;

            // Sum the lengths of all painted runs.
            if (this.runs != null) {
                // Lengths sit at every third index starting at 2, so incomplete trailing ints are
                // skipped and negative lengths count as 0. For example, {10,5,4, 12,5,-1} gives 4
                // px.
                for (int i = 2; i < this.runs.length; i += 3) {
                    cells = cells + Math.max(0, this.runs[i]);
                }
            }

            s3 = Align.appendIntSuffix(cells, " px", painted);
        }

        return Align.joinWithSuffix(s3, ")", sb);
    }

    @Override
    public void execute(GameState state) {
        CountryState source = resolveSourceCountry(state);
        if (source == null) {
            return;
        }
        // runs may be null when the action was built without painted cells; the job carries the
        // cell count and paid gold used in the log.
        CountryState.IntegrationJob job = state.beginIntegration(source, this.homelandKey, this.runs, 0);
        if (job != null) {
            b_2 log = AppSupport.platformConfig;
            if (log != null) {
                StringBuilder v2 = new StringBuilder().append(source.getName())
                        .append(" started integrating ").append(job.homelandName).append(" (")
                        .append((int) job.cells).append(" cells for ");
                log.log("StartIntegrationAction", Align.appendNumberSuffix(v2, job.paidGold, " gold)"));
            }
        }
    }
}
