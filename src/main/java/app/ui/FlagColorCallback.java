/*
 * Applies the result of the flag editor to a country identified by countryTag. A new flag bitmap
 * is registered under the tag. A new colour is written both to the matching CountryState and to
 * the WarManager nation with that tag, then owner ids are resynced. Both outcomes end by running
 * onDone, after a toast when the edit is saved.
 */
package app.ui;

import app.draw.CountryFlagManager;
import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.WarManager;
import app.editor2.FlagEditor;
import com.badlogic.gdx.graphics.Pixmap;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;

import com.badlogic.gdx.graphics.Color;

import java.util.Collection;

public final class FlagColorCallback implements FlagEditor.Listener2 {
	public final ReleaseCountriesMenu owner;
	public final String countryTag;
	public final MapScreen toast;
	public final SaveSizeLoader onDone;

	public FlagColorCallback(ReleaseCountriesMenu owner, String countryTag, MapScreen toast, SaveSizeLoader onDone) {
		this.owner = owner;
		this.countryTag = countryTag;
		this.toast = toast;
		this.onDone = onDone;
	}

	@Override
	public final void onCancel() {
		this.onDone.run();
	}

	@Override
	public final void onConfirm(Pixmap bitmap, byte[] data, String colorHex) {
		String tag = this.countryTag;
		// The bitmap is disposed right after it is loaded; a negative index means loading failed,
		// and then no flag is registered.
		if (bitmap != null) {
			int flagIndex = CountryFlagManager.getInstance().loadFlagFromPixmap(bitmap);
			bitmap.dispose();
			if (flagIndex >= 0) {
				CountryFlagManager.getInstance().registerFlag(flagIndex, tag);
			}
		}

		if (colorHex != null) {
			GameState state = GameState.getInstance();
			for (CountryState country : state.countryStates.values()) {
				// Tags are compared case-insensitively, and only the first matching country is
				// updated.
				if (tag.equalsIgnoreCase(country.getTag())) {
					country.setColorHex(colorHex);
					break;
				}
			}

			WarManager warManager = state.warManager;
			if (warManager != null) {
				for (NationInfo nation : warManager.playersByColor.values()) {
					if (!tag.equalsIgnoreCase(nation.tag)) {
						continue;
					}
					try {
						// Strips any leading '#' and appends full alpha, so "#A1B2C3" is parsed as
						// "A1B2C3FF".
						String hex = colorHex.replace("#", "");
						nation.color.set(Color.valueOf(hex + "FF"));
					} catch (Exception e) {
						// an unparsable colour leaves the map colour unchanged
					}
					break;
				}

				// Runs whenever a war manager exists, even if no nation matched the tag.
				state.warManager.syncOwnerIds();
			}
		}

		String message;
		// Falls back to a fixed English message when the translation key is missing.
		if (LanguageManager.hasKey("toast_flag_updated")) {
			message = LanguageManager.translate("toast_flag_updated");
		} else {
			message = "Country Updated!";
		}

		this.toast.showToast(message);
		this.onDone.run();
	}
}
