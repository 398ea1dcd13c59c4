/*
 * Orders GovernmentForm values by one fixed country's getSupportForm score, highest first.
 * Float.compare gets its arguments swapped (b before a) to produce that order. Equal support
 * compares as 0, and NaN sorts first because it counts as the largest value.
 */
package app.editor;

import java.util.Comparator;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GovernmentForm;

/**
 * Sorts government forms by the country's support for each form (descending).
 */
public final class SupportFormComparator implements Comparator {
    public final CountryState country;
    public SupportFormComparator(CountryState country) { this.country = country; }

    @Override public int compare(Object a, Object b) {
        // Descending: higher support form sorts first
        return Float.compare(
            country.getSupportForm((GovernmentForm) b),
            country.getSupportForm((GovernmentForm) a));
    }
}
