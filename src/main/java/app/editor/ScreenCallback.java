/*
 * A callback a panel runs to reach its screen.
 */
package app.editor;

public interface ScreenCallback extends Runnable {
}
