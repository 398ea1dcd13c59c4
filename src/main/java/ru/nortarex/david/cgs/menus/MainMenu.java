/*
 * The in-match HUD: a bar along the top with the view buttons (map, diplomacy, military, upgrades,
 * trade) and pause, the player's gauges (TerritoryData rows the HUD settings pick) and the resource
 * bar (BackgroundEditor rows). It is the root panel of the map screen's panel stack. setScreen and
 * its other names only record the view the map screen switched to (and show the bar, which the
 * cinematic view hides); the buttons ask the map screen to switch. It also holds the HUD's dialogs
 * and editors other panels reach through it (confirm dialog, alert window, card tray, flag editor,
 * government designer). In the diplomacy view it shows the alliance list at the bottom left (its
 * two side tabs switch between military alliances and economic unions).
 */
package ru.nortarex.david.cgs.menus;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.editor.InputActionForwarder;
import app.editor.MapScreen;
import app.editor.UiDraw;
import app.editor.Window;
import app.editor2.ConfirmDialog;
import app.editor2.GovernmentDesignScreen;
import app.editor2.NumberInputDialog;
import app.ui.BuildMode;
import app.ui.CardTray;
import app.ui.Notice;
import app.ui.Panel;
import app.ui.UiLinks;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.TutorialManager;
import ui.cell.BaseActor;
import ui.cell.TextButton;

public class MainMenu extends GameMenu implements CardListener {
    public static final Color highlightTint = new Color(1.0F, 0.85F, 0.4F, 1.0F);
    public static final Color politicalOverlayColor = new Color(0.2F, 0.3F, 0.6F, 0.35F);
    public static final Color selectedTextColor = new Color(1.0F, 0.95F, 0.8F, 1.0F);
    public static final Color statusTextColor = new Color(0.85F, 0.85F, 0.9F, 1.0F);
    /** Top gauges shown at most; the rest of the chosen ones are hidden. */
    public static final int TOP_SLOTS = 8;

    /** A panel that hosts the army plans bar reaches the HUD through this. */
    public static final class Host {
        public final MainMenu menu;

        public Host(MainMenu menu) {
            this.menu = menu;
        }
    }

    /** A card panel's listener reaches the HUD through this. */
    public static final class PanelCallback {
        public final MainMenu menu;

        public PanelCallback(MainMenu menu) {
            this.menu = menu;
        }
    }

    public final MapScreen screen;
    /** The view the map shows; the three names are kept equal. */
    public BuildMode activeScreen = BuildMode.eMAP;
    public BuildMode activeMode = BuildMode.eMAP;
    public BuildMode buildMode = BuildMode.eMAP;

    public final ConfirmDialog confirmDialog = new ConfirmDialog();
    public Window alertPanel;
    public final CardTray cardTray = new CardTray(this);
    public final InputActionForwarder actionForwarder;
    /** The text prompt the government designer asks names through (ImageDialogHelper.screen.textPrompt). */
    public final NumberInputDialog textPrompt = new NumberInputDialog();
    public GovernmentDesignScreen governmentDesignScreen = new GovernmentDesignScreen();
    public AnimatedPanel animatedPanel = new AnimatedPanel();
    public final app.editor.ClaimantsListener claimants = new app.editor.ClaimantsListener(this);
    public String cityName;
    public TextButton nameButton;
    /** The alliance list of the diplomacy view (its panel and side tabs are children of the HUD). */
    public final app.ui.AllianceList allianceList = new app.ui.AllianceList();
    /** The military view's four army plan buttons, under the bar. */
    public final app.ui.ArmyPlansBar armyPlansBar;

    // the gauges and the resource bar, as the HUD settings panel reads them
    public TerritoryData.StatEntry[] topEntries = new TerritoryData.StatEntry[0];
    public BaseActor[] topItems = new BaseActor[0];
    public BaseActor[] topExtras = new BaseActor[0];
    public int topCount, hiddenTopCount, topStartX;
    public BackgroundEditor.Entry[] resEntries = new BackgroundEditor.Entry[0];
    public BaseActor[] resButtons = new BaseActor[0];
    public int resEntryCount, resVisibleCount, resStartX;

