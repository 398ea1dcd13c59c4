/*
 * Handles the name step of releasing a custom country, then the colour step. An empty name or a
 * name already in use shows a toast and reopens the same name dialog with this listener. A valid
 * name opens the colour picker, preset to red. The picked colour is rejected, and the picker
 * reopened, if it is already taken, already selected, black or white. An accepted colour becomes a
 * new CountrySelection, and the owner menu is shown again with land selection requested for it.
 * Cancelling either step shows the owner menu again with a refresh pending.
 */
package app.ui;

import app.editor.MapScreen;
import app.editor.WarManager;
import app.editor2.ColorPicker;
import app.editor2.NumberInputDialog;

import com.badlogic.gdx.graphics.Color;

import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class ReleaseNameCallback implements NumberInputDialog.Listener2 {
	public final ReleaseCountriesMenu owner;
	public final MapScreen nameScreen;

	public ReleaseNameCallback(ReleaseCountriesMenu owner, MapScreen nameScreen) {
		this.owner = owner;
		this.nameScreen = nameScreen;
	}

	@Override
	public final void onCancel() {
		this.owner.refreshPending = true;
		this.owner.setVisible(true);
	}

	@Override
	public final void onNameEntered(String text) {
		String trimmed;
		if (text != null) {
			trimmed = text.trim();
		} else {
			trimmed = "";
		}

		if (trimmed.isEmpty()) {
			ReleaseCountriesMenu.showToast(LanguageManager.translate("dip_release_invalid_name"));
			// Reopens with an empty field, because the rejected input was blank.
			this.nameScreen.dialogPanel.open(LanguageManager.translate("dip_release_custom_name_title"), "",
					LanguageManager.translate("dip_release_custom_name_hint"), this);
			return;
		}

		if (this.owner.isNameTaken(trimmed)) {
			ReleaseCountriesMenu.showToast(LanguageManager.format("dip_release_name_taken", trimmed));
			// Reopens with the taken name still filled in so the user can edit it.
			this.nameScreen.dialogPanel.open(LanguageManager.translate("dip_release_custom_name_title"), trimmed,
					LanguageManager.translate("dip_release_custom_name_hint"), this);
			return;
		}

		ColorPicker picker = this.nameScreen.assetCache;
		// Without a colour picker, the flow stops here and nothing is added.
		if (picker == null) {
			return;
		}

		// Captured as a final local so the anonymous colour listener can use it later.
		final String name = trimmed;
		picker.open(LanguageManager.translate("dip_release_custom_color_title"), "#FF0000",
				new ColorPicker.ColorPickerListener() {

					@Override
					public final void onCancel() {
						owner.refreshPending = true;
						owner.setVisible(true);
					}

					@Override
					public final void onConfirm(String hex) {
						Color color = Color.RED;
						try {
							// Strips '#' before parsing; if parsing fails, color keeps the red
							// fallback.
							color = Color.valueOf(hex.replace("#", ""));
						} catch (Exception e) {
							// an unparsable colour falls back to red
						}

						// Packs the colour into a 24-bit RGB key; r=1, g=0.5, b=0 gives 255<<16 |
						// 127<<8 | 0 = 16744192.
						int rgb = (int) (color.r * 255.0F) << 16
								| (int) (color.g * 255.0F) << 8
								| (int) (color.b * 255.0F);
						WarManager warManager = GameState.getInstance().warManager;
						if (warManager != null) {
							// The key doubles as the country id, so it must not match a colour
							// already in the war manager's map.
							if (warManager.playersByColor.containsKey(rgb)) {
								ReleaseCountriesMenu.showToast(LanguageManager.translate("dip_release_color_taken"));
								nameScreen.assetCache.open(LanguageManager.translate("dip_release_custom_color_title"),
										hex, this);
								return;
							}
							// black and white are reserved
							if (owner.findSelection(rgb) != null || rgb == 0 || rgb == 16777215) {
								ReleaseCountriesMenu.showToast(LanguageManager.translate("dip_release_color_taken"));
								nameScreen.assetCache.open(LanguageManager.translate("dip_release_custom_color_title"),
										hex, this);
								return;
							}
						}

						// The colour checks above run only when a war manager exists; otherwise
						// any colour is accepted.
						ReleaseCountriesMenu.CountrySelection selection = new ReleaseCountriesMenu.CountrySelection();
						selection.country = null;
						selection.name = name;
						// Copied because the fallback is the shared Color.RED constant, which the
						// selection must not hold directly.
						selection.color = color.cpy();
						// The packed RGB key becomes the selection's id, the same value used in
						// the uniqueness checks.
						selection.id = rgb;
						selection.expanded = true;
						owner.selections.add(selection);
						owner.recalcScroll();
						owner.refreshPending = true;
						owner.setVisible(true);
						owner.requestLandSelection(selection);
					}
				});
	}
}
