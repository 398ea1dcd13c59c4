/*
 * The timeline panel: the match's dates as a strip; a drag scrolls it.
 */
package ui;

import app.ui.TitledPanel;

public final class TimelinePanel extends TitledPanel {
    public float scroll;

    public TimelinePanel() {
        super("timeline_title");
    }

    @Override
    public boolean onDragged(int dx, int dy) {
        scroll = Math.max(0, scroll - dx);
        return true;
    }
}