    /** The selection banner (a pending choice such as a proxy war target). */
    public int selectionSlot = -1;
    public String selectionTitle, selectionDetail;

    private final HashMap<String, BaseActor> widgets = new HashMap<>();
    private static final int[] SPEEDS = {1, 2, 4, 8, 16};
    private final HashMap<BuildMode, TextButton> modeButtons = new HashMap<>();
    private final ArrayList<Rectangle> touchables = new ArrayList<>();
    private int barHeight;
    private int resBarY;

    public MainMenu(MapScreen screen) {
        this.screen = screen;
        this.actionForwarder = new InputActionForwarder(screen);
        this.alertPanel = screen.alertPanel;
        this.armyPlansBar = new app.ui.ArmyPlansBar(new Host(this));
        rebuildLayout();
    }

    // ==================== the view ====================

    /** Records the view the map switched to. */
    public void setScreen(BuildMode mode) {
        activeScreen = activeMode = buildMode = mode;
        // the bar shows in every view but the cinematic one (switchTo hides it for that)
        setVisible(true);
        for (java.util.Map.Entry<BuildMode, TextButton> e : modeButtons.entrySet()) e.getValue().selected = e.getKey() == mode;
        rebuildLayout();
    }

    public void setMode(BuildMode mode) {
        setScreen(mode);
    }

    public void setBuildMode(BuildMode mode) {
        setScreen(mode);
    }

    public void openScreen(BuildMode mode) {
        setScreen(mode);
    }

    /** Asks the map screen for the view (the bar buttons). */
    public void switchTo(BuildMode mode) {
        // the bar's buttons run the view tasks (each tells the tutorial of its click)
        switch (mode) {
            case eDIPLOMACY:
                new app.editor.OpenDiplomacyTask(screen).run();
                setScreen(mode);
                break;
            case eMILITARY:
                new app.editor.OpenMilitaryTask(screen).run();
                setScreen(mode);
                break;
            case eUPGRADES:
                new app.editor.OpenBuildingsUpgradesTask(screen).run();
                setScreen(mode);
                break;
            case eTRADE:
                new app.editor.OpenTradeTask(screen).run();
                // the contracts' summary comes with the market
                if (screen.tradePanel != null) screen.tradePanel.setVisible(true);
                setScreen(mode);
                break;
            default:
                screen.hidePanels();
                // on the political map the map's button opens the cinematic view: the bar hides and one
                // finger pans the map; Space, Escape or Back select the map tab again, which shows the bar
                app.editor.Navigator navigator = app.editor.Navigator.getInstance();
                boolean cinematic = visible && activeScreen == BuildMode.eMAP
                        && navigator.screenType == app.editor.Navigator.ScreenType.POLITICAL;
                setScreen(BuildMode.eMAP);
                setVisible(!cinematic);
                navigator.setScreen(cinematic ? app.editor.Navigator.ScreenType.CINEMATIC : app.editor.Navigator.ScreenType.POLITICAL);
                break;
        }
    }

    /** The view before (or after) the current one in the bar's order. */
    public void showPrevious() {
        BuildMode[] all = BuildMode.values();
        switchTo(all[(activeScreen.ordinal() + all.length - 1) % all.length]);
    }

    public void showNext() {
        BuildMode[] all = BuildMode.values();
        switchTo(all[(activeScreen.ordinal() + 1) % all.length]);
    }

    /** The military view's plan buttons aim army plan index (the map then takes the target). */
    public static void selectArmyPlan(MainMenu menu, int planIndex) {
        if (menu == null) return;
        MapScreen screen = menu.screen;
        screen.armyPlanSlot = screen.armyPlanType = planIndex;
        if (planIndex == 1) TutorialManager.getInstance().onClickEvent("plan_attack", ru.nortarex.david.cgs.game.Analytics.EventCategory.CLICK_UI);
        screen.showToast(LanguageManager.translate(app.ui.ArmyPlansBar.PLAN_HINTS[planIndex]));
    }

