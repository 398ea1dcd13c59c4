/*
 * Stores a selection into a condition's text as the fixed prefix, appending ":" and the number
 * only when the selected value parses as a non-negative integer, then marks the editor modified.
 */
package app.editor;

import events.Condition;

public final class SuffixedTextListener implements EventEditor.SelectionListener {
    public final EventEditor owner;
    public final Condition target;
    public final String prefix;

    public SuffixedTextListener(EventEditor owner, Condition target, String prefix) {
        this.owner = owner;
        this.target = target;
        this.prefix = prefix;
    }

    @Override
    public final void onSelected(String value) {
        int number = -1;

        try {
            number = Integer.parseInt(value);
        } catch (Exception ignored) {
        }

        String text = this.prefix;
        // For prefix "p", the value "12" gives "p:12", while "abc" or "-3" leaves just "p".
        if (number >= 0) {
            text = text + ":" + number;
        }

        this.target.textValue = text;
        this.owner.markModified();
    }
}
