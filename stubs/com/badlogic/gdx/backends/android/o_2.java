/*
 * Adapter (outside code): libGDX's AndroidPreferences under the shrunk name o_2 that the game's code
 * uses. Field a is the SharedPreferences the preferences were made over (fixed at construction,
 * like the real field).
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
}
