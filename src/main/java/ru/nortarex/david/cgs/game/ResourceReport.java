/*
 * Builds the tagged text shown on a resource card: a header with stock, gross inflow and outflow,
 * net daily change, any warnings, and a ledger of every resource grouped as raw, processed and
 * military. buildCard drives the sequence, reading stock, last delta and production from a
 * CountryState through the key switches at the bottom. It passes the country's production
 * stoppages to appendWarnings and appendFitted. appendFitted trims the ledger to the line budget
 * from getLineCapacity by retrying appendResourceLines in compact mode. Every resource is
 * identified by the internal key in column 0 of the tables; column 1 holds its translation key.
 */
package ru.nortarex.david.cgs.game;

import app.core.AppSupport;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.draw.ImageAssets;
import app.editor.Easing;
import app.ui.Tooltip;
import app.ui.UiLinks;

import com.badlogic.gdx.graphics.g2d.BitmapFont;

import java.util.ArrayList;
import java.util.List;

/**
 * Resource ledger text for resource cards: stock, daily delta and production
 * warnings.
 */
public final class ResourceReport {
    // Military categories; only these get the supply warning on a resource card.
    public static final String[][] MILITARY_RESOURCES = {
        {"infantry", "res_infantry"},
        {"artillery", "res_artillery"},
        {"tanks", "res_tanks"},
        {"aircraft", "res_aircraft"},
        {"ships", "res_ships"},
        {"nukes", "res_nukes"}
    };

    /**
     * Each row is {internal key, translation key}, and the group order here is the order of the
     * ledger sections. The index of a group must match LEDGER_TITLES. A key added here also needs
     * a case in getStock and getLastDelta, or it reads as 0.
     */
    public static final String[][][] RESOURCE_GROUPS = {
        {
            {"iron", "res_iron"},
            {"coal", "res_coal"},
            {"oil", "res_oil"},
            {"timber", "res_wood"},
            {"rubber", "res_rubber"},
            {"aluminum", "res_aluminum"},
            {"copper", "res_copper"},
            {"uranium", "res_uranium"}
        },
        {
            {"steel", "res_steel"},
            {"fuel", "res_fuel"},
            {"ammo", "res_ammo"},
            {"mechParts", "res_parts"},
            {"electronics", "res_electronics"},
            {"trucks", "res_trucks"},
            {"consumerGoods", "res_consumer_goods"}
        },
        MILITARY_RESOURCES
    };

    /**
     * Indexed by group number in appendResourceLines, so it must stay the same length and order as
     * RESOURCE_GROUPS.
     */
    public static final String[] LEDGER_TITLES = {"res_ledger_raw", "res_ledger_processed", "res_ledger_army"};

    private static final int LINE_GAP_PX = 18;
    private static final int PANEL_CHROME_PX = 109;

