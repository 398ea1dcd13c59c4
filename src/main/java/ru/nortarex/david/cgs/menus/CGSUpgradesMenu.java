/*
 * The upgrades menu of the match: the buildings list (each building's level; choosing one opens
 * the purchase dialog, which sends an UpgradeBuildingAction) and the technology tree of one
 * epoch (choosing a technology shows it on the map's research panel). The item switch picks the
 * upgrades or the production page of the buildings category; a filter shows one building only.
 * Under each producing building's pause row the production page shows its allocation row
 * (ProductionPanel): dragging the track sets its share, the pin button pins or frees it.
 */
package ru.nortarex.david.cgs.menus;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import app.core.Budget;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.MapScreen;
import app.editor.UiDraw;
import app.editor.WorldMap;
import app.ui.TitledPanel;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.Technology;
import ru.nortarex.david.cgs.game.actions.SetWarEconomyAction;
import ru.nortarex.david.cgs.game.actions.ToggleProductionPauseAction;
import ui.cell.BaseActor;
import ui.cell.TextButton;

public final class CGSUpgradesMenu extends TitledPanel {
    /** The buildings and upgrades a country levels up. */
    public enum UpgradeType {
        CLICK_POWER, AUTO_INCOME, FINANCE, TAX_OFFICE, TRADE_POST, IRON_MINE, COAL_MINE, OIL_WELL, SAWMILL,
        RUBBER_PLANTATION, ALUMINUM_MINE, URANIUM_MINE, COPPER_MINE, STEEL_MILL, OIL_REFINERY, MUNITIONS_FACTORY,
        PARTS_WORKSHOP, RAILROAD, UNIVERSITY, LIGHT_INDUSTRY, ELECTRONICS_PLANT, AUTO_PLANT, MECH_BARRACKS, BARRACKS,
        WEAPONS_FACTORY, ARTILLERY_FACTORY, TANK_FACTORY, AIRCRAFT_FACTORY, NAVAL_SHIPYARD, NUCLEAR_REACTOR,
        SPACE_CENTER, FORTIFICATION, DIPLOMAT
    }

    public enum UpgradeCategory {
        BUILDINGS, TECH_TREE
    }

    public enum UpgradeItem {
        UPGRADES, PRODUCTION
    }

    public enum Tab {
        PRODUCTION, UPGRADES
    }

    /** One row of the buildings list: a built-in type, or a scenario's own upgrade by name. */
    public static final class UpgradeEntry {
        public final UpgradeType type;
        public final String name;

        public UpgradeEntry(UpgradeType type, String name) {
            this.type = type;
            this.name = name;
        }
    }

    /** A row's rectangle in the list. */
    public static final class ItemSlot {
        public int x, y, width, height;
    }

    /** The HUD the menu's purchases go through. */
    public static final class MenuCallbacks {
        public final MainMenu menu;

        public MenuCallbacks(MainMenu menu) {
            this.menu = menu;
        }
    }

    /** Told which entry is selected and the type or name a row stands for. */
    public interface SelectionListener {
        void notify(UpgradeEntry selected, UpgradeType type, String name);
    }

    /** The technology tree's layout: columns per row of the epoch's technologies. */
    public static final class TreeLayout {
        public final int columns;

        public TreeLayout(int columns) {
            this.columns = columns;
        }
    }

    public static final Color MAX_LEVEL_COLOR = new Color(0.95F, 0.8F, 0.3F, 1.0F);
    public static final Color shortageColor = new Color(0.9F, 0.3F, 0.25F, 1.0F);

    public final MapScreen screen;
    public UpgradeCategory category = UpgradeCategory.BUILDINGS;
    public UpgradeCategory currentCategory = UpgradeCategory.BUILDINGS;
    public UpgradeItem currentItem = UpgradeItem.UPGRADES;
    /** Shows only this building while set. */
    public UpgradeType filterType;
    public final ArrayList<UpgradeEntry> entries = new ArrayList<>();
    /** Buildings ordered and not built yet (shown first). */
    public final HashSet<String> pendingIds = new HashSet<>();
    public UpgradeEntry selected;
    public SelectionListener listener;
    public final UpgradesModal activeModal = new UpgradesModal();
    public WorldMap.CityFoundListener cityFoundListener;
    public Technology selectedNode;
    public final ArrayList<Technology> treeTechs = new ArrayList<>();
    public TreeLayout treeLayout = defaultLayout();
    public int currentEpoch = -1;
    public boolean initialized, rebuildPending, shown;
    public float scrollX, scrollY;
    public final ItemSlot slotRect = new ItemSlot();
    /** The production page's allocation rows (their slots are the invisible "alloc_" rows). */
    public final app.ui.ProductionPanel production = new app.ui.ProductionPanel();
    /** The building whose allocation track is being dragged, or null. */
    private String draggedAllocation;

