/*
 * Toggles pause for one of three timed clickers on the player's country, chosen by clickerType.
 * Pausing stores the time left until that clicker's end time. Resuming sets a new end time of now
 * plus the stored time, so paused time does not count down. Afterwards the title of that clicker's
 * button is set to hidden.
 */
package ru.nortarex.david.cgs.menus;

import ru.nortarex.david.cgs.game.GameState;
import ui.cell.TextButton;

public final class ClickerPauseToggleAction implements Runnable {

    /**
     * run indexes buttons by clickerType, so the array must be longer than clickerType.
     */
    public ClickerPauseToggleAction(int clickerType, TextButton[] buttons) {
        this.clickerType = clickerType;
        this.buttons = buttons;
    }

    // 0 — автокликер, 1 — дипломатический, 2 — военный.
    public final int clickerType;
    public final TextButton[] buttons;

    @Override
    public void run() {
        var cs = GameState.current().playerCountry;
        if (cs == null) return;

        var now = System.currentTimeMillis();
        // Any type other than 1 or 2 reads the autoclicker end time here, but only types 0 to 2
        // toggle below.
        var end = switch (clickerType) {
            case 2 -> cs.milClickerActiveEnd;
            case 1 -> cs.diploClickerActiveEnd;
            default -> cs.autoclickerActiveEnd;
        };
        var paused = switch (clickerType) {
            case 2 -> cs.isMilClickerPaused;
            case 1 -> cs.isDiploClickerPaused;
            case 0 -> cs.isAutoclickerPaused;
            default -> false;
        };

        // An unpaused clicker does not toggle once the end time has passed. Example: with end 10000 and now 7000,
        // pausing stores 3000; resuming at 20000 sets end to 23000.
        if (end > now || paused) {
            switch (clickerType) {
                case 1 -> {
                    cs.isDiploClickerPaused = !cs.isDiploClickerPaused;
                    if (cs.isDiploClickerPaused) {
                        cs.diploClickerPausedRemainingMs = cs.diploClickerActiveEnd - now;
                    } else {
                        cs.diploClickerActiveEnd = now + cs.diploClickerPausedRemainingMs;
                    }
                }
                case 2 -> {
                    cs.isMilClickerPaused = !cs.isMilClickerPaused;
                    if (cs.isMilClickerPaused) {
                        cs.milClickerPausedRemainingMs = cs.milClickerActiveEnd - now;
                    } else {
                        cs.milClickerActiveEnd = now + cs.milClickerPausedRemainingMs;
                        // Only the military clicker clears its expired-notified flag on resume.
                        cs.milClickerExpiredNotified = false;
                    }
                }
                case 0 -> {
                    cs.isAutoclickerPaused = !cs.isAutoclickerPaused;
                    if (cs.isAutoclickerPaused) {
                        cs.autoclickerPausedRemainingMs = cs.autoclickerActiveEnd - now;
                    } else {
                        cs.autoclickerActiveEnd = now + cs.autoclickerPausedRemainingMs;
                    }
                }
                default -> {
                }
            }
        }

        // The title is set even when nothing toggled.
        buttons[clickerType].title = "hidden";
    }

}
