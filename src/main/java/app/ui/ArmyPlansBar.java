/*
 * Lays out and draws a bar of four army-plan buttons and an expand toggle over a shared
 * background, all kept in items in draw order. layout places every actor from the host's map and
 * panel metrics, and the plan buttons start hidden. ensureTextures lazily rasterizes two 64x64
 * alpha masks with drawLineStroke, drawArcStroke and toTexture, then registers them with Sprites
 * once per bar. Clicking a plan forwards its index to MainMenu.selectArmyPlan, and selectedPlan
 * drives the highlight. drawTinted draws any sprite as a one-colour silhouette through a static
 * shader that is compiled on first use.
 */
package app.ui;

import app.core.Input2;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.c_2;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.actions.a_2;

import java.util.ArrayList;

import app.editor.Easing;
import app.editor.UiKit;
import app.effects.FadeEffect;
import app.game.HapticManager;
import app.game.SoundManager;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import app.util.MathUtil;
import app.render2.GlyphLayoutCache;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.menus.MainMenu;
import ru.nortarex.david.cgs.menus.MenuItem;
import ui.cell.BaseActor;

public final class ArmyPlansBar {

    /**
     * The plan index is the shared key: entry i here, in PLAN_HINTS, PLAN_COLORS and textureIds
     * all describe the same plan, and the per-plan arrays below take their length from this one,
     * so the tables must stay the same length.
     */
    public static final String[] PLAN_NAMES = {
            "army_plan_border",
            "army_plan_attack",
            "army_plan_defend",
            "army_plan_landing"};

    public static final String[] PLAN_HINTS = {
            "army_plan_border_hint",
            "army_plan_attack_hint",
            "army_plan_defend_hint",
            "army_plan_landing_hint"};

    /**
     * Accent for each plan's panel and icon tag, in the same index order as PLAN_NAMES.
     */
    public static final Color[] PLAN_COLORS = {
            UiKit.themedColor("7f735eff", "8c7f66ff"),
            UiKit.attackColor,
            UiKit.themedColor("2c4a6eff", "5078a5ff"),
            UiKit.landingColor};

    /**
     * Static, so one tint shader serves every bar. shaderReady records that compilation was
     * attempted, not that it succeeded, and tintShader stays null after a failed compile.
     */
    public static ShaderProgram tintShader;
    public static boolean shaderReady;

    public final MainMenu.Host owner;

    public final BaseActor background;

    public final PlanButton[] planButtons = new PlanButton[PLAN_NAMES.length];

    public final GuideToggleButton expandButton;

    /**
     * Sprite ids per plan, filled by ensureTextures: indexes 0 and 3 get the generated textures,
     * and 1 and 2 get existing sprite ids.
     */
    public final int[] textureIds = new int[PLAN_NAMES.length];
    /**
     * Set once textureIds is filled. The two texture ids are checked separately, so a texture
     * already appended to Sprites is not generated again.
     */
    public boolean built = false;
    public int armyTexture = -1;
    public int ringTexture = -1;

    /**
     * Index of the highlighted plan, or -1 for none; getPlanHint treats -1 and any other
     * out-of-range value as the cleared state.
     */
    public int selectedPlan = -1;
    public final int[] planCounts = new int[PLAN_NAMES.length];

    public boolean dirty = false;

    /**
     * Stays -1 until layout has run.
     */
    public int width = -1;
    public int left;
    public int y;
    public int height;
    public int rowTop;
    public int bottom;

