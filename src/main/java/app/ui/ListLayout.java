/*
 * Computes centred panel, button and list rectangles from the screen size, then passes the list
 * bounds to the attached ListView.
 */
package app.ui;

import app.editor.UiDraw;
import app.render.ListView;
import com.badlogic.gdx.graphics.Color;
import app.util.MathUtil;

public final class ListLayout {
    public static final Color titleColor = UiDraw.themeColor("9a6a1fff", "e0b45aff");

    public boolean visible;
    public boolean dirty;
    public ListView listView;
    public final Color backgroundColor = new Color();
    public String labelText = "";
    public int lastScreenWidth = -1, lastScreenHeight = -1;
    public int originX, originY, width, height;
    public int buttonX, buttonY, buttonWidth, itemHeight;

    /**
     * Releases the attached view and nulls the field, so a repeated call skips the release.
     */
    public void dispose() { visible = false; dirty = false; if (this.listView != null) { this.listView.release(); this.listView = null; } }

    /** Hides the notice and releases its view (dispose). */
    public void clear() { dispose(); }

    /** Brings the rectangles up to the screen size before drawing or hit testing (layout). */
    public void update() { layout(); }

    public void prepare() { layout(); }

    public void layout() {
        int width = UiDraw.screenWidth;
        int height = UiDraw.screenHeight;
        // Layout is recomputed only when the screen size changes; the initial -1 values force the
        // first pass, and a font change alone does not trigger one.
        if (width == lastScreenWidth && height == lastScreenHeight) return;
        lastScreenWidth = width; lastScreenHeight = height;
        this.width = MathUtil.clampSize(28, width, UiDraw.dp(780)); this.height = MathUtil.clampSize(40, height, UiDraw.dp(640));
        originX = (width - this.width) / 2; originY = (height - this.height) / 2; int buttonWidth = UiDraw.dp(180);
        this.buttonWidth = MathUtil.clampSize(40, this.width, buttonWidth);
        // Before the fonts exist, line heights fall back to 17 (or 22 for titles), multiplied by
        // density and scale.
        int lineHeight = UiDraw.dp(38); int singleLineHeight = UiDraw.font != null ? (int) Math.ceil(UiDraw.font.getLineHeight()) : Math.round(17f * UiDraw.density * UiDraw.scale);
        itemHeight = MathUtil.clampSpan(16, singleLineHeight, lineHeight);
        // The button sits at the bottom right, dp(20) from the right edge and dp(16) from the
        // bottom.
        buttonX = originX + this.width - UiDraw.dp(20) - this.buttonWidth; buttonY = originY + this.height - UiDraw.dp(16) - itemHeight;
        int sp = UiDraw.titleFont != null ? (int) Math.ceil(UiDraw.titleFont.getLineHeight()) : Math.round(22f * UiDraw.density * UiDraw.scale);
        int top = originY + sp + UiDraw.dp(26);
        // The list fills the space between the title area and the button row.
        if (listView != null) listView.setBounds(originX + UiDraw.dp(20), top, this.width - UiDraw.dp(40), MathUtil.clampBounds(8, buttonY, top));
    }
}
