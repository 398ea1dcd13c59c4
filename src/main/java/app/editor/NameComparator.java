/*
 * Orders cities by name alphabetically, ignoring case. A null name counts as an empty string, so
 * such cities sort first.
 */
package app.editor;

import java.util.Comparator;

public final class NameComparator implements Comparator<City> {
    @Override
    public final int compare(City a1, City a2) {
        String n1 = a1.name == null ? "" : a1.name;
        String n2 = a2.name == null ? "" : a2.name;
        return n1.compareToIgnoreCase(n2);
    }
}
