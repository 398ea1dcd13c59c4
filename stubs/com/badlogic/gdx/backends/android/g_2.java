/*
 * Adapter (outside code): libGDX's AndroidFileHandle under the shrunk name g_2 that the game's code
 * uses (its constructors are public here); a(name) hands out the child as a g_2.
 */
package com.badlogic.gdx.backends.android;

import android.content.res.AssetManager;
import com.badlogic.gdx.Files.FileType;
import java.io.File;

public class g_2 extends AndroidFileHandle {
    private final AssetManager assets;

    public g_2(AssetManager assets, String fileName, FileType type) {
        super(assets, fileName, type);
        this.assets = assets;
    }

    public g_2(AssetManager assets, File file, FileType type) {
        super(assets, file, type);
        this.assets = assets;
    }

    /** child(name) */
    public g_2 a(String name) {
        return new g_2(assets, child(name).path(), type);
    }
}