    public CGSUpgradesMenu(MapScreen screen) {
        super("upgrades_title");
        this.screen = screen;
        production.owner = this;
        if (screen.worldMap != null) cityFoundListener = new WorldMap.CityFoundListener(screen.worldMap);
    }

    // ==================== icons and colours ====================

    public static int resourceIconId(String key) {
        GameState state = GameState.current;
        return Budget.resolveResourceId(state != null ? state.currentYear() : 1936, key);
    }

    public static int buildingIconId(String key) {
        String k = key == null ? "" : key.replace("_", "").toLowerCase(Locale.ROOT);
        if (k.contains("weapons")) return ImageAssets.weaponsFactoryIcon;
        if (k.contains("tank")) return ImageAssets.tankFactoryIcon;
        if (k.contains("artillery")) return ImageAssets.artilleryFactoryIcon;
        if (k.contains("nuclear")) return ImageAssets.nuclearFactoryIcon;
        return ImageAssets.factoryIcon;
    }

    public static Color iconColor(int iconId) {
        return UiDraw.iconColor(Color.WHITE, iconId);
    }

    public static Color resourceColor(int iconId) {
        return UiDraw.iconColor(UiDraw.textColor, iconId);
    }

    /** Draws the icon and the text from x; the x after them, or -1 when they pass right. */
    public static int drawResourceAmount(int iconId, int x, int y, int right, Color color, SpriteBatch batch, String text) {
        int size = UiDraw.lineHeight(UiDraw.smallFont);
        int textW = UiDraw.textWidth(UiDraw.smallFont, text);
        int end = x + size + UiDraw.dp(2) + textW;
        if (end > right) return -1;
        batch.setColor(iconColor(iconId));
        ImageManager.getImage(iconId).draw(batch, x, y, size, size);
        batch.setColor(Color.WHITE);
        UiDraw.drawText(x + size + UiDraw.dp(2), y, color, batch, text);
        return end + UiDraw.dp(6);
    }

    /** The building key the country's levels are kept under. */
    public static String getUpgradeName(UpgradeEntry entry) {
        if (entry == null) return null;
        return entry.type != null ? entry.type.name() : entry.name;
    }

    public static List<Technology> techsForEpoch(int epoch) {
        ArrayList<Technology> out = new ArrayList<>();
        for (Technology t : Technology.ALL_TECHNOLOGIES) if (t.epoch == epoch) out.add(t);
        return out;
    }

    public static TreeLayout defaultLayout() {
        return new TreeLayout(4);
    }

    // ==================== state ====================

    @Override
    public void setVisible(boolean visible) {
        shown = visible;
        if (visible) initialized = true;
        else activeModal.shown = false;
        super.setVisible(visible);
    }

    @Override
    public void layoutRows() {
        rebuild(false);
    }

    public void setCategory(UpgradeCategory c) {
        category = currentCategory = c;
        if (c == UpgradeCategory.TECH_TREE && currentEpoch < 0) {
            GameState state = GameState.getInstance();
            currentEpoch = state.currentEpoch();
            rebuildTree(techsForEpoch(currentEpoch), defaultLayout(), getLayoutWidth());
        }
        rebuild(false);
    }

    public void setItem(UpgradeItem item) {
        currentItem = item;
        rebuild(false);
    }

    /** The filter's item page shows every building again. */
    public void setFilter(UpgradeItem item) {
        filterType = null;
        setItem(item);
    }

    public void showTab(Tab tab) {
        category = currentCategory = UpgradeCategory.BUILDINGS;
        setItem(tab == Tab.PRODUCTION ? UpgradeItem.PRODUCTION : UpgradeItem.UPGRADES);
    }

    public boolean hasSelection() {
        return filterType != null || selected != null;
    }

