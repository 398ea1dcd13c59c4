/*
 * Packs images, looked up by integer code, into fixed 140x92 cells on square texture pages. Each
 * page is 2048 pixels wide, or 1024 when the heap is low. loadGlyph finds the image's pixels and
 * copies them into the scratch pageCanvas with a 2px replicated border. uploadSlot then writes
 * that scratch into both the page's pixmap and its GL texture, and records the drawn width and
 * height. Slot numbers only grow, and slotKeys, slotLevels and slotRevisions are parallel lists
 * indexed by slot. Slot 0 is a white cell made in the constructor, and drawFallback samples it.
 */
package app.draw;

import app.core.AppSupport;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.IntIntMap;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import app.render2.LowHeapDetector;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.Map;
import com.badlogic.gdx.graphics.Pixmap;

public final class GlyphPageCache implements Disposable {
    /**
     * One Slot per page; the page for a slot is slot / capacity.
     */
    public final Array<Slot> slots = new Array<>();
    /**
     * Maps a glyph code to its slot; a lookup returns -1 when the code has no slot yet.
     */
    public final IntIntMap keyIndex = new IntIntMap();
    /**
     * Texture last uploaded into each slot, so a cell is reused only while the image still has the
     * same Texture object.
     */
    public final Array<Texture> slotKeys = new Array<>();
    /**
     * Despite the name, holds the drawn width per slot, which is the region width drawCached
     * reads.
     */
    public final IntArray slotLevels = new IntArray();
    /**
     * Despite the name, holds the drawn height per slot.
     */
    public final IntArray slotRevisions = new IntArray();
    /**
     * Codes whose pixels could not be read, with the texture that failed, so that texture is not
     * retried on every draw.
     */
    public final IntMap<Texture> pendingGlyphs = new IntMap<>();

    public final int size;
    public final int cellsPerRow;
    public final int capacity;
    public final boolean hasPadding;
    public int nextIndex;

    public Pixmap pageCanvas;
    public int lastWidth;
    public int lastHeight;

    public GlyphPageCache() {
        // For 2048: 14 cells per row (1960 px) and 22 rows (2024 px) give capacity 308, and the 88
        // spare columns set hasPadding. For 1024: 7 x 11 gives 77 cells and 44 spare columns.
        this.size = LowHeapDetector.isLowHeap() ? 1024 : 2048;
        this.nextIndex = 0;
        this.cellsPerRow = size / 140;
        this.capacity = cellsPerRow * (size / 92);
        this.hasPadding = size - (this.cellsPerRow * 140) >= 8;

        // 136x88 image area plus a 2px border on each side.
        pageCanvas = new Pixmap(140, 92, Pixmap.Format.RGBA8888);
        // Without blending, clears and copies replace alpha instead of mixing with what was there.
        pageCanvas.setBlending(Pixmap.Blending.None);
        pageCanvas.setFilter(Pixmap.Filter.BiLinear);

        // Slot 0 comes first and is filled opaque white over the full 136x88, so drawFallback
        // always has a solid cell.
        int slot = allocateSlot();
        pageCanvas.setColor(1f, 1f, 1f, 1f);
        pageCanvas.fill();
        lastWidth = 136;
        lastHeight = 88;
        // A null key never equals a loaded texture, so loadGlyph can never return slot 0 as a
        // cache hit.
        uploadSlot(slot, null);
    }

    /**
     * Pages are made lazily: with capacity 308, slot 308 adds the second page. Placeholders are
     * appended to the parallel lists so uploadSlot can write at index slot. Slots are never freed
     * until dispose.
     */
    public final int allocateSlot() {
        int slot = nextIndex;
        nextIndex++;
        int pageIndex = slot / capacity;

        while (slots.size <= pageIndex) {
            slots.add(new Slot(size, hasPadding));
        }

        slotKeys.add(null);
        slotLevels.add(0);
        slotRevisions.add(0);
        return slot;
    }

    public final Slot getSlot(int index) {
        int pageIndex = index / capacity;
        return slots.get(pageIndex);
    }

