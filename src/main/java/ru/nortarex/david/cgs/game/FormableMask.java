/*
 * Builds a one-bit-per-pixel shape mask from a PNG-like image, crops a raw bit array to the
 * bounding box of its set bits, tests points against the mask, and writes it back out as an image.
 * load decodes pixels into a row-major long[] bit set, crop produces a FormableMask placed by
 * origin within a larger full area, and containsPoint translates full-area coordinates into that
 * local box. Every bit array uses the same layout: pixel (x, y) is bit index y*width+x, stored in
 * word index>>>6 at bit index&63.
 */
package ru.nortarex.david.cgs.game;

import app.core.AppSupport;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import app.render2.PngWriter;

import java.nio.ByteBuffer;

public final class FormableMask {

    /**
     * Size of the whole area the mask sits in; width and height below cover only the stored box
     * starting at originX/originY.
     */
    public final int fullWidth;
    public final int fullHeight;

    public final int originX;
    public final int originY;
    public final int width;
    public final int height;
    /**
     * Row-major bit set of width*height pixels, shared by reference with the array passed in, so
     * later writes to that array change this mask.
     */
    public final long[] bits;
    /**
     * Count of set pixels, computed once in the constructor, so it goes stale if bits is modified
     * afterwards.
     */
    public final int bitCount;

    public FormableMask(int fullWidth, int fullHeight, int originX, int originY, int width, int height, long[] bits) {
        this.fullWidth = fullWidth;
        this.fullHeight = fullHeight;
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
        this.bits = bits;
        int count = 0;
        for (long word : bits) {
            count += Long.bitCount(word);
        }
        this.bitCount = count;
    }

    /**
     * Returns null when the file is missing or decodes to a non-positive size. A fullWidth or
     * fullHeight of zero or less is replaced by origin plus image size, so a 40-wide image at
     * originX 10 gets fullWidth 50. Both pixmaps are disposed on every path, including returns and
     * exceptions.
     */
    public static FormableMask load(FileHandle file, int fullWidth, int fullHeight, int originX, int originY) {
        if (!file.exists()) return null;
        Pixmap pixmap = new Pixmap(file);
        Pixmap converted = null;
        try {
            Pixmap nativePixmap = pixmap;
            int w = nativePixmap.getWidth();
            int h = nativePixmap.getHeight();
            if (w <= 0 || h <= 0) return null;
            Pixmap source;
            int bytesPerPixel;
            // pixel formats are distinguished by their ordinal
            switch (pixmap.getFormat().ordinal()) {
                // Ordinals 0, 2, 5 and 6 are read in place at 1, 2, 3 and 4 bytes per pixel.
                case 0:
                    source = pixmap;
                    bytesPerPixel = 1;
                    break;
                case 2:
                    source = pixmap;
                    bytesPerPixel = 2;
                    break;
                case 5:
                    source = pixmap;
                    bytesPerPixel = 3;
                    break;
                case 6:
                    source = pixmap;
                    bytesPerPixel = 4;
                    break;
                default:
                    // any other format is redrawn into an RGBA8888 copy
                    converted = new Pixmap(w, h, Pixmap.Format.RGBA8888);
                    converted.setBlending(Pixmap.Blending.None);
                    converted.drawPixmap(pixmap, 0, 0);
                    source = converted;
                    bytesPerPixel = 4;
            }
            // Rounds the pixel count up to whole 64-bit words, for example 10x10 = 100 pixels
            // needs (100+63)>>>6 = 2 words.
            long[] bits = new long[(int) (((long) w * h + 63) >>> 6)];
            // A duplicate is used so repositioning does not move the pixmap's own buffer position.
            // Each row is located at y*w*bytesPerPixel, which assumes rows are packed without
            // padding.
            ByteBuffer pixels = source.getPixels().duplicate();
            byte[] row = new byte[w * bytesPerPixel];
            for (int y = 0; y < h; y++) {
                int rowBase = y * w;
                pixels.position(rowBase * bytesPerPixel);
                pixels.get(row);
                switch (bytesPerPixel) {
                    case 1:
                        for (int x = 0; x < w; x++) {
                            // A negative signed byte means the value is at least 0x80.
                            if (row[x] < 0) setBit(rowBase + x, bits);
                        }
                        break;
                    case 2:
                        for (int x = 0, i = 0; x < w; x++, i += 2) {
                            // Both bytes must have their top bit set for the pixel to count.
                            if ((row[i] & row[i + 1]) < 0) setBit(rowBase + x, bits);
                        }
                        break;
                    case 3:
                        for (int x = 0, i = 0; x < w; x++, i += 3) {
                            // mask bit is set when any channel is >= 0x80
                            if ((row[i] | row[i + 1] | row[i + 2]) < 0) setBit(rowBase + x, bits);
                        }
                        break;
                    case 4:
                        for (int x = 0, i = 0; x < w; x++, i += 4) {
                            // mask bit is set when alpha is >= 0x80 and any color channel is >= 0x80
                            if ((row[i + 3] & (row[i] | row[i + 1] | row[i + 2])) < 0) setBit(rowBase + x, bits);
                        }
                        break;
                }
            }
            int fw = fullWidth > 0 ? fullWidth : originX + w;
            int fh = fullHeight > 0 ? fullHeight : originY + h;
            return new FormableMask(fw, fh, originX, originY, w, h, bits);
        } finally {
            if (converted != null) converted.dispose();
            pixmap.dispose();
        }
    }

