/*
 * Turns keyboard, wheel and pointer events into actions on one FormableEditor. These actions cover
 * picker search and selection, toolbar and detail-panel buttons, list and detail scrolling, camera
 * pan and zoom, and painting the selected formable's cell mask with brush, eraser, lasso, province
 * and capital tools. Every handler reads and writes the editor's fields directly, so all state
 * lives on the editor. touchDown chooses a gesture code, touchDragged advances it, and touchUp
 * commits or fires it and then resets the code to 0. Button presses are recorded by the widget
 * panel on press and only fire on release over the same region. Mask edits push an undo snapshot
 * before they begin and call commitEdit after they end.
 */
package app.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import app.game.SoundManager;
import app.editing.FormableMask;
import app.cyrito.FormablePicker;
import app.cyrito.FormablePicker.PickerItem;
import app.cyrito.RunIndex;
import app.editor.FormableEditor.FormableEntry;
import app.editor.FormableEditor.ScenarioEntry;
import app.editor2.WidgetPanel;
import app.util.MathHelper;
import ru.nortarex.david.cgs.game.FormableManager;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.TerritoryInfo;
import app.util.MathUtil;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.IntIntMap;

public final class FormablesInputHandler extends app.input.InputAdapter
{
	/**
	 * Every handler reads and mutates this editor; the handler keeps no state of its own.
	 */
	public final FormableEditor editor;

	public FormablesInputHandler(FormableEditor editor)
	{
		this.editor = editor;
	}

	/**
	 * Keys are tried in priority order: Escape/back first, then anything while the picker is open,
	 * then Ctrl shortcuts, then single-key map shortcuts, which need the map to be ready.
	 */
	@Override
	public final boolean keyDown(int keycode)
	{
		final FormableEditor editor = this.editor;
		// Blocked input returns false and is left unconsumed, while a busy editor swallows the key
		// by returning true.
		if(editor.isInputBlocked()) return false;
		if(editor.busy) return true;

		// escape or Android back
		if(keycode == 111 || keycode == 4)
		{
			final FormablePicker picker = editor.picker;
			// Escape unwinds one layer per press: it clears the search, then closes the picker,
			// then drops a lasso in progress, then leaves the capital tool, and only then goes
			// back.
			if(picker.open)
			{
				// A non-empty search is cleared first, so closing the picker through reset takes a
				// second press.
				if(!picker.searchQuery.isEmpty())
				{
					picker.searchQuery = "";
					picker.scrollOffset = 0f;
					picker.applyFilter();
				}
				else
				{
					picker.reset();
				}
			}
			else if(editor.gesture == 5)
			{
				// Gesture 5 is an unfinished lasso; its points are dropped without touching the
				// mask or the undo stack.
				editor.lassoPoints.size = 0;
				editor.gesture = 0;
			}
			else if(editor.tool == FormableEditor.EditorTool.CAPITAL)
			{
				// Leaving the capital tool restores the tool that was active before it was
				// entered.
				editor.tool = editor.previousTool;
			}
			else
			{
				editor.goBack();
			}
			return true;
		}

		final FormablePicker picker = editor.picker;
		// While the picker is open every key is consumed, so map shortcuts cannot fire behind it.
		if(picker.open)
		{
			if(keycode == 67) // backspace
			{
				if(!picker.searchQuery.isEmpty())
				{
					// Any change to the query resets the scroll to the top and rebuilds the
					// visible list through applyFilter.
					picker.searchQuery = com.esotericsoftware.kryonet.a_2.f(1, 0, picker.searchQuery);
					picker.scrollOffset = 0f;
					picker.applyFilter();
				}
			}
			else if(keycode == 66 || keycode == 160) // enter, numpad enter
			{
				if(!picker.multiSelect)
				{
					// picks only when exactly one selectable item is visible
					int firstInstall = -1;
					boolean ambiguous = false;
					for(int i = 0; i < picker.visibleIndices.size(); i++)
					{
						// Items with a null id are section headers and never count. Example: if
						// the filter leaves one header and one country, Enter picks that country;
						// if it leaves two countries, Enter picks nothing.
						if(picker.items.get(picker.visibleIndices.get(i)).id != null)
						{
							if(firstInstall >= 0) { ambiguous = true; break; }
							firstInstall = picker.visibleIndices.get(i);
						}
					}
					if(!ambiguous && firstInstall >= 0) picker.onButton(firstInstall, "pk_item");
				}
				else
				{
					// In multi-select mode Enter acts as the confirm button, called with index 0.
					picker.onButton(0, "pk_confirm");
				}
			}
			return true;
		}

		// left or right control held
		if(Gdx.input.isKeyPressed(129) || Gdx.input.isKeyPressed(130))
		{
			// An unmatched key with Ctrl held returns false and does not fall through to the
			// single-key shortcuts below.
			boolean consumed = true;
			if(keycode == 32) editor.duplicateSelected(); // D
			else if(keycode == 34) // F
			{
				editor.cancelGesture();
				// The current gesture is cancelled before the prompt opens, so no half-finished
				// stroke or lasso stays active behind it.
				editor.textInput.prompt(LanguageManager.translate("editor_formables_search_title"), editor.searchQuery, "", new TrimmedTextCallback(editor));
			}
			else if(keycode == 42) editor.addFormable(); // N
			else if(keycode == 47) editor.save(); // S
			else if(keycode == 53) editor.applyHistory(editor.redoStack, editor.undoStack, "editor_formables_redo_none"); // Y
			else if(keycode == 54) // Z
			{
				// Ctrl+Shift+Z is redo, like Ctrl+Y; undo and redo pass the same two stacks in
				// opposite order.
				if(FormableEditor.isShiftPressed()) editor.applyHistory(editor.redoStack, editor.undoStack, "editor_formables_redo_none");
				else editor.applyHistory(editor.undoStack, editor.redoStack, "editor_formables_undo_none");
			}
			else consumed = false;
			return consumed;
		}

		// Single-key map shortcuts are ignored until the map is ready, and return false so they
		// stay unconsumed.
		if(!editor.mapReady) return false;

		switch(keycode)
		{
			case 3: // home
			case 7: editor.resetView(); break; // 0
			case 40: editor.selectTool(FormableEditor.EditorTool.LASSO); break; // L
			case 112: editor.deleteSelected(); break; // forward delete
			case 19: editor.moveSelection(-1); break; // up
			case 20: editor.moveSelection(1); break; // down
			case 30: editor.selectTool(FormableEditor.EditorTool.BRUSH); break; // B
			case 31: editor.selectTool(FormableEditor.EditorTool.COUNTRY); break; // C

			case 43: // O
				boolean nextOn = !editor.showOthers;
				editor.showOthers = nextOn;
				// The toast reports the state just switched to.
				editor.showToast(LanguageManager.translate(nextOn ? "editor_formables_others_on" : "editor_formables_others_off"));
				break;

			case 44: // P
				// P toggles the capital tool. On entry the current tool is saved in previousTool,
				// so a second P, Escape or a completed capital pick returns to it.
				if(editor.tool == FormableEditor.EditorTool.CAPITAL) editor.tool = editor.previousTool;
				else if(editor.canEdit())
				{
					if(editor.tool != FormableEditor.EditorTool.CAPITAL) editor.previousTool = editor.tool;
					editor.cancelGesture();
					editor.tool = FormableEditor.EditorTool.CAPITAL;
				}
				break;

			case 71: editor.changeBrushRadius(-1); break; // [
			case 72: editor.changeBrushRadius(1); break; // ]
			case 33: editor.selectTool(FormableEditor.EditorTool.ERASE); break; // E
			case 34: editor.zoomToSelected(false); break; // F

			case 35: // G
				// Without an available lock the toggle is refused with a toast and lockEnabled
				// stays unchanged.
				if(!editor.lockAvailable) editor.showToast(LanguageManager.translate("editor_formables_help_lock_na"));
				else
				{
					editor.lockEnabled = !editor.lockEnabled;
					editor.showToast(LanguageManager.translate(editor.lockEnabled ? "editor_formables_lock_on" : "editor_formables_lock_off"));
				}
				break;

			case 36: editor.selectTool(FormableEditor.EditorTool.PAN); break; // H
			default: return false;
		}
		return true;
	}

