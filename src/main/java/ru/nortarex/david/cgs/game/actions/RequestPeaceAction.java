/*
 * Handles a request to end the war between two countries identified by colour keys; it costs 25
 * diplomacy points, charged only when peace is actually agreed. execute finds the war in either
 * direction and then refuses with a toast for a rebellion, a positive peace cooldown or a locked
 * war. When both keys are in the war manager's visited2 set, peace is agreed at once. When only
 * one is, the other side's evaluateAttack decides, and a rejection sets peaceCooldown to 30.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.WarManager;

import app.core.Budget;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.LanguageManager;
import com.badlogic.gdx.Game;

public class RequestPeaceAction extends InputAction {
    public int attackerColorKey;
    public int targetColorKey;

    public RequestPeaceAction() {
    }

    public RequestPeaceAction(int playerId, int attackerColorKey, int targetColorKey) {
        this.playerId = playerId;
        this.attackerColorKey = attackerColorKey;
        this.targetColorKey = targetColorKey;
    }

    @Override
    public void execute(GameState state) {
        WarManager wm = state.warManager;
        if (wm == null) return;

        // Ищем войну, в которой участвуют обе стороны, в любом порядке.
        WarManager.War found = null;
        // The first war matching the pair is used; direction does not matter, so the keys can be
        // given either way round.
        for (WarManager.War w : wm.wars) {
            if ((w.from.id == attackerColorKey && w.to.id == targetColorKey)
                    || (w.from.id == targetColorKey && w.to.id == attackerColorKey)) {
                found = w;
                break;
            }
        }
        WarManager.War war = found;
        
        if (war == null) {
            AppSupport.platformConfig.log("RequestPeaceAction", "War not found for peace request: " + Integer.toHexString(attackerColorKey) + " vs " + Integer.toHexString(targetColorKey));
            return;
        }

        CountryState playerCountry = resolveSourceCountry(state);
        if (playerCountry == null) return;

        long currentPoints = playerCountry.getDiplomacyPoints();
        final long PEACE_COST = 25L;

        // Too few points changes nothing, and execution drops through to the final describe call.
        if (currentPoints < PEACE_COST) {
            AppSupport.platformConfig.log("RequestPeaceAction", "Not enough diplomacy points for country: " + playerCountry.getName());
        } else {
            // Wars that are ended, already agreed or capitulated are passed over with no toast and
            // no cost.
            if (!war.ended && !war.peaceAgreed && !war.capitulated) {
                // Toasts are shown only when the current screen is a MapScreen; otherwise every
                // branch runs the same without them.
                MapScreen ms = (((Game) Budget.platformConfig.getApplicationListener()).getScreen() instanceof MapScreen) ? (MapScreen) ((Game) Budget.platformConfig.getApplicationListener()).getScreen() : null;

                if (war.rebellion) {
                    if (ms != null) ms.showToast(LanguageManager.translate("toast_rebellion_no_peace"));
                }
                else if (war.peaceCooldown > 0f) {
                    if (ms != null) ms.showToast(LanguageManager.translate("toast_peace_too_soon"));
                }
                else if (WarManager.isLocked(war)) {
                    if (ms != null) ms.showToast(LanguageManager.translate("toast_enemy_rejects_peace"));
                }
                else {
                    // If neither key is in visited2, neither branch below runs, so nothing is
                    // agreed and no points are spent.
                    boolean leaderOrDead1 = wm.visited2.contains(war.from.id);
                    boolean leaderOrDead2 = wm.visited2.contains(war.to.id);

                    if (leaderOrDead1 && leaderOrDead2) {
                        // Agreeing adds the war to activeWars if it is missing, clears any
                        // cancelled flag and sets peaceTerms only when warScore is positive.
                        if (!wm.activeWars.contains(war)) wm.activeWars.add(war);
                        war.peaceAgreed = true;
                        war.peaceCancelled = false;
                        war.peaceTerms = war.warScore > 0 ? true : false;
                        playerCountry.addDiplomacyPoints(-PEACE_COST);
                    } else if (leaderOrDead1 || leaderOrDead2) {
                        // Решение принимает противоположная сторона по своей оценке войны.
                        NationInfo opp = leaderOrDead1 ? war.to : war.from;
                        WarManager.AttackDecision d = wm.evaluateAttack(war, opp.id);
                        // The opponent accepts only when evaluateAttack returns a decision with
                        // row 2 or more. A null decision gives the generic rejection, row 0 the
                        // advancing message, and row 1 the hopeful message with col as its number.
                        if (d == null || d.row < 2) {
                            AppSupport.platformConfig.log("WarManager", "AI REJECTED PLAYER PEACE: " + war.from.name + " vs " + war.to.name
                                    + (d != null ? " (stance " + d.row + ", days left " + d.col + ")" : ""));
                            // A rejection costs no points but blocks new requests until the
                            // cooldown reaches zero, since a positive peaceCooldown is refused
                            // above.
                            war.peaceCooldown = 30f;
                            if (ms != null) ms.showToast(d == null ? LanguageManager.translate("toast_enemy_rejects_peace")
                                    : (d.row == 0 ? LanguageManager.format("toast_peace_refused_advancing", opp.getDisplayName())
                                                  : LanguageManager.format("toast_peace_refused_hopeful", opp.getDisplayName(), d.col)));
                        } else {
                            AppSupport.platformConfig.log("WarManager", "AI ACCEPTED PLAYER PEACE: " + war.from.name + " vs " + war.to.name);
                            if (!wm.activeWars.contains(war)) wm.activeWars.add(war);
                            war.peaceAgreed = true;
                            war.peaceCancelled = false;
                            war.peaceTerms = war.warScore > 0 ? true : false;
                            if (ms != null) ms.showToast(LanguageManager.translate("toast_enemy_accepts_peace"));
                            playerCountry.addDiplomacyPoints(-PEACE_COST);
                        }
                    }
                }
            }
        }
        AppSupport.platformConfig.log("InputAction", describe());
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder("RequestPeace(");
        sb.append(Integer.toHexString(attackerColorKey)).append(" vs ").append(Integer.toHexString(targetColorKey));
        sb.append(')');
        return sb.toString();
    }
}
