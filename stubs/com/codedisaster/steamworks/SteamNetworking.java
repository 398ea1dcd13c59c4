/*
 * Stand-in for steamworks4j (the native Steam client is not on these machines): P2P packets of the
 * in-process Steam client (InProcessSteam). A packet is copied at once into the peer's queue for
 * its channel; the first packet from a user the peer has no session with also brings the peer an
 * onP2PSessionRequest, and a packet for a user who is not signed in brings the sender an
 * onP2PSessionConnectFail. Closing a session brings the peer that still holds it an
 * onP2PSessionConnectFail (Timeout), as a peer that stops answering would. Delivery is immediate,
 * so nothing ever waits in a send queue.
 */
package com.codedisaster.steamworks;

import java.nio.ByteBuffer;
import java.util.Queue;

public class SteamNetworking {

    public enum P2PSend {
        Unreliable,
        Reliable
    }

    public enum P2PSessionError {
        DestinationNotLoggedIn,
        Timeout
    }

    public static class P2PSessionState {
        int bytesQueuedForSend;

        public int getBytesQueuedForSend() {
            return bytesQueuedForSend;
        }
    }

    private final InProcessSteam.User user;
    private final SteamNetworkingCallback callback;

    public SteamNetworking(SteamNetworkingCallback callback) {
        this.user = InProcessSteam.signedIn();
        this.callback = callback;
        user.networking = callback;
    }

    public boolean sendP2PPacket(SteamID steamIDRemote, ByteBuffer data, P2PSend sendType, int channel) {
        user.runPending();
        InProcessSteam.User peer = InProcessSteam.users.get(steamIDRemote.handle);
        if (peer == null) {
            SteamID remote = new SteamID(steamIDRemote.handle);
            InProcessSteam.post(user, user, () -> callback.onP2PSessionConnectFail(remote, P2PSessionError.DestinationNotLoggedIn));
            return false;
        }
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        user.sessions.add(peer.id);
        peer.channel(channel).add(new InProcessSteam.Packet(user.id, bytes));
        if (!peer.sessions.contains(user.id)) {
            SteamID from = new SteamID(user.id);
            InProcessSteam.post(user, peer, () -> {
                SteamNetworkingCallback target = peer.networking;
                if (!peer.sessions.contains(from.handle) && target != null) target.onP2PSessionRequest(from);
            });
        }
        return true;
    }

    public boolean isP2PPacketAvailable(int channel, int[] msgSize) {
        user.runPending();
        InProcessSteam.Packet next = user.channel(channel).peek();
        if (next == null) return false;
        msgSize[0] = next.data.length;
        return true;
    }

    /** Fills dest from its position up to its limit and tells who sent the packet. */
    public int readP2PPacket(SteamID steamIDRemote, ByteBuffer dest, int channel) {
        Queue<InProcessSteam.Packet> queue = user.channel(channel);
        InProcessSteam.Packet packet = queue.poll();
        if (packet == null) return 0;
        int n = Math.min(packet.data.length, dest.remaining());
        dest.put(packet.data, 0, n);
        steamIDRemote.handle = packet.from;
        return n;
    }

    public boolean acceptP2PSessionWithUser(SteamID steamIDRemote) {
        user.sessions.add(steamIDRemote.handle);
        return true;
    }

    /** The peer, if it still holds its end of the session, hears that the session failed. */
    public boolean closeP2PSessionWithUser(SteamID steamIDRemote) {
        InProcessSteam.User peer = InProcessSteam.users.get(steamIDRemote.handle);
        if (peer != null) {
            SteamID from = new SteamID(user.id);
            InProcessSteam.post(user, peer, () -> {
                SteamNetworkingCallback target = peer.networking;
                if (peer.sessions.remove(from.handle) && target != null) {
                    target.onP2PSessionConnectFail(from, P2PSessionError.Timeout);
                }
            });
        }
        return user.sessions.remove(steamIDRemote.handle);
    }

    public boolean getP2PSessionState(SteamID steamIDRemote, P2PSessionState state) {
        if (!user.sessions.contains(steamIDRemote.handle)) return false;
        state.bytesQueuedForSend = 0;
        return true;
    }

    public void dispose() {
        if (user.networking == callback) {
            user.networking = null;
        }
    }
}
