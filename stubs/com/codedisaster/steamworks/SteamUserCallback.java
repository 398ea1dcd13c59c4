/*
 * Stand-in for steamworks4j (the native Steam client is not on these machines): the user callbacks
 * the game implements; the in-process client never calls them, as it has no tickets or purchases.
 */
package com.codedisaster.steamworks;

public interface SteamUserCallback {
    void onAuthSessionTicket(SteamAuthTicket authTicket, SteamResult result);

    void onEncryptedAppTicket(SteamResult result);

    void onMicroTxnAuthorization(int appId, long orderId, boolean authorized);

    void onValidateAuthTicket(SteamID steamId, SteamAuth.AuthSessionResponse response, SteamID ownerSteamId);
}
