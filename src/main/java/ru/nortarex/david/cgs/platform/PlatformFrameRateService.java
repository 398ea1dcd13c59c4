/*
 * Asks the platform for a preferred display frame rate; AndroidFrameRateService is the Android
 * implementation.
 */
package ru.nortarex.david.cgs.platform;

public interface PlatformFrameRateService {
    void applyPreferredFrameRate(int frameRate);
}
