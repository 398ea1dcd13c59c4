/*
 * Routes keyboard, mouse-wheel and touch input to an EventEditor, checking its modes in a fixed
 * order: a pending-changes guard, then the option dialog, the search overlay (active), the graph
 * view (dirty2), and finally the event list and detail panel. Touch handling is a small state
 * machine: touchDown records the start point and picks a drag mode in rowPadding, touchDragged
 * turns movement into scrolling or panning, and touchUp fires a widget's action only if the press
 * never became a drag. The start Y, last X/Y and the scroll value at press time are kept in
 * dragIndex, columnPadding, gridOffset and dragOffset.
 */
package app.editor;

import app.core.AppSupport;
import app.editor2.WidgetPanel;
import app.input.InputAdapter;
import app.util.ScrollMath;

import java.util.ArrayList;

import ru.nortarex.david.cgs.game.LanguageManager;
import app.util.MathUtil;

public final class EditorInputHandler extends InputAdapter {
    public final EventEditor editor;

    public EditorInputHandler(EventEditor editor) {
        this.editor = editor;
    }

    @Override
    public final boolean keyDown(int keycode) {
      	EventEditor ed = this.editor;
        // While changes are pending, keyboard events are passed on unconsumed, but the touch
        // handlers below swallow them by returning true.
        if (EventEditor.hasPendingChanges(ed)) return false;

        // Force consume BACK (4) and ESCAPE (111)
        if (keycode == 111 || keycode == 4) {
            // Back/Escape closes only the topmost layer: the option dialog, then the overlay
            // (clearing a non-empty filter first, resetting on the next press), then the graph
            // view, and only after that asks to leave the editor.
            if (ed.optionDialog.active) {
                ed.optionDialog.active = false;
                ed.optionDialog.listener = null;
                ed.optionDialog.pressedIndex = -1;
                ed.optionDialog.hoveredIndex = -1;
                ed.optionDialog.dragging = false;
                ed.optionDialog.transition.reset();
            } else if (ed.active) {
                if (!ed.hintText.isEmpty()) { ed.hintText = ""; ed.filterItems(); }
                else { ed.reset(); }
            } else if (ed.dirty2) {
                ed.dirty2 = false;
            } else {
                ed.confirmExit();
            }
            return true; // Consume event
        }

        // While the overlay is open, only Backspace and Enter are handled here; other keys go
        // unconsumed, so printable characters reach keyTyped.
        if (ed.active) {
            if (keycode == 67) { // BACKSPACE
                if (!ed.hintText.isEmpty()) {
                    ed.hintText = com.esotericsoftware.kryonet.a_2.f(1, 0, ed.hintText);
                    ed.glowAmount = 0f;
                    ed.filterItems();
                }
                return true;
            }
            if (keycode == 66 || keycode == 160) { // ENTER
                // In single-select mode, Enter picks an item only when exactly one filtered choice
                // has a non-null key. With clipboard [3, 5] where only choice 5 has a key, this
                // calls handleAction(5, 0, "ov_item"); if both have keys, nothing is picked.
                if (!ed.multiSelect) {
                    // Pick the item only if exactly one choice has a key
                    int validOnly = -1;
                    // clipboard holds indices into pendingActions for the currently filtered
                    // choices.
                    for (int i = 0; i < ed.clipboard.size(); i++) {
                        EventEditor.Choice c = ed.pendingActions.get(ed.clipboard.get(i));
                        if (c.key != null) {
                            if (validOnly >= 0) { validOnly = -1; break; }
                            validOnly = ed.clipboard.get(i);
                        }
                    }
                    // Enter is consumed even when no single item qualifies.
                    if (validOnly >= 0) ed.handleAction(validOnly, 0, "ov_item");
                    return true;
                } else {
                    ed.handleAction(0, 0, "ov_confirm"); // Multi-select confirm
                    return true;
                }
            }
            return false;
        }

		// Either the left or the right Ctrl/Shift key counts.
		boolean ctrl = AppSupport.inputHandler.isKeyPressed(129) || AppSupport.inputHandler.isKeyPressed(130);
		boolean shift = AppSupport.inputHandler.isKeyPressed(59) || AppSupport.inputHandler.isKeyPressed(60);

		// Ctrl shortcuts are checked before the option-dialog and graph-view checks below, so they
		// work in those states too; unlisted Ctrl combinations return false.
		if (ctrl) {
			switch (keycode) {
				case 47: // Ctrl+S
					// The dirty flag and the saved message depend on save returning true; a failed
					// save leaves the editor marked as changed.
					if (ed.document.save(ed.layoutConfig.directory)) {
						ed.dirty = false;
						ed.showMessage(LanguageManager.translate("eved_saved"));
					}
					break;
				case 8:  case 9:  case 10: 
				case 11: case 12: // Ctrl+1..5
					// Convert 8/9/10/11/12 to 0/1/2/3/4
					// 8-8=0, 9-8=1, ...
					ed.rowGap = keycode - 8;
					ed.scrollY = 0f;
					break;
				case 53: // Ctrl+Y
					ed.redo();
					break;
				case 54: // Ctrl+Z (or Ctrl+Shift+Z)
					if (shift) ed.redo();
					else ed.undo();
					break;
					
				case 34: // Ctrl+F (Find/Search)
					String hint = LanguageManager.translate("eved_search");
					NameInputListener inputListener = new NameInputListener(ed);
					// Opens the text-input bar with the current search text, and NameInputListener
					// receives the result.
					ed.buttonBar.open(hint, ed.searchText2, "", inputListener);
					break;
					
				case 42: // Ctrl+N
					ed.addEvent();
					break;
					
				case 32: // Ctrl+D
					ed.duplicateEvent();
					break;
					
				default:
					return false;
			}
			return true;
		}

        // Plain arrow and delete keys are ignored while the option dialog or graph view is open.
        if (ed.optionDialog.active) return false;
        if (ed.dirty2) return false;

		switch (keycode) {
            case 19:
            case 20: { // ARROW UP / DOWN
                // entries holds the visible event indices in display order, and moves step through
                // that list rather than through raw indices.
                int dir = (keycode == 20) ? 1 : -1;
                ArrayList<Integer> vis = ed.entries;
                if (vis.isEmpty()) break;
                int cur = vis.indexOf((Integer)ed.selectedIndex);
                // With no current selection in the list, Down starts at the first entry and Up at
                // the last. With entries [2, 7, 9] and selection 7, Up selects 2.
                int next = (cur < 0) ? (dir > 0 ? 0 : vis.size() - 1) : cur + dir;
                // Moving past either end leaves the selection unchanged, so there is no
                // wrap-around.
                if (next >= 0 && next < vis.size()) {
                    ed.selectedIndex = vis.get(next);
                    ed.cursor = 0;
                    ed.scrollY = 0;
                    ed.scrollToEvent(ed.selectedIndex);
                }
                break;
            } case 112: { // DEL
                // Asks for confirmation before deleting, and only when an event is selected.
                int sel = ed.selectedIndex;
                if (sel >= 0) ed.confirmDeleteEvent(sel);
                break;
            } default:
                return false;
        }
        return true;
    }

