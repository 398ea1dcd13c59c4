/*
 * Trims the entered text, stores it as the event editor's searchText2 and resets listScroll to 0;
 * cancelling leaves both unchanged.
 */
package app.editor;

import app.editor2.NumberInputDialog;

/**
 * Stores the entered text as the event editor's search text and scrolls the list back to the top.
 */
public final class NameInputListener implements NumberInputDialog.Listener2 {
  @Override public final void onCancel() {
  }

  @Override public final void onTextEntered(String name) {
    // Null input counts as an empty search.
    String sanitized = name == null ? "" : name.trim();
    EventEditor owner = screen;
    owner.searchText = sanitized;
    owner.listScroll = 0.0F;
  }

  public NameInputListener(EventEditor screen) {
    this.screen = screen;
  }

  public final EventEditor screen;

}
