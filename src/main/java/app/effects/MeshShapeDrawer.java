/*
 * Builds colored quads for arrow visuals (feathered discs and rings, tapered curved ribbons,
 * expanding glow rings and rounded label pills) in one shared vertex array and hands that array to
 * the batch in chunks. drawEntity and drawBody are the entry points: they derive timing from an
 * arrow's fields and then call drawArc, drawCurvedStrip, drawGlow and drawIcon, which all go
 * through addQuad. flush must run before any direct sprite draw so that queued quads are submitted
 * first and the sprite lands on top. The batch and texture fields must be set before drawing, or
 * flush discards the queued quads.
 */
package app.effects;

import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import com.badlogic.gdx.graphics.Texture;
import app.util.MathUtil;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;

public final class MeshShapeDrawer {
    // Unit circle sampled every 5 degrees, both ends included.
    public static final float[] cosTable = new float[73];
    public static final float[] sinTable = new float[73];

    /**
     * Receives every flushed vertex chunk; it stays null until assigned, and flush then drops the
     * queued quads.
     */
    public SpriteBatch batch;
    public Texture texture;
    /**
     * Room for 512 quads of 4 vertices, each vertex 5 floats.
     */
    public final float[] vertices = new float[512 * 20];
    /**
     * Counts floats written, not vertices; it grows by 20 per quad.
     */
    public int vertexCount = 0;

    static {
        // Index i holds the angle 5*i degrees, so index 18 is 90 degrees and index 54 is 270
        // degrees; index 72 repeats index 0, which lets a span end at 72 without wrapping.
        for (int i = 0; i <= 72; i++) {
            final double angle = (Math.PI * 2.0 * i) / 72.0;
            cosTable[i] = (float) Math.cos(angle);
            sinTable[i] = (float) Math.sin(angle);
        }
    }

    /**
     * Turns headGrowth into a world-space distance along the head, where a headSize of 0 or less
     * falls back to 0.55.
     */
    public static float headGrowThresholdOf(ArrowLayer.Arrow arrow) {
        final float headWorld = arrow.headSize > 0.0f ? arrow.headSize : 0.55f;
        final float growth = arrow.headGrowth;
        float grown;
        if (growth <= 0.0f) {
            grown = 0.0f;
        } else if (growth >= 1.0f) {
            grown = 1.0f;
        } else {
            // Solves 0.7x² + 0.3x = growth for x; for example growth 0.5 gives (sqrt(1.49) - 0.3)
            // / 1.4 ≈ 0.658, and with the 0.55 default this returns about 0.362.
            grown = (float) ((Math.sqrt(growth * 2.8 + 0.09) - 0.3) / 1.4);
        }
        return headWorld * grown;
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        final float dx = x2 - x1;
        final float dy = y2 - y1;
        return (float) Math.sqrt(dy * dy + dx * dx);
    }

    /**
     * from and to are table indices (5 degrees each) with from <= to <= 72; each segment emits a
     * solid quad plus optional fading fringe quads outside and inside.
     */
    public final void drawArc(float cx, float cy, float innerRadius, float outerRadius, float feather, float r, float g, float b, float alpha, int from, int to) {
        if (alpha <= 0.004f || outerRadius <= 0.0f) {
            return;
        }
        final float solid = Color.toFloatBits(r, g, b, Math.min(1.0f, alpha));
        final float clear = Color.toFloatBits(r, g, b, 0.0f);
        // Small rings use fewer segments.
        final int step = outerRadius < 14.0f ? 3 : outerRadius < 34.0f ? 2 : 1;
        // A disc has no inner edge to feather.
        final boolean filled = innerRadius <= 0.0f;
        if (filled) {
            innerRadius = 0.0f;
        }
        // The inner fringe is clamped at 0 so it never crosses the center.
        final float innerFeather = Math.max(0.0f, innerRadius - feather);
        final float outerFeather = outerRadius + feather;
        for (int k = from; k < to; k += step) {
            // The last segment is cut short at to when the step overshoots; with step 3 over 0..72
            // the final segment runs 69 to 72.
            final int next = Math.min(k + step, to);
            final float cos0 = cosTable[k];
            final float sin0 = sinTable[k];
            final float cos1 = cosTable[next];
            final float sin1 = sinTable[next];
            final float ix0 = cos0 * innerRadius + cx;
            final float iy0 = sin0 * innerRadius + cy;
            final float ix1 = cos1 * innerRadius + cx;
            final float iy1 = sin1 * innerRadius + cy;
            final float ox0 = cos0 * outerRadius + cx;
            final float oy0 = sin0 * outerRadius + cy;
            final float ox1 = cos1 * outerRadius + cx;
            final float oy1 = sin1 * outerRadius + cy;
            addQuad(ix0, iy0, solid, ox0, oy0, solid, ox1, oy1, solid, ix1, iy1, solid);
            // A feather of 0 or less emits only solid quads, so edges stay hard.
            if (!(feather <= 0.0f)) {
                addQuad(ox0, oy0, solid, cos0 * outerFeather + cx, sin0 * outerFeather + cy, clear, cos1 * outerFeather + cx, sin1 * outerFeather + cy, clear, ox1, oy1, solid);
                if (!filled) {
                    addQuad(cos0 * innerFeather + cx, sin0 * innerFeather + cy, clear, ix0, iy0, solid, ix1, iy1, solid, cos1 * innerFeather + cx, sin1 * innerFeather + cy, clear);
                }
            }
        }
    }

