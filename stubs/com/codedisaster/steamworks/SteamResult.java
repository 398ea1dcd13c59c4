/*
 * Stand-in for steamworks4j (the native Steam client is not on these machines): result codes of the
 * in-process Steam client.
 */
package com.codedisaster.steamworks;

public enum SteamResult {
    OK,
    Fail
}
