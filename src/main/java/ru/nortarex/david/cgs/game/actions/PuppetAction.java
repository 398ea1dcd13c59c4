/*
 * Turns a target country into a puppet of the acting country when the source either has enough
 * influence over it or is both friendly enough and dominant. The influence cost comes from
 * WarBalance.strengthRatioPercent. A target that is already a puppet, or one the war manager
 * reports as bordering the source in war, is left unchanged. On success the target joins the
 * source's alliance, the source gains infamy and influence is spent. The action is logged in every
 * case that gets past the country lookups.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.core.Align;

import app.editor.WarManager;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.WarBalance;

public class PuppetAction extends InputAction {
    public String targetCountryName;

    public PuppetAction() {}

    public PuppetAction(int playerId, String targetCountryName) {
        this.playerId = playerId;
        this.targetCountryName = targetCountryName;
    }

    @Override
    public void execute(GameState gameState) {
        CountryState source = resolveSourceCountry(gameState);
        if (source == null) return;

        CountryState target = gameState.countriesByName.get(targetCountryName);
        if (target == null) return;

        // Both values are read from the target's side and keyed by the source's name.
        int relation   = target.getAiRelation(source.getName());
        int influence  = target.getInfluence(source.getName());

        // Two entry paths:
        boolean friendlyEnough  = relation >= 90;
        // The source must be strictly more than twice as strong; exactly double does not count.
        boolean dominantPower   = source.calculateTotalStrength() > (target.calculateTotalStrength() * 2);
        // Influence threshold depends on both countries' strength.
        int cost = WarBalance.strengthRatioPercent(source, target);
        // Example: with a cost of 35, influence 40 qualifies on its own; influence 20 qualifies
        // only through the friendly and dominant path.
        boolean enoughInfluence = influence >= cost;

        boolean canDominate = enoughInfluence || (friendlyEnough && dominantPower);

        // Cannot puppet a country it is at war with
        boolean bordersEnemy = false;
        WarManager wm = gameState.warManager;
        if (wm != null) {
            int sId = wm.findNameId(source.getName());
            int tId = wm.findNameId(target.getName());
            // If either name is unknown to the war manager (-1), the war check is skipped and does
            // not block.
            if (sId != -1 && tId != -1 && wm.hasBorder(sId, tId)) {
                bordersEnemy = true;
            }
        }

        // On the friendly path influence may be below cost; the spend is clamped, so 20 influence
        // against a cost of 35 leaves 0. If the source had no alliance, it becomes its own leader.
        // The target then takes the source's leader name, which is another country when the source
        // already belongs to an alliance.
        if (canDominate && !target.isPuppet() && !bordersEnemy) {
            // Apply Vassalage
            target.setPuppet(true, source.getName());

            // The target joins the alliance
            target.setAlly(true);
            // Spend influence for this vassalisation
            target.setInfluence(source.getName(), Math.max(0, influence - cost));

            // Infamy for the source
            source.addInfamy(9.0f);

            // The source leads its own alliance if it had none
            if (!source.isAlly()) {
                source.setAlly(true);
                source.setAllyOfCountryName(source.getName());
            }
            target.setAllyOfCountryName(source.getAllianceLeaderName());
        }
        // Logging happens whether or not the puppet was applied, so a log entry does not mean
        // success.
        if (AppSupport.platformConfig != null) {
            AppSupport.platformConfig.log("InputAction", describe());
        }
    }

    @Override
    public String describe() {
        StringBuilder b = new StringBuilder("Puppet(target=");
        return Align.appendPart(targetCountryName, ")", b);
    }
}
