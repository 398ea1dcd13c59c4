/*
 * The match screen: the world map under a camera, the HUD menu and the panels a match opens over
 * it (diplomacy, military, upgrades, alliances, trade, conference, colony and integration tools,
 * dialogs and popups). render advances the match through GameState.update, moves the camera and
 * draws the map, then the panels in UI coordinates. Input goes through an InputMultiplexer: the
 * PaintInputHandler (province painting and the army line plan) first, then the
 * GameInputProcessor (keys, panels, panning, taps). The painting mode (startPainting) lets the
 * player pick map cells of one nation for a peace conference, a concession, a colony, a claim or
 * a land integration; its callback gets the picked cells on confirm and a reset on cancel.
 * The map itself is shown as the political colour grid turned into a texture (the GPU territory
 * renderer is a stand-in); the grid is read again when the world's version changes.
 */
package app.editor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.IntSet;

import java.util.AbstractSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.game.SoundManager;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.ScreenAdapter;
import app.ui.AllianceTransferPanel;
import app.ui.AllianceView;
import app.ui.BuildMode;
import app.ui.CaptureProgress;
import app.ui.CheatCodeDetector;
import app.ui.ColonyMenu;
import app.ui.ConferenceDialog;
import app.ui.ConfirmDialog;
import app.ui.CountryInfoPanel;
import app.ui.CountryPanel;
import app.ui.CoupPanel;
import app.ui.DebugConsole;
import app.ui.DeleteConfirmCallback;
import app.ui.DiplomacyPanel;
import app.ui.DiplomacyPanel3;
import app.ui.EndGameOverlay;
import app.ui.EpidemicEndDialog;
import app.ui.EpidemicTreatmentPanel;
import app.ui.FormableTracker;
import app.ui.FormablesPanel;
import app.ui.LandIntegrationScreen;
import app.ui.MilitaryPanel;
import app.ui.Panel;
import app.ui.PauseScreen;
import app.ui.RatingPanel;
import app.ui.ReleaseCountriesMenu;
import app.ui.SidePanel;
import app.ui.TradeSummaryPanel;
import app.ui.UprisingPanel;
import app.ui.WarReportPanel;
import app.viewport.Viewport;
import app.editor2.ColorPicker;
import app.editor2.NumberInputDialog;
import camera.CameraFlight;
import engine.PanelStack;
import ru.nortarex.david.cgs.game.CharmCollection;
import ru.nortarex.david.cgs.game.CityManager;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameFlags;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ru.nortarex.david.cgs.game.IntroAnimation;
import ru.nortarex.david.cgs.game.ItemKind;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.TutorialHint;
import ru.nortarex.david.cgs.game.TutorialManager;
import ru.nortarex.david.cgs.game.WarBalance;
import ru.nortarex.david.cgs.game.actions.FoundCityAction;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.actions.LaunchNukeAction;
import ru.nortarex.david.cgs.game.actions.SetArmyPlanAction;
import ru.nortarex.david.cgs.game.actions.SetLandingOpAction;
import ru.nortarex.david.cgs.menus.BudgetMenu;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;
import ru.nortarex.david.cgs.menus.HudMenu;
import ru.nortarex.david.cgs.menus.MainMenu;
import ru.nortarex.david.cgs.menus.MenuSelections;
import ru.nortarex.david.cgs.menus.SideMenu;
import ru.nortarex.david.cgs.menus.TerrainToolbar;
import ru.nortarex.david.cgs.multiplayer.MultiplayerManager;
import ui.AlertPopup;
import ui.ArmyPanel;
import ui.ContextMenu;
import ui.CountryEditor;
import ui.DiplomacyBar;
import ui.EditorToolbar;
import ui.EpidemicPanel;
import ui.HelpPopup;
import ui.HistoryPanel;
import ui.InfoPopup;
import ui.ListPopup;
import ui.LoadGamePanel;
import ui.LogPanel;
import ui.NoticePopup;
import ui.NumberEntryPanel;
import ui.ProvincePanel;
import ui.SandboxPanel;
import ui.ScenarioPanel;
import ui.ShopPanel;
import ui.TimelinePanel;
import app.cyrito.ToolPanel;
import app.ui.Tooltip;
import app.ui.DiplomacyPanelBase;
import app.ui.RowRenderer;

public class MapScreen extends ScreenAdapter implements TradeOrganizationPanel, ui.MainScreen {

    // ==================== callbacks the panels are handed ====================

    /** Told about the painted selection: the cells on confirm, a reset on cancel. */
    public interface Callback2 {
        void onReset();

        void onSelectionChanged(AbstractSet selection);
    }

    /** A painting callback under another name. */
    public interface SelectionListener extends Callback2 {
    }

    /** A painting callback that may answer as onCancel/onSelected instead. */
    public interface SelectionCallback extends Callback2 {
        default void onCancel() {
        }

        default void onSelected(AbstractSet selection) {
        }

        @Override
        default void onReset() {
            onCancel();
        }

        @Override
        default void onSelectionChanged(AbstractSet selection) {
            onSelected(selection);
        }
    }

    /** The tutorial's hook on this screen. */
    public interface Callback {
    }

    /** Sends a panel's actions through the screen (to the match, or to the host in multiplayer). */
    public static class ActionHandler {
        public final MapScreen owner;

        public ActionHandler(MapScreen owner) {
            this.owner = owner;
        }

        public void forward(InputAction action) {
            owner.sendAction(action);
        }
    }

    /** The diplomacy panel's action forwarder. */
    public static class InputActionForwarderAlt extends ActionHandler {
        public final MapScreen screen;

        public InputActionForwarderAlt(MapScreen screen) {
            super(screen);
            this.screen = screen;
        }

        public void submit(InputAction action) {
            forward(action);
        }

        public void dispatch(InputAction action) {
            forward(action);
        }
    }

    /** Gives a panel the screen it submits actions to. */
    public static class ActionRelay {
        public final MapScreen owner;

        public ActionRelay(MapScreen owner) {
            this.owner = owner;
        }
    }

    public static class GameListener {
        public final MapScreen owner;

        public GameListener(MapScreen owner) {
            this.owner = owner;
        }
    }

    public static class FormActionSender {
        public final MapScreen owner;

        public FormActionSender(MapScreen owner) {
            this.owner = owner;
        }
    }

    public static class ScreenRef {
        public final MapScreen outer;
        public final MapScreen owner;

        public ScreenRef(MapScreen outer) {
            this.outer = outer;
            this.owner = outer;
        }
    }

    public static class R {
        public final MapScreen outer;

        public R(MapScreen outer) {
            this.outer = outer;
        }
    }

    public static class Owner {
        public final MapScreen screen;

        public Owner(MapScreen screen) {
            this.screen = screen;
        }
    }

    public static class CharmCallback {
        public final MapScreen mapScreen;

        public CharmCallback(MapScreen mapScreen) {
            this.mapScreen = mapScreen;
        }
    }

    public static class SandboxCallbacks {
        public final MapScreen mapScreen;

        public SandboxCallbacks(MapScreen mapScreen) {
            this.mapScreen = mapScreen;
        }
    }

    public static class ScreenHolder {
        public final MapScreen owner;

        public ScreenHolder(MapScreen owner) {
            this.owner = owner;
        }
    }

    public static class DialogHost {
        public final MapScreen owner;

        public DialogHost(MapScreen owner) {
            this.owner = owner;
        }
    }

    public static class NextListener {
        public final MapScreen owner;

        public NextListener(MapScreen owner) {
            this.owner = owner;
        }
    }

    /** A screen action a panel runs (close, confirm, resume ...): kind picks it. */
    public static class ScreenAction implements Runnable {
        public final MapScreen owner;
        public final int kind;

        public ScreenAction(MapScreen owner, int kind) {
            this.owner = owner;
            this.kind = kind;
        }

        @Override
        public void run() {
            owner.runScreenAction(kind);
        }
    }

    public static class CloseAction extends ScreenAction {
        public CloseAction(MapScreen owner) { super(owner, ACTION_CLOSE_PAUSE); }
    }

    public static class ConfirmAction extends ScreenAction {
        public ConfirmAction(MapScreen owner) { super(owner, ACTION_EXIT_TO_MENU); }
    }

    public static class CancelAction extends ScreenAction {
        public CancelAction(MapScreen owner) { super(owner, ACTION_CLOSE_PAUSE); }
    }

    public static class ResumeAction extends ScreenAction {
        public ResumeAction(MapScreen owner) { super(owner, ACTION_RESUME); }
    }

    public static class NewCountryAction extends ScreenAction {
        public NewCountryAction(MapScreen owner) { super(owner, ACTION_NEW_COUNTRY); }
    }

    public static class ObserveAction extends ScreenAction {
        public ObserveAction(MapScreen owner) { super(owner, ACTION_OBSERVE); }
    }

    public static class MainMenuAction extends ScreenAction {
        public MainMenuAction(MapScreen owner) { super(owner, ACTION_EXIT_TO_MENU); }
    }

    public static class ClickListener extends ScreenAction {
        public ClickListener(MapScreen owner) { super(owner, ACTION_OPEN_DIPLOMACY); }
    }

    public static class Dismissal extends ScreenAction {
        public Dismissal(MapScreen owner) { super(owner, ACTION_PANEL_CLOSED); }
    }

    public static class ShownCallback extends ScreenAction {
        public ShownCallback(MapScreen owner) { super(owner, ACTION_PANEL_SHOWN); }
    }

    public static class HiddenCallback extends ScreenAction {
        public HiddenCallback(MapScreen owner) { super(owner, ACTION_PANEL_CLOSED); }
    }

    static final int ACTION_CLOSE_PAUSE = 0, ACTION_EXIT_TO_MENU = 1, ACTION_RESUME = 2, ACTION_NEW_COUNTRY = 3,
            ACTION_OBSERVE = 4, ACTION_OPEN_DIPLOMACY = 5, ACTION_PANEL_CLOSED = 6, ACTION_PANEL_SHOWN = 7;

    /** The painting tool panel's rectangles (design units): panel, tool row and its buttons. */
    public static final class Box {
        /** Panel x, width, y and height. */
        public int canvasX, artillery, armor, air;
        /** Tool row y and height. */
        public int contentWidth, height;
        public int brushX, bucketX, brushWidth, minusX, plusX, minusWidth, eraseX, eraseWidth;
    }

    /** The concession bar: its rectangle, its button row and the tool panel under it. */
    public static final class BarLayout {
        public int conferenceX, conferenceY, conferenceWidth, conferenceHeight;
        public int bodyY, bodyHeight, buttonWidth;
        /** x of the take-all, confirm and sign buttons. */
        public int ammo, backButtonY, score;
        public Box box;
    }

    /** Points of a line drawn on the map (the army line plan); count is how many are in use. */
    public static final class PointList {
        public float[] xs = new float[64];
        public float[] ys = new float[64];
        public int count;
        /** Index of the first point not yet sent. */
        public int y;

        public void add(float x, float y) {
            if (count == xs.length) {
                xs = java.util.Arrays.copyOf(xs, count * 2);
                ys = java.util.Arrays.copyOf(ys, count * 2);
            }
            xs[count] = x;
            ys[count] = y;
            count++;
        }
    }

    /** A decaying camera motion (pan or zoom speed). */
    public static final class Motion {
        public float x, y;

        public void reset() {
            x = 0;
            y = 0;
        }
    }

    /** The map camera; it also knows the match's multiplayer session. */
    public static final class MapCamera extends OrthographicCamera {
        public MultiplayerManager multiplayer;
    }

    /** Keeps the world size equal to the screen size and leaves the camera where it is. */
    public static final class MapViewport extends Viewport {
        @Override
        public void update(int screenWidth, int screenHeight, boolean centerCamera) {
            worldWidth = screenWidth;
            worldHeight = screenHeight;
            this.screenX = 0;
            this.screenY = 0;
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            apply(centerCamera);
        }
    }

    /** A hit test on the map HUD: true when a HUD control covers the point. */
    public static final class HudHitTest {
        public final MapScreen owner;

        public HudHitTest(MapScreen owner) {
            this.owner = owner;
        }

        public boolean hitTest(int x, int y) {
            PanelStack stack = owner.panels;
            return stack != null && stack.hitsPanel(x, y);
        }
    }

    /** The city panel over the map: one of the player's cities, its level and its rename button, until closed. */
    public static final class CityPanel extends app.ui.TitledPanel {
        public int cityIndex = -1;
        public final MapScreen screen;

        public CityPanel(MapScreen screen) {
            super("city_panel_title");
            this.screen = screen;
        }

        public void activate() {
            children.clear();
            layoutRows();
            setVisible(true);
        }

        @Override
        public void layoutRows() {
            final CityManager cities = GameState.getInstance().cityManager;
            if (cities == null || cityIndex < 0 || cityIndex >= cities.cityCount) return;
            addRow(cities.cityName(cityIndex) + "  " + LanguageManager.format("city_level", cities.levels[cityIndex]),
                    UiDraw.accentColor, null);
            final int cityId = cities.cities.get(cityIndex).id;
            addRow(LanguageManager.translate("city_rename"), null, () -> {
                setVisible(false);
                screen.dialogPanel.open(LanguageManager.translate("city_rename"), cities.cityName(cityIndex),
                        LanguageManager.translate("city_name_hint"), new RenameCityListener(screen, cityId));
            });
            addRow(LanguageManager.translate("menu_close"), null, () -> setVisible(false));
        }

        /** The city's info card beside the panel. */
        public final app.ui.CityCard card = new app.ui.CityCard();

        @Override
        public void drawContent(SpriteBatch batch) {
            super.drawContent(batch);
            GameState state = GameState.getInstance();
            card.update(cityIndex, state, state.cityManager, screen.playerColorKey);
            if (card.active) card.draw(batch, x + width + padding, y, width, card.getContentHeight());
        }
    }

    // ==================== the shown match screen ====================

    public static MapScreen instance;
    public static EpidemicPanel epidemicPanel;
    public static EpidemicTreatmentPanel sharedState;

    public final GameContext game;
    public final SpriteBatch batch;

    // world
    public WarManager world, warManager, warWorld;
    public WorldMap worldMap;
    public int playerColorKey = -1;
    public int playerCountry = -1;
    public int playerCountryId = -1;
    public CountryState selectedCountry;
    public int selectedCountryId = -1;
    public int selectedId = -1;
    public int selectedNationId = -1;
    public int confirmedId = -1;
    public boolean countrySelected;
    public boolean sandboxMode;
    public boolean observerMode;
    public boolean locked;

    // camera
    public final MapCamera camera = new MapCamera();
    public final MapCamera camera2 = camera;
    public final MapViewport viewport = new MapViewport();
    public final MapViewport audioPlayer = viewport;
    public final Vector2 cameraTarget = new Vector2();
    public final Vector2 cameraAnchor = cameraTarget;
    public final Motion panVelocity = new Motion();
    public final Motion panDelta = new Motion();
    public final Motion zoomVelocity = new Motion();
    public CameraFlight cameraFlight;
    public final Rectangle mapSize = new Rectangle();
    public final Rectangle mapImage = mapSize;
    public final Rectangle screenSize = mapSize;
    public boolean cameraDirty;
    public int cameraX, cameraY;
    public int cameraZoomId;
    public float maxAlpha = 1.0F;
    public int maxZoom = 0, minZoom = 0, maxScale = 4, targetZoom = 1;
    public boolean panning;
    public final long[] pointerOrder = new long[20];
    public long pointerCounter;

