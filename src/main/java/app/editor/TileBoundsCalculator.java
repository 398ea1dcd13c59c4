/*
 * Turns a stored box into a padded range of grid cells, clamped to the grid, for SparseIndex.
 */
package app.editor;

public final class TileBoundsCalculator implements SparseIndex.BoundsSource {
   public final float[] boxes;
   public final float padding;
   public final float cellSize;
   public final int columns;
   public final int rows;

   public TileBoundsCalculator(float[] boxes, float padding, float cellSize, int columns, int rows) {
      this.boxes = boxes;
      this.padding = padding;
      this.cellSize = cellSize;
      this.columns = columns;
      this.rows = rows;
   }

   @Override
   public final boolean fillBounds(int id, int[] out) {
      // Each id owns four floats (x0, y0, x1, y1) in either corner order. out receives min column,
      // max column, min row and max row, and the result is always true. For example, box
      // (10,20,30,5) with padding 2, cell size 8 and a 10×10 grid gives 1, 4, 0, 2.
      int base = id * 4;
      float x0 = this.boxes[base];
      float y0 = this.boxes[base + 1];
      float x1 = this.boxes[base + 2];
      float y1 = this.boxes[base + 3];
      float minX = Math.min(x0, x1);
      float maxX = Math.max(x0, x1) + this.padding;
      float minY = Math.min(y0, y1) - this.padding;
      float maxY = Math.max(y0, y1) + this.padding;
      int sMinX = (int)((minX - this.padding) / this.cellSize);
      out[0] = Math.max(0, sMinX);
      out[1] = Math.min(this.columns - 1, (int)(maxX / this.cellSize));
      out[2] = Math.max(0, (int)(minY / this.cellSize));
      out[3] = Math.min(this.rows - 1, (int)(maxY / this.cellSize));
      return true;
   }
}
