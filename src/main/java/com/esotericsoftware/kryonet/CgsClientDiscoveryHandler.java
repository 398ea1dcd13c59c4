/*
 * Collects the hosts that answer a LAN discovery ping: each answer is read back as a
 * NetworkProtocol.DiscoveryResponse and stored in the given map under the host's address, which the
 * join screen lists.
 */
package com.esotericsoftware.kryonet;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Map;

import ru.nortarex.david.cgs.multiplayer.NetworkProtocol;

public class CgsClientDiscoveryHandler implements ClientDiscoveryHandler {
    private final Map<InetAddress, NetworkProtocol.DiscoveryResponse> rooms;

    public CgsClientDiscoveryHandler(Map<InetAddress, NetworkProtocol.DiscoveryResponse> rooms) {
        this.rooms = rooms;
    }

    @Override
    public DatagramPacket onRequestNewDatagramPacket() {
        return new DatagramPacket(new byte[1024], 1024);
    }

    @Override
    public void onDiscoveredHost(DatagramPacket datagramPacket, Kryo kryo) {
        // A host without this game's handler answers with an empty packet, which is skipped.
        if (datagramPacket.getLength() == 0) return;
        Object object = kryo.readClassAndObject(new Input(datagramPacket.getData(), datagramPacket.getOffset(),
                datagramPacket.getLength()));
        if (object instanceof NetworkProtocol.DiscoveryResponse) {
            rooms.put(datagramPacket.getAddress(), (NetworkProtocol.DiscoveryResponse) object);
        }
    }

    @Override
    public void onFinally() {
    }
}
