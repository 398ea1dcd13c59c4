/*
 * Adapter (outside code): libGDX's Pixmap under the name Bitmap2 that the game's code uses. It keeps
 * the native Gdx2DPixmap it is made over in the public field pixmap (fixed at construction, like
 * Pixmap's own package-private field), and each one-letter member forwards to the real member.
 */
package app.graphics;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.Gdx2DPixmap;
import com.badlogic.gdx.utils.GdxRuntimeException;
import java.io.IOException;

public class Bitmap2 extends Pixmap {
    public final Gdx2DPixmap pixmap;
    /** The same native image under the name the title menu reads it by. */
    public final Gdx2DPixmap nativePixmap;

    public Bitmap2(Gdx2DPixmap pixmap) {
        super(pixmap);
        this.pixmap = pixmap;
        this.nativePixmap = pixmap;
    }

    /** Pixmap(width, height, format): a new image, cleared to transparent. */
    public Bitmap2(int width, int height, Format format) {
        this(new Gdx2DPixmap(width, height, Format.toGdx2DPixmapFormat(format)));
        setColor(0, 0, 0, 0);
        fill();
    }

    /** Pixmap(file): the decoded image file. */
    public Bitmap2(FileHandle file) {
        this(decode(file.readBytes(), file));
    }

    /** Pixmap(encodedData, 0, len): the decoded image bytes. */
    public Bitmap2(byte[] encodedData, int len) {
        this(decode(encodedData, len));
    }

    private static Gdx2DPixmap decode(byte[] bytes, Object source) {
        try {
            return new Gdx2DPixmap(bytes, 0, bytes.length, 0);
        } catch (IOException e) {
            throw new GdxRuntimeException("Couldn't load file: " + source, e);
        }
    }

    private static Gdx2DPixmap decode(byte[] bytes, int len) {
        try {
            return new Gdx2DPixmap(bytes, 0, len, 0);
        } catch (IOException e) {
            throw new GdxRuntimeException("Couldn't load pixmap from image data", e);
        }
    }

    /** Stores one RGBA8888 value at (x, y): drawPixel, which with blending off writes it as given. */
    public void setPixel(int x, int y, int rgba) {
        drawPixel(x, y, rgba);
    }
}
