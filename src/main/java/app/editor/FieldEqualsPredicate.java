/*
 * Matches objects by a fixed id: in mode 0 an Army whose ownerId or terrainOwner equals it,
 * otherwise a Ripple whose fromId or toId equals it.
 */
package app.editor;

import java.util.function.Predicate;

import ru.nortarex.david.cgs.game.Army;

public final class FieldEqualsPredicate implements Predicate {
    public final int mode;
    public final int value;

    /**
     * The argument order is swapped against the fields: the first argument becomes value and the
     * second becomes mode.
     */
    public FieldEqualsPredicate(int owner, int i) {
        this.mode = i;
        this.value = owner;
    }

    @Override
    public final boolean test(Object ripple) {
        switch (this.mode) {
            case 0:
                int i = this.value;
                Army a = (Army) ripple;
                if (a.ownerId != i && a.terrainOwner != i) {
                    return false;
                }
                return true;
            default:
                int i2 = this.value;
                FrontUnit r = (FrontUnit) ripple;
                if (r.fromId != i2 && r.toId != i2) {
                    return false;
                }
                return true;
        }
    }
}
