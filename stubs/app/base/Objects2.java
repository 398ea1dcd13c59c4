/*
 * Replacement (outside code, Kotlin runtime intrinsics): null checks that throw with the name of
 * the value that was null.
 */
package app.base;

public final class Objects2 {

    private Objects2() {
    }

    public static void checkNotNull(Object value, String name) {
        if (value == null) throw new NullPointerException(name + " must not be null");
    }

    public static void checkNotNullParameter(Object value, String name) {
        if (value == null) throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }
}