    /**
     * Returns the slot holding the image for glyphCode, uploading it if needed, or -1 when no
     * pixels can be had yet.
     */
    public final int loadGlyph(int glyphCode) {
        LazyTexture lazy = ImageManager.getImage(glyphCode);
        if (lazy == null) {
            return -1;
        }
        lazy.ensureLoaded();
        Texture texture = lazy.texture;
        if (texture == null) {
            return -1;
        }

        int slot = keyIndex.get(glyphCode, -1);
        // If the code's texture object was replaced, the old slot is kept in slot and overwritten
        // below instead of allocating a new one.
        if (slot >= 0 && slotKeys.get(slot) == texture) {
            return slot;
        }
        if (pendingGlyphs.get(glyphCode) == texture) {
            return -1;
        }

        Pixmap pixmap = null;
        boolean shouldDispose = false;

        TextureData texData = texture.getTextureData();
        if (texData != null && texData.getType() == TextureData.TextureDataType.Pixmap) {
            // Pixmaps of this kind are borrowed and never disposed here; one whose c flag is set
            // is dropped.
            if (texData instanceof PixmapTextureData) {
                pixmap = texData.consumePixmap();
                if (pixmap != null) {
                    if (pixmap.isDisposed()) {
                        pixmap = null;
                        shouldDispose = false;
                    } else {
                        shouldDispose = false;
                    }
                }
            } else {
                // Other data kinds call f() when i() is false before reading a(); e() decides
                // disposal, and any exception leaves no pixmap.
                try {
                    if (!texData.isPrepared()) {
                        texData.prepare();
                    }
                    pixmap = texData.consumePixmap();
                    shouldDispose = texData.disposePixmap();
                } catch (Exception ignored) {
                    pixmap = null;
                }
            }
        }

        if (pixmap == null) {
            // Without texture pixels, custom flag colours are searched first, then generated
            // flags, for an entry whose value equals glyphCode. Such pixmaps are created here and
            // are disposed after copying.
            CountryFlagManager flagManager = CountryFlagManager.getInstance();
            for (Map.Entry<Color, Integer> entry :
                    flagManager.customFlagColors.entrySet()) {
                if (entry.getValue() != null && entry.getValue() == glyphCode
                        && entry.getKey() != null) {
                    pixmap = CountryFlagManager.createSolidFlag(entry.getKey());
                    break;
                }
            }
            if (pixmap == null) {
                for (Map.Entry<Color, Integer> entry :
                        flagManager.generatedFlags.entrySet()) {
                    if (entry.getValue() != null && entry.getValue() == glyphCode
                            && entry.getKey() != null) {
                        pixmap = CountryFlagManager.createBorderedFlag(entry.getKey());
                        break;
                    }
                }
            }
            shouldDispose = pixmap != null;
        }

        if (pixmap != null && pixmap.getWidth() > 0 && pixmap.getHeight() > 0) {
            Pixmap source = pixmap;
            try {
                // Clearing to transparent stops a smaller image from showing the previous glyph's
                // pixels.
                pageCanvas.setColor(0f, 0f, 0f, 0f);
                pageCanvas.fill();
                int drawW = 136;
                int drawH = 88;
                // Images that fit are copied 1:1, larger ones are scaled into the whole cell
                if (source.getWidth() <= 136 && source.getHeight() <= 88) {
                    drawW = source.getWidth();
                    drawH = source.getHeight();
                }
                // A 100x50 source lands 1:1 at (2,2); a 300x120 source is stretched to 136x88 with
                // no aspect kept.
                pageCanvas.drawPixmap(source, 0, 0, source.getWidth(), source.getHeight(), 2, 2, drawW, drawH);
                drawPadding(drawW, drawH);
                lastWidth = drawW;
                lastHeight = drawH;
            } catch (Exception e) {
                // The finally block still disposes the pixmap after this early return.
                pendingGlyphs.put(glyphCode, texture);
                return -1;
            } finally {
                if (shouldDispose) {
                    try {
                        pixmap.dispose();
                    } catch (Exception ignored) {
                    }
                }
            }
        } else {
            pendingGlyphs.put(glyphCode, texture);
            return -1;
        }

        pendingGlyphs.remove(glyphCode);

        // Only codes with no slot get a new one; a replaced texture keeps its slot.
        if (slot < 0) {
            slot = allocateSlot();
            keyIndex.put(glyphCode, slot);
        }

        uploadSlot(slot, texture);
        return slot;
    }

    // Copies the image's edge pixels into the 2px border so filtering does not bleed neighbours in
    public final void drawPadding(int width, int height) {
        // For width 136, rightX is 137 and the copies go to columns 138 and 139, the last two of
        // the 140-wide canvas.
        int rightX = width + 1;
        int bottomY = height + 1;

        for (int p = 1; p <= 2; p++) {
            pageCanvas.drawPixmap(pageCanvas, 2, 2, 1, height, 2 - p, 2, 1, height);
            pageCanvas.drawPixmap(pageCanvas, rightX, 2, 1, height, rightX + p, 2, 1, height);
        }

        // Rows run after columns and span width + 4, so the corners are filled from the replicated
        // side columns.
        for (int p = 1; p <= 2; p++) {
            pageCanvas.drawPixmap(pageCanvas, 0, 2, width + 4, 1, 0, 2 - p, width + 4, 1);
            pageCanvas.drawPixmap(pageCanvas, 0, bottomY, width + 4, 1, 0, bottomY + p, width + 4, 1);
        }
    }

