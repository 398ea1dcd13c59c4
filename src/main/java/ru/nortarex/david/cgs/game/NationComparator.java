/*
 * Orders nations for lists: mode 0 by display name (case-insensitive), mode 1 by land, largest
 * first; ties fall back to the colour id.
 */
package ru.nortarex.david.cgs.game;

import app.editor.NationInfo;

import java.util.Comparator;

public final class NationComparator implements Comparator<NationInfo> {
    public final int mode;

    public NationComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(NationInfo a, NationInfo b) {
        int c;
        if (mode == 1) {
            c = Integer.compare(b.pixels, a.pixels);
        } else {
            String na = a.name != null ? a.name : "", nb = b.name != null ? b.name : "";
            c = na.compareToIgnoreCase(nb);
        }
        return c != 0 ? c : Integer.compare(a.id, b.id);
    }
}
