/*
 * Scrolls the map to a country, either the player's own color key or the tutorial's target, asking
 * the tutorial to choose a target once if none is set.
 */
package ru.nortarex.david.cgs.game;

import app.editor.MapScreen;

public final class SelectCountryTask
implements Runnable {
	public final TutorialManager tutorial;
	public final boolean useCurrentPlayer;

	public SelectCountryTask(TutorialManager tutorial, boolean useCurrentPlayer) {
		this.tutorial = tutorial;
		this.useCurrentPlayer = useCurrentPlayer;
	}

	@Override
	public final void run() {
		TutorialManager tutorial = this.tutorial;
		MapScreen screen = MapScreen.instance;
		if (screen != null) {
			int colorKey;
			if (this.useCurrentPlayer) {
				colorKey = screen.playerColorKey;
			} else {
				// targetSelected lets selectTarget run at most once, so if it leaves targetId at
				// -1 the map is not moved.
				if (tutorial.targetId == -1 && !tutorial.targetSelected) {
					tutorial.targetSelected = true;
					tutorial.selectTarget();
				}

				colorKey = tutorial.targetId;
			}

			if (colorKey != -1) {
				screen.ensureVisible(colorKey);
			}

		}
	}

}