    public void setSelection(int slot, String title, String detail) {
        selectionSlot = slot;
        selectionTitle = title;
        selectionDetail = detail;
    }

    /** Focuses a country from a list: the map shows it in diplomacy. */
    @Override
    public void focusCountry(String name) {
        app.editor.NationInfo nation = screen.world != null ? screen.world.findPlayerByName(name) : null;
        if (nation != null) screen.focusProvince(nation.id);
    }

    /** A note on a conquered region's assimilation, or null. */
    public static String integrationNote(CountryState country, CountryState.ConqueredRegion region) {
        if (region == null) return null;
        if (region.assimilationActive) return LanguageManager.format("land_integration_tt_assimilating", region.assimilationDays);
        if (region.isComplete()) return LanguageManager.translate("land_integration_tt_can_assimilate");
        return null;
    }

    // ==================== cards ====================

    /** A card's action is a link (opened as any link is). */
    @Override
    public void onCardActivated(Notice notice, boolean paid) {
        if (notice != null && notice.actionId != null) UiLinks.openLink(notice.actionId);
    }

    /** Cards fly to the bar button of the view their action opens (the map button otherwise). */
    @Override
    public boolean resolvePosition(Notice notice, float[] out) {
        TextButton target = modeButtons.get(notice != null && notice.actionId != null && notice.actionId.startsWith("dip")
                ? BuildMode.eDIPLOMACY : BuildMode.eMAP);
        if (target == null || out == null || out.length < 2) return false;
        out[0] = target.x + target.width / 2f;
        out[1] = target.y + target.height / 2f;
        return true;
    }

    // ==================== layout ====================

