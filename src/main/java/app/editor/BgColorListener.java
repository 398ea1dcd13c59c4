/*
 * Takes a colour string from the layout editor and stores it as the layout's background or border
 * colour, chosen by the flag fixed at construction, then marks the screen dirty.
 */
package app.editor;

public final class BgColorListener implements LayoutEditorScreen.StringConsumer {
    public final LayoutEditorScreen screen;
    public final boolean background;

    public BgColorListener(LayoutEditorScreen layoutEditorScreen, boolean background) {
        this.screen = layoutEditorScreen;
        this.background = background;
    }

    @Override
    public final void accept(String value) {
        if (this.background) {
            this.screen.layout.bgColor = value;
        } else {
            this.screen.layout.borderColor = value;
        }
        this.screen.dirty = true;
    }
}
