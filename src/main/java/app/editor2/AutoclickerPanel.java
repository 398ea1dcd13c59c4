/*
 * Draws and drives a modal panel where the player activates one of three timed clickers (tab 0, 1
 * or 2, also used as the clicker type) and buys level upgrades for it. Drawing code such as
 * drawUpgrades stores the screen positions of the upgrade buttons in rowX and rowY, and hitTest
 * reads those positions plus the tab, activate and close rectangles to turn a point into a target
 * code. touchDown records the code under the finger, and touchUp acts only if the release lands on
 * the same code. Activation either queues a multiplayer action or writes the country's timer
 * fields directly. close hands input back to the processor saved in previousInputProcessor.
 */
package app.editor2;

import app.core.AppSupport;
import app.editor.GameContext;
import app.editor.LayoutMath;
import app.editor.UiDraw;

import app.ui.Tooltip;

import app.core.Align;
import app.core.Budget;

import app.draw.ImageAssets;
import app.draw.ImageManager;

import app.game.SoundManager;

import app.input.InputAdapter;
import com.badlogic.gdx.InputProcessor;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

import java.util.Locale;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.UpgradeCost;
import ru.nortarex.david.cgs.game.WarBalance;
import ru.nortarex.david.cgs.game.actions.BuyAutoclickerAction;
import ru.nortarex.david.cgs.game.actions.UpgradeAutoclickerAction;
import ru.nortarex.david.cgs.multiplayer.MultiplayerManager;
import ru.nortarex.david.cgs.platform.AdService;
import app.util.MathUtil;

/**
 * Colour fields drawColor, tintedColor and blendedColor are shared scratch instances: helpers
 * overwrite and return them, so a returned colour must be used before the next helper call.
 */
public final class AutoclickerPanel extends InputAdapter {

    public static final Color titleColor;
    public static final Color labelColor;
    public boolean active;
    /**
     * Current tab, 0..2; it is also the clicker type passed to activateClicker and the tab
     * argument of every WarBalance lookup.
     */
    public int selectedTab;
    public float timer;
    public final Color drawColor = new Color();
    public final Color tintedColor = new Color();
    public final Color blendedColor = new Color();
    /**
     * pulseUpgrade/pulseTime and flashUpgrade/flashTime name an upgrade id and a remaining time
     * starting at 0.45; touchUp sets them after a purchase or a refused purchase, and drawUpgrades
     * fades a row's colour by time/0.45. The id -1 means none.
     */
    public int pulseUpgrade;
    public float pulseTime;
    public int flashUpgrade;
    public float flashTime;
    /**
     * The hitTest code recorded on touchDown, or -1; touchUp compares it with the code at release
     * and then resets it to -1.
     */
    public int pressedButton;
    /**
     * Last pointer position; -1 before any event, and isMouseInside treats a negative mouseX as no
     * hover.
     */
    public int mouseX;
    public int mouseY;
    /**
     * tabX holds the left edges of the three tabs, which share tabY, tabWidth and tabHeight;
     * hitTest checks them last.
     */
    public final int[] tabX;
    /**
     * Upgrade ids for rows 0..upgradeCount-1; a row at index i has hit code 10 + i, so touchUp
     * maps the code back to upgradeIds[code - 10].
     */
    public final int[] upgradeIds;
    /**
     * Top-left corners of each row's buy button, written by drawUpgrades for every drawn row and
     * read by hitTest, so hit testing follows the most recent draw.
     */
    public final int[] rowX;
    public final int[] rowY;
    /**
     * Number of upgrade rows in use; getPanelHeight falls back to 3 rows while this is 0.
     */
    public int upgradeCount;
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public int tabY;
    public int tabWidth;
    public int tabHeight;
    /**
     * Button size shared by all rows, recalculated in drawUpgrades before the rows are laid out.
     */
    public int buttonWidth;
    public int rowHeight;
    public int activateX;
    public int activateY;
    public int activateWidth;
    public int activateHeight;
    public int closeX;
    public int closeY;
    public int closeWidth;
    public int closeHeight;
    public String tooltipText;
    public int tooltipX;
    public int tooltipY;
    /**
     * Extra factor applied on top of dp by scaled(); 1 leaves dp sizes unchanged.
     */
    public float uiScale;
    /**
     * Layout switches: showHint and showSubtitle add text lines, showBar adds a section to the
     * header, and compactMode gives one-line rows without the stats line or progress bar.
     */
    public boolean showHint;
    public boolean showSubtitle;
    public boolean showBar;
    public boolean compactMode;
    /**
     * The processor to reinstall when the panel closes or is found inactive; cleared after use.
     */
    public InputProcessor previousInputProcessor;
    public static final Color militaryTabColor;
    public static final Color[] tabColors;
    public static final int[] tabIconIds;

    /** activateClicker under the name the ad reward's close action calls it by. */
    public static void performActivate(int type, CountryState country) {
        activateClicker(type, country);
    }

    // In multiplayer the purchase is sent as an action; otherwise the timers are set locally.
    public static void activateClicker(int type, CountryState country) {
        MultiplayerManager mm = getMultiplayerManager();
        if (mm != null && mm.isMultiplayer()) {
            // The multiplayer path returns before touching local timers, so the country fields
            // change only when the queued action is applied.
            mm.enqueueAction(new BuyAutoclickerAction(0, type));
            return;
        }
        long now = System.currentTimeMillis();
        long duration = WarBalance.autoclickerIncome(type, country);
        long cooldown = WarBalance.autoclickerIncome(type, country);
        long cooldownTime = WarBalance.autoclickerCost(type, WarBalance.upgradeLevel(country, type, 1));
        long total = cooldown + cooldownTime;
        // Each type owns its own set of four timer and pause fields. Starting a clicker clears any
        // pause state. Type 2 also clears its expiry-notified flag so that the next expiry can be
        // reported again. Any other type changes nothing.
        switch (type) {
            case 0:
                country.autoclickerActiveEnd = now + duration;
                country.autoclickerCooldownEnd = now + total;
                country.isAutoclickerPaused = false;
                country.autoclickerPausedRemainingMs = 0L;
                break;
            case 1:
                country.diploClickerActiveEnd = now + duration;
                country.diploClickerCooldownEnd = now + total;
                country.isDiploClickerPaused = false;
                country.diploClickerPausedRemainingMs = 0L;
                break;
            case 2:
                country.milClickerActiveEnd = now + duration;
                country.milClickerCooldownEnd = now + total;
                country.isMilClickerPaused = false;
                country.milClickerPausedRemainingMs = 0L;
                country.milClickerExpiredNotified = false;
                break;
        }
    }

    public final void drawBorderedRect(float alpha, int x, int y, int w, int h, Color innerColor, Color borderColor, com.badlogic.gdx.graphics.g2d.SpriteBatch batch) {
        // The border colour fills the whole rectangle, then the inner colour is drawn inset by the
        // border width on every side. For example, w = 100 with a 4 px border leaves a 92 px inner
        // fill.
        int border = UiDraw.dp(2);
        this.fillRect(batch, x, y, w, h, borderColor, alpha);
        this.fillRect(batch, x + border, y + border, w - border * 2, h - border * 2, innerColor, alpha);
    }

    public static boolean isInsideRect(int x, int y, int rx, int ry, int rw, int rh) {
        // Edges are inclusive and a zero or negative width or height never hits. With rx = 10 and
        // rw = 20, x = 30 still counts as inside.
        return rw > 0 && rh > 0 && x >= rx && x <= rx + rw && y >= ry && y <= ry + rh;
    }

