/*
 * Matches the front drawn by one nation between two points: a Ripple whose owner and start and
 * far points equal the five values given.
 */
package app.editor;

import java.util.function.Predicate;

public final class FrontFilter implements Predicate<Object> {
    public final int ownerId;
    public final int startX;
    public final int startY;
    public final int farX;
    public final int farY;

    public FrontFilter(int ownerId, int startX, int startY, int farX, int farY) {
        this.ownerId = ownerId;
        this.startX = startX;
        this.startY = startY;
        this.farX = farX;
        this.farY = farY;
    }

    @Override
    public final boolean test(Object value) {
        if (!(value instanceof Ripple)) return false;
        Ripple r = (Ripple) value;
        return r.ownerId == ownerId && r.startX == startX && r.startY == startY && r.farX == farX && r.farY == farY;
    }
}
