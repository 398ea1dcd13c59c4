/*
 * Stand-in for steamworks4j (the native Steam client is not on these machines): P2P session events
 * of the in-process Steam client.
 */
package com.codedisaster.steamworks;

public interface SteamNetworkingCallback {
    void onP2PSessionConnectFail(SteamID steamIDRemote, SteamNetworking.P2PSessionError sessionError);

    void onP2PSessionRequest(SteamID steamIDRemote);
}
