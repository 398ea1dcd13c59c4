/*
 * Finds the border between region a and region b on a WarManager colour grid and summarises it.
 * Lattice samples are classified as a side (a, or a colour from findAdjacentColors), b side, or
 * neither. Every lattice edge whose two ends lie on opposite sides adds its midpoint to
 * Gaussian-weighted sums around a centre. trace scans growing windows around a seed, then falls
 * back to a coarse scan of the whole grid. Each scan starts with reset, which clears the sums and
 * sets the centre and weight width.
 */
package app.editor;

import java.util.Arrays;

public final class ContourTracer {
   public float[] dxs;
   public float[] dys;
   public float[] weights;
   public int pointCount;
   public int spareB;
   public float spareC;
   public float spareD;
   public float spareE;
   public boolean spareFlag;
   public float sumX;
   public float sumY;
   public float sumP;
   public float sumQ;
   public float weightSum;
   public boolean dirty;
   public int hitCount;
   public float bestDist2;
   public float bestX;
   public float bestY;
   public float centerX;
   public float centerY;
   public int period;
   public float invSigma;

   /**
    * Returns -1 for b, 1 for a or any border colour, and 0 otherwise. b is tested first, so it
    * wins if it also appears in borderColors.
    */
   public static int classify(int c, int a, int[] borderColors, int b) {
      if (c == b) {
         return -1;
      } else if (c == a) {
         return 1;
      } else {
         for (int i = 0; i < borderColors.length; i++) {
            if (c == borderColors[i]) {
               return 1;
            }
         }

         return 0;
      }
   }

   /**
    * p and q carry the sign of the crossing along x and y. dxs, dys and weights must already be
    * allocated with equal, nonzero length, because reset does not allocate them.
    */
   public void accumulate(float mx, float my, float p, float q) {
      float dx = mx - this.centerX;
      // Wrap the horizontal offset when the map is periodic.
      if (this.period > 0) {
         float P = this.period;
         if (P > 0.0F) {
            // The float remainder keeps its sign, then the offset is folded into half a period:
            // with period 100, 130 becomes 30 and -70 becomes 30.
            dx %= P;
            if (dx > P * 0.5F) {
               dx -= P;
            } else if (dx < -P * 0.5F) {
               dx += P;
            }
         }
      }

      float dy = my - this.centerY;
      float d2 = dx * dx + dy * dy;
      float w = (float)Math.exp(-d2 * this.invSigma);
      this.hitCount++;
      this.weightSum += w;
      this.sumX += (this.centerX + dx) * w;
      this.sumY += (this.centerY + dy) * w;
      this.sumP += p * w;
      this.sumQ += q * w;
      // At most 8192 points are stored, and capacity doubles up to that limit; later hits still
      // count in the sums and in the nearest-point search.
      if (this.pointCount < 8192) {
         if (this.pointCount == this.dxs.length) {
            int newCap = Math.min(8192, this.pointCount * 2);
            this.dxs = Arrays.copyOf(this.dxs, newCap);
            this.dys = Arrays.copyOf(this.dys, newCap);
            this.weights = Arrays.copyOf(this.weights, newCap);
         }

         this.dxs[this.pointCount] = dx;
         this.dys[this.pointCount] = dy;
         this.weights[this.pointCount] = w;
         this.pointCount++;
      }

      if (d2 < this.bestDist2) {
         this.bestDist2 = d2;
         this.bestX = this.centerX + dx;
         this.bestY = this.centerY + dy;
      }
   }

   public void reset(float cx, float cy, int period, float sigma) {
      this.hitCount = 0;
      this.pointCount = 0;
      this.sumQ = 0.0F;
      this.sumP = 0.0F;
      this.sumY = 0.0F;
      this.sumX = 0.0F;
      this.weightSum = 0.0F;
      this.bestDist2 = Float.MAX_VALUE;
      this.centerX = cx;
      this.centerY = cy;
      this.period = period;
      // With sigma 40, s is 20 and invSigma is 1/800, so a hit 20 units from the centre weighs
      // exp(-0.5), about 0.61.
      float s = Math.max(1.0F, sigma * 0.5F);
      this.invSigma = 1.0F / (2.0F * s * s);
   }

   public boolean trace(WarManager grid, int a, int b, float seedX, float seedY, float minWindow) {
      int[] borderColors = grid.findAdjacentColors(a, b);
      int W = grid.width;
      int H = grid.height;
      float maxWindow = Math.max(W, H);
      float window = Math.max(1.0F, minWindow);

      // Grow the search window until a border is found, then fall back to a coarse full scan.
      while (window < maxWindow) {
         this.scanRegion(grid, a, borderColors, b, seedX, seedY, window, 200);
         if (this.hitCount > 0) {
            return true;
         }

         window *= 2.0F;
      }

      // For that grid the fallback samples every 2 cells, about 600 samples across the wider side.
      int step = Math.max(1, Math.round(maxWindow / 600.0F));
      this.reset(seedX, seedY, 0, maxWindow);
      this.scanGrid(grid, a, borderColors, b, 0, 0, W - 1 - step, H - 1 - step, step);
      return this.hitCount > 0;
   }

   public void scanRegion(WarManager grid, int a, int[] borderColors, int b, float cx, float cy, float window, int cells) {
      int W = grid.width;
      int H = grid.height;
      this.reset(cx, cy, 0, window);
      // A grid under 2 by 2, or a non-positive window, scans nothing and leaves hitCount at 0.
      if (W >= 2 && H >= 2 && !(window <= 0.0F)) {
         // cells sets the lattice density: window 640 with 200 cells gives step round(6.4) = 6.
         int step = Math.max(1, Math.round(2.0F * window / cells));
         // Lower bounds are floored to multiples of step so the lattice stays aligned. Upper
         // bounds stop at size - 1 - step so the neighbour read at x + step or y + step stays on
         // the grid.
         int minX = (int)Math.floor((cx - window) / step) * step;
         int maxX = (int)Math.ceil(cx + window);
         int x0 = Math.max(0, minX);
         int x1 = Math.min(W - 1 - step, maxX);
         int y0 = Math.max(0, (int)Math.floor((cy - window) / step) * step);
         int y1 = Math.min(H - 1 - step, (int)Math.ceil(cy + window));
         this.scanGrid(grid, a, borderColors, b, x0, y0, x1, y1, step);
      }
   }

   public void scanGrid(WarManager grid, int a, int[] borderColors, int b, int x0, int y0, int x1, int y1, int step) {
      int W = grid.width;

      for (int y = y0; y <= y1; y += step) {
         for (int x = x0; x <= x1; x += step) {
            int s = classify(grid.colorAt(x, y), a, borderColors, b);
            if (s != 0) {
               int sRight = classify(grid.colorAt(x + step, y), a, borderColors, b);
               if (sRight == -s) {
                  this.accumulate(x + step * 0.5F, y, s, 0.0F);
               }

               int sDown = classify(grid.colorAt(x, y + step), a, borderColors, b);
               if (sDown == -s) {
                  this.accumulate(x, y + step * 0.5F, 0.0F, s);
               }
            }
         }
      }
   }
}
