/*
 * Turns image files into textures and caps their size. loadTexture does all its work on the
 * calling thread. loadTextureAsync and loadPreviewAsync instead submit a PixmapTask or PreviewTask
 * to the two-thread asyncExecutor; those tasks build a Pixmap off the calling thread and pass a
 * delivery Runnable to AppSupport.platformConfig.o, which calls createTexture and then the
 * callback. Every size cap goes through getMaxTextureSize, whose result is cached in
 * maxTextureSize only when it is computed on a thread whose name contains none of "Async", "Pool"
 * or "Thread". Preview loading adds loadOceanKeyedPixmap, which recolours near-white pixels and
 * may finish with scaleToFit.
 */
package app.render2;

import app.core.AppSupport;
import app.core.Budget;
import app.editor.ScenarioData;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.GLTexture;
import com.badlogic.gdx.graphics.Texture;

import com.badlogic.gdx.utils.BufferUtils;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;

/** Texture loading with downscaling to the GPU limit, background loading and preview processing. */
public final class TextureLoader {

    /**
     * Receives the finished texture, or null when the file check, loading, processing or texture
     * creation fails; each failure path in the shown code passes null rather than skipping the
     * call.
     */
    public interface TextureCallback {
        void onLoaded(Texture texture);
    }

    /** TextureCallback under the name the carousel and the editor hub implement. */
    public interface Callback extends TextureCallback {
    }

    /** Detected max texture size, cached once it has been determined on a non-worker thread. */
    public static volatile int maxTextureSize = -1;
    
