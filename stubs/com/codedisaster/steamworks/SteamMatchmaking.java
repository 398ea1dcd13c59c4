/*
 * Stand-in for steamworks4j (the native Steam client is not on these machines): lobbies of the
 * in-process Steam client (InProcessSteam). A lobby holds its owner, members and string data; the
 * results come back through the SteamMatchmakingCallback of the user who asked, and the other
 * members hear of each one who enters or leaves. One made with no callback only sends (an invite)
 * and leaves the user's callback as it is.
 */
package com.codedisaster.steamworks;

import java.util.ArrayList;
import java.util.List;

public class SteamMatchmaking {

    public enum LobbyType {
        Private,
        FriendsOnly,
        Public,
        Invisible
    }

    public enum ChatRoomEnterResponse {
        Success,
        DoesntExist,
        Full
    }

    public enum ChatMemberStateChange {
        Entered,
        Left,
        Disconnected,
        Kicked,
        Banned
    }

    public enum ChatEntryType {
        ChatMsg
    }

    private final InProcessSteam.User user;
    private final SteamMatchmakingCallback callback;

    public SteamMatchmaking(SteamMatchmakingCallback callback) {
        this.user = InProcessSteam.signedIn();
        this.callback = callback;
        if (callback != null) user.matchmaking = callback;
    }

    public void createLobby(LobbyType type, int maxMembers) {
        user.runPending();
        InProcessSteam.Lobby lobby = new InProcessSteam.Lobby(InProcessSteam.newLobbyId(), type, maxMembers, user.id);
        synchronized (lobby) {
            lobby.members.add(user.id);
        }
        InProcessSteam.lobbies.put(lobby.id, lobby);
        SteamID id = new SteamID(lobby.id);
        // Both results reach the callback before createLobby returns. Steam instead delivers them
        // later, through SteamAPI.runCallbacks.
        callback.onLobbyCreated(SteamResult.OK, id);
        callback.onLobbyEnter(id, 0, false, ChatRoomEnterResponse.Success);
    }

    /** The invitee hears of it through onLobbyInvite, if it has a callback then. */
    public boolean inviteUserToLobby(SteamID steamIDLobby, SteamID steamIDInvitee) {
        user.runPending();
        InProcessSteam.User invitee = InProcessSteam.users.get(steamIDInvitee.handle);
        if (invitee == null || !InProcessSteam.lobbies.containsKey(steamIDLobby.handle)) return false;
        SteamID from = new SteamID(user.id);
        InProcessSteam.post(user, invitee, () -> {
            SteamMatchmakingCallback target = invitee.matchmaking;
            if (target != null) target.onLobbyInvite(from, steamIDLobby, 0);
        });
        return true;
    }

    public void joinLobby(SteamID steamIDLobby) {
        user.runPending();
        InProcessSteam.Lobby lobby = InProcessSteam.lobbies.get(steamIDLobby.handle);
        ChatRoomEnterResponse response;
        List<Long> others = new ArrayList<>();
        if (lobby == null) {
            response = ChatRoomEnterResponse.DoesntExist;
        } else {
            synchronized (lobby) {
                if (lobby.members.contains(user.id)) {
                    response = ChatRoomEnterResponse.Success;
                } else if (lobby.members.size() >= lobby.maxMembers) {
                    response = ChatRoomEnterResponse.Full;
                } else {
                    others.addAll(lobby.members);
                    lobby.members.add(user.id);
                    response = ChatRoomEnterResponse.Success;
                }
            }
        }
        notifyMembers(steamIDLobby, others, ChatMemberStateChange.Entered);
        // The enter result is also delivered synchronously, and it always carries chat permissions
        // 0 and blocked false.
        callback.onLobbyEnter(steamIDLobby, 0, false, response);
    }

    public void requestLobbyList() {
        user.runPending();
        List<Long> found = new ArrayList<>();
        for (InProcessSteam.Lobby lobby : InProcessSteam.lobbies.values()) {
            // Only Public lobbies are listed, and no filter narrows them. Steam's lobby searches
            // also return Invisible lobbies.
            if (lobby.type == LobbyType.Public) {
                found.add(lobby.id);
            }
        }
        user.lobbyList = found;
        callback.onLobbyMatchList(found.size());
    }

    public SteamID getLobbyByIndex(int lobby) {
        user.runPending();
        List<Long> list = user.lobbyList;
        return new SteamID(lobby >= 0 && lobby < list.size() ? list.get(lobby) : 0);
    }

    /** An unknown lobby or key gives an empty string. */
    public String getLobbyData(SteamID steamIDLobby, String key) {
        user.runPending();
        InProcessSteam.Lobby lobby = InProcessSteam.lobbies.get(steamIDLobby.handle);
        if (lobby == null) return "";
        synchronized (lobby) {
            String value = lobby.data.get(key);
            return value != null ? value : "";
        }
    }

    /** Only the owner may write lobby data. */
    public boolean setLobbyData(SteamID steamIDLobby, String key, String value) {
        user.runPending();
        InProcessSteam.Lobby lobby = InProcessSteam.lobbies.get(steamIDLobby.handle);
        if (lobby == null) return false;
        synchronized (lobby) {
            if (lobby.owner != user.id) return false;
            lobby.data.put(key, value);
        }
        return true;
    }

    public SteamID getLobbyOwner(SteamID steamIDLobby) {
        user.runPending();
        InProcessSteam.Lobby lobby = InProcessSteam.lobbies.get(steamIDLobby.handle);
        return new SteamID(lobby != null ? lobby.owner : 0);
    }

    /** The owner's leaving hands the lobby to the next member; the last one out closes it. */
    public void leaveLobby(SteamID steamIDLobby) {
        user.runPending();
        InProcessSteam.Lobby lobby = InProcessSteam.lobbies.get(steamIDLobby.handle);
        if (lobby == null) return;
        List<Long> others;
        synchronized (lobby) {
            if (!lobby.members.remove(user.id)) return;
            if (lobby.members.isEmpty()) {
                InProcessSteam.lobbies.remove(lobby.id);
            } else if (lobby.owner == user.id) {
                lobby.owner = lobby.members.get(0);
            }
            others = new ArrayList<>(lobby.members);
        }
        notifyMembers(steamIDLobby, others, ChatMemberStateChange.Left);
    }

    public void dispose() {
        if (user.matchmaking == callback) {
            user.matchmaking = null;
        }
    }

    private void notifyMembers(SteamID lobbyId, List<Long> members, ChatMemberStateChange change) {
        SteamID changed = new SteamID(user.id);
        for (Long member : members) {
            InProcessSteam.User other = InProcessSteam.users.get(member);
            if (other == null) continue;
            InProcessSteam.post(user, other, () -> {
                SteamMatchmakingCallback target = other.matchmaking;
                if (target != null) target.onLobbyChatUpdate(lobbyId, changed, changed, change);
            });
        }
    }
}
