/*
 * Run when the country screen closes (a field type of the screen).
 */
package app.ui;

public interface Callback extends Runnable {
}
