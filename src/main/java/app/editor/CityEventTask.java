/*
 * Runs a map-screen callback by kind. Kind 0 clears the screen state. Any other kind shows the
 * translated "epidemic_avoided" toast, but only when the world has no epidemic.
 */
package app.editor;

import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class CityEventTask
implements Runnable
{

	public final MapScreen screen;

	public final int kind;

	public CityEventTask(MapScreen screen, int kind)
	{
		this.kind = kind;
		this.screen = screen;
	}

	@Override
	public final void run()
	{
		String sh;
		switch (this.kind)
		{
			case 0:
				this.screen.clearState();
				return;
			default:
		}
		if (!GameState.get().playerCountry.hasEpidemic)
		{
			MapScreen scr = this.screen;
			sh = LanguageManager.translate("epidemic_avoided");
			scr.showToast(sh);
		}
	}
}
