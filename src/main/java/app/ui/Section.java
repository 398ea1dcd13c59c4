/*
 * A section of the country screen's settings column (a field type of the screen; nothing is read).
 */
package app.ui;

public final class Section {
}
