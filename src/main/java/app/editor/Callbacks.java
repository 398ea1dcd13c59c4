/*
 * Callback types of the institution views.
 */
package app.editor;

public final class Callbacks {
    private Callbacks() {
    }

    public interface ClickCallback extends Runnable {
    }

    public interface ScreenCallback extends Runnable {
    }
}
