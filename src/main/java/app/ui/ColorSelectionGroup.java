/*
 * The sandbox tools popup opened from the sandbox country panel: one row per sandbox command
 * (SandboxCommand 0..9: clear, world peace, end our wars, release vassals, ..., research, close).
 * The static helpers are what those commands act through.
 */
package app.ui;

import app.editor.MapScreen;
import app.editor.UiDraw;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class ColorSelectionGroup extends TitledPanel {
    /** The last tool action chosen in the popup. */
    public enum Action {
    }

    /** Hands the chosen action to the country panel that opened the popup. */
    public static final class Listener {
        public final CountryPanel owner;

        public Listener(CountryPanel owner) {
            this.owner = owner;
        }
    }

    public static final String[] RESOURCE_KEYS = {"gold", "iron", "coal", "oil", "timber", "rubber", "aluminum",
            "uranium", "copper", "steel"};
    /** Added to the player's stocks by the boost command, by RESOURCE_KEYS index. */
    public static final long[] boostAmounts = {100000L, 5000L, 5000L, 5000L, 5000L, 2000L, 2000L, 500L, 2000L, 3000L};
    /** Stocks the refill command brings the player's up to. */
    public static final long[] refillAmounts = {50000L, 2000L, 2000L, 2000L, 2000L, 1000L, 1000L, 200L, 1000L, 1000L};
    public static final String[] COMMAND_KEYS = {"sandbox_clear", "sandbox_world_peace", "sandbox_end_wars",
            "sandbox_release_vassals", "sandbox_air_defense", "sandbox_borders", "sandbox_boost", "sandbox_refill",
            "sandbox_research_all", "sandbox_close"};

    public Listener listener;
    public MapScreen.SandboxCallbacks mapCallbacks;
    public Panel layout;
    public Action action;
    public boolean actionChosen;
    public boolean open;
    public boolean subMenuOpen;
    public Object selectedItem;
    public int popupX, popupY;

    public ColorSelectionGroup() {
        super("sandbox_tools");
        layout = this;
    }

    /** The colour key of the country the sandbox has selected, or -1. */
    public static int selectedCountryId() {
        MapScreen screen = MapScreen.instance;
        return screen != null ? screen.selectedCountryId : -1;
    }

    public static void showStatus(String text) {
        MapScreen screen = MapScreen.instance;
        if (screen != null) screen.showToast(text);
    }

    /** The boost adds the amounts; the refill raises each stock to at least its amount. */
    public static void applyResources(CountryState country, long[] amounts) {
        if (country == null) return;
        boolean refill = amounts == refillAmounts;
        for (int i = 0; i < RESOURCE_KEYS.length && i < amounts.length; i++) {
            String key = RESOURCE_KEYS[i];
            long have = "gold".equals(key) ? country.gold : country.getResourceAmount(key);
            long add = refill ? Math.max(0L, amounts[i] - have) : amounts[i];
            if (add == 0L) continue;
            if ("gold".equals(key)) country.addGold(add);
            else country.addResourceAmount(key, add);
        }
    }

    public void setOpen(boolean open) {
        this.open = open;
        if (open) {
            x = popupX;
            y = popupY;
        } else {
            subMenuOpen = false;
        }
        setVisible(open);
    }

    public void closeSubMenu() {
        subMenuOpen = false;
    }

    /** Rebuilds the command rows. */
    public void rebuild() {
        children.clear();
        layoutRows();
    }

    public void updateItems() {
        rebuild();
    }

    /** Marks the row of the chosen action. */
    public void updateButtons() {
        for (int i = 0; i < children.size(); i++) children.get(i).active = actionChosen && action != null && action.ordinal() == i;
    }

    public void clearAll() {
        action = null;
        actionChosen = false;
        selectedItem = null;
        updateButtons();
    }

    @Override
    public void layoutRows() {
        height = padding * 3 + UiDraw.lineHeight(UiDraw.bodyFont) + COMMAND_KEYS.length * (rowHeight + padding / 2);
        for (int i = 0; i < COMMAND_KEYS.length; i++) {
            addRow(LanguageManager.translate(COMMAND_KEYS[i]), null, new SandboxCommand(this, i));
        }
    }
}
