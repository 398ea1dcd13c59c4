/*
 * The view the diplomacy panel was opened from, as a field type of the panel (nothing is read).
 */
package app.editor;

public final class ViewContext {
}
