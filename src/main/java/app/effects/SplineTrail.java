/*
 * Smooths a list of points into a Catmull-Rom curve and draws it as a tapered, fading ribbon or as
 * dashes. Calls run in order: fitSpline fills the curve points and running lengths, buildQuads
 * derives each point's normal, width and alpha fraction, and drawTrail or drawDashed read those
 * arrays. All storage is fixed-size and reused, and the Color fields are per-segment scratch
 * values.
 */
package app.effects;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

public final class SplineTrail {
  /**
   * Capacity of every per-point array; with SUBDIV curve points per input segment, about 170 input
   * points fill it.
   */
  static final int MAX_QUADS = 512;
  static final int SUBDIV = 3;
  
  public final float[] quadX = new float[MAX_QUADS];
  public final float[] quadY = new float[MAX_QUADS];
  public final float[] normalX = new float[MAX_QUADS];
  public final float[] normalY = new float[MAX_QUADS];
  public final float[] halfWidth = new float[MAX_QUADS];
  public final float[] quadAlpha = new float[MAX_QUADS];
  public int quadCount = 0;
  
  /**
   * cumulativeLength[k] sums chord lengths from curve point 0 to k, so it starts at 0, never
   * decreases and ends at totalLength.
   */
  public final float[] splineX = new float[MAX_QUADS];
  public final float[] splineY = new float[MAX_QUADS];
  public final float[] cumulativeLength = new float[MAX_QUADS];
  public int splineCount = 0;
  public float totalLength = 0f;
  
  public final Color startColor = new Color();
  public final Color endColor = new Color();
  public final Color fadeStartColor = new Color();
  public final Color fadeEndColor = new Color();
  public final float[] tmpValues = new float[5];
  
  /**
   * Alpha runs from minA to maxA with the point's length fraction, capped at 1, then scaled by
   * fadeMult; minA 0.2, maxA 1 and quadAlpha 0.5 give 0.6, and fadeMult 0 gives full transparency.
   */
  public final void setColorAt(Color c, int i, float r, float g, float b,
                               float minA, float maxA, float fadeMult) {
    float a = minA + quadAlpha[i] * (maxA - minA);
    if (a > 1.0f) a = 1.0f;
    c.set(r, g, b, a * fadeMult);
  }
  
  public final int fitSpline(float[] xs, float[] ys, int count) {
    totalLength = 0f;
    splineCount = 0;
    
    if (count <= 0) return 0;
    
    if (count == 1) {
      splineX[0] = xs[0];
      splineY[0] = ys[0];
      cumulativeLength[0] = 0f;
      splineCount = 1;
      return 1;
    }
    
    int out = 0;
    
    for (int i = 0; i < count - 1 && out < MAX_QUADS - 1; i++) {
      
      // Clamping the neighbour indices makes the first segment use p0 = p1 and the last use p3 =
      // p2, so the curve still starts and ends on the input points.
      float p0x = xs[Math.max(0, i - 1)];
      float p0y = ys[Math.max(0, i - 1)];
      float p1x = xs[i];
      float p1y = ys[i];
      float p2x = xs[i + 1];
      float p2y = ys[i + 1];
      float p3x = xs[Math.min(count - 1, i + 2)];
      float p3y = ys[Math.min(count - 1, i + 2)];
      
      // Catmull-Rom segment from p1 to p2; the last segment also emits its end point
      int segments = (i == count - 2) ? SUBDIV + 1 : SUBDIV;
      
      for (int s = 0; s < segments && out < MAX_QUADS; s++) {
        // Only the last segment reaches t = 1; the others stop at 2/3 because the next segment's t
        // = 0 is that same point, so 3 inputs give 3 + 4 = 7 curve points.
        float t = (float) s / SUBDIV;
        if (t > 1.0f) t = 1.0f;
        
        float t2 = t * t;
        float t3 = t2 * t;
        
        splineX[out] = 0.5f * (
          (2f * p1x) +
          (-p0x + p2x) * t +
          (2f * p0x - 5f * p1x + 4f * p2x - p3x) * t2 +
          (-p0x + 3f * p1x - 3f * p2x + p3x) * t3
        );
        splineY[out] = 0.5f * (
          (2f * p1y) +
          (-p0y + p2y) * t +
          (2f * p0y - 5f * p1y + 4f * p2y - p3y) * t2 +
          (-p0y + 3f * p1y - 3f * p2y + p3y) * t3
        );
        
        if (out > 0) {
          float dx = splineX[out] - splineX[out - 1];
          float dy = splineY[out] - splineY[out - 1];
          totalLength += (float) Math.sqrt(dx * dx + dy * dy);
        }
        cumulativeLength[out] = totalLength;
        out++;
      }
    }
    
    splineCount = out;
    return out;
  }
  
