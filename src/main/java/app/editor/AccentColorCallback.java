/*
 * Stores the color string picked in a ColorPicker on the event's accentColor and marks the
 * EditorScreen modified; cancelling leaves both untouched.
 */
package app.editor;

import app.editor2.ColorPicker;
import events.Event;

public final class AccentColorCallback implements ColorPicker.ColorPickerListener {
    public final EventEditor screen;
    public final Event country;

    public AccentColorCallback(EventEditor screen, Event country) {
        this.screen = screen;
        this.country = country;
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onConfirm(String hexColor) {
        this.country.accentColor = hexColor;
        this.screen.markModified();
    }
}
