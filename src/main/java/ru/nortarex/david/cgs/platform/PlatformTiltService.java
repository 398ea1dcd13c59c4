/*
 * Tells the platform whether the game wants tilt (accelerometer) input, so the launcher can turn
 * the sensor on or off.
 */
package ru.nortarex.david.cgs.platform;

public interface PlatformTiltService {
    void setTiltWanted(boolean wanted);
}
