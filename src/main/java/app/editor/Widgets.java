/*
 * Listener and entry types the panels keep as fields: the alliance view's list entry and the
 * diplomacy panel's input, click and confirm slots. The panels read nothing from them.
 */
package app.editor;

public final class Widgets {

    private Widgets() {
    }

    public static final class InputHandler {
    }

    public static final class ClickListener {
    }

    public static final class ConfirmListener {
    }

    public static final class Entry {
    }
}
