/*
 * The upgrades menu's purchase dialog: how many levels of the chosen building to buy; Enter
 * buys, Escape closes, arrows change the amount. It shows the building, what the chosen levels
 * cost, the amount between its arrow buttons and its Buy button. The purchase goes to the map
 * screen as an UpgradeBuildingAction.
 */
package ru.nortarex.david.cgs.menus;

import app.editor.MapScreen;
import app.editor.UiDraw;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.UpgradeCost;
import ru.nortarex.david.cgs.game.actions.UpgradeBuildingAction;
import ui.cell.TextButton;

public final class UpgradesModal {
    public boolean shown;
    public CGSUpgradesMenu.UpgradeType type;
    public int quantity = 1;
    public float scroll;

    public void open(CGSUpgradesMenu.UpgradeType type) {
        this.type = type;
        x = (app.editor.UiDraw.designWidth - width) / 2;
        y = (app.editor.UiDraw.designHeight - height) / 2;
        // as the menu's button rows: fewer, the amount, more; Buy under them
        int p = UiDraw.dp(12), w = (width - p * 2 - p) / 3;
        buyButton.x = x + p;
        buyButton.y = y + height - p - buyButton.height;
        buyButton.width = width - p * 2;
        buyButton.text2 = LanguageManager.translate("upgrades_buy");
        TextButton[] row = {less, count, more};
        for (int i = 0; i < 3; i++) {
            row[i].x = x + p + i * (w + p / 2);
            row[i].y = buyButton.y - p / 2 - row[i].height;
            row[i].width = w;
        }
        quantity = 1;
        shown = true;
    }

    public void buy() {
        MapScreen screen = MapScreen.instance;
        if (screen != null && type != null) {
            screen.sendAction(new UpgradeBuildingAction(GameState.getInstance().localPlayerId, type, quantity));
            tierKey = type.name().replace("_", "").toLowerCase(java.util.Locale.ROOT);
        }
        shown = false;
    }

    /** The tier menu a purchase brings up when the building reached a tier with an option to choose. */
    public final TierUpgradeMenu tierMenu = new TierUpgradeMenu();
    /** The building just bought, whose pending tier choice (once the purchase is done) opens the tier menu. */
    public String tierKey;

    /** Each frame: opens the tier menu for a pending choice of the building just bought, and draws it. */
    public void renderTier(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, float delta) {
        ru.nortarex.david.cgs.game.CountryState me = GameState.getInstance().playerCountry;
        ru.nortarex.david.cgs.game.UpgradeRegistry.TierChoice choice = tierKey != null && me != null ? me.pendingTierChoice(tierKey) : null;
        if (choice != null && !tierMenu.active && MapScreen.instance != null) openTier(tierKey, choice, MapScreen.instance);
        if (tierMenu.active && !shown) tierMenu.close();
        tierMenu.absT += delta;
        tierMenu.render(batch);
    }

    /** Fills the tier menu with the choice's options (their cost, capacity, time and output changes) and opens it. */
    public void openTier(String key, ru.nortarex.david.cgs.game.UpgradeRegistry.TierChoice choice, MapScreen screen) {
        tierKey = null;
        TierUpgradeMenu t = tierMenu;
        TierUpgradeMenu.TierUpgradeData d = new TierUpgradeMenu.TierUpgradeData();
        d.tierName = key;
        d.name = TierUpgradeMenu.textOrDefault("upg_" + key, key);
        d.tier = choice;
        t.data = d;
        t.callbacks = screen.menu != null ? new CGSUpgradesMenu.MenuCallbacks(screen.menu) : null;
        t.titleText = d.name;
        t.descriptionText = TierUpgradeMenu.textOrDefault("upg_choice_pick", "");
        t.closeText = TierUpgradeMenu.textOrDefault("menu_close", "");
        t.actionText = t.chooseText = TierUpgradeMenu.textOrDefault("upg_choice_choose", "");
        t.chosenText = TierUpgradeMenu.textOrDefault("upg_choice_chosen", "");
        String[] effects = {"upg_choice_cost", "upg_choice_capacity", "upg_choice_time", "upg_choice_output"};
        int icon = CGSUpgradesMenu.buildingIconId(key);
        int[] effectIcons = {app.draw.ImageAssets.paidIcon, icon, app.draw.ImageAssets.hourglassIcon, icon};
        com.badlogic.gdx.graphics.Color[] colors = {TierUpgradeMenu.C_ACCENT, TierUpgradeMenu.C_GOOD, TierUpgradeMenu.C_BAD, TierUpgradeMenu.C_NEUT};
        for (int e = 0; e < 4; e++) {
            t.effectNames[e] = TierUpgradeMenu.textOrDefault(effects[e], effects[e]);
            t.effectIcons[e] = effectIcons[e];
            t.choiceIcons[e] = icon;
            t.choiceColors[e] = colors[e];
            t.optionColors[e] = TierUpgradeMenu.C_FG;
        }
        java.util.Arrays.fill(t.levelIcons, icon);
        d.iconId = icon;
        t.choiceCount = Math.min(4, choice.options.length);
        t.maxOptionRows = 1;
        for (int i = 0; i < t.choiceCount; i++) {
            ru.nortarex.david.cgs.game.UpgradeRegistry.TierOption o = choice.options[i];
            t.choiceNames[i] = TierUpgradeMenu.textOrDefault(o.nameKey, o.id);
            t.choiceDescriptions[i] = TierUpgradeMenu.textOrDefault(o.descriptionKey, null);
            t.choiceActionTexts[i] = t.actionText;
            // a change counts good when it lowers cost or time, or raises capacity or output
            float[] mul = {o.costMul, o.capMul, o.timeMul, o.productionMul};
            int rows = 0;
            for (int e = 0; e < 4; e++) {
                if (Math.abs(mul[e] - 1f) < 0.001f) continue;
                t.optionEffectIds[i][rows] = e;
                t.optionSigns[i][rows] = (mul[e] > 1f) == (e == 1 || e == 3) ? 1 : -1;
                t.optionValueTexts[i][rows++] = TierUpgradeMenu.formatPercentDelta(mul[e]);
            }
            t.optionCounts[i] = rows;
            t.maxOptionRows = Math.max(t.maxOptionRows, rows);
        }
        t.selectedIndex = -1;
        t.scroll = 0f;
        t.absT = 0f;
        t.layoutDirty = true;
        t.active = true;
        t.fade.start();
        shown = true;
    }