    /** Lays the bar out again: view buttons, the chosen gauges and the chosen resources. */
    public void rebuildLayout() {
        children.clear();
        widgets.clear();
        modeButtons.clear();
        touchables.clear();
        barHeight = UiDraw.dp(56);
        int pad = UiDraw.dp(6);
        x = 0;
        y = 0;
        width = UiDraw.designWidth;
        height = barHeight * 2;
        int bx = pad;
        BuildMode[] modes = BuildMode.values();
        String[] keys = {"nav_map", "nav_upgrades", "nav_military", "nav_diplomacy", "nav_trade"};
        int bw = UiDraw.dp(96);
        for (int i = 0; i < modes.length; i++) {
            final BuildMode mode = modes[i];
            TextButton b = new TextButton(bx, pad, bw, barHeight - pad * 2, LanguageManager.translate(keys[i]),
                    UiDraw.buttonColor, Color.WHITE, new Runnable() {
                        @Override
                        public void run() {
                            switchTo(mode);
                        }
                    });
            b.centered = true;
            b.selected = mode == activeScreen;
            modeButtons.put(mode, b);
            widgets.put("nav_" + mode.name().substring(1).toLowerCase(), b);
            children.add(b);
            bx += bw + pad;
        }
        TextButton pause = new TextButton(width - bw - pad, pad, bw, barHeight - pad * 2, LanguageManager.translate("pause_title"),
                UiDraw.buttonColor, Color.WHITE, new Runnable() {
                    @Override
                    public void run() {
                        screen.closeMenus();
                        screen.pauseMenu.setVisible(true);
                        app.editor.MapSettings.getInstance().menuRequested = true;
                    }
                });
        pause.centered = true;
        widgets.put("pause", pause);
        children.add(pause);
        // the game speed (the hotkeys' steps 1, 2, 4, 8, 16; from a pause it starts at 1)
        TextButton speed = new TextButton(bx, pad, width - 2 * (bw + pad) - pad - bx, barHeight - pad * 2, "",
                UiDraw.buttonColor, Color.WHITE, new Runnable() {
                    @Override
                    public void run() {
                        GameState state = GameState.getInstance();
                        int next = 1;
                        for (int s : SPEEDS) {
                            if (s > state.speed) {
                                next = s;
                                break;
                            }
                        }
                        screen.sendAction(new ru.nortarex.david.cgs.game.actions.ChangeSpeedAction(state.localPlayerId, next));
                    }
                }) {
            @Override
            public String currentText() {
                int s = GameState.getInstance().speed;
                return s == 0 ? "||" : "x" + s;
            }
        };
        speed.centered = true;
        widgets.put("topbar_speed", speed);
        children.add(speed);
        TextButton gauges = new TextButton(width - 2 * (bw + pad), pad, bw, barHeight - pad * 2,
                LanguageManager.translate("hudmod_title"), UiDraw.buttonColor, Color.WHITE, new TogglePanelAction());
        gauges.centered = true;
        widgets.put("hudmod", gauges);
        children.add(gauges);
        // conquered land waiting for integration: the button opens the integration tool
        integrationButton = new TextButton(width - bw - pad, barHeight * 2 + pad, bw, barHeight - pad * 2,
                LanguageManager.translate("land_integration_label"), UiDraw.buttonColor, Color.WHITE, new Runnable() {
                    @Override
                    public void run() {
                        // integrated land still to assimilate: the button starts its assimilation
                        CountryState.ConqueredRegion region = assimilableRegion();
                        if (region != null) {
                            screen.sendAction(new ru.nortarex.david.cgs.game.actions.StartAssimilationAction(
                                    GameState.getInstance().localPlayerId, region.homelandKey, true));
                        } else {
                            screen.startLandIntegration(-1, -1);
                        }
                    }
                });
        integrationButton.centered = true;
        widgets.put("land_integration", integrationButton);
        children.add(integrationButton);
        // an epidemic in the player's country: the button opens its treatment panel
        epidemicButton = new TextButton(width - 2 * (bw + pad), barHeight * 2 + pad, bw, barHeight - pad * 2,
                LanguageManager.translate("epi_treat_title"), UiDraw.alertColor, Color.WHITE, new EpidemicHideAction());
        epidemicButton.centered = true;
        widgets.put("epidemic", epidemicButton);
        children.add(epidemicButton);
        // the autoclickers: the panel's button, and for each running clicker its orb, which slides
        // out its pause button
        autoclickerButton = new TextButton(width - 3 * (bw + pad), barHeight * 2 + pad, bw, barHeight - pad * 2,
                app.editor2.AutoclickerPanel.localize("autoclicker_title", "Autoclickers"), UiDraw.buttonColor, Color.WHITE, new Runnable() {
                    @Override
                    public void run() {
                        screen.autoclickerPanel.open(0);
                    }
                });
        autoclickerButton.centered = true;
        widgets.put("autoclicker", autoclickerButton);
        children.add(autoclickerButton);
        // the rankings of all countries (the rating panel)
        ratingButton = new TextButton(width - 4 * (bw + pad), barHeight * 2 + pad, bw, barHeight - pad * 2,
                LanguageManager.translate("rating_tab_general"), UiDraw.buttonColor, Color.WHITE, new Runnable() {
                    @Override
                    public void run() {
                        screen.hidePanels();
                        screen.ratingPanel.setVisible(true);
                    }
                });
        ratingButton.centered = true;
        widgets.put("rating", ratingButton);
        children.add(ratingButton);
        int orb = barHeight - pad * 2;
        for (int i = 0; i < 3; i++) {
            final int type = i;
            final int orbX = width - orb - pad, orbY = barHeight * 3 + pad + i * (orb + pad);
            clickerOrbs[i] = new TextButton(orbX, orbY, orb, orb, String.valueOf(i + 1), UiDraw.accentColor, Color.WHITE,
                    new Runnable() {
                        @Override
                        public void run() {
                            clickerButtons[type].title = "expanded".equals(clickerButtons[type].title) ? "hidden" : "expanded";
                        }
                    });
            clickerOrbs[i].centered = true;
            children.add(clickerOrbs[i]);
            clickerButtons[i] = new ExpandableClickerButton(orbX, orbY, orb, orb, UiDraw.accentColor, Color.WHITE,
                    new ClickerPauseToggleAction(i, clickerButtons), orbX, orb, null, i);
            clickerButtons[i].title = "hidden";
            children.add(clickerButtons[i]);
        }
        refreshFloatingButtons();
        // the military view: the plan buttons in a row under the two bars, the guide at the right
        app.ui.ArmyPlanPanel guide = screen.armyPlanPanel;
        boolean military = activeScreen == BuildMode.eMILITARY;
        if (military && armyPlansBar != null) {
            armyPlansBar.layout(pad, width - pad * 2, barHeight * 2 + pad, barHeight - pad * 2, barHeight * 2);
            for (app.ui.ArmyPlansBar.PlanButton b : armyPlansBar.planButtons) b.visible = true;
            for (Object item : armyPlansBar.items) children.add((BaseActor) item);
            touchables.add(new Rectangle(0, barHeight * 2, width, barHeight));
        }
        // the tutorial's attack-plan step points at the attack plan's button while it shows
        if (military && armyPlansBar != null) widgets.put("plan_attack", armyPlansBar.planButtons[1]);
        else widgets.remove("plan_attack");
        if (guide != null) {
            guide.visible = military;
            guide.layout(UiDraw.screenWidth, UiDraw.screenHeight);
            guide.updateEnabledStates();
            if (military) for (Object w : guide.widgets) children.add((BaseActor) w);
        }
        touchables.add(new Rectangle(0, 0, width, barHeight));
        children.add(allianceList.allianceList);
        children.add(allianceList.militaryTab);
        children.add(allianceList.economicTab);

        // gauges: the chosen ones, the last ones hidden when more than fit
        gaugeVersion = TerritoryData.topBarGauges.version;
        resourceVersion = BackgroundEditor.gauges.version;
        List<String> top = TerritoryData.topBarGauges.visible();
        topCount = top.size();
        topEntries = new TerritoryData.StatEntry[topCount];
        topItems = new BaseActor[topCount];
        topExtras = new BaseActor[topCount];
        hiddenTopCount = Math.max(0, topCount - TOP_SLOTS);
        topStartX = bx + pad;
        int gw = UiDraw.dp(90);
        int gx = topStartX;
        for (int i = 0; i < topCount; i++) {
            topEntries[i] = TerritoryData.findEntry(top.get(i));
            BaseActor item = new BaseActor(gx, pad, gw, barHeight - pad * 2, false, i < topCount - hiddenTopCount);
            topItems[i] = item;
            if (item.visible) gx += gw + pad;
        }

        // the resource bar under it
        resBarY = barHeight;
        List<String> res = BackgroundEditor.gauges.visible();
        resEntryCount = res.size();
        resEntries = new BackgroundEditor.Entry[resEntryCount];
        resButtons = new BaseActor[resEntryCount];
        int rw = UiDraw.dp(110);
        resStartX = pad;
        resVisibleCount = Math.min(resEntryCount, Math.max(0, (width - pad) / (rw + pad)));
        for (int i = 0; i < resEntryCount; i++) {
            resEntries[i] = BackgroundEditor.find(res.get(i));
            resButtons[i] = new BaseActor(resStartX + i * (rw + pad), resBarY + pad, rw, barHeight - pad * 2, false,
                    i < resVisibleCount);
        }
        touchables.add(new Rectangle(0, resBarY, width, barHeight));
        // the colony callout's buttons (drawContent places them beside their tile)
        children.add(claimants.primary);
        children.add(claimants.secondary);
    }

