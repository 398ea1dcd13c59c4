/*
 * Pulls the acting country's alliance partners into its war against a named target. callableCount
 * counts the candidate members. execute checks that caller and target are already at war and works
 * out whether the caller is defending and whether the alliance leader forces war. It then walks
 * the members: human players are queued via queueOrMove, the local player's bot allies join, and
 * the rest accept or refuse through AllianceHelper. The tallies and resultMessage stay on the
 * instance to be read afterwards, and the local player also gets a toast.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.core.Align;

import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.WarManager;

import com.badlogic.gdx.backends.android.b_2;

import java.util.ArrayList;

import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;

public class CallAlliesAction extends InputAction {
    public String targetCountryName;

    // ── Transient results (not serialized) ──
    public transient int joined, refused, asked;
    public transient boolean success;
    public transient String resultMessage;

    public CallAlliesAction() {}

    public CallAlliesAction(int playerId, String targetCountryName) {
        this.playerId = playerId;
        this.targetCountryName = targetCountryName;
    }

    // === Availability ===

    public static int callableCount(GameState gs, CountryState caller, CountryState target) {
        // A caller outside any alliance has no one to call, so the count is 0.
        if (gs == null || caller == null || target == null || !caller.isAlly()) return 0;
        WarManager war = gs.warManager;
        ArrayList<CountryState> members = AllianceHelper.listMembers(gs.countries, caller.getAllianceLeaderName(), 0);
        int count = 0;
        for (CountryState ally : members) {
            // Same member filter as execute, but without the defending/mandatory rule or the
            // per-ally acceptance check, so a positive count does not promise that anyone joins.
            if (ally == caller || ally == target || ally.getTerritorySize() <= 0) continue;
            // Allies already at war with the target cannot be pulled in.
            if (AllianceHelper.areAtWar(war, ally, target)) continue;
            count++;
        }
        return count;
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder("CallAllies(target=");
        return Align.appendWithSuffix(targetCountryName, ")", sb);
    }

    @Override
    public void execute(GameState gs) {
        // Reset on every run; the early returns below leave it false, and those after the alliance
        // check also leave resultMessage as it was.
        success = false;
        CountryState caller = resolveSourceCountry(gs);
        if (caller == null) { resultMessage = "Failed to resolve player"; return; }
        if (!caller.isAlly()) {
            resultMessage = LanguageManager.translate("dip_msg_no_alliance");
            return;
        }

        WarManager war = gs.warManager;
        CountryState target = targetCountryName != null ? gs.countries.get(targetCountryName) : null;
        if (war == null || target == null) return;

        int callerId = war.findNameId(caller.getName());
        int targetId = war.findNameId(target.getName());
        if (callerId == -1 || targetId == -1) return;
        // Allies can only be called into a war the caller is already fighting with this target.
        if (!war.areAtWar(callerId, targetId)) return;

        boolean defending = false;
        for (WarManager.War w : war.wars) {
            if (w == null || w.ended || w.from == null || w.to == null) continue;
            // The caller is defending when an unfinished war lists the target as the declaring
            // side (from) and the caller as the side declared on (to).
            if (caller.getName().equals(w.to.name) && target.getName().equals(w.from.name)) {
                defending = true; break;
            }
        }

        // Joining is mandatory when there is no alliance leader or the leader enforces mandatory war.
        CountryState leaderForPolicy = AllianceHelper.getAllianceLeader(caller);
        boolean mandatoryWar = leaderForPolicy == null || leaderForPolicy.isAllianceMandatoryWar();

        ArrayList<CountryState> members =
                AllianceHelper.listMembers(gs.countries, caller.getAllianceLeaderName(), 0);

        for (CountryState ally : members) {
            if (ally == caller || ally == target || ally.getTerritorySize() <= 0) continue;
            int allyId = war.findNameId(ally.getName());
            if (allyId == -1 || war.areAtWar(allyId, targetId)) continue;

            // Local or allied nations join only a defensive or mandatory war: a human player is asked.
            if (war.isLocalOrAllied(allyId)) {
                // Without a defensive or mandatory war these nations are skipped entirely and
                // counted nowhere.
                if (!defending && !mandatoryWar) continue;
                String callerName = caller.getName();
                NationInfo sender = callerName != null ? war.findPlayerByName(callerName) : null;
                NationInfo recv = war.playersByColor.get(targetId);
                // asked counts only the requests that queueOrMove accepted; a bot ally joins below.
                if (war.visited2.contains(allyId)) {
                    if (war.queueOrMove(allyId, targetId, sender, recv)) this.asked++;
                    continue;
                }
            } else if (!AllianceHelper.canOfferAlliance(war, ally, caller, target, defending, mandatoryWar)) {
                // Other allies decide for themselves; a refusal while defending costs relations.
                this.refused++;
                // The penalty lands on the caller's relation toward the refusing ally and applies
                // only when defending.
                if (defending) caller.modifyAiRelation(ally.getName(), -5);
                continue;
            }
            if (war.declareWar(allyId, targetId,
                    defending ? "Defending Ally" : "Calling Allies", true) != null) {
                // Only a war that declareWar actually returns counts as a join.
                this.joined++;
                // Joining the war sours the ally's relation with the target.
                ally.modifyAiRelation(target.getName(), -20);
            }
        }

        success = true;
        // Example: one ally queued, one refusal and one join give joined=1, refused=1, asked=1 and
        // the allies-called message with 1. With no joins, the no-allies-joined text is used even
        // if some nations were asked.
        resultMessage = joined > 0
                ? LanguageManager.format("dip_msg_allies_called", joined)
                : LanguageManager.translate("dip_msg_no_allies_joined");

        // Show the result on the map when the local player made the call.
        if (caller == gs.playerCountry && !gs.paused) {
            MapScreen screen = MapScreen.instance;
            if (screen != null) {
                screen.showToast(LanguageManager.format("alliance_toast_call_result", joined, refused, asked));
            }
        }

        b_2 cfg = AppSupport.platformConfig;
        if (cfg != null) cfg.log("CallAlliesAction",
                caller.getName() + " called allies against " + targetCountryName
                        + ": joined " + joined + ", refused " + refused + ", asked " + asked);
    }
}
