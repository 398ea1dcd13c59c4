/*
 * Builds a side-by-side strength comparison between the player's country and an enemy country, and
 * draws it as a scrollable dialog body. The constructor does all game-state reads once: it gathers
 * each side's bloc, turns troops, economy, population and territory into metric bars, and blends
 * them into one ratio that picks the verdict text, colour and icon before adding info chips.
 * measureHeight then chooses a detail level through layout(), which fills the block heights that
 * drawContent reads. update advances animTime, which drives every staggered intro animation.
 * drawContent records the goal-row bounds that hitTest, onTouchDown, onTouchDragged and onTouchUp
 * later use to run claimAction or reasonAction, so those rows only react after at least one draw.
 */
package app.ui;

import app.core.Align;
import app.ui.DialogContent;
import app.dialog.DialogTouchHandler;
import app.draw.CountryFlagManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.CombatMath;
import app.editor.LayoutMath;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.editor.WarManager;
import app.effects.FadeEffect;
import app.effects.UiEffects;
import app.game.SoundManager;
import app.util.MathUtil;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.MapAreas;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Comparison panel for the war dialog: both sides' flags around a VS badge, one bar per metric,
 * a verdict band, info chips, the cost footer and, when actions are set, the two war-goal rows.
 */
public final class WarComparisonPanel implements DialogContent, DialogTouchHandler {

    /**
     * Fallback side colours when a NationInfo has no colour of its own; the metric bars also blend
     * 55% toward these, so each side keeps a recognisable hue whatever its province colour is.
     */
    public static final Color ourColor = new Color(0.22f, 0.42f, 0.66f, 1f);
    public static final Color enemyColor = new Color(0.68f, 0.19f, 0.16f, 1f);
    public static final Color valueTextColor = UiDraw.TEXT_LIGHT;
    public static final Color highlightColor = UiDraw.ACCENT_GOLD;
    public static final Color barBackColor = UiDraw.themeColor("29241cff", "56565bff");
    public static final Color mutedTextColor = new Color(0.30f, 0.27f, 0.22f, 1f);
    public static final Color rowBackColor = UiDraw.themeColor("f2ede0ff", "2b2926ff");
    public static final Color allyChipColor = UiDraw.themeColor("ccd9c2ff", "27352aff");
    public static final Color enemyChipColor = UiDraw.themeColor("e6ccbdff", "3a2c25ff");
    public static final Color unfavorablePanelColor = UiDraw.themeColor("efe4cdff", "302d28ff");
    public static final Color favorablePanelColor = UiDraw.themeColor("f8f0dcff", "3c3831ff");

    /**
     * Precomputed shares for one comparison row; createMetric fills them so that the bar drawing
     * only scales them by the bar width.
     */
    public static final class MetricBar {
        /**
         * Image id drawn before the label; -1 draws no icon.
         */
        public int icon;
        public String label;
        /** Share of the whole bar held by our side including allies. */
        public float ourShare;
        /** Share held by our country alone. */
        public float ourSelfShare;
        /** Share held by the enemy country alone. */
        public float enemySelfShare;
    }

    /**
     * One line of extra context under the verdict band, two per row in the panel.
     */
    public static final class Chip {
        public int icon;
        public String text;
        /**
         * Selects allyChipColor and a green icon tint when true, and enemyChipColor with a reddish
         * tint otherwise.
         */
        public boolean favorable;
    }

    public final NationInfo playerProvince;
    public final NationInfo enemyProvince;
    /**
     * Passed as the number argument of the "jw_days_value" text in the footer's left cell.
     */
    public final int playerIndex;
    /**
     * Diplomacy point cost; the footer compares it with the player's available points, and the
     * value text turns red when available < cost.
     */
    public final long cost;

    public final java.util.ArrayList<MetricBar> metrics = new java.util.ArrayList<MetricBar>();
    public final java.util.ArrayList<Chip> chips = new java.util.ArrayList<Chip>();

    public String verdictText = "";
    public String ratioText = "";
    public final Color verdictColor = new Color(1f, 1f, 1f, 1f);
    public int verdictIcon = -1;
    public boolean allied = false;

    /**
     * Seconds since the panel was created, accumulated by update; it is never reset, so the intro
     * animations play once per panel instance.
     */
    public float animTime = 0f;

    public DiplomacyActionTask claimAction; // action of the claim row, null when not offered
    public DiplomacyActionTask reasonAction; // action of the reason row, null when not offered
    public String reasonText = ""; // current stated reason, empty if unset
    public int claimPercent = 0; // claimed amount, 0 = unset
    public float claimShare = 0f; // claimed fraction, shown as a percentage

    /** Index of the goal row currently under the cursor, -1 for none, for the hover highlight. */
    public int hoverIndex = -1;
    /** Index the last press started on, so a release only fires on the row it actually began on. */
    public int pressedIndex = -1;
    /**
     * The level of detail the panel is laid out at: 0 = full, 1 = compact, 2 = minimal.
     * Recomputed by {@link #measureHeight} before each layout.
     */
    public int detailLevel = 0;

    /** Reusable scratch colors, avoids allocating a new Color per row per frame. */
    public final Color tempColor = new Color();
    public final Color tempColor2 = new Color();
    /**
     * Shared by the pulsing glow behind the VS badge and the glow behind each flag, both set
     * immediately before use.
     */
    public final Color flagTintColor = new Color();

    /**
     * Filled by layout() and read by drawContent; they stay 0 until measureHeight has run, so
     * drawing before measuring stacks every block at the top.
     */
    public int headerHeight, balanceHeight, rowHeight, gapHeight;
    public int sectionHeight, allyRowHeight, allyRowCount, footerHeight, goalRowHeight, goalHeight;

    /** Bounds of the goal rows from the last draw, used for hit-testing. */
    public int goalX, goalWidth, claimY, reasonY;

