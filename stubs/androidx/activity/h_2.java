/*
 * Stand-in (outside code): an internal AndroidX activity callback, which Maven Central does not
 * serve, named by a stray branch of MainThreadTask that nothing in the game reaches; the game
 * makes no such callback, so a() has nothing to run.
 */
package androidx.activity;

public class h_2 {
    public static void a(h_2 callback) {
    }
}
