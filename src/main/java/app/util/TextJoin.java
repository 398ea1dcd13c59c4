/*
 * Stateless string helpers that append to a caller's StringBuilder and return its whole text.
 */
package app.util;

/**
 * String helpers.
 */
public final class TextJoin {

    private TextJoin() {
    }

    public static String appendAndBuild(Object value, String suffix, StringBuilder sb) { return sb.append(value).append(suffix).toString(); }
}