    @Override
    public final boolean keyTyped(char c) {
      	EventEditor ed = this.editor;
        if (EventEditor.hasPendingChanges(ed)) return false;

        // Takes only characters at or above 32 except 127, so control characters are not added to
        // the filter; each accepted one resets the overlay scroll to 0 and refilters.
        if (ed.active && (int)c >= 32 && c != 127) {
            ed.hintText += String.valueOf(c);
            ed.glowAmount = 0f;
            ed.filterItems();
            return true;
        }
        return false;
    }

    @Override
    public final boolean mouseMoved(int screenX, int screenY) {
      	EventEditor ed = this.editor;
        if (EventEditor.hasPendingChanges(ed)) return false;

        if (ed.optionDialog.active) {
            // Hover is tracked only within the dialog while it is open, and the event is consumed.
            if (ed.optionDialog.active) { ed.optionDialog.hoveredIndex = ed.optionDialog.optionIndexAt(screenX, screenY); }
            return true;
        }
        // Outside the dialog, hover is updated but the event is returned unconsumed.
        WidgetPanel.HitRegion hit = ed.widgets.findRegionAt(screenX, screenY);
        ed.widgets.setHoverRegion(hit);
        return false;
    }

    @Override
    public final boolean scrolled(float amountX, float amountY) {
      	EventEditor ed = this.editor;
        if (EventEditor.hasPendingChanges(ed)) return false;

        // The dialog decides for itself whether a wheel event is consumed.
        if (ed.optionDialog.active) return ed.optionDialog.updateScroll(amountY);
        int mx = AppSupport.inputHandler.getX();
        int my = AppSupport.inputHandler.getY();
        ed.widgets.setHoverRegion(null);
        if (ed.active) {
            // Every scroll target moves in steps of dp(46) per wheel unit, bounded by that
            // target's own maximum and 0.
            ed.glowAmount = ScrollMath.applyScroll(amountY, UiDraw.dp(46), ed.glowAmount, ed.overlayScrollMax, 0f);
        } else if (ed.dirty2) {
            // In the graph view the wheel zooms only when the pointer is over the graph, using the
            // pointer position as the anchor.
            if (EventEditor.isInsideRect(mx, my, ed.graphLeft, ed.graphTop, ed.graphWidth, ed.graphHeight)) {
                // Scroll Up/Down = Zoom around Mouse
                ed.bounds.zoomAt(mx, amountY, my);
            }
        } else if (EventEditor.isInsideRect(mx, my, ed.listAreaLeft, ed.listAreaTop, ed.listAreaWidth, ed.buttonX)) {
            // The list's scroll limit is held in dragStartY.
            ed.listScroll = ScrollMath.applyScroll(amountY, UiDraw.dp(46), ed.listScroll, ed.dragStartY, 0f);
        } else {
            // Any position outside the list scrolls the detail panel.
            ed.scrollY = ScrollMath.applyScroll(amountY, UiDraw.dp(46), ed.scrollY, ed.maxScrollY, 0f);
        }
        return true;
    }

