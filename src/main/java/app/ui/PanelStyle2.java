/*
 * Builds a shared set of generated UI textures and uses them to draw layered panel frames,
 * borders, title bars and glows. getInstance creates the PanelStyle2 object; its initTextures
 * renders each pixmap, turns it into a Texture through toTexture and registers it with
 * ImageManager, keeping the returned ids in the int fields. The draw methods fetch the white or
 * glow image by those ids and stack tinted rectangles. Each layer's colour goes to the batch's H
 * method, and every method ends with Color.WHITE. The static colours are the palette for those
 * layers.
 */
package app.ui;

import app.core.AppSupport;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.UiDraw;
import app.effects.UiEffects;

import com.badlogic.gdx.graphics.Color;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import app.util.MathUtil;

public final class PanelStyle2 {
   /**
    * Cached style returned by getInstance. It is replaced whenever AppSupport.platformConfig is no
    * longer the same object as lastSource.
    */
   public static PanelStyle2 instance;
   /**
    * The platform configuration reference that instance was built for. It is compared by identity,
    * so a new config object rebuilds the style even if its contents are equal.
    */
   public static com.badlogic.gdx.backends.android.b_2 lastSource;
   public static final Color darkShadow = new Color(0.16F, 0.15F, 0.12F, 1.0F);
   public static final Color darkBorder = new Color(0.3F, 0.27F, 0.24F, 1.0F);
   public static final Color inkColor = Color.valueOf("1e1b14ff");
   /**
    * pickColor and pickHexColor are evaluated once, when the class initialises, so these fields
    * keep whatever those calls returned at that moment.
    */
   public static final Color shadowGradient = UiDraw
      .pickColor(new Color(0.0F, 0.0F, 0.0F, 0.9F), new Color(0.0F, 0.0F, 0.0F, 0.4F));
   public static final Color tintBlue = new Color(0.18F, 0.25F, 0.28F, 1.0F);
   public static final Color highlight = new Color(1.0F, 1.0F, 1.0F, 0.1F);
   public static final Color shade = new Color(0.0F, 0.0F, 0.0F, 0.3F);
   /**
    * Holds the Color object that UiDraw.accentColor referred to at class load. Mutating that
    * object shows here, but later reassigning the UiDraw field does not.
    */
   public static final Color accentColor = UiDraw.accentColor;
   public static final Color lineColor = UiDraw.lineColor;
   public static final Color trackFill = UiDraw.pickHexColor("00000059", "00000440");
   public static final Color hoverFill = UiDraw.pickHexColor("ffffffb3", "ccccd126");
   public static final Color pressFill = UiDraw.pickHexColor("00000000", "00000440");
   public static final Color activeFill = UiDraw.pickHexColor("ffffff73", "ccccd126");
   public static final Color glossEdge = UiDraw.pickHexColor("ffffffb3", "ffffff17");
   public static final Color ledgeDark = UiDraw.pickHexColor("0000002e", "00000080");
   public static final Color frameEdge = UiDraw.pickHexColor("4a3a1a17", "0000004d");
   public static final Color panelFill = UiDraw.pickHexColor("29261fff", "29261fff");
   public static final Color titleFill = UiDraw.pickHexColor("a88445ff", "9c8150ff");
   public static final Color titleText = UiDraw.pickHexColor("efe8dcff", "efe8dcff");
   /**
    * Image ids returned by ImageManager.appendImage in initTextures. They stay 0 until
    * initTextures has run, and the draw methods look up their images by these ids.
    */
   public int noiseTexture;
   public int roundedTexture;
   public int circleTexture;
   public int ringTexture;
   public int fadeTexture;
   public int gradientTexture;
   public int shadowTexture;
   public int smoothNoiseTexture;
   public int whiteTexture;
   public int glowTexture;
   /** The help screen's names: the side shading strip (shadowTexture) and the full-screen cloud overlay (smoothNoiseTexture). */
   public int edgeImage;
   public int overlayImage;
   /**
    * Guards initTextures, so a second call does not register a second set of images.
    */
   public boolean initialized = false;
   /**
    * True when a platform configuration existed at construction. In that case toTexture keeps each
    * pixmap as PixmapTextureData instead of disposing it.
    */
   public final boolean deferred;

