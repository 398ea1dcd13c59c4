/*
 * Stand-in for AndroidX's ComponentActivity (AndroidX is not on Maven Central): the plain Activity
 * the game's merged task code casts to, with the pending-runnable holder (e_2) that one task runs
 * once.
 */
package androidx.activity;

import android.app.Activity;

public class ComponentActivity extends Activity {

    public static final class e_2 {
        public Runnable b;
    }
}
