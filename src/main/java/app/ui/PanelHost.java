/*
 * What hosts the diplomacy panel.
 */
package app.ui;

public final class PanelHost {
}
