/*
 * The country picker's statistics area.
 */
package app.ui;

public final class StatsPanel {
}
