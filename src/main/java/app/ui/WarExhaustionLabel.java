/*
 * Progress bar whose label shows the player's war exhaustion as a whole percentage, with the
 * number colored by sign.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ui.cell.ProgressBar;
import app.editor.UiText;

public final class WarExhaustionLabel extends ProgressBar {

    public WarExhaustionLabel(int x, int y, int w, int h, Color fill, Color bg, Color border) {
        super(x, y, w, h, fill, bg, border);
    }

    @Override
    public final String getText() {
        final CountryState player = GameState.getInstance().playerCountry;
        // Falls back to the stored text when there is no player country.
        if (player == null) return text;
        // The fraction is scaled and truncated, so 0.456 becomes 45; its sign is reversed for
        // colorBySign.
        final int pct = (int) (player.getWarExhaustion() * 100f);
        return LanguageManager.format("ingame_tt_war_exhaustion", UiText.colorBySign(String.valueOf(pct), -pct));
    }
}
