/*
 * Slide-menu actor whose act() does one of two things by mode. Mode 0 runs when an entry is
 * selected: it plays feedback, starts the menu sliding out and, if the menu has a listener, opens
 * the screen or panel for the selected id through the map screen. Other modes only slide the menu
 * out, unless it is already idle or leaving. Most branches do nothing when MapScreen.instance is
 * null.
 */
package app.ui;

import app.editor.MapScreen;
import app.effects.Transition;
import app.game.HapticManager;
import app.game.SoundManager;

import ru.nortarex.david.cgs.menus.BudgetMenu;
import ru.nortarex.david.cgs.menus.SlideMenu;

import ui.cell.BaseActor;

/**
 * Buttons of a slide-out menu: mode 0 closes the menu and opens the screen for
 * its selected entry, any other mode only closes the menu.
 */
public final class MenuButton extends BaseActor {
    public final int mode;
    public final SlideMenu menu;

    public MenuButton(int mode, SlideMenu menu) {
        super(0, 0, 0, 0, true, false);
        this.mode = mode;
        this.menu = menu;
    }

    @Override
    public final void act() {
        switch (mode) {
            case 0: {
                SlideMenu menu = this.menu;
                // With no selected entry nothing happens, not even a sound.
                if (menu.selectedId != null) {
                    SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                    HapticManager.getInstance().vibrate(4);
                    String id = menu.selectedId;
                    // The state, a zeroed timer and onStateChanged are applied in this order each
                    // time the menu starts leaving; the other modes repeat the same three steps.
                    menu.state = SlideMenu.State.OUT;
                    menu.stateTime = 0.0f;
                    menu.onStateChanged();
                    Object src = menu.listener;
                    // Without a listener the menu still closes but no screen opens; ids that match
                    // no branch behave the same way.
                    if (src != null) {
                        if ("budget".equals(id)) {
                            MapScreen editor = MapScreen.instance;
                            if (editor != null) {
                                editor.onRelease();
                            }
                        } else if ("budget_social".equals(id)) {
                            MapScreen editor = MapScreen.instance;
                            if (editor != null) {
                                editor.applyMenuSelection(BudgetMenu.Section.SOCIAL);
                            }
                        } else if ("conscription".equals(id)) {
                            // If the built link cannot be opened, the diplomacy screen opens
                            // instead.
                            if (!UiLinks.openLink(UiLinks.buildLink("dip", "dip_cons"))) {
                                MapScreen editor = MapScreen.instance;
                                if (editor != null) {
                                    editor.openDiplomacy();
                                }
                            }
                        } else if ("epidemic_hq".equals(id)) {
                            EpidemicTreatmentPanel hq = MapScreen.sharedState;
                            if (hq != null) {
                                hq.open();
                            }
                        } else if ("diplomacy".equals(id)) {
                            MapScreen editor = MapScreen.instance;
                            if (editor != null) {
                                editor.openDiplomacy();
                            }
                        } else if ("epidemic_report".equals(id)) {
                            MapScreen ed = MapScreen.instance;
                            // The report opens only while the map screen's isDragging is set; the
                            // dialog is made once and then reused.
                            if (ed != null && ed.isDragging) {
                                if (ed.rewardPanel == null) {
                                    ed.rewardPanel = new EpidemicEndDialog();
                                }
                                EpidemicEndDialog epm = ed.rewardPanel;
                                // Three map-screen figures are copied into the dialog on each
                                // opening, and the RISE backdrop and the scissor stack are
                                // restarted before show().
                                epm.goldLoss = ed.lastClickTime;
                                epm.casualties = ed.elapsedTime;
                                epm.severity = ed.dragDistance2;
                                epm.hoverEnabled = true;
                                epm.pressed = false;
                                epm.backdrop.type = Transition.TransitionType.RISE;
                                epm.backdrop.start();
                                epm.scissorStack.reset();
                                epm.show();
                                SoundManager.getInstance().play(SoundManager.SoundEffect.SELECT);
                            }
                        } else if ("land_integration".equals(id)) {
                            MapScreen editor = MapScreen.instance;
                            if (editor != null) {
                                editor.startLandIntegration(-1, -1);
                            }
                        }
                    }
                }
                break;
            }
            default: {
                SlideMenu menu = this.menu;
                SlideMenu.State state = menu.state;
                // An idle or already-leaving menu is left alone, so repeated presses neither
                // replay the click nor restart the slide.
                if (state == SlideMenu.State.IDLE || state == SlideMenu.State.OUT) break;
                SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                menu.state = SlideMenu.State.OUT;
                menu.stateTime = 0.0f;
                menu.onStateChanged();
                break;
            }
        }
    }
}