    // panels
    public final PanelStack panels = new PanelStack();
    public HudMenu hud;
    public MainMenu menu;
    public SideMenu sideMenu;
    public BudgetMenu budgetMenu;
    public DiplomacyPanel3 activePanel;
    public CountryPanel countryPanel, buildQueuePanel;
    public MilitaryPanel buildQueue, militaryPanel;
    public CGSUpgradesMenu upgradesMenu;
    /** The research progress of the technology tree: the chosen technology researched, queued or dropped. */
    public app.ui.ResearchPanel researchPanel;
    public AllianceView buildPanel, allianceView;
    public AllianceTransferPanel allianceTransferPanel;
    public RatingPanel ratingPanel;
    public DiplomacyPanel diplomacyPanel;
    public DiplomacyPanelBase hud2;
    public CountryInfoPanel countryInfoPanel;
    public SidePanel sidePanel;
    public CoupPanel coupPanel;
    public ConferenceDialog blurTool;
    public ColonyMenu brushPreview;
    public LandIntegrationScreen dialog;
    public WarReportPanel peaceDialog;
    public WarReportPanel bannerPanel;
    public Panel battlePanel, chatLogPanel, menuPanel, dimmerPanel, infoPanel;
    /** The diplomacy preview the country picker opens (ScreenAction 9) = diplomacyPanel. */
    public DiplomacyPanel selectionPanel2;
    public ReleaseCountriesMenu selectionPanelReleases;
    /** The release-countries menu under the name the diplomacy panel's release button opens it by. */
    public ReleaseCountriesMenu overviewPanel;
    /** The ultimatum the diplomacy panel's ultimatum button composes (openUltimatum). */
    public app.ui.UltimatumDialog ultimatumDialog;
    /** The card a war of the player's is announced by; its button leads to the military view. */
    public app.ui.WarDeclarationPanel warCard;
    /** The highest war id announced (wars above it are new). */
    public int announcedWarId = -1;
    /** The army plans guide at the right edge in the military view (MainMenu shows and draws it). */
    public app.ui.ArmyPlanPanel armyPlanPanel;
    /** The diplomacy panel's statistics slide-out (its gameScreen). */
    public app.ui.CountryStatsPanel gameScreenPanel;
    public TradeSummaryPanel tradePanel;
    public DeleteConfirmCallback conferencePanel;
    public FormablesPanel formablesPanel;
    public UprisingPanel uprisingPanel;
    /** The course tree (institutions) and the government menu: the own country panel's side buttons. */
    public app.ui.CourseView courseView;
    public app.ui.GovernmentMenu governmentMenu;
    /** The land deals (lease, purchase) with the diplomacy panel's nation: its agreements button. */
    public app.ui.TerritoryScreen territoryScreen;
    public EndGameOverlay endGameOverlay;
    public CityPanel cityPanel;
    public PauseScreen pauseMenu;
    /** The in-game settings popup the pause menu's settings row opens; closing it hides it. */
    public app.ui.ScrollPanel settingsPanel;
    public Window alertPanel;
    public ConfirmDialog board;
    /** The HUD gauge chooser (TogglePanelAction opens and closes it). */
    public ru.nortarex.david.cgs.menus.HudModPanel legendMenu;
    public OptionDialog optionDialog;
    public DebugConsole overlayPanel;
    public NumberInputDialog dialogPanel, textInputDialog;
    public ColorPicker assetCache;
    public EpidemicEndDialog rewardPanel;
    public DiplomacyBar diplomacyBar;
    public AlertPopup alertPopup;
    public HelpPopup helpPopup;
    public InfoPopup infoPopup;
    public ListPopup listPopup;
    public NoticePopup noticePopup;
    public ContextMenu contextMenu;
    public ArmyPanel armyPanel;
    public HistoryPanel historyPanel;
    public LoadGamePanel loadGamePanel;
    public LogPanel logPanel;
    public NumberEntryPanel numberEntryPanel;
    public ProvincePanel provincePanel;
    public SandboxPanel sandboxPanel;
    public ScenarioPanel scenarioPanel;
    public ShopPanel shopPanel;
    public TimelinePanel timelinePanel;
    public TerrainToolbar terrainToolbar;
    public EditorToolbar editorToolbar;
    public CountryEditor countryEditor;
    public ToolPanel toolPanel;
    public IntroAnimation intro;
    public TutorialHint gameState;
    public Object gameState2;
    public FormableTracker clipboardModel = new FormableTracker();
    public FormableOverlay borderCache;
    public final CheatCodeDetector secretCode = new CheatCodeDetector();
    public final HudHitTest audio = new HudHitTest(this);

    // painting (selection of map cells)
    public boolean dragging;
    public String mode;
    public String modeName = "draw";
    public String tool = "brush";
    public String toolName = "brush";
    public int brushSize = 10;
    public int paintMode;
    public int hoverIndex = -1;
    public int affiliation = -1;
    public PixelSet selectedCells = new PixelSet();
    public final PixelSet pendingTiles = new PixelSet();
    /** The painted selection and the cells taken out of it, under the names the integration panel's clear button reads. */
    public final PixelSet selectedItems = selectedCells;
    public final PixelSet markedItems = pendingTiles;
    public PaintSelectionOverlay cityLayout = new PaintSelectionOverlay();
    public final PaintSelectionOverlay selectionOverlay = cityLayout;
    public Callback2 paintCallback;
    public int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
    public boolean isFilling, isBlended, closingMenu, dirty2, autoProgress, selectionDirty, selectionEnabled = true;
    public boolean isCropped, finished, finished2, done, busy, dirty, awaitingConfirm;
    public int drawOrder = -1, colSpan = -1;
    public int concessionIndex = -1, concessionCityIndex = -1, concessionTimer, dropTarget = -1;
    public int cursorY;
    public int dragStartTime;
    public InfluenceUtils.InfluenceGrid dragIcon;
    public Navigator.ScreenType exportMode, mapMode;
    public boolean paused2;
    public int pathStart = -1, pathEnd = -1;
    public boolean pathDirty;
    public boolean cinematicLocked;
    public float fadeAlpha, dragDistance, dragDistance2;
    public boolean isDragging, hovered, relocating, inputLocked, loading;
    public long lastClickTime, elapsedTime;
    public int alpha;

    // the peace conference
    public ConquestPlan conferenceState;
    /** The conference entry the plan buttons step through (null: none). */
    public ConquestPlan.PlanEntry current;
    public WarManager.War activeConference;
    public final CaptureProgress clearedTiles = new CaptureProgress();
    public int clickCount, clickCount2, clickCount3;
    public float loopSpeed = 1.0F;

    // the army line plan and army planning
    public int armyPlanType, armyPlanMode = -1, armyPlanStep, armyPlanSlot = -1;
    public final PointList dragStart2 = new PointList();
    public final PointList cameraBounds = new PointList();
    public final PointList armyPlanFrom = dragStart2;
    public final PointList armyPlanTo = cameraBounds;
    public boolean armyPlanFromSet, armyPlanToSet, armyPlanDragging;
    public int armyPlanFromProvince = -1, armyPlanToProvince = -1;
    public float armyPlanProgress;
    public boolean flipped, dragging3, dragging4, dragging5, animating;
    public float animationTime;
    public int lastCityIndex, fillCount;
    public int hoverX = -1, hoverY = -1, hoverIndex4 = -1;
    public int dragStartX, dragStartY, dragX, dragY, dragPointer = -1;
    public boolean draggingCountry, dragMoved;

    // the laser and hold-to-select
    public boolean aimingLaser;
    public float laserCharge, laserPulse;
    public int laserX, laserY, laserPointer = -1;
    public int holdPointer = -1, holdState, holdX, holdY;
    public boolean suppressTap;
    public int activeSlot = -1;

    // map look
    public boolean buildingsVisible, showLabels = true;
    /** The roads between cities, and the player's trade routes along them (drawn in the trade view). */
    public final RoadNetwork roads = new RoadNetwork();
    public final RouteRenderer routes = new RouteRenderer();
    private double routeSeconds;
    public Pixmap backgroundImage;
    public int lastFrameHash;

    private final InputMultiplexer input = new InputMultiplexer();
    private final PaintInputHandler paintInput;
    private final GameInputProcessor gameInput;
    private final Matrix4 uiProjection = new Matrix4();
    private final Vector3 tmp3 = new Vector3();
    private Texture mapTexture;
    private int mapTextureVersion = -1;
    private float mapTextureAge;
    private String toast;
    private float toastTime;
    private String hint;
    private float hintTime;

    // ==================== construction ====================

    public MapScreen(GameContext game) {
        this.game = game;
        this.batch = game != null ? game.batch : null;
        instance = this;
        GameState state = GameState.getInstance();
        world = warManager = warWorld = state.warManager;
        worldMap = new WorldMap(world);
        if (world != null) {
            mapSize.set(0, 0, world.width, world.height);
            playerColorKey = playerCountry = playerCountryId = world.selectedId;
        }
        sandboxMode = state.sandboxEnabled;
        observerMode = state.observerMode;
        camera.multiplayer = game != null ? game.multiplayerManager : null;
        viewport.camera = camera;
        cameraTarget.set(mapSize.width / 2, mapSize.height / 2);
        camera.position.set(cameraTarget.x, cameraTarget.y, 0);
        maxAlpha = camera.zoom = 1.0F;
        UiDraw.touchRouter = panels.router;
        // tooltip links open their screens through the link handler, which also finds the rectangle to highlight
        app.ui.UiLinks.linkHandler = app.util.ParcelZipUtil.regionAtlas = LinkTooltips.instance;
        // a new match starts with no pause menu open (its flag stops the match's time)
        MapSettings.getInstance().menuRequested = false;
        // and on the political map, the view of the bar's map tab (the view is kept across matches)
        Navigator.getInstance().setScreen(Navigator.ScreenType.POLITICAL);
        buildPanels();
        paintInput = new PaintInputHandler(this);
        gameInput = new GameInputProcessor(this);
        input.addProcessor(paintInput);
        input.addProcessor(gameInput);
    }

    /** Makes the HUD and every panel of the match, and stacks the overlays in drawing order. */
    private void buildPanels() {
        hud = new HudMenu(this);
        menu = hud;
        armyPlanPanel = new app.ui.ArmyPlanPanel(menu.armyPlansBar, new MainMenu.PanelCallback(menu));
        panels.setRoot(menu);
        sideMenu = new SideMenu(this);
        upgradesMenu = new CGSUpgradesMenu(this);
        budgetMenu = new BudgetMenu(this);
        buildResearchPanel();
        worldMap.upgradesMenu = upgradesMenu;
        activePanel = new DiplomacyPanel3(new app.editor.ActionHandler(this), new ClickHandler(this),
                new app.editor.NextListener(this), new FocusHandler(this), new FieldsHandler(this), new DragHandler(this));
        activePanel.setVisible(false);
        countryPanel = buildQueuePanel = new CountryPanel(this);
        buildQueue = militaryPanel = new MilitaryPanel(this);
        buildPanel = allianceView = new AllianceView();
        allianceView.listener = new GameListener(this);
        allianceTransferPanel = new AllianceTransferPanel();
        ratingPanel = new RatingPanel();
        ratingPanel.screenHolder = new ScreenHolder(this);
        selectionPanel2 = diplomacyPanel = new DiplomacyPanel();
        hud2 = new DiplomacyPanelBase(this);
        countryInfoPanel = new CountryInfoPanel();
        sidePanel = new SidePanel(this);
        coupPanel = new CoupPanel(this);
        blurTool = new ConferenceDialog(new ScreenRef(this));
        brushPreview = new ColonyMenu(new EditorScreen.ParentScreen(this));
        // its send button sends a painted colony the rules allow (as the menu draws it)
        brushPreview.requirement = new app.ui.ConfirmDialog.Condition() {
            @Override
            public boolean isMet() {
                return brushPreview.selectedColony != null && brushPreview.selectedColony.isAllowed();
            }
        };
        dialog = new LandIntegrationScreen(new ScreenContext(this));
        peaceDialog = new WarReportPanel(new PeaceRequestTask(this, 0), new PeaceRequestTask(this, 2));
        bannerPanel = peaceDialog;
        battlePanel = new Panel();
        chatLogPanel = new Panel();
        menuPanel = new Panel();
        dimmerPanel = new Panel();
        // the trade view's side panel (OpenTradeTask shows it): the market
        infoPanel = hud2;
        selectionPanelReleases = new ReleaseCountriesMenu();
        tradePanel = new TradeSummaryPanel();
        tradePanel.owner = new Owner(this);
        conferencePanel = new DeleteConfirmCallback(new ScreenRef(this));
        borderCache = new FormableOverlay();
        formablesPanel = FormablesPanel.instance = new FormablesPanel();
        formablesPanel.formActionSender = new FormActionSender(this);
        formablesPanel.onShown = new ShownCallback(this);
        formablesPanel.onHidden = new HiddenCallback(this);
        territoryScreen = new app.ui.TerritoryScreen();
        courseView = new app.ui.CourseView();
        courseView.listener = new ScreenContext(this);
        activePanel.linkedPanel = courseView;
        governmentMenu = app.ui.GovernmentMenu.getInstance();
        governmentMenu.listener = new GovernmentActionForwarder(this);
        activePanel.btnOk.fallbackAction = () -> {
            if (courseView.visible) courseView.setVisible(false);
            else courseView.open(-1);
        };
        activePanel.btnDetails.fallbackAction = () -> governmentMenu.setVisible(!governmentMenu.visible);
        // The agreements button (DiplomacyActionTask 27 runs the panel's fallbackAction).
        activePanel.fallbackAction = () -> {
            if (activePanel.country == null || activePanel.country == GameState.getInstance().playerCountry) return;
            CountryState partner = activePanel.country;
            hidePanels();
            territoryScreen.open(partner);
        };
        uprisingPanel = new UprisingPanel();
        uprisingPanel.actionHandler = new ActionRelay(this);
        uprisingPanel.closeCallback = new Dismissal(this);
        // The diplomacy panel's regime change and uprising buttons open these two on its nation.
        activePanel.clickListener.action = () -> {
            if (activePanel.selectedNation != null) coupPanel.open(activePanel.selectedNation);
        };
        // Its statistics slide-out and the release-countries menu its release button opens.
        gameScreenPanel = new app.ui.CountryStatsPanel();
        gameScreenPanel.parent = activePanel;
        activePanel.gameScreen = gameScreenPanel;
        overviewPanel = selectionPanelReleases;
        ultimatumDialog = new app.ui.UltimatumDialog();
        ultimatumDialog.demandHandler = new DemandHandler(this);
        activePanel.audioCue = new Widgets.ConfirmListener();
        activePanel.audioCue.action = () -> {
            // The uprising dialog, and then its map step, take the diplomacy panel's place.
            NationInfo target = activePanel.selectedNation;
            if (target == null) return;
            hidePanels();
            uprisingPanel.open(target);
        };
        // The proxy war button: the selected nation becomes the proxy (activeSlot) and the next
        // nation tapped on the map is the war's target, confirmed by ExecutePendingWarTask.
        activePanel.proxyWarAction = () -> {
            if (activePanel.selectedNation == null) return;
            hidePanels();
            busy = true;
            activeSlot = activePanel.selectedNation.id;
            selectedId = -1;
            if (menu != null) menu.setSelection(activeSlot, LanguageManager.translate("proxy_war_tooltip"),
                    activePanel.selectedNation.getDisplayName());
        };
        warCard = new app.ui.WarDeclarationPanel();
        warCard.onClose = new MilitaryCaptureTask(this);
        if (world != null) for (WarManager.War w : world.wars) announcedWarId = Math.max(announcedWarId, w.id);
        // the diplomacy panel's declare-war button, once a casus belli is held: the war itself
        activePanel.goldBar = () -> {
            if (activePanel.selectedNation != null && activePanel.selectedId != -1) {
                sendAction(new ru.nortarex.david.cgs.game.actions.DeclareWarAction(GameState.getInstance().localPlayerId,
                        activePanel.selectedId, activePanel.selectedNation.id));
            }
        };
        endGameOverlay = new EndGameOverlay();
        endGameOverlay.onResume = new ResumeAction(this);
        endGameOverlay.onNewCountry = new NewCountryAction(this);
        endGameOverlay.onObserve = new ObserveAction(this);
        endGameOverlay.onMainMenu = new MainMenuAction(this);
        endGameOverlay.owner = new CharmCallback(this);
        cityPanel = new CityPanel(this);
        pauseMenu = new PauseScreen();
        pauseMenu.gameState = game;
        pauseMenu.closeAction = new CloseAction(this);
        pauseMenu.confirmAction = new ConfirmAction(this);
        pauseMenu.cancelAction = new CancelAction(this);
        buildPauseButtons();
        alertPanel = menu.alertPanel = new Window(); // the HUD (made first) hands alerts to it
        // One OK/Cancel dialog: the panels show it as board, the input reads it as optionDialog.
        board = optionDialog = new OptionDialog();
        board.owner = this;
        activePanel.confirmDialog = board;
        overlayPanel = new DebugConsole();
        dialogPanel = new NumberInputDialog();
        textInputDialog = dialogPanel;
        assetCache = new ColorPicker();
        rewardPanel = new EpidemicEndDialog();
        sharedState = new EpidemicTreatmentPanel();
        epidemicPanel = new EpidemicPanel();
        epidemicPanel.panel = sharedState;
        diplomacyBar = new DiplomacyBar();
        alertPopup = new AlertPopup();
        helpPopup = new HelpPopup();
        infoPopup = new InfoPopup();
        listPopup = new ListPopup();
        noticePopup = new NoticePopup();
        contextMenu = new ContextMenu();
        armyPanel = new ArmyPanel(this);
        historyPanel = new HistoryPanel();
        loadGamePanel = new LoadGamePanel(game);
        logPanel = new LogPanel();
        numberEntryPanel = new NumberEntryPanel();
        provincePanel = new ProvincePanel(this);
        sandboxPanel = new SandboxPanel(this);
        scenarioPanel = new ScenarioPanel(game);
        shopPanel = new ShopPanel();
        timelinePanel = new TimelinePanel();
        terrainToolbar = new TerrainToolbar();
        editorToolbar = new EditorToolbar();
        countryEditor = new CountryEditor();
        toolPanel = new ToolPanel();
        legendMenu = new ru.nortarex.david.cgs.menus.HudModPanel();
        Panel[] stacked = {upgradesMenu, activePanel, buildQueue, countryPanel, countryPanel.colorGroup, buildPanel, ratingPanel,
                diplomacyPanel, hud2, countryInfoPanel, sidePanel, coupPanel, blurTool, brushPreview, dialog,
                peaceDialog, selectionPanelReleases, tradePanel, conferencePanel, formablesPanel, uprisingPanel, territoryScreen, courseView, governmentMenu,
                cityPanel, budgetMenu, armyPanel, historyPanel, loadGamePanel, logPanel, provincePanel, sandboxPanel,
                scenarioPanel, shopPanel, timelinePanel, countryEditor, toolPanel, legendMenu, gameScreenPanel, researchPanel, ultimatumDialog, alertPanel, endGameOverlay, pauseMenu,
                settingsPanel = new app.ui.ScrollPanel(game, () -> {
                    // the settings open from the pause menu: closing them returns to it
                    settingsPanel.setVisible(false);
                    pauseMenu.setVisible(true);
                }, this::refreshLabels)};
        for (Panel p : stacked) {
            if (p == null) continue;
            if (p != activePanel) p.setVisible(false);
            panels.panels.add(p);
        }
        activePanel.setVisible(false);
    }