    /**
     * Writes nothing when there are no stoppages and no supply line. Otherwise it writes one
     * header line, then the supply line, then one line per stoppage, each ending in a newline so
     * appendFitted can count lines.
     */
    public static void appendWarnings(StringBuilder out, CountryState c,
                                      java.util.List<CountryState.ProductionStoppage> stoppages,
                                      String supplyLine, int gameYear) {
        if (stoppages.isEmpty() && supplyLine == null) return;

        // The "lacking" column label is shown only when at least one stoppage names a production
        // title, because only those lines carry an alias list in the second tab column.
        boolean showingLackingCallout = false;
        for (int i = 0; i < stoppages.size(); i++) {
            if (stoppages.get(i).title != null) {
                showingLackingCallout = true;
                break;
            }
        }

        out.append("[W]").append("[H]").append("[I:").append(ImageAssets.warningIcon).append("] ").append(LanguageManager.translate("warn_title"));
        if (showingLackingCallout) out.append('\t').append("[S]").append(LanguageManager.translate("res_ledger_lacking"));
        out.append('\n');

        if (supplyLine != null) out.append("[W]").append(supplyLine).append('\n');

        for (int i = 0; i < stoppages.size(); i++) {
            CountryState.ProductionStoppage s = stoppages.get(i);
            out.append("[W]");

            if (s.title != null) {
                UpgradeRegistry.CountryInfo info = UpgradeRegistry.findInfo(s.title, c);
                String body;
                // With no registry entry, the translated description is trimmed from the end of
                // any ASCII or full-width colons and whitespace. For example, "Steel mill: "
                // becomes "Steel mill". An all-colon string trims to empty.
                if (info == null) {
                    // Strip trailing colons and whitespace from the plain description.
                    String plainBody = LanguageManager.translate(s.description);
                    int colon = plainBody.length();
                    while (colon > 0) {
                        char ch = plainBody.charAt(colon - 1);
                        if (ch == ':' || ch == '：' || Character.isWhitespace(ch)) colon--;
                        else break;
                    }
                    body = plainBody.substring(0, colon);
                } else {
                    StringBuilder titleline = new StringBuilder("[I:").append(info.iconId()).append("] ");
                    body = LayoutMath.appendLocalizedOne(info.title, titleline);
                }

                String title = s.title;
                // The link is built only for a non-empty title; withLink receives null otherwise.
                out.append(Tooltip.withLink(title != null && !title.isEmpty() ? UiLinks.build("prod", title) : null, body));
                out.append('\t');
                // Aliases are joined by two spaces. A known key shows its translated name and a
                // raw alias shows as given, each with a year-resolved icon and its own "res" link.
                for (int j = 0; j < s.aliases.length; j++) {
                    if (j > 0) out.append("  ");
                    String resourceKey = getResourceKey(s.aliases[j]);
                    String name = resourceKey != null ? LanguageManager.translate(resourceKey) : s.aliases[j];
                    String alias = s.aliases[j];
                    out.append(Tooltip.withLink(alias != null && !alias.isEmpty() ? UiLinks.build("res", alias) : null,
                            "[I:" + AppSupport.resolveResourceId(gameYear, s.aliases[j]) + "] " + name));
                }
                out.append('\n');
            } else {
                // Untitled stoppages carry only a message key. Crew, manpower and conscription
                // warnings link to the "dip_cons" target, maintenance links to "dip_mil_spending",
                // and every other key is shown as plain red text.
                String key = s.messageKey;
                String link;
                if (key != null) {
                    link = switch (key) {
                        case "warn_mil_crew", "warn_mil_manp", "warn_mil_consc" -> UiLinks.build("dip", "dip_cons");
                        case "warn_mil_maint" -> UiLinks.build("dip", "dip_mil_spending");
                        default -> null;
                    };
                } else {
                    link = null;
                }
                String text = LanguageManager.translate(key);
                if (link != null) {
                    out.append(Tooltip.withLink(link, text)).append('\n');
                } else {
                    out.append(UiDraw.colorTag(UiDraw.RED)).append(text).append("[]").append('\n');
                }
            }
        }
    }