    /**
     * All comparison data is computed here and stored; later frames only redraw it, so the panel
     * shows a snapshot taken when it was opened.
     */
    public WarComparisonPanel(NationInfo playerProvince, NationInfo enemyProvince, int playerIndex, long cost) {
        this.playerProvince = playerProvince;
        this.enemyProvince = enemyProvince;
        this.playerIndex = playerIndex;
        this.cost = cost;

        GameState gs = GameState.getInstance();
        // On any of these early returns, metrics and chips stay empty, verdictText and ratioText
        // stay "", and verdictIcon stays -1, so the panel shows no bars, no verdict icon and no
        // chips.
        if (enemyProvince == null) return;
        java.util.concurrent.ConcurrentHashMap<String, CountryState> countries = gs.countries;
        if (countries == null) return;
        CountryState ours = countries.get(playerProvince.name);
        CountryState enemy = countries.get(enemyProvince.name);
        if (ours == null || enemy == null) return;

        /*
         * Each side of the war is a bloc: the country itself plus its alliance partners, its
         * puppet master and its own puppets.
         */
        HashSet<String> ourBloc = collectBloc(ours, countries);
        HashSet<String> enemyBloc = collectBloc(enemy, countries);
        // Each country can appear in the other's bloc (for example, a puppet and its master), so
        // the opponent is removed so that it never counts as its own ally.
        ourBloc.remove(enemy.getName());
        enemyBloc.remove(ours.getName());
        /* A country found in both blocs is counted for neither side. */
        {
            HashSet<String> blocked = new HashSet<String>(ourBloc);
            blocked.retainAll(enemyBloc);
            ourBloc.removeAll(blocked);
            enemyBloc.removeAll(blocked);
        }
        // Drives the "jw_balance_allies" wording of the caption above the bars.
        allied = !ourBloc.isEmpty() || !enemyBloc.isEmpty();

        // Negative strengths are clamped to 0 so that a broken value cannot shrink a side's total
        // below its allies.
        float ourTroops = Math.max(0f, ours.calculateTotalStrength());
        float enemyTroops = Math.max(0f, enemy.calculateTotalStrength());
        float ourAllyTroops = 0f;
        for (String name : ourBloc) {
            CountryState c = countries.get(name);
            if (c != null) ourAllyTroops += Math.max(0, c.calculateTotalStrength());
        }
        float enemyAllyTroops = 0f;
        for (String name : enemyBloc) {
            CountryState c = countries.get(name);
            if (c != null) enemyAllyTroops += Math.max(0, c.calculateTotalStrength());
        }

        WarManager warManager = gs.warManager;
        int ourProvinceId = playerProvince.id;
        int enemyProvinceId = enemyProvince.id;
        // currentOdds feeds the "army now" bar; warYearOdds feeds the "war year" bar and the
        // oddsFactor of the overall verdict.
        double currentOdds = CombatMath.oddsWithFallback(ours, enemy, ourProvinceId, enemyProvinceId, warManager);
        double warYearOdds = CombatMath.refinedOdds(ours, enemy, ourProvinceId, enemyProvinceId, gs.warManager);
        // Each bloc's troops relative to its leading country's own troops, plus one.
        double ourBlocFactor = ourAllyTroops / Math.max(1f, ourTroops) + 1.0;
        // For example, 100 own troops plus 50 allied troops give 50 / 100 + 1 = 1.5; a side with
        // no allies gets exactly 1.0, and the max(1f, ...) keeps a zero-troop leader from dividing
        // by zero.
        double enemyBlocFactor = enemyAllyTroops / Math.max(1f, enemyTroops) + 1.0;
        // The allied troop count expressed as a multiple of the leader's own troops: 1.5 becomes
        // 0.5.
        double ourAllyShare = ourBlocFactor - 1.0;
        float enemyAllyShare = (float) (enemyBlocFactor - 1.0);

        java.util.ArrayList<MetricBar> baseMetrics = metrics;

        // The odds are compared against a fixed enemy value of 1. For example, odds 1.5,
        // ourAllyShare 0.5 and enemyAllyShare 0.2 give 1.5 + 0.75 against 1 + 0.2, a total of
        // 3.45, so ourShare ≈ 0.652.
        baseMetrics.add(createMetric(ImageAssets.strengthIcon, LanguageManager.translate("jw_metric_army_now"),
                (float) currentOdds, (float) (currentOdds * ourAllyShare),
                1f, enemyAllyShare));
        baseMetrics.add(createMetric(ImageAssets.hourglassIcon, LanguageManager.translate("jw_metric_war_year"),
                (float) warYearOdds, (float) (warYearOdds * ourAllyShare),
                1f, enemyAllyShare));
        // Gross gold is compared only when both sides already have a figure for it.
        boolean useGrossGold = ours.getLastGrossGold() > 0L && enemy.getLastGrossGold() > 0L;
        // Both sides and all allies use the same economyValue mode, so gold is never compared
        // against worker counts.
        float ourEco = economyValue(ours, useGrossGold);
        float enemyEco = economyValue(enemy, useGrossGold);
        float ourAlliedEco = 0f;
        for (String name : ourBloc) {
            CountryState c = countries.get(name);
            if (c != null) ourAlliedEco += economyValue(c, useGrossGold);
        }
        float enemyAlliedEco = 0f;
        for (String name : enemyBloc) {
            CountryState c = countries.get(name);
            if (c != null) enemyAlliedEco += economyValue(c, useGrossGold);
        }
        baseMetrics.add(createMetric(ImageAssets.goldIcon, LanguageManager.translate("jw_metric_economy"),
                ourEco, ourAlliedEco, enemyEco, enemyAlliedEco));

        // Population is compared as float, which is enough for bar proportions but can round very
        // large counts.
        float ourPop = Math.max(0f, ours.getTotalPopulation());
        float enemyPop = Math.max(0f, enemy.getTotalPopulation());
        float ourAlliedPop = 0f;
        for (String name : ourBloc) {
            CountryState c = countries.get(name);
            if (c != null) ourAlliedPop += Math.max(0L, c.getTotalPopulation());
        }
        float enemyAlliedPop = 0f;
        for (String name : enemyBloc) {
            CountryState c = countries.get(name);
            if (c != null) enemyAlliedPop += Math.max(0L, c.getTotalPopulation());
        }
        baseMetrics.add(createMetric(ImageAssets.peopleIcon, LanguageManager.translate("jw_metric_manpower"),
                ourPop, ourAlliedPop, enemyPop, enemyAlliedPop));

        float ourLand = Math.max(0f, ours.getTerritorySize());
        float enemyLand = Math.max(0f, enemy.getTerritorySize());
        float ourAlliedLand = 0f;
        for (String name : ourBloc) {
            CountryState c = countries.get(name);
            if (c != null) ourAlliedLand += Math.max(0, c.getTerritorySize());
        }
        float enemyAlliedLand = 0f;
        for (String name : enemyBloc) {
            CountryState c = countries.get(name);
            if (c != null) enemyAlliedLand += Math.max(0, c.getTerritorySize());
        }
        baseMetrics.add(createMetric(ImageAssets.mapStatIcon, LanguageManager.translate("jw_metric_land"),
                ourLand, ourAlliedLand, enemyLand, enemyAlliedLand));

        // Each factor is clamped to [0.05, 20]. Because the exponents below sum to 1 (0.6 + 0.25 +
        // 0.15), rawRatio also stays within [0.05, 20].
        double oddsFactor = Math.max(0.05, Math.min(20.0, ourBlocFactor * warYearOdds / enemyBlocFactor));
        double economyFactor = Math.max(0.05, Math.min(20.0,
                (ourEco + ourAlliedEco + 1.0)
                        / (enemyEco + enemyAlliedEco + 1.0)));
        double manpowerFactor = Math.max(0.05, Math.min(20.0,
                (ourPop + ourAlliedPop + 1.0)
                        / (enemyPop + enemyAlliedPop + 1.0)));
        /* Weighted geometric blend: military odds weigh most, then economy, then manpower. */
        double rawRatio = Math.pow(oddsFactor, 0.6)
                * Math.pow(economyFactor, 0.25)
                * Math.pow(manpowerFactor, 0.15);

        // Thresholds are checked from the top down. For example, an oddsFactor of 2 with even
        // economy and manpower gives 2^0.6 ≈ 1.52, which falls in the "strong" band (≥ 1.4 but <
        // 2.5).
        String key;
        if (rawRatio >= 2.5) { verdictColor.set(0.16f, 0.48f, 0.24f, 1f); verdictIcon = ImageAssets.strengthIcon; key = "jw_verdict_crushing"; }
        else if (rawRatio >= 1.4) { verdictColor.set(0.24f, 0.52f, 0.28f, 1f); verdictIcon = ImageAssets.strengthIcon; key = "jw_verdict_strong"; }
        else if (rawRatio >= 1.1) { verdictColor.set(0.45f, 0.50f, 0.20f, 1f); verdictIcon = ImageAssets.warIcon; key = "jw_verdict_slight"; }
        else if (rawRatio >= 0.9) { verdictColor.set(0.66f, 0.50f, 0.14f, 1f); verdictIcon = ImageAssets.warIcon; key = "jw_verdict_even"; }
        else if (rawRatio >= 0.6) { verdictColor.set(0.72f, 0.36f, 0.10f, 1f); verdictIcon = ImageAssets.warningIcon; key = "jw_verdict_weak"; }
        else { verdictColor.set(0.66f, 0.14f, 0.12f, 1f); verdictIcon = ImageAssets.warningIcon; key = "jw_verdict_hopeless"; }
        verdictText = LanguageManager.translate(key);

        // The ratio is always shown as a number ≥ 1, phrased from the leading side: rawRatio 0.5
        // becomes "them" with 2.0.
        String ratioKey = rawRatio >= 1.0 ? "jw_ratio_us" : "jw_ratio_them";
        double shown = rawRatio >= 1.0 ? rawRatio : (1.0 / rawRatio);
        ratioText = LanguageManager.format(ratioKey, formatRatio(shown));

        /*
         * Ratio of both sides' cost scores; a chip is shown only when one side leads by at
         * least 1.5 times.
         */
        double costBalance = 1.0;
        // costScore failures are swallowed, and the balance stays neutral at 1.0, so the panel
        // still opens without this chip.
        WarManager wm = gs.warManager;
        if (wm != null) {
            try {
                double ourC = CombatMath.costScore(ours, playerProvince.id, enemy, wm);
                double enemyC = CombatMath.costScore(enemy, enemyProvince.id, ours, wm);
                // When both scores are at or below 1e-6, the balance stays 1.0. Otherwise the
                // 0.001 added to each score prevents a division by zero, and the result is clamped
                // to [0.05, 20].
                if (!(ourC <= 1e-6) || !(enemyC <= 1e-6)) {
                    double ratio = (ourC + 0.001) / (enemyC + 0.001);
                    if (ratio < 0.05) ratio = 0.05;
                    if (ratio > 20.0) ratio = 20.0;
                    costBalance = ratio;
                }
            } catch (RuntimeException ignored) {
                costBalance = 1.0;
            }
        }
        // 1 / 1.5 ≈ 0.667. For example, a balance of 0.5 shows "enemy outproduces" with 1 / 0.5 =
        // 2.0, and a balance of 1.2 shows no chip.
        if (costBalance <= 1.0 / 1.5) {
            addChip(ImageAssets.factoryIcon, LanguageManager.format("jw_chip_enemy_outproduces",
                    formatRatio(1.0 / costBalance)), false);
        } else if (costBalance >= 1.5) {
            addChip(ImageAssets.factoryIcon, LanguageManager.format("jw_chip_we_outproduce",
                    formatRatio(costBalance)), true);
        }

        // Chips appear in insertion order: production, enemy allies, our allies, enemy wars,
        // puppet. The first two fill the top row.
        if (!enemyBloc.isEmpty()) {
            addChip(ImageAssets.allianceIcon, LanguageManager.format("jw_chip_enemy_allies", enemyBloc.size()), false);
        }
        if (!ourBloc.isEmpty()) {
            addChip(ImageAssets.allianceIcon, LanguageManager.format("jw_chip_our_allies", ourBloc.size()), true);
        }
        // Ongoing wars the enemy already fights on either side.
        int enemyWars = 0;
        // Counts every unfinished war that names the enemy as attacker or defender, including a
        // war against the player if one exists.
        if (gs.warManager != null && gs.warManager.wars != null) {
            for (WarManager.War w : gs.warManager.wars) {
                // Null entries and ended wars are skipped, so only live conflicts add to the
                // count.
                if (w == null || w.ended) continue;
                if ((w.from != null && enemy.getName().equals(w.from.name))
                        || (w.to != null && enemy.getName().equals(w.to.name))) {
                    enemyWars++;
                }
            }
        }
        if (enemyWars > 0) {
            addChip(ImageAssets.warIcon, LanguageManager.format("jw_chip_enemy_wars", enemyWars), true);
        }

        // Falls back to the raw puppet master name when that country is no longer in the map.
        if (enemy.isPuppet() && enemy.getPuppetMasterName() != null) {
            CountryState master = countries.get(enemy.getPuppetMasterName());
            String masterName = master != null ? master.getLocalizedName() : enemy.getPuppetMasterName();
            addChip(ImageAssets.decoShieldIcon, LanguageManager.format("jw_chip_enemy_puppet", masterName), false);
        }
    }

