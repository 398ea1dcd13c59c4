/*
 * Writes each selected string straight into the shared Condition's scope field, then flags the
 * owning screen as modified; the value is neither checked nor transformed.
 */
package app.editor;

import events.Condition;

/**
 * Listener that stores the selected scope in a Condition's `scope` field and marks the
 * owning screen modified.
 */
public final class ScopeBinding implements EventEditor.SelectionListener {
    public final EventEditor owner;
    public final Condition scopeHolder;

    public ScopeBinding(EventEditor owner, Condition scopeHolder) {
        this.owner = owner;
        this.scopeHolder = scopeHolder;
    }

    @Override
    public final void onSelected(String selected) {
        scopeHolder.scope = selected;
        owner.markModified();
    }
}
