/*
 * Static helpers that serve several unrelated callers. The Parcel writers frame each field with a
 * header int that carries the field id, followed by a size slot; the field body is written next,
 * and the slot is then patched with the body's byte length. Other helpers do zlib deflate and
 * inflate, little-endian byte I/O and recursive zip archiving of a directory tree. The rest cover
 * army cost formulas, scaling of logical coordinates to the back buffer, a timed highlight
 * animation and midpoint displacement. The highlight shares the static pendingKey, startTime and
 * regionAtlas fields, and it clears pendingKey itself once the key expires.
 */
package app.util;

import app.core.AppSupport;
import app.effects.FadeEffect;
import app.editor.TextUtil;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.ActivityBridge;
import app.editor.LinkTooltips;
import app.editor.UiDraw;
import campaign.units.ArmyComposition;
import clock.TimeSource;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Rectangle;
import app.util.MathUtil;
import reflect.ReflectionException;
import runtime.ClassReference;
import app.base.Objects2;
import app.core.Align;
import types.KClass;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Instances exist only to supply TimeSource; every other member is static.
 */
public final class ParcelZipUtil implements TimeSource {
    public static Boolean enabledFlag;
    public static Context appContext;
    /**
     * Resolves the highlight rectangle for pendingKey; drawPendingHighlight draws nothing while
     * this is null.
     */
    public static LinkTooltips regionAtlas;
    public static String pendingKey;
    /**
     * Compared against System.nanoTime, so it must be set from nanoTime when pendingKey is
     * assigned.
     */
    public static long startTime;

    /**
     * Example: total 10 and support 3 give 10*200 + 3*2000 = 8000; the L suffixes keep both
     * products in long arithmetic.
     */
    public static long calcSupportAndTotalCost(ArmyComposition composition) {
        long supportCost = composition.support * 2000L;
        return (composition.getTotal() * 200L) + supportCost;
    }

    /**
     * OR-ing with -65536 sets all upper 16 bits, so only the low 16 bits of fieldId survive. The
     * zero is a size placeholder, and the returned position (the body start) must be passed to
     * patchSizeHeader.
     */
    public static int writeSizeHeader(Parcel parcel, int fieldId) {
        parcel.writeInt(fieldId | -65536);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /**
     * Example: 4 artillery and 5 siege give 200 + 200 = 400.
     */
    public static long calcArtilleryAndSiegeCost(ArmyComposition composition) {
        long artilleryCost = composition.artillery * 50L;
        return (composition.siege * 40L) + artilleryCost;
    }

    /**
     * Level 1 favours speed over ratio. Closing the stream in try-with-resources flushes the final
     * compressed block before toByteArray. A Deflater passed in is not ended by the stream, so
     * end() frees it.
     */
    public static byte[] deflate(byte[] data) throws IOException {
        Deflater deflater = new Deflater(1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflaterStream = new DeflaterOutputStream(out, deflater)) {
            deflaterStream.write(data);
        } finally {
            deflater.end();
        }
        return out.toByteArray();
    }

    /**
     * The multiply happens in int before the float cast; example: logical width 1000, back buffer
     * 2000, x 300 gives 600.
     */
    public static int toBackBufferX(int x) {
        return (int) ((float) (AppSupport.graphics.getBackBufferWidth() * x) / (float) AppSupport.graphics.getWidth());
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float) Math.sqrt((dx * dx) + (dy * dy));
    }

    /**
     * firstStr must be as long as secondStr or one char longer, otherwise it throws; example:
     * "ace" and "bd" give "abcde".
     */
    public static String interleave(String firstStr, String secondStr) {
        int diff = firstStr.length() - secondStr.length();
        if (diff < 0 || diff > 1) {
            throw new IllegalArgumentException("Invalid input received");
        }
        int length = firstStr.length();
        int total = secondStr.length() + length;
        StringBuilder builder = new StringBuilder(total);
        for (int index = 0; index < firstStr.length(); index++) {
            builder.append(firstStr.charAt(index));
            if (secondStr.length() > index) {
                builder.append(secondStr.charAt(index));
            }
        }
        return builder.toString();
    }

    public static int toBackBufferY(int y) {
        return (int) ((float) (AppSupport.graphics.getBackBufferHeight() * y) / (float) AppSupport.graphics.getHeight());
    }

