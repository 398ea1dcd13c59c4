/*
 * Runnable that brings an allied country into a war. It calls the world's declareWar from
 * countryId against otherId with a true fourth argument. If the result is non-null, it logs a join
 * message naming the ally, the attacker and the enemy. mode selects only the declaration reason
 * and the wording: 0 and 2 use "Defending Ally" with a defend message, and 1 and every other value
 * use "Calling Allies" with an assist message.
 */
package ru.nortarex.david.cgs.game;

import app.core.Budget;

public final class AllyWarTask implements Runnable {
    public final AiBrain game;
    public final int countryId;
    public final int otherId;
    public final String allyName;
    public final String attackerName;
    public final String enemyName;
    /**
     * mode only picks a reason and message text; ids and names are used the same way in every
     * branch.
     */
    public final int mode;

    public AllyWarTask(final AiBrain brain, final int countryId, final int otherId, final String allyName, final String attackerName, final String enemyName, final int mode) {
        this.mode = mode;
        this.game = brain;
        this.countryId = countryId;
        this.otherId = otherId;
        this.allyName = allyName;
        this.attackerName = attackerName;
        this.enemyName = enemyName;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                final AiBrain aiBrain = this.game;
                final int countryId = this.countryId;
                final int otherId = this.otherId;
                final String allyName = this.allyName;
                final String attackerName = this.attackerName;
                final String enemyName = this.enemyName;
                // The && short-circuits, so declareWar is never called on a null world, and a null
                // result from declareWar means nothing is logged.
                if (aiBrain.world != null && aiBrain.world.declareWar(countryId, otherId, "Defending Ally", true) != null) {
                    final com.badlogic.gdx.backends.android.b_2 logger = Budget.logger;
                    final StringBuilder sb = new StringBuilder();
                    // The message is passed in two parts: the builder holding everything up to
                    // "against ", and enemyName, together with the logger and the "AIBrain" tag;
                    // allyName is logged as the joining country and attackerName as the ally being
                    // defended.
                    TextUtils.log(sb.append(allyName).append(" joins war to defend ally ").append(attackerName).append(" against "), enemyName, logger, "AIBrain");
                    break;
                }
                break;
            }
            case 1: {
                final AiBrain aiBrain2 = this.game;
                final int countryId2 = this.countryId;
                final int otherId2 = this.otherId;
                final String allyName2 = this.allyName;
                final String attackerName2 = this.attackerName;
                final String enemyName2 = this.enemyName;
                // Same flow as case 0, but with the reason "Calling Allies" and a log line
                // describing attackerName as an attacking ally.
                if (aiBrain2.world != null && aiBrain2.world.declareWar(countryId2, otherId2, "Calling Allies", true) != null) {
                    final com.badlogic.gdx.backends.android.b_2 logger2 = Budget.logger;
                    final StringBuilder sb2 = new StringBuilder();
                    TextUtils.log(sb2.append(allyName2).append(" joins war to assist attacking ally ").append(attackerName2).append(" against "), enemyName2, logger2, "AIBrain");
                    break;
                }
                break;
            }
            case 2: {
                final AiBrain aiBrain3 = this.game;
                final int countryId3 = this.countryId;
                final int otherId3 = this.otherId;
                final String allyName3 = this.allyName;
                final String attackerName3 = this.attackerName;
                final String enemyName3 = this.enemyName;
                // Case 2 repeats case 0 exactly, so switching between modes 0 and 2 changes
                // nothing.
                if (aiBrain3.world != null && aiBrain3.world.declareWar(countryId3, otherId3, "Defending Ally", true) != null) {
                    final com.badlogic.gdx.backends.android.b_2 logger3 = Budget.logger;
                    final StringBuilder sb3 = new StringBuilder();
                    TextUtils.log(sb3.append(allyName3).append(" joins war to defend ally ").append(attackerName3).append(" against "), enemyName3, logger3, "AIBrain");
                    break;
                }
                break;
            }
            default: {
                final AiBrain aiBrain4 = this.game;
                final int countryId4 = this.countryId;
                final int otherId4 = this.otherId;
                final String allyName4 = this.allyName;
                final String attackerName4 = this.attackerName;
                final String enemyName4 = this.enemyName;
                // Every mode other than 0, 1 and 2, negative ones included, behaves exactly like
                // case 1.
                if (aiBrain4.world != null && aiBrain4.world.declareWar(countryId4, otherId4, "Calling Allies", true) != null) {
                    final com.badlogic.gdx.backends.android.b_2 logger4 = Budget.logger;
                    final StringBuilder sb4 = new StringBuilder();
                    TextUtils.log(sb4.append(allyName4).append(" joins war to assist attacking ally ").append(attackerName4).append(" against "), enemyName4, logger4, "AIBrain");
                    break;
                }
                break;
            }
        }
    }
}