   static {
      new Color(0.6F, 0.12F, 0.12F, 1.0F);
      new Color(1.0F, 1.0F, 1.0F, 0.15F);
   }

   /**
    * Limits value to the range 0 to 1. For example, 1.3 gives 1, -0.2 gives 0 and 0.4 stays 0.4.
    * It keeps computed channels in range before they reach Color.rgba8888.
    */
   public static float clamp01(float value) {
      return Math.max(0.0F, Math.min(1.0F, value));
   }

   public PanelStyle2(boolean deferred) {
      this.deferred = deferred;
   }

   // Rebuilt whenever the platform configuration object changes.
   public static PanelStyle2 getInstance() {
      // A fresh style is built on first use or when the config reference has changed. deferred
      // depends on whether that config is null, and the textures are created before the style is
      // stored in instance.
      if (instance == null || lastSource != AppSupport.platformConfig) {
         boolean hasConfig = AppSupport.platformConfig != null;
         PanelStyle2 style = new PanelStyle2(hasConfig);
         style.initTextures();
         instance = style;
         lastSource = AppSupport.platformConfig;
      }

      return instance;
   }

   // Deterministic integer hash used to generate noise.
   public static int hash(int x, int y) {
      // Mixes both coordinates, then folds high bits into low bits twice. Callers keep only the
      // low 8 or 16 bits, so the same (x, y) always gives the same noise value.
      x = x * 374761393 + y * 668265263;
      x = (x ^ x >>> 13) * 1274126177;
      return x ^ x >>> 16;
   }

   /**
    * Swaps the texture behind image id for texture. Nothing happens when no image has that id.
    * Otherwise the previous texture is disposed, any exception from that is ignored, and source is
    * set to null so only the new texture remains.
    */
   public static void replaceTexture(int id, Texture texture) {
      LazyTexture image = ImageManager.getImage(id);
      if (image != null) {
         image.ensureLoaded();
         if (image.texture != null) {
            try {
               image.ensureLoaded();
               image.texture.dispose();
            } catch (Exception ignored) {
            }
         }

         image.source = null;
         image.texture = texture;
      }
   }

   /**
    * Draws a bevelled panel in this order: a tintBlue fill, highlight lines just inside the x and
    * y edges, shade lines along the opposite inner edges, and finally a lineColor outline on all
    * four sides. With border 2 and a 100 by 40 frame, the highlight row is at y + 2 and is 96
    * wide, and the shade row is at y + 36.
    */
   public final void drawFrame(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, int x, int y, int width, int height) {
      batch.setColor(tintBlue);
      ImageManager.getImage(this.whiteTexture).drawAtSize(batch, x, y, width, height);
      int border = UiDraw.scaled(1);
      batch.setColor(highlight);
      ImageManager.getImage(this.whiteTexture).drawAtSize(batch, x + border, y + border, width - border * 2, border);
      ImageManager.getImage(this.whiteTexture).drawAtSize(batch, x + border, y + border, border, height - border * 2);
      batch.setColor(shade);
      ImageManager.getImage(this.whiteTexture).drawAtSize(batch, x + border, y + height - border * 2, width - border * 2, border);
      ImageManager.getImage(this.whiteTexture).drawAtSize(batch, x + width - border * 2, y + border, border, height - border * 2);
      batch.setColor(UiDraw.lineColor);
      ImageManager.getImage(this.whiteTexture).drawAtSize(batch, x, y, width, border);
      ImageManager.getImage(this.whiteTexture).drawAtSize(batch, x, y + height - border, width, border);
      ImageManager.getImage(this.whiteTexture).drawAtSize(batch, x, y, border, height);
      ImageManager.getImage(this.whiteTexture).drawAtSize(batch, x + width - border, y, border, height);
      batch.setColor(Color.WHITE);
   }

