/*
 * Writes a picked variable key into the Condition. A registered variable also resets value to its
 * default: text ones get op eq and empty text, BOOL ones op eq and value 1. The editor is then
 * marked modified, and event_fired also opens the target-event picker.
 */
package app.editor;

import events.Condition;
import events.VariableRegistry;

public final class ScriptVariableListener implements EventEditor.SelectionListener {
    public final EventEditor owner;
    public final Condition state;

    public ScriptVariableListener(EventEditor owner, Condition state) {
        this.owner = owner;
        this.state = state;
    }

    @Override
    public final void onSelected(String key) {
        Condition st = state;
        st.var = key;
        var def = VariableRegistry.find(key);
        if (def != null) {
            st.value = def.defaultValue;
            if (def.isText()) {
                st.op = "eq";
                st.textValue = "";
            } else if (def.kind == VariableRegistry.VariableKind.BOOL) {
                st.op = "eq";
                st.value = 1f;
            }
        }
        EventEditor e = owner;
        e.markModified();
        if ("event_fired".equals(key)) {
            e.pickTargetEvent(st);
        }
    }
}
