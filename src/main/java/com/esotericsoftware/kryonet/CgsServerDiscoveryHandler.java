/*
 * Answers a client's LAN discovery ping with a NetworkProtocol.DiscoveryResponse (host name,
 * scenario name, player count, player cap) read from the provider when the ping arrives. It sits in
 * KryoNet's package because the UDP channel of UdpConnection is only visible there.
 */
package com.esotericsoftware.kryonet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import ru.nortarex.david.cgs.multiplayer.NetworkProtocol;

public class CgsServerDiscoveryHandler implements ServerDiscoveryHandler {
    private final DiscoveryInfoProvider provider;

    public CgsServerDiscoveryHandler(DiscoveryInfoProvider provider) {
        this.provider = provider;
    }

    @Override
    public boolean onDiscoverHost(UdpConnection udp, InetSocketAddress fromAddress, Serialization serialization)
            throws IOException {
        NetworkProtocol.DiscoveryResponse response = new NetworkProtocol.DiscoveryResponse();
        response.hostName = provider.getHostName();
        String path = provider.getScenarioPath();
        // The room list shows the scenario's own name, the last part of its path (a folder's ends
        // in a slash).
        String folder = path == null ? null : path.replace('\\', '/').replaceAll("/+$", "");
        response.scenarioName = folder == null ? null : folder.substring(folder.lastIndexOf('/') + 1);
        response.playerCount = provider.getPlayerCount();
        response.maxPlayers = provider.getMaxPlayers();
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        serialization.write(null, buffer, response);
        buffer.flip();
        udp.datagramChannel.send(buffer, fromAddress);
        return true;
    }
}
