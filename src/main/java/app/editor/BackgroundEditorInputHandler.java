/*
 * Turns keyboard, mouse-hover, scroll-wheel and single-pointer touch events into changes on the
 * BackgroundEditorScreen it wraps, reading that screen's button and list bounds and writing its
 * hover, pressed, scroll and selection fields. Buttons act on a press-then-release pair: touchDown
 * records which button was hit in a pressed flag, and touchUp acts only if the release lands
 * inside that same button. List touches record both a toggle target and a selection target on
 * down, let drags scroll the list, and commit on up only when the finger moved less than the tap
 * threshold. Every handler swallows input while the stage shows a modal.
 */
package app.editor;

import com.badlogic.gdx.files.FileHandle;
import app.game.SoundManager;
import app.input.InputAdapter;
import app.util.MathUtil;
import ru.nortarex.david.cgs.platform.PlatformFileChooser;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Handles input for the background editor overlay: keyboard navigation
 * (arrows to move cursor, space/enter to toggle), mouse hover, scroll,
 * touch press/drag/release for buttons and list items.
 */
public final class BackgroundEditorInputHandler extends InputAdapter {

    /**
     * Shared editor state: all layout bounds are read from it, and the flags and indices written
     * here are read back by later handlers, e.g. a pressed flag set in touchDown is consumed in
     * touchUp.
     */
    public final BackgroundEditorScreen editor;

    public BackgroundEditorInputHandler(BackgroundEditorScreen editor) {
        this.editor = editor;
    }

    @Override
    public final boolean keyDown(int keycode) {
        BackgroundEditorScreen ed = this.editor;
        // Returning true while a modal is up consumes the key, so nothing underneath reacts and
        // the modal dialog keeps exclusive input.
        if (ed.confirmDialog.active) return true;

        if (keycode == 111 || keycode == 4) { // back
            ed.projection.goBack();
            return true;
        }
        if (keycode == 20) { // down
            BackgroundEditorScreen.selectItem(ed, 1);
            return true;
        }
        if (keycode == 19) { // up
            BackgroundEditorScreen.selectItem(ed, -1);
            return true;
        }
        if (keycode == 62 || keycode == 66) { // space / enter
            BackgroundEditorScreen.toggleItem(ed, ed.selectedIndex);
            return true;
        }
        return false;
    }

    @Override
    public final boolean mouseMoved(int screenX, int screenY) {
        BackgroundEditorScreen ed = this.editor;
        if (ed.confirmDialog.active) return true;

        // All hover flags are recomputed from scratch on every move, so leaving a button clears
        // its flag without any separate exit event.
        ed.addHovered = BackgroundEditorScreen.containsPoint(
                screenX, screenY, ed.addButtonX, ed.addButtonY, ed.addButtonWidth, ed.addButtonHeight);
        ed.backHovered = BackgroundEditorScreen.containsPoint(
                screenX, screenY, ed.backButtonX, ed.backButtonY,
                ed.backButtonWidth, ed.backButtonHeight);
        ed.allOnHovered = BackgroundEditorScreen.containsPoint(
                screenX, screenY, ed.allOnButtonX, ed.allOnButtonY,
                ed.allOnButtonWidth, ed.allOnButtonHeight);
        ed.allOffHovered = BackgroundEditorScreen.containsPoint(
                screenX, screenY, ed.allOffButtonX, ed.allOffButtonY,
                ed.allOffButtonWidth, ed.allOffButtonHeight);
        ed.orderHovered = BackgroundEditorScreen.containsPoint(
                screenX, screenY, ed.orderButtonX, ed.orderButtonY,
                ed.orderButtonWidth, ed.orderButtonHeight);
        // The delete button only counts as hovered when the selected item is custom, matching
        // touchDown and touchUp, which ignore it otherwise.
        ed.deleteHovered = ed.isSelectedCustom()
                && BackgroundEditorScreen.containsPoint(
                        screenX, screenY, ed.deleteButtonX, ed.deleteButtonY,
                        ed.deleteButtonWidth, ed.deleteButtonHeight);

        // Cleared first so a pointer outside the list rectangle leaves no row hovered; the bounds
        // test below is inclusive on all four edges and uses listX2 horizontally and listY
        // vertically.
        ed.hoveredIndex = -1;
        ed.pressedIndex = BackgroundEditorScreen.indexAtPoint(ed, screenX, screenY);
        if (screenX >= ed.listX && screenX <= ed.listX + ed.listWidth) {
            if (screenY >= ed.listY && screenY <= ed.listY + ed.listHeight) {
                ed.hoveredIndex = ed.itemAt(screenY);
            }
        }
        return true;
    }

