/*
 * Sets the starting level of one upgrade for the editor's selected country from a number dialog.
 * The country's upgrade map is keyed by the lower-cased, trimmed country tag.
 */
package app.editor;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.editor2.NumberInputDialog;

public final class StartingUpgradeListener implements NumberInputDialog.Listener2 {
	public final UpgradesEditorScreen editor;
	public final String upgradeKey;

	public StartingUpgradeListener(UpgradesEditorScreen editor, String upgradeKey) {
		this.editor = editor;
		this.upgradeKey = upgradeKey;
	}

	@Override
	public void onConfirm(String raw) {
		// Non-numeric input throws NumberFormatException, which is ignored and leaves the config
		// unchanged.
		try {
			int value = Integer.parseInt(raw.trim());
			// A negative value is clamped to 0, which then removes the entry.
			if (value < 0) value = 0;
			String tag = editor.selectedCountry.toLowerCase(Locale.ROOT).trim();
			Map<String, Integer> upgrades = editor.config.startingUpgrades.get(tag);
			if (upgrades == null) {
				upgrades = new HashMap<>();
				editor.config.startingUpgrades.put(tag, upgrades);
			}
			// Zero means no starting upgrade: the key is dropped, and a map left empty is removed,
			// so no empty maps stay behind.
			if (value == 0) {
				upgrades.remove(upgradeKey);
				if (upgrades.isEmpty()) editor.config.startingUpgrades.remove(tag);
			} else {
				upgrades.put(upgradeKey, value);
			}
		} catch (NumberFormatException ignored) {
		}
	}

	@Override
	public void onCancel() {
	}
}
