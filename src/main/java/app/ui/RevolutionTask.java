/*
 * Wraps a nation in a Runnable that, when run, sends a revolution action to the owner menu's
 * listener.
 */
package app.ui;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.actions.GovernmentAction;

/** Sends a revolution action for the nation through the owner's action listener, if one is set. */
public final class RevolutionTask implements Runnable
{
	public final GovernmentMenu owner;
	public final CountryState nation;

	public RevolutionTask(GovernmentMenu owner, CountryState nation)
	{
		this.owner = owner;
		this.nation = nation;
	}

	@Override
	public final void run()
	{
		// With no listener set, running the task does nothing, and the action is not kept for
		// later.
		if (owner.listener != null)
		{
			owner.listener.forward(new GovernmentAction(0, nation.getName(), GovernmentAction.ActionType.REVOLUTION));
		}
	}
}
