/*
 * Builds the Clean Run button's tooltip from the live state of the setup screen. The text always
 * starts with the translated base line. When autoPlay is on, one status line follows. It names the
 * first reason the current setup fails, or gives the OK message when every check passes.
 */
package app.ui;

import ru.nortarex.david.cgs.game.Difficulty;
import ru.nortarex.david.cgs.game.LanguageManager;

/** Setup-screen "Clean Run" button; its tooltip tells whether the current setup can count as a clean run and why not. */
public final class CleanRunButton extends CountrySelectScreen.PanelButton {
    public final CountrySelectScreen w;

    public CleanRunButton(CountrySelectScreen world, FlagSupplier flagSupplier, ScreenAction action) {
        // PanelButton is an inner class of CountrySelectScreen, so the enclosing screen instance
        // is supplied through the qualified world.super call.
        world.super("cleanrun_btn", flagSupplier, action);
        this.w = world;
    }

    @Override
    public final String getTooltip() {
        CountrySelectScreen world = w;
        StringBuilder sb = new StringBuilder(LanguageManager.translate("cleanrun_btn_tt"));
        // With autoPlay off, the tooltip is only the base text and no check runs.
        if (!world.autoPlay) return sb.toString();
        Difficulty diff = world.difficulties[world.difficultyIndex];
        // The checks run in this order and the first true one picks the reason, so an observer
        // selection hides every later reason. A difficulty blocks only when its ordinal is 0 or 1.
        String blockerKey = world.hasSelection ? "cleanrun_r_observer"
            : world.autoPlay2 ? "cleanrun_r_ai"
            : world.flagF ? "cleanrun_r_sandbox"
            : diff.ordinal() < 2 ? "cleanrun_r_difficulty"
            : null;
        if (blockerKey == null) {
            // Slider 0..50 maps to -100..0, above 50 adds 10 per step
            int sliderVal = world.aggressionLevel;
            int agg;
            // Example: slider 25 gives agg -50 and aggScale 0.5, and slider 60 gives agg 100 and
            // aggScale 2.0.
            if (sliderVal <= 50) agg = sliderVal * 2 - 100; else agg = (sliderVal - 50) * 10;
            float aggScale = (agg + 100) / 100.0F;
            // Slider 24 gives agg -52 and scale 0.48, which is blocked. Slider 25 gives scale 0.5,
            // which passes. Either buff below its threshold also blocks.
            String key = aggScale < 0.499F || world.devBuff < 2.0979F || world.battleBuff < 1.14885F ? "cleanrun_r_handicap" : null;
            blockerKey = key;
        }
        // The boolean passed to linkMarkup is true only in the OK case.
        sb.append('\n')
          .append(Tooltip.linkMarkup(blockerKey == null ? LanguageManager.translate("cleanrun_tt_ok")
              : LanguageManager.format("cleanrun_tt_blocked", LanguageManager.translate(blockerKey)), blockerKey == null));
        return sb.toString();
    }
}
