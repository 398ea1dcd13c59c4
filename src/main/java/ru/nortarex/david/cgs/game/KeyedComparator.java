/*
 * Orders values by a key looked up in the context object; kind picks the key.
 */
package ru.nortarex.david.cgs.game;

import java.util.Comparator;

// Kind 0 orders indices by the strings they point to; otherwise parties by descending support share.
public final class KeyedComparator implements Comparator {
    public final int kind;
    public final Object context;

    public KeyedComparator(int arg, Object arg2) {
        this.kind = arg;
        this.context = arg2;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.kind) {
            case 0:
                Integer aIx = (Integer) left;
                Integer bIx = (Integer) right;
                String[] labels = (String[]) this.context;
                // Both indices must lie within labels; order follows String.compareTo.
                return labels[aIx].compareTo(labels[bIx]);
            case 1:
            default:
                GovernmentForm a = (GovernmentForm) left;
                GovernmentForm b = (GovernmentForm) right;
                CountryState c = (CountryState) this.context;
                // The arguments are swapped so the higher share sorts first. Shares of 0.4 for a
                // and 0.2 for b give Float.compare(0.2, 0.4) = -1, placing a before b.
                return Float.compare(SupportCalc.getSupportShare(c, b), SupportCalc.getSupportShare(c, a));
        }
    }
}
