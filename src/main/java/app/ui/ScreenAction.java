/*
 * Runs one command of a CountrySelectScreen, chosen by act. Most commands first check
 * isFeatureActive and show the host-only refusal instead of acting. Toggles flip a field on the
 * owner, copy it into a GameState or WarBalance static, and then refresh the owner's layout or
 * buttons.
 */
package app.ui;

import app.core.Budget;
import app.editor.GameContext;
import app.editor.MapScreen;
import app.editor.Navigator;
import app.editor.NationInfo;
import app.editor.WarManager;
import app.editor2.NumberInputDialog;
import app.game.SoundManager;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.WarBalance;

import java.util.Collection;

public final class ScreenAction implements Runnable {
    public final int act;
    public final CountrySelectScreen owner;

    public ScreenAction(CountrySelectScreen owner, int type) {
        this.act = type;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (this.act) {
            case 0:
                if (CountrySelectScreen.isFeatureActive()) {
                    CountrySelectScreen.showHostOnlyDenied();
                } else {
                    // Flips dirty, copies it into GameState, and then re-lays out the rows.
                    owner.dirty = !owner.dirty;
                    GameState.instance().epidemicsEnabled = owner.dirty;
                    owner.layoutRows();
                }
                break;
            case 1:
                if (CountrySelectScreen.isFeatureActive()) {
                    CountrySelectScreen.showHostOnlyDenied();
                } else {
                    owner.autoPlay = !owner.autoPlay;
                    // autoPlay is copied into WarBalance.cleanRunEnabled, and every toggle clears
                    // debugFlag, whichever way autoPlay goes.
                    WarBalance.cleanRunEnabled = owner.autoPlay;
                    WarBalance.debugFlag = false;
                }
                break;
            case 2:
                if (CountrySelectScreen.isFeatureActive()) {
                    CountrySelectScreen.showHostOnlyDenied();
                } else {
                    owner.hasSelection = !owner.hasSelection;
                    GameState.instance().setSelectionFlag(owner.hasSelection);
                    owner.updateButtons();
                }
                break;
            case 3:
                if (CountrySelectScreen.isFeatureActive()) {
                    CountrySelectScreen.showHostOnlyDenied();
                } else {
                    // Advances the difficulty with wraparound; with four difficulties, index 3
                    // goes back to 0.
                    owner.selectOption((owner.difficultyIndex + 1) % owner.difficulties.length);
                }
                break;
            case 4:
                if (CountrySelectScreen.isFeatureActive()) {
                    CountrySelectScreen.showHostOnlyDenied();
                } else {
                    MapScreen mapScreen = MapScreen.instance;
                    if (mapScreen != null) {
                        NumberInputDialog dialog = mapScreen.dialogPanel;
                        if (dialog != null) {
                            String title = LanguageManager.translate("country_sel_seed_title");
                            // A pending seed of 0 means none is set, so the field opens empty. The
                            // entered value goes to a SeedInputListener bound to the owner.
                            String initialText = GameState.seed != 0L
                                    ? String.valueOf(GameState.seed)
                                    : "";
                            String hint = LanguageManager.translate("country_sel_seed_hint");
                            dialog.open(title, initialText, hint, new SeedInputListener(this.owner));
                        }
                    }
                }
                break;
            case 5:
                if (CountrySelectScreen.isFeatureActive()) {
                    CountrySelectScreen.showHostOnlyDenied();
                } else {
                    // Restores the default settings. All fields and statics are reset before
                    // selectOption, updateSeedLabel, applySettings, layoutRows and updateButtons
                    // run, so those calls read the new values. The apply sound plays only on this
                    // path.
                    owner.difficultyIndex = 2;
                    owner.aggressionLevel = 25;
                    owner.cellSize = 50;
                    owner.epidemicLevel = 25;
                    owner.mapOffsetY = 0.75f;
                    owner.dirty = true;
                    owner.hasSelection = false;
                    owner.autoPlay2 = false;
                    owner.flagF = false;
                    GameState.noCountryStart = false;
                    owner.burstAlpha = 0.0f;
                    owner.autoPlay = true;
                    WarBalance.cleanRunEnabled = true;
                    WarBalance.debugFlag = false;
                    GameState.seed = 0L;
                    owner.selectOption(2);
                    owner.updateSeedLabel();
                    owner.applySettings();
                    owner.layoutRows();
                    owner.updateButtons();
                    SoundManager.instance().play(SoundManager.SoundEffect.UI_MODIFIER_APPLY);
                }
                break;
            case 6:
                // This command skips the host check but requires a selected country or
                // hasSelection; otherwise it shows a message and plays the denied sound.
                if (owner.selectedCountry == null && !owner.hasSelection) {
                    GameContext game = (GameContext) Budget.platformConfig.getApplicationListener();
                    if (game != null) {
                        game.showMessage(LanguageManager.translate("map_select_country_first"));
                    }
                    SoundManager.instance().play(SoundManager.SoundEffect.DENIED);
                } else {
                    owner.animating = !owner.animating;
                    Runnable onToggle = owner.onAnimationToggle;
                    if (onToggle != null) {
                        onToggle.run();
                    }
                    owner.updateButtons();
                }
                break;
            case 7:
                // resources runs when a country is chosen, when hasSelection is set, or when flagF
                // is set without flagD; in every other case the selection is reset.
                if (owner.selectedCountry != null
                        || owner.hasSelection
                        || (owner.flagF && !owner.flagD)) {
                    if (owner.resources != null) {
                        owner.resources.run();
                    }
                } else {
                    owner.resetSelection();
                }
                break;
            case 8:
                if (owner.listener != null) {
                    owner.listener.run();
                }
                break;
            case 9:
                if (CountrySelectScreen.isFeatureActive()) {
                    CountrySelectScreen.showHostOnlyDenied();
                } else {
                    MapScreen mapScreen = MapScreen.instance;
                    if (mapScreen != null) {
                        NationInfo target = owner.selectedCountry;
                        // Acts only when selectionPanel2 exists and the map is interactive. The
                        // current navigator mode is saved in mapMode before switching to the
                        // diplomacy screen.
                        if (mapScreen.selectionPanel2 != null && mapScreen.interactive) {
                            SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                            mapScreen.paused2 = true;
                            mapScreen.mapMode = Navigator.instance().screenType;
                            Navigator.instance().show(Navigator.ScreenType.DIPLOMACY);
                            Navigator.instance().openedFromMap = true;
                            if (target == null) {
                                // without a selection, fall back to the nation with the most units
                                WarManager world = mapScreen.world;
                                if (world != null) {
                                    // bestUnits starts at 0, so nations without units are never
                                    // picked. A tie keeps the first nation in map order, and if no
                                    // nation qualifies the target stays null.
                                    int bestUnits = 0;
                                    int bestColor = -1;
                                    for (NationInfo nation : world.playersByColor.values()) {
                                        if (nation.armies > bestUnits) {
                                            bestUnits = nation.armies;
                                            bestColor = nation.id;
                                        }
                                    }
                                    if (bestColor != -1) {
                                        target = mapScreen.world.getPlayerByColor(bestColor);
                                    }
                                }
                            }
                            mapScreen.setSelectedRegion(target);
                            if (mapScreen.countryInfoPanel != null) {
                                mapScreen.countryInfoPanel.setVisible(false);
                            }
                            mapScreen.selectionPanel2.refresh();
                            mapScreen.selectionPanel2.setVisible(true);
                        }
                    }
                }
                break;
            default:
                // Any act value outside 0 to 9 toggles autoPlay2 and copies it into GameState.
                if (CountrySelectScreen.isFeatureActive()) {
                    CountrySelectScreen.showHostOnlyDenied();
                } else {
                    owner.autoPlay2 = !owner.autoPlay2;
                    GameState.instance().autoPlay = owner.autoPlay2;
                }
                break;
        }
    }
}