    /**
     * The research panel at the bottom: the progress of the technology shown (the one chosen in the
     * tree, else the head of the research queue), research to start or queue it, cancel to drop it
     * from the queue, and close.
     */
    private void buildResearchPanel() {
        final app.ui.ResearchPanel panel = researchPanel = new app.ui.ResearchPanel();
        panel.forcedProgress = -1F;
        panel.width = UiDraw.dp(300);
        panel.height = UiDraw.dp(140);
        panel.x = (UiDraw.designWidth - panel.width) / 2;
        panel.y = UiDraw.designHeight - panel.height - UiDraw.dp(12);
        int buttonW = (panel.width - UiDraw.dp(36)) / 2, buttonH = UiDraw.dp(36);
        int buttonY = panel.y + panel.height - buttonH - UiDraw.dp(10);
        panel.researchButton = new ui.cell.Button(panel.x + UiDraw.dp(12), buttonY, buttonW, buttonH,
                LanguageManager.translate("upg_science_title"), UiDraw.buttonColor, Color.WHITE, () -> research(panel.selectedTech, true));
        panel.cancelButton = new ui.cell.Button(panel.x + UiDraw.dp(24) + buttonW, buttonY, buttonW, buttonH,
                LanguageManager.translate("menu_cancel"), UiDraw.buttonColor, Color.WHITE, () -> research(shownResearch(), false));
        panel.closeButton = new ui.cell.Button(panel.x + panel.width - UiDraw.dp(32), panel.y + UiDraw.dp(4), UiDraw.dp(28),
                UiDraw.dp(24), "X", UiDraw.buttonColor, Color.WHITE, new app.ui.PanelCloser(panel));
        panel.children.add(panel.researchButton);
        panel.children.add(panel.cancelButton);
        panel.children.add(panel.closeButton);
    }

    /** Shows the technology on the research panel (null: the head of the research queue). */
    public void showResearch(ru.nortarex.david.cgs.game.Technology tech) {
        researchPanel.selectedTech = tech;
        researchPanel.overrideTimer = tech != null ? 1F : 0F;
        researchPanel.setVisible(true);
    }

    /** The technology the research panel shows: the chosen one, else the head of the queue. */
    private ru.nortarex.david.cgs.game.Technology shownResearch() {
        CountryState player = GameState.getInstance().playerCountry;
        if (researchPanel.overrideTimer > 0F && researchPanel.selectedTech != null) return researchPanel.selectedTech;
        return player != null && !player.researchQueue.isEmpty()
                ? ru.nortarex.david.cgs.game.Technology.getById(player.researchQueue.get(0)) : null;
    }

    /** Queues (or drops from the queue) the technology; the panel then follows the queue. */
    private void research(ru.nortarex.david.cgs.game.Technology tech, boolean enqueue) {
        CountryState player = GameState.getInstance().playerCountry;
        if (tech == null || player == null || (enqueue && player.hasTech(tech.id))) return;
        sendAction(new ru.nortarex.david.cgs.game.actions.ResearchTechAction(GameState.getInstance().localPlayerId,
                player.getName(), tech.id, enqueue));
        researchPanel.overrideTimer = 0F;
    }

    /** The pause panel's rows: resume, save, load, settings, leave to the title menu. */
    private void buildPauseButtons() {
        int w = UiDraw.dp(360);
        int rowH = UiDraw.dp(52);
        int gap = UiDraw.dp(10);
        int rows = 5;
        int top = UiDraw.dp(80);
        int h = top + rows * (rowH + gap) + UiDraw.dp(60);
        pauseMenu.width = w;
        pauseMenu.height = h;
        pauseMenu.x = (UiDraw.designWidth - w) / 2;
        pauseMenu.y = (UiDraw.designHeight - h) / 2;
        pauseMenu.titleOffset = UiDraw.dp(12);
        pauseMenu.sliderY = UiDraw.dp(70);
        pauseMenu.pingOffset = UiDraw.dp(78);
        pauseMenu.seedY = h - UiDraw.dp(40);
        String[] labels = {"pause_resume", "pause_save", "pause_load", "pause_settings", "pause_main_menu"};
        Runnable[] actions = {new CloseAction(this), new app.ui.PopupOpener(pauseMenu), new ScreenAction(this, ACTION_LOAD),
                new ScreenAction(this, ACTION_SETTINGS), new ScreenAction(this, ACTION_ASK_EXIT)};
        for (int i = 0; i < rows; i++) {
            ui.cell.TextButton b = new ui.cell.TextButton(pauseMenu.x + UiDraw.dp(24),
                    pauseMenu.y + top + i * (rowH + gap), w - UiDraw.dp(48), rowH,
                    LanguageManager.translate(labels[i]), UiDraw.buttonColor, Color.WHITE, actions[i]);
            b.centered = true;
            pauseMenu.children.add(b);
        }
    }

    static final int ACTION_LOAD = 8, ACTION_SETTINGS = 9, ACTION_ASK_EXIT = 10;

    /** What the screen's panel callbacks do. */
    void runScreenAction(int kind) {
        GameState state = GameState.getInstance();
        switch (kind) {
            case ACTION_CLOSE_PAUSE:
                pauseMenu.setVisible(false);
                MapSettings.getInstance().menuRequested = false;
                break;
            case ACTION_EXIT_TO_MENU:
                exitToMenu();
                break;
            case ACTION_RESUME:
                endGameOverlay.setVisible(false);
                state.gameOver = false;
                if (state.speed == 0) state.setSpeed(Math.max(1, state.lastSpeed));
                break;
            case ACTION_NEW_COUNTRY:
                endAnnounced = false;
                endGameOverlay.setVisible(false);
                state.gameOver = false;
                showCountrySelect();
                break;
            case ACTION_OBSERVE:
                endGameOverlay.setVisible(false);
                state.observerMode = observerMode = true;
                state.gameOver = false;
                break;
            case ACTION_OPEN_DIPLOMACY:
                openDiplomacy();
                break;
            case ACTION_PANEL_SHOWN:
                // the formables panel opened: the other side panels close, it stays
                formablesPanel.visible = false;
                hidePanels();
                formablesPanel.visible = true;
                break;
            case ACTION_LOAD:
                pauseMenu.setVisible(false);
                if (game != null && game.gameScreen != null) game.navigateNow(game.gameScreen);
                break;
            case ACTION_SETTINGS:
                pauseMenu.setVisible(false);
                settingsPanel.setVisible(true);
                break;
            case ACTION_ASK_EXIT:
                board.show(LanguageManager.translate("pause_main_menu"), LanguageManager.translate("pause_exit_confirm"),
                        LanguageManager.translate("menu_yes"), LanguageManager.translate("menu_cancel"),
                        new ConfirmAction(this), null);
                break;
            default:
                break;
        }
    }

    /** Leaves the match for the title menu; an autosave keeps the match unless it was a tutorial. */
    public void exitToMenu() {
        GameState state = GameState.getInstance();
        if (!state.tutorialActive && !state.gameOver && state.playerCountry != null) {
            GameFlags.saveGame(0, "autosave", LanguageManager.translate("save_autosave"), true);
        }
        app.game.GameStatistics.getInstance().save();
        pauseMenu.setVisible(false);
        MapSettings.getInstance().menuRequested = false;
        if (game != null) game.returnToMenu();
        dispose();
    }

    // ==================== the match start: country selection ====================

    public app.ui.CountrySelectScreen countrySelect;

    /** Shows the country picker over the map: play starts the match, back leaves it. */
    public void showCountrySelect() {
        if (countrySelect == null) {
            countrySelect = new app.ui.CountrySelectScreen(new editor.Panels.ResourceSet(this),
                    new editor.Panels.ScreenListener(this), false);
            panels.panels.add(countrySelect);
            if (lobbySession() != null) openLobby(lobbySession());
        }
        hidePanels();
        interactive = true;
        countrySelect.setVisible(true);
        // the picker lies over the HUD's bar: the HUD is neither drawn nor takes presses until the match runs
        if (menu != null) menu.setVisible(false);
        GameState.getInstance().setSpeed(0);
    }

    /** The picker's play: the chosen nation becomes the player's and the match runs. */
    public void startMatch() {
        NationInfo chosen = countrySelect != null ? countrySelect.selectedCountry : null;
        GameState state = GameState.getInstance();
        // the picker's toggles under the names the match and its save read
        if (countrySelect != null) {
            state.epidemicsEnabled = countrySelect.dirty;
            state.aiDisabled = state.autoPlay;
            state.observerMode = observerMode = state.selectionFlag;
        }
        if (GameState.seed != 0L) state.reseed(GameState.seed);
        if (chosen == null) {
            // no country: the observer watches the match
            if (!observerMode) return;
            countrySelect.setVisible(false);
            interactive = false;
            if (menu != null) menu.setVisible(true);
            state.setSpeed(1);
            return;
        }
        if (world != null) world.setPlayerColor(chosen.id);
        state.setPlayerCountry(chosen.name);
        // a match begun, for the lifetime statistics: its country and scenario
        app.game.GameStatistics statistics = app.game.GameStatistics.getInstance();
        statistics.gamesStarted++;
        statistics.scenarioPlays.merge(chosen.tag, 1, Integer::sum);
        if (state.scenario != null) statistics.lastScenarioPath = state.scenario.directory;
        statistics.save();
        engine.IdleTimer.getInstance().idleTime = 0f;
        playerColorKey = playerCountry = playerCountryId = chosen.id;
        // the diplomacy view opens on the player's own country until another is picked
        confirmedId = chosen.id;
        countrySelect.setVisible(false);
        interactive = false;
        if (menu != null) menu.setVisible(true);
        state.setSpeed(1);
        ensureVisible(chosen.id);
        TutorialManager.getInstance().onClickEvent("country_sel_play", ru.nortarex.david.cgs.game.Analytics.EventCategory.CLICK_UI);
        // a tutorial match begins its first chapter with the player's country
        if (state.tutorialActive) TutorialManager.getInstance().requestTutorial("INTRO");
    }

    // ==================== multiplayer: the picker as the match lobby ====================

    /** The nation this side last claimed in the match lobby (its colour key), -1 for none. */
    private int claimedColorKey = -1;

    /** The network session whose match this is, or null in a single-player match. */
    private MultiplayerManager lobbySession() {
        MultiplayerManager mp = camera.multiplayer;
        return mp != null && mp.isMultiplayer() && mp.isGameStarted() ? mp : null;
    }

    /**
     * In a network match the picker is the lobby: each player claims a nation and says ready (the
     * ready button stands where play is), the players' list shows who took what and who is ready,
     * the match options are the host's alone, and the match begins on every side once all are
     * ready.
     */
    private void openLobby(final MultiplayerManager mp) {
        GameState state = GameState.getInstance();
        state.featureEnabled = true;
        state.featureLocked = mp.isHost();
        countrySelect.lobbyMode = true;
        countrySelect.hasPlayerList = countrySelect.showPlayerList = true;
        countrySelect.onAnimationToggle = () -> mp.setReady(countrySelect.animating);
        countrySelect.loadLabels();
    }

    /** Each frame of the match lobby: the players from the host, this side's claim, the start. */
    private void updateLobby() {
        MultiplayerManager mp = lobbySession();
        if (mp == null || countrySelect == null || !countrySelect.visible || !countrySelect.lobbyMode) return;
        ru.nortarex.david.cgs.multiplayer.NetworkProtocol.LobbyState lobby = mp.getLatestLobbyState();
        if (lobby != null && lobby.players != null) {
            countrySelect.players.clear();
            countrySelect.players.addAll(lobby.players);
            countrySelect.bars.clear();
            countrySelect.bars.addAll(lobby.players);
        }
        NationInfo chosen = countrySelect.selectedCountry;
        int key = chosen != null ? chosen.id : -1;
        if (key != claimedColorKey) {
            claimedColorKey = key;
            mp.selectCountry(key);
        }
        if (countrySelect.allPlayersReady()) startMatch();
    }

    /** The world's pending prompt (WarManager.activeDemand: an ally attacked, a capitulation, a call to war, a coalition). */
    public final app.ui.EventDialog demandDialog = new app.ui.EventDialog();
    /** The war layer a bot's territorial demand opens the concession painting on. */
    public final app.ui.MapLayer warLayer = new app.ui.MapLayer();

    private void showDemand() {
        WarManager.PendingAction d = world != null ? world.activeDemand : null;
        if (d != null && !demandDialog.visible && !isConcession()) demandDialog.show(d.kind, d.title, d.label, d.onAccept, d.onEnd);
    }

    /** A tap on the prompt's buttons: the prompt is answered (its task runs) and put away. */
    private void answerDemand(int x, int y) {
        app.ui.EventDialog d = demandDialog;
        boolean accept = x >= d.acceptButtonX && x <= d.acceptButtonX + d.acceptButtonWidth && y >= d.acceptButtonY && y <= d.acceptButtonY + d.acceptButtonHeight;
        boolean ignore = x >= d.ignoreButtonX && x <= d.ignoreButtonX + d.ignoreButtonWidth && y >= d.ignoreButtonY && y <= d.ignoreButtonY + d.ignoreButtonHeight;
        if (!accept && !ignore) return;
        d.visible = false;
        if (world != null) world.activeDemand = null;
        Runnable task = accept ? d.acceptAction : d.ignoreAction;
        if (task != null) task.run();
    }

    /** Shows the war card for a war of the player's declared since the last frame. */
    private void announceWars() {
        if (world == null) return;
        // the open war report follows its war
        if (peaceDialog != null && peaceDialog.visible && peaceDialog.report != null) peaceDialog.refreshState();
        for (WarManager.War w : world.wars) {
            if (w.id <= announcedWarId) continue;
            announcedWarId = w.id;
            boolean mine = w.from != null && w.from.id == playerColorKey || w.to != null && w.to.id == playerColorKey;
            if (mine && !w.ended && playerColorKey != -1 && warCard != null) warCard.show(w);
        }
        // a peace the other side agreed to: the player signs it (the side ahead keeps its gains)
        for (WarManager.War w : world.activeWars) {
            if (w.shown || w.ended || !w.peaceAgreed || board == null || board.active) continue;
            if ((w.from == null || w.from.id != playerColorKey) && (w.to == null || w.to.id != playerColorKey)) continue;
            w.shown = true;
            int option = w.warScore > 0 ? 5 : w.warScore < 0 ? 6 : 8;
            NationInfo enemy = w.from.id == playerColorKey ? w.to : w.from;
            board.show(LanguageManager.translate("pconf_sign_peace"),
                    LanguageManager.format("toast_enemy_accepts_peace", enemy.getDisplayName()),
                    LanguageManager.translate("pconference_sign"), LanguageManager.translate("menu_cancel"),
                    new PeaceActionTask(new R(this), w, option),
                    () -> sendAction(new ru.nortarex.david.cgs.game.actions.PeaceAction(0, w.from.id, w.to.id, false)));
        }
    }

    /** The picker's back: leaves the match for the scenario list. */
    public void leaveCountrySelect() {
        if (lobbySession() != null) lobbySession().shutdown();
        if (game != null) game.returnToMenu();
        dispose();
    }

    // ==================== screen life cycle ====================

    @Override
    public void show() {
        instance = this;
        GameState.getInstance().mainScreen = this;
        Gdx.input.setInputProcessor(input);
        resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        if (GameState.getInstance().playerCountry == null && !observerMode) showCountrySelect();
    }

