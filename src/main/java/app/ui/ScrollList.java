/*
 * A scrolled list of the country picker (its forms, its presets).
 */
package app.ui;

public final class ScrollList {
}