    public static int getLineHeight() {
        // Without a loaded title font the height is estimated as 18 scaled by density and text
        // scale, rounded.
        return UiDraw.titleFont != null ? (int) Math.ceil(UiDraw.titleFont.getLineHeight()) : Math.round(18.0f * UiDraw.density * UiDraw.textScale);
    }

    public static int getSmallLineHeight() {
        if (UiDraw.smallFont != null) {
            float lineHeight = UiDraw.smallFont.getLineHeight();
            return (int) Math.ceil(lineHeight);
        }
        // Fallback when the small font is missing: 15 units scaled by density and text scale,
        // rounded to whole pixels.
        float sysScaleFactor = 15.0f * UiDraw.density * UiDraw.textScale;
        return Math.round(sysScaleFactor);
    }

    public static int getFooterHeight() {
        int footerHeight = UiDraw.dp(44);
        int measuredHeight = getLineHeight();
        // Combines a 44 dp minimum with the title line height through Numbers.MathUtil.maxPadded,
        // with padding 20.
        return MathUtil.maxPadded(20, measuredHeight, footerHeight);
    }

    public static int measureCapHeight(BitmapFont font) {
        if (font != null) {
            float capHeight = font.getCapHeight();
            // Clamped to at least 1 so that sizes derived from it never collapse to zero.
            return Math.max(1, Math.round(capHeight));
        }
        // Without a font, 10 density units scaled by textScale are used, with a minimum of 1
        // passed to scaleRound.
        float defaultHeight = 10.0f * UiDraw.density;
        return MathUtil.scaleRound(defaultHeight, UiDraw.textScale, 1);
    }

    public static String localize(String key, String fallback) {
        String translation = LanguageManager.translate(key);
        // A null result, or a result equal to the key itself, counts as missing, and then the
        // fallback is returned. An empty fallback therefore yields empty text, which showTooltip
        // ignores.
        return (translation != null && !translation.equals(key)) ? translation : fallback;
    }

    public static String formatNumber(double value, int digits) {
        // Negative digit counts are treated as 0. The value is rounded to that many decimals
        // first, so 3.04 with 1 digit becomes 3.0 and prints as "3".
        double multiplier = Math.pow(10.0, Math.max(0, digits));
        double roundedValue = Math.round(value * multiplier) / multiplier;
        boolean isInteger = Math.abs(roundedValue - Math.rint(roundedValue)) < 1.0E-9;
        // Whole results drop the fraction entirely. Other results are formatted with a US point
        // and then given a comma, so 2.5 with 1 digit prints as "2,5".
        if (isInteger) {
            return String.valueOf((long) Math.rint(roundedValue));
        }
        String formattedValue = String.format(Locale.US, "%." + Math.max(0, digits) + "f", roundedValue);
        return formattedValue.replace('.', ',');
    }

    // Uses the fewest digits (1..3) at which the current and next values differ.
    public static String[] formatRange(double minVal, double maxVal, boolean isMaximized, String unit) {
        // A maxed upgrade has no next value, so only one string is returned and the second slot is
        // null. drawUpgrades checks that null to draw a single label instead of the
        // current-to-next pair.
        if (isMaximized) {
            return new String[]{formatNumber(minVal, 1) + unit, null};
        }

        // Tries 1 and then 2 decimals. For example, 1.24 and 1.26 both show as "1,3" at 1 decimal
        // but as "1,24" and "1,26" at 2, so 2 decimals are used. Values that still match at 2 fall
        // through to 3.
        for (int digits = 1; digits < 3; ++digits) {
            String min = formatNumber(minVal, digits);
            String max = formatNumber(maxVal, digits);
            if (!min.equals(max)) {
                return new String[]{com.esotericsoftware.kryonet.a_2.h(min, unit),
                        com.esotericsoftware.kryonet.a_2.h(max, unit)};
            }
        }

        return new String[]{formatNumber(minVal, 3) + unit, formatNumber(maxVal, 3) + unit};
    }

    public static String formatTime(long milliseconds) {
        // Negative durations are clamped to 0. 125000 ms gives 125 s and prints "2:05".
        long remainingSeconds = Math.max(0L, milliseconds) / 1000L;
        return String.format(Locale.US, "%d:%02d", remainingSeconds / 60L, remainingSeconds % 60L);
    }

    public static String formatSeconds(long milliseconds) {
        // Seconds with one decimal and a comma, followed by a space and the localized unit; 1500
        // ms shows as "1,5" plus the unit.
        String seconds = formatNumber((double) milliseconds / 1000.0, 1);
        String unit = localize("autoclicker_unit_sec", "s");
        return seconds + " " + unit;
    }

    public static MultiplayerManager getMultiplayerManager() {
        MultiplayerManager mm = null;

        // Any exception while reading the active screen is swallowed, and the result is null when
        // the screen is not a GameContext. Callers treat null as single-player.
        try {
            Object screen = Budget.platformConfig.getApplicationListener();
            if (screen instanceof GameContext) {
                mm = ((GameContext) screen).multiplayerManager;
            }
        } catch (Exception ignored) {
        }

        return mm;
    }

    public static long getCooldownEnd(int type, CountryState country) {
        // 0 is returned for a null country or an unknown type. In touchUp that compares as already
        // past, so such a clicker is never blocked by a cooldown.
        if (country == null) {
            return 0L;
        } else {
            switch (type) {
                case 0:
                    return country.autoclickerCooldownEnd;
                case 1:
                    return country.diploClickerCooldownEnd;
                case 2:
                    return country.milClickerCooldownEnd;
                default:
                    return 0L;
            }
        }
    }

    public static long getActiveEnd(int type, CountryState country) {
        // Same mapping as getCooldownEnd, reading the active-window end instead; 0 for a null
        // country or an unknown type.
        if (country == null) {
            return 0L;
        } else {
            switch (type) {
                case 0:
                    return country.autoclickerActiveEnd;
                case 1:
                    return country.diploClickerActiveEnd;
                case 2:
                    return country.milClickerActiveEnd;
                default:
                    return 0L;
            }
        }
    }

    public AutoclickerPanel() {
        this.active = false;
        this.selectedTab = 0;
        this.timer = 0.0F;
        // -1 marks no pulse, no flash, no pressed target and no known pointer. hitTest never
        // returns -1 for a real target, so these defaults cannot match a row or tab by accident.
        this.pulseUpgrade = -1;
        this.pulseTime = 0.0F;
        this.flashUpgrade = -1;
        this.flashTime = 0.0F;
        this.pressedButton = -1;
        this.mouseX = -1;
        this.mouseY = -1;
        // Fixed size 3: three tabs and at most three upgrade rows, matching hit codes 10..12 in
        // touchUp.
        this.tabX = new int[3];
        this.upgradeIds = new int[3];
        this.rowX = new int[3];
        this.rowY = new int[3];
        this.uiScale = 1.0F;
        this.showHint = true;
        this.showSubtitle = true;
        this.showBar = true;
        this.compactMode = false;
    }

    public final int scaled(int value) {
        // Converts to dp first and then applies uiScale through Numbers.MathUtil.scaleRound with a
        // minimum of 1.
        return MathUtil.scaleRound(UiDraw.dp(value), this.uiScale, 1);
    }

