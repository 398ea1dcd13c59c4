/*
 * Handles the message entered for an alliance invitation: accept queues an AllianceInviteAction
 * through the stored view, built from the player's key, the alliance tag and id and the message,
 * then shows a notice naming the invited country.
 */
package app.ui;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.actions.AllianceInviteAction;

/**
 * Callback для отправки приглашения в альянс с сообщением.
 */
public final class AllianceInviteCallback implements AllianceView.Callback {
    public final AllianceView onMessageEntered;
    public final String allianceTag;
    public final int allianceId;
    public final CountryState target;

    public AllianceInviteCallback(AllianceView view, String allianceTag, int allianceId, CountryState target) {
        onMessageEntered = view;
        this.allianceTag = allianceTag;
        this.allianceId = allianceId;
        this.target = target;
    }

    @Override
    public final void accept(String message) {
        onMessageEntered.queueAction(new AllianceInviteAction(
                GameState.getInstance().localPlayerId, allianceTag, allianceId, message));
        // The notice appears as soon as the action is queued, without waiting for its result.
        AllianceView.showNotice(LanguageManager.format("alliance_toast_invite_sent", target.getLocalizedName()));
    }
}
