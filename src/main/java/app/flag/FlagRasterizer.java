/*
 * Composes flag images as arrays of 0xRRGGBBAA ints for a SkinState. composeFlag picks a source
 * image by skin kind, builds or reuses a cached base layer, then draws each layer shape and a
 * fixed-size mask over a copy of that layer. Source images come from rasterizeFlag, which either
 * scales a CPU pixmap through loadScaledPixels or draws a GPU texture into a frame buffer and
 * reads it back. Both image paths end in resampleInto, which flattens alpha onto white. The
 * instance fields hold the per-size index buffers and the returned arrays, so each compose call
 * overwrites the previous result, and the static batch is shared by every GL read-back.
 */
package app.flag;

import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.LayoutMath;
import app.editor2.RenderContextHolder;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.Texture;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.Pixmap;

/**
 * Turns a {@link SkinState} into RGBA pixels ({@code 0xRRGGBBAA} ints): the base layer is
 * either drawn from the skin's pattern and palette or scaled from a source flag image, then
 * the skin's layers and mask are drawn on top.
 *
 * <p>Source flag images are read either from a pixmap on the CPU or, for GPU-only textures,
 * by drawing them into a frame buffer and reading the pixels back.
 */
public final class FlagRasterizer {

    // ------------------------------------------------------------------
    // 1. SCRATCH + CACHE FIELDS
    // ------------------------------------------------------------------

    // The buffers below are reused between composites and only reallocated when the size changes.

    /** Per-pixel pattern index of the main colour. */
    public byte[] primaryIndex;
    /** Per-pixel pattern index of the colour blended in along pattern edges. */
    public byte[] secondaryIndex;
    /** 0..255 weight of {@link #secondaryIndex} in each pixel. */
    public byte[] blendWeight;
    /** Sample count per pattern index (0..3) for one edge pixel, reused per pixel. */
    public final int[] histogram = new int[4];
    /** Pattern indices at the pixel corners, a (w+1)x(h+1) grid. */
    public byte[] distanceField;

    // Cache of the previous composite.
    /** Pattern the index buffers were built for. */
    public int cachedSourceHeight = -1;
    /** Source image the base layer was built from, or null if it was drawn from the pattern. */
    public Pixels cachedSource;
    /** Width the index buffers were built for. */
    public int cachedWidth = -1;
    /** Height the index buffers were built for. */
    public int cachedHeight = -1;

    /** Final pixels of the last composite: base layer + layers + mask. */
    public int[] finalBuffer;
    /** Base layer alone, so layer-only changes skip rebuilding it. */
    public int[] sampledBuffer;
    /** Size of {@link #sampledBuffer}. */
    public int bufferWidth = -1, bufferHeight = -1;
    /** Pattern the base layer was filled with, or -1 when it came from a source image. */
    public int lastSourceHeight = -1;
    /** Palette the base layer was filled with. */
    public final int[] cachedPalette = new int[4];
    /** Column lookup into the 192-wide mask. */
    public int[] columnMap;
    /**
     * Width that columnMap was built for; -1 forces a rebuild on the first masked compose.
     */
    public int cachedColumnCount = -1;

    /** Batch used to draw textures into the read-back frame buffer; created on first use. */
    public static SpriteBatch batch = null;

    /** Two-float scratch array. */
    public static final float[] scratch = new float[2];

    // ------------------------------------------------------------------
    // 2. PUBLIC CONTRACT
    // ------------------------------------------------------------------

    /**
     * A block of {@code width} x {@code height} RGBA pixels ({@code 0xRRGGBBAA}), row by row.
     */
    public static final class Pixels {
        public final int width;
        public final int height;
        /**
         * Indexed as y * width + x by resampleInto, so it must hold at least width * height
         * entries.
         */
        public final int[] argb;
        /** argb under the name the save and charm code read it by. */
        public final int[] pixels;
        /** argb under the name the flag editor compares images by. */
        public final int[] colors;

        /**
         * Stores the array reference as given, so later writes by the caller to that array show
         * through this object.
         */
        public Pixels(int width, int height, int[] argb) {
            this.width = width;
            this.height = height;
            this.argb = argb;
            this.pixels = argb;
            this.colors = argb;
        }
    }

