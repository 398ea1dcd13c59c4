/*
 * Adapter (outside code): libGDX's DefaultAndroidFiles under the shrunk name t_2 that the game's
 * code uses; it hands out g_2 file handles, and each one-letter member forwards to the real member.
 */
package com.badlogic.gdx.backends.android;

import android.content.ContextWrapper;
import android.content.res.AssetManager;

public class t_2 extends DefaultAndroidFiles {
    public t_2(AssetManager assets, ContextWrapper contextWrapper, boolean useExternalFiles) {
        super(assets, contextWrapper, useExternalFiles);
    }
}
