/*
 * Applies a confirmed colour string to one FlagEditor slot, records it as a recent colour, and
 * ignores the result if the editor session has changed or closed.
 */
package app.editor2;

import com.badlogic.gdx.graphics.Color;

/** Receives the colour string the {@link ColorPicker} confirms and applies it
 *  to the slot it was opened for, if the editor session is still the same one
 *  and the editor is still open. */
public final class ColorInputCallback implements ColorPicker.ColorPickerListener {

    public final FlagEditor owner;
    public final int expectedId;
    public final int slot;

    public ColorInputCallback(FlagEditor owner, int expectedId, int slot) {
        this.owner = owner;
        this.expectedId = expectedId;
        this.slot = slot;
    }

    @Override
    public void onConfirm(String color) {
        FlagEditor o = owner;
        // The editCount captured when the picker opened must still match, so a late confirm cannot
        // write into a later session.
        if (expectedId != o.editCount || !o.active) return;   // stale or closed
        try {
            // A leading '#' is removed before parsing. A malformed or null string throws, and the
            // throw is caught below.
            int rgba = Color.rgba8888(Color.valueOf(color.replace("#", "")));
            // In RGBA8888 the lowest byte is alpha, so OR-ing with 255 makes the colour opaque.
            rgba |= 255;                                      // force full alpha
            // activeButton is set first, so commitState writes to the slot this picker was opened
            // for.
            o.activeButton = slot;
            o.commitState(rgba);
            o.addRecentColor(rgba);
        } catch (RuntimeException ignored) {
            // malformed colour string — ignored
        }
    }

    @Override
    public void onCancel() {
    }
}
