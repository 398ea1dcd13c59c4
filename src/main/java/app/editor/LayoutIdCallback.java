package app.editor;

import events.Event;

public final class LayoutIdCallback implements EventEditor.SelectionListener {
    public final EventEditor screen;
    public final Event country;

    public LayoutIdCallback(EventEditor screen, Event country) {
        this.screen = screen;
        this.country = country;
    }

    @Override
    public final void onSelected(String id) {
        // The "__new__" marker asks EditorScreen to create a layout for this event and stores its
        // id. Any other value, even null, is stored as is, and the screen is marked modified
        // either way.
        if ("__new__".equals(id)) {
            this.country.layoutId = this.screen.createLayoutFor(this.country).id;
        } else {
            this.country.layoutId = id;
        }
        this.screen.markModified();
    }
}