    /** Collects the names of the alliance partners, puppet master and puppets of {@code c}. */
    public static HashSet<String> collectBloc(CountryState c, java.util.concurrent.ConcurrentHashMap<String, CountryState> countries) {
        // Names only are collected; callers look each one up again, and skip names that are
        // missing from the map.
        HashSet<String> bloc = new HashSet<String>();
        // Alliance partners are the other countries flagged as allies whose leader name equals c's
        // leader name; c's own leader is included only if it passes the same test.
        if (c.isAlly()) {
            String leader = c.getAllianceLeaderName();
            if (leader != null) {
                for (CountryState other : countries.values()) {
                    if (other == c || !other.isAlly()) continue;
                    if (leader.equals(other.getAllianceLeaderName())) bloc.add(other.getName());
                }
            }
        }
        // A puppet's master joins its bloc, but the master's other puppets are not added here.
        if (c.isPuppet() && c.getPuppetMasterName() != null) {
            bloc.add(c.getPuppetMasterName());
        }
        // Scans every country for puppets whose master name is c, so this is a full pass over the
        // map per call.
        for (CountryState other : countries.values()) {
            if (other == c || !other.isPuppet()) continue;
            if (c.getName().equals(other.getPuppetMasterName())) bloc.add(other.getName());
        }
        // Guards against c listing itself as its own leader or master.
        bloc.remove(c.getName());
        return bloc;
    }

    /**
     * One economy figure for the comparison: the last gross gold when available, else the worker
     * count in thousands.
     */
    public static float economyValue(CountryState c, boolean grossIncomeReady) {
        // Gross gold is a long; it converts to float and is clamped at 0.
        if (grossIncomeReady) return Math.max(0f, c.getLastGrossGold());
        // For example, 25,000 workers give 25.
        return Math.max(0f, c.getWorkersCount() / 1000f);
    }

    /**
     * Fills a solid rectangle with no border.
     */
    public static void fillBox(float r, float g, float b, float a, int x, int y, int w, int h, SpriteBatch batch) {
        batch.setColor(r, g, b, a);
        drawRegion(batch, ImageAssets.pixelImage, x, y, w, h);
        batch.setColor(Color.WHITE);
    }

    /**
     * Formats a ratio with one decimal below 10, using a decimal comma for languages that write one.
     */
    public static String formatRatio(double shown) {
        // Values of 10 and above are rounded to whole numbers: 12.6 shows as "13".
        if (shown >= 10) return String.valueOf(Math.round(shown));
        String s = String.format(java.util.Locale.US, "%.1f", shown);
        LanguageManager languageManager = LanguageManager.instance;
        String language = GameSettings.getInstance().language;
        if (language != null) {
            String upper = language.toUpperCase();
            // The language code is upper-cased first, so "ru" and "RU" both match. For example,
            // 2.35 formatted in the US locale becomes "2.4" and then "2,4" for these languages.
            if (upper.startsWith("RU") || upper.startsWith("DE") || upper.startsWith("FR") || upper.startsWith("ES")
                    || upper.startsWith("PT") || upper.startsWith("IT") || upper.startsWith("TR")) {
                s = s.replace('.', ',');
            }
        }
        return s;
    }

    /**
     * Draws the image with the given id stretched to the rectangle, or nothing for -1, an empty
     * rectangle or a missing image.
     */
    public static void drawRegion(SpriteBatch batch, int id, int x, int y, int w, int h) {
        // Every rectangle and icon in this panel goes through here, so a negative or zero size
        // from layout math simply draws nothing.
        if (id == -1 || w <= 0 || h <= 0) return;
        LazyTexture texture = ImageManager.getImage(id);
        if (texture != null) texture.drawAtSize(batch, x, y, w, h);
    }

    public static MetricBar createMetric(int icon, String label, float ourSelf, float ourAllies, float enemySelf, float enemyAllies) {
        MetricBar metric = new MetricBar();
        metric.icon = icon;
        metric.label = label;
        // Each share is a fraction of the grand total, so ourShare and the enemy's total share
        // always add up to 1.
        float ours = ourAllies + ourSelf;
        float total = ours + enemySelf + enemyAllies;
        // A total of zero or less (no data on either side) gives an even 50/50 bar instead of
        // dividing by zero.
        if (total <= 0f) {
            metric.ourShare = 0.5f;
            metric.ourSelfShare = 0.5f;
            metric.enemySelfShare = 0.5f;
            return metric;
        }
        metric.ourShare = ours / total;
        metric.ourSelfShare = ourSelf / total;
        metric.enemySelfShare = enemySelf / total;
        return metric;
    }

    /**
     * A translation lookup that tolerates a missing key: falls back to the provided English text so the
     * panel never shows a raw key.
     */
    public static String localizedOr(String key, String fallback) {
        String value = LanguageManager.translate(key);
        // A missing key is detected when translate returns null or returns the key itself
        // unchanged.
        return value != null && !value.equals(key) ? value : fallback;
    }

    @Override
    public final void update(float delta) {
        // Called once per frame; delta is in seconds, matching the durations used in drawContent.
        animTime += delta;
    }

    @Override
    public final boolean onTouchUp(int mouseX, int mouseY) {
        // pressedIndex is cleared before any check, so every release ends the press even when
        // nothing fires.
        int pressed = pressedIndex;
        pressedIndex = -1;
        if (pressed == -1) return false;
        // A release away from the row the press began on is consumed without firing.
        if (hitTest(mouseX, mouseY) != pressed) return true;
        // The click sound plays only when the release lands on the row the press began on.
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        // Index 0 is the claim row and index 1 is the reason row, matching hitTest; a null action
        // means the release is consumed with no effect.
        if (pressed == 0 && claimAction != null) {
            claimAction.run();
            return true;
        }
        if (pressed == 1 && reasonAction != null) reasonAction.run();
        return true;
    }

