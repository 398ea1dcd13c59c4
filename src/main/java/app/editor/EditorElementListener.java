/*
 * Creates an element of the chosen type at a default position and size, appends it to the owner's
 * layout, selects it, sets the element scroll to its maximum and marks the layout as changed.
 */
package app.editor;

import events.EventElement;

/**
 * Adds a new element of the chosen type to the layout and selects it.
 */
public final class EditorElementListener implements LayoutEditorScreen.StringConsumer {
    public final LayoutEditorScreen owner;

    public EditorElementListener(LayoutEditorScreen layoutEditorScreen) {
        this.owner = layoutEditorScreen;
    }

    @Override
    public final void accept(String str) {
        EventElement element = EventElement.of(str, 0.1f, 0.1f, 0.5f, 0.12f);
        // Divider and options types override only the default height of 0.12.
        if ("divider".equals(str)) {
            element.h = 0.004f;
        }
        if ("options".equals(str)) {
            element.h = 0.2f;
        }
        LayoutEditorScreen layoutEditorScreen = this.owner;
        layoutEditorScreen.layout.elements.add(element);
        // The new element is last in the list, so its index is the size minus one.
        layoutEditorScreen.selectedElement = layoutEditorScreen.layout.elements.size() - 1;
        layoutEditorScreen.elementScroll = layoutEditorScreen.elementScrollMax;
        layoutEditorScreen.dirty = true;
    }
}
