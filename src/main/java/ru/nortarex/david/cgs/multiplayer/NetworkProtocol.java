/*
 * Sets up the multiplayer wire protocol: default LAN ports that system properties can override, a
 * local host address, and the Kryo setup that passes every message, snapshot and action class to
 * a_2.k in one fixed order. createAndRegisterKryo builds a standalone Kryo and register prepares
 * an EndPoint's own Kryo, and both go through the same private method, so both get an identical
 * sequence of calls. The nested classes are plain public-field message types. Lobby setup,
 * per-tick player input, world-state sync, ping, LAN discovery and fragmented bulk transfers each
 * use their own type.
 */
package ru.nortarex.david.cgs.multiplayer;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryonet.EndPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import ru.nortarex.david.cgs.game.GovernmentDesign;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.actions.AllianceInviteAction;
import ru.nortarex.david.cgs.game.actions.AllianceMembershipAction;
import ru.nortarex.david.cgs.game.actions.AllianceRulesAction;
import ru.nortarex.david.cgs.game.actions.AllyAction;
import ru.nortarex.david.cgs.game.actions.AssignBuildingToCityAction;
import ru.nortarex.david.cgs.game.actions.BuyAutoclickerAction;
import ru.nortarex.david.cgs.game.actions.CallAlliesAction;
import ru.nortarex.david.cgs.game.actions.CancelJustificationAction;
import ru.nortarex.david.cgs.game.actions.CancelTradeContractAction;
import ru.nortarex.david.cgs.game.actions.CedeCapitulationTermsAction;
import ru.nortarex.david.cgs.game.actions.CedeLandAction;
import ru.nortarex.david.cgs.game.actions.ChangeSpeedAction;
import ru.nortarex.david.cgs.game.actions.ClickAttackAction;
import ru.nortarex.david.cgs.game.actions.ClickBoostProductionAction;
import ru.nortarex.david.cgs.game.actions.ClickBuildAirDefenseAction;
import ru.nortarex.david.cgs.game.actions.ClickBuildSiloAction;
import ru.nortarex.david.cgs.game.actions.ClickDiplomacyAction;
import ru.nortarex.david.cgs.game.actions.ClickFortifyAction;
import ru.nortarex.david.cgs.game.actions.DeclareWarAction;
import ru.nortarex.david.cgs.game.actions.DeclareWarOn3rdAction;
import ru.nortarex.david.cgs.game.actions.DemandGoldAction;
import ru.nortarex.david.cgs.game.actions.DiplomacyAction;
import ru.nortarex.david.cgs.game.actions.DisbandUnitAction;
import ru.nortarex.david.cgs.game.actions.EconomicUnionRulesAction;
import ru.nortarex.david.cgs.game.actions.FinanceAction;
import ru.nortarex.david.cgs.game.actions.FormNationAction;
import ru.nortarex.david.cgs.game.actions.FormUnitAction;
import ru.nortarex.david.cgs.game.actions.FoundCityAction;
import ru.nortarex.david.cgs.game.actions.GovernmentAction;
import ru.nortarex.david.cgs.game.actions.IntegrateVassalAction;
import ru.nortarex.david.cgs.game.actions.InternalPoliticsAction;
import ru.nortarex.david.cgs.game.actions.JoinAllyWarAction;
import ru.nortarex.david.cgs.game.actions.JustifyWarAction;
import ru.nortarex.david.cgs.game.actions.KickAllyAction;
import ru.nortarex.david.cgs.game.actions.LaunchLaserAction;
import ru.nortarex.david.cgs.game.actions.LaunchNukeAction;
import ru.nortarex.david.cgs.game.actions.LeaveAllianceAction;
import ru.nortarex.david.cgs.game.actions.LendLeaseAction;
import ru.nortarex.david.cgs.game.actions.ManualClickAction;
import ru.nortarex.david.cgs.game.actions.NavalInvasionAction;
import ru.nortarex.david.cgs.game.actions.NonAggressionPactAction;
import ru.nortarex.david.cgs.game.actions.PeaceAction;
import ru.nortarex.david.cgs.game.actions.PinProductionAllocationAction;
import ru.nortarex.david.cgs.game.actions.ProposeLoanAction;
import ru.nortarex.david.cgs.game.actions.ProposeTerritoryLeaseAction;
import ru.nortarex.david.cgs.game.actions.ProposeTerritoryPurchaseAction;
import ru.nortarex.david.cgs.game.actions.ProposeTradeContractAction;
import ru.nortarex.david.cgs.game.actions.ProxyWarAction;
import ru.nortarex.david.cgs.game.actions.PullOutOfAllianceAction;
import ru.nortarex.david.cgs.game.actions.PuppetAction;
import ru.nortarex.david.cgs.game.actions.RefuseLeaseReturnAction;
import ru.nortarex.david.cgs.game.actions.RegimeChangeAction;
import ru.nortarex.david.cgs.game.actions.RenameCityAction;
import ru.nortarex.david.cgs.game.actions.RepayMarketLoanAction;
import ru.nortarex.david.cgs.game.actions.RequestMarketAccessAction;
import ru.nortarex.david.cgs.game.actions.RequestPeaceAction;
import ru.nortarex.david.cgs.game.actions.RequestTerritoryLeaseAction;
import ru.nortarex.david.cgs.game.actions.ResearchTechAction;
import ru.nortarex.david.cgs.game.actions.RevokeMarketAccessAction;
import ru.nortarex.david.cgs.game.actions.SelectCountryAction;
import ru.nortarex.david.cgs.game.actions.SendGiftAction;
import ru.nortarex.david.cgs.game.actions.SendGoldAction;
import ru.nortarex.david.cgs.game.actions.SendResourcesAction;
import ru.nortarex.david.cgs.game.actions.SetAllianceDoctrineAction;
import ru.nortarex.david.cgs.game.actions.SetArmyDoctrineAction;
import ru.nortarex.david.cgs.game.actions.SetArmyPlanAction;
import ru.nortarex.david.cgs.game.actions.SetLandingOpAction;
import ru.nortarex.david.cgs.game.actions.SetProductionAllocationAction;
import ru.nortarex.david.cgs.game.actions.SetProductionDecreeAction;
import ru.nortarex.david.cgs.game.actions.SetProductionFocusAction;
import ru.nortarex.david.cgs.game.actions.SetResearchFocusAction;
import ru.nortarex.david.cgs.game.actions.SetTradeAutomationAction;
import ru.nortarex.david.cgs.game.actions.SetTradeContractRenewAction;
import ru.nortarex.david.cgs.game.actions.SetWarEconomyAction;
import ru.nortarex.david.cgs.game.actions.SignConferencePeaceAction;
import ru.nortarex.david.cgs.game.actions.SponsorUprisingAction;
import ru.nortarex.david.cgs.game.actions.StartAssimilationAction;
import ru.nortarex.david.cgs.game.actions.StartColonyAction;
import ru.nortarex.david.cgs.game.actions.StartIntegrationAction;
import ru.nortarex.david.cgs.game.actions.TakeMarketLoanAction;
import ru.nortarex.david.cgs.game.actions.ToggleProductionPauseAction;
import ru.nortarex.david.cgs.game.actions.TransferGoldReserveAction;
import ru.nortarex.david.cgs.game.actions.TributeAction;
import ru.nortarex.david.cgs.game.actions.UltimatumAction;
import ru.nortarex.david.cgs.game.actions.UnitOrderAction;
import ru.nortarex.david.cgs.game.actions.UpgradeAutoclickerAction;
import ru.nortarex.david.cgs.game.actions.UpgradeBuildingAction;
import ru.nortarex.david.cgs.game.actions.UsurpLeadershipAction;
import ru.nortarex.david.cgs.game.actions.VassalLandAction;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;

