/*
 * Adapter (outside code): libGDX's Android audio (DefaultAndroidAudio) under the shrunk name s_2 that
 * the game's code uses.
 */
package com.badlogic.gdx.backends.android;

import android.content.Context;

public class s_2 extends DefaultAndroidAudio {
    public s_2(Context context, AndroidApplicationConfiguration config) {
        super(context, config);
    }
}
