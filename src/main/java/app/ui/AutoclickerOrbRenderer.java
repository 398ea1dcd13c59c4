/*
 * Draws a liquid-filled orb with a shader and a centred m:ss countdown label on top of it. init
 * must run before renderLiquid draws anything; until then, and whenever the shader is not
 * compiled, renderLiquid returns without drawing. resume rebuilds the 1×1 white texture the shader
 * draws onto and reloads the shader when it is no longer compiled. The time field drives both the
 * glow pulse and the shader's u_time; this class only reads it.
 */
package app.ui;

import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.UiDraw;
import app.effects.FadeEffect;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import app.render2.GlyphLayoutCache;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import app.core.Budget;

public final class AutoclickerOrbRenderer {

    public ShaderProgram liquidShader;
    public boolean initialized = false;
    public Texture whiteTexture;
    public String timeText;
    public float time = 0f;
    public final StringBuilder timeBuilder = new StringBuilder(8);
    /**
     * Starts at Integer.MIN_VALUE so the first drawTimer call always builds the text.
     */
    public int lastSeconds = Integer.MIN_VALUE;

    public final void renderLiquid(SpriteBatch batch,
                              int x, int y, int size,
                              float r, float g, float b, boolean isRunning) {

        if (!initialized || liquidShader == null || !liquidShader.isCompiled()) return;
        if (isRunning) {
            // The pulse alpha swings between 0.4 and 0.8 as a sine of time·3, repeating every 2π/3
            // time units.
            float gp = 0.4f + 0.4f * (0.5f + 0.5f * (float)Math.sin(time * 3.0));
            // The glow box is 2.2× as wide and 1.5× as tall as the orb and centred on it; for size
            // 100 it is 220×150 and starts 60 px left of x.
            int gw = (int)(size * 2.2f), gh = (int)(size * 1.5f);
            int gx = x + size/2 - gw/2, gy = y + size/2 - gh/2;
            batch.setColor(r, g, b, gp);
            LazyTexture shadow = ImageManager.getImage(ImageAssets.shadowBlur);
            shadow.draw(batch, gx, gy, gw, gh, false);
            batch.setColor(Color.WHITE);
        }
        // Flushes the sprites already queued so they are not drawn with the liquid shader that is
        // set next.
        batch.flush();
        batch.setShader(liquidShader);
        // The shader is fed a full fill level and no sway on every call; only colour and time
        // vary.
        liquidShader.setUniformf("u_fillLevel", 1.0f);
        liquidShader.setUniformf("u_liquidColor", r, g, b);
        liquidShader.setUniformf("u_time", time);
        liquidShader.setUniformf("u_sway", 0f);
        batch.setColor(1f, 1f, 1f, 1f);
        batch.draw(whiteTexture, x, y, size, size,
                0, 0, 1, 1, false, false);
        // The second flush pushes the orb quad out while the liquid shader is still set, before
        // FadeEffect.applyFade runs.
        batch.flush();
        FadeEffect.applyFade(batch);
    }

    public final void drawTimer(SpriteBatch batch, int x, int y, int size, long ms, Color clr) {
        // The string is rebuilt only when the whole-second value changes, which saves an
        // allocation on most frames. For example, 75 500 ms gives 75 s and the text "1:15", and 65
        // 000 ms gives "1:05". Minutes are not capped, so 3600 s reads "60:00".
        int seconds = (int)(ms / 1000);
        if (seconds != lastSeconds || timeText == null) {
            int m = seconds / 60, s2 = seconds % 60;
            timeBuilder.setLength(0);
            timeBuilder.append(m).append(':');
            if (s2 < 10) timeBuilder.append('0');
            timeBuilder.append(s2);
            timeText = timeBuilder.toString();
            lastSeconds = seconds;
        }
        int halfW = (int) (GlyphLayoutCache.getTextWidth(UiDraw.timerFont, timeText) / 2.0F);
        int halfH = (int) (GlyphLayoutCache.getCachedLayout(UiDraw.timerFont, timeText, false).h / 2.0F);
        // Centres the text on the orb by subtracting half the measured width and half the cached
        // layout height.
        int px = x + size/2 - halfW, py = y + size/2 - halfH;
        UiDraw.drawText(px, py, clr, batch, timeText);
    }

    public final void init() {
        // Calling init more than once does nothing; the pixmap is disposed once its pixels are in
        // the texture.
        if (initialized) return;
        liquidShader = EpochOrbRenderer.loadShader();
        Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pm.setColor(1f, 1f, 1f, 1f);
        pm.fill();
        whiteTexture = new Texture(pm);
        pm.dispose();
        initialized = true;
    }

    public final void resume() {
        // Does nothing before init, so resume cannot create resources that init would then create
        // again.
        if (!initialized) return;
        if (whiteTexture != null) {
            try { whiteTexture.dispose(); } catch (Exception ignored) {}
        }
        Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pm.setColor(1f, 1f, 1f, 1f);
        pm.fill();
        whiteTexture = new Texture(pm);
        pm.dispose();
        if (liquidShader != null && !liquidShader.isCompiled()) {
            liquidShader.dispose();
            // If the shared reference still points at the disposed program, it is cleared so the
            // shared field does not keep a disposed shader.
            if (EpochOrbRenderer.sharedShader == liquidShader) EpochOrbRenderer.sharedShader = null;
            liquidShader = EpochOrbRenderer.loadShader();
            // When the reload fails, the warning is only logged; renderLiquid then keeps skipping
            // because it checks compiled.
            if (!liquidShader.isCompiled())
                Budget.platformConfig.log("AutoclickerOrb", "Resume shader recompile failed:\n" + liquidShader.getLog());
        }
        Budget.platformConfig.log("AutoclickerOrbRenderer", "Resumed: white1x1 + shader restored");
    }
}
