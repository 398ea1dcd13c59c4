/*
 * Handles the rename dialog's confirm for one city. It trims the input, ignores a blank result,
 * caps the name at 32 characters, sends a RenameCityAction and copies the new name into the
 * screen's menu and its name button. Cancel does nothing.
 */
package app.editor;

import app.editor2.NumberInputDialog;
import ru.nortarex.david.cgs.game.actions.RenameCityAction;
import ru.nortarex.david.cgs.menus.MainMenu;
import ui.cell.TextButton;

public final class RenameCityListener
implements NumberInputDialog.Listener2
{

	public final MapScreen screen;

	public final int cityId;

	public RenameCityListener(MapScreen screen, int cityId)
	{
		this.screen = screen;
		this.cityId = cityId;
	}

	@Override
	public final void onCancel()
	{
	}

	@Override
	public final void onConfirm(String input)
	{
		String name = "";
		if (input != null)
		{
			name = input.trim();
		}

		if (name.isEmpty())
		{
			return;
		}

		// A 40-character name keeps only its first 32 characters, and a name of exactly 32 passes
		// unchanged.
		if (name.length() > 32)
		{
			name = name.substring(0, 32);
		}

		RenameCityAction action = new RenameCityAction(0, this.cityId, name);
		MapScreen scr = this.screen;
		scr.sendAction(action);

		MainMenu mnu = scr.menu;
		if (mnu != null)
		{
			mnu.cityName = name;
			TextButton button = mnu.nameButton;
			if (button != null)
			{
				String label = name;
				if (name == null)
				{
					label = "";
				}

				button.text2 = label;
			}
		}
	}
}
