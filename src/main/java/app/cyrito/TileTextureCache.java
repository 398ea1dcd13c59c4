/*
 * Builds and refreshes textures that show a TileBitmap. The map is divided into square blocks of
 * cellSize cells, each block becomes one texel, and texels are grouped into pages of PAGE_SIZE by
 * PAGE_SIZE. update takes a changed rectangle in map cells, widens it by one texel so that
 * neighbours are reclassified, creates a page's texture only once that page has a set cell, can
 * drop pages that became empty, and uploads just the affected texels from one reused direct
 * buffer. setColor affects only texels uploaded afterwards, and setCellSize discards every page,
 * so the next update must span the whole map to redraw it.
 */
package app.cyrito;

import app.editor.LayoutMath;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.GLOnlyTextureData;
import com.badlogic.gdx.utils.Disposable;

/** Keeps textures of a TileBitmap in pages of 256 by 256 texels, one texel
    per block of cellSize cells. Interior cells get the fill color, border
    cells a contrasting shade. */
public final class TileTextureCache implements Disposable {
    /** Edge length of one texture page in texels. */
    private static final int PAGE_SIZE = 256;

    /**
     * Row-major, pagesX per row; a null entry has no texture.
     */
    public Texture[] pages;
    public final int mapWidth;
    public final int mapHeight;
    public int cellSize = 1;
    public final int[] bounds = new int[4];
    public final int[] lastBounds = new int[4];
    public int pagesX, pagesY;
    public int red, green, blue, shadeR, shadeG, shadeB;
    public boolean colorDirty = true;
    public ByteBuffer buffer;

    public TileTextureCache(int mapWidth, int mapHeight) {
        this.mapWidth = Math.max(1, mapWidth);
        this.mapHeight = Math.max(1, mapHeight);
        setCellSize(1);
        setColor(0xffffff);
    }

    public final void setColor(int rgb) {
        int nr = (rgb >>> 16) & 255;
        int ng = (rgb >>> 8) & 255;
        int nb = rgb & 255;
        if (nr == red && ng == green && nb == blue && !colorDirty) return;
        red = nr; green = ng; blue = nb;
        // Weights for the red, green and blue channels; a bright fill gets black borders and a
        // dark one white. For 0x2040a0 the luminance is 64.1 / 255 ≈ 0.25, so the shade is white.
        float luminance = (0.2126f * red + 0.7152f * green + 0.0722f * blue) / 255f;
        int shade = luminance > 0.45f ? 0 : 255;
        shadeR = shade; shadeG = shade; shadeB = shade;
        colorDirty = true;
    }

    public final void setCellSize(int value) {
        // All existing page textures are released before the page grid is rebuilt for the new
        // block size, from LayoutMath.spanCount over the map size and one page's span in cells.
        if (pages != null) for (int i = 0; i < pages.length; i++) if (pages[i] != null) { pages[i].dispose(); pages[i] = null; }
        cellSize = value;
        int texels = PAGE_SIZE * cellSize;
        pagesX = LayoutMath.spanCount(mapWidth, texels, 1, texels);
        pagesY = LayoutMath.spanCount(mapHeight, texels, 1, texels);
        pages = new Texture[pagesX * pagesY];
    }

    /**
     * Number of pages covering an inclusive cell rectangle; with cellSize 2 a page spans 512
     * cells, so bounds 0, 0, 600, 100 give 2 by 1 = 2 pages.
     */
    public static int pageCount(int cellSize, int[] bounds) {
        int texels = PAGE_SIZE * cellSize;
        int minPx = bounds[0] / texels;
        int minPy = bounds[1] / texels;
        int maxPx = bounds[2] / texels;
        int maxPy = bounds[3] / texels;
        return (maxPx - minPx + 1) * (maxPy - minPy + 1);
    }

    /**
     * A texel is filled when any cell of its cellSize block is set; negative or off-map texels
     * read as empty, so texels at the map edge are classified as border.
     */
    public final boolean isCellFilled(TileBitmap bitmap, int cx, int cy) {
        if (cx < 0 || cy < 0) return false;
        if (cellSize == 1) return bitmap.get(cx, cy);
        int x0 = cx * cellSize;
        int y0 = cy * cellSize;
        if (x0 >= mapWidth || y0 >= mapHeight) return false;
        int x1 = Math.min(mapWidth, x0 + cellSize);
        int y1 = Math.min(mapHeight, y0 + cellSize);
        long[] bits = bitmap.bits;
        for (int y = y0; y < y1; y++) {
            long rowStart = (long) y * mapWidth;
            if (RunIndex.countSetBits(bits, rowStart + x0, rowStart + x1) > 0) return true;
        }
        return false;
    }

    /** Whether any map cell covered by the given texture page is set. A page
        texture is only created when this holds. */
    public final boolean isPageFilled(TileBitmap bitmap, int pageX, int pageY) {
        int texels = PAGE_SIZE * cellSize;
        int x0 = pageX * texels;
        int y0 = pageY * texels;
        // The page's cell range is clipped to the map and kept inclusive, so the exclusive end
        // passed on is x1 + 1.
        int x1 = Math.min(mapWidth, x0 + texels) - 1;
        int y1 = Math.min(mapHeight, y0 + texels) - 1;
        long[] bits = bitmap.bits;
        for (int y = y0; y <= y1; y++) {
            long rowStart = (long) y * mapWidth;
            if (RunIndex.countSetBits(bits, rowStart + x0, rowStart + x1 + 1L) > 0) return true;
        }
        return false;
    }

