/*
 * Carries out a sponsored uprising in either of two modes. In fund mode the source pays gold to a
 * rebel host chosen by GameLogic, and the host gains infantry, manpower, half the gold and
 * influence. In start mode the target's own land around a seed point is grown into a patch, and
 * that patch is handed to GameState.launchCoup as a new rebel country. Every precondition is
 * checked before anything is changed, and gold is taken only once a host or rebel country exists.
 * Any refusal goes through deny. Cards and sounds are produced only when the source is the local
 * player's country.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.util.MathUtil;

import app.core.Align;
import app.core.LongList;

import app.draw.ImageAssets;

import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.editor.BitGrid;
import app.editor.WarManager;

import app.game.SoundManager;

import app.ui.CardData;
import app.ui.CardTray;
import app.ui.NoticeBuilder;

import com.badlogic.gdx.backends.android.b_2;
import com.badlogic.gdx.graphics.Color;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.SupportCalc;
import ru.nortarex.david.cgs.game.UpriRules;
import ru.nortarex.david.cgs.game.WarBalance;

/**
 * Sponsors a rebellion in another country, paid by the source country. Two modes:
 *
 *  - start: carries the chosen `GovernmentForm` and a seed point in the target's
 *    land; a patch of the target's own cells around the seed becomes the new
 *    rebel country.
 *  - fund: carries only the target's name; the rebel host to be funded is picked
 *    by `GameLogic.pickUprisingHost`.
 */
public class SponsorUprisingAction extends InputAction {

    /**
     * Name used as the key into state.countries; a missing or null name leaves the target null,
     * and the GameLogic block checks receive that null.
     */
    public String targetCountryName;
    /**
     * Name of a GovernmentForm constant, resolved by formOf; the fund factory leaves it null.
     */
    public String formId;
    /**
     * Seed point in war-grid cells; the fund factory sets both coordinates to -1, and only start
     * mode reads them.
     */
    public int seedX;
    public int seedY;
    /**
     * Gold the source pays; in fund mode the host also receives half of it.
     */
    public long gold;
    /**
     * Only MODE_FUND is tested in execute, so any other value, including the default 0, runs the
     * start branch.
     */
    public int mode;

    public static final int MODE_START = 0;
    public static final int MODE_FUND = 1;

    /**
     * Leaves every field at its default, so the mode is MODE_START and targetCountryName and
     * formId are null.
     */
    public SponsorUprisingAction() {
    }

    public static SponsorUprisingAction start(int playerId, String targetCountryName,
                                              String formId, int seedX, int seedY, long gold) {
        return new SponsorUprisingAction(playerId, targetCountryName, formId, seedX, seedY, gold,
                MODE_START);
    }

    public static SponsorUprisingAction fund(int playerId, String targetCountryName, long gold) {
        return new SponsorUprisingAction(playerId, targetCountryName, null, -1, -1, gold,
                MODE_FUND);
    }

    public SponsorUprisingAction(int playerId, String targetCountryName, String formId,
                                 int seedX, int seedY, long gold, int mode) {
        this.playerId = playerId;
        this.targetCountryName = targetCountryName;
        this.formId = formId;
        this.seedX = seedX;
        this.seedY = seedY;
        this.gold = gold;
        this.mode = mode;
    }

    /**
     * Builds the card for a successful funding; failures while building or posting the card are
     * swallowed, so they cannot undo the state changes already made in execute.
     */
    private static void announceFunded(CountryState host, CountryState target, long gold,
                                       long infantry) {
        sfx(SoundManager.SoundEffect.UPGRADE_LEVELUP);
        try {
            CardData card = new CardData(CardData.CardKind.REGIME_CHANGE);
            card.kicker = LanguageManager.get("uprising_notice_kicker");
            card.setText(LanguageManager.format("uprising_notice_funded", host.getLocalizedName()));
            card.addCountry(host.getName());
            card.addCountry(target.getName());
            Color color = card.tint = CardTray.negativeColor;
            card.icon = ImageAssets.goldIcon;
            card.setMeter(1.0F, -1.0F);
            card.addChip(ImageAssets.goldIcon, color, "-" + UiDraw.formatAmount(gold));
            card.addChip(ImageAssets.strengthIcon, CardTray.positiveColor,
                    "+" + UiDraw.formatAmount(Math.max(0L, infantry)));
            card.focusCountry = host.getName();
            card.tag = "uprising_fund:" + target.getName();
            NoticeBuilder.post(card);
        } // try
        catch (Exception ignored) {
        }
    }