/**
 * Network protocol for CGS multiplayer: ports, buffer size and the message
 * classes registered with Kryo.
 */
public class NetworkProtocol {

    /**
     * Fallback returned by tcpPort() when the cgs.lan.tcpPort property is absent or not a valid
     * integer.
     */
    public static final int TCP_PORT = 54555;
    /**
     * Fallback returned by udpPort() when the cgs.lan.udpPort property is absent or not a valid
     * integer.
     */
    public static final int UDP_PORT = 54777;
    /**
     * 1024 * 1024 * 4 = 4,194,304 bytes; this class only declares the value and does not use it
     * itself.
     */
    public static final int BUFFER_SIZE = 1024 * 1024 * 4; // 4MB
    /** Where a LAN host reaches its own server: the cgs.lan.host setting, this machine by default. */
    public static final String LOCAL_HOST = System.getProperty("cgs.lan.host", "localhost");

    /** The LAN game port: the cgs.lan.tcpPort setting, TCP_PORT by default. */
    public static int tcpPort() {
        // Integer.getInteger reads the system property on every call, unlike LOCAL_HOST, which is
        // read once when the class loads. A port set after startup therefore still takes effect
        // here. For example, -Dcgs.lan.tcpPort=6000 gives 6000, while an absent or unparsable
        // value such as "abc" gives 54555.
        return Integer.getInteger("cgs.lan.tcpPort", TCP_PORT);
    }