    /**
     * Two passes: the first picks the rows to show and whether any delta is non-zero; the second
     * writes group headers and rows in table order. In compact mode a row is kept only if its last
     * delta is non-zero or it is stalled.
     */
    public static void appendResourceLines(StringBuilder out, CountryState c,
                                           java.util.List<CountryState.ProductionStoppage> stoppages,
                                           int gameYear, boolean compact) {
        List<String[]> rows = new ArrayList<>(24);
        boolean hasDelta = false;
        for (int g = 0; g < RESOURCE_GROUPS.length; g++) {
            for (String[] row : RESOURCE_GROUPS[g]) {
                String key = row[0];
                long stock = getStock(key, c);
                long delta = getLastDelta(key, c);
                boolean stopped = isInStoppage(stoppages, key);
                // A row with no stock, no change and no stoppage is dropped when nothing produces
                // it, unless the upgrade for that resource is owned at level 1 or higher. A row
                // with positive stock is always a candidate.
                if (stock <= 0 && delta == 0 && !stopped) {
                    long production = switch (key) {
                        case "mechParts" -> getProduction(c, "parts", "mechParts");
                        case "consumerGoods" -> getProduction(c, "consumerGoods", "consumer_goods");
                        // Raw resources use the country's estimated production; the others go
                        // through getProduction. Parts and consumer goods also try an alternate
                        // key when the first yields 0.
                        case "iron", "coal", "oil", "timber", "rubber", "aluminum", "copper", "uranium" -> c.getEstimatedResourceProduction(key);
                        default -> getProduction(c, key, null);
                    };
                    if (production <= 0) {
                        // Resources never produced are still listed once their upgrade is owned.
                        String upgrade = UpgradeRegistry.upgradeForResource(key);
                        if (upgrade == null || c.getUpgradeLevel(upgrade) <= 0) continue;
                    }
                }
                if (!compact || delta != 0 || stopped) {
                    rows.add(row);
                    // hasDelta counts only rows actually kept, so the per-day column label appears
                    // only if some shown row will print a delta.
                    if (delta != 0) hasDelta = true;
                }
            }
        }

        boolean perDayShown = false;
        // A header is written only before the first kept row of a group, so empty groups leave no
        // header. The per-day label is attached only to the first header written.
        for (int g = 0; g < 3; g++) {
            boolean headerShown = false;
            for (String[] row : RESOURCE_GROUPS[g]) {
                // contains compares array references, which works because rows holds the same
                // array objects taken from RESOURCE_GROUPS.
                if (!rows.contains(row)) continue;
                if (!headerShown) {
                    out.append("[H]").append(LanguageManager.translate(LEDGER_TITLES[g]));
                    if (hasDelta && !perDayShown) {
                        out.append('\t').append('\t')
                           .append("[S]").append(LanguageManager.translate("res_ledger_per_day"));
                        perDayShown = true;
                    }
                    out.append('\n');
                    headerShown = true;
                }
                String key = row[0];
                long stock = getStock(key, c);
                long delta = getLastDelta(key, c);
                out.append("[I:").append(AppSupport.resolveResourceId(gameYear, key)).append("] ")
                   .append(LanguageManager.translate(row[1])).append('\t');
                // The stock of a stalled resource is drawn red. The delta column stays empty when
                // the change is 0, but the tab is still written so columns line up.
                if (isInStoppage(stoppages, key)) {
                    out.append(UiDraw.colorTag(UiDraw.RED)).append(UiDraw.formatNumber(stock)).append("[]");
                } else {
                    out.append(UiDraw.formatNumber(stock));
                }
                out.append('\t');
                if (delta != 0) {
                    out.append(delta > 0 ? UiDraw.colorTag(UiDraw.GREEN) : UiDraw.colorTag(UiDraw.RED))
                       .append(formatDelta(delta))
                       .append("[]");
                }
                out.append('\n');
            }
        }
    }

