/*
 * The province panel of the selected nation: rows of buttons and sliders; the touch that is
 * running keeps its pressed button, slider and scroll state until released.
 */
package ui;

import app.editor.MapScreen;
import app.ui.TitledPanel;

public final class ProvincePanel extends TitledPanel {
    public final MapScreen screen;
    public boolean pressed, scrolling, sliderActive;
    public int pressedButton;
    public int sliderIndex = -1;
    public float scroll, scrollVelocity;

    public ProvincePanel(MapScreen screen) {
        super("province_title");
        this.screen = screen;
    }

    /** Lets go of a scroll: it stops where it is. */
    public void releaseScroll() {
        scrolling = false;
        scrollVelocity = 0;
    }

    @Override
    public boolean onDragged(int dx, int dy) {
        scrolling = true;
        scroll = Math.max(0, scroll - dy);
        return true;
    }
}