    /**
     * Takes inclusive map cells, such as those from takeDirtyRect; when cropMap is true, pages
     * left with no set cell are disposed.
     */
    public final void update(TileBitmap bitmap, int cellX0, int cellY0, int cellX1, int cellY1, boolean cropMap) {
        // Expand one map cell for border classification.
        cellX0 = Math.max(0, cellX0 / cellSize - 1);
        cellY0 = Math.max(0, cellY0 / cellSize - 1);
        cellX1 = Math.min((mapWidth - 1) / cellSize, cellX1 / cellSize + 1);
        cellY1 = Math.min((mapHeight - 1) / cellSize, cellY1 / cellSize + 1);

        int firstPage = cellX0 / PAGE_SIZE;
        int lastPage = cellX1 / PAGE_SIZE;
        int firstRow = cellY0 / PAGE_SIZE;
        int lastRow = cellY1 / PAGE_SIZE;
        for (int pageY = firstRow; pageY <= lastRow; pageY++)
            for (int pageX = firstPage; pageX <= lastPage; pageX++) {
            int page = pageY * pagesX + pageX;
            Texture texture = pages[page];
            int pageGridX0 = pageX * PAGE_SIZE;
            int pageGridY0 = pageY * PAGE_SIZE;
            // The widened rectangle is clipped to this page's local texel range.
            int updateX0 = Math.max(0, cellX0 - pageGridX0);
            int updateY0 = Math.max(0, cellY0 - pageGridY0);
            int updateX1 = Math.min(PAGE_SIZE - 1, cellX1 - pageGridX0);
            int updateY1 = Math.min(PAGE_SIZE - 1, cellY1 - pageGridY0);
            // A page with no set cell gets no texture, and a newly created one is filled in full
            // rather than only its changed part.
            if (texture == null) {
                if (!isPageFilled(bitmap, pageX, pageY)) continue;
                // RGBA, unsigned bytes
                texture = new Texture(new GLOnlyTextureData(PAGE_SIZE, PAGE_SIZE, 0, 6408, 6408, 5121));
                texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Nearest);
                pages[page] = texture;
                updateX0 = 0;
                updateY0 = 0;
                updateX1 = PAGE_SIZE - 1;
                updateY1 = PAGE_SIZE - 1;
            } else if (cropMap && !isPageFilled(bitmap, pageX, pageY)) {
                texture.dispose();
                pages[page] = null;
                continue;
            }

            int uploadWidth = updateX1 - updateX0 + 1;
            int uploadHeight = updateY1 - updateY0 + 1;
            if (uploadWidth <= 0 || uploadHeight <= 0) continue;

            // Allocated once, sized for a full page, and reused for every upload.
            if (buffer == null) {
                ByteBuffer allocated = ByteBuffer.allocateDirect(PAGE_SIZE * PAGE_SIZE * 4);
                allocated.order(ByteOrder.nativeOrder());
                buffer = allocated;
            }
            ByteBuffer pixels = buffer;
            ((Buffer) pixels).clear();
            // Each texel takes four bytes: empty texels are fully transparent, interior texels
            // (all four neighbours filled) take the fill color with partial alpha, and border
            // texels take the opaque shade.
            for (int gy = updateY0; gy <= updateY1; gy++) {
                int worldY = pageGridY0 + gy;
                for (int gx = updateX0; gx <= updateX1; gx++) {
                    int worldX = pageGridX0 + gx;
                    if (!isCellFilled(bitmap, worldX, worldY)) {
                        pixels.put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0);
                    } else {
                        boolean interior = isCellFilled(bitmap, worldX - 1, worldY)
                            && isCellFilled(bitmap, worldX + 1, worldY)
                            && isCellFilled(bitmap, worldX, worldY - 1)
                            && isCellFilled(bitmap, worldX, worldY + 1);
                        if (interior) pixels.put((byte) red).put((byte) green).put((byte) blue).put((byte) 118);
                        else pixels.put((byte) shadeR).put((byte) shadeG).put((byte) shadeB).put((byte) 255);
                    }
                }
            }
            ((Buffer) pixels).flip();
            texture.bind();
            // unpack alignment of 1
            Gdx.gl.glPixelStorei(3317, 1);
            // 2D texture, RGBA, unsigned bytes
            Gdx.gl.glTexSubImage2D(
                3553,
                0,
                updateX0,
                updateY0,
                uploadWidth,
                uploadHeight,
                6408,
                5121,
                pixels);
        }
    }

    /**
     * After this call pages is null, so setCellSize must rebuild the array before update can run
     * again.
     */
    @Override public final void dispose() {
        if (pages != null) for (int i = 0; i < pages.length; i++) if (pages[i] != null) { pages[i].dispose(); pages[i] = null; }
        pages = null;
        buffer = null;
    }
}