  public final void addQuad(float centerX, float centerY, float normX, float normY,
                            float width, float alpha) {
    if (quadCount >= MAX_QUADS) return;
    quadX[quadCount] = centerX;
    quadY[quadCount] = centerY;
    normalX[quadCount] = normX;
    normalY[quadCount] = normY;
    halfWidth[quadCount] = width;
    quadAlpha[quadCount] = alpha;
    quadCount++;
  }
  
  /**
   * Needs fitSpline first; fewer than two curve points give no direction, so quadCount stays 0.
   */
  public final void buildQuads(float baseWidth, boolean tapered) {
    quadCount = 0;
    
    if (splineCount < 2) return;
    
    float taperLen = Math.max(baseWidth * 1.5f, 1f);
    
    for (int i = 0; i < splineCount; i++) {
      float dx, dy;
      float len;
      
      if (i == 0) {
        dx = splineX[1] - splineX[0];
        dy = splineY[1] - splineY[0];
      } else if (i == splineCount - 1) {
        dx = splineX[i] - splineX[i - 1];
        dy = splineY[i] - splineY[i - 1];
      } else {
        dx = splineX[i + 1] - splineX[i - 1];
        dy = splineY[i + 1] - splineY[i - 1];
      }
      
      len = (float) Math.sqrt(dx * dx + dy * dy);
      if (len < 0.0001f) {
        dx = 1f;
        dy = 0f;
        len = 1f;
      }
      
      float nx = -dy / len;
      float ny = dx / len;
      
      float miterScale = 1f;
      // Inner points widen by 1 / cos of the angle between the incoming segment and the averaged
      // tangent to keep thickness through bends: a 90 degree turn gives about 1.41. Flooring the
      // cosine at 0.45 and capping the scale at 2.2 stops sharp turns from spiking.
      if (i > 0 && i < splineCount - 1) {
        float ax = splineX[i] - splineX[i - 1];
        float ay = splineY[i] - splineY[i - 1];
        float alen = (float) Math.sqrt(ax * ax + ay * ay);
        if (alen > 0.0001f) {
          ax /= alen;
          ay /= alen;
          float dot = Math.max(0.45f, ax * ny + -ay * nx);
          miterScale = 1f / dot;
          if (miterScale > 2.2f) miterScale = 2.2f;
        }
      }
      float width = baseWidth * miterScale;
      
      if (tapered && totalLength > 1f) {
        float fromStart = cumulativeLength[i];
        float fromEnd = totalLength - cumulativeLength[i];
        float minDist = Math.min(fromStart, fromEnd);
        
        // Within taperLen of the nearer end, width drops linearly to 30%: with baseWidth 10,
        // taperLen is 15 and a point 5 from the start gets 0.3 + 0.7 * 5/15 ≈ 0.53.
        if (minDist < taperLen) {
          float factor = minDist / taperLen;
          factor = 0.3f + 0.7f * factor;
          width *= factor;
        }
      }
      
      float alpha = totalLength > 0.001f ? cumulativeLength[i] / totalLength : 0f;
      
      addQuad(splineX[i], splineY[i], nx, ny, width, alpha);
    }
  }
  
