/*
 * Adapter (outside code): libGDX's AndroidApplication under the shrunk name b_2 that the game's code
 * uses. It hands out the adapter types the code casts to (o_2 preferences, t_2 files, w_2 input);
 * each one-letter member forwards to the real AndroidApplication member.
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

    /** error(tag, message) */
    public void i(String tag, String message) {
        error(tag, message);
    }

    /** error(tag, message, exception) */
    public void j(String tag, String message, Throwable exception) {
        error(tag, message, exception);
    }

    /** getPreferences(name) */
    public Preferences k(String name) {
        return getPreferences(name);
    }

    /** log(tag, message) */
    public void m(String tag, String message) {
        log(tag, message);
    }

    /** log(tag, message, exception) */
    public void n(String tag, String message, Throwable exception) {
        log(tag, message, exception);
    }

    /** postRunnable(runnable) */
    public void o(Runnable runnable) {
        postRunnable(runnable);
    }
}