    @Override
    public final void drawContent(float alpha, int x, int y, int w, SpriteBatch batch) {
        // The left half holds the player side and the right half the enemy; an odd width gives the
        // extra pixel to the enemy half.
        int half = w / 2;
        // A province with no colour falls back to the fixed side colour, so ourC and enemyC are
        // never null below.
        Color ourC = playerProvince.color != null ? playerProvince.color : ourColor;
        Color enemyC = enemyProvince != null && enemyProvince.color != null ? enemyProvince.color : enemyColor;

        fillBox(0.10f, 0.085f, 0.065f, alpha * 0.97f, x, y, w, headerHeight, batch);
        batch.setColor(ourC.r, ourC.g, ourC.b, alpha * 0.85f);
        drawRegion(batch, ImageAssets.gradientHorizontalLeftRight, x, y, half, headerHeight);
        batch.setColor(enemyC.r, enemyC.g, enemyC.b, alpha * 0.85f);
        drawRegion(batch, ImageAssets.gradientHorizontalRightLeft, x + half, y, w - half, headerHeight);
        batch.setColor(UiDraw.OUTLINE.r, UiDraw.OUTLINE.g, UiDraw.OUTLINE.b,
                alpha);
        // The four strips are the top, bottom, left and right edges of the header, each ht thick.
        int ht = UiDraw.scaled(2);
        drawRegion(batch, ImageAssets.pixelImage, x, y, w, ht);
        drawRegion(batch, ImageAssets.pixelImage, x, y + headerHeight - ht, w, ht);
        drawRegion(batch, ImageAssets.pixelImage, x, y, ht, headerHeight);
        drawRegion(batch, ImageAssets.pixelImage, x + w - ht, y, ht, headerHeight);
        batch.setColor(Color.WHITE);

        // Flag height is 46, 38 or 30 scaled for full, compact and minimal detail.
        int flagSize = UiDraw.scaled(detailLevel == 0 ? 46 : detailLevel == 1 ? 38 : 30);
        // The flag box is 1.5 times wider than tall; drawProvinceCard fits each flag inside it.
        int flagDrawSize = (int) (flagSize * 1.5f);
        int nameGap = UiDraw.scaled(16);
        int contentH = MathUtil.spaced(4, flagSize, nameGap);
        int contentY = Align.align(headerHeight, contentH, 2, y);
        // The intro takes 0.40 s: at animTime 0.2, introT is 0.5.
        float introT = animTime / 0.40f;
        if (introT < 0f) introT = 0f; else if (introT > 1f) introT = 1f;
        // The cards start up to 26 scaled outward (the player card left, the enemy card right),
        // and the offset shrinks to 0 as easeOut approaches 1.
        int slide = (int) ((1f - FadeEffect.easeOut(introT)) * UiDraw.scaled(26));

        drawProvinceCard(batch, x - slide, half, contentY, flagDrawSize, flagSize, nameGap,
                playerProvince, alpha);
        if (enemyProvince != null) drawProvinceCard(batch, x + half + slide, w - half, contentY, flagDrawSize, flagSize, nameGap,
                enemyProvince, alpha);

        // titleFont is shared, so the scale is set only around the badge and reset to 1 after
        // drawing.
        UiDraw.titleFont.getData().setScale(detailLevel == 2 ? 0.85f : 1.05f, detailLevel == 2 ? 0.85f : 1.05f);
        UiDraw.glyph.setText(UiDraw.titleFont, "VS");
        int badgeW = (int) UiDraw.glyph.width;
        int badgeH = (int) UiDraw.glyph.height;
        int badgeX = x + half - badgeW / 2;
        int badgeY = Align.align(headerHeight, badgeH, 2, y);
        // pulse swings between 0.10 and 1.00 with a period of about 2.1 s; times 0.42, the glow
        // opacity stays between about 0.04 and 0.42 of alpha.
        float pulse = (float) Math.sin(animTime * 3.0) * 0.45f + 0.55f;
        flagTintColor.set(0.90f, 0.28f, 0.16f, 1f);
        UiEffects.drawShaderRoundRect(badgeX, badgeY, badgeW, badgeH, pulse * 0.42f * alpha, UiDraw.scaled(22),
                flagTintColor, batch);
        batch.setColor(Color.WHITE);
        tempColor.set(1f, 0.90f, 0.72f, alpha);
        UiDraw.drawShadowText(badgeX, badgeY, tempColor, batch, "VS");
        UiDraw.titleFont.getData().setScale(1f, 1f);

        // rowY is the running top of the next block; each block below advances it by the same
        // heights layout() summed.
        int rowY = y + headerHeight + gapHeight;

        // balanceHeight is 0 at minimal detail, so the caption and its rules vanish there.
        if (balanceHeight > 0) {
            String b = LanguageManager.translate("jw_balance");
            String balance = allied
                    ? LayoutMath.appendTranslation("jw_balance_allies",
                    com.badlogic.gdx.scenes.scene2d.actions.a_2.b(b, " "))
                    : b;
            UiDraw.bodyFont.getData().setScale(0.78f, 0.78f);
            String t = UiDraw.fitText(UiDraw.bodyFont, balance, w - UiDraw.scaled(40));
            UiDraw.glyph.setText(UiDraw.bodyFont, t);
            // tx is an offset from x that centres the caption, and it also sets how long the side
            // rules can be.
            int tx = (w - (int) UiDraw.glyph.width) / 2;
            int ty = Align.align(balanceHeight, (int) UiDraw.glyph.height, 2, rowY);
            tempColor.set(highlightColor.r, highlightColor.g, highlightColor.b, alpha);
            UiDraw.drawText(x + tx, ty, tempColor, batch, t);
            UiDraw.bodyFont.getData().setScale(1f, 1f);
            // Two rules left and right of the caption, when there is room for them.
            int ruleY = rowY + balanceHeight / 2;
            // The rules stop 10 scaled short of the caption and are skipped when shorter than 8
            // scaled, which happens with long captions.
            int ruleLen = tx - UiDraw.scaled(10);
            if (ruleLen > UiDraw.scaled(8)) {
                batch.setColor(UiDraw.DIVIDER.r, UiDraw.DIVIDER.g, UiDraw.DIVIDER.b, alpha);
                drawRegion(batch, ImageAssets.pixelImage, x, ruleY, ruleLen, UiDraw.scaled(1));
                drawRegion(batch, ImageAssets.pixelImage, x + w - ruleLen, ruleY, ruleLen, UiDraw.scaled(1));
                batch.setColor(Color.WHITE);
            }
            rowY += balanceHeight;
        }

        for (int i = 0; i < metrics.size(); i++) {
            // Rows are staggered 0.07 s apart, and each grows over 0.55 s: row 4 starts at 0.28 s
            // and finishes at 0.83 s.
            float rowT = (animTime - i * 0.07f) / 0.55f;
            if (rowT < 0f) rowT = 0f; else if (rowT > 1f) rowT = 1f;
            float a = FadeEffect.easeOut(rowT);

            MetricBar metric = metrics.get(i);
            // The label column takes up to 150 scaled but never more than 40% of the width, so
            // narrow panels keep a usable bar.
            int labelWidth = Math.min(UiDraw.scaled(150), (int) (w * 0.40f));
            int barX = x + labelWidth;
            int barW = w - labelWidth;
            int barH = detailLevel == 0 ? UiDraw.scaled(18) : UiDraw.scaled(15);
            int barY = Align.align(rowHeight, barH, 2, rowY);

            int iconSize = detailLevel == 0 ? UiDraw.scaled(18) : UiDraw.scaled(15);
            int iconY = Align.align(rowHeight, iconSize, 2, rowY);
            if (metric.icon != -1) {
                batch.setColor(0.35f, 0.32f, 0.26f, alpha);
                drawRegion(batch, metric.icon, x, iconY, iconSize, iconSize);
                batch.setColor(Color.WHITE);
            }

            UiDraw.bodyFont.getData().setScale(detailLevel == 0 ? 0.80f : 0.74f, detailLevel == 0 ? 0.80f : 0.74f);
            String label = UiDraw.fitText(UiDraw.bodyFont, metric.label, labelWidth - iconSize - UiDraw.scaled(14));
            UiDraw.glyph.setText(UiDraw.bodyFont, label);
            int labelY = Align.align(rowHeight, (int) UiDraw.glyph.height, 2, rowY);
            tempColor.set(valueTextColor.r, valueTextColor.g, valueTextColor.b, alpha);
            UiDraw.drawText(x + iconSize + UiDraw.scaled(6), labelY, tempColor, batch, label);
            UiDraw.bodyFont.getData().setScale(1f, 1f);

            fillBox(barBackColor.r, barBackColor.g, barBackColor.b, alpha, barX, barY, barW, barH, batch);

            // The bar grows from an even split towards its real proportions as the row fades in.
            float ourAllianceTarget = metric.ourSelfShare / Math.max(0.0001f, metric.ourShare) * 0.5f;
            float enemyAllianceTarget = metric.enemySelfShare / Math.max(0.0001f, 1f - metric.ourShare) * 0.5f;
            // The targets are the own-country portion each side would hold if its bloc filled
            // exactly half the bar. For example, ourShare 0.6 and ourSelfShare 0.45 give 0.45 /
            // 0.6 × 0.5 = 0.375.
            float neutralNow = MathUtil.lerp(metric.ourShare, 0.5f, a, 0.5f);
            float ourAllianceNow = MathUtil.lerp(metric.ourSelfShare, ourAllianceTarget, a, ourAllianceTarget);
            float enemyAllianceNow = MathUtil.lerp(metric.enemySelfShare, enemyAllianceTarget, a, enemyAllianceTarget);

            float barWidth = barW;
            // The pixel width of our whole bloc, clamped to the bar so that rounding cannot
            // overrun it.
            int ourAllianceW = Math.max(0, Math.min(barW, Math.round(barWidth * neutralNow)));
            Color ourShowColor = ourC != null ? ourC : ourColor;
            Color enemyShowColor = enemyC != null ? enemyC : enemyColor;
            tempColor.set(ourShowColor).lerp(ourColor, 0.55f);
            tempColor2.set(enemyShowColor).lerp(enemyColor, 0.55f);

            // Our side runs from the left: allies first as a 0.62-darkened segment, then our own
            // country up to the split. The enemy mirrors this from the split with its own country
            // first and its allies at the far right.
            int ourDirectW = Math.max(0, Math.min(ourAllianceW, Math.round(ourAllianceNow * barWidth)));
            int ourShadeW = ourAllianceW - ourDirectW;
            if (ourShadeW > 0) {
                batch.setColor(tempColor.r * 0.62f, tempColor.g * 0.62f,
                        tempColor.b * 0.62f, alpha);
                drawRegion(batch, ImageAssets.pixelImage, barX, barY, ourShadeW, barH);
            }
            batch.setColor(tempColor.r, tempColor.g, tempColor.b, alpha);
            drawRegion(batch, ImageAssets.pixelImage, barX + ourShadeW, barY, ourDirectW, barH);

            // The enemy bloc always takes exactly the remaining pixels, so the two sides tile the
            // bar with no gap or overlap.
            int enemyAllianceW = barW - ourAllianceW;
            int enemyDirectW = Math.max(0, Math.min(enemyAllianceW, Math.round(barWidth * enemyAllianceNow)));
            int enemyShadeW = enemyAllianceW - enemyDirectW;
            batch.setColor(tempColor2.r, tempColor2.g, tempColor2.b, alpha);
            drawRegion(batch, ImageAssets.pixelImage, barX + ourAllianceW, barY, enemyDirectW, barH);
            if (enemyShadeW > 0) {
                batch.setColor(tempColor2.r * 0.62f, tempColor2.g * 0.62f,
                        tempColor2.b * 0.62f, alpha);
                drawRegion(batch, ImageAssets.pixelImage, barX + ourAllianceW + enemyDirectW, barY,
                        enemyShadeW, barH);
            }
            // Short ticks at the bar's midpoint, top and bottom, each a quarter of the bar height
            // (at least 2), mark the 50% line.
            int seam = Math.max(1, UiDraw.scaled(1));
            int center = Math.max(2, barH / 4);
            batch.setColor(1f, 1f, 1f, alpha * 0.45f);
            int centerX = barX + barW / 2;
            drawRegion(batch, ImageAssets.pixelImage, centerX, barY, seam, center);
            drawRegion(batch, ImageAssets.pixelImage, centerX, barY + barH - center, seam, center);
            batch.setColor(0.06f, 0.05f, 0.04f, alpha);
            int gap = Math.max(2, UiDraw.scaled(2));
            // A dark divider at least 2 wide sits on the split and overhangs the bar by 1 scaled
            // above and below.
            drawRegion(batch, ImageAssets.pixelImage, barX + ourAllianceW - gap / 2, barY - UiDraw.scaled(1),
                    gap, barH + UiDraw.scaled(2));
            batch.setColor(UiDraw.OUTLINE.r, UiDraw.OUTLINE.g, UiDraw.OUTLINE.b,
                    alpha);
            // The four strips are the bar's top, bottom, left and right borders.
            int bt = Math.max(1, UiDraw.scaled(1));
            drawRegion(batch, ImageAssets.pixelImage, barX, barY, barW, bt);
            drawRegion(batch, ImageAssets.pixelImage, barX, barY + barH - bt, barW, bt);
            drawRegion(batch, ImageAssets.pixelImage, barX, barY, bt, barH);
            drawRegion(batch, ImageAssets.pixelImage, barX + barW - bt, barY, bt, barH);
            batch.setColor(Color.WHITE);

            /* Percentages at both ends of the bar, each only when its segment is wide enough. */
            int pctDisplay = Math.round(neutralNow * 100f);
            UiDraw.bodyFont.getData().setScale(detailLevel == 0 ? 0.66f : 0.60f, detailLevel == 0 ? 0.66f : 0.60f);
            String pStr = pctDisplay + "%";
            // The opponent label is 100 minus ours, so the two always add up to 100: neutralNow
            // 0.634 gives 63% and 37%.
            String pOpponent = (100 - pctDisplay) + "%";
            UiDraw.glyph.setText(UiDraw.bodyFont, pStr);
            int pStrW = (int) UiDraw.glyph.width;
            int pStrY = Align.align(barH, (int) UiDraw.glyph.height, 2, barY);
            tempColor.set(1f, 1f, 1f, 0.95f * alpha);
            // A label is drawn only if its segment exceeds the text width plus 10 scaled, so thin
            // segments stay unlabelled.
            if (ourAllianceW > pStrW + UiDraw.scaled(10)) {
                UiDraw.drawText(barX + UiDraw.scaled(5), pStrY, tempColor, batch, pStr);
            }
            UiDraw.glyph.setText(UiDraw.bodyFont, pOpponent);
            int pEnemyW = (int) UiDraw.glyph.width;
            if (enemyAllianceW > pEnemyW + UiDraw.scaled(10)) {
                UiDraw.drawText(barX + barW - pEnemyW - UiDraw.scaled(5), pStrY, tempColor, batch, pOpponent);
            }
            UiDraw.bodyFont.getData().setScale(1f, 1f);
            rowY += rowHeight;
        }
        // Matches the gap layout() adds after the metric rows.
        rowY += gapHeight;

        /*
         * The verdict band: icon and verdict word with the ratio phrase beneath, plus a large faint
         * copy of the icon at the right edge. Fades and slides in after the bars.
         */
        float vAnimT = (animTime - 0.30f) / 0.35f;
        // The band fades in over 0.35 s, starting 0.30 s after the panel opens, while the first
        // bars are still growing.
        if (vAnimT < 0f) vAnimT = 0f; else if (vAnimT > 1f) vAnimT = 1f;
        float vAlpha = FadeEffect.easeOut(vAnimT);

        float totalFade = alpha * vAlpha;
        // Nothing is drawn while nearly invisible, but rowY still advances by sectionHeight below,
        // so the blocks underneath never jump.
        if (!(totalFade <= 0.01f)) {
            int verdictOffset = (int) ((1f - vAlpha) * UiDraw.scaled(8));
            int verdictY = rowY + verdictOffset;
            int verdictH = sectionHeight;
            // The background is a pale wash, 22% verdict colour over a fixed light base, with the
            // same opacity as the band.
            fillBox(verdictColor.r * 0.22f + 0.72f, verdictColor.g * 0.22f + 0.68f, verdictColor.b * 0.22f + 0.60f, totalFade, x, verdictY, w, verdictH, batch);
            batch.setColor(verdictColor.r, verdictColor.g, verdictColor.b, totalFade);
            // A 5-scaled strip in full verdict colour marks the left edge; the outline below
            // therefore covers only the top, bottom and right.
            drawRegion(batch, ImageAssets.pixelImage, x, verdictY, UiDraw.scaled(5), verdictH);
            batch.setColor(UiDraw.OUTLINE.r, UiDraw.OUTLINE.g, UiDraw.OUTLINE.b,
                    totalFade * 0.9f);
            int ot = Math.max(1, UiDraw.scaled(1));
            drawRegion(batch, ImageAssets.pixelImage, x, verdictY, w, ot);
            drawRegion(batch, ImageAssets.pixelImage, x, verdictY + verdictH - ot, w, ot);
            drawRegion(batch, ImageAssets.pixelImage, x + w - ot, verdictY, ot, verdictH);
            batch.setColor(Color.WHITE);
            int iconSz = detailLevel == 0 ? UiDraw.scaled(26) : UiDraw.scaled(22);
            int iconX = x + UiDraw.scaled(14);
            if (verdictIcon != -1) {
                // The faint watermark icon is 1.15 times the band height and overhangs the right
                // edge by 6 scaled.
                int large = (int) (verdictH * 1.15f);
                batch.setColor(verdictColor.r, verdictColor.g, verdictColor.b, totalFade * 0.16f);
                drawRegion(batch, verdictIcon, x + w - large + UiDraw.scaled(6),
                        Align.align(verdictH, large, 2, verdictY),
                        large, large);
                batch.setColor(verdictColor.r, verdictColor.g, verdictColor.b, totalFade);
                drawRegion(batch, verdictIcon, iconX, Align.align(verdictH, iconSz, 2, verdictY), iconSz, iconSz);
                batch.setColor(Color.WHITE);
            }

            // The text column starts after the icon and ends 12 scaled before the right edge; both
            // lines are cut to fit it.
            int txtX = iconX + iconSz + UiDraw.scaled(10);
            int txtRightEdge = x + w - UiDraw.scaled(12);
            int txtW = txtRightEdge - txtX;
            float vScale = detailLevel == 0 ? 1.02f : 0.90f;
            float rScale = detailLevel == 0 ? 0.78f : 0.70f;
            UiDraw.bodyFont.getData().setScale(vScale, vScale);
            String vT = UiDraw.fitText(UiDraw.bodyFont, verdictText, txtW);
            UiDraw.glyph.setText(UiDraw.bodyFont, vT);
            int vH = (int) UiDraw.glyph.height;
            UiDraw.bodyFont.getData().setScale(rScale, rScale);
            String rT = UiDraw.fitText(UiDraw.bodyFont, ratioText, txtW);
            UiDraw.glyph.setText(UiDraw.bodyFont, rT);
            int rH = (int) UiDraw.glyph.height;
            UiDraw.bodyFont.getData().setScale(1f, 1f);

            // The verdict line, a 6-scaled gap and the ratio line are stacked and centred
            // vertically as one block.
            int stackH = vH + UiDraw.scaled(6) + rH;
            int vY = verdictY + (verdictH - stackH) / 2;
            UiDraw.bodyFont.getData().setScale(vScale, vScale);
            tempColor.set(verdictColor.r * 0.72f, verdictColor.g * 0.72f, verdictColor.b * 0.72f, totalFade);
            UiDraw.drawText(txtX, vY, tempColor, batch, vT);
            UiDraw.bodyFont.getData().setScale(rScale, rScale);
            tempColor.set(mutedTextColor.r, mutedTextColor.g, mutedTextColor.b, totalFade);
            UiDraw.drawText(txtX, vY + vH + UiDraw.scaled(6), tempColor, batch, rT);
            UiDraw.bodyFont.getData().setScale(1f, 1f);
        }
        // Advanced even when the band was skipped, matching the sectionHeight counted in layout().
        rowY += sectionHeight;

        // allyRowCount is 0 at minimal detail, so chips are hidden there even when the list is not
        // empty.
        if (allyRowCount > 0) {
            rowY += gapHeight;
            int cg = UiDraw.scaled(8);
            // A single chip spans the full width; otherwise chips take two columns 8 scaled apart,
            // and an odd last chip sits alone in the left column.
            int cw = chips.size() == 1 ? w : (w - cg) / 2;
            for (int i = 0; i < chips.size(); i++) {
                Chip chip = chips.get(i);
                // Chip i goes to column i % 2 and row i / 2: the third chip lands in row 1, column
                // 0.
                int cx = MathUtil.gridX(cw, cg, i % 2, x);
                int cy = rowY + (i / 2) * allyRowHeight;
                // Chips are 4 scaled shorter than their row, which leaves a gap between rows.
                int ch = allyRowHeight - UiDraw.scaled(4);
                Color chipCol = chip.favorable ? allyChipColor : enemyChipColor;
                fillBox(chipCol.r, chipCol.g, chipCol.b, alpha, cx, cy, cw, ch, batch);
                batch.setColor(UiDraw.OUTLINE.r, UiDraw.OUTLINE.g, UiDraw.OUTLINE.b,
                        alpha * 0.55f);
                int ot = Math.max(1, UiDraw.scaled(1));
                drawRegion(batch, ImageAssets.pixelImage, cx, cy, cw, ot);
                drawRegion(batch, ImageAssets.pixelImage, cx, cy + ch - ot, cw, ot);
                drawRegion(batch, ImageAssets.pixelImage, cx, cy, ot, ch);
                drawRegion(batch, ImageAssets.pixelImage, cx + cw - ot, cy, ot, ch);
                batch.setColor(Color.WHITE);
                int cis = UiDraw.scaled(14);
                if (chip.icon != -1) {
                    if (chip.favorable) batch.setColor(0.18f, 0.40f, 0.22f, alpha);
                    else batch.setColor(0.60f, 0.25f, 0.12f, alpha);
                    drawRegion(batch, chip.icon, cx + UiDraw.scaled(6), Align.align(ch, cis, 2, cy), cis, cis);
                    batch.setColor(Color.WHITE);
                }
                UiDraw.bodyFont.getData().setScale(0.74f, 0.74f);
                String info = UiDraw.fitText(UiDraw.bodyFont, chip.text, cw - cis - UiDraw.scaled(16));
                UiDraw.glyph.setText(UiDraw.bodyFont, info);
                int textY = Align.align(ch, (int) UiDraw.glyph.height, 2, cy);
                tempColor.set(valueTextColor.r, valueTextColor.g, valueTextColor.b, alpha);
                UiDraw.drawText(MathUtil.spaced(6, cx, cis) + UiDraw.scaled(5), textY, tempColor, batch, info);
                UiDraw.bodyFont.getData().setScale(1f, 1f);
            }
            rowY += allyRowHeight * allyRowCount;
        }

        /*
         * Footer: the war's length in days next to the diplomacy point cost, the latter shown
         * against the player's available points and coloured red when they are short.
         */
        rowY += gapHeight;
        // The footer is two equal cells 8 scaled apart; the right cell gets any odd pixel left by
        // the division.
        int gridGap = UiDraw.scaled(8);
        int cellW = (w - gridGap) / 2;
        GameState gsAll = GameState.getInstance();
        // The player's country is looked up fresh on every frame, so the available points follow
        // live changes while the panel is open.
        CountryState playerCountry = playerProvince != null && gsAll.countries != null
                ? gsAll.countries.get(playerProvince.name) : null;
        // Without a matching country, the default country's points are used, and with neither, the
        // player counts as having 0.
        if (playerCountry == null) playerCountry = gsAll.playerCountry;
        long available = playerCountry != null ? playerCountry.getDiplomacyPoints() : 0L;
        // A cost of 0 is always affordable whenever available is not negative.
        boolean enough = available >= cost;
        String costLabel = LanguageManager.translate("jw_cost_dp");
        String blockLabel = costLabel;
        if (!enough) {
            // Reuse the "not enough" toast text as the label, without its leading symbols.
            String msg = LanguageManager.translate("toast_not_enough_diplo");
            // A translation equal to its own key is treated as missing, and the plain cost label
            // is kept.
            if (msg != null && !msg.equals("toast_not_enough_diplo")) {
                int s = 0;
                while (s < msg.length() && !Character.isLetterOrDigit(msg.charAt(s))) s++;
                // Leading characters that are neither letters nor digits are skipped; if nothing
                // remains after trimming, the cost label is used instead.
                blockLabel = msg.substring(s).trim();
                if (blockLabel.isEmpty()) blockLabel = costLabel;
            }
        }
        drawRow(batch, x, rowY, cellW, footerHeight, -1, LanguageManager.translate("jw_cost_days"), LanguageManager.format("jw_days_value", playerIndex), true, alpha);
        // The value reads as the formatted cost, " / ", then the available points; enough picks
        // normal or red colouring in drawRow.
        drawRow(batch, x + cellW + gridGap, rowY, cellW, footerHeight, ImageAssets.navDiplomacyIcon,
                blockLabel,
                MathUtil.appendNumber(available, new StringBuilder().append(UiDraw.formatCost(cost)).append(" / ")), enough, alpha);
        rowY += footerHeight;

        // Both goal rows are drawn whenever either action is set, but hitTest only reacts to a row
        // whose own action is non-null.
        if (goalHeight > 0) {
            rowY += UiDraw.scaled(6);
            // These bounds are stored for hitTest, so touches use the positions from the most
            // recent draw.
            goalX = x;
            goalWidth = w;
            claimY = rowY;
            // The 6-scaled gap between the rows matches the extra 6 scaled in layout()'s
            // goalHeight.
            reasonY = claimY + goalRowHeight + UiDraw.scaled(6);

            String claimLabel = localizedOr("jw_goal_claim", "Territorial claim");

            // This reads GameState.activeState, not getInstance(); without its war manager, the
            // map area's default value is used.
            GameState gs = GameState.activeState;
            WarManager mapWarManager = gs != null ? gs.warManager : null;
            double avgNeighbourValue;
            if (mapWarManager != null && enemyProvince != null) {
                avgNeighbourValue = mapWarManager.averageNeighbourValue(enemyProvince.id);
            } else {
                avgNeighbourValue = MapAreas.current.defaultValue;
            }
            // claimShare is a fraction printed as a percentage with one decimal in US format:
            // 0.125 becomes "12.5".
            String claimStatus = claimPercent > 0
                    ? LanguageManager.format("jw_goal_claim_value",
                    UiDraw.formatClaimValue(claimPercent, avgNeighbourValue),
                    String.format(java.util.Locale.US, "%.1f", claimShare * 100f))
                    : localizedOr("jw_goal_claim_none", "not marked — tap to draw it on the map");
            String reasonLabel = localizedOr("jw_goal_reason", "Stated reason");
            String reasonStatus = reasonText != null && !reasonText.isEmpty()
                    ? reasonText : localizedOr("jw_goal_reason_none", "not stated — tap to write your own");

            // Hover and press highlights come from the touch handlers; the ready flag switches
            // each row between value and prompt colouring.
            drawOption(batch, goalX, claimY, goalWidth, ImageAssets.mapStatIcon,
                    claimLabel, claimStatus, claimPercent > 0, hoverIndex == 0, pressedIndex == 0, alpha);
            drawOption(batch, goalX, reasonY, goalWidth, ImageAssets.warIcon,
                    reasonLabel, reasonStatus, reasonText != null && !reasonText.isEmpty(), hoverIndex == 1, pressedIndex == 1, alpha);
        }
        // Resets shared state so the next drawer starts unscaled and untinted.
        batch.setColor(Color.WHITE);
        UiDraw.bodyFont.getData().setScale(1f, 1f);
    }