    @Override
    public void resize(int width, int height) {
        viewport.update(width, height, false);
        camera.position.set(cameraTarget.x, cameraTarget.y, 0);
        camera.update();
        uiProjection.setToOrtho2D(0, 0, width, height);
        uiProjection.val[Matrix4.M11] = -2.0F / height;
        uiProjection.val[Matrix4.M13] = 1.0F;
    }

    @Override
    public void render(float delta) {
        GameState state = GameState.getInstance();
        if (game != null && game.multiplayerManager != null) game.multiplayerManager.update(delta);
        updateLobby();
        // the pause menu stops the match's time (not a multiplayer match's)
        if (!MapSettings.getInstance().menuRequested || state.multiplayer) state.update(delta);
        announceWars();
        showDemand();
        autosave(state, delta);
        runAutoclickers(state, delta);
        showQueuedEvent();
        checkEndOfGame(state);
        if (epidemicPanel != null) epidemicPanel.sync();
        // a running sabotage or intel operation's bar: what our intelligence knows of the nation
        if (activePanel != null && (activePanel.sabotageActive || activePanel.intelActive) && activePanel.country != null
                && state.playerCountry != null) {
            activePanel.operationProgress = Math.round(activePanel.country.getEspionageLevelFrom(state.playerCountry.getName()));
        }
        if (state.dirty) {
            state.dirty = false;
            refreshSelectionStats();
        }
        TutorialManager.getInstance().checkTriggers(this);
        tickTutorial(delta);
        runConferenceRounds(delta);
        updateCamera(delta);
        updateToasts(delta);
        if (batch == null) return;
        Gdx.gl.glClearColor(0.55F, 0.7F, 0.85F, 1.0F);
        Gdx.gl.glClear(com.badlogic.gdx.graphics.GL20.GL_COLOR_BUFFER_BIT);
        drawMap(delta);
        drawUi(delta);
    }

    /** The mission offer and a finished mission's result (GameState's mission tick opens them). */
    public final app.ui.MissionPopup missionPopup = new app.ui.MissionPopup();
    public final app.ui.MissionResultPanel missionResult = new app.ui.MissionResultPanel();

    /**
     * The pause menu, the end overlay and the war report are parked above the screen when they
     * open (their setVisible, the report's constructor); they slide down to the middle of the
     * screen, the report to its targetY.
     */
    private void slideIn(Panel panel, float delta) {
        if (panel == null || !panel.visible) return;
        int rest = panel == peaceDialog ? (int) peaceDialog.targetY : (UiDraw.screenHeight - panel.height) / 2;
        if (panel.y != rest) {
            int step = Math.max(1, (int) Math.ceil(Math.abs(rest - panel.y) * Math.min(1f, delta * 10f)));
            panel.setY(panel.y < rest ? Math.min(rest, panel.y + step) : Math.max(rest, panel.y - step));
        }
        if (panel == pauseMenu && panel.y == rest) pauseMenu.animating = false;
        if (panel == endGameOverlay) endGameOverlay.panelSlideY = panel.y;
        if (panel == peaceDialog) {
            peaceDialog.slideOffset = panel.y;
            peaceDialog.animationTime += delta;
            peaceDialog.animating = panel.y != rest;
        }
    }

    /** The end of this match was announced (the end overlay shown once). */
    public boolean endAnnounced;

    /**
     * The end of the match: a defeat when the player's land is gone (GameState.gameOver), a victory
     * when no other nation holds land. The end overlay is shown once (a victory offers its
     * one-time trophy) and the match stops.
     */
    private void checkEndOfGame(GameState state) {
        if (endAnnounced || endGameOverlay == null || state.playerCountry == null || state.observerMode || world == null) return;
        boolean victory = false;
        if (!state.gameOver) {
            NationInfo me = world.getPlayerByColor(playerColorKey);
            if (me == null || me.pixels <= 0) return;
            for (NationInfo n : world.playersByColor.values()) if (n != me && n.pixels > 0) return;
            victory = true;
        }
        endAnnounced = true;
        state.gameOver = true;
        state.setSpeed(0);
        endGameOverlay.victory = victory;
        endGameOverlay.hasCharm = victory;
        endGameOverlay.layout();
        endGameOverlay.setVisible(true);
    }

    /** The scripted event the player has to answer (EventsManager's player queue), one at a time. */
    public final app.ui.OptionDialog eventDialog = new app.ui.OptionDialog();

    /** Shows the first event queued for the player; the chosen option is applied and the event leaves the queue. */
    private void showQueuedEvent() {
        events.EventsManager manager = events.EventsManager.getInstance();
        if (eventDialog.active || manager.playerQueue.isEmpty()) return;
        final events.EventsManager.QueuedEvent queued = manager.playerQueue.get(0);
        GameState state = GameState.getInstance();
        String folder = state.scenario != null ? state.scenario.directory : world != null ? world.label : "";
        eventDialog.show(queued.event, queued.country, folder, manager.store.layoutFor(queued.event),
                new app.ui.OptionDialog.OptionListener() {
                    @Override
                    public void onSelect(events.EventOption option) {
                        events.EventsManager.getInstance().resolveOption(queued, option);
                    }
                });
    }

    /** The autoclickers' panel (the HUD's autoclicker button opens it; it takes the input while open). */
    public final app.editor2.AutoclickerPanel autoclickerPanel = new app.editor2.AutoclickerPanel();
    private final float[] clickCarry = new float[2];

    /**
     * Running clickers click for the player at their speed a second: the economy one as a manual
     * click (ManualClickAction from the autoclicker), the diplomacy one as a diplomacy click. The
     * military one has no clicks of its own (its speed is 0).
     */
    private void runAutoclickers(GameState state, float delta) {
        CountryState player = state.playerCountry;
        if (player == null || MapSettings.getInstance().menuRequested) return;
        long now = System.currentTimeMillis();
        for (int type = 0; type < clickCarry.length; type++) {
            boolean running = type == 0 ? player.autoclickerActiveEnd > now && !player.isAutoclickerPaused
                    : player.diploClickerActiveEnd > now && !player.isDiploClickerPaused;
            if (!running) {
                clickCarry[type] = 0f;
                continue;
            }
            clickCarry[type] += delta * WarBalance.autoclickerSpeed(type, player);
            int clicks = (int) clickCarry[type];
            clickCarry[type] -= clicks;
            for (int i = 0; i < clicks; i++) {
                sendAction(type == 0 ? new ru.nortarex.david.cgs.game.actions.ManualClickAction(state.localPlayerId, false, true)
                        : new ru.nortarex.david.cgs.game.actions.ClickDiplomacyAction(state.localPlayerId, false));
            }
        }
    }

    /** Seconds of play since the last autosave. */
    public float autosaveTimer;

    /** Saves to the autosave slot every autosave interval (the settings' minutes; 0 = off) of running play. */
    private void autosave(GameState state, float delta) {
        ru.nortarex.david.cgs.game.GameSettings settings = ru.nortarex.david.cgs.game.GameSettings.getInstance();
        if (settings.autosaveIntervalMinutes <= 0 || state.playerCountry == null || state.gameOver || state.speed == 0
                || MapSettings.getInstance().menuRequested) return;
        autosaveTimer += delta;
        if (autosaveTimer < settings.autosaveIntervalMinutes * 60f) return;
        autosaveTimer = 0f;
        GameFlags.saveGame(0, "autosave", LanguageManager.translate("save_autosave"), true);
    }

    @Override
    public void hide() {
        cancelHold();
    }

    @Override
    public void dispose() {
        if (mapTexture != null) {
            mapTexture.dispose();
            mapTexture = null;
        }
        if (instance == this) instance = null;
        if (GameState.getInstance().mainScreen == this) GameState.getInstance().mainScreen = null;
        if (UiDraw.touchRouter == panels.router) UiDraw.touchRouter = null;
    }

    private void updateCamera(float delta) {
        float ease = Math.min(1.0F, delta * 8.0F);
        if (!panning) {
            camera.position.x += (cameraTarget.x - camera.position.x) * ease;
            camera.position.y += (cameraTarget.y - camera.position.y) * ease;
        } else {
            cameraTarget.set(camera.position.x, camera.position.y);
        }
        camera.zoom += (maxAlpha - camera.zoom) * ease;
        camera.update();
    }

    private void updateToasts(float delta) {
        if (toast != null && (toastTime -= delta) <= 0) toast = null;
        if (hint != null && (hintTime -= delta) <= 0) hint = null;
        if (aimingLaser) {
            laserCharge = Math.min(1.0F, laserCharge + delta);
            laserPulse += delta;
        }
    }

    /** The political map: the colour grid as a texture, read again when the world changes. */
    private void drawMap(float delta) {
        if (world == null || world.colorGrid == null) return;
        mapTextureAge += delta;
        if (mapTexture == null || (world.version != mapTextureVersion && mapTextureAge >= 1.0F)) {
            Pixmap pixels = GameFlags.renderMapPixmap(world.width, world.height, world.colorGrid);
            if (pixels != null) {
                if (mapTexture != null) mapTexture.dispose();
                mapTexture = new Texture(pixels);
                pixels.dispose();
            }
            mapTextureVersion = world.version;
            mapTextureAge = 0;
        }
        if (mapTexture == null) return;
        batch.setProjectionMatrix(camera.combined);
        batch.begin();
        batch.draw(mapTexture, 0, 0, mapSize.width, mapSize.height, 0, 0, (int) mapSize.width, (int) mapSize.height,
                false, true);
        drawBounce(delta);
        drawRoutes(delta);
        batch.end();
    }

    /** The trade view: the player's trade routes with markers moving along them. */
    private void drawRoutes(float delta) {
        GameState state = GameState.getInstance();
        roads.update(delta, state.cityManager, world);
        if (Navigator.getInstance().screenType != Navigator.ScreenType.DEPOSITS) return;
        routeSeconds += delta;
        routes.updateTracks(state, world, roads, mapSize.height);
        routes.drawFlowMarkers(batch, camera.zoom, 1.0F, routeSeconds);
    }

    /**
     * Cells of a colony just launched (x << 16 | y, ConfirmTradeButton fills them), flashed white
     * for 1.5 s and then forgotten.
     */
    public final com.badlogic.gdx.utils.IntSet bounceState = new com.badlogic.gdx.utils.IntSet();
    private float bounceTime;
    private final Color bounceColor = new Color(1, 1, 1, 1);

    private void drawBounce(float delta) {
        if (bounceState.size == 0) {
            bounceTime = 0;
            return;
        }
        bounceTime += delta;
        if (bounceTime >= 1.5F) {
            bounceState.clear();
            return;
        }
        bounceColor.a = 0.6F * (1.0F - bounceTime / 1.5F) * (0.5F + 0.5F * com.badlogic.gdx.math.MathUtils.sin(bounceTime * 12.0F));
        com.badlogic.gdx.utils.IntSet.IntSetIterator it = bounceState.iterator();
        while (it.hasNext) {
            int key = it.next();
            UiDraw.fillRect(batch, key >>> 16, (int) mapSize.height - (key & 0xFFFF) - 1, 1, 1, bounceColor);
        }
    }

    /** The HUD and the panels in UI coordinates (y down), then the modal popups and the toast. */
    private void drawUi(float delta) {
        batch.setProjectionMatrix(uiProjection);
        batch.begin();
        Panel root = panels.root;
        if (root != null && root.visible && !Display.uiHidden) {
            root.updateAnimation(delta);
            root.render(batch);
        }
        slideIn(pauseMenu, delta);
        slideIn(endGameOverlay, delta);
        slideIn(peaceDialog, delta);
        ArrayList<Panel> stack = panels.panels;
        for (int i = 0; i < stack.size(); i++) {
            Panel p = stack.get(i);
            if (p == null || !p.visible) continue;
            p.updateAnimation(delta);
            p.render(batch);
        }
        paintBar = null;
        if (dragging && "conference".equals(mode) && conferenceState != null) drawToolRow();
        else if (dragging && !isColony() && !isIntegrationMode() && !isConcession()) paintBar = paintInput.drawBar(batch);
        else if (dragging && isIntegrationMode()) drawIntegrationRow();
        else if (isConcession()) drawConcessionBar();
        if (board != null && board.active) board.draw(batch);
        if (menu != null && menu.confirmDialog.active) menu.confirmDialog.draw(batch);
        if (menu != null && menu.governmentDesignScreen != null) menu.governmentDesignScreen.draw(batch, delta);
        // the text prompts and the colour picker the panels open (each takes the input while open)
        for (NumberInputDialog prompt : new NumberInputDialog[] {dialogPanel, menu != null ? menu.textPrompt : null}) {
            if (prompt == null || !prompt.active) continue;
            prompt.tick(delta);
            prompt.paint(batch);
        }
        if (assetCache != null && assetCache.visible) {
            assetCache.update(delta);
            assetCache.draw(batch);
        }
        // the flag editor (a released country's flag, a designed government's flag and emblem)
        if (menu != null && menu.flagEditor != null && menu.flagEditor.active) menu.flagEditor.render(batch);
        // the epidemic's treatment panel and its end report (each draws only while up or fading)
        if (sharedState != null) sharedState.render(batch);
        if (rewardPanel != null) rewardPanel.draw(batch);
        // the mission offer (and its confirm dialog) and a mission's result
        missionPopup.render(batch);
        missionResult.render(batch);
        // the upgrades menu's purchase dialog, and the tier choice a purchase brings up
        if (upgradesMenu != null) upgradesMenu.activeModal.draw(batch);
        if (upgradesMenu != null) upgradesMenu.activeModal.renderTier(batch, delta);
        if (eventDialog.isShowing()) {
            eventDialog.layout();
            eventDialog.updateScroll(delta);
            eventDialog.draw(batch);
        }
        autoclickerPanel.draw(batch);
        if (warCard != null) warCard.render(batch);
        demandDialog.render(batch);
        app.util.ParcelZipUtil.drawPendingHighlight(batch);
        drawTutorialHint();
        String text = toast != null ? toast : hint;
        if (text != null) {
            int pad = UiDraw.dp(10);
            int boxW = UiDraw.textWidth(UiDraw.bodyFont, text) + pad * 2;
            int boxH = UiDraw.lineHeight(UiDraw.bodyFont) + pad * 2;
            int x = (UiDraw.screenWidth - boxW) / 2;
            int y = UiDraw.screenHeight - UiDraw.dp(96) - boxH;
            UiDraw.fillRect(batch, x, y, boxW, boxH, new Color(0, 0, 0, 0.75F));
            UiDraw.drawText(x + pad, y + pad, Color.WHITE, batch, text);
        }
        batch.end();
    }

    // ==================== messages ====================

    public void showToast(String text) {
        if (text == null) return;
        toast = text;
        toastTime = 2.5F;
    }

    /** Removes the toast when it is the one of that key. */
    public void dismissToast(String key) {
        if (toast != null && toast.equals(LanguageManager.translate(key))) toast = null;
    }

    /** A hint line over the map (null clears it). */
    public void showHint(String text) {
        hint = text;
        hintTime = text != null ? 4.0F : 0;
        if (worldMap != null) worldMap.showHint(text);
    }

    public void stopFrontCamera(String toastKey) {
        if (cameraFlight != null && cameraFlight.running) {
            cameraFlight.stop();
            showToast(LanguageManager.translate(toastKey));
        }
    }

    // ==================== actions ====================

    /** Sends an action: to the host in multiplayer, else into the match's queue for the next tick. */
    public void sendAction(InputAction action) {
        if (action == null) return;
        MultiplayerManager mp = camera.multiplayer;
        if (mp != null && mp.isMultiplayer()) {
            mp.enqueueAction(action);
        } else {
            GameState.getInstance().queueAction(action);
        }
    }

    public void submitAction(InputAction action) {
        sendAction(action);
    }

    public void queueAction(InputAction action) {
        sendAction(action);
    }

    // ==================== the map and the camera ====================

    /** Screen point to world point (x right, y up from the map's bottom edge). */
    public Vector3 screenToMap(int screenX, int screenY) {
        Vector3 v = new Vector3(screenX, screenY, 0);
        camera.unproject(v, viewport.screenX, viewport.screenY, viewport.screenWidth, viewport.screenHeight);
        return v;
    }

    /** Screen point to world point, as a Vector2. */
    public Vector2 projectToScreen(int screenX, int screenY) {
        Vector3 v = screenToMap(screenX, screenY);
        return new Vector2(v.x, v.y);
    }

    /** Colour key of the nation at the screen point, -1 for none. */
    public int countryIdAt(int screenX, int screenY) {
        Vector3 p = screenToMap(screenX, screenY);
        return worldMap != null ? worldMap.countryIdAt((int) p.x, (int) (mapSize.height - p.y)) : -1;
    }

