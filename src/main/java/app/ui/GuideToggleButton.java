/*
 * One actor class whose behaviour is chosen by mode. Modes 0 and 1 pass true and false to
 * ArmyPlanPanel.setSoundOn for the target panel. Any other mode treats target as an ArmyPlansBar,
 * and a press turns off war guidance and asks the map screen's build queue to flush. target is
 * cast on every act, so its type must match the mode. Only mode 2 draws anything: a framed "?"
 * button.
 */
package app.ui;

import app.editor.MapScreen;
import app.editor.UiDraw;
import app.game.HapticManager;
import app.game.SoundManager;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.menus.MenuItem;
import ui.cell.BaseActor;

public final class GuideToggleButton extends BaseActor {
    public final int mode;
    public final Object target;

    public GuideToggleButton(int mode, Object target) {
        super(0, 0, 0, 0, true, false);
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void act() {
        switch (mode) {
            case 0 -> ArmyPlanPanel.setSoundOn((ArmyPlanPanel) target, true);
            case 1 -> ArmyPlanPanel.setSoundOn((ArmyPlanPanel) target, false);
            default -> {
                // Guidance is turned off on the panel and in saved GameSettings, then enabled
                // states are updated; nothing is saved if it was already off.
                ArmyPlansBar bar = (ArmyPlansBar) target;
                SoundManager.player().play(SoundManager.SoundEffect.BUTTON_CLICK);
                HapticManager.getInstance().vibrate(4);
                if (bar.plansPanel != null) {
                    ArmyPlanPanel panel = bar.plansPanel.screen.armyPlanPanel;
                    if (panel != null && !panel.soundOn) {
                        panel.soundOn = true;
                        GameSettings.getInstance().armyPlanGuideHidden = true;
                        GameSettings.getInstance().save();
                        panel.updateEnabledStates();
                    }

                    MapScreen screen = MapScreen.instance;
                    ReportWriter panelR = screen != null ? screen.buildQueue : null;
                    // pendingReport is set before flush, so a second press while it stays set does
                    // not flush again; a hidden queue is left alone.
                    if (panelR != null
                            && panelR.visible
                            && !panelR.pendingReport) {
                        panelR.pendingReport = true;
                        panelR.flush();
                    }
                }
            }
        }
    }

    @Override
    public void draw(SpriteBatch batch, int offsetX, int offsetY) {
        switch (mode) {
            case 2 -> {
                if (visible) {
                    int rx = x + offsetX;
                    int ry = y + offsetY;
                    int rw = width;
                    int rh = height;
                    // Alpha fades as animValue rises: at animValue 0.1 it is 0.6 times
                    // getAnimatedValue(), and from 0.25 upward it is 0.
                    float alpha =
                            getAnimatedValue()
                                    * (1.0F - Math.min(1.0F, animValue * 4.0F));
                    int drawY =
                            MenuItem.drawFrame(
                                    batch, rx, ry, rw, rh, false, smooth,
                                    alpha, false, UiDraw.buttonFrameColor, UiDraw.buttonFrameColor, false);
                    // The label is centred on the y that drawFrame returns, not on ry.
                    UiDraw.drawLabel(rx + rw / 2, drawY + rh / 2, UiDraw.lightText, batch, "?");
                }
            }
        }
    }

    @Override
    public final String getText() {
        // Only mode 0 uses the hide key; every other mode shows the show text.
        return switch (mode) {
            case 0 -> LanguageManager.translate("army_plans_guide_hide");
            case 1 -> LanguageManager.translate("army_plans_guide_show");
            default -> LanguageManager.translate("army_plans_guide_show");
        };
    }
}
