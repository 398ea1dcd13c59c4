/*
 * Render context that can hand the flag rasterizer the source images for skin kinds 1 (primary)
 * and 2 (secondary). A host without such images returns null, and the rasterizer then draws the
 * skin's pattern instead.
 */
package app.editor2;

import app.flag.FlagRasterizer;

public interface RenderContextHolder extends FlagRasterizer.RenderContext {

    default FlagRasterizer.Pixels primaryPixels() {
        return null;
    }

    default FlagRasterizer.Pixels secondaryPixels() {
        return null;
    }
}
