/*
 * Adapter (outside code): libGDX's AndroidApplication under the shrunk name b_2 that the game's code
 * uses. It hands out the adapter types the code casts to (o_2 preferences, t_2 files, w_2 input).
 */
package com.badlogic.gdx.backends.android;

import android.content.Context;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Preferences;

public class b_2 extends AndroidApplication {
    @Override
    public Preferences getPreferences(String name) {
        return new o_2(getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    @Override
    public AndroidInput createInput(Application activity, Context context, Object view, AndroidApplicationConfiguration config) {
        return new w_2(this, this, graphics.getView(), config);
    }

    @Override
    protected AndroidFiles createFiles() {
        getFilesDir();
        return new t_2(getAssets(), this, true);
    }
}
