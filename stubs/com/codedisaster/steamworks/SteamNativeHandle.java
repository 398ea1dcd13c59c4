/*
 * Stand-in for steamworks4j (the native Steam client is not on these machines): a value that
 * carries a Steam handle. Only the members the game calls are here.
 */
package com.codedisaster.steamworks;

public abstract class SteamNativeHandle {
    long handle;

    SteamNativeHandle(long handle) {
        this.handle = handle;
    }

    public static long getNativeHandle(SteamNativeHandle value) {
        return value.handle;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SteamNativeHandle && other.getClass() == getClass()
                && ((SteamNativeHandle) other).handle == handle;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(handle);
    }
}
