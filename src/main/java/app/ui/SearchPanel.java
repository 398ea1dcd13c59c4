/*
 * The country picker's search area.
 */
package app.ui;

public final class SearchPanel {
}
