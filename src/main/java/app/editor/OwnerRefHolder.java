/*
 * Holds one MapScreen reference, fixed when the object is constructed.
 */
package app.editor;

public final class OwnerRefHolder {
public final MapScreen screen;
public OwnerRefHolder(MapScreen screen) { this.screen = screen; }
}