    public TextButton integrationButton, epidemicButton, autoclickerButton, ratingButton;
    /** The gauge lists' versions the bars were laid out from. */
    private int gaugeVersion = -1, resourceVersion = -1;
    public final TextButton[] clickerOrbs = new TextButton[3];
    public final ExpandableClickerButton[] clickerButtons = new ExpandableClickerButton[3];

    /** The buttons under the bars that come and go with the player's state. */
    private void refreshFloatingButtons() {
        if (integrationButton != null) {
            boolean assimilate = assimilableRegion() != null;
            integrationButton.visible = hasLandToIntegrate() || assimilate;
            integrationButton.setText2(LanguageManager.translate(assimilate ? "land_integration_assimilate" : "land_integration_label"));
        }
        if (epidemicButton != null) epidemicButton.visible = hasEpidemic();
        CountryState player = GameState.getInstance().playerCountry;
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            if (clickerOrbs[i] == null) continue;
            boolean running = player != null && (i == 0 ? player.autoclickerActiveEnd > now || player.isAutoclickerPaused
                    : i == 1 ? player.diploClickerActiveEnd > now || player.isDiploClickerPaused
                    : player.milClickerActiveEnd > now || player.isMilClickerPaused);
            clickerOrbs[i].visible = running;
            if (!running) clickerButtons[i].title = "hidden";
        }
    }

    private static boolean hasEpidemic() {
        CountryState player = GameState.getInstance().playerCountry;
        return player != null && player.hasEpidemic;
    }

    private static boolean hit(BaseActor b, int px, int py) {
        return b != null && b.visible && px >= b.x && px < b.x + b.width && py >= b.y && py < b.y + b.height;
    }

    private static boolean hasLandToIntegrate() {
        CountryState player = GameState.getInstance().playerCountry;
        return player != null && player.landIntegrations != null && player.getIntegrationDebuffCells() > 0f;
    }

    /** With all conquered land integrated, a region that can be assimilated (and is not yet), or null. */
    private static CountryState.ConqueredRegion assimilableRegion() {
        CountryState player = GameState.getInstance().playerCountry;
        if (player == null || player.landIntegrations == null || player.getIntegrationDebuffCells() > 0f) return null;
        for (CountryState.ConqueredRegion r : player.landIntegrations) {
            if (r != null && r.canAssimilate() && r.assimilated < 1f) return r;
        }
        return null;
    }

    /** The gauges' area (false) or the resource bar's area (true). */
    public void fillRectFor(boolean resourceBar, Rectangle out) {
        if (resourceBar) out.set(0, resBarY, width, barHeight);
        else out.set(topStartX, 0, width - topStartX, barHeight);
    }

    public Rectangle getBounds() {
        return new Rectangle(x, y, width, height);
    }

    public int getBarBottom() {
        return y + height;
    }

    /** The bar button of the current view. */
    public Rectangle getButtonBounds() {
        TextButton b = modeButtons.get(activeScreen);
        return b != null ? new Rectangle(b.x, b.y, b.width, b.height) : getBounds();
    }

    public BaseActor findWidget(String id) {
        return widgets.get(id);
    }

    public ArrayList<Rectangle> getLayoutTouchables() {
        return touchables;
    }

    public static boolean containsAny(int px, int py, List<Rectangle> rects) {
        if (rects == null) return false;
        for (Rectangle r : rects) if (r != null && r.contains(px, py)) return true;
        return false;
    }

    /** A popup layer over the map (such as the save list), or a panel drawn over the point, takes the touch before the HUD. */
    @Override
    public boolean interceptTouch(int x, int y) {
        return !screen.panels.isBlocked() && screen.panels.panels.stream().noneMatch(p -> p != null && p.visible && p.containsPoint(x, y))
                && super.interceptTouch(x, y);
    }

    @Override
    public boolean containsPoint(int px, int py) {
        refreshFloatingButtons();
        if (hit(integrationButton, px, py) || hit(epidemicButton, px, py) || hit(autoclickerButton, px, py)
                || hit(ratingButton, px, py) || hit(claimants.primary, px, py) || hit(claimants.secondary, px, py)) return true;
        for (int i = 0; i < 3; i++) {
            if (hit(clickerOrbs[i], px, py)) return true;
            if (clickerButtons[i] != null && clickerButtons[i].interactive && px >= clickerButtons[i].x
                    && px < clickerButtons[i].x + clickerButtons[i].width && py >= clickerButtons[i].y
                    && py < clickerButtons[i].y + clickerButtons[i].height) return true;
        }
        if (containsAny(px, py, touchables)) return true;
        BaseActor alliances = allianceList.allianceList;
        if (alliances.visible && px >= alliances.x && px <= alliances.x + alliances.width && py >= alliances.y
                && py <= alliances.y + alliances.height) return true;
        // the army plans guide: its "?" button when collapsed, else its list
        app.ui.ArmyPlanPanel g = screen.armyPlanPanel;
        if (g == null || !g.visible) return false;
        if (g.soundOn) return px >= g.buttonX && px < g.buttonX + g.buttonSize && py >= g.buttonY && py < g.buttonY + g.buttonSize;
        return px >= g.listX && px < g.listX + g.listWidth && py >= g.listY && py < g.listY + g.listHeight;
    }

    /** The colony callout opens and closes with the HUD's frames. */
    @Override
    public void updateAnimation(float dt) {
        super.updateAnimation(dt);
        claimants.update(dt);
    }

    @Override
    public void drawContent(SpriteBatch batch) {
        // the HUD settings panel changed the chosen gauges or resources: lay the bars out again
        if (gaugeVersion != TerritoryData.topBarGauges.version || resourceVersion != BackgroundEditor.gauges.version) rebuildLayout();
        refreshFloatingButtons();
        UiDraw.fillRect(batch, 0, 0, width, barHeight, new Color(0, 0, 0, 0.55F));
        UiDraw.fillRect(batch, 0, resBarY, width, barHeight, new Color(0, 0, 0, 0.4F));
        // the plan bar's highlight and the guide's steps follow the aimed plan; the guide counts each plan's targets
        if (armyPlansBar != null) armyPlansBar.selectedPlan = screen.armyPlanSlot;
        CountryState me = GameState.getInstance().playerCountry;
        if (screen.armyPlanPanel != null && me != null) {
            screen.armyPlanPanel.selectedPlan = screen.armyPlanSlot;
            for (int i = 0; i < screen.armyPlanPanel.slotCounts.length; i++) screen.armyPlanPanel.slotCounts[i] = app.ui.MilitaryPanel.planCount(me, i);
        }
        if (screen.armyPlanPanel != null) screen.armyPlanPanel.draw(batch);
        allianceList.setActive(UiDraw.designHeight - UiDraw.dp(12), barHeight * 2,
                me != null && app.editor.Navigator.getInstance().screenType == app.editor.Navigator.ScreenType.DIPLOMACY);
        for (BaseActor child : children) if (child != null && child.visible) child.draw(batch, 0, 0);
        claimants.draw(batch, screen);
        CountryState player = GameState.getInstance().playerCountry;
        if (player == null) return;
        for (int i = 0; i < topCount; i++) {
            if (topEntries[i] == null || !topItems[i].visible) continue;
            BaseActor a = topItems[i];
            UiDraw.drawText(a.x, a.y + UiDraw.dp(8), statusTextColor, batch,
                    LanguageManager.translate(topEntries[i].labelKey) + " " + UiDraw.formatValue(topEntries[i].value(player)));
        }
        for (int i = 0; i < resVisibleCount; i++) {
            if (resEntries[i] == null) continue;
            BaseActor a = resButtons[i];
            UiDraw.drawText(a.x, a.y + UiDraw.dp(8), statusTextColor, batch,
                    LanguageManager.translate(resEntries[i].labelKey) + " " + UiDraw.formatValue(resEntries[i].value(player)));
        }
        if (selectionTitle != null) {
            UiDraw.drawText(UiDraw.dp(8), resBarY + barHeight + UiDraw.dp(8), selectedTextColor, batch,
                    selectionTitle + (selectionDetail != null ? "  " + selectionDetail : ""));
        }
    }
}