    /**
     * Returns an empty string for a null country or a tag not found in RESOURCE_GROUPS.
     * supplyLevel only matters for military tags, and withTradeFooter reserves two of the
     * available lines for the footer.
     */
    public static String buildCard(CountryState c, String tag, int supplyLevel, boolean withTradeFooter) {
        if (c == null) return "";
        String resourceKey = getResourceKey(tag);
        if (resourceKey == null) return "";

        boolean isMilitary = false;
        for (String[] m : MILITARY_RESOURCES) {
            if (m[0].equals(tag)) { isMilitary = true; break; }
        }

        long stock = getStock(tag, c);
        long netFlow = getLastDelta(tag, c);
        // Gross inflow uses the same production lookup as the ledger's visibility check, so the
        // card and the ledger agree on what a resource produces.
        long grossIn = switch (tag) {
            case "mechParts" -> getProduction(c, "parts", "mechParts");
            case "consumerGoods" -> getProduction(c, "consumerGoods", "consumer_goods");
            case "iron", "coal", "oil", "timber", "rubber", "aluminum", "copper", "uranium" -> c.getEstimatedResourceProduction(tag);
            default -> getProduction(c, tag, null);
        };

        // The year only picks icon ids. If there is no game instance or the read throws, the fixed
        // fallback year is used.
        int gameYear;
        try {
            GameState gs = GameState.instance;
            gameYear = gs != null ? gs.currentYear() : 2024;
        } catch (Exception e) {
            gameYear = 2024;
        }

        StringBuilder out = new StringBuilder(2048);
        out.append("[H]").append("[I:").append(AppSupport.resolveResourceId(gameYear, tag)).append("] ")
           .append(LanguageManager.translate(resourceKey)).append('\t')
           .append(UiDraw.formatNumber(stock)).append('\n');

        // Outflow is inferred as inflow minus net change. For example, grossIn 120 and netFlow 30
        // give outNet 90, so "+120" in and "-90" out are shown. Both lines are skipped unless both
        // values are positive.
        long outNet = grossIn - netFlow;
        if (grossIn > 0 && outNet > 0) {
            out.append(LanguageManager.translate("res_card_in")).append('\t')
               .append(Tooltip.linkMarkup(LanguageManager.format("tt_per_day",
                   Easing.withSign(grossIn, new StringBuilder("+"))), true)).append('\n');
            out.append(LanguageManager.translate("res_card_out")).append('\t')
               .append(Tooltip.linkMarkup(LanguageManager.format("tt_per_day",
                   Easing.withSign(outNet, new StringBuilder("-"))), false)).append('\n');
        }
        out.append(LanguageManager.translate("res_card_net")).append('\t');
        if (netFlow == 0) {
            out.append(LanguageManager.translate("res_card_steady"));
        } else {
            out.append(netFlow > 0 ? UiDraw.colorTag(UiDraw.GREEN) : UiDraw.colorTag(UiDraw.RED))
               .append(LanguageManager.format("tt_per_day", formatDelta(netFlow)))
               .append("[]");
        }
        out.append('\n');

        String supplyLine = null;
        // Level 2 gives a red "exhausted" line, level 1 an amber "low" line, and any other level
        // or a non-military tag gives none.
        if (isMilitary && supplyLevel == 2) {
            supplyLine = UiDraw.colorTag(UiDraw.RED) + LanguageManager.translate("supply_exhausted_tt") + "[]";
        } else if (isMilitary && supplyLevel == 1) {
            supplyLine = UiDraw.colorTag(UiDraw.AMBER) + LanguageManager.translate("supply_low_tt") + "[]";
        }

        java.util.List<CountryState.ProductionStoppage> stoppages = c.getProductionStoppages();
        appendWarnings(out, c, stoppages, supplyLine, gameYear);

        int maxLines = getLineCapacity();
        // The footer appends exactly two newline-terminated lines, a rule and the trade hint, so
        // two lines are subtracted from the ledger's budget.
        int footerLines = withTradeFooter ? 2 : 0;
        appendFitted(out, c, stoppages, gameYear, maxLines - footerLines);

        if (withTradeFooter) {
            out.append("[HR]").append('\n')
               .append("[S]").append(LanguageManager.translate("res_card_open_trade")).append('\n');
        }
        return out.toString();
    }

    /**
     * Returns the change recorded for the key on the country's last update, or 0 for any unknown
     * key.
     */
    public static long getLastDelta(String key, CountryState c) {
        return switch (key) {
            case "iron" -> c.lastIronDelta;
            case "coal" -> c.lastCoalDelta;
            case "oil" -> c.lastOilDelta;
            case "timber" -> c.lastTimberDelta;
            case "rubber" -> c.lastRubberDelta;
            case "aluminum" -> c.lastAluminumDelta;
            case "copper" -> c.lastCopperDelta;
            case "uranium" -> c.lastUraniumDelta;
            case "steel" -> c.lastSteelDelta;
            case "fuel" -> c.lastFuelDelta;
            case "ammo" -> c.lastAmmoDelta;
            case "mechParts" -> c.lastMechPartsDelta;
            case "electronics" -> c.lastElectronicsDelta;
            case "trucks" -> c.lastTrucksDelta;
            case "consumerGoods" -> c.lastConsumerGoodsDelta;
            case "infantry" -> c.lastInfantryDelta;
            case "artillery" -> c.lastArtilleryDelta;
            case "tanks" -> c.lastTanksDelta;
            case "aircraft" -> c.lastAircraftDelta;
            case "ships" -> c.lastShipsDelta;
            case "nukes" -> c.lastNukesDelta;
            default -> 0;
        };
    }

    /**
     * Appends the full ledger if the whole builder then fits in maxLines lines.
     * Otherwise only rows that changed or are stalled are appended; if that still
     * does not fit, the ledger is left out.
     */
    public static void appendFitted(StringBuilder out, CountryState c,
                                    java.util.List<CountryState.ProductionStoppage> stoppages,
                                    int gameYear, int maxLines) {
        // The count covers the whole builder, header and warnings included, so maxLines limits the
        // full card. For example, with maxLines 30 and 8 lines already written, a 25-line full
        // ledger makes 33 lines. The builder is then rolled back and the compact ledger tried; if
        // that also exceeds 30, it is rolled back again.
        int saved = out.length();
        appendResourceLines(out, c, stoppages, gameYear, false);
        int lines = 0;
        for (int i = 0; i < out.length(); i++) {
            if (out.charAt(i) == '\n') lines++;
        }
        if (lines <= maxLines) return;
        out.setLength(saved);
        appendResourceLines(out, c, stoppages, gameYear, true);
        int compactLines = 0;
        for (int i = 0; i < out.length(); i++) {
            if (out.charAt(i) == '\n') compactLines++;
        }
        if (compactLines <= maxLines) return;
        out.setLength(saved);
    }

