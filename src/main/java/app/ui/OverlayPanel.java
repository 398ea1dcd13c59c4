/*
 * Marks a panel that is drawn as an overlay (through the blurred offscreen pass while it moves).
 */
package app.ui;

public interface OverlayPanel {
}