    @Override
    public final boolean touchDown(int screenX, int screenY, int pointer, int button) {
      	EventEditor ed = this.editor;
        // While changes are pending, touches are swallowed so nothing behind them reacts.
        if (EventEditor.hasPendingChanges(ed)) return true;

        if (ed.optionDialog.active) { ed.optionDialog.touchDown(screenX, screenY); return true; }
        // A touch on a widget starts as a press with drag mode 0, so nothing scrolls until
        // touchDragged sees enough movement to cancel the press.
        WidgetPanel.HitRegion hit = ed.widgets.findRegionAt(screenX, screenY);
        if (hit != null) {
            ed.widgets.setPressed(hit);
            ed.rowPadding = 0;
            ed.dragIndex = screenY;
            ed.columnPadding = screenX;
            ed.gridOffset = screenY;
            return true;
        }
        // Touch-down Y is kept in dragIndex and the latest X/Y in columnPadding/gridOffset:
        // dragIndex drives vertical scroll deltas and the other two drive panning.
        ed.widgets.clearPressed();
        ed.dragIndex = screenY;
        ed.columnPadding = screenX;
        ed.gridOffset = screenY;
        if (ed.active) {
            // Drag modes: 1 list, 2 detail, 3 overlay, 4 graph pan, 0 none; dragOffset stores the
            // scroll value at press time so drags move relative to it.
            ed.rowPadding = EventEditor.isInsideRect(screenX, screenY, ed.dropdownWidth, ed.graphInnerTop, ed.cursorX, ed.cursorY) ? 3 : 0;
            ed.dragOffset = ed.glowAmount;
        } else if (ed.dirty2) {
            ed.rowPadding = EventEditor.isInsideRect(screenX, screenY, ed.graphLeft, ed.graphTop, ed.graphWidth, ed.graphHeight) ? 4 : 0;
        } else if (EventEditor.isInsideRect(screenX, screenY, ed.listAreaLeft, ed.listAreaTop, ed.listAreaWidth, ed.buttonX)) {
            ed.rowPadding = 1;
            ed.dragOffset = ed.listScroll;
        } else if (EventEditor.isInsideRect(screenX, screenY, ed.contentLeft, ed.detailBottom, ed.contentWidth, ed.bottomPanelHeight)) {
            ed.rowPadding = 2;
            ed.dragOffset = ed.scrollY;
        } else {
            ed.rowPadding = 0;
        }
        return true;
    }

