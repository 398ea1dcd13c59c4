/*
 * Stand-in (outside code): AndroidX's ComponentActivity, which Maven Central does not serve; an
 * Activity. Only its nested executor shape e_2 (a pending Runnable in b) is named, by a stray
 * branch of MainThreadTask that nothing in the game reaches.
 */
package androidx.activity;

import android.app.Activity;

public class ComponentActivity extends Activity {
    public static class e_2 {
        public Runnable b;
    }
}
