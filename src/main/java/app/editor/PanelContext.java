/*
 * The context a diplomacy panel section was built for, as a field type of the panel (nothing is
 * read).
 */
package app.editor;

public final class PanelContext {
}
