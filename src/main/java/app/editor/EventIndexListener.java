/*
 * Treats a selected string as an event index. A valid one is selected in the owner, clears dirty2,
 * resets the scroll and scrolls to that event; text that is not a number, or is out of range, is
 * ignored.
 */
package app.editor;

public final class EventIndexListener implements EventEditor.SelectionListener {
    public final EventEditor owner;

    public EventIndexListener(EventEditor owner) {
        this.owner = owner;
    }

    @Override
    public void onSelected(String text) {
        int index;
        try {
            index = Integer.parseInt(text);
        } catch (Exception ex) {
            return;
        }
        if (index < 0 || index >= owner.document.events.size()) return;
        owner.selectedIndex = index;
        owner.dirty2 = false;
        owner.scrollY = 0;
        owner.scrollToEvent(index);
    }
}