    /**
     * Integer division; example: total 4 gives (8+10)/3 = 6, total 0 gives 3.
     */
    public static int calcSlotCount(ArmyComposition composition) {
        return Math.max(1, (((composition.getTotal() * 2) + 10) / 3));
    }

    /**
     * read may return fewer bytes than asked, so it loops until the buffer is full. End of stream
     * first throws. Size 0 returns an empty array without reading.
     */
    public static byte[] readFully(InputStream stream, int size) throws IOException {
        byte[] buffer = new byte[size];
        int position = 0;
        while (position < size) {
            int read = stream.read(buffer, position, size - position);
            if (read < 0) {
                String message = TextUtil.withNumber(size, "Not enough bytes to read: ");
                throw new IllegalStateException(message);
            }
            position += read;
        }
        return buffer;
    }

    /**
     * expected counts compressed bytes taken from the stream, while outLen is the fixed size of
     * the decompressed result; written tracks how much of out is filled.
     */
    public static byte[] inflateExact(FileInputStream stream, int expected, int outLen) throws IOException {
        Inflater inflater = new Inflater();
        byte[] out;
        try {
            out = new byte[outLen];
            int consumed = 0;
            byte[] inBuf = new byte[2048];
            int written = 0;
            // The loop stops once the stream's zlib data ends, a preset dictionary is demanded, or
            // expected input bytes have been consumed.
            while (!inflater.finished() && !inflater.needsDictionary() && consumed < expected) {
                int read = stream.read(inBuf, 0, Math.min(inBuf.length, expected - consumed));
                if (read < 0) {
                    String msg = "Invalid zip data. Stream ended after " + consumed + " bytes. Expected " + expected + " bytes";
                    throw new IllegalStateException(msg);
                }
                inflater.setInput(inBuf, 0, read);
                int remaining = outLen - written;
                try {
                    // Each chunk is inflated once into the remaining output space; a corrupt
                    // stream surfaces as IllegalStateException carrying the DataFormatException
                    // message.
                    written += inflater.inflate(out, written, remaining);
                    consumed += read;
                } catch (DataFormatException e) {
                    String errorMessage = e.getMessage();
                    throw new IllegalStateException(errorMessage);
                }
            }
            // All three checks run after the loop, so a short stream and trailing or unfinished data
            // are all rejected rather than returning a partly filled array.
            if (consumed != expected) {
                String msg=("Didn't read enough bytes during decompression. expected=" + expected + " actual=" + consumed);
                throw new IllegalStateException(msg);
            }
            if (!inflater.finished()) {
                throw new IllegalStateException("Inflater did not finish");
            }
            if (written != outLen) {
                throw new IllegalStateException("Decompressed size mismatch. expected=" + outLen + " actual=" + written);
            }
        } finally {
            // Runs on every path, including the thrown ones, so the inflater's native memory is
            // always released.
            inflater.end();
        }
        return out;
    }

    public static void drawPendingHighlight(SpriteBatch batch) {
        // The pending key expires 2.85 s after startTime.
        String keyToShow = pendingKey == null ? null: (((float)(System.nanoTime() - startTime)/1000000000.0F) > 2.85F ? (pendingKey = null): ParcelZipUtil.pendingKey);
        if (keyToShow == null || regionAtlas == null) {
            return;
        }
        // The highlight starts 0.25 s after startTime. The expiry at 2.85 s elapsed is t = 2.6,
        // which is exactly the end of the 2.1–2.6 fade-out range below.
        float t = ((float) (System.nanoTime() - startTime) / 1_000_000_000) - 0.25f;
        if (t < 0) {
            return;
        }
        Rectangle rect = null;
        // A failed lookup is treated like a missing rectangle, so the frame simply draws nothing.
        try {
            rect = regionAtlas.findHighlightRect(keyToShow);
        } catch (RuntimeException ignored) {
        }
        if (rect == null || rect.width <= 0 || rect.height <= 0) {
            return;
        }
        // Rounding can turn a sub-pixel width or height into 0, hence the second size check.
        int rx = Math.round(rect.x);
        int ry = Math.round(rect.y);
        int rw = Math.round(rect.width);
        int rh = Math.round(rect.height);
        if (batch == null || rw <= 0 || rh <= 0) {
            return;
        }

        Color hl = UiDraw.highlightColor;
        float fadeIn  = FadeEffect.saturate(t / 0.12f);
        float fadeOut = 1f - FadeEffect.inverseLerpClamped(2.1f, 2.6f, t);
        float alpha = fadeIn * fadeOut;
        // Near-zero alpha skips both borders for this frame.
        if (alpha <= 0.01f) {
            return;
        }
        // Solid border plus a pulse travelling outward (0.8 s loop).
        int baseBorder = Math.max(2, UiDraw.scaledDp(2));
        drawBorder(alpha, rx - baseBorder, ry - baseBorder, rw + baseBorder * 2, rh + baseBorder * 2, baseBorder, hl, batch);

        float cycle = 0.8f;
        // phase runs from 0 to 1 every 0.8 s; example: t = 1.0 gives 0.2/0.8 = 0.25, so pulseAlpha
        // = alpha * 0.75 * 0.85.
        float phase = (t % cycle) / cycle;
        float inflate = FadeEffect.easeOut(phase);
        float travel = UiDraw.scaledDp(12) * inflate;
        float pulseAlpha = alpha * (1f - phase) * 0.85f;
        // The pulse ring starts just outside the solid border and moves out by up to scaledDp(12)
        // pixels as phase grows.
        int pulseInset = baseBorder + Math.round(travel);
        int pulseBorder = Math.max(1, UiDraw.scaledDp(2));
        drawBorder(pulseAlpha, rx - pulseInset, ry - pulseInset, rw + pulseInset * 2, rh + pulseInset * 2, pulseBorder, hl, batch);

        batch.setColor(Color.WHITE);
    }

