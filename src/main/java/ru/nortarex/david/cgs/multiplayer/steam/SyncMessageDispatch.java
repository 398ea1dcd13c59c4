/*
 * Static hooks for full territory sync and world snapshot messages; both bodies are empty, so
 * calling them has no effect.
 */
package ru.nortarex.david.cgs.multiplayer.steam;

import ru.nortarex.david.cgs.multiplayer.NetworkProtocol;
import ru.nortarex.david.cgs.multiplayer.WorldStateSnapshot;

/**
 * No-op handlers for snapshot / sync messages.
 */
public final class SyncMessageDispatch {

    public static void notifyFullTerritorySync(SteamGameClient.ClientListener listener,
                                                NetworkProtocol.FullTerritorySyncMessage sync) {}

    public static void notifyWorldSnapshot(SteamGameClient.ClientListener listener,
                                            WorldStateSnapshot snapshot) {}
}
