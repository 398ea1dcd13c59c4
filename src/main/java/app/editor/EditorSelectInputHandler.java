/*
 * Routes key, wheel and pointer events to an EditorSelectScreen by writing its fields directly.
 * Every handler returns true while the screen reports busy, so input is consumed but ignored.
 * Touch input follows a three-step protocol on pointer 0 only. touchDown records a pressed button
 * in pendingDialog, or starts a list drag or a detail-panel drag. touchDragged moves the scroll
 * and cancels the press or row once motion passes dp(10). touchUp runs the button action or opens
 * the tapped row, then clears both drag flags.
 */
package app.editor;

import app.game.SoundManager;
import app.util.MathUtil;
import ru.nortarex.david.cgs.game.LanguageManager;
import app.input.InputAdapter;
import com.badlogic.gdx.Gdx;

public final class EditorSelectInputHandler extends InputAdapter {
    public final EditorSelectScreen editor;

    public EditorSelectInputHandler(EditorSelectScreen owner) { this.editor = owner; }

    @Override public boolean keyDown(int keycode) {
        EditorSelectScreen s = editor;
        if (s.isBusy()) return true;
        GameContext ctx = s.gameContext;
        switch (keycode) {
            case 4: case 111: // back, escape
                // The first back press only clears a non-empty search and refilters. Only when the
                // search is already empty does a press play the click and go back.
                if (s.searchText != null && !s.searchText.isEmpty()) {
                    s.searchText = "";
                    s.applyFilter(); s.layout();
                } else {
                    SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                    ctx.goBack();
                }
                return true;
            case 34: // F opens the search dialog
                s.backgroundPanel.open(
                        LanguageManager.translate("editor_search_title"),
                        s.searchText != null ? s.searchText : "",
                        LanguageManager.translate("editor_search_hint"),
                        new EditorSearchCallback(s));
                return true;
            case 19: EditorSelectScreen.scrollToIndex(s, -1); return true; // up
            case 20: EditorSelectScreen.scrollToIndex(s, 1);  return true; // down
            case 66: case 160: // enter, numpad enter
                // Enter does nothing when no mod is selected. transitionPending is set before the
                // factory is posted.
                if (s.selectedMod != null) {
                    ctx.transitionPending = true;
                    ctx.post(new ActionScreenFactory(ctx, s.selectedMod, 0));
                }
                return true;
            default: return false;
        }
    }

    @Override public boolean mouseMoved(int screenX, int screenY) {
        EditorSelectScreen s = editor;
        if (s.isBusy()) return true;
        // Hover is reset on every move, so at most one button or one row ends up highlighted.
        // Buttons are checked first and win over list rows.
        for (EditorSelectScreen.MenuButton b : s.placedButtons) b.hovered = false;
        for (EditorSelectScreen.MenuButton b : s.buttons) b.hovered = false;
        s.hoveredRow = -1;
        EditorSelectScreen.MenuButton hit = EditorSelectScreen.findButtonAt(s, screenX, screenY);
        if (hit != null) { hit.hovered = true; return true; }
        if (screenX >= s.listLeft && screenX <= s.listLeft + s.listInnerWidth
                && screenY >= s.listTop && screenY <= s.listTop + s.listViewHeight) {
            int idx = EditorSelectScreen.entryIndexAt(s, screenY);
            // entryIndexAt can yield an index past the filtered list, for example in empty space
            // below the last row. The range check leaves hoveredRow at -1 there.
            if (idx >= 0 && idx < s.filteredMods.size()) s.hoveredRow = idx;
        }
        return true;
    }

    @Override public boolean scrolled(float amountX, float amountY) {
        EditorSelectScreen s = editor;
        if (s.isBusy()) return true;
        // Only the sign of amountY is used, so any wheel delta moves one step of dp(80).
        float direction = Math.signum(amountY);
        int mx = Gdx.input.getX();
        int my = Gdx.input.getY();
        boolean overDetail = mx >= s.detailX && mx <= s.detailX + s.detailWidth
                && my >= s.detailY && my <= s.detailY + s.detailHeight;
        // The detail panel scrolls only when it is under the cursor and has something to scroll.
        // Otherwise the wheel scrolls the list, even over the detail panel.
        if (overDetail && s.detailMaxScroll > 0) {
            s.detailScroll = MathUtil.stepToward(direction, UiDraw.dp(80), s.detailScroll, s.detailMaxScroll, 0);
            s.applyScrollOffset();
        } else {
            s.scrollOffset = MathUtil.stepToward(direction, UiDraw.dp(80), s.scrollOffset, s.maxScroll, 0);
            s.scrollVelocity = 0;
        }
        return true;
    }