    /**
     * Matches a key against every alias of every stoppage, skipping stoppages whose alias array is
     * null.
     */
    public static boolean isInStoppage(java.util.List<CountryState.ProductionStoppage> stoppages, String aliasKey) {
        for (int i = 0; i < stoppages.size(); i++) {
            CountryState.ProductionStoppage s = stoppages.get(i);
            if (s.aliases == null) continue;
            for (String a : s.aliases) {
                if (a.equals(aliasKey)) return true;
            }
        }
        return false;
    }

    /** getResourceKey under the name the link tooltips use: a resource's name key, or null. */
    public static String getNameKey(String tag) {
        return getResourceKey(tag);
    }

    /**
     * Searches the three groups in order and returns the translation key in column 1 of the first
     * matching row.
     */
    public static String getResourceKey(String tag) {
        for (int g = 0; g < 3; g++) {
            for (String[] row : RESOURCE_GROUPS[g]) {
                if (row[0].equals(tag)) return row[1];
            }
        }
        return null;
    }

    /**
     * A failure reading either key counts as 0. The fallback is queried only when the primary
     * yields exactly 0, and its value replaces the primary's, whatever it is.
     */
    public static long getProduction(CountryState c, String key, String fallbackKey) {
        long production = 0L;
        try {
            production = c.getResourceProduction(key);
        } catch (Exception e) {
            // treated as no production
        }
        if (production == 0L && fallbackKey != null) {
            long fallback = 0L;
            try {
                fallback = c.getResourceProduction(fallbackKey);
            } catch (Exception e) {
                // treated as no production
            }
            production = fallback;
        }
        return production;
    }

    /**
     * Line height is the font's line height but at least the scaled LINE_GAP_PX. The result is
     * never below 12. For example, if dp returned its input unchanged, a screen 800 high with an
     * 18-unit line gives (800 - 109 - 72) / 18, which is 34.
     */
    public static int getLineCapacity() {
        BitmapFont font = UiDraw.font;
        float lineHeight = font != null ? Math.max(font.getLineHeight(), UiDraw.dp(LINE_GAP_PX)) : UiDraw.dp(LINE_GAP_PX);
        return Math.max(12, (int) ((UiDraw.screenHeight - UiDraw.dp(PANEL_CHROME_PX) - UiDraw.dp(72)) / Math.max(1.0f, lineHeight)));
    }

    /**
     * A zero would be given a minus sign; callers in this class only pass non-zero values.
     */
    public static String formatDelta(long delta) {
        return (delta > 0 ? "+" : "-") + UiDraw.formatNumber(Math.abs(delta));
    }

    /**
     * The "nukes" key reads the nuclearWeapons field; an unknown key yields 0.
     */
    public static long getStock(String key, CountryState c) {
        return switch (key) {
            case "copper" -> c.copper;
            case "rubber" -> c.rubber;
            case "timber" -> c.timber;
            case "trucks" -> c.trucks;
            case "aircraft" -> c.aircraft;
            case "consumerGoods" -> c.consumerGoods;
            case "uranium" -> c.uranium;
            case "oil" -> c.oil;
            case "ammo" -> c.ammo;
            case "coal" -> c.coal;
            case "fuel" -> c.fuel;
            case "iron" -> c.iron;
            case "nukes" -> c.nuclearWeapons;
            case "ships" -> c.ships;
            case "steel" -> c.steel;
            case "tanks" -> c.tanks;
            case "infantry" -> c.infantry;
            case "artillery" -> c.artillery;
            case "electronics" -> c.electronics;
            case "mechParts" -> c.mechParts;
            case "aluminum" -> c.aluminum;
            default -> 0L;
        };
    }

}