	/**
	 * Typed characters only feed the picker search. Characters below 32 and 127 are dropped, and
	 * backspace is handled in keyDown.
	 */
	@Override
	public final boolean keyTyped(char character)
	{
		final FormableEditor editor = this.editor;
		if(editor.isInputBlocked()) return false;
		final FormablePicker picker = editor.picker;
		if(picker.open)
		{
			if(character >= 32 && character != 127)
			{
				picker.searchQuery = picker.searchQuery + character;
				picker.scrollOffset = 0f;
				picker.applyFilter();
			}
			return true;
		}
		return false;
	}

	@Override
	public final boolean mouseMoved(int screenX, int screenY)
	{
		// The position is stored before the block check, so the cursor position stays current even
		// while input is blocked.
		final FormableEditor editor = this.editor;
		editor.mouseX  = screenX;
		editor.mouseY  = screenY;
		if(editor.isInputBlocked()) return false;
		final WidgetPanel panel = editor.panel;
		// Hover follows the region under the cursor; the event is never consumed.
		panel.setHovered(panel.hitTest(screenX, screenY));
		return false;
	}

	/**
	 * The wheel target is chosen by pointer position in priority order: picker, list, details,
	 * then map. The event is consumed in every case except when input is blocked.
	 */
	@Override
	public final boolean scrolled(float amountX, float amountY)
	{
		final FormableEditor editor = this.editor;
		if(editor.isInputBlocked() || editor.busy) return true;
		// Hover is cleared because the content under the cursor is about to move.
		editor.panel.setHovered(null);
		final FormablePicker picker = editor.picker;
		if(picker.open)
		{
			picker.scrollOffset = MathHelper.scroll(amountY, Theme.dp(46), picker.scrollOffset, picker.maxScroll, 0f);
			return true;
		}
		// The target is picked from the pointer's current position, read here, since this event
		// carries no coordinates.
		final int screenX = Gdx.input.getX();
		final int screenY = Gdx.input.getY();
		if(FormableEditor.isInside(screenX, screenY, editor.listScrollX, editor.listScrollY, editor.listScrollWidth, editor.listScrollHeight))
		{
			editor.listScroll = MathHelper.scroll(amountY, Theme.dp(46), editor.listScroll, editor.listMaxScroll, 0f);
		}
		else if(FormableEditor.isInside(screenX, screenY, editor.detailsX, editor.detailsY, editor.detailsWidth, editor.detailsHeight))
		{
			editor.detailsScroll = MathHelper.scroll(amountY, Theme.dp(46), editor.detailsScroll, editor.detailsMaxScroll, 0f);
		}
		else if(editor.mapReady && editor.isOverMap(screenX, screenY))
		{
			// zoom around the cursor
			final float scale = (float) Math.pow(1.15, -amountY);
			// The world point under the cursor is read before the zoom changes. The factor is 1.15
			// raised to -amountY: amountY = 1 gives about 0.87 (zoom out), and -1 gives 1.15 (zoom
			// in).
			final float worldX = editor.toMapX(screenX);
			final float worldY = editor.toMapY(screenY);
			editor.zoom = editor.clampZoom(editor.zoom * scale);
			// The camera is solved again so the same world point stays under the cursor. Example:
			// with the view centre at x 400, screenX 500 and new zoom 2, cameraX becomes worldX -
			// 50.
			editor.cameraX = worldX - (screenX - (editor.viewX + editor.viewWidth / 2f)) / editor.zoom;
			editor.cameraY = worldY - (screenY - (editor.viewY + editor.viewHeight / 2f)) / editor.zoom;
			editor.clampCamera();
		}
		return true;
	}

