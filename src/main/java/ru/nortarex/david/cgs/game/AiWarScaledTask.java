/*
 * Acts on a queued AI war decision in the same way as WarDeclarationTask. It declares war and
 * spends the casus belli when one is held, and otherwise may start a justification, stamping the
 * brain's cooldownTick on either success. The difference is justifyDiscount, which shortens the
 * justification period.
 */
package ru.nortarex.david.cgs.game;

import app.core.Budget;

public final class AiWarScaledTask implements Runnable {
    public final AiBrain game;
    public final CountryState country;
    public final int targetId;
    public final int sourceId;
    public final String sourceName;
    public final String targetName;
    public final int relation;
    public final float sourcePower;
    public final float targetPower;
    public final String tickTag;
    public final int strength;
    public final CountryState target;
    /**
     * Scales the base period by 1 - 0.75 * justifyDiscount; the task itself does not clamp this
     * value.
     */
    public final float justifyDiscount;

    public AiWarScaledTask(final AiBrain brain, final CountryState country, final int targetId, final int sourceId, final String sourceName, final String targetName, final int relation, final float sourcePower, final float targetPower, final String tickTag, final int strength, final CountryState target, final float justifyDiscount) {
        this.game = brain;
        this.country = country;
        this.targetId = targetId;
        this.sourceId = sourceId;
        this.sourceName = sourceName;
        this.targetName = targetName;
        this.relation = relation;
        this.sourcePower = sourcePower;
        this.targetPower = targetPower;
        this.tickTag = tickTag;
        this.strength = strength;
        this.target = target;
        this.justifyDiscount = justifyDiscount;
    }

    @Override
    public final void run() {
        final AiBrain game = this.game;
        final CountryState country = this.country;
        final int targetId = this.targetId;
        final int sourceId = this.sourceId;
        final String sourceName = this.sourceName;
        final String targetName = this.targetName;
        final int relation = this.relation;
        final float sourcePower = this.sourcePower;
        final float targetPower = this.targetPower;
        final String tickTag = this.tickTag;
        final int strength = this.strength;
        final CountryState target = this.target;
        final float justifyDiscount = this.justifyDiscount;
        if (game.world == null) {
            return;
        }
        // A held claim always ends the task here, whether or not declareWar returns non-null, so
        // no justification starts in the same run.
        if (country.hasCasusBelliAgainst(targetId, GameState.current().day)) {
            if (game.world.declareWar(sourceId, targetId, "AI Expansion", false) != null) {
                country.consumeCasusBelliAgainst(targetId);
                game.cooldownTick = GameState.current().day;
                Budget.logger.log("AIBrain", sourceName + " declares war on " + targetName + " (relation: " + relation + ", power: " + (int) sourcePower + " vs " + (int) targetPower + ", tick: " + game.tick + tickTag + ")");
            }
            return;
        }
        // Requires no running justification (justificationTargetColorKey of -1), no shared border
        // and a true result from isOnCooldown(strength, tick).
        if (country.justificationTargetColorKey == -1 && !game.world.hasBorder(sourceId, targetId) && game.isOnCooldown(strength, GameState.current().day)) {
            // The base of 30 + min(120, size / 20) is multiplied by the discount factor, rounded
            // and held to at least 10; e.g. size 1000 with discount 0.5 gives 80 * 0.625 = 50
            // days, and a base of 30 with discount 1 gives 7.5, rounded to 8 and raised to 10.
            final int days = Math.max(10, Math.round((30 + (int) Math.min(120.0f, (long) target.getTerritorySize() / 20.0f)) * (1.0f - justifyDiscount * 0.75f)));
            country.startJustification(targetId, days);
            game.cooldownTick = GameState.current().day;
            // The log shows the discounted day count that was actually passed to
            // startJustification.
            Budget.logger.log("AIBrain", sourceName + " starts justifying war on " + targetName + " (" + days + " days" + tickTag + ")");
        }
    }
}