    /** The LAN port of the UDP channel and of discovery: the cgs.lan.udpPort setting, UDP_PORT by default. */
    public static int udpPort() {
        // Same lookup rule as tcpPort(), with 54777 as the fallback, so TCP and UDP can be moved
        // independently.
        return Integer.getInteger("cgs.lan.udpPort", UDP_PORT);
    }

    /** Create a pre-configured Kryo instance for serialization */
    public static Kryo createAndRegisterKryo() {
        // Each call builds a fresh Kryo, so callers never share serializer state through this
        // method.
        Kryo kryo = new Kryo();
        // With registration not required, Kryo can still serialize a class that was never passed
        // in, by writing its class name instead. This setting is made only here;
        // register(EndPoint) leaves the EndPoint's Kryo setting as it is.
        kryo.setRegistrationRequired(false);
        // Register messages
        registerToKryo(kryo);
        // The instance is returned only after registerToKryo has run, so callers receive it with
        // the full fixed sequence already applied.
        return kryo;
    }

    /** Register all protocol classes for serialization */
    public static void register(EndPoint endPoint) {
        // Works on the Kryo the EndPoint already owns, so its traffic goes through the same
        // registerToKryo sequence as a Kryo made by createAndRegisterKryo.
        Kryo kryo = endPoint.getKryo();
        // Both public entry points end here, which keeps a single place that defines the order.
        registerToKryo(kryo);
    }

