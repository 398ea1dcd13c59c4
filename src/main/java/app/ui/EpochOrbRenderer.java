/*
 * Draws the epoch progress orb in layers: a stacked black shadow, a colored glow, the orb texture
 * through a liquid-fill shader, and a countdown while the epoch is active. loadShader compiles the
 * shader and caches it in the static sharedShader. A caller must put a compiled program in
 * orbShader and set enabled before draw renders anything. Each draw reads the fill level and the
 * liquid color from the EpochManager singleton, and the public time and sway values drive the
 * shader and the glow pulse.
 */
package app.ui;

import app.core.AppSupport;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.backends.android.AndroidFileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import app.core.Budget;
import app.editor.UiDraw;
import app.effects.FadeEffect;
import app.render2.GlyphLayoutCache;
import ru.nortarex.david.cgs.game.EpochManager;
import com.badlogic.gdx.backends.android.g_2;

/**
 * Рендерер сферы эпохи
 */
public final class EpochOrbRenderer {

    // ========================================================================
    // СОСТОЯНИЕ
    // ========================================================================

    public Texture orbTexture;
    public ShaderProgram orbShader;
    public boolean enabled = false;

    public static ShaderProgram sharedShader;

    public float sway = 0;
    public float swayOffset = 0;
    public float time = 0;

    public final StringBuilder timeBuilder = new StringBuilder(8);
    public String timeText;
    public int lastSeconds = Integer.MIN_VALUE;

    public String label;
    public String tag;
    public float progress = 0f;
    public int count;
    public int originX;
    public int originY;
    public int radius;
    public int padding;

    /* Шейдер жидкости (компилируется один раз на процесс) */
    public static ShaderProgram loadShader() {
        // The cached program is returned only if it compiled. A failed one is still cached below,
        // so the next call compiles again.
        if (sharedShader != null && sharedShader.isCompiled()) return sharedShader;
        if (sharedShader != null) sharedShader.dispose();

        // With pedantic off, setting a uniform that the shader lacks or has optimized away does
        // not throw, so draw can always set all four uniforms.
        ShaderProgram.pedantic = false;

        String vertexCode = new g_2(Budget.fileHandler.c, "shaders/epoch_orb.vert", Files.FileType.Internal).readString(null);
        String fragmentCode = new g_2(Budget.fileHandler.c, "shaders/epoch_orb.frag", Files.FileType.Internal).readString(null);

        long t0 = System.currentTimeMillis();
        ShaderProgram sp = new ShaderProgram(vertexCode, fragmentCode);
        if (!sp.isCompiled()) {
            AppSupport.platformConfig.error("EpochOrb", "Shader compilation failed:\n" + sp.getLog());
        }
        AppSupport.platformConfig.log("EpochOrbRenderer", "orb shader compiled in " + (System.currentTimeMillis() - t0) + "ms (once per process)");

        sharedShader = sp;
        return sp;
    }

    public final void draw(SpriteBatch batch, int x, int y, int size) {
        if (!enabled || orbShader == null || !orbShader.isCompiled()) return;

        EpochManager em = EpochManager.getInstance();
        float prog = em.getCost(em.currentIndex);
        float currentAmount = em.progress[em.currentIndex];
        // Fill is the current epoch's progress over its cost, capped at 1: 30 of 120 gives 0.25,
        // and 150 of 120 gives 1.
        float fillLevel = Math.min(1.0f, currentAmount / prog);

        float r = em.savedProduction;
        float g = em.savedTrade;
        float b = em.savedMilitary;

        // 1. Фон под сферой — Сочное многослойное затемнение
        int shadowWidth = (int)(size * 1.25f);
        // Тень центрирована по y = 0 и доходит до y + 0.7 * size
        int shadowHeight = ((int)(size * 0.70f) + y) * 2;

        int centerX = x + size/2;
        int shadowX = centerX - shadowWidth/2;
        // With size 100 and y 50, the shadow is 240 high and starts at -120, so its top edge lands
        // at 120, which is y plus 0.7 of the size.
        int shadowY = 0 - shadowHeight / 2;

        batch.setColor(0f, 0f, 0f, 1.0f); // Одна альфа для всех слоев
        // The same gradient is drawn four times in opaque black, so the overlapping layers give a
        // darker shade than one pass.
        for (int i = 0; i < 4; i++) {
            ImageManager.getImage(ImageAssets.gradientFull3).draw(batch, shadowX, shadowY, shadowWidth, shadowHeight, false);
        }
        
        // 2. Цветное свечение
        if (fillLevel > 0.01f) {
            // Opacity grows at 1.5 times the fill and stops at 0.85: fill 0.4 gives 0.6, and fill
            // 0.6 would give 0.9, so it is capped.
            float globeFillOpacity = fillLevel * 1.5f; 
            if (globeFillOpacity > 0.85f) globeFillOpacity = 0.85f;
            
            float glowAlpha = globeFillOpacity;
            // While the epoch is active, the glow ignores the fill and pulses between 0.6 and 1.0
            // alpha as sin(time * 3) swings from -1 to 1.
            if (EpochManager.getInstance().active) {
                // Пульсация для активной эпохи
                glowAlpha = ((float)Math.sin(time * 3.0) * 0.5f + 0.5f) * 0.4f + 0.6f;
            }

            int glowSize = (int)(size * 2.8f);
            int glowHeight = (int)(size * 1.5f);
            
            int gx = centerX - glowSize/2;
            int gy = y + (size/2) - glowHeight/2;
            
            batch.setColor(r, g, b, glowAlpha); 
            ImageManager.getImage(ImageAssets.gradientImage).draw(batch, gx, gy, glowSize, glowHeight, false);
        }
        
        // The color is reset and the batch flushed, so the shadow and glow are drawn with the
        // default shader before the orb shader takes over.
        batch.setColor(Color.WHITE);
        batch.flush();

        // 3. Сама сфера с шейдером
        batch.setShader(orbShader);
        orbShader.setUniformf("u_fillLevel", fillLevel);
        orbShader.setUniformf("u_liquidColor", r, g, b);
        orbShader.setUniformf("u_time", time);
        orbShader.setUniformf("u_sway", sway);

        batch.setColor(1f, 1f, 1f, 1f);
        batch.draw(orbTexture, x, y, size, size, 0, 0, 1, 1, false, false);
        batch.flush();
        FadeEffect.applyFade(batch);

        // 4. Текст таймера (БЕЗ ТЕНИ) 
        if (em.active) {
            int totalSec = (int) em.remaining;
            // The string is rebuilt only when the whole-second value changes. lastSeconds starts
            // at Integer.MIN_VALUE, so the first active frame always builds it. For 125 seconds
            // left it gives 2:05.
            if (totalSec != lastSeconds || timeText == null) {
                int min = totalSec / 60;
                int sec = totalSec % 60;
                timeBuilder.setLength(0);
                timeBuilder.append(min).append(':');
                if (sec < 10) timeBuilder.append('0');
                timeBuilder.append(sec);
                timeText = timeBuilder.toString();
                lastSeconds = totalSec;
            }

            float tw = GlyphLayoutCache.getTextWidth(UiDraw.font, timeText);
            // The text is centered on the orb both ways, using the cached layout height for the
            // vertical offset.
            int textX = centerX - (int)(tw / 2);
            int textY = y + (size/2) - (int)(GlyphLayoutCache.getCachedLayout(UiDraw.font, timeText, false).height / 2);

            // Основной текст
            UiDraw.drawText(textX, textY, Color.WHITE, batch, timeText);
        }
    }
}