    @Override
    public final boolean onTouchDown(int mouseX, int mouseY) {
        // A press outside the goal rows stores -1, which also clears any hover highlight.
        int i = hitTest(mouseX, mouseY);
        pressedIndex = i;
        hoverIndex = i;
        // Returns true only when a goal row is hit, so other presses stay available to the
        // surrounding dialog.
        return i != -1;
    }

    /**
     * Lays the panel out at full detail and steps down the detail level until it fits the height
     * or the minimal level is reached; returns the resulting height.
     */
    @Override
    public final int measureHeight(int width, int maxHeight) {
        // Detail levels are tried in order 0, 1, 2. layout() runs at each, and the last run leaves
        // the heights that drawContent uses.
        for (detailLevel = 0; ; detailLevel++) {
            int full = layout();
            // At level 2 the height is returned even if it still exceeds maxHeight; the caller
            // must cope with overflow.
            if (full <= maxHeight || detailLevel >= 2) return full;
        }
    }

    @Override
    public final void onTouchDragged(int mouseX, int mouseY) {
        // Dragging only moves the hover highlight; the press stays on its original row until
        // release.
        hoverIndex = hitTest(mouseX, mouseY);
    }

    /**
     * Chips are only ever appended, in the constructor; layout() reads the count to size the chip
     * rows.
     */
    public final void addChip(int icon, String text, boolean favorable) {
        Chip chip = new Chip();
        chip.icon = icon;
        chip.text = text;
        chip.favorable = favorable;
        chips.add(chip);
    }

