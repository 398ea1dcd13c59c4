/*
 * Sends a give or remove console command through the owning DebugConsole, built from the resource
 * key and an amount.
 */
package app.ui;

import ru.nortarex.david.cgs.game.ResourceType;

/**
 * Runs a console command against the resource: {@code kind == 0} gives it, any
 * other kind removes it. The resource's base amount is scaled by the console's
 * multiplier.
 */
public final class ResourceCommand implements Runnable
{
	public final int kind;
	public final DebugConsole owner;
	public final ResourceType resource;

	public ResourceCommand(final DebugConsole owner, final ResourceType resource, final int kind)
	{
		this.kind = kind;
		this.owner = owner;
		this.resource = resource;
	}

	@Override
	public final void run()
	{
		switch (kind)
		{
			case 0:
			{
				// The amount is baseAmount times the console multiplier read at run time: base 50
				// with multiplier 10 sends "give <key> 500".
				owner.executeCommand("give " + resource.key + " " + resource.baseAmount * owner.multiplier);
				return;
			}
			default:
			{
				owner.executeCommand("remove " + resource.key + " " + resource.baseAmount * owner.multiplier);
				return;
			}
		}
	}
}
