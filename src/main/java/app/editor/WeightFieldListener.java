/*
 * Applies the submitted text only when it parses. onStart does nothing.
 */
package app.editor;

import app.editor2.NumberInputDialog;
import events.EventOption;

// Updates the AI weight of an event option from text input.
public final class WeightFieldListener implements NumberInputDialog.InputListener {
    private final EventEditor owner;
    private final EventOption unit;

    public WeightFieldListener(EventEditor owner, EventOption unit) {
        this.owner = owner;
        this.unit = unit;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onSubmit(String text) {
        try {
            // Input is trimmed and a comma decimal separator is accepted, so "1,5" becomes 1.5.
            // Negatives clamp to 0. Text that fails to parse leaves the weight and the modified
            // flag unchanged.
            float value = Float.parseFloat(text.trim().replace(',', '.'));
            unit.aiWeight = Math.max(0f, value);
            owner.markModified();
        } catch (Exception e) {
        }
    }
}