    // Registration order determines Kryo class ids; keep it stable.
    private static void registerToKryo(Kryo kryo) {
        // Containers
        com.esotericsoftware.kryonet.a_2.k(kryo, ArrayList.class, String.class, int[].class, HashMap.class);

        // Lobby messages
        com.esotericsoftware.kryonet.a_2.k(kryo, JoinRequest.class, JoinResponse.class, LobbyState.class,
            PlayerInfo.class);
        // Each call passes the Kryo plus up to four classes. The grouping into calls does not
        // change the overall left-to-right order that the comment above requires to stay stable.
        com.esotericsoftware.kryonet.a_2.k(kryo, CountrySelectRequest.class, PlayerReady.class, GameStartMessage.class,
            InputMessage.class);

        // Tick and world state messages
        com.esotericsoftware.kryonet.a_2.k(kryo, TickMessage.class, WorldStateSyncMessage.class,
            WorldStateSnapshot.class, WorldStateSnapshot.CountrySnapshot.class);
        // Snapshot nested types follow WorldStateSnapshot itself in the order, alongside the outer
        // class they belong to.
        com.esotericsoftware.kryonet.a_2.k(kryo, WorldStateSnapshot.WarSnapshot.class,
            WorldStateSnapshot.WaveSnapshot.class,
            WorldStateSnapshot.ShipSnapshot.class,
            WorldStateSnapshot.UnitSnapshot.class);
        com.esotericsoftware.kryonet.a_2.k(kryo, WorldStateSnapshot.TerritoryDelta.class,
            WorldStateSnapshot.FortificationSnapshot.class,
            WorldStateSnapshot.SiloSnapshot.class,
            WorldStateSnapshot.AirDefenseSnapshot.class);

        // Control messages
        com.esotericsoftware.kryonet.a_2.k(kryo, WorldStateSnapshot.CitySnapshot.class, PlayerDisconnected.class,
            PingRequest.class, PingResponse.class);
        com.esotericsoftware.kryonet.a_2.k(kryo, DiscoveryResponse.class, SyncRequestMessage.class,
            GameSettings.class, GameSettingsUpdate.class);

        // Player input actions
        com.esotericsoftware.kryonet.a_2.k(kryo, CountrySelectRejected.class,
            WorldStateSnapshot.NewCountryInfo.class, InputAction.class, ClickAttackAction.class);
        // Enum types used by actions, such as DiplomacyType, ActionType and UpgradeType, appear in
        // the same groups as the actions that carry them.
        com.esotericsoftware.kryonet.a_2.k(kryo, ClickFortifyAction.class, ClickBuildSiloAction.class,
            ClickBuildAirDefenseAction.class, NavalInvasionAction.class);
        com.esotericsoftware.kryonet.a_2.k(kryo, DeclareWarAction.class, DiplomacyAction.class,
            DiplomacyAction.DiplomacyType.class, PeaceAction.class);
        com.esotericsoftware.kryonet.a_2.k(kryo, PuppetAction.class, TributeAction.class, UpgradeBuildingAction.class,
            CGSUpgradesMenu.UpgradeType.class);
        com.esotericsoftware.kryonet.a_2.k(kryo, ManualClickAction.class, FoundCityAction.class,
            RenameCityAction.class, StartColonyAction.class);
        com.esotericsoftware.kryonet.a_2.k(kryo, ClickDiplomacyAction.class, SendGoldAction.class,
            SendGiftAction.class, AllyAction.class);
        com.esotericsoftware.kryonet.a_2.k(kryo, ProxyWarAction.class, UltimatumAction.class, KickAllyAction.class,
            AllianceRulesAction.class);
        com.esotericsoftware.kryonet.a_2.k(kryo, TransferGoldReserveAction.class, FinanceAction.class,
            InternalPoliticsAction.class, SetWarEconomyAction.class);
        com.esotericsoftware.kryonet.a_2.k(kryo, GovernmentAction.class, GovernmentAction.ActionType.class,
            SelectCountryAction.class, FormNationAction.class);
        com.esotericsoftware.kryonet.a_2.k(kryo, ResearchTechAction.class, SetResearchFocusAction.class,
            LaunchNukeAction.class, LaunchLaserAction.class);
        com.esotericsoftware.kryonet.a_2.k(kryo, RequestPeaceAction.class, ToggleProductionPauseAction.class,
            SetProductionAllocationAction.class, PinProductionAllocationAction.class);
        com.esotericsoftware.kryonet.a_2.k(kryo, SetProductionFocusAction.class, SetProductionDecreeAction.class,
            ClickBoostProductionAction.class, AssignBuildingToCityAction.class);
        com.esotericsoftware.kryonet.a_2.k(kryo, BuyAutoclickerAction.class, ChangeSpeedAction.class,
            FormUnitAction.class, UnitOrderAction.class);
        // byte[] and long[] sit in the middle of the action list rather than with the containers
        // at the top. Moving them would change the position of every class after them.
        com.esotericsoftware.kryonet.a_2.k(kryo, JustifyWarAction.class, CancelJustificationAction.class,
            byte[].class, long[].class);

        // Fragmentation, bulk transfers, events
        com.esotericsoftware.kryonet.a_2.k(kryo, WorldStateSnapshot.BulkTransfer.class,
            FullTerritorySyncMessage.class, MessageFragment.class, WorldEventMessage.class);

        // Actions resume after the fragmentation and event group, so action classes are not
        // contiguous in the order.
        com.esotericsoftware.kryonet.a_2.k(kryo, SignConferencePeaceAction.class, DisbandUnitAction.class,
            NonAggressionPactAction.class, IntegrateVassalAction.class);
        com.esotericsoftware.kryonet.a_2.k(kryo, VassalLandAction.class, CedeLandAction.class,
            UpgradeAutoclickerAction.class, SetArmyPlanAction.class);

        // Economy, market and war-economy actions
        com.esotericsoftware.kryonet.a_2.k(kryo, SetLandingOpAction.class,
            HashSet.class, Long.class, TakeMarketLoanAction.class);
        // HashSet and Long in the call just above are interleaved with action classes for the same
        // reason. Their place is fixed by the order, not by their kind.
        com.esotericsoftware.kryonet.a_2.k(kryo, RepayMarketLoanAction.class, RefuseLeaseReturnAction.class,
            RequestMarketAccessAction.class, ProposeTradeContractAction.class);
        com.esotericsoftware.kryonet.a_2.k(kryo, ProposeTerritoryPurchaseAction.class,
            ProposeTerritoryLeaseAction.class, ProposeLoanAction.class, DemandGoldAction.class);
        com.esotericsoftware.kryonet.a_2.k(kryo, DeclareWarOn3rdAction.class, StartIntegrationAction.class,
            StartAssimilationAction.class, CancelTradeContractAction.class);
        com.esotericsoftware.kryonet.a_2.k(kryo, RevokeMarketAccessAction.class, SetArmyDoctrineAction.class,
            RequestTerritoryLeaseAction.class, GovernmentDesign.class);

        // Politics, doctrine and alliance actions
        com.esotericsoftware.kryonet.a_2.k(kryo, RegimeChangeAction.class,
            AllianceInviteAction.class, AllianceMembershipAction.class, SetAllianceDoctrineAction.class);
        com.esotericsoftware.kryonet.a_2.k(kryo, EconomicUnionRulesAction.class,
            LendLeaseAction.class, JoinAllyWarAction.class, SendResourcesAction.class);
        com.esotericsoftware.kryonet.a_2.k(kryo, CallAlliesAction.class, LeaveAllianceAction.class,
            UsurpLeadershipAction.class, PullOutOfAllianceAction.class);
        // This is the last call; a new class belongs after it so that every earlier class keeps
        // its place.
        com.esotericsoftware.kryonet.a_2.k(kryo, SetTradeContractRenewAction.class, SponsorUprisingAction.class,
            CedeCapitulationTermsAction.class, SetTradeAutomationAction.class);
    }