    /**
     * Builds the card for a started uprising. The meter is the uprising strength clamped to
     * 0.02..1, and the infamy chip shows the infamy the source actually gained.
     */
    private static void announceStarted(CountryState rebels, CountryState target, long gold,
                                        float strength, float infamyGained) {
        sfx(SoundManager.SoundEffect.EVENT_CIVIL_WAR);
        try {
            CardData card = new CardData(CardData.CardKind.REGIME_CHANGE);
            card.kicker = LanguageManager.get("uprising_notice_kicker");
            card.setText(LanguageManager.format("uprising_notice_started", target.getLocalizedName(),
                    rebels.getLocalizedName()));
            card.addCountry(target.getName());
            card.addCountry(rebels.getName());
            Color color = card.tint = CardTray.alertColor;
            card.icon = ImageAssets.strengthIcon;
            card.setMeter(Math.max(0.02F, Math.min(1.0F, strength)), -1.0F);
            card.addChip(ImageAssets.goldIcon, CardTray.negativeColor, "-" + UiDraw.formatAmount(gold));
            card.addChip(ImageAssets.strengthIcon, null, LanguageManager.format("uprising_chip_army",
                    UiDraw.formatAmount(Math.max(0L, rebels.getInfantry()))));
            // Gains of 0.05 or less get no chip; a gain of 0.3 rounds to 0 but is still shown as
            // 1.
            if (infamyGained > 0.05F) {
                card.addChip(ImageAssets.skullIcon, color,
                        LanguageManager.format("coup_fx_infamy", Math.max(1, Math.round(infamyGained))));
            }
            card.focusCountry = rebels.getName();
            card.tag = "uprising:" + target.getName();
            NoticeBuilder.post(card);
        } // try
        catch (Exception ignored) {
        }
    }

    /**
     * Plays a sound only when both platformConfig and audioHandler are set, and any playback
     * exception is dropped.
     */
    private static void sfx(SoundManager.SoundEffect effect) {
        if (AppSupport.platformConfig != null && AppSupport.audioHandler != null) {
            try {
                SoundManager.getInstance().play(effect);
            } // try
            catch (Exception ignored) {
            }
        }
    }

    @Override
    public String describe() {
        // Fund actions print form=null at=-1,-1, because the fund factory stores those values.
        return "SponsorUprising(" + (this.mode == MODE_FUND ? "fund" : "start")
                + " target=" + this.targetCountryName + " form=" + this.formId
                + " at=" + this.seedX + "," + this.seedY + " gold=" + this.gold + ")";
    }

