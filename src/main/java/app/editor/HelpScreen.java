/*
 * Shows a scrolling credits panel over a layered background, with tinted silhouettes drifting
 * behind it and a falling-shape wave game that reuses those silhouettes. The constructor scans for
 * shape image paths once per process into a static cache. Render then loads at most two of those
 * images per frame, and updateParticles starts moving shapes once enough are ready. layoutCredits
 * builds the text rows and scroll range that render draws inside a scissor window, and show resets
 * the game, the scroll and the persisted rating each time the screen appears. All layout uses the
 * top-down y axis set by updateProjection, so positions grow toward the bottom of the screen.
 */
package app.editor;

import app.core.AppSupport;
import app.core.Align;
import app.core.Budget;
import app.core.GlState;
import app.draw.BackgroundManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.game.SoundManager;
import app.ui.Panel;
import app.ui.PanelStyle2;
import com.badlogic.gdx.backends.android.AndroidFileHandle;
import com.badlogic.gdx.backends.android.o_2;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Texture;
import app.util.MathHelper;
import com.badlogic.gdx.math.Rectangle;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.GameFlags;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import ui.cell.BaseActor;
import ui.cell.TextButton;
import app.util.MathUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import com.badlogic.gdx.backends.android.g_2;

/**
 * Credits screen with animated silhouettes and a hidden wave-defense minigame.
 */
public final class HelpScreen extends ScreenAdapter {

    /**
     * Cleared to every frame before anything else is drawn.
     */
    public static final Color BACKGROUND_COLOR = new Color(0.04f, 0.04f, 0.10f, 1.0f);
    /**
     * Second burst color, used when a falling shape reaches the bottom edge.
     */
    public static final Color HIGHLIGHT_COLOR = new Color(1.0f, 0.9f, 0.6f, 1.0f);

    /**
     * Tints picked at random for each silhouette, both idle and during waves; the custom shader
     * keeps only this color's RGB and takes alpha from the texture.
     */
    public static final Color[] PARTICLE_COLORS = {
        new Color(0.85f, 0.35f, 0.25f, 1.0f),
        new Color(0.25f, 0.55f, 0.85f, 1.0f),
        new Color(0.9f, 0.65f, 0.2f, 1.0f),
        new Color(0.6f, 0.35f, 0.8f, 1.0f),
        new Color(0.2f, 0.7f, 0.65f, 1.0f),
        new Color(0.8f, 0.4f, 0.6f, 1.0f),
        new Color(0.4f, 0.75f, 0.35f, 1.0f)
    };

    /**
     * One credits row. yOffset is its distance from the top of the list, filled in by
     * layoutCredits after all rows are added, and height is the space it takes, set by
     * addTextLine.
     */
    public static final class TextLine {
        public String text;
        /**
         * 1 is a centered heading, 2 a dimmed centered subtitle, 3 a wrapped paragraph, and any
         * other value a plain centered line.
         */
        public int type;
        public int yOffset;
        public int height;
    }

    /**
     * Holds the back button; every layoutCredits call recreates it, and render draws its children
     * by hand at the end of the frame.
     */
    public Panel stage;
    /**
     * Panel rectangle in screen pixels with y measured from the top, recomputed on each layout.
     */
    public int panelX, panelY, panelWidth, panelHeight;
    /**
     * Vertical span of the scrollable text window; rows outside it are culled, and the scissor
     * clips to it.
     */
    public int viewTop, viewHeight;
    /**
     * textStartY is where a row with yOffset 0 is drawn when scrollOffset is 0, eight dp below
     * viewTop.
     */
    public int textX, textWidth, textStartY;

    /**
     * Scratch matrix reused for the shaken projection, so no matrix is allocated per frame.
     */
    public final Matrix4 transform = new Matrix4();
    /**
     * Seconds since show, clamped at 0.5 in render so it doubles as the fade-in clock.
     */
    public float time = 0f;
    /**
     * Unclamped clock for the rating pulse, wrapped at one pulse period.
     */
    private float pulseTime = 0f;

    /**
     * scrollOffset is what is drawn and scrollTarget is where it eases toward; both stay within
     * 0..maxScroll.
     */
    public float scrollOffset = 0f;
    public float scrollTarget = 0f;
    public float maxScroll = 0f;
    /**
     * Fling speed applied while not dragging; it decays each frame and is ignored once it is at or
     * below 0.5.
     */
    public float scrollVelocity = 0f;
    public boolean dragging = false;

    public int selectedIndex = -1;
    /**
     * Seconds without a fling. After five, the list auto-scrolls, and autoScrollDir flips between
     * 1 and -1 at either end.
     */
    public float idleTimer = 0f;
    public float autoScrollDir = 1f;

    /**
     * Number of saves with data, read in show; each save adds 10 percent to a rating reward.
     */
    public int savedCount = 0;
    /**
     * Persisted rating shown at the bottom of the screen and written back when a reward is
     * granted.
     */
    public int socialRating = 0;
    public final Color textColor = new Color();
    public final Color lineColor = new Color();
    public final Color scrollbarColor = new Color();
    public final Color scrollThumbColor = new Color();
    public final Color ratingColor = new Color();
    public final Color warningColor = new Color();
    public final Color unlockColor = new Color();
    /**
     * levelReward is the base reward; showUnlock and unlockTimer drive the rising reward banner,
     * which lasts 3.5 seconds.
     */
    public int levelReward = 0;
    public float unlockTimer = 0f;
    public boolean showUnlock = false;

    /**
     * Countdown to a reward grant. Any value at or below zero means none is pending, and -1 is the
     * value show resets it to.
     */
    public float levelUpTimer = -1f;
    public int lastReward = 0;

    public boolean waveActive = false;

    /**
     * Every shape the silhouettes may use, including fallback images that ImageManager owns.
     */
    public final ArrayList<Texture> silhouetteShapes = new ArrayList<>();
    /**
     * Only the textures this screen created itself; these are the ones disposeSilhouettes
     * disposes.
     */
    public final ArrayList<Texture> loadedTextures = new ArrayList<>();
    /**
     * Paths still to load, taken from the end of the list at most two per frame.
     */
    public final ArrayList<String> pendingPaths = new ArrayList<>();
    /**
     * Becomes true once pendingPaths is drained, whether or not any load worked.
     */
    public boolean silhouettesLoaded = false;

    /**
     * Game state: waveQuota shapes spawn per wave, waveSpeed scales their fall speed, and health
     * drops by one for each shape that reaches the bottom.
     */
    public int waveNumber = 1;
    public int waveKills = 0;
    public int waveSpawns = 0;
    public int waveQuota = 10;
    public float spawnCooldown = 0.5f;
    public float waveSpeed = 1.0f;
    public int health = 5;
    /**
     * While the banner is up, spawning pauses and bannerTime counts down the seconds it stays.
     */
    public boolean waveBanner = false;
    public float bannerTime = 3.0f;
    /**
     * Pixel amplitude of the screen shake, decayed toward zero each frame.
     */
    public float shakeAmount = 0f;

    /**
     * These flags defer clearing particles and sparks to the start of the next updateParticles
     * call. resetGame and advanceWave run inside the particle iterator loop, where clearing the
     * list would break the it.remove() that follows.
     */
    public boolean resetPending = false;
    public boolean waveStartPending = false;

    /**
     * Silhouettes serve both as idle background shapes and as falling game shapes.
     */
    public final ArrayList<Silhouette> particles = new ArrayList<>();
    public final ArrayList<Spark> sparks = new ArrayList<>();
    public final ArrayList<TextLine> textLines = new ArrayList<>();
    /**
     * Shape paths discovered once and shared by all instances; null means no scan has run yet.
     */
    public static ArrayList<String> shapePaths = null;

