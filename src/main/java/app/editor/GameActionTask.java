/*
 * Runs a stats-screen action: kind 0 posts GameTask code 10 to the game, and every other kind
 * exits to the menu.
 */
package app.editor;

public final class GameActionTask
implements Runnable
{

	public final OverlayScreen owner;

	public final int kind;

	public GameActionTask(OverlayScreen owner, int kind)
	{
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		switch (this.kind)
		{
			case 0:
				GameContext game = this.owner.game;
				GameTask task = new GameTask(game, 10);
				game.post(task);
				return;
			default:
		}
		this.owner.game.exitToMenu();
	}
}
