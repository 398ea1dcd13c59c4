/*
 * The map's view state, one per process: which view the map shows (political, diplomacy, economy,
 * deposits, military or the cinematic view without UI), the page a view opens on, the alliance
 * side the alliance list shows with the alliances of each side, and the selections and flags the
 * map screen and its panels hand each other.
 */
package app.editor;

import com.badlogic.gdx.graphics.Color;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;

public final class Navigator {

    /** The map's views. */
    public enum ScreenType {
        POLITICAL, DIPLOMACY, ECONOMY, DEPOSITS, MILITARY, CINEMATIC
    }

    /** Views a task switches to by their mode name. */
    public enum ViewMode {
        POLITICAL, MILITARY
    }

    /** Pages a view opens on. */
    public enum Page {
        LIVING_STANDARD
    }

    /** The colour of countries in no alliance. */
    public static final Color OUTSIDE_COLOR = new Color(0.55F, 0.55F, 0.58F, 1.0F);

    private static Navigator instance;

    public ScreenType screenType = ScreenType.POLITICAL;
    /** The page the current view was opened on, or null. */
    public Page page;
    /** The alliance list's side: 0 military alliances, 1 economic unions. */
    public int activeSide;
    public boolean showLegend = true;
    /** Set when the trade or colony routes must be worked out again. */
    public boolean routeDirty;
    public boolean alertOpen;
    public boolean depositsUnseen = true;
    /** The diplomacy view was opened from the map (back returns to the map). */
    public boolean openedFromMap;
    /** Colour keys of the selected nation, of the last one other than the player, of the last chosen. */
    public int selectedNation = -1;
    public int lastNation = -1;
    public int lastSelectedId = -1;
    /** For each side, the names of the alliances that exist, and the player's alliance or null. */
    @SuppressWarnings("unchecked")
    public final Set<String>[] allianceSets = new Set[] {new HashSet<String>(), new HashSet<String>()};
    public final String[] playerAlliances = new String[2];

    public static synchronized Navigator getInstance() {
        if (instance == null) instance = new Navigator();
        return instance;
    }

    public static Navigator get() {
        return getInstance();
    }

    public static Navigator current() {
        return getInstance();
    }

    public static Navigator instance() {
        return getInstance();
    }

    /** Switches the map to the view. */
    public void setScreen(ScreenType type) {
        screenType = type;
        page = null;
    }

    public void show(ScreenType type) {
        setScreen(type);
    }

    public void navigateTo(ScreenType type) {
        setScreen(type);
    }

    public void open(ScreenType type) {
        setScreen(type);
    }

    /** Opens the economy view on the page. */
    public void open(Page p) {
        setScreen(ScreenType.ECONOMY);
        page = p;
    }

    public void setMode(ViewMode mode) {
        setScreen(mode == ViewMode.MILITARY ? ScreenType.MILITARY : ScreenType.POLITICAL);
    }

    /** Collects the alliances (side 0) and economic unions (side 1) of the countries. */
    public void updateAlliances(ConcurrentHashMap<String, CountryState> countries) {
        allianceSets[0].clear();
        allianceSets[1].clear();
        for (CountryState c : countries.values()) {
            // keyed by the bloc leader's name, as the alliance list reads them
            String leader = AllianceHelper.getLeaderName(0, c), union = AllianceHelper.getLeaderName(1, c);
            if (leader != null && !leader.isEmpty()) allianceSets[0].add(leader);
            if (union != null && !union.isEmpty()) allianceSets[1].add(union);
        }
        GameState state = GameState.current;
        CountryState player = state != null ? state.playerCountry : null;
        playerAlliances[0] = AllianceHelper.getLeaderName(0, player);
        playerAlliances[1] = AllianceHelper.getLeaderName(1, player);
    }

    /** Writes the alliance's colour into out: a bright hue taken from the name, per side. */
    public void fillAllianceColor(int side, Color out, String name) {
        int h = name == null ? 0 : name.hashCode() * 31 + side;
        float hue = ((h & 0x7fffffff) % 360) / 360.0F;
        out.fromHsv(hue * 360.0F, side == 1 ? 0.45F : 0.65F, 0.9F);
        out.a = 1.0F;
    }

    /** Puts the colour back into out: source, or the colour of countries in no alliance. */
    public static void restoreColor(Color source, Color out) {
        out.set(source != null ? source : OUTSIDE_COLOR);
    }
}
