/*
 * Handles the name dialog result: it trims the entered text, cuts it to 64 characters, stores it
 * as the screen's filter, then continues with confirmJustifyWar; cancelling continues with the
 * filter left unchanged.
 */
package app.ui;

import app.editor2.NumberInputDialog;

public final class CustomNameListener implements NumberInputDialog.Listener2 {
	public final DiplomacyPanel3 screen;

	public CustomNameListener(DiplomacyPanel3 screen) {
		this.screen = screen;
	}

	@Override
	public final void onNameEntered(String text) {
		String trimmed;
		// A null result is treated as an empty name instead of failing.
		if (text != null) {
			trimmed = text.trim();
		} else {
			trimmed = "";
		}

		// names are capped at 64 characters
		String name = trimmed.length() > 64 ? trimmed.substring(0, 64) : trimmed;
		DiplomacyPanel3 screen = this.screen;
		screen.filter = name;
		DiplomacyPanel3.confirmJustifyWar(screen);
	}

	@Override
	public final void onCancel() {
		DiplomacyPanel3.confirmJustifyWar(this.screen);
	}
}
