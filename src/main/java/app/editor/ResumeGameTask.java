/*
 * When run, hides the map screen's panels, shows its alert panel and marks the Navigator singleton
 * as having an alert open.
 */
package app.editor;

public final class ResumeGameTask implements Runnable {

	public final MapScreen screen;

	public ResumeGameTask(MapScreen screen) {
		this.screen = screen;
	}

	@Override
	public final void run() {
		Window localWindow;
		screen.hidePanels();
		localWindow = screen.alertPanel;
		localWindow.setVisible(true);
		Navigator.getInstance().alertOpen = true;
	}
}
