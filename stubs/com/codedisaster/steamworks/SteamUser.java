/*
 * Stand-in for steamworks4j (the native Steam client is not on these machines): the signed-in user
 * of the in-process Steam client, which is the user of the thread that makes this object.
 */
package com.codedisaster.steamworks;

public class SteamUser {
    private final InProcessSteam.User user;

    public SteamUser(SteamUserCallback callback) {
        user = InProcessSteam.signedIn();
    }

    public SteamID getSteamID() {
        return new SteamID(user.id);
    }

    public void dispose() {
    }
}
