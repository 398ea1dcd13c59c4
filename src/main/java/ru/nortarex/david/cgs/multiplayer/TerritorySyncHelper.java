/*
 * Offers one static entry point taking a client listener and a full territory sync message.
 */
package ru.nortarex.david.cgs.multiplayer;

public final class TerritorySyncHelper {

    // Пустая заглушка: сообщение полной синхронизации территории игнорируется.
    public static void dispatchFullTerritorySync(
            GameClient.ClientListener listener, NetworkProtocol.FullTerritorySyncMessage msg) {
    }
}