    /**
     * Copies a pixmap into RGBA ints and resamples them to {@code tw}x{@code th}; a pixmap that
     * already fits inside that size keeps its own size. Pixmaps larger than twice the target, or
     * in a format other than Alpha/RGBA8888, are first drawn into a smaller working copy.
     *
     * @param source the source pixmap
     * @param tw     target width
     * @param th     target height
     */
    public static Pixels loadScaledPixels(Pixmap source, int tw, int th) {

        final Pixmap decodedPixmap = source;

        // Keep the source size when it already fits inside the target.
        tw = decodedPixmap.getWidth() <= tw && decodedPixmap.getHeight() <= th ? decodedPixmap.getWidth() : tw;
        th = decodedPixmap.getWidth() <= tw && decodedPixmap.getHeight() <= th ? decodedPixmap.getHeight() : th;

        final int decodedWidth = decodedPixmap.getWidth();
        final int decodedHeight = decodedPixmap.getHeight();
        // An Alpha source keeps a one-byte-per-pixel working format that the read-out loop below
        // expands to grey; every other format is normalised to RGBA8888 so it can be read as
        // big-endian ints.
        final boolean disputableFormat = source.getFormat() == Pixmap.Format.Alpha;
        final Pixmap.Format performantFormat = disputableFormat ? Pixmap.Format.Alpha : Pixmap.Format.RGBA8888;

        Pixmap work = source;
        final boolean disposeWork;
        // A source wider or taller than twice the larger target side is copied down first, and so
        // is any source whose format does not match. For example, a target of 64x32 gives a bound
        // of 128, so a 300x100 pixmap is copied into min(300,128) x min(100,64) = 128x64.
        final int bound = Math.max(tw, th) * 2;
        if (decodedWidth > bound || decodedHeight > bound || source.getFormat() != performantFormat) {
            final int downWidth  = Math.min(decodedWidth,  tw * 2);
            final int downHeight = Math.min(decodedHeight, th * 2);
            // Math.max(1, ...) keeps a zero target size from producing an empty working bitmap.
            work = new Pixmap(Math.max(1, downWidth), Math.max(1, downHeight), performantFormat);
            work.setBlending(Pixmap.Blending.None);
            work.setFilter(Pixmap.Filter.BiLinear);
            work.drawPixmap(decodedPixmap, 0, 0, decodedWidth, decodedHeight, 0, 0, work.getWidth(), work.getHeight());
            // Only a bitmap created here is disposed; the caller's source bitmap is never disposed
            // by this method.
            disposeWork = true;
        } else {
            disposeWork = false;
        }

        // Pull the working image into RGBA ints; an Alpha pixmap becomes opaque grey levels.
        final int workWidth = work.getWidth();
        final int workHeight = work.getHeight();
        final int[] argb = new int[workWidth * workHeight];
        final ByteBuffer pixels = work.getPixels();
        ((Buffer) pixels).position(0);
        // For Alpha, each byte fills the top three bytes and the low byte is 0xFF, so 0x80 becomes
        // 0x808080FF.
        if (disputableFormat) {
            for (int index = 0; index < argb.length; index++) {
                int channel = (pixels.get(index)) & 0xFF;
                argb[index] = (channel << 24) | (channel << 16) | (channel << 8) | 0xFF;
            }
        } else {
            // A big-endian view packs the R, G, B, A bytes into one 0xRRGGBBAA int. asIntBuffer
            // starts at the buffer's current position, which is why the position is reset to 0
            // first.
            pixels.order(ByteOrder.BIG_ENDIAN).asIntBuffer().get(argb, 0, argb.length);
        }
        ((Buffer) pixels).position(0);
        // The ints are already copied out of the bitmap, so the working copy can be released
        // before resampling.
        if (disposeWork) work.dispose();

        // Resample into a fresh buffer of the target size.
        final Pixels high = new Pixels(workWidth, workHeight, argb);
        final int[] scaled = new int[tw * th];

        // resampleInto flattens transparency onto white, so the returned pixels are opaque.
        resampleInto(high, scaled, tw, th);

        return new FlagRasterizer.Pixels(tw, th, scaled);
    }

    // ALPHA BLENDING

    /**
     * Moves the R, G and B bytes of {@code dst} toward those of {@code src} (both
     * {@code 0xRRGGBBAA}) by {@code mul}/255; the result is opaque. {@code mul <= 0} returns
     * {@code dst} and {@code mul >= 255} returns {@code src} unchanged.
     */
    public static int blendArgb(int dst, int src, int mul) {
        if (mul <= 0)   return dst;
        if (mul >= 255) return src;

        // Only the top three bytes are interpolated. The result's low byte is always 0xFF,
        // whatever the inputs' low bytes were.
        final int    dstA = dst >>> 24;
        final int    dstR = (dst >>> 16) & 0xFF;
        final int    dstG = (dst >>> 8) & 0xFF;

        // This is an integer lerp that truncates toward zero: a top byte going from 0x00 to 0xFF
        // with mul 128 gives 0 + 255*128/255 = 128.
        final int outA = dstA + (((src >>> 24)        - dstA) * mul / 255);
        final int outR = dstR + ((((src >>> 16) & 0xFF) - dstR) * mul / 255);
        final int outG = dstG + ((((src >>> 8) & 0xFF) - dstG) * mul / 255);

        return (outA << 24) | (outR << 16) | (outG << 8) | 0xFF;
    }

    /**
     * Same as {@link #blendArgb} but with a 0..256 weight applied by a shift:
     * {@code between <= 0} returns {@code sideA}, {@code between >= 256} returns {@code sideB}.
     */
    public static int blendPacked(int sideA, int sideB, int between) {
        if (between <= 0)   return sideA;
        if (between >= 256) return sideB;

        // The interpolation matches blendArgb but uses >> 8 instead of / 255. The shift rounds
        // negative steps down, so 0x00 to 0xFF at 128 gives 255*128>>8 = 127, and 0xFF to 0x00
        // gives 255 - 128 = 127.
        final int    dstA = sideA >>> 24;
        final int    dstR = (sideA >>> 16) & 0xFF;
        final int    dstG = (sideA >>> 8) & 0xFF;

        final int outA = dstA + (((sideB >>> 24)        - dstA) * between >> 8);
        final int outR = dstR + ((((sideB >>> 16) & 0xFF) - dstR) * between >> 8);
        final int outG = dstG + ((((sideB >>> 8) & 0xFF) - dstG) * between >> 8);

        return (outA << 24) | (outR << 16) | (outG << 8) | 0xFF;
    }

