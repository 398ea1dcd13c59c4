/*
 * Adapter (outside code): libGDX's AndroidFileHandle under the shrunk name g_2 that the game's code
 * uses; each one-letter member forwards to the real AndroidFileHandle member.
 */
package com.badlogic.gdx.backends.android;

import android.content.res.AssetManager;
import com.badlogic.gdx.Files.FileType;
import java.io.File;

public class g_2 extends AndroidFileHandle {
    public g_2(AssetManager assets, String fileName, FileType type) {
        super(assets, fileName, type);
    }

    public g_2(AssetManager assets, File file, FileType type) {
        super(assets, file, type);
    }
}