    @Override
    public void execute(GameState state) {
        // Returns before the deny step, so nothing is logged in this case.
        if (state == null || state.countries == null) {
            return;
        }
        CountryState source = resolveSourceCountry(state);
        String targetCountryName = this.targetCountryName;
        CountryState target = null;
        if (targetCountryName != null) {
            target = state.countries.get(targetCountryName);
        }
        // Only the local player's own actions lead to cards and sounds; other sources get a log
        // line only.
        boolean mine = source != null && source == state.playerCountry;

        if (this.mode == MODE_FUND) {
            // A non-null reason is a refusal key that is passed on to deny.
            String reason = UpriRules.checkFund(state, source, target, this.gold);
            CountryState host = null;
            if (reason == null) {
                long gold = this.gold;
                // Repeats the block check and also requires a war map; if any of these fails, host
                // stays null and the refusal falls back to uprising_block_none.
                if (state.warManager != null && source != null && target != null
                        && UpriRules.checkFund(state, source, target, gold) == null) {
                    host = UpriRules.findFundTarget(state, source, target);
                    if (host != null) {
                        // Gold leaves the source only after a host has been found. For example,
                        // sending 1000 costs the source 1000, gives the host 500 gold, and gives
                        // it infantry equal to uprisingInfantry both as units and as manpower.
                        source.removeGold(gold);
                        long infantry = UpriRules.uprisingInfantry(gold, target, state.difficulty);
                        host.addInfantry(infantry);
                        host.manpower += infantry;
                        host.addGold((long) (Math.max(0L, gold) * 0.5));
                        host.addInfluence(source.getName(), 5);
                        AppSupport.platformConfig.log("GameManager",
                                Align.appendNumberSuffix(new StringBuilder("SPONSORED UPRISING FUNDED: ")
                                        .append(source.getName()).append(" sent ").append(gold)
                                        .append(" to ").append(host.getName()).append(" (+"),
                                        infantry, " infantry)"));
                    }
                }
            }

            if (host == null) {
                deny(state, mine, source, target, reason == null ? "uprising_block_none" : reason);
                return;
            }
            if (mine) {
                long gold = this.gold;
                // The infantry shown on the card is computed again with the same gold, target and
                // difficulty, not taken from the value added above.
                announceFunded(host, target, gold,
                        UpriRules.uprisingInfantry(gold, target, state.difficulty));
            }
            return;
        }

        // An empty, null or unknown id gives a null form.
        GovernmentForm form = formOf(this.formId);
        // The checks run in a fixed order and only the first failure is reported: general block
        // reason, then form eligibility for this turn, then a busy war manager.
        String reason = UpriRules.checkStart(state, source, target, this.gold);
        if (reason == null && !SupportCalc.isEligibleForm(source, target, form, state.getTurnNumber())) {
            reason = "uprising_block_party";
        }
        if (reason == null) {
            WarManager war = state.warManager;
            if (war != null && war.busy) {
                reason = "uprising_block_busy";
            }
        }
        if (reason != null) {
            deny(state, mine, source, target, reason);
            return;
        }

        // Strength and infamy are taken before any change so the card can show the strength and
        // the infamy gained by this action.
        float strength = UpriRules.successChance(this.gold, target);
        float infamyBefore = source.getInfamy();
        int seedX = this.seedX;
        int seedY = this.seedY;
        long gold = this.gold;
        CountryState rebels = null;
        // The checks are repeated here together with non-null war and form; failing any of them
        // leaves rebels null, and the refusal becomes uprising_block_site.
        if (state.warManager != null && target != null && form != null
                && UpriRules.checkStart(state, source, target, gold) == null
                && SupportCalc.isEligibleForm(source, target, form, state.getTurnNumber())
                && !state.warManager.busy) {
            int targetColor = state.warManager.findNameId(target.getName());
            int sourceColor = state.warManager.findNameId(source.getName());
            // Both countries need an id on the war grid; the target id is used to test colour and
            // ownership, and the source id goes into the plan.
            if (targetColor != -1 && sourceColor != -1) {
                float coupStrength = UpriRules.successChance(gold, target);
                float uprisingSize = UpriRules.uprisingSize(coupStrength,
                        SupportCalc.getSupportShare(target, form), target.revolutionRisk);
                // Smallest patch that still counts as an uprising; anything smaller is called off
                // below without payment.
                int minCells = WarBalance.scaleBySpeed(260);
                int wantCells = MathUtil.clampCount(
                        WarBalance.scaleBySpeed(Math.max(1, target.coreTerritorySize)),
                        uprisingSize, minCells);
                WarManager war = state.warManager;
                LongList startCells = new LongList();
                // With no cells wanted, or no player entry for the target's colour, startCells
                // stays empty and the uprising is called off.
                if (wantCells > 0 && war.playersByColor.containsKey(targetColor)) {
                    // Nearest cell to the seed, within the search radius, that is
                    // both coloured and owned by the target.
                    int radius = Math.max(1, WarBalance.scaleSpeed(24));
                    // Distances are compared squared to avoid square roots; with a radius of 24
                    // the search box is 49 by 49 cells, clipped to the grid edges.
                    long radiusSq = (long) radius * radius;
                    int minX = Math.max(0, seedX - radius);
                    int maxX = Math.min(war.width - 1, seedX + radius);
                    int minY = Math.max(0, seedY - radius);
                    int maxY = Math.min(war.height - 1, radius + seedY);
                    long nearestDist = Long.MAX_VALUE;
                    long startCell = -1L;
                    for (int y = minY; y <= maxY; y++) {
                        long dy = y - seedY;
                        for (int x = minX; x <= maxX; x++) {
                            long dx = x - seedX;
                            long d2 = dy * dy + dx * dx;
                            // The strict comparison keeps the first cell found at a given
                            // distance, so ties go to the lowest row and then the leftmost column.
                            if (d2 <= radiusSq && d2 < nearestDist
                                    && war.colorGrid.get(x, y) == targetColor
                                    && war.ownerGrid.get(x, y) == targetColor) {
                                startCell = WarManager.packPair(x, y);
                                nearestDist = d2;
                            }
                        }
                    }
                    // If no target-owned cell lies within the radius, the patch stays empty.
                    if (startCell != -1L) {
                        int startY = (int) (startCell & 0xffffffffL);
                        // The growth limit is 1.8 times the radius of a disc with wantCells area,
                        // plus 2. For 1000 wanted cells this is about 17.84 × 1.8 + 2 ≈ 34.1, so
                        // maxDist2 becomes 1164.
                        double maxReach = Math.sqrt(wantCells / 3.141592653589793) * 1.7999999523162842 + 2.0;
                        long maxDist2 = (long) Math.ceil(maxReach * maxReach);
                        GameState current = GameState.current();
                        int startX = (int) (startCell >> 32);
                        long seed = current.seed;
                        // Cell size of the noise lattice, which is never below 2.
                        int noiseScale = Math.max(2, WarBalance.scaleSpeed(10));
                        // Marks every cell that has been queued, so no cell enters the heap twice.
                        BitGrid cells = war.acquireFlagGrid();
                        // Initial heap size is a quarter of wantCells, kept between 64 and 65536;
                        // 1000 wanted cells give 250.
                        int capacity = Math.min(65536, Math.max(64, wantCells / 4));
                        WarManager.MinHeap heap = new WarManager.MinHeap();
                        int heapCapacity = Math.max(16, capacity);
                        heap.keys = new float[heapCapacity];
                        heap.values = new long[heapCapacity];
                        // The start cell is marked before it is pushed so that its neighbours
                        // cannot queue it again.
                        cells.set(startX, startY);
                        heap.push(0.0F, startCell);
                        // Grow outward from the start cell in order of noisy distance.
                        while (startCells.size < wantCells) {
                            int remaining = heap.size;
                            if (remaining <= 0) {
                                break;
                            }
                            long[] values = heap.values;
                            // The root holds the cheapest queued cell; its key is not needed once
                            // the cell has been popped.
                            long cell = values[0];
                            remaining--;
                            heap.size = remaining;
                            if (remaining > 0) {
                                // Move the last entry to the root and sift it down.
                                float key = heap.keys[remaining];
                                long value = values[remaining];
                                int hole = 0;
                                while (true) {
                                    int child = hole * 2 + 1;
                                    if (child >= remaining) {
                                        break;
                                    }
                                    int right = hole * 2 + 2;
                                    if (right < remaining && heap.keys[right] < heap.keys[child]) {
                                        child = right;
                                    }
                                    float val = heap.keys[child];
                                    if (val >= key) {
                                        break;
                                    }
                                    heap.keys[hole] = val;
                                    heap.values[hole] = heap.values[child];
                                    hole = child;
                                }
                                heap.keys[hole] = key;
                                heap.values[hole] = value;
                            }
                            // Cells are accepted in order of cost until wantCells is reached or
                            // the heap runs empty.
                            startCells.add(cell);
                            int cellX = (int) (cell >> 32);
                            int cellY = (int) (cell & 0xffffffffL);
                            int[][] dirs = WarManager.DIRECTIONS;
                            for (int dir = 0; dir < 4; dir++) {
                                int[] offset = dirs[dir];
                                int rx = cellX + offset[0];
                                int ry = offset[1] + cellY;
                                // Skips neighbours outside the grid and those already queued.
                                if (rx >= 0 && rx < war.width && ry >= 0 && ry < war.height
                                        && !cells.isSetCell(rx, ry)) {
                                    long dx = rx - startX;
                                    long dy = ry - startY;
                                    long d2 = dy * dy + dx * dx;
                                    // A neighbour is queued only if it is within the growth limit
                                    // and both coloured and owned by the target, so the patch
                                    // never crosses into other land.
                                    if (d2 <= maxDist2 && war.colorGrid.get(rx, ry) == targetColor
                                            && war.ownerGrid.get(rx, ry) == targetColor) {
                                        cells.set(rx, ry);
                                        // The base cost is the squared distance from the start
                                        // cell, which makes growth roughly circular.
                                        float cost = d2;
                                        // Lattice corner of the cell and its fraction inside the
                                        // lattice square; the fractions are eased before the four
                                        // corner hashes are blended.
                                        int nx = rx / noiseScale;
                                        int ny = ry / noiseScale;
                                        float scale = noiseScale;
                                        float fractX = (rx - nx * noiseScale) / scale;
                                        float fractY = (ry - ny * noiseScale) / scale;
                                        float tx = MathUtil.smoothCurve(fractX, 2.0F, 3.0F, fractX * fractX);
                                        float ty = MathUtil.smoothCurve(fractY, 2.0F, 3.0F, fractY * fractY);
                                        float n00 = WarManager.hashToUnitFloat(nx, seed, ny);
                                        float n10 = WarManager.hashToUnitFloat(nx + 1, seed, ny);
                                        float n01 = WarManager.hashToUnitFloat(nx, seed, ny + 1);
                                        float n11 = WarManager.hashToUnitFloat(nx + 1, seed, ny + 1);
                                        // top blends the upper corners along x; the push below
                                        // blends the lower corners and then both rows along y.
                                        float top = MathUtil.lerp(n10, n00, tx, n00);
                                        // The cost is the squared distance times one plus 0.45
                                        // times the noise value, which makes the patch edge
                                        // uneven.
                                        heap.push(((((n11 - n01) * tx + n01 - top) * ty + top) * 0.45F + 1.0F) * cost,
                                                WarManager.packPair(rx, ry));
                                    }
                                }
                            }
                        }
                    }
                }

                // This also covers the case where no start cell was found, since the count is then
                // 0; the source keeps its gold.
                if (startCells.size < minCells) {
                    b_2 log = AppSupport.platformConfig;
                    StringBuilder builder = new StringBuilder("SPONSORED UPRISING IN ");
                    builder.append(target.getName());
                    builder.append(" by ");
                    builder.append(source.getName());
                    builder.append(" called off: only ");
                    LayoutMath.appendTerms(builder, startCells.size, " px of its own land around (", seedX, ",");
                    log.log("GameManager", builder.append(seedY).append("), min ").append(minCells)
                            .append(" \u2014 nothing paid.").toString());
                } else {
                    // The patch, size, gold and source id are handed to launchCoup; sponsored
                    // marks the plan as paid for by another country.
                    GameState.CoupPlan plan = new GameState.CoupPlan();
                    plan.form = form;
                    float size = plan.size = uprisingSize;
                    plan.cells = startCells;
                    plan.gold = gold;
                    plan.sourceId = sourceColor;
                    plan.sponsored = true;
                    // A null result leaves rebels null, and the refusal becomes
                    // uprising_block_site with no gold removed.
                    rebels = state.launchCoup(target.getName(), target, plan);
                    if (rebels != null) {
                        // Payment happens only after the rebel country exists.
                        source.removeGold(gold);
                        String sponsor = source.getName();
                        // Sponsor and rebels start at relation 60 with each other.
                        rebels.setAiRelation(sponsor, 60);
                        source.setAiRelation(rebels.getName(), 60);
                        // The influence is 30 plus half the clamped strength in percent, capped at
                        // 100; a strength of 0.6 gives 60.
                        rebels.setInfluence(sponsor,
                                Math.min(100, Math.round(SupportCalc.clampUnit(coupStrength) * 50.0F) + 30));
                        // The target's relation with the sponsor drops by 60.
                        target.modifyAiRelation(sponsor, -60);
                        // For the local player, the player-facing relation values are copied from
                        // the AI relations just set.
                        if (source == state.playerCountry) {
                            rebels.syncPlayerRelation(rebels.getAiRelation(sponsor));
                            target.syncPlayerRelation(target.getAiRelation(sponsor));
                        }
                        // Infamy is added here, and announceStarted later shows it as the
                        // difference from infamyBefore.
                        source.addInfamy(UpriRules.infamyCost(state, target));
                        // One-year cooldown before the target can be hit again.
                        target.sponsoredUprisingCooldownUntilDay = state.day + 365;
                        AppSupport.platformConfig.log("GameManager",
                                "SPONSORED UPRISING: " + sponsor + " paid " + gold + " for " + rebels.getName()
                                        + " in " + target.getName() + " (strength " + coupStrength + ", size "
                                        + size + ", " + rebels.getInfantry() + " infantry)");
                    }
                }
            }
        }

        // Refusals from the checks above returned earlier; this covers a start that failed after
        // they passed.
        if (rebels == null) {
            deny(state, mine, source, target, "uprising_block_site");
            return;
        }
        if (mine) {
            announceStarted(rebels, target, this.gold, strength, source.getInfamy() - infamyBefore);
        }
    }

    // The refusal is always logged; only the local player also gets a card.
    private void deny(GameState state, boolean mine, CountryState source,
                      CountryState target, String reason) {
        // Logs only when platformConfig is set.
        b_2 log = AppSupport.platformConfig;
        if (log != null) {
            log.log("SponsorUprising", describe() + " refused: " + reason);
        }
        if (!mine) {
            return;
        }
        sfx(SoundManager.SoundEffect.DENIED);
        try {
            // GameLogic turns the reason key into the text shown on the card.
            String why = UpriRules.describeBlock(state, source, target, reason);
            CardData card = new CardData(CardData.CardKind.PLAIN);
            card.setText(LanguageManager.format("uprising_notice_failed", why));
            card.tag = "uprising_denied";
            NoticeBuilder.post(card);
        } // try
        catch (Exception ignored) {
        }
    }

    /**
     * GovernmentForm.valueOf throws for unknown names; that exception is caught and turned into
     * null.
     */
    private static GovernmentForm formOf(String formId) {
        if (formId != null && !formId.isEmpty()) {
            try {
                return GovernmentForm.valueOf(formId);
            } // try
            catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }
}
