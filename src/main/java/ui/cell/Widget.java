/*
 * A UI cell placed on a screen: the actor base (position, size, visibility, text and the two
 * animation channels of BaseActor) under the name the item buttons and screens give it.
 */
package ui.cell;

public class Widget extends BaseActor {

    public Widget(int x, int y, int width, int height, boolean interactive, boolean visible) {
        super(x, y, width, height, interactive, visible);
    }
}
