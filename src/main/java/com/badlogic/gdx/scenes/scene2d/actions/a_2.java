/*
 * Layout and string building helpers. (Lives in this package because the game's code was compiled
 * there.)
 */
package com.badlogic.gdx.scenes.scene2d.actions;

public final class a_2 {

    private a_2() {
    }

    /** Places a span of size inner inside one of size outer: (outer - inner) / div + origin. */
    public static float a(float outer, float inner, float div, float origin) {
        return (outer - inner) / div + origin;
    }

    /** A builder holding a followed by b. */
    public static StringBuilder b(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    /** Appends four parts to sb. */
    public static StringBuilder d(StringBuilder sb, String a, String b, String c, String d) {
        return sb.append(a).append(b).append(c).append(d);
    }
}
