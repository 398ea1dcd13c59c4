/*
 * Builds one RGBA texture atlas of white, anti-aliased icons by evaluating a signed distance
 * function at every pixel of each 96x96 cell. loadAtlas clears a bitmap and fills the first 23
 * cells through FlagSymbols.symbolDistance, using the pairs in FlagSymbols.symbolTable. It fills
 * the next 14 cells from the built-in shape cases in drawShape, then uploads the bitmap and slices
 * it into regions with createRegion. The static texture, icons and digits fields are shared state
 * that is only valid after loadAtlas has run; getDigit calls it first. The float arrays are
 * polygon vertex lists for FlagSymbols.polygonDistance.
 */
package app.flag;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class IconAtlas {
   /**
    * Stays null until the atlas is built; loadAtlas treats a non-null value as already loaded.
    */
   public static Texture texture;
   public static TextureRegion[] icons;
   /**
    * Holds the 14 built-in shape regions (cells 23 to 36), not the flag symbols.
    */
   public static TextureRegion[] digits;
   /**
    * Vertices are x,y pairs in cell units, where a cell spans about -1.116 to 1.116 (48 px / 43 px
    * per unit); arrowPoints therefore has six vertices.
    */
   public static final float[] arrowPoints = new float[]{0.0F, -0.6F, 0.8F, 0.2F, 0.56F, 0.44F, 0.0F, -0.12F, -0.56F, 0.44F, -0.8F, 0.2F};
   public static final float[] trianglePoints = new float[]{-0.86F, 0.02F, -0.14F, 0.02F, -0.5F, 0.46F};
   public static final float[] quadPoints = new float[]{-0.58F, -0.38F, 0.58F, -0.38F, 0.46F, 0.92F, -0.46F, 0.92F};
   public static final float[] leftTriangle = new float[]{-0.16F, -0.62F, -0.16F, 0.62F, -0.9F, 0.62F};
   public static final float[] rightTriangle = new float[]{0.16F, -0.62F, 0.16F, 0.62F, 0.9F, 0.62F};
   public static final float[] zigzagPoints = new float[]{-0.66F, 0.56F, -0.16F, -0.08F, 0.16F, 0.3F, 0.36F, 0.08F, 0.66F, 0.56F};
   public static final float[] diamondPoints = new float[]{0.0F, -0.8F, 0.86F, -0.34F, 0.0F, 0.12F, -0.86F, -0.34F};
   public static final float[] wingPoints = new float[]{0.0F, -0.34F, 0.86F, 0.12F, 0.0F, 0.58F, -0.86F, 0.12F};
   public static final float[] bottomPoints = new float[]{0.0F, 0.04F, 0.86F, 0.5F, 0.0F, 0.96F, -0.86F, 0.5F};

   // Builds the 768x480 atlas once: 23 symbol cells followed by 14 shape cells, 8 cells of 96px per row.
   public static void loadAtlas() {
      // Guards against rebuilding, so repeated calls reuse the same texture and regions.
      if (texture == null) {
         Pixmap bitmap = new Pixmap(768, 480, Pixmap.Format.RGBA8888);
         bitmap.setBlending(Pixmap.Blending.None);
         ByteBuffer pixels = bitmap.getPixels();

         // Every byte is zeroed because drawShape writes only pixels with positive alpha, and all
         // others must stay fully transparent. The 37 cells fill 5 rows of 8, which fits 480 px
         // exactly; the last cell is row 4, column 4.
         for(int i = 0; i < pixels.capacity(); ++i) {
            pixels.put(i, (byte)0);
         }

         for(int i = 0; i < 23; ++i) {
            // This value is passed as the row stride that drawShape uses to compute byte offsets.
            int width = bitmap.getWidth();
            int[] entry = FlagSymbols.symbolTable[i];
            drawShape(pixels, width, i, entry[0], entry[1], -1);
         }

         for(int i = 0; i < 14; ++i) {
            // Cell 23 + i gets built-in shape i; symbol arguments are unused when the shape index
            // is non-negative.
            drawShape(pixels, bitmap.getWidth(), 23 + i, 0, 0, i);
         }

         ((Buffer)pixels).position(0);
         texture = new Texture(new PixmapTextureData(bitmap, null, false, false, true));
         texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
         icons = new TextureRegion[23];

         for(int i = 0; i < icons.length; ++i) {
            // Region index equals cell index, so icons[i] shows the symbol drawn from
            // symbolTable[i].
            icons[i] = createRegion(i);
         }

         digits = new TextureRegion[14];

         for(int i = 0; i < 14; ++i) {
            digits[i] = createRegion(23 + i);
         }

      }
   }

   // Rasterises a signed distance field into one 96x96 cell as white pixels with anti-aliased alpha.
   // A negative shape index draws a flag symbol instead of one of the built-in shapes.
   public static void drawShape(ByteBuffer pixels, int width, int cell, int symbolType, int symbolArg, int shape) {
      // Cell index maps to a grid of 8 columns, e.g. cell 23 gives column 7 and row 2, so its
      // origin is (672, 192).
      int originX = cell % 8 * 96;
      int originY = cell / 8 * 96;
      // 43 px per distance unit, so a unit shape leaves about 5 px of margin on each side of the
      // 96 px cell.
      float scale = 43.0F;

      for(int y = 0; y < 96; ++y) {
         for(int x = 0; x < 96; ++x) {
            // Samples pixel centres around the cell centre, e.g. x = 0 gives (0.5 - 48) / 43 ≈
            // -1.105.
            float u = ((float)x + 0.5F - 48.0F) / scale;
            float v = ((float)y + 0.5F - 48.0F) / scale;
            float dist;
            if (shape >= 0) {
               switch (shape) {
                  case 0:
                     dist = chevronDistance(u, v);
                     break;
                  case 1:
                     dist = chevronDistance(-u, v);
                     break;
                  case 2:
                     // Subtracting 0.22 grows the box outward and rounds its corners by that
                     // amount.
                     float box = FlagSymbols.roundedBoxDistance(u, v, 0.62F, 0.62F) - 0.22F;
                     float centerHole = length(u, v);
                     float hole1 = length(u - 0.44F, v - 0.44F);
                     float hole2 = length(u + 0.44F, v + 0.44F);
                     float hole3 = length(u - 0.44F, v + 0.44F);
                     float hole4 = length(u + 0.44F, v - 0.44F);
                     float nearestHole = Math.min(centerHole, Math.min(hole1, Math.min(hole2, Math.min(hole3, hole4))));
                     // Negating the hole distance and taking max with the box subtracts five
                     // circles of radius 0.14 from it.
                     float holes = -(nearestHole - 0.14F);
                     dist = Math.max(box, holes);
                     break;
                  case 3:
                     float longBar = segmentDistance(u, v, -0.5F, 0.5F, 0.28F, -0.28F, 0.14F);
                     float thinBar = segmentDistance(u, v, -0.5F, 0.5F, -0.84F, 0.84F, 0.06F);
                     float circle = length(u - 0.5F, v + 0.5F) - 0.3F;
                     float shortBar = segmentDistance(u, v, 0.08F, -0.44F, 0.44F, -0.08F, 0.1F);
                     // min is a union, so the four parts merge into one silhouette.
                     dist = Math.min(Math.min(longBar, thinBar), Math.min(circle, shortBar));
                     break;
                  case 4:
                     float frontBox = FlagSymbols.roundedBoxDistance(u - 0.2F, v - 0.2F, 0.44F, 0.52F) - 0.12F;
                     float backBox = FlagSymbols.roundedBoxDistance(u + 0.24F, v + 0.26F, 0.44F, 0.52F) - 0.12F;
                     // abs(d + 0.07) - 0.07 turns the filled box into a band 0.14 thick lying just
                     // inside its edge.
                     float frontOutline = Math.abs(frontBox + 0.07F) - 0.07F;
                     float backOutline = Math.abs(backBox + 0.07F) - 0.07F;
                     // Inside the front box plus a 0.12 margin this value is positive, so the back
                     // outline is hidden there and appears to sit behind the front frame.
                     float frontCutout = -(frontBox - 0.12F);
                     float backVisible = Math.max(backOutline, frontCutout);
                     dist = Math.min(frontOutline, backVisible);
                     break;
                  case 5:
                     float body = FlagSymbols.polygonDistance(u, v, quadPoints);
                     float slots = Math.min(FlagSymbols.roundedBoxDistance(u + 0.2F, v - 0.26F, 0.06F, 0.42F), FlagSymbols.roundedBoxDistance(u - 0.2F, v - 0.26F, 0.06F, 0.42F));
                     // Taking max with the negated slot distance carves the two slots out of the
                     // body.
                     float bodyWithSlots = Math.max(body, -slots);
                     float lidBar = FlagSymbols.roundedBoxDistance(u, v + 0.56F, 0.8F, 0.09F);
                     float lidHandle = FlagSymbols.roundedBoxDistance(u, v + 0.74F, 0.24F, 0.1F);
                     float lid = Math.min(lidBar, lidHandle);
                     dist = Math.min(bodyWithSlots, lid);
                     break;
                  case 6:
                     dist = FlagSymbols.polygonDistance(u, v + 0.08F, arrowPoints);
                     break;
                  case 7:
                     // Negating v mirrors the arrow vertically relative to case 6.
                     dist = FlagSymbols.polygonDistance(u, -v + 0.08F, arrowPoints);
                     break;
                  case 8:
                     float leftHalf = FlagSymbols.polygonDistance(u, v, leftTriangle);
                     float rightOffset = FlagSymbols.polygonDistance(u, v, rightTriangle) + 0.06F;
                     float rightOutline = Math.abs(rightOffset) - 0.06F;
                     float spine = FlagSymbols.roundedBoxDistance(u, v, 0.035F, 0.92F);
                     dist = Math.min(leftHalf, Math.min(rightOutline, spine));
                     break;
                  case 9:
                     float frameBox = FlagSymbols.roundedBoxDistance(u, v, 0.78F, 0.64F) - 0.12F;
                     float frame = Math.abs(frameBox + 0.08F) - 0.08F;
                     float zigzag = FlagSymbols.polygonDistance(u, v, zigzagPoints);
                     float dot = length(u - 0.4F, v + 0.34F) - 0.14F;
                     dist = Math.min(frame, Math.min(zigzag, dot));
                     break;
                  case 10:
                     float radius = length(u, v);
                     // atan2 gives degrees in -180 to 180; adding 360 to negatives maps them to 0
                     // to 360 for the gap test below.
                     double angle = Math.toDegrees(Math.atan2(v, u));
                     if (angle < 0.0) {
                        angle += 360.0;
                     }

                     // The ring is open between 150 and 205 degrees; there the distance is to the two end points.
                     float arcDist;
                     if (angle > 150.0 && angle < 205.0) {
                        // End points lie on radius 0.68 at 150 and 205 degrees, so the gap ends in
                        // round caps.
                        arcDist = Math.min(length(u - (float)Math.cos(Math.toRadians(150.0)) * 0.68F, v - (float)Math.sin(Math.toRadians(150.0)) * 0.68F), length(u - (float)Math.cos(Math.toRadians(205.0)) * 0.68F, v - (float)Math.sin(Math.toRadians(205.0)) * 0.68F));
                     } else {
                        arcDist = Math.abs(radius - 0.68F);
                     }

                     float arc = arcDist - 0.11F;
                     float arrowHead = FlagSymbols.polygonDistance(u + 0.12F, v - 0.2F, trianglePoints);
                     float hands = Math.min(FlagSymbols.roundedBoxDistance(u, v + 0.18F, 0.07F, 0.26F), FlagSymbols.roundedBoxDistance(u - 0.16F, v, 0.22F, 0.07F));
                     dist = Math.min(Math.min(arc, arrowHead), hands);
                     break;
                  case 11:
                     float card = FlagSymbols.roundedBoxDistance(u, v, 0.9F, 0.62F);
                     float stripeTop = FlagSymbols.roundedBoxDistance(u, v + 0.2F, 1.0F, 0.045F);
                     float stripeBottom = FlagSymbols.roundedBoxDistance(u, v - 0.2F, 1.0F, 0.045F);
                     // Subtracts both thin stripes from the card.
                     dist = Math.max(card, -Math.min(stripeTop, stripeBottom));
                     break;
                  case 12:
                     // Starts far outside so the first cell's distance always wins the min.
                     dist = 10.0F;

                     for(int row = -1; row <= 1; ++row) {
                        for(int col = -1; col <= 1; ++col) {
                           // Nine rounded squares on a 3x3 grid spaced 0.6 apart, with offsets
                           // -0.6, 0 and 0.6 on each axis.
                           float cellDist = FlagSymbols.roundedBoxDistance(u - (float)col * 0.6F, v - (float)row * 0.6F, 0.19F, 0.19F) - 0.05F;
                           dist = Math.min(dist, cellDist);
                        }
                     }
                     break;
                  case 13:
                     float top = FlagSymbols.polygonDistance(u, v, diamondPoints);
                     float middle = FlagSymbols.polygonDistance(u, v, wingPoints);
                     float middleOutline = Math.abs(middle) - 0.05F;
                     float topCutout = -(top - 0.1F);
                     float middleBand = Math.max(middleOutline, topCutout);
                     // max with 0.1 - v keeps the band only where v is at least 0.1.
                     float middleLayer = Math.max(middleBand, 0.1F + -v);
                     float bottom = FlagSymbols.polygonDistance(u, v, bottomPoints);
                     float bottomOutline = Math.abs(bottom) - 0.05F;
                     // The bottom outline is likewise kept only where v is at least 0.5.
                     float bottomLayer = Math.max(bottomOutline, -v + 0.5F);
                     float lowerLayers = Math.min(middleLayer, bottomLayer);
                     dist = Math.min(top, lowerLayers);
                     break;
                  default:
                     // A distance of 1 gives alpha 0.5 - 43 < 0, so unknown shape indices leave
                     // the cell empty.
                     dist = 1.0F;
               }
            } else {
               dist = FlagSymbols.symbolDistance(u, v, symbolType, symbolArg);
            }

            // Converts distance to pixels for a one-pixel edge ramp: dist 0 gives alpha 0.5 (byte
            // 128), dist -0.5/43 gives 1, and dist 0.5/43 or more gives 0 and is skipped.
            float alpha = 0.5F - dist * scale;
            if (!(alpha <= 0.0F)) {
               if (alpha > 1.0F) {
                  alpha = 1.0F;
               }

               // Four bytes per RGBA pixel, and rows are width pixels long.
               int offset = ((originY + y) * width + originX + x) * 4;
               // Colour is always full white (byte -1 is 255), so only the alpha byte carries the
               // shape.
               pixels.put(offset, (byte)-1);
               pixels.put(offset + 1, (byte)-1);
               pixels.put(offset + 2, (byte)-1);
               pixels.put(offset + 3, (byte)Math.round(alpha * 255.0F));
            }
         }
      }

   }

   public static TextureRegion createRegion(int index) {
      // Uses the same 8-per-row, 96 px layout as drawShape, so index and cell always line up.
      TextureRegion region = new TextureRegion(texture, index % 8 * 96, index / 8 * 96, 96, 96);
      region.flip(false, true);
      return region;
   }

   public static TextureRegion getDigit(int index) {
      loadAtlas();
      // Clamps out-of-range indices, e.g. -3 selects 0 and 20 selects 13.
      return digits[Math.max(0, Math.min(13, index))];
   }

   /**
    * Draws a ring of radius 0.58 and half-width 0.13 centred at (0.1, 0.22), open on one side,
    * joined with an arrow-head triangle. drawShape mirrors it by negating x for shape 1.
    */
   public static float chevronDistance(float x, float y) {
      float dx = x - 0.1F;
      float dy = y - 0.22F;
      double angle = Math.toDegrees(Math.atan2(dy, dx));
      if (angle < 0.0) {
         angle += 360.0;
      }

      // Between 30 and 180 degrees the ring is open; use the distance to its two end caps.
      float ring;
      // Angles strictly between 30 and 180 fall in the gap; 30 and 180 themselves use the ring
      // distance.
      if (!(angle >= 180.0) && !(angle <= 30.0)) {
         double capAngle = Math.toRadians(30.0);
         float capStart = length(dx - (float)Math.cos(capAngle) * 0.58F, dy - (float)Math.sin(capAngle) * 0.58F) - 0.13F;
         // The 180 degree end cap sits at (-0.58, 0) relative to the ring centre.
         float capEnd = length(dx + 0.58F, dy) - 0.13F;
         ring = Math.min(capStart, capEnd);
      } else {
         ring = Math.abs(length(dx, dy) - 0.58F) - 0.13F;
      }

      float arrowHead = FlagSymbols.polygonDistance(x - 0.02000001F + 0.0F, dy + 0.0F, trianglePoints);
      return Math.min(ring, arrowHead);
   }

   // Distance from a point to a capsule: the segment (ax, ay)-(bx, by) widened by radius.
   public static float segmentDistance(float px, float py, float ax, float ay, float bx, float by, float radius) {
      float dx = px - ax;
      float dy = py - ay;
      float ex = bx - ax;
      float ey = by - ay;
      // Projects the point onto the segment direction; t = 0 is at a and t = 1 is at b.
      float t = (dx * ex + dy * ey) / (ex * ex + ey * ey);
      // Clamping t keeps the nearest point on the segment, so beyond either end the distance is
      // measured to that end point.
      if (t < 0.0F) {
         t = 0.0F;
      }

      if (t > 1.0F) {
         t = 1.0F;
      }

      float nearX = dx - ex * t;
      float nearY = dy - ey * t;
      // For example, the point (0, 1) against segment (0, 0)-(2, 0) with radius 0.5 gives t = 0
      // and distance 1 - 0.5 = 0.5.
      return length(nearX, nearY) - radius;
   }

   public static float length(float x, float y) {
      // Squares the components in float and takes the square root in double.
      return (float)Math.sqrt((double)(x * x + y * y));
   }
}