    /**
     * Draws four strips of thickness t from a one-pixel image: full-width strips at y and y+h-t,
     * and two side columns of height h-2t between them, so corners are covered once.
     */
    public static void drawBorder(float alpha, int x, int y, int w, int h, int t, Color hl, SpriteBatch batch) {
        if (alpha <= 0.004f) {
            return;
        }
        batch.setColor(hl.r, hl.g, hl.b, hl.a * alpha);
        LazyTexture tex = ImageManager.getImage(ImageAssets.pixelImage);
        tex.drawAtSize(batch, x, y, w, t);
        tex.drawAtSize(batch, x, y + h - t, w, t);
        tex.drawAtSize(batch, x, y + t, t, h - t * 2);
        tex.drawAtSize(batch, x + w - t, y + t, t, h - t * 2);
    }

    /**
     * Byte i is shifted left by 8*i, and masking with 0xFF stops sign extension; example: bytes
     * 0x34, 0x12 with size 2 give 0x1234.
     */
    public static long readLittleEndianLong(InputStream stream, int size) throws IOException {
        byte[] buffer = readFully(stream, size);
        long value = 0L;
        for (int i = 0; i < size; i++) {
            value += (long) (buffer[i] & 0xFF) << (i * 8);
        }
        return value;
    }

    /**
     * Example: 10 infantry and 2 cavalry give 1500 + 360 = 1860.
     */
    public static float calcUnitStrength(ArmyComposition composition) {
        float sum1 = composition.infantry * 150f;
        float sum2 = sum1 + (composition.artillery * 90f);
        float sum3 = sum2 + (composition.cavalry * 180f);
        float sum4 = sum3 + (composition.siege * 60f);
        return sum4 + (composition.support * 30f);
    }

