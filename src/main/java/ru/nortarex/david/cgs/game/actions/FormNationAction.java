/*
 * Forms a formable nation in two stages. execute first works out which country is acting from four
 * identity fields, with stricter agreement rules for networked games, and asks
 * FormableManager.explainNotFormable whether formation is allowed. proclaim then makes the change,
 * and proclaimByBot reuses it for non-player countries under the same check. proclaim charges the
 * cost and renames the country, resolving any name collision, then copies the tag, name and colour
 * into the NationInfo. It marks the nation's land held by others in the transfer mask and finishes
 * any integration jobs that are fully covered. Finally it either rewards the local player or posts
 * a notice for everyone else.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import app.draw.ImageAssets;

import app.editor.BitGrid;
import app.editor.GridGraph;
import app.editor.IntGrid;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.editor.WarManager;

import app.game.Achievements;
import app.game.SoundManager;

import app.ui.CardData;
import app.ui.NoticeBuilder;

import com.badlogic.gdx.graphics.Color;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.CountryState.IntegrationJob;
import ru.nortarex.david.cgs.game.FormableManager;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.LeaseIndex;
import ru.nortarex.david.cgs.game.SpanMask;
import ru.nortarex.david.cgs.game.TerritoryInfo;

/**
 * Forms a formable nation: the forming country is renamed, retagged and
 * recoloured, and the nation's land held by others is marked for transfer.
 */
public class FormNationAction extends InputAction {

    private static final String TAG = "FormNationAction";

    /** Tag of the nation to form. */
    public String formableTag;

    /** Fallback for formableTag when that is not set. */
    public String targetTag;

    /** Display name EN формируемой нации. */
    public String targetNameEN;
    /** Display name RU формируемой нации. */
    public String targetNameRU;
    public String targetColorHex;

    /** Name of the forming country. */
    public String countryName;
    /** Color key of the forming country, -1 if unset. */
    public int colorKey = -1;

    public FormNationAction() {}

    /**
     * Sets both formableTag and targetTag to the same tag, so the fallback never differs from the
     * primary tag for actions built here.
     */
    public FormNationAction(int playerId, String countryName, int colorKey,
                            String tag) {
        this.playerId = playerId;
        this.countryName = countryName;
        this.colorKey = colorKey;
        this.formableTag = tag;
        this.targetTag = tag;
    }

    /**
     * A string made only of whitespace counts as empty.
     */
    private static boolean notEmpty(String s) {
        return s != null && !s.trim().isEmpty();
    }

    /**
     * Accepts exactly six hex digits after trimming, with no leading '#'; any other input returns
     * null, and proclaim then leaves the colour unchanged. For example, "1A2B3C" parses, while
     * "#1A2B3C" has seven characters and returns null.
     */
    private static Color parseHex(String hex) {
        if (hex == null) return null;
        String s = hex.trim();
        if (s.length() != 6) return null;
        for (int i = 0; i < 6; i++) {
            if (Character.digit(s.charAt(i), 16) < 0) return null;
        }
        return Color.valueOf(s);
    }

    /**
     * Only logs the reason and does not throw, so every caller must return right after calling it.
     */
    private static void refuse(String why) {
        AppSupport.app.log(TAG, "Refused: " + why);
    }

    @Override
    public String describe() {
        // Prefers the network identity field and falls back to the local countryName.
        String source = sourceCountryName == null ? countryName : sourceCountryName;
        return "Formable nation " + (formableTag == null ? targetTag : formableTag)
                + " formed by " + source;
    }