    public void zoomBy(float amount) {
        maxAlpha = Math.max(0.1F, Math.min(maxScale, maxAlpha * (1.0F + amount * 0.1F)));
    }

    /** Centres the camera on a world point, with the panel width on the left kept free. */
    public void moveCamera(float centerX, float centerY, int leftOffset, float zoom) {
        maxAlpha = Math.max(0.1F, zoom);
        cameraTarget.set(centerX - leftOffset * 0.5F * maxAlpha, mapSize.height - centerY);
    }

    /** Fits the map rectangle (map pixels, y down) into the view right of a panel. */
    public void focusOnArea(int panelWidth, float left, float top, float width, float height) {
        float viewW = Math.max(1, viewport.worldWidth - panelWidth);
        float viewH = Math.max(1, viewport.worldHeight);
        float zoom = Math.max(width / viewW, height / viewH) * 1.2F;
        moveCamera(left + width / 2, top + height / 2, panelWidth, Math.max(0.1F, zoom));
    }

    /** Screen pixels a panel of the given width covers on the left, as a camera offset. */
    public static int panelOffset(int panelWidth) {
        return Math.max(0, panelWidth);
    }

    /** Moves the camera over a nation's centre. */
    public void ensureVisible(int colorKey) {
        if (world == null) return;
        float[] c = world.countryCenter(colorKey);
        if (c != null) cameraTarget.set(c[0], mapSize.height - c[1]);
    }

    /** Shows a nation: the camera goes to it and its diplomacy opens. */
    public void focusProvince(int colorKey) {
        ensureVisible(colorKey);
        if (world != null && world.getPlayerByColor(colorKey) != null) {
            confirmedId = colorKey;
            showDiplomacy();
        }
    }

    /** Map pixels held by the nation, as packed tile keys. */
    public HashSet<Long> getTilesOwnedBy(int colorKey) {
        HashSet<Long> tiles = new HashSet<>();
        if (world == null || world.colorGrid == null) return tiles;
        IntGrid grid = world.colorGrid;
        boolean integration = isIntegrationMode();
        for (int y = 0; y < grid.height; y++) {
            for (int x = 0; x < grid.width; x++) {
                // while integrating, a region's tiles are the conquered cells of that homeland
                if (integration ? world.coreGrid.get(x, y) == colorKey && canSelectCell(x, y) : grid.get(x, y) == colorKey) {
                    tiles.add(packIntPair(x, y));
                }
            }
        }
        return tiles;
    }

    /** The tile key of a map pixel: x in the high 32 bits, y in the low 32. */
    public static long packIntPair(int x, int y) {
        return ((long) x << 32) | (y & 0xFFFFFFFFL);
    }

    /** The flag of a country by name, or -1. */
    /** A nation's flag by name, for a card line that names it. */
    public int findSlot(String name) {
        return flagIdFor(name);
    }

    public int flagIdFor(String name) {
        NationInfo nation = world != null ? world.findPlayerByName(name) : null;
        return nation != null ? app.draw.CountryFlagManager.getInstance().findFlagId(nation.tag, nation.color) : -1;
    }

    /** The player's map colour as 0xRRGGBB. */
    public int getPlayerColorRgb() {
        return playerColorKey;
    }

    /** Where a tutorial link points on screen: the panel the key names, or null. */
    public Rectangle getHighlightRect(String key) {
        Panel p = "dip".equals(key) ? activePanel : "army".equals(key) ? buildQueue : null;
        return p != null && p.visible ? new Rectangle(p.x, p.y, p.width, p.height) : null;
    }

    /** A game event changed the country: the map is redrawn and an open diplomacy panel on it refreshed. */
    @Override
    public void refreshCountry(String name) {
        refreshLabels();
        NationInfo shown = activePanel != null && activePanel.visible ? activePanel.selectedNation : null;
        if (shown != null && shown.name != null && shown.name.equals(name)) activePanel.refresh();
    }

    public void refreshLabels() {
        selectionDirty = true;
        mapTextureVersion = -1;
    }

    public void refreshSnapshot(boolean full) {
        selectionDirty = true;
        if (full) mapTextureVersion = -1;
        if (dialog != null && isIntegrationMode()) fillLandData();
    }

    public void refreshSelection(boolean force) {
        selectionDirty = true;
        if (force) cityLayout.invalidate();
        if (dialog != null && isIntegrationMode()) fillLandData();
    }

    // ==================== panels ====================

    /** Hides the side panels that cover the map. */
    public void hidePanels() {
        hidePanels(-1);
    }

    /** Hides the side panels, except the one with the given index in the stack (-1: none). */
    public void hidePanels(int keep) {
        Panel[] side = {activePanel, buildQueue, buildPanel, ratingPanel, diplomacyPanel, hud2,
                countryInfoPanel, sidePanel, coupPanel, tradePanel, formablesPanel, selectionPanelReleases, cityPanel,
                historyPanel, provincePanel, shopPanel, scenarioPanel, loadGamePanel, territoryScreen};
        for (int i = 0; i < side.length; i++) {
            if (i != keep && side[i] != null && side[i].visible) side[i].setVisible(false);
        }
        if (upgradesMenu != null && upgradesMenu.visible) upgradesMenu.setVisible(false);
        if (researchPanel != null && researchPanel.visible) new app.ui.CloseMenuTask(researchPanel).run();
    }

    /** Closes the menus over the map (panels, upgrades, the console). */
    public void closeMenus() {
        hidePanels();
        if (overlayPanel != null && overlayPanel.visible) overlayPanel.setVisible(false);
        if (contextMenu != null) contextMenu.close();
    }

    /** Closes the popups and dialogs over the map. */
    public void closeOverlays() {
        if (board != null && board.active) board.dismiss();
        if (optionDialog != null && optionDialog.isShowing()) optionDialog.dismiss();
        if (contextMenu != null) contextMenu.close();
        hideOverlays();
    }

    public void hideOverlays() {
        if (bannerPanel != null) bannerPanel.setVisible(false);
        if (countryInfoPanel != null) countryInfoPanel.setVisible(false);
        Tooltip.stickyText = null;
    }

    public boolean isMenuOpen() {
        return pauseMenu != null && pauseMenu.visible;
    }

    public boolean hasOpenDialog() {
        return board != null && board.active || optionDialog != null && optionDialog.isShowing();
    }

    public boolean hasBlockingUi() {
        return hasOpenDialog() || isMenuOpen() || currentTarget() != null;
    }

    public boolean hasHoveredItem() {
        return optionDialog != null && optionDialog.isShowing();
    }

    /** True while a modal (a dialog, the pause menu, the country picker, the end screen) covers the map. */
    public boolean hasPendingOverlay() {
        return hasOpenDialog() || isMenuOpen() || countrySelect != null && countrySelect.visible
                || endGameOverlay != null && endGameOverlay.visible;
    }

    /**
     * True while the country picker is up before the match (its own panels act then; links, the
     * gauge chooser and the map's panels wait).
     */
    public boolean interactive;

    /** True when the match is running and nothing modal covers the map. */
    public boolean isInteractive() {
        return !interactive && !hasPendingOverlay();
    }

    /** The modal that takes input now, or null. */
    public Object currentTarget() {
        if (demandDialog.visible) return demandDialog;
        if (warCard != null && warCard.visible) return warCard;
        if (rewardPanel != null && rewardPanel.hoverEnabled) return rewardPanel;
        if (eventDialog.active) return eventDialog;
        if (missionResult.shown) return missionResult;
        if (missionPopup.visible) return missionPopup;
        if (optionDialog != null && optionDialog.isShowing()) return optionDialog;
        if (contextMenu != null && contextMenu.open) return contextMenu;
        if (epidemicPanel != null && epidemicPanel.shown) return epidemicPanel;
        if (noticePopup != null && noticePopup.shown) return noticePopup;
        if (alertPopup != null && alertPopup.shown) return alertPopup;
        if (diplomacyBar != null && diplomacyBar.shown) return diplomacyBar;
        if (infoPopup != null && infoPopup.shown) return infoPopup;
        if (listPopup != null && listPopup.shown) return listPopup;
        if (helpPopup != null && helpPopup.shown) return helpPopup;
        return getUpgradesPanel();
    }

    /** The upgrades menu's open modal, or null. */
    public ru.nortarex.david.cgs.menus.UpgradesModal getUpgradesPanel() {
        ru.nortarex.david.cgs.menus.UpgradesModal modal = upgradesMenu != null ? upgradesMenu.activeModal : null;
        return modal != null && modal.shown ? modal : null;
    }

    public void touchDownModal(Object modal, int x, int y) {
        if (modal == demandDialog) {
            demandDialog.touchX = x;
            demandDialog.touchY = y;
        }
        if (modal == eventDialog) eventDialog.touchDown(x, y);
        else if (modal == rewardPanel) rewardPanel.pressed = onReportButton(x, y);
        else if (modal == optionDialog) optionDialog.touchDown(x, y);
        else if (modal instanceof ui.Popup) ((ui.Popup) modal).touchDown(x, y);
        else if (modal == epidemicPanel) epidemicPanel.touchDown(x, y);
        else if (modal instanceof ru.nortarex.david.cgs.menus.UpgradesModal) ((ru.nortarex.david.cgs.menus.UpgradesModal) modal).touchDown(x, y);
    }

    private boolean onReportButton(int x, int y) {
        return x >= rewardPanel.buttonX && x <= rewardPanel.buttonX + rewardPanel.buttonWidth
                && y >= rewardPanel.buttonY && y <= rewardPanel.buttonY + rewardPanel.buttonHeight;
    }

    public void touchUpModal(Object modal, int x, int y) {
        if (modal == null) return;
        if (modal == eventDialog) {
            eventDialog.touchUp(x, y);
        } else if (modal == missionResult) {
            // its OK closes the mission's result
            if (x >= missionResult.okButtonX && x <= missionResult.okButtonX + missionResult.okButtonWidth
                    && y >= missionResult.okButtonY && y <= missionResult.okButtonY + missionResult.titleHeight) {
                missionResult.shown = false;
            }
        } else if (modal == missionPopup) {
            // "later" puts the offer away; a path asks to take that mission
            if (missionPopup.isLaterButtonHit(x, y)) {
                missionPopup.visible = false;
            } else {
                int path = missionPopup.slotAt(x, y);
                if (path >= 0) {
                    missionPopup.setSelected(path);
                    missionPopup.showConfirm(path);
                }
            }
        } else if (modal == rewardPanel) {
            // the epidemic report's button closes it
            if (rewardPanel.pressed && onReportButton(x, y)) {
                rewardPanel.hoverEnabled = false;
                rewardPanel.backdrop.startHide();
                isDragging = false;
            }
            rewardPanel.pressed = false;
        }
        else if (modal == optionDialog) optionDialog.touchUp(x, y);
        else if (modal == warCard) {
            if (warCard.contains(x, y)) warCard.dismiss();
        }
        else if (modal == demandDialog) answerDemand(x, y);
        else if (modal instanceof ui.Popup) ((ui.Popup) modal).touchUp(x, y);
        else if (modal == epidemicPanel) epidemicPanel.touchUp(x, y);
        else if (modal instanceof ru.nortarex.david.cgs.menus.UpgradesModal) ((ru.nortarex.david.cgs.menus.UpgradesModal) modal).touchUp(x, y);
    }

    public static void dragModal(MapScreen screen, Object modal, int x, int y) {
        if (modal == null) return;
        if (modal == screen.optionDialog) screen.optionDialog.touchDragged(x, y);
        else if (modal instanceof ui.Popup) ((ui.Popup) modal).touchDragged(x, y);
        else if (modal == epidemicPanel) epidemicPanel.touchDragged(x, y);
        else if (modal instanceof ru.nortarex.david.cgs.menus.UpgradesModal) ((ru.nortarex.david.cgs.menus.UpgradesModal) modal).touchDragged(x, y);
    }

    /** The alert window when it is up, else null. */
    public static Window getActiveWindow(MapScreen screen) {
        return screen.alertPanel != null && screen.alertPanel.visible ? screen.alertPanel : null;
    }

    /** Escape on the map: clears the selected country unless a panel is open over its panel; true when it did. */
    public static boolean dismissSelection(MapScreen screen) {
        ArrayList<Panel> stack = screen.panels.panels;
        for (int i = stack.size() - 1; i >= 0 && stack.get(i) != screen.activePanel; i--) {
            if (stack.get(i) != null && stack.get(i).isShowing()) return false;
        }
        if (screen.activePanel != null && screen.activePanel.visible) {
            screen.activePanel.setVisible(false);
            screen.confirmedId = -1;
            return true;
        }
        return false;
    }

