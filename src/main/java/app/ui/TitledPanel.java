/*
 * Base of the match's simple side panels: a framed panel with a title line and a column of
 * buttons (children), laid out top to bottom. Subclasses fill the rows in layoutRows.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.k_2;

import app.editor.UiDraw;
import ru.nortarex.david.cgs.game.LanguageManager;
import ui.cell.BaseActor;
import ui.cell.TextButton;

public abstract class TitledPanel extends Panel {
    /** Translation key of the title line. */
    public String titleKey;
    public int rowHeight = UiDraw.dp(44);
    public int padding = UiDraw.dp(12);

    protected TitledPanel(String titleKey) {
        this.titleKey = titleKey;
        width = Math.min(UiDraw.dp(420), Math.max(UiDraw.dp(200), UiDraw.designWidth / 3));
        height = Math.max(UiDraw.dp(200), UiDraw.designHeight - UiDraw.dp(120));
        x = UiDraw.dp(8);
        y = UiDraw.dp(60);
    }

    /** Adds a button row under the last one. */
    public TextButton addRow(String text, Color fill, Runnable action) {
        int top = y + padding * 2 + UiDraw.lineHeight(UiDraw.bodyFont) + children.size() * (rowHeight + padding / 2);
        TextButton b = new TextButton(x + padding, top, width - padding * 2, rowHeight, text,
                fill != null ? fill : UiDraw.buttonColor, Color.WHITE, action);
        b.centered = true;
        children.add(b);
        return b;
    }

    /** Rebuilds the rows for the current state. */
    public void layoutRows() {
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible && !this.visible) {
            children.clear();
            layoutRows();
        }
        super.setVisible(visible);
    }

    @Override
    public void drawContent(k_2 batch) {
        UiDraw.drawPanel(batch, x, y, width, height);
        if (titleKey != null) {
            UiDraw.drawText(x + padding, y + padding, UiDraw.titleColor, batch, LanguageManager.translate(titleKey));
        }
        for (BaseActor child : children) {
            if (child != null && child.visible) child.draw(batch, 0, 0);
        }
    }
}
