/*
 * Sets the military share that the acting country's production should aim for. The target permille
 * goes unchanged to BuildingUtils.applyMilitaryFocus, which does all the work; nothing is clamped
 * or logged here.
 */
package ru.nortarex.david.cgs.game.actions;

import ru.nortarex.david.cgs.game.BuildingUtils;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

public class SetProductionFocusAction extends InputAction {
        /**
         * Target in permille, taken exactly as the caller gave it.
         */
        public int targetMilitaryPermille;

        public SetProductionFocusAction() {
        }

        public SetProductionFocusAction(int player, int targetMilitaryPermille) {
                this.playerId = player;
                this.targetMilitaryPermille = targetMilitaryPermille;
        }

        @Override
        public void execute(GameState state) {
                CountryState c = resolveSourceCountry(state);
                if (c == null)
                        return;
                BuildingUtils.applyMilitaryFocus(targetMilitaryPermille, c);
        }

        @Override
        public String describe() {
                return "SetProductionFocus(military -> " + targetMilitaryPermille + "\u2030)";
        }
}
