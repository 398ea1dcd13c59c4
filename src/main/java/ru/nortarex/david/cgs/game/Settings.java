/*
 * Holds one lazily created set of view settings: the grid toggle, pan offset and velocity, drag,
 * zoom and follow flags, and speed limits. getInstance starts them all at zero or off, with
 * maxSpeed 40 and minSpeed 15.
 */
package ru.nortarex.david.cgs.game;

public final class Settings {

    public boolean showGrid;

    public float panX, panY;
    public boolean dragging, zooming;
    public float velocityX, velocityY;
    public boolean followMode;

    public float maxSpeed, minSpeed;

    public static Settings instance;
    public static Settings getInstance() {
        if (instance == null) {
            Settings s = new Settings();
            s.showGrid = false;
            s.panX = 0; s.panY = 0; s.dragging = false; s.zooming = false;
            s.velocityX = 0; s.velocityY = 0; s.followMode = false;
            s.maxSpeed = 40f; s.minSpeed = 15f;
            instance = s;
        }
        return instance;
    }
}
