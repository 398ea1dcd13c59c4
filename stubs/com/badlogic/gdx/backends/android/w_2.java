/*
 * Adapter (outside code): libGDX's DefaultAndroidInput under the shrunk name w_2 that the game's code
 * uses. B and O are its context and its view under their shrunk names; both are fixed when the
 * input is made.
 */
package com.badlogic.gdx.backends.android;

import android.content.Context;
import android.view.View;
import com.badlogic.gdx.Application;

public class w_2 extends DefaultAndroidInput {
    public final Context B;
    public final View O;

    public w_2(Application activity, Context context, Object view, AndroidApplicationConfiguration config) {
        super(activity, context, view, config);
        B = context;
        O = (View) view;
    }
}
