/*
 * Runs one sandbox cheat chosen by the type code given at construction, acting on the GameState
 * singleton and its current country. Codes 0 and 9 only touch the panel. Codes 1 to 3 end wars or
 * release vassals. Code 4 and the default toggle the selected country's id in the airDefenses or
 * flaggedIds sets. Code 5 opens border drawing, 6 and 7 add resources, and 8 researches
 * technologies. Most branches report through ColorSelectionGroup.showStatus and do nothing when
 * the current country or the needed manager is null. SandboxFlagSupplier reads back the two
 * toggled sets.
 */
package app.ui;

import app.core.IdSet;
import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.SandboxBorderListener;
import app.editor.WarManager;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.Technology;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import app.cyrito.ToolPanel;

public final class SandboxCommand implements Runnable {
    /**
     * Codes 0 to 9 each choose a fixed action. Any other value falls through to the flaggedIds
     * toggle.
     */
    public final int type;
    public final ColorSelectionGroup panel;
    public SandboxCommand(ColorSelectionGroup panel, int type) { this.type = type; this.panel = panel; }
    @Override public void run() {
        ColorSelectionGroup p = this.panel;
        switch (this.type) {
            case 0: p.clearAll(); break;
            case 1: {
                // Мир между всеми странами
                WarManager wm = GameState.getInstance().warManager;
                if (wm != null) {
                    ArrayList<WarManager.War> wars = wm.wars;
                    if (wars != null) {
                        int count = 0;
                        // The loop runs over a copy, so changes endWar makes to the wars list
                        // cannot disturb the iteration. The status counts every non-null war
                        // ended, including a count of zero.
                        for (WarManager.War war : new ArrayList<>(wars)) {
                            if (war == null) continue;
                            wm.endWar(war, 0);
                            count++;
                        }
                        ColorSelectionGroup.showStatus(LanguageManager.format("sandbox_world_peace_done", count));
                    }
                }
                break;
            }
            case 2: {
                // Завершение войн, в которых участвует страна игрока
                GameState gs = GameState.getInstance();
                CountryState player = gs.playerCountry;
                WarManager wm = gs.warManager;
                if (player != null && wm != null) {
                    ArrayList<WarManager.War> wars = wm.wars;
                    if (wars != null) {
                        // The player is matched by name id. If the name is not found, no war is
                        // ended and no status is shown.
                        int playerId = wm.findNameId(player.getName());
                        if (playerId != -1) {
                            int count = 0;
                            for (WarManager.War war : new ArrayList<>(wars)) {
                                if (war == null) continue;
                                NationInfo attacker = war.from;
                                // A war is ended when either side's id equals the player's, and a
                                // null side never matches. With attacker 3, defender 7 and player
                                // 7, the war ends.
                                if (attacker == null || attacker.id != playerId) {
                                    NationInfo defender = war.to;
                                    if (defender == null || defender.id != playerId) continue;
                                }
                                wm.endWar(war, 0);
                                count++;
                            }
                            ColorSelectionGroup.showStatus(LanguageManager.translate(count > 0 ? "sandbox_wars_ended" : "sandbox_no_wars"));
                        }
                    }
                }
                break;
            }
            case 3: {
                // Освобождение вассалов игрока
                GameState gs = GameState.getInstance();
                CountryState player = gs.playerCountry;
                if (player != null) {
                    ConcurrentHashMap<?, CountryState> countries = gs.countries;
                    if (countries != null) {
                        int count = 0;
                        // A vassal is any other country flagged as a puppet whose master name
                        // equals the player's name. Iterating a copy of the values keeps the loop
                        // independent of later changes to the map.
                        for (CountryState other : new ArrayList<>(countries.values())) {
                            if (other != null && other != player && other.isPuppet()
                                    && player.getName().equals(other.getPuppetMasterName())) {
                                other.setPuppet(false, null);
                                count++;
                            }
                        }
                        ColorSelectionGroup.showStatus(count > 0 ? LanguageManager.format("sandbox_vassals_released", count)
                                : LanguageManager.translate("sandbox_no_vassals"));
                    }
                }
                break;
            }
            case 4: {
                // This is a toggle: the selected id is added if absent and removed if present. An
                // id of -1 means nothing is selected, and the set is left unchanged.
                int id = ColorSelectionGroup.selectedCountryId();
                if (id != -1) {
                    HashSet<Integer> airDefenses = GameState.getInstance().airDefenses;
                    if (!airDefenses.contains(id)) {
                        airDefenses.add(id);
                    } else {
                        airDefenses.remove(id);
                    }
                }
                break;
            }
            case 5: {
                // Переход к рисованию границ выбранной страны
                p.setVisible(false);
                MapScreen.SandboxCallbacks callbacks = p.mapCallbacks;
                if (callbacks != null) {
                    MapScreen w = callbacks.mapScreen;
                    // Border drawing starts only with a loaded, unlocked map. With no selected
                    // country, a toast is shown instead.
                    if (w.worldMap != null && !w.locked) {
                        int id = w.selectedCountryId;
                        if (id == -1) {
                            w.showToast(LanguageManager.translate("sandbox_borders_no_country"));
                        } else {
                            ToolPanel toolPanel = w.toolPanel;
                            if (toolPanel != null) {
                                toolPanel.setVisible(false);
                            }
                            // The selected country's id is passed for both id arguments, and
                            // SandboxBorderListener receives the same id.
                            w.startProvinceSelection(id, id, "sandbox", null, false, new SandboxBorderListener(w, id));
                        }
                    }
                }
                break;
            }
            case 6: {
                CountryState player = GameState.getInstance().playerCountry;
                if (player != null) {
                    // Cases 6 and 7 differ only in the amount table and the status key.
                    ColorSelectionGroup.applyResources(player, ColorSelectionGroup.boostAmounts);
                    ColorSelectionGroup.showStatus(LanguageManager.translate("sandbox_boosted"));
                }
                break;
            }
            case 7: {
                CountryState player = GameState.getInstance().playerCountry;
                if (player != null) {
                    ColorSelectionGroup.applyResources(player, ColorSelectionGroup.refillAmounts);
                    ColorSelectionGroup.showStatus(LanguageManager.translate("sandbox_refilled"));
                }
                break;
            }
            case 8: {
                // Изучение всех доступных технологий, пока появляются новые
                GameState gs = GameState.getInstance();
                CountryState player = gs.playerCountry;
                if (player != null) {
                    // A null list is replaced so the adds below have a target.
                    if (player.researchedTechs == null) {
                        player.researchedTechs = new ArrayList<>();
                    }
                    int turn = gs.getCurrentTurn();
                    boolean changed = true;
                    int count = 0;
                    // Passes repeat while the previous pass added a tech, so techs unlocked by
                    // ones learned during this call are picked up later. With B needing A and C
                    // needing B, listed as C, B, A: pass one adds A, pass two adds B, pass three
                    // adds C, and pass four adds nothing and ends.
                    while (changed) {
                        changed = false;
                        techLoop:
                        for (Technology tech : Technology.ALL_TECHNOLOGIES) {
                            if (tech != null) {
                                String id = tech.id;
                                if (id != null && !player.hasTech(id)) {
                                    List<String> prerequisites = tech.prerequisites;
                                    if (prerequisites != null) {
                                        for (String s : prerequisites) {
                                            if (!player.hasTech(s)) {
                                                // Any missing prerequisite skips to the next tech. A
                                                // null prerequisite list counts as none.
                                                continue techLoop;
                                            }
                                        }
                                    }
                                    // Even with its prerequisites met, a tech that is not
                                    // researchable at the current turn is skipped.
                                    if (!Technology.isResearchable(tech, player, turn)) {
                                        continue;
                                    }
                                    player.researchedTechs.add(tech.id);
                                    // Each added tech is recorded, its upgrade is applied and it
                                    // is counted. The status then reports the total or a none
                                    // message.
                                    player.applyTechUpgrade(tech.id);
                                    count++;
                                    changed = true;
                                }
                            }
                        }
                    }
                    ColorSelectionGroup.showStatus(count > 0 ? LanguageManager.format("sandbox_research_done", count)
                            : LanguageManager.translate("sandbox_research_none"));
                }
                break;
            }
            case 9: p.setVisible(false); break; 
            // This is the same toggle as case 4, applied to the IdSet flaggedIds.
            default: {
                int id = ColorSelectionGroup.selectedCountryId();
                if (id != -1) {
                    IdSet flaggedIds = GameState.getInstance().flaggedIds;
                    if (!flaggedIds.contains(id)) {
                        flaggedIds.add(id);
                    } else {
                        flaggedIds.remove(id);
                    }
                }
                break;
            }
        }
    }
}
