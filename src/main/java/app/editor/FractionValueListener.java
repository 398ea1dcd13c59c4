/*
 * Parses typed text as a float and stores it under the captured key in the owner's checkState
 * variable store, dividing by 100 for FRACTION variables.
 */
package app.editor;

import app.editor2.NumberInputDialog;
import events.VariableRegistry;
import events.VariableStore;

public final class FractionValueListener implements NumberInputDialog.Listener2 {

    public final EventEditor owner;
    public final String          key;
    public final VariableRegistry.VariableDef    settings;

    public FractionValueListener(EventEditor owner, String key, VariableRegistry.VariableDef settings) {
        this.owner = owner; this.key = key; this.settings   = settings;
    }

    @Override
    public void onText(String text) {
        try {
            // Commas become dots, so "12,5" parses as 12.5. Unparsable text throws and is
            // swallowed, which leaves the store untouched.
            float parsed = Float.parseFloat(text.trim().replace(',', '.'));
            VariableStore varStore = owner.checkState;
            final String variableStore = key;
            // FRACTION values are typed as percentages, so 12.5 is stored as 0.125; other kinds
            // keep the number as typed.
            final float finalValue =
                    settings.kind == VariableRegistry.VariableKind.FRACTION ? parsed / 100.0F : parsed;
            varStore.floats.put(variableStore, finalValue);
        } catch (Exception ignored) {}
    }

    @Override public void onCancel() { }
}
