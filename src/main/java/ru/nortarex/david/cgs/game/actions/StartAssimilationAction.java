/*
 * Turns assimilation of one conquered homeland region on or off. The region is looked up through
 * the source country by homelandKey, and the action does nothing if the region is missing, cannot
 * be assimilated while starting, or is already in the requested state. A real change sets the flag
 * and writes one log line with current progress.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.core.Align;

import com.badlogic.gdx.backends.android.b_2;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

/**
 * Starts / stops the assimilation of one of the country's conquered homelands.
 */
public class StartAssimilationAction extends InputAction {

    public int homelandKey;
    public boolean start;

    public StartAssimilationAction() {
    }

    public StartAssimilationAction(int playerId, int homelandKey, boolean start) {
        this.playerId = playerId;
        this.homelandKey = homelandKey;
        this.start = start;
    }

    @Override
    public String describe() {
        return "StartAssimilation(homeland=" + this.homelandKey + " " + (this.start ? "on" : "off") + ")";
    }

    @Override
    public void execute(GameState state) {
        CountryState source = resolveSourceCountry(state);
        if (source == null) {
            return;
        }
        CountryState.ConqueredRegion region = source.getLandIntegration(this.homelandKey);
        // canAssimilate is only checked when starting; stopping is allowed for any existing
        // region.
        if (region == null || (this.start && !region.canAssimilate())) {
            return;
        }
        // A repeated request changes nothing and writes no log line.
        if (region.assimilationActive == this.start) {
            return;
        }
        region.assimilationActive = this.start;
        // The day counter resets only when no progress exists yet; a restart after partial
        // progress keeps its count.
        if (this.start && region.assimilated <= 0.0f) {
            region.assimilationDays = 0;
        }
        b_2 log = AppSupport.platformConfig;
        if (log != null) {
            // Progress is logged as a percentage against a fixed 75%; for example, assimilated
            // 0.42 logs as "42% of 75% possible".
            StringBuilder v2 = new StringBuilder().append(source.getName())
                    .append(this.start ? " started" : " stopped").append(" assimilating ").append(region.homelandName)
                    .append(" (").append(Math.round(region.assimilated * 100.0f)).append("% of ")
                    .append(Math.round(75.0f));
            Align.logLine(v2, "% possible)", log, "StartAssimilationAction");
        }
    }
}
