/*
 * The map screen as the land integration panel and its buttons reach it.
 */
package app.editor;

public final class ScreenContext {
    public final MapScreen outer;

    public ScreenContext(MapScreen outer) {
        this.outer = outer;
    }
}
