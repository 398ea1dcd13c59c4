/*
 * Runnable that checks a non-player country that is not excluded from the current game state for a
 * reform into a government form. It asks the brain's projectCache for its progress in a slot, and
 * when that returns 2 it selects the country on the world map, logs the reform for the national
 * project and adds a regime-change notice. In every case the finally block removes key from
 * pendingCoupRequests, so a new request with that key can be queued.
 */
package ru.nortarex.david.cgs.game;

import app.editor.WarManager;

import app.ui.NoticeBuilder;

import java.util.Set;
import app.core.Budget;

public final class ReformTask implements Runnable {
    public final AiBrain game;
    public final CountryState country;
    public final int slot;
    public final GovernmentForm form;
    public final TerritoryInfo project;
    public final String key;

    public ReformTask(final AiBrain brain, final CountryState country, final int slot, final GovernmentForm form, final TerritoryInfo project, final String key) {
        this.game = brain;
        this.country = country;
        this.slot = slot;
        this.form = form;
        this.project = project;
        this.key = key;
    }

    @Override
    public final void run() {
        final CountryState country = this.country;
        final int slot = this.slot;
        final GovernmentForm form = this.form;
        final TerritoryInfo project = this.project;
        final String key = this.key;
        final AiBrain game = this.game;
        // The set is read before the try so the finally can clear the key even when
        // GameState.current() or a later call throws.
        final Set<String> pending = game.pendingCoupRequests;
        try {
            final GameState state = GameState.current();
            if (!country.isPlayerCountry()) {
                if (!state.isExcluded(country.getName())) {
                    // Only progress value 2 triggers the reform effects; any other value ends the
                    // task without output.
                    if (game.projectCache.progressFor(country, slot, form, state.day) == 2) {
                        final WarManager world = game.world;
                        // A null world skips only the map selection; the log entry and the notice
                        // still happen.
                        if (world != null) {
                            world.selectCountry(country.getName());
                        }
                        Budget.logger.log("AIBrain", country.getName() + " (" + country.getTag() + ") reforms into " + form.name() + " for the national project " + project.tag);
                        NoticeBuilder.addRegimeChangeNotice(country, form);
                        return;
                    }
                    return;
                }
            }
        } finally {
            pending.remove(key);
        }
    }
}
