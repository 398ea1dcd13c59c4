/*
 * Draws a TextButton with its own label on top, offset by up to dp(3) on both axes while selected
 * or animating, swapping to highlightLabel and a lock icon while highlighted, or a side accent and
 * check icon while selected. A label wider than the inner area scrolls back and forth under a
 * scissor clip, and an optional hint is right-aligned inside the button. While highlighted, act
 * does not pass the click on to TextButton.
 */
package ui.cell;

import app.core.Budget;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.UiDraw;
import com.badlogic.gdx.graphics.GL20;
import app.util.ParcelZipUtil;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.BufferUtils;

import java.nio.IntBuffer;

/** Button whose label can swap to a different string while highlighted. */
public final class LabelButton extends TextButton {
    public String label, highlightLabel;
    public boolean highlighted = false;
    public String hint;

    public LabelButton(int x, int y, int width, int height, String text, Color highlightCol, Color fillCol, Runnable function) {
        super(x, y, width, height, text, highlightCol, fillCol, function);
    }

    @Override public final void act() {
        if (highlighted) return;
        super.act();
    }

    @Override public final void draw(SpriteBatch batch, int iX, int iY) {
        if (!visible) return;
        // The base button is drawn with a zero x offset, and iX is then recomputed from x, so the
        // incoming x offset never affects this button.
        super.draw(batch, 0, iY);

        // The shift follows animValue but is pinned at the full dp(3) while selected.
        int shift = (int) (Math.max(animValue, selected ? 1f : 0f) * UiDraw.dp(3));
        iX = x + shift; iY = y + iY + shift;

        final int w = width, h = height;
        final String display = highlighted && highlightLabel != null ? highlightLabel: label;
        if (display != null && UiDraw.font != null) {
            final Color col = highlighted ? UiDraw.highlightColor: selected ? Color.WHITE : UiDraw.normalColor;
            final BitmapFont f = UiDraw.font;
            final int th = f != null ? (int) f.getLineHeight() : UiDraw.dp(13);
            int ty = iY + h - UiDraw.dp(6) - th / 2;

            GlyphLayout gl = UiDraw.layout;
            gl.setText(UiDraw.font, display);
            float tw = gl.width;
            float avail = w - UiDraw.dp(20);
            if (tw > avail) {
                // marquee: wait, pan to the end, hold, pan back
                long nowMs = System.currentTimeMillis();
                float speed = UiDraw.dp(14) / 1000f;
                // overflow is how far the text must move to reveal its end, plus dp(20) of slack.
                int overflow = UiDraw.dp(20) + (int) (tw - avail);
                float pan = overflow / speed;
                float pause = 2000;
                float cycle = pan + pause;
                // One period is 2*cycle: 1000 ms still, pan forward, hold 1000 ms at the end, pan
                // back, then 2000 ms still at the start. E.g. with dp(n)=n and text 50 px too
                // wide, overflow is 70, speed 0.014 px/ms, pan 5000 ms and the period 14000 ms; at
                // t=3500 the offset is 35.
                float t = nowMs % (long)(cycle * 2);
                int offset;
                if (t < 1000) offset = 0;
                else if (t < 1000 + pan) offset = (int) ((t - 1000) * speed);
                else if (t < cycle) offset = overflow;
                else if (t < overflow * 2 / speed + pause) offset = overflow - (int) ((t - cycle) * speed);
                else offset = 0;

                // clip the scrolling label, intersecting any scissor box already active
                batch.flush();
                final GL20 gl20 = Budget.gl;
                // The existing box is read so it can be intersected now and restored after
                // drawing.
                boolean hadScissor = gl20.glIsEnabled(3089); // GL_SCISSOR_TEST
                int px=0, py=0, pwidth=0, pheight=0;
                if (hadScissor) {
                    IntBuffer buf = BufferUtils.newIntBuffer(16);
                    gl20.glGetIntegerv(3088, buf); // GL_SCISSOR_BOX
                    px = buf.get(0); py = buf.get(1); pwidth = buf.get(2); pheight = buf.get(3);
                }
                gl20.glEnable(3089);
                int cx = iX + UiDraw.dp(10);
                // Scissor boxes are measured from the bottom of the framebuffer, so the top-based
                // iY is flipped against UiDraw.screenHeight.
                int cyY = UiDraw.screenHeight - iY - h;
                int cwidth = w - UiDraw.dp(20);
                if (hadScissor) {
                    int sx = Math.max(px, cx), sy = Math.max(py, cyY);
                    int sr = Math.min(px + pwidth, cx+cwidth), st = Math.min(py + pheight, cyY+h);
                    int sw = sr - sx, shh = st - sy;
                    // An empty intersection sets a zero-size box, so no part of the label is
                    // drawn.
                    if (sw > 0 && shh > 0) gl20.glScissor(sx, sy, sw, shh);
                    else gl20.glScissor(0, 0, 0, 0);
                } else {
                    ParcelZipUtil.setScissor(cx, cyY, cwidth, h);
                }


                Color orig = UiDraw.font.getColor();
                // The colour is copied into floats first so the restore does not depend on whether
                // getColor returns the font's live Color object.
                float or = orig.r, og = orig.g, ob = orig.b, oa = orig.a;
                UiDraw.font.setColor(col);
                UiDraw.font.draw(batch, display, cx - offset, ty - (int) gl.height / 2);
                UiDraw.font.setColor(or, og, ob, oa);

                // Flushing before the scissor is restored makes the clip apply to the label glyphs
                // still queued in the batch.
                batch.flush();
                if (hadScissor) gl20.glScissor(px, py, pwidth, pheight);
                else gl20.glDisable(3089);
            }
            else UiDraw.drawLabel(iX + w / 2, ty, col, batch, display);
        }

        if (hint != null && !hint.isEmpty() && UiDraw.font != null) {
            int rightMargin = iX + w - UiDraw.dp(8);
            // While the lock or check icon is shown, the hint moves left by the icon size plus a
            // dp(6) gap so the two do not overlap.
            int reserve = (highlighted || selected)
                    ? UiDraw.dp(16) + UiDraw.dp(6) : 0;
            GlyphLayout hintLayout = UiDraw.layout;
            hintLayout.setText(UiDraw.font, hint);
            final int hintTextW = (int) hintLayout.width, hintTextH = (int) UiDraw.font.getLineHeight();
            Color overlayCol = highlighted ? UiDraw.highlightColor: selected ? Color.WHITE : UiDraw.normalColor;
            int hintY = iY + UiDraw.dp(5);
            // The hint is centred in a dp(16) band at iY + dp(5); a line height taller than dp(16)
            // gets no centring offset.
            UiDraw.drawHint(rightMargin - reserve - hintTextW, hintY + Math.max(0, (UiDraw.dp(16) - hintTextH) / 2), overlayCol, batch, hint);
        }

        if (highlighted) {
            int sz = UiDraw.dp(16);
            int px = iX + w - sz - UiDraw.dp(8);
            int py = iY + UiDraw.dp(6);
            batch.setColor(UiDraw.tint(ImageAssets.lockStatIcon, UiDraw.highlightColor, 0.85f));
            ImageManager.getImage(ImageAssets.lockStatIcon).drawAtSize(batch, px, py, sz, sz);
            batch.setColor(Color.WHITE);
        } else if (selected) {
            int accentW = UiDraw.dp(4);
            batch.setColor(1, 1, 1, 0.85f);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, iX + UiDraw.dp(3), iY + UiDraw.dp(3), accentW, h - UiDraw.dp(6));
            int checkSz = UiDraw.dp(16);
            ImageManager.getImage(ImageAssets.vButton).drawAtSize(batch, iX + w - checkSz - UiDraw.dp(8), iY + UiDraw.dp(6), checkSz, checkSz);
            batch.setColor(Color.WHITE);
        }
    }
}