    /**
     * Computes every block height at the current {@link #detailLevel}, and returns the total, so
     * {@link #measureHeight} can measure the full content and shrink it until it fits.
     */
    public final int layout() {
        // Header heights are 92, 76 and 62 scaled for detail levels 0, 1 and 2.
        headerHeight = UiDraw.scaled(detailLevel == 0 ? 92 : detailLevel == 1 ? 76 : 62);
        balanceHeight = detailLevel == 2 ? 0 : UiDraw.scaled(24);
        rowHeight = detailLevel == 0 ? UiDraw.scaled(32) : detailLevel == 1 ? UiDraw.scaled(28) : UiDraw.scaled(24);
        sectionHeight = UiDraw.scaled(detailLevel == 0 ? 60 : detailLevel == 1 ? 50 : 40);
        allyRowHeight = UiDraw.scaled(28);
        // Two chips per row, rounded up: 3 chips need (3 + 1) / 2 = 2 rows.
        allyRowCount = detailLevel == 2 || chips.isEmpty() ? 0 : (chips.size() + 1) / 2;
        footerHeight = detailLevel == 2 ? UiDraw.scaled(30) : UiDraw.scaled(38);
        gapHeight = UiDraw.scaled(detailLevel == 0 ? 12 : 8);

        goalRowHeight = detailLevel == 2 ? UiDraw.scaled(30) : UiDraw.scaled(38);
        // The goal block is two rows plus the 6-scaled gap between them, or nothing when neither
        // action is set.
        goalHeight = claimAction != null || reasonAction != null
                    ? goalRowHeight * 2 + UiDraw.scaled(6) : 0;

        // The sum must follow drawContent's rowY steps exactly. For example, at level 0 with five
        // metrics, no chips and no goals it is 92 + 12 + 24 + 5 × 32 + 12 + 60 + 12 + 38 = 410
        // units, each scaled.
        int total = headerHeight + gapHeight + balanceHeight;
        total += rowHeight * metrics.size();
        total += gapHeight;
        total += sectionHeight;
        if (allyRowCount > 0) total = MathUtil.stackSize(allyRowHeight, allyRowCount, gapHeight, total);
        total += gapHeight + footerHeight;
        if (goalHeight > 0) total += UiDraw.scaled(6) + goalHeight;
        return total;

    }

