/*
 * Handles the loser's answer to an open territorial demand in a war. execute finds the war between
 * the two color keys in either order and confirms the sender is the current loser. It keeps only
 * offered pixels that are in bounds and pass InfluenceUtils.isReachable, then values them with the
 * war's influence map. An offer worth at least requiredValue and covering half of totalPixels is
 * signed as peace; any other offer from the loser signs the winner's demand instead. Ending the
 * war triggers handleAllyLeavesWar and a haptic cue.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.core.Align;

import app.editor.InfluenceUtils;
import app.editor.LayoutMath;
import app.editor.PixelSet;
import app.editor.WarManager;

import app.game.HapticManager;

import java.util.Set;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.GameState;

public class CedeCapitulationTermsAction extends InputAction {
    /** Color keys of the two sides of the war; the war is matched in either order. */
    public int winnerColorKey;
    public int loserColorKey;
    /** Packed pixel keys (x in the high 32 bits, y in the low 32) of territory the loser offers. */
    public Set<Long> ceded;

    public CedeCapitulationTermsAction() {}

    /**
     * A peace proposal from the loser. When the offered territory does not satisfy the winner's
     * required value, the winner's demand is signed instead.
     */
    public CedeCapitulationTermsAction(int playerId, int winnerColorKey, int loserColorKey, Set<Long> ceded) {
        this.playerId = playerId;
        this.winnerColorKey = winnerColorKey;
        this.loserColorKey = loserColorKey;
        this.ceded = ceded;
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder("CedeCapitulationTerms(");
        LayoutMath.appendHex(loserColorKey, " to ", sb);
        LayoutMath.appendHex(winnerColorKey, ", px=", sb);
        return Align.appendCountWithSuffix(ceded != null ? ceded.size() : 0, ")", sb);
    }

    @Override
    public void execute(GameState gs) {
        WarManager war = gs.warManager;
        if (war == null) return;

        WarManager.War w = null;
        for (WarManager.War cand : war.wars) {
            if ((cand.from.id == winnerColorKey && cand.to.id == loserColorKey)
                    || (cand.from.id == loserColorKey && cand.to.id == winnerColorKey)) {
                w = cand; break;
            }
        }
        if (w == null) {
            StringBuilder sb = new StringBuilder("War not found: ");
            LayoutMath.appendHex(winnerColorKey, " vs ", sb);
            AppSupport.platformConfig.log("CedeCapitulationTerms",
                    sb.append(Integer.toHexString(loserColorKey)).toString());
            return;
        }

        // The WAR is matched by the original sides, but the CESSION belongs to whichever of the
        // two is currently the loser — w.flipped may have swapped the roles.
        CountryState cs = resolveSourceCountry(gs);
        int senderId = (cs != null) ? war.findNameId(cs.getName()) : -1;
        // Falls back to the action's sourceColorKey when the country cannot be resolved or has no
        // id in the war.
        if (senderId == -1) senderId = this.sourceColorKey;

        // Only an open demand in a war that is not yet finished can be ceded.
        boolean wasFinished = w.ended;
        boolean signed = false;
        if (!wasFinished) {
            if (w.cessionOpen && w.demandActive) {
                // With flipped false the loser is from and the winner is to; flipped swaps both.
                boolean senderIsLoser = senderId == (w.flipped ? w.to.id : w.from.id);
                int actualWinner = (w.flipped ? w.from : w.to).id;
                int actualLoser  = (w.flipped ? w.to : w.from).id;

                // An offer from anyone but the current loser is only noted; the war is left as it
                // is and nothing is signed.
                if (!senderIsLoser) {
                    AppSupport.platformConfig.log("WarManager",
                            "CESSION IGNORED: sent by #" + Integer.toHexString(senderId)
                            + ", not by the loser #" + Integer.toHexString(actualLoser));
                } else {
                    PixelSet accepted = new PixelSet();
                    // With no ceded set or missing grids, accepted stays empty, so the offer fails
                    // the size test unless totalPixels is 0.
                    if (this.ceded != null && war.colorGrid != null && war.ownerGrid2 != null) {
                        for (Long key : this.ceded) {
                            if (key == null) continue;
                            // Example: key (5L << 32) | 7 unpacks to px=5, py=7; the mask keeps
                            // only the low 32 bits.
                            int px = (int) (key >> 32);
                            int py = (int) (key & 0xFFFFFFFFL);
                            // Keep only in-bounds pixels that pass the ownership check between the two sides.
                            if (px < 0 || py < 0 || px >= war.width || py >= war.height) continue;
                            if (InfluenceUtils.isReachable(war.colorGrid, war.ownerGrid2, px, py, actualWinner, actualLoser))
                                accepted.addPixel(key);
                        }
                    }
                    InfluenceUtils.countEnclosedCells(war, accepted, actualWinner, w.borderOnly);

                    int[] bounds = InfluenceUtils.computeBounds(war, w, actualWinner, actualLoser);
                    long value = 0L;
                    // With null bounds the value stays 0, which meets the demand only when
                    // requiredValue is 0 or less.
                    if (bounds != null) {
                        value = InfluenceUtils.buildInfluence(war, actualWinner, actualLoser, bounds).sumWeight(accepted);
                    }

                    // The offer is accepted only if its value meets the demand and it covers at least
                    // half of the war's territory.
                    int minPixels = (int) Math.ceil(w.totalPixels * 0.5F);
                    boolean honoured = value >= w.requiredValue && accepted.size() >= minPixels;
                    if (honoured) {
                        w.cededPixels = accepted;
                        signed = true;
                        // optionIndex 1 selects option 6 for signPeace; every other index selects
                        // 5.
                        int option = (w.optionIndex == 1) ? 6 : 5;
                        if (!w.autoSign) {
                            // direction is set only when the war is not auto-signed: 1 if flipped,
                            // otherwise -1.
                            w.direction = w.flipped ? 1f : -1f;
                        }
                        AppSupport.platformConfig.log("WarManager",
                                "CESSION SIGNED: " + w.from.name + " vs " + w.to.name
                                        + " — " + accepted.size() + " px, value " + value
                                        + " of " + w.requiredValue + ", option " + option);
                        war.signPeace(w, option);
                    } else {
                        Align.appendAndLog(new StringBuilder("CESSION SHORT (").append(accepted.size())
                                        .append(" px, value ").append(value).append(" of ").append(w.requiredValue)
                                        .append(", min ").append(minPixels),
                                " px) — the bot's demand is signed instead", AppSupport.platformConfig, "WarManager");
                        war.signDemand(w);
                    }
                }
            } else {
                Align.appendAndLog(new StringBuilder("CESSION IGNORED: no demand pending in ").append(w.from.name)
                        .append(" vs "), w.to.name, AppSupport.platformConfig, "WarManager");
            }
        }

        // Once the war is over, deregister it (unless it already was over) and play the haptic cue.
        if (w.ended) {
            // handleAllyLeavesWar runs only when this call ended the war, but the vibration also
            // fires when the war was already finished beforehand.
            if (!wasFinished) war.handleAllyLeavesWar(w);
            HapticManager.getInstance().vibrate(3);
        }

        // Logged in every outcome, including ignored offers.
        Align.appendAndLog(new StringBuilder().append(describe()),
                signed ? " -> signed" : " -> the winner's demand / ignored", AppSupport.platformConfig, "InputAction");
    }
}