   /**
    * Draws a flat frame. frameEdge covers the whole rectangle, ledgeDark covers the row at y and
    * the column at x beneath it, and glossEdge covers the row at y + height - border. border is at
    * least one pixel even when scaling would round it to 0.
    */
   public final void drawBorder(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, int x, int y, int width, int height) {
      int border = Math.max(1, UiDraw.scaled(1));
      batch.setColor(frameEdge);
      ImageManager.getImage(this.whiteTexture).drawAtSize(batch, x, y, width, height);
      batch.setColor(ledgeDark);
      ImageManager.getImage(this.whiteTexture).drawAtSize(batch, x, y, width, border);
      ImageManager.getImage(this.whiteTexture).drawAtSize(batch, x, y + border, border, height - border);
      batch.setColor(glossEdge);
      ImageManager.getImage(this.whiteTexture).drawAtSize(batch, x, y + height - border, width, border);
      batch.setColor(Color.WHITE);
   }

   /**
    * Note that batch is the fifth parameter here. The bar is a titleFill rectangle with a
    * panelFill interior inset by border, which leaves a titleFill outline, plus a highlight line
    * along the inner y edge.
    */
   public final void drawTitledBar(int x, int y, int width, int height, com.badlogic.gdx.graphics.g2d.SpriteBatch batch, String title) {
      int border = Math.max(1, UiDraw.scaled(1));
      batch.setColor(titleFill);
      ImageManager.getImage(this.whiteTexture).drawAtSize(batch, x, y, width, height);
      batch.setColor(panelFill);
      ImageManager.getImage(this.whiteTexture).drawAtSize(batch, x + border, y + border, width - border * 2, height - border * 2);
      batch.setColor(highlight);
      ImageManager.getImage(this.whiteTexture).drawAtSize(batch, x + border, y + border, width - border * 2, border);
      batch.setColor(Color.WHITE);
      // Both dots and the title are centred on this row. The dots sit scaled(9) in from each side
      // with a radius of at least 1.5, and the title is centred at x + width / 2.
      int centerY = height / 2 + y;
      float dotRadius = Math.max(1.5F, UiDraw.scaledFloat(2.0F));
      Color dotColor = titleFill;
      float leftDotX = UiDraw.scaled(9) + x;
      float dotY = centerY;
      UiDraw.fillArc(leftDotX, dotY, dotRadius, 0.0F, 0.0F, 360.0F, dotColor, batch);
      UiDraw.fillArc(x + width - UiDraw.scaled(9), dotY, dotRadius, 0.0F, 0.0F, 360.0F, dotColor, batch);
      UiDraw.drawCenteredText(batch, UiDraw.font, title, width / 2 + x, centerY, titleText);
      batch.setColor(Color.WHITE);
   }

   public final void drawShadowFrame(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, int x, int y, int width, int height) {
      float shadowAlpha;
      // The shadow is darker in dark mode (alpha 0.55) than otherwise (0.35). drawShaderGlow draws
      // it with a spread of scaled(10), before any frame layer, so the frame layers are drawn over
      // it.
      if (UiDraw.isDarkMode()) {
         shadowAlpha = 0.55F;
      } else {
         shadowAlpha = 0.35F;
      }

      UiEffects.drawShaderGlow(batch, x, y, width, height, 0.0F, 0.0F, 0.0F, shadowAlpha, UiDraw.scaled(10));
      int border = Math.max(1, UiDraw.scaled(1));
      int inset = UiDraw.scaled(4);
      // Layering order: lineColor over the whole rectangle, then accentColor over the area inset
      // by scaled(4), then drawGradientBox repaints that same inset area. The outer band therefore
      // stays lineColor. With width 100 and inset 4, the inner area starts at x + 4 and is 92
      // wide.
      batch.setColor(UiDraw.lineColor);
      ImageManager.getImage(this.whiteTexture)
         .drawAtSize(batch, x, y, width, height);
      batch.setColor(accentColor);
      ImageManager.getImage(this.whiteTexture)
         .drawAtSize(batch, x + inset, y + inset, width - inset * 2, height - inset * 2);
      drawGradientBox(batch, x + inset, y + inset, width - inset * 2, height - inset * 2, pressFill, activeFill);
      // glossEdge marks the inner box's y edge. ledgeDark marks the opposite edge, positioned by
      // Numbers.MathUtil.bottomInset from y, height, inset and border.
      batch.setColor(glossEdge);
      int innerX = x + inset;
      int innerWidth = width - inset * 2;
      int innerY = y + inset;
      ImageManager.getImage(this.whiteTexture).drawAtSize(batch, innerX, innerY, innerWidth, border);
      batch.setColor(ledgeDark);
      ImageManager.getImage(this.whiteTexture)
         .drawAtSize(batch, innerX, MathUtil.bottomInset(y, height, inset, border), innerWidth, border);
      batch.setColor(Color.WHITE);
   }

