/*
 * Base of the match's simple side panels: a framed panel with a title line and a column of
 * buttons (children), laid out top to bottom. Subclasses fill the rows in layoutRows.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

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

    /** These panels' onDragged take the movement since the last event. */
    @Override
    protected boolean dragsByDelta() {
        return true;
    }

    /** Children beyond the first of rows that hold several buttons (they take no row of their own). */
    public int sharedSlots;

    /** Adds a button row under the last one. */
    public TextButton addRow(String text, Color fill, Runnable action) {
        int top = y + padding * 2 + UiDraw.lineHeight(UiDraw.bodyFont) + (children.size() - sharedSlots) * (rowHeight + padding / 2);
        TextButton b = new TextButton(x + padding, top, width - padding * 2, rowHeight, text,
                fill != null ? fill : UiDraw.buttonColor, Color.WHITE, action);
        b.centered = true;
        children.add(b);
        return b;
    }

    /** Rebuilds the rows for the current state. */
    public void layoutRows() {
    }

    /** Adds a row of buttons side by side, one for each label, under the last row. */
    public void addButtonRow(String[] texts, Runnable[] actions) {
        int first = children.size();
        int w = (width - padding * 2 - (texts.length - 1) * padding / 2) / texts.length;
        for (int i = 0; i < texts.length; i++) {
            TextButton b = new TextButton(0, 0, w, rowHeight, texts[i], UiDraw.buttonColor, Color.WHITE, actions[i]);
            b.centered = true;
            if (i == 0) {
                TextButton row = addRow(texts[i], null, actions[i]);
                row.width = w;
                continue;
            }
            BaseActor left = children.get(first);
            b.x = left.x + i * (w + padding / 2);
            b.y = left.y;
            children.add(b);
            sharedSlots++;
        }
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible && !this.visible) {
            sharedSlots = 0;
            children.clear();
            layoutRows();
        }
        super.setVisible(visible);
    }

    @Override
    public void drawContent(SpriteBatch batch) {
        UiDraw.drawPanel(batch, x, y, width, height);
        if (titleKey != null) {
            UiDraw.drawText(x + padding, y + padding, UiDraw.titleColor, batch, LanguageManager.translate(titleKey));
        }
        for (BaseActor child : children) {
            if (child != null && child.visible) child.draw(batch, 0, 0);
        }
    }
}
