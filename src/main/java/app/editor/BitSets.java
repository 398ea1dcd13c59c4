/*
 * Bit-array helpers packed into long words, a growable int FIFO, and a per-cell memo of whether
 * the owning VisibilityContext allows a grid cell. The memo keeps two bit arrays over a rectangle
 * width cells wide starting at originX, originY. known marks cells already checked and result
 * holds their answers, so each cell's check runs at most once.
 */
package app.editor;

public final class BitSets {

   public static long[] newBits(long count) {
      // Rounds up to whole 64-bit words: 65 bits need 2 longs.
      return new long[(int) (count + 63L >>> 6)];
   }

   public static void setBit(int i, long[] bits) {
      // Java uses only the low six bits of a long shift count, so 1L << i selects bit i % 64
      // within word i / 64.
      bits[i >>> 6] |= 1L << i;
   }

   public static boolean getBit(int i, long[] bits) {
      return (bits[i >>> 6] & (1L << i)) != 0L;
   }

   public static final class IntRingQueue {
      public int[] data = new int[256];
      public int head;
      public int size;

      public void push(int v) {
         if (this.size == this.data.length) {
            // Doubling from 256 keeps the capacity a power of two, which the index masks rely on.
            // The wrapped contents are unrolled so that head restarts at 0.
            int[] bigger = new int[this.data.length * 2];
            int tail = this.data.length - this.head;
            System.arraycopy(this.data, this.head, bigger, 0, tail);
            System.arraycopy(this.data, 0, bigger, tail, this.head);
            this.data = bigger;
            this.head = 0;
         }

         this.data[this.head + this.size & this.data.length - 1] = v;
         this.size++;
      }

      /**
       * Callers must check isEmpty first.
       */
      public int pop() {
         int v = this.data[this.head];
         this.head = this.head + 1 & this.data.length - 1;
         this.size--;
         return v;
      }

      public boolean isEmpty() {
         return this.size == 0;
      }
   }

   public static final class VisibilityCache {
      public final long[] known;
      public final long[] result;
      public final int originX;
      public final int originY;
      public final int width;
      public final VisibilityContext source;

      public VisibilityCache(VisibilityContext source, int originX, int originY, int width, long count) {
         this.source = source;
         this.originX = originX;
         this.originY = originY;
         this.width = width;
         this.known = BitSets.newBits(count);
         this.result = BitSets.newBits(count);
      }

      public boolean isValid(int gx, int gy) {
         // Row-major index relative to the origin; coordinates must lie inside the rectangle the
         // bit arrays were sized for.
         int idx = (gy - this.originY) * this.width + (gx - this.originX);
         if (BitSets.getBit(idx, this.known)) {
            return BitSets.getBit(idx, this.result);
         } else {
            // Compute once and memoize the result for this cell.
            boolean v = this.source.owner.isCellAllowed(gx, gy, this.source.cells, this.source.grid);
            BitSets.setBit(idx, this.known);
            if (v) {
               BitSets.setBit(idx, this.result);
            }

            return v;
         }
      }
   }
}
