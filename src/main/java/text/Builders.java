/*
 * Stateless string helpers that append to a caller's StringBuilder and return its whole text.
 */
package text;

/**
 * String helpers.
 */
public final class Builders {

    private Builders() {
    }

    public static String appendLong(long value, StringBuilder sb) { return sb.append(value).toString(); }
}