    /**
     * Flattens a {@code 0xRRGGBBAA} pixel onto white by its alpha, giving an opaque pixel.
     * Opaque pixels are returned unchanged.
     */
    public static int withAlphaOverWhite(int argb) {
        // The low byte is the alpha. The pixel, made opaque, is blended over white with weight a.
        // For example, 0xFF000080 (a = 128) gives 0xFF7F7FFF, and a = 0 returns pure white.
        final int a = argb & 0xFF;
        if (a == 0xFF) return argb;

        return blendArgb(0xFFFFFFFF, argb | 0xFF, a);
    }

    // ------------------------------------------------------------------
    // 3. GPU RENDER
    // ------------------------------------------------------------------

    /**
     * Loads image {@code imageId} and returns its pixels at no more than {@code tw}x{@code th}.
     * Pixmap-backed textures are scaled on the CPU; other textures are drawn into a throw-away
     * {@link FrameBuffer} over white and read back with glReadPixels. Uses GL, so call on the
     * GL thread only.
     *
     * @param imageId image id, negative for none.
     * @return the pixels, or {@code null} if the image is missing or could not be read back.
     */
    public static Pixels rasterizeFlag(int imageId, final int tw, final int th) {

        // Negative ids return before any image lookup or GL work.
        if (imageId < 0) return null;

        final LazyTexture lazyTexture = ImageManager.getImage(imageId);
        if (lazyTexture == null) return null;

        lazyTexture.ensureLoaded();
        // If the texture is still null after loading, the method returns null instead of drawing.
        if (lazyTexture.texture == null) return null;
        
        lazyTexture.ensureLoaded();
        final Texture gdxTexture = lazyTexture.texture;

        // A pixmap-backed texture is scaled on the CPU.
        final TextureData posibleTextureData = gdxTexture.getTextureData();
        // PixmapTextureData is excluded from the CPU path even when it reports the Pixmap type, so such
        // data always goes through the frame buffer read-back.
        if (posibleTextureData != null && !(posibleTextureData instanceof PixmapTextureData)
                && posibleTextureData.getType() == TextureData.TextureDataType.Pixmap) {
            Pixmap cpuPixmap = null;
            boolean needsDispose = false;
            try {
                if (!posibleTextureData.isPrepared()) posibleTextureData.prepare();
                cpuPixmap = posibleTextureData.consumePixmap();
                // shouldDispose decides whether this method owns the obtained pixmap and must
                // dispose it.
                needsDispose = posibleTextureData.disposePixmap();
                // Returning from inside the try still runs the finally block, so the pixmap is
                // disposed after loadScaledPixels has copied its pixels out.
                if (cpuPixmap != null) return loadScaledPixels(cpuPixmap, tw, th);
            } catch (Throwable ignored) {
                // Fall back to reading the texture back from the GPU below.
            } finally {
                if (cpuPixmap != null && needsDispose) cpuPixmap.dispose();
            }
        }

        // Capture no larger than the requested size.
        final int fitW = Math.min(tw, posibleTextureData.getWidth());
        final int fitH = Math.min(th, posibleTextureData.getHeight());

        FrameBuffer frameBuffer = null;
        try {
            frameBuffer = new FrameBuffer(com.badlogic.gdx.graphics.Pixmap.Format.RGBA8888, fitW, fitH, false);

            // The batch is static: it is created once here and reused by every later read-back.
            if (batch == null) batch = new SpriteBatch(8, null);

            // Bind the frame buffer (GL_FRAMEBUFFER) and clear it to white (GL_COLOR_BUFFER_BIT).
            app.core.Budget.secondaryStore.glBindFramebuffer(36160, frameBuffer.getFramebufferHandle());
            // The viewport matches the frame buffer, so the drawing covers exactly its pixels.
            app.core.Budget.secondaryStore.glViewport(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight());
            // Clearing to opaque white makes transparent texture areas read back as white. This
            // matches what withAlphaOverWhite does on the CPU path.
            app.core.Budget.primaryStore.glClearColor(1, 1, 1, 1);
            app.core.Budget.primaryStore.glClear(16384);

            final Matrix4 mat = new Matrix4();
            mat.setToOrtho2D(0, 0, (float) fitW, (float) fitH);
            batch.setProjectionMatrix(mat);
            batch.begin();
            batch.draw(gdxTexture, 0.0F, 0.0F, (float) fitW, (float) fitH);
            batch.end();

            // Tightly packed rows (GL_PACK_ALIGNMENT = 1).
            app.core.Budget.primaryStore.glPixelStorei(3333, 1);
            // This pixmap only serves as the destination for glReadPixels and is disposed once its
            // bytes are converted.
            final Pixmap pixmap = new Pixmap(fitW, fitH, Pixmap.Format.RGBA8888);

            final ByteBuffer buffer = pixmap.getPixels();

            // Reads GL_RGBA / GL_UNSIGNED_BYTE from the currently bound frame buffer.
            app.core.Budget.primaryStore.glReadPixels(0, 0, fitW, fitH, 6408, 5121, buffer);
            frameBuffer.unbind();

            int[] argb = new int[fitW * fitH];

            // The bytes are read with absolute indices, so the buffer's position does not affect
            // the loop.
            final ByteBuffer readBack = pixmap.getPixels();
            // Flip rows (GL reads bottom-up) and force alpha to opaque.
            for (int row = 0; row < fitH; row++) {
                // Output row "row" comes from read-back row fitH-1-row, at 4 bytes per pixel. For
                // example, with fitH 20 and fitW 32, output row 0 starts at byte 19*32*4 = 2432.
                int src = (fitH - 1 - row) * fitW * 4, dst = row * fitW;
                for (int x = 0; x < fitW; x++) {
                    int s = src + x * 4;
                    // R, G and B go to the top three bytes, and the low byte is set to 0xFF
                    // regardless of the alpha that was read.
                    argb[dst + x] = ((readBack.get(s) & 0xFF) << 24) | ((readBack.get(s + 1) & 0xFF) << 16)
                            | ((readBack.get(s + 2) & 0xFF) << 8) | 0xFF;
                }
            }
            pixmap.dispose();

            return new Pixels(fitW, fitH, argb);

        } catch (Throwable throwable) {

            // Any failure, including while creating the frame buffer, is logged and falls through
            // to return null. The finally block still disposes a frame buffer that was created.
            app.core.Budget.platformConfig.log("FlagRasterizer",
                    "Could not read a flag texture back: " + throwable);

        } finally {

            if (frameBuffer != null) frameBuffer.dispose();

        }

        return null;
    }