    /**
     * One labelled value: a small cap line above the value, the cap hidden at minimal detail.
     */
    public final void drawRow(SpriteBatch batch, int x, int y, int w, int h, int icon, String label,
                              String value, boolean favorable, float alpha) {
        // The four strips after the fill form the cell's outline at 75% opacity.
        fillBox(rowBackColor.r, rowBackColor.g, rowBackColor.b, alpha, x, y, w, h, batch);
        batch.setColor(UiDraw.OUTLINE.r, UiDraw.OUTLINE.g, UiDraw.OUTLINE.b, alpha * 0.75f);
        int ot = Math.max(1, UiDraw.scaled(1));
        drawRegion(batch, ImageAssets.pixelImage, x, y, w, ot);
        drawRegion(batch, ImageAssets.pixelImage, x, y + h - ot, w, ot);
        drawRegion(batch, ImageAssets.pixelImage, x, y, ot, h);
        drawRegion(batch, ImageAssets.pixelImage, x + w - ot, y, ot, h);
        batch.setColor(Color.WHITE);

        // Text starts 8 scaled in; with an icon it moves past the icon and a 6-scaled gap.
        int tx = x + UiDraw.scaled(8);
        if (icon != -1) {
            int iconSize = UiDraw.scaled(16);
            batch.setColor(0.35f, 0.32f, 0.26f, alpha);
            drawRegion(batch, icon, tx, y + (h - iconSize) / 2, iconSize, iconSize);
            tx = Align.advance(6, iconSize, tx, Color.WHITE, batch);
        }
        // Both lines are cut to the width left between the text start and an 8-scaled right
        // margin.
        int tw = w - (tx - x) - UiDraw.scaled(8);
        UiDraw.bodyFont.getData().setScale(0.64f, 0.64f);
        String capText = UiDraw.fitText(UiDraw.bodyFont, label, tw);
        UiDraw.glyph.setText(UiDraw.bodyFont, capText);
        int capH = (int) UiDraw.glyph.height;
        // The value uses a smaller font at minimal detail to fit the shorter footer row.
        float valScale = detailLevel == 2 ? 0.74f : 0.82f;
        UiDraw.bodyFont.getData().setScale(valScale, valScale);
        String valText = UiDraw.fitText(UiDraw.bodyFont, value, tw);
        UiDraw.glyph.setText(UiDraw.bodyFont, valText);
        int valH = (int) UiDraw.glyph.height;
        UiDraw.bodyFont.getData().setScale(1f, 1f);

        // At minimal detail only the value line is centred; otherwise the cap, a 4-scaled gap and
        // the value are centred as one stack.
        int controlY = Align.align(h,
                detailLevel == 2 ? valH : MathUtil.spaced(4, capH, valH), 2, y);
        // An unfavorable row colours both lines the same red, so a shortfall is visible even when
        // the cap is hidden.
        if (detailLevel != 2) {
            UiDraw.bodyFont.getData().setScale(0.64f, 0.64f);
            if (favorable) tempColor.set(highlightColor.r, highlightColor.g, highlightColor.b, alpha);
            else tempColor.set(0.70f, 0.13f, 0.11f, alpha);
            UiDraw.drawText(tx, controlY, tempColor, batch, capText);
            UiDraw.bodyFont.getData().setScale(1f, 1f);
            controlY += capH + UiDraw.scaled(4);
        }
        UiDraw.bodyFont.getData().setScale(valScale, valScale);
        if (favorable) tempColor.set(valueTextColor.r, valueTextColor.g, valueTextColor.b, alpha);
        else tempColor.set(0.70f, 0.13f, 0.11f, alpha);
        UiDraw.drawText(tx, controlY, tempColor, batch, valText);
        UiDraw.bodyFont.getData().setScale(1f, 1f);
    }