    /**
     * Only writes positions and sizes, so it can be called again on every resize. The expand
     * button is square, as wide as the panel is high, and sits at the right edge of the map width;
     * the plan buttons share what remains. Example with mapWidth 400, height 40 and a 6 px gap:
     * avail = 400 - 40 - 24 = 336 and btnW = 84. Buttons start at left, left+90, left+180 and
     * left+270, and the last ends 6 px before the expand button at left+360.
     */
    public final void layout(int appMapLeft, int mapWidth, int appPanelY, int panelH, int appRowTop) {
        left = appMapLeft;
        width = mapWidth;
        y = appPanelY;
        height = panelH;
        rowTop = appRowTop;
        bottom = rowTop;

        int bgPadding = UiKit.dp(8);
        int gap = UiKit.dp(6);
        int cols = planButtons.length;
        int expandW = height;
        // Each plan button is followed by a gap, the last one before the expand button.
        int avail = mapWidth - expandW - gap * cols;
        // Clamped to 1 so that a very narrow map still gives every button a positive width.
        int btnW = Math.max(1, avail / cols);
        int bgY = rowTop;

        // The background reaches bgPadding past both sides of the map width and spans vertically
        // from rowTop to appPanelY + height.
        background.x = appMapLeft - bgPadding;
        background.y = bgY;
        background.width = mapWidth + 2 * bgPadding;
        background.height = appPanelY + height - bgY;

        int cx = appMapLeft;
        for (int i = 0; i < cols; i++) {
            PlanButton button = planButtons[i];
            button.x = cx;
            button.y = appPanelY;
            button.width = btnW;
            button.height = height;
            cx += btnW + gap;
        }

        expandButton.x = appMapLeft + mapWidth - expandW;
        expandButton.y = appPanelY;
        expandButton.width = expandW;
        expandButton.height = height;
    }

    /**
     * Adds the actors to items in draw order: background first, then the plan buttons by index,
     * then the expand button. Plan buttons start hidden, and PlanButton.draw draws nothing until
     * visible is set.
     */
    public ArmyPlansBar(MainMenu.Host owner) {
        this.owner = owner;
        background = new BaseActor(0, 0, 0, 0, true, false);
        items.add(background);

        for (int i = 0; i < planButtons.length; i++) {
            PlanButton button = new PlanButton(i);
            button.visible = false;
            planButtons[i] = button;
            items.add(button);
        }

        expandButton = new GuideToggleButton(2, this);
        items.add(expandButton);
        plansPanel = owner != null ? owner.menu : null;
    }

    /** The HUD menu that holds this bar; its screen owns the army plan guide panel. */
    public final MainMenu plansPanel;
    /** The plan tables and helpers under the names the guide panel reads them by. */
    public static final Color[] planColors = PLAN_COLORS;
    public static final String[] planNames = PLAN_NAMES;
    public final int[] planIcons = textureIds;

    public final void loadIcons() {
        ensureTextures();
    }

    public static void drawPlanIcon(SpriteBatch batch, int spriteId, int x, int y, int size, Color color) {
        drawTinted(batch, spriteId, x, y, size, color);
    }

    /**
     * Although it is declared after the constructor, this field initializer runs before the
     * constructor body, so the add calls there see a ready list.
     */
    public final ArrayList items = new ArrayList();

    /**
     * An inner class, so each button reads the enclosing bar's selectedPlan, textureIds and owner.
     */
    public final class PlanButton extends BaseActor {
        public final int planIndex;

        public PlanButton(int planIndex) {
            super(0, 0, 0, 0, true, true);
            this.planIndex = planIndex;
        }

        @Override
        public final void act() {
            SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
            HapticManager.getInstance().vibrate(4);
            if (ArmyPlansBar.this.owner != null) {
                MainMenu.selectArmyPlan(ArmyPlansBar.this.owner.menu, planIndex);
            }
        }

