/*
 * Adapter (outside code): libGDX's AndroidPreferences under the shrunk name o_2 that the game's code
 * uses; each one-letter member forwards to the real AndroidPreferences member.
 */
package com.badlogic.gdx.backends.android;

import android.content.SharedPreferences;

public class o_2 extends AndroidPreferences {
    public o_2(SharedPreferences preferences) {
        super(preferences);
    }
}
