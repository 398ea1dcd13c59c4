/*
 * Ranks GovernmentForm values by the given country's support, highest first, with the arguments
 * swapped in Float.compare to get descending order. The menu uses it to order the legend beside
 * its support chart.
 */
package app.ui;

import java.util.Comparator;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GovernmentForm;

public final class FormSupportRankComparator implements Comparator {

    public final CountryState country;

    public FormSupportRankComparator(CountryState country) {
        super();
        this.country = country;
    }

    @Override
    public final int compare(Object first, Object second) {
        final GovernmentForm form1 = (GovernmentForm) first;
        final GovernmentForm form2 = (GovernmentForm) second;

        final float sup1 = this.country.getSupportForm(form1);
        final float sup2 = this.country.getSupportForm(form2);

        return Float.compare(sup2, sup1);
    }
}