        @Override
        public final void draw(SpriteBatch batch, int x, int y) {
            if (!visible) {
                return;
            }
            ensureTextures();
            boolean selected = selectedPlan == planIndex;
            Color accent = PLAN_COLORS[planIndex];
            int x2 = this.x;
            int y2 = this.y + y;
            int width = this.width;
            int height = this.height;
            // Fades the whole button as animValue grows. At animValue 0.1 the factor is 0.6, and
            // from 0.25 upward it is 0, whatever getAnimatedValue returns.
            float alpha = getAnimatedValue() * (1f - Math.min(1f, animValue * 4.0f));
            int contentY = MenuItem.drawPanel(batch, x2, y2, width, height, selected, smooth,
                    alpha,
                    false, accent, accent);

            Color textColor = selected ? UiKit.highlightTextColor : UiKit.textColor;

            // Prefer a layout with the icon; drop the icon only if the title fits without it.
            float scale = ArmyPlansBar.fitScale(width, true);
            boolean iconDrawn = true;
            // If neither layout fits, iconDrawn stays true and scale stays 0, so the icon is still
            // drawn but title is null and no text appears.
            if (scale <= 0f) {
                scale = ArmyPlansBar.fitScale(width, false);
                if (!(scale <= 0f)) {
                    iconDrawn = false;
                }
            }

            int appWidth = width;
            int appContentY = contentY;
            int textureId = iconDrawn ? textureIds[planIndex] : -1;
            String title = scale > 0f ? LanguageManager.translate(PLAN_NAMES[planIndex]) : null;
            int contentHeight = height - MenuItem.getPadding();
            MenuItem.drawLabel(scale, textureId, x2, appContentY, appWidth, contentHeight, textColor, batch, title);

        }

        @Override
        public final String getText() {
            ensureTextures();
            StringBuilder sb = new StringBuilder();
            sb.append("[H]");
            sb.append(TooltipHelpers.iconTag(PLAN_COLORS[planIndex], textureIds[planIndex]));
            MathUtil.appendPair(PLAN_NAMES[planIndex], "\n", sb);
            String text = Easing.appendLocalizedOne(PLAN_HINTS[planIndex], sb);
            return planIndex == 1
                    ? Easing.appendLocalizedOne("army_plan_attack_remove", a_2.b(text, "\n"))
                    : text;
        }
    }

    /**
     * Runs its body once per bar. draw and getText both call it, so the generated textures exist
     * before any id from textureIds is used.
     */
    public final void ensureTextures() {
        if (built) {
            return;
        }
        if (armyTexture < 0) {
            armyTexture = ImageManager.appendImage(createArmyTexture());
        }
        if (ringTexture < 0) {
            ringTexture = ImageManager.appendImage(createRingTexture());
        }
        ImageManager.pinImage(armyTexture);
        ImageManager.pinImage(ringTexture);
        textureIds[0] = armyTexture;
        textureIds[1] = ImageAssets.decoSwordsIcon;
        textureIds[2] = ImageAssets.decoShieldIcon;
        textureIds[3] = ringTexture;
        built = true;
    }

    // Draws a sprite as a flat-coloured silhouette, using a lazily compiled alpha-mask shader when available.
    public static void drawTinted(SpriteBatch batch, int spriteId, int x, int y, int size, Color color) {
        ShaderProgram shader = null;
        // shaderReady is set before compiling, so compilation is tried at most once. After a
        // failure, shader stays null here and every later call takes the plain path.
        if (shaderReady) {
            shader = tintShader;
        } else {
            shaderReady = true;
            // The fragment stage keeps only the texture's alpha and takes its colour from the
            // vertex colour, so any sprite becomes a solid silhouette in the given colour with its
            // soft edges kept.
            ShaderProgram created = new ShaderProgram(
                    "attribute vec4 a_position;\n"
                            + "attribute vec4 a_color;\n"
                            + "attribute vec2 a_texCoord0;\n"
                            + "uniform mat4 u_projTrans;\n"
                            + "varying vec4 v_color;\n"
                            + "varying vec2 v_texCoords;\n"
                            + "void main() {\n"
                            + "  v_color = a_color;\n"
                            + "  v_texCoords = a_texCoord0;\n"
                            + "  gl_Position = u_projTrans * a_position;\n"
                            + "}\n",
                    "#ifdef GL_ES\nprecision mediump float;\n#endif\n"
                            + "varying vec4 v_color;\n"
                            + "varying vec2 v_texCoords;\n"
                            + "uniform sampler2D u_texture;\n"
                            + "void main() {\n"
                            + "  float a = texture2D(u_texture, v_texCoords).a;\n"
                            + "  gl_FragColor = vec4(v_color.rgb, a * v_color.a);\n"
                            + "}\n");
            // A failed program is logged with its compile log and disposed, and tintShader is left
            // unchanged.
            if (!created.isCompiled()) {
                Input2.platformConfig.log("Shader",
                        "ArmyPlansBar tint shader failed: " + created.getLog());
                created.dispose();
                shader = null;
            } else {
                tintShader = created;
                shader = tintShader;
            }
        }

        LazyTexture texture = ImageManager.getImage(spriteId);
        // With a working shader and a c_2 batch, the sprite is passed to Q with the colour
        // applied. If Q returns true, drawing is done and the colour is reset to white; otherwise
        // the code falls through to the path below.
        if (shader != null && batch instanceof c_2) {
            batch.setColor(color);
            c_2 atlasBatch = (c_2) batch;
            texture.ensureLoaded();
            Texture texture2 = texture.texture;
            float appSize = size;
            texture.ensureLoaded();
            int appWidth = texture.width;
            texture.ensureLoaded();
            if (atlasBatch.Q(texture2, x, y, appSize, appSize, appWidth, texture.height)) {
                batch.setColor(Color.WHITE);
                return;
            }
        }

        // Flushes before the K call and again after this sprite, so that batched sprites before
        // and after are submitted separately from this one, and only then is FadeEffect.applyFade
        // called.
        if (shader != null) {
            batch.flush();
            batch.setShader(shader);
        }
        batch.setColor(color);
        texture.drawAtSize(batch, x, y, size, size);
        if (shader != null) {
            batch.flush();
            FadeEffect.applyFade(batch);
        }
        // The colour ends as white on every path, so callers never inherit the tint.
        batch.setColor(Color.WHITE);
    }

