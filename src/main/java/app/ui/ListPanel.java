/*
 * Draws a dark translucent panel with a drop shadow, a title bar strip and an accent line, then
 * draws its visible children on top. Nothing is drawn unless the panel is active, and closePanel
 * only hides it.
 */
package app.ui;

import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.UiDraw;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ui.cell.BaseActor;
import ui.cell.ProgressBar;

public final class ListPanel extends Panel {
    public static final Color panelBackground = new Color(0.07f, 0.07f, 0.15f, 0.96f);
    public static final Color borderColor = new Color(0.10f, 0.10f, 0.22f, 1f);
    public static final Color titleColor = new Color(0.95f, 0.95f, 1f, 1f);
    public static final Color mutedColor = new Color(0.50f, 0.50f, 0.60f, 1f);
    public static final Color accentColor = new Color(0.00f, 0.85f, 1.00f, 1f);
    public static final Color highlightColor = new Color(0.30f, 0.15f, 0.85f, 0.9f);
    public static final Color trackColor = new Color(0.15f, 0.15f, 0.25f, 1f);
    public static final Color linkColor = new Color(0.3f, 0.7f, 1f, 1f);

    public ProgressBar container;

    public void closePanel() {
        setVisible(false);
    }

    @Override
    public void drawContent(SpriteBatch batch) {
        if (!isActive()) return;
        // Title bar height; the accent line is drawn right at the bar's bottom edge.
        int titleH = UiDraw.dp(32);
        
        // Тени и фон
        int x = this.x, y = this.y, w = this.width, h = this.height;
        Color bg = panelBackground;
        Color stroke = borderColor;
        Color topline = new Color(0.30f, 0.60f, 1.0f, 0.6f);
        
        // Тень
        batch.setColor(0f, 0f, 0f, 0.4f);
        // The shadow is the full panel rectangle offset by 3 px on both axes; it is drawn first so
        // the panel covers all of it except the offset strips.
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x + 3, y + 3, w, h);
        
        // Фон панели  
        UiDraw.drawPanel(batch, x, y, w, h, bg, new Color(0.25f, 0.20f, 0.50f, 0.5f), 1);
        
        // Заголовок
        batch.setColor(stroke);
        // The title bar is inset by 1 px on each side within the panel.
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x + 1, y + 1, w - 2, titleH);
        batch.setColor(topline);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x + 1, y + titleH, w - 2, 2);

        // Контент
        batch.setColor(Color.WHITE);

        batch.setColor(Color.WHITE);
        for (BaseActor ch : children) {
            // Children get a zero offset, so their own coordinates are used unchanged; null and
            // hidden children are skipped.
            if (ch != null && ch.visible) ch.draw(batch, 0, 0);
        }
    }



    @Override
    public boolean isBlocking() { 
        setVisible(false);
        return true; 
    }


}