    /**
     * Escape: cancels the open dialog as its Cancel does, else runs the back step of the topmost
     * visible panel of the stack (the pause menu's closes it as its resume row does); a panel
     * without one is hidden. True when something was closed.
     */
    public static boolean handleBack(MapScreen screen) {
        OptionDialog dialog = screen.optionDialog;
        if (dialog != null && dialog.isShowing()) {
            Runnable cancel = dialog.onCancel;
            dialog.hide();
            if (cancel != null) cancel.run();
            return true;
        }
        ArrayList<Panel> stack = screen.panels.panels;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Panel p = stack.get(i);
            if (p != null && p.isShowing() && p != screen.countrySelect) {
                if (!p.isBlocking()) p.setVisible(false);
                return true;
            }
        }
        if (screen.upgradesMenu != null && screen.upgradesMenu.visible) {
            screen.upgradesMenu.setVisible(false);
            return true;
        }
        return false;
    }

    /** Map hotkeys: D diplomacy, M military, U upgrades (when not hiding the UI), T trade. */
    public static boolean handleHotkey(MapScreen screen, int keycode) {
        switch (keycode) {
            case 32: // D
                screen.openDiplomacy();
                return true;
            case 41: // M
                screen.onMilitaryPressed();
                return true;
            case 48: // T
                screen.openDeposits();
                return true;
            default:
                return false;
        }
    }

    public static boolean isIntroShowing(MapScreen screen) {
        return screen.intro != null && screen.intro.progress < 1.0F;
    }

    public static void skipIntro(MapScreen screen) {
        if (screen.intro != null) screen.intro.progress = 1.0F;
    }

    /** The secret code's reward: a charm of the playing trophy; its name, or null when none is left. */
    public static String grantCharm(MapScreen screen, boolean full) {
        return describeCharm(screen, !full);
    }

    /** Grants the end screen's charm and returns its name (null when nothing could be granted). */
    public static String describeCharm(MapScreen screen, boolean silhouette) {
        CharmCollection charms = CharmCollection.getInstance();
        CharmCollection.Item item = charms.grant(silhouette ? ItemKind.SILHOUETTE : ItemKind.COUNTRY_FLAG,
                screen != null && screen.world != null ? screen.world.label : "", 0, CharmCollection.Target.PLAY);
        if (item == null) return null;
        charms.save();
        return item.path;
    }

    /** The tutorial's instruction window: the current step's hint, drawn over the panels. */
    public final ru.nortarex.david.cgs.game.ControlPanel tutorialPanel = new ru.nortarex.david.cgs.game.ControlPanel();

    /**
     * Each frame of a running tutorial: the step's clocks run, a step whose done check holds moves
     * on, and a step not done when its wait is over runs its onComplete (which brings back the view
     * the step needs) and waits again.
     */
    private void tickTutorial(float delta) {
        TutorialManager tm = TutorialManager.getInstance();
        if (!tm.isActive() || tm.paused) return;
        tm.stepTimer += delta;
        tm.stepElapsed += delta;
        tm.updateCanAdvance();
        if (tm.stepDone) {
            tm.nextStep();
        } else if (tm.isStepReady()) {
            tm.stepTimer = 0f;
            Runnable hook = tm.currentStep().onComplete;
            if (hook != null) hook.run();
        }
    }

    /** The current step's hint, pointing at its HUD button, upgrades row or panel element where that shows. */
    private void drawTutorialHint() {
        TutorialManager tm = TutorialManager.getInstance();
        ru.nortarex.david.cgs.game.Analytics step = tm.isActive() ? tm.currentStep() : null;
        if (step == null) return;
        String tag = step.targetTag;
        ui.cell.BaseActor target = tag != null && menu != null ? menu.findWidget(tag) : null;
        if (target == null && tag != null && upgradesMenu != null && upgradesMenu.visible) {
            for (ui.cell.BaseActor row : upgradesMenu.children) if (row != null && tag.equalsIgnoreCase(row.title)) target = row;
        }
        // the war report's peace button, the conference's select-all and sign buttons, or the HUD button of the second tag
        if (target == null && "wr_dictate".equals(tag) && peaceDialog != null && peaceDialog.visible) target = peaceDialog.peaceButton;
        if (target == null && tag != null && tag.startsWith("peace_") && blurTool != null && blurTool.visible) {
            target = "peace_sign".equals(tag) ? blurTool.signButton : blurTool.selectAllButton;
        }
        if (target == null && step.altTag != null && menu != null) target = menu.findWidget(step.altTag);
        Rectangle area = target != null && target.visible ? new Rectangle(target.x, target.y, target.width, target.height) : null;
        // else the diplomacy panel's element of the step's tag, or of its second tag
        if (area == null && tag != null && activePanel != null) area = activePanel.hitAreaFor(tag);
        if (area == null && step.altTag != null && activePanel != null) area = activePanel.hitAreaFor(step.altTag);
        tutorialPanel.alpha = 1f;
        tutorialPanel.typeProgress = tm.stepElapsed;
        // no menu: the card would keep above a bar at the screen's bottom, and the HUD's bar is at the top
        tutorialPanel.drawTutorialHint(batch, step, area, null, this,
                UiDraw.screenWidth, UiDraw.screenHeight, step.category != ru.nortarex.david.cgs.game.Analytics.EventCategory.ANY_CLICK);
    }

    /** A press while the tutorial's step only asks for a tap to continue moves the tutorial on. */
    public boolean handleTutorialInput() {
        TutorialManager tm = TutorialManager.getInstance();
        ru.nortarex.david.cgs.game.Analytics step = tm.isActive() ? tm.currentStep() : null;
        if (step == null || step.category != ru.nortarex.david.cgs.game.Analytics.EventCategory.ANY_CLICK) return false;
        tm.nextStep();
        return true;
    }

    public boolean acceptTap(int pointer) {
        return !suppressTap && currentTarget() == null && !isMenuOpen();
    }

    /** One-finger drags pan the map (and taps do nothing) in the cinematic view; elsewhere taps click. */
    public boolean isDragPanMode() {
        return Navigator.getInstance().screenType == Navigator.ScreenType.CINEMATIC && !aimingLaser && !draggingCountry;
    }

    public void cancelHold() {
        holdPointer = -1;
        holdState = 0;
    }

    /** A tap on the map: a city site, a nuke target, or the nation there opens in diplomacy. */
    public void onTap(float x, float y, int button) {
        Vector3 p = screenToMap((int) x, (int) y);
        int mapX = (int) p.x;
        int mapY = (int) (mapSize.height - p.y);
        if (worldMap != null && worldMap.pickingCitySite) {
            worldMap.pickedTileX = mapX;
            worldMap.pickedTileY = mapY;
            worldMap.pickingCitySite = false;
            final CityFoundingCallback namer = new CityFoundingCallback(this, GameState.getInstance().cityManager,
                    mapX, mapY, GameState.getInstance().playerCountry);
            namer.onStart();
            dialogPanel.open(LanguageManager.translate("city_name_title"), "", LanguageManager.translate("city_name_hint"),
                    new NumberInputDialog.Listener() {
                        @Override
                        public void onConfirm(String text) {
                            namer.onNameEntered(text);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
            return;
        }
        // The uprising panel's map step: the tapped tile is where the uprising starts.
        if (uprisingPanel != null && uprisingPanel.visible && uprisingPanel.isPicking()) {
            uprisingPanel.confirmPickAt(mapX, mapY);
            return;
        }
        int id = worldMap != null ? worldMap.countryIdAt(mapX, mapY) : -1;
        if (hud != null && hud.nukeMode && hud.nukeArmed && id != -1) {
            askNuke(id, mapX, mapY);
            return;
        }
        // With the nuke button on but not armed, a tap on our land works on a missile silo there.
        if (hud != null && hud.nukeMode && !hud.nukeArmed && id != -1 && id == playerColorKey) {
            sendAction(new ru.nortarex.david.cgs.game.actions.ClickBuildSiloAction(GameState.getInstance().localPlayerId,
                    playerColorKey, mapX, mapY, 1));
            showToast(LanguageManager.translate("nuke_silo_built"));
            return;
        }
        // In air defence mode a tap on our land works on an air defence site there.
        if (hud != null && hud.airDefenseMode && id != -1 && id == playerColorKey) {
            sendAction(new ru.nortarex.david.cgs.game.actions.ClickBuildAirDefenseAction(GameState.getInstance().localPlayerId,
                    playerColorKey, mapX, mapY, 1));
            showToast(LanguageManager.translate("air_defense_built"));
            return;
        }
        if (id == -1) {
            hidePanels();
            // A tap on free land next to the player's opens the colony callout there.
            if (menu != null && canFoundColony() && world.blockedCells.isFreeLand(mapX, mapY)) menu.claimants.open(mapX, mapY);
            return;
        }
        if (busy && activeSlot != -1) {
            askProxyWar(id);
            return;
        }
        // a tap on one of our cities shows it
        CityManager cities = GameState.getInstance().cityManager;
        int city = cities != null && id == playerColorKey && armyPlanSlot < 0 ? cities.nearestCity(mapX, mapY) : -1;
        if (city >= 0 && cities.coalitionIds[city] == playerColorKey) {
            hidePanels();
            showCityPanel(city);
            return;
        }
        if (armyPlanSlot >= 0 && placeArmyPlan(id, mapX, mapY)) return;
        if (clickMap(id, mapX, mapY)) return;
        SoundManager.getInstance().play(SoundManager.SoundEffect.SELECT);
        if (interactive) {
            selectCountry(world.getPlayerByColor(id));
        } else if (id == playerColorKey) {
            openCountryDetails(GameState.getInstance().playerCountry);
        } else {
            confirmedId = id;
            showDiplomacy();
            if (id == TutorialManager.getInstance().getTargetId()) TutorialManager.getInstance().onClickEvent("dip_select_other", ru.nortarex.david.cgs.game.Analytics.EventCategory.CLICK_UI);
        }
    }

    /**
     * A click of the running match in the view's own sense: the economy view earns gold on the
     * player's land, the diplomacy view diplomacy points, the military view attacks an enemy the
     * player is at war with. The tutorial hears of it. False when the tap is no such click.
     */
    private boolean clickMap(int id, int mapX, int mapY) {
        GameState state = GameState.getInstance();
        if (interactive || state.playerCountry == null || observerMode || world == null) return false;
        Navigator.ScreenType view = Navigator.getInstance().screenType;
        String tag;
        if (view == Navigator.ScreenType.ECONOMY && id == playerColorKey) {
            sendAction(new ru.nortarex.david.cgs.game.actions.ManualClickAction(state.localPlayerId, false, mapX, mapY));
            tag = "map_eco_own";
        } else if (view == Navigator.ScreenType.DIPLOMACY && id == playerColorKey) {
            sendAction(new ru.nortarex.david.cgs.game.actions.ClickDiplomacyAction(state.localPlayerId, false));
            tag = "map_dip_own";
        } else if (view == Navigator.ScreenType.MILITARY && id != playerColorKey && world.isAtWar(playerColorKey, id)) {
            ru.nortarex.david.cgs.game.PlayerState ps = state.playerState;
            float power = ps != null ? ps.clickPowerLevel : 1;
            sendAction(new ru.nortarex.david.cgs.game.actions.ClickAttackAction(state.localPlayerId, playerColorKey, id, power,
                    mapX, mapY, false));
            tag = "map_war_enemy";
        } else {
            return false;
        }
        TutorialManager.getInstance().onClickEvent(tag, ru.nortarex.david.cgs.game.Analytics.EventCategory.CLICK_MAP);
        return true;
    }

    /** The proxy war's target was tapped: the war is sent on OK, the pending choice dropped on cancel. */
    private void askProxyWar(int targetKey) {
        NationInfo target = world != null ? world.getPlayerByColor(targetKey) : null;
        if (target == null || targetKey == activeSlot) return;
        selectedId = targetKey;
        final ExecutePendingWarTask send = new ExecutePendingWarTask(this);
        final CancelPendingWarTask drop = new CancelPendingWarTask(this);
        menu.confirmDialog.showWithLabels(LanguageManager.translate("proxy_war_tooltip"), target.getDisplayName(),
                LanguageManager.translate("menu_yes"), LanguageManager.translate("menu_cancel"),
                new app.editor2.ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        send.run();
                    }

                    @Override
                    public void onCancel() {
                        drop.run();
                    }
                });
    }

    private void askNuke(int targetKey, int mapX, int mapY) {
        WarManager.Launcher silo = null;
        if (world != null) {
            for (WarManager.Launcher l : world.listeners2) {
                if (l.ownerColorKey == playerColorKey) {
                    silo = l;
                    break;
                }
            }
        }
        if (silo == null) {
            showToast(LanguageManager.translate("nuke_no_silo"));
            return;
        }
        menu.confirmDialog.showWithLabels(LanguageManager.translate("nuke_confirm_title"),
                LanguageManager.translate("nuke_confirm_desc"), LanguageManager.translate("menu_yes"),
                LanguageManager.translate("menu_cancel"),
                new DeferredTaskRunnable(this, GameState.getInstance().playerCountry, silo, mapX, mapY, targetKey));
    }

    /** Fires a nuke from the silo at the map point of the target nation. */
    public void launchNuke(WarManager.Launcher silo, int x, int y, int targetKey) {
        if (silo == null) return;
        sendAction(new LaunchNukeAction(GameState.getInstance().localPlayerId, silo.x, silo.y, x, y, silo.ownerColorKey, targetKey));
        if (hud != null) hud.nukeArmed = false;
        showToast(LanguageManager.translate("nuke_launched"));
    }

    /** Fires count nukes from the country's silos at the nation's centre. */
    public void launchNukes(CountryState country, int count, NationInfo target) {
        if (world == null || target == null) return;
        float[] c = world.countryCenter(target.id);
        if (c == null) return;
        int fired = 0;
        for (WarManager.Launcher l : world.listeners2) {
            if (fired >= count) break;
            if (l.ownerColorKey != playerColorKey) continue;
            launchNuke(l, (int) c[0], (int) c[1], target.id);
            fired++;
        }
    }

    // ==================== HUD modes ====================

    public void onMilitaryPressed() {
        hidePanels();
        if (menu != null) menu.setScreen(BuildMode.eMILITARY);
        Navigator.getInstance().setScreen(Navigator.ScreenType.MILITARY);
        if (buildQueue != null) buildQueue.setVisible(true);
    }

    public void openDiplomacy() {
        hidePanels();
        if (menu != null) menu.setScreen(BuildMode.eDIPLOMACY);
        Navigator.getInstance().setScreen(Navigator.ScreenType.DIPLOMACY);
        if (confirmedId != -1 && world != null && world.getPlayerByColor(confirmedId) != null) showDiplomacy();
    }

    /** Opens the diplomacy panel on the nation in confirmedId. */
    public void showDiplomacy() {
        if (activePanel == null || world == null) return;
        NationInfo info = world.getPlayerByColor(confirmedId);
        if (info == null) return;
        hidePanels();
        activePanel.setNation(info);
        activePanel.setVisible(true);
    }

    public void setSelectedRegion(NationInfo nation) {
        if (nation == null) return;
        confirmedId = nation.id;
        selectedNationId = nation.id;
        Navigator.getInstance().selectedNation = nation.id;
    }

    public void declareWarOnTarget() {
        if (confirmedId == -1 || confirmedId == playerColorKey) return;
        sendAction(new ru.nortarex.david.cgs.game.actions.DeclareWarAction(GameState.getInstance().localPlayerId,
                playerColorKey, confirmedId));
    }

    public void openDeposits() {
        hidePanels();
        if (menu != null) menu.setScreen(BuildMode.eTRADE);
        Navigator.getInstance().setScreen(Navigator.ScreenType.DEPOSITS);
        if (hud2 != null) hud2.setVisible(true);
    }

    public void openUpgrades(CGSUpgradesMenu.UpgradeCategory category, CGSUpgradesMenu.UpgradeItem item) {
        hidePanels();
        if (menu != null) menu.setScreen(BuildMode.eUPGRADES);
        Navigator.getInstance().setScreen(Navigator.ScreenType.ECONOMY);
        if (upgradesMenu == null) return;
        upgradesMenu.setCategory(category);
        upgradesMenu.setItem(item);
        upgradesMenu.setVisible(true);
    }

    /** True while a building purchase waits for its confirmation. */
    public boolean isBuildPending() {
        return upgradesMenu != null && upgradesMenu.activeModal != null && upgradesMenu.activeModal.shown;
    }

    public void openArmyOverview() {
        onMilitaryPressed();
        if (buildQueue != null) buildQueue.selectTab(0);
    }

    public void openCountryDetails(CountryState country) {
        if (country == null || countryInfoPanel == null) return;
        hidePanels();
        countryInfoPanel.showCountry(country);
    }

    public void openWar(WarManager.War war) {
        onMilitaryPressed();
        showResult(war);
    }

    /** Shows the war's report panel. */
    public void showResult(WarManager.War war) {
        if (peaceDialog == null || war == null) return;
        peaceDialog.report = peaceDialog.selectedWar = war;
        peaceDialog.refreshState();
        peaceDialog.setVisible(true);
    }

    public void choosePolicy(int policyId) {
        CountryState player = GameState.getInstance().playerCountry;
        if (player == null || policyId < 0) return;
        // The chosen track takes the player's focus slot that already holds it, else a free one.
        int slot = InstitutionRules.focusSlotOf(policyId, player);
        if (slot < 0) slot = InstitutionRules.findFreeFocusSlot(player);
        if (slot >= 0) InstitutionRules.setFocusSlot(player, slot, policyId);
    }

    /** A link from a tooltip or button opens the budget menu on a section. */
    public void applyMenuSelection(BudgetMenu.Section section) {
        hidePanels();
        if (budgetMenu != null) budgetMenu.open(section);
    }

    public void applyMenuSelection(MenuSelections.Selection selection) {
        if (selection != null) applyMenuSelection(selection.section);
    }

    /** Opens the budget (the diplomacy panel's budget button, a budget link without a section). */
    public void onRelease() {
        applyMenuSelection((BudgetMenu.Section) null);
    }

    public void showCityPanel(int cityIndex) {
        if (cityPanel == null) return;
        cityPanel.cityIndex = cityIndex;
        cityPanel.activate();
    }

    /** Clears the epidemic and event state the city event left on the map. */
    public void clearState() {
        hint = null;
        toast = null;
    }

    /** The Android back key on a side screen: closes the colony tools. */
    public void closeScreen() {
        cancelMode();
    }

    // ==================== sandbox ====================

    public void selectCountry(NationInfo nation) {
        if (nation == null) return;
        if (countrySelect != null && countrySelect.visible) {
            countrySelect.setCountry(nation);
            ensureVisible(nation.id);
            return;
        }
        GameState state = GameState.getInstance();
        selectedCountry = worldMap != null ? worldMap.getCountry(nation.id) : null;
        selectedCountryId = nation.id;
        countrySelected = selectedCountry != null;
        ensureVisible(nation.id);
        if (countrySelected && state.sandboxEnabled && countryEditor != null) countryEditor.open(selectedCountry);
    }

    public void deselectCountry() {
        selectedCountry = null;
        selectedCountryId = -1;
        countrySelected = false;
        draggingCountry = false;
        if (countryEditor != null) countryEditor.setVisible(false);
    }

    /** Applies a sandbox modifier tab of the editor toolbar to the dropped-on country. */
    public void applyModifier(int tab, CountryState target) {
        boolean applied = EditorToolbar.applyModifier(tab, selectedCountry, target);
        SoundManager.getInstance().play(applied ? SoundManager.SoundEffect.UI_MODIFIER_APPLY : SoundManager.SoundEffect.DENIED);
    }

    /** Locks the player to the country (or unlocks; null toggles); returns the console's answer. */
    public String setCountryLock(Boolean lock) {
        GameState state = GameState.getInstance();
        boolean want = lock != null ? lock : !state.sandboxCountryLocked;
        state.sandboxCountryLocked = want;
        locked = want;
        return want ? "Country lock: on" : "Country lock: off";
    }

    // ==================== painting a selection of map cells ====================

    public boolean paintFlag;
    /** The rects of the tool bar PaintInputHandler takes taps on in the modes without a panel of their own, while it is drawn. */
    public int[][] paintBar;

    /**
     * Starts picking cells of the target nation: attacker and target are colour keys, mode names
     * the deal ("conference", "concession", "colony", "integration", "claim", "peace" ...),
     * initial holds packed tiles to start from, and callback hears the result.
     */
    public void startPainting(int attackerKey, int targetKey, String mode, AbstractSet initial, boolean flag,
                              Callback2 callback) {
        hidePanels();
        dragging = true;
        this.mode = mode;
        paintFlag = flag;
        affiliation = attackerKey;
        hoverIndex = targetKey;
        paintCallback = callback;
        releasableUnit = findReleasableUnit();
        tool = toolName = "brush";
        modeName = "draw";
        selectedCells.clear();
        pendingTiles.clear();
        if (initial != null) {
            for (Object o : initial) {
                if (o instanceof Long && PixelSet.isPackable((Long) o)) selectedCells.addPixel((Long) o);
            }
        }
        minX = minY = Integer.MAX_VALUE;
        maxX = maxY = Integer.MIN_VALUE;
        drawOrder = colSpan = -1;
        cityLayout.reset();
        cityLayout.invalidate();
        if (blurTool != null) blurTool.setVisible("conference".equals(mode));
        if (brushPreview != null && !"colony".equals(mode)) brushPreview.setVisible(false);
        if (dialog != null) dialog.setVisible("integration".equals(mode));
        refreshSelectionStats();
    }

    public void startProvinceSelection(int attackerKey, int targetKey, String mode, AbstractSet initial, boolean flag,
                                       Callback2 callback) {
        startPainting(attackerKey, targetKey, mode, initial, flag, callback);
    }

    public void openProvinceSelection(int attackerKey, int targetKey, String mode, AbstractSet initial, boolean flag,
                                      Callback2 callback) {
        if (board != null && board.active) board.dismiss();
        startPainting(attackerKey, targetKey, mode, initial, flag, callback);
    }

    /** Leaves painting; the selection and the callback are handed back to the caller. */
    private Callback2 endPainting() {
        Callback2 callback = paintCallback;
        paintCallback = null;
        dragging = false;
        mode = null;
        isFilling = isBlended = closingMenu = false;
        if (dialog != null) dialog.setVisible(false);
        cityLayout.reset();
        return callback;
    }

    /**
     * The apply button (the tool row's button that refuses an empty selection, the integration
     * panel's priced button, the conference's last step): the painted cells go to the callback.
     */
    public void resetMode() {
        if (!dragging) return;
        if (selectedCells.isEmpty() && !"colony".equals(mode)) {
            showToast(LanguageManager.translate("toast_must_paint_one"));
            return;
        }
        PixelSet picked = new PixelSet(selectedCells);
        Callback2 callback = endPainting();
        if (callback != null) callback.onSelectionChanged(picked);
    }

    /** The close button (or a cancel, or the end of a deal already sent): painting ends and the callback hears a reset. */
    public void confirmPending() {
        if (!dragging) return;
        Callback2 callback = endPainting();
        if (callback != null) callback.onReset();
    }

    public void cancelMode() {
        if (dragging) {
            confirmPending();
        }
        cancelArmyPlan();
        relocating = false;
        if (worldMap != null) worldMap.pickingCitySite = false;
        if (brushPreview != null) brushPreview.setVisible(false);
        MapSettings.getInstance().showFreeLand = false;
    }

    public boolean isColony() {
        return dragging && "colony".equals(mode);
    }

    public boolean isColonyMode() {
        return isColony() || brushPreview != null && brushPreview.visible;
    }

    public boolean isIntegrationMode() {
        return dragging && "integration".equals(mode);
    }

    public boolean isConcession() {
        return dragging && "concession".equals(mode);
    }

    /** Modes where the picked land changes hands by a deal (not a war). */
    public boolean isTerritoryDeal() {
        return "claim".equals(mode) || "ally_cede".equals(mode) || "ultimatum".equals(mode) || "lease".equals(mode)
                || "purchase".equals(mode);
    }

    /**
     * True in a territory deal when some of the target nation's land is held by the other side of
     * the deal (then only that land counts); set when painting starts.
     */
    public boolean hasReleasableUnit() {
        return releasableUnit;
    }

    private boolean releasableUnit;

    private boolean findReleasableUnit() {
        if (!isTerritoryDeal() || affiliation == hoverIndex || world == null) return false;
        for (int y = 0; y < world.height; y++) {
            for (int x = 0; x < world.width; x++) {
                if (world.colorGrid.get(x, y) == hoverIndex && world.getOwner(x, y) == affiliation) return true;
            }
        }
        return false;
    }

    public boolean isPlacementMode() {
        return worldMap != null && worldMap.pickingCitySite;
    }

    /** 0 brush, 1 fill, 2 whole regions (the integration tool row). */
    public void setPaintMode(int paintMode) {
        this.paintMode = paintMode;
        tool = paintMode == 1 ? "fill" : "brush";
    }

    public int getBrushMode() {
        return paintMode;
    }

    /** Can the painted selection hold this map cell in the current mode? */
    public boolean canSelectCell(int x, int y) {
        if (world == null || x < 0 || y < 0 || x >= world.width || y >= world.height) return false;
        if ("colony".equals(mode)) {
            return world.blockedCells != null && world.blockedCells.isFreeLand(x, y);
        }
        int color = world.colorGrid.get(x, y);
        if ("sandbox".equals(mode)) return color != -1 && color != hoverIndex;
        if ("integration".equals(mode)) {
            // conquered land of the player not yet integrated (of the region's homeland when one is given)
            int home = world.coreGrid.get(x, y);
            return color == playerColorKey && world.ownerGrid2.get(x, y) == playerColorKey && home != -1
                    && home != playerColorKey && (hoverIndex == playerColorKey || home == hoverIndex)
                    && !world.transferMask.isSetCell(x, y);
        }
        if (hasReleasableUnit()) return color == hoverIndex && world.getOwner(x, y) == affiliation;
        return color == hoverIndex || world.ownerGrid2.get(x, y) == hoverIndex;
    }

    /** Adds (draw) or removes (erase) one cell; true when the selection changed. */
    private boolean touchCell(int x, int y) {
        if (!canSelectCell(x, y)) return false;
        long key = packIntPair(x, y);
        boolean changed;
        if ("erase".equals(modeName)) {
            changed = selectedCells.removePixel(key);
            if (changed) pendingTiles.addPixel(key);
        } else {
            changed = selectedCells.addPixel(key);
            if (changed) pendingTiles.removePixel(key);
        }
        if (changed) {
            cityLayout.onCellTouched(x, y, !"erase".equals(modeName));
            if (x < minX) minX = x;
            if (x > maxX) maxX = x;
            if (y < minY) minY = y;
            if (y > maxY) maxY = y;
        }
        return changed;
    }

    /** One brush stamp under the screen point. */
    public void paintAt(int screenX, int screenY) {
        Vector3 p = screenToMap(screenX, screenY);
        stampMap(p.x, mapSize.height - p.y);
        refreshSelectionStats();
    }

    private void stampMap(float cx, float cy) {
        float r = Math.max(0.5F, brushSize * 0.5F * camera.zoom);
        int x0 = (int) Math.floor(cx - r), x1 = (int) Math.ceil(cx + r);
        int y0 = (int) Math.floor(cy - r), y1 = (int) Math.ceil(cy + r);
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                float dx = x + 0.5F - cx, dy = y + 0.5F - cy;
                if (dx * dx + dy * dy <= r * r) touchCell(x, y);
            }
        }
    }

    /** Brush stamps along the screen segment, close enough to leave no gaps. */
    public static void stampLine(MapScreen screen, float fromX, float fromY, int toX, int toY) {
        Vector3 a = screen.screenToMap((int) fromX, (int) fromY);
        Vector3 b = screen.screenToMap(toX, toY);
        float h = screen.mapSize.height;
        float ax = a.x, ay = h - a.y, bx = b.x, by = h - b.y;
        float len = Vector2.len(bx - ax, by - ay);
        float step = Math.max(0.5F, screen.brushSize * 0.25F * screen.camera.zoom);
        int n = Math.max(1, (int) Math.ceil(len / step));
        for (int i = 0; i <= n; i++) {
            float t = (float) i / n;
            screen.stampMap(ax + (bx - ax) * t, ay + (by - ay) * t);
        }
        screen.refreshSelectionStats();
    }

    /** Fills the connected selectable cells from a map cell (4 neighbours). */
    public void floodFillSelect(int x, int y) {
        if (!canSelectCell(x, y)) return;
        boolean erase = "erase".equals(modeName);
        ArrayDeque<long[]> queue = new ArrayDeque<>();
        HashSet<Long> seen = new HashSet<>();
        queue.add(new long[] {x, y});
        seen.add(packIntPair(x, y));
        while (!queue.isEmpty()) {
            long[] c = queue.poll();
            int cx = (int) c[0], cy = (int) c[1];
            touchCell(cx, cy);
            for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int nx = cx + d[0], ny = cy + d[1];
                long key = packIntPair(nx, ny);
                if (seen.contains(key) || !canSelectCell(nx, ny)) continue;
                if (erase != selectedCells.containsPixel(key)) continue;
                seen.add(key);
                queue.add(new long[] {nx, ny});
            }
        }
        refreshSelectionStats();
    }

    /**
     * Closes the gaps of the selection: every selectable cell not yet picked whose four neighbours
     * are picked joins it. Returns how many cells were added.
     */
    public int claimRegion(boolean fillHoles) {
        if (world == null || selectedCells.isEmpty()) return 0;
        int[] bounds = new int[4];
        if (!selectedCells.getBounds(bounds)) return 0;
        ArrayList<Long> add = new ArrayList<>();
        for (int y = bounds[1]; y <= bounds[3]; y++) {
            for (int x = bounds[0]; x <= bounds[2]; x++) {
                long key = packIntPair(x, y);
                if (selectedCells.containsPixel(key) || !canSelectCell(x, y)) continue;
                int around = 0;
                if (selectedCells.containsPixel(packIntPair(x + 1, y))) around++;
                if (x > 0 && selectedCells.containsPixel(packIntPair(x - 1, y))) around++;
                if (selectedCells.containsPixel(packIntPair(x, y + 1))) around++;
                if (y > 0 && selectedCells.containsPixel(packIntPair(x, y - 1))) around++;
                if (around == 4 || fillHoles && around == 3) add.add(key);
            }
        }
        for (long key : add) {
            selectedCells.addPixel(key);
            pendingTiles.removePixel(key);
        }
        if (!add.isEmpty()) cityLayout.invalidate();
        refreshSelectionStats();
        return add.size();
    }

    /** Recomputes what the tool panels show about the selection (its size and weight). */
    public void refreshSelectionStats() {
        selectionDirty = true;
        if (brushPreview != null && isColony()) {
            // the colony menu's plan of the painted land, priced from its first cell as the send does
            GameState state = GameState.getInstance();
            long seed = selectedCells.isEmpty() ? -1L : selectedCells.iterator().next();
            brushPreview.selectedColony = seed < 0 ? null : state.colonyRules.planWithPixels(state, world, state.playerCountry,
                    playerColorKey, selectedCells, (int) (seed >> 32), (int) seed);
        }
        if (blurTool != null && conferenceState != null) {
            // the conference panel's take and points: the figures remainingSpace and the sign weigh
            blurTool.pointsSpent = selectedCells.size();
            blurTool.givenAway = clearedTiles.size();
            blurTool.turn = conferenceState.lastIndex != -1 ? countAvailableTargets(conferenceState, conferenceState.lastIndex, selectedCells) : 0;
            blurTool.updateSelection();
        }
        if (dialog != null && isIntegrationMode()) fillLandData();
    }

    /** The integration panel's figures: the player's conquered regions, the painted cells and their price. */
    private void fillLandData() {
        CountryState player = GameState.getInstance().playerCountry;
        LandIntegrationScreen.LandState data = new LandIntegrationScreen.LandState();
        if (player != null && world != null) {
            java.util.HashMap<Integer, Integer> picked = new java.util.HashMap<>();
            for (long key : selectedCells) picked.merge(world.coreGrid.get((int) (key >> 32), (int) key), 1, Integer::sum);
            data.selectedCount = selectedCells.size();
            data.cost = player.integrationCostFor(WarBalance.scaledCount(selectedCells.size()), playerColorKey);
            data.treasury = player.getGold();
            for (CountryState.ConqueredRegion r : player.landIntegrations) {
                if (r == null) continue;
                LandIntegrationScreen.RegionInfo info = new LandIntegrationScreen.RegionInfo();
                info.regionId = r.homelandKey;
                info.regionName = r.homelandName != null ? r.homelandName : "";
                info.totalSlots = (int) r.cells;
                info.usedSlots = (int) r.integratedCells;
                info.reservedSlots = (int) Math.max(0f, r.paidCells - r.integratedCells);
                info.assignedSlots = picked.getOrDefault(r.homelandKey, 0);
                info.price = player.integrationCostFor(CountryState.unpaidCells(r), r.homelandKey);
                data.maxSlots += info.freeSlots();
                data.regions.add(info);
            }
        }
        dialog.landData = data;
        dialog.refreshButtons();
    }

    public void addTrailPoint(int x, int y) {
        dragStart2.add(x, y);
    }

    public static void updateHover(MapScreen screen, int x, int y) {
        screen.hoverX = x;
        screen.hoverY = y;
        if (screen.flipped) {
            // the trail holds map cells (y flipped as onTap does), as its first point does
            Vector3 p = screen.screenToMap(x, y);
            screen.addTrailPoint((int) p.x, (int) (screen.mapSize.height - p.y));
        }
    }

    /** A drawn stroke in the conference marks the plan's current entry as being painted. */
    public static void updateDrawMode(MapScreen screen) {
        ConquestPlan plan = screen.conferenceState;
        if (plan != null && screen.current == null && plan.root != null) screen.current = plan.root;
    }

    /** The army line plan is done: its points become the army plan's route. */
    public void commitLinePlan() {
        flipped = false;
        if (dragStart2.count >= 2) {
            armyPlanFromSet = armyPlanToSet = true;
            armyPlanProgress = 0;
            // the trail (map cells) becomes a stroke of the defence line
            int n = dragStart2.count;
            int[] xs = new int[n], ys = new int[n];
            for (int i = 0; i < n; i++) {
                xs[i] = Math.round(dragStart2.xs[i]);
                ys[i] = Math.round(dragStart2.ys[i]);
            }
            sendAction(SetArmyPlanAction.lineAdd(xs, ys, n));
            dragStart2.count = 0;
            showToast(LanguageManager.translate("army_plan_line_set"));
        }
    }

    /**
     * A map tap while an army plan is aimed (MainMenu.selectArmyPlan): plan 0 guards the border
     * with the tapped neighbour, plan 1 sends an attack route from the player's nearest land to the
     * tapped point of another nation, plan 2 on the player's own land defends the tapped point (a
     * stroke of the defence line). The plan is then done. False when the tap places nothing.
     */
    private boolean placeArmyPlan(int id, int mapX, int mapY) {
        if (world == null || id == -1 || id == playerColorKey && armyPlanSlot != 2) return false;
        SetArmyPlanAction plan;
        if (armyPlanSlot == 2 && id == playerColorKey) {
            plan = SetArmyPlanAction.lineAdd(new int[] {mapX}, new int[] {mapY}, 1);
        } else if (armyPlanSlot == 0) {
            plan = SetArmyPlanAction.add(0, mapX, mapY, mapX, mapY, id);
        } else if (armyPlanSlot == 1) {
            int[] from = nearestOwnPixel(mapX, mapY, false);
            if (from == null) return false;
            plan = SetArmyPlanAction.add(1, from[0], from[1], mapX, mapY, id);
        } else if (armyPlanSlot == 3) {
            return placeLandingOp(id, mapX, mapY);
        } else {
            return false;
        }
        sendAction(plan);
        armyPlanSlot = -1;
        return true;
    }

    /**
     * Plan 3: a tap on a coast plans a landing there from the player's nearest coast (land next to
     * the sea); a tap by a planned beach cancels that landing.
     */
    private boolean placeLandingOp(int id, int mapX, int mapY) {
        CountryState me = GameState.getInstance().playerCountry;
        if (me != null && WarBalance.nearestFreeSlot(me.landingOps, mapX, mapY, 26f * WarBalance.scale) >= 0) {
            sendAction(SetLandingOpAction.cancelAt(mapX, mapY));
            armyPlanSlot = -1;
            return true;
        }
        int[] from = nearestOwnPixel(mapX, mapY, true);
        if (from == null) return false;
        sendAction(SetLandingOpAction.add(mapX, mapY, from[0], from[1], id));
        armyPlanSlot = -1;
        return true;
    }

    /** The player's map pixel nearest to (mapX, mapY), only coastal ones (land next to the sea) when asked; null when none. */
    private int[] nearestOwnPixel(int mapX, int mapY, boolean coast) {
        int best = Integer.MAX_VALUE;
        int[] from = null;
        int edge = coast ? 1 : 0;
        for (int y = edge; y < world.height - edge; y++) {
            for (int x = edge; x < world.width - edge; x++) {
                if (world.colorAt(x, y) != playerColorKey) continue;
                if (coast && world.isLand(x + 1, y) && world.isLand(x - 1, y) && world.isLand(x, y + 1) && world.isLand(x, y - 1)) continue;
                int d = (x - mapX) * (x - mapX) + (y - mapY) * (y - mapY);
                if (d < best) {
                    best = d;
                    from = new int[] {x, y};
                }
            }
        }
        return from;
    }

    public void cancelArmyPlan() {
        armyPlanSlot = -1;
        armyPlanMode = -1;
        armyPlanType = 0;
        dragStart2.count = cameraBounds.count = 0;
        flipped = dragging5 = false;
    }

    /** Back to the plain map state: no line plan, no hover, no animation. */
    public void reset() {
        cancelArmyPlan();
        clickCount3 = 0;
        hoverX = hoverY = -1;
        animating = false;
        animationTime = 0;
    }

    /** Where the round control of the painting panel sits: right of the side panel. */
    public float computeSideWidth() {
        int side = blurTool != null && blurTool.visible ? blurTool.width : 0;
        return side + UiDraw.dp(52) + UiDraw.dp(24);
    }

    /** The painting tool panel between the given left and right edges (design units). */
    public static Box computeLayout(int left, int right) {
        Box b = new Box();
        int w = Math.min(UiDraw.dp(560), right - left - UiDraw.dp(20));
        b.artillery = w;
        b.air = UiDraw.dp(120);
        b.canvasX = left + (right - left - w) / 2;
        b.armor = UiDraw.designHeight - b.air - UiDraw.dp(20);
        b.height = UiDraw.dp(44);
        b.contentWidth = b.armor + UiDraw.dp(60);
        b.brushWidth = UiDraw.dp(96);
        b.minusWidth = UiDraw.dp(40);
        b.eraseWidth = UiDraw.dp(96);
        int gap = UiDraw.dp(10);
        int row = b.brushWidth * 2 + b.minusWidth * 2 + b.eraseWidth + gap * 4;
        b.brushX = b.canvasX + (w - row) / 2;
        b.bucketX = b.brushX + b.brushWidth + gap;
        b.minusX = b.bucketX + b.brushWidth + gap;
        b.plusX = b.minusX + b.minusWidth + gap;
        b.eraseX = b.plusX + b.minusWidth + gap;
        return b;
    }

    /** The tool panel of the conference: right of the conference side panel. */
    public Box getMetrics() {
        int left = blurTool != null && blurTool.visible ? blurTool.x + blurTool.width : 0;
        return computeLayout(left, UiDraw.designWidth);
    }

    /** The conference tool panel as the row renderer draws it: slots brush, fill and erase, then minus and plus. */
    public RowRenderer.RowLayout toolRow() {
        Box b = getMetrics();
        RowRenderer.RowLayout l = new RowRenderer.RowLayout();
        l.left = b.canvasX; l.top = b.armor; l.width = b.artillery; l.height = b.air;
        l.buttonY = b.contentWidth; l.buttonHeight = b.height; l.slotWidth = b.brushWidth;
        l.slotX[0] = b.brushX; l.slotX[1] = b.bucketX; l.slotX[2] = b.eraseX;
        l.minusX = b.minusX; l.plusX = b.plusX; l.toggleWidth = b.minusWidth;
        return l;
    }

    private void drawToolRow() {
        RowRenderer.RowLayout l = toolRow();
        UiDraw.fillRoundRect(batch, l.left, l.top, l.width, l.height, UiDraw.panelColor, UiDraw.outlineColor, UiDraw.dp(2));
        int picked = "fill".equals(tool) ? 1 : 0;
        RowRenderer.drawRow(batch, l, 0, app.draw.ImageAssets.touchAppIcon, "flag_editor_tool_brush", picked, false);
        RowRenderer.drawRow(batch, l, 1, app.draw.ImageAssets.flagIcon, "flag_editor_tool_fill", picked, false);
        RowRenderer.drawRow(batch, l, 2, app.draw.ImageAssets.closeIcon, "flag_editor_tool_eraser", "erase".equals(modeName) ? 2 : -1, false);
        RowRenderer.drawToggle(batch, l.minusX, l, false, true, false);
        RowRenderer.drawToggle(batch, l.plusX, l, true, true, false);
    }

    /** The concession bar where PaintInputHandler takes its taps (the front, back, confirm), over the tool row. */
    private void drawConcessionBar() {
        drawToolRow();
        BarLayout b = buildLayout();
        RowRenderer.RowLayout l = new RowRenderer.RowLayout();
        l.buttonY = b.bodyY; l.buttonHeight = b.bodyHeight; l.slotWidth = b.buttonWidth;
        l.slotX[0] = b.ammo; l.slotX[1] = b.backButtonY; l.slotX[2] = b.score;
        UiDraw.fillRoundRect(batch, b.conferenceX, b.conferenceY, b.conferenceWidth, b.conferenceHeight, UiDraw.panelColor, UiDraw.outlineColor, UiDraw.dp(2));
        RowRenderer.drawRow(batch, l, 0, app.draw.ImageAssets.flagIcon, "pconference_select_all", -1, false);
        RowRenderer.drawRow(batch, l, 1, app.draw.ImageAssets.closeIcon, "menu_back", -1, false);
        RowRenderer.drawRow(batch, l, 2, app.draw.ImageAssets.handshakeIcon, "pconf_sign_peace", -1, false);
    }

    /** The integration tool row where PaintInputHandler takes its taps: brush, fill, regions, brush size. */
    private void drawIntegrationRow() {
        RowRenderer.RowLayout l = createToolLayout();
        UiDraw.fillRoundRect(batch, l.left, l.top, l.width, l.height, UiDraw.panelColor, UiDraw.outlineColor, UiDraw.dp(2));
        RowRenderer.drawRow(batch, l, 0, app.draw.ImageAssets.touchAppIcon, "flag_editor_tool_brush", paintMode, false);
        RowRenderer.drawRow(batch, l, 1, app.draw.ImageAssets.flagIcon, "flag_editor_tool_fill", paintMode, false);
        RowRenderer.drawRow(batch, l, 2, app.draw.ImageAssets.mapStatIcon, "land_integration_regions", paintMode, false);
        RowRenderer.drawToggle(batch, l.minusX, l, false, paintMode != 2, false);
        UiDraw.drawText(l.valueX + UiDraw.dp(8), UiDraw.centerTextY(UiDraw.smallFont, l.buttonY, l.buttonHeight), UiDraw.textColor, batch, String.valueOf(brushSize));
        RowRenderer.drawToggle(batch, l.plusX, l, true, paintMode != 2, false);
    }

    /** The concession bar above the tool panel. */
    public BarLayout buildLayout() {
        BarLayout l = new BarLayout();
        l.box = computeLayout(0, UiDraw.designWidth);
        l.conferenceWidth = l.box.artillery;
        l.conferenceHeight = UiDraw.dp(70);
        l.conferenceX = l.box.canvasX;
        l.conferenceY = l.box.armor - l.conferenceHeight - UiDraw.dp(10);
        l.bodyY = l.conferenceY + UiDraw.dp(12);
        l.bodyHeight = UiDraw.dp(46);
        int gap = UiDraw.dp(12);
        l.buttonWidth = (l.conferenceWidth - gap * 4) / 3;
        l.ammo = l.conferenceX + gap;
        l.backButtonY = l.ammo + l.buttonWidth + gap;
        l.score = l.backButtonY + l.buttonWidth + gap;
        return l;
    }

    /** The integration tool row: brush, fill, regions, minus, plus. */
    public RowRenderer.RowLayout createToolLayout() {
        RowRenderer.RowLayout l = new RowRenderer.RowLayout();
        l.width = Math.min(UiDraw.dp(600), UiDraw.designWidth - UiDraw.dp(20));
        l.height = UiDraw.dp(64);
        l.left = (UiDraw.designWidth - l.width) / 2;
        l.top = UiDraw.designHeight - l.height - UiDraw.dp(20);
        l.headerHeight = UiDraw.dp(24);
        l.topPadding = UiDraw.dp(6);
        l.buttonHeight = UiDraw.dp(44);
        l.buttonY = l.top + (l.height - l.buttonHeight) / 2;
        l.toggleWidth = UiDraw.dp(40);
        l.valueWidth = UiDraw.dp(40);
        int gap = UiDraw.dp(8);
        l.slotWidth = (l.width - gap * 6 - l.toggleWidth * 2 - l.valueWidth) / 3;
        for (int i = 0; i < 3; i++) l.slotX[i] = l.left + gap + i * (l.slotWidth + gap);
        l.minusX = l.slotX[2] + l.slotWidth + gap * 2;
        l.valueX = l.minusX + l.toggleWidth;
        l.plusX = l.valueX + l.valueWidth;
        return l;
    }

    // ==================== colonies, integration, concessions ====================

    /** True when the player has free land next to its own to settle. */
    public boolean canFoundColony() {
        return world != null && world.blockedCells != null && world.blockedCells.hasOwnedLand()
                && GameState.getInstance().playerCountry != null;
    }

    /** Starts a colony on the picked free land; true when the action was sent. */
    public boolean startColonyWithSet(AbstractSet tiles) {
        if (tiles == null || tiles.isEmpty()) return false;
        HashSet<Long> land = new HashSet<>();
        for (Object o : tiles) if (o instanceof Long) land.add((Long) o);
        long seed = land.iterator().next();
        sendAction(new ru.nortarex.david.cgs.game.actions.StartColonyAction(GameState.getInstance().localPlayerId,
                (int) (seed >> 32), (int) seed, land));
        return true;
    }

    public void resetColonyState() {
        drawOrder = colSpan = -1;
        pathStart = pathEnd = -1;
        pathDirty = true;
        cinematicLocked = false;
        if (brushPreview != null) brushPreview.setVisible(false);
        MapSettings.getInstance().showFreeLand = false;
    }

    /** Asks the colony route to be worked out again. */
    public void refreshColonyPath() {
        pathDirty = true;
        Navigator.getInstance().routeDirty = true;
    }

    /** Land integration: paint the conquered land to integrate (or the region given by its key). */
    public void startLandIntegration(int regionKey, int homelandKey) {
        startPainting(playerColorKey, regionKey != -1 ? regionKey : playerColorKey, "integration", null, false,
                new IntegrationPurchaseListener(this));
        if (homelandKey != -1) {
            selectedCells.addAll(getTilesOwnedBy(homelandKey));
            cityLayout.invalidate();
            refreshSelectionStats();
        }
    }

    public void resetIntegrationState() {
        pendingTiles.clear();
        autoProgress = false;
        if (dialog != null) dialog.setVisible(false);
    }

    public void updateAutoSelection() {
        if (!dragging || hoverIndex == -1) return;
        selectedCells.addAll(getTilesOwnedBy(hoverIndex));
        cityLayout.invalidate();
        refreshSelectionStats();
    }

    /** Ends a concession's painting: the drag state is dropped; the war's demand stays open for the cession it queued. */
    public static void resetDragState(MapScreen screen, WarManager.War war) {
        screen.concessionIndex = -1;
        screen.concessionCityIndex = -1;
        screen.concessionTimer = 0;
        screen.dragIcon = null;
        if (screen.exportMode != null) Navigator.getInstance().setScreen(screen.exportMode);
        screen.exportMode = null;
    }

    // ==================== the peace conference ====================

    /** A peace conference is open to the player in this war when no other one runs. */
    public boolean canStartConference(WarManager.War war) {
        return war != null && !war.ended && conferenceState == null && !dragging && canDictate(war);
    }

    /**
     * The player may dictate the peace of the war (a peace conference) once the player's side has
     * won a quarter of the smaller side's land in net (the war's progress for that side), the
     * tutorial's push goal; below it the player asks for peace.
     */
    public boolean canDictate(WarManager.War war) {
        if (war == null || war.ended || war.from == null || war.to == null) return false;
        if (war.from.id == playerColorKey) return war.progress >= DICTATE_PROGRESS;
        if (war.to.id == playerColorKey) return -war.progress >= DICTATE_PROGRESS;
        return false;
    }

    static final float DICTATE_PROGRESS = 0.25F;

    /** Opens the peace conference of the war: the plan, its side panel and the painting. */
    /** Opens a fresh ultimatum to the nation: no demands, half the army, no claimed tiles. */
    public void openUltimatum(NationInfo nation) {
        if (nation == null || ultimatumDialog == null) return;
        app.ui.UltimatumDialog u = ultimatumDialog;
        u.targetNation = nation;
        u.annexSelected = u.tributeDemanded = u.leaveAlliance = u.goldDemanded = false;
        u.selection.clear();
        u.hasSelection = false;
        u.armyPercent = 50;
        u.scrollOffset = 0.0F;
        u.refresh();
        u.setVisible(true);
    }

    /** The war between the player and the country picked on the map (confirmedId), or null. */
    public WarManager.War findAttackTarget() {
        if (world == null || confirmedId < 0 || playerColorKey < 0) return null;
        for (WarManager.War w : world.wars) {
            if (w.ended || w.from == null || w.to == null) continue;
            if (w.from.id == playerColorKey && w.to.id == confirmedId
                    || w.to.id == playerColorKey && w.from.id == confirmedId) return w;
        }
        return null;
    }

    public void startConference(WarManager.War war) {
        if (war == null || world == null) return;
        conferenceState = ConquestPlan.create(world, war, playerColorKey);
        if (blurTool != null) {
            blurTool.realm = conferenceState;
            blurTool.refreshControls();
        }
        activeConference = war;
        clickCount = clickCount2 = 0;
        clearedTiles.clear();
        current = null;
        AbstractSet initial = conferenceState != null && conferenceState.root != null ? conferenceState.root.covered : null;
        startConference(war, initial);
    }

    /** Paints the conference's land again, from the given cells. */
    public void startConference(WarManager.War war, AbstractSet selection) {
        if (war == null) return;
        activeConference = war;
        int enemy = war.from != null && war.from.id == playerColorKey ? (war.to != null ? war.to.id : -1)
                : (war.from != null ? war.from.id : -1);
        startPainting(playerColorKey, enemy, "conference", selection, false, new ConferenceConfirmListener(this, war));
    }

    /** Ends the conference (signed or given up). */
    public void resetSelection2() {
        if (dragging && "conference".equals(mode)) endPainting();
        conferenceState = null;
        activeConference = null;
        current = null;
        clearedTiles.clear();
        if (blurTool != null) blurTool.setVisible(false);
        selectedCells.clear();
    }

    /** The next round of a multi-target conference. */
    public void resolveConference() {
        if (conferenceState == null) return;
        conferenceState.advance();
        if (blurTool != null) blurTool.updateSelection();
    }

    /**
     * The other countries' rounds of a multi-target conference, one each tenth of a second of the
     * loopSpeed clock: the current entry grows and the plan advances; done once it is finished. The
     * player's round of the first pass waits for Sign (which records it, loopSpeed 0, done false);
     * later passes skip the player's entry, whose expandEntry does nothing, as the signing does.
     */
    private void runConferenceRounds(float delta) {
        ConquestPlan plan = conferenceState;
        if (plan == null || plan.currentEntry() == null || plan.stage == 0 && plan.isCurrentMain()) return;
        loopSpeed += delta;
        if (loopSpeed < 0.1F) return;
        loopSpeed = 0.0F;
        plan.expandEntry(world, plan.currentEntry());
        plan.advance();
        done = plan.finished;
    }

    public void showConferenceDenied(float excess) {
        SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
        showToast(LanguageManager.format("pconference_too_much", String.valueOf((int) Math.ceil(excess))));
    }

    public void showConferenceWaitMessage() {
        showToast(LanguageManager.translate("pconference_wait"));
    }

    /** Peace points spent over the plan's allowance (negative while some are still free). */
    public float remainingSpace(ConquestPlan plan) {
        if (plan == null) return 0;
        return plan.totalScore(selectedCells.size(), clearedTiles.size(),
                plan.lastIndex != -1 ? countAvailableTargets(plan, plan.lastIndex, selectedCells) : 0) - plan.baseScore();
    }

    /** Picked cells that belong to the released nation with that key. */
    public int countAvailableTargets(ConquestPlan plan, int nationKey, AbstractSet selection) {
        if (world == null || selection == null) return 0;
        int n = 0;
        for (Object o : selection) {
            if (!(o instanceof Long)) continue;
            long k = (Long) o;
            int x = (int) (k >> 32), y = (int) k;
            if (x >= 0 && y >= 0 && x < world.width && y < world.height && world.ownerGrid2.get(x, y) == nationKey) n++;
        }
        return n;
    }

    /** Redraws an entry's covered cells in the selection overlay. */
    public void refreshTileHighlight(ConquestPlan.PlanEntry entry, PixelSet cells) {
        if (entry == null || cells == null) return;
        for (Long key : cells) {
            long k = key;
            cityLayout.onCellTouched((int) (k >> 32), (int) k, true);
        }
    }

    /** True when the tutorial's pointer shows the war's front (its conference may open). */
    public boolean isPointerHit(WarManager.War war) {
        return activeConference == war || canDictate(war);
    }
}
