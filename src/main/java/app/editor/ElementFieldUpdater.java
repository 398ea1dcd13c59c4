/*
 * Applies one number from the layout editor to the EventElement field chosen by key, then marks
 * the owning LayoutEditorScreen dirty.
 */
package app.editor;

import events.EventElement;

public final class ElementFieldUpdater implements LayoutEditorScreen.FloatConsumer {
    public final EventElement element;
    public final String key;
    public final LayoutEditorScreen owner;

    public ElementFieldUpdater(LayoutEditorScreen owner, EventElement element, String key) {
        this.owner = owner;
        this.key = key;
        this.element = element;
    }

    @Override // app.editor.LayoutEditorScreen.FloatConsumer
    public final void accept(float value) {
        String str = this.key;
        // Position and size keys take percentages and store fractions: 50 becomes 0.5. Width is
        // never below 0.02 and height never below 0.01.
        if ("el_x".equals(str)) {
            this.element.x = value / 100.0f;
        } else if ("el_y".equals(str)) {
            this.element.y = value / 100.0f;
        } else if ("el_w".equals(str)) {
            this.element.w = Math.max(0.02f, value / 100.0f);
        } else if ("el_h".equals(str)) {
            this.element.h = Math.max(0.01f, value / 100.0f);
        } else if ("el_borderw".equals(str)) {
            // The integer fields are clamped at 0 and then truncated, so 3.7 becomes 3 and -2
            // becomes 0.
            this.element.borderWidth = (int) Math.max(0.0f, value);
        } else if ("el_padding".equals(str)) {
            this.element.padding = (int) Math.max(0.0f, value);
        } else if ("el_accentbar".equals(str)) {
            this.element.accentBar = (int) Math.max(0.0f, value);
        } else if ("el_fontscale".equals(str)) {
            // Font scale is used as given, but never below 0.2.
            this.element.fontScale = Math.max(0.2f, value);
        } else if ("el_gap".equals(str)) {
            this.element.gap = (int) Math.max(0.0f, value);
        } else if ("el_optcols".equals(str)) {
            this.element.optionColumns = (int) Math.max(0.0f, value);
        } else {
            // An unknown key changes nothing and returns before the dirty flag is set.
            if (!"el_optheight".equals(str)) {
                return;
            }
            this.element.optionHeight = (int) Math.max(0.0f, value);
        }
        this.owner.dirty = true;
    }
}
