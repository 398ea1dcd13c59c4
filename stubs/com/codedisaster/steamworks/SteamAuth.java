/*
 * Stand-in for steamworks4j (the native Steam client is not on these machines): only its nested
 * response type is named, by a SteamUserCallback signature.
 */
package com.codedisaster.steamworks;

public class SteamAuth {
    public enum AuthSessionResponse {
        OK
    }
}
