/*
 * Listener and entry types the panels keep as fields: the alliance view's list entry and the
 * diplomacy panel's input, click and confirm slots. The click and confirm slots run the action
 * the map screen gives them; the others hold nothing.
 */
package app.editor;

public final class Widgets {

    private Widgets() {
    }

    public static final class InputHandler {
    }

    /** The diplomacy panel's regime-change slot: run hands on to action (set by the map screen). */
    public static final class ClickListener implements Runnable {
        public Runnable action;

        @Override
        public void run() {
            if (action != null) action.run();
        }
    }

    /** The diplomacy panel's uprising slot: run hands on to action (set by the map screen). */
    public static final class ConfirmListener implements Runnable {
        public Runnable action;

        @Override
        public void run() {
            if (action != null) action.run();
        }
    }

    public static final class Entry {
    }
}
