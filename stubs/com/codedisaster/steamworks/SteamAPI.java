/*
 * Stand-in for steamworks4j (the native Steam client is not on these machines): runCallbacks runs
 * the callbacks other users of the in-process Steam client (InProcessSteam) left for the user of
 * the calling thread, as a frame's call would run those Steam queued for this process.
 */
package com.codedisaster.steamworks;

public class SteamAPI {
    public static void runCallbacks() {
        InProcessSteam.signedIn().runPending();
    }
}