    // ------------------------------------------------------------------
    // 4. PIXEL-DOMAIN RESAMPLE + WRITE
    // ------------------------------------------------------------------

    /**
     * Resamples {@code src} into {@code out} at {@code tw}x{@code th}, flattening every source
     * pixel onto white first. Same size copies; shrinking by more than 1.25x on either axis
     * averages the covered source pixels; otherwise sampling is bilinear with edge-clamped taps.
     */
    public static void resampleInto(final Pixels src, final int[] out, final int tw, final int th) {
        final int    sw   = src.width;
        final int    sh   = src.height;
        final int[]  argb = src.argb;

        // At the same size there is no filtering, only per-pixel flattening onto white.
        if (sw == tw && sh == th) {
            for (int i = 0; i < tw * th; i++) out[i] = withAlphaOverWhite(argb[i]);
            return;
        }

        // Scale is source pixels per target pixel. For example, 256 wide into 64 gives 4.0, which
        // takes the area-average branch.
        final float scaleX = (float) sw / tw;
        final float scaleY = (float) sh / th;
        final int   width  = src.width;

        // Area average when the source is much larger than the target.
        if (scaleX > 1.25F || scaleY > 1.25F) {
            for (int y = 0; y < th; y++) {
                final int y0 = (int) (y * scaleY);
                // Each target row covers source rows [floor(y*scaleY), ceil((y+1)*scaleY)),
                // clamped to sh and widened to at least one row. With scaleY 4, target row 2
                // averages source rows 8 to 11. When this axis is enlarged instead, the span is a
                // single row.
                final int y1 = Math.max(y0 + 1, Math.min(sh, (int) Math.ceil((y + 1) * scaleY)));
                for (int x = 0; x < tw; x++) {
                    final int x0 = (int) (x * scaleX);
                    final int x1 = Math.max(x0 + 1, Math.min(width, (int) Math.ceil((x + 1) * scaleX)));
                    long red = 0, grn = 0, alp = 0;
                    int  count = 0;
                    for (int sy = y0; sy < y1; sy++) {
                        final int row = sy * width;
                        for (int sx = x0; sx < x1; sx++) {
                            // Sums the top three bytes of the flattened pixel.
                            final int p = withAlphaOverWhite(argb[row + sx]);
                            final int pa = p >>> 24;
                            final int pr = (p >>> 16) & 0xFF;
                            final int pg = (p >>> 8)  & 0xFF;
                            red += pr;
                            grn += pg;
                            alp += pa;
                            count += 1;
                        }
                    }
                    // Guards the divisions below against an empty span.
                    if (count == 0) count = 1;
                    // The averages truncate. Summing into longs keeps very large spans from
                    // overflowing.
                    final int a = (int) (alp / count);
                    final int r = (int) (red / count);
                    final int g = (int) (grn / count);
                    // Every input was flattened first, so only the top three bytes are averaged
                    // and the output is opaque.
                    out[y * tw + x] = (a << 24) | (r << 16) | (g << 8) | 0xFF;
                }
            }
            return;
        }

        // invX and invY are the inverse scales, floored at 0.001 to avoid dividing by zero. When
        // enlarging (scale below 1) they exceed 1, which steepens the weight ramp below.
        final float invX = 1f / Math.max(0.001F, scaleX);
        final float invY = 1f / Math.max(0.001F, scaleY);
        for (int y = 0; y < th; y++) {
            // Target pixel centres map to source coordinates. For example, 64 rows into 32 (scaleY
            // 0.5) puts target row 3 at fy = 3.5*0.5 - 0.5 = 1.25, so y0 is 1 and fr is 0.25.
            final float fy = (y + 0.5F) * scaleY - 0.5F;
            int   y0 = (int) Math.floor(fy);
            float fr = fy - y0;
            // Above the first source centre the tap is clamped to row 0 with no blending.
            if (y0 < 0) { y0 = 0; fr = 0F; }
            // y1 is clamped to the last row, so the bottom edge repeats itself.
            final int y1 = Math.min(sh - 1, y0 + 1);
            if (y0 > sh - 1) y0 = sh - 1;
            // Sharpen the weight by the scale and clamp it to 0..1.
            fr = (fr - 0.5F) * invY + 0.5F;
            if (fr < 0) fr = 0; else if (fr > 1) fr = 1;
            // This is the 0..256 weight for blendPacked; fr 1 gives 256, which returns the second
            // tap unchanged.
            final int wy = (int) (fr * 256F);

            for (int x = 0; x < tw; x++) {
                final float fx = (x + 0.5F) * scaleX - 0.5F;
                int   x0 = (int) Math.floor(fx);
                float fc = fx - x0;
                if (x0 < 0) { x0 = 0; fc = 0F; }
                final int x1 = Math.min(width - 1, x0 + 1);
                if (x0 > width - 1) x0 = width - 1;

                fc = (fc - 0.5F) * invX + 0.5F;
                if (fc < 0) fc = 0; else if (fc > 1) fc = 1;
                final int m = (int) (fc * 256F);

                // The two top taps are blended horizontally, then the two bottom taps, then the
                // two results vertically with wy. Every tap is flattened onto white before mixing.
                final int z0 = blendPacked(
                        withAlphaOverWhite(argb[y0 * width + x0]),
                        withAlphaOverWhite(argb[y0 * width + x1]), m);
                final int z1 = blendPacked(
                        withAlphaOverWhite(argb[y1 * width + x0]),
                        withAlphaOverWhite(argb[y1 * width + x1]), m);
                out[y * tw + x] = blendPacked(z0, z1, wy);
            }
        }
    }