	/**
	 * Only the first pointer starts gestures. The press point is stored both as the drag-threshold
	 * origin and as the last position used for pan deltas, then a gesture code is chosen by what
	 * lies under the press.
	 */
	@Override
	public final boolean touchDown(int screenX, int screenY, int pointer, int button)
	{
		final FormableEditor editor = this.editor;
		if(editor.isInputBlocked() || editor.busy) return true;
		if(pointer > 0) return true;
		editor.touchStartX = screenX;
		editor.touchStartY = screenY;
		editor.lastTouchX = screenX;
		editor.lastTouchY = screenY;
		editor.mouseX  = screenX;
		editor.mouseY  = screenY;
		// Any earlier gesture is cancelled before a new one is chosen.
		editor.cancelGesture();
		editor.gesture = 0;
		final WidgetPanel panel = editor.panel;
		final WidgetPanel.HitRegion panelHit = panel.hitTest(screenX, screenY);
		final FormablePicker picker = editor.picker;
		if(picker.open)
		{
			// A drag scrolls the picker only if it starts inside the list rectangle. The start Y
			// and start offset are kept so that touchDragged can compute an absolute offset.
			picker.dragging = picker.open && screenX >= picker.left && screenX <= picker.left + picker.listWidth && screenY >= picker.top && screenY <= picker.top + picker.listHeight;
			picker.dragStartY = screenY;
			picker.dragStartScroll = picker.scrollOffset;
			// The press is only recorded here; the picker button fires in touchUp.
			if(panelHit != null) panel.setPressed(panelHit);
			return true;
		}
		if(panelHit != null)
		{
			// A press on the toolbar background is consumed without a pressed region, so it
			// reaches neither the map nor a button.
			if("toolbar_bg".equals(panelHit.id)) { panel.clearPressed(); return true; }
			panel.setPressed(panelHit);
			// Share starts a swipe gesture at press time. The entry's info is copied so the swipe
			// works on a snapshot, and the press is cleared so release is not treated as a button
			// click.
			if("f_share".equals(panelHit.id) && editor.getSelected() != null)
			{
				editor.shareEntry = editor.getSelected();
				editor.shareInfo = editor.shareEntry != null ? FormableEditor.copyInfo(editor.shareEntry.info) : null;
				editor.shareDone = false;
				editor.gesture = 7;
				editor.shareDragging = false;
				panel.clearPressed();
			}
			return true;
		}
		panel.clearPressed();
		// List and details presses start drag scrolling from their current offsets. The details
		// test uses the body rectangle rather than detailsY.
		if(FormableEditor.isInside(screenX, screenY, editor.listX, editor.listY, editor.listWidth, editor.listHeight))
		{
			editor.gesture = 1;
			editor.dragStartScroll = editor.listScroll;
			return true;
		}
		if(FormableEditor.isInside(screenX, screenY, editor.detailsX, editor.detailsBodyY, editor.detailsWidth, editor.detailsBodyHeight))
		{
			editor.gesture = 2;
			editor.dragStartScroll = editor.detailsScroll;
			return true;
		}
		// Presses outside the map are consumed without starting a gesture.
		if(!editor.mapReady || !editor.isOverMap(screenX, screenY)) return true;

		// right or middle button, or space held, pans the map
		if(button == 1 || button == 2 || Gdx.input.isKeyPressed(62))
		{
			editor.gesture = 3;
			return true;
		}
		if(editor.tool == FormableEditor.EditorTool.PAN)
		{
			editor.gesture = 3;
			return true;
		}
		// Capital and country picks resolve on release. Subtract is chosen now, from either the
		// subtract modifier or Shift.
		if(editor.tool == FormableEditor.EditorTool.CAPITAL || editor.tool == FormableEditor.EditorTool.COUNTRY)
		{
			editor.subtractMode = FormableEditor.isSubtractModifierPressed() || FormableEditor.isShiftPressed();
			editor.gesture = 6;
			return true;
		}
		// Without edit rights, a press on the map pans instead of painting.
		if(!editor.canEdit())
		{
			editor.gesture = 3;
			return true;
		}

		// Map coordinates are floored to cells: 12.7 becomes cell 12 and -0.3 becomes -1, so the
		// cells left of 0 do not collapse onto column 0.
		final int brushTx = (int) Math.floor(editor.toMapX(screenX));
		final int brushTy = (int) Math.floor(editor.toMapY(screenY));

		// The lasso keeps points in map units, not whole cells. Only the subtract modifier is read
		// here, not Shift.
		if(editor.tool == FormableEditor.EditorTool.LASSO)
		{
			editor.subtractMode = FormableEditor.isSubtractModifierPressed();
			editor.lassoPoints.size = 0;
			editor.lassoPoints.add(editor.toMapX(screenX));
			editor.lassoPoints.add(editor.toMapY(screenY));
			editor.gesture = 5;
			return true;
		}

		// The stroke erases with the ERASE tool or with the subtract modifier held. Locked cells
		// are passed only when adding; erasing gets null.
		editor.erasing = editor.tool == FormableEditor.EditorTool.ERASE || FormableEditor.isSubtractModifierPressed();
		// One undo snapshot covers the whole stroke; it is taken before the first dab, and drags
		// extend the same stroke.
		editor.mask.pushUndo();
		editor.mask.paint(brushTx, brushTy, editor.brushRadius, !editor.erasing, editor.erasing ? null : editor.lockedCells());
		editor.lastCellX = brushTx;
		editor.lastCellY = brushTy;
		editor.strokeStartTime = System.currentTimeMillis();
		editor.gesture = 4;
		editor.maskChanged  = true;
		return true;
	}

