/*
 * Runnable that carries a snapshot of one AI war decision and acts on it when run. If the source
 * country holds a casus belli against the target, it declares war and spends that claim. Otherwise
 * it may start a justification against a target it shares no border with, with a length that grows
 * with the target's territory. Either success stamps the brain's cooldownTick with the current
 * tick.
 */
package ru.nortarex.david.cgs.game;

import app.core.Budget;

public final class WarDeclarationTask implements Runnable {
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

    public WarDeclarationTask(final AiBrain brain, final CountryState country, final int targetId, final int sourceId, final String sourceName, final String targetName, final int relation, final float sourcePower, final float targetPower, final String tickTag, final int strength, final CountryState target) {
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
        // A null world leaves nothing to act on, so the task ends without touching the country or
        // the cooldown.
        if (game.world == null) {
            return;
        }
        if (country.hasCasusBelliAgainst(targetId, GameState.current().day)) {
            // The claim is consumed and the cooldown stamped only when declareWar returns
            // non-null; a failed declaration keeps the claim and still returns, so no
            // justification starts in the same run.
            if (game.world.declareWar(sourceId, targetId, "AI Expansion", false) != null) {
                country.consumeCasusBelliAgainst(targetId);
                game.cooldownTick = GameState.current().day;
                Budget.logger.log("AIBrain", sourceName + " declares war on " + targetName + " (relation: " + relation + ", power: " + (int) sourcePower + " vs " + (int) targetPower + ", tick: " + game.tick + tickTag + ")");
            }
            return;
        }
        // A justification starts only when justificationTargetColorKey is -1, the two countries
        // share no border and isOnCooldown(strength, tick) returns true.
        if (country.justificationTargetColorKey == -1 && !game.world.hasBorder(sourceId, targetId) && game.isOnCooldown(strength, GameState.current().day)) {
            // Days are 30 plus territory size / 20 capped at 120, so they range from 30 to 150;
            // e.g. size 1000 gives 30 + 50 = 80, and size 5000 hits the cap for 150.
            final int days = 30 + (int) Math.min(120.0f, (long) target.getTerritorySize() / 20.0f);
            country.startJustification(targetId, days);
            game.cooldownTick = GameState.current().day;
            Budget.logger.log("AIBrain", sourceName + " starts justifying war on " + targetName + " (" + days + " days" + tickTag + ")");
        }
    }
}