    public void clearFilter() {
        filterType = null;
        selected = null;
        rebuild(false);
    }

    /** Shows one building (by its type name). */
    public void showUpgrade(String tag) {
        UpgradeType t = typeOf(tag);
        if (t == null) return;
        filterType = t;
        select(entryOf(t));
        rebuild(false);
    }

    /** Selects the building by key; false when the list has no such building. */
    public boolean selectBuilding(String name) {
        int i = indexOfItem(name);
        if (i < 0) return false;
        select(entries.get(i));
        return true;
    }

    private static UpgradeType typeOf(String tag) {
        if (tag == null) return null;
        String k = tag.replace("_", "").toLowerCase(Locale.ROOT);
        for (UpgradeType t : UpgradeType.values()) {
            if (t.name().replace("_", "").toLowerCase(Locale.ROOT).equals(k)) return t;
        }
        return null;
    }

    private UpgradeEntry entryOf(UpgradeType t) {
        for (UpgradeEntry e : entries) if (e.type == t) return e;
        return new UpgradeEntry(t, null);
    }

    /** Selects the entry: the listener is told and its purchase dialog opens. */
    private void select(UpgradeEntry entry) {
        selected = entry;
        if (listener != null) listener.notify(selected, entry.type, entry.name);
        if (entry.type != null) activeModal.open(entry.type);
    }

    public boolean isDetailOpen() {
        return selected != null;
    }

    public void closeDetail() {
        selected = null;
        activeModal.shown = false;
    }

    /** The list row that holds the building, by key (any spelling of its type name), or -1. */
    public int indexOfItem(String name) {
        UpgradeType t = typeOf(name);
        for (int i = 0; i < entries.size(); i++) {
            UpgradeEntry e = entries.get(i);
            if (t != null ? e.type == t : name != null && name.equals(e.name)) return i;
        }
        return -1;
    }

    /** The row widget with that id ("upg_" + type name), or null. */
    public BaseActor findById(String id) {
        for (BaseActor a : children) if (a != null && id.equals(a.title)) return a;
        return null;
    }

    public void refreshList() {
        rebuild(false);
    }

    // ==================== the technology tree ====================

    public void rebuildTree(List<Technology> techs, TreeLayout layout, int width) {
        treeTechs.clear();
        treeTechs.addAll(techs);
        treeLayout = layout;
        rebuildPending = false;
    }

    public void refreshTree(Technology focus) {
        if (focus != null) selectedNode = focus;
        rebuild(false);
    }

    public int getLayoutWidth() {
        return width - padding * 2;
    }

    public void setSelectedNode(Technology node) {
        selectedNode = node;
    }

    /** Shows the technologies of another epoch (0 to 5). */
    public void showEpoch(int epoch) {
        if (epoch < 0 || epoch > 5 || epoch == currentEpoch) return;
        currentEpoch = epoch;
        rebuildTree(techsForEpoch(epoch), defaultLayout(), getLayoutWidth());
        rebuild(false);
    }

    /** Opens the tree on the technology's epoch with it selected. */
    public void showTechnology(Technology tech) {
        if (tech == null) return;
        category = currentCategory = UpgradeCategory.TECH_TREE;
        if (currentEpoch != tech.epoch) {
            currentEpoch = tech.epoch;
            rebuildTree(techsForEpoch(tech.epoch), defaultLayout(), getLayoutWidth());
        }
        refreshTree(tech);
    }

    /** Selects the technology; the research panel shows it (its research button starts or queues it). */
    public void selectTechnology(Technology tech) {
        showTechnology(tech);
        if (tech != null) screen.showResearch(tech);
    }

    // ==================== layout ====================

    /** Rebuilds the rows for the category (and the filter), scrolled as the list stands. */
    public void rebuild(boolean keepScroll) {
        if (!keepScroll) scrollY = 0;
        addRows();
        scrollRows(-(int) scrollY);
    }

