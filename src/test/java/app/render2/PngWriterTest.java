/*
 * A bitmap written by PngWriter reads back with the same size and the same pixels, row for row.
 */
package app.render2;

import static org.junit.Assert.assertEquals;


import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.GdxNativesLoader;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PngWriterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void loadNatives() {
        GdxNativesLoader.load();
    }

    @Test
    public void pngWrittenAndReadBackEqual() throws Exception {
        Pixmap source = new Pixmap(5, 3, Pixmap.Format.RGBA8888);
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 5; x++) {
                // Opaque colours that differ in every channel from pixel to pixel and row to row.
                source.drawPixel(x, y, (x * 50) << 24 | (y * 100) << 16 | (x * 20 + y * 7) << 8 | 0xFF);
            }
        }
        FileHandle file = new FileHandle(folder.newFile("map.png"));

        PngWriter.writePng(file, source);
        Pixmap back = new Pixmap(file);

        assertEquals(5, back.getWidth());
        assertEquals(3, back.getHeight());
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 5; x++) {
                assertEquals("pixel " + x + "," + y, source.getPixel(x, y), back.getPixel(x, y));
            }
        }
    }
}
