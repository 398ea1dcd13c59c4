/*
 * A map popup (InfoPopup): shown over the map until closed.
 */
package ui;

public final class InfoPopup extends Popup {
}
