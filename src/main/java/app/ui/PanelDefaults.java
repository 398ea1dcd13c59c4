/*
 * The country picker's default panel sizes.
 */
package app.ui;

public final class PanelDefaults {
}
