/*
 * Reacts to the player's province selection during a peace conference on the map screen. The
 * selection is checked against the conference plan's score budget, and the conference restarts
 * when more rounds are pending or the demand is too large. Otherwise a confirmation text is built
 * from the plan, the cleared tiles and the reparation counters, and shown in an OK/Cancel dialog.
 * OK runs ConferenceSignTask with the same selection, plan and per-city targets; Cancel runs
 * ConferenceCancelListener.
 */
package app.editor;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.core.Align;
import app.ui.CaptureProgress;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.GameState;

public final class ConferenceConfirmListener implements MapScreen.Callback2 {
    public final MapScreen screen;
    public final WarManager.War callback;

    public ConferenceConfirmListener(MapScreen screen, WarManager.War callback) {
        this.screen = screen;
        this.callback = callback;
    }

    @Override
    public final void onReset() {
        this.screen.resetSelection2();
    }

    @Override
    public final void onSelectionChanged(AbstractSet selection) {
        MapScreen screen = this.screen;
        ConquestPlan plan = screen.conferenceState;
        // When there is no active conference plan, the selection is ignored.
        if (plan != null) {
            // A multi-target plan that is not finished keeps collecting: the selection is carried
            // into a new round instead of being confirmed.
            if (plan.multiTarget && !plan.finished) {
                screen.showToast(LanguageManager.translate("pconference_rounds_pending"));
                screen.startConference(this.callback, selection);
            } else {
                int targetedProvinces = 0;
                // A lastIndex of -1 means there is no target index, so no targeted provinces are
                // counted.
                if (plan.lastIndex != -1) {
                    targetedProvinces = screen.countAvailableTargets(plan, plan.lastIndex, selection);
                }

                int selectedProvinces = selection.size();
                int regionSize = plan.anchor.pixels;
                CaptureProgress nationsCleared = screen.clearedTiles;
                int conqueredNation = nationsCleared.size();
                float totalScore = plan.totalScore(selectedProvinces, conqueredNation, targetedProvinces);
                float baseScore = plan.baseScore();
                // Only the part of the total above the plan's base score counts as excess, and the
                // 0.01 margin keeps float rounding from rejecting a demand that exactly meets the
                // budget.
                float advantageScore = totalScore - baseScore;
                // Demands above the available score are rejected and the conference restarts
                if (advantageScore > 0.01F) {
                    screen.showConferenceDenied(advantageScore);
                    screen.startConference(this.callback, selection);
                } else {
                    // regionSize is clamped to at least 1 to avoid dividing by zero; 3 selected
                    // out of 8 gives 37.5, which rounds to 38 percent.
                    int denominator = Math.max(1, regionSize);
                    int percent = Math.round(selection.size() * 100.0F / denominator);
                    String levelTrans = LanguageManager.translate("pconference_opt" + plan.level);
                    String title = LanguageManager.translate("pconference_confirm_title");
                    StringBuilder msg = Align.toBuilder(LanguageManager.format("pconference_confirm_desc", plan.anchor.getDisplayName(), LayoutMath.concatIntString(percent, "%"), levelTrans));
                    StringBuilder optional = new StringBuilder();
                    ArrayList<NationInfo> history;
                    int rem;
                    // The vassal line is added only when the bonus is on and the history holds
                    // names, which are joined with commas.
                    if (plan.hasBonus) {
                        history = plan.scoreHistory;
                        if (!history.isEmpty()) {
                            StringBuilder names = new StringBuilder();

                            for(rem = 0; rem < history.size(); ++rem) {
                                if (rem > 0) {
                                    names.append(", ");
                                }

                                names.append(history.get(rem).getDisplayName());
                            }

                            optional.append('\n');
                            optional.append(LanguageManager.format("pconference_confirm_vassals", names.toString()));
                        }
                    }

                    if (plan.lastIndex != -1) {
                        WarManager world = screen.world;
                        NationInfo nation = null;
                        if (world != null) {
                            // The released nation is looked up by lastIndex in the world's
                            // players-by-colour map, and its line is skipped when no nation is
                            // found.
                            nation = world.playersByColor.get(plan.lastIndex);
                        }

                        if (nation != null) {
                            optional.append('\n');
                            optional.append(LanguageManager.format("pconference_confirm_release", nation.getDisplayName()));
                        }
                    }

                    // The alliance line appears only when the bonus flag is set and no default
                    // term exists, with a fixed count of 5.
                    if (plan.hasBonusFlag && plan.defaultTerm == null) {
                        optional.append('\n');
                        optional.append(LanguageManager.format("pconference_confirm_alliance", plan.anchor.getDisplayName(), String.valueOf(5)));
                    }

                    optional.append('\n');
                    // Subtracting 0.001 before ceil keeps float noise from adding a point: 12.0004
                    // gives 12, 12.3 gives 13, and a negative total shows 0.
                    rem = (int) Math.ceil(Math.max(0.0F, totalScore) - 0.001F);
                    optional.append(LanguageManager.format("pconference_confirm_points", String.valueOf(rem), String.valueOf(Math.round(plan.baseScore()))));
                    String message = msg.append(optional.toString()).toString();
                    // clickCount picks the reparation type: 1 means a lump sum and any other
                    // nonzero value means tribute. clickCount2 is a percentage of the anchor's
                    // treasury, so 25 with 8000 gold gives 2000. A missing country state or
                    // negative gold counts as 0.
                    if (screen.clickCount != 0) {
                        CountryState anchorState = GameState.session().countries.get(plan.anchor.name);
                        long treasury = anchorState != null ? Math.max(0L, anchorState.getGold()) : 0L;
                        long goldNeeded = (long)((float)screen.clickCount2 / 100.0F * (float)treasury);
                        String reparKey = screen.clickCount == 1 ? "pconference_repar_lump" : "pconference_repar_tribute";
                        message = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(message, "\n").append(LanguageManager.translate(reparKey).replace("{0}", String.valueOf(screen.clickCount2)).replace("{1}", Theme.formatMoney(goldNeeded))).toString();
                    }

                    String okLabel = LanguageManager.translate("menu_ok");
                    String cancelLabel = LanguageManager.translate("menu_cancel");
                    HashMap provinceTargets = null;
                    if (!nationsCleared.isEmpty()) {
                        // For each plan entry, gather the cleared ids that it covers
                        HashMap collector = new HashMap();
                        // Entries with no cleared ids are left out, and when none match the map
                        // stays null, so the sign task receives null rather than an empty map.
                        Iterator iter = plan.otherEntries().iterator();

                        while(iter.hasNext()) {
                            ConquestPlan.PlanEntry entry = (ConquestPlan.PlanEntry)iter.next();
                            HashSet exclude = null;

                            for(Iterator<Long> ids = nationsCleared.iterator(); ids.hasNext(); ) {
                                Long id = ids.next();
                                long value = id;
                                if (!entry.covered.containsPixel(value)) continue;
                                if (exclude == null) {
                                    exclude = new HashSet();
                                }
                                exclude.add(id);
                            }

                            if (exclude != null) {
                                collector.put(entry.city.id, exclude);
                            }
                        }

                        if (!collector.isEmpty()) {
                            provinceTargets = collector;
                        }
                    }

                    // Both callbacks receive the same selection and war, so either choice acts on
                    // exactly what the confirmation described.
                    screen.board.showConfirm(title, message, okLabel, cancelLabel, new ConferenceSignTask(screen, selection, plan, provinceTargets, this.callback), new ConferenceCancelListener(screen, this.callback, selection));
                }
            }
        }
    }
}
