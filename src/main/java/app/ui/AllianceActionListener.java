/*
 * Ties a fixed alliance id to an AllianceView callback, so text passed to accept becomes an action
 * queued on the owning view.
 */
package app.ui;

import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.actions.AllianceMembershipAction;

/** Queues an alliance membership action for the given alliance with the received text. */
public final class AllianceActionListener implements AllianceView.Callback {

	public final AllianceView owner;
	public final int allianceId;

	public AllianceActionListener(AllianceView owner, int allianceId) {
		this.owner = owner;
		this.allianceId = allianceId;
	}

	@Override
	public final void accept(String str) {
		owner.queueAction(new AllianceMembershipAction(
			GameState.getInstance().localPlayerId, allianceId,
			4,
			null, str));
	}
}