    /**
     * One war-goal row: icon, a cap line and the current value; brighter while hovered and
     * shifted by one pixel while pressed.
     */
    public final void drawOption(SpriteBatch batch, int x, int y, int w, int icon, String label,
                                 String value, boolean ready, boolean hover, boolean pressed, float alpha) {
        // The whole row, including its text, shifts 1 scaled right and down while pressed; hitTest
        // still uses the unshifted bounds.
        int press = pressed ? UiDraw.scaled(1) : 0;
        // The hover state swaps the panel fill and strengthens the outline from 70% to 95%
        // opacity.
        Color panel = hover ? favorablePanelColor : unfavorablePanelColor;
        fillBox(panel.r, panel.g, panel.b, alpha, x + press, y + press, w, goalRowHeight, batch);
        batch.setColor(UiDraw.OUTLINE.r, UiDraw.OUTLINE.g, UiDraw.OUTLINE.b,
                (hover ? 0.95f : 0.70f) * alpha);
        int ot = Math.max(1, UiDraw.scaled(1));
        drawRegion(batch, ImageAssets.pixelImage, x + press, y + press, w, ot);
        drawRegion(batch, ImageAssets.pixelImage, x + press, y + press + goalRowHeight - ot, w, ot);
        drawRegion(batch, ImageAssets.pixelImage, x + press, y + press, ot, goalRowHeight);
        drawRegion(batch, ImageAssets.pixelImage, x + press + w - ot, y + press, ot, goalRowHeight);
        batch.setColor(Color.WHITE);

        // The icon is tinted with the gold accent colour rather than the dim grey used in drawRow.
        int tx = x + press + UiDraw.scaled(8);
        int iconSize = UiDraw.scaled(16);
        Color accent = highlightColor;
        if (icon != -1) {
            tempColor.set(accent.r, accent.g, accent.b, alpha);
            batch.setColor(tempColor);
            drawRegion(batch, icon, tx, Align.align(goalRowHeight, iconSize, 2, y + press), iconSize, iconSize);
            tx = Align.advance(6, iconSize, tx, Color.WHITE, batch);
        }
        // The width subtracts the press shift, so the text keeps the same right margin when the
        // row is pressed.
        int tw = w - (tx - x - press) - UiDraw.scaled(10);

        UiDraw.bodyFont.getData().setScale(0.62f, 0.62f);
        String capText = UiDraw.fitText(UiDraw.bodyFont, label, tw);
        UiDraw.glyph.setText(UiDraw.bodyFont, capText);
        int capH = (int) UiDraw.glyph.height;
        UiDraw.bodyFont.getData().setScale(detailLevel == 2 ? 0.70f : 0.78f, detailLevel == 2 ? 0.70f : 0.78f);
        String valText = UiDraw.fitText(UiDraw.bodyFont, value, tw);
        UiDraw.glyph.setText(UiDraw.bodyFont, valText);
        int valH = (int) UiDraw.glyph.height;
        UiDraw.bodyFont.getData().setScale(1f, 1f);

        // The cap, a 3-scaled gap and the value are centred as one stack inside the row.
        int stackY = (goalRowHeight - (UiDraw.scaled(3) + capH + valH)) / 2 + y + press;
        UiDraw.bodyFont.getData().setScale(0.62f, 0.62f);
        tempColor.set(accent.r, accent.g, accent.b, alpha);
        UiDraw.drawText(tx, stackY, tempColor, batch, capText);
        int vy = MathUtil.spaced(3, capH, stackY);
        UiDraw.bodyFont.getData().setScale(detailLevel == 2 ? 0.70f : 0.78f, detailLevel == 2 ? 0.70f : 0.78f);
        // A set value is shown in the normal text colour; an unset prompt uses the accent colour
        // at 90% opacity.
        if (ready) {
            tempColor.set(valueTextColor.r, valueTextColor.g, valueTextColor.b, alpha);
        } else {
            tempColor.set(accent.r, accent.g, accent.b, alpha * 0.90f);
        }
        UiDraw.drawText(tx, vy, tempColor, batch, valText);
        UiDraw.bodyFont.getData().setScale(1f, 1f);
    }

    /**
     * Draws one side's flag, aspect-fitted into the flag box over a soft glow, with the display
     * name centered beneath it.
     */
    public final void drawProvinceCard(SpriteBatch batch, int x, int w, int flagY, int flagW, int flagH,
                                       int nameH, NationInfo source, float alpha) {
        // x and w describe this side's half of the header; the flag box is aligned within it.
        int flagX = Align.align(w, flagW, 2, x);

        // A failed flag lookup leaves -1, so no flag image is drawn, but the glow and outline
        // still fill the whole flag box.
        int flagId = -1;
        try {
            flagId = CountryFlagManager.getInstance().findFlagId(source.tag, source.color);
        } catch (Exception ignored) {
            flagId = -1;
        }
        LazyTexture flag = flagId != -1 ? ImageManager.getImage(flagId) : null;
        int drawW = flagW;
        int drawH = flagH;
        int drawX = flagX;
        int drawY = flagY;
        // The flag is fitted only when it loaded with positive dimensions; otherwise the full box
        // size is kept.
        if (flag != null) {
            flag.ensureLoaded();
            if (flag.width > 0) {
                flag.ensureLoaded();
                if (flag.height > 0) {
                    flag.ensureLoaded();
                    float widthScale = (float) flagW / flag.width;
                    flag.ensureLoaded();
                    // The smaller of the two scales keeps the whole flag inside the box. For
                    // example, a 69 × 46 box with a 200 × 200 flag gives min(0.345, 0.23) = 0.23,
                    // so it draws at 46 × 46 and is centred horizontally.
                    float scale = Math.min(widthScale, (float) flagH / flag.height);
                    flag.ensureLoaded();
                    drawW = Math.round(flag.width * scale);
                    flag.ensureLoaded();
                    drawH = Math.round(flag.height * scale);
                    drawX = Align.align(flagW, drawW, 2, flagX);
                    drawY = Align.align(flagH, drawH, 2, flagY);
                }
            }
        }

        // A nation without a colour gets a grey glow.
        Color tint = source.color != null ? source.color : Color.GRAY;
        flagTintColor.set(tint.r, tint.g, tint.b, 1f);
        UiEffects.drawShaderRoundRect(drawX, drawY, drawW, drawH, 0.45f * alpha, UiDraw.scaled(14), flagTintColor, batch);
        batch.setColor(UiDraw.OUTLINE.r, UiDraw.OUTLINE.g, UiDraw.OUTLINE.b, alpha);
        // A rectangle 2 pixels larger on every side is drawn behind the flag, so it shows as a
        // border around it.
        drawRegion(batch, ImageAssets.pixelImage, drawX - 2, drawY - 2, drawW + 4, drawH + 4);
        batch.setColor(1f, 1f, 1f, alpha);
        if (flag != null) flag.drawAtSize(batch, drawX, drawY, drawW, drawH);
        batch.setColor(Color.WHITE);

        UiDraw.bodyFont.getData().setScale(detailLevel == 2 ? 0.72f : 0.82f, detailLevel == 2 ? 0.72f : 0.82f);
        String name = UiDraw.fitText(UiDraw.bodyFont, source.getDisplayName(), w - UiDraw.scaled(12));
        UiDraw.glyph.setText(UiDraw.bodyFont, name);
        int textX = Align.align(w, (int) UiDraw.glyph.width, 2, x);
        // The name sits 4 scaled below the flag box, inside the nameGap height that the header
        // reserved for it.
        int textContentY = flagY + flagH + UiDraw.scaled(4);
        int textY = Align.align(nameH, (int) UiDraw.glyph.height, 2, textContentY);
        tempColor.set(0.96f, 0.93f, 0.86f, alpha);
        UiDraw.drawText(textX, textY, tempColor, batch, name);
        UiDraw.bodyFont.getData().setScale(1f, 1f);
    }

    /**
     * Hit-test over the two goal rows, the only things in this panel that do anything.
     */
    public final int hitTest(int mx, int my) {
        // Before the first draw (or without goal rows) goalWidth or goalHeight is 0, so nothing is
        // hit.
        if (goalHeight <= 0 || goalWidth <= 0) return -1;
        // The horizontal bounds are inclusive on both ends and use the bounds stored by the last
        // drawContent.
        if (mx < goalX || mx > goalX + goalWidth) return -1;
        // A row whose action is null is never hit even though it is drawn, so presses on it pass
        // through.
        if (claimAction != null && my >= claimY && my <= claimY + goalRowHeight) return 0;
        if (reasonAction != null && my >= reasonY && my <= reasonY + goalRowHeight) return 1;
        return -1;
    }
}
