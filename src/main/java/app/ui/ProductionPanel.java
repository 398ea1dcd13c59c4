/*
 * Draws the player country's production rows and answers hover tooltips for them. Static helpers
 * compute row heights, format amounts, and draw labelled progress bars and the consumption →
 * production cost line of an upgrade. Instance methods keep per-upgrade caches of allocation
 * shares (0…1000), pin states, statuses and chain messages, and record on-screen rectangles while
 * drawing. Drawing must come before input handling in a frame: drawProductionRow stores track and
 * pin rectangles tagged with stamp, and hitTest and getTooltip only match rectangles tagged with
 * the current stamp. Drags write into allocationCache, and getAllocation prefers it over the
 * country's map while isCacheValid holds.
 */
package app.ui;

import app.draw.ImageAssets;
import app.draw.ImageManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.core.Layout;
import app.core.TextConcat;
import app.editor.UiKit;
import app.ui.Panel;
import app.render2.TextEllipsizer;
import app.util.MathUtil;
import ru.nortarex.david.cgs.game.BuildingUtils;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.UpgradeRegistry;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;

public final class ProductionPanel {

    public String pendingKey, pendingText;
    public String headerText, labourLink, labourTooltip;
    public String summaryText, statusText, statusTooltip;
    public String footerText, footerTooltip;
    public String goodsText, efficiencyText, utilizationText, workersText;

    public Color titleColor, subtitleColor, pendingTextColor;
    public int goodsIcon, statusIcon, footerIcon, hintIcon;
    public long lastRefresh;
    public Panel owner;
    public float scrollY, scrollTarget, maxScroll;

    /**
     * Upgrade id → Integer share in 0…1000. It is filled by refreshAllocations and by the drag
     * methods, and it counts only while cachedFactoryName equals the current country's name (see
     * isCacheValid).
     */
    public final HashMap allocationCache = new HashMap<>();
    public String cachedFactoryName = null;
    /**
     * Upgrade id → Boolean, filled lazily by isPinned. Nothing in this class removes entries, so a
     * stored answer is returned until the map is cleared from outside.
     */
    public final HashMap pinnedCache = new HashMap<>();
    public String cachedKey = null;

    /**
     * Upgrade id → int[5] {x, y, w, h, stamp} of each slider track, written by drawProductionRow
     * through storeRect and read by dragAllocation and getTooltip.
     */
    public final HashMap trackedRects = new HashMap<>();

    /**
     * Same layout as trackedRects, for the pin button drawn to the right of each track.
     */
    public final HashMap pinnedRects = new HashMap<>();

    public final HashMap hoverRects = new HashMap<>();

    /**
     * hitTest matches a stored rectangle only when its fifth element equals this value, so
     * rectangles stored under an earlier value are ignored.
     */
    public int stamp = 0;

    /**
     * Upgrade id → Float cycle fill. buildCycleTooltip reads it first and asks the country only
     * when no entry exists.
     */
    public final HashMap cycleFillCache = new HashMap<>();
    public float lastFill = 0f;

    public boolean isEnabled = false;

    public int selectedIndex = -1;
    public int activeIndex = -1;

    /**
     * Hover zones as {x, y, w, h} for getTooltip. containsPoint rejects a zero width, so a zone
     * that was never set never matches.
     */
    public final int[] goodsRect = new int[4];
    public final int[] efficiencyRect = new int[4];
    public final int[] utilizationRect = new int[4];
    public final int[] workersRect  = new int[4];
    public final int[] labourRect = new int[4];
    /**
     * Chooses between the short and free labour tooltip keys when labourRect is hovered.
     */
    public boolean labourShort;

    /** x,y,w,h ссылки на ресурс-источник. */
    public final int[] linkRect = new int[4];
    public String linkResource, linkTitle;

    /* Кэш ширины колонки с процентами — чтобы не мерить шрифт каждый кадр. */
    public int labelWidth = -1;
    /**
     * Upgrade id → status kind, used only to colour the chain message. It is computed once per id
     * and not refreshed here.
     */
    public final HashMap statusCache = new HashMap<>();
    /**
     * Upgrade id → chain message. An empty string is stored when there is nothing to say, so the
     * lookup is not repeated every frame.
     */
    public final HashMap chainMessageCache = new HashMap<>();
    public boolean dirty = false;

    /**
     * Shares captured on the first dragFocus call. Every later focus step is applied to these
     * originals, not to the result of the previous step, so dragging back and forth is reversible.
     */
    public final HashMap allocationSnapshot = new HashMap<>();
    /**
     * Focus slider zone. A zero width turns off both dragFocus and its tooltip.
     */
    public final int[] focusRect = new int[4];
    public int cachedWidth = -1;
    public int cachedHeight = -1;

    /**
     * Cached result of BuildingUtils.focusableUpgrades, keyed by allocationHash. The starting
     * value Integer.MIN_VALUE forces a computation on the first call.
     */
    public HashSet allocationNames = new HashSet<>();
    public int allocationHash = Integer.MIN_VALUE;

    public final HashMap cache = new HashMap<>();
    public String pendingTitle = null;
    public int pendingIcon;
    public com.badlogic.gdx.graphics.Color pendingIconColor;
    public String tagline, productionPreview, rawPreview, detailText, hintText;
    public boolean tooltipVisible = false;

    public boolean rowCached = false;

    /**
     * Reusable map for dragFocus, so a drag does not allocate a new map on every pointer move.
     */
    public final HashMap scratchAllocation = new HashMap<>();
    public boolean allocationStale = false;

