/*
 * Adapter (outside code): libGDX's AndroidPreferences under the shrunk name o_2 that the game's code
 * uses; each one-letter member forwards to the real AndroidPreferences member. Field a is the
 * SharedPreferences the preferences were made over (fixed at construction, like the real field).
 */
package com.badlogic.gdx.backends.android;

import android.content.SharedPreferences;

public class o_2 extends AndroidPreferences {
    public final SharedPreferences a;

    public o_2(SharedPreferences preferences) {
        super(preferences);
        a = preferences;
    }

    /** the private edit(): opens the editor that the put and remove calls write to */
    public void a() {
        if (editor == null) editor = sharedPrefs.edit();
    }

    /** flush */
    public void b() {
        flush();
    }

    /** putBoolean */
    public void c(String key, boolean value) {
        putBoolean(key, value);
    }

    /** putFloat */
    public void d(String key, float value) {
        putFloat(key, value);
    }

    /** putInteger(key, value) */
    public void e(int value, String key) {
        putInteger(key, value);
    }

    /** putString */
    public void f(String key, String value) {
        putString(key, value);
    }
}