    // ===== Lobby/Setup Messages =====

    /** Request to join */
    public static class JoinRequest {
        /**
         * Name the joining client shows to others; PlayerInfo.playerName carries a name in the
         * lobby.
         */
        public String playerName;
        /** Preferred map-graphics quality; -1 = not sent */
        public int graphicsQuality = -1;
    }

    /** Join response */
    public static class JoinResponse {
        /**
         * Id the client uses as its own; PlayerInfo and PlayerDisconnected identify players by an
         * int id of the same kind.
         */
        public int playerId;
        /**
         * Seed value also carried by GameStartMessage.randomSeed.
         */
        public long randomSeed;
        public String scenarioPath;
    }

    /** Lobby state */
    public static class LobbyState {
        /**
         * Initialized to an empty list, so a locally built LobbyState with no players has an empty
         * list, not null.
         */
        public ArrayList<PlayerInfo> players = new ArrayList<>();
        public boolean gameStarted;
        public String scenarioPath;
        /**
         * May be null if the sender never assigns it; nothing here supplies a default instance.
         */
        public GameSettings gameSettings;
    }

    /** Player info within lobby */
    public static class PlayerInfo {
        public int playerId;
        public String playerName;
        /**
         * Starts at -1 until a colour key is assigned. CountrySelectRequest and
         * CountrySelectRejected carry a colour key of the same int type.
         */
        public int selectedColorKey = -1;
        public String selectedCountryName;
        public boolean ready;
        /**
         * A plain flag; nothing in this class enforces that only one PlayerInfo in a list has it
         * set.
         */
        public boolean isHost;
        /** Player's preferred graphics quality; -1 = unknown */
        public int graphicsQuality = -1;
    }

    /** Country selection request */
    public static class CountrySelectRequest {
        /**
         * The only payload; the sender's identity is not a field here.
         */
        public int colorKey;
    }

    /** Ready toggle */
    public static class PlayerReady {
        /**
         * Carries the new state itself rather than a toggle command, so a repeated message leaves
         * the same value.
         */
        public boolean ready;
    }

