/*
 * Stand-in for the Steam client (it is not on these machines): the users, lobbies and P2P packets
 * behind the steamworks4j stand-in, kept inside this process. Each thread that makes a Steam
 * interface is signed in as its own user, so a host and a guest on two threads of one process can
 * meet in a lobby and trade packets. A callback for the user whose interface is being called runs
 * at once; one for another user waits until that user's interface is next called, the way
 * SteamAPI.runCallbacks would run it in that user's own process.
 */
package com.codedisaster.steamworks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

final class InProcessSteam {

    static final class User {
        final long id;
        final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();
        final Map<Integer, Queue<Packet>> channels = new ConcurrentHashMap<>();
        /** Peers this user has sent to or accepted. */
        final Set<Long> sessions = ConcurrentHashMap.newKeySet();
        volatile SteamMatchmakingCallback matchmaking;
        volatile SteamNetworkingCallback networking;
        /** Result of this user's last lobby list request. */
        volatile List<Long> lobbyList = new ArrayList<>();

        User(long id) {
            this.id = id;
        }

        Queue<Packet> channel(int channel) {
            return channels.computeIfAbsent(channel, c -> new ConcurrentLinkedQueue<>());
        }

        /** Runs the callbacks other users left for this one. */
        void runPending() {
            Runnable r;
            while ((r = pending.poll()) != null) {
                r.run();
            }
        }
    }

    static final class Packet {
        final long from;
        final byte[] data;

        Packet(long from, byte[] data) {
            this.from = from;
            this.data = data;
        }
    }

    static final class Lobby {
        final long id;
        final SteamMatchmaking.LobbyType type;
        final int maxMembers;
        final List<Long> members = new ArrayList<>();
        final Map<String, String> data = new LinkedHashMap<>();
        long owner;

        Lobby(long id, SteamMatchmaking.LobbyType type, int maxMembers, long owner) {
            this.id = id;
            this.type = type;
            this.maxMembers = maxMembers;
            this.owner = owner;
        }
    }

    /** Individual account ids and lobby (chat) ids differ in their top bits, as Steam's do. */
    private static long nextUserId = 0x0110000100000001L;
    private static long nextLobbyId = 0x0186000000000001L;
    static final Map<Long, User> users = new ConcurrentHashMap<>();
    static final Map<Long, Lobby> lobbies = new ConcurrentHashMap<>();
    private static final ThreadLocal<User> threadUser = new ThreadLocal<>();

    private InProcessSteam() {
    }

    /** The user this thread is signed in as; the first call signs a new user in. */
    static synchronized User signedIn() {
        User user = threadUser.get();
        if (user == null) {
            user = new User(nextUserId++);
            users.put(user.id, user);
            threadUser.set(user);
        }
        return user;
    }

    static synchronized long newLobbyId() {
        return nextLobbyId++;
    }

    /** Runs the callback now when it is for the calling user, else leaves it for that user. */
    static void post(User caller, User to, Runnable callback) {
        if (to == caller) {
            callback.run();
        } else {
            to.pending.add(callback);
        }
    }
}
