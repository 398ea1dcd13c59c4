/*
 * Builds a military (kind 0) AllianceInviteAction for the target and delegates the actual joining
 * to it. An optional gold bribe is paid first, and only when the AI target would otherwise refuse,
 * setting preApproved so the invite can override that refusal. The invite runs whether or not a
 * bribe was paid.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import com.badlogic.gdx.backends.android.b_2;

import ru.nortarex.david.cgs.game.AiBrain;
import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

/**
 * Игрок {@link #playerId} предлагает {@link #targetCountryName} вступить в его
 * военный альянс; само вступление выполняет {@link AllianceInviteAction}.
 * Взятка {@link #goldBribe} может одобрить приглашение заранее.
 */
public class AllyAction extends InputAction {

    /** Порог отношений, передаваемый в {@link AiBrain#isAllianceCandidate} при взятке. */
    public static final int ALLY_RELATION_REQ = 50;

    public String targetCountryName;
    public String customAllianceName;
    /** Золото, предлагаемое цели; {@code 0} — без взятки. */
    public long goldBribe;

    public AllyAction() {
    }

    public AllyAction(int playerId, String targetCountryName, String customAllianceName) {
        this(playerId, targetCountryName, customAllianceName, 0L);
    }

    public AllyAction(int playerId, String targetCountryName, String customAllianceName,
                      long goldBribe) {
        this.playerId = playerId;
        this.targetCountryName = targetCountryName;
        this.customAllianceName = customAllianceName;
        this.goldBribe = goldBribe;
    }

    @Override
    public void execute(GameState game) {
        CountryState q = resolveSourceCountry(game);
        if (q == null) return;
        CountryState granted = game.countries.get(targetCountryName);
        // An unknown target name ends the action before any gold moves.
        if (granted == null) return;

        AllianceInviteAction invite = new AllianceInviteAction(playerId, targetCountryName,
                0, customAllianceName);
        // Copying the source identity and package approval makes the invite resolve the same
        // source country and keep any treaty context.
        invite.sourceCountryName = sourceCountryName;
        invite.sourceColorKey = sourceColorKey;
        invite.packageApproved = packageApproved;
        invite.treatyId = treatyId;

        // Взятка: если цель не под управлением человека и сама приглашение не принимает,
        // оплаченное золото одобряет его заранее.
        if (goldBribe > 0L
                && !game.isHumanPlayer(granted.getName())
                && !AllianceHelper.checkAllianceEligibility(game, granted, q,
                        0).allowed
                && game.aiBrain != null
                && AiBrain.isAllianceCandidate(granted, q,
                        ALLY_RELATION_REQ, goldBribe)) {
            // If the source cannot afford the bribe nothing is transferred, and the invite
            // proceeds without pre-approval.
            if (q.spendGold(goldBribe)) {
                granted.addGold(goldBribe);
                invite.preApproved = true;
            }
        }

        // The invite runs in every case, so an unpaid bribe still leads to a normal invitation
        // attempt.
        invite.execute(game);
        b_2 platform = AppSupport.platformConfig;
        if (platform != null) platform.log("InputAction", describe());
    }

    @Override
    public String describe() {
        return "Ally(target=" + targetCountryName + ")";
    }
}