    /**
     * xs and ys at lo and hi must already be set. The recursion fills the index halfway between
     * them, then recurses into both halves with depth-1. It stops at depth 0 or when no index lies
     * between lo and hi.
     */
    public static void displaceMidpoints(float[] xs, float[] ys, int lo, int hi, float amplitude, float yAmplitude, float roughness, int depth, long seed, int segments) {
        if (depth <= 0 || hi - lo <= 1) {
            return;
        }
        int mid = (lo + hi) / 2;
        float mx = (xs[lo] + xs[hi]) * 0.5f;
        float my = (ys[lo] + ys[hi]) * 0.5f;
        float t = (float) mid / (segments - 1);
        // falloff is 0 at both ends of the line and 1 at its centre; example: segments 9, mid 2
        // gives t 0.25, falloff 0.5 and 0.25 after squaring.
        float falloff = Math.min(t, 1f - t) * 2f;
        // Deterministic pseudo-random offset from seed, depth and endpoints,
        // clamped to 40% of the edge length.
        float edgeLen = distance(xs[lo], ys[lo], xs[hi], ys[hi]);
        // The offset depends only on seed, depth, lo and hi, so the same seed always reproduces
        // the same line.
        long state = (((seed * 6364136223846793005L + 1442695040888963407L) ^ ((long) depth * 2654435761L)) * 6364136223846793005L + 1442695040888963407L) ^ ((long) lo * 2246822519L) ^ ((long) hi * 3266489917L);
        state = state * 6364136223846793005L + 1442695040888963407L;
        // Keeps the low 31 bits as a value in [0,1], which is then mapped to [-1,1].
        float perp = (float) (state & Integer.MAX_VALUE) / Integer.MAX_VALUE;
        float value = MathUtil.scaleDisplacement(perp * 2f - 1f, roughness, edgeLen, falloff * falloff);
        // The clamp to ±40% of the edge is applied before the amplitude scaling, so amplitudes
        // above 1 can push the point further.
        float maxPdisp = edgeLen * 0.4f;
        if (value > maxPdisp) {
            value = maxPdisp;
        }
        if (value < -maxPdisp) {
            value = -maxPdisp;
        }
        xs[mid] = mx + (value * amplitude);
        ys[mid] = my + (value * yAmplitude);
        displaceMidpoints(xs, ys, lo, mid, amplitude, yAmplitude, roughness, depth - 1, seed, segments);
        displaceMidpoints(xs, ys, mid, hi, amplitude, yAmplitude, roughness, depth - 1, seed, segments);
    }

    @Override
    public long now() {
        // Milliseconds since boot, including deep sleep.
        return SystemClock.elapsedRealtime();
    }

    /**
     * A null value writes nothing at all, not even the header, so the field is simply absent.
     */
    public static void writeParcelable(Parcel parcel, int fieldId, Parcelable value, int flags) {
        if (value == null) {
            return;
        }
        int start = writeSizeHeader(parcel, fieldId);
        value.writeToParcel(parcel, flags);
        patchSizeHeader(parcel, start);
    }

    public static void writeStringField(Parcel parcel, int fieldId, String value) {
        if (value == null) {
            return;
        }
        int start = writeSizeHeader(parcel, fieldId);
        parcel.writeString(value);
        patchSizeHeader(parcel, start);
    }

    /**
     * Writes the count, then a per-item int: 0 for null, otherwise a slot that is temporarily 1
     * and then overwritten with the item's body length. Example: an item writing 12 bytes is
     * prefixed with 12.
     */
    public static void writeParcelableArray(Parcel parcel, int fieldId, Parcelable[] values, int flags) {
        if (values == null) {
            return;
        }
        int start = writeSizeHeader(parcel, fieldId);
        int length = values.length;
        parcel.writeInt(length);
        for (int i = 0; i < length; i++) {
            Parcelable item = values[i];
            if (item == null) {
                parcel.writeInt(0);
            } else {
                int sizePos = parcel.dataPosition();
                parcel.writeInt(1);
                int bodyStart = parcel.dataPosition();
                item.writeToParcel(parcel, flags);
                int end = parcel.dataPosition();
                parcel.setDataPosition(sizePos);
                parcel.writeInt(end - bodyStart);
                parcel.setDataPosition(end);
            }
        }
        patchSizeHeader(parcel, start);
    }

    /**
     * The size slot written by writeSizeHeader sits 4 bytes before headerPos. Example: header at
     * 100, cursor at 140 writes 40 at 96, then returns to 140.
     */
    public static void patchSizeHeader(Parcel parcel, int headerPos) {
        int dataPosition = parcel.dataPosition();
        parcel.setDataPosition(headerPos - 4);
        parcel.writeInt(dataPosition - headerPos);
        parcel.setDataPosition(dataPosition);
    }

    /**
     * low must be in 0..65535; a negative low would set the upper bits and overwrite high.
     */
    public static void writePackedShorts(Parcel parcel, int low, int high) {
        parcel.writeInt(low | (high << 16));
    }

    /**
     * getDeclaredConstructor matches the exact parameter types and includes non-public
     * constructors; both lookup failures are rethrown as ReflectionException naming the class.
     */
    public static ActivityBridge getConstructorWrapper(Class type, Class... paramTypes) throws ReflectionException {
        try {
            return new ActivityBridge(type.getDeclaredConstructor(paramTypes));
        } catch (SecurityException e) {
            throw new ReflectionException("Security violation while getting constructor for class: " + type.getName(), e);
        } catch (NoSuchMethodException e) {
            throw new ReflectionException("Constructor not found for class: " + type.getName(), e);
        }
    }