	/**
	 * Positions are tracked on every drag of the first pointer, then the active gesture code
	 * decides what the movement does.
	 */
	@Override
	public final boolean touchDragged(int screenX, int screenY, int pointer)
	{
		final FormableEditor editor = this.editor;
		if(editor.isInputBlocked() || editor.busy) return true;
		if(pointer > 0) return true;
		editor.mouseX = screenX;
		editor.mouseY = screenY;
		// With the gesture locked, the position is still tracked but the gesture does not advance.
		if(editor.gestureLocked) return true;
		// The movement counts as moved once it is more than dp(8) from the press point on either
		// axis, so jitter during a tap keeps buttons pressed.
		final boolean moved = Math.abs(screenX - editor.touchStartX) > Theme.dp(8) || Math.abs(screenY - editor.touchStartY) > Theme.dp(8);
		final FormablePicker picker = editor.picker;
		if(picker.open)
		{
			// Picker scroll is absolute from the start offset; dragStartY - screenY grows as the
			// finger moves up.
			if(moved && picker.dragging)
			{
				editor.panel.clearPressed();
				if(picker.dragging) picker.scrollOffset = MathUtil.dragScroll(picker.dragStartScroll, picker.dragStartY - screenY, picker.maxScroll, 0f);
			}
			return true;
		}
		// A drag that begins on a button inside the list or details cancels the press and becomes
		// a scroll of that area. touchDown returned before assigning a gesture there, so this is
		// the only point where such a scroll can start.
		if(editor.panel.hasPressed() && moved)
		{
			editor.panel.clearPressed();
			if(FormableEditor.isInside(editor.touchStartX, editor.touchStartY, editor.listX, editor.listY, editor.listWidth, editor.listHeight))
			{
				editor.gesture = 1;
				editor.dragStartScroll = editor.listScroll;
			}
			else if(FormableEditor.isInside(editor.touchStartX, editor.touchStartY, editor.detailsX, editor.detailsBodyY, editor.detailsWidth, editor.detailsBodyHeight))
			{
				editor.gesture = 2;
				editor.dragStartScroll = editor.detailsScroll;
			}
		}
		// 1 list scroll, 2 details scroll, 3 pan, 4 brush stroke, 5 lasso, 6 capital or country pick, 7 share swipe
		switch(editor.gesture)
		{
			// Offsets come from the starting scroll plus the total distance rather than per-event
			// deltas, so rounding does not build up.
			case 1: editor.listScroll = MathUtil.dragScroll(editor.dragStartScroll, editor.touchStartY - screenY, editor.listMaxScroll, 0f); break;
			case 2: editor.detailsScroll = MathUtil.dragScroll(editor.dragStartScroll, editor.touchStartY - screenY, editor.detailsMaxScroll, 0f); break;
			case 3:
				// The camera moves against the finger, scaled by zoom: 20 px right at zoom 4 moves
				// cameraX by -5 map units.
				editor.cameraX = editor.cameraX - (screenX - editor.lastTouchX) / editor.zoom;
				editor.cameraY = editor.cameraY - (screenY - editor.lastTouchY) / editor.zoom;
				editor.clampCamera();
				break;
			case 4:
				if(editor.mask == null || !editor.mask.active) break;
				final int tx = (int) Math.floor(editor.toMapX(screenX));
				final int ty = (int) Math.floor(editor.toMapY(screenY));
				// Events that stay within one cell are skipped. Otherwise drawLine from the last
				// cell paints every cell in between when the pointer jumps several cells in one
				// event.
				if(tx == editor.lastCellX && ty == editor.lastCellY) break;
				editor.mask.drawLine(editor.lastCellX, editor.lastCellY, tx, ty, editor.brushRadius, !editor.erasing, editor.erasing ? null : editor.lockedCells());
				editor.lastCellX = tx;
				editor.lastCellY = ty;
				editor.maskChanged  = true;
				final FormableEntry dragEntry = editor.getSelected();
				// The entry's cell count is kept live during the stroke.
				if(dragEntry != null) dragEntry.cellCount = editor.mask.count;
				break;
			case 5:
				// No more points are appended once lassoPoints.b reaches 40000.
				if(editor.lassoPoints.size >= 40000) break;
				final float wx = editor.toMapX(screenX);
				final float wy = editor.toMapY(screenY);
				final float lastX = editor.lassoPoints.get(editor.lassoPoints.size - 2);
				final float lastY = editor.lassoPoints.get(editor.lassoPoints.size - 1);
				// Dividing by zoom keeps point spacing constant on screen: a spacing of 8 px at
				// zoom 4 is 2 map units.
				final float minDist = Theme.dp(2) / editor.zoom;
				if (Math.abs(wx - lastX) >= minDist || Math.abs(wy - lastY) >= minDist) {
					editor.lassoPoints.add(wx);
					editor.lassoPoints.add(wy);
				}
				break;
			// A pick that moves past the threshold becomes a pan, and touchUp has no release
			// action for pans.
			case 6: if(moved) editor.gesture = 3; break;
			case 7:
				// The direction is decided once. A mostly vertical move past the threshold
				// abandons sharing and becomes a details scroll, with ties (dy == dx) going to
				// scroll; a horizontal move past the threshold starts the share drag.
				if(!editor.shareDragging)
				{
					final int dx = Math.abs(screenX - editor.touchStartX);
					final int dy = Math.abs(screenY - editor.touchStartY);
					if(dy > Theme.dp(8) && dy >= dx)
					{
						editor.shareEntry = null;
						editor.shareInfo = null;
						editor.shareDone = false;
						editor.shareDragging = false;
						editor.gesture = 2;
						editor.dragStartScroll = editor.detailsScroll;
						editor.detailsScroll = MathUtil.dragScroll(editor.dragStartScroll, editor.touchStartY - screenY, editor.detailsMaxScroll, 0f);
					}
					else if(dx > Theme.dp(8))
					{
						editor.shareDragging = true;
					}
				}
				if(editor.shareDragging) editor.dragShare(screenX);
				break;
		}
		// The last position is updated after every drag so that panning uses per-event deltas.
		editor.lastTouchX = screenX;
		editor.lastTouchY = screenY;
		return true;
	}

