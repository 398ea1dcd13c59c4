/*
 * Mutable three-component float vector; all fields start at zero.
 */
package ru.nortarex.david.cgs.game;

public final class Vec3 {
    public float x, y, z;
}
