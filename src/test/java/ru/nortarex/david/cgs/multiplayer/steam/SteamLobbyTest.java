package ru.nortarex.david.cgs.multiplayer.steam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamUser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Hosting and joining a Steam lobby through SteamLobbyManager, with the host and the guest each on
 * its own thread (each thread is its own user of the in-process Steam stand-in).
 */
public class SteamLobbyTest {

    private final ExecutorService hostThread = Executors.newSingleThreadExecutor();
    private final ExecutorService guestThread = Executors.newSingleThreadExecutor();

    @After
    public void stopThreads() throws Exception {
        hostThread.shutdownNow();
        guestThread.shutdownNow();
        hostThread.awaitTermination(5, TimeUnit.SECONDS);
        guestThread.awaitTermination(5, TimeUnit.SECONDS);
    }

    /** Records what a lobby manager reports. */
    static class Recorder implements SteamLobbyManager.LobbyListener {
        SteamLobbyManager manager;
        SteamID created;
        SteamID joinedLobby;
        SteamID joinedHost;
        String joinFailure;
        final List<SteamID> membersJoined = new ArrayList<>();
        final List<SteamID> membersLeft = new ArrayList<>();
        List<SteamLobbyManager.SteamLobbyInfo> lobbies;

        @Override public void onLobbyCreated(SteamID lobbyId, boolean success) {
            if (success) {
                created = lobbyId;
                manager.setLobbyMetadata("Alice", "scenarios/WW/", 1, 4);
            }
        }
        @Override public void onLobbyJoined(SteamID lobbyId, SteamID hostSteamId) {
            joinedLobby = lobbyId;
            joinedHost = hostSteamId;
        }
        @Override public void onLobbyJoinFailed(String reason) { joinFailure = reason; }
        @Override public void onLobbyMemberJoined(SteamID memberId) { membersJoined.add(memberId); }
        @Override public void onLobbyMemberLeft(SteamID memberId) { membersLeft.add(memberId); }
        @Override public void onLobbyList(List<SteamLobbyManager.SteamLobbyInfo> list) { lobbies = list; }
    }

    @Test
    public void guestFindsTheHostsLobbyAndJoinsIt() throws Exception {
        Recorder host = new Recorder();
        Recorder guest = new Recorder();
        SteamID hostId = hostThread.submit(() -> {
            host.manager = new SteamLobbyManager(host);
            host.manager.createLobby(4);
            return new SteamUser(null).getSteamID();
        }).get();
        SteamID guestId = guestThread.submit(() -> {
            guest.manager = new SteamLobbyManager(guest);
            guest.manager.requestLobbyList();
            SteamLobbyManager.SteamLobbyInfo found = null;
            for (SteamLobbyManager.SteamLobbyInfo info : guest.lobbies) {
                if (info.lobbyId.equals(host.created)) found = info;
            }
            assertEquals("Alice", found.hostName);
            assertEquals("scenarios/WW/", found.scenario);
            assertEquals(1, found.playerCount);
            assertEquals(4, found.maxPlayers);
            guest.manager.joinLobby(found.lobbyId);
            return new SteamUser(null).getSteamID();
        }).get();

        assertNull(guest.joinFailure);
        assertEquals(host.created, guest.joinedLobby);
        assertEquals(hostId, guest.joinedHost);
        assertEquals(hostId, guest.manager.getHostSteamId());
        assertTrue(!hostId.equals(guestId));

        // The host hears of the guest when it next talks to Steam, as after SteamAPI.runCallbacks.
        hostThread.submit(() -> host.manager.updatePlayerCount(2)).get();
        assertEquals(List.of(guestId), host.membersJoined);

        guestThread.submit(() -> guest.manager.dispose()).get();
        hostThread.submit(() -> host.manager.updatePlayerCount(1)).get();
        assertEquals(List.of(guestId), host.membersLeft);
    }

    @Test
    public void joiningAFullLobbyFails() throws Exception {
        Recorder host = new Recorder();
        Recorder guest = new Recorder();
        hostThread.submit(() -> {
            host.manager = new SteamLobbyManager(host);
            host.manager.createLobby(1);
        }).get();
        guestThread.submit(() -> {
            guest.manager = new SteamLobbyManager(guest);
            guest.manager.joinLobby(host.created);
        }).get();
        assertNull(guest.joinedLobby);
        assertTrue(guest.joinFailure.contains("Full"));
    }
}