    /** Game start */
    public static class GameStartMessage {
        public long randomSeed;
        public String scenarioPath;
        /**
         * Starts empty, like LobbyState.players, so adding entries never needs a null check on a
         * new instance.
         */
        public ArrayList<PlayerInfo> players = new ArrayList<>();
        public GameSettings gameSettings;
    }

    // ===== Input/Tick Messages =====

    /** Batch of player actions */
    public static class InputMessage {
        /**
         * Holds several actions in one message; an empty list is a valid, empty batch.
         */
        public ArrayList<InputAction> actions = new ArrayList<>();
    }

    /** Actions collected for one tick */
    public static class TickMessage {
        /**
         * TickMessage differs from InputMessage only by this tick number, which ties the action
         * list to one tick.
         */
        public int tickNumber;
        public ArrayList<InputAction> actions = new ArrayList<>();
    }

    /** Full world state sync */
    public static class WorldStateSyncMessage {
        /**
         * Wraps one WorldStateSnapshot; the snapshot's nested types are what the registration
         * order lists after it.
         */
        public WorldStateSnapshot worldState;
    }

    /** Player disconnected */
    public static class PlayerDisconnected {
        /**
         * Both id and name are sent, so a receiver can report the name even after removing the
         * player's PlayerInfo.
         */
        public int playerId;
        public String playerName;
    }

    /** Ping request (latency measurement) */
    public static class PingRequest {
        /**
         * A single timestamp is the whole request; its unit is whatever the sender writes.
         */
        public long sendTime;
    }

    /** Ping response */
    public static class PingResponse {
        /**
         * Mirrors PingRequest.sendTime. If it holds the request's value, round-trip time is
         * receive time minus it: sent at 1000 and received at 1040 gives 40 in the same unit.
         */
        public long sendTime;
    }

    /** Game info for LAN discovery */
    public static class DiscoveryResponse {
        public String hostName;
        public String scenarioName;
        /**
         * Not checked against maxPlayers here; any ordering between the two is up to the code that
         * fills them.
         */
        public int playerCount;
        public int maxPlayers;
    }

    /** Request for a full world state sync */
    public static class SyncRequestMessage {
    }

    /** Live setting changes during lobby */
    public static class GameSettingsUpdate {
        public GameSettings settings;
    }

    /** Game settings chosen in the lobby */
    public static class GameSettings {
        /**
         * Field initializers give every new GameSettings these defaults. LobbyState,
         * GameStartMessage and GameSettingsUpdate each carry one instance.
         */
        public String scenarioPath = "scenarios/1936/";
        public int difficulty = 2;
        public float gameSpeed = 1.0f;
    }

    /** Country already taken */
    public static class CountrySelectRejected {
        /**
         * Echoes the colour key from the CountrySelectRequest-style field so the requester can
         * tell which choice failed.
         */
        public int colorKey;
        /**
         * Player name that already holds the colour key.
         */
        public String takenByPlayer;
    }

    // ===== Full Territory Sync + Fragmentation =====

    /** Full territory map, run-length encoded. */
    public static class FullTerritorySyncMessage {
        /**
         * mapWidth * mapHeight is the number of cells the runs describe.
         */
        public int mapWidth;
        public int mapHeight;
        public int tickNumber;
        /**
         * runColors[i] repeats runLengths[i] times, so both arrays need the same length. For
         * example, colors [5, 7] with lengths [3, 2] expand to 5, 5, 5, 7, 7 for a 5-cell map.
         */
        public int[] runColors;
        /**
         * The lengths should sum to mapWidth * mapHeight; a shorter or longer total does not match
         * the map size.
         */
        public int[] runLengths;
    }

    /** One fragment of an oversize message. */
    public static class MessageFragment {
        /**
         * All fragments of one message share this id, which keeps fragments of different messages
         * apart.
         */
        public int msgId;       // id of the original message
        public int index;       // fragment position
        public int count;       // total fragments
        /**
         * Raw bytes of this fragment only; byte[] is passed to a_2.k within the fixed order.
         */
        public byte[] payload;
    }

    /** World events. */
    public static class WorldEventMessage {
        /**
         * Reuses the WorldStateSnapshot type to carry events rather than a separate event class.
         */
        public WorldStateSnapshot events;
    }
}
