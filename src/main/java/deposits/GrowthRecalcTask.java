/*
 * Runs one growth-modifier computation through GrowthMapManager.computeCountryGrowth and times it.
 * It then passes the resulting country-to-Float map to a runnable handed to
 * AppSupport.platformConfig.o, which writes each value onto the matching CountryState in
 * callback.game. The manager's disposed flag is checked before the runnable is handed over and
 * again inside it. Its loading flag is cleared on every path: after applying, when already
 * disposed, or after a logged failure.
 */
package deposits;

import app.core.AppSupport;
import app.core.Budget;
import app.core.Align;

import app.editor.IntGrid;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.CaptureHolder;
import ru.nortarex.david.cgs.game.GameState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import app.util.MathUtil;

/** Recomputes country growth modifiers in the background and applies them through a posted runnable. */
public final class GrowthRecalcTask implements Runnable {
    public final GrowthMapManager manager;
    public final HashMap countryMap;
    public final IntGrid state;
    /**
     * A null set is logged as a full recalculation; otherwise the log shows how many countries
     * were dirty.
     */
    public final HashSet dirtyCountries;
    public final CaptureHolder callback;

    public GrowthRecalcTask(GrowthMapManager manager, HashMap countryMap, IntGrid state, HashSet dirtyCountries, CaptureHolder callback) {
        this.manager = manager;
        this.countryMap = countryMap;
        this.state = state;
        this.dirtyCountries = dirtyCountries;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            long start = System.currentTimeMillis();
            final HashMap growth = manager.computeCountryGrowth(countryMap, state, dirtyCountries);
            long elapsed = System.currentTimeMillis() - start;
            // Only runs longer than 5 ms are logged.
            if (elapsed > 5) AppSupport.platformConfig.log("GrowthMapManager", "Async growth recalc done in " + elapsed + "ms" + (dirtyCountries != null ? " (dirty: " + dirtyCountries.size() + " countries)" : " (full)"));
            if (!manager.disposed) {
                AppSupport.platformConfig.postRunnable(new Runnable() {
                    @Override
                    public final void run() {
                        // loading is cleared before the disposed check, so a manager disposed
                        // after the hand-off still ends with loading false.
                        manager.loading = false;
                        if (!manager.disposed) {
                            for (Map.Entry entry : (Set<Map.Entry>) growth.entrySet()) {
                                // Keys with no country in callback.game.countries are skipped.
                                // Each value is cast to Float, so any other value type throws
                                // ClassCastException here.
                                CountryState country = callback.game.countries.get(entry.getKey());
                                if (country != null) {
                                    country.setGrowthModifier((Float) entry.getValue());
                                }
                            }
                            // The dirty count here comes from callback.dirtyCountries, not from
                            // this task's own set.
                            Align.logMessage(new StringBuilder().append("Recalculated growth modifiers for ").append(growth.size()).append(" countries"), (callback.captured != null ? " (dirty: " + callback.captured.size() + ")" : " (full)"), AppSupport.platformConfig, "GameManager");
                        }
                    }
                });
            } else {
                manager.loading = false;
            }
        } catch (Exception e) {
            // Any exception from the computation or the hand-off is logged and loading is reset,
            // so the manager is not left marked as loading.
            MathUtil.logFailure(e, new StringBuilder("Async growth computation failed: "), Budget.platformConfig, "GrowthMapManager");
            manager.loading = false;
        }
    }
}
