/*
 * The diplomacy panel's press, flag, scroll, tap, key and drag handler slots (field types; the
 * panel reads nothing from them).
 */
package editor;

public final class PanelListeners {

    private PanelListeners() {
    }

    public static final class PressHandler {
    }

    public static final class FlagHandler {
    }

    public static final class ScrollHandler {
    }

    public static final class TapHandler {
    }

    public static final class KeyHandler {
    }

    public static final class DragHandler {
    }
}