    /**
     * A drawn shape centered on x, y. In wave mode, startX and startY are read as its velocity in
     * pixels per second, and age as the countdown to its next trail spark.
     */
    public static final class Silhouette {
        public float x, y;
        public final float startX;
        public final float startY;
        public final float width, height;
        public final Texture shape;
        public final Color tint;
        public boolean removed = false;
        public float age = 0f;
        /**
         * Rest position that idle sway and parallax are measured from.
         */
        public final float originX;
        public final float originY;

        /**
         * Phase for idle sway and size pulsing, randomized so shapes do not move in step.
         */
        public float angle;
        public final float spinSpeed;

        /**
         * Set only for idle shapes: sizeScale scales sway distance, and alphaScale is read as the
         * parallax factor.
         */
        public float alphaScale = 1.0f;
        public float sizeScale = 1.0f;

        public Silhouette(float x, float y, float startX, float startY, float width, float height, Texture shape, Color tint) {
            this.x = x;
            this.y = y;
            this.startX = startX;
            this.startY = startY;
            this.width = width;
            this.height = height;
            this.shape = shape;
            this.tint = tint;
            this.originX = x;
            this.originY = y;
            // Random phase in 0..2π and a spin speed of 0.5 to 1.4 radians per second.
            this.angle = (float) (Math.random() * Math.PI * 2.0);
            this.spinSpeed = 0.5f + (float) Math.random() * 0.9f;
        }
    }

    /**
     * Short-lived dot. fadesOut sparks rise and grow as a trail; the others are burst sparks that
     * fall.
     */
    public static final class Spark {
        public float x, y;
        public float velX, velY;
        public float life;
        /**
         * Starting life, kept so alpha can be drawn as life / maxLife.
         */
        public final float maxLife;
        public float size;
        public final Color color;
        public final boolean fadesOut;

        public Spark(float x, float y, float velX, float velY, float life, float size, Color color, boolean fadesOut) {
            this.x = x;
            this.y = y;
            this.velX = velX;
            this.velY = velY;
            this.life = life;
            this.maxLife = life;
            this.size = size;
            this.color = color;
            this.fadesOut = fadesOut;
        }
    }

    /**
     * Taken from the game object; the screen reuses its batch rather than creating one.
     */
    public final GameContext game;
    public final SpriteBatch batch;
    public final PanelStyle2 panelFrame;
    /**
     * Passes the vertex color's RGB through and uses only the texture's alpha, so each silhouette
     * is drawn as a flat tinted shape of its image's outline.
     */
    public final ShaderProgram shader;
    /**
     * Replaced, not changed in place, by updateProjection; render sets the batch back to it at the
     * end of each frame.
     */
    public Matrix4 projection;

