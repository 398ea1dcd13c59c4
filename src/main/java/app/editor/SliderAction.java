/*
 * Action of a range slider's value button in the governments editor: opens the number dialog for
 * the maximum (side 0) or minimum (side 1) of range kind (0 taxes, 1 military spending, 2
 * conscription) of the selected form.
 */
package app.editor;

public final class SliderAction implements Runnable {
    public final GameSession screen;
    public final int kind;
    public final int side;

    public SliderAction(GameSession screen, int kind, int side) {
        this.screen = screen;
        this.kind = kind;
        this.side = side;
    }

    @Override
    public final void run() {
        screen.editRangeValue(kind, side == 0);
    }
}