    /**
     * Writes {@code argb} ({@code 0xRRGGBBAA} ints) into {@code out}'s pixel buffer as
     * big-endian ints, i.e. R, G, B, A bytes, up to the pixmap's pixel count.
     */
    public static void writePixels(final int[] argb, final Pixmap out) {
        // The position is reset before building the int view, which starts at the position, and
        // again afterwards, leaving the buffer at 0.
        final ByteBuffer buffer = out.getPixels();
        ((Buffer) buffer).position(0);
        final IntBuffer dst = buffer.order(ByteOrder.BIG_ENDIAN).asIntBuffer();
        // Only the smaller of the array length and the pixmap's pixel count is copied. A short
        // array leaves the remaining pixels untouched, and extra entries in a long one are
        // ignored.
        dst.put(argb, 0, Math.min(argb.length, out.getWidth() * out.getHeight()));
        ((Buffer) buffer).position(0);
    }

    // ------------------------------------------------------------------
    // 5. QUANTIZE + COMPOSE
    // ------------------------------------------------------------------

    /**
     * Picks up to {@code slots} dominant colours of {@code source} into {@code outPalette}.
     * Pixels are sampled with a stride that keeps the count near 20,000, bucketed by the top
     * four bits of R, G and B (alpha ignored), and buckets are taken largest first, skipping
     * any closer than 0.3 to a colour already picked. Written colours are opaque.
     *
     * @return the number of colours written.
     */
    public static int quantizePalette(final Pixels source, final int[] outPalette, final int slots) {
        if (source == null || slots <= 0) return 0;
        // 4-bit-per-channel colour histogram.
        final int[] weights = new int[0x1000];
        // The stride keeps roughly 20,000 samples. A 400x300 image (120,000 pixels) gives a stride
        // of 6, so every sixth pixel in row order is counted.
        final int   stride  = Math.max(1, source.width * source.height / 20_000);
        for (int index = 0; index < source.argb.length; index += stride) {
            final int a = source.argb[index];
            // The top nibbles of the top three bytes form a 12-bit key rrrrggggbbbb, so 0xE4A21CFF
            // falls into bucket 0xEA1.
            final int r = a >>> 28;
            final int g = (a >>> 20) & 0xF;
            final int b = (a >>> 12) & 0xF;
            weights[(r << 8) | (g << 4) | b] += 1;
        }

        int count = 0;
        // Each pass scans all 4096 buckets for the heaviest one that is not close to a colour
        // already picked. Only a strictly larger weight replaces the best, so ties keep the lowest
        // key and empty buckets are never picked.
        for (int pass = 0; pass < slots; pass++) {
            int bestKey = -1;
            int bestW   = 0;
            candidates:
            for (int k = 0; k < weights.length; k++) {
                if (weights[k] <= bestW) continue;
                // Skip buckets too close to a colour that was already picked.
                final int packed = ((k >> 8) * 17) << 24 | (((k >> 4) & 0xF) * 17) << 16 | ((k & 0xF) * 17) << 8 | 0xFF;
                for (int chosen = 0; chosen < count; chosen++) if (SkinState.colorDistance(outPalette[chosen], packed) < 0.3F) continue candidates;
                bestW   = weights[k];
                bestKey = k;
            }
            if (bestKey < 0) return count;              // out of distinct colours
            outPalette[count++] = ((bestKey >> 8) * 17) << 24 | (((bestKey >> 4) & 0xF) * 17) << 16 | ((bestKey & 0xF) * 17) << 8 | 0xFF;
            // Zeroing the chosen bucket stops later passes from picking it again.
            weights[bestKey] = 0;
        }
        return count;
    }

