/*
 * Loads a match and then shows its map. A worker thread reads the scenario's world (WarManager.load
 * of the scenario folder); the next frame on the render thread builds the match state from it: a
 * given state is kept, otherwise a fresh GameState gets the world, the scenario's upgrades config
 * (its technologies, or the defaults, become the match's tree),
 * one country per nation (spawned on its land with its garrison, its starting technologies and
 * buildings), the scenario's start year, the AI and the cities, and a save (when one is set) is
 * restored over it. The map screen then takes over. A failed load shows its reason and goes back.
 */
package app.editor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;

import app.core.Budget;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.ScreenAdapter;
import ru.nortarex.david.cgs.game.AiBrain;
import ru.nortarex.david.cgs.game.CityManager;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.EpochManager;
import ru.nortarex.david.cgs.game.GameSave;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.GovernmentSetup;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.Technology;
import ru.nortarex.david.cgs.game.WarBalance;
import ru.nortarex.david.cgs.multiplayer.WorldStateSnapshot;

public class LoadingScreen extends ScreenAdapter {
    public final GameContext game;
    public final String scenarioPath;
    /** A match state made before (kept as it is), or null for a fresh one. */
    public final GameState preloaded;
    /** The scenario carousel the player came from, or null. */
    public final ScenarioScreen from;
    /** A save to restore over the fresh match, or null for a new game. */
    public GameSave save;

    // what the worker produces
    public volatile WarManager world;
    public volatile boolean loaded;
    public volatile boolean loadFailed;
    public volatile String loadError;
    /** Images the worker decodes; dropped again when memory runs out. */
    public volatile Pixmap mapTexture;
    public volatile Object primaryAtlas, secondaryAtlas, uiAtlas, fontAtlas;

    private Thread worker;
    private boolean started;
    private final Matrix4 projection = new Matrix4();
    private float elapsed;

    public LoadingScreen(GameContext game, String scenarioPath, GameState preloaded, ScenarioScreen from) {
        this.game = game;
        this.scenarioPath = scenarioPath;
        this.preloaded = preloaded;
        this.from = from;
    }

    /** The worker's part: the scenario's world. */
    public static void loadAll(LoadingScreen screen) {
        screen.world = WarManager.load(screen.scenarioPath);
        screen.loaded = true;
    }

    /** A failure as the screen shows it. */
    public static String describeError(Throwable e) {
        String msg = e.getMessage();
        return e.getClass().getSimpleName() + (msg != null ? ": " + msg : "");
    }

    @Override
    public void show() {
        if (worker != null) return;
        worker = new Thread(new LoadingTask(this), "LoadingScreen");
        worker.setDaemon(true);
        worker.start();
    }

    /** Builds the match state from the loaded world and shows the map. */
    private void startMatch() {
        GameState state = preloaded;
        if (state == null) {
            // the match state the caller started fresh (and marked, e.g. multiplayer or tutorial),
            // filled from the world
            state = GameState.getInstance();
            state.warManager = state.world = state.cityState = state.activeCity = world;
            state.territoryTable = new TerritoryTable(world);
            state.scenario = findScenario(scenarioPath);
            if (state.scenario != null) state.startYear = state.scenario.year;
            // the scenario's buildings and technologies as its upgrades editor saved them
            state.upgrades = UpgradesEditorScreen.readConfig(scenarioPath);
            // the match's technology tree: the scenario's own, or the defaults when it has none
            if (state.upgrades.technologies.isEmpty()) Technology.loadDefaultTechnologies();
            else {
                Technology.ALL_TECHNOLOGIES.clear();
                Technology.ALL_TECHNOLOGIES.addAll(state.upgrades.technologies);
            }
            for (NationInfo nation : world.playersByColor.values()) {
                if (state.countries.containsKey(nation.name)) continue;
                // a nation of the map: its land, gold and manpower and its garrison
                CountryState country = WarBalance.spawnNation(state, nation, false, null);
                if (country == null) continue;
                country.id = nation.id;
                String form = world.startForms.get(nation.tag.toLowerCase(java.util.Locale.ROOT));
                if (form != null) GovernmentSetup.applyStartupGovernment(country, GovernmentForm.valueOf(form));
                GovernmentSetup.finalizeCountry(country);
                // its starting technologies and buildings, keyed as the editor keys them
                String key = nation.name.toLowerCase(java.util.Locale.ROOT).trim();
                java.util.List<String> techs = state.upgrades.startingTechnologies.get(key);
                if (techs != null) country.researchedTechs.addAll(techs);
                java.util.Map<String, Integer> levels = state.upgrades.startingUpgrades.get(key);
                if (levels != null) {
                    for (java.util.Map.Entry<String, Integer> e : levels.entrySet()) {
                        for (int i = 0; i < e.getValue(); i++) country.completeBuilding(e.getKey());
                    }
                }
            }
            // each country's land as the map holds it (the picker's card ranks them before the first day)
            state.refreshOwnership(null);
            state.aiBrain = new AiBrain();
            state.aiBrain.bindWorld(world);
            // the scenario's cities at the levels its nations start them with (a save's cities come back over them by id)
            ArrayList<MapNode> cities = state.scenario != null ? MapEditor.loadCities(state.scenario) : new ArrayList<MapNode>();
            if (save == null) WarBalance.assignCityStartLevels(cities, world, GameState.seed, state.startYear);
            state.cityManager = new CityManager(cities);
            state.cityManager.worldWidth = world.width;
            state.cityManager.worldHeight = world.height;
            // each city belongs to the nation whose land it stands on
            for (int i = 0; i < state.cityManager.cityCount; i++) {
                state.cityManager.coalitionIds[i] = world.colorAt((int) cities.get(i).x, (int) cities.get(i).y);
            }
            events.EventsManager.getInstance().load(scenarioPath);
            // the scenario's formable nations, their territories built for this world
            ru.nortarex.david.cgs.game.FormableManager.getInstance().loadFormables(scenarioPath);
            if (save != null) {
                // the save's armies come back as they were saved, with no new garrison
                world.pendingSpawns.clear();
                state.restore(save);
                restoreWorld(state, save);
            }
            // a network match links the loaded state again: the host's server ticks it, a guest's
            // world waits for the host
            if (game.multiplayerManager != null && game.multiplayerManager.isMultiplayer()) {
                game.multiplayerManager.setGameManager(state);
            }
        }
        if (save != null && save.playerCountryName != null) state.setPlayerCountry(save.playerCountryName);
        if (state.playerCountry != null && world != null) {
            NationInfo me = world.findPlayerByName(state.playerCountry.getName());
            if (me != null) world.setPlayerColor(me.id);
        }
        game.setScreen(new MapScreen(game));
    }