    public final int[] rowRect = new int[5];
    public final int[] cellRect = new int[5];
    public static final com.badlogic.gdx.graphics.Color barStartColor = UiKit.barLowColor;
    public static final com.badlogic.gdx.graphics.Color barEndColor = UiKit.barHighColor;
    /**
     * Static scratch colour shared by every instance. Each draw call overwrites it, so it never
     * carries a value from one call to the next.
     */
    public static final com.badlogic.gdx.graphics.Color tempColor = new com.badlogic.gdx.graphics.Color();
    public static final com.badlogic.gdx.graphics.Color shortageColor = UiKit.warningColor;
    public static final com.badlogic.gdx.graphics.Color tempColorA = new com.badlogic.gdx.graphics.Color();
    public static final com.badlogic.gdx.graphics.Color tempColorB = new com.badlogic.gdx.graphics.Color();

    /**
     * Maps a resource id to its localization key. Lower-casing uses Locale.ROOT, so the device
     * locale cannot change the key. Some aliases share one key, for example "Timber" → "res_wood".
     * Any other id gets the "res_" prefix, for example "Oil" → "res_oil". When the key is missing,
     * the raw id is shown instead, and null gives "".
     */
    public static String resourceLabel(String resId) {
        if (resId == null) return "";
        String key;
        switch (resId.toLowerCase(java.util.Locale.ROOT)) {
            case "satellites":    key = "tech_satellites"; break;
            case "wood":          case "timber": key = "res_wood";    break;
            case "consumergoods": case "consumer_goods": key = "res_consumer_goods"; break;
            case "parts":         case "mechparts": key = "res_parts"; break;
            default:              key = "res_" + resId.toLowerCase(java.util.Locale.ROOT);
        }
        return LanguageManager.hasKey(key) ? LanguageManager.translate(key) : resId;
    }

    /**
     * Writes {x, y, w, h} into the first four slots and leaves any fifth slot alone.
     */
    public static void setRect(int[] r, int x, int y, int w, int h) { r[0] = x; r[1] = y; r[2] = w; r[3] = h; }

    /**
     * Edges are inclusive and the height is not checked for sign. For r = {10, 20, 30, 5}, points
     * with x in 10…40 and y in 20…25 hit.
     */
    public static boolean containsPoint(int x, int y, int[] r) {
        return r[2] > 0 && x >= r[0] && x <= r[0] + r[2] && y >= r[1] && y <= r[1] + r[3];
    }

    /**
     * Height of one medium-font line plus 2dp. A fixed 18dp is used when the font is not loaded
     * yet.
     */
    public static int calcSmallLineHeight() {
        return UiKit.mediumFont != null
                ? (int) UiKit.mediumFont.getLineHeight() + UiKit.dp(2)
                : UiKit.dp(18);
    }

    /**
     * Matches the vertical steps of drawProgressRow: a text line, a 2dp gap, the 8dp track and 7dp
     * of spacing below. drawProgressRow returns y plus this value.
     */
    public static int calcRowHeightWithBar() {
        return calcSmallLineHeight() + UiKit.dp(2) + UiKit.dp(8) + UiKit.dp(7);
    }

    /**
     * A full production row: the bar row, two small label lines (cost and chain message) and 4dp.
     */
    public static int calcRowHeight() {
        return calcRowHeightWithBar() + calcLabelHeight() + calcLabelHeight() + UiKit.dp(4);
    }

    public static int calcLabelHeight() {
        return UiKit.smallFont != null
                ? (int) UiKit.smallFont.getLineHeight() + UiKit.dp(3)
                : UiKit.dp(15);
    }

    /**
     * Panel height built bottom-up: one full row plus 8dp, two bar rows, a label line and 10dp.
     * That total is combined with another label line through MathUtil.sumWithGap, and 6dp is added
     * at the end.
     */
    public static int calcPanelHeight() {
        int paddingX = UiKit.dp(8);

        int factoryCost = calcRowHeight() + paddingX;
        int factoryBonus = 2 * calcRowHeightWithBar();
        int factoryRow = factoryBonus + factoryCost;
        int tagline = calcLabelHeight() + factoryRow + UiKit.dp(10);
        int withLabel = MathUtil.sumWithGap(8, calcLabelHeight(), tagline);

        return withLabel + UiKit.dp(6);
    }


    /**
     * Returns "" for null or empty text or a width of zero or less. Callers can therefore pass a
     * negative leftover width, for example when the percent text fills the row, and nothing is
     * drawn.
     */
    public static String truncateToWidth(String text, float maxWidth) {
        if (text == null || text.isEmpty() || maxWidth <= 0) return "";
        return app.render2.TextEllipsizer.ellipsize(1, UiKit.smallFont, text, maxWidth);
    }

    /**
     * Appends the suffix built for order to pre. If the result fits maxW in the small font, it is
     * returned whole. Otherwise the same suffix is appended to post and that text is cut with "…"
     * to fit maxW.
     */
    public static String fitTextWidth(int order, String pre, int maxW, String post){
        String suf = com.esotericsoftware.kryonet.a_2.g(order, " ", "%");
        String text = TextConcat.concat(pre, suf, new StringBuilder());
        int wOriginal = UiKit.textWidth(UiKit.smallFont, text);
        if (wOriginal <= maxW) return text;
        else {
            String wrapText = UiKit.fitText(UiKit.smallFont, TextConcat.concat(post, suf, new StringBuilder()), maxW, "…");
            return wrapText;
        }
    }

