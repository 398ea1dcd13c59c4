/*
 * The switch a theme reveal runs once it has captured the old frame.
 */
package app.editor;

public interface OnSwitch extends Runnable {
}