    // Largest common text scale at which every plan title fits into a button of the given width, or 0.
    public static float fitScale(int width, boolean forcedIcon) {
        float scale = 1f;
        for (String key : PLAN_NAMES) {
            String title = LanguageManager.translate(key);
            Color color = MenuItem.GREEN;
            float str;
            if (title == null || UiKit.font == null) {
                str = 0f;
            } else {
                int iconWidth = Easing.subtractProduct(6, 2, width);
                if (forcedIcon) {
                    int iconPx = UiKit.dp(18);
                    int gap = UiKit.dp(6);
                    iconWidth -= iconPx + gap;
                }
                float size = iconWidth;
                float titleWidth = GlyphLayoutCache.getTextWidth(UiKit.font, title);
                // A zero-width title cannot be scaled down, so it counts as fitting at full size.
                str = titleWidth > 0f ? Math.min(1f, size / titleWidth) : 1f;
                if (str < MenuItem.getFitScale()) {
                    str = 0f;
                }
            }
            scale = Math.min(scale, str);
        }
        return scale;
    }

    // 64x64 alpha mask: a wavy line with three triangular heads pointing up.
    public static Texture createArmyTexture() {
        int size = 64;
        float[] alpha = new float[size * size];
        float endX = size - 4.0f;
        int samples = 200;
        float[] rx = new float[samples + 1];
        float[] ry = new float[samples + 1];
        // Samples 201 points of the centre path. ry is a sine wave around row 42 with an amplitude
        // of 4.5 px, and rx comes from MathUtil.scaledDiff over t.
        for (int i = 0; i <= samples; i++) {
            float t = i / (float) samples;
            rx[i] = MathUtil.scaledDiff(endX, 4.0f, t, 4.0f);
            ry[i] = (float) Math.sin(t * Math.PI * 1.9f - 0.5) * 4.5f + 42.0f;
        }

        float s = 2.0f;
        float shaftW = 4.0f;
        float shaderInnerR = 7.0f;
        float shaderH = 22.0f;
        // Each head sits on its own stretch of the path. u0 is 0, 0.37 and 0.74, and each stretch
        // covers 0.26, so the shafts use samples of about 0..52, 74..126 and 148..200, with gaps
        // between them. i1 is capped at samples because rx[i + 1] is read.
        for (int c = 0; c < 3; c++) {
            float u0 = c * 0.37f;
            float u1 = u0 + 0.26f;
            int i0 = (int) (u0 * samples);
            int i1 = Math.min((int) (u1 * samples), samples);
            for (int i = i0; i < i1; i++) {
                drawLineStroke(alpha, rx[i], ry[i], rx[i + 1], ry[i + 1], shaftW);
            }

            // The apex is the middle sample of the stretch, about 26, 100 and 174. The triangle's
            // base lies 2 rows below it with a half-width of 7, and its tip lies 22 rows above,
            // since image rows grow downward.
            int j = (int) (0.5f * (u0 + u1) * samples);
            float apexX = rx[j];
            float apexY = ry[j];
            float leftX = apexX - shaderInnerR;
            float leftY = apexY + s;
            float rightX = apexX + shaderInnerR;
            float rightY = apexY + s;
            float topX = apexX;
            float topY = apexY - shaderH;

            // The triangle's bounding box, widened by one pixel and clipped to the 64x64 image.
            int minX = Math.max(0, (int) Math.min(leftX, Math.min(rightX, topX)) - 1);
            int maxX = Math.min(size - 1, (int) Math.max(leftX, Math.max(rightX, topX)) + 1);
            int minY = Math.max(0, (int) Math.min(leftY, Math.min(rightY, topY)) - 1);
            int maxY = Math.min(size - 1, (int) Math.max(leftY, Math.max(rightY, topY)) + 1);

            // Twice the signed triangle area. For these constants it is 24 * -7 + -7 * 24 = -336,
            // so the guard only skips a degenerate triangle.
            float den = (rightY - topY) * (leftX - topX) + (topX - rightX) * (leftY - topY);
            if (Math.abs(den) < 1e-6f) {
                continue;
            }
            // Triangle coverage by 3x3 supersampling with barycentric coordinates.
            for (int py = minY; py <= maxY; py++) {
                for (int px = minX; px <= maxX; px++) {
                    int hits = 0;
                    for (int sy = 0; sy < 3; sy++) {
                        for (int sx = 0; sx < 3; sx++) {
                            float x = px + (sx + 0.5f) / 3f;
                            float yy = py + (sy + 0.5f) / 3f;
                            float w1 = ((rightY - topY) * (x - topX) + (topX - rightX) * (yy - topY)) / den;
                            float w2 = ((topY - leftY) * (x - topX) + (leftX - topX) * (yy - topY)) / den;
                            float w3 = 1f - w1 - w2;
                            // A sample counts when all three barycentric weights are non-negative,
                            // which includes samples lying exactly on an edge.
                            if (w1 >= 0f && w2 >= 0f && w3 >= 0f) {
                                hits++;
                            }
                        }
                    }
                    if (hits != 0) {
                        // Coverage is the fraction of the nine samples inside, so 6 hits give
                        // 0.667. Keeping the maximum with the existing value lets heads overlap
                        // shafts without going past full opacity.
                        float fill = hits / 9f;
                        int idx = py * size + px;
                        if (fill > alpha[idx]) {
                            alpha[idx] = fill;
                        }
                    }
                }
            }
        }

        return toTexture(alpha);
    }