    /** Thread pool for background texture loading. */
    public static final ExecutorService asyncExecutor = Executors.newFixedThreadPool(2, new ThreadFactory() {
        // Starts at 1, so the threads are named SafeTexture-Async-1, SafeTexture-Async-2 and so
        // on; the "Async" in those names makes getMaxTextureSize return 4096 on them instead of
        // querying GL, unless a value is already cached.
        public final AtomicInteger threadCounter = new AtomicInteger(1);
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "SafeTexture-Async-" + threadCounter.getAndIncrement());
            // Daemon threads do not keep the JVM alive, so loads still pending at exit are
            // abandoned.
            t.setDaemon(true);
            return t;
        }
    });

    /** Creates a Texture from a Bitmap, returning null on failure. The Bitmap is disposed afterwards. */
    public static Texture createTexture(Pixmap pixmap, String fileName) {
        // The finally block disposes pixmap on success and on failure alike, so callers must not
        // touch the Pixmap after this call; a failure returns null instead of throwing.
        try {
            Texture texture = new Texture(pixmap);
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            return texture;
        } catch (Throwable t) {
            AppSupport.platformConfig.error("SafeTexture", "Async texture creation failed for " + fileName + ": " + t.getMessage());
        } finally {
            try { pixmap.dispose(); } catch (Throwable ignored) {}
        }
        return null;
    }

    /** Asynchronously loads a FileHandle as a scaled Pixmap, then calls back with a Texture on the main thread. */
    public static void loadTextureAsync(final FileHandle f, final int effectiveMax, final TextureCallback callback) {
        // When f.i() is false the callback still runs, with null, through platformConfig.o, and
        // nothing is submitted to asyncExecutor.
        if (!f.exists()) {
            AppSupport.platformConfig.postRunnable(new Runnable() {
                public void run() {
                    callback.onLoaded(null);
                }
            });
            return;
        }
        
        // PixmapTask clamps effectiveMax again against getMaxTextureSize, so a caller's larger
        // value cannot raise the cap.
        asyncExecutor.submit(new PixmapTask(f, effectiveMax, callback));
    }

    /** Loads a FileHandle as a Texture with filtering and anisotropic filtering where available.
     *  Large textures are downscaled before upload to avoid exceeding GPU limits. */
    public static Texture loadTexture(FileHandle f) {
        // No try block surrounds the load, so whatever loadPixmapCapped or the Texture constructor
        // throws reaches the caller, unlike the async paths, which turn failures into null.
        Pixmap p = loadPixmapCapped(f, getMaxTextureSize());
        Texture tex = new Texture(new PixmapTextureData(p, p.getFormat(), true, true, false));
        tex.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
        try {
            float maxAniso = GLTexture.getMaxAnisotropicFilterLevel();
            if (maxAniso > 1f) {
                // Clamped to at most 8: a reported 16 gives 8 and a reported 4 gives 4; a value of
                // 1 or less skips the call entirely.
                float target = Math.min(8f, maxAniso);
                tex.setAnisotropicFilter(target);
            }
        } catch (Throwable aniTh) {
            // A failure here is passed to platformConfig.m but does not discard the texture, which
            // is still returned with its E(7, 2) setting.
            Budget.platformConfig.log("SafeTexture", "Anisotropic filtering unavailable for " + f.file().getName() + ": " + aniTh);
        }
        return tex;
    }

    /** Loads a FileHandle as a Bitmap, downscaled if it exceeds the max texture size. */
    public static Pixmap loadPixmapCapped(FileHandle fh, int maxSize) {
        Pixmap src = new Pixmap(fh);
        // Returns the source itself when neither b nor c exceeds maxSize. The caller owns the
        // result either way, but the source is disposed only on the scaling path.
        if (src.getWidth() <= maxSize && src.getHeight() <= maxSize) return src;
        // One factor for both axes keeps the proportions: b=8192, c=2048 and maxSize=4096 give
        // s=min(0.5, 2.0)=0.5 and a 4096x1024 result.
        float s = Math.min((float) maxSize / src.getWidth(), (float) maxSize / src.getHeight());
        // The int cast truncates and Math.max keeps at least one pixel: b=10000, c=1 and
        // maxSize=4096 give s=0.4096, and (int)(1*0.4096)=0 becomes 1.
        int nw = Math.max(1, (int)(src.getWidth() * s));
        int nh = Math.max(1, (int)(src.getHeight() * s));
        
        Budget.platformConfig.log("SafeTexture", "Downscaling " + fh.file().getName() + " " + src.getWidth() + "x" + src.getHeight() + " -> " + nw + "x" + nh + " (cap " + maxSize + ")");
        
        Pixmap scaled = new Pixmap(nw, nh, src.getFormat());
        scaled.setFilter(Pixmap.Filter.BiLinear);
        scaled.drawPixmap(src, 0, 0, src.getWidth(), src.getHeight(), 0, 0, nw, nh);
        // src is no longer needed once its pixels have been drawn into scaled.
        src.dispose();
        return scaled;
    }
    
    /** Asynchronously loads a scenario preview, using the cached preview when available.
     *  A cached preview (_preview.png) is loaded directly via loadPixmapCapped(), skipping
     *  the pixel processing. Without a cache, loadOceanKeyedPixmap() is used and its result
     *  is saved as the cache for later loads. */
    public static void loadPreview(final ScenarioData sc, final int maxPreviewSize, final TextureCallback callback) {
        loadPreviewAsync(sc, maxPreviewSize, callback);
    }

    public static void loadPreviewAsync(final ScenarioData sc, final int maxPreviewSize, final TextureCallback callback) {
        // A null scenario gets a null callback through platformConfig.o without using a worker
        // thread.
        if (sc == null) {
            AppSupport.platformConfig.postRunnable(new Runnable() {
                public void run() { callback.onLoaded(null); }
            });
            return;
        }
        asyncExecutor.submit(new PreviewTask(sc, maxPreviewSize, callback));
    }

    /**
     * Returns the cached value as soon as one exists, on any thread. Otherwise, threads whose
     * names contain "Async", "Pool" or "Thread" get 4096 without caching, so a later call from
     * another thread can still query GL.
     */
    public static int getMaxTextureSize() {
        if (maxTextureSize > 0) return maxTextureSize;
        
        // Safety: only query GL from main thread (gl may be null on worker threads)
        String curName = Thread.currentThread().getName();
        if (curName.contains("Async") || curName.contains("Pool") || curName.contains("Thread")) {
            return 4096;
        }
        
        try {
            int result = 4096;
            if (AppSupport.primaryStore != null) {
                IntBuffer maxArr = BufferUtils.newIntBuffer(16);
                AppSupport.primaryStore.glGetIntegerv(3379 /* GL_MAX_TEXTURE_SIZE */, maxArr);
                int detected = maxArr.get(0);
                // Values outside 2048 to 32768 are ignored and 4096 is kept: a reading of 0 or
                // 65536 yields 4096, while 8192 is accepted at this step.
                if (detected >= 2048 && detected <= 32768) {
                    result = detected;
                }
            }
            // When platformConfig is set, anything above 4096 is cut back, so a detected 16384
            // ends as 4096 and only smaller detections such as 2048 pass through.
            if (AppSupport.platformConfig != null && result > 4096) {
                result = 4096;
            }
            // Only this path writes the cache; the exception path below returns 4096 without
            // storing it, so the query is retried on the next call.
            maxTextureSize = result;
            return result;
        } catch (Throwable t) {
            return 4096;
        }
    }

    /** Downscales a Bitmap to fit within maxSize. Colors are premultiplied by alpha before the
     *  bilinear downscale and un-premultiplied afterwards, so the result keeps straight alpha.
     *  The source Bitmap is disposed. */
    public static Pixmap scaleToFit(Pixmap src, int maxSize) {
        // Uses the same scale factor as loadPixmapCapped but applies it unconditionally, so when
        // src already fits, s is 1 or more and the result can be larger than src.
        int sw = src.getWidth();
        int sh = src.getHeight();
        float s = Math.min((float) maxSize / sw, (float) maxSize / sh);
        int nw = Math.max(1, (int)(sw * s));
        int nh = Math.max(1, (int)(sh * s));

        // Premultiply: R,G,B *= A (before downsampling)
        ByteBuffer pbSpare = src.getPixels();
        for (int i = 0; i < sw * sh; i++) {
            int off = i * 4;
            int a = pbSpare.get(off + 3) & 0xFF;
            // Opaque pixels are skipped because multiplying by 255/255 would leave them unchanged.
            if (a != 255) {
                int r = pbSpare.get(off) & 0xFF;
                int g = pbSpare.get(off + 1) & 0xFF;
                int b = pbSpare.get(off + 2) & 0xFF;
                pbSpare.put(off, (byte)(r * a / 255));
                pbSpare.put(off + 1, (byte)(g * a / 255));
                pbSpare.put(off + 2, (byte)(b * a / 255));
            }
        }
        pbSpare.rewind();

        Pixmap scaled = new Pixmap(nw, nh, Pixmap.Format.RGBA8888);
        scaled.setBlending(Pixmap.Blending.None);
        scaled.setFilter(Pixmap.Filter.BiLinear);
        scaled.drawPixmap(src, 0, 0, src.getWidth(), src.getHeight(), 0, 0, nw, nh);
        src.dispose();

        // Un-premultiply: R,G,B /= A (after downsampling, restore straight alpha)
        ByteBuffer pb = scaled.getPixels();
        int pixelCount = nw * nh;
        for (int i = 0; i < pixelCount; i++) {
            int off = i * 4;
            int a = pb.get(off + 3) & 0xFF;
            // a=0 is skipped to avoid dividing by zero, and a=255 needs no change. Continuing the
            // example, r=100 with a=128 gives 100*255/128 = 199, one level lost to rounding, while
            // r=130 with a=128 would give 259 and is clamped to 255.
            if (a > 0 && a < 255) {
                int r = pb.get(off) & 0xFF;
                int g = pb.get(off + 1) & 0xFF;
                int b = pb.get(off + 2) & 0xFF;
                pb.put(off, (byte)Math.min(255, r * 255 / a));
                pb.put(off + 1, (byte)Math.min(255, g * 255 / a));
                pb.put(off + 2, (byte)Math.min(255, b * 255 / a));
            }
        }
        pb.rewind();
        return scaled;
    }
    
    /** Loads a pixmap and keys out its near-white pixels. A pixel is near-white when all of
     *  R, G and B are above 232 and the channel spread is below 22. Near-white pixels within
     *  3 pixels of another pixel become a dark, mostly opaque outline; all other near-white
     *  pixels become transparent. Returns null if the file is missing or processing fails. */
    public static Pixmap loadOceanKeyedPixmap(FileHandle fh, int maxSize) {
        // A null handle or a false fh.i() returns null before any work; every later failure is
        // caught below and also returns null.
        if (fh == null || !fh.exists()) return null;
        try {
            // Clamp requested size to the GPU's max texture size.
            int effectiveMax = Math.min(maxSize, getMaxTextureSize());
            // The size is capped here, before the per-pixel arrays are allocated, so each array
            // holds at most effectiveMax squared entries.
            Pixmap src = loadPixmapCapped(fh, effectiveMax);

            // Convert to RGBA8888 so every pixel is read and written as 4 bytes
            if (src.getFormat() != Pixmap.Format.RGBA8888) {
                Pixmap rgba = new Pixmap(src.getWidth(), src.getHeight(), Pixmap.Format.RGBA8888);
                rgba.setBlending(Pixmap.Blending.None);
                rgba.drawPixmap(src, 0, 0);
                src.dispose();
                src = rgba;
            }

            int w = src.getWidth();
            int h = src.getHeight();
            int pixelCount = w * h;

            ByteBuffer pb = src.getPixels();

            // ── Step 1: mark every pixel that is not near-white ──
            boolean[] isBg = new boolean[pixelCount];
            for (int i = 0; i < pixelCount; i++) {
                int off = i * 4;
                int r = pb.get(off) & 0xFF;
                int g = pb.get(off + 1) & 0xFF;
                int b = pb.get(off + 2) & 0xFF;
                int colorDiff = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
                // isBg is true for pixels to keep: (240, 238, 235) has every channel above 232 and
                // a spread of 5, so it is near-white and false, while (240, 240, 200) fails on
                // blue and is true. Alpha is never read.
                isBg[i] = r <= 232 || g <= 232 || b <= 232 || colorDiff >= 22;
            }

            // ── Step 2: two-pass box filter marking pixels near a marked pixel ──
            int neighborRadius = 3;  // neighborhood radius in pixels
            boolean[] hasOcean = new boolean[pixelCount];

            // Horizontal pass: count marked neighbors in row window
            for (int y = 0; y < h; y++) {
                int rowBase = y * w;
                // count is the number of kept pixels in the window x-3..x+3 clipped to the row;
                // for x=0 that window covers columns 0..3.
                int count = 0;
                for (int x = -neighborRadius; x <= neighborRadius; x++) {
                    if (x >= 0 && x < w && isBg[rowBase + x]) count++;
                }
                hasOcean[rowBase] = count > 0;
                for (int x = 1; x < w; x++) {
                    // Sliding one step adds column x+3 and drops column x-4: at x=5 the window
                    // becomes 2..8 after adding 8 and removing 1.
                    int addIdx = x + neighborRadius;
                    int subIdx = x - neighborRadius - 1;
                    if (addIdx < w && isBg[rowBase + addIdx]) count++;
                    if (subIdx >= 0 && isBg[rowBase + subIdx]) count--;
                    hasOcean[rowBase + x] = count > 0;
                }
            }

            // Vertical pass: spread the horizontal result along columns
            boolean[] hasOcean2 = new boolean[pixelCount];
            for (int x = 0; x < w; x++) {
                int count = 0;
                for (int y = -neighborRadius; y <= neighborRadius; y++) {
                    if (y >= 0 && y < h && hasOcean[y * w + x]) count++;
                }
                // Running the same window down each column of hasOcean makes hasOcean2 true when
                // any kept pixel lies in the 7x7 square around the pixel, that is at most 3 rows
                // and 3 columns away.
                hasOcean2[x] = count > 0;
                for (int y = 1; y < h; y++) {
                    int addIdx = (y + neighborRadius) * w + x;
                    int subIdx = (y - neighborRadius - 1) * w + x;
                    if (y + neighborRadius < h && hasOcean[addIdx]) count++;
                    if (y - neighborRadius - 1 >= 0 && hasOcean[subIdx]) count--;
                    hasOcean2[y * w + x] = count > 0;
                }
            }

            // ── Step 3: near-white pixels become an outline or transparent ──
            for (int i = 0; i < pixelCount; i++) {
                // Near-white pixels are never marked themselves, so a true hasOcean2 here always
                // comes from some other pixel in the square.
                if (isBg[i]) continue;  // keep pixels that are not near-white
                int off = i * 4;
                if (hasOcean2[i]) {
                    // Near-white pixels with a kept pixel in their square are overwritten with the
                    // fixed colour (30, 27, 20).
                    pb.put(off, (byte) 30);
                    pb.put(off + 1, (byte) 27);
                    pb.put(off + 2, (byte) 20);
                    pb.put(off + 3, (byte) 235);  // ~92% opaque for slight translucency
                } else {
                    // Only alpha is zeroed; the near-white RGB values stay in the buffer.
                    pb.put(off + 3, (byte) 0);
                }
            }
            pb.rewind();

            // ── Step 4: scale down if still larger than effectiveMax ──
            if (w > effectiveMax || h > effectiveMax) {
                // scaleToFit disposes src and returns a new bitmap, so src must not be used after
                // this branch.
                return scaleToFit(src, effectiveMax);
            }

            return src;
        } catch (Throwable t) {
            AppSupport.platformConfig.error("SafeTexture",
                "processOceanKeyedPixmap failed: " + t.getMessage(), t);
            return null;
        }
    }
    
}