    public final void uploadSlot(int slot, Texture texture) {
        Slot target = getSlot(slot);
        // Subtracting the border puts the whole 140x92 scratch at the cell's origin; on a 2048
        // page slot 15 has cellX 142, so px is 140.
        int px = cellX(slot) - 2;
        int py = cellY(slot) - 2;

        if (target.canvas != null) {
            target.canvas.drawPixmap(pageCanvas, px, py);
        }

        target.texture.bind();
        // The full scratch is uploaded even for small images, so the cleared area overwrites
        // leftovers from an earlier glyph in this cell.
        AppSupport.primaryStore.glTexSubImage2D(
            GL20.GL_TEXTURE_2D, 0, px, py,
            pageCanvas.getWidth(), pageCanvas.getHeight(),
            pageCanvas.getGLFormat(), pageCanvas.getGLType(),
            pageCanvas.getPixels()
        );

        slotKeys.set(slot, texture);
        slotLevels.set(slot, lastWidth);
        slotRevisions.set(slot, lastHeight);
    }

    public final int cellX(int slot) {
        int local = slot % capacity;
        // Points past the border at the image's top-left pixel, for a slot taken modulo capacity
        // within its page.
        return 2 + (local % cellsPerRow) * 140;
    }

    public final int cellY(int slot) {
        int local = slot % capacity;
        return 2 + (local / cellsPerRow) * 92;
    }

    public final boolean drawCached(float x, float y, float w, float h, int glyphCode, SpriteBatch batch) {
        int slot = loadGlyph(glyphCode);
        if (slot < 0) {
            return false;
        }
        // Draws only the recorded width x height region of the cell, stretched to w x h.
        batch.draw(getSlot(slot).texture, x, y, 0f, 0f, w, h, 1f, 1f, 0f,
            cellX(slot), cellY(slot), slotLevels.get(slot), slotRevisions.get(slot),
            false, true);
        return true;
    }

    public final void drawFallback(float x, float y, float w, float h, int glyphCode, SpriteBatch batch) {
        int fallback = hasPadding ? loadGlyph(glyphCode) : -1;
        // 0 / capacity is 0, so this branch runs for glyphs on any page but the first. It samples
        // a 2x2 patch inside the white 8x8 square that Slot paints on padded pages.
        if (fallback >= 0 && (fallback / capacity) != (0 / capacity)) {
            batch.draw(getSlot(fallback).texture, x, y, 0f, 0f, w, h, 1f, 1f, 0f,
                size - 5, 3, 2, 2, false, true);
            return;
        }
        int fallbackSlot = 0;
        // Samples the centre of slot 0's white area, at (70, 46).
        batch.draw(getSlot(fallbackSlot).texture, x, y, 0f, 0f, w, h, 1f, 1f, 0f,
            cellX(fallbackSlot) + 68, cellY(fallbackSlot) + 44, 2, 2, false, true);
    }

    @Override
    public void dispose() {
        for (int i = 0; i < slots.size; i++) {
            try {
                slots.get(i).texture.dispose();
            } catch (Exception ignored) {
            }
            if (slots.get(i).canvas != null) {
                try {
                    slots.get(i).canvas.dispose();
                } catch (Exception ignored) {
                }
            }
        }
        // After this and the null pageCanvas below, the cache has no pages or scratch canvas and
        // must not be used again.
        slots.clear();

        if (pageCanvas != null) {
            try {
                pageCanvas.dispose();
            } catch (Exception ignored) {
            }
            pageCanvas = null;
        }

        keyIndex.clear();
        slotKeys.clear();
        slotLevels.size = 0;
        slotRevisions.size = 0;
        pendingGlyphs.clear();
        nextIndex = 0;
    }

    public static final class Slot {
        public final Texture texture;
        public final Pixmap canvas;

        public Slot(int size, boolean hasPadding) {
            // Pages start fully transparent. With padding, an opaque white 8x8 block sits in the
            // top-right corner, right of the last cell column.
            Pixmap pixmap = new Pixmap(size, size, Pixmap.Format.RGBA8888);
            pixmap.setBlending(Pixmap.Blending.None);
            pixmap.setColor(0f, 0f, 0f, 0f);
            pixmap.fill();
            if (hasPadding) {
                pixmap.setColor(1f, 1f, 1f, 1f);
                pixmap.fillRectangle(size - 8, 0, 8, 8);
            }
            PixmapTextureData data = new PixmapTextureData(pixmap, Pixmap.Format.RGBA8888, false, false, true);
            this.texture = new Texture(data);
            this.texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            this.texture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            // The pixmap is kept so uploadSlot updates the pixmap copy as well as the GL texture.
            this.canvas = pixmap;
        }
    }
}
