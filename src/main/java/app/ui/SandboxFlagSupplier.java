/*
 * Reports the selected country's sandbox toggle state as an int: type 0 reads airDefenses, and any
 * other type reads flaggedIds.
 */
package app.ui;

import ru.nortarex.david.cgs.game.GameState;

import java.util.function.IntSupplier;

public final class SandboxFlagSupplier implements IntSupplier {
    public final int type;
    public final ColorSelectionGroup panel;
    public SandboxFlagSupplier(ColorSelectionGroup panel, int type) { this.type = type; this.panel = panel; }
    @Override public int getAsInt() {
        switch (this.type) {
            case 0: {
                int id = ColorSelectionGroup.selectedCountryId();
                // Here membership gives 0, while absence or no selection gives 1, the reverse of
                // the default branch.
                return (id != -1 && GameState.getInstance().airDefenses.contains(id)) ? 0 : 1;
            }
            default: {
                int id = ColorSelectionGroup.selectedCountryId();
                return (id != -1 && GameState.getInstance().flaggedIds.contains(id)) ? 1 : 0;
            }
        }
    }
}
