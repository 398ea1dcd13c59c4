/*
 * Parses typed text as a float into a Condition's value and marks the event editor modified;
 * cancelling changes nothing.
 */
package app.editor;

import app.editor2.NumberInputDialog;
import events.Condition;
import events.VariableRegistry;

public final class FloatInputListener implements NumberInputDialog.InputListener {
    public final EventEditor screen;
    public final Condition target;
    public final VariableRegistry.VariableDef format;

    public FloatInputListener(EventEditor screen, Condition c, VariableRegistry.VariableDef format) {
        this.screen = screen;
        this.target = c;
        this.format = format;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onInput(String text) {
        try {
            // Trims the text and accepts a comma as the decimal point, so "2,5" gives 2.5, or
            // 0.025 for a fraction variable. Unparsable text is swallowed, leaving the value and
            // the modified flag untouched.
            float val = Float.parseFloat(text.trim().replace(',', '.'));
            // Fraction variables are entered as percentages.
            target.value = (format != null && format.kind == VariableRegistry.VariableKind.FRACTION) ? (val / 100f) : val;
            screen.markModified();
        } catch (Exception ignored) {
        }
    }
}
