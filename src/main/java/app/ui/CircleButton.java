/*
 * Draws a round theme-toggle button with a shadow, a border ring, an animated fill and a spinning,
 * scaling icon, plus a side label panel naming the current theme. Position, size and the hover,
 * anim and pressingAtNanos state are public fields set by callers before drawing. The colour
 * helpers return one reused Color object, so each result must be handed to the batch before the
 * next one is built.
 */
package app.ui;

import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.ui.Tooltip;
import app.editor.UiDraw;
import app.effects.FadeEffect;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import ru.nortarex.david.cgs.game.LanguageManager;
import app.util.MathUtil;

public final class CircleButton {
    public int x;
    public int y;
    public int s;
    public boolean hover;
    public boolean selected;
    public boolean locked;
    public boolean verticalShadow;
    public float anim;
    /**
     * Zero means no press animation is running; any other value is the System.nanoTime() reading
     * taken when the press began.
     */
    public long pressingAtNanos;
    /** Run when the button is tapped (the title menu queues its theme reveal here). */
    public Runnable tooltip;
    /** Placed joined to the patch notes header rather than free-standing. */
    public boolean attached;

    /**
     * Reused by withAlpha and the fill blend; each call overwrites the previous result.
     */
    public final Color tempColor = new Color();

    public final boolean containsPoint(int px, int py) {
        // The hit circle is dp(4) larger than the drawn circle; for s = 40 and dp(4) = 4, the
        // radius is 24 around (x+20, y+20). A size of zero or less never hits.
        if (this.s <= 0) {
            return false;
        }
        float pad = UiDraw.dp(4);
        float r = this.s * 0.5f + pad;
        float cx = this.x + this.s * 0.5f, cy = this.y + this.s * 0.5f;
        float dx = px - cx, dy = py - cy;
        return dx * dx + dy * dy <= r * r;
    }

    // The names the title menu calls some of the members below by.
    public final boolean contains(int px, int py) {
        return containsPoint(px, py);
    }

    public final void draw(SpriteBatch batch, float alpha) {
        drawOrb(batch, alpha);
    }

    public final void drawOverlay(SpriteBatch batch, float alpha) {
        drawPanel(batch, alpha);
    }

    public final Color withAlpha(Color c, float alpha) {
        return tempColor.set(c.r, c.g, c.b, c.a * alpha);
    }

    public final void drawOrb(SpriteBatch batch, float alpha) {
        // Skips drawing when the button is collapsed or almost fully transparent.
        if (s <= 0 || alpha <= 0.01f) {
            return;
        }

        LazyTexture orb = ImageManager.getImage(ImageAssets.softCircleGlowTexture);
        int size = s;

        // тень
        if (!UiDraw.isLightTheme()) {
            Color shadow = withAlpha(UiDraw.shadowColor, alpha);
            batch.setColor(shadow);
            orb.drawAtSize(batch, x + 4, y + 4, size, size);
        }

        // With verticalShadow set, the body moves dp(2) both right and down, while the dark-theme
        // shadow stays at a fixed 4 px offset.
        int offset = verticalShadow ? UiDraw.dp(2) : 0;
        int bodyX = x + offset;
        int bodyY = y + offset;

        // границ орба
        Color border = withAlpha(UiDraw.borderColor, alpha);
        batch.setColor(border);
        orb.drawAtSize(batch, bodyX, bodyY, size, size);

        // заливка
        int inset = UiDraw.inset(4);
        // The fill fades from fillColor toward highlightColor as anim goes from 0 to 1.
        Color fill = tempColor.set(UiDraw.fillColor).lerp(UiDraw.highlightColor, anim);
        fill.a *= alpha;
        batch.setColor(fill);
        int inner = size - inset * 2;
        orb.drawAtSize(batch, bodyX + inset, bodyY + inset, inner, inner);

        // иконка + анимашка
        boolean isLight = UiDraw.isLightTheme();
        int iconImage = isLight ? ImageAssets.lightModeIcon : ImageAssets.darkModeIcon;
        Color iconColor = isLight ? UiDraw.lightColor : UiDraw.darkColor;

        // The press animation lasts 0.5 s: elapsed seconds are divided by 0.5, so 0.25 s gives
        // 0.5. When idle, the value is 1, the resting pose.
        float pressT = pressingAtNanos == 0 ? 1f : (System.nanoTime() - pressingAtNanos) / 1_000_000_000f / 0.5f;
        if (pressT >= 1f) {
            // Clearing the timestamp ends the animation, so later frames skip the clock
            // arithmetic.
            pressingAtNanos = 0;
            pressT = 1f;
        }
        float eased = FadeEffect.easeOut(pressT);
        float bouncy = FadeEffect.easeOutBack(pressT);

        float startRot = -120f;
        // The icon turns from -120° to 0 and scales from 0.4 plus 0.6 times the eased value, with
        // easeOutBack giving the scale its bounce.
        float rot = (1f - eased) * startRot;
        float maxScale = 0.6f;
        float scale = 0.4f + bouncy * maxScale;

        // The icon takes 68% of the button and is centred in it, and rotation and scale pivot
        // around the icon's centre.
        int iconSize = Math.round(size * 0.68f);
        LazyTexture icon = ImageManager.getImage(iconImage);
        batch.setColor(UiDraw.iconTint(iconImage, iconColor, alpha));
        int iconOx = (size - iconSize) / 2;
        int ox = iconSize / 2;
        icon.ensureLoaded();
        int regionWidth = icon.width;
        icon.ensureLoaded();
        icon.drawRegion(batch, bodyX + iconOx, bodyY + iconOx, ox, ox, iconSize, iconSize, scale, scale, rot, 0, regionWidth, icon.height, true);

        batch.setColor(Color.WHITE);
    }

