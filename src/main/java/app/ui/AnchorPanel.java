/*
 * The panel the government menu opens beside (its position anchors the menu).
 */
package app.ui;

public class AnchorPanel extends Panel {
}