    /**
     * Composes a {@link SkinState} into a {@code width}x{@code height} block of RGBA pixels.
     * <p>The base layer comes from the host's primary image (kind 1), its secondary image
     * (kind 2) or the skin's parent image (kind 3), scaled to size; without such an image it is
     * drawn from the skin's pattern and palette. The skin's layers and optional mask are then
     * drawn on top. The base layer is cached between calls.
     *
     * @return the composed pixels; the array is reused by the next call.
     */
    public final int[] composeFlag(final SkinState skin, RenderContext renderContext, final int width, final int height) {
        // Sizes are clamped to at least 1, so the buffers below are never empty and the divisions
        // by h never divide by zero.
        final int w = Math.max(1, width);
        final int h = Math.max(1, height);

        // Kinds 1 and 2 require the context to be a RenderContextHolder. A null context, or any
        // kind other than 1 to 3, gives no source and selects the pattern path.
        final Pixels source = switch (skin.kind) {
            case 1 ->
                    (renderContext != null)
                            ? ((RenderContextHolder) renderContext).primaryPixels()
                            : null;
            case 2 ->
                    (renderContext != null)
                            ? ((RenderContextHolder) renderContext).secondaryPixels()
                            : null;
            case 3 -> skin.parent;
            default -> null;
        };

        // Without a source image the base layer is drawn from the pattern and palette.
        final boolean resolved = (source == null);

        final int[] colors = skin.colors;
        boolean upToDate = false;
        // The base layer is reused only at the same size. For patterns, the last fill must have
        // come from a pattern, the pattern must match, and the first symbolLayerCount palette
        // entries must be equal. For images, the very same Pixels object must be passed again; it
        // is compared by reference, so a new object with equal content is rebuilt.
        if (sampledBuffer != null && bufferWidth == w && bufferHeight == h) {
            if (resolved) {
                if (cachedSource == null && lastSourceHeight == skin.variant) {
                    upToDate = true;
                    final int layerCount = FlagSymbols.symbolLayerCount(skin.variant);
                    for (int index = 0; index < layerCount; index++) {
                        if (cachedPalette[index] != colors[index]) {
                            upToDate = false;
                            break;
                        }
                    }
                }
            } else {
                upToDate = cachedSource == source;
            }
        }
        if (!upToDate) {
            final int pixelCount = w * h;
            // The array is replaced only when the pixel count changes, so 40x30 and 30x40 share
            // one allocation.
            if (sampledBuffer == null || sampledBuffer.length != pixelCount) {
                sampledBuffer = new int[pixelCount];
            }
            bufferWidth = w;
            bufferHeight = h;
            
            if (resolved) {
                final int sourcePixelCount = w * h;
                // The index buffers depend only on the pattern and the size, so a palette-only
                // change skips straight to the colour fill below.
                if (cachedSourceHeight != skin.variant || cachedWidth != w || cachedHeight != h || primaryIndex == null) {
                    // Pattern indices at the pixel corners; a pixel whose four corners agree takes
                    // that index, any other pixel is sampled 4x4 and keeps its two most frequent
                    // indices with a blend weight.
                    if (primaryIndex == null || primaryIndex.length != sourcePixelCount) {
                        primaryIndex = new byte[sourcePixelCount]; secondaryIndex = new byte[sourcePixelCount]; blendWeight = new byte[sourcePixelCount];
                    }
                    final int gridWidth = w + 1;
                    // distanceField only grows. A smaller size reuses the larger array with
                    // gridWidth as its stride.
                    if (distanceField == null || distanceField.length < gridWidth * (h + 1)) distanceField = new byte[gridWidth * (h + 1)];
                    // Coordinates are normalised by height: x*pixelHeight runs from 0 to aspect
                    // while y runs from 0 to 1. For example, 90x60 gives an aspect of 1.5, and
                    // corner column 90 maps to 1.5.
                    final float aspect = w / (float) h;
                    final float pixelHeight = 1f / h;
                    for (int y = 0; y <= h; y++) {
                        final float nodeY = y * pixelHeight; final int row = y * gridWidth;
                        // symbolPattern results are used as palette and histogram indices, so they
                        // have to stay within 0..3.
                        for (int x = 0; x <= w; x++) distanceField[row + x] = (byte) FlagSymbols.symbolPattern(x * pixelHeight, nodeY, skin.variant, aspect);
                    }
                    for (int y = 0; y < h; y++) {
                        final int topRow = y * gridWidth, bottomRow = topRow + gridWidth;
                        for (int x = 0; x < w; x++) {
                            final int pixel = y * w + x;
                            final byte corner = distanceField[topRow + x];
                            // A pixel whose four corners agree is taken as uniform, with weight 0
                            // and no sub-sampling. Only edge pixels pay for the sixteen pattern
                            // evaluations.
                            if (corner == distanceField[topRow + x + 1] && corner == distanceField[bottomRow + x] && corner == distanceField[bottomRow + x + 1]) {
                                primaryIndex[pixel] = corner; secondaryIndex[pixel] = corner; blendWeight[pixel] = 0; continue;
                            }
                            // Sixteen sub-samples; the two most frequent indices become the
                            // pixel's colours.
                            histogram[0] = histogram[1] = histogram[2] = histogram[3] = 0;
                            for (int subY = 0; subY < 4; subY++) {
                                // Sub-sample centres sit at offsets 0.125, 0.375, 0.625 and 0.875
                                // within the pixel on each axis.
                                final float nodeY = ((subY + 0.5F) / 4 + y) * pixelHeight;
                                for (int subX = 0; subX < 4; subX++) histogram[FlagSymbols.symbolPattern(((subX + 0.5F) / 4 + x) * pixelHeight, nodeY, skin.variant, aspect)]++;
                            }
                            int first = 0;
                            // first is the most frequent index, with ties going to the lower
                            // index. If only one index was sampled, second stays equal to first
                            // with a count of 0.
                            for (int k = 1; k < 4; k++) if (histogram[k] > histogram[first]) first = k;
                            int second = first, secondCount = 0;
                            for (int k = 0; k < 4; k++) if (k != first && histogram[k] > secondCount) { second = k; secondCount = histogram[k]; }
                            // For example, counts of 10 and 6 give a weight of 255*6/16 = 95, and
                            // an even 8 and 8 split gives 127.
                            primaryIndex[pixel] = (byte) first; secondaryIndex[pixel] = (byte) second;
                            // The runner-up's share of the two, scaled to 0..255.
                            blendWeight[pixel] = (byte) (255 * secondCount / Math.max(1, histogram[first] + secondCount));
                        }
                    }
                    // These are the keys that the rebuild check above compares on the next call.
                    cachedSourceHeight = skin.variant; cachedWidth = w; cachedHeight = h;
                }
                for (int pixel = 0; pixel < sourcePixelCount; pixel++) {
                    final int weight = blendWeight[pixel] & 0xFF;
                    // OR-ing 0xFF makes each palette colour opaque. Weight 0 copies the primary
                    // colour; otherwise blendArgb moves it toward the secondary colour by
                    // weight/255.
                    sampledBuffer[pixel] = weight == 0
                            ? colors[primaryIndex[pixel]] | 0xFF
                            : blendArgb(colors[primaryIndex[pixel]] | 0xFF,
                                        colors[secondaryIndex[pixel]] | 0xFF, weight);
                }
                lastSourceHeight = skin.variant;
                // Four entries are copied, so colors must hold at least four.
                System.arraycopy(colors, 0, cachedPalette, 0, 4);
                // A null cachedSource marks the buffer as pattern-built, which the reuse check
                // requires.
                cachedSource = null;
            } else {
                resampleInto(source, sampledBuffer, w, h);
                cachedSource = source;
                // Setting -1 keeps a later pattern compose from matching this image-built buffer.
                lastSourceHeight = -1;
            }
        }

        final int pixelCount = w * h;
        if (finalBuffer == null || finalBuffer.length != pixelCount) {
            finalBuffer = new int[pixelCount];
        }
        // Layers and the mask are drawn on a copy, so sampledBuffer stays the untouched base for
        // the next call.
        System.arraycopy(sampledBuffer, 0, finalBuffer, 0, pixelCount);

        for (int li = 0; li < skin.layers.size(); li++) {
            final int[] pixels = finalBuffer;
            final SkinState.Layer layer = skin.layers.get(li);
            // The radius in pixels is half the layer scale times the height, and at least half a
            // pixel. For example, scale 0.4 on a 60-row flag gives 12.
            final float radius      = Math.max(0.5f, layer.scale * 0.5F * h);
            final float centerX     = layer.x * w;
            final float centerY     = layer.y * h;
            final boolean outlined  = layer.isEnabled();
            // Outline width in pixels.
            final float margin      = outlined ? Math.max(1.3F, 0.085F * radius) : 0;
            // Reach of the layer around its centre, in pixels.
            final float extent      = MathUtil.extentOf(radius, 1.4143F, margin, 2f);
            // The candidate box is clamped to the canvas. A layer entirely outside it leaves min
            // above max on some axis.
            final int minCol = Math.max(0,      (int) Math.floor(centerX - extent));
            final int maxCol = Math.min(w - 1,  (int) Math.ceil(centerX + extent));
            final int minRow = Math.max(0,      (int) Math.floor(centerY - extent));
            final int maxRow = Math.min(h - 1,  (int) Math.ceil(centerY + extent));
            if (minCol > maxCol || minRow > maxRow) continue;   // fully off-canvas

            final double rad   = Math.toRadians(layer.angle);
            final float cos    = (float) Math.cos(rad);
            final float sin    = (float) Math.sin(rad);
            // For example, radius 12 and margin 1.3 give a reach of 1 + 2.8/12, about 1.23, in the
            // unit frame.
            final float invR = 1f / radius;
            // Bounding test in the layer's unit frame, padded by the outline and a pixel and a half.
            final float reach  = 1f + (margin + 1.5F) * invR;

            // The low byte of layer.index is the fill's alpha and its top three bytes are the fill
            // colour; layer.flags gives the outline's colour and alpha the same way.
            final int alpha    = (layer.index & 0xFF);
            final int flagsA   = (layer.flags & 0xFF);
            for (int row = minRow; row <= maxRow; row++) {
                // Offsets are measured from pixel centres.
                final float dy  = row + 0.5f - centerY;
                final int offset = row * w;
                for (int col = minCol; col <= maxCol; col++) {
                    final float dx = col + 0.5f - centerX;
                    // Rotate into the layer's frame, scaled by 1/radius.
                    final float rx = LayoutMath.scaleAffine(dy, sin, dx * cos, invR);
                    final float ry = LayoutMath.scaleAffine(dy, cos, -dx * sin, invR);
                    // This square test rejects far pixels before the more costly distance call.
                    if (rx > reach || rx < -reach || ry > reach || ry < -reach) continue;
                    // flipped mirrors the shape across the layer frame's vertical axis.
                    final float px = layer.flipped ? -rx : rx;
                    // metric is the symbol distance in pixels. Coverage 0.5 - metric ramps from 1
                    // to 0 as metric goes from -0.5 to 0.5. The outline uses the same ramp shifted
                    // outward by margin.
                    final float metric = FlagSymbols.symbolDistance(px, ry, layer.type, layer.size) * radius;
                    final float fillAlpha   = 0.5F - metric;
                    final float outlineAlpha  = outlined ? 0.5F - (metric - margin ) : 0;
                    if (fillAlpha <= 0 && outlineAlpha <= 0) continue;
                    final int pixel = offset + col;
                    int pixelColor = pixels[pixel];
                    // The outline is blended first and the fill over it, so inside the shape the
                    // fill wins. Coverage above 1 uses the full alpha; otherwise it scales the
                    // alpha, e.g. a fill coverage of 0.3 with alpha 200 blends by 60.
                    if (outlineAlpha > 0) pixelColor = blendArgb(pixelColor,
                            layer.flags | 0xFF, outlineAlpha > 1 ? flagsA : (int) (outlineAlpha * flagsA));
                    if (fillAlpha > 0) pixelColor = blendArgb(pixelColor,
                            layer.index | 0xFF, fillAlpha > 1 ? alpha : (int) (fillAlpha * alpha));
                    pixels[pixel] = pixelColor;
                }
            }
        }
        final int[] mask = skin.mask;
        if (mask != null) {
            final int[] pixels = finalBuffer;
            // The column lookup is rebuilt only when the width changes.
            if (columnMap == null || cachedColumnCount != w) {
                columnMap = new int[w];
                // Each column maps to the nearest mask column x*192/w, clamped to 191. For
                // example, w 96 maps column x to 2x.
                for (int x = 0; x < w; x++) columnMap[x] = Math.min(191, x * 192 / w);
                cachedColumnCount = w;
            }
            // The mask is 192x126 and is sampled nearest-neighbour.
            for (int y = 0; y < h; y++) {
                // Rows map the same way: y*126/h, clamped to 125, times the 192-texel stride.
                final int rowOffset = Math.min(125, y * 126 / h) * 192;
                final int row = y * w;
                for (int x = 0; x < w; x++) {
                    final int texel = mask[columnMap[x] + rowOffset];
                    final int texelAlpha = texel & 0xFF;
                    // Alpha 0 leaves the pixel as it is, 0xFF replaces it with the texel, and
                    // anything in between blends the texel's colour by that alpha.
                    if (texelAlpha == 0) continue;
                    final int pixel = row + x;
                    pixels[pixel] = texelAlpha == 0xFF ? texel
                            : blendArgb(pixels[pixel], texel | 0xFF, texelAlpha);
                }
            }
        }

        // The returned array is finalBuffer itself, so callers must copy it before calling
        // composeFlag again on this instance.
        return finalBuffer;
    }

    // ------------------------------------------------------------------
    // 6. RENDER CONTEXT
    // ------------------------------------------------------------------
    /**
     * Host-side provider of the source images used by skin kinds 1 and 2.
     */
    public interface RenderContext {
    }

    /** A render context under the name the flag editor's paint fill passes. */
    public interface Callback extends RenderContextHolder {
    }

    /** Scratch extents (x, y) of a symbol, filled by FlagSymbols.getExtents. */
    public static final float[] TEMP_EXTENTS = new float[2];

    /** composeFlag under the name the flag editor's paint fill calls it by. */
    public final int[] render(final SkinState skin, RenderContext renderContext, final int width, final int height) {
        return composeFlag(skin, renderContext, width, height);
    }
}