    @Override
    public void execute(GameState gs) {
        // A missing state, war manager or country map ends the action silently, without calling
        // refuse.
        if (gs == null) return;
        WarManager wm = gs.warManager;
        ConcurrentHashMap<String, CountryState> countries = gs.countryMap;
        if (wm == null || countries == null) return;

        FormableManager fm = FormableManager.getInstance();
        // formableTag takes priority; targetTag is used only when formableTag is null.
        String intendedTag = formableTag != null ? formableTag : targetTag;
        TerritoryInfo ti = fm.findFormableByTag(intendedTag);
        if (ti == null) {
            refuse("no formable nation '" + intendedTag
                    + "' in this scenario");
            return;
        }

        // A networked action must name its source country.
        boolean networked = gs.multiplayer;
        boolean named = sourceCountryName != null && !sourceCountryName.isEmpty();
        if (networked && !named) {
            refuse("networked action without a source country");
            return;
        }
        CountryState source;
        int sourceColor;
        // Every path out of this labelled block either returns or leaves both source and
        // sourceColor assigned; break resolve skips the remaining checks once the optional fields
        // are known to agree.
        resolve:
        {
            // The local path is used only when neither network identity field (sourceCountryName
            // or sourceColorKey) is set.
            if (!named && sourceColorKey == -1) {
                // Local action: identify the country by colorKey, then by name.
                if (colorKey != -1) {
                    NationInfo sc = wm.getPlayerByColor(colorKey);
                    source = sc != null ? countries.get(sc.name) : null;
                    // colorKey becomes the source colour only if it maps to a NationInfo whose
                    // name is a known country.
                    sourceColor = source != null ? colorKey : -1;
                } else {
                    source = null;
                    sourceColor = -1;
                }
                // If the colour lookup fails, the country is found by name and its colour id comes
                // from findNameId, which gives -1 if the name has none.
                if (source == null && countryName != null) {
                    source = countries.get(countryName);
                    sourceColor = source != null
                            ? wm.findNameId(countryName) : -1;
                }
            } else {
                source = named ? countries.get(sourceCountryName) : null;
                sourceColor = source != null
                        ? wm.findNameId(sourceCountryName) : -1;
                // A named country with no colour id is dropped, so the colorKey lookup below can
                // still supply the source.
                if (sourceColor == -1) source = null;

                CountryState keyed = null;
                // A sourceColorKey that does not map to a country refuses at once, while an
                // unresolved name only leaves source null.
                if (sourceColorKey != -1) {
                    NationInfo sc = wm.getPlayerByColor(sourceColorKey);
                    keyed = sc != null ? countries.get(sc.name) : null;
                    if (keyed == null) {
                        refuse("source colorKey " + sourceColorKey + " is not a country");
                        return;
                    }
                }
                // If both identity fields are set, they must resolve to the same country.
                if (source != null && keyed != null && source != keyed) {
                    refuse("source " + sourceCountryName + " and colorKey "
                            + sourceColorKey + " name different countries");
                    return;
                }
                // If the name gave nothing, the colour-keyed country becomes the source with
                // sourceColorKey as its colour. Otherwise both stay unset, and execute ends with
                // the country-not-found refusal.
                if (source == null) {
                    if (keyed != null) {
                        sourceColor = sourceColorKey;
                        source = keyed;
                    } else {
                        source = null;
                        sourceColor = -1;
                    }
                }
                if (source != null && networked
                        && !gs.isPlayerCountry(source.getName())) {
                    refuse("source " + source.getName() + " is not a player's country");
                    return;
                }
                if (source != null) {
                    // The optional country fields must agree with the source.
                    if (colorKey == -1 || colorKey == sourceColor) {
                        if (colorKey != -1) break resolve;
                        if (countryName == null || countryName.equals(source.getName())) break resolve;
                    }
                    refuse("country " + countryName + "/" + colorKey
                            + " does not match source " + sourceCountryName);
                    return;
                }
            }
        }

        // Formation needs both the country state and its NationInfo; if either is missing,
        // execution reaches the final refusal.
        NationInfo nationInfo = null;
        if (sourceColor != -1) {
            nationInfo = wm.getPlayerByColor(sourceColor);
        }

        if (source != null && nationInfo != null) {
            // A networked action on the local player's country must come from that player.
            if (networked && source == gs.playerCountry
                    && playerId != gs.localPlayerId) {
                refuse("player " + playerId + " cannot act for "
                        + source.getName());
                return;
            }

            // explainNotFormable returns null when formation is allowed, or otherwise the reason
            // it is not.
            String denyReason = fm.explainNotFormable(ti, source, sourceColor, wm);
            if (denyReason != null) {
                refuse(ti.tag + " for " + source.getName() + ": " + denyReason);
                return;
            }

            proclaim(gs, wm, fm, ti, source, sourceColor, nationInfo);
            return;
        }

        refuse("country not found (" + countryName
                + ", colorKey " + colorKey + ")");
    }

    /**
     * Forms the nation for a bot country, under the same checks as a player's action.
     *
     * @return true if the nation was formed
     */
    public static boolean proclaimByBot(GameState gs, CountryState ai,
                                      TerritoryInfo ti) {
        // Returns false without logging when any argument or the war manager is missing.
        if (gs == null || ai == null || ti == null) return false;
        WarManager wm = gs.warManager;
        if (wm == null) return false;
        // Player countries form nations through FormNationAction.
        if (ai == gs.playerCountry || gs.isPlayerCountry(ai.getName())) return false;

        // The bot's colour comes from its name; a country with no colour id or no NationInfo
        // cannot form a nation.
        int ck = wm.findNameId(ai.getName());
        NationInfo nation = ck != -1 ? wm.getPlayerByColor(ck) : null;
        if (nation == null) return false;

        FormableManager fm = FormableManager.getInstance();
        // This is the same check a player's action goes through; a refusal is logged and returns
        // false instead of proclaiming.
        String r = fm.explainNotFormable(ti, ai, ck, wm);
        if (r != null) {
            AppSupport.app.log("FormNationAction", "Bot refused: " + ti.tag + " for "
                    + ai.getName() + ": " + r);
            return false;
        }

        proclaim(gs, wm, fm, ti, ai, ck, nation);
        return true;
    }