    /**
     * The percent text is drawn right-aligned at right. The label is drawn at x, cut to the width
     * left over minus 8dp, and shifted down by the difference between the two fonts' cap heights
     * so that they line up. The track is drawn below the text line, and the method returns the y
     * of the next row.
     */
    public static int drawProgressRow(SpriteBatch batch, String label, String pctText, float fraction,
            int x, int right, int y,
            Color pctColor, Color fillOverride) {
        fraction = clamp01(fraction);
        int pctW = UiKit.textWidth(UiKit.mediumFont, pctText);
        UiKit.drawMediumText(right - pctW, y, pctColor != null ? pctColor : UiKit.textPrimary, batch, pctText);
        int labelDy = Math.round((UiKit.mediumFont != null ? UiKit.mediumFont.getCapHeight() : calcSmallLineHeight())
                - (UiKit.smallFont != null ? UiKit.smallFont.getCapHeight() : 0f));
        int w = right - x;
        UiKit.drawSmallText(x, y + labelDy, UiKit.textSecondary, batch,
                truncateToWidth(label, w - pctW - UiKit.dp(8)));
        int trackY = y + calcSmallLineHeight() + UiKit.dp(2), trackH = UiKit.dp(8);
        UiKit.drawFrame(batch, x, trackY, w, trackH,
                UiKit.trackColor, UiKit.borderColor, UiKit.dp(1));
        // The fill is inset by 1dp on each side. For w = 200 and 1dp = 1px, maxFillW is 198, and
        // fraction 0.5 gives a fill 99px wide.
        int maxFillW = w - UiKit.dp(2);
        // The int cast truncates, so a very small fraction gives a width of 0 and no fill is
        // drawn.
        int fillW = (int) (maxFillW * fraction);
        if (fillW > 0) {
            if (fillOverride != null) batch.setColor(fillOverride);
            else {
                // Without an override, the fill colour moves from barStartColor toward barEndColor
                // in proportion to the clamped fraction.
                tempColor.set(barStartColor).lerp(barEndColor, fraction);
                batch.setColor(tempColor);
            }
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, x + UiKit.dp(1),
                    trackY + UiKit.dp(1), fillW, trackH - UiKit.dp(2));
            batch.setColor(Color.WHITE);
        }
        return y + calcRowHeightWithBar();
    }

    /* ---------- данные ---------- */

    public static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    /**
     * Negative values show as 0. Values from 10 up are rounded to a whole number. Smaller values
     * keep one decimal with a dot: 3.46 → 35 → "3.5", and 9.96 → 100 → "10.0" because it is still
     * below 10.
     */
    public static String formatDecimal(float value) {
        if (value < 0f) value = 0f;
        if (value >= 10f) return UiKit.formatNumber(Math.round(value));
        int scaled = Math.round(value * 10f);
        return (scaled / 10) + "." + (scaled % 10);
    }

    /**
     * Draws the consumption amounts left to right, then an arrow, then the production amounts.
     * Each drawResourceAmount call returns the next x, and a negative x ends the row at once.
     * Nothing is drawn when the registry or the definition is missing, or when the definition has
     * neither consumption nor production.
     */
    public static void drawUpgradeCostRows(SpriteBatch batch, CountryState country, String upgradeId, int x, int y, int w) {
        UpgradeRegistry reg = GameState.getInstance().getUpgradeRegistry();
        if (reg == null) return;
        UpgradeRegistry.UpgradeDef def = country.resolveUpgradeParams(reg, upgradeId);
        if (def == null) return;
        boolean hasCons = def.consumption != null && !def.consumption.isEmpty();
        boolean hasProd = def.production != null && !def.production.isEmpty();
        if (!hasCons && !hasProd) return;

        // The same multiplier scales both the consumption and the production shown below.
        long mult = BuildingUtils.productionMultiplier(country, upgradeId, def);

        int drawX = x, right = x + w;

        if (hasCons) {
            for (Map.Entry<String, Long> e : def.consumption.entrySet()) {
                // For manpower the cost is manpower per unit times mult. For every other resource
                // it is BuildingUtils.consumptionAmount. This integer cost is what decides the
                // shortage colour.
                long cost = "manpower".equalsIgnoreCase(e.getKey())
                        ? BuildingUtils.manpowerPerUnit(def) * mult
                        : BuildingUtils.consumptionAmount(def, e.getKey(), e.getValue().longValue(), mult);
                // A manpower cost of zero or less is left out instead of being shown as "0".
                if ("manpower".equalsIgnoreCase(e.getKey()) && cost <= 0) continue;

                /* Нехватка — цвет дефицита, иначе обычный */
                boolean short_ = country.getResourceAmount(e.getKey()) < cost;
                String amount;
                if ("manpower".equalsIgnoreCase(e.getKey())) {
                    amount = UiKit.formatNumber(cost);
                } else {
                    String key = e.getKey();
                    long base = e.getValue().longValue();
                    double need;
                    // For a raw material consumed by a processing upgrade, the amount is
                    // recomputed as a double from the base value and mult with fixed factors, so a
                    // fraction below one unit can still be shown. Every other resource uses
                    // consumptionAmount.
                    if (CountryState.isRawMaterial(key) && CountryState.isProcessingUpgrade(def)) {
                        need = (double) base * (CountryState.isProcessingUpgrade(def) ? 0.32F : 1.0F)
                                * 0.06499999761581421 * mult;
                    } else {
                        need = BuildingUtils.consumptionAmount(def, key, base, mult);
                    }
                    /* Дробные объёмы: от 0,1 — десятые, меньше — сотые, через запятую */
                    if (need >= 9.95) {
                        amount = UiKit.formatNumber(Math.round(need));
                    } else if (need <= 0.0) {
                        amount = "0";
                    } else {
                        // Any positive amount shows at least 0,01. Between 0.1 and 9.95, tenths
                        // are rounded from hundredths: 2.347 → 235 → 24 → "2,4", and 3.0 → 300 →
                        // 30 → "3" without a trailing ",0". Below 0.1, two decimals are shown:
                        // 0.047 → 5 → "0,05", and 0.004 → 0 → 1 → "0,01".
                        long hundredths = Math.round(100.0 * need);
                        if (hundredths == 0L) hundredths = 1L;
                        if (need >= 0.1) {
                            long tenths = (hundredths + 5L) / 10L;
                            long frac = tenths % 10L;
                            amount = frac == 0L ? Long.toString(tenths / 10L) : tenths / 10L + "," + frac;
                        } else {
                            amount = "0," + (hundredths >= 10L ? "" : "0") + hundredths;
                        }
                    }
                }
                drawX = CGSUpgradesMenu.drawResourceAmount(CGSUpgradesMenu.resourceIconId(e.getKey()), drawX,
                        y, right, short_ ? CGSUpgradesMenu.shortageColor : UiKit.textSecondary, batch, amount);
                if (drawX < 0) return;
            }
        }

        if (hasProd) {
            // The arrow is drawn only when both sides are present. It is a square as tall as a
            // small line plus 6dp. If it does not fit before right, the whole production part is
            // skipped.
            if (hasCons) {
                /* Стрелка между потреблением и выпуском */
                int lineH = UiKit.smallFont != null ? (int) UiKit.smallFont.getLineHeight() : UiKit.dp(12);
                int size = UiKit.dp(6) + lineH;
                if (drawX + size > right) return;
                int arrow = ImageAssets.arrowTexture;
                batch.setColor(UiKit.iconTint(UiKit.textSecondary,
                        arrow));
                ImageManager.getImage(ImageAssets.arrowTexture).draw(batch, drawX, y, size, size);
                drawX = Layout.advance(2, size, drawX, Color.WHITE, batch);
            }
            for (Map.Entry<String, Long> p : def.production.entrySet()) {
                int id = CGSUpgradesMenu.resourceIconId(p.getKey());
                // Production is shown as "+" followed by the value times mult, in barEndColor.
                String text = "+" + UiKit.formatNumber(p.getValue() * mult);
                drawX = CGSUpgradesMenu.drawResourceAmount(id, drawX, y, right, barEndColor, batch, text);
                if (drawX < 0) return;
            }
        }
    }

    /**
     * Reuses one int[5] per key, so drawing every frame does not allocate a new array. The fifth
     * slot records stamp, which hitTest checks.
     */
    public final void storeRect(HashMap rects, String key, int x, int y, int w, int h) {
        int[] rect = (int[]) rects.get(key);
        if (rect == null) {
            rect = new int[5];
            rects.put(key, rect);
        }
        rect[0] = x;
        rect[1] = y;
        rect[2] = w;
        rect[3] = h;
        /* Кадр, в котором прямоугольник был записан */
        rect[4] = stamp;
    }

    /**
     * Maps pointer x along the stored track to a share in 0…1000. With track x = 100, width = 200
     * and pointer x = 150, this gives 0.25 → 250. Only upgrades already present in the country's
     * allocation map can be dragged. The new share goes into allocationCache, not into the
     * country's map.
     */
    public final void dragAllocation(int x, String upgradeId) {
        int[] rect = (int[]) trackedRects.get(upgradeId);
        if (rect == null || rect[2] <= 0) return;
        CountryState country = GameState.getInstance().playerCountry;
        if (country == null) return;
        HashMap<String, Integer> allocation = country.productionAllocation;
        if (allocation == null || !allocation.containsKey(upgradeId)) return;
        int value = Math.round(Math.max(0f, Math.min(1f, (float) (x - rect[0]) / rect[2])) * 1000f);
        // Filling the cache from the country first keeps the other shares and sets
        // cachedFactoryName. Otherwise a lone entry in a cache with no name would be thrown away
        // by the next isCacheValid call.
        refreshAllocations(country);
        allocationCache.put(upgradeId, value);
        allocationStale = false;
    }

    /**
     * Turns pointer x on the focus slider into a focus value, with the scale reversed: the left
     * edge gives 1000 and the right edge gives 0. For focusRect x = 0 and width = 400, a pointer
     * at x = 100 gives 0.25 → 750.
     */
    public final void dragFocus(int x) {
        if (focusRect[2] <= 0) return;
        CountryState country = GameState.getInstance().playerCountry;
        if (country == null || country.productionAllocation == null) return;
        refreshAllocations(country);
        /* Исходные доли запоминаются один раз — от них считается фокус */
        if (allocationSnapshot.isEmpty()) {
            for (String id : country.productionAllocation.keySet()) {
                allocationSnapshot.put(id, getAllocation(id, country));
            }
        }
        int focus = Math.round((1f - Math.max(0f, Math.min(1f, (float) (x - focusRect[0]) / focusRect[2]))) * 1000f);
        scratchAllocation.clear();
        scratchAllocation.putAll(allocationSnapshot);
        // applyFocus works on a fresh copy of the snapshot, given the country's pinned set and the
        // focusable set. Its result replaces the matching entries in allocationCache.
        BuildingUtils.applyFocus(scratchAllocation, country.pinnedAllocations, getPinnedAllocations(country), focus);
        allocationCache.putAll(scratchAllocation);
        allocationStale = false;
    }

    /**
     * Clears only the pending title and the tooltip and row flags. The allocation, pin, status and
     * message caches keep their contents.
     */
    public final void reset() {
        pendingTitle = null;
        tooltipVisible = false;
        rowCached = false;
    }

    /**
     * The value is drawn right-aligned at right, and the label is cut so that it ends at least 6dp
     * before the value.
     */
    public static void drawLabelValueRow(int x, int right, int y, Color valueColor, SpriteBatch batch, String label, String value) {
        int valueWidth = UiKit.textWidth(UiKit.smallFont, value);
        String cut = truncateToWidth(label, right - x - valueWidth - UiKit.dp(6));
        UiKit.drawSmallText(x, y, UiKit.textSecondary, batch, cut);
        UiKit.drawValueText(right - valueWidth, y, valueColor, batch, value);
    }

    /**
     * True only when the cache is valid and some cached share differs from the country's. Ids
     * missing from the cache and null values are ignored. If the country has changed, isCacheValid
     * clears the cache and this returns false.
     */
    public final boolean hasAllocationChanged(CountryState country) {
        if (!isCacheValid(country) || country.productionAllocation == null) return false;
        for (Map.Entry<String, Integer> e : country.productionAllocation.entrySet()) {
            Integer cached = (Integer) allocationCache.get(e.getKey());
            if (cached != null && e.getValue() != null && cached.intValue() != e.getValue().intValue()) return true;
        }
        return false;
    }

    /**
     * Cache first, then the country's own map clamped to 0…1000. A null id, a missing country or
     * an unknown id gives 0.
     */
    public final int getAllocation(String upgradeId, CountryState country) {
        if (upgradeId == null) return 0;
        if (isCacheValid(country)) {
            Integer cached = (Integer) allocationCache.get(upgradeId);
            if (cached != null) return cached;
        }
        if (country == null || country.productionAllocation == null) return 0;
        Integer value = country.productionAllocation.get(upgradeId);
        return value != null ? Math.max(0, Math.min(1000, value.intValue())) : 0;
    }

    /**
     * Sums the shares through getAllocation, so values being dragged are included. Each upgrade's
     * share is on its own 0…1000 scale, so the total can go above 1000.
     */
    public final int getTotalAllocation(CountryState country) {
        int total = 0;
        if (country == null || country.productionAllocation == null) return total;
        for (String id : country.productionAllocation.keySet()) total += getAllocation(id, country);
        return total;
    }

    public final void drawProductionRow(int x, int y, int w, SpriteBatch batch, String upgradeId) {
        if (upgradeId == null) return;
        CountryState country = GameState.getInstance().playerCountry;
        // Without a player country or a built upgrade, the stored rectangles are removed so that
        // hover and drag stop for this row. Only an empty track with a muted message and the cost
        // line are drawn.
        if (country == null || country.getUpgradeLevel(upgradeId) <= 0) {
            trackedRects.remove(upgradeId);
            pinnedRects.remove(upgradeId);
            /* Нет построек — кнопку закрепления и процент не рисуем,
             * только пустую дорожку с приглушённой надписью. */
            if (labelWidth <= 0) measureLabelWidth();
            // Label column width: at least 30dp or a third of the row, capped by the measured
            // width of the percent label. With 1dp = 1px, w = 300 and labelWidth = 40, this gives
            // min(max(30, 100), 40) = 40.
            int labelW = Math.min(Math.max(UiKit.dp(30), w / 3), labelWidth);
            int barW = Math.max(UiKit.dp(20), w - labelW);
            int rh = UiKit.dp(22);
            int trackY = y + UiKit.dp(4);
            UiKit.drawFrame(batch, x + labelW, trackY, barW,
                    rh, UiKit.trackColor, UiKit.borderColor, UiKit.dp(1));
            /* Надпись может быть шире дорожки — обрезаем как и всё остальное. */
            String msg = truncateToWidth(LanguageManager.translate("prod_no_buildings"), barW - UiKit.dp(8));
            com.badlogic.gdx.graphics.g2d.GlyphLayout lay = UiKit.layout;
            lay.setText(UiKit.smallFont, msg);
            // The message is centred in the track, with an inset of at least 4dp from its left
            // edge.
            int tx = x + labelW + Math.max(UiKit.dp(4), (barW - (int) lay.width) / 2);
            int ty = Layout.center(rh, (int) lay.height, 2, trackY);
            UiKit.drawSmallText(tx, ty, UiKit.mutedTextColor, batch, msg);
            /* Под строкой — потребление и выпуск улучшения. */
            if (country != null) {
                int rowBottom = trackY + rh + UiKit.dp(4) + UiKit.dp(3);
                drawUpgradeCostRows(batch, country, upgradeId, x, rowBottom, w);
            }
            return;
        }
        /* Выделенная доля производства: 0…1000 → 0…1. */
        float fraction = getAllocation(upgradeId, GameState.getInstance().playerCountry) / 1000f;
        boolean isPinned = isPinned(upgradeId);
        String progressLabel = LanguageManager.format("prod_row_pct", String.valueOf(Math.round(fraction * 100f)));

        /* Выравнивание по колонке процентов: ширина строится под "100",
         * не прыгая при смене значения. */
        if (labelWidth <= 0) measureLabelWidth();
        int labelW = Math.min(Math.max(UiKit.dp(30), w / 3), labelWidth);
        int buttonSize = UiKit.dp(20), gap = UiKit.dp(6);
        // The bar leaves room for the pin button and a 6dp gap, but never gets narrower than 20dp.
        int barX = x + labelW, barW = Math.max(UiKit.dp(20), w - labelW - buttonSize - gap);
        int rowHeight = UiKit.dp(22), rowY = y + UiKit.dp(4);
        // These stored rectangles are the ones dragAllocation maps pointer positions against and
        // getTooltip hit-tests.
        storeRect(trackedRects, upgradeId, barX, rowY, barW, rowHeight);
        int buttonX = barX + barW + gap;
        int buttonY = Layout.center(rowHeight, buttonSize, 2, rowY);
        storeRect(pinnedRects, upgradeId, buttonX, buttonY, buttonSize, buttonSize);

        Color buttonColor = isPinned ? UiKit.accentColor : UiKit.trackColor;
        Color borderColor = UiKit.borderColor;
        UiKit.drawFrame(batch, buttonX, buttonY, buttonSize, buttonSize, buttonColor, borderColor, UiKit.dp(1));
        batch.setColor(isPinned ? Color.WHITE : UiKit.textSecondary);

        ImageManager.getImage(ImageAssets.myLocationIcon).draw(batch, buttonX + UiKit.dp(2), buttonY + UiKit.dp(2), buttonSize - UiKit.dp(4), buttonSize - UiKit.dp(4));
        batch.setColor(Color.WHITE);

        /* Процент — в левой колонке строки, выровнен с трекером */
        String shownLabel = truncateToWidth(progressLabel, labelW - UiKit.dp(4));
        com.badlogic.gdx.graphics.g2d.GlyphLayout lay = UiKit.layout;
        lay.setText(UiKit.smallFont, shownLabel);
        int labelX = x;
        int labelY = Layout.center(rowHeight, (int) lay.height, 2, rowY);
        UiKit.drawSmallText(labelX, labelY, UiKit.textSecondary, batch, shownLabel);

        UiKit.drawFrame(batch, barX, rowY, barW, rowHeight,
                UiKit.trackColor, borderColor, UiKit.dp(1));
        float trackFill = Math.max(0, Math.min(1, fraction));
        int fillW = (int) (barW * trackFill);
        /* ФАКТИЧЕСКАЯ доля (после дефицитов) — сплошной сегмент поверх
         * намеренной (полупрозрачной). Расхождение видно сразу: пустой
         * кусок намеренной доли = недопроизводство с причиной под строкой. */
        CountryState current = GameState.getInstance().playerCountry;
        // Both segments take their colour from the intended share. A solid segment no wider than
        // 2dp is not drawn. The translucent remainder is drawn only when the intended width
        // exceeds the actual width by more than 2dp.
        float actualFrac = current != null ? current.actualAllocationOf(upgradeId) : 0f;
        int actualW = (int) (barW * Math.max(0, Math.min(1, actualFrac)));
        int fillY = rowY + UiKit.dp(1), fillH = rowHeight - UiKit.dp(2);
        tempColor.set(barStartColor).lerp(barEndColor, trackFill);
        if (actualW > UiKit.dp(2)) {
            batch.setColor(tempColor);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, barX + UiKit.dp(1), fillY,
                    actualW - UiKit.dp(2), fillH);
            batch.setColor(Color.WHITE);
        }
        if (fillW > actualW + UiKit.dp(2)) {
            batch.setColor(tempColor.r, tempColor.g, tempColor.b, 0.35f);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch,
                    barX + Math.max(UiKit.dp(1), actualW - UiKit.dp(1)), fillY,
                    fillW - actualW, fillH);
            batch.setColor(Color.WHITE);
        }

        // The 14dp marker is centred on the end of the intended fill, not the actual fill, and
        // starts 4dp above the track.
        int markerW = UiKit.dp(14), markerH = MathUtil.withGaps(4, 2, rowHeight);
        int markerX = barX + fillW - markerW / 2, markerY = rowY - UiKit.dp(4);
        UiKit.drawFrame(batch, markerX, markerY, markerW, markerH,
                UiKit.markerColor, borderColor, UiKit.dp(1));

        int costY = rowY + rowHeight + UiKit.dp(4) + UiKit.dp(3);

        /* Сообщение о недостатке цепочки: лениво считаем, какого ресурса не
         * хватает при полном запросе производства. Кэш по upgradeId, чтобы
         * не пересчитывать каждый кадр. */
        String upgradeId2 = upgradeId;
        // A cached "" means no message. Nothing in this class removes entries, so a message
        // reflects the status at the time it was first computed.
        String chainMessage = (String) chainMessageCache.get(upgradeId2);
        if (chainMessage == null) {
            if (country.getUpgradeLevel(upgradeId2) > 0) {
                UpgradeRegistry.UpgradeDef def = BuildingUtils.resolveDef(upgradeId2, country);
                BuildingUtils.OptionKind kind = BuildingUtils.status(country, upgradeId2, def);
                if (kind == BuildingUtils.OptionKind.NO_WORKERS) {
                    chainMessage = LanguageManager.translate("upg_chain_idle");
                } else if (kind == BuildingUtils.OptionKind.SHORTAGE && def != null && def.consumption != null) {
                    long mult = BuildingUtils.productionMultiplier(country, upgradeId2, def);
                    String worstKey = null;
                    long worstShort = 0;
                    // Picks the resource with the largest shortfall. For example, need 50 with 20
                    // in stock (missing 30) beats need 10 with 0 in stock (missing 10). Ties keep
                    // the earlier entry because the comparison is strict. Manpower and needs of
                    // zero or less are skipped.
                    for (Map.Entry<String, Long> c : def.consumption.entrySet()) {
                        if ("manpower".equalsIgnoreCase(c.getKey())) continue;
                        long need = BuildingUtils.consumptionAmount(def, c.getKey(), c.getValue().longValue(), mult);
                        if (need <= 0) continue;
                        long missing = need - country.getResourceAmount(c.getKey());
                        if (missing > worstShort) { worstShort = missing; worstKey = c.getKey(); }
                    }
                    if (worstKey != null) {
                        chainMessage = LanguageManager.format("upg_chain_missing", resourceLabel(worstKey), UiKit.formatNumber(worstShort));
                    }
                }
            }
            chainMessageCache.put(upgradeId2, chainMessage != null ? chainMessage : "");
        }
        if (chainMessage != null && !chainMessage.isEmpty()) {
            String shownChainMsg = UiKit.fitText(UiKit.smallFont, chainMessage,
                    Math.max(UiKit.dp(40), w / 2), "…");
            int chainW = UiKit.textWidth(UiKit.smallFont, shownChainMsg);
            // labelX equals x, so the message is right-aligned to the row's right edge.
            int chainX = labelX + w - chainW;
            int chainY = UiKit.alignBaseline(
                    UiKit.smallFont, costY, UiKit.dp(6)
                            + (UiKit.smallFont != null
                            ? (int) UiKit.smallFont.getLineHeight() : UiKit.dp(12)));
            BuildingUtils.OptionKind kind2 = (BuildingUtils.OptionKind) statusCache.get(upgradeId2);
            if (kind2 == null) {
                kind2 = BuildingUtils.status(country, upgradeId2, BuildingUtils.resolveDef(upgradeId2, country));
                statusCache.put(upgradeId2, kind2);
            }
            /* Цвет по причине простоя */
            Color chainColor = kind2 == BuildingUtils.OptionKind.NO_WORKERS
                    ? barStartColor
                    : (kind2 == BuildingUtils.OptionKind.SHORTAGE ? shortageColor : barEndColor);
            UiKit.drawValueText(chainX, chainY, chainColor, batch, shownChainMsg);
            /* Строка затрат сужается на ширину сообщения */
            w = MathUtil.shrinkAtLeast(8, w - chainW, UiKit.dp(20));
        }
        drawUpgradeCostRows(batch, country, upgradeId, x, costY, w);
    }

    /**
     * Rebuilds the cache only when isCacheValid fails. Shares are clamped to 0…1000, a null share
     * becomes 0, and the country's name is recorded for later validity checks. When the country
     * has no allocation map, the cache stays empty and so stays invalid.
     */
    public final void refreshAllocations(CountryState country) {
        if (country == null || isCacheValid(country)) return;
        allocationCache.clear();
        if (country.productionAllocation != null)
            for (Map.Entry<String, Integer> e : country.productionAllocation.entrySet())
                allocationCache.put(e.getKey(), e.getValue() != null ? Math.max(0, Math.min(1000, e.getValue().intValue())) : 0);
        cachedFactoryName = country.getName();
    }

    /**
     * Builds tooltip markup for the production cycle, or returns null without a player country or
     * an id. The lines are: a heading with the cycle icon, the general title as a subtitle when a
     * custom headline is given, progress, the coloured status, output, a rule, and the boost hint.
     * The percent is clamped: a fill of 0.456 shows 46.
     */
    public final String buildCycleTooltip(String upgradeId, String headline) {
        CountryState country = GameState.getInstance().playerCountry;
        if (country == null || upgradeId == null) return null;
        /* Приоритет — кэш; запасной — прямое чтение. */
        Float cached = (Float) cycleFillCache.get(upgradeId);
        // A cached Float wins. The country is asked only when the cache has no entry for this id.
        int pct = Math.min(100, Math.max(0, Math.round((cached != null ? cached : country.getProductionCycleFill(upgradeId)) * 100f)));
        BuildingUtils.OptionKind k = BuildingUtils.status(country, upgradeId, BuildingUtils.resolveDef(upgradeId, country));
        String statusText;
        BuildingUtils.OptionKind nw = BuildingUtils.OptionKind.NO_WORKERS;
        BuildingUtils.OptionKind sh = BuildingUtils.OptionKind.SHORTAGE;
        // NO_WORKERS reads as paused, SHORTAGE as shortage, and every other status as running. The
        // same three-way split picks the icon and colour below.
        if (k == nw) statusText = LanguageManager.translate("prod_cycle_status_paused");
        else if (k == sh) statusText = LanguageManager.translate("prod_cycle_status_shortage");
        else statusText = LanguageManager.translate("prod_cycle_status_running");
        UpgradeRegistry reg = GameState.getInstance().getUpgradeRegistry();
        UpgradeRegistry.UpgradeDef def = reg != null ? country.resolveUpgradeParams(reg, upgradeId) : null;
        float bonusP = BuildingUtils.cycleOutput(def);
        String bonusText = TooltipHelpers.signColored(LanguageManager.format("prod_cycle_output", UiKit.formatNumber(Math.round(bonusP))), Math.round(bonusP));
        String pctText = LanguageManager.format("prod_cycle_progress", pct);
        String boostHint = LanguageManager.translate("prod_cycle_boost_hint");
        /* Иконка и цвет по статусу */
        int statusIcon;
        Color statusColor;
        if (k == nw) { statusIcon = ImageAssets.pauseClickerIcon; statusColor = UiKit.statusPausedColor; }
        else if (k == sh) { statusIcon = ImageAssets.warningIcon; statusColor = UiKit.statusShortageColor; }
        else { statusIcon = ImageAssets.playArrowIcon; statusColor = UiKit.statusRunningColor; }
        StringBuilder py = new StringBuilder();
        py.append("[H]").append(TooltipHelpers.icon(ImageAssets.autorenewIcon))
                .append(headline != null && !headline.isEmpty() ? headline : LanguageManager.translate("prod_cycle_title"))
                .append("\n");
        /* При своём заголовке общий — подзаголовком */
        if (headline != null && !headline.isEmpty())
            py.append("[S]").append(LanguageManager.translate("prod_cycle_title")).append("\n");
        py.append(TooltipHelpers.icon(ImageAssets.percentIcon)).append(pctText).append("\n")
                .append(TooltipHelpers.coloredIcon(statusColor, statusIcon)).append(UiKit.colorTag(statusColor))
                .append(statusText).append("[]\n")
                .append(TooltipHelpers.icon(ImageAssets.factoryIcon)).append(bonusText)
                .append("\n[HR]\n[S]").append(TooltipHelpers.icon(ImageAssets.rocketLaunchIcon)).append(boostHint);
        return py.toString();
    }

    /**
     * An empty cache is invalid but is left as it is. A missing country or a different country
     * name clears both the cache and the name, so the next refreshAllocations rebuilds it for the
     * current country.
     */
    public final boolean isCacheValid(CountryState country) {
        if (allocationCache.isEmpty()) return false;
        if (country == null || cachedFactoryName == null || !cachedFactoryName.equals(country.getName())) {
            allocationCache.clear();
            cachedFactoryName = null;
            return false;
        }
        return true;
    }

    /** Попадание в прямоугольник, записанный в текущем кадре, с допуском {@code slop}. */
    public final boolean hitTest(int x, int y, int[] rect, int slop) {
        // Arrays shorter than 5, such as the int[4] zones, never match here. For rect {10, 10, 20,
        // 20} with slop 4, any x from 6 to 34 counts as a hit.
        return rect != null && rect.length >= 5 && rect[4] == stamp
                && x >= rect[0] - slop && x <= rect[0] + rect[2] + slop
                && y >= rect[1] - slop && y <= rect[1] + rect[3] + slop;
    }

    /**
     * Checks the zones in a fixed order and returns the first match. The link, goods, efficiency,
     * utilization, workers and labour zones need isEnabled. The focus, pin and track zones answer
     * even when isEnabled is false.
     */
    public final String getTooltip(int x, int y) {
        if (isEnabled && linkResource != null && linkTitle != null && containsPoint(x, y, linkRect)) {
            String target = linkResource != null && !linkResource.isEmpty() ? UiLinks.buildLink("res", linkResource) : null;
            return new StringBuilder("[H]").append(linkTitle).append("\n")
                    .append(TooltipHelpers.link(target,
                            LanguageManager.format("link_src_title", resourceLabel(linkResource))))
                    .toString();
        }
        if (isEnabled && containsPoint(x, y, goodsRect)) {
            return LanguageManager.translate("tt_prod_goods");
        }
        if (isEnabled) {
            CountryState country = GameState.getInstance().playerCountry;
            if (containsPoint(x, y, efficiencyRect)) {
                if (country == null) return null;
                // The efficiency sign is coloured by efficiency minus 100. The taxation value is
                // coloured by tolerance minus taxation, so taxation above tolerance shows as
                // negative.
                int efficiency = Math.round(country.getWorkerEfficiency() * 100f);
                int taxation = Math.round(country.actualTaxation);
                int tolerance = Math.round(country.getWorkTaxTolerance());
                return LanguageManager.format("tt_prod_efficiency",
                        TooltipHelpers.signColored(String.valueOf(efficiency), efficiency - 100),
                        TooltipHelpers.signColored(String.valueOf(taxation), tolerance - taxation),
                        String.valueOf(tolerance));
            }
            if (containsPoint(x, y, utilizationRect)) {
                return LanguageManager.format("tt_prod_utilization", String.valueOf(1300));
            }
            if (containsPoint(x, y, workersRect)) {
                return LanguageManager.translate("tt_prod_workers");
            }
            if (containsPoint(x, y, labourRect)) {
                return LanguageManager.translate(labourShort ? "tt_prod_labour_short" : "tt_prod_labour_free");
            }
        }
        if (containsPoint(x, y, focusRect)) {
            return LanguageManager.translate("tt_prod_focus");
        }
        // Pins are tested before tracks and with 4dp of slop. Tracks must be hit exactly. Only
        // rectangles stored under the current stamp count.
        for (Object rect : pinnedRects.values()) {
            if (hitTest(x, y, (int[]) rect, UiKit.dp(4))) return LanguageManager.translate("prod_pin_tooltip");
        }
        for (Object rect : trackedRects.values()) {
            if (hitTest(x, y, (int[]) rect, 0)) return LanguageManager.translate("prod_track_tooltip");
        }
        return null;
    }

    /**
     * Measures the percent label filled with "100" and adds 6dp. Rows call this only while
     * labelWidth is zero or less, so the result is reused until labelWidth is reset.
     */
    public final void measureLabelWidth() {
        com.badlogic.gdx.graphics.g2d.GlyphLayout lay = UiKit.layout;
        /* Ширина под самое длинное значение — «100». */
        lay.setText(UiKit.smallFont, LanguageManager.format("prod_row_pct", "100"));
        labelWidth = (int) lay.width + UiKit.dp(6);
    }

    /**
     * Returns the set from BuildingUtils.focusableUpgrades for the country's allocation ids. It is
     * recomputed only when a hash of the key set and the country name changes. Without a country
     * or an allocation map, the last computed set is returned.
     */
    public final Set<String> getPinnedAllocations(CountryState country) {
        if (country == null || country.productionAllocation == null) return allocationNames;
        int hash = country.productionAllocation.keySet().hashCode() * 31 + country.getName().hashCode();
        if (hash != allocationHash) {
            allocationNames = BuildingUtils.focusableUpgrades(country, country.productionAllocation.keySet());
            allocationHash = hash;
        }
        return allocationNames;
    }

    /**
     * The first answer for an id is stored in pinnedCache, including false, and including when
     * there is no player country, and it is returned from then on.
     */
    public final boolean isPinned(String upgradeId) {
        if (upgradeId == null) return false;
        Boolean cached = (Boolean) pinnedCache.get(upgradeId);
        if (cached != null) return cached;
        boolean result = false;
        CountryState country = GameState.getInstance().playerCountry;
        if (country != null && country.pinnedAllocations != null && country.pinnedAllocations.contains(upgradeId)) result = true;
        pinnedCache.put(upgradeId, result);
        return result;
    }
}
