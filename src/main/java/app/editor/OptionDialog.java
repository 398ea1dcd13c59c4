/*
 * The map's OK/Cancel dialog: the confirm dialog (app.ui.ConfirmDialog) under the names the map's
 * input reads it by (shown, okX/okY, cancelX/cancelY, hoveredButton, content as a Content), with
 * the touch handling a modal needs. The names are kept in step with the dialog's own fields in
 * show, hide and draw, so they hold the rectangles of the last drawn frame as the dialog's do.
 */
package app.editor;

import app.ui.ConfirmDialog;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public class OptionDialog extends ConfirmDialog {
    /** Content a caller may give the dialog; ButtonContent also follows the pointer. */
    public interface Content extends ConfirmDialog.DialogContent {
    }

    public interface ButtonContent extends Content {
        void mouseMoved(int x, int y);
    }

    /** True from show to hide (= active). */
    public boolean shown;
    /** The content when it is a {@link Content}, else null (the dialog's own field is ConfirmDialog.content). */
    public Content content;
    /** OK is the dialog's confirm button (index 0, on the right), Cancel its cancel button (index 1). */
    public int okX, okY, cancelX, cancelY;
    /** The button under the pointer: 0 OK, 1 Cancel, -1 none; drawn as the focused button. */
    public int hoveredButton = -1;
    private int lastHovered = -1;

    @Override
    public void show(String title, String message, String confirmLabel, String cancelLabel, Runnable onConfirm, Runnable onCancel) {
        super.show(title, message, confirmLabel, cancelLabel, onConfirm, onCancel);
        shown = true;
        pressSeen = false;
        hoveredButton = lastHovered = -1;
        sync();
    }

    @Override
    public void hide() {
        super.hide();
        shown = false;
        hoveredButton = lastHovered = -1;
    }

    @Override
    public void draw(SpriteBatch batch) {
        if (hoveredButton != lastHovered) {
            focusedButton = lastHovered = hoveredButton;
        }
        super.draw(batch);
        sync();
    }

    private void sync() {
        shown = active;
        ConfirmDialog.DialogContent own = ((ConfirmDialog) this).content;
        content = own instanceof Content ? (Content) own : null;
        okX = secondButtonX;
        okY = secondButtonY;
        cancelX = firstButtonX;
        cancelY = firstButtonY;
    }

    public boolean isShowing() {
        return active;
    }

    /** The button at the point: 0 OK, 1 Cancel, -1 none. */
    public int buttonAt(int x, int y) {
        if (x >= okX && x <= okX + buttonWidth && y >= okY && y <= okY + buttonHeight) return 0;
        if (x >= cancelX && x <= cancelX + buttonWidth && y >= cancelY && y <= cancelY + buttonHeight) return 1;
        return -1;
    }

    /** A press went down while the dialog was up (the release of a press that opened it does nothing). */
    private boolean pressSeen;

    public void touchDown(int x, int y) {
        if (!active) return;
        pressSeen = true;
        ConfirmDialog.DialogContent own = ((ConfirmDialog) this).content;
        if (own instanceof ConfirmDialog.PointerListener && ((ConfirmDialog.PointerListener) own).onTouchDown(x, y)) return;
        pressedButton = buttonAt(x, y);
    }

    public void touchDragged(int x, int y) {
        ConfirmDialog.DialogContent own = ((ConfirmDialog) this).content;
        if (active && own instanceof ConfirmDialog.PointerListener) ((ConfirmDialog.PointerListener) own).onTouchDragged(x, y);
    }

    /**
     * A release on the pressed button runs it: OK (when the condition allows) hides the dialog and
     * runs onConfirm, Cancel hides it and runs onCancel. A release outside the dialog cancels it
     * when it is dismissible.
     */
    public void touchUp(int x, int y) {
        if (!active) return;
        ConfirmDialog.DialogContent own = ((ConfirmDialog) this).content;
        if (own instanceof ConfirmDialog.PointerListener && ((ConfirmDialog.PointerListener) own).onTouchUp(x, y)) return;
        int button = buttonAt(x, y);
        int pressed = pressedButton;
        pressedButton = -1;
        if (!pressSeen) return;
        pressSeen = false;
        Runnable action;
        if (button == 0 && pressed == 0) {
            if (condition != null && !condition.isEnabled()) return;
            action = onConfirm;
        } else if (button == 1 && pressed == 1) {
            action = onCancel;
        } else if (dismissible && pressed == -1 && !(x >= dialogX && x <= dialogX + dialogWidth && y >= dialogY && y <= dialogY + dialogHeight)) {
            action = onCancel;
        } else {
            return;
        }
        hide();
        if (action != null) action.run();
    }
}
