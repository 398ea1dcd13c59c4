/*
 * Tests a value with the check fixed at construction; the value must be of the type that kind
 * expects, or the cast in test throws ClassCastException.
 */
package app.editor;

import java.util.HashMap;
import java.util.function.Predicate;

/**
 * Predicate chosen by {@link #kind}: 0 matches a FrontUnit whose {@code info.count} is
 * below 1, 1 a missing or unnamed CountryState, any other kind an empty HashMap.
 */
public final class KindPredicate implements Predicate {
    public final int kind;
    public KindPredicate(int kind) { this.kind = kind; }

    @Override
    public final boolean test(Object value) {
        switch (kind) {
            case 0: return ((FrontUnit) value).cells.size < 1;
            case 1: return ((ru.nortarex.david.cgs.game.CountryState) value) == null || ((ru.nortarex.david.cgs.game.CountryState) value).getName() == null;
        }
        return ((HashMap) value).isEmpty();
    }
}