    public boolean handleKey(int keycode) {
        if (tierMenu.active) {
            tierMenu.keyDown(keycode);
            shown = tierMenu.active;
            return true;
        }
        switch (keycode) {
            case 66: case 160:
                buy();
                return true;
            case 111: case 4:
                shown = false;
                return true;
            case 19: case 22:
                quantity = Math.min(100, quantity + 1);
                return true;
            case 20: case 21:
                quantity = Math.max(1, quantity - 1);
                return true;
            default:
                return false;
        }
    }

    public void scroll(float amount) {
        if (tierMenu.scrolled(amount)) return;
        quantity = Math.max(1, Math.min(100, quantity - Math.round(amount)));
    }

    /** The dialog's rectangle; a tap on its arrows changes the amount, on Buy buys, outside it closes. */
    public int x, y, width = app.editor.UiDraw.dp(360), height = app.editor.UiDraw.dp(200);
    public final TextButton less = button("<"), count = button(""), more = button(">"), buyButton = button("");

    private static TextButton button(String text) {
        TextButton b = new TextButton(0, 0, 0, UiDraw.dp(44), text, UiDraw.buttonColor, com.badlogic.gdx.graphics.Color.WHITE, null);
        b.centered = true;
        return b;
    }

    private static boolean hit(TextButton b, int px, int py) {
        return px >= b.x && px <= b.x + b.width && py >= b.y && py <= b.y + b.height;
    }

    /** Draws the dialog in the upgrades menu's style: the building and its level, the chosen levels' cost, the amount and Buy. */
    public void draw(com.badlogic.gdx.graphics.g2d.SpriteBatch batch) {
        CountryState me = GameState.getInstance().playerCountry;
        if (!shown || tierMenu.active || type == null || me == null) return;
        int p = UiDraw.dp(12), right = x + width - p;
        String key = type.name().replace("_", "").toLowerCase(java.util.Locale.ROOT);
        UiDraw.drawPanel(batch, x, y, width, height);
        UiDraw.drawText(x + p, y + p, UiDraw.titleColor, batch, LanguageManager.translate("upg_" + key) + "  " + me.getUpgradeLevel(type.name()));
        // the next levels from the effective one (units under construction count), priced as the
        // purchase prices them (the difficulty's factor, then the finance discount)
        long gold = 0;
        float speed = GameState.getCurrent().difficulty != null ? GameState.getCurrent().difficulty.speedFactor : 1f;
        java.util.LinkedHashMap<String, Long> resources = new java.util.LinkedHashMap<>();
        for (int i = 0, level = me.getEffectiveLevel(key); i < quantity; i++) {
            UpgradeCost cost = me.getResourceCostForUpgrade(type.name(), level + i);
            if (cost == null) break;
            cost.amount = (long) (cost.amount * speed);
            gold += me.calculateEffectiveGoldCost(cost);
            for (java.util.Map.Entry<String, Long> e : cost.resources().entrySet()) resources.merge(e.getKey(), e.getValue(), Long::sum);
        }
        int cx = x + p, cy = y + p * 3 / 2 + UiDraw.lineHeight(UiDraw.bodyFont);
        cx = CGSUpgradesMenu.drawResourceAmount(CGSUpgradesMenu.resourceIconId("gold"), cx, cy, right,
                me.gold < gold ? CGSUpgradesMenu.shortageColor : UiDraw.textColor, batch, UiDraw.formatAmount(gold));
        for (java.util.Map.Entry<String, Long> e : resources.entrySet()) {
            if (cx < 0) break;
            cx = CGSUpgradesMenu.drawResourceAmount(CGSUpgradesMenu.resourceIconId(e.getKey()), cx, cy, right,
                    me.getResourceAmount(e.getKey()) < e.getValue() ? CGSUpgradesMenu.shortageColor : UiDraw.textColor, batch, UiDraw.formatAmount(e.getValue()));
        }
        count.text2 = String.valueOf(quantity);
        for (TextButton b : new TextButton[] {less, count, more, buyButton}) b.draw(batch, 0, 0);
    }

    public void touchDown(int px, int py) {
        tierMenu.touchDown(px, py);
    }

    public void touchDragged(int px, int py) {
        tierMenu.touchDragged(px, py);
    }

    public void touchUp(int px, int py) {
        if (tierMenu.touchUp(px, py)) {
            shown = tierMenu.active;
            return;
        }
        boolean inside = px >= x && px <= x + width && py >= y && py <= y + height;
        if (!inside) shown = false;
        else if (hit(buyButton, px, py)) buy();
        else if (hit(less, px, py)) quantity = Math.max(1, quantity - 1);
        else if (hit(more, px, py)) quantity = Math.min(100, quantity + 1);
    }
}
