/*
 * Orders GovernmentForm values by the given country's support, highest first, by comparing the
 * second form's support with the first's. Equal support gives 0, so the stable List.sort keeps
 * their enum order; the menu sorts its course list with it.
 */
package app.ui;

import java.util.Comparator;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GovernmentForm;

public final class FormSupportComparator implements Comparator {

    public final CountryState country;

    public FormSupportComparator(CountryState country) {
        super();
        this.country = country;
    }

    @Override
    public final int compare(Object first, Object second) {
        final GovernmentForm form1 = (GovernmentForm) first;
        final GovernmentForm form2 = (GovernmentForm) second;

        final float support1 = this.country.getSupportForm(form1);
        final float support2 = this.country.getSupportForm(form2);

        return Float.compare(support2, support1);
    }
}
