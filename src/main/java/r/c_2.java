/*
 * String building helper: a builder that starts with the given text.
 */
package r;

public final class c_2 {

    private c_2() {
    }

    public static StringBuilder b(String s) {
        return new StringBuilder(s);
    }
}