    public static void setBit(int index, long[] bits) {
        bits[index >>> 6] |= 1L << (index & 63);
    }

    /**
     * Finds the bounding box of set bits within the first width*height bits and copies that box
     * into a new mask whose full size is width x height. Returns null for null input, non-positive
     * sizes or no set bits. Bits past the area or past the array are ignored.
     */
    public static FormableMask crop(long[] bits, int width, int height) {
        if (bits == null || width <= 0 || height <= 0) return null;
        long area = (long) width * height;
        int words = (int) Math.min(bits.length, (area + 63) >>> 6);
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
        int maxX = -1, maxY = -1;
        for (int i = 0; i < words; i++) {
            long word = bits[i];
            long base = (long) i << 6;
            if (area - base < 64) word &= (1L << (area - base)) - 1;
            if (word == 0) continue;
            long idxLo = base + Long.numberOfTrailingZeros(word);
            long idxHi = base + 63 - Long.numberOfLeadingZeros(word);
            if (idxLo >= area) continue;
            if (idxHi >= area) idxHi = area - 1;
            int yLo = (int) (idxLo / width);
            int yHi = (int) (idxHi / width);
            if (yLo < minY) minY = yLo;
            if (yHi > maxY) maxY = yHi;
            // When a word's lowest and highest set bits fall in one row, they give that row's x
            // extent directly. Otherwise every set bit is visited: with width 10 and bits 3 and 15
            // set, the rows differ (0 and 1), so x values 3 and 5 are each checked.
            if (yLo == yHi) {
                int xLo = (int) (idxLo % width);
                int xHi = (int) (idxHi % width);
                if (xLo < minX) minX = xLo;
                if (xHi > maxX) maxX = xHi;
            } else {
                long t = word;
                while (t != 0) {
                    int b = Long.numberOfTrailingZeros(t);
                    // Clears the lowest set bit so the loop visits each set bit once.
                    t &= t - 1;
                    long idx = base + b;
                    if (idx >= area) break;
                    int x = (int) (idx % width);
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                }
            }
        }
        if (maxX < 0 || maxY < 0) return null;
        int subW = maxX - minX + 1;
        int subH = maxY - minY + 1;
        long[] sub = new long[(int) (((long) subW * subH + 63) >>> 6)];
        for (int y = minY; y <= maxY; y++) {
            long rowSrc = (long) y * width;
            int rowDst = (y - minY) * subW;
            for (int x = minX; x <= maxX; x++) {
                long i = rowSrc + x;
                int wi = (int) (i >>> 6);
                // Stops the row once the source array runs out, matching the words limit used in
                // the scan.
                if (wi >= words) break;
                if ((bits[wi] & 1L << (i & 63)) != 0) {
                    int d = rowDst + (x - minX);
                    sub[d >>> 6] |= 1L << (d & 63);
                }
            }
        }
        return new FormableMask(width, height, minX, minY, subW, subH, sub);
    }

    /**
     * Takes coordinates in the full area, so anything outside the stored box is false rather than
     * an index error.
     */
    public final boolean containsPoint(int x, int y) {
        int dx = x - this.originX;
        int dy = y - this.originY;
        if (dx < 0 || dy < 0 || dx >= this.width || dy >= this.height) return false;
        int index = dy * this.width + dx;
        return (this.bits[index >>> 6] & 1L << (index & 63)) != 0;
    }

    /**
     * Takes local box coordinates with no range check, so out-of-range values can hit the wrong
     * bit or throw.
     */
    public final boolean getBit(int x, int y) {
        int index = y * width + x;
        return (bits[index >>> 6] & 1L << (index & 63)) != 0;
    }

    /**
     * Creates missing parent directories and writes set pixels as 0xFF in all four bytes and clear
     * pixels as all zero. Any failure is logged and reported as false, and the pixmap is always
     * disposed.
     */
    /** Same as save. */
    public final boolean saveTo(FileHandle file) {
        return save(file);
    }

    public final boolean save(FileHandle file) {
        if (file == null || width <= 0 || height <= 0) return false;
        Pixmap pixmap = null;
        try {
            FileHandle parent = file.parent();
            if (parent != null) parent.mkdirs();
            pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
            // With blending off, drawing stores the exact bytes instead of mixing them with what
            // is already there.
            pixmap.setBlending(Pixmap.Blending.None);
            ByteBuffer pixels = pixmap.getPixels().duplicate();
            byte[] row = new byte[width * 4];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    byte shade = getBit(x, y) ? (byte) 0xFF : (byte) 0;
                    int pixel = x << 2;
                    row[pixel] = shade;
                    row[pixel + 1] = shade;
                    row[pixel + 2] = shade;
                    row[pixel + 3] = shade;
                }
                pixels.position(y * width * 4);
                pixels.put(row);
            }
            PngWriter.writePng(file, pixmap);
            return true;
        } catch (Throwable exception) {
            AppSupport.platformConfig.error("FormableMask", "Failed to write mask " + file.path() + ": " + exception);
            return false;
        } finally {
            if (pixmap != null) pixmap.dispose();
        }
    }
}