    /** The part of a save the world's owners read back: map, wars, objects, cities, epochs and events. */
    private void restoreWorld(GameState state, GameSave save) {
        world.restore(save, save.saveName != null ? Budget.fileHandler.d("saves/" + save.saveName) : null);
        if (save.cityStates != null && state.cityManager != null) {
            ArrayList<WorldStateSnapshot.CitySnapshot> cities = new ArrayList<>();
            for (GameSave.CityState c : save.cityStates) {
                WorldStateSnapshot.CitySnapshot s = new WorldStateSnapshot.CitySnapshot();
                s.id = c.id;
                s.name = c.name;
                s.x = c.x;
                s.y = c.y;
                s.level = c.level;
                s.founded = c.founded;
                s.damage = c.damage;
                s.growthClicks = c.growthClicks;
                s.boostClicks = c.boostClicks;
                cities.add(s);
            }
            state.cityManager.applySnapshots(cities);
            state.cityManager.eventQueue.clear();
        }
        EpochManager.getInstance().restore(save.epochData);
        events.EventsManager.getInstance().restoreState(save.eventsState);
    }

    private static ScenarioData findScenario(String dir) {
        for (ScenarioData s : ScenarioData.loadAll(false)) {
            if (s.directory.equals(dir)) return s;
        }
        return null;
    }

    @Override
    public void render(float delta) {
        elapsed += delta;
        if (loadFailed && Gdx.input.justTouched()) {
            leave();
            return;
        }
        if (loaded && !started) {
            started = true;
            try {
                startMatch();
                return;
            } catch (RuntimeException e) {
                loadError = describeError(e);
                loadFailed = true;
            }
        }
        SpriteBatch batch = game.batch;
        Gdx.gl.glClearColor(0.04F, 0.04F, 0.1F, 1.0F);
        Gdx.gl.glClear(com.badlogic.gdx.graphics.GL20.GL_COLOR_BUFFER_BIT);
        if (batch == null) return;
        int w = Gdx.graphics.getWidth(), h = Gdx.graphics.getHeight();
        projection.setToOrtho2D(0, 0, w, h);
        projection.val[Matrix4.M11] = -2.0F / h;
        projection.val[Matrix4.M13] = 1.0F;
        batch.setProjectionMatrix(projection);
        batch.begin();
        String text = loadFailed ? LanguageManager.translate("loading_failed") + "\n" + loadError
                : LanguageManager.translate("loading") + ".".repeat(1 + (int) (elapsed * 2) % 3);
        UiDraw.drawText(UiDraw.dp(24), h / 2, loadFailed ? UiDraw.alertColor : Color.WHITE, batch, text);
        batch.end();
    }

    /** A failed load goes back on a tap or the back key. */
    public void leave() {
        if (!loadFailed) return;
        if (from != null) game.setScreen(from);
        else game.returnToMenu();
    }
}
