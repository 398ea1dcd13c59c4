/*
 * Compares two objects in one of several orders chosen by the constructor's mode; the casts assume
 * the caller passes the matching type.
 */
package app.editor;

import java.util.Comparator;

import com.badlogic.gdx.files.FileHandle;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.Technology;

public final class SortComparator implements Comparator {
    public final int mode;

    public SortComparator(int i) {
        this.mode = i;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.mode) {
            case 0:
                return ((FileHandle) first).file().getName().compareTo(((FileHandle) second).file().getName());
            case 1:
                return ((Technology) first).id.compareTo(((Technology) second).id);
            case 2:
                CountryState cA = (CountryState) first;
                CountryState cB = (CountryState) second;
                // A null country or name sorts as the empty string, so it comes before every named
                // country.
                String nA = (cA == null || cA.getName() == null) ? "" : cA.getName();
                String nB = (cB == null || cB.getName() == null) ? "" : cB.getName();
                return nA.compareTo(nB);
            case 3:
                // Display names compare ignoring case, while the other modes are case-sensitive;
                // unknown modes fall back to technology id order.
                return ((NationInfo) first).getDisplayName().compareToIgnoreCase(((NationInfo) second).getDisplayName());
            default:
                return ((Technology) first).id.compareTo(((Technology) second).id);
        }
    }
}
