/*
 * Adapter (outside code): libGDX's DefaultAndroidFiles under the shrunk name t_2 that the game's
 * code uses; it hands out g_2 file handles, and each one-letter member forwards to the real member.
 */
package com.badlogic.gdx.backends.android;

import android.content.ContextWrapper;
import android.content.res.AssetManager;
import com.badlogic.gdx.Files.FileType;

public class t_2 extends DefaultAndroidFiles {
    /** the protected final assets field, under its shrunk name */
    public final AssetManager c;

    public t_2(AssetManager assets, ContextWrapper contextWrapper, boolean useExternalFiles) {
        super(assets, contextWrapper, useExternalFiles);
        c = assets;
    }

    /** absolute(path) */
    public g_2 a(String path) {
        return new g_2(null, path, FileType.Absolute);
    }

    /** internal(path) */
    public g_2 c(String path) {
        return new g_2(c, path, FileType.Internal);
    }

    /** local(path) */
    public g_2 d(String path) {
        return new g_2(null, path, FileType.Local);
    }
}
