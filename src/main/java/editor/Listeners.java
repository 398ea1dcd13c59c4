/*
 * Hover, release and drag listener slots the diplomacy panel keeps as fields (nothing is read).
 */
package editor;

public final class Listeners {

    private Listeners() {
    }

    public static final class HoverListener {
    }

    public static final class ReleaseListener {
    }

    public static final class DragHandler {
    }
}
