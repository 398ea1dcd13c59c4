/*
 * String building helper: appends two parts to a builder and returns the text.
 */
package K;

public final class d_2 {

    private d_2() {
    }

    /** sb + a + b, as a String. */
    public static String j(String a, String b, StringBuilder sb) {
        return sb.append(a).append(b).toString();
    }
}