    public final void drawPanel(SpriteBatch batch, float alpha) {
        // The panel's opacity follows anim, so it disappears when anim is near 0 even if alpha is
        // 1.
        alpha *= anim;
        if (s <= 0 || alpha <= 0.01f || UiDraw.font == null) {
            return;
        }

        String text = LanguageManager.translate(UiDraw.isLightTheme() ? "menu_theme_light" : "menu_theme_dark");

        UiDraw.glyphLayout.setText(UiDraw.font, text);
        // The panel is the text width plus dp(16), leaving dp(8) of padding on each side of the
        // label.
        int panelW = (int) Math.ceil(UiDraw.glyphLayout.width) + UiDraw.dp(16);
        int panelH = MathUtil.clampInt(
                12,
                UiDraw.font == null ? Math.round(13f * UiDraw.uiScale * UiDraw.fontScale) : (int) Math.ceil(UiDraw.font.getLineHeight()),
                UiDraw.dp(28)
        );
        // By default the panel sits dp(12) to the right of the button; when hovered, a left-side
        // position is used only if it lies at least dp(8) from the edge.
        int panelX = x + s + UiDraw.dp(12);
        if (hover) {
            int leftX = MathUtil.fitWidth(12, x, panelW);
            if (leftX >= UiDraw.dp(8)) {
                panelX = leftX;
            }
        }

        int panelY = y + s / 2 - panelH / 2;
        int border = Math.max(1, UiDraw.dp(1));

        LazyTexture pixel = ImageManager.getImage(ImageAssets.pixelImage);

        // A black drop shadow at 35% opacity is offset dp(3), then the body is drawn at 95% and
        // the border at 85%.
        batch.setColor(0, 0, 0, 0.35f * alpha);
        pixel.drawAtSize(batch, panelX + UiDraw.dp(3), panelY + UiDraw.dp(3), panelW, panelH);

        batch.setColor(withAlpha(UiDraw.panelColor, 0.95f * alpha));
        pixel.drawAtSize(batch, panelX, panelY, panelW, panelH);

        batch.setColor(withAlpha(UiDraw.borderColor, 0.85f * alpha));
        // Four strips at least one pixel thick draw the top, bottom, left and right border lines.
        pixel.drawAtSize(batch, panelX, panelY, panelW, border);
        pixel.drawAtSize(batch, panelX, panelY + panelH - border, panelW, border);
        pixel.drawAtSize(batch, panelX, panelY, border, panelH);
        pixel.drawAtSize(batch, panelX + panelW - border, panelY, border, panelH);

        UiDraw.drawLabel(panelX + UiDraw.dp(8), UiDraw.centerTextY(UiDraw.font, panelY, panelH),
                withAlpha(UiDraw.darkColor, alpha), batch, text);
        batch.setColor(Color.WHITE);
    }
}