    @Override
    public final boolean touchDragged(int screenX, int screenY, int pointer) {
      	EventEditor ed = this.editor;
        if (EventEditor.hasPendingChanges(ed)) return true;

        if (ed.optionDialog.active) { ed.optionDialog.touchDragged(screenY); return true; }
        // Positive when the finger moves up: pressed at y=500 and now at 420 gives dragY=80.
        int dragY = ed.dragIndex - screenY;

        // The graph view pans using movement since the last event, and never uses the dragY scroll
        // path below.
        if (ed.dirty2 && !ed.active) {
            // Pan logic
            if (ed.widgets.isPressed()) {
                // Moving more than dp(10) in either axis turns a widget press into a pan.
                if (Math.abs(dragY) > UiDraw.dp(10) || Math.abs(screenX - ed.columnPadding) > UiDraw.dp(10)) {
                    ed.widgets.clearPressed();
                    ed.rowPadding = 4;
                }
            }
            if (ed.rowPadding == 4) {
                float dx = screenX - ed.columnPadding;
                float dy = screenY - ed.gridOffset;
                // Convert pixel drag to world units
                float scale = Math.max(0.01f, ed.bounds.getScale());
                ed.bounds.offsetX -= dx / scale;
                ed.bounds.offsetY -= dy / scale;
                ed.bounds.clampOffset();
            }
            // The current point becomes the base for the next delta, so panning is incremental.
            // While a widget is still pressed the press point is kept, so the threshold sees total movement.
            if (!ed.widgets.isPressed()) {
                ed.columnPadding = screenX;
                ed.gridOffset = screenY;
            }
            return true;
        }

        // A widget press becomes a scroll only after a vertical move of more than dp(10); the
        // target is chosen from where the finger is now.
        if (ed.widgets.isPressed() && Math.abs(dragY) > UiDraw.dp(10)) {
            ed.widgets.clearPressed();
            // Determine drag target
            if (ed.active) { ed.rowPadding = 3; ed.dragOffset = ed.glowAmount; }
            else if (EventEditor.isInsideRect(screenX, screenY, ed.listAreaLeft, ed.listAreaTop, ed.listAreaWidth, ed.buttonX)) {
                ed.rowPadding = 1; ed.dragOffset = ed.listScroll;
            } else { ed.rowPadding = 2; ed.dragOffset = ed.scrollY; }
            // Resetting the start Y and zeroing dragY makes scrolling begin at the threshold point
            // without a jump.
            ed.dragIndex = screenY;
            dragY = 0;
        }
        
        // Each mode passes its saved start scroll, the delta and its own limit and zero to
        // clampFloatSum; modes 0 and 4 do nothing here.
        if (ed.rowPadding == 1) { // List
            ed.listScroll = MathUtil.clampFloatSum(ed.dragOffset, dragY, ed.dragStartY, 0f);
        } else if (ed.rowPadding == 2) { // Detail
            ed.scrollY = MathUtil.clampFloatSum(ed.dragOffset, dragY, ed.maxScrollY, 0f);
        } else if (ed.rowPadding == 3) { // Overlay
            ed.glowAmount = MathUtil.clampFloatSum(ed.dragOffset, dragY, ed.overlayScrollMax, 0f);
        }
        return true;
    }

    @Override
    public final boolean touchUp(int screenX, int screenY, int pointer, int button) {
      	EventEditor ed = this.editor;
        if (EventEditor.hasPendingChanges(ed)) return true;

        if (ed.optionDialog.active) { ed.optionDialog.touchUp(screenX, screenY); return true; }
        // Releasing always ends the current drag mode.
        ed.rowPadding = 0;
        if (ed.widgets.isPressed()) {
            WidgetPanel.HitRegion r = ed.widgets.findRegionAt(screenX, screenY);
            // An action runs only if the pressed state survived the drag and isSelected accepts
            // the region under the release point; its id, index and subIndex go to handleAction.
            if (ed.widgets.isSelected(r)) {
                String id = r.id;
                int idx = r.index;
                int key = r.subIndex;
                ed.widgets.clearPressed();
                ed.handleAction(idx, key, id);
                return true;
            }
        }
        ed.widgets.clearPressed();
        return true;
    }
}