   /**
    * Draws glowTexture as a square of side 2 * radius centred on (x, y). For example, radius 20 at
    * (100, 50) covers x 80 to 120 and y 30 to 70.
    */
   public final void drawGlow(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, int x, int y, int radius) {
      ImageManager.getImage(this.glowTexture).draw(batch, (float)(x - radius), (float)(y - radius), (float)(radius * 2), (float)(radius * 2), false);
   }

   /**
    * Fills the box with baseColor. Then, only if the ImageAssets.gradientFull3 image exists and
    * has a loaded texture, a region of that image tinted with gradientColor is stretched over the
    * box. Otherwise only the flat fill appears.
    */
   public final void drawGradientBox(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, int x, int y, int width, int height, Color baseColor, Color gradientColor) {
      batch.setColor(baseColor);
      ImageManager.getImage(this.whiteTexture).drawAtSize(batch, x, y, width, height);
      LazyTexture gradient = ImageManager.getImage(ImageAssets.gradientFull3);
      if (gradient != null) {
         gradient.ensureLoaded();
         if (gradient.texture != null) {
            gradient.ensureLoaded();
            int gradientHeight = gradient.height;
            batch.setColor(gradientColor);
            // For an odd image height the extra row goes to the drawn part. Height 65 gives half
            // 32 and a source region 33 rows tall, starting at row 32.
            int half = gradientHeight / 2;
            gradient.ensureLoaded();
            // Only the lower half of the gradient image is drawn.
            gradient.drawRegion(batch, (float)x, (float)y, 0, 0, width, height, 1.0F, 1.0F, 0.0F, half, gradient.width, gradientHeight - half, true);
         }
      }

      batch.setColor(Color.WHITE);
   }

   /**
    * Renders a 64 by 64 white disc with a smoothed edge. The radius is 31: alpha is 1 up to
    * distance 31 and falls linearly to 0 at 32. A pixel at distance 31.5 gets 0.5, and pixels
    * beyond 32 are left untouched.
    */
   public final Texture createCircleTexture() {
      byte size = 64;
      Pixmap pixmap = new Pixmap(size, size, Pixmap.Format.RGBA8888);
      float radius = (float)size / 2.0F;
      radius -= 1.0F;

      for(int row = 0; row < size; ++row) {
         for(int col = 0; col < size; ++col) {
            float dx = (float)col - (float)size / 2.0F;
            float dy = (float)row - (float)size / 2.0F;
            float distance = (float)Math.sqrt((double)(dx * dx + dy * dy));
            if (distance <= radius + 1.0F) {
               pixmap.drawPixel(col, row, Color.rgba8888(1.0F, 1.0F, 1.0F, Math.min(1.0F, radius + 1.0F - distance)));
            }
         }
      }

      return this.toTexture(pixmap, true);
   }

   /**
    * Renders a 64 by 64 ring between radius 25 and 31. Each edge fades over one pixel, because
    * alpha is the smaller of the two edge ramps. At distance 28 both ramps exceed 1, so alpha is
    * 1.
    */
   public final Texture createRingTexture() {
      byte size = 64;
      Pixmap pixmap = new Pixmap(size, size, Pixmap.Format.RGBA8888);
      float center = (float)size / 2.0F;
      float outerRadius = center - 1.0F;
      float innerRadius = outerRadius - 6.0F;

      for(int row = 0; row < size; ++row) {
         for(int col = 0; col < size; ++col) {
            float dx = (float)col - (float)size / 2.0F;
            float dy = (float)row - (float)size / 2.0F;
            float distance = (float)Math.sqrt((double)(dx * dx + dy * dy));
            if (distance <= outerRadius + 1.0F && distance >= innerRadius - 1.0F) {
               // Diagonal lighting from the top-left.
               float light = clamp01((-((float)col - center) / outerRadius - ((float)row - center) / outerRadius) * 0.25F + 0.5F);
               // light clamps to 1 at col 0, row 0, is 0.5 at the centre and reaches 0 at col 63,
               // row 63. The channels therefore run from (0.15, 0.1, 0.05) up to (0.7, 0.52, 0.2).
               pixmap.drawPixel(
                  col,
                  row,
                  Color.rgba8888(
                     clamp01(0.15F + light * 0.55F),
                     clamp01(0.1F + light * 0.42F),
                     clamp01(0.05F + light * 0.15F),
                     Math.min(Math.min(1.0F, outerRadius + 1.0F - distance), Math.min(1.0F, distance - innerRadius + 1.0F))
                  )
               );
            }
         }
      }

      return this.toTexture(pixmap, true);
   }

