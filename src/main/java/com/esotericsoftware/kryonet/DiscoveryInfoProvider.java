/*
 * The live facts a LAN host reports to a discovery ping: GameServer answers them from its own
 * fields each time a ping arrives.
 */
package com.esotericsoftware.kryonet;

public interface DiscoveryInfoProvider {
    String getHostName();

    int getMaxPlayers();

    int getPlayerCount();

    String getScenarioPath();
}