    // 64x64 alpha mask: a ring on top of a shaft with a crossbar, a lower arc and two tapered strokes.
    public static Texture createRingTexture() {
        int size = 64;
        float[] alpha = new float[size * size];
        float centerX = size / 2.0f;
        float centerY = 12.0f;
        float ringR = 6.5f;
        float ringW = 3.1f;
        // reach is the outer edge of the ring's fade. With the centre at (32, 12), the scanned box
        // is columns 21..42 and rows 1..22.
        float reach = ringR + ringW + 0.5f;

        int minX = Math.max(0, (int) (centerX - reach));
        int maxX = Math.min(size - 1, (int) (centerX + reach));
        int minY = Math.max(0, (int) (centerY - reach));
        int maxY = Math.min(size - 1, (int) (centerY + reach));

        for (int py = minY; py <= maxY; py++) {
            for (int px = minX; px <= maxX; px++) {
                float cx = px + 0.5f;
                float cy = py + 0.5f;
                float dist = (float) Math.sqrt((cx - centerX) * (cx - centerX)
                        + (cy - centerY) * (cy - centerY));
                // Full coverage within 2.1 px of radius 6.5, falling to zero at 3.1 px. Pixel
                // centres at distance 4 or 9 from the centre both give 3.1 - 2.5 = 0.6.
                float ring = ringW - Math.abs(dist - ringR);
                if (ring <= 0f) {
                    continue;
                }
                if (ring > 1f) {
                    ring = 1f;
                }
                int idx = py * size + px;
                if (ring > alpha[idx]) {
                    alpha[idx] = ring;
                }
            }
        }

        // A vertical shaft from row 16 to row 50 through the ring's centre column, then a
        // horizontal crossbar across row 24 from column 16 to 48.
        drawLineStroke(alpha, centerX, 16.0f, centerX, 50.0f, 3.0f);
        drawLineStroke(alpha, 16.0f, 24.0f, 48.0f, 24.0f, 2.8f);

        int samples = 40;
        float sweepDeg = 136.0f;
        float startDeg = 22.0f;
        float radius = 19.0f;
        float arcCenterY = 29.0f;
        float px = 0, py_ = 0;
        // Forty straight segments from 22 to 158 degrees on radius 19 around (32, 29). Sine is
        // positive over that range, so the arc bulges toward larger rows. Its ends fall at about
        // (49.6, 36.1) and (14.4, 36.1), exactly where the two drawArcStroke calls begin.
        for (int i = 0; i <= samples; i++) {
            float deg = sweepDeg * i / samples + startDeg;
            float rad = (float) Math.toRadians(deg);
            float x = (float) Math.cos(rad) * radius + centerX;
            float y = radius * (float) Math.sin(rad) + arcCenterY;
            if (i > 0) {
                drawLineStroke(alpha, px, py_, x, y, 3.0f);
            }
            px = x;
            py_ = y;
        }

        // The tapered strokes run outward from the arc's ends to columns 56 and 8.
        drawArcStroke(49.6f, 56.0f, alpha);
        drawArcStroke(14.4f, 8.0f, alpha);

        return toTexture(alpha);
    }