    @Override public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Returning false for other pointers leaves extra fingers unhandled here.
        if (pointer != 0) return false;
        EditorSelectScreen s = editor;
        if (s.isBusy()) return true;
        EditorSelectScreen.MenuButton hit = EditorSelectScreen.findButtonAt(s, screenX, screenY);
        // The press is only recorded here. The action runs in touchUp if the release lands on the
        // same button.
        if (hit != null) { hit.pressed = true; s.pendingDialog = hit; return true; }
        if (screenX >= s.listLeft && screenX <= s.listLeft + s.listInnerWidth
                && screenY >= s.listTop && screenY <= s.listTop + s.listViewHeight) {
            int idx = EditorSelectScreen.entryIndexAt(s, screenY);
            // A touch on the list picks the row tentatively and snapshots the drag start. A touch
            // below the rows gives -1 but still starts a drag.
            s.selectedRow = (idx >= 0 && idx < s.filteredMods.size()) ? idx : -1;
            s.scrollLocked = true;
            s.dragStartY = screenY;
            s.dragStartScroll = s.scrollOffset;
            s.scrollVelocity = 0;
            return true;
        }
        if (screenX >= s.detailX && screenX <= s.detailX + s.detailWidth
                && screenY >= s.detailY && screenY <= s.detailY + s.detailHeight && s.detailMaxScroll > 0) {
            s.detailDragging = true;
            s.detailDragStartY = screenY;
            s.detailDragStartScroll = s.detailScroll;
        }
        return true;
    }

    @Override public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (pointer != 0) return false;
        EditorSelectScreen s = editor;
        if (s.isBusy()) return true;
        if (s.scrollLocked && s.maxScroll > 0) {
            // Example: dragStartScroll 100 and a finger 30 px above dragStartY give 130, clamped
            // to [0, maxScroll]. With maxScroll 0 this branch is skipped entirely.
            s.scrollOffset = Math.max(0, Math.min(s.maxScroll, s.dragStartScroll + (s.dragStartY - screenY)));
            // Past the dp(10) threshold the gesture counts as a scroll, so the tentative row is
            // dropped and touchUp will not open it.
            if (Math.abs(screenY - s.dragStartY) > UiDraw.dp(10)) s.selectedRow = -1;
            return true;
        }
        if (s.detailDragging) {
            s.detailScroll = s.detailDragStartScroll + (s.detailDragStartY - screenY);
            s.detailScroll = Math.max(0, Math.min(s.detailMaxScroll, s.detailScroll));
            s.applyScrollOffset();
            // A real drag on the detail panel cancels every pressed button, so releasing does not
            // fire an action.
            if (Math.abs(screenY - s.detailDragStartY) > UiDraw.dp(10)) {
                for (EditorSelectScreen.MenuButton b : s.placedButtons) b.pressed = false;
                for (EditorSelectScreen.MenuButton b : s.buttons) b.pressed = false;
                s.pendingDialog = null;
            }
            return true;
        }
        // Sliding off the pressed button cancels it for good. Sliding back on does not re-arm it.
        if (s.pendingDialog != null
                && !EditorSelectScreen.pointInRect(screenX, screenY,
                s.pendingDialog.x, s.pendingDialog.y, s.pendingDialog.width, s.pendingDialog.height)) {
            s.pendingDialog.pressed = false;
            s.pendingDialog = null;
        }
        return false;
    }

    @Override public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (pointer != 0) return false;
        EditorSelectScreen s = editor;
        if (s.isBusy()) return true;
        EditorSelectScreen.MenuButton target = s.pendingDialog;
        if (target != null) {
            target.pressed = false;
            s.pendingDialog = null;
            // the action fires only when released over the same enabled button
            if (EditorSelectScreen.pointInRect(screenX, screenY, target.x, target.y, target.width, target.height)
                    && target.enabled) {
                Runnable action = target.action;
                SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                action.run();
            }
            // The drag flags are cleared here too, because this branch returns before the common
            // reset below.
            s.scrollLocked = false;
            s.detailDragging = false;
            return true;
        }
        if (s.selectedRow != -1) {
            // a short tap without dragging opens the row
            if (Math.abs(screenY - s.dragStartY) < UiDraw.dp(10)) {
                // This re-check guards against the filtered list shrinking between touchDown and
                // touchUp.
                if (s.selectedRow < s.filteredMods.size()) {
                    SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                    s.selectMod(s.filteredMods.get(s.selectedRow));
                }
            }
            s.selectedRow = -1;
        }
        s.scrollLocked = false;
        s.detailDragging = false;
        return true;
    }
}