    /**
     * Performs no checks of its own, so callers must have passed explainNotFormable first. The
     * rename must come before the NationInfo update, because nationInfo.countryName is read back
     * from target.getName().
     */
    private static void proclaim(GameState gs, WarManager wm, FormableManager fm,
            TerritoryInfo ti, CountryState target, int targetColor,
            NationInfo nationInfo) {
        // Captured before the rename so the notice shown to other players can use the country's
        // former name.
        String formerDisplayName = target.getLocalizedName();

        // The cost is subtracted straight from the gold field rather than through spendGold.
        target.gold -= FormableManager.getFormationCost(target);

        String oldName = target.getName();
        // The new name is the trimmed English name, or the tag when that name is blank.
        String newName = notEmpty(ti.nameEN) ? ti.nameEN.trim() : ti.tag;
        if (!newName.equals(oldName)) {
            // If the name is taken, the first free name from "Name 2" through "Name 99" is used;
            // if all of those are taken, the name becomes "Name (TAG)". For example, if "Union"
            // and "Union 2" are both taken, the name becomes "Union 3".
            if (gs.isNameTaken(targetColor, newName, target)) {
                String alt = null;
                for (int i = 2; i < 100 && alt == null; i++) {
                    String candidate = newName + " " + i;
                    if (!gs.isNameTaken(targetColor, candidate, target)) {
                        alt = candidate;
                    }
                }
                newName = alt != null ? alt : newName + " (" + ti.tag + ")";
            }
            gs.renameCountry(oldName, newName);
        }

        String displayName = FormableManager.getDisplayName(ti);
        target.tag = ti.tag;
        target.customName = displayName;

        // Read after renameCountry so the NationInfo follows whatever name the country now has.
        nationInfo.name = target.getName();
        nationInfo.tag = ti.tag;
        nationInfo.customName = displayName;
        Color colTag = parseHex(ti.colorHex);
        // The colour is applied only when the hex parses; the country then stores it upper-cased
        // with a leading '#', and its colour id is added to builtIds. Selection below happens
        // whether or not the colour changed.
        if (colTag != null) {
            nationInfo.color.set(colTag);
            target.setColorHex("#"
                    + ti.colorHex.trim().toUpperCase(Locale.ROOT));
            wm.builtIds.addAll(Collections.singleton(targetColor));
        }
        wm.addSelected(targetColor);

        SpanMask nationMask = fm.getTerritory(ti, wm);
        if (nationMask != null) {
            WarManager mapWm = gs.warManager;
            // Colour 0 is never treated as a country here; owner > 0 below also excludes unowned
            // pixels.
            if (mapWm != null && targetColor > 0) {
                BitGrid transferMask = mapWm.transferMask;
                IntGrid ownerGrid = mapWm.ownerGrid;
                GridGraph politicalGrid = mapWm.politicalGrid;
                GridGraph originGrid = mapWm.originGrid;
                if (transferMask != null && ownerGrid != null
                        && politicalGrid != null && originGrid != null) {
                    LeaseIndex leases = gs.getLeaseIndex();
                    int moved = 0;
                    // Spans are (row, startX, endX) triples.
                    for (int pos = 0; pos + 2 < nationMask.spans.length; pos += 3) {
                        int[] spans = nationMask.spans;
                        int row = spans[pos];
                        if (row >= 0 && row < politicalGrid.height) {
                            int end = Math.min(politicalGrid.width, spans[pos + 2]);
                            for (int x = Math.max(0, spans[pos + 1]); x < end; x++) {
                                // A pixel is marked only if the political and origin grids both
                                // hold the forming country's colour, another positive colour owns
                                // it, it is not already marked, and it is not leased for the
                                // forming country. Only transferMask is written here; ownerGrid is
                                // not changed in this method.
                                if (politicalGrid.get(x, row) == targetColor
                                        && originGrid.get(x, row) == targetColor) {
                                    int owner = ownerGrid.get(x, row);
                                    if (owner > 0 && owner != targetColor
                                            && !transferMask.isSetCell(x, row)
                                            && !leases.isLeased(x, row, targetColor)) {
                                        transferMask.set(x, row);
                                        moved++;
                                    }
                                }
                            }
                        }
                    }
                    // Job completion and the map refresh run only when at least one pixel was
                    // newly marked.
                    if (moved != 0) {
                        List<IntegrationJob> jobs = target.integrationJobs;
                        if (jobs != null) {
                            Iterator<IntegrationJob> iterator = jobs.iterator();
                            jobLoop:
                            while (iterator.hasNext()) {
                                IntegrationJob job = iterator.next();
                                // Null jobs are dropped from the list while it is being walked.
                                if (job == null) {
                                    iterator.remove();
                                    continue;
                                }
                                int[] runs = job.runs;
                                // A job with null runs is kept unchanged.
                                if (runs != null) {
                                    // Runs are (row, startX, length) triples; a job is
                                    // finished only when all its cells are marked.
                                    for (int r = 0; r + 2 < runs.length; r += 3) {
                                        int row = runs[r];
                                        int start = runs[r + 1];
                                        // The third value is a length, so (10, 5, 3) covers x = 5,
                                        // 6 and 7 on row 10.
                                        int end = runs[r + 2] + start;
                                        for (int x = start; x < end; x++) {
                                            if (!transferMask.isSetCell(x, row)) {
                                                // One unmarked cell leaves the whole job in place
                                                // and moves on to the next job.
                                                continue jobLoop;
                                            }
                                        }
                                    }
                                    // Refund the gold paid for the cells not yet integrated.
                                    float cells = job.cells;
                                    float remaining = 0.0F;
                                    if (cells > 0.0F) {
                                        // Example: paidGold 1000, cells 10 and doneCells 4 give
                                        // remaining 0.6 and a refund of 600, truncated to a whole
                                        // number. A job with zero cells refunds nothing.
                                        remaining = Math.max(0.0F, 1.0F - job.doneCells / cells);
                                    }
                                    long refund = (long) (job.paidGold * remaining);
                                    if (refund > 0L) {
                                        target.addGold(refund);
                                    }
                                    // The job is marked fully done before it is handed to
                                    // completeIntegrationJob. It is then removed through the
                                    // iterator, since removing it from the list directly during
                                    // iteration would throw ConcurrentModificationException.
                                    job.doneCells = job.cells;
                                    gs.completeIntegrationJob(target, job);
                                    iterator.remove();
                                }
                            }
                        }
                        AppSupport.app.log("GameManager",
                                "Formation integrated " + moved
                                        + " pixels of national land for "
                                        + target.getName());
                        // Runs once, after all marking and job completion, so one refresh covers
                        // every moved pixel. The tiles recorded as changed are then queued as
                        // dirty before invalidation.
                        gs.refreshOwnership(null);
                        WarManager currentWm = gs.warManager;
                        currentWm.dirtyTiles.addAll(currentWm.changedTiles);
                        gs.warManager.invalidateTiles();
                    }
                }
            }
        }

        AppSupport.app.log("FormNationAction", oldName
                + " formed " + ti.tag + " as '" + target.getName() + "'");

        // Only the local player's country gets the sound and achievements; any other country
        // produces a notice instead.
        if (gs.playerCountry == target) {
            SoundManager.getInstance().play(
                SoundManager.SoundEffect.NATION_FORMED);
            String ikey = FormableManager.findAchievementKey(ti);
            if (ikey != null) Achievements.getInstance().unlock(ikey);
            // This achievement is unlocked for any formation, whether or not the nation has its
            // own key.
            Achievements.getInstance().unlock("ach_fashionista");
        } else {
            if (ti.tag != null) {
                String formedName = FormableManager.getDisplayName(ti);
                CardData nc = new CardData(CardData.CardKind.FORMABLE_FORMED);
                nc.kicker = LanguageManager
                    .translate("notice_kicker_formable_formed");
                nc.setBody(LanguageManager.format(
                        "notice_formable_formed_abroad",
                        formerDisplayName == null || formerDisplayName.isEmpty()
                                ? target.getLocalizedName() : formerDisplayName,
                        formedName));
                nc.setTag(ti.tag, ti.colorHex);
                // The icon data comes from GameState.currentSession, not from gs, and is shown
                // only if the country's NationInfo has a positive population.
                GameState gs0 = GameState.currentSession;
                WarManager wm0 = gs0 != null ? gs0.warManager : null;
                if (wm0 != null) {
                    int nc0 = wm0.findNameId(target.getName());
                    NationInfo ni = nc0 != -1
                            ? wm0.getPlayerByColor(nc0) : null;
                    if (ni != null && ni.population > 0) {
                        nc.setIcon(ImageAssets.globeIcon, null,
                            UiDraw.formatValue(wm0.getTerritoryValue(nc0)));
                    }
                }
                nc.subject = target.getName();
                // The key is built from the tag alone, so notices for the same nation share a key.
                nc.key = "formable_formed:" + ti.tag;
                NoticeBuilder.pushNotice(nc);
            }
        }
    }
}