    // Stroke from (fromX, 36.1) to (toX, 26) in eight segments whose width shrinks along the way.
    public static void drawArcStroke(float fromX, float toX, float[] dst) {
        int steps = 8;
        for (int i = 0; i < steps; i++) {
            float t0 = i / (float) steps;
            float t1 = (i + 1) / (float) steps;
            // Thickness comes from MathUtil.scaledDiff of t0. Half of it is passed because
            // drawLineStroke measures width from the centre line. The y step of -10.099998 takes
            // the end from row 36.1 to row 26.
            float thickness = MathUtil.scaledDiff(1.0f, t0, 3.4f, 0.5f);
            float dx = toX - fromX;
            drawLineStroke(dst, dx * t0 + fromX, t0 * -10.099998f + 36.1f,
                    dx * t1 + fromX, -10.099998f * t1 + 36.1f, thickness * 0.5f);
        }
    }

    // Rasterizes an anti-aliased capsule into the 64x64 alpha buffer, keeping the maximum coverage per pixel.
    public static void drawLineStroke(float[] dst, float x0, float y0, float x1, float y1, float width) {
        int size = 64;
        // The box is padded by width plus one pixel and clipped to 0..63, so a stroke near the
        // border is cut off rather than spilling into the next row of the buffer.
        int minX = Math.max(0, (int) Math.floor(Math.min(x0, x1) - width - 1f));
        int maxX = Math.min(size - 1, (int) Math.ceil(Math.max(x0, x1) + width + 1f));
        int minY = Math.max(0, (int) Math.floor(Math.min(y0, y1) - width - 1f));
        int maxY = Math.min(size - 1, (int) Math.ceil(Math.max(y0, y1) + width + 1f));
        float dx = x1 - x0;
        float dy = y1 - y0;
        // len is the squared length. Below 1e-4 the segment is treated as the single point (x0,
        // y0), which avoids dividing by almost zero.
        float len = dy * dy + dx * dx;
        for (int py = minY; py <= maxY; py++) {
            for (int px = minX; px <= maxX; px++) {
                float cx = px + 0.5f;
                float cy = py + 0.5f;
                float t = len > 1e-4f ? ((cy - y0) * dy + (cx - x0) * dx) / len : 0f;
                // Clamping t to the segment gives rounded caps at both ends instead of an endless
                // line.
                if (t < 0f) {
                    t = 0f;
                } else if (t > 1f) {
                    t = 1f;
                }
                float tx = dx * t + x0;
                float ty = t * dy + y0;
                float ddx = cx - tx;
                float ddy = cy - ty;
                // width acts as a radius: coverage is full within width - 0.5 of the segment and
                // zero from width + 0.5 on. With width 3, a pixel centre 3.2 away gets 0.3.
                float coverage = width + 0.5f - (float) Math.sqrt(ddy * ddy + ddx * ddx);
                if (coverage <= 0f) {
                    continue;
                }
                if (coverage > 1f) {
                    coverage = 1f;
                }
                int idx = py * size + px;
                if (coverage > dst[idx]) {
                    dst[idx] = coverage;
                }
            }
        }
    }