   /**
    * Renders an 8 by 48 white strip whose alpha peaks at the middle row and falls off
    * quadratically toward both ends. Row 24 gives 1, row 12 gives 1 - 0.5 * 0.5 = 0.75, and row 0
    * gives 0.
    */
   public final Texture createFadeStrip() {
      byte height = 48;
      Pixmap pixmap = new Pixmap(8, height, Pixmap.Format.RGBA8888);
      float half = (float)height / 2.0F;

      for(int row = 0; row < height; ++row) {
         float offset = Math.abs((float)row - half) / half;
         float alpha = Math.max(0.0F, 1.0F - offset * offset);

         for(int col = 0; col < 8; ++col) {
            pixmap.drawPixel(col, row, Color.rgba8888(1.0F, 1.0F, 1.0F, alpha));
         }
      }

      return this.toTexture(pixmap, true);
   }

   /**
    * Renders a 256 by 4 black strip that is clear in the middle and darkens quadratically toward
    * both ends, up to alpha 0.5. Column 128 gives 0, column 64 gives 0.25 * 0.5 = 0.125, and
    * column 0 gives 0.5.
    */
   public final Texture createShadowStrip() {
      short width = 256;
      byte height = 4;
      Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
      float half = (float)width / 2.0F;

      for(int row = 0; row < height; ++row) {
         for(int col = 0; col < width; ++col) {
            float offset = Math.abs((float)col - half) / half;
            offset = offset * offset;
            pixmap.drawPixel(col, row, Color.rgba8888(0.0F, 0.0F, 0.0F, offset * 0.5F));
         }
      }

      return this.toTexture(pixmap, true);
   }

   /**
    * Renders a 256 by 128 dark noise texture at alpha 0.97. Each row's base level falls from 0.14
    * at row 0 to about 0.1 at row 127. hash supplies two jitters: at most ±0.006 per row and at
    * most ±0.009 per pixel.
    */
   public final Texture createNoiseTexture() {
      short width = 256;
      short height = 128;
      Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);

      for(int row = 0; row < height; ++row) {
         float base = (1.0F - (float)row / (float)height) * 0.04F + 0.1F;
         float rowJitter = ((float)(hash(0, row) & 255) / 255.0F - 0.5F) * 0.012F;

         for(int col = 0; col < width; ++col) {
            float jitter = ((float)(hash(col, row) & 255) / 255.0F - 0.5F) * 0.018F;
            // Red and green share the value from Numbers.MathUtil.mulAdd. Blue is computed
            // separately, from base * 1.3 plus both jitters.
            float value = MathUtil.mulAdd(base, 0.8F, jitter, rowJitter);
            pixmap.drawPixel(col, row, Color.rgba8888(clamp01(value), clamp01(value), clamp01(base * 1.3F + jitter + rowJitter), 0.97F));
         }
      }

