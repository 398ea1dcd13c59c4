/*
 * Stand-in for steamworks4j (the native Steam client is not on these machines): the id of a user or
 * a lobby of the in-process Steam client (InProcessSteam). Handle 0 is no one.
 */
package com.codedisaster.steamworks;

public class SteamID extends SteamNativeHandle {
    SteamID(long handle) {
        super(handle);
    }

    public static SteamID createFromNativeHandle(long handle) {
        return new SteamID(handle);
    }

    public boolean isValid() {
        return handle != 0;
    }
}
