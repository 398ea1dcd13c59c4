/*
 * Simulates and draws a drifting layer of cloud sprites over a field viewWidth by viewHeight,
 * fading it in and out with the camera zoom. initWithSize must run first: it loads the images into
 * textures, puts each one's larger dimension in textureSizes at the same index, and seeds the
 * clouds; until then render returns early. Each render call moves the clouds through updateClouds,
 * then draws them either with two shader programs built on first use (quality 3 and up) or through
 * a plain sprite path with a shadow pass and a body pass. Clouds wrap horizontally, so each may
 * also be drawn one viewWidth to the right. dispose frees images and programs and resets the state
 * for a fresh initWithSize.
 */
package app.editor;

import app.core.AppSupport;
import app.core.Budget;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.android.g_2;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.WarBalance;

import java.util.Random;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Disposable;

public final class CloudRenderer implements Disposable {

   /**
    * Always 1.0, set only in the constructor; the sprite path uses it as the per-frame step, the
    * Ultra path as a multiplier floored at 1.
    */
   public final float speedScale;     // wind strength multiplier
   public ShaderProgram softShader; // blurred-shadow pass for the Ultra quality

   /**
    * Once true, render never builds the Ultra programs again and keeps to the sprite path; dispose
    * leaves it set, so this also holds across re-init.
    */
   public boolean shaderFailed = false; // ultra shaders failed to compile
   /**
    * Width of the cloud field: clouds spawn inside it, jump back by it when their right edge
    * passes it, and their second copy is drawn this far to the right.
    */
   public float viewWidth;
   public float viewHeight;
   public final Color tint = new Color();

   private static final String CLOUDS_DIR  = "images/clouds/";
   /**
    * Files missing or failing to load are skipped, so textures may hold fewer entries than this
    * list.
    */
   private static final String[] CLOUD_FILES = {
           "02.png", "04.png", "14.png", "61.png",
           "63.png", "70.png", "71.png", "72.png", "100.png"
   };

   /**
    * textures and textureSizes are filled together, so a Cloud's textureIndex addresses both.
    */
   public final Array<Texture> textures = new Array<>();
   public final Array<Integer>       textureSizes = new Array<>();
   public final Array<Cloud>         clouds = new Array<>();

   public final Random random = new Random();

   public boolean initialized = false;

   /**
    * Last time in ms the sprite path saw a zoom in a visible band; outside those bands the
    * fade-out runs over the 1000 ms after it.
    */
   public long lastVisibleTime = 0;
   /**
    * Kept at now minus 1000 times fadeAlpha while fading out, so that a later fade-in computed
    * from it resumes at the current level instead of jumping.
    */
   public long fadeBase       = 0;
   public float fadeAlpha       = 1.0f;

   public CloudRenderer() {
      this.speedScale = 1.0f;
   }

   public final void initWithSize(float w, float h) {

      // A repeated call frees the previous programs, images and clouds before loading again.
      if (this.initialized) {
         this.dispose();
      }

      this.viewWidth  = w;
      this.viewHeight = h;

      this.loadTextures();

      if (GameSettings.getInstance().cloudsEnabled) {
         // At least 25 spawns are requested, but spawnCloud stops at targetCloudCount, so the
         // field starts at exactly that budget (10 outside Ultra), or empty if no image loaded.
         int count = 25;
         int target = this.targetCloudCount();
         if (count < target) {
            count = target;
         }
         for (int i = 0; i < count; i++) {
            this.spawnCloud(
                    this.random.nextFloat() * this.viewWidth,
                    this.random.nextFloat() * this.viewHeight);
         }
      }

      this.initialized = true;
      AppSupport.app.log("CloudRenderer",
              "Init: " + this.textures.size + " imgs, " + this.clouds.size + " clouds");
   }

   // ── Texture loading + sizing ────────────────────────────────────────────

