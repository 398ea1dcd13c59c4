/*
 * The title menu's round light/dark theme switch, placed by the menu next to the patch notes
 * header. It draws a disc with the current theme's icon, brightened by glow while hovered, and
 * after a switch (pulseStartNanos) a ring that widens and fades for half a second.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.k_2;

import app.draw.ImageAssets;
import app.editor.UiDraw;

public final class ThemeToggleButton {
    public static final float PULSE_SECONDS = 0.5F;

    public int x, y, size;
    /** Drawn joined to the patch notes header rather than free-standing. */
    public boolean attached;
    public boolean hovered, pressed, locked;
    /** 0 to 1, eased towards 1 while hovered. */
    public float glow;
    public long pulseStartNanos;
    /** Run when a pulse starts at the button, before the theme changes. */
    public Runnable onPulse;

    public boolean contains(int px, int py) {
        return px >= x && px < x + size && py >= y && py < y + size;
    }

    public void draw(k_2 batch, float alpha) {
        if (size <= 0 || alpha <= 0.01F) return;
        float cx = x + size / 2.0F, cy = y + size / 2.0F, r = size / 2.0F;
        Color fill = new Color(UiDraw.buttonColor).lerp(UiDraw.highlightColor, glow * 0.35F);
        fill.a *= alpha * (locked ? 0.5F : 1.0F);
        UiDraw.drawArc(cx, cy, r, 0.0F, 0.0F, 360.0F, new Color(UiDraw.borderColor.r, UiDraw.borderColor.g,
                UiDraw.borderColor.b, alpha), batch);
        UiDraw.drawArc(cx, cy, r - UiDraw.dp(2), 0.0F, 0.0F, 360.0F, fill, batch);
        int icon = UiDraw.isLightTheme() ? ImageAssets.lightModeIcon : ImageAssets.darkModeIcon;
        int inset = Math.round(size * (pressed ? 0.3F : 0.25F));
        UiDraw.drawSprite(batch, icon, x + inset, y + inset, size - 2 * inset, size - 2 * inset,
                new Color(UiDraw.textColor.r, UiDraw.textColor.g, UiDraw.textColor.b, alpha), null, 0);
    }

    /** The widening ring of a recent switch. */
    public void drawOverlay(k_2 batch, float alpha) {
        if (pulseStartNanos == 0L || size <= 0) return;
        float t = (System.nanoTime() - pulseStartNanos) / 1.0E9F / PULSE_SECONDS;
        if (t < 0.0F || t >= 1.0F) return;
        float r = size / 2.0F * (1.0F + t);
        Color c = new Color(UiDraw.highlightColor);
        c.a *= alpha * (1.0F - t);
        UiDraw.drawArc(x + size / 2.0F, y + size / 2.0F, r, r - UiDraw.dp(2), 0.0F, 360.0F, c, batch);
    }
}
