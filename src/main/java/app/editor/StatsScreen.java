/*
 * The statistics screen (OverlayScreen) under the names its input adapter (ScreenInputAdapter kind
 * 6) and its button tasks use: the list's scroller and rectangle, the line height, the button
 * panel and the game. The layout values are read from the overlay after each frame.
 */
package app.editor;

import app.editor2.FlingScroller;
import app.ui.Panel;

public class StatsScreen extends OverlayScreen {
    public final FlingScroller scroll = scroller;
    public final GameContext app;
    public Panel menu;
    public int listX, listY, listWidth, listHeight;
    public float lineHeight;
    /** A list drag is running. */
    public boolean dragging;

    public StatsScreen(GameContext game) {
        super(game);
        this.app = game;
        pull();
    }

    private void pull() {
        menu = buttonPanel;
        listX = clipX;
        listY = clipY;
        listWidth = clipWidth;
        listHeight = clipHeight;
        lineHeight = rowHeight;
    }

    @Override
    public void render(float deltaTime) {
        super.render(deltaTime);
        pull();
    }
}