    @Override
    public final boolean scrolled(float amountX, float amountY) {
        BackgroundEditorScreen ed = this.editor;
        if (ed.confirmDialog.active) return true;
        // Wheel scrolling is skipped entirely when maxScrollOffset is zero or less, i.e. when
        // there is nothing to scroll.
        float maxOffset = ed.maxScrollOffset;
        if (maxOffset > 0f) {
            ed.scrollOffset = MathUtil.approach(
                    amountY, Theme.scale(40), ed.scrollOffset, maxOffset, 0f);
        }
        return true;
    }

    @Override
    public final boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Only the first pointer drives the editor; other pointers return false so they pass
        // through to other input processors.
        if (pointer != 0) return false;
        BackgroundEditorScreen ed = this.editor;
        if (ed.confirmDialog.active) return true;

        // Hit tests run in a fixed priority (add, back, all-on, all-off, order, delete, then list)
        // and each returns at once, so at most one pressed flag is set per touch.
        if (BackgroundEditorScreen.containsPoint(screenX, screenY,
                ed.addButtonX, ed.addButtonY, ed.addButtonWidth, ed.addButtonHeight)) {
            ed.addPressed = true;
            return true;
        }
        if (BackgroundEditorScreen.containsPoint(screenX, screenY,
                ed.backButtonX, ed.backButtonY, ed.backButtonWidth, ed.backButtonHeight)) {
            ed.backPressed = true;
            return true;
        }
        if (BackgroundEditorScreen.containsPoint(screenX, screenY,
                ed.allOnButtonX, ed.allOnButtonY, ed.allOnButtonWidth, ed.allOnButtonHeight)) {
            ed.allOnPressed = true;
            return true;
        }
        if (BackgroundEditorScreen.containsPoint(screenX, screenY,
                ed.allOffButtonX, ed.allOffButtonY, ed.allOffButtonWidth, ed.allOffButtonHeight)) {
            ed.allOffPressed = true;
            return true;
        }
        if (BackgroundEditorScreen.containsPoint(screenX, screenY,
                ed.orderButtonX, ed.orderButtonY, ed.orderButtonWidth, ed.orderButtonHeight)) {
            ed.orderPressed = true;
            return true;
        }
        if (ed.isSelectedCustom()
                && BackgroundEditorScreen.containsPoint(screenX, screenY,
                        ed.deleteButtonX, ed.deleteButtonY,
                        ed.deleteButtonWidth, ed.deleteButtonHeight)) {
            ed.deletePressed = true;
            return true;
        }
        // A touch in the list starts a possible drag and a possible tap together: downListIndex
        // (from indexAtPoint) is the toggle target, downItemIndex (from itemAt) the selection
        // target, and scrollVelocity is zeroed when the list is grabbed.
        if (screenX >= ed.listX && screenX <= ed.listX + ed.listWidth) {
            if (screenY >= ed.listY && screenY <= ed.listY + ed.listHeight) {
                ed.downItemIndex = ed.itemAt(screenY);
                ed.downListIndex = BackgroundEditorScreen.indexAtPoint(ed, screenX, screenY);
                ed.isDragging = true;
                ed.dragStartY = screenY;
                ed.dragStartOffset = ed.scrollOffset;
                ed.scrollVelocity = 0f;
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean touchDragged(int screenX, int screenY, int pointer) {
        if (pointer != 0) return false;
        BackgroundEditorScreen ed = this.editor;
        if (ed.confirmDialog.active) return true;
        // Without an active list drag, or with content that fits, the drag is not consumed.
        if (!ed.isDragging || ed.maxScrollOffset <= 0f) return false;

        // Moving the finger up scrolls down: with dragStartOffset 100 and dragStartY 500, a finger
        // at 450 gives 150, then clamped into 0..maxScrollOffset.
        ed.scrollOffset = ed.dragStartOffset + (ed.dragStartY - screenY);
        ed.scrollOffset = Math.max(0f, Math.min(ed.maxScrollOffset, ed.scrollOffset));
        // Once the finger has moved more than the scaled 10-unit threshold from where it started,
        // both pending list targets are dropped so the release scrolls rather than selects or
        // toggles.
        if (Math.abs(screenY - ed.dragStartY) > Theme.scale(10)) {
            ed.downItemIndex = -1;
            ed.downListIndex = -1;
        }
        return true;
    }

    @Override
    public final boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (pointer != 0) return false;
        BackgroundEditorScreen ed = this.editor;
        if (ed.confirmDialog.active) return true;
        // Dragging ends on any first-pointer release, whether or not a button or list item reacts.
        ed.isDragging = false;

        // Each button branch clears its flag first and acts only if the release is still inside
        // the button, so sliding off before lifting cancels the press.
        if (ed.addPressed) {
            ed.addPressed = false;
            if (BackgroundEditorScreen.containsPoint(screenX, screenY,
                    ed.addButtonX, ed.addButtonY, ed.addButtonWidth, ed.addButtonHeight)) {
                // With no projection or no file chooser the add button does nothing; the chosen
                // image is handled later by BackgroundImagePickerCallback.
                PlatformFileChooser fileChooser = ed.projection != null
                        ? ed.projection.fileChooser : null;
                if (fileChooser != null) {
                    fileChooser.pickImage(new BackgroundImagePickerCallback(ed));
                }
            }
            return true;
        }
        if (ed.backPressed) {
            ed.backPressed = false;
            if (BackgroundEditorScreen.containsPoint(screenX, screenY,
                    ed.backButtonX, ed.backButtonY, ed.backButtonWidth, ed.backButtonHeight)) {
                SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                ed.projection.goBack();
            }
            return true;
        }
        if (ed.allOnPressed) {
            ed.allOnPressed = false;
            if (BackgroundEditorScreen.containsPoint(screenX, screenY,
                    ed.allOnButtonX, ed.allOnButtonY,
                    ed.allOnButtonWidth, ed.allOnButtonHeight)) {
                BackgroundEditorScreen.setAllEnabled(ed, true);
            }
            return true;
        }
        if (ed.allOffPressed) {
            ed.allOffPressed = false;
            if (BackgroundEditorScreen.containsPoint(screenX, screenY,
                    ed.allOffButtonX, ed.allOffButtonY,
                    ed.allOffButtonWidth, ed.allOffButtonHeight)) {
                BackgroundEditorScreen.setAllEnabled(ed, false);
            }
            return true;
        }
        if (ed.orderPressed) {
            ed.orderPressed = false;
            if (BackgroundEditorScreen.containsPoint(screenX, screenY,
                    ed.orderButtonX, ed.orderButtonY,
                    ed.orderButtonWidth, ed.orderButtonHeight)) {
                GameSettings settings = GameSettings.getInstance();
                // Flips the order setting between 0 and 1; any value other than 0 becomes 0.
                int next = settings.menuBackgroundOrder == 0 ? 1 : 0;
                if (next < 0 || next > 1) next = 0;
                settings.menuBackgroundOrder = next;
                SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
            }
            return true;
        }
        if (ed.deletePressed) {
            ed.deletePressed = false;
            if (BackgroundEditorScreen.containsPoint(screenX, screenY,
                    ed.deleteButtonX, ed.deleteButtonY,
                    ed.deleteButtonWidth, ed.deleteButtonHeight)
                    && ed.isSelectedCustom() && ed.isSelectedCustom()) {
                // Deletion is not done here: the selected item's file goes to a confirmation
                // dialog whose BackgroundDeleteCallback receives the editor and file, and the
                // message is formatted with the image file's name.
                FileHandle file = ((BackgroundEditorScreen.BackgroundItem) ed.items.get(ed.selectedIndex)).file;
                String title = LanguageManager.translate("bgedit_delete_title");
                String msg = LanguageManager.format("bgedit_delete_msg", file.name());
                ed.confirmDialog.showConfirm(title, msg,
                        new BackgroundDeleteCallback(ed, file));
            }
            return true;
        }

        // Tap detection compares against dragStartY, which is only set by a touch that began in
        // the list.
        boolean isTap = Math.abs(screenY - ed.dragStartY) < Theme.scale(10);
        // Toggling needs the release to land on the same indexAtPoint result as the press; it also
        // selects that entry and reloads the preview, then returns early so the plain selection
        // below does not run too.
        if (ed.downListIndex >= 0 && isTap) {
            int releaseIdx = BackgroundEditorScreen.indexAtPoint(ed, screenX, screenY);
            if (releaseIdx == ed.downListIndex) {
                ed.selectedIndex = ed.downListIndex;
                BackgroundEditorScreen.toggleItem(ed, ed.downListIndex);
                ed.loadPreview();
                ed.downItemIndex = -1;
                ed.downListIndex = -1;
                return true;
            }
        }
        // Fallback when the toggle target was dropped or the release landed elsewhere: the row
        // from itemAt is selected with a click sound, without toggling.
        if (ed.downItemIndex >= 0 && isTap) {
            ed.selectedIndex = ed.downItemIndex;
            ed.loadPreview();
            SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        }
        // Both pending targets are cleared on every path so a later release cannot act on a stale
        // press.
        ed.downItemIndex = -1;
        ed.downListIndex = -1;
        return true;
    }
}