    /**
     * Builds the shader, finds shape paths, queues up to 24 of them for later loading and lays out
     * the credits.
     */
    public HelpScreen(GameContext game) {
        this.game = game;
        this.batch = game.batch;
        this.panelFrame = PanelStyle2.getInstance();

        BitmapFont font = Theme.font;
        if (font != null) font.getData().markupEnabled = true;

        String vertexShader = "attribute vec4 a_position;\n" +
                "attribute vec4 a_color;\n" +
                "attribute vec2 a_texCoord0;\n" +
                "uniform mat4 u_projTrans;\n" +
                "varying vec4 v_color;\n" +
                "varying vec2 v_texCoords;\n" +
                "void main() {\n" +
                "   v_color = a_color;\n" +
                "   v_texCoords = a_texCoord0;\n" +
                "   gl_Position = u_projTrans * a_position;\n" +
                "}\n";
        String fragmentShader = "#ifdef GL_ES\n" +
                "precision mediump float;\n" +
                "#endif\n" +
                "varying vec4 v_color;\n" +
                "varying vec2 v_texCoords;\n" +
                "uniform sampler2D u_texture;\n" +
                "void main() {\n" +
                "   vec4 texColor = texture2D(u_texture, v_texCoords);\n" +
                "   gl_FragColor = vec4(v_color.rgb, texColor.a * v_color.a);\n" +
                "}\n";
        // A failed compile is only logged; the program is still handed to the batch when
        // silhouettes are drawn.
        this.shader = new ShaderProgram(vertexShader, fragmentShader);
        if (!shader.isCompiled()) {
            AppSupport.platformConfig.log("HelpScreen", "Shader compile error: " + shader.getLog());
        }

        updateProjection();
        // Clears any shape lists before new paths are queued.
        disposeSilhouettes();
        silhouettesLoaded = false;
        pendingPaths.clear();

        // The scan runs once per process; later screens reuse shapePaths.
        if (shapePaths == null) {
            ArrayList<String> scannedPaths = new ArrayList<>();
            try {
                // Looks for scenarios/<name>/loading_shapes/shape_*.png in internal storage.
                AndroidFileHandle scenariosDir = new g_2(Budget.fileHandler.c, "scenarios", Files.FileType.Internal);
                if (scenariosDir.exists() && scenariosDir.isDirectory()) {
                    for (FileHandle scenario : scenariosDir.list()) {
                        if (scenario.isDirectory()) {
                            FileHandle shapesDir = scenario.child("loading_shapes");
                            if (shapesDir.exists() && shapesDir.isDirectory()) {
                                for (FileHandle file : shapesDir.list()) {
                                    if (file.file().getName().startsWith("shape_") && file.file().getName().endsWith(".png")) {
                                        scannedPaths.add(file.path());
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppSupport.platformConfig.error("HelpScreen", "Failed to scan scenario shapes", e);
            }
            // Runs only when the listing found nothing; each probed path is checked for existence,
            // so absent scenarios add nothing.
            if (scannedPaths.isEmpty()) {
                // Fallback: use hardcoded paths for known scenarios
                String[] scenarios = {"1936", "ModernWorld", "WorldWarII", "Victorian Era", "Sengoku"};
                for (String scenario : scenarios) {
                    for (int i = 0; i < 10; i++) {
                        String path = "scenarios/" + scenario + "/loading_shapes/shape_" + i + ".png";
                        if (AppSupport.fileHandler.c(path).exists()) {
                            scannedPaths.add(path);
                        }
                    }
                }
            }
            // Cached even when empty, so neither scan repeats.
            shapePaths = scannedPaths;
        }
        
        // Copy discovered paths for background loading
        pendingPaths.addAll(shapePaths);
        // Shuffling and then keeping the first 24 gives each screen a random subset; for example,
        // 40 found paths leave 24.
        Collections.shuffle(pendingPaths);
        if (pendingPaths.size() > 24) pendingPaths.subList(24, pendingPaths.size()).clear();
        // With no paths, the built-in icons are used at once, and render marks loading done on its
        // first frame.
        if (pendingPaths.isEmpty()) loadFallbackShapes();
        
        // Builds the rows and maxScroll before the first render.
        layoutCredits();
    }

    /** Reads the larger of the width and height stored in bytes 16..23 of the file header. */
    public static int readImageSize(FileHandle handle) {
        InputStream in = null;
        try {
            in = handle.read();
            byte[] header = new byte[24];
            int total = 0;
            // Reads until all 24 bytes arrive, since a single read may return fewer.
            while (total < header.length) {
                int read = in.read(header, total, header.length - total);
                // A stream that ends before 24 bytes yields 0, which render treats as small enough
                // to load.
                if (read < 0) return 0;
                total += read;
            }
            // Each dimension is four bytes read big-endian; for the PNG files gathered here, these
            // are the width and height from the header chunk.
            int width = ((header[16] & 0xff) << 24) | ((header[17] & 0xff) << 16) | ((header[18] & 0xff) << 8) | (header[19] & 0xff);
            int height = ((header[20] & 0xff) << 24) | ((header[21] & 0xff) << 16) | ((header[22] & 0xff) << 8) | (header[23] & 0xff);
            // Example: a 2048 by 512 image returns 2048, which render then skips as larger than
            // 1024.
            return Math.max(width, height);
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        // Any read failure also gives 0, so the image is still attempted.
        return 0;
    }

    /**
     * Builds a fresh matrix from the current screen size, then rewrites its y terms.
     */
    public final void updateProjection() {
        int width = AppSupport.graphics.getWidth();
        int height = AppSupport.graphics.getHeight();
        projection = new Matrix4();
        projection.setToOrtho2D(0, 0, width, height);
        // With these y entries, y = 0 maps to the top of clip space and y = height to the bottom,
        // so every layout value in this screen counts down from the top.
        projection.val[Matrix4.M11] = -2f / height;
        projection.val[Matrix4.M13] = 1f;
    }

    /**
     * Uses three app icons when no shape file could be loaded; ImageManager keeps owning their
     * textures, and they are not added to loadedTextures.
     */
    public final void loadFallbackShapes() {
        try {
            LazyTexture globe = ImageManager.getImage(ImageAssets.globeIcon);
            globe.ensureLoaded();
            silhouetteShapes.add(globe.texture);
            LazyTexture stats = ImageManager.getImage(ImageAssets.mapStatIcon);
            stats.ensureLoaded();
            silhouetteShapes.add(stats.texture);
            LazyTexture achievement = ImageManager.getImage(ImageAssets.achievementIcon);
            achievement.ensureLoaded();
            silhouetteShapes.add(achievement.texture);
        } catch (Exception e) {
            AppSupport.platformConfig.error("HelpScreen", "Failed to load fallback shapes", e);
        }
    }

    @Override
    public final void dispose() {
        // Only textures this screen created are disposed; fallback icons are left to ImageManager.
        disposeSilhouettes();
        if (shader != null) shader.dispose();
    }

    /**
     * Disposes and then clears both lists, so no disposed texture stays reachable as a silhouette
     * shape.
     */
    public final void disposeSilhouettes() {
        for (Texture texture : loadedTextures) {
            if (texture != null) texture.dispose();
        }
        loadedTextures.clear();
        silhouetteShapes.clear();
    }

    /**
     * Resets the game, the timers and the scroll each time the screen is entered.
     */
    @Override
    public final void show() {
        // Input goes to a new adapter bound to this screen.
        AppSupport.inputHandler.setInputProcessor(new MapInputAdapter(this));
        updateProjection();
        // Re-lays out in case the screen size changed while the screen was hidden.
        layoutCredits();
        time = 0f;
        // Game state is reset field by field here rather than through resetGame, so no sound plays
        // and no deferred clear is queued.
        waveActive = false;
        waveBanner = false;
        bannerTime = 0f;
        sparks.clear();
        waveNumber = 1;
        waveKills = 0;
        waveSpawns = 0;
        waveQuota = 10;
        waveSpeed = 1.0f;
        health = 5;
        idleTimer = 0f;
        autoScrollDir = 1f;
        levelUpTimer = -1f;
        levelReward = 0;
        lastReward = 0;
        scrollOffset = 0f;
        scrollTarget = 0f;
        // Read once here rather than per frame; a failure leaves the reward multiplier at 1.
        try {
            savedCount = GameFlags.countSavesWithData();
        } catch (Exception e) {
            savedCount = 0;
            AppSupport.platformConfig.error("HelpScreen", "Failed to cache saves count", e);
        }
        // A missing or unreadable preference shows a rating of 0.
        try {
            Preferences prefs = AppSupport.platformConfig.getPreferences("cgs_social_rating");
            socialRating = ((o_2) prefs).a.getInt("rating", 0);
        } catch (Exception e) {
            socialRating = 0;
        }
        // May spawn nothing if no shape has loaded yet; updateParticles spawns the set later, once
        // enough shapes exist.
        spawnBackgroundParticles();
    }

    /**
     * Each frame loads shapes and advances timers, scrolling and particles. It then draws, in
     * order: background, glow, silhouettes, panel, clipped credits, scrollbar, sparks, banners,
     * buttons and rating.
     */
    @Override
    public final void render(float dt) {
        // Loading is spread over frames, at most two files per frame, with paths taken from the
        // end of the list.
        if (!silhouettesLoaded) {
            int loadedThisFrame = 0;
            while (loadedThisFrame < 2 && !pendingPaths.isEmpty()) {
                String path = pendingPaths.remove(pendingPaths.size() - 1);
                try {
                    FileHandle fileHandle = AppSupport.fileHandler.c(path);
                    int imageSize = readImageSize(fileHandle);
                    // Oversized images are skipped without counting against this frame's budget
                    if (imageSize > 1024) continue;
                    // Reached only for headers of 1024 or less; a failed load still uses up one of
                    // the frame's two slots.
                    Texture texture = new Texture(fileHandle);
                    texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                    silhouetteShapes.add(texture);
                    loadedTextures.add(texture);
                } catch (Exception e) {
                    AppSupport.platformConfig.error("HelpScreen", "Failed to load silhouette: " + path, e);
                }
                loadedThisFrame++;
            }
            // After the last path, the flag is set even if every load failed, and the fallback
            // icons then fill the shape list.
            if (pendingPaths.isEmpty()) {
                silhouettesLoaded = true;
                if (silhouetteShapes.isEmpty()) {
                    loadFallbackShapes();
                }
            }
        }

        // Clamped so fade climbs from 0 to 1 over the first half second and then stays at 1.
        time = Math.min(time + dt, 0.5f);
        pulseTime = (pulseTime + dt) % (float) (Math.PI * 2.0 / 3.0);
        float fade = time / 0.5f;

        if (stage != null) stage.updateAnimation(dt);

        // Grants the reward on the frame the countdown crosses zero; the timer is left at 0 so it
        // cannot fire again.
        if (levelUpTimer > 0f) {
            levelUpTimer -= dt;
            if (levelUpTimer <= 0f) {
                levelUpTimer = 0f;
                // Example: levelReward 20 with 3 saves gives 20 × 1.3 = 26 added to the rating.
                float multiplier = 1f + (savedCount * 0.1f);
                lastReward = Math.round(levelReward * multiplier);
                socialRating += lastReward;
                try {
                    Preferences prefs = AppSupport.platformConfig.getPreferences("cgs_social_rating");
                    prefs.putInteger("rating", socialRating);
                    prefs.flush();
                } catch (Exception e) {
                    AppSupport.platformConfig.error("HelpScreen", "Failed to save social rating", e);
                }
                // Starts the 3.5-second rising banner and a red burst at the screen center.
                showUnlock = true;
                unlockTimer = 3.5f;
                SoundManager.getInstance().play(SoundManager.SoundEffect.UPGRADE_LEVELUP);
                burstSparks(Theme.screenWidth / 2f, Theme.screenHeight / 2f, 35, Color.RED);
            }
        }

        // Fling: the target moves with the velocity, which shrinks to 90 percent per 1/60 second,
        // so the decay does not depend on frame rate. Any fling resets the idle timer.
        if (!dragging && Math.abs(scrollVelocity) > 0.5f) {
            scrollTarget = MathUtil.advance(scrollVelocity, dt, 60f, scrollTarget);
            scrollVelocity *= (float) Math.pow(0.9, dt * 60f);
            scrollTarget = MathHelper.clamp(scrollTarget, 0, maxScroll);
            idleTimer = 0f;
        } else if (maxScroll > 0 && !dragging) {
            idleTimer += dt;
            if (idleTimer >= 5.0f) {
                scrollTarget += autoScrollDir * dt * Theme.dpf(20f);
                scrollTarget = MathHelper.clamp(scrollTarget, 0, maxScroll);
                // At either end the target is pinned and the direction reverses, so the list
                // bounces between top and bottom.
                if (autoScrollDir > 0 && scrollTarget >= maxScroll) {
                    scrollTarget = maxScroll;
                    autoScrollDir = -1;
                } else if (autoScrollDir < 0 && scrollTarget <= 0) {
                    scrollTarget = 0;
                    autoScrollDir = 1;
                }
            }
        } else {
            idleTimer = 0f;
        }
        // The drawn offset covers 12 × dt of the remaining distance each frame and snaps to the
        // target within 0.1 pixel, so it always ends exactly on the target.
        if (Math.abs(scrollTarget - scrollOffset) > 0.1f) {
            scrollOffset += (scrollTarget - scrollOffset) * dt * 12f;
            scrollOffset = MathHelper.clamp(scrollOffset, 0, maxScroll);
        } else {
            scrollOffset = scrollTarget;
        }

        // The background manager advances on its own only when the list cannot scroll; otherwise
        // the scroll position picks the background.
        if (maxScroll <= 0) BackgroundManager.getInstance().update(dt);
        updateParticles(dt);

        // Offsets are uniform within ±shakeAmount/2 and move the whole frame through the
        // projection.
        float shakeX = 0f, shakeY = 0f;
        if (shakeAmount > 0) {
            shakeAmount = MathUtil.approach(dt, 25f, shakeAmount, 0f);
            shakeX = (float) (Math.random() * shakeAmount - shakeAmount / 2);
            shakeY = (float) (Math.random() * shakeAmount - shakeAmount / 2);
        }

        GlState.clear(BACKGROUND_COLOR);

        // A shaken copy of the projection is used while the shake lasts, leaving projection itself
        // untouched.
        if (shakeAmount > 0) {
            transform.set(projection).translate(shakeX, shakeY, 0f);
            batch.setProjectionMatrix(transform);
        } else {
            batch.setProjectionMatrix(projection);
        }

        batch.begin();
        BackgroundManager bg = BackgroundManager.getInstance();

        bg.refresh();
        ArrayList<?> bgEntries = bg.entries;
        int bgEntryCount = bgEntries.size();

        // A default-only background pans left as the list scrolls, up to 160 dp at the bottom; for
        // example, halfway gives -80 dp.
        if (bg.isDefaultOnly()) {
            float scrollPercent = maxScroll > 0 ? (scrollOffset / maxScroll) : 0f;
            float panX = -scrollPercent * Theme.dp(160);
            float panY = Theme.dp(170);
            bg.renderWithOverlay(batch, fade, 0f, panX, 0f, panY);
        } else {
            bg.refresh();
            if (bgEntries.isEmpty()) {
                bg.renderFallback(fade, Theme.screenWidth, Theme.screenHeight, batch);
            } else if (maxScroll > 0 && bgEntryCount > 1) {
                float sPercent = scrollOffset / maxScroll;
                float exactIndex = sPercent * (bgEntryCount - 1);
                int idx0 = (int) Math.floor(exactIndex);
                int idx1 = Math.min(bgEntryCount - 1, idx0 + 1);
                float weight = exactIndex - idx0;
                // The pan amount is passed as a vertical offset to drawScrollingRegion.
                int panOffset = (int) (-sPercent * Theme.dp(160));
                drawScrollingRegion(bg.select(idx0), panOffset, fade);
                drawScrollingRegion(bg.select(idx1), panOffset, fade * weight);
            } else if (bg.crossfading && bgEntryCount > 1) {
                float prog = bg.crossfading && bgEntries.size() > 1 ?
                    MathUtil.smoothStep(bg.currentTime / 1.5f, 2f, 3f,
                            (bg.currentTime / 1.5f) * (bg.currentTime / 1.5f)) : 0f;
                bg.refresh();
                LazyTexture t0 = bg.loadAt(bg.currentIndex);
                if (t0 != null) drawScrollingRegion(t0, 0, fade * (1f - prog));
                bg.refresh();
                LazyTexture t1 = bg.loadAt(bg.nextIndex);
                if (t1 != null) drawScrollingRegion(t1, 0, fade * prog);
            } else {
                bg.refresh();
                LazyTexture tCurrent = bg.loadAt(bg.currentIndex);
                if (tCurrent != null) drawScrollingRegion(tCurrent, 0, fade);
            }
        }

        // Golden glow behind the panel (very subtle over the default background)
        float overlayAlpha = bg.isDefaultOnly() ? 0.16f : 1.0f;
        // Glow strength drops to 16 percent over the default background.
        batch.setColor(0.9f, 0.72f, 0.22f, 0.20f * overlayAlpha * fade);
        panelFrame.drawGlow(batch, panelX + panelWidth / 2, panelY + panelHeight / 2,
                Math.max(panelWidth, panelHeight) * 6 / 5);

        // Faint edge shading on the left fifth; the right copy starts at the right edge with a
        // negative width so it covers the right fifth.
        batch.setColor(0f, 0f, 0f, 0.10f);
        ImageManager.getImage(panelFrame.edgeImage)
                .drawStretched(batch, 0, 0, Theme.screenWidth / 5, Theme.screenHeight, false);
        ImageManager.getImage(panelFrame.edgeImage)
                .drawStretched(batch, Theme.screenWidth, 0, -Theme.screenWidth / 5, Theme.screenHeight, false);

        batch.setColor(Color.WHITE);
        ImageManager.getImage(panelFrame.overlayImage)
                .draw(batch, 0, 0, Theme.screenWidth, Theme.screenHeight);

        // A darkening gradient over the upper two thirds and a second gradient over the bottom
        // third.
        batch.setColor(0f, 0f, 0.03f, 0.8f * fade);
        ImageManager.getImage(ImageAssets.gradientVerticalFull)
                .draw(batch, 0, Theme.screenHeight / 3, Theme.screenWidth, Theme.screenHeight * 2 / 3);
        ImageManager.getImage(ImageAssets.gradientVerticalImage)
                .draw(batch, 0, 0, Theme.screenWidth, Theme.screenHeight / 3);

        batch.setColor(Color.WHITE);

        // Silhouettes are drawn with the custom shader, and the batch is given null before the
        // panel is drawn.
        if (shader != null) batch.setShader(shader);
        for (Silhouette particle : particles) {
            if (particle.removed) continue;
            batch.setColor(particle.tint.r, particle.tint.g, particle.tint.b, fade);
            float drawW = particle.width;
            float drawH = particle.height;
            // Idle shapes pulse in size by up to 12 percent with their sway phase; falling shapes
            // keep a fixed size.
            if (!waveActive) {
                float scale = 1.0f + 0.12f * (float) Math.sin(particle.angle);
                drawW *= scale;
                drawH *= scale;
            }
            // x and y are the shape's center, so the draw rectangle is offset by half its size.
            float drawX = particle.x - drawW / 2f;
            float drawY = particle.y - drawH / 2f;
            int texW = particle.shape.getTextureData().getWidth();
            int texH = particle.shape.getTextureData().getHeight();
            batch.draw(particle.shape, drawX, drawY, drawW, drawH, 0, 0, texW, texH, false, true);
        }
        batch.setShader(null);
        batch.setColor(Color.WHITE);

        // The panel frame extends 6 dp beyond the panel on every side.
        Theme.drawPanelFrame(batch, panelX - Theme.dp(6), panelY - Theme.dp(6),
                panelWidth + Theme.dp(12), panelHeight + Theme.dp(12));

        // The inset area starts 52 dp down, below the title strip and divider.
        Theme.drawInsetPanel(batch, panelX + Theme.dp(8), panelY + Theme.dp(52),
                panelWidth - Theme.dp(16), panelHeight - Theme.dp(76), Theme.dp(16));

        String title = LanguageManager.translate("help_credits_title");
        Theme.drawCenteredText(panelX + panelWidth / 2, panelY + Theme.dp(26),
                Theme.bodyTextColor, batch, title);

        Theme.drawDivider(panelX + Theme.dp(16), panelY + Theme.dp(48), panelWidth - Theme.dp(32),
                Theme.dividerColor, batch);

        // The logo is 200 by 80 dp, centered horizontally just below the divider; the line under
        // it marks the top of the credits area.
        int logoSize = 200;
        int logoH = 80;
        int logoX = Align.center(panelWidth, Theme.dp(logoSize), 2, panelX);
        int logoY = panelY + Theme.dp(54);
        batch.setColor(1f, 1, 1, fade);
        ImageManager.getImage(ImageAssets.fullLogoStudio)
                .draw(batch, logoX, logoY, Theme.dp(logoSize), Theme.dp(logoH));
        
        batch.setColor(Theme.dividerColor);
        ImageManager.getImage(ImageAssets.longLineBg)
                .draw(batch, panelX + Theme.dp(16), logoY + Theme.dp(logoH) + Theme.dp(6), panelWidth - Theme.dp(32), 3);
        batch.setColor(Color.WHITE);

        // Flush pending draws before the scissor area changes
        batch.flush();

        // Scissor coordinates count from the bottom, so the top-down window is flipped: its bottom
        // edge, viewTop + viewHeight, becomes screenHeight minus that value.
        com.badlogic.gdx.scenes.scene2d.utils.ScissorStack.pushScissors(new Rectangle(textX, Theme.screenHeight - (viewTop + viewHeight), textWidth, viewHeight));

        // A row's position is its layout offset minus the current scroll; rows wholly outside the
        // window are skipped before any text work.
        for (TextLine line : textLines) {
            int lineY = textStartY + line.yOffset - (int) scrollOffset;
            if (lineY + line.height < viewTop || lineY > viewTop + viewHeight) continue;
            // Empty rows are spacers and only take up height.
            if (line.text.isEmpty()) continue;

            if (line.type == 1) {
                if (Theme.font != null) {
                    GlyphLayout layout = Theme.layout;
                    layout.setText(Theme.font, line.text);
                    // Headings wider than the text area minus 12 dp fall back to the compact style
                    // so they fit.
                    if (layout.width > textWidth - Theme.dp(12)) {
                        Theme.drawCenteredCompactText(textX + textWidth / 2, lineY + line.height / 2,
                                Theme.headingColor, batch, line.text);
                    } else {
                        Theme.drawCenteredText(textX + textWidth / 2, lineY + line.height / 2,
                                Theme.headingColor, batch, line.text);
                    }
                } else {
                    Theme.drawCenteredCompactText(textX + textWidth / 2, lineY + line.height / 2,
                            Theme.headingColor, batch, line.text);
                }
            } else if (line.type == 2) {
                // Subtitle rows are drawn at 70 percent of the fade alpha.
                lineColor.set(Theme.bodyTextColor.r, Theme.bodyTextColor.g, Theme.bodyTextColor.b, 0.7f * fade);
                Theme.drawCenteredSubtitle(textX + textWidth / 2, lineY + line.height / 2,
                        lineColor, batch, line.text);
            } else if (line.type == 3) {
                textColor.set(Theme.bodyTextColor.r, Theme.bodyTextColor.g, Theme.bodyTextColor.b, fade);
                if (Theme.font != null) {
                    // The shared font color is saved and restored, so wrapped text does not leave
                    // its color on the font for later draws.
                    float oR = Theme.font.getColor().r, oG = Theme.font.getColor().g, oB = Theme.font.getColor().b, oA = Theme.font.getColor().a;
                    Theme.font.setColor(textColor);
                    // Wrapped at textWidth minus 24 dp, the same width addTextLine measured with,
                    // so the drawn height matches the row height.
                    Theme.font.draw(batch, line.text, textX + Theme.dp(12), lineY + Theme.dp(6), textWidth - Theme.dp(24), 1, true);
                    Theme.font.setColor(oR, oG, oB, oA);
                }
            } else {
                textColor.set(Theme.bodyTextColor.r, Theme.bodyTextColor.g, Theme.bodyTextColor.b, fade);
                Theme.drawCenteredText(textX + textWidth / 2, lineY + line.height / 2,
                        textColor, batch, line.text);
            }
        }

        // Flushed before the scissor is popped, so queued text is still clipped.
        batch.flush();
        com.badlogic.gdx.scenes.scene2d.utils.ScissorStack.popScissors();

        // Scrollbar thumb length is the visible share of the content, at least 24 dp; for example,
        // viewHeight 400 and maxScroll 600 give 400 × 400 / 1000 = 160.
        if (maxScroll > 0) {
            int barX = textX + textWidth + Theme.dp(12);
            float barFillPercent = scrollOffset / maxScroll;
            int bw = Theme.dp(4), bh = Math.max(Theme.dp(24), (int) (viewHeight * (viewHeight / (maxScroll + viewHeight))));
            // The thumb travels over viewHeight minus its own length; with the numbers above at
            // half scroll, it sits 120 below viewTop.
            int barY = viewTop + (int) ((viewHeight - bh) * barFillPercent);
            scrollbarColor.set(Theme.dividerColor.r, Theme.dividerColor.g, Theme.dividerColor.b, 0.4f * fade);
            Theme.fillRect(batch, barX + Theme.dp(1), viewTop, Theme.dp(2), viewHeight, scrollbarColor);
            scrollThumbColor.set(Theme.accentColor.r, Theme.accentColor.g, Theme.accentColor.b, 0.8f * fade);
            Theme.fillRect(batch, barX, barY, bw, bh, scrollThumbColor);
        }

        for (Spark spark : sparks) {
            // Sparks fade linearly from full alpha to zero over their life.
            float alpha = spark.life / spark.maxLife;
            batch.setColor(spark.color.r, spark.color.g, spark.color.b, alpha * fade);
            ImageManager.getImage(ImageAssets.dotIcon)
                    .draw(batch, (int)(spark.x - spark.size / 2),
                    (int)(spark.y - spark.size / 2), (int)(spark.size), (int)(spark.size));
        }

        batch.setColor(Color.WHITE);

        // The banner text depends on health, so after a loss it reports the breach rather than the
        // next wave.
        if (waveBanner && bannerTime > 0) {
            String bannerText = health <= 0 ? LanguageManager.translate("help_defense_breached")
                    : LanguageManager.format("help_prepare_wave", waveNumber);
            int bannerY = Theme.screenHeight / 2;
            GlyphLayout layout = Theme.layout;
            layout.setText(Theme.font, bannerText);
            int bannerWidth = (int) layout.width;
            int bannerW = bannerWidth + Theme.dp(60);
            int bannerH = Theme.dp(60);
            batch.setColor(0.05f, 0.05f, 0.08f, 0.9f * fade);
            ImageManager.getImage(ImageAssets.pixelImage)
                    .draw(batch, (Theme.screenWidth - bannerW) / 2, bannerY - bannerH / 2, bannerW, bannerH);
            Theme.drawRectOutline((Theme.screenWidth - bannerW) / 2, bannerY - bannerH / 2, bannerW, bannerH,
                    Theme.dp(2), Color.RED, batch);
            warningColor.set(1.0f, 0.2f, 0.2f, fade);
            Theme.drawCenteredText(Theme.screenWidth / 2, bannerY, warningColor, batch, bannerText);
        }

        // The unlock timer counts down here in the draw pass, so it advances only while render
        // runs.
        if (showUnlock && unlockTimer > 0) {
            unlockTimer -= dt;
            if (unlockTimer <= 0) showUnlock = false;
            else {
                // Alpha stays full until the last second, then fades with the remaining time.
                float unlockFade = Math.min(1.0f, unlockTimer);
                String unlockText = LanguageManager.format("help_social_credit_unlocked", lastReward);
                // Rises 45 dp per second from the screen center.
                float uy = Theme.screenHeight / 2f - (3.5f - unlockTimer) * Theme.dp(45);
                GlyphLayout layout = Theme.layout;
                layout.setText(Theme.font, unlockText);
                int uw = (int) layout.width + Theme.dp(48), uh = Theme.dp(54);

                batch.setColor(0.05f, 0.05f, 0.08f, 0.9f * unlockFade * fade);
                ImageManager.getImage(ImageAssets.pixelImage)
                        .draw(batch, (Theme.screenWidth - uw) / 2, (int) (uy - uh / 2), uw, uh);
                Theme.drawRectOutline((Theme.screenWidth - uw) / 2, (int) (uy - uh / 2), uw, uh,
                        Theme.dp(2), Color.RED, batch);
                unlockColor.set(1f, 0.25f, 0.25f, unlockFade * fade);
                Theme.drawCenteredText(Theme.screenWidth / 2, (int) uy, unlockColor, batch, unlockText);
            }
        }

        // Panel children, here the back button, are drawn by hand after all overlays so they stay
        // on top.
        if (stage != null && stage.visible) {
            for (BaseActor child : stage.children) {
                if (child != null && child.visible) child.draw(batch, 0, 0);
            }
        }

        float pulse = LayoutMath.scaleAffine((float) Math.sin(pulseTime * 3f), 0.2f, 0.8f, fade);
        ratingColor.set(0.1f, 0.8f, 0.4f, pulse);
        String ratingText = LanguageManager.format("help_social_rating_label", socialRating);
        Theme.drawCenteredCompactText(Theme.screenWidth / 2, Theme.dp(22),
                ratingColor, batch, ratingText);

        // Leaves the batch color white and the unshaken projection set for whatever draws next.
        batch.setColor(Color.WHITE);
        batch.end();
        batch.setProjectionMatrix(projection);
    }

    /**
     * Appends a row and fixes its height. For type 3 it measures the wrapped text at the current
     * textWidth, so layoutCredits must set textWidth first.
     */
    public final void addTextLine(int type, String text) {
        TextLine line = new TextLine();
        line.text = text;
        line.type = type;
        Theme.prepareText(text);
        // Empty text always gets a 16 dp spacer, whatever its type.
        if (text.isEmpty()) line.height = Theme.dp(16);
        else if (type == 1) line.height = Theme.dp(36);
        else if (type == 2) line.height = Theme.dp(26);
        else if (type == 3) {
            // The scale is reset first so text is measured at normal size. The height is the
            // wrapped text height plus 12 dp of padding, or 28 dp without a font.
            if (Theme.font != null) {
                Theme.font.getData().setScale(1f, 1f);
                Theme.layout.setText(
                    Theme.font, text, 0, text.length(), Color.WHITE, textWidth - Theme.dp(24), 1, true, null);
                line.height = (int) Theme.layout.height + Theme.dp(12);
            } else {
                line.height = Theme.dp(28);
            }
        } else {
            line.height = Theme.dp(28);
        }
        textLines.add(line);
    }

    /**
     * Sizes the panel for the orientation, places the back button and the text window, rebuilds
     * all rows and recomputes maxScroll; called from the constructor, show and resize.
     */
    public final void layoutCredits() {
        int sw = Theme.screenWidth, sh = Theme.screenHeight;
        int heightMargin = 32;
        int maxHeight;
        // Portrait gets a narrower, taller panel than landscape, and landscape uses a larger
        // height margin.
        if (Theme.isPortrait()) {
            panelWidth = MathUtil.fitSize(24, sw, Theme.dp(460));
            maxHeight = Theme.dp(600);
        } else {
            panelWidth = MathUtil.fitSize(32, sw, Theme.dp(820));
            maxHeight = Theme.dp(540);
            heightMargin = 40;
        }
        int baseHeight = MathUtil.fitSize(heightMargin, sh, maxHeight);
        panelX = (sw - panelWidth) / 2;
        panelY = (sh - baseHeight) / 2;
        // Panel height is stretched to 1.2 times the base height but fitted to the space below
        // panelY.
        panelHeight = MathUtil.fitSize(10, sh - panelY, (int) (baseHeight * 1.20f));

        int btnW = Theme.dp(160), btnH = Theme.dp(38);
        // The button sits at the bottom of the panel through alignEnd and is centered
        // horizontally.
        int btnY = MathUtil.alignEnd(18, panelY + panelHeight, btnH);
        int btnX = Align.center(panelWidth, btnW, 2, panelX);

        ArrayList<BaseActor> children = new ArrayList<>();
        children.add(new TextButton(btnX, btnY, btnW, btnH,
                LanguageManager.translate("menu_back"),
                Theme.accentColor, Color.WHITE, new OverlayCallback(1, this)));

        stage = new Panel();
        stage.open(panelX, panelY, panelWidth, panelHeight, children);
        stage.setVisible(true);

        // The text window starts 148 dp into the panel, below the title and logo, and ends 12 dp
        // above the button.
        viewTop = panelY + Theme.dp(148);
        viewHeight = btnY - Theme.dp(12) - viewTop;
        // The text column is centered in the panel and capped at 580 dp.
        textWidth = MathUtil.fitSize(48, panelWidth, Theme.dp(580));
        textX = Align.center(panelWidth, textWidth, 2, panelX);
        textStartY = viewTop + Theme.dp(8);

        // Rows are rebuilt from scratch, so repeated layout calls never duplicate credits.
        textLines.clear();

        addTextLine(1, LanguageManager.translate("help_credits_lead_programmer_title"));
        addTextLine(0, LanguageManager.translate("help_credits_lead_programmer_name"));
        addTextLine(0, "");

        addTextLine(1, LanguageManager.translate("help_credits_director_title"));
        addTextLine(0, LanguageManager.translate("help_credits_director_name"));
        addTextLine(0, "");

        addTextLine(1, LanguageManager.translate("help_credits_historical_consultant_title"));
        addTextLine(0, LanguageManager.translate("help_credits_historical_consultant_name"));
        addTextLine(0, "");

        addTextLine(1, LanguageManager.translate("help_credits_organization_title"));
        // The organization entry is a comma-separated list; each trimmed, non-empty name becomes
        // its own row.
        String orgNamesStr = LanguageManager.translate("help_credits_organization_names");
        String[] orgNamesList = orgNamesStr.split(",");
        for (String name : orgNamesList) {
            String cleanName = name.trim();
            if (!cleanName.isEmpty()) {
                addTextLine(0, cleanName);
            }
        }
        addTextLine(0, "");

        addTextLine(1, LanguageManager.translate("help_credits_composer_title"));
        addTextLine(0, LanguageManager.translate("help_credits_composer_name"));
        addTextLine(0, "");

        String lang = GameSettings.getInstance().language;
        // The translation block appears only for the two Chinese language codes.
        boolean isChinese = "ZH".equalsIgnoreCase(lang) || "ZH_TW".equalsIgnoreCase(lang);
        
        if (isChinese) {
            addTextLine(1, LanguageManager.translate("help_credits_translation_title"));
            addTextLine(0, LanguageManager.translate("help_credits_translation_name"));
            String thanksLabel = LanguageManager.translate("help_credits_translation_thanks_label");
            if (thanksLabel != null && !thanksLabel.isEmpty()) {
                addTextLine(2, thanksLabel);
            }
            String namesBlock = LanguageManager.translate("help_credits_translation_thanks");
            // A space after each ideographic or fullwidth comma gives the wrapped paragraph a
            // point to break at.
            namesBlock = namesBlock.replace("\u3001", "\u3001 ").replace("\uff0c", "\uff0c ");
            addTextLine(3, namesBlock);
            addTextLine(0, "");
        }

        addTextLine(1, LanguageManager.translate("help_credits_testers_title"));
        String testersBlock = LanguageManager.translate("help_credits_testers_list");
        // The testers list gets the same treatment for ideographic and Arabic commas.
        testersBlock = testersBlock.replace("\u3001", "\u3001 ").replace("\u060c", "\u060c ");
        addTextLine(3, testersBlock);
        addTextLine(0, "");

        addTextLine(1, LanguageManager.translate("help_credits_thanks_title"));
        addTextLine(2, LanguageManager.translate("help_credits_thanks_desc"));

        // Offsets are a running sum of heights in insertion order; for example, rows of 36, 28 and
        // 16 dp get offsets 0, 36 and 64.
        int currentY = 0;
        for (TextLine tl : textLines) {
            tl.yOffset = currentY;
            currentY += tl.height;
        }
        // The scroll range is the content height beyond the window: 1200 of content in a 500
        // window gives 700, and it is 0 when everything fits.
        maxScroll = Math.max(0, currentY - viewHeight);
        // Keeps the current scroll valid after a resize shrinks the content range.
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        scrollTarget = scrollOffset;
    }

    /**
     * Places 50 idle shapes, alternating between the bands left and right of the panel, spread far
     * down the page for parallax.
     */
    public final void spawnBackgroundParticles() {
        particles.clear();
        ArrayList<Texture> shapes = silhouetteShapes;
        // Nothing is spawned until at least one shape has loaded.
        if (shapes.isEmpty()) return;
        
        // A band is used only if it is wider than 70 dp, keeping shapes 30 dp clear of the panel
        // and the screen edge; otherwise x falls anywhere across the screen inside 35 dp margins.
        float leftBandW = panelX - Theme.dp(60);
        float rightBandW = LayoutMath.remainingSpace(60, panelX + panelWidth, Theme.screenWidth);
        
        for (int i = 0; i < 50; i++) {
            boolean left = (i % 2 == 0);
            float targetX;
            
            if (left && leftBandW > Theme.dp(70)) {
                targetX = MathUtil.lerpSpan(leftBandW, Theme.dp(30), (float) Math.random(), Theme.dp(30));
            } else if (!left && rightBandW > Theme.dp(70)) {
                targetX = MathUtil.lerpSpan(rightBandW, Theme.dp(30), (float) Math.random(), panelX + panelWidth + Theme.dp(30));
            } else {
                targetX = Theme.dp(35) + (float) Math.random() * (Theme.screenWidth - Theme.dp(70));
            }
            
            // speed sets size, sway amount and parallax factor together, so larger shapes move
            // more.
            float speed = (float) Math.random() * 0.9f + 0.7f; // 0.7 to 1.6
            float baseSize = Theme.dp(110);
            float width = baseSize * speed;
            float height = baseSize * speed;
            
            // The shape's aspect ratio shrinks its shorter side, never below 50 dp; for example, a
            // 200 by 100 image at speed 1 gives 110 by 55 dp.
            Texture shape = shapes.get((int) (Math.random() * shapes.size()));
            if (shape.getTextureData().getWidth() > 0 && shape.getTextureData().getHeight() > 0) {
                float aspect = (float) shape.getTextureData().getWidth() / shape.getTextureData().getHeight();
                if (aspect > 1f) height = Math.max(Theme.dp(50), width / aspect);
                else width = Math.max(Theme.dp(50), height * aspect);
            }
            
            Color color = PARTICLE_COLORS[(int) (Math.random() * PARTICLE_COLORS.length)];
            
            // Shape i starts at -120 dp plus i/50 of (screen height + 4500 dp), so most begin far
            // below the screen and come into view through parallax.
            float tY = -Theme.dp(120) + (i / 50f) * (Theme.screenHeight + Theme.dp(4500));
            
            Silhouette sil = new Silhouette(targetX, tY, 0f, 0f, width, height, shape, color);
            sil.sizeScale = speed;
            // alphaScale is set from speed and later read only as the parallax factor.
            sil.alphaScale = speed * 0.85f;
            particles.add(sil);
        }
    }

    /**
     * Applies the deferred clears, then runs idle sway or wave spawning and moves wave shapes;
     * sparks are advanced last, even when no shapes are loaded.
     */
    public final void updateParticles(float dt) {
        if (resetPending) {
            resetPending = false;
            particles.clear();
            sparks.clear();
        } else if (waveStartPending) {
            waveStartPending = false;
            particles.clear();
            sparks.clear();
        }

        ArrayList<Texture> shapes = silhouetteShapes;
        // Shapes start moving once loading ends or eight shapes are ready, whichever comes first.
        if (!shapes.isEmpty() && (silhouettesLoaded || shapes.size() >= 8)) {
            if (!waveActive) {
                // Idle phase: particles sway around their origin with scroll parallax
                if (particles.isEmpty()) {
                    // Respawns the idle set after a deferred clear, or when show ran before any
                    // shape had loaded.
                    spawnBackgroundParticles();
                }
                for (Silhouette sil : particles) {
                    sil.angle += dt * sil.spinSpeed;
                    float targetOffsetY = (float) Math.sin(sil.angle) * Theme.dp(12) * sil.sizeScale;
                    float targetOffsetX = (float) Math.cos(sil.angle * 0.7f) * Theme.dp(8) * sil.sizeScale;
                    
                    // Scrolling pushes shapes up by three times the offset, scaled by each shape's
                    // factor, so deeper shapes come into view as the list scrolls.
                    float parallaxShift = scrollOffset * sil.alphaScale * 3.0f;
                    float targetX = sil.originX + targetOffsetX;
                    float targetY = sil.originY + targetOffsetY - parallaxShift;
                    
                    // Shapes ease 6 × dt of the way toward their target each frame instead of
                    // jumping.
                    sil.x += (targetX - sil.x) * dt * 6f;
                    sil.y += (targetY - sil.y) * dt * 6f;
                }
            } else if (waveBanner) {
                // Nothing spawns while the wave banner is up.
                bannerTime -= dt;
                if (bannerTime <= 0f) waveBanner = false;
            } else {
                int aliveCount = particles.size();
                // Counts shapes yet to spawn plus shapes still alive; for example, quota 10 with 7
                // spawned and 2 alive gives 5.
                int remaining = waveQuota - waveSpawns + aliveCount;
                if (remaining > 0) {
                    spawnCooldown -= dt;
                    // A new shape needs both the cooldown elapsed and spawns left in the quota.
                    if (spawnCooldown <= 0f && waveSpawns < waveQuota) {
                        // The next delay is 0.5 to 1.1 seconds divided by 1 + 0.08 × wave, with a
                        // floor of 0.25; wave 5 gives roughly 0.36 to 0.79 seconds.
                        spawnCooldown = Math.max(0.25f, ((float) Math.random() * 0.6f + 0.5f) / (1f + waveNumber * 0.08f));
                        float spawnX;
                        // Spawns in the left band half the time when it is wide enough, otherwise
                        // in the right band, or anywhere when neither band fits.
                        float leftBandW = panelX - Theme.dp(40);
                        
                        if (leftBandW > Theme.dp(50) && Math.random() < 0.5) {
                            spawnX = MathUtil.lerpSpan(leftBandW, Theme.dp(25), (float) Math.random(), Theme.dp(25));
                        } else {
                            float realBoundLeft = panelX + panelWidth + Theme.dp(25);
                            float realBoundRight = Theme.screenWidth - Theme.dp(30);
                            if (realBoundRight > realBoundLeft) {
                                spawnX = MathUtil.lerpSpan(realBoundRight, realBoundLeft, (float) Math.random(), realBoundLeft);
                            } else {
                                spawnX = Theme.dp(30) + (float) Math.random() * (Theme.screenWidth - Theme.dp(60));
                            }
                        }
                        
                        // Spawns just above the top edge, with a sideways drift of up to ±20 dp
                        // per second and a fall speed of 65 to 115 dp per second times waveSpeed.
                        float spawnY = -Theme.dp(35);
                        float vx = (float) (Math.random() * Theme.dp(40) - Theme.dp(20));
                        float vy = ((float) Math.random() * Theme.dp(50) + Theme.dp(65)) * waveSpeed;
                        Texture shape = shapes.get((int) (Math.random() * shapes.size()));
                        float width = Theme.dp(96);
                        float height = Theme.dp(96);
                        // Uses the same aspect fitting as idle shapes, starting from 96 dp with a
                        // 64 dp floor.
                        if (shape.getTextureData().getWidth() > 0 && shape.getTextureData().getHeight() > 0) {
                            float aspect = (float) shape.getTextureData().getWidth() / shape.getTextureData().getHeight();
                            if (aspect > 1f) height = Math.max(Theme.dp(64), width / aspect);
                            else width = Math.max(Theme.dp(64), height * aspect);
                        }
                        Color color = PARTICLE_COLORS[(int) (Math.random() * PARTICLE_COLORS.length)];
                        // vx and vy go into the startX and startY slots, which the movement loop
                        // reads as velocity.
                        particles.add(new Silhouette(spawnX, spawnY, vx, vy, width, height, shape, color));
                        waveSpawns++;
                    }
                }
            }

            // Removed shapes are dropped first, so later steps see only live ones.
            for (Iterator<Silhouette> it = particles.iterator(); it.hasNext(); ) {
                Silhouette particle = it.next();
                if (particle.removed) {
                    it.remove();
                    continue;
                }
if (waveActive) {
                        particle.x += particle.startX * dt;
                        particle.y += particle.startY * dt;
                        // Every 0.05 seconds of flight, the shape leaves a rising trail spark in
                        // its own tint.
                        particle.age -= dt;
                        if (particle.age <= 0f) {
                            particle.age = 0.05f;
                            float sparkSize = Theme.dp(6) + (float) Math.random() * Theme.dp(6);
                            sparks.add(new Spark(particle.x, particle.y,
                                    particle.startX * 0.1f + (float) LayoutMath.randomOffset(10.0, 5.0), -Theme.dp(5), 0.8f,
                                    sparkSize, particle.tint, true));
                        }
                        // Reaching the bottom costs one health, shakes the screen and bursts
                        // sparks; the game then resets on zero health or checks for wave progress.
                        if (particle.y >= Theme.screenHeight) {
                            particle.removed = true;
                            health--;
                            shakeAmount = Theme.dpf(9f);
                            SoundManager.getInstance().playAdjusted(SoundManager.SoundEffect.ATTACK_HIT, 1.2f, 0f, false);
                            burstSparks(particle.x, Theme.screenHeight - 5, 20, particle.tint);
                            burstSparks(particle.x, Theme.screenHeight - 5, 10, HIGHLIGHT_COLOR);
                            if (health <= 0) resetGame();
                            else advanceWave();
                            // Removed through the iterator; resetGame and advanceWave only queue
                            // list clears, so this removal stays valid.
                            it.remove();
                        }
                    }
            }
        }

        // Expired sparks are removed before they move.
        for (Iterator<Spark> sparkIt = sparks.iterator(); sparkIt.hasNext(); ) {
            Spark spark = sparkIt.next();
            spark.life -= dt;
            if (spark.life <= 0) {
                sparkIt.remove();
                continue;
            }
            spark.x += spark.velX * dt;
            spark.y += spark.velY * dt;
            // Trail sparks drift up, grow 8 dp per second and damp to 85 percent per 1/60 second.
            if (spark.fadesOut) {
                spark.velY -= Theme.dp(22) * dt;
                spark.size += Theme.dp(8) * dt;
                spark.velX *= (float) Math.pow(0.85, dt * 60f);
                spark.velY *= (float) Math.pow(0.85, dt * 60f);
            } else {
                // Burst sparks damp to 92 percent per 1/60 second and gain 60 dp per second of
                // downward speed, so they arc toward the bottom.
                spark.velX *= (float) Math.pow(0.92, dt * 60f);
                spark.velY *= (float) Math.pow(0.92, dt * 60f);
                spark.velY += Theme.dp(60) * dt;
            }
        }
    }

    /**
     * Restores the first wave and full health, stops the game and queues a clear of all shapes and
     * sparks for the next update.
     */
    public final void resetGame() {
        waveNumber = 1;
        waveKills = 0;
        waveSpawns = 0;
        waveQuota = 10;
        waveSpeed = 1.0f;
        health = 5;
        waveBanner = false;
        bannerTime = 0f;
        waveActive = false;
        resetPending = true;
        SoundManager.getInstance().play(SoundManager.SoundEffect.ESPIONAGE_FAIL);
    }

    /**
     * A wave ends when kills reach the quota; otherwise, once the whole quota has spawned and no
     * shape is left, the game resets.
     */
    public final void advanceWave() {
        if (waveKills >= waveQuota) {
            waveNumber++;
            waveKills = 0;
            waveSpawns = 0;
            // Example: moving to wave 2 gives a quota of 16 and a speed of 1.12, and health
            // regains one point, up to 5.
            waveQuota = 10 + waveNumber * 3;
            waveSpeed = 1.0f + (waveNumber - 1) * 0.12f;
            health = Math.min(5, health + 1);
            waveBanner = true;
            bannerTime = 3.0f;
            // Clears the remaining shapes at the next update and shows the wave banner for three
            // seconds.
            waveStartPending = true;
            SoundManager.getInstance().play(SoundManager.SoundEffect.PEACE_SIGNED);
        } else if (waveSpawns >= waveQuota && noLiveParticles()) {
            resetGame();
        }
    }

    private boolean noLiveParticles() {
        for (Silhouette s : particles) {
            if (!s.removed) return false;
        }
        return true;
    }

    /**
     * Adds count sparks flying in random directions at 100 to 350 dp per second, each living 0.8
     * to 1.6 seconds.
     */
    public final void burstSparks(float x, float y, int count, Color color) {
        for (int i = 0; i < count; i++) {
            float angle = (float) (Math.random() * 360f);
            float speed = Theme.dp(100) + (float) Math.random() * Theme.dp(250);
            float vx = (float) Math.cos(Math.toRadians(angle)) * speed;
            float vy = (float) Math.sin(Math.toRadians(angle)) * speed;
            float sparkLife = 0.8f + (float) Math.random() * 0.8f;
            float sparkSize = Theme.dp(4) + (float) Math.random() * Theme.dp(8);
            sparks.add(new Spark(x, y, vx, vy, sparkLife, sparkSize, color, false));
        }
    }


    /**
     * Draws a background across the full width from baseYOffset down; with a negative offset, the
     * height grows by the same amount so the bottom edge stays covered.
     */
    public final void drawScrollingRegion(LazyTexture texture, int baseYOffset, float fade) {
        if (texture == null) return;

        batch.setColor(1f, 1f, 1f, fade);

        // Example: a screen height of 1000 and an offset of -80 draw from -80 with a height of
        // 1080.
        int drawY = baseYOffset < 0 ? (Theme.screenHeight - baseYOffset) : Theme.screenHeight;

        texture.draw(batch, 0, baseYOffset, Theme.screenWidth, drawY);
    }

    /**
     * Theme sizes are stored first because layoutCredits and the draw code read them; the
     * projection is then rebuilt for the new surface.
     */
    @Override public final void resize(int width, int height) {
        Theme.screenWidth = width;
        Theme.screenHeight = height;
        updateProjection();
        layoutCredits();
    }
}
