/*
 * Runnable that has a bot country proclaim the nation of a territory project through
 * FormNationAction.proclaimByBot, using the current game state. The finally block removes key from
 * the brain's pendingAidRequests even if the proclamation throws, so that key never stays marked
 * as pending.
 */
package ru.nortarex.david.cgs.game;

import java.util.Set;

import ru.nortarex.david.cgs.game.actions.FormNationAction;

public final class NationFormationTask implements Runnable {
    public final AiBrain game;
    public final CountryState country;
    public final TerritoryInfo project;
    public final String key;

    public NationFormationTask(final AiBrain brain, final CountryState country, final TerritoryInfo project, final String key) {
        this.game = brain;
        this.country = country;
        this.project = project;
        this.key = key;
    }

    @Override
    public final void run() {
        final CountryState country = this.country;
        final TerritoryInfo project = this.project;
        final String key = this.key;
        final AiBrain game = this.game;
        final Set<String> pending = game.pendingAidRequests;
        try {
            FormNationAction.proclaimByBot(GameState.current(), country, project);
        }
        finally {
            pending.remove(key);
        }
    }
}
