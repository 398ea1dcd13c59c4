/*
 * Adapter (outside code): libGDX's DefaultAndroidInput under the shrunk name w_2 that the game's code
 * uses; each one-letter member forwards to the real DefaultAndroidInput member.
 */
package com.badlogic.gdx.backends.android;

import android.content.Context;
import com.badlogic.gdx.Application;

public class w_2 extends DefaultAndroidInput {
    public w_2(Application activity, Context context, Object view, AndroidApplicationConfiguration config) {
        super(activity, context, view, config);
    }
}
