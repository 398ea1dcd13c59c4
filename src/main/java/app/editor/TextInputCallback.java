/*
 * Forwards the string chosen in an EditorScreen listener, together with the stored event and
 * index, to EditorScreen.setEventImage as its third argument.
 */
package app.editor;

import events.Event;

public final class TextInputCallback implements EventEditor.SelectionListener {
    public final EventEditor screen;
    public final Event country;
    public final int index;

    public TextInputCallback(EventEditor screen, Event country, int index) {
        this.screen = screen;
        this.country = country;
        this.index = index;
    }

    @Override
    public final void onSelected(String accentHex) {
        this.screen.setEventImage(this.index, this.country, accentHex);
    }
}
