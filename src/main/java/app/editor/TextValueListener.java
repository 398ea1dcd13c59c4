/*
 * Writes the selected string unchanged into a condition's text value and marks the owning event
 * editor modified, unlike SuffixedTextListener, which reformats the value.
 */
package app.editor;

import events.Condition;

public final class TextValueListener implements EventEditor.SelectionListener {
    public final EventEditor owner;
    public final Condition target;

    public TextValueListener(EventEditor owner, Condition target) {
        this.owner = owner;
        this.target = target;
    }

    @Override
    public final void onSelected(String value) {
        this.target.textValue = value;
        this.owner.markModified();
    }
}