      return this.toTexture(pixmap, true);
   }

   /**
    * Renders a 512 by 128 soft cloud overlay, sampled from a 64 by 64 grid of hashed values.
    */
   public final Texture createSmoothNoiseTexture() {
      short width = 512;
      short height = 128;
      Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
      int gridSize = 64;
      float[][] grid = new float[gridSize][gridSize];

      for(int row = 0; row < gridSize; ++row) {
         for(int col = 0; col < gridSize; ++col) {
            // The grid is indexed [column][row]. Masking with 0xffff and dividing by 65535 maps
            // each entry into 0 to 1.
            grid[col][row] = (float)(hash(col * 7 + 13, row * 11 + 37) & 0xffff) / 65535.0F;
         }
      }

      // Four octaves of smoothly interpolated value noise, wrapping around the grid.
      for(int row = 0; row < height; ++row) {
         for(int col = 0; col < width; ++col) {
            float frequency = 1.0F;
            float total = 0.0F;
            float weight = 0.0F;
            float amplitude = 1.0F;

            for(int octave = 0; octave < 4; ++octave) {
               // The first octave spans 8 grid cells across and 4 down. Frequency doubles each
               // octave, so the fourth spans 64 across, exactly the grid width. The modulo wrap
               // keeps every index within 0 to 63.
               float sampleX = (float)col / (float)width * 8.0F * frequency;
               float sampleY = (float)row / (float)height * 4.0F * frequency;
               int cellX = (int)Math.floor(sampleX);
               int cellY = (int)Math.floor(sampleY);
               float fracX = sampleX - (float)cellX;
               float fracY = sampleY - (float)cellY;
               int left = (cellX % gridSize + gridSize) % gridSize;
               int top = (cellY % gridSize + gridSize) % gridSize;
               int right = (left + 1) % gridSize;
               int bottom = (top + 1) % gridSize;
               float smoothX = MathUtil.smoothCurve(fracX, 2.0F, 3.0F, fracX * fracX);
               float smoothY = MathUtil.smoothCurve(fracY, 2.0F, 3.0F, fracY * fracY);
               float topLeft = grid[left][top];
               float topRight = grid[right][top];
               float bottomLeft = grid[left][bottom];
               float bottomRight = grid[right][bottom];
               float topValue = MathUtil.interpolate(topRight, topLeft, smoothX, topLeft);
               // Blends the bottom pair by smoothX, then moves from topValue toward that bottom
               // value by smoothY. The result is scaled by this octave's amplitude: 1, 0.5, 0.25
               // or 0.125.
               total += (((bottomRight - bottomLeft) * smoothX + bottomLeft - topValue) * smoothY + topValue) * amplitude;
               weight += amplitude;
               amplitude *= 0.5F;
               frequency *= 2.0F;
            }

            // weight ends at 1.875, so dividing by it brings the sum back to the grid's range
            // before the stretch and clamp. Alpha is value squared times 0.25, so even the
            // brightest pixel is at most 0.25 opaque.
            float value = clamp01(total / weight * 1.3F - 0.15F);
            pixmap.drawPixel(
               col,
               row,
               Color.rgba8888(0.85F + value * 0.15F, 0.85F + value * 0.12F, 0.95F + value * 0.05F, value * value * 0.25F)
            );
         }
      }

      return this.toTexture(pixmap, true);
   }

   /**
    * Renders a 128 by 128 white glow whose alpha is the cube of (1 - distance / 64). Halfway out
    * gives 0.125. Pixels at or beyond distance 64, including the corners, are left untouched.
    */
   public final Texture createRadialGlow() {
      short size = 128;
      Pixmap pixmap = new Pixmap(size, size, Pixmap.Format.RGBA8888);
      float center = (float)size / 2.0F;

      for(int row = 0; row < size; ++row) {
         for(int col = 0; col < size; ++col) {
            float dx = (float)col - center;
            float dy = (float)row - center;
            float distance = (float)Math.sqrt((double)(dx * dx + dy * dy));
            distance /= center;
            if (!(distance >= 1.0F)) {
               float falloff = 1.0F - distance;
               pixmap.drawPixel(col, row, Color.rgba8888(1.0F, 1.0F, 1.0F, falloff * falloff * falloff));
            }
         }
      }

      return this.toTexture(pixmap, true);
   }

   /**
    * Renders a 256 by 128 white rounded rectangle with 14-pixel corners. A pixel inside a 14 by 14
    * corner square is measured from that corner's arc centre: (14, 14), (241, 14), (14, 113) or
    * (241, 113). Every other pixel gets alpha 1.
    */
   public final Texture createRoundedRectTexture() {
      short width = 256;
      short height = 128;
      byte radius = 14;
      Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);

      for(int row = 0; row < height; ++row) {
         for(int col = 0; col < width; ++col) {
            float alpha;
            corner: {
               float centerX;
               float centerY;
               if (col < radius && row < radius) {
                  centerX = (float)radius;
                  centerY = (float)radius;
               } else if (col >= width - radius && row < radius) {
                  centerX = (float)(width - radius - 1);
                  centerY = (float)radius;
               } else if (col >= radius || row < height - radius) {
                  if (col >= width - radius && row >= height - radius) {
                     centerX = (float)(width - radius - 1);
                     centerY = (float)(height - radius - 1);
                  } else {
                     alpha = 1.0F;
                     break corner;
                  }
               } else {
                  centerX = (float)radius;
                  centerY = (float)(height - radius - 1);
               }

               float dx = (float)col - centerX;
               float dy = (float)row - centerY;
               float distance = (float)Math.sqrt((double)(dx * dx + dy * dy));
               float edge = radius + 1.0F;
               // Alpha is 1 inside radius 14, falls linearly from 1 to 0 between distances 14 and
               // 15 (14.4 gives 0.6), and is 0 beyond that. Pixels at or below 0.001 are skipped.
               if (distance > edge) {
                  alpha = 0.0F;
               } else if (distance > radius) {
                  alpha = edge - distance;
               } else {
                  alpha = 1.0F;
               }
            }

            if (alpha > 0.001F) {
               pixmap.drawPixel(col, row, Color.rgba8888(1.0F, 1.0F, 1.0F, alpha));
            }
         }
      }

      return this.toTexture(pixmap, true);
   }

   /**
    * Renders a 4 by 64 white strip whose alpha drops linearly from 1 at row 0 to 1/64 at row 63.
    */
   public final Texture createGradientStrip() {
      byte height = 64;
      Pixmap pixmap = new Pixmap(4, height, Pixmap.Format.RGBA8888);

      for(int row = 0; row < height; ++row) {
         float alpha = 1.0F - (float)row / (float)height;

         for(int col = 0; col < 4; ++col) {
            pixmap.drawPixel(col, row, Color.rgba8888(1.0F, 1.0F, 1.0F, alpha));
         }
      }

      return this.toTexture(pixmap, true);
   }

   /**
    * Builds every texture once, in a fixed order, and stores the id that ImageManager.appendImage
    * returns for each. The white texture is a plain 16 by 16 fill without filtering. The draw
    * methods need whiteTexture and glowTexture, so this must run before them, and getInstance
    * calls it for that reason.
    */
   public final void initTextures() {
      if (!this.initialized) {
         this.noiseTexture = ImageManager.appendImage(this.createNoiseTexture());
         this.roundedTexture = ImageManager.appendImage(this.createRoundedRectTexture());
         this.circleTexture = ImageManager.appendImage(this.createCircleTexture());
         this.ringTexture = ImageManager.appendImage(this.createRingTexture());
         this.fadeTexture = ImageManager.appendImage(this.createFadeStrip());
         this.gradientTexture = ImageManager.appendImage(this.createGradientStrip());
         this.shadowTexture = ImageManager.appendImage(this.createShadowStrip());
         this.smoothNoiseTexture = ImageManager.appendImage(this.createSmoothNoiseTexture());
         Pixmap white = new Pixmap(16, 16, Pixmap.Format.RGBA8888);
         white.setColor(Color.WHITE);
         white.fill();
         this.whiteTexture = ImageManager.appendImage(this.toTexture(white, false));
         this.glowTexture = ImageManager.appendImage(this.createRadialGlow());
         this.edgeImage = this.shadowTexture;
         this.overlayImage = this.smoothNoiseTexture;
         this.initialized = true;
      }
   }

   // In deferred mode the pixmap is kept as texture data instead of being disposed.
   public final Texture toTexture(Pixmap pixmap, boolean filtered) {
      boolean deferredUpload = this.deferred;
      Texture texture;
      // In deferred mode the pixmap is wrapped in PixmapTextureData and stays alive. Only the
      // non-deferred path disposes the pixmap, after the Texture has been built from it.
      if (deferredUpload) {
         texture = new Texture(new PixmapTextureData(pixmap, null, false, false, true));
      } else {
         texture = new Texture(pixmap);
      }

      // setFilter(2, 2) is applied only when filtered is true. initTextures passes false only for
      // the white texture.
      if (filtered) {
         texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
      }

      if (!deferredUpload) {
         pixmap.dispose();
      }

      return texture;
   }
}
