/*
 * A map popup (AlertPopup): shown over the map until closed.
 */
package ui;

public final class AlertPopup extends Popup {
}