    public final int getRowHeight() {
        int minHeight;
        int lines;
        int padding;
        // Compact rows hold one small text line, with a 38 dp minimum and padding 16. Normal rows
        // hold two lines (name and stats), with a 54 dp minimum and padding 26.
        if (this.compactMode) {
            minHeight = UiDraw.dp(38);
            lines = getSmallLineHeight();
            padding = 16;
        } else {
            minHeight = UiDraw.dp(54);
            lines = getSmallLineHeight() * 2;
            padding = 26;
        }
        return MathUtil.maxPadded(padding, lines, minHeight);
    }

    public final int getHeaderHeight() {
        // Stacks the spacing, the title line and an 8 dp block. When showBar is on it adds a
        // divider at least 1 px thick and two small text lines.
        int height = scaled(10);
        height = height + this.getLineHeight() + this.scaled(10);
        height = height + UiDraw.dp(8) + this.scaled(10);
        if (this.showBar) {
            height = height + this.scaled(2);
            height = height + Math.max(1, UiDraw.dp(1)) + this.scaled(8);
            height = height + this.getSmallLineHeight() * 2 + UiDraw.dp(10);
        }

        return height;
    }

    public final int getPanelHeight() {
        // While no ids are set, three rows are reserved, so the panel height stays stable before
        // the rows are filled.
        int rowCount = this.upgradeCount > 0 ? this.upgradeCount : 3;
        // Tab 2 adds one extra small line with spacing; the other tabs add nothing.
        int tabExtra = this.selectedTab == 2 ? this.getSmallLineHeight() + this.scaled(4) : 0;
        int subtitleExtra = this.showSubtitle ? this.getSmallLineHeight() + this.scaled(6) : 0;
        int hintVisible = this.showHint ? this.getSmallLineHeight() + this.scaled(4) : 0;
        int y = 0;
        y += Math.max(UiDraw.dp(44), this.getLineHeight() + UiDraw.dp(20));
        y += 8;
        y += this.scaled(10);
        y += Math.max(UiDraw.dp(32), this.getSmallLineHeight() + UiDraw.dp(18));
        y += this.scaled(10);
        y += subtitleExtra;
        y += tabExtra;
        y += this.getHeaderHeight();
        y += this.scaled(12);
        y = MathUtil.addPadded(8, this.getSmallLineHeight() + y, hintVisible);
        // Rows are separated by gaps, so n rows need n - 1 gaps; 3 rows give 3 row heights plus 2
        // gaps of scaled(8).
        y += this.getRowHeight() * rowCount;
        y += this.scaled(8) * (rowCount - 1);
        y += this.scaled(12);
        y += this.getFooterHeight();
        y += UiDraw.dp(12);
        return y;
    }

    public final Color tintColor(Color base, boolean isHovered, boolean isPressed, float opacity, float ratio) {
        float brightness = 0.0F;
        // Only hover without press brightens. Each channel gains 0.09 and is capped at 1, so r =
        // 0.95 becomes 1.0. The alpha is opacity times ratio, and the shared tintedColor is
        // returned.
        if (isHovered && !isPressed) {
            brightness += 0.09F;
        }
        float r = Math.min(1.0F, base.r + brightness);
        float g = Math.min(1.0F, base.g + brightness);
        float b = Math.min(1.0F, base.b + brightness);
        this.tintedColor.set(r, g, b, opacity * ratio);
        return this.tintedColor;
    }

