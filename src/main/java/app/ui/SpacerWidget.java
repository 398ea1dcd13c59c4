/*
 * An actor that takes up a rectangle but draws nothing, and reports its rowHeight through
 * getIndex.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ui.cell.BaseActor;

/** Widget that draws nothing. */
public final class SpacerWidget extends BaseActor {
    public final int rowHeight;

    public SpacerWidget(final int x, final int y, final int width, final int height, final int rowHeight) {
        super(x, y, width, height, false, true);
        this.rowHeight = rowHeight;
    }

    @Override
    public final void draw(final SpriteBatch batch, final int parentAlpha, final int parentWidth) {
    }

    @Override
    public final int getIndex() {
        // Returns the rowHeight given at construction.
        return this.rowHeight;
    }
}
