/*
 * Tells an image's format from its first bytes, says whether the game's own decoder reads that
 * format, and finds the EXIF orientation of a JPEG so a photo can be turned upright.
 */
package ru.nortarex.david.cgs.platform;

public final class ImageSniff {

    private ImageSniff() {
    }

    /** The format name ("PNG", "JPEG", "GIF", "BMP", "WEBP", "HEIC", "AVIF", "TIFF"), or null if unknown. */
    public static String format(byte[] b) {
        if (b == null || b.length < 4) return null;
        if (starts(b, 0, 0x89, 'P', 'N', 'G')) return "PNG";
        if (starts(b, 0, 0xFF, 0xD8, 0xFF)) return "JPEG";
        if (starts(b, 0, 'G', 'I', 'F', '8')) return "GIF";
        if (starts(b, 0, 'B', 'M')) return "BMP";
        if (starts(b, 0, 'I', 'I', 42, 0) || starts(b, 0, 'M', 'M', 0, 42)) return "TIFF";
        if (b.length >= 12 && starts(b, 0, 'R', 'I', 'F', 'F') && starts(b, 8, 'W', 'E', 'B', 'P')) return "WEBP";
        if (b.length >= 12 && starts(b, 4, 'f', 't', 'y', 'p')) {
            String brand = new String(b, 8, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
            if (brand.startsWith("avi")) return "AVIF";
            if (brand.startsWith("hei") || brand.startsWith("hev") || brand.equals("mif1") || brand.equals("msf1")) return "HEIC";
        }
        return null;
    }

    /** Whether the game's image decoder (libGDX Pixmap) reads this format. */
    public static boolean gameReadable(String format) {
        return "PNG".equals(format) || "JPEG".equals(format) || "BMP".equals(format);
    }

    /**
     * The EXIF orientation (1 to 8) stored in a JPEG's APP1 segment, or 0 when the bytes are not a
     * JPEG or carry no orientation.
     */
    public static int jpegOrientation(byte[] b) {
        if (b == null || !starts(b, 0, 0xFF, 0xD8)) return 0;
        int pos = 2;
        while (pos + 4 <= b.length && (b[pos] & 0xFF) == 0xFF) {
            int marker = b[pos + 1] & 0xFF;
            int length = u16(b, pos + 2, false);
            // Start of scan: the metadata segments are over.
            if (marker == 0xDA || length < 2) return 0;
            int start = pos + 4;
            if (marker == 0xE1 && start + 14 <= b.length && starts(b, start, 'E', 'x', 'i', 'f', 0, 0)) {
                return exifOrientation(b, start + 6, Math.min(b.length, pos + 2 + length));
            }
            pos += 2 + length;
        }
        return 0;
    }

    private static int exifOrientation(byte[] b, int tiff, int end) {
        boolean little = b[tiff] == 'I';
        long ifdAt = tiff + u32(b, tiff + 4, little);
        if (ifdAt + 2 > end) return 0;
        int ifd = (int) ifdAt;
        int count = u16(b, ifd, little);
        for (int i = 0; i < count; i++) {
            int entry = ifd + 2 + i * 12;
            if (entry + 12 > end) return 0;
            if (u16(b, entry, little) == 0x0112) {
                int value = u16(b, entry + 8, little);
                return value >= 1 && value <= 8 ? value : 0;
            }
        }
        return 0;
    }

    private static boolean starts(byte[] b, int offset, int... magic) {
        if (offset + magic.length > b.length) return false;
        for (int i = 0; i < magic.length; i++) {
            if ((b[offset + i] & 0xFF) != magic[i]) return false;
        }
        return true;
    }

    private static int u16(byte[] b, int at, boolean little) {
        int x = b[at] & 0xFF, y = b[at + 1] & 0xFF;
        return little ? (y << 8) | x : (x << 8) | y;
    }

    private static long u32(byte[] b, int at, boolean little) {
        long hi = u16(b, at, little), lo = u16(b, at + 2, little);
        return little ? (lo << 16) | hi : (hi << 16) | lo;
    }
}