    public final void fillRect(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, int rx, int ry, int rw, int rh, Color color, float alphaFactor) {
        // Zero or negative sizes draw nothing. Otherwise the colour's own alpha is multiplied by
        // alphaFactor, and the whitePixel image is stretched over the rectangle.
        if (rw > 0 && rh > 0) {
            float newAlpha = color.a * alphaFactor;
            this.drawColor.set(color.r, color.g, color.b, newAlpha);
            batch.setColor(this.drawColor);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, rx, ry, rw, rh);
            batch.setColor(Color.WHITE);
        }
    }

    public final boolean isMouseInside(int x, int y, int w, int h) {
        // Also false while mouseX is still -1, so nothing shows hover before the first pointer
        // event.
        return this.mouseX >= 0 && w > 0 && h > 0 && this.mouseX >= x && this.mouseX <= x + w && this.mouseY >= y && this.mouseY <= y + h;
    }

    public final void showTooltip(int x, int y, String text) {
        // Null or empty text is ignored and leaves any earlier tooltip in place. Callers can
        // therefore pass a possibly empty localization without checking it.
        if (text != null && !text.isEmpty()) {
            this.tooltipText = text;
            this.tooltipX = x;
            this.tooltipY = y;
        }
    }

    public final void drawCard(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, int x, int y, int w, int h, float opacity, String topLabel, String bottomLabel, boolean isHighlighted, Color borderColor, String hintKey) {
        // The top label uses the muted title colour at 90% opacity and is truncated to the card
        // width minus 8 dp.
        Color textCol = this.titleColor;
        this.drawColor.set(textCol.r, textCol.g, textCol.b, opacity * 0.9F);
        String topEllipsis = UiDraw.truncate(UiDraw.smallFont, topLabel, w - UiDraw.dp(8));
        UiDraw.drawTextCentered(x + w / 2, y + UiDraw.dp(2), this.drawColor, batch, topEllipsis);
        // A highlighted card draws its bottom label in the border colour; otherwise the primary
        // text colour is used.
        if (isHighlighted) {
            this.drawColor.set(borderColor.r, borderColor.g, borderColor.b, opacity);
        } else {
            textCol = UiDraw.primaryTextColor;
            this.drawColor.set(textCol.r, textCol.g, textCol.b, opacity);
        }

        String bottomEllipsis = UiDraw.ellipsize(UiDraw.smallFont, bottomLabel, w - UiDraw.dp(8), "...");
        int textWidth = UiDraw.textWidth(UiDraw.smallFont, bottomEllipsis);
        // The label is centred after ellipsizing, so the measured width is the width of the
        // shortened text.
        int centerX = (w - textWidth) / 2 + x;
        int bottomYOffset = y + this.getSmallLineHeight() + UiDraw.dp(6);
        UiDraw.drawText(centerX, bottomYOffset, this.drawColor, batch, bottomEllipsis);
        // The hint is shown only while the pointer is over the card, placed 6 dp above it.
        if (hintKey != null && this.isMouseInside(x, y, w, h)) {
            String localizedHint = localize(hintKey, "");
            this.showTooltip(x, y - UiDraw.dp(6), localizedHint);
        }
    }

    public final void drawUpgrades(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, int areaX, int areaY, int areaW, float opacity, Color accentColor, CountryState country) {
        Color textCol = UiDraw.primaryTextColor;
        this.drawColor.set(textCol.r, textCol.g, textCol.b, opacity);
        UiDraw.drawText(areaX, areaY, this.drawColor, batch, localize("autoclicker_upgrades_title", "Upgrades"));
        int separatorY = areaY + this.getSmallLineHeight() + UiDraw.dp(4);
        int lineThickness = Math.max(1, UiDraw.dp(2));
        this.fillRect(batch, areaX, separatorY, areaW, lineThickness, UiDraw.borderColor, opacity);
        // The first row starts one small line plus spacing below areaY. When showHint is on, the
        // hint line pushes the rows down by one more line.
        int hintY = MathUtil.addPadded(8, this.getSmallLineHeight(), areaY);
        Color warningColor;
        String hintText;
        if (this.showHint) {
            hintText = localize("autoclicker_upg_hint", "");
            warningColor = titleColor;
            this.drawColor.set(warningColor.r, warningColor.g, warningColor.b, opacity * 0.95F);
            String ellipsisHint = UiDraw.truncate(UiDraw.smallFont, hintText, areaW);
            UiDraw.drawLabel(areaX, hintY, this.drawColor, batch, ellipsisHint);
            hintY += this.getSmallLineHeight() + this.scaled(4);
        }

        int startY = hintY;
        int currentRowHeight = this.getRowHeight();
        int rowGap = this.scaled(8);
        // The button is a third of the area, clamped to 110..160 dp. Its height is the row height
        // minus 12 dp, but at least a text line plus 18 dp (34 dp minimum).
        this.buttonWidth = Math.min(UiDraw.dp(160), Math.max(UiDraw.dp(110), areaW / 3));
        this.rowHeight = Math.min(this.getRowHeight() - UiDraw.dp(12), Math.max(UiDraw.dp(34), this.getSmallLineHeight() + UiDraw.dp(18)));

        for (int i = 0; i < this.upgradeCount; ++i) {
            int rowY = MathUtil.stackOffset(currentRowHeight, rowGap, i, startY);
            int upgradeType = this.upgradeIds[i];
            int level = WarBalance.upgradeLevel(country, this.selectedTab, upgradeType);
            // Level 200 is the cap. A capped row has no cost, so all its prices are 0 and
            // canAfford stays false.
            boolean isMaxLevel = level >= 200;
            UpgradeCost cost = isMaxLevel ? null : WarBalance.createUpgradeCost(country, this.selectedTab, upgradeType);
            long baseCost = cost != null ? cost.amount : 0L;
            // The second price is the first positive value among the consumer goods, ammo, iron and
            // tempo material costs, or 0 when none is set.
            long bonusCost = cost != null ? (cost.consumerGoods > 0L ? cost.consumerGoods : (cost.ammo > 0L ? cost.ammo : (cost.iron > 0L ? cost.iron : (cost.tempoMaterial > 0L ? cost.tempoMaterial : 0L)))) : 0L;
            // Affordability uses the country's effective gold cost, not amount; the tooltip
            // below tells the two apart.
            long effectiveCost = country != null && cost != null ? country.calculateEffectiveGoldCost(cost) : 0L;
            boolean canAfford = country != null && cost != null && country.gold >= effectiveCost;
            Color cardColor = UiDraw.rowColor;
            float pulseRatio;
            // Priority is pulse, then flash, then hover. The tint fades with the remaining time:
            // pulseTime 0.225 gives ratio 0.5 and a blend of 0.175 toward the accent.
            if (this.pulseUpgrade == upgradeType && this.pulseTime > 0.0F) {
                pulseRatio = Math.min(1.0F, this.pulseTime / 0.45F);
                cardColor = this.blendColor(accentColor, 0.35F * pulseRatio);
            } else if (this.flashUpgrade == upgradeType && this.flashTime > 0.0F) {
                pulseRatio = Math.min(1.0F, this.flashTime / 0.45F);
                cardColor = this.blendColor(UiDraw.flashColor, 0.3F * pulseRatio);
            } else if (this.isMouseInside(areaX, rowY, areaW, currentRowHeight)) {
                cardColor = UiDraw.hoverColor;
            }

            this.drawBorderedRect(opacity, areaX, rowY, areaW, currentRowHeight, cardColor, UiDraw.borderColor, batch);
            int accentWidth = UiDraw.dp(5);
            this.fillRect(batch, areaX, rowY, accentWidth, currentRowHeight, accentColor, opacity);
            int buttonX = areaX + areaW - this.buttonWidth - UiDraw.dp(10);
            int buttonY = Align.position(currentRowHeight, this.rowHeight, 2, rowY);
            // Recorded so that hitTest can find this row's button; the pressed code 10 + i matches
            // what hitTest returns for it.
            this.rowX[i] = buttonX;
            this.rowY[i] = buttonY;
            boolean isHovered = this.isMouseInside(buttonX, buttonY, this.buttonWidth, this.rowHeight);
            boolean isPressed = this.pressedButton == 10 + i;
            int pressOffset = isPressed ? UiDraw.dp(3) : 0;
            // Capped or unaffordable buttons use the disabled colour. The opacity factor is 0.55
            // when capped, 0.8 when unaffordable and 1 otherwise.
            Color btnBorderColor = isMaxLevel || !canAfford ? UiDraw.disabledButtonColor : UiDraw.buttonColor;
            float borderOpacity = isMaxLevel ? 0.55F : (canAfford ? 1.0F : 0.8F);
            Color finalBtnColor = this.tintColor(btnBorderColor, isHovered, isPressed, opacity, borderOpacity);
            UiDraw.drawButton(opacity, buttonX, buttonY, this.buttonWidth, this.rowHeight, pressOffset, finalBtnColor, batch);
            Color btnTextColor = UiDraw.buttonTextColor;
            if (isMaxLevel) {
                this.drawColor.set(btnTextColor.r, btnTextColor.g, btnTextColor.b, opacity * 0.6F);
                String maxStatus = UiDraw.ellipsize(UiDraw.smallFont, localize("autoclicker_max_level", "MAX"), this.buttonWidth - UiDraw.dp(10), "...");
                int textWidth = UiDraw.textWidth(UiDraw.smallFont, maxStatus);
                int statusX = (this.buttonWidth - textWidth) / 2 + buttonX + pressOffset;
                int statusY = UiDraw.centerTextY(UiDraw.smallFont, buttonY + pressOffset, this.rowHeight);
                UiDraw.drawText(statusX, statusY, this.drawColor, batch, maxStatus);
            } else {
                int contentX = buttonX + pressOffset;
                int contentY = buttonY + pressOffset;
                int contentW = this.buttonWidth;
                int contentH = this.rowHeight;
                // The icon is sized from the small font's cap height plus 4 dp and fitted to the
                // button height by Numbers.MathUtil.fitSize.
                int iconSize = MathUtil.fitSize(10, contentH, measureCapHeight(UiDraw.smallFont) + UiDraw.dp(4));
                String baseText = UiDraw.formatAmount(baseCost);
                String bonusText = bonusCost > 0L ? UiDraw.formatAmount(bonusCost) : "";
                int baseTextWidth = UiDraw.textWidth(UiDraw.smallFont, baseText);
                int bonusTextWidth = bonusText.isEmpty() ? 0 : UiDraw.textWidth(UiDraw.smallFont, bonusText);
                int maxContentWidth = contentW - UiDraw.dp(12);
                // Total width is coin icon, gap and base price, plus, when there is a second
                // price, a 10 dp gap, its icon, a gap and its text.
                int totalWidth = MathUtil.addPadded(4, iconSize, baseTextWidth);
                if (!bonusText.isEmpty()) {
                    totalWidth += MathUtil.addPadded(4, iconSize + UiDraw.dp(10), bonusTextWidth);
                }

                // Drop the secondary price when both prices do not fit on the button.
                if (totalWidth > maxContentWidth && !bonusText.isEmpty()) {
                    totalWidth = MathUtil.addPadded(4, iconSize, baseTextWidth);
                    bonusText = "";
                }

                // The content block is centred on the button, and the press offset shifts it
                // together with the button face.
                int startX = Align.position(contentW, totalWidth, 2, contentX);
                int centerY = contentY + contentH / 2;
                float iconAlpha = canAfford ? opacity : opacity * 0.8F;
                this.drawColor.set(btnTextColor.r, btnTextColor.g, btnTextColor.b, iconAlpha);
                batch.setColor(UiDraw.iconTint(ImageAssets.goldIcon, this.drawColor, iconAlpha));
                ImageManager.getImage(ImageAssets.goldIcon).draw(batch, startX, centerY - iconSize / 2, iconSize, iconSize);
                batch.setColor(Color.WHITE);
                this.drawColor.set(btnTextColor.r, btnTextColor.g, btnTextColor.b, iconAlpha);
                int textX = startX + iconSize + UiDraw.dp(4);
                int textYPos = UiDraw.centerTextY(UiDraw.smallFont, contentY, contentH);
                UiDraw.drawText(textX, textYPos, this.drawColor, batch, baseText);
                if (!bonusText.isEmpty()) {
                    int gemIconX = MathUtil.addPadded(4, startX + iconSize, baseTextWidth) + UiDraw.dp(10);
                    int textBonusX = gemIconX + iconSize + UiDraw.dp(4);
                    // The second price shows currencyIcon only on tab 0 for upgrades other than 2;
                    // every other combination uses altCurrencyIcon.
                    int diamondIconId = upgradeType != 2 && this.selectedTab == 0 ? ImageAssets.monetizationIcon : ImageAssets.paymentsIcon;
                    batch.setColor(UiDraw.iconTint(diamondIconId, this.drawColor, iconAlpha));
                    ImageManager.getImage(diamondIconId).draw(batch, gemIconX, centerY - iconSize / 2, iconSize, iconSize);
                    batch.setColor(Color.WHITE);
                    this.drawColor.set(btnTextColor.r, btnTextColor.g, btnTextColor.b, iconAlpha);
                    int yPosBonus = UiDraw.centerTextY(UiDraw.smallFont, contentY, contentH);
                    UiDraw.drawText(textBonusX, yPosBonus, this.drawColor, batch, bonusText);
                }
            }

            // Only one tooltip is chosen per hovered button. Unaffordable rows show the shortfall
            // (effective 1200 with 900 gold shows 300). Rows whose effective price exceeds the
            // base price show the total. Otherwise the upgrade's description is shown.
            if (isHovered && country != null && !isMaxLevel) {
                String tooltipInnerText;
                if (!canAfford) {
                    long needed = effectiveCost - country.gold;
                    tooltipInnerText = LanguageManager.format("autoclicker_need_gold", Tooltip.linkMarkup(UiDraw.formatAmount(needed), false));
                } else if (effectiveCost > baseCost) {
                    tooltipInnerText = LanguageManager.format("autoclicker_tt_price_total", Tooltip.linkMarkup(UiDraw.formatAmount(effectiveCost), false));
                } else {
                    String typeKey = upgradeType == 2 ? "autoclicker_tt_tempo"
                            : (upgradeType == 1 ? "autoclicker_tt_cooldown" : "autoclicker_tt_duration");
                    tooltipInnerText = localize(typeKey, "");
                }

                String iconMarkup = Tooltip.colorPrefix(canAfford ? ImageAssets.goldIcon : ImageAssets.lockIcon);
                String fullTooltip = iconMarkup + tooltipInnerText;
                this.showTooltip(areaX + UiDraw.dp(10), rowY + currentRowHeight + UiDraw.dp(4), fullTooltip);
            }

            int labelMetricH = measureCapHeight(UiDraw.smallFont);
            // The type icon is sized from the cap height plus 8 dp and fitted to the row height.
            int typeIconSize = MathUtil.fitSize(10, currentRowHeight, labelMetricH + UiDraw.dp(8));
            int typeIconX = areaX + accentWidth + UiDraw.dp(10);
            int titleY;
            // A compact row centres its single name line vertically. A normal row splits the
            // leftover height around two lines through LayoutMath.distribute.
            if (this.compactMode) {
                titleY = rowY + (currentRowHeight - this.getSmallLineHeight()) / 2;
            } else {
                titleY = LayoutMath.distribute(6, currentRowHeight - 2 * this.getSmallLineHeight(), 2, rowY);
            }

            int subYPos = this.compactMode
                    ? UiDraw.centerTextY(UiDraw.smallFont, rowY, currentRowHeight)
                    : UiDraw.centerTextY(UiDraw.smallFont, titleY, this.getSmallLineHeight());
            // Unknown upgrade types fall back to the duration icon, as they do for the name key
            // below.
            int typeSymbolId = upgradeType == 0 ? ImageAssets.hourglassIcon
                    : (upgradeType == 1 ? ImageAssets.timerIcon : (upgradeType == 2 ? ImageAssets.speedIcon : ImageAssets.hourglassIcon));
            batch.setColor(UiDraw.iconTint(typeSymbolId, accentColor, opacity));
            ImageManager.getImage(typeSymbolId).draw(batch, typeIconX, titleY + (this.getSmallLineHeight() - typeIconSize) / 2, typeIconSize, typeIconSize);
            batch.setColor(Color.WHITE);
            String levelText = localize("autoclicker_level_short", "Lv") + " " + level;
            int levelTextWidth = UiDraw.textWidth(UiDraw.smallFont, levelText);
            int levelBadgeW = levelTextWidth + UiDraw.dp(16);
            int levelBadgeH = this.getSmallLineHeight() + UiDraw.dp(6);
            // The level badge sits left of the buy button, and its fill shows whether any level
            // has been bought: accent colour above level 0, inactive colour at level 0.
            int levelBadgeX = MathUtil.leftOf(12, buttonX, levelBadgeW);
            int levelBadgeY = titleY + (this.getSmallLineHeight() - levelBadgeH) / 2;
            Color badgeFontColor;
            if (level > 0) {
                this.fillRect(batch, levelBadgeX, levelBadgeY, levelBadgeW, levelBadgeH, accentColor, opacity);
                badgeFontColor = UiDraw.contrastColor(accentColor);
                this.drawColor.set(badgeFontColor.r, badgeFontColor.g, badgeFontColor.b, opacity);
            } else {
                this.fillRect(batch, levelBadgeX, levelBadgeY, levelBadgeW, levelBadgeH, UiDraw.inactiveColor, opacity);
                badgeFontColor = titleColor;
                this.drawColor.set(badgeFontColor.r, badgeFontColor.g, badgeFontColor.b, opacity);
            }

            int textStartX = (levelBadgeW - UiDraw.textWidth(UiDraw.smallFont, levelText)) / 2;
            int textStartY = UiDraw.centerTextY(UiDraw.smallFont, levelBadgeY, levelBadgeH);
            UiDraw.drawText(textStartX + levelBadgeX, textStartY, this.drawColor, batch, levelText);
            // The progress bar appears only in normal rows and only when its width exceeds 24 dp.
            // Its fill is width times upgradeSaturation(level), so 84 px at ratio 0.5 fills 42 px.
            int levelProgressW = MathUtil.fitSize(60, levelBadgeX - typeIconX, UiDraw.dp(84));
            int levelProgressH = Math.max(2, UiDraw.dp(7));
            int levelProgressX = MathUtil.leftOf(12, buttonX, levelProgressW);
            int levelProgressY = titleY + this.getSmallLineHeight() + UiDraw.dp(6);
            int levelProgressYOffset = levelProgressY + (this.getSmallLineHeight() - levelProgressH) / 2;
            if (!this.compactMode && levelProgressW > UiDraw.dp(24)) {
                this.fillRect(batch, levelProgressX, levelProgressYOffset, levelProgressW, levelProgressH, UiDraw.inactiveColor, opacity);
                int currentLevel = WarBalance.upgradeLevel(country, this.selectedTab, upgradeType);
                float progressRatio = WarBalance.upgradeSaturation(currentLevel);
                int progressFillW = (int) ((float) levelProgressW * progressRatio);
                this.fillRect(batch, levelProgressX, levelProgressYOffset, progressFillW, levelProgressH, accentColor, opacity);
            } else {
                // Without a bar, the stats text may run up to the badge's left edge instead of
                // stopping at the bar.
                levelProgressX = levelBadgeX;
            }

            int limitRight = levelBadgeX;
            int textIdentX = typeIconX + typeIconSize;
            int effectsXStart = textIdentX + UiDraw.dp(10);
            int titleMaxW = MathUtil.availableWidth(10, limitRight - effectsXStart, UiDraw.dp(40));
            int statsMaxW = MathUtil.availableWidth(10, levelProgressX - effectsXStart, UiDraw.dp(40));
            var colons = WarBalance.autoclickerUpgradeKeys;
            // Out-of-range upgrade types use the first key rather than indexing past the three
            // entries.
            String upgradeKey = upgradeType >= 0 && upgradeType < 3 ? colons[upgradeType] : colons[0];
            String upgradeName = localize(upgradeKey, "");
            String ellipsisName = UiDraw.ellipsize(UiDraw.smallFont, upgradeName, titleMaxW, "...");
            Color colonsTaskColor = UiDraw.primaryTextColor;
            this.drawColor.set(colonsTaskColor.r, colonsTaskColor.g, colonsTaskColor.b, opacity);
            UiDraw.drawText(effectsXStart, subYPos, this.drawColor, batch, ellipsisName);
            if (!this.compactMode) {
                this.drawColor.set(accentColor.r, accentColor.g, accentColor.b, opacity);
                String[] rates = new String[]{"", null};

                int currentLevel = WarBalance.upgradeLevel(country, this.selectedTab, upgradeType);
                double currentVal = 0.0;
                double nextVal = 0.0;
                switch (upgradeType) {
                    case 0:
                        // Types 0 and 1 show WarBalance millisecond values divided by 1000 next to
                        // the seconds unit, at the current level and at the next level.
                        currentVal = (double) WarBalance.computeIncome(this.selectedTab, currentLevel) / 1000.0;
                        nextVal = (double) WarBalance.computeIncome(this.selectedTab, currentLevel + 1) / 1000.0;
                        rates = formatRange(currentVal, nextVal, isMaxLevel, " " + localize("autoclicker_unit_sec", "s"));
                        break;
                    case 1:
                        currentVal = (double) WarBalance.autoclickerCost(this.selectedTab, currentLevel) / 1000.0;
                        nextVal = (double) WarBalance.autoclickerCost(this.selectedTab, currentLevel + 1) / 1000.0;
                        rates = formatRange(currentVal, nextVal, isMaxLevel, " " + localize("autoclicker_unit_sec", "s"));
                        break;
                    case 2:
                        // Type 2 starts from the tab's base speed (0 for an invalid tab), scaled
                        // by the country's modifier, and then adds up to 30% by saturation. A base
                        // of 2.0 with saturation 0.5 gives 2.0 × 1.15 = 2.3.
                        float baseVal = WarBalance.isValidType(this.selectedTab)
                                ? WarBalance.autoclickerSpeeds[this.selectedTab] : 0.0F;
                        float multiplier = country != null ? country.getAutoclickerSpeedModifier() : 1.0F;
                        baseVal *= multiplier;
                        float currentSpeedRatio = WarBalance.upgradeSaturation(currentLevel);
                        float nextSpeedRatio = WarBalance.upgradeSaturation(currentLevel + 1);
                        currentVal = baseVal * (1.0F + currentSpeedRatio * 0.3F);
                        nextVal = baseVal * (1.0F + nextSpeedRatio * 0.3F);
                        rates = formatRange(currentVal, nextVal, isMaxLevel, localize("autoclicker_unit_per_sec", "/s"));
                }

                int subtitleYPos = titleY + this.getSmallLineHeight() + UiDraw.dp(6);
                int subtitleDrawY = UiDraw.centerTextY(UiDraw.smallFont, subtitleYPos, this.getSmallLineHeight());
                // A null second entry means the row is capped, so only the current value is drawn,
                // truncated to the stats width.
                if (rates[1] == null) {
                    String singleText = UiDraw.truncate(UiDraw.smallFont, rates[0], statsMaxW);
                    UiDraw.drawLabel(effectsXStart, subtitleDrawY, this.drawColor, batch, singleText);
                } else {
                    // Current value, arrow icon, next value.
                    com.badlogic.gdx.graphics.g2d.GlyphLayout layout = UiDraw.layout;
                    layout.setText(UiDraw.smallFont, rates[0]);
                    int firstPartW = (int) layout.width;
                    int maxRightX = effectsXStart + statsMaxW;
                    // The arrow is drawn as a square one font line high and centred on the text's
                    // cap height. The next value gets whatever width remains before the stats
                    // limit, which may be zero.
                    int coinSize = (int) Math.ceil(UiDraw.smallFont.getLineHeight());
                    int spacing = UiDraw.dp(4);
                    UiDraw.drawLabel(effectsXStart, subtitleDrawY, this.drawColor, batch, rates[0]);
                    int coinX = effectsXStart + firstPartW + spacing;
                    batch.setColor(UiDraw.iconTintFrom(this.drawColor, ImageAssets.arrowForwardIcon));
                    ImageManager.getImage(ImageAssets.arrowForwardIcon).draw(batch, coinX, subtitleDrawY + Math.round(UiDraw.smallFont.getCapHeight() / 2.0F) - coinSize / 2, coinSize, coinSize);
                    batch.setColor(Color.WHITE);
                    int secondPartX = coinX + coinSize + spacing;
                    int secondPartW = Math.max(0, maxRightX - secondPartX);
                    String secondText = UiDraw.truncate(UiDraw.smallFont, rates[1], secondPartW);
                    UiDraw.drawLabel(secondPartX, subtitleDrawY, this.drawColor, batch, secondText);
                }
            }

            // Hovering the row away from its button shows the stat description with the info
            // marker. This never overlaps the price tooltip because that one requires button
            // hover.
            if (!isHovered && this.isMouseInside(areaX, rowY, areaW, currentRowHeight)) {
                String statusMarker = Tooltip.colorPrefix(ImageAssets.helpOutlineIcon);
                String statTooltipKey = upgradeType == 1 ? "autoclicker_tt_cooldown"
                        : (upgradeType == 2 ? "autoclicker_tt_tempo" : "autoclicker_tt_duration");
                String typeTxt = localize(statTooltipKey, "");
                String tooltipStr = statusMarker + typeTxt;
                this.showTooltip(areaX + UiDraw.dp(10), rowY + currentRowHeight + UiDraw.dp(4), tooltipStr);
            }


        }

    }

    public final Color blendColor(Color tint, float ratio) {
        // Each channel comes from Numbers.MathUtil.lerp over the tint and UiDraw.rowColor with the
        // given ratio. Alpha is forced to 1, and the shared blendedColor is returned.
        Color white = UiDraw.rowColor;
        float blendedRed = MathUtil.lerp(tint.r, white.r, ratio, white.r);
        float blendedGreen = MathUtil.lerp(tint.g, white.g, ratio, white.g);
        float blendedBlue = MathUtil.lerp(tint.b, white.b, ratio, white.b);
        this.blendedColor.set(blendedRed, blendedGreen, blendedBlue, 1.0F);
        return this.blendedColor;
    }

    // Returns 21 for close, 20 for activate, 10 + row for an upgrade button, 0..2 for a tab,
    // 22 outside the panel and -1 when nothing is hit or the panel has no size.
    public final int hitTest(int x, int y) {
        // The order of the checks sets priority where areas overlap: close, activate, upgrade
        // buttons, then tabs. A point inside the panel that hits none of them returns -1, which
        // touchUp ignores.
        if (this.panelWidth > 0 && this.panelHeight > 0) {
            if (x >= this.panelX && x <= this.panelX + this.panelWidth && y >= this.panelY && y <= this.panelY + this.panelHeight) {
                if (isInsideRect(x, y, this.closeX, this.closeY, this.closeWidth, this.closeHeight)) {
                    return 21;
                } else if (isInsideRect(x, y, this.activateX, this.activateY, this.activateWidth, this.activateHeight)) {
                    return 20;
                } else {
                    for (int i = 0; i < this.upgradeCount; ++i) {
                        if (isInsideRect(x, y, this.rowX[i], this.rowY[i], this.buttonWidth, this.rowHeight)) {
                            return 10 + i;
                        }
                    }

                    for (int i = 0; i < 3; ++i) {
                        if (isInsideRect(x, y, this.tabX[i], this.tabY, this.tabWidth, this.tabHeight)) {
                            return i;
                        }
                    }

                    return -1;
                }
            } else {
                // A point outside the panel returns 22, which touchUp handles like the close
                // button, so tapping outside dismisses the panel.
                return 22;
            }
        }
        return -1;
    }

    /** Opens the panel on a clicker's tab and takes the input (close hands it back). */
    public final void open(int tab) {
        this.active = true;
        this.selectedTab = Math.max(0, Math.min(2, tab));
        this.pulseUpgrade = -1;
        this.flashUpgrade = -1;
        this.pressedButton = -1;
        com.badlogic.gdx.backends.android.w_2 aic = AppSupport.inputHandler;
        InputProcessor current = aic.getInputProcessor();
        if (current != this) this.previousInputProcessor = current;
        aic.setInputProcessor(this);
        SoundManager.getInstance().play(SoundManager.SoundEffect.SCREEN_TRANSITION);
    }

    /**
     * Lays the panel out (centred: title and close button, the three clicker tabs, the selected
     * clicker's state and its activate button, then its upgrade rows) and draws it; hitTest reads
     * the rectangles laid out here.
     */
    public final void draw(com.badlogic.gdx.graphics.g2d.SpriteBatch batch) {
        if (!this.active) return;
        CountryState country = GameState.getInstance().playerCountry;
        if (country == null) {
            close();
            return;
        }
        this.timer += com.badlogic.gdx.Gdx.graphics.getDeltaTime();
        if (this.pulseTime > 0f) this.pulseTime = Math.max(0f, this.pulseTime - com.badlogic.gdx.Gdx.graphics.getDeltaTime());
        if (this.flashTime > 0f) this.flashTime = Math.max(0f, this.flashTime - com.badlogic.gdx.Gdx.graphics.getDeltaTime());
        int tab = this.selectedTab;
        this.upgradeCount = 0;
        for (int type = 0; type < 3; type++) {
            if (WarBalance.isValidUpgrade(tab, type)) this.upgradeIds[this.upgradeCount++] = type;
        }
        int screenW = AppSupport.graphics.getWidth();
        int screenH = AppSupport.graphics.getHeight();
        this.panelWidth = Math.min(screenW - UiDraw.dp(20), UiDraw.dp(520));
        this.panelHeight = Math.min(screenH - UiDraw.dp(20), getPanelHeight());
        this.panelX = (screenW - this.panelWidth) / 2;
        this.panelY = (screenH - this.panelHeight) / 2;
        batch.setColor(0f, 0f, 0f, 0.45f);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, 0, 0, screenW, screenH);
        batch.setColor(Color.WHITE);
        Color accent = tabColors[tab];
        drawBorderedRect(1f, this.panelX, this.panelY, this.panelWidth, this.panelHeight, UiDraw.panelColor, UiDraw.borderColor, batch);
        int pad = UiDraw.dp(12);
        int y = this.panelY + pad;
        this.closeWidth = this.closeHeight = UiDraw.dp(32);
        this.closeX = this.panelX + this.panelWidth - pad - this.closeWidth;
        this.closeY = y;
        drawCard(batch, this.closeX, this.closeY, this.closeWidth, this.closeHeight, 1f, "X", null,
                isMouseInside(this.closeX, this.closeY, this.closeWidth, this.closeHeight), UiDraw.borderColor, null);
        this.drawColor.set(titleColor);
        UiDraw.drawText(this.panelX + pad, y + UiDraw.dp(6), this.drawColor, batch, localize("autoclicker_title", "Autoclickers"));
        y += this.closeHeight + pad;
        this.tabY = y;
        this.tabHeight = Math.max(UiDraw.dp(32), getSmallLineHeight() + UiDraw.dp(18));
        this.tabWidth = (this.panelWidth - pad * 4) / 3;
        String[] tabKeys = {"autoclicker_tab_eco", "autoclicker_tab_dip", "autoclicker_tab_mil"};
        String[] tabNames = {"Economy", "Diplomacy", "Military"};
        for (int i = 0; i < 3; i++) {
            this.tabX[i] = this.panelX + pad + i * (this.tabWidth + pad);
            drawCard(batch, this.tabX[i], this.tabY, this.tabWidth, this.tabHeight, 1f, localize(tabKeys[i], tabNames[i]), null,
                    i == tab, i == tab ? tabColors[i] : UiDraw.borderColor, null);
        }
        y += this.tabHeight + pad;
        long now = System.currentTimeMillis();
        long activeEnd = getActiveEnd(tab, country), cooldownEnd = getCooldownEnd(tab, country);
        String state = activeEnd > now ? localize("autoclicker_active", "Active") + " " + formatTime(activeEnd - now)
                : cooldownEnd > now ? localize("autoclicker_cooldown", "Cooldown") + " " + formatTime(cooldownEnd - now)
                : localize("autoclicker_ready", "Ready");
        this.activateWidth = this.panelWidth - pad * 2;
        this.activateHeight = Math.max(UiDraw.dp(40), getLineHeight() + UiDraw.dp(16));
        this.activateX = this.panelX + pad;
        this.activateY = y;
        drawCard(batch, this.activateX, this.activateY, this.activateWidth, this.activateHeight, 1f,
                localize("autoclicker_activate", "Activate"), state,
                isMouseInside(this.activateX, this.activateY, this.activateWidth, this.activateHeight), accent, null);
        y += this.activateHeight + pad;
        drawUpgrades(batch, this.panelX + pad, y, this.panelWidth - pad * 2, 1f, accent, country);
    }

    public final void close() {
        this.active = false;
        com.badlogic.gdx.backends.android.w_2 aic = AppSupport.inputHandler;
        // Input is handed back only if AppSupport.inputHandler's M still refers to this panel. A
        // saved processor equal to this panel is replaced with null, so the panel never reinstalls
        // itself.
        if (aic.getInputProcessor() == this) {
            InputProcessor ego = this.previousInputProcessor;
            aic.setInputProcessor(ego == this ? null : ego);
        }

        this.previousInputProcessor = null;
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
    }

    @Override
    public final boolean keyDown(int keycode) {
        // Keycode 111 closes an active panel and consumes the event. Other keys, and all keys
        // while the panel is inactive, return false and pass on.
        if (!this.active) {
            return false;
        } else {
            if (keycode == 111) {
                this.close();
                return true;
            }

            return false;
        }
    }

    @Override
    public final boolean mouseMoved(int screenX, int screenY) {
        // An active panel consumes pointer movement and records it for hover checks.
        if (!this.active) {
            return false;
        } else {
            this.mouseX = screenX;
            this.mouseY = screenY;
            return true;
        }
    }

    @Override
    public final boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if (!this.active) {
            // An inactive panel that still appears as M on the input handler gives input back to
            // the saved processor, unless that processor is null or the panel itself. It then
            // returns false so the touch passes on.
            com.badlogic.gdx.backends.android.w_2 aic = AppSupport.inputHandler;
            if (aic.getInputProcessor() == this) {
                InputProcessor ego = this.previousInputProcessor;
                if (ego != null && ego != this) {
                    aic.setInputProcessor(ego);
                    this.previousInputProcessor = null;
                }
            }

            return false;
        } else {
            this.mouseX = screenX;
            this.mouseY = screenY;
            // The target under the press is remembered. touchUp acts only if the release hits the
            // same target, which lets a drag off a button cancel it.
            this.pressedButton = this.hitTest(screenX, screenY);
            return true;
        }
    }

    @Override
    public final boolean touchDragged(int screenX, int screenY, int pointer) {
        if (!this.active) {
            return false;
        } else {
            this.mouseX = screenX;
            this.mouseY = screenY;
            return true;
        }
    }

    @Override
    public final boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (!this.active) {
            return false;
        } else {
            int currentHit = this.hitTest(screenX, screenY);
            // A release on nothing (-1) or on a different target does nothing, but pressedButton
            // is still cleared at the end.
            if (currentHit == this.pressedButton && currentHit != -1) {
                if (currentHit != 21 && currentHit != 22) {
                    if (currentHit == 20) {
                        int type = this.selectedTab;
                        GameState game = GameState.getInstance();
                        CountryState country = game.playerCountry;
                        if (country != null) {
                            long now = System.currentTimeMillis();
                            // Activation is allowed only when both the active window and the
                            // cooldown have ended; otherwise the denied sound plays and nothing
                            // changes.
                            if (getActiveEnd(type, country) <= now && getCooldownEnd(type, country) <= now) {
                                Object screen = Budget.platformConfig.getApplicationListener();
                                boolean isGameContext = screen instanceof GameContext;
                                AdService adService = null;
                                if (isGameContext) {
                                    adService = ((GameContext) screen).adService;
                                }

                                // With a loaded rewarded ad, the game is paused and the earlier
                                // paused state is passed to both callbacks. Activation and closing
                                // are left to those callbacks, so the panel stays open here.
                                if (adService != null && adService.isRewardedAdLoaded()) {
                                    SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                                    boolean wasPaused = game.paused;
                                    game.paused = true;
                                    CloseAction onAdCompletedOrFailed = new CloseAction(this, type, country, wasPaused, game);
                                    ResetInputAction onAdDismissed = new ResetInputAction(game, wasPaused);
                                    adService.showRewardedAd(onAdCompletedOrFailed, onAdDismissed);
                                } else if (adService != null) {
                                    adService.preloadRewardedAd();
                                    SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                                    if (isGameContext) {
                                        ((GameContext) screen).showMessage(localize("autoclicker_ad_failed", "Ad unavailable. Autoclicker activated for free!"));
                                    }

                                    activateClicker(type, country);
                                    this.close();
                                } else {
                                    activateClicker(type, country);
                                    SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                                    this.close();
                                }
                            } else {
                                SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
                            }
                        }
                    } else if (currentHit >= 10 && currentHit < 13) {
                        int upgradeType = this.upgradeIds[currentHit - 10];
                        GameState game = GameState.getInstance();
                        CountryState country = game.playerCountry;
                        if (country != null && WarBalance.isValidUpgrade(this.selectedTab, upgradeType)) {
                            // A capped upgrade is refused with the denied sound, before any cost
                            // is computed.
                            if (WarBalance.upgradeLevel(country, this.selectedTab, upgradeType) >= 200) {
                                SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
                            } else {
                                UpgradeCost cost = WarBalance.createUpgradeCost(country, this.selectedTab, upgradeType);
                                // A null cost or too little gold triggers the 0.45 s red flash on
                                // that row instead of a purchase.
                                if (cost == null || country.gold < country.calculateEffectiveGoldCost(cost)) {
                                    this.flashUpgrade = upgradeType;
                                    this.flashTime = 0.45F;
                                    SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
                                } else {
                                    UpgradeAutoclickerAction action = new UpgradeAutoclickerAction(0, this.selectedTab, upgradeType);
                                    MultiplayerManager mm = getMultiplayerManager();
                                    // In multiplayer the upgrade is queued like activation;
                                    // otherwise it runs on the local game state at once. The pulse
                                    // animation and sound play in both cases.
                                    if (mm != null && mm.isMultiplayer()) {
                                        mm.enqueueAction(action);
                                    } else {
                                        action.execute(game);
                                    }

                                    this.pulseUpgrade = upgradeType;
                                    this.pulseTime = 0.45F;
                                    SoundManager.getInstance().play(SoundManager.SoundEffect.UPGRADE_LEVELUP);
                                }
                            }
                        }
                    } else if (currentHit >= 0 && currentHit < 3 && currentHit != this.selectedTab) {
                        // Switching tabs clears the pulse and flash, because upgrade ids repeat
                        // across tabs and would otherwise animate the same row on the new tab.
                        // Tapping the current tab does nothing.
                        this.selectedTab = currentHit;
                        this.pulseUpgrade = -1;
                        this.flashUpgrade = -1;
                        SoundManager.getInstance().play(SoundManager.SoundEffect.TAB_SWITCH);
                    }
                } else {
                    this.close();
                }
            }

            this.pressedButton = -1;
            return true;
        }
    }

    static {
        // Each themed colour is chosen by UiDraw.themeColor from two hex strings.
        titleColor = UiDraw.mutedTextColor;
        labelColor = UiDraw.themeColor("ded9ccff", "515156ff");
        militaryTabColor = UiDraw.themeColor("8c2b1cff", "cc4733ff");
        // Tab colours and icons are indexed by tab, so their order must match the clicker types
        // 0..2 used by activateClicker and WarBalance.
        tabColors = new Color[]{UiDraw.themeColor("9e7012ff", "e0b23aff"), UiDraw.themeColor("1c5c94ff", "63b0ecff"), militaryTabColor};
        tabIconIds = new int[]{ImageAssets.goldIcon, ImageAssets.handshakeIcon, ImageAssets.navMilitaryIcon};
    }
}