    private void addRows() {
        entries.clear();
        children.clear();
        sharedSlots = 0;
        // the menu's pages: upgrades, production and the technology tree
        addButtonRow(new String[]{LanguageManager.translate("upgrades_title"), LanguageManager.translate("upgrades_production"),
                LanguageManager.translate("tech_tree_title")}, new Runnable[]{new ShowUpgradesTabAction(this),
                new ShowProductionTabAction(this), new app.editor.OpenTechTreeTask(screen)});
        if (currentCategory == UpgradeCategory.TECH_TREE) {
            titleKey = "tech_tree_title";
            // the tree shows one epoch; these step to the one before or after
            addButtonRow(new String[]{"<", LanguageManager.format("tech_epoch", currentEpoch + 1), ">"}, new Runnable[]{
                    new Runnable() {
                        @Override
                        public void run() {
                            showEpoch(currentEpoch - 1);
                        }
                    }, null, new Runnable() {
                        @Override
                        public void run() {
                            showEpoch(currentEpoch + 1);
                        }
                    }});
            for (final Technology t : treeTechs) {
                TextButton b = addRow(LanguageManager.translate(t.id), t == selectedNode ? UiDraw.highlightColor : null,
                        new Runnable() {
                            @Override
                            public void run() {
                                selectTechnology(t);
                            }
                        });
                b.title = t.id;
            }
            return;
        }
        titleKey = currentItem == UpgradeItem.PRODUCTION ? "upgrades_production" : "upgrades_title";
        CountryState player = GameState.getInstance().playerCountry;
        if (currentItem == UpgradeItem.PRODUCTION && player != null) {
            addProductionRows(player);
            return;
        }
        // founding a city: the next tap on our land picks its site (TaskRunner 6)
        if (filterType == null) addRow(LanguageManager.translate("city_found"), UiDraw.accentColor, new app.editor.TaskRunner(6, this));
        for (UpgradeType t : UpgradeType.values()) {
            if (filterType != null && t != filterType) continue;
            final UpgradeEntry e = new UpgradeEntry(t, null);
            entries.add(e);
            int level = player != null ? player.getUpgradeLevel(t.name()) : 0;
            TextButton b = addRow(LanguageManager.translate("upg_" + t.name().replace("_", "").toLowerCase(Locale.ROOT)) + "  " + level,
                    selected != null && selected.type == t ? UiDraw.highlightColor : null, new Runnable() {
                        @Override
                        public void run() {
                            select(e);
                        }
                    });
            b.title = "upg_" + t.name();
        }
    }

    /**
     * The production page: the war economy's share of industry (steps of ten) and, for each
     * producing building the country has, its production paused or resumed.
     */
    private void addProductionRows(final CountryState player) {
        final int me = GameState.getInstance().localPlayerId;
        final int war = player.targetWarEconomy;
        addButtonRow(new String[]{"- 10%", LanguageManager.format("production_war_economy", war), "+ 10%"}, new Runnable[]{
                new Runnable() {
                    @Override
                    public void run() {
                        screen.sendAction(new SetWarEconomyAction(me, war - 10));
                    }
                }, null, new Runnable() {
                    @Override
                    public void run() {
                        screen.sendAction(new SetWarEconomyAction(me, war + 10));
                    }
                }});
        for (final UpgradeType t : UpgradeType.values()) {
            String key = t.name().replace("_", "").toLowerCase(Locale.ROOT);
            if (player.getUpgradeLevel(key) <= 0 || !CountryState.isProcessingBuilding(key)) continue;
            boolean paused = player.pausedProductions.contains(key);
            TextButton b = addRow(LanguageManager.format(paused ? "production_resume" : "production_pause",
                    LanguageManager.translate("upg_" + t.name().replace("_", "").toLowerCase(Locale.ROOT))), paused ? shortageColor : null,
                    new Runnable() {
                        @Override
                        public void run() {
                            screen.sendAction(new ToggleProductionPauseAction(me, t, null));
                        }
                    });
            b.title = "prod_" + t.name();
            BaseActor slot = addRow("", null, null);
            slot.visible = false;
            slot.title = "alloc_" + key;
        }
    }

    /** The production page shows the state its rows were made for; it follows the country's. */
    private int shownWarEconomy = -1;
    private int shownPaused = -1;

    @Override
    public void drawContent(SpriteBatch batch) {
        CountryState player = GameState.getInstance().playerCountry;
        if (player != null && currentCategory == UpgradeCategory.BUILDINGS && currentItem == UpgradeItem.PRODUCTION
                && (player.targetWarEconomy != shownWarEconomy || player.pausedProductions.size() != shownPaused)) {
            shownWarEconomy = player.targetWarEconomy;
            shownPaused = player.pausedProductions.size();
            rebuild(true);
        }
        super.drawContent(batch);
        if (player == null || currentCategory != UpgradeCategory.BUILDINGS || currentItem != UpgradeItem.PRODUCTION) return;
        production.stamp++;
        for (BaseActor a : children) {
            if (a.title != null && a.title.startsWith("alloc_")) production.drawProductionRow(a.x, a.y, a.width, batch, a.title.substring(6));
        }
    }

