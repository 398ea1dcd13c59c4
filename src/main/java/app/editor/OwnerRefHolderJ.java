/*
 * Holds a single final MapScreen reference, supplied by the constructor.
 */
package app.editor;

public final class OwnerRefHolderJ {
public final MapScreen screen;
public OwnerRefHolderJ(MapScreen screen) { this.screen = screen; }
}
