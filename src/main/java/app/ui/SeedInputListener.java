/*
 * Turns text typed into the seed dialog into GameState.seed, then refreshes the screen's seed
 * label. Cancelling leaves the current seed untouched.
 */
package app.ui;

import app.editor2.NumberInputDialog;
import ru.nortarex.david.cgs.game.GameState;

/** Seed-entry listener: a number is used as GameState.seed directly, other non-blank text is hashed into one, blank or missing input gives 0. */
public final class SeedInputListener implements NumberInputDialog.Listener2 {
    public final CountrySelectScreen screen;

    public SeedInputListener(CountrySelectScreen screen) {
        this.screen = screen;
    }

    @Override public void onCancelled() {
        // no-op
    }

    @Override
    public void onTextEntered(String rawInput) {
        // Null or whitespace-only input leaves the seed at 0.
        long seed = 0L;
        if (rawInput != null) {
            String trimmed = rawInput.trim();
            if (!trimmed.isEmpty()) {
                try {
                    // Text such as "123" or "-42" is used exactly, including "0". Digits beyond
                    // the long range throw and fall through to hashing.
                    seed = Long.parseLong(trimmed);
                } catch (NumberFormatException e) {
                    long hash = 1125899906842597L;
                    for (int i = 0; i < trimmed.length(); i++)
                        hash = 31L * hash + trimmed.charAt(i);
                    // The loop multiplies by 31 and wraps on overflow. A result of exactly 0 is
                    // replaced by 1, so non-numeric text never yields seed 0.
                    seed = hash != 0L ? hash : 1L;
                }
            }
        }
        GameState.seed = seed;
        this.screen.updateSeedLabel();
    }
}
