/*
 * A panel linked under the diplomacy panel (hidden with it).
 */
package app.ui;

public class SubPanel extends Panel {
}