  /**
   * Each consecutive pair of points yields a piece whose corners sit halfWidth plus extraWidth
   * along each normal; negative totals clamp to 0 and pieces zero-wide at both ends are skipped.
   */
  public final void drawTrail(ShapeRenderer batch, float r, float g, float b,
                              float coreMin, float coreMax,
                              float extraWidth, float glowWidth) {
    if (quadCount < 2) return;
    
    for (int i = 0; i < quadCount - 1; i++) {
      int j = i + 1;
      
      float wi = halfWidth[i] + extraWidth;
      float wj = halfWidth[j] + extraWidth;
      
      if (wi < 0f) wi = 0f;
      if (wj < 0f) wj = 0f;
      if (wi <= 0f && wj <= 0f) continue;
      
      float iox = quadX[i] + normalX[i] * wi;
      float ioy = quadY[i] + normalY[i] * wi;
      float iix = quadX[i] - normalX[i] * wi;
      float iiy = quadY[i] - normalY[i] * wi;
      float jox = quadX[j] + normalX[j] * wj;
      float joy = quadY[j] + normalY[j] * wj;
      float jix = quadX[j] - normalX[j] * wj;
      float jiy = quadY[j] - normalY[j] * wj;
      
      setColorAt(startColor, i, r, g, b, coreMin, coreMax, 1f);
      setColorAt(endColor, j, r, g, b, coreMin, coreMax, 1f);
      // The two vertex triples cover the piece's four corners, split along the diagonal from the
      // outer corner at i to the inner corner at j.
      batch.triangle(
        iox, ioy, iix, iiy, jix, jiy,
        startColor, startColor, endColor
      );
      batch.triangle(
        iox, ioy, jix, jiy, jox, joy,
        startColor, endColor, endColor
      );
      
      // Glow adds a glowWidth band beyond each edge, fading from the edge color to the same color
      // at zero alpha, first on the +normal side and then mirrored on the other.
      if (glowWidth > 0f) {
        setColorAt(fadeStartColor, i, r, g, b, coreMin, coreMax, 0f);
        setColorAt(fadeEndColor, j, r, g, b, coreMin, coreMax, 0f);
        
        float iox2 = iox + normalX[i] * glowWidth;
        float ioy2 = ioy + normalY[i] * glowWidth;
        float jox2 = jox + normalX[j] * glowWidth;
        float joy2 = joy + normalY[j] * glowWidth;
        
        batch.triangle(
          iox, ioy, iox2, ioy2, jox2, joy2,
          startColor, fadeStartColor, fadeEndColor
        );
        batch.triangle(
          iox, ioy, jox2, joy2, jox, joy,
          startColor, fadeEndColor, endColor
        );
        
        float iix2 = iix - normalX[i] * glowWidth;
        float iiy2 = iiy - normalY[i] * glowWidth;
        float jix2 = jix - normalX[j] * glowWidth;
        float jiy2 = jiy - normalY[j] * glowWidth;
        
        batch.triangle(
          iix, iiy, iix2, iiy2, jix2, jiy2,
          startColor, fadeStartColor, fadeEndColor
        );
        batch.triangle(
          iix, iiy, jix2, jiy2, jix, jiy,
          startColor, fadeEndColor, endColor
        );
      }
    }
  }
  
  /**
   * Linear scan for the first chord whose end length reaches dist, then linear interpolation on
   * it: lengths 0, 4, 10 and dist 7 pick chord 1 with t = 0.5. Past the end gives the last point;
   * with no points out is left untouched.
   */
  public final void samplePosition(float dist, float[] out) {
    if (splineCount <= 0) return;
    
    for (int i = 0; i < splineCount - 1; i++) {
      if (dist <= cumulativeLength[i + 1]) {
        float segLen = cumulativeLength[i + 1] - cumulativeLength[i];
        float t = segLen > 0.0001f ? (dist - cumulativeLength[i]) / segLen : 0f;
        out[0] = splineX[i] + t * (splineX[i + 1] - splineX[i]);
        out[1] = splineY[i] + t * (splineY[i + 1] - splineY[i]);
        return;
      }
    }
    
    out[0] = splineX[splineCount - 1];
    out[1] = splineY[splineCount - 1];
  }
  
  public final void drawDashed(ShapeRenderer batch, float distance, float dashSize,
                               float gapSize, float t) {
    float period = dashSize + gapSize;
    if (splineCount < 2 || period <= 0f || distance <= 0f || dashSize <= 0f) return;
    
    // At most about 400 dash periods along the drawn distance
    float step = distance / 400f;
    // A pattern finer than distance/400 is stretched to that step with the dash keeping its share
    // of the period: distance 4000, dash 2 and gap 3 give step 10 and dash 4.
    if (period < step) {
      dashSize = step / period * dashSize;
    } else {
      step = period;
    }
    
    for (int i = 0; i < splineCount - 1; i++) {
      float segStart = cumulativeLength[i];
      float segEnd = cumulativeLength[i + 1];
      if (segStart >= distance) return;
      
      float segDelta = segEnd - segStart;
      if (segDelta <= 0.0001f) continue;
      
      float segEndDistance = Math.min(segEnd, distance);
      float dx = splineX[i + 1] - splineX[i];
      float dy = splineY[i + 1] - splineY[i];
      float invSegDelta = (dx) / segDelta;
      float invSegDeltaY = (dy) / segDelta;
      
      // Phases are multiples of step from the trail start, so dashes continue across curve points;
      // each dash is clipped to its chord and to distance.
      for (float phase = (float) Math.floor(segStart / step) * step;
           phase < segEndDistance; phase += step) {
        float dashStartDist = Math.max(segStart, phase);
        float dashEndDist = Math.min(segEndDistance, phase + dashSize);
        if (dashEndDist <= dashStartDist) continue;
        
        float px1 = splineX[i] + invSegDelta * (dashStartDist - segStart);
        float py1 = splineY[i] + invSegDeltaY * (dashStartDist - segStart);
        float px2 = splineX[i] + invSegDelta * (dashEndDist - segStart);
        float py2 = splineY[i] + invSegDeltaY * (dashEndDist - segStart);
        
        batch.rectLine(px1, py1, px2, py2, t);
      }
    }
  }
}