    /**
     * Turns a row-major 64x64 coverage buffer (index py * 64 + px) into a white texture whose
     * alpha is the coverage, so any colour comes from the draw call. The pixmap is disposed once
     * the Texture is made from it, and the caller owns the returned texture.
     */
    public static Texture toTexture(float[] alpha) {
        int size = 64;
        Pixmap pixmap = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        pixmap.setBlending(Pixmap.Blending.None);
        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size; px++) {
                float v = alpha[py * size + px];
                // Coverage of 0.002 or less is not written.
                if (v <= 0.002f) {
                    continue;
                }
                pixmap.drawPixel(px, py, Color.rgba8888(1f, 1f, 1f, v));
            }
        }
        Texture texture = new Texture(pixmap);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        pixmap.dispose();
        return texture;
    }

    /**
     * Takes ownership of newTexture in every case. It is disposed when id is negative or no sprite
     * exists for it; otherwise it replaces the sprite's texture after the old one is disposed,
     * with any exception from that ignored, and source is cleared.
     */
    public static void setPlanTexture(int id, Texture newTexture) {
        if (id < 0) {
            newTexture.dispose();
            return;
        }
        LazyTexture plan = ImageManager.getImage(id);
        if (plan == null) {
            newTexture.dispose();
            return;
        }
        plan.ensureLoaded();
        if (plan.texture != null) {
            try {
                plan.ensureLoaded();
                plan.texture.dispose();
            } catch (Exception ignored) {
            }
        }
        plan.source = null;
        plan.texture = newTexture;
    }

    /** The hint of a plan (getPlanHint), for the plan buttons' tooltips. */
    public static String describePlan(int planIndex) {
        return getPlanHint(planIndex);
    }

    /**
     * Counts the player's plans into planCounts: the routes of each kind in armyPlans, and for the
     * defence plan also the strokes of its defence line. Without a player country every count is 0.
     */
    public final void update() {
        ru.nortarex.david.cgs.game.CountryState player = ru.nortarex.david.cgs.game.GameState.getInstance().playerCountry;
        int[] routes = player == null ? null : player.armyPlans;
        for (int plan = 0; plan < planCounts.length; plan++) {
            planCounts[plan] = ru.nortarex.david.cgs.game.WarBalance.countRoutesTo(plan, routes);
        }
        if (player != null) planCounts[2] += ru.nortarex.david.cgs.game.WarBalance.countPauses(player.defenceLine);
    }

    /**
     * Any index outside the plan range, including the -1 of no selection, returns the localized
     * army_plans_cleared text.
     */
    public static String getPlanHint(int planIndex) {
        if (planIndex < 0 || planIndex >= PLAN_HINTS.length) {
            return LanguageManager.translate("army_plans_cleared");
        }
        return LanguageManager.translate(PLAN_HINTS[planIndex]);
    }
}
