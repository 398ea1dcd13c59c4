/*
 * Adapter (outside code): libGDX's AndroidFileHandle under the shrunk name g_2 that the game's code
 * uses (its constructors are public here); each one-letter member forwards to the real member.
 */
package com.badlogic.gdx.backends.android;

import android.content.res.AssetManager;
import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.files.FileHandle;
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

    /** deleteDirectory */
    public boolean f() {
        return deleteDirectory();
    }

    /** exists */
    public boolean i() {
        return exists();
    }

    /** isDirectory */
    public boolean k() {
        return isDirectory();
    }

    /** list */
    public FileHandle[] m() {
        return list();
    }

    /** mkdirs */
    public void p() {
        mkdirs();
    }

    /** parent */
    public FileHandle s() {
        return parent();
    }

    /** readBytes */
    public byte[] v() {
        return readBytes();
    }

    /** readString(charset) */
    public String w(String charset) {
        return readString(charset);
    }

    /** writeString(string, false, charset) */
    public void C(String string, String charset) {
        writeString(string, false, charset);
    }
}