	/**
	 * A release either fires the pressed button, if it lands on the same region, or finishes the
	 * current gesture; both paths consume the event.
	 */
	@Override
	public final boolean touchUp(int screenX, int screenY, int pointer, int button)
	{
		final FormableEditor editor = this.editor;
		if(editor.isInputBlocked() || editor.busy) return true;
		if(pointer > 0) return true;
		final FormablePicker picker = editor.picker;
		// Any release while the picker is open, or after a picker drag, ends the drag and is
		// consumed here.
		if(picker.open || picker.dragging)
		{
			picker.dragging = false;
			if(editor.panel.hasPressed())
			{
				final WidgetPanel.HitRegion pickerHit = editor.panel.hitTest(screenX, screenY);
				// A button fires only when the release lands on the region that was pressed;
				// moving off it cancels the click.
				if(editor.panel.isPressed(pickerHit))
				{
					editor.panel.clearPressed();
					// The modal backdrop plays no click sound, but it is still passed to onButton.
					if(!"pk_modal".equals(pickerHit.id))
					{
						SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
					}
					editor.picker.onButton(pickerHit.index, pickerHit.id);
					return true;
				}
			}
			editor.panel.clearPressed();
			return true;
		}
		if(editor.panel.hasPressed())
		{
			final WidgetPanel.HitRegion hit = editor.panel.hitTest(screenX, screenY);
			if(editor.panel.isPressed(hit))
			{
				final String action = hit.id;
				final int index = hit.index;
				editor.panel.clearPressed();
				// Toolbar background and busy regions are consumed silently with no action.
				if(!"toolbar_bg".equals(action) && !"busy".equals(action))
				{
					SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
				}
				else return true;
				// The selected entry is read once, before any action runs.
				final FormableEntry btnEntry = editor.getSelected();
				if("back".equals(action)) editor.goBack();
				else if("save".equals(action)) editor.save();
				else if("add".equals(action)) editor.addFormable();
				else if("duplicate".equals(action)) editor.duplicateSelected();
				else if("delete".equals(action)) editor.deleteSelected();
				else if("search".equals(action))
				{
					editor.cancelGesture();
					editor.textInput.prompt(LanguageManager.translate("editor_formables_search_title"), editor.searchQuery, "", new TrimmedTextCallback(editor));
				}
				else if("search_clear".equals(action)) { editor.searchQuery = ""; editor.listScroll = 0f; }
				else if("row".equals(action))
				{
					editor.selectRow(index);
					editor.zoomToSelected(true);
				}
				else if(action.startsWith("t_"))
				{
					if("t_brush".equals(action)) editor.selectTool(FormableEditor.EditorTool.BRUSH);
					else if("t_erase".equals(action)) editor.selectTool(FormableEditor.EditorTool.ERASE);
					else if("t_lasso".equals(action)) editor.selectTool(FormableEditor.EditorTool.LASSO);
					else if("t_country".equals(action)) editor.selectTool(FormableEditor.EditorTool.COUNTRY);
					else if("t_pan".equals(action)) editor.selectTool(FormableEditor.EditorTool.PAN);
				}
				else if("r_minus".equals(action)) editor.changeBrushRadius(-1);
				else if("r_plus".equals(action)) editor.changeBrushRadius(1);
				else if("r_value".equals(action)) editor.textInput.prompt(LanguageManager.translate("editor_formables_radius_title"), String.valueOf(editor.brushRadius), "", new SizeInputListener(editor));
				else if("a_fill".equals(action))
				{
					// Fills holes: empty cells inside the mask's bounding box that cannot reach
					// the box edge through empty cells. One undo snapshot is pushed first, and
					// commitEdit runs even when the mask is empty.
					if(editor.canEdit())
					{
						editor.mask.pushUndo();
						final FormableMask mask = editor.mask;
						final long[] locked = editor.lockedCells();
						if(mask.count != 0)
						{
							// Bounds are recomputed lazily, only when marked dirty.
							if(mask.boundsDirty) mask.recomputeBounds();
							final int maxX = mask.maxX;
							final int minX = mask.minX;
							if(maxX >= minX)
							{
								final int minY = mask.minY;
								final int lastCol = maxX - minX;
								final int cols = lastCol + 1;
								final int lastRow = mask.maxY - minY;
								final int rows = lastRow + 1;
								// cells reachable from the border without crossing the mask
								final long[] outside = new long[(int) ((long) cols * rows + 63L >>> 6)];
								final IntArray queue = new IntArray(4096);
								// Seeds come from all four edges of the box, so empty cells
								// touching the edge count as outside.
								for(int col = 0; col < cols; col++)
								{
									mask.visitOutside(col, 0, minX, minY, cols, outside, queue);
									mask.visitOutside(col, lastRow, minX, minY, cols, outside, queue);
								}
								for(int row = 0; row < rows; row++)
								{
									mask.visitOutside(0, row, minX, minY, cols, outside, queue);
									mask.visitOutside(lastCol, row, minX, minY, cols, outside, queue);
								}
								while(queue.size > 0)
								{
									// Each queued index is split back into coordinates: with cols
									// 5, index 7 is col 2, row 1. Neighbours are visited in four
									// directions without leaving the box.
									final int cell = queue.pop();
									final int col = cell % cols;
									final int row = cell / cols;
									if(col > 0) mask.visitOutside(col - 1, row, minX, minY, cols, outside, queue);
									if(col < lastCol) mask.visitOutside(col + 1, row, minX, minY, cols, outside, queue);
									if(row > 0) mask.visitOutside(col, row - 1, minX, minY, cols, outside, queue);
									if(row < lastRow) mask.visitOutside(col, row + 1, minX, minY, cols, outside, queue);
								}
								// fill every enclosed run of empty cells
								for(int row = 0; row < rows; row++)
								{
									int col = 0;
									while(col < cols)
									{
										final int cellX = minX + col;
										final int cellY = minY + row;
										// Each run of cells that are neither set nor marked
										// outside is filled with one fillSpan. Example: if cols 1
										// and 2 are enclosed, the span covers minX+1 to minX+2,
										// and continue skips the extra increment because col
										// already points past the run.
										if(!mask.isSet(cellX, cellY))
										{
											final int rowBase = row * cols;
											if(!FormableMask.isMarked(rowBase + col, outside))
											{
												while(col < cols && !mask.isSet(minX + col, cellY) && !FormableMask.isMarked(rowBase + col, outside)) col++;
												mask.fillSpan(cellY, cellX, minX + col - 1, true, locked);
												continue;
											}
										}
										col++;
									}
								}
							}
						}
						editor.commitEdit();
					}
				}
				else if("a_clear".equals(action))
				{
					// Clearing asks for confirmation and is skipped when the mask is already
					// empty. The entry is captured now, so the listener acts on it even if the
					// selection changes.
					if(editor.canEdit() && !editor.mask.isEmpty())
					{
						final FormableEntry clearEntry = editor.getSelected();
						editor.confirmDialog.confirm(LanguageManager.translate("editor_formables_confirm_clear_title"), LanguageManager.format("editor_formables_confirm_clear", FormableEditor.displayName(clearEntry)), new RebuildListener(editor, clearEntry));
					}
				}
				else if("o_lock".equals(action))
				{
					// Unlike the G key, a successful toggle here shows no toast.
					if(!editor.lockAvailable) editor.showToast(LanguageManager.translate("editor_formables_help_lock_na"));
					else editor.lockEnabled = !editor.lockEnabled;
				}
				else if("o_others".equals(action))
				{
					editor.showOthers = !editor.showOthers;
				}
				else if("h_undo".equals(action)) editor.applyHistory(editor.undoStack, editor.redoStack, "editor_formables_undo_none");
				else if("h_redo".equals(action)) editor.applyHistory(editor.redoStack, editor.undoStack, "editor_formables_redo_none");
				else if("h_fit".equals(action))
				{
					// zooms to the selection unless the view already fits it, then resets the view
					if(btnEntry == null || editor.mask == null || editor.mask.isEmpty())
					{
						editor.resetView();
						return true;
					}
					final int[] bounds = editor.mask == null ? null : editor.mask.bounds(editor.boundsScratch);
					if(bounds == null) { editor.zoomToSelected(false); return true; }
					// The target zoom fits the inclusive bounds (minX, minY, maxX, maxY) with a
					// 25% margin. Example: a view of 800 × 600 and a box of 100 × 50 cells give
					// min(800/125, 600/62.5) = 6.4.
					final float zoom = editor.clampZoom(Math.min(editor.viewWidth / ((bounds[2] - bounds[0] + 1.0f) * 1.25f), editor.viewHeight / ((bounds[3] - bounds[1] + 1.0f) * 1.25f)));
					// The view counts as fitted when the zoom is within 1% of the target and the
					// camera is within one screen pixel of the box centre on each axis. A repeated
					// press then resets the view.
					if(Math.abs(editor.zoom - zoom) > 0.01f * zoom
						|| Math.abs(editor.cameraX - (bounds[0] + (bounds[2] - bounds[0] + 1.0f) / 2f)) * editor.zoom >= 1.0f
						|| Math.abs(editor.cameraY - (bounds[1] + (bounds[3] - bounds[1] + 1.0f) / 2f)) * editor.zoom >= 1.0f)
					{
						editor.zoomToSelected(false);
						return true;
					}
					editor.resetView();
				}
				else if(btnEntry == null) return true;
				else if("f_tag".equals(action))
				{
					editor.textInput.prompt(
						LanguageManager.translate("editor_formables_tag_title"),
						btnEntry.info.tag,
						LanguageManager.format("editor_formables_tag_hint", String.valueOf(24)),
						new TagEditListener(editor, btnEntry));
				}
				else if("f_name_en".equals(action)) editor.editName(btnEntry, true);
				else if("f_name_ru".equals(action)) editor.editName(btnEntry, false);
				else if("f_color".equals(action))
				{
					// A fallback colour is offered when the entry has none.
					editor.colorDialog.pickColor(LanguageManager.translate("editor_formables_field_color"), "#" + (btnEntry.info.colorHex == null ? "c0c0c0" : btnEntry.info.colorHex), new ColorListener(editor, btnEntry));
				}
				else if("f_gov".equals(action))
				{
					final GovernmentForm[] govs = GovernmentForm.values();
					if(index >= 0 && index < govs.length)
					{
						final String govId = govs[index].name();
						// Toggles the government: all case-insensitive matches are removed, and
						// the id is added only if none was removed. Example: ["MONARCHY",
						// "monarchy"] loses both entries, while an empty list gains the id. Undo
						// is recorded before the list is created or changed.
						editor.recordUndo(btnEntry);
						if(btnEntry.info.requiredGovernments == null) btnEntry.info.requiredGovernments = new ArrayList<String>();
						boolean removed = false;
						for(int i = btnEntry.info.requiredGovernments.size() - 1; i >= 0; i--)
						{
							if(btnEntry.info.requiredGovernments.get(i).equalsIgnoreCase(govId))
							{
								btnEntry.info.requiredGovernments.remove(i);
								removed = true;
							}
						}
						if(!removed) btnEntry.info.requiredGovernments.add(govId);
					}
				}
				else if("f_gov_missing".equals(action))
				{
					// A stale index outside the list is ignored, and no undo is recorded for it.
					if(btnEntry.info.requiredGovernments != null && index >= 0 && index < btnEntry.info.requiredGovernments.size())
					{
						editor.recordUndo(btnEntry);
						btnEntry.info.requiredGovernments.remove(index);
					}
				}
				else if("f_claimants".equals(action))
				{
					final ArrayList<PickerItem> claimantItems = new ArrayList<PickerItem>();
					final ArrayList<String> missing = new ArrayList<String>();
					// Claimants absent from scenarioTags, compared trimmed and lower-cased, are
					// listed first. They are preselected and drawn in the alert colour, so a
					// confirm keeps them unless they are deselected.
					if(btnEntry.info.claimants != null) for(String claimant : btnEntry.info.claimants) if(!editor.scenarioTags.containsKey(claimant.trim().toLowerCase(Locale.ROOT))) missing.add(claimant);
					if(!missing.isEmpty())
					{
						claimantItems.add(new PickerItem(null, LanguageManager.translate("editor_formables_pick_missing"), null));
						for(String claimant : missing)
						{
							final PickerItem pickerItem = new PickerItem(claimant.trim().toLowerCase(Locale.ROOT), claimant.toUpperCase(Locale.ROOT), null);
							pickerItem.checked = true;
							pickerItem.color = Theme.alertColor;
							claimantItems.add(pickerItem);
						}
					}
					// Headers use a null id, so they cannot be selected or picked with Enter.
					// Scenario countries are deduplicated by tag, and the first entry wins.
					claimantItems.add(new PickerItem(null, LanguageManager.translate("editor_formables_pick_scenario"), null));
					final HashSet<String> seen = new HashSet<String>();
					for(ScenarioEntry owner : editor.scenarioCountries)
					{
						if(!seen.add(owner.tag)) continue;
						final PickerItem pickerItem = new PickerItem(owner.tag, owner.name, owner.tag.toUpperCase(Locale.ROOT));
						pickerItem.subtitle = owner.tag;
						pickerItem.checked = FormableEditor.containsIgnoreCase(btnEntry.info.claimants, pickerItem.subtitle);
						claimantItems.add(pickerItem);
					}
					final String claimantsTitle = LanguageManager.translate("editor_formables_claimants_title");
					final String claimantsHint = LanguageManager.translate("editor_formables_claimants_hint");
					final UpgradeTarget claimantsListener = new UpgradeTarget(editor, btnEntry);
					final FormablePicker claimantsPicker = editor.picker;
					claimantsPicker.open = true;
					claimantsPicker.multiSelect = true;
					claimantsPicker.title = claimantsTitle;
					claimantsPicker.footer = claimantsHint == null ? "" : claimantsHint;
					claimantsPicker.items = claimantItems;
					// The multi-select picker reports only through onConfirm; onPick is null.
					claimantsPicker.pendingRequest = null;
					claimantsPicker.pendingChoice = claimantsListener;
					// selectedIds is seeded from the preselected items that have an id, so
					// confirming without changes keeps the current claimants.
					claimantsPicker.selectedIds.clear();
					for(int i = 0; i < claimantItems.size(); i++)
					{
						if(claimantItems.get(i).checked && claimantItems.get(i).id != null) claimantsPicker.selectedIds.add(claimantItems.get(i).id);
					}
					claimantsPicker.scrollOffset = 0f;
					claimantsPicker.searchQuery = "";
					claimantsPicker.applyFilter();
				}
				else if("f_capital_pick".equals(action))
				{
					// Same toggle as the P key, including saving previousTool.
					if(editor.tool == FormableEditor.EditorTool.CAPITAL) editor.tool = editor.previousTool;
					else if(editor.canEdit())
					{
						if(editor.tool != FormableEditor.EditorTool.CAPITAL) editor.previousTool = editor.tool;
						editor.cancelGesture();
						editor.tool = FormableEditor.EditorTool.CAPITAL;
					}
				}
				else if("f_capital_clear".equals(action))
				{
					editor.recordUndo(btnEntry);
					// -1 on both axes marks the entry as having no capital.
					btnEntry.info.capitalX = -1;
					btnEntry.info.capitalY = -1;
				}
				else if("f_achievement".equals(action))
				{
					final ArrayList<PickerItem> achievementItems = new ArrayList<PickerItem>();
					// A probe that carries only the entry's tag asks which achievement that tag
					// already maps to. The answer is shown under the "none" item, whose id is the
					// empty string.
					final TerritoryInfo tagProbe = new TerritoryInfo();
					tagProbe.tag = btnEntry.info.tag;
					final String currentId = FormableManager.achievementOf(tagProbe);
					achievementItems.add(new PickerItem("", LanguageManager.translate("editor_formables_achievement_none"),
						currentId != null ? LanguageManager.format("editor_formables_achievement_none_by_tag", currentId) : LanguageManager.translate("editor_formables_achievement_none_sub")));
					final String[] achievementIds = FormableEditor.ACHIEVEMENT_IDS;
					// Only the first eight ACHIEVEMENT_IDS are offered, and ids for which
					// achievementOf returns null on a probe are left out. If other formables claim
					// the same id, the subtitle names the last one found.
					for(int i = 0; i < 8; i++)
					{
						final String achievementId = achievementIds[i];
						final TerritoryInfo achievementProbe = new TerritoryInfo();
						achievementProbe.achievement = achievementId;
						if(FormableManager.achievementOf(achievementProbe) == null) continue;
						String takenByTag = null;
						for(FormableEntry other : editor.formables)
						{
							if(other != btnEntry && achievementId.equalsIgnoreCase(FormableManager.achievementOf(other.info))) takenByTag = FormableEditor.displayName(other);
						}
						achievementItems.add(new PickerItem(achievementId, achievementId, takenByTag == null ? null : LanguageManager.format("editor_formables_achievement_taken", takenByTag)));
					}
					final String achievementTitle = LanguageManager.translate("editor_formables_achievement_title");
					final String achievementHint = LanguageManager.translate("editor_formables_help_achievement");
					final AchievementPick achievementListener = new AchievementPick(editor, btnEntry);
					final FormablePicker achievementPicker = editor.picker;
					achievementPicker.open = true;
					achievementPicker.multiSelect = false;
					achievementPicker.title = achievementTitle;
					achievementPicker.footer = achievementHint == null ? "" : achievementHint;
					achievementPicker.items = achievementItems;
					// Single-select mode: the choice arrives through onPick and there is no
					// confirm step.
					achievementPicker.pendingRequest = achievementListener;
					achievementPicker.pendingChoice = null;
					achievementPicker.selectedIds.clear();
					achievementPicker.scrollOffset = 0f;
					achievementPicker.searchQuery = "";
					achievementPicker.applyFilter();
				}
				else if("legacy_build".equals(action))
				{
					// Builds the mask from the provinces of every required tag. getSelected is
					// non-null here because btnEntry was checked above.
					if(!editor.canEdit()) return true;
					final FormableEntry legacyEntry = editor.getSelected();
					final List<String> required = legacyEntry.info.required;
					if(required == null || required.isEmpty()) return true;
					final StringBuilder missingProvinces = new StringBuilder();
					IntIntMap sourceSizes = null;
					editor.mask.pushUndo();
					for(String requiredTag : required)
					{
						final IntArray provinces = editor.provincesByTag.get(requiredTag.trim().toLowerCase(Locale.ROOT));
						boolean built = false;
						for(int i = 0; provinces != null && i < provinces.size; i++)
						{
							// sourceSizes is built lazily and only once per press, and only if
							// some tag actually has provinces.
							if(sourceSizes == null)
							{
								// cell count per province on the scenario map
								sourceSizes = new IntIntMap();
								RunIndex sourceMaps = editor.provinceIndex;
								for(int region = 0; region < sourceMaps.rows; region++)
								{
									int offset = sourceMaps.rowStarts[region];
									int end = sourceMaps.rowStarts[region + 1];
									for(int x = offset; x < end; x++)
									{
										int province = sourceMaps.runValues[x];
										if(province == -1) continue;
										// A run's length is the start of the next run in the same
										// row, or the width for the last run. Example: starts 0, 5
										// and 9 in a row of width 12 give lengths 5, 4 and 3.
										sourceSizes.getAndIncrement(province, 0, (x + 1 < end ? sourceMaps.runStarts[x + 1] : sourceMaps.width) - sourceMaps.runStarts[x]);
									}
								}
							}
							// Provinces with no cells on the map are skipped and do not count as
							// built; a tag with nothing built is named in the toast.
							if(sourceSizes.get(provinces.get(i), 0) <= 0) continue;
							editor.mask.applyProvince(editor.provinceIndex, provinces.get(i), true);
							built = true;
						}
						if(!built)
						{
							if(missingProvinces.length() > 0) missingProvinces.append(", ");
							missingProvinces.append(requiredTag.toUpperCase(Locale.ROOT));
						}
					}
					// The edit is committed once after all tags, on top of the single undo
					// snapshot pushed above.
					editor.commitEdit();
					if(missingProvinces.length() > 0) editor.showToast(LanguageManager.format("editor_formables_legacy_missing", missingProvinces.toString()));
					else
					{
						editor.showToast(LanguageManager.format("editor_formables_legacy_built",
							editor.formatNumber(editor.mask.area(editor.cellAreas, editor.areaScale))));
					}
				}
				return true;
			}
			editor.panel.clearPressed();
		}

		// With the gesture locked, nothing is committed and the gesture is dropped.
		if(editor.gestureLocked) { editor.gesture = 0; return true; }
		switch(editor.gesture)
		{
			case 4: editor.commitEdit(); break;

			case 5:
				{
					final FormableMask mask = editor.mask;
					final FloatArray points = editor.lassoPoints;
					// A lasso needs at least three points (six floats). The points are copied into
					// arrays and the store is reset before the mask is filled.
					if(mask != null && points.size >= 6)
					{
						final int n = points.size / 2;
						final float[] px = new float[n];
						final float[] py = new float[n];
						for(int p = 0; p < n; p++)
						{
							px[p] = points.get(p * 2);
							py[p] = points.get(p * 2 + 1);
						}
						points.size = 0;
						editor.mask.pushUndo();
						final FormableMask target = editor.mask;
						final boolean subtract = editor.subtractMode;
						final boolean add = !subtract;
						final long[] locked = subtract ? null : editor.lockedCells();
						if(n >= 3)
						{
							// scanline fill of the polygon interior
							float minY = Float.MAX_VALUE;
							float maxY = -Float.MAX_VALUE;
							for(int p = 0; p < n; p++)
							{
								final float y = py[p];
								if(y < minY) minY = y;
								if(y > maxY) maxY = y;
							}
							// The scanned rows are clamped to the mask height and start at row 0
							// or later.
							final int startRow = Math.max(0, MathUtils.floor(minY));
							final int endRow = Math.min(target.height - 1, MathUtils.ceil(maxY));
							final float[] crossings = new float[n];
							for(int row = startRow; row <= endRow; row++)
							{
								// Each row is sampled at its cell centre.
								final float scanY = row + 0.5f;
								int prev = n - 1;
								int count = 0;
								for(int p = 0; p < n; p++)
								{
									final float y1 = py[p];
									final float y2 = py[prev];
									// The half-open test counts a shared vertex only once.
									// Horizontal edges never match, so y2 - y1 is never zero.
									if(y1 <= scanY && y2 > scanY || y2 <= scanY && y1 > scanY)
									{
										final float t = (scanY - y1) / (y2 - y1);
										crossings[count++] = MathHelper.interpolate(px[prev], px[p], t, px[p]);
									}
									prev = p;
								}
								if(count >= 2)
								{
									// Sorted crossings pair up: 3.2, 7.9, 10.4 and 12.1 fill
									// 3.2–7.9 and 10.4–12.1, while the gap between them stays
									// outside. With an odd count, the last crossing is ignored.
									Arrays.sort(crossings, 0, count);
									for(int c = 0; c + 1 < count; c += 2)
									{
										target.fillSpan(row, MathUtils.ceil(crossings[c] - 0.5f), MathUtils.floor(crossings[c + 1] - 0.5f), add, locked);
									}
								}
							}
						}
						// outline
						for(int p = 0; p < n; p++)
						{
							// The outline is traced with radius-0 lines, including the closing
							// edge from the last point back to the first, so thin boundary cells
							// are set even where the scanlines miss them.
							final int next = (p + 1) % n;
							if(n < 3 && next == 0 && p != 0) break;
							target.drawLine(Math.round(px[p]), Math.round(py[p]), Math.round(px[next]), Math.round(py[next]), 0, add, locked);
						}
						editor.commitEdit();
					}
					else points.size = 0;
					break;
				}

			case 6:
				{
					final int tx = (int) Math.floor(editor.toMapX(screenX));
					final int ty = (int) Math.floor(editor.toMapY(screenY));
					// Releases outside the map do nothing, but the gesture is still reset below.
					if(tx < 0 || ty < 0 || tx >= editor.mapWidth || ty >= editor.mapHeight) break;
					final FormableEntry sel = editor.getSelected();
					// The capital is set to the released cell and the previous tool is restored;
					// with no selection nothing happens.
					if(editor.tool == FormableEditor.EditorTool.CAPITAL)
					{
						if(sel != null)
						{
							editor.recordUndo(sel);
							sel.info.capitalX = tx;
							sel.info.capitalY = ty;
							editor.tool = editor.previousTool;
							SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
						}
					}
					else if(editor.tool == FormableEditor.EditorTool.COUNTRY && editor.canEdit())
					{
						// The province under the cell is added or removed as a whole; an empty
						// cell (-1) shows a toast instead.
						final int provId = editor.provinceIndex.provinceAt(tx, ty);
						if(provId == -1)
						{
							editor.showToast(LanguageManager.translate("editor_formables_no_country_here"));
						}
						else
						{
							editor.mask.pushUndo();
							editor.mask.applyProvince(editor.provinceIndex, provId, !editor.subtractMode);
							editor.commitEdit();
							SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
						}
					}
					break;
				}

			case 7:
				{
					// A share released without a horizontal drag calls dragShare once with the
					// release X. The share state is then always cleared.
					if(!editor.shareDragging) editor.dragShare(screenX);
					editor.shareEntry = null;
					editor.shareInfo = null;
					editor.shareDone = false;
					editor.shareDragging = false;
					break;
				}
		}
		// Every path through the switch ends with the gesture reset to 0.
		editor.gesture = 0;
		return true;
	}
}
