/*
 * PNG encoding for pixmaps. Encoder writes one image per call as an 8-bit truecolour PNG, with an
 * alpha channel (colour type 6) or without it (colour type 2), rows top to bottom unless flipY, all
 * rows unfiltered and compressed through its deflater. One encoder can be reused for many images
 * and must be disposed after the last one.
 */
package graphics;

import com.badlogic.gdx.graphics.Pixmap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public final class ImageWriter {

    private ImageWriter() {
    }

    public static final class Encoder {
        private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};

        /** When false, the alpha channel is dropped and an RGB image is written. */
        public boolean includeAlpha = true;
        /** When true, the last pixmap row is written first (for images read back bottom-up from GL). */
        public boolean flipY;
        public final Deflater deflater = new Deflater();
        private final ByteArrayOutputStream data;

        public Encoder(int initialBufferSize) {
            data = new ByteArrayOutputStream(initialBufferSize);
        }

        /** Encodes the pixmap and writes the whole PNG stream to output. */
        public void write(OutputStream output, Pixmap pixmap) throws IOException {
            int width = pixmap.getWidth();
            int height = pixmap.getHeight();
            int channels = includeAlpha ? 4 : 3;
            DataOutputStream out = new DataOutputStream(output);
            out.write(SIGNATURE);

            ByteArrayOutputStream header = new ByteArrayOutputStream(13);
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(width);
            h.writeInt(height);
            h.writeByte(8);
            h.writeByte(includeAlpha ? 6 : 2);
            h.writeByte(0);
            h.writeByte(0);
            h.writeByte(0);
            writeChunk(out, "IHDR", header.toByteArray());

            data.reset();
            deflater.reset();
            DeflaterOutputStream deflated = new DeflaterOutputStream(data, deflater);
            byte[] row = new byte[1 + width * channels];
            for (int y = 0; y < height; y++) {
                int sourceY = flipY ? height - 1 - y : y;
                row[0] = 0;
                int p = 1;
                for (int x = 0; x < width; x++) {
                    int rgba = pixmap.getPixel(x, sourceY);
                    row[p++] = (byte) (rgba >>> 24);
                    row[p++] = (byte) (rgba >>> 16);
                    row[p++] = (byte) (rgba >>> 8);
                    if (includeAlpha) row[p++] = (byte) rgba;
                }
                deflated.write(row);
            }
            deflated.finish();
            writeChunk(out, "IDAT", data.toByteArray());
            writeChunk(out, "IEND", new byte[0]);
            out.flush();
        }

        private static void writeChunk(DataOutputStream out, String type, byte[] body) throws IOException {
            byte[] name = type.getBytes("US-ASCII");
            CRC32 crc = new CRC32();
            crc.update(name);
            crc.update(body);
            out.writeInt(body.length);
            out.write(name);
            out.write(body);
            out.writeInt((int) crc.getValue());
        }

        public void dispose() {
            deflater.end();
        }
    }
}