    /**
     * Draws arrow i as a badge at (lifetime, offsetX + progress): optional label pill and tag
     * icons, a shadow disc, the body disc, a colored ring and a symbol sprite; the whole list is
     * scanned for dashed children whose startIndex is i.
     */
    public final void drawEntity(ArrayList<ArrowLayer.Arrow> arrows, int i, float scale) {
        final ArrowLayer.Arrow arrow = arrows.get(i);
        final float headT = headGrowThresholdOf(arrow);
        // everLit is how far bend has passed the head threshold (less 0.03); nothing is drawn
        // until it turns positive.
        final float everLit = arrow.bend - (headT - 0.03f);
        if (everLit <= 0.0f) {
            return;
        }

        // dissolve rises as bend moves into the final 0.45 before width, fading the badge and
        // growing it slightly through holderScale.
        final float dissolve = FadeEffect.easeInCubic((arrow.bend - (arrow.width - 0.45f)) / 0.45f);
        final float baseAlpha = (arrow.highlight ? 1.0f : 0.94f) * (1.0f - dissolve);
        // Alpha ramps in over the first 0.091 of everLit.
        final float alpha = baseAlpha * FadeEffect.saturate(everLit / 0.091f);
        if (alpha <= 0.01f) {
            return;
        }

        final float holderScale = MathUtil.mulAddMul(dissolve, 0.08f, 1.0f, scale * (arrow.highlight ? 1.2f : 1.0f));
        // sz is 1.55 where the easing yields 0 and 1.0 where it yields 1, so the disc starts
        // oversized and settles.
        final float sz = FadeEffect.easeOutBackParam(everLit / 0.26f, 0.60f) * -0.54999995f + 1.55f;

        // With holderScale 1 the base radius is 13 and the disc radius r is 13 * sz.
        final float radius = 13.0f * holderScale;
        final float r = radius * sz;
        final float hx = arrow.lifetime;
        final float hy = arrow.offsetX + arrow.progress;
        final float labelT = FadeEffect.easeOut((everLit - 0.10f) / 0.30f);

        if (labelT > 0.0f && (arrow.startTag >= 0 || arrow.endTag >= 0)) {
            final float tagW = 22.0f * holderScale;
            final float tagH = 14.0f * holderScale;
            final float tagGap = 3.0f * holderScale;
            final float tagPad = 4.0f * holderScale;
            final float tagHalfStack = tagH * 0.5f + tagGap;
            final float tagHalfLen = tagW * 0.5f;
            // side picks which direction the start tag and the dashed children's icons go; the end
            // tag always goes the other way.
            final float side = arrow.offsetY < -0.25f ? 1.0f : -1.0f;

            // Extra room taken by the dashed children that hang off this arrow.
            float dotted = 0.0f;
            // Only dashed children with pointCount below 4 widen the pill; each adds pointCount *
            // tagHalfLen scaled by its own 0.26-long appearance ramp, and the widest one wins.
            for (int k = 0; k < arrows.size(); k++) {
                final ArrowLayer.Arrow w = arrows.get(k);
                if (k == i || !w.dashed || w.startIndex != i) {
                    continue;
                }
                // Children with 4 or more points neither widen the pill nor get an icon in the
                // loop below.
                if (w.pointCount >= 4) {
                    continue;
                }
                dotted = Math.max(dotted, FadeEffect.saturate((w.bend - (headGrowThresholdOf(w) - 0.03f)) / 0.26f) * (w.pointCount * tagHalfLen));
            }

            // At holderScale 1: tagHalfStack 10, pillEdge 17, label1Center 42, labelReach 37,
            // closed 6.5.
            final float pillEdge = radius + tagPad;
            final float label1Center = pillEdge + tagW + tagGap;
            final float labelReach = label1Center - tagHalfStack * 0.5f;
            final float dottedStart = labelReach + dotted;
            final float closed = radius * 0.5f;
            // reach11 equals closed at labelT 0 and dottedStart at labelT 1; only the side facing
            // the children gets the extra dotted length.
            final float reach11 = (dottedStart - closed) * labelT + closed;
            final float reach10 = MathUtil.subMulAdd(labelReach, closed, labelT, closed);
            final float fwdReach = side < 0.0f ? reach11 : reach10;
            final float bwdReach = side < 0.0f ? reach10 : reach11;
            final float left = hx - fwdReach;
            final float right = hx + bwdReach;

            final float edge = 1.0f * scale;
            final float pillAlpha = alpha * 0.9f;
            // The pill spans left..right with height 2 * tagHalfStack; right >= left keeps a
            // reversed span from being drawn.
            if (pillAlpha > 0.004f && right >= left && tagHalfStack > 0.0f) {
                final float pr = 0.11f;
                final float pg = 0.106f;
                final float pb = 0.098f;
                final float ca = Math.min(1.0f, pillAlpha);
                final float base = Color.toFloatBits(pr, pg, pb, ca);
                final float trans = Color.toFloatBits(pr, pg, pb, 0.0f);
                final float py0 = hy - tagHalfStack;
                final float py1 = hy + tagHalfStack;
                // Solid middle band first; the two following quads fade edge pixels above and
                // below it.
                addQuad(left, py0, base, right, py0, base, right, py1, base, left, py1, base);
                if (edge > 0.0f) {
                    addQuad(left, py0 - edge, trans, right, py0 - edge, trans, right, py0, base, left, py0, base);
                    addQuad(left, py1, base, right, py1, base, right, py1 + edge, trans, left, py1 + edge, trans);
                }
                // Rounded ends: left half disc, right half disc in two spans.
                drawArc(left, hy, 0.0f, tagHalfStack, edge, pr, pg, pb, pillAlpha, 18, 54);
                // The right cap needs two spans because 270..360 degrees and 0..90 degrees sit at
                // opposite ends of the table.
                drawArc(right, hy, 0.0f, tagHalfStack, edge, pr, pg, pb, pillAlpha, 54, 72);
                drawArc(right, hy, 0.0f, tagHalfStack, edge, pr, pg, pb, pillAlpha, 0, 18);
            }

            // Furthest first.
            final float tagAlpha = alpha * FadeEffect.saturate((labelT - 0.25f) / 0.75f);
            // At labelT 1 and holderScale 1 the start and end tags sit 28 units either side of the
            // center.
            final float cardStep = (pillEdge + tagHalfLen) * labelT;
            for (int pc = 3; pc >= 1; pc--) {
                for (int k = 0; k < arrows.size(); k++) {
                    final ArrowLayer.Arrow w = arrows.get(k);
                    if (k == i || !w.dashed || w.startIndex != i) {
                        continue;
                    }
                    if (w.pointCount != pc) {
                        continue;
                    }
                    final int tag = w.startTag;
                    // Each child sits pc half-tag-lengths beyond the start tag, for example 28 + 3
                    // * 11 = 61 for pc 3 at full labelT.
                    final float depth = pc * tagHalfLen * labelT + cardStep;
                    // A child's icon is fully opaque halfway through its own 0.26 appearance ramp
                    // because of the doubling.
                    final float wa = tagAlpha * FadeEffect.saturate(FadeEffect.saturate((w.bend - (headGrowThresholdOf(w) - 0.03f)) / 0.26f) * 2.0f);
                    drawIcon(hx + side * depth, hy, tagW, tagH, wa, tag);
                }
            }
            // Drawn after the children so these two tags cover any overlap.
            drawIcon(hx + side * cardStep, hy, tagW, tagH, tagAlpha, arrow.startTag);
            drawIcon(hx - side * cardStep, hy, tagW, tagH, tagAlpha, arrow.endTag);
        }

        final float shadowOutside = 1.2f * scale;
        final float shadowOffset = 1.5f * scale + r;
        // The shadow is a filled disc shifted down by 1.2 * scale and 1.5 * scale wider than the
        // body, at 32% alpha.
        drawArc(hx, hy + shadowOutside, 0.0f, shadowOffset, 2.6f * scale, 0.0f, 0.0f, 0.0f, alpha * 0.32f, 0, 72);

        final float br = 0.11f;
        final float bgc = 0.106f;
        final float bb = 0.098f;
        // The body disc is drawn over the shadow; the ring and symbol follow on top in this order.
        drawArc(hx, hy, 0.0f, r, 1.0f * scale, br, bgc, bb, alpha * 0.97f, 0, 72);

        final float ringOut = MathUtil.minusProduct(holderScale, 2.2f, sz, r);
        // The ring runs from ringOut out to r, so it shares the body disc's outer edge.
        drawArc(hx, hy, ringOut, r, 0.8f * scale, 0.85f, 0.22f, 0.18f, alpha, 0, 72);

        final int symbolTex = ImageAssets.decoSwordsIcon;
        final float symSize = r * 1.36f;
        if (alpha <= 0.004f || symSize <= 1.0f) {
            return;
        }
        final LazyTexture sym = ImageManager.getImage(symbolTex);
        if (sym == null) {
            return;
        }
        // Queued quads must reach the batch before the sprite, or the disc would be drawn over the
        // symbol.
        flush();
        batch.setColor(0.97f, 0.93f, 0.84f, Math.min(1.0f, alpha));
        sym.draw(batch, hx - symSize * 0.5f, hy - symSize * 0.5f, symSize, symSize, true);
        batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Draws an arrow's travelling ribbon along a quadratic curve from (alpha, pulsePhase) through
     * control (scale, glow) to end (speed, age), followed by glow rings at the start, the head and
     * the far end.
     */
    public final void drawBody(ArrowLayer.Arrow arrow, boolean mini, boolean trailEnds, float scale, float worldScale) {
        final float dissolve = FadeEffect.easeInCubic((arrow.bend - (arrow.width - 0.45f)) / 0.45f);
        final float baseAlpha = arrow.highlight ? 1.0f : 0.94f;
        final float alpha = baseAlpha * (1.0f - dissolve);
        if (alpha <= 0.01f) {
            return;
        }

        final float paintScale = arrow.highlight ? 1.2f : 1.0f;

        final float headWorld = arrow.headSize > 0.0f ? arrow.headSize : 0.55f;
        final float headT = arrow.bend;

        // These are working copies because short arrows rebuild start and control below.
        float sx = arrow.alpha;
        float sy = arrow.pulsePhase;
        float cx = arrow.scale;
        float cy = arrow.glow;
        final float ex = arrow.speed;
        final float ey = arrow.age;

        final float chord = distance(sx, sy, ex, ey);
        final float curve = 64.0f * scale * paintScale;
        // Chords shorter than 64 * scale * paintScale are treated as straight and lengthened to
        // that size.
        final boolean straight = chord < curve;
        if (straight) {
            // A near-zero chord has no direction, so the start is set curve units back from the
            // end along (offsetY, spread), with the control at the midpoint.
            if (chord < 0.5f) {
                sx = ex - arrow.offsetY * curve;
                sy = ey - arrow.spread * curve;
                cx = (sx + ex) * 0.5f;
                cy = (sy + ey) * 0.5f;
            } else {
                // k is above 1 here, for example 2 for chord 32 and curve 64, and rescales start
                // and control about the end.
                final float k = curve / chord;
                sx = MathUtil.subMulAdd(sx, ex, k, ex);
                sy = MathUtil.subMulAdd(sy, ey, k, ey);
                cx = MathUtil.subMulAdd(cx, ex, k, ex);
                cy = MathUtil.subMulAdd(cy, ey, k, ey);
            }
        }

        final float lenSE = distance(sx, sy, ex, ey);
        final float cpLen = distance(sx, sy, cx, cy) + lenSE;
        // Averages the chord with the control-polygon length as an estimate of the curve length.
        final float curveLen = (distance(cx, cy, ex, ey) + cpLen) * 0.5f;

        final float ratio = headT / headWorld;
        final float grownHead = ratio <= 0.0f ? 0.0f : ratio >= 1.0f ? 1.0f : MathUtil.mulMulAdd(ratio, 0.7f, ratio, ratio * 0.3f);

        final float ratioStart = (headT - 0.20f) / headWorld;
        final float grownStart = ratioStart <= 0.0f ? 0.0f : ratioStart >= 1.0f ? 1.0f : MathUtil.mulMulAdd(ratioStart, 0.7f, ratioStart, ratioStart * 0.3f);
        // matureCap bounds the visible ribbon length in pixels, for example 100 on a curve 400
        // long.
        final float matureCap = paintScale * FadeEffect.clampRange(70.0f / worldScale, scale * 48.0f, scale * 150.0f);
        float tEnd = grownHead;
        float tStart = grownStart;
        if (curveLen > 1.0f) {
            // With grownHead 1 and the numbers above, tStartMax is 0.75, so the tail trails the
            // head by at most matureCap; curves of length 1 or less skip this to avoid dividing by
            // a tiny length.
            final float tStartMax = grownHead - matureCap / curveLen;
            tStart = Math.max(grownStart, tStartMax);
        }
        // The ribbon is drawn only once the head has started and the tail has not reached the end.
        if (grownHead > 0.0f && tStart < 0.999f) {
            final float ribbonWidth = FadeEffect.clampRange(matureCap * 0.045f, 2.8f * scale, 4.6f * scale * paintScale);
            final float halo = ribbonWidth * FadeEffect.saturate((tEnd - tStart) * curveLen / (9.0f * ribbonWidth));
            final float fillAlpha = alpha * FadeEffect.saturate(headT / (0.20f * headWorld));
            // A wider translucent dark strip first, then the colored strip on top with the same
            // span.
            drawCurvedStrip(sx, sy, cx, cy, ex, ey, tStart, tEnd, 1.4f * scale + halo, 1.1f * scale, 1.2f * scale, 0.0f, 0.0f, 0.0f, fillAlpha * 0.5f);
            drawCurvedStrip(sx, sy, cx, cy, ex, ey, tStart, tEnd, halo, 0.9f * scale, 0.0f, 0.85f, 0.22f, 0.18f, fillAlpha);
        }

        final float glowRadius = FadeEffect.clampRange(30.0f / worldScale, 22.0f * scale, 54.0f * scale) * paintScale;
        // The start glow is skipped for lengthened short arrows, whose start point is synthetic.
        if (!straight) {
            drawGlow(sx, sy, headT, glowRadius * 0.42f, scale, alpha * 0.55f, 0.5f);
        }
        final float bodyHeadT = headT - headGrowThresholdOf(arrow);
        if (mini) {
            drawGlow(arrow.lifetime, arrow.offsetX, bodyHeadT, glowRadius * 0.7f, scale, alpha * 0.75f, 0.66f);
        } else {
            drawGlow(arrow.lifetime, arrow.offsetX, bodyHeadT, glowRadius, scale, alpha, 0.66f);
            if (arrow.highlight) {
                drawGlow(arrow.lifetime, arrow.offsetX, bodyHeadT - 0.17f, glowRadius * 0.72f, scale, alpha * 0.7f, 0.66f);
            }
        }

        // The end glow appears only when the end is more than 2.2 glow radii from the head, which
        // avoids stacking it on the head glow.
        if (!trailEnds && distance(arrow.lifetime, arrow.offsetX, ex, ey) > glowRadius * 2.2f) {
            drawGlow(ex, ey, headT - headWorld, glowRadius * 0.6f, scale, alpha * 0.8f, 0.66f);
        }
    }

    /**
     * tag is an image id for ImageManager; a negative tag means no icon.
     */
    public final void drawIcon(float cx, float cy, float w, float h, float alpha, int tag) {
        if (tag < 0 || alpha <= 0.004f) {
            return;
        }
        final LazyTexture image = ImageManager.getImage(tag);
        if (image == null) {
            return;
        }
        // Sizes and corners are rounded to whole pixels, with at least 2 pixels per side.
        final int ww = Math.max(2, Math.round(w));
        final int hh = Math.max(2, Math.round(h));
        final int x = Math.round(cx - ww * 0.5f);
        final int y = Math.round(cy - hh * 0.5f);
        final int outline = Math.max(1, Math.round(UiDraw.dp(1.0f)));
        final float bg = Color.toFloatBits(0.10f, 0.09f, 0.07f, Math.min(1.0f, alpha));
        addQuad(x - outline, y - outline, bg, x + ww + outline, y - outline, bg, x + ww + outline, y + hh + outline, bg, x - outline, y + hh + outline, bg);
        // The outline quad must be submitted before the image so it sits underneath.
        flush();
        batch.setColor(0.95f, 0.95f, 0.95f, Math.min(1.0f, alpha));
        image.drawAtSize(batch, x, y, ww, hh);
        batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Corners go in order around the quad; colors are packed float bits from Color.toFloatBits.
     */
    public final void addQuad(float x1, float y1, float c1, float x2, float y2, float c2, float x3, float y3, float c3, float x4, float y4, float c4) {
        // Flushes when the next 20 floats would overflow the array, so a quad is never split
        // across chunks.
        if (vertexCount + 20 > vertices.length) {
            flush();
        }

        // Each vertex: x, y, packed color, u, v.
        int o = vertexCount;
        vertices[o++] = x1;
        vertices[o++] = y1;
        vertices[o++] = c1;
        // Every vertex samples texture coordinate (0.5, 0.5), so the shade comes from the vertex
        // color modulated by that one texel.
        vertices[o++] = 0.5f;
        vertices[o++] = 0.5f;
        vertices[o++] = x2;
        vertices[o++] = y2;
        vertices[o++] = c2;
        vertices[o++] = 0.5f;
        vertices[o++] = 0.5f;
        vertices[o++] = x3;
        vertices[o++] = y3;
        vertices[o++] = c3;
        vertices[o++] = 0.5f;
        vertices[o++] = 0.5f;
        vertices[o++] = x4;
        vertices[o++] = y4;
        vertices[o++] = c4;
        vertices[o++] = 0.5f;
        vertices[o++] = 0.5f;
        vertexCount = o;
    }

    /**
     * headT in [0, fadeRange) drives one expanding ring; outside that range nothing is drawn.
     */
    public final void drawGlow(float x, float y, float headT, float glowRadius, float scale, float alpha, float fadeRange) {
        if (headT < 0.0f || headT >= fadeRange) {
            return;
        }
        // p runs from 0 to just below 1 over the glow's life.
        final float p = headT / fadeRange;
        // The radius grows from 0.2 to 1.0 of glowRadius as the easing goes from 0 to 1.
        final float r = (0.2f + FadeEffect.easeOut(p) * 0.8f) * glowRadius;
        final float v = 1.0f - FadeEffect.saturate(p);
        // The ring width fraction falls from 0.075 at p 0 to 0.0375 at p 0.5, but never below 1.2
        // * scale.
        final float maxWidth = 0.075f - (1.0f - v * v) * 0.05f;
        final float ring = Math.max(1.2f * scale, maxWidth * glowRadius);
        final float fade = 1.0f - p;
        // Alpha falls with (1 - p) squared, for example to a quarter at p 0.5.
        final float ringAlpha = alpha * fade * fade;
        final float ii = r - ring;

        // A dark ring 1.1 * scale wider on both sides goes under the colored ring; if its inner
        // radius drops to 0 or below, drawArc fills it as a disc.
        drawArc(x, y, ii - 1.1f * scale, r + 1.1f * scale, 1.0f * scale, 0.0f, 0.0f, 0.0f, ringAlpha * 0.3f, 0, 72);
        drawArc(x, y, ii, r, 0.9f * scale, 0.85f, 0.22f, 0.18f, ringAlpha * 0.9f, 0, 72);
    }

    /**
     * Emits 16 segments between curve parameters tStart and tEnd, each a body quad plus two fading
     * fringe quads of width aaWidth.
     */
    public final void drawCurvedStrip(float sx, float sy, float cx, float cy, float ex, float ey, float tStart, float tEnd, float maxBodyHalfWidth, float aaWidth, float startPad, float r, float g, float b, float alpha) {
        if (tEnd <= tStart || maxBodyHalfWidth <= 0.0f || alpha <= 0.004f) {
            return;
        }

        float prevX = 0.0f;
        float prevY = 0.0f;
        float prevBodyHalf = 0.0f;
        float prevAlpha = 0.0f;
        float prevNx = 0.0f;
        float prevNy = 0.0f;
        boolean hasPrev = false;

        // Samples a quadratic Bezier between tStart and tEnd.
        for (int i = 0; i <= 16; i++) {
            // mt maps p from 0..1 onto tStart..tEnd.
            final float p = (float) i / 16.0f;
            final float mt = MathUtil.subMulAdd(tEnd, tStart, p, tStart);
            final float inv = 1.0f - mt;
            final float inv2 = inv * inv;
            final float twoInvT = 2.0f * inv * mt;
            final float t2 = mt * mt;
            float x = inv2 * sx + twoInvT * cx + t2 * ex;
            float y = inv2 * sy + twoInvT * cy + t2 * ey;

            // The tangent of a quadratic Bezier is 2(1 - t)(C - S) + 2t(E - C); it is normalized
            // below to give the side normal.
            float dx = MathUtil.subMulAdd(ex, cx, 2.0f * mt, 2.0f * (cx - sx) * inv);
            float dy = MathUtil.subMulAdd(ey, cy, 2.0f * mt, 2.0f * (cy - sy) * inv);
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            // A zero-length tangent happens when points coincide; +x is used so the normal stays
            // defined.
            if (len < 0.0001f) {
                dx = 1.0f;
                dy = 0.0f;
                len = 1.0f;
            }
            dx /= len;
            dy /= len;

            // Only the first and last samples are pushed outward along the tangent, extending the
            // strip by startPad at both ends.
            if (i == 0) {
                x -= dx * startPad;
                y -= dy * startPad;
            } else if (i == 16) {
                x += dx * startPad;
                y += dy * startPad;
            }

            final float nx = -dy;
            final float ny = dx;
            // Past 80% the width follows 1 - 0.5u - 0.5u² with u = (p - 0.8) / 0.2, going from 1
            // at u 0 to 0 at u 1, so the strip ends in a point at tEnd.
            final float shape = p <= 0.8f ? LayoutMath.scaleAffine(p / 0.8f, 0.45f, 0.55f, p / 0.8f) : (1.0f - 0.5f * ((p - 0.8f) / 0.19999999f) - 0.5f * ((p - 0.8f) / 0.19999999f) * ((p - 0.8f) / 0.19999999f));
            final float bodyHalf = shape * maxBodyHalfWidth;
            // Opacity rises over the first 40% of samples and is 0 at the first sample, so the
            // tail fades in.
            final float a = alpha * Math.min(1.0f, p / 0.4f);

            // A quad needs two cross-sections, so the first sample only records its values.
            if (hasPrev) {
                final float c1 = Color.toFloatBits(r, g, b, Math.min(1.0f, prevAlpha));
                final float c2 = Color.toFloatBits(r, g, b, Math.min(1.0f, a));
                final float transparent = Color.toFloatBits(r, g, b, 0.0f);

                final float prevTopX = prevX + prevNx * prevBodyHalf;
                final float prevTopY = prevY + prevNy * prevBodyHalf;
                final float prevBottomX = prevX - prevNx * prevBodyHalf;
                final float prevBottomY = prevY - prevNy * prevBodyHalf;
                final float topX = x + nx * bodyHalf;
                final float topY = y + ny * bodyHalf;
                final float bottomX = x - nx * bodyHalf;
                final float bottomY = y - ny * bodyHalf;

                // Colors interpolate between the previous and current sample alphas along the
                // segment.
                addQuad(prevTopX, prevTopY, c1, prevBottomX, prevBottomY, c1, bottomX, bottomY, c2, topX, topY, c2);
                if (aaWidth > 0.0f) {
                    final float aa1x = nx * aaWidth;
                    final float aa1y = ny * aaWidth;
                    final float aa0x = prevNx * aaWidth;
                    final float aa0y = prevNy * aaWidth;
                    // Fringes spread outward along each end's own normal so joints between
                    // segments stay closed.
                    addQuad(prevTopX, prevTopY, c1, topX, topY, c2, topX + aa1x, topY + aa1y, transparent, prevTopX + aa0x, prevTopY + aa0y, transparent);
                    addQuad(prevBottomX, prevBottomY, c1, prevBottomX - aa0x, prevBottomY - aa0y, transparent, bottomX - aa1x, bottomY - aa1y, transparent, bottomX, bottomY, c2);
                }
            }

            hasPrev = true;
            prevX = x;
            prevY = y;
            prevBodyHalf = bodyHalf;
            prevAlpha = a;
            prevNx = nx;
            prevNy = ny;
        }
    }

    /**
     * Hands the filled part of the array and the texture to the batch in a single call.
     */
    public final void flush() {
        if (vertexCount > 0 && batch != null && texture != null) {
            batch.draw(texture, vertices, 0, vertexCount);
        }
        // The count resets even when batch or texture is null, so quads queued then are discarded.
        vertexCount = 0;
    }
}