    /** A press on an allocation row: its pin button pins or frees the share, its track starts a drag. */
    @Override
    public boolean touchDown(int px, int py) {
        CountryState player = GameState.getInstance().playerCountry;
        if (player != null && visible && currentCategory == UpgradeCategory.BUILDINGS && currentItem == UpgradeItem.PRODUCTION) {
            int me = GameState.getInstance().localPlayerId;
            for (Object e : production.pinnedRects.entrySet()) {
                java.util.Map.Entry<?, ?> pin = (java.util.Map.Entry<?, ?>) e;
                if (!production.hitTest(px, py, (int[]) pin.getValue(), UiDraw.dp(4))) continue;
                String key = (String) pin.getKey();
                screen.sendAction(new ru.nortarex.david.cgs.game.actions.PinProductionAllocationAction(me, key, !production.isPinned(key)));
                production.pinnedCache.clear();
                return true;
            }
            for (Object e : production.trackedRects.entrySet()) {
                java.util.Map.Entry<?, ?> track = (java.util.Map.Entry<?, ?>) e;
                if (!production.hitTest(px, py, (int[]) track.getValue(), 0)) continue;
                draggedAllocation = (String) track.getKey();
                // a building without a share yet gets its line first (a drag moves only existing lines)
                if (!player.productionAllocation.containsKey(draggedAllocation)) {
                    screen.sendAction(new ru.nortarex.david.cgs.game.actions.SetProductionAllocationAction(me, draggedAllocation, 0));
                }
                production.dragAllocation(px, draggedAllocation);
                return true;
            }
        }
        return super.touchDown(px, py);
    }

    @Override
    public boolean touchDragged(int px, int py) {
        if (draggedAllocation == null) return super.touchDragged(px, py);
        production.dragAllocation(px, draggedAllocation);
        return true;
    }

    /** The end of a drag on an allocation track sets the building's share where it was let go. */
    @Override
    public boolean touchUp(int px, int py) {
        if (draggedAllocation == null) return super.touchUp(px, py);
        CountryState player = GameState.getInstance().playerCountry;
        production.dragAllocation(px, draggedAllocation);
        if (player != null) {
            screen.sendAction(new ru.nortarex.david.cgs.game.actions.SetProductionAllocationAction(GameState.getInstance().localPlayerId,
                    draggedAllocation, production.getAllocation(draggedAllocation, player)));
        }
        production.allocationCache.clear();
        production.pinnedCache.clear();
        draggedAllocation = null;
        return true;
    }

    /** The rectangle of list row index (false when there is no such row). */
    public boolean computeSlot(int index, ItemSlot slot) {
        if (index < 0 || index >= children.size()) return false;
        BaseActor a = children.get(index);
        slot.x = a.x;
        slot.y = a.y;
        slot.width = a.width;
        slot.height = a.height;
        return true;
    }

    public int scrollOffset() {
        return (int) scrollY;
    }

    public int contentHeight() {
        return height - padding * 2;
    }

    public boolean isAnimating() {
        return transition.isRunning();
    }

    @Override
    public boolean onDragged(int dx, int dy) {
        int total = children.size() * (rowHeight + padding / 2);
        int before = (int) scrollY;
        scrollY = Math.max(0, Math.min(Math.max(0, total - contentHeight()), scrollY - dy));
        // the drag moves the list; the row under the finger is not pressed
        clearPress();
        scrollRows(before - (int) scrollY);
        return true;
    }

    /**
     * Moves the rows under the page tabs (the first three children) by dy; a row is shown, and
     * takes taps, only while it lies inside the panel below the tabs.
     */
    private void scrollRows(int dy) {
        for (int i = 3; i < children.size(); i++) {
            BaseActor row = children.get(i);
            row.y += dy;
            row.visible = row.y >= children.get(0).y + rowHeight && row.y + row.height <= y + height;
        }
    }
}