    /**
     * Same layout as writeParcelableArray, but items are always written with flags 0. An element
     * that is not Parcelable throws ClassCastException after earlier items are already in the
     * parcel.
     */
    public static void writeParcelableList(Parcel parcel, int fieldId, List list) {
        if (list == null) {
            return;
        }
        int start = writeSizeHeader(parcel, fieldId);
        int size = list.size();
        parcel.writeInt(size);
        for (int i = 0; i < size; i++) {
            Parcelable item = (Parcelable) list.get(i);
            if (item == null) {
                parcel.writeInt(0);
            } else {
                int sizePos = parcel.dataPosition();
                parcel.writeInt(1);
                int bodyStart = parcel.dataPosition();
                item.writeToParcel(parcel, 0);
                int end = parcel.dataPosition();
                parcel.setDataPosition(sizePos);
                parcel.writeInt(end - bodyStart);
                parcel.setDataPosition(end);
            }
        }
        patchSizeHeader(parcel, start);
    }

    /**
     * kClass must be a ClassReference or the cast fails; non-primitive classes are returned
     * unchanged.
     */
    public static final Class toWrapperClass(KClass kClass) {
        Objects2.checkNotNull(kClass, "<this>");
        Class type = ((ClassReference) kClass).getJavaClass();
        if (!type.isPrimitive()) {
            return type;
        }
        switch (type.getName()) {
            case "double":
                type = Double.class;
                break;
            case "int":
                type = Integer.class;
                break;
            case "byte":
                type = Byte.class;
                break;
            case "char":
                type = Character.class;
                break;
            case "long":
                type = Long.class;
                break;
            case "void":
                type = Void.class;
                break;
            case "boolean":
                type = Boolean.class;
                break;
            case "float":
                type = Float.class;
                break;
            case "short":
                type = Short.class;
                break;
        }
        return type;
    }

    /**
     * Scaling is needed only when logical and back-buffer sizes differ; otherwise the arguments
     * pass straight through.
     */
    public static void setScissor(int x, int y, int w, int h) {
        if (AppSupport.graphics.getWidth() != AppSupport.graphics.getBackBufferWidth()
                || AppSupport.graphics.getHeight() != AppSupport.graphics.getBackBufferHeight()) {
            AppSupport.primaryStore.glScissor(toBackBufferX(x), toBackBufferY(y), toBackBufferX(w), toBackBufferY(h));
            return;
        }
        AppSupport.primaryStore.glScissor(x, y, w, h);
    }

    /**
     * Writes the lowest size bytes, least significant first, and drops any higher bits; example:
     * 0x1234 with size 2 writes 0x34, 0x12.
     */
    public static void writeLittleEndian(ByteArrayOutputStream stream, long value, int size) throws IOException {
        byte[] bytes = new byte[size];
        for (int index = 0; index < size; index++) {
            int shift = index * 8;
            byte b = (byte) ((value >> shift) & 0xFF);
            bytes[index] = b;
        }
        stream.write(bytes);
    }

    public static void writeShortLittleEndian(ByteArrayOutputStream stream, int value) throws IOException {
        writeLittleEndian(stream, value, 2);
    }

    /**
     * Entry names are prefix plus the child's name, and subdirectories recurse with path + "/" as
     * the new prefix. A null listing adds nothing. One 8 KB buffer is reused for every file at
     * this level.
     */
    public static void addDirectoryToZip(FileHandle dir, String prefix, ZipOutputStream stream) throws IOException {
        FileHandle[] children = dir.list();
        if (children == null) {
            return;
        }
        byte[] buffer = new byte[8192];
        for (FileHandle child : children) {
            String path = Align.builderOf(prefix).append(child.file().getName()).toString();
            if (child.isDirectory()) {
                stream.putNextEntry(new ZipEntry(com.esotericsoftware.kryonet.a_2.h(path, "/")));
                stream.closeEntry();
                addDirectoryToZip(child, path + "/", stream);
            } else {
                stream.putNextEntry(new ZipEntry(path));
                // try-with-resources closes each file's input before its entry is closed, even
                // when a read fails.
                try (BufferedInputStream input = new BufferedInputStream(child.read())) {
                    while (true) {
                        int read = input.read(buffer);
                        if (read <= 0) {
                            break;
                        }
                        stream.write(buffer, 0, read);
                    }
                }
                stream.closeEntry();
            }
        }
    }
}
