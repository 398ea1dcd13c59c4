/*
 * A map popup (HelpPopup): shown over the map until closed.
 */
package ui;

public final class HelpPopup extends Popup {
}