   public final void loadTextures() {

      this.textures.clear();
      this.textureSizes.clear();

      for (String file : CLOUD_FILES) {
         try {
            g_2 fh =
                    AppSupport.files.c(CLOUDS_DIR + file);
            // When fh.i() is false the file is skipped without a log entry.
            if (!fh.exists()) {
               continue;
            }
            // Ultra quality loads mipmaps and uses a different minification filter.
            boolean ultra = GameSettings.getInstance().mapShaderQuality >= 3;
            Texture tex = new Texture(fh, null, ultra);
            tex.setFilter(ultra ? Texture.TextureFilter.MipMapLinearLinear : Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            this.textures.add(tex);
            // Both lists are appended only after the texture is built, so a file that throws adds
            // to neither and indexes stay aligned.
            this.textureSizes.add(
                    Math.max(tex.getTextureData().getWidth(),
                            tex.getTextureData().getHeight()));
         } catch (Exception e) {
            AppSupport.app.log("CloudRenderer", "Failed: " + file);
         }
      }
   }

   /** Cloud budget: in Ultra quality it scales with the view area (6..30),
    * otherwise it is fixed at 10. */
   public final int targetCloudCount() {
      if (GameSettings.getInstance().mapShaderQuality >= 3) {
         float scale = WarBalance.scale;
         float vp = (this.viewWidth * this.viewHeight) / (scale * scale);
         // vp is the view area divided by scale squared; a vp equal to 4.36254E06 yields 30, half
         // of it yields 15, and small views clamp to 6.
         return Math.max(6, Math.min(30, Math.round(vp * 30.0f / 4.36254E06f)));
      }
      return 10;
   }

   // ── Per-frame update: move + spawn ──────────────────────────────────────

   public final void updateClouds(float speed) {

      long now = System.currentTimeMillis();

      // Drop clouds that have drifted below the bottom edge
      for (int i = this.clouds.size - 1; i >= 0; i--) {
         Cloud c = this.clouds.get(i);
         // minY is minus the scaled texture height, so a cloud is removed only once wholly below y
         // = 0; height 512 at scale 0.1 leaves at y < -51.2.
         if (c.y < c.minY) {
            this.clouds.removeIndex(i);
         }
      }

      // Spawn above the top edge with an 8% chance per update
      if (speed > 0 && this.random.nextFloat() < 0.08f) {
         this.spawnCloud(
                 this.random.nextFloat() * this.viewWidth,
                 this.viewHeight + 100f);
      }

      for (int i = 0; i < this.clouds.size; i++) {
         Cloud c = this.clouds.get(i);

         // Wind: slow horizontal drift to the right
         c.x += speed * 0.15f;
         c.y -= speed * 0.05f; // slowly sink

         // tw is the scaled width; when the right edge passes viewWidth the cloud moves back one
         // viewWidth, and both draw paths cover the gap with a copy at x + viewWidth.
         float tw = this.textures.get(c.textureIndex).getTextureData().getWidth() * c.scale;

         if (c.x + tw > this.viewWidth) {
            c.x -= this.viewWidth;
         }

         if (c.fadingIn) {
            float elapsed = (float)(now - c.spawnTime);
            // Linear fade-in over 2000 ms from spawnTime: targetAlpha 0.12 at 1000 ms gives 0.06,
            // and past 2000 ms alpha is pinned to targetAlpha.
            c.alpha = Math.min(c.targetAlpha * elapsed / 2000f, c.targetAlpha);
            if (elapsed > 2000f) {
               c.fadingIn = false;
               c.alpha = c.targetAlpha;
            }
         }
      }
   }

   // ── Rendering ───────────────────────────────────────────────────────────

   public final void render(SpriteBatch batch, OrthographicCamera camera) {

      // Turning clouds off empties the list; after turning them back on it refills only through
      // the 8% top-edge spawns in updateClouds.
      if (!GameSettings.getInstance().cloudsEnabled) {
         if (this.clouds.size > 0) this.clouds.clear();
         return;
      }

      if (!this.initialized || this.textures.size == 0) {
         return;
      }

      long now = System.currentTimeMillis();

      // Ultra quality: shader-lit clouds with a blurred drop shadow and their
      // own frustum culling. Falls back to the sprite path if the shaders fail
      // to compile.
      if (GameSettings.getInstance().mapShaderQuality >= 3 && !this.shaderFailed) {
         // Built once; on failure both objects are disposed and shaderFailed is set, and on that
         // same frame execution falls through to the sprite path below.
         if (this.ultraShader == null) {
            // In the fragment source below the three occlusion weights 0.40, 0.35 and 0.25 add to
            // 1, so occ reaches 1 only where all samples along u_light are opaque; texels under
            // alpha 0.004 are discarded and output alpha is full from texel alpha 0.55 up.
            String vsh = "attribute vec4 a_position;\n"
                    + "attribute vec4 a_color;\n"
                    + "attribute vec2 a_texCoord0;\n"
                    + "uniform mat4 u_projTrans;\n"
                    + "varying vec4 v_color;\n"
                    + "varying vec2 v_texCoords;\n"
                    + "void main() {\n"
                    + "    v_color = a_color;\n"
                    + "    v_color.a = v_color.a * (255.0 / 254.0);\n"
                    + "    v_texCoords = a_texCoord0;\n"
                    + "    gl_Position = u_projTrans * a_position;\n"
                    + "}";
            // Self-shadowing: each pixel is darkened by the alpha sampled three
            // times along u_light, thin edges get a rim light, and the result
            // is tinted between a shadow and a light colour.
            String fsh = "#ifdef GL_ES\n"
                    + "precision mediump float;\n"
                    + "#endif\n"
                    + "uniform sampler2D u_texture;\n"
                    + "uniform vec2 u_light;\n"
                    + "varying vec4 v_color;\n"
                    + "varying vec2 v_texCoords;\n"
                    + "void main() {\n"
                    + "    vec4 c = texture2D(u_texture, v_texCoords);\n"
                    + "    if (c.a < 0.004) discard;\n"
                    + "    float occ = texture2D(u_texture, v_texCoords + u_light * 0.012).a * 0.40\n"
                    + "              + texture2D(u_texture, v_texCoords + u_light * 0.030).a * 0.35\n"
                    + "              + texture2D(u_texture, v_texCoords + u_light * 0.060).a * 0.25;\n"
                    + "    float rim = clamp(c.a - occ, 0.0, 1.0) * (1.0 - occ);\n"
                    + "    float light = clamp(1.0 - occ * 1.1 + rim * 0.8, 0.0, 1.0);\n"
                    + "    vec3 col = mix(vec3(0.50, 0.56, 0.70), vec3(1.0, 0.98, 0.94), light) * c.rgb;\n"
                    + "    col *= 1.0 - 0.15 * smoothstep(0.5, 1.0, c.a) * occ;\n"
                    + "    gl_FragColor = vec4(col, smoothstep(0.0, 0.55, c.a) * v_color.a);\n"
                    + "}";
            // Soft shadow: 5-tap blur of the alpha mask, tinted with the batch colour.
            String ssh = "#ifdef GL_ES\n"
                    + "precision mediump float;\n"
                    + "#endif\n"
                    + "uniform sampler2D u_texture;\n"
                    + "varying vec4 v_color;\n"
                    + "varying vec2 v_texCoords;\n"
                    + "void main() {\n"
                    + "    float b = 0.035;\n"
                    + "    float a = texture2D(u_texture, v_texCoords).a * 0.28\n"
                    + "            + texture2D(u_texture, v_texCoords + vec2(b, 0.0)).a * 0.18\n"
                    + "            + texture2D(u_texture, v_texCoords - vec2(b, 0.0)).a * 0.18\n"
                    + "            + texture2D(u_texture, v_texCoords + vec2(0.0, b)).a * 0.18\n"
                    + "            + texture2D(u_texture, v_texCoords - vec2(0.0, b)).a * 0.18;\n"
                    + "    gl_FragColor = vec4(v_color.rgb, v_color.a * a);\n"
                    + "}";
            // Both programs share vsh; the soft-shadow weights 0.28 plus four times 0.18 add to 1,
            // so a solid interior keeps full batch alpha while edges spread by 0.035 in texture
            // coordinates.
            ShaderProgram white = new ShaderProgram(vsh, fsh);
            ShaderProgram shadow = new ShaderProgram(vsh, ssh);
            if (!white.isCompiled() || !shadow.isCompiled()) {
               AppSupport.app.error("CloudRenderer",
                       "Ultra cloud shaders failed: " + white.getLog() + " / " + shadow.getLog());
               white.dispose();
               shadow.dispose();
               this.shaderFailed = true;
            } else {
               this.ultraShader = white;
               this.softShader = shadow;
            }
         }
         if (this.ultraShader != null && this.softShader != null) {
            // depth is camera.m over WarBalance.scale; depth 0.5 gives parallax 0.84375 and depth
            // 0.55 gives 0.5.
            float depth = camera.zoom / WarBalance.scale;
            // Fully visible below depth 0.45, faded out above 0.65.
            float parallax = 1.0f - smoothstep2(0.45f, 0.65f, depth);
            // With parallax at 0.01 or below the Ultra path returns without updating or drawing,
            // so clouds hold still while hidden.
            if (!(parallax <= 0.01f)) {
               // formation climbs from 0 at depth 0.085 to 1 at 0.14: below that only soft shadows
               // show, with weight up to 1.25, and above it the lit bodies appear while the shadow
               // weight falls to 1.
               float formation = smoothstep2(0.085f, 0.14f, depth);
               float sh = formation * parallax; // strength of the lit shader layer
               float weight = ((1.0f - formation) * 0.25f + 1.0f) * parallax; // strength of the soft shadow
               // depth 0.3 gives about 1.30, tending to 1 as depth grows; at depth 0.08 and below
               // the 0.01 floor makes it depth times 100, e.g. 8 at 0.08.
               float depthScale = (depth / Math.max(depth - 0.07f, 0.01f));
               Graphics graphics = Budget.graphics;
               // Capped at 0.1 s, and 1/60 s when graphics is null; the resulting step is 1.3 at
               // 60 fps and at most 7.8 after a long frame.
               float realDelta = Math.min(0.1f, graphics != null
                       ? graphics.getDeltaTime() : 1.0f / 60.0f);
               // Clamp per-frame delta so a hitch doesn't teleport clouds;
               // scaled to a 60 fps step.
               this.updateClouds(Math.max(1.0f, this.speedScale) * 1.3f * realDelta * 60.0f);

               this.tint.set(batch.getColor());
               // The value batch.E() returns goes back into batch.K, and tint into batch.H, before
               // the Ultra path returns.
               ShaderProgram prevShader = batch.getShader();

               float camX = camera.position.x;
               float camY = camera.position.y;
               // hw and hh are half of camera.j times camera.m and camera.k times camera.m; with
               // camX and camY they bound the culling test.
               float hw = camera.viewportWidth * camera.zoom * 0.5f;
               float hh = camera.viewportHeight * camera.zoom * 0.5f;

               // Soft shadow pass, offset towards the lower left of each cloud.
               batch.setShader(this.softShader);
               for (int p = 0; p < this.clouds.size; p++) {
                  Cloud cp = this.clouds.get(p);
                  // Alpha 0.12 gives w 0.264 and, at weight 1, a of about 0.268; the 0.4056 cap
                  // applies once w times weight reaches 0.4.
                  float w = Math.min(1.0f, cp.alpha * 2.2f);
                  float a = Math.min(0.4056f, w * weight * 1.014f);
                  if (a <= 0.004f) continue;
                  Texture tp = this.textures.get(cp.textureIndex);
                  float bw = tp.getTextureData().getWidth() * cp.scale * 0.95f;
                  float bh = tp.getTextureData().getHeight() * cp.scale * 0.95f;
                  // dd is 55 at scale 0.12; the lines below add dd times 0.7071 to x and subtract
                  // it from y, about 38.9 each at that scale.
                  float dd = (cp.scale / 0.12f) * 55.0f;
                  batch.setColor(0.03f, 0.05f, 0.10f, a);
                  // Copies at x and x + viewWidth match the wrap in updateClouds; the centre is
                  // the stored corner plus half the scaled size, and the shadow box is 0.95 of
                  // that size.
                  for (int s = 0; s < 2; s++) {
                     float sx = tp.getTextureData().getWidth() * cp.scale * 0.5f + (cp.x + s * this.viewWidth);
                     float sy = tp.getTextureData().getHeight() * cp.scale * 0.5f + cp.y;
                     sx -= dd * -0.7071f;
                     sy -= dd * 0.7071f;
                     if (!intersectsView(sx, sy, bw, bh, camX, camY, hw, hh)) continue;
                     drawSized(batch, tp, sx, sy, bw, bh, cp.angle);
                  }
               }

               // Lit cloud bodies, drawn with the self-shadowing shader.
               if (sh > 0.01f) {
                  batch.setShader(this.ultraShader);
                  for (int u2 = 0; u2 < this.clouds.size; u2++) {
                     Cloud cu = this.clouds.get(u2);
                     // The factor 2.2 lifts the stored 0.08 to 0.18 opacities: alpha 0.12 at sh 1
                     // draws at 0.264.
                     float alpha = Math.min(1.0f, cu.alpha * 2.2f * sh);
                     if (alpha <= 0.004f) {
                        continue;
                     }
                     Texture tu = this.textures.get(cu.textureIndex);
                     float w2 = tu.getTextureData().getWidth() * cu.scale * depthScale;
                     float h2 = tu.getTextureData().getHeight() * cu.scale * depthScale;
                     for (int k = 0; k < 2; k++) {
                        float sx = tu.getTextureData().getWidth() * cu.scale * 0.5f + (cu.x + k * this.viewWidth);
                        float sy = tu.getTextureData().getHeight() * cu.scale * 0.5f + cu.y;
                        // Parallax: scale the position about the camera by the depth factor.
                        sx = (sx - camX) * depthScale + camX;
                        sy = (sy - camY) * depthScale + camY;
                        // Culling here uses the depth-scaled size and position, while the shadow
                        // pass above stays unscaled.
                        if (!intersectsView(sx, sy, w2, h2, camX, camY, hw, hh)) {
                           continue;
                        }
                        batch.flush(); // flush before changing the light uniform
                        // Angle 0 gives u_light (-0.7071, -0.7071) and angle 90 gives (0.7071,
                        // -0.7071), the sine term being prescaled by 0.7071.
                        double rad = Math.toRadians(cu.angle);
                        float cosA = (float)Math.cos(rad); // light direction follows the cloud's rotation
                        float sinA = (float)Math.sin(rad) * 0.7071f;
                        this.ultraShader.setUniformf("u_light", cosA * -0.7071f + sinA, -(cosA * 0.7071f + sinA));
                        batch.setColor(1.0f, 1.0f, 1.0f, alpha);
                        drawSized(batch, tu, sx, sy, w2, h2, cu.angle);
                     }
                  }
               }

               batch.setShader(prevShader);
               batch.setColor(this.tint);
               return;
            }
            return;
         }
      }

      // Zoom-dependent fade of the cloud bodies (fadeAlpha) and their shadows (shadowAlpha)
      float camZoom = camera.zoom;
      float fadeAlpha;
      float shadowAlpha;

      // Between 0.1 and 0.5 all shows, fading back in over 1 s; from 0.03 to 0.1 bodies fade with
      // zoom (0.065 gives 0.5) while shadows stay full; at 0.03 and below only shadows remain and
      // fade out; at 0.5 and above both fade out.
      if (camZoom > 0.1f && camZoom < 0.5f) {
         lastVisibleTime = now;
         if (this.fadeAlpha < 1.0f) {
            // Left at 0.4, fadeBase became now minus 400, so this band starts near 0.4 and reaches
            // 1 about 600 ms later.
            this.fadeAlpha = Math.min(1.0f, (now - fadeBase) / 1000f);
         }
         fadeAlpha = this.fadeAlpha;
         shadowAlpha = fadeAlpha;

      } else if (camZoom <= 0.1f && camZoom > 0.03f) {
         fadeAlpha = Math.max(0f, Math.min(1.0f, (camZoom - 0.03f) / 0.07f));
         lastVisibleTime = now;
         this.fadeAlpha = 1f;
         shadowAlpha = 1f;

      } else if (camZoom <= 0.03f) {
         this.fadeAlpha = Math.max(0f, 1.0f - (now - lastVisibleTime) / 1000f);
         fadeBase = now - (long)(1000f * this.fadeAlpha);
         // Returns before updateClouds, so fully faded clouds stop moving.
         if (this.fadeAlpha <= 0.01f) return;
         shadowAlpha = this.fadeAlpha;
         fadeAlpha = 0f;

      } else {
         this.fadeAlpha = Math.max(0f, 1.0f - (now - lastVisibleTime) / 1000f);
         fadeBase = now - (long)(1000f * this.fadeAlpha);
         if (this.fadeAlpha <= 0.01f) return;
         fadeAlpha = this.fadeAlpha;
         shadowAlpha = fadeAlpha;
      }

      // speedScale is 1, so this path moves clouds a fixed step per frame whatever the frame time.
      this.updateClouds(this.speedScale);

      // Remember the batch colour to restore it afterwards
      this.tint.set(batch.getColor());

      // View rectangle centred on (camera.a.a, camera.a.b), camera.j times camera.m wide and
      // camera.k times camera.m high.
      float left = camera.position.x - camera.viewportWidth * camera.zoom / 2f;
      float top  = camera.position.y - camera.viewportHeight * camera.zoom / 2f;
      float right  = left + camera.viewportWidth * camera.zoom;
      float bottom = top  + camera.viewportHeight * camera.zoom;

      for (int i = 0; i < this.clouds.size; i++) {
         Cloud c = this.clouds.get(i);
         float half = c.radius;
         // The rectangle is padded by radius; inX2 tests the copy at x + viewWidth, and only the
         // first matching copy is drawn in this path.
         boolean inY = (bottom + half >= c.y)
                 && (top  - half <= c.y + half);
         boolean inX1 = right + half >= c.x
                 && left - half <= c.x + half;
         boolean inX2 = right + half >= c.x + this.viewWidth
                 && left - half <= c.x + this.viewWidth + half;

         if (inY && inX1) {
            c.visible   = true;
            c.wrapOffset = 0;
         } else if (inY && inX2) {
            c.visible   = true;
            c.wrapOffset = (int) this.viewWidth;
         } else {
            c.visible = false;
         }
      }

      // visible and wrapOffset come from the loop above, so it must run before both passes.
      if (shadowAlpha > 0.01f) {
         for (int i = 0; i < this.clouds.size; i++) {
            Cloud c = this.clouds.get(i);
            if (!c.visible) continue;
            Texture t = this.textures.get(c.textureIndex);
            // Alpha 0.12 at full shadowAlpha gives 0.0374; shadows draw at 0.75 scale shifted by
            // the shadow offsets.
            float sa = c.alpha * shadowAlpha * 0.312f;
            batch.setColor(0f, 0f, 0f, sa);
            drawCentered(batch, t,
                    c.x + c.wrapOffset + c.shadowOffsetX,
                    c.y + c.shadowOffsetY, c.scale * 0.75f, c.angle);
         }
      }

      if (fadeAlpha > 0.01f) {
         float ca = fadeAlpha;
         // Zoom 0.2 multiplies ca by 1.4.
         if (camZoom < 1.0f) {
            ca *= 1f + (1f - camZoom) / 2f;
         }
         for (int i = 0; i < this.clouds.size; i++) {
            Cloud c = this.clouds.get(i);
            if (!c.visible) continue;
            batch.setColor(1f, 1f, 1f, c.alpha * ca);
            drawCentered(batch, this.textures.get(c.textureIndex),
                    c.x + c.wrapOffset, c.y, c.scale, c.angle);
         }
      }

      batch.setColor(this.tint);
   }

   // ── Spawn ───────────────────────────────────────────────────────────────

   public final void spawnCloud(float x, float y) {

      // Budget and empty-image guard: nothing is added once the count reaches targetCloudCount or
      // when no image loaded.
      if (this.clouds.size >= this.targetCloudCount()
              || this.textures.size == 0) {
         return;
      }

      int idx = this.random.nextInt(this.textures.size);

      // Base scale 0.07–0.12
      float scale = 0.07f + this.random.nextFloat() * 0.049999997f;
      // Ultra quality scales clouds with the game's scale factor.
      if (GameSettings.getInstance().mapShaderQuality >= 3) {
         scale *= WarBalance.scale;
      }
      int   angle = this.random.nextInt(360);
      float targetA =
              0.08f + this.random.nextFloat() * 0.10f; // 0.08–0.18

      Cloud c = new Cloud();
      c.textureIndex = idx;
      c.x     = x;
      c.y     = y;
      c.scale = scale;
      c.angle = angle;
      c.targetAlpha = targetA;
      c.alpha = 0f;
      c.fadingIn = true;

      int sz = this.textureSizes.get(idx);

      // Below scale 1 both offsets are 15; scale 2 gives 30.
      c.shadowOffsetX = (int)(15 * Math.max(1f, scale));
      c.shadowOffsetY = (int)(15 * Math.max(1f, scale));
      c.spawnTime = System.currentTimeMillis();
      // Culling radius from the larger texture side: 512 at scale 0.1 gives 51.
      c.radius    = (int)(sz * scale);
      c.minY  = -(this.textures.get(idx).getTextureData().getHeight() * scale);

      c.visible = false;
      c.wrapOffset = 0;

      this.clouds.add(c);
   }

   /** Draws the texture scaled, with (cx, cy) as its lower-left corner,
    *  rotated about its center. */
   public static void drawCentered(SpriteBatch batch, Texture tex,
                                   float cx, float cy,
                                   float scale, int angle) {
      float w = tex.getTextureData().getWidth() * scale;
      float h = tex.getTextureData().getHeight() * scale;
      batch.draw(
              tex,
              cx, cy, w / 2f, h / 2f, w, h, 1f, 1f, angle,
              0, 0,
              tex.getTextureData().getWidth(),
              tex.getTextureData().getHeight(),
              false, false);
   }

   /** Draws the texture with an explicit size, centered at (cx, cy). */
   public static void drawSized(SpriteBatch batch, Texture tex,
                                float cx, float cy,
                                float w, float h, int angle) {
      batch.draw(tex,
              cx - w / 2f, cy - h / 2f, w / 2f, h / 2f, w, h, 1f, 1f,
              angle, 0, 0, tex.getTextureData().getWidth(), tex.getTextureData().getHeight(), false, false);
   }

   // ── Dispose ─────────────────────────────────────────────────────────────

   public ShaderProgram ultraShader;

   /** Camera-frustum test for one sprite: the sprite's bounding circle
    *  (half the box diagonal) against the view rect. */
   public static boolean intersectsView(float cx, float cy, float w, float h,
                                        float camX, float camY, float hw, float hh) {
      // The circle encloses the rotated box at any angle; w 30 and h 40 give radius 25.
      float radius = (float)Math.sqrt(w * w + h * h) * 0.5f;
      return cx + radius >= camX - hw && cx - radius <= camX + hw
              && cy + radius >= camY - hh && cy - radius <= camY + hh;
   }
   public static float smoothstep2(float a, float b, float x) {
      // Clamped Hermite step: x halfway between a and b gives 0.5, a quarter of the way gives
      // 0.15625.
      float t = Math.max(0.0f, Math.min(1.0f, (x - a) / (b - a)));
      return t * t * (3f - 2f * t);
   }

   @Override
   public final void dispose() {
      // Fields are nulled and initialized cleared, so render does nothing until initWithSize runs
      // again and the programs are rebuilt on demand.
      if (this.ultraShader != null) {
         this.ultraShader.dispose();
      }
      if (this.softShader != null) {
         this.softShader.dispose();
      }
      this.ultraShader = null;
      this.softShader = null;
      for (int i = 0; i < this.textures.size; i++) {
         if (this.textures.get(i) != null) {
            this.textures.get(i).dispose();
         }
      }
      this.textures.clear();
      this.textureSizes.clear();
      this.clouds.clear();
      this.initialized = false;
   }

   // ── Cloud data ──────────────────────────────────────────────────────────

   public static final class Cloud {
      /**
       * Index into both textures and textureSizes.
       */
      public int   textureIndex;
      public float x;
      public float y;
      public float scale;
      public float alpha;        // current opacity
      public float targetAlpha;
      public int   angle;        // rotation degrees
      public int   shadowOffsetX;
      public int   shadowOffsetY;
      public int   radius;       // culling radius
      public long  spawnTime;    // ms
      public boolean fadingIn;
      public float minY;         // removed once y drops below this

      /**
       * visible and wrapOffset are written only by the sprite path of render.
       */
      public boolean visible;    // visible this frame
      public int     wrapOffset; // horizontal wrap offset
   }

}   // end CloudRenderer
