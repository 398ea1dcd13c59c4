/*
 * Stand-in for steamworks4j (the native Steam client is not on these machines): only named by a
 * SteamUserCallback signature; the in-process client issues no tickets.
 */
package com.codedisaster.steamworks;

public class SteamAuthTicket extends SteamNativeHandle {
    SteamAuthTicket(long handle) {
        super(handle);
    }
}
