/*
 * Compares NationInfo entries by getDisplayName using String.CASE_INSENSITIVE_ORDER, so "Alpha"
 * equals "alpha" and null names sort first.
 */
package app.ui;

import app.editor.NationInfo;

import java.util.Comparator;

/** Orders entries by display name, case-insensitively; a missing name sorts as empty. */
public final class NameComparator implements Comparator<NationInfo> {
    @Override
    public int compare(NationInfo a, NationInfo b) {
        String sa = a.getDisplayName();
        String sb = b.getDisplayName();
        return String.CASE_INSENSITIVE_ORDER.compare(sa == null ? "" : sa, sb == null ? "" : sb);
    }
}
