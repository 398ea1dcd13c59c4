/*
 * Draws the glowing HUD pieces of a top bar: a count badge, a shader-driven call glow over a tile
 * with two ring sockets and a landing flash, round track icons with progress rims, and bevelled
 * frames. updateRingCoords fills the shared ringCoords and landingCoords arrays in quad-local
 * units and reports whether a glow is needed. drawCallGlow then feeds those arrays to shader
 * uniforms or, when the shader is unavailable, to a simpler fallback drawn with the batch. All
 * state is static: the lazily built shader, a scratch colour, a label cache and a one-entry
 * text-wrap cache are shared by every caller.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import app.core.Budget;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.effects.FadeEffect;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.InstitutionRules;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

public final class HudDraw {
	public static final Color colorBackground = new Color(0.079F, 0.072F, 0.053F, 1.0F);
	public static final Color colorText = new Color(0.93F, 0.92F, 0.88F, 1.0F);
	public static final Color colorGold = new Color(0.89F, 0.702F, 0.255F, 1.0F);
	public static final Color colorGreen = new Color(0.384F, 0.78F, 0.478F, 1.0F);
	public static final Color colorRed = new Color(0.925F, 0.478F, 0.435F, 1.0F);
	public static final Color colorFaintRim = new Color(1.0F, 1.0F, 1.0F, 0.14F);
	public static final Color colorShadow = new Color(0.0F, 0.0F, 0.0F, 0.6F);
	public static final Color colorHighlight = new Color(1.0F, 1.0F, 1.0F, 0.22F);
	/**
	 * Scratch colour that drawCallGlow, drawRoundIcon and drawFrame overwrite on each use; it
	 * keeps no meaningful value between calls.
	 */
	public static final Color tempColor = new Color();
	/**
	 * Built on the first drawCallGlow and reused afterwards; it stays null once shaderFailed is
	 * set.
	 */
	public static ShaderProgram shader;
	/**
	 * Set after a failed shader build, so later frames go straight to the fallback instead of
	 * rebuilding the program every frame.
	 */
	public static boolean shaderFailed;
	/**
	 * Two rings stored as x, y, radius triples relative to the glow quad's corner; a radius of 0
	 * turns that ring off both in the shader and in the fallback.
	 */
	public static final float[] ringCoords = new float[6];
	/**
	 * Landing point as x, y, radius in the same quad-local units, written by updateRingCoords.
	 */
	public static final float[] landingCoords = new float[3];
	/**
	 * One-entry cache for wrapTextCached: the last input text, its wrapped result, and the font
	 * state it was wrapped with.
	 */
	public static String cachedText;
	public static String cachedResult;
	public static com.badlogic.gdx.graphics.g2d.BitmapFont cachedFont;
	public static int cachedSize;
	public static float cachedDataA;
	public static float cachedDataB;
	public static boolean cachedDataFlag;
	/**
	 * Lazily filled strings for counts 0 to 99, so drawing a badge every frame does not build a
	 * new string.
	 */
	public static final String[] countLabels = new String[100];

	/**
	 * Fragment program for the call glow. Pixel positions come from texture coordinates scaled by
	 * u_size, and u_texture is never sampled in main.
	 */
	private static final String ringFragmentShader =
		"#ifdef GL_ES\nprecision mediump float;\n#endif\n"
		+ "varying vec4 v_color;\n"
		+ "varying vec2 v_texCoords;\n"
		+ "uniform sampler2D u_texture;\n"
		+ "uniform vec2 u_size;\n"
		+ "uniform float u_unit;\n"
		+ "uniform float u_inset;\n"
		+ "uniform float u_pass;\n" // 0 resting pass, 1 travel pass
		+ "uniform vec3 u_ring0;\n" // x, y, radius; radius 0 disables the ring
		+ "uniform vec3 u_ring1;\n"
		+ "uniform float u_call;\n" // call strength, 0..1
		+ "uniform float u_breath;\n" // 0..1 resting pulse
		+ "uniform float u_turn;\n" // turn fraction of the sweeping arc
		+ "uniform float u_flow;\n" // turn fraction of the rim glow pattern
		+ "uniform vec3 u_landing;\n" // center, radius
		+ "uniform float u_flash;\n" // 0..1 landing flash, -1 off
		+ "const float TAU = 6.2831853;\n"
		// glow around a ring's rim with a softer fill inside it
		+ "float socket(vec2 p, vec3 c) {\n"
		+ "   if (c.z <= 0.0) return 0.0;\n"
		+ "   float dist = length(p - c.xy);\n"
		+ "   float halo = exp(-abs(dist - c.z) / (c.z * 0.32));\n"
		+ "   float well = 1.0 - smoothstep(c.z * 0.30, c.z, dist);\n"
		+ "   return halo * 0.70 + well * 0.30;\n"
		+ "}\n"
		// bright sector sweeping around a ring's rim
		+ "float arc(vec2 p, vec3 c) {\n"
		+ "   if (c.z <= 0.0) return 0.0;\n"
		+ "   vec2 d = p - c.xy;\n"
		+ "   float band = exp(-abs(length(d) - c.z) / max(u_unit * 2.0, c.z * 0.12));\n"
		+ "   float a = fract(atan(d.y, d.x) / TAU - u_turn);\n"
		+ "   return band * smoothstep(0.68, 0.96, a) * (1.0 - smoothstep(0.96, 1.0, a));\n"
		+ "}\n"
		+ "void main() {\n"
		// distance of this pixel from the nearest edge, less the inset;
		// pixels inside the inset are discarded
		+ "   vec2 p = v_texCoords * u_size;\n"
		+ "   vec2 q = min(p, u_size - p);\n"
		+ "   float edge = min(q.x, q.y) - u_inset;\n"
		+ "   if (edge < 0.0) discard;\n"
		+ "   float a = 0.0;\n"
		+ "   float hot = 0.0;\n"
		+ "   if (u_pass < 0.5) {\n"
		// resting pass: glow along the edges plus the ring sockets,
		// pulsing with u_breath
		+ "      float inner = exp(-edge / (u_unit * 4.0));\n"
		+ "      vec2 rel = (p - 0.5 * u_size) / u_size;\n"
		+ "      float flow = 0.55 + 0.45 * sin((atan(rel.y, rel.x) / TAU * 2.0 - u_flow) * TAU);\n"
		+ "      float glow = inner * flow * 0.42 + 0.06 + (socket(p, u_ring0) + socket(p, u_ring1)) * 0.60;\n"
		+ "      a = u_call * (0.6 + 0.4 * u_breath) * glow;\n"
		+ "   } else {\n"
		// travel pass: sweeping arcs, plus an expanding ring and bloom at
		// the landing point while u_flash runs
		+ "      float lit = arc(p, u_ring0) + arc(p, u_ring1);\n"
		+ "      a = u_call * lit;\n"
		+ "      hot = lit;\n"
		+ "      if (u_flash >= 0.0) {\n"
		+ "         float fade = 1.0 - u_flash;\n"
		+ "         float dist = length(p - u_landing.xy);\n"
		+ "         float radius = u_landing.z * (1.0 + 3.0 * u_flash);\n"
		+ "         float w = u_unit * 2.5;\n"
		+ "         float ring = (1.0 - smoothstep(radius, radius + w, dist)) * smoothstep(radius - 4.0 * w, radius - w, dist);\n"
		+ "         float bloom = fade * fade * exp(-dist / (u_landing.z * 1.4));\n"
		+ "         a += (ring * 0.85 + bloom * 0.5) * fade;\n"
		+ "         hot = max(hot, bloom * fade);\n"
		+ "      }\n"
		+ "   }\n"
		+ "   a = clamp(a, 0.0, 1.0);\n"
		+ "   if (a < 0.004) discard;\n"
		// hot parts are tinted towards warm white
		+ "   gl_FragColor = vec4(mix(v_color.rgb, vec3(1.0, 0.96, 0.84), clamp(hot, 0.0, 1.0) * 0.65), v_color.a * a);\n"
		+ "}\n";

	/**
	 * Uses the font's line height, or 13 dp when no font is set, and passes 16 dp to paddedSize as
	 * the minimum.
	 */
	public static int badgeHeight() {
		BitmapFont font = UiDraw.font;
		float lineHeight = font != null ? font.getLineHeight() : UiDraw.dp(13);
		int minimumHeight = UiDraw.dp(16);
		return MathUtil.paddedSize(2, Math.round(lineHeight), minimumHeight);
	}

	/**
	 * Draws nothing itself and only returns a width. Without a font it returns the badge height.
	 * Otherwise the label goes through the glyph layout, and layout.d, rounded, goes to paddedSize
	 * with 10 and the badge height.
	 */
	public static int drawCountBadge(int count) {
		int badgeHeight = badgeHeight();
		if (UiDraw.font == null) {
			return badgeHeight;
		}
		com.badlogic.gdx.graphics.g2d.GlyphLayout layout = UiDraw.glyphLayout;
		BitmapFont font = UiDraw.font;
		String label;
		// Counts above 99 share the label "99+", and negatives clamp to index 0, so -3 shows "0".
		// A count of 42 builds "42" once and then reuses it from countLabels.
		if (count > 99) {
			label = "99+";
		} else {
			int index = Math.max(0, count);
			String[] countLabels2 = countLabels;
			label = countLabels2[index];
			if (label == null) {
				label = String.valueOf(index);
				countLabels2[index] = label;
			}
		}
		layout.setText(font, label);
		return MathUtil.paddedSize(10, Math.round(layout.width), badgeHeight);
	}

	/**
	 * pass 0 draws the resting glow and pass 1 the travel arcs; call scales the strength, and a
	 * negative flash turns the landing flash off. Ring and landing positions come from whatever
	 * updateRingCoords last wrote, so it must run first for the same quad.
	 */
	public static void drawCallGlow(final float pass, final float call, final float flash, final float time, int x, int y, int width, int height, com.badlogic.gdx.graphics.g2d.SpriteBatch batch) {
		// breath swings between 0 and 1, completing one cycle every π seconds of time.
		float breath = (float) Math.sin(time * 2.0F) * 0.5F + 0.5F;
		float fade = FadeEffect.currentAlpha();
		ShaderProgram ringShader = shader;
		// Creation is tried only once. When the b flag is false, the program is logged and
		// disposed, and shaderFailed stops any retry.
		if (ringShader == null && !shaderFailed) {
			ShaderProgram.pedantic = false;
			ringShader = new ShaderProgram("attribute vec4 a_position;\nattribute vec4 a_color;\nattribute vec2 a_texCoord0;\nuniform mat4 u_projTrans;\nvarying vec4 v_color;\nvarying vec2 v_texCoords;\nvoid main() {\n   v_color = a_color;\n   v_color.a = v_color.a * (255.0/254.0);\n   v_texCoords = a_texCoord0;\n   gl_Position = u_projTrans * a_position;\n}\n", ringFragmentShader);
			if (!ringShader.isCompiled()) {
				Budget.platformConfig.error("TopBarCourseCell", "call shader: " + ringShader.getLog());
				ringShader.dispose();
				ringShader = null;
				shaderFailed = true;
			} else {
				shader = ringShader;
			}
		}
		// the shader works from texture coordinates only, so the texture just carries the quad
		LazyTexture image = ImageManager.getImage(ImageAssets.pixelImage);
		image.ensureLoaded();
		Texture texture = image.texture;
		Color color = colorGold;
		// Only the fractional parts are kept, so both phases wrap within 0..1. At time 7, trail is
		// 2.1 → 0.1 and head is 1.4 → 0.4. trail drives u_turn, the arc sweep, and head drives
		// u_flow, the rim pattern.
		float trail = 0.3F * time;
		trail -= (float) Math.floor(trail);
		float head = 0.2F * time;
		head -= (float) Math.floor(head);
		// Both the program and the pixel texture are required; a missing texture also leads to the
		// fallback even when the shader exists.
		if (ringShader != null && texture != null) {
			// The flush pushes out sprites queued earlier, so they are not drawn under the glow
			// program's uniforms.
			batch.flush();
			batch.setShader(ringShader);
			ringShader.setUniformf("u_size", width, height);
			ringShader.setUniformf("u_unit", UiDraw.scale(1.0F));
			ringShader.setUniformf("u_inset", Math.max(1, UiDraw.dp(1)));
			ringShader.setUniformf("u_pass", pass);
			ringShader.setUniformf("u_ring0", ringCoords[0], ringCoords[1], ringCoords[2]);
			ringShader.setUniformf("u_ring1", ringCoords[3], ringCoords[4], ringCoords[5]);
			ringShader.setUniformf("u_call", clamp01(call));
			ringShader.setUniformf("u_breath", breath);
			ringShader.setUniformf("u_turn", trail);
			ringShader.setUniformf("u_flow", head);
			float[] fArr3 = landingCoords;
			ringShader.setUniformf("u_landing", fArr3[0], fArr3[1], fArr3[2]);
			// A negative flash becomes -1, which the shader's u_flash >= 0 test treats as off. Any
			// other flash is clamped to 0..1, so 1.7 plays as the final, fully faded frame.
			ringShader.setUniformf("u_flash", flash >= 0.0F ? clamp01(flash) : -1.0F);
			// The alpha carries FadeEffect's current value, so the glow fades along with the rest
			// of the scene.
			batch.setColor(color.r, color.g, color.b, fade);
			batch.draw(texture, x, y, width, height, 0.0F, 0.0F, 1.0F, 1.0F);
			// flush so the ring shader only applies to this quad
			batch.flush();
			FadeEffect.applyFade(batch);
			batch.setColor(Color.WHITE);
			return;
		}
		// fallback without the shader: only the resting pass is drawn, as a
		// tinted fill plus a soft glow at each ring
		if (pass != 0.0F || call <= 0.004F) {
			return;
		}
		int tileInset = Math.max(1, UiDraw.dp(1));
		int doubleInset = tileInset * 2;
		// Fill alpha is (0.06 + 0.06·breath)·call·fade: breath 1, call 0.5 and fade 1 give 0.06.
		// The fill is inset by tileInset on every side.
		tempColor.set(color.r, color.g, color.b, (0.06F + breath * 0.06F) * call * fade);
		fillRect(x + tileInset, y + tileInset, width - doubleInset, height - doubleInset, tempColor, batch);
		// Ring offsets are quad-local, so x and y are added back. The glow radius is 1.6 times the
		// ring's, and disabled rings (radius 0) are skipped.
		for (int ring = 0; ring < 2; ring++) {
			int base = ring * 3;
			if (ringCoords[base + 2] > 0.0F) {
				float glowX = x + ringCoords[base];
				float glowY = y + ringCoords[base + 1];
				float glowRadius = ringCoords[base + 2] * 1.6F;
				ShapePainter.drawSoftGlowRing(glowX, glowY, glowRadius, (0.3F + breath * 0.25F) * call * fade, color, batch);
			}
		}
		batch.setColor(Color.WHITE);
	}

	/**
	 * NaN comes back unchanged, because both comparisons are false for it.
	 */
	public static float clamp01(float v) {
		if (v < 0.0F) {
			return 0.0F;
		}
		if (v > 1.0F) {
			return 1.0F;
		}
		return v;
	}

	/**
	 * Zero or negative sizes draw nothing, so callers may pass widths that went negative after
	 * subtracting insets.
	 */
	public static void fillRect(float x, float y, float width, float height, com.badlogic.gdx.graphics.Color color, com.badlogic.gdx.graphics.g2d.SpriteBatch batch) {
		if (width <= 0.0F || height <= 0.0F) {
			return;
		}
		batch.setColor(color);
		LazyTexture pixel = ImageManager.getImage(ImageAssets.pixelImage);
		pixel.draw(batch, x, y, width, height, false);
	}

	/**
	 * Invalid tracks get a placeholder made of a dashed gold ring and a plus. Valid tracks get a
	 * tinted disc with an icon, a rim showing points, focus or XP progress, and a check badge when
	 * complete.
	 */
	public static void drawRoundIcon(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, CountryState countryState, int action, int trackId, float cx, float cy, int diameter) {
		float radius = diameter / 2.0F;
		float ringWidth = Math.max(2.0F, UiDraw.scale(2.2F));
		if (!InstitutionRules.isValidTrack(trackId)) {
			float bandOuter = radius - 0.85F * ringWidth;
			// Ten dashes on a 36° step, each 21.6° long, leave 14.4° gaps around the full circle.
			for (int segment = 0; segment < 10; segment++) {
				UiDraw.drawRingSegment(cx, cy, radius, bandOuter, MathUtil.stepAngle(36.0F, segment, -90.0F, 7.2000003F), 21.6F, colorGold, batch);
			}
			// The plus arms reach 55% of the space inside the ring but never less than 3 units;
			// the bars are at least 2 units thick.
			float mark = Math.max(3.0F, (radius - ringWidth) * 0.55F);
			float bar = Math.max(2.0F, UiDraw.scale(2.0F));
			fillRect(cx - mark, cy - bar / 2.0F, mark * 2.0F, bar, colorGold, batch);
			fillRect(cx - bar / 2.0F, cy - mark, bar, mark * 2.0F, colorGold, batch);
			batch.setColor(Color.WHITE);
			return;
		}
		Color iconTint = switch (trackId) {
			case 0 -> Palette.TRACK_COLOR_0;
			case 1 -> Palette.TRACK_COLOR_1;
			case 2 -> Palette.TRACK_COLOR_2;
			case 3 -> Palette.TRACK_COLOR_3;
			case 4 -> Palette.TRACK_COLOR_4;
			case 5 -> Palette.TRACK_COLOR_5;
			default -> Palette.TRACK_COLOR_OTHER;
		};

		// Available points replace the progress arc with a full gold rim. Without points, a
		// positive focus ramp takes precedence over track XP and is drawn in gold instead of the
		// track tint.
		boolean hasPoints = InstitutionRules.pointsAvailable(trackId, countryState) > 0;
		float inner = radius - ringWidth;
		UiDraw.drawRingSegment(cx, cy, radius, inner, 0.0F, 360.0F, colorFaintRim, batch);
		if (hasPoints) {
			UiDraw.drawRingSegment(cx, cy, radius, inner, 0.0F, 360.0F, colorGold, batch);
		} else {
			int focusRamp = InstitutionRules.getFocusRamp(action, countryState);
			boolean hasFocus = focusRamp > 0;
			float progress;
			if (hasFocus) {
				progress = InstitutionRules.rampFactor(focusRamp);
			} else {
				progress = InstitutionRules.xpProgress(trackId, InstitutionRules.getTrackXp(trackId, countryState));
			}
			// Progress is clamped before it becomes degrees, and sweeps of 1° or less are skipped:
			// progress 0.002 gives 0.72°, so only the faint rim shows. The arc starts at -90°.
			float sweep = 360.0F * clamp01(progress);
			if (sweep > 1.0F) {
				UiDraw.drawRingSegment(cx, cy, radius, inner, -90.0F, sweep, hasFocus ? colorGold : iconTint, batch);
			}
		}
		// The inner disc sits a scaled gap inside the rim, and a 16% white half-disc starting at
		// 180° lies over it.
		float innerRadius = inner - Math.max(1.0F, UiDraw.scale(1.3F));
		UiDraw.drawRingSegment(cx, cy, innerRadius, 0.0F, 0.0F, 360.0F, iconTint, batch);
		tempColor.set(1.0F, 1.0F, 1.0F, 0.16F);
		UiDraw.drawRingSegment(cx, cy, innerRadius * 0.94F, 0.0F, 180.0F, 180.0F, tempColor, batch);
		// Track 1 uses the swords icon; every other track maps through shortLabelIdForIndex.
		int icon = trackId == 1
			? ImageAssets.decoSwordsIcon
			: Palette.shortLabelIdForIndex(trackId);
		int iconSize = MathUtil.scaledSize(innerRadius, 1.36F, UiDraw.dp(8));
		LazyTexture iconTexture = LayoutMath.drawWithColor(icon, colorBackground, batch, icon);
		iconTexture.drawAtSize(batch, Math.round(cx - iconSize / 2.0F), Math.round(cy - iconSize / 2.0F), iconSize, iconSize);
		batch.setColor(Color.WHITE);
		// The check badge appears only when no points are pending and the track is complete. It
		// sits 0.72 of the radius off centre on both axes, over a slightly larger
		// background-coloured disc that outlines it.
		if (!hasPoints && InstitutionRules.isTrackComplete(trackId, countryState)) {
			float badgeRadius = Math.max(4.0F, UiDraw.scale(5.0F));
			float badgeX = cx + radius * 0.72F;
			float badgeY = cy - radius * 0.72F;
			UiDraw.drawRingSegment(badgeX, badgeY, badgeRadius + Math.max(1.0F, UiDraw.scale(1.5F)), 0.0F, 0.0F, 360.0F, colorBackground, batch);
			UiDraw.drawRingSegment(badgeX, badgeY, badgeRadius, 0.0F, 0.0F, 360.0F, colorGreen, batch);
			float checkWidth = Math.max(1.4F, UiDraw.scale(1.6F));
			float ax = badgeX - badgeRadius * 0.5F;
			float ay = badgeY - badgeRadius * 0.02F;
			float bx = badgeX - badgeRadius * 0.12F;
			float by = badgeY + badgeRadius * 0.34F;
			float cx2 = badgeX + badgeRadius * 0.5F;
			float cy2 = badgeY - badgeRadius * 0.38F;
			// The tick is drawn as two strokes, from a to b and from b to c, with the shared end
			// near b offset by 0.35 stroke width.
			UiDraw.drawLine(batch, ax, ay, ax, ay, bx + checkWidth * 0.35F, by + checkWidth * 0.35F, bx + checkWidth * 0.35F, by + checkWidth * 0.35F, checkWidth, colorBackground, 0.0F, 0.0F);
			UiDraw.drawLine(batch, bx - checkWidth * 0.35F, by + checkWidth * 0.35F, bx - checkWidth * 0.35F, by + checkWidth * 0.35F, cx2, cy2, cx2, cy2, checkWidth, colorBackground, 0.0F, 0.0F);
			batch.setColor(Color.WHITE);
		}
	}

	/**
	 * Draws in this order: a background fill, 2 dp shadow strips inside the border along the edges
	 * at y and at x, highlight strips along the two opposite edges, a 1 dp border in
	 * frameBorderColor, and finally a white wash.
	 */
	public static void drawFrame(float borderAlpha, float glowAlpha, int x, int y, int width, int height, com.badlogic.gdx.graphics.g2d.SpriteBatch batch) {
		int borderWidth = Math.max(1, UiDraw.dp(1));
		int highlightWidth = Math.max(1, UiDraw.dp(2));
		fillRect(x, y, width, height, colorBackground, batch);
		float ax = x + borderWidth;
		float ay = y + borderWidth;
		float aw = width - borderWidth * 2;
		float ah = height - borderWidth * 2;
		float bw = highlightWidth;
		fillRect(ax, ay, aw, bw, colorShadow, batch);
		float az = ax;
		float bz = ay;
		float aw2 = bw;
		float bh = ah;
		fillRect(az, bz, aw2, bh, colorShadow, batch);
		fillRect(ax, y + height - borderWidth - highlightWidth, aw, bw, colorHighlight, batch);
		fillRect(x + width - borderWidth - highlightWidth, ay, bw, ah, colorHighlight, batch);
		float bw2 = borderWidth;
		com.badlogic.gdx.graphics.Color cv = UiDraw.frameBorderColor;
		fillRect(x, y, width, bw2, cv, batch);
		fillRect(x, y + height - borderWidth, width, bw2, cv, batch);
		fillRect(x, y, bw2, height, cv, batch);
		fillRect(x + width - borderWidth, y, bw2, height, cv, batch);
		// The wash alpha is borderAlpha × (1 − glowAlpha/2) × 0.09. Border 1 with glow 1 gives
		// 0.045, so a glowing frame gets half the wash.
		float a = clamp01(borderAlpha) * (1.0F - clamp01(glowAlpha) * 0.5F);
		if (a > 0.0F) {
			tempColor.set(1.0F, 1.0F, 1.0F, a * 0.09F);
			fillRect(ax, ay, aw, ah, tempColor, batch);
		}
		batch.setColor(Color.WHITE);
	}

	/**
	 * Converts screen positions into offsets from the quad corner (x, y) for drawCallGlow. It
	 * returns whether a glow is worth drawing: a live convoy with call above 0.004, or any running
	 * flash.
	 */
	public static boolean updateRingCoords(int x, int y, float ring0X, float ring1X, float ringY, int tileSize, float convoyX, boolean convoyLive, float call, float flash) {
		float r = tileSize / 2.0F;
		float cx = x;
		ringCoords[0] = ring0X - cx;
		ringCoords[1] = ringY - y;
		// A negative ring X disables that ring by giving it radius 0. Otherwise both rings and the
		// landing point use half the tile size, for example 16 for a 32 px tile.
		ringCoords[2] = ring0X >= 0 ? r : 0.0F;
		ringCoords[3] = ring1X - cx;
		ringCoords[4] = ringY - y;
		ringCoords[5] = ring1X >= 0 ? r : 0.0F;
		landingCoords[0] = convoyX - cx;
		landingCoords[1] = ringY - y;
		landingCoords[2] = r;
		return (call > 0.004F && convoyLive) || flash >= 0.0F;
	}

	/**
	 * The wrap is reused only when the text, the font instance, the width and the font data's o, p
	 * and q fields all match the last call. Any mismatch rewraps and replaces the single entry, so
	 * alternating between two texts rewraps every time.
	 */
	public static String wrapTextCached(int maxWidth, com.badlogic.gdx.graphics.g2d.BitmapFont font, String text) {
		BitmapFont.BitmapFontData data = font.getData();
		if (cachedResult != null && font == cachedFont && maxWidth == cachedSize
			&& data.scaleX == cachedDataA && data.scaleY == cachedDataB && data.markupEnabled == cachedDataFlag) {
			if (text.equals(cachedText)) {
				return cachedResult;
			}
		}
		String result = UiDraw.wrapText(font, text, maxWidth);
		cachedText = text;
		cachedResult = result;
		cachedFont = font;
		cachedSize = maxWidth;
		cachedDataA = data.scaleX;
		cachedDataB = data.scaleY;
		cachedDataFlag = data.markupEnabled;
		return result;
	}
}
