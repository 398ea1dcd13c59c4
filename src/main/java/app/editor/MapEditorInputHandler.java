/*
 * Routes every keyboard, pointer-move, wheel and touch event of the map editor into changes on one
 * shared EditorScreen2, which owns the layout rectangles, flags, layers and lists; the handler
 * keeps no state of its own. Most buttons follow a press-then-release pattern. touchDown hit-tests
 * and arms a pressed flag or records a drag start, touchDragged updates scroll, sliders, strokes
 * or positions, and touchUp disarms and acts only if the pointer is still on the same rectangle.
 * mouseMoved recomputes hover flags from the same geometry, so a rectangle changed in one handler
 * must change in all of them. While the screen is busy or a dialog is open, input is swallowed.
 */
package app.editor;

import app.core.AppSupport;
import app.core.FloatList;
import app.util.Strings;
import app.cyrito.BezierPath;
import app.cyrito.CountryPoolPanel;
import app.cyrito.DepositPreview;
import app.cyrito.MapRegions;
import app.cyrito.RefLayerWorkspace;
import app.cyrito.ScenarioImportPanel;
import app.cyrito.Selection;
import app.editor2.ColorPicker;
import app.editor2.ConfirmDialog;
import app.editor2.NumberInputDialog;
import app.game.SoundManager;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import app.input.InputAdapter;
import app.util.MathUtil;
import deposits.TerrainType;
import app.util.Numbers;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.LanguageManager;

import java.util.ArrayList;
import java.util.Locale;
import app.core.Layout;

/**
 * Adapter that only reads and writes fields of screen. Every override returns true to consume the
 * event, except keyDown for unhandled keys and touchDragged when no drag is active, which return
 * false.
 */
public final class MapEditorInputHandler extends InputAdapter {
    /**
     * The editor whose fields are both the input and the output of every handler. It is set once
     * in the constructor and never replaced.
     */
    public final EditorScreen2 screen;
    /** The same editor (the country prompt's name). */
    public final EditorScreen2 editor;

    public MapEditorInputHandler(EditorScreen2 screen) {
        this.screen = screen;
        this.editor = screen;
    }

    /**
     * Handles shortcuts in a fixed precedence: Ctrl combinations first, then plain tool and view
     * keys, then arrow-key nudging of the selected reference layer, then Escape, which closes the
     * innermost open surface. Because the Ctrl branch is tested first, Ctrl+S saves while a bare S
     * picks the select tool. Keys that match nothing return false so other input processors can
     * see them.
     */
    @Override
    public final boolean keyDown(int keycode) {
        // A busy screen swallows all keys, so no shortcut can start while a long operation runs.
        if (screen.busy) return true;
        // Open modal dialogs also swallow keys, so Escape or Ctrl+Z cannot act on the editor
        // behind the dialog that has focus.
        if (screen.colorDialog.visible || screen.relationDialog.active || screen.confirmDialog.active) return true;
        // Left and right modifiers count the same. Modifier state is polled at key-down time
        // rather than tracked from earlier key events.
        boolean ctrl = AppSupport.input.isKeyPressed(Input.Keys.CONTROL_LEFT)
                || AppSupport.input.isKeyPressed(Input.Keys.CONTROL_RIGHT);
        boolean shift = AppSupport.input.isKeyPressed(Input.Keys.SHIFT_LEFT)
                || AppSupport.input.isKeyPressed(Input.Keys.SHIFT_RIGHT);
        SoundManager.SoundEffect click = SoundManager.SoundEffect.BUTTON_CLICK;
        if (ctrl) {
            // Ctrl+Shift+Z is a second redo binding next to Ctrl+Y; plain Ctrl+Z undoes.
            if (keycode == Input.Keys.Z) { if (shift) EditorScreen2.redo(screen); else EditorScreen2.undo(screen); return true; }
            if (keycode == Input.Keys.Y) { EditorScreen2.redo(screen); return true; }
            if (keycode == Input.Keys.S) { screen.save(null); return true; }
            // Select-all and invert call beginSelectionEdit before touching the selection, whereas
            // Ctrl+D below clears without it. In each case the click sound plays only when a
            // selection object exists.
            if (keycode == Input.Keys.A) {
                screen.beginSelectionEdit();
                Selection selection = screen.selection;
                if (selection != null) { selection.selectAll(); SoundManager.getInstance().play(click); }
                return true;
            }
            if (keycode == Input.Keys.D) {
                Selection selection = screen.selection;
                if (selection != null) { selection.clear(); SoundManager.getInstance().play(click); }
                return true;
            }
            if (keycode == Input.Keys.I) {
                screen.beginSelectionEdit();
                Selection selection = screen.selection;
                if (selection != null) { selection.invert(); SoundManager.getInstance().play(click); }
                return true;
            }
        } else {
            // Number keys 1 to 7 and letter keys pick the same tools; colour replace has two
            // letters, C and R. Each returns at once, so a letter used here never reaches the view
            // keys below.
            if (keycode == Input.Keys.NUM_1 || keycode == Input.Keys.S) { screen.setTool(EditorScreen2.EditorTool.SELECT); return true; }
            if (keycode == Input.Keys.NUM_2 || keycode == Input.Keys.B) { screen.setTool(EditorScreen2.EditorTool.BRUSH); return true; }
            if (keycode == Input.Keys.NUM_3 || keycode == Input.Keys.P) { screen.setTool(EditorScreen2.EditorTool.PEN); return true; }
            if (keycode == Input.Keys.NUM_4 || keycode == Input.Keys.F) { screen.setTool(EditorScreen2.EditorTool.FILL); return true; }
            if (keycode == Input.Keys.NUM_5 || keycode == Input.Keys.L) { screen.setTool(EditorScreen2.EditorTool.LASSO); return true; }
            if (keycode == Input.Keys.NUM_6 || keycode == Input.Keys.W) { screen.setTool(EditorScreen2.EditorTool.WAND); return true; }
            if (keycode == Input.Keys.NUM_7 || keycode == Input.Keys.C || keycode == Input.Keys.R) { screen.setTool(EditorScreen2.EditorTool.COLOR_REPLACE); return true; }
            // Enter and Delete act on the pen path only while it has nodes. With an empty path
            // they fall through, and Enter ends up returning false.
            if (keycode == Input.Keys.ENTER && !screen.penPath.points.isEmpty()) { EditorScreen2.finishPenPath(screen); return true; }
            // Delete removes only the most recent node, so repeated presses walk the path back one
            // node at a time. The path is never finished or cancelled here.
            if (keycode == Input.Keys.DEL && !screen.penPath.points.isEmpty()) {
                ArrayList<BezierPath.Anchor> points = screen.penPath.points;
                if (!points.isEmpty()) {
                    points.remove(points.size() - 1);
                }
                SoundManager.getInstance().play(click);
                return true;
            }
            // View keys are ignored while the overlay or either picker is open, so those surfaces
            // are never zoomed or panned underneath.
            if (!screen.overlay.visible && !screen.govPickerOpen && !screen.relationPickerOpen) {
                boolean fitToView = false;
                // Home and both zero keys only set a flag. The fit itself runs after the else-if
                // chain, once the other view keys have been ruled out.
                if (keycode == Input.Keys.HOME || keycode == Input.Keys.NUM_0 || keycode == Input.Keys.NUMPAD_0) {
                    fitToView = true;
                } else if (keycode == Input.Keys.H) {
                    RefLayerWorkspace workspace = screen.refLayers;
                    if (workspace != null) { workspace.backdropVisible = !workspace.backdropVisible; SoundManager.getInstance().play(click); }
                    return true;
                } else if (keycode == Input.Keys.TAB) {
                    // Tab steps forward and Shift+Tab backward through tabOrder(). Adding 9 before
                    // the modulo keeps the index non-negative: from index 0 going back gives (0 -
                    // 1 + 9) % 9 = 8, the last tab. The loop assumes tabOrder() has nine entries;
                    // if the active tab is not among them, index stays 0.
                    int dir = shift ? -1 : 1;
                    EditorScreen2.ActionKind[] tabs = EditorScreen2.tabOrder();
                    int index = 0;
                    for (int i = 0; i < 9; i++) { if (tabs[i] == screen.activeTab) { index = i; break; } }
                    screen.activeTab = tabs[(index + dir + 9) % 9];
                    // onTabChanged runs after activeTab is assigned, so the screen sees the new
                    // tab when it rebuilds whatever depends on it.
                    screen.onTabChanged();
                    SoundManager.getInstance().play(click);
                    return true;
                } else if (keycode == Input.Keys.PLUS || keycode == Input.Keys.EQUALS || keycode == Input.Keys.NUMPAD_ADD) {
                    screen.zoomBy(1.15F);
                    return true;
                } else if (keycode == Input.Keys.MINUS || keycode == Input.Keys.NUMPAD_SUBTRACT) {
                    // 0.86956525 is 1 / 1.15, so one press of minus undoes one press of plus, up
                    // to float rounding.
                    screen.zoomBy(0.86956525F);
                    return true;
                } else if (keycode == Input.Keys.LEFT_BRACKET) {
                    // Bracket keys resize the brush by 1, or by 5 with Shift. The 50 and 1 passed
                    // to stepClamp match the 1 to 50 range that the brush slider in touchDown and
                    // touchDragged produces.
                    screen.brushSize = Numbers.stepClamp(screen.brushSize, shift ? -5 : -1, 50, 1);
                    return true;
                } else if (keycode == Input.Keys.RIGHT_BRACKET) {
                    screen.brushSize = Numbers.stepClamp(screen.brushSize, shift ? 5 : 1, 50, 1);
                    return true;
                }
                if (fitToView) {
                    // Fitting measures the base layer at index 0. If that layer is missing or has
                    // a zero size, the key is still consumed but the view is left as it was.
                    Pixmap base = screen.layerPixmaps[0];
                    if (base != null) {
                        Pixmap raw = base;
                        float mapW = raw.getWidth();
                        float mapH = raw.getHeight();
                        if (mapW > 0.0F && mapH > 0.0F) {
                            // Takes the tighter of the two axis ratios so the whole map fits,
                            // leaves an 8 percent margin, and clamps to the same 0.1 to 30 zoom
                            // range the wheel uses. Example: a view of 800 by 600 and a map of
                            // 2000 by 1000 give min(0.4, 0.6) * 0.92 = 0.368. Pan is reset to
                            // zero, which centres the map.
                            screen.zoom = MathUtil.clamp(Math.min(screen.viewWidth / mapW, screen.viewHeight / mapH) * 0.92F, 0.1F, 30.0F);
                            screen.panX = 0.0F;
                            screen.panY = 0.0F;
                        }
                    }
                    return true;
                }
            }
        }
        // Arrow keys are checked outside the Ctrl branch, so they also work with Ctrl held. Each
        // press moves the selected reference layer by 1 image unit, or by 10 with Shift; up is
        // negative y.
        if (keycode == Input.Keys.UP || keycode == Input.Keys.DOWN
                || keycode == Input.Keys.LEFT || keycode == Input.Keys.RIGHT) {
            int step = shift ? 10 : 1;
            int dx = keycode == Input.Keys.LEFT ? -step : keycode == Input.Keys.RIGHT ? step : 0;
            int dy = keycode == Input.Keys.UP ? -step : keycode == Input.Keys.DOWN ? step : 0;
            RefLayerWorkspace workspace = screen.refLayers;
            // Nudging needs the reference workspace open and a selected layer that is not locked.
            // Otherwise the key falls through and keyDown returns false.
            if (workspace != null && workspace.expanded) {
                RefLayerWorkspace.RefLayer layer = workspace.selectedLayer;
                if (layer != null && !layer.locked) {
                    layer.layerX += dx;
                    layer.layerY += dy;
                    // markChanged records the move on the workspace, just as the drags in
                    // touchDragged set its changed flag.
                    workspace.commitChange();
                    return true;
                }
            }
        }
        // Escape backs out one level at a time, in this order: cancel an unfinished pen path,
        // clear the selection, step back or close the scenario import panel, then do the same for
        // the country pool, close the reference workspace, close the government picker, close the
        // relation picker. Only when none of these apply does it ask the screen to exit.
        if (keycode == Input.Keys.ESCAPE) {
            if (!screen.penPath.points.isEmpty()) { screen.cancelPenPath(); SoundManager.getInstance().play(click); return true; }
            if (screen.hasSelection()) { screen.selection.clear(); SoundManager.getInstance().play(click); return true; }
            ScenarioImportPanel importPanel = screen.scenarioImport;
            // A busy panel cannot be closed by Escape; the key then falls through to the next
            // candidate instead.
            if (importPanel != null && importPanel.open && !importPanel.working) {
                // On the second page Escape returns to the first page and resets the scroll. A
                // second Escape then closes the panel and clears its drag mode, so no drag
                // survives the close.
                if (importPanel.pickerMode == 1) { importPanel.pickerMode = 0; importPanel.scrollOffsetF = 0.0F; }
                else if (!importPanel.working) { importPanel.open = false; importPanel.pickerMode = 0; importPanel.pressState = 0; }
                SoundManager.getInstance().play(click);
                return true;
            }
            CountryPoolPanel pool = screen.countryPool;
            if (pool != null && pool.open && !pool.busy) {
                if (pool.mode == 1) { pool.mode = 0; pool.listScroll = 0.0F; }
                else if (!pool.busy) { pool.open = false; pool.dragging = 0; pool.mode = 0; }
                SoundManager.getInstance().play(click);
                return true;
            }
            RefLayerWorkspace workspace = screen.refLayers;
            if (workspace != null && workspace.expanded) {
                SoundManager.getInstance().play(click);
                workspace.expanded = false;
                workspace.interactionMode = 0;
                return true;
            }
            // Closing the government picker also forgets which country it was editing, matching
            // the close-button handling in touchUp.
            if (screen.govPickerOpen) { SoundManager.getInstance().play(click); screen.govPickerOpen = false; screen.editedCountry = null; return true; }
            if (screen.relationPickerOpen) { SoundManager.getInstance().play(click); screen.relationPickerOpen = false; return true; }
            // Reached only when nothing else is open, so Escape on the bare editor behaves like
            // the exit button.
            EditorScreen2.requestExit(screen);
            return true;
        }
        // Unhandled keys are reported as not consumed.
        return false;
    }

    /**
     * Recomputes every hover flag and hover index on the screen for the current pointer position,
     * so drawing can highlight without its own hit tests. Modal pickers short-circuit everything
     * else. Each panel calls layout() first so its rectangles are current, then resets its hovers
     * to -1 before testing. When the pointer is over the history panel, the method ends early so
     * nothing behind it highlights.
     */
    @Override
    public final boolean mouseMoved(int screenX, int screenY) {
        // While busy or a dialog is shown, hovers are left untouched and mouseX and mouseY are not
        // updated.
        if (screen.busy || screen.colorDialog.visible || screen.relationDialog.active || screen.confirmDialog.active) return true;
        if (screen.govPickerOpen) {
            // The government picker is modal for hover: only its close button and list rows are
            // tested. The method returns before anything else is updated.
            screen.govCloseHover = EditorScreen2.inRect(screenX, screenY, screen.govCloseX, screen.govCloseY, screen.govCloseW, screen.govCloseH);
            screen.govHoverIndex = -1;
            if (screenX >= screen.govListX && screenX <= screen.govListW + screen.govListX
                    && screenY >= screen.govListY && screenY <= screen.govListH + screen.govListY) {
                // govIndexAt may return an index past the list; touchDown checks it against
                // GovernmentForm.values() before use.
                screen.govHoverIndex = EditorScreen2.govIndexAt(screen, screenY);
            }
            return true;
        }
        // The relation picker gets the same modal treatment, with relIndexAt bounded later by
        // relationTargets in touchDown.
        if (screen.relationPickerOpen) {
            screen.relCloseHover = EditorScreen2.inRect(screenX, screenY, screen.relCloseX, screen.relCloseY, screen.relCloseW, screen.relCloseH);
            screen.relHoverIndex = -1;
            if (screenX >= screen.relListX && screenX <= screen.relListW + screen.relListX
                    && screenY >= screen.relListY && screenY <= screen.relListH + screen.relListY) {
                screen.relHoverIndex = EditorScreen2.relIndexAt(screen, screenY);
            }
            return true;
        }
        // scrolled uses this stored position because wheel events carry no coordinates. It is not
        // updated while a picker is open, since the pickers return above.
        screen.mouseX = screenX;
        screen.mouseY = screenY;

        CountryPoolPanel pool = screen.countryPool;
        if (pool != null) {
            // layout() runs on every move so the rectangles below reflect the current panel state.
            // hoverButton and hoverRow are reset first so stale highlights vanish when the pointer
            // leaves.
            pool.layout();
            pool.hoverBtn = -1;
            pool.hoverRow = -1;
            // Hover codes: 1 is the toggle of the closed panel, 2 the close box, 3 to 5 the tab
            // row, 6 to 8 the action row, 9 and 10 the option row, and 11 and 12 the footer. The
            // toggle only highlights when the owner is not busy.
            if (!pool.open) {
                if (!pool.host.isLocked()
                        && CountryPoolPanel.contains(screenX, screenY, pool.btnX, pool.btnY, pool.btnSize, pool.btnSize)) {
                    pool.hoverBtn = 1;
                }
            } else if (!CountryPoolPanel.contains(screenX, screenY, pool.panelX, pool.panelY, pool.panelW, pool.panelH)) {
                // Leaving the open panel clears hoveredCountry. Inside the panel it is left as set
                // elsewhere.
                pool.hoverRow = -1;
            } else if (CountryPoolPanel.contains(screenX, screenY, pool.closeX, pool.closeY, pool.closeSize, pool.closeSize)) {
                pool.hoverBtn = 2;
            } else if (pool.mode == 1) {
                int top = pool.tbY;
                int height = pool.scenarioListHeight();
                if (CountryPoolPanel.contains(screenX, screenY, pool.listX, top, pool.listW, height)) {
                    int row = (int) ((screenY - top + pool.listScroll) / UiDraw.dp(42));
                    if (row >= 0 && row < pool.scenarios.size()) {
                        pool.hoverRow = row;
                    }
                }
            } else if (CountryPoolPanel.contains(screenX, screenY, pool.saveOneX, pool.tbY, pool.tbW, pool.tbH)) {
                pool.hoverBtn = 3;
            } else if (CountryPoolPanel.contains(screenX, screenY, pool.saveAllX, pool.tbY, pool.tbW, pool.tbH)) {
                pool.hoverBtn = 4;
            } else if (CountryPoolPanel.contains(screenX, screenY, pool.importX, pool.tbY, pool.tbW, pool.tbH)) {
                pool.hoverBtn = 5;
            } else if (CountryPoolPanel.contains(screenX, screenY, pool.srcFilterX, pool.frY, pool.srcFilterW, pool.frH)) {
                pool.hoverBtn = 6;
            } else if (CountryPoolPanel.contains(screenX, screenY, pool.searchX, pool.frY, pool.searchW, pool.frH)) {
                pool.hoverBtn = 7;
            } else if (CountryPoolPanel.contains(screenX, screenY, pool.selAllX, pool.frY, pool.selAllW, pool.frH)) {
                pool.hoverBtn = 8;
            } else if (CountryPoolPanel.contains(screenX, screenY, pool.modeBtnX, pool.optY, pool.modeBtnW, pool.optH)) {
                pool.hoverBtn = 9;
            } else if (CountryPoolPanel.contains(screenX, screenY, pool.seaBtnX, pool.optY, pool.seaBtnW, pool.optH)) {
                pool.hoverBtn = 10;
            } else if (CountryPoolPanel.contains(screenX, screenY, pool.applyX, pool.bottomY, pool.applyW, pool.applyH)) {
                pool.hoverBtn = 11;
            } else if (CountryPoolPanel.contains(screenX, screenY, pool.cancelX, pool.bottomY, pool.cancelW, pool.applyH)) {
                pool.hoverBtn = 12;
            } else if (CountryPoolPanel.contains(screenX, screenY, pool.listX, pool.listY, pool.listW, pool.listH)) {
                // Page 0 list rows use the panel's own rowHeight and index countries, not entries.
                // Rows past the end leave hoverRow at -1.
                int row = (int) ((screenY - pool.listY + pool.listScroll) / pool.rowHeight);
                if (row >= 0 && row < pool.filtered.size()) {
                    pool.hoverRow = row;
                }
            }
        }

        ScenarioImportPanel importPanel = screen.scenarioImport;
        if (importPanel != null) {
            importPanel.layout();
            importPanel.highlightedPart = -1;
            importPanel.hoverRow = -1;
            // The import panel mirrors the pool. Code 1 is the toggle, shown only when the owner
            // is not locked, 2 the close box, 3 the search field inset by dp(8) on each side, 4
            // the import button, and list rows come from rowAt.
            if (!importPanel.open) {
                if (!importPanel.owner.hasPendingTask()
                        && ScenarioImportPanel.contains(screenX, screenY, importPanel.pickX, importPanel.pickY, importPanel.pickSize, importPanel.pickSize)) {
                    importPanel.highlightedPart = 1;
                }
            } else if (ScenarioImportPanel.contains(screenX, screenY, importPanel.contentX, importPanel.contentY, importPanel.contentWidth, importPanel.contentHeight)) {
                if (ScenarioImportPanel.contains(screenX, screenY, importPanel.closeX, importPanel.closeY, importPanel.closeSize, importPanel.closeSize)) {
                    importPanel.highlightedPart = 2;
                } else if (ScenarioImportPanel.contains(screenX, screenY, UiDraw.dp(8) + importPanel.contentX, importPanel.dropdownY,
                        importPanel.contentWidth - UiDraw.dp(16), importPanel.dropdownHeight)) {
                    importPanel.highlightedPart = 3;
                } else if (ScenarioImportPanel.contains(screenX, screenY, importPanel.applyX, importPanel.applyY, importPanel.applyWidth, importPanel.applyHeight)) {
                    importPanel.highlightedPart = 4;
                } else if (ScenarioImportPanel.contains(screenX, screenY, importPanel.listX, importPanel.listY, importPanel.listWidth, importPanel.listHeight)) {
                    importPanel.hoverRow = importPanel.rowAt(screenY);
                }
            }
        }

        RefLayerWorkspace workspace = screen.refLayers;
        if (workspace != null) {
            workspace.layout();
            workspace.hoveredButton = -1;
            workspace.hoveredRow = -1;
            if (!workspace.expanded) {
                // The reference workspace toggle has no busy or locked check, unlike the other two
                // panels.
                if (RefLayerWorkspace.contains(screenX, screenY, workspace.toolbarX, workspace.toolbarY, workspace.toolbarSize, workspace.toolbarSize)) {
                    workspace.hoveredButton = 1;
                }
            } else if (RefLayerWorkspace.contains(screenX, screenY, workspace.panelX, workspace.panelY, workspace.panelWidth, workspace.panelHeight)) {
                if (RefLayerWorkspace.contains(screenX, screenY, workspace.closeButtonX, workspace.closeButtonY, workspace.closeButtonSize, workspace.closeButtonSize)) {
                    workspace.hoveredButton = 2;
                } else if (RefLayerWorkspace.contains(screenX, screenY, workspace.addButtonX, workspace.addButtonY, workspace.addButtonWidth, workspace.addButtonHeight)) {
                    workspace.hoveredButton = 3;
                } else if (RefLayerWorkspace.contains(screenX, screenY, workspace.listLeft, workspace.listTop, workspace.listWidth, workspace.listHeight)) {
                    // The row under the pointer is (screenY - listY + scroll) / rowHeight,
                    // truncated. Only rows that exist are reported.
                    int row = (int) ((screenY - workspace.listTop + workspace.scrollOffset) / workspace.rowHeight);
                    if (row >= 0 && row < workspace.layers.size()) {
                        workspace.hoveredRow = row;
                    }
                } else if (workspace.selectedLayer != null) {
                    if (RefLayerWorkspace.contains(screenX, screenY, workspace.fitButtonX, workspace.buttonRowY, workspace.buttonWidth, workspace.buttonHeight)) {
                        workspace.hoveredButton = 4;
                    } else if (RefLayerWorkspace.contains(screenX, screenY, workspace.oneToOneButtonX, workspace.buttonRowY, workspace.buttonWidth, workspace.buttonHeight)) {
                        workspace.hoveredButton = 5;
                    } else if (RefLayerWorkspace.contains(screenX, screenY, workspace.centerButtonX, workspace.buttonRowY, workspace.buttonWidth, workspace.buttonHeight)) {
                        workspace.hoveredButton = 6;
                    } else if (RefLayerWorkspace.contains(screenX, screenY, workspace.stackToggleX, workspace.actionRowY, workspace.stackToggleWidth, workspace.actionButtonHeight)) {
                        workspace.hoveredButton = 7;
                    } else if (RefLayerWorkspace.contains(screenX, screenY, workspace.moveUpButtonX, workspace.actionRowY, workspace.moveButtonWidth, workspace.actionButtonHeight)) {
                        workspace.hoveredButton = 8;
                    } else if (RefLayerWorkspace.contains(screenX, screenY, workspace.moveDownButtonX, workspace.actionRowY, workspace.moveButtonWidth, workspace.actionButtonHeight)) {
                        workspace.hoveredButton = 9;
                    } else if (RefLayerWorkspace.contains(screenX, screenY, workspace.deleteButtonX, workspace.actionRowY, workspace.deleteButtonWidth, workspace.actionButtonHeight)) {
                        workspace.hoveredButton = 10;
                    }
                }
            }
        }

        // History hovers are cleared on every move, so they turn off as soon as the pointer leaves
        // the panel or the panel closes.
        screen.historyHeaderHover = false;
        screen.undoHover = false;
        screen.redoHover = false;
        screen.historyHoverRow = -1;
        screen.addLayerHover = false;
        int historyW = screen.historyW;
        int historyH = screen.historyH;
        int historyX = screen.historyX;
        int historyY = screen.historyY;
        if (screen.historyOpen) {
            float x = screenX;
            float y = screenY;
            float left = historyX;
            float top = historyY;
            float width = historyW;
            // While the pointer is over the open history panel, the method returns after these
            // checks. Side-panel, tab, tool and map hovers then keep their previous values.
            if (EditorScreen2.hitTest(screen, x, y, left, top, width, historyH)) {
                float headerH = UiDraw.dp(30);
                // The header strip is the top dp(30). Undo and redo buttons come next, and the
                // rest is the scrolling list.
                if (EditorScreen2.hitTest(screen, x, y, left, top, width, headerH)) {
                    screen.historyHeaderHover = true;
                } else if (EditorScreen2.inRect(x, y, screen.undoX, screen.undoY, screen.undoW, screen.undoH)) {
                    screen.undoHover = true;
                } else if (EditorScreen2.inRect(x, y, screen.redoX, screen.redoY, screen.redoW, screen.redoH)) {
                    screen.redoHover = true;
                } else {
                    // This list rectangle is repeated in scrolled and touchDown: inset dp(8) at
                    // the sides, starting dp(72) below the top, ending dp(10) above the bottom.
                    // Changing it in only one place would make hover, scroll and press disagree.
                    int listX = UiDraw.dp(8) + historyX;
                    int listW = historyW - UiDraw.dp(16);
                    int listY = UiDraw.dp(72) + historyY;
                    int listH = historyH - UiDraw.dp(82);
                    if (screenX >= listX && screenX <= listX + listW && screenY >= listY && screenY <= listH + listY) {
                        ArrayList<EditorScreen2.ResourceRow> rows = screen.historyRows();
                        int rowH = UiDraw.dp(29);
                        // Rows are dp(29) tall and shifted by historyScroll. Example with dp(n) =
                        // n: scroll 58 and a pointer 10 below listY give (58 + 10) / 29 = row 2.
                        int row = (int) ((screen.historyScroll + (screenY - listY)) / rowH);
                        if (row >= 0 && row < rows.size()) {
                            screen.historyHoverRow = row;
                        }
                    }
                }
                return true;
            }
        }

        float x = screenX;
        float y = screenY;
        // Save and exit hovers are updated on every move regardless of tab. The field and button
        // hovers below are reset first, then set only for the active tab.
        screen.saveHover = EditorScreen2.inRect(x, y, screen.saveX, screen.saveY, screen.saveW, screen.saveH);
        screen.exitHover = EditorScreen2.inRect(x, y, screen.exitX, screen.exitY, screen.exitW, screen.exitH);
        screen.countryFieldHover = -1;
        screen.deleteCountryHover = false;
        screen.createHover = false;
        screen.clearRelationsHover = false;
        screen.regionFieldHover = -1;
        screen.deleteRegionHover = false;
        // Region and country side panels share one layout. Field 0 at dp(20) is dp(150) wide, and
        // field 1 fills the rest of that row from dp(170). Fields 2 and 3 span the rows at dp(75)
        // and dp(130), and field 4 starts dp(64) in on the row at dp(185). Delete sits at dp(245)
        // for regions and at dp(230) for countries. touchUp uses the same offsets.
        if (screen.activeTab == EditorScreen2.ActionKind.REGIONS) {
            if (screen.selectedRegion != null) {
                if (EditorScreen2.inRect(x, y, screen.sideX, UiDraw.dp(20) + screen.sideY, UiDraw.dp(150), UiDraw.dp(35))) {
                    screen.regionFieldHover = 0;
                } else if (EditorScreen2.inRect(x, y, UiDraw.dp(170) + screen.sideX, UiDraw.dp(20) + screen.sideY,
                        screen.sideW - UiDraw.dp(170), UiDraw.dp(35))) {
                    screen.regionFieldHover = 1;
                } else if (EditorScreen2.hitTest(screen, x, y, screen.sideX, UiDraw.dp(75) + screen.sideY,
                        EditorScreen2.getSideW(screen), UiDraw.dp(35))) {
                    EditorScreen2.setRegionFieldHover(screen, 2);
                } else if (EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen),
                        UiDraw.dp(130) + EditorScreen2.getSideY(screen), EditorScreen2.getSideW(screen), UiDraw.dp(35))) {
                    EditorScreen2.setRegionFieldHover(screen, 3);
                } else if (EditorScreen2.hitTest(screen, x, y, UiDraw.dp(64) + EditorScreen2.getSideX(screen),
                        UiDraw.dp(185) + EditorScreen2.getSideY(screen), EditorScreen2.getSideW(screen) - UiDraw.dp(64), UiDraw.dp(36))) {
                    EditorScreen2.setRegionFieldHover(screen, 4);
                } else if (EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen),
                        UiDraw.dp(245) + EditorScreen2.getSideY(screen), EditorScreen2.getSideW(screen), UiDraw.dp(35))) {
                    screen.deleteRegionHover = true;
                }
            }
        } else if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.DIPLOMACY) {
            if (EditorScreen2.getSelectedCountry(screen) != null
                    && EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen),
                    UiDraw.dp(230) + EditorScreen2.getSideY(screen), EditorScreen2.getSideW(screen), UiDraw.dp(35))) {
                screen.clearRelationsHover = true;
            }
        } else if (EditorScreen2.getSelectedCountry(screen) == null) {
            screen.createHover = EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen),
                    UiDraw.dp(60) + EditorScreen2.getSideY(screen), EditorScreen2.getSideW(screen), UiDraw.dp(45));
        } else {
            int sideX = EditorScreen2.getSideX(screen);
            if (EditorScreen2.hitTest(screen, x, y, sideX, UiDraw.dp(20) + EditorScreen2.getSideY(screen), UiDraw.dp(150), UiDraw.dp(35))) {
                EditorScreen2.setCountryFieldHover(screen, 0);
            } else if (EditorScreen2.hitTest(screen, x, y, UiDraw.dp(170) + EditorScreen2.getSideX(screen),
                    UiDraw.dp(20) + EditorScreen2.getSideY(screen), EditorScreen2.getSideW(screen) - UiDraw.dp(170), UiDraw.dp(35))) {
                EditorScreen2.setCountryFieldHover(screen, 1);
            } else if (EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen),
                    UiDraw.dp(75) + EditorScreen2.getSideY(screen), EditorScreen2.getSideW(screen), UiDraw.dp(35))) {
                EditorScreen2.setCountryFieldHover(screen, 2);
            } else if (EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen),
                    UiDraw.dp(130) + EditorScreen2.getSideY(screen), EditorScreen2.getSideW(screen), UiDraw.dp(35))) {
                EditorScreen2.setCountryFieldHover(screen, 3);
            } else if (EditorScreen2.hitTest(screen, x, y, UiDraw.dp(64) + EditorScreen2.getSideX(screen),
                    UiDraw.dp(185) + EditorScreen2.getSideY(screen), EditorScreen2.getSideW(screen) - UiDraw.dp(64), UiDraw.dp(36))) {
                EditorScreen2.setCountryFieldHover(screen, 4);
            } else if (EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen),
                    UiDraw.dp(185) + EditorScreen2.getSideY(screen), UiDraw.dp(54), UiDraw.dp(36))) {
                EditorScreen2.setCountryFieldHover(screen, 5);
            } else if (EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen),
                    UiDraw.dp(230) + EditorScreen2.getSideY(screen), EditorScreen2.getSideW(screen), UiDraw.dp(35))) {
                screen.deleteCountryHover = true;
            }
        }

        // MapNode button hovers apply only on the cities tab. Without a selected city, every per-city
        // hover is forced off so none stay lit after deselection.
        if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.CITIES) {
            screen.cityAddHover = EditorScreen2.hitTest(screen, x, y, screen.cityAddX, screen.cityAddY, screen.cityAddW, screen.cityAddH);
            if (EditorScreen2.getSelectedCity(screen) != null) {
                screen.cityRenameHover = EditorScreen2.hitTest(screen, x, y, screen.cityRenameX, screen.cityRenameY, screen.cityRenameW, screen.cityRenameH);
                screen.cityLevelDownHover = EditorScreen2.hitTest(screen, x, y, screen.cityLevelDownX, screen.cityLevelDownY, screen.cityLevelDownW, screen.cityLevelDownH);
                screen.cityLevelUpHover = EditorScreen2.hitTest(screen, x, y, screen.cityLevelUpX, screen.cityLevelUpY, screen.cityLevelUpW, screen.cityLevelUpH);
                screen.cityMainHover = EditorScreen2.hitTest(screen, x, y, screen.cityMainX, screen.cityMainY, screen.cityMainW, screen.cityMainH);
                screen.cityDeleteHover = EditorScreen2.hitTest(screen, x, y, screen.cityDeleteX, screen.cityDeleteY, screen.cityDeleteW, screen.cityDeleteH);
                screen.cityUpHover = EditorScreen2.hitTest(screen, x, y, screen.cityUpX, screen.cityUpY, screen.cityUpW, screen.cityUpH);
                screen.cityDownHover = EditorScreen2.hitTest(screen, x, y, screen.cityDownX, screen.cityDownY, screen.cityDownW, screen.cityDownH);
                screen.cityLeftHover = EditorScreen2.hitTest(screen, x, y, screen.cityLeftX, screen.cityLeftY, screen.cityLeftW, screen.cityLeftH);
                screen.cityRightHover = EditorScreen2.hitTest(screen, x, y, screen.cityRightX, screen.cityRightY, screen.cityRightW, screen.cityRightH);
                screen.cityStepHover = EditorScreen2.hitTest(screen, x, y, screen.cityStepX, screen.cityStepY, screen.cityStepW, screen.cityStepH);
            } else {
                screen.cityRenameHover = false;
                screen.cityLevelDownHover = false;
                screen.cityLevelUpHover = false;
                screen.cityMainHover = false;
                screen.cityDeleteHover = false;
                screen.cityUpHover = false;
                screen.cityDownHover = false;
                screen.cityLeftHover = false;
                screen.cityRightHover = false;
                screen.cityStepHover = false;
            }
        }
        // The add-layer button is dp(220) wide, centred in sideAreaW and placed dp(150) below the
        // side top. The delete button sits dp(10) right of the opacity slider, which is dp(80)
        // narrower than the side panel. touchDown and touchUp rebuild the same rectangles.
        if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.BACKGROUND) {
            int addW = UiDraw.dp(220);
            int addH = UiDraw.dp(36);
            int addX = (screen.sideAreaW - addW) / 2;
            int addY = UiDraw.dp(150) + EditorScreen2.getSideY(screen);
            screen.addLayerHover = EditorScreen2.hitTest(screen, x, y, addX, addY, addW, addH);
            if (EditorScreen2.getSelectedLayer(screen) != null) {
                int sliderX = EditorScreen2.getSideX(screen);
                int sliderY = UiDraw.dp(85) + EditorScreen2.getSideY(screen);
                int sliderW = EditorScreen2.getSideW(screen) - UiDraw.dp(80);
                int sliderH = UiDraw.dp(35);
                int deleteX = UiDraw.dp(10) + (sliderX + sliderW);
                int deleteW = UiDraw.dp(70);
                screen.deleteLayerHover = EditorScreen2.hitTest(screen, x, y, deleteX, sliderY, deleteW, sliderH);
            } else {
                screen.deleteLayerHover = false;
            }
        }

        // The side-list hover covers the side panel's width and the list's height. The row count
        // passed to listRowAt is the content height divided by row height plus gap; a zero or
        // negative stride yields 0 rows instead of dividing by zero.
        screen.listHoverRow = -1;
        if (screenX >= EditorScreen2.getSideX(screen) && screenX <= EditorScreen2.getSideW(screen) + EditorScreen2.getSideX(screen)) {
            int listTop = screen.listY;
            if (screenY >= listTop && screenY <= screen.listH + listTop) {
                int stride = screen.rowH + screen.rowGap;
                screen.listHoverRow = EditorScreen2.listRowAt(screen, screenY, stride <= 0 ? 0 : screen.listContentHeight() / stride);
            }
        }

        EditorScreen2.ActionKind resourcesTab = EditorScreen2.ActionKind.RESOURCES;
        // These resources-tab hovers are false on other tabs. The stepper hover is the exception:
        // resStepperAt computes it on every tab.
        screen.resPrevHover = EditorScreen2.currentTab(screen) == resourcesTab
                && EditorScreen2.hitTest(screen, x, y, screen.resPrevX, screen.resArrowY, screen.resArrowW, screen.resArrowH);
        screen.resNextHover = EditorScreen2.currentTab(screen) == resourcesTab
                && EditorScreen2.hitTest(screen, x, y, screen.resNextX, screen.resArrowY, screen.resArrowW, screen.resArrowH);
        screen.resStepperHover = EditorScreen2.resStepperAt(screen, screenX, screenY);
        boolean onResources = EditorScreen2.currentTab(screen) == resourcesTab;
        // The deposits header only highlights when deposits are enabled, and the regenerate button
        // only when they are also expanded. touchUp checks the same conditions before acting.
        screen.depositsToggleHover = onResources && EditorScreen2.getDepositSettings(screen).generateProcedural
                && EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen), screen.depositsToggleY, EditorScreen2.getSideW(screen), screen.depositsToggleH);
        screen.regenHover = onResources && EditorScreen2.getDepositSettings(screen).generateProcedural && screen.depositsExpanded
                && EditorScreen2.hitTest(screen, x, y, screen.regenX, screen.regenY, screen.regenW, screen.regenH);
        screen.previewHover = onResources
                && EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen), screen.previewY, UiDraw.dp(240) + screen.previewSize, screen.previewSize);
        screen.enableHover = EditorScreen2.currentTab(screen) == resourcesTab
                && EditorScreen2.hitTest(screen, x, y, screen.enableX, screen.enableY, UiDraw.dp(220) + screen.enableSize, screen.enableSize);

        // The tab hover is the first of the nine tab slots under the pointer, each positioned by
        // Numbers.tabX from spacing, width, index and start; -1 if none.
        screen.tabHover = -1;
        for (int i = 0; i < 9; i++) {
            int tabW = screen.tabW;
            float tabX = Numbers.tabX(screen.tabSpacing, tabW, i, screen.tabStartX);
            if (EditorScreen2.hitTest(screen, x, y, tabX, screen.tabY, tabW, screen.tabH)) {
                screen.tabHover = i;
                break;
            }
        }

        // The toolbar is a vertical stack centred on the screen, with total height equal to tool
        // size times count plus dp(15) between neighbours. Example with dp(n) = n: 5 tools of 40
        // give 200 + 60 = 260, so on a screen 720 high the first tool starts at (720 - 260) / 2 =
        // 230. touchDown repeats this calculation.
        EditorScreen2.EditorTool[] tools = screen.availableTools();
        int toolsTotal = EditorScreen2.toolSize(screen) * tools.length;
        int toolsStart = (UiDraw.screenHeight - (UiDraw.dp(15) * (tools.length - 1) + toolsTotal)) / 2;
        screen.toolHover = -1;
        for (int i = 0; i < tools.length; i++) {
            int toolY = Layout.stackOffset(15, EditorScreen2.toolSize(screen), i, toolsStart);
            if (EditorScreen2.hitTest(screen, x, y, screen.toolbarX, toolY, screen.toolButtonW, EditorScreen2.toolSize(screen))) {
                screen.toolHover = i;
                break;
            }
        }

        int barLeft = UiDraw.dp(10) + screen.viewX;
        Color accent = EditorScreen2.ACCENT_COLOR;
        int barTop = UiDraw.dp(10);
        EditorScreen2.hitTest(screen, x, y, UiDraw.dp(80) + barLeft, UiDraw.dp(6) + barTop, UiDraw.dp(30), UiDraw.dp(24));
        EditorScreen2.hitTest(screen, x, y, UiDraw.dp(120) + barLeft, UiDraw.dp(6) + barTop, UiDraw.dp(30), UiDraw.dp(24));

        // The grid toggle highlights only while it is shown. The region toggle highlights only
        // when regions exist and the tab is political or cities, the same conditions touchDown
        // uses before toggling.
        screen.gridToggleHover = screen.gridToggleShown
                && EditorScreen2.hitTest(screen, x, y, screen.gridToggleX, screen.gridToggleY, screen.gridToggleW, screen.gridToggleH);
        boolean regionToggleHover = false;
        if (!screen.regions.regions.isEmpty()) {
            EditorScreen2.ActionKind tab = screen.activeTab;
            regionToggleHover = (tab == EditorScreen2.ActionKind.POLITICAL || tab == EditorScreen2.ActionKind.CITIES)
                    && EditorScreen2.hitTest(screen, x, y, screen.regionToggleX, screen.regionToggleY, screen.regionToggleW, screen.regionToggleH);
        }
        screen.regionToggleHover = regionToggleHover;

        // hoveredRegion is cleared first. It is set again only when region hover is enabled, the
        // pointer is inside the map view and a base layer exists.
        screen.hoveredRegion = null;
        if (screen.isRegionHoverEnabled()) {
            int viewLeft = screen.viewX;
            int viewWidth = screen.viewWidth;
            Pixmap base;
            if (screenX >= viewLeft && screenX <= viewLeft + viewWidth && screenY >= 0 && screenY <= screen.viewHeight
                    && (base = screen.layerPixmaps[0]) != null) {
                Pixmap raw = base;
                float mapW = raw.getWidth();
                float mapH = raw.getHeight();
                // Screen-to-image mapping: take the offset from the view centre shifted by pan,
                // divide by zoom, add half the map size, then floor. Example: mapW 1000, view left
                // 200 and width 800 (centre 600), panX 0, zoom 2 and screenX 700 give 500 + (700 -
                // 600) / 2 = 550.
                int px = (int) Math.floor(mapW / 2.0F + (screenX - (viewWidth / 2.0F + viewLeft + screen.panX)) / screen.zoom);
                int regionId = screen.regionIdUnder(px,
                        (int) Math.floor(mapH / 2.0F + (screenY - (screen.viewHeight / 2.0F + 0 + screen.panY)) / screen.zoom));
                // A negative id from regionIdUnder means there is no region under the pointer.
                screen.hoveredRegion = regionId >= 0 ? screen.regions.getRegion(regionId) : null;
            }
        }
        screen.diplomacyHover = EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.DIPLOMACY
                ? screen.diplomacyRowAt(screenX, screenY) : -1;
        // Selection-bar buttons only exist while there is a selection or the lasso or wand tool is
        // active. Otherwise the method ends with selectionButtonHover at -1.
        screen.selectionButtonHover = -1;
        if (!screen.hasSelection()) {
            EditorScreen2.EditorTool tool = screen.tool;
            if (tool != EditorScreen2.EditorTool.LASSO && tool != EditorScreen2.EditorTool.WAND) {
                return true;
            }
        }
        // Buttons are vertically centred in the bar, and the first one under the pointer wins.
        int buttonY = (screen.selBarH - EditorScreen2.selButtonSize(screen)) / 2 + screen.selBarY;
        for (int i = 0; i < screen.selButtonX.length; i++) {
            if (EditorScreen2.hitTest(screen, x, y, screen.selButtonX[i], buttonY,
                    EditorScreen2.selButtonSize(screen), EditorScreen2.selButtonSize(screen))) {
                screen.selectionButtonHover = i;
                return true;
            }
        }
        return true;
    }

    /**
     * Sends the wheel to the first scrollable surface under the last known pointer position, in
     * this order: history list, government picker, relation picker, country pool, import panel,
     * reference layer list, map view (zoom), and finally the side list. Positive amountY scrolls
     * content down and zooms out. Each surface clamps its own scroll between 0 and its maximum.
     */
    @Override
    public final boolean scrolled(float amountX, float amountY) {
        if (screen.busy) return true;
        if (screen.colorDialog.visible || screen.relationDialog.active || screen.confirmDialog.active) return true;
        // The history list scrolls one dp(29) row per wheel unit. Over other parts of the history
        // panel the wheel falls through to the surfaces below.
        if (screen.historyOpen) {
            int listX = UiDraw.dp(8) + screen.historyX;
            int listW = screen.historyW - UiDraw.dp(16);
            int listY = UiDraw.dp(72) + screen.historyY;
            int listH = screen.historyH - UiDraw.dp(82);
            int mx = screen.mouseX;
            int my = screen.mouseY;
            if (mx >= listX && mx <= listX + listW && my >= listY && my <= listY + listH) {
                screen.historyScroll += amountY * UiDraw.dp(29);
                screen.historyScroll = Math.max(0.0F, Math.min(screen.historyMaxScroll, screen.historyScroll));
                return true;
            }
        }
        // The pickers add wheel input to a scroll impulse, 600 per unit, instead of moving their
        // scroll here. An open picker takes the wheel wherever the pointer is.
        if (screen.govPickerOpen) { screen.govScrollImpulse += amountY * 600.0F; return true; }
        if (screen.relationPickerOpen) { screen.relScrollImpulse += amountY * 600.0F; return true; }
        CountryPoolPanel pool = screen.countryPool;
        if (pool != null && pool.open) {
            int mx = screen.mouseX, my = screen.mouseY;
            pool.layout();
            if (CountryPoolPanel.contains(mx, my, pool.panelX, pool.panelY, pool.panelW, pool.panelH)) {
                // Inside the open pool the wheel is always consumed, but the scroll moves dp(40)
                // per unit only when there is something to scroll.
                if (pool.maxScroll > 0.0F) pool.listScroll = MathUtil.clamp(amountY * UiDraw.dp(40) + pool.listScroll, 0.0F, pool.maxScroll);
                return true;
            }
        }
        ScenarioImportPanel importPanel = screen.scenarioImport;
        if (importPanel != null && importPanel.open) {
            int mx = screen.mouseX, my = screen.mouseY;
            importPanel.layout();
            // Inside the import panel the wheel is consumed everywhere, but it scrolls one row
            // height per unit only over the list.
            if (ScenarioImportPanel.contains(mx, my, importPanel.contentX, importPanel.contentY, importPanel.contentWidth, importPanel.contentHeight)) {
                if (importPanel.maxScrollF > 0.0F
                        && ScenarioImportPanel.contains(mx, my, importPanel.listX, importPanel.listY, importPanel.listWidth, importPanel.listHeight)) {
                    importPanel.scrollOffsetF = MathUtil.clamp(amountY * importPanel.rowHeight + importPanel.scrollOffsetF, 0.0F, importPanel.maxScrollF);
                }
                return true;
            }
        }
        RefLayerWorkspace workspace = screen.refLayers;
        if (workspace != null && workspace.expanded) {
            int mx = screen.mouseX, my = screen.mouseY;
            workspace.layout();
            // The reference workspace only claims the wheel over its list. Elsewhere in that panel
            // the wheel reaches the map zoom below.
            if (RefLayerWorkspace.contains(mx, my, workspace.listLeft, workspace.listTop, workspace.listWidth, workspace.listHeight)) {
                if (workspace.maxScroll > 0.0F) workspace.scrollOffset = MathUtil.clamp(amountY * workspace.rowHeight + workspace.scrollOffset, 0.0F, workspace.maxScroll);
                return true;
            }
        }
        // Over the map view the wheel multiplies zoom by (1 - 0.1 * amountY), clamped to 0.1 to
        // 30. One unit up multiplies zoom by 1.1 and one unit down by 0.9.
        int mx = screen.mouseX;
        int viewLeft = screen.viewX;
        if (mx >= viewLeft && mx <= viewLeft + screen.viewWidth) {
            int my = screen.mouseY;
            if (my >= 0 && my <= screen.viewHeight) {
                float oldZoom = screen.zoom;
                screen.zoom = MathUtil.clamp((1.0F - amountY * 0.1F) * oldZoom, 0.1F, 30.0F);
                // keep the image point under the cursor fixed while zooming
                float imageX = (mx - (screen.viewWidth / 2.0F + viewLeft + screen.panX)) / oldZoom;
                float imageY = (my - (screen.viewHeight / 2.0F + 0 + screen.panY)) / oldZoom;
                // Pan is solved so the image point found with the old zoom lands under the cursor
                // again. Example: view left 0 and width 800 (centre 400), pan 0, zoom 1 and cursor
                // at 500 give imageX 100. Zooming to 1.1 gives panX = 500 - 400 - 110 = -10, and
                // (500 - 390) / 1.1 = 100 again.
                screen.panX = mx - (screen.viewWidth / 2.0F + viewLeft) - imageX * screen.zoom;
                screen.panY = my - (screen.viewHeight / 2.0F + 0) - imageY * screen.zoom;
                return true;
            }
        }
        // Anywhere else the wheel scrolls the side list by 120 per unit and zeroes listVelocity,
        // so any ongoing fling stops.
        screen.listScroll = MathUtil.clamp(screen.listScroll + amountY * 120.0F, 0.0F, screen.listMaxScroll);
        screen.listVelocity = 0.0F;
        return true;
    }

    /**
     * Decides what a press starts. Pickers, the colour strip, the country pool and the side popup
     * get the first chance. Then come the history panel, top-bar and side-panel buttons, the side
     * list, tabs, tools, the selection bar and the brush bar. Only presses inside the map view
     * reach the tool logic at the end. Every path returns true.
     */
    @Override
    public final boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if (screen.busy || screen.colorDialog.visible || screen.relationDialog.active || screen.confirmDialog.active) return true;
        // The government picker captures every press. The close box only records a press. A press
        // in the list starts a drag from the current scroll, stops any wheel impulse, and marks
        // the row under the finger so touchUp can pick it if the finger barely moves.
        if (screen.govPickerOpen) {
            if (EditorScreen2.hitTest(screen, screenX, screenY, screen.govCloseX, screen.govCloseY, screen.govCloseW, screen.govCloseH)) {
                screen.govClosePressed = true;
                return true;
            }
            if (screenX >= screen.govListX && screenX <= screen.govListW + screen.govListX
                    && screenY >= screen.govListY && screenY <= screen.govListH + screen.govListY) {
                screen.govListDragging = true;
                EditorScreen2.setGovDragStartY(screen, screenY);
                EditorScreen2.setGovDragStartScroll(screen, EditorScreen2.getGovScroll(screen));
                EditorScreen2.stopGovScrollImpulse(screen);
                int index = EditorScreen2.govIndexAt(screen, screenY);
                // govIndexAt is not trusted to stay inside the list; an out-of-range index leaves
                // govPressedIndex as it was.
                if (index >= 0 && index < GovernmentForm.values().length) {
                    screen.govPressedIndex = index;
                }
            }
            return true;
        }
        // The relation picker uses the same press and drag setup, bounded by relationTargets.
        if (screen.relationPickerOpen) {
            if (EditorScreen2.hitTest(screen, screenX, screenY, screen.relCloseX, screen.relCloseY, screen.relCloseW, screen.relCloseH)) {
                screen.relClosePressed = true;
                return true;
            }
            if (screenX >= screen.relListX && screenX <= screen.relListW + screen.relListX
                    && screenY >= screen.relListY && screenY <= screen.relListH + screen.relListY) {
                screen.relListDragging = true;
                EditorScreen2.setRelDragStartY(screen, screenY);
                EditorScreen2.setRelDragStartScroll(screen, EditorScreen2.getRelScroll(screen));
                EditorScreen2.stopRelScrollImpulse(screen);
                int index = EditorScreen2.relIndexAt(screen, screenY);
                if (index >= 0 && index < screen.relationTargets.size()) {
                    screen.relPressedIndex = index;
                }
            }
            return true;
        }
        // These components do their own hit tests, and a true return means the press is theirs.
        // Their order decides which one wins where they overlap.
        if (EditorScreen2.getColorStrip(screen) != null && EditorScreen2.getColorStrip(screen).touchDown(screenX, screenY)) return true;
        if (EditorScreen2.getCountryPool(screen) != null && EditorScreen2.getCountryPool(screen).touchDown(screenX, screenY)) return true;
        if (EditorScreen2.getSidePopup(screen) != null && EditorScreen2.getSidePopup(screen).touchDown(screenX, screenY, button)) return true;

        int historyW = screen.historyW;
        int historyH = screen.historyH;
        int historyX = screen.historyX;
        float x = screenX;
        float y = screenY;
        float left = historyX;
        int historyY = screen.historyY;
        float top = historyY;
        float width = historyW;
        // The history panel claims every press inside its rectangle, even one that hits nothing,
        // so such presses never reach the map below.
        boolean inHistory = EditorScreen2.hitTest(screen, x, y, left, top, width, historyH);
        SoundManager.SoundEffect click = SoundManager.SoundEffect.BUTTON_CLICK;
        if (inHistory) {
            // A press on the closed panel opens it and relayouts the screen; nothing else in the
            // panel reacts to that press.
            if (!screen.historyOpen) {
                screen.historyOpen = true;
                SoundManager.getInstance().play(click);
                EditorScreen2.relayout(screen);
                return true;
            }
            float headerH = UiDraw.dp(30);
            // Pressing the dp(30) header collapses the open panel.
            if (EditorScreen2.hitTest(screen, x, y, left, top, width, headerH)) {
                screen.historyOpen = false;
                SoundManager.getInstance().play(click);
                EditorScreen2.relayout(screen);
                return true;
            }
            // Undo and redo only arm here; touchUp runs them if the release is still on the
            // button.
            if (EditorScreen2.hitTest(screen, x, y, screen.undoX, screen.undoY, screen.undoW, screen.undoH)) { screen.undoPressed = true; return true; }
            if (EditorScreen2.hitTest(screen, x, y, screen.redoX, screen.redoY, screen.redoW, screen.redoH)) { screen.redoPressed = true; return true; }
            int listY = UiDraw.dp(72) + historyY;
            int listH = historyH - UiDraw.dp(82);
            int listX = UiDraw.dp(8) + historyX;
            int listW = historyW - UiDraw.dp(16);
            // In the list, a press on an existing row arms a jump to that row and notes the start
            // y. A press below the last row starts a scroll drag from the current historyScroll
            // instead.
            if (screenX >= listX && screenX <= listX + listW && screenY >= listY && screenY <= listH + listY) {
                ArrayList<EditorScreen2.ResourceRow> rows = screen.historyRows();
                int rowH = UiDraw.dp(29);
                int row = (int) ((screen.historyScroll + (screenY - listY)) / rowH);
                // historyDragging stays false for a row press, so dragging from it does not scroll
                // the list. touchUp cancels the jump if the finger moved dp(6) or more.
                if (row >= 0 && row < rows.size()) {
                    screen.historyPressedRow = row;
                    screen.historyDragStartY = y;
                    screen.historyDragging = false;
                    return true;
                }
                screen.historyDragging = true;
                screen.historyDragStartY = y;
                EditorScreen2.setHistoryDragStartScroll(screen, screen.historyScroll);
                return true;
            }
            return true;
        }
        // Save and exit only arm on press; they act on release in touchUp.
        if (EditorScreen2.hitTest(screen, x, y, screen.saveX, screen.saveY, screen.saveW, screen.saveH)) { screen.savePressed = true; return true; }
        if (EditorScreen2.hitTest(screen, x, y, screen.exitX, screen.exitY, screen.exitW, screen.exitH)) { screen.exitPressed = true; return true; }
        // On the cities tab the add button always arms. The rename, level, main, delete, move and
        // step buttons exist only while a city is selected.
        if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.CITIES) {
            if (EditorScreen2.hitTest(screen, x, y, screen.cityAddX, screen.cityAddY, screen.cityAddW, screen.cityAddH)) { screen.cityAddPressed = true; return true; }
            if (EditorScreen2.getSelectedCity(screen) != null) {
                if (EditorScreen2.hitTest(screen, x, y, screen.cityRenameX, screen.cityRenameY, screen.cityRenameW, screen.cityRenameH)) { screen.cityRenamePressed = true; return true; }
                if (EditorScreen2.hitTest(screen, x, y, screen.cityLevelDownX, screen.cityLevelDownY, screen.cityLevelDownW, screen.cityLevelDownH)) { screen.cityLevelDownPressed = true; return true; }
                if (EditorScreen2.hitTest(screen, x, y, screen.cityLevelUpX, screen.cityLevelUpY, screen.cityLevelUpW, screen.cityLevelUpH)) { screen.cityLevelUpPressed = true; return true; }
                if (EditorScreen2.hitTest(screen, x, y, screen.cityMainX, screen.cityMainY, screen.cityMainW, screen.cityMainH)) { screen.cityMainPressed = true; return true; }
                if (EditorScreen2.hitTest(screen, x, y, screen.cityDeleteX, screen.cityDeleteY, screen.cityDeleteW, screen.cityDeleteH)) { screen.cityDeletePressed = true; return true; }
                if (EditorScreen2.hitTest(screen, x, y, screen.cityUpX, screen.cityUpY, screen.cityUpW, screen.cityUpH)) { screen.cityUpPressed = true; return true; }
                if (EditorScreen2.hitTest(screen, x, y, screen.cityDownX, screen.cityDownY, screen.cityDownW, screen.cityDownH)) { screen.cityDownPressed = true; return true; }
                if (EditorScreen2.hitTest(screen, x, y, screen.cityLeftX, screen.cityLeftY, screen.cityLeftW, screen.cityLeftH)) { screen.cityLeftPressed = true; return true; }
                if (EditorScreen2.hitTest(screen, x, y, screen.cityRightX, screen.cityRightY, screen.cityRightW, screen.cityRightH)) { screen.cityRightPressed = true; return true; }
                if (EditorScreen2.hitTest(screen, x, y, screen.cityStepX, screen.cityStepY, screen.cityStepW, screen.cityStepH)) { screen.cityStepPressed = true; return true; }
            }
        }
        // These flags are cleared on every press that gets this far, so a flag left over from an
        // earlier press that ended elsewhere cannot fire on a later release.
        screen.deletePressed = false;
        EditorScreen2.setCreatePressed(screen, false);
        screen.clearRelationsPressed = false;
        screen.deleteRegionPressed = false;
        if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.REGIONS && EditorScreen2.getSelectedRegion(screen) != null) {
            if (EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen), UiDraw.dp(245) + EditorScreen2.getSideY(screen),
                    EditorScreen2.getSideW(screen), UiDraw.dp(35))) {
                screen.deleteRegionPressed = true;
                return true;
            }
        }
        EditorScreen2.ActionKind tab = EditorScreen2.currentTab(screen);
        // Political tab: with no selected country the create button at dp(60) arms, otherwise the
        // delete button at dp(230) arms.
        if (tab == EditorScreen2.ActionKind.POLITICAL) {
            if (EditorScreen2.getSelectedCountry(screen) == null) {
                if (EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen), UiDraw.dp(60) + EditorScreen2.getSideY(screen),
                        EditorScreen2.getSideW(screen), UiDraw.dp(45))) {
                    EditorScreen2.setCreatePressed(screen, true);
                    return true;
                }
            } else if (EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen), UiDraw.dp(230) + EditorScreen2.getSideY(screen),
                    EditorScreen2.getSideW(screen), UiDraw.dp(35))) {
                screen.deletePressed = true;
                return true;
            }
        } else if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.DIPLOMACY) {
            if (EditorScreen2.getSelectedCountry(screen) != null
                    && EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen), UiDraw.dp(230) + EditorScreen2.getSideY(screen),
                    EditorScreen2.getSideW(screen), UiDraw.dp(35))) {
                screen.clearRelationsPressed = true;
                return true;
            }
        } else if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.GROWTH) {
            if (screen.selectedGrowth == null) {
                if (EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen), UiDraw.dp(60) + EditorScreen2.getSideY(screen),
                        EditorScreen2.getSideW(screen), UiDraw.dp(45))) {
                    EditorScreen2.setCreatePressed(screen, true);
                    return true;
                }
            } else {
                if (EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen), UiDraw.dp(130) + EditorScreen2.getSideY(screen),
                        Numbers.cellWidth(10, EditorScreen2.getSideW(screen), 2), UiDraw.dp(35))) {
                    EditorScreen2.setCreatePressed(screen, true);
                    return true;
                }
                int rightX = Layout.nextCellX(10, EditorScreen2.getSideW(screen), 2, EditorScreen2.getSideX(screen));
                if (EditorScreen2.hitTest(screen, x, y, UiDraw.dp(10) + rightX, UiDraw.dp(130) + EditorScreen2.getSideY(screen),
                        Numbers.cellWidth(10, EditorScreen2.getSideW(screen), 2), UiDraw.dp(35))) {
                    screen.deletePressed = true;
                    return true;
                }
            }
        } else if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.BACKGROUND) {
            int addW = UiDraw.dp(220);
            int addH = UiDraw.dp(36);
            int addX = (screen.sideAreaW - addW) / 2;
            int addY = UiDraw.dp(150) + EditorScreen2.getSideY(screen);
            if (EditorScreen2.hitTest(screen, x, y, addX, addY, addW, addH)) {
                screen.addLayerPressed = true;
                return true;
            }
            if (EditorScreen2.getSelectedLayer(screen) != null) {
                int sliderX = EditorScreen2.getSideX(screen);
                int sliderY = UiDraw.dp(85) + EditorScreen2.getSideY(screen);
                int sliderW = EditorScreen2.getSideW(screen) - UiDraw.dp(80);
                int sliderH = UiDraw.dp(35);
                // The opacity slider's hit area is padded by dp(5) on every side, and a press
                // jumps the opacity to the pointer at once. Example: sliderW 200 and a press 50
                // right of sliderX set 50 / 200 = 0.25. Presses in the padding clamp to 0 or 1.
                if (EditorScreen2.hitTest(screen, x, y, sliderX - UiDraw.dp(5), sliderY - UiDraw.dp(5),
                        UiDraw.dp(10) + sliderW, UiDraw.dp(10) + sliderH)) {
                    screen.opacityDragging = true;
                    float opacity = MathUtil.clamp((float) (screenX - sliderX) / sliderW, 0.0F, 1.0F);
                    EditorScreen2.getSelectedLayer(screen).opacity = opacity;
                    // The start x and the value after the jump are kept so touchDragged can move
                    // the opacity by the relative drag distance.
                    screen.dragStartX = screenX;
                    screen.dragStartValue = EditorScreen2.getSelectedLayer(screen).opacity;
                    return true;
                }
                int deleteX = UiDraw.dp(10) + (sliderX + sliderW);
                if (EditorScreen2.hitTest(screen, x, y, deleteX, sliderY, UiDraw.dp(70), sliderH)) {
                    screen.deleteLayerPressed = true;
                    return true;
                }
            }
        }

        // A press in the side list either grabs a row or, between or below rows, only starts a
        // scroll drag. On the background tab the rightmost dp(45) of a row is the reorder handle,
        // and a press there starts reordering instead of selection.
        if (screenX >= EditorScreen2.getSideX(screen) && screenX <= EditorScreen2.getSideW(screen) + EditorScreen2.getSideX(screen)) {
            int listTop = screen.listY;
            if (screenY >= listTop && screenY <= screen.listH + listTop) {
                int stride = screen.rowH + screen.rowGap;
                int rowCount = stride <= 0 ? 0 : screen.listContentHeight() / stride;
                int row = EditorScreen2.listRowAt(screen, screenY, rowCount);
                if (row >= 0 && row < rowCount) {
                    if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.BACKGROUND
                            && screenX >= EditorScreen2.getSideW(screen) + EditorScreen2.getSideX(screen) - UiDraw.dp(45)
                            && screenX <= EditorScreen2.getSideW(screen) + EditorScreen2.getSideX(screen)) {
                        screen.layerReordering = true;
                        screen.reorderIndex = row;
                        return true;
                    }
                    // A row press both records the row for a tap and starts a drag, so the same
                    // gesture can turn into a scroll. touchDragged drops the row once the finger
                    // moves more than dp(10).
                    EditorScreen2.setListPressedRow(screen, row);
                    screen.listTouchY = screenY;
                    EditorScreen2.setListDragging(screen, true);
                    screen.listScrollStart = screen.listScroll;
                    screen.listVelocity = 0.0F;
                    return true;
                }
                EditorScreen2.setListDragging(screen, true);
                screen.listTouchY = screenY;
                screen.listScrollStart = screen.listScroll;
                screen.listVelocity = 0.0F;
                return true;
            }
        }

        // Tabs switch on press rather than on release. The list scroll is reset so the new tab's
        // list starts at the top.
        EditorScreen2.ActionKind[] tabs = EditorScreen2.tabOrder();
        for (int i = 0; i < 9; i++) {
            float tabX = Numbers.tabX(screen.tabSpacing, screen.tabW, i, screen.tabStartX);
            if (EditorScreen2.hitTest(screen, x, y, tabX, screen.tabY, screen.tabW, screen.tabH)) {
                SoundManager.getInstance().play(click);
                EditorScreen2.switchTab(screen, tabs[i]);
                EditorScreen2.resetListScroll(screen);
                return true;
            }
        }

        // Tool buttons also act on press, using the same vertical stack as mouseMoved.
        EditorScreen2.EditorTool[] tools = screen.availableTools();
        int toolsTotal = EditorScreen2.toolSize(screen) * tools.length;
        int toolsStart = (UiDraw.screenHeight - (UiDraw.dp(15) * (tools.length - 1) + toolsTotal)) / 2;
        for (int i = 0; i < tools.length; i++) {
            int toolY = Layout.stackOffset(15, EditorScreen2.toolSize(screen), i, toolsStart);
            if (EditorScreen2.hitTest(screen, x, y, screen.toolbarX, toolY, screen.toolButtonW, EditorScreen2.toolSize(screen))) {
                EditorScreen2.onToolClicked(screen, tools[i]);
                return true;
            }
        }

        EditorScreen2.EditorTool tool = screen.tool;
        // The selection bar exists while there is a selection or the lasso or wand is active.
        // Presses on its background are swallowed so they do not reach the map.
        if (screen.hasSelection() || tool == EditorScreen2.EditorTool.LASSO || tool == EditorScreen2.EditorTool.WAND) {
            for (int i = 0; i < screen.selButtonX.length; i++) {
                int buttonY = (screen.selBarH - EditorScreen2.selButtonSize(screen)) / 2 + screen.selBarY;
                if (EditorScreen2.hitTest(screen, x, y, screen.selButtonX[i], buttonY,
                        EditorScreen2.selButtonSize(screen), EditorScreen2.selButtonSize(screen))) {
                    EditorScreen2.onSelectionButton(screen, i);
                    return true;
                }
            }
            if (EditorScreen2.hitTest(screen, x, y, EditorScreen2.selBarX(screen), screen.selBarY, EditorScreen2.selBarW(screen), screen.selBarH)) {
                return true;
            }
        }

        // The brush bar is dp(48) tall and right-aligned dp(10) from the view's right edge;
        // brushBarWidth gives its width.
        int barW = EditorScreen2.brushBarWidth(screen);
        int barH = UiDraw.dp(48);
        int barX = screen.viewWidth + screen.viewX - barW - UiDraw.dp(10);
        if (screen.gridToggleShown
                && EditorScreen2.hitTest(screen, x, y, screen.gridToggleX, screen.gridToggleY, screen.gridToggleW, screen.gridToggleH)) {
            EditorScreen2.setGridShown(screen, !EditorScreen2.isGridShown(screen));
            SoundManager.getInstance().play(click);
            return true;
        }
        // The region toggle reacts only when regions exist and the tab is political or cities,
        // matching its hover condition.
        if (!screen.regions.regions.isEmpty()
                && (screen.activeTab == EditorScreen2.ActionKind.POLITICAL || screen.activeTab == EditorScreen2.ActionKind.CITIES)
                && EditorScreen2.hitTest(screen, x, y, screen.regionToggleX, screen.regionToggleY, screen.regionToggleW, screen.regionToggleH)) {
            EditorScreen2.setRegionsShown(screen, !EditorScreen2.areRegionsShown(screen));
            SoundManager.getInstance().play(click);
            return true;
        }
        if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.DIPLOMACY && EditorScreen2.handleDiplomacyClick(screen, screenX, screenY)) {
            return true;
        }
        // Presses on the diplomacy tab skip the brush bar entirely.
        if (EditorScreen2.currentTab(screen) != EditorScreen2.ActionKind.DIPLOMACY) {
            int barY = UiDraw.dp(10);
            if (EditorScreen2.hitTest(screen, x, y, barX, barY, barW, barH)) {
                int sliderX = UiDraw.dp(132) + barX;
                int sliderW = UiDraw.dp(180);
                // The slider accepts presses up to dp(10) beyond each end and maps position to a
                // size from 1 to 50. Example: a press at the slider's midpoint gives round(0.5 *
                // 49) + 1 = 26. Presses past either end give 1 or 50.
                if (screenX >= sliderX - UiDraw.dp(10) && screenX <= UiDraw.dp(10) + (sliderX + sliderW)) {
                    screen.brushSliderDragging = true;
                    EditorScreen2.setBrushSize(screen, Math.round(MathUtil.clamp((float) (screenX - sliderX) / sliderW, 0.0F, 1.0F) * 49.0F) + 1);
                    screen.dragStartX = screenX;
                    screen.dragStartValue = screen.brushSize;
                } else {
                    // The colour swatch sits dp(324) into the bar, vertically centred with
                    // Strings.centerIn, and opens the colour dialog prefilled with the current
                    // paint colour.
                    int swatchX = UiDraw.dp(324) + barX;
                    int swatchW = UiDraw.dp(48);
                    int swatchH = UiDraw.dp(29);
                    float swatchY = Strings.centerIn(barH, swatchH, 2, barY);
                    if (EditorScreen2.hitTest(screen, x, y, swatchX, swatchY, swatchW, swatchH)) {
                        SoundManager.getInstance().play(click);
                        // Each float component is multiplied by 255 and truncated to form #RRGGBB,
                        // so 0.5 becomes 7F.
                        String hex = String.format("#%02X%02X%02X", (int) (EditorScreen2.getPaintColor(screen).r * 255.0F),
                                (int) (EditorScreen2.getPaintColor(screen).g * 255.0F),
                                (int) (EditorScreen2.getPaintColor(screen).b * 255.0F));
                        screen.colorDialog.show(LanguageManager.get("editor_map_prop_hex_color") != null
                                ? LanguageManager.get("editor_map_prop_hex_color") : "Select Color", hex,
                                new ColorPicker.ColorPickerListener() {
                            @Override
                            public void onCancel() {}

                            @Override
                            public void onConfirm(String hexText) {
                                // Text that Color.valueOf cannot parse is dropped, and the paint
                                // colour stays as it was.
                                try {
                                    MapEditorInputHandler.this.screen.paintColor = Color.valueOf(hexText.replace("#", ""));
                                } catch (Exception e) {}
                            }
                        });
                    }
                }
                return true;
            }
        }

        int viewLeft = screen.viewX;
        // Everything below handles presses inside the map view. Presses elsewhere fall through and
        // are swallowed by the final return.
        if (screenX >= viewLeft && screenX <= screen.viewWidth + viewLeft && screenY >= 0 && screenY <= screen.viewHeight) {
            boolean spaceHeld = AppSupport.input.isKeyPressed(Input.Keys.SPACE);
            // The right or middle button, or a held Space key, starts panning regardless of the
            // tool.
            if (button == Input.Buttons.RIGHT || button == Input.Buttons.MIDDLE || spaceHeld) {
                screen.panning = true;
                screen.panLastX = x;
                screen.panLastY = y;
                return true;
            }
            float mapW = EditorScreen2.getLayerPixmaps(screen)[0].getWidth();
            float mapH = EditorScreen2.getLayerPixmaps(screen)[0].getHeight();
            float centerX = screen.viewWidth / 2.0F + screen.viewX;
            // Same screen-to-image mapping as in mouseMoved, read through the accessors. Because
            // px and py are floored, a press just left of the map gives -1, and the bounds test
            // below rejects it.
            int px = (int) Math.floor(mapW / 2.0F + (x - (EditorScreen2.getPanX(screen) + centerX)) / screen.zoom);
            float centerY = screen.viewHeight / 2.0F + 0;
            int py = (int) Math.floor(mapH / 2.0F + (y - (EditorScreen2.getPanY(screen) + centerY)) / screen.zoom);
            float fpx = px;
            float fpy = py;
            // Presses outside the map image do nothing but are still consumed.
            if (px >= 0 && fpx < mapW && py >= 0 && fpy < mapH) {
                // Centre placement overrides the tool. An undo entry is pushed before the dot is
                // drawn, so undo removes it. Then a circle of radius 4 in the country's colour is
                // drawn on layer 0, the texture is refreshed from the pixmap, and the layer is
                // marked dirty.
                if (screen.centerTarget != null) {
                    screen.pushUndo(EditorScreen2.ActionKind.POLITICAL, "Place Center (" + screen.centerTarget.tag.toUpperCase() + ")");
                    Color centerColor;
                    try {
                        centerColor = Color.valueOf(screen.centerTarget.color.replace("#", ""));
                    } catch (Exception e) {
                        centerColor = new Color(Color.WHITE);
                    }
                    EditorScreen2.getLayerPixmaps(screen)[0].setColor(centerColor);
                    EditorScreen2.getLayerPixmaps(screen)[0].fillCircle(px, py, 4);
                    screen.layerTextures[0].draw(EditorScreen2.getLayerPixmaps(screen)[0], 0, 0);
                    screen.layerDirty[0] = true;
                    EditorScreen2.markDirty(screen);
                    screen.game.showMessage(String.format(LanguageManager.get("editor_map_center_placed"),
                            screen.centerTarget.tag.toUpperCase()));
                    EditorScreen2.finishCenterPlacement(screen);
                    SoundManager.getInstance().play(click);
                    return true;
                }

                // The tab ordinal doubles as the layer index into layerPixmaps, layerTextures,
                // layerDirty and the history stacks.
                int layerIndex = EditorScreen2.currentTab(screen).ordinal();

                // Region assignment reports the first thing that is missing, a region under the
                // press or a selected country, rather than doing nothing silently.
                if (EditorScreen2.getTool(screen) == EditorScreen2.EditorTool.REGION_ASSIGN) {
                    MapRegions.Region region = EditorScreen2.findRegionAt(screen, px, py);
                    if (region == null) {
                        screen.game.showMessage(LanguageManager.get("editor_map_region_none_here"));
                    } else if (EditorScreen2.getSelectedCountry(screen) == null) {
                        screen.game.showMessage(LanguageManager.get("editor_map_region_pick_country"));
                    } else {
                        EditorScreen2.assignRegion(screen, region, EditorScreen2.getSelectedCountry(screen));
                    }
                    return true;
                }
                if (EditorScreen2.getTool(screen) == EditorScreen2.EditorTool.REGION_FROM_COUNTRY) {
                    MapRegions.Region region = EditorScreen2.getSelectedRegion(screen);
                    if (region == null) {
                        screen.game.showMessage(LanguageManager.get("editor_map_region_pick_region"));
                    } else {
                        EditorScreen2.fillRegionFromCountry(screen, region, px, py);
                    }
                    return true;
                }

                // Select on the regions tab picks the region id under the press. An id without a
                // region object gets one created, and a press on empty ground clears the
                // selection. The paint colour then follows the selected region, or the no-region
                // colour.
                if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.REGIONS
                        && EditorScreen2.getTool(screen) == EditorScreen2.EditorTool.SELECT) {
                    int regionId = EditorScreen2.regionIdAt(screen, px, py);
                    if (regionId < 0) {
                        screen.selectedRegion = null;
                    } else {
                        MapRegions.Region region = screen.regions.getRegion(regionId);
                        if (region != null) {
                            screen.selectedRegion = region;
                        } else {
                            EditorScreen2.createRegionFor(screen, regionId);
                        }
                    }
                    EditorScreen2.setPaintColor(screen, EditorScreen2.regionColor(EditorScreen2.getSelectedRegion(screen)));
                    SoundManager.getInstance().play(click);
                    // A left press also starts panning, so dragging after a select moves the view.
                    if (button == Input.Buttons.LEFT) {
                        screen.panning = true;
                        screen.panLastX = x;
                        screen.panLastY = y;
                    }
                    return true;
                }

                // On the diplomacy tab, Select changes the selected country (possibly to null) and
                // refreshes the relation view. The other diplomacy tools write a relation from the
                // selected country to the clicked one.
                if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.DIPLOMACY) {
                    EditorScreen2.CountryData clicked = EditorScreen2.countryAt(screen, px, py);
                    if (EditorScreen2.getTool(screen) == EditorScreen2.EditorTool.SELECT) {
                        screen.selectedCountry = clicked;
                        screen.refreshRelations();
                        SoundManager.getInstance().play(click);
                    } else {
                        // Relation tools need two different countries. Clicks on empty ground,
                        // with no selection, or on the selected country itself do nothing.
                        if (clicked == null || EditorScreen2.getSelectedCountry(screen) == null || clicked == EditorScreen2.getSelectedCountry(screen)) {
                            return true;
                        }
                        String type;
                        if (EditorScreen2.getTool(screen) == EditorScreen2.EditorTool.DIPLO_ALLY) {
                            type = "ally";
                        } else if (EditorScreen2.getTool(screen) == EditorScreen2.EditorTool.DIPLO_WAR) {
                            type = "war";
                        } else if (EditorScreen2.getTool(screen) == EditorScreen2.EditorTool.DIPLO_VASSAL) {
                            type = "vassal";
                        } else if (EditorScreen2.getTool(screen) == EditorScreen2.EditorTool.DIPLO_MASTER) {
                            type = "master";
                        } else if (EditorScreen2.getTool(screen) == EditorScreen2.EditorTool.DIPLO_RELATION) {
                            // The relation tool writes the slider value as a number string, with 0
                            // stored as neutral.
                            type = screen.relationValue != 0 ? String.valueOf(screen.relationValue) : "neutral";
                        } else {
                            type = "neutral";
                        }
                        // Master writes the same relation the vassal tool would write, with the
                        // two countries swapped: the clicked country comes first and the selected
                        // one second.
                        if (EditorScreen2.getTool(screen) == EditorScreen2.EditorTool.DIPLO_MASTER) {
                            EditorScreen2.setRelation(screen, clicked.tag, EditorScreen2.getSelectedCountry(screen).tag, "vassal");
                        } else {
                            EditorScreen2.setRelation(screen, EditorScreen2.getSelectedCountry(screen).tag, clicked.tag, type);
                        }
                        screen.refreshRelations();
                        SoundManager.getInstance().play(click);
                    }
                    return true;
                }

                // In add mode each press creates a level 1, non-main city at the pressed pixel,
                // selects it, and rebuilds the overlay and the list. Add mode stays on for further
                // presses.
                if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.CITIES) {
                    if (screen.cityAddMode) {
                        MapNode city = new MapNode();
                        // A new id is one above the largest existing id, so an empty list starts
                        // at 1. A deleted id is reused only if it was the largest.
                        int maxId = 0;
                        for (MapNode existing : EditorScreen2.getCities(screen)) {
                            if (existing.id > maxId) maxId = existing.id;
                        }
                        city.id = maxId + 1;
                        city.name = LanguageManager.get("editor_map_city_new_name") != null
                                ? LanguageManager.get("editor_map_city_new_name") : "New City";
                        city.level = 1;
                        city.main = false;
                        city.x = fpx;
                        city.y = fpy;
                        EditorScreen2.getCities(screen).add(city);
                        screen.selectedCity = city;
                        screen.draggedCity = null;
                        screen.draggedCityIndex = -1;
                        screen.cityMoved = false;
                        EditorScreen2.markDirty(screen);
                        if (EditorScreen2.getCityOverlay(screen) != null) {
                            EditorScreen2.getCityOverlay(screen).rebuild(EditorScreen2.getCities(screen));
                        }
                        screen.refreshCityList();
                        SoundManager.getInstance().play(click);
                    } else {
                        // Outside add mode only the Select tool picks cities.
                        if (EditorScreen2.getTool(screen) != EditorScreen2.EditorTool.SELECT) {
                            return true;
                        }
                        // Finds the city nearest the press with a squared distance below 625, that
                        // is closer than 25 map pixels. A press farther from every city clears the
                        // selection. The chosen city also becomes the drag candidate, and the
                        // press position is kept so touchDragged can detect movement.
                        int nearestIndex = -1;
                        MapNode nearest = null;
                        float bestDistance = 625.0F;
                        for (int i = 0; i < EditorScreen2.getCities(screen).size(); i++) {
                            MapNode city = EditorScreen2.getCities(screen).get(i);
                            float dx = city.x - fpx;
                            float dy = city.y - fpy;
                            float distance = dy * dy + dx * dx;
                            if (distance < bestDistance) {
                                nearestIndex = i;
                                nearest = city;
                                bestDistance = distance;
                            }
                        }
                        screen.selectedCity = nearest;
                        screen.draggedCity = nearest;
                        screen.draggedCityIndex = nearestIndex;
                        screen.cityMoved = false;
                        EditorScreen2.setCityPressX(screen, screenX);
                        EditorScreen2.setCityPressY(screen, screenY);
                        SoundManager.getInstance().play(click);
                    }
                    return true;
                }

                // The pen works in unrounded image coordinates. With at least two nodes, a press
                // near the first node closes and finishes the path. Otherwise a node is added, and
                // the drag that follows shapes its handle.
                if (EditorScreen2.getTool(screen) == EditorScreen2.EditorTool.PEN) {
                    float imageX = screen.toImageX(x);
                    float imageY = screen.toImageY(y);
                    // The snap radius is dp(10) screen pixels converted to image units, never less
                    // than 2. Example with dp(n) = n: zoom 4 gives 2.5, while zoom 10 gives 1,
                    // raised to 2. A zoom below 0.05 is treated as 0.05.
                    float snapDistance = Math.max(2.0F, UiDraw.dp(10) / Math.max(screen.zoom, 0.05F));
                    if (screen.penPath.points.size() >= 2 && screen.penPath.isNearStart(imageX, imageY, snapDistance)) {
                        EditorScreen2.finishPenPath(screen);
                        return true;
                    }
                    screen.penPath.addPoint(imageX, imageY);
                    screen.penDragging = true;
                    SoundManager.getInstance().play(click);
                    return true;
                }
                // A lasso press starts a new selection in the mode selectionModeFor picks, clears
                // the old points and stores the start point. touchDragged appends points and
                // touchUp finishes the lasso.
                if (EditorScreen2.getTool(screen) == EditorScreen2.EditorTool.LASSO) {
                    EditorScreen2.beginSelection(screen, EditorScreen2.selectionModeFor(screen));
                    screen.lassoPoints.clear();
                    screen.lassoPoints.add(screen.toImageX(x));
                    screen.lassoPoints.add(screen.toImageY(y));
                    EditorScreen2.startLasso(screen);
                    return true;
                }
                // The wand selects at the pressed pixel in one step, with no drag.
                if (EditorScreen2.getTool(screen) == EditorScreen2.EditorTool.WAND) {
                    EditorScreen2.magicWand(screen, px, py, EditorScreen2.selectionModeFor(screen));
                    return true;
                }

                // On a paint tab, Select works as an eyedropper: it reads the pressed pixel and
                // sets the paint colour plus the matching country, terrain or growth entry.
                if (EditorScreen2.getTool(screen) == EditorScreen2.EditorTool.SELECT) {
                    if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.POLITICAL) {
                        int pixel = EditorScreen2.getLayerPixmaps(screen)[0].getPixel(px, py);
                        // The top three bytes of the pixel are read as red, green and blue, giving
                        // an upper-case RRGGBB string without a hash.
                        String hex = String.format("%02X%02X%02X", pixel >>> 24 & 0xff, pixel >>> 16 & 0xff, pixel >>> 8 & 0xff).toUpperCase();
                        screen.selectedCountry = EditorScreen2.countryAt(screen, px, py);
                        com.badlogic.gdx.backends.android.b_2 app = AppSupport.app;
                        // Each pick is logged with the pixel position, the hex read and the
                        // matched country name, or None.
                        Strings.logLine(new StringBuilder("SELECT tool click at px=").append(px)
                                .append(", py=").append(py).append(" | Color read: ")
                                .append(hex).append(" | Matched country: "),
                                EditorScreen2.getSelectedCountry(screen) != null ? EditorScreen2.getSelectedCountry(screen).tag : "None",
                                app, "MapEditorScreen");
                        try {
                            EditorScreen2.setPaintColor(screen, Color.valueOf(hex));
                        } catch (Exception e) {}
                        // When no country matches the picked colour, and it is neither pure black
                        // nor pure white, a confirm dialog offers to create a country with that
                        // colour.
                        if (EditorScreen2.getSelectedCountry(screen) == null && !hex.equals("000000") && !hex.equals("FFFFFF")) {
                            String hexColor = "#".concat(hex);
                            String title = LanguageManager.get("editor_map_unassigned_color_title") != null
                                    ? LanguageManager.get("editor_map_unassigned_color_title") : "Unassigned Color";
                            String body = LanguageManager.get("editor_map_unassigned_color_msg") != null
                                    ? LanguageManager.format("editor_map_unassigned_color_msg", hexColor)
                                    : Strings.concat("Color ", hexColor, " does not belong to any country. Create a new country with this color?");
                            screen.confirmDialog.show(title, body, new CreateCountryAction(this, hexColor));
                        }
                    } else if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.LANDSCAPE) {
                        // The nearest terrain is the one with the smallest squared RGB distance,
                        // and ties keep the earlier type. Example: pixel (100, 150, 50) against
                        // terrain (110, 140, 50) gives 100 + 100 + 0 = 200. The paint colour
                        // becomes the terrain's exact colour, not the sampled one.
                        int pixel = EditorScreen2.getLayerPixmaps(screen)[layerIndex].getPixel(px, py);
                        int red = pixel >>> 24 & 0xff;
                        int green = pixel >>> 16 & 0xff;
                        int blue = pixel >>> 8 & 0xff;
                        TerrainType closest = null;
                        int minDistance = Integer.MAX_VALUE;
                        for (TerrainType type : screen.terrainTypes) {
                            int rgb = type.color;
                            int dr = red - (rgb >> 16 & 0xff);
                            int dg = green - (rgb >> 8 & 0xff);
                            int db = blue - (rgb & 0xff);
                            int distance = dg * dg + dr * dr + db * db;
                            if (distance < minDistance) {
                                minDistance = distance;
                                closest = type;
                            }
                        }
                        if (closest != null) {
                            screen.selectedTerrain = closest;
                            int rgb = closest.color;
                            EditorScreen2.getPaintColor(screen).set((rgb >> 16 & 0xff) / 255.0F, (rgb >> 8 & 0xff) / 255.0F,
                                    (rgb & 0xff) / 255.0F, 1.0F);
                        }
                    } else if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.GROWTH) {
                        // Growth entries are matched the same way. An entry whose colour cannot be
                        // parsed is measured as white.
                        int pixel = EditorScreen2.getLayerPixmaps(screen)[layerIndex].getPixel(px, py);
                        int red = pixel >>> 24 & 0xff;
                        int green = pixel >>> 16 & 0xff;
                        int blue = pixel >>> 8 & 0xff;
                        EditorScreen2.ColorEntry closest = null;
                        int minDistance = Integer.MAX_VALUE;
                        for (EditorScreen2.ColorEntry entry : screen.growthEntries) {
                            Color entryColor;
                            try {
                                entryColor = Color.valueOf(entry.color.replace("#", ""));
                            } catch (Exception e) {
                                entryColor = Color.WHITE;
                            }
                            int dr = red - (int) (entryColor.r * 255.0F);
                            int dg = green - (int) (entryColor.g * 255.0F);
                            int db = blue - (int) (entryColor.b * 255.0F);
                            int distance = dg * dg + dr * dr + db * db;
                            if (distance < minDistance) {
                                minDistance = distance;
                                closest = entry;
                            }
                        }
                        if (closest != null) {
                            screen.selectedGrowth = closest;
                            try {
                                EditorScreen2.setPaintColor(screen, Color.valueOf(closest.color.replace("#", "")));
                            } catch (Exception e) {}
                        }
                    }
                    SoundManager.getInstance().play(click);
                    // As on the regions tab, a left press also starts panning.
                    if (button == Input.Buttons.LEFT) {
                        screen.panning = true;
                        screen.panLastX = x;
                        screen.panLastY = y;
                    }
                    return true;
                }

                // The remaining tools paint. The target is the tab's layer or, on the background
                // tab, the selected background layer, whose pixmap can have a different size.
                String suffix = "";
                Pixmap target = EditorScreen2.getLayerPixmaps(screen)[layerIndex];
                Texture texture = screen.layerTextures[layerIndex];
                if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.BACKGROUND && EditorScreen2.getSelectedLayer(screen) != null) {
                    target = EditorScreen2.getSelectedLayer(screen).pixmap;
                    texture = EditorScreen2.getSelectedLayer(screen).texture;
                }
                // When the target's scale is not 1, press coordinates are scaled to its
                // resolution. They are then clamped to its edges, so a press on the map always
                // lands on a valid target pixel.
                float scale = EditorScreen2.layerScaleOf(screen, target);
                int targetX = scale == 1.0F ? px : Math.round(fpx * scale);
                int targetY = scale == 1.0F ? py : Math.round(fpy * scale);
                int clampedX = Math.max(0, Math.min(target.getWidth() - 1, targetX));
                int clampedY = Math.max(0, Math.min(target.getHeight() - 1, targetY));

                // One undo entry is pushed when the stroke starts, before the first dab, so undo
                // restores the whole stroke at once. The brush size is scaled along with the
                // layer. lastPaint is kept in map coordinates for the line drawing in
                // touchDragged.
                if (EditorScreen2.getTool(screen) == EditorScreen2.EditorTool.BRUSH) {
                    String label = EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.POLITICAL && EditorScreen2.getSelectedCountry(screen) != null
                            ? " (" + EditorScreen2.getSelectedCountry(screen).tag.toUpperCase() + ")" : suffix;
                    screen.pushUndo(EditorScreen2.currentTab(screen), "Brush Stroke" + label);
                    target.setColor(EditorScreen2.getPaintColor(screen));
                    EditorScreen2.paintBrush(screen, target, EditorScreen2.currentTab(screen), clampedX, clampedY,
                            scale == 1.0F ? screen.brushSize : Numbers.scaleSize(screen.brushSize, scale, 1));
                    texture.draw(target, 0, 0);
                    screen.layerDirty[layerIndex] = true;
                    screen.markLayerChanged();
                    EditorScreen2.setLastPaintX(screen, px);
                    EditorScreen2.setLastPaintY(screen, py);
                    screen.painting = true;
                    return true;
                }
                // Flood fill also pushes undo first, then fills from the clamped pixel with
                // fillColorInt and uploads the changed pixmap.
                if (EditorScreen2.getTool(screen) == EditorScreen2.EditorTool.FILL) {
                    String label = EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.POLITICAL && EditorScreen2.getSelectedCountry(screen) != null
                            ? " (" + EditorScreen2.getSelectedCountry(screen).tag.toUpperCase() + ")" : suffix;
                    screen.pushUndo(EditorScreen2.currentTab(screen), "Flood Fill" + label);
                    int fillColor = screen.fillColorInt();
                    EditorScreen2.floodFill(screen, target, EditorScreen2.currentTab(screen), clampedX, clampedY, fillColor);
                    texture.draw(target, 0, 0);
                    screen.layerDirty[layerIndex] = true;
                    screen.markLayerChanged();
                    return true;
                }
                // Colour replace recolours every pixel of the target equal to the clicked one,
                // across the whole layer and not only connected pixels, wherever canPaint allows.
                // It visits width times height pixels.
                if (EditorScreen2.getTool(screen) == EditorScreen2.EditorTool.COLOR_REPLACE) {
                    String label = EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.POLITICAL && EditorScreen2.getSelectedCountry(screen) != null
                            ? " (" + EditorScreen2.getSelectedCountry(screen).tag.toUpperCase() + ")" : suffix;
                    screen.pushUndo(EditorScreen2.currentTab(screen), "Color Replace" + label);
                    int oldColor = target.getPixel(clampedX, clampedY);
                    int newColor = screen.fillColorInt();
                    // When the clicked pixel already has the fill colour, nothing is redrawn.
                    if (oldColor != newColor) {
                        int targetWidth = target.getWidth();
                        int height = target.getHeight();
                        for (int row = 0; row < height; row++) {
                            for (int col = 0; col < targetWidth; col++) {
                                if (target.getPixel(col, row) == oldColor
                                        && EditorScreen2.canPaint(screen, target, EditorScreen2.currentTab(screen), col, row)) {
                                    target.drawPixel(col, row, newColor);
                                }
                            }
                        }
                        texture.draw(target, 0, 0);
                        screen.layerDirty[layerIndex] = true;
                        screen.markLayerChanged();
                        return true;
                    }
                }
                return true;
            }
            return true;
        }
        return true;
    }

    /**
     * Continues whatever touchDown started, serving exactly one drag per event. The order is:
     * layer reordering, picker list drags, country pool slider or list, import list, reference
     * workspace modes, background opacity, history list, relation slider, brush slider, city drag,
     * panning, pen handle, lasso, painting, and finally side-list scrolling. Returns false only
     * when no drag is in progress.
     */
    @Override
    public final boolean touchDragged(int screenX, int screenY, int pointer) {
        if (screen.busy) return true;
        if (screen.colorDialog.visible || screen.relationDialog.active || screen.confirmDialog.active) return true;
        // The row under the finger is (screenY - listY + scroll) / (row height + gap), clamped to
        // the layer list. Example with row 40 and gap 4: screenY 100 over listY 10 with no scroll
        // gives 90 / 44 = 2. The layer moves to that slot and reorderIndex follows it.
        if (screen.layerReordering && screen.reorderIndex >= 0 && screen.reorderIndex < screen.backgroundLayers.size()) {
            int newIndex = MathUtil.clampInt((screenY - screen.listY + (int) screen.listScroll) / (screen.rowH + screen.rowGap),
                    0, screen.backgroundLayers.size() - 1);
            int oldIndex = screen.reorderIndex;
            if (newIndex != oldIndex) {
                EditorScreen2.Layer layer = screen.backgroundLayers.remove(oldIndex);
                screen.backgroundLayers.add(newIndex, layer);
                screen.reorderIndex = newIndex;
                screen.unsavedChanges = true;
            }
            return true;
        }
        if (screen.govPickerOpen) {
            // Dragging the picker list scrolls by the distance from the press, clamped between 0
            // and govMaxScroll. Moving more than dp(8) cancels the pressed row so the release does
            // not pick it.
            if (screen.govListDragging && screen.govMaxScroll > 0.0F) {
                float dy = screen.govDragStartY - screenY;
                screen.govScroll = Math.max(0.0F, Math.min(screen.govMaxScroll, screen.govDragStartScroll + dy));
                if (Math.abs(screenY - screen.govDragStartY) > UiDraw.dp(8)) screen.govPressedIndex = -1;
            }
            return true;
        }
        if (screen.relationPickerOpen) {
            if (screen.relListDragging && screen.relMaxScroll > 0.0F) {
                float dy = screen.relDragStartY - screenY;
                screen.relScroll = Math.max(0.0F, Math.min(screen.relMaxScroll, screen.relDragStartScroll + dy));
                if (Math.abs(screenY - screen.relDragStartY) > UiDraw.dp(8)) screen.relPressedIndex = -1;
            }
            return true;
        }
        screen.mouseX = screenX;
        screen.mouseY = screenY;
        CountryPoolPanel pool = screen.countryPool;
        if (pool != null) {
            // Pool drag mode 2 is the slider, set from the pointer as a fraction from 0 to 1. Mode
            // 1 is the list: it scrolls by drag distance and drops the pressed row after dp(8) of
            // movement.
            if (pool.dragging == 2) {
                pool.blinkIntensity = MathUtil.clamp((float) (screenX - pool.sliderX) / pool.sliderW, 0.0F, 1.0F);
                return true;
            }
            if (pool.dragging == 1) {
                if (pool.maxScroll > 0.0F) {
                    pool.listScroll = MathUtil.clamp(pool.dragStartY - screenY + pool.dragStartScroll, 0.0F, pool.maxScroll);
                }
                if (Math.abs(screenY - pool.dragStartY) > UiDraw.dp(8)) pool.dragIndex = -1;
                return true;
            }
        }
        ScenarioImportPanel importPanel = screen.scenarioImport;
        // The import list drag works like the pool's: the scroll follows the finger, and more than
        // dp(8) of movement cancels the row press.
        if (importPanel != null && importPanel.pressState == 1) {
            float dy = importPanel.pressY - screenY;
            importPanel.scrollOffsetF = MathUtil.clamp(importPanel.pressScroll + dy, 0.0F, importPanel.maxScrollF);
            if (Math.abs(dy) > UiDraw.dp(8)) importPanel.pressedRow = -1;
            return true;
        }
        RefLayerWorkspace workspace = screen.refLayers;
        if (workspace != null) {
            // Workspace drag modes: 1 moves the selected layer, 2 resizes it, 3 sets its opacity,
            // 4 drives the workspace's own slider, 5 scrolls the list and 6 sets the global
            // opacity. With no selected layer, modes 1 and 2 fall through to the drags below,
            // while mode 3 just consumes the event.
            switch (workspace.interactionMode) {
                case 1: {
                    RefLayerWorkspace.RefLayer layer = workspace.selectedLayer;
                    if (layer == null) break;
                    // Moving keeps the offset between the grab point and the layer origin: the new
                    // position is the start position plus the image-space distance since the
                    // press.
                    layer.layerX = workspace.screenToImageX(screenX) - workspace.dragOriginX + workspace.dragStartLayerX;
                    layer.layerY = workspace.screenToImageY(screenY) - workspace.dragOriginY + workspace.dragStartLayerY;
                    workspace.dirty = true;
                    return true;
                }
                case 2: {
                    RefLayerWorkspace.RefLayer layer = workspace.selectedLayer;
                    if (layer == null) break;
                    float imageX = workspace.screenToImageX(screenX);
                    float imageY = workspace.screenToImageY(screenY);
                    // The scale is the larger of the horizontal and vertical distances from the
                    // anchor divided by the base size, clamped to 0.02 to 8, so the aspect ratio
                    // is kept. Example: baseWidth 200 and a pointer 300 image units right of the
                    // anchor give 1.5, unless the vertical ratio is larger.
                    layer.scale = MathUtil.clamp(Math.max(Math.abs(imageX - workspace.resizeAnchorX) / layer.imageWidth,
                            Math.abs(imageY - workspace.resizeAnchorY) / layer.imageHeight), 0.02F, 8.0F);
                    // the dragged corner decides which side stays pinned to the anchor
                    int corner = workspace.resizeHandle;
                    // Corners 0 and 3 grow leftward from the anchor, and corners 0 and 1 grow
                    // upward. For example, corner 0 puts the layer's right and bottom edges on the
                    // anchor.
                    boolean fromLeft = corner == 0 || corner == 3;
                    boolean fromTop = corner < 2;
                    layer.layerX = fromLeft ? workspace.resizeAnchorX - layer.getScaledWidth() : workspace.resizeAnchorX;
                    layer.layerY = fromTop ? workspace.resizeAnchorY - layer.getScaledHeight() : workspace.resizeAnchorY;
                    workspace.dirty = true;
                    return true;
                }
                case 3: {
                    RefLayerWorkspace.RefLayer layer = workspace.selectedLayer;
                    if (layer == null) return true;
                    layer.opacity = MathUtil.clamp((float) (screenX - workspace.opacitySliderX) / workspace.opacitySliderWidth, 0.0F, 1.0F);
                    workspace.dirty = true;
                    return true;
                }
                case 4:
                    workspace.applyScaleSlider(screenX);
                    return true;
                case 5:
                    if (workspace.maxScroll > 0.0F) {
                        workspace.scrollOffset = MathUtil.clamp(workspace.pressY - screenY + workspace.pressScroll, 0.0F, workspace.maxScroll);
                    }
                    if (Math.abs(screenY - workspace.pressY) > UiDraw.dp(8)) workspace.pressedRow = -1;
                    return true;
                case 6:
                    workspace.backdropOpacity = MathUtil.clamp((float) (screenX - workspace.backdropSliderX) / workspace.backdropSliderWidth, 0.0F, 1.0F);
                    return true;
                default:
                    break;
            }
        }
        // Background opacity moves relative to the value at the press, across a track dp(80)
        // narrower than the side panel. Example: a track of 200 and a drag 50 to the right from
        // 0.25 give 0.5.
        if (screen.opacityDragging && screen.selectedLayer != null) {
            int trackW = screen.sideW - UiDraw.dp(80);
            float delta = (float) (screenX - screen.dragStartX) / trackW;
            screen.selectedLayer.opacity = MathUtil.clamp(screen.dragStartValue + delta, 0.0F, 1.0F);
            return true;
        }
        if (screen.historyOpen && screen.historyDragging) {
            float y = screenY;
            // The scroll is the start scroll plus how far the finger moved up, clamped between 0
            // and historyMaxScroll.
            float target = screen.historyScroll = screen.historyDragStartScroll + (screen.historyDragStartY - y);
            screen.historyScroll = Math.max(0.0F, Math.min(screen.historyMaxScroll, target));
            if (Math.abs(y - screen.historyDragStartY) > UiDraw.dp(6)) screen.historyPressedRow = -1;
            return true;
        }
        // relationValueAt maps the pointer x to the relation slider value.
        if (screen.relationSliderDragging) {
            screen.relationValue = screen.relationValueAt(screenX);
            return true;
        }
        // The brush slider moves relative to the press, with 49 size steps across dp(180). Example
        // with dp(n) = n: starting at 10 and dragging 90 to the right adds 24.5, and
        // Math.round(34.5) gives 35. Results stay within 1 to 50.
        if (screen.brushSliderDragging) {
            screen.showBrushPreview();
            int sliderX = screen.viewX + UiDraw.dp(10) + UiDraw.dp(132);
            int sliderW = UiDraw.dp(180);
            float delta = (screenX - screen.dragStartX) * 49.0F / sliderW;
            int size = Math.round(screen.dragStartValue + delta);
            screen.brushSize = Math.max(1, Math.min(50, size));
            return true;
        }
        // A city drag only applies with Select on the cities tab, outside add mode, and while not
        // panning.
        if (screen.draggedCity != null && !screen.panning && !screen.cityAddMode
                && screen.activeTab == EditorScreen2.ActionKind.CITIES && screen.tool == EditorScreen2.EditorTool.SELECT) {
            // The city starts moving once the finger has gone more than dp(6) from the press,
            // compared as squared distances. Smaller jitter leaves it in place; after the
            // threshold it follows every event.
            if (!screen.cityMoved) {
                int dx = screenX - screen.cityPressX;
                int dy = screenY - screen.cityPressY;
                int threshold = UiDraw.dp(6);
                if (dy * dy + dx * dx > threshold * threshold) screen.cityMoved = true;
            }
            if (screen.cityMoved) {
                Pixmap raw = screen.layerPixmaps[0];
                float mapW = raw.getWidth();
                float mapH = raw.getHeight();
                float viewLeft = screen.viewX;
                int px = (int) Math.floor(mapW / 2.0F + (screenX - (screen.viewWidth / 2.0F + viewLeft + screen.panX)) / screen.zoom);
                int py = (int) Math.floor(mapH / 2.0F + (screenY - (screen.viewHeight / 2.0F + 0 + screen.panY)) / screen.zoom);
                // The city is snapped to whole map pixels and clamped inside the map.
                int cityX = MathUtil.clampInt(px, 0, (int) mapW - 1);
                int cityY = MathUtil.clampInt(py, 0, (int) mapH - 1);
                MapNode city = screen.draggedCity;
                float newX = city.x = cityX;
                float newY = city.y = cityY;
                screen.unsavedChanges = true;
                // The matching grid point is found by the same index as in the city list and
                // updated in place, with y flipped against grid.height, so the grid's y axis runs
                // opposite to the map's.
                CityGrid grid = screen.cityGrid;
                if (grid != null) {
                    int index = screen.draggedCityIndex;
                    if (index >= 0 && index < grid.points.size()) {
                        CityGrid.Point point = grid.points.get(index);
                        point.x = newX;
                        point.y = grid.height - newY;
                    }
                }
            }
            return true;
        }
        // Panning adds the pointer movement since the last event to the pan and stores the new
        // position.
        if (screen.panning) {
            float x = screenX;
            float y = screenY;
            screen.panX += x - screen.panLastX;
            screen.panY += y - screen.panLastY;
            screen.panLastX = x;
            screen.panLastY = y;
            return true;
        }
        // Dragging after a pen press sets the handle of the last node to the vector from the node
        // to the finger, in image coordinates.
        if (screen.penDragging) {
            BezierPath path = screen.penPath;
            float imageX = screen.toImageX(screenX);
            float imageY = screen.toImageY(screenY);
            BezierPath.Anchor node = path.getLastPoint();
            if (node != null) {
                node.handleIn = imageX - node.x;
                node.handleOut = imageY - node.y;
            }
            return true;
        }
        // A lasso point is appended only when the finger has moved more than half an image pixel
        // on either axis since the last point, so tiny moves do not pile up points.
        if (screen.lassoDragging) {
            float imageX = screen.toImageX(screenX);
            float imageY = screen.toImageY(screenY);
            FloatList points = screen.lassoPoints;
            int size = points.size;
            if (size < 2 || Math.abs(imageX - points.get(size - 2)) > 0.5F || Math.abs(imageY - screen.lassoPoints.get(size - 1)) > 0.5F) {
                screen.lassoPoints.add(imageX);
                screen.lassoPoints.add(imageY);
            }
            return true;
        }
        // Painting joins the previous and current brush positions with a line of dots, so fast
        // drags leave no gaps. Drags left of the map view are ignored and do not update lastPaint.
        if (screen.painting) {
            int viewLeft = screen.viewX;
            if (screenX < viewLeft) return true;
            Pixmap raw = screen.layerPixmaps[0];
            float mapW = raw.getWidth();
            float mapH = raw.getHeight();
            int px = (int) Math.floor(mapW / 2.0F + (screenX - (screen.viewWidth / 2.0F + viewLeft + screen.panX)) / screen.zoom);
            int py = (int) Math.floor(mapH / 2.0F + (screenY - (screen.viewHeight / 2.0F + 0 + screen.panY)) / screen.zoom);
            int layerIndex = screen.activeTab.ordinal();
            int x0 = screen.lastPaintX;
            int y0 = screen.lastPaintY;
            int size = screen.brushSize;
            Color color = screen.paintColor;
            EditorScreen2.ActionKind tab = screen.activeTab;
            Pixmap target = screen.layerPixmaps[tab.ordinal()];
            if (tab == EditorScreen2.ActionKind.BACKGROUND) {
                EditorScreen2.MapLayer layer = screen.selectedLayer;
                if (layer != null) target = layer.pixmap;
            }
            target.setColor(color);
            // With a scaled target, both endpoints and the brush size are scaled, while lastPaint
            // stays in map coordinates.
            float scale = screen.layerScale(target);
            int x1;
            int y1;
            if (scale != 1.0F) {
                x0 = Math.round(x0 * scale);
                y0 = Math.round(y0 * scale);
                x1 = Math.round(px * scale);
                y1 = Math.round(py * scale);
                size = Numbers.scaleSize(size, scale, 1);
            } else {
                y1 = py;
                x1 = px;
            }
            // Bresenham line from the previous brush position to the current one
            int dx = Math.abs(x1 - x0);
            int dy = Math.abs(y1 - y0);
            int stepX = x0 < x1 ? 1 : -1;
            int stepY = y0 < y1 ? 1 : -1;
            // Example: going from (0, 0) to (3, 1), with dx 3, dy 1 and error 2, stamps dots at
            // (0, 0), (1, 0), (2, 1) and (3, 1).
            int error = dx - dy;
            while (true) {
                screen.paintDot(target, tab, x0, y0, size);
                // The texture is re-uploaded once per drag event, after the whole segment is
                // stamped, rather than once per dot.
                if (x0 == x1 && y0 == y1) {
                    EditorScreen2.MapLayer layer;
                    if (screen.activeTab == EditorScreen2.ActionKind.BACKGROUND && (layer = screen.selectedLayer) != null) {
                        layer.texture.draw(layer.pixmap, 0, 0);
                    } else {
                        screen.layerTextures[layerIndex].draw(screen.layerPixmaps[layerIndex], 0, 0);
                    }
                    screen.layerDirty[layerIndex] = true;
                    screen.markLayerChanged();
                    screen.lastPaintX = px;
                    screen.lastPaintY = py;
                    return true;
                }
                int doubled = error * 2;
                if (doubled > -dy) { error -= dy; x0 += stepX; }
                if (doubled < dx) { error += dx; y0 += stepY; }
            }
        }
        // Last comes the side-list drag, which scrolls by the distance from the press; moving more
        // than dp(10) cancels the row tap. A list that fits without scrolling is not handled here,
        // and the method returns false.
        if (screen.listDragging && screen.listMaxScroll > 0.0F) {
            float dy = screen.listTouchY - screenY;
            screen.listScroll = Math.max(0.0F, Math.min(screen.listMaxScroll, screen.listScrollStart + dy));
            if (Math.abs(screenY - screen.listTouchY) > UiDraw.dp(10)) screen.listPressedRow = -1;
            return true;
        }
        return false;
    }

    /**
     * Ends a gesture. Active drags (pen, lasso, panel components, reordering, pickers) are
     * finished first. Then armed buttons run, but only if the release is still inside their
     * rectangle, followed by side-panel fields that act on release and any pending list tap.
     * Finally panning, painting and list dragging stop. Most branches return at once, so one
     * release runs one action.
     */
    @Override
    public final boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (screen.busy || screen.colorDialog.visible || screen.relationDialog.active || screen.confirmDialog.active) return true;
        // Ending a pen drag only stops handle shaping; the path stays open for more nodes.
        if (EditorScreen2.isPenDragging(screen)) { screen.penDragging = false; return true; }
        // The lasso is closed and applied in the mode recorded when it started.
        if (EditorScreen2.isLassoDragging(screen)) { EditorScreen2.finishLasso(screen, EditorScreen2.getLassoMode(screen)); return true; }
        if (EditorScreen2.getCountryPool(screen) != null && EditorScreen2.getCountryPool(screen).touchUp(screenX, screenY)) return true;
        CountryPoolPanel pool = EditorScreen2.getCountryPool(screen);
        // On the political tab, pending country pool changes are applied on any release the pool
        // did not consume itself.
        if (pool != null && EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.POLITICAL
                && EditorScreen2.getCountryPool(screen).hasPendingChanges()) {
            EditorScreen2.getCountryPool(screen).applyChanges();
        }
        if (EditorScreen2.getColorStrip(screen) != null && EditorScreen2.getColorStrip(screen).touchUp(screenX, screenY)) return true;
        if (EditorScreen2.getSidePopup(screen) != null && EditorScreen2.getSidePopup(screen).touchUp(screenX, screenY)) return true;
        // Reordering ends wherever touchDragged last moved the layer; nothing else is applied
        // here.
        if (EditorScreen2.isReordering(screen)) { screen.layerReordering = false; screen.reorderIndex = -1; return true; }
        SoundManager.SoundEffect click = SoundManager.SoundEffect.BUTTON_CLICK;
        // Government picker releases: the close box closes the picker only if the release stays on
        // it. A row press picks that form only if the finger moved less than dp(8), storing the
        // form's enum name on the edited country.
        if (screen.govPickerOpen) {
            if (EditorScreen2.isGovClosePressed(screen)) {
                screen.govClosePressed = false;
                if (EditorScreen2.hitTest(screen, screenX, screenY, screen.govCloseX, screen.govCloseY, screen.govCloseW, screen.govCloseH)) {
                    SoundManager.getInstance().play(click);
                    screen.govPickerOpen = false;
                    screen.editedCountry = null;
                }
                return true;
            }
            if (screen.govPressedIndex != -1) {
                if (Math.abs(screenY - EditorScreen2.getGovDragStartY(screen)) < UiDraw.dp(8)) {
                    SoundManager.getInstance().play(click);
                    GovernmentForm form = GovernmentForm.values()[screen.govPressedIndex];
                    EditorScreen2.CountryData country = screen.editedCountry;
                    if (country != null) {
                        country.government = form.name();
                        EditorScreen2.markDirty(screen);
                    }
                    screen.govPickerOpen = false;
                    screen.editedCountry = null;
                }
                screen.govPressedIndex = -1;
                screen.govListDragging = false;
                return true;
            }
            if (EditorScreen2.isGovListDragging(screen)) screen.govListDragging = false;
            return true;
        }
        if (screen.relationPickerOpen) {
            if (EditorScreen2.isRelClosePressed(screen)) {
                screen.relClosePressed = false;
                if (EditorScreen2.hitTest(screen, screenX, screenY, screen.relCloseX, screen.relCloseY, screen.relCloseW, screen.relCloseH)) {
                    SoundManager.getInstance().play(click);
                    EditorScreen2.closeRelationPicker(screen);
                    screen.editedCountry = null;
                }
                return true;
            }
            // A short tap on a relation row opens a number dialog prefilled with the current
            // relation between the edited country and the target.
            if (screen.relPressedIndex != -1) {
                if (Math.abs(screenY - EditorScreen2.getRelDragStartY(screen)) < UiDraw.dp(8)) {
                    SoundManager.getInstance().play(click);
                    EditorScreen2.CountryData target = screen.relationTargets.get(screen.relPressedIndex);
                    String current = EditorScreen2.relationBetween(screen, screen.editedCountry.tag, target.tag);
                    NumberInputDialog dialog = screen.relationDialog;
                    StringBuilder builder = new StringBuilder();
                    Numbers.appendTranslated("editor_map_tab_diplomacy", ": ", builder);
                    dialog.show(builder.append(screen.editedCountry.tag).append(" <-> ").append(target.tag).toString(), current,
                            LanguageManager.get("editor_dip_relation_hint"), new NumberInputDialog.Listener() {
                        @Override
                        public void onCancel() {}

                        @Override
                        public void onConfirm(String input) {
                            MapEditorInputHandler handler = MapEditorInputHandler.this;
                            EditorScreen2 editor = handler.screen;
                            String first = editor.editedCountry.tag;
                            String second = target.tag;
                            // Input is trimmed and lower-cased. Only ally or an integer from -100
                            // to 100 is accepted; anything else leaves the relation list as it
                            // was. Example: " +7 " becomes 7, and -0 becomes 0.
                            update:
                            if (first != null && second != null) {
                                Locale locale = Locale.ROOT;
                                String firstKey = first.toLowerCase(locale);
                                String secondKey = second.toLowerCase(locale);
                                String value = input.trim().toLowerCase(locale);
                                // anything but "ally" must be a number in -100..100
                                if (!"ally".equals(value)) {
                                    try {
                                        int parsed = Integer.parseInt(value);
                                        if (parsed < -100 || parsed > 100) {
                                            break update;
                                        }
                                        value = String.valueOf(parsed);
                                    } catch (NumberFormatException e) {
                                        break update;
                                    }
                                }
                                ArrayList<EditorScreen2.DiplomacyRelation> relations = editor.relations;
                                EditorScreen2.DiplomacyRelation existing = null;
                                // An existing relation is matched in either direction and without
                                // regard to case, so a relation from A to B and one from b to a
                                // count as the same pair.
                                for (EditorScreen2.DiplomacyRelation relation : relations) {
                                    if ((relation.from.equalsIgnoreCase(firstKey) && relation.to.equalsIgnoreCase(secondKey))
                                            || (relation.from.equalsIgnoreCase(secondKey) && relation.to.equalsIgnoreCase(firstKey))) {
                                        existing = relation;
                                        break;
                                    }
                                }
                                // Zero removes the pair's relation. Any other value overwrites the
                                // existing one or adds a new relation with lower-cased names.
                                if (value.equals("0")) {
                                    if (existing != null) {
                                        relations.remove(existing);
                                    }
                                } else if (existing != null) {
                                    existing.value = value;
                                } else {
                                    relations.add(new EditorScreen2.DiplomacyRelation(firstKey, secondKey, value));
                                }
                            }
                            handler.screen.unsavedChanges = true;
                        }
                    });
                }
                screen.relPressedIndex = -1;
                screen.relListDragging = false;
                return true;
            }
            if (EditorScreen2.isRelListDragging(screen)) screen.relListDragging = false;
            return true;
        }
        // Undo and redo run only when released on the button that was pressed; releasing elsewhere
        // just disarms it.
        if (EditorScreen2.isUndoPressed(screen)) {
            screen.undoPressed = false;
            if (EditorScreen2.hitTest(screen, screenX, screenY, screen.undoX, screen.undoY, screen.undoW, screen.undoH)) EditorScreen2.undo(screen);
            return true;
        }
        if (EditorScreen2.isRedoPressed(screen)) {
            screen.redoPressed = false;
            if (EditorScreen2.hitTest(screen, screenX, screenY, screen.redoX, screen.redoY, screen.redoW, screen.redoH)) EditorScreen2.redo(screen);
            return true;
        }
        // Tapping a history row jumps there by repeated undo or redo on the current tab's stacks.
        // Example: 5 undo entries and a row with stackIndex 2 give 3 undos. Moving dp(6) or more
        // cancels the jump.
        if (screen.historyPressedRow != -1) {
            if (Math.abs(screenY - EditorScreen2.getHistoryDragStartY(screen)) < UiDraw.dp(6)) {
                ArrayList<EditorScreen2.ResourceRow> rows = screen.historyRows();
                int row = screen.historyPressedRow;
                if (row >= 0 && row < rows.size()) {
                    EditorScreen2.ResourceRow entry = rows.get(screen.historyPressedRow);
                    int layerIndex = EditorScreen2.currentTab(screen).ordinal();
                    if (entry.undoEntry) {
                        int steps = screen.undoStacks[layerIndex].size() - entry.stackIndex;
                        for (int i = 0; i < steps; i++) EditorScreen2.undo(screen);
                    } else if (entry.redoEntry) {
                        int steps = screen.redoStacks[layerIndex].size() - entry.stackIndex;
                        for (int i = 0; i < steps; i++) EditorScreen2.redo(screen);
                    }
                }
            }
            screen.historyPressedRow = -1;
            screen.historyDragging = false;
            return true;
        }
        // Any other release over the open history panel stops its drag and is consumed.
        if (screen.historyOpen && EditorScreen2.hitTest(screen, screenX, screenY, screen.historyX, screen.historyY, screen.historyW, screen.historyH)) {
            screen.historyDragging = false;
            return true;
        }
        // The remaining drag ends are checked in this order: an active paint stroke, the brush
        // slider, a city drag and the opacity slider.
        if (EditorScreen2.hasActiveStroke(screen)) { EditorScreen2.endActiveStroke(screen); return true; }
        if (EditorScreen2.isBrushSliderDragging(screen)) { screen.brushSliderDragging = false; return true; }
        if (EditorScreen2.getDraggedCity(screen) != null) { screen.cityMoved = false; screen.draggedCity = null; screen.draggedCityIndex = -1; return true; }
        if (EditorScreen2.isOpacityDragging(screen)) { screen.opacityDragging = false; return true; }
        // Deleting a background layer frees its pixmap and texture before removing it from the
        // list and clearing the selection.
        if (EditorScreen2.isDeleteLayerPressed(screen)) {
            screen.deleteLayerPressed = false;
            if (EditorScreen2.getSelectedLayer(screen) != null) {
                int sliderX = EditorScreen2.getSideX(screen);
                int sliderY = UiDraw.dp(85) + EditorScreen2.getSideY(screen);
                int sliderW = EditorScreen2.getSideW(screen) - UiDraw.dp(80);
                int sliderH = UiDraw.dp(35);
                int deleteX = UiDraw.dp(10) + (sliderX + sliderW);
                if (EditorScreen2.hitTest(screen, screenX, screenY, deleteX, sliderY, UiDraw.dp(70), sliderH)) {
                    SoundManager.getInstance().play(click);
                    if (EditorScreen2.getSelectedLayer(screen).pixmap != null) {
                        EditorScreen2.disposeLayerPixmap(screen, EditorScreen2.getSelectedLayer(screen).pixmap);
                    }
                    if (EditorScreen2.getSelectedLayer(screen).texture != null) {
                        EditorScreen2.getSelectedLayer(screen).texture.dispose();
                    }
                    screen.backgroundLayers.remove(EditorScreen2.getSelectedLayer(screen));
                    screen.selectedLayer = null;
                }
            }
            return true;
        }
        if (EditorScreen2.isSavePressed(screen)) {
            screen.savePressed = false;
            if (EditorScreen2.hitTest(screen, screenX, screenY, screen.saveX, screen.saveY, screen.saveW, screen.saveH)) {
                SoundManager.getInstance().play(click);
                EditorScreen2.saveMap(screen);
            }
            return true;
        }
        if (EditorScreen2.isExitPressed(screen)) {
            screen.exitPressed = false;
            if (EditorScreen2.hitTest(screen, screenX, screenY, screen.exitX, screen.exitY, screen.exitW, screen.exitH)) {
                EditorScreen2.requestExit(screen);
            }
            return true;
        }
        // Clear relations needs the diplomacy tab, a selected country and an armed button, and
        // runs only if released on that button.
        if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.DIPLOMACY && EditorScreen2.getSelectedCountry(screen) != null
                && EditorScreen2.isClearRelationsPressed(screen)) {
            screen.clearRelationsPressed = false;
            if (EditorScreen2.hitTest(screen, screenX, screenY, EditorScreen2.getSideX(screen), UiDraw.dp(230) + EditorScreen2.getSideY(screen),
                    EditorScreen2.getSideW(screen), UiDraw.dp(35))) {
                EditorScreen2.clearRelations(screen);
            }
            return true;
        }

        float x = screenX;
        float y = screenY;
        // Political side fields act directly on release, with the same geometry as the hover code.
        // Create and delete also need their press flags.
        if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.POLITICAL) {
            if (EditorScreen2.getSelectedCountry(screen) == null) {
                if (screen.createPressed) {
                    EditorScreen2.setCreatePressed(screen, false);
                    if (EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen), UiDraw.dp(60) + EditorScreen2.getSideY(screen),
                            EditorScreen2.getSideW(screen), UiDraw.dp(45))) {
                        EditorScreen2.createCountry(screen);
                    }
                    return true;
                }
            } else {
                if (screen.deletePressed) {
                    screen.deletePressed = false;
                    if (EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen), UiDraw.dp(230) + EditorScreen2.getSideY(screen),
                            EditorScreen2.getSideW(screen), UiDraw.dp(35))) {
                        EditorScreen2.deleteCountry(screen);
                    }
                    return true;
                }
                if (EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen), UiDraw.dp(20) + EditorScreen2.getSideY(screen),
                        UiDraw.dp(150), UiDraw.dp(35))) { EditorScreen2.editCountryColor(screen); return true; }
                if (EditorScreen2.hitTest(screen, x, y, UiDraw.dp(170) + EditorScreen2.getSideX(screen), UiDraw.dp(20) + EditorScreen2.getSideY(screen),
                        EditorScreen2.getSideW(screen) - UiDraw.dp(170), UiDraw.dp(35))) { EditorScreen2.editCountryName(screen); return true; }
                if (EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen), UiDraw.dp(75) + EditorScreen2.getSideY(screen),
                        EditorScreen2.getSideW(screen), UiDraw.dp(35))) { EditorScreen2.editCountryTag(screen); return true; }
                if (EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen), UiDraw.dp(130) + EditorScreen2.getSideY(screen),
                        EditorScreen2.getSideW(screen), UiDraw.dp(35))) { EditorScreen2.openGovernmentPicker(screen); return true; }
                // The flag picker and the flag field share the row at dp(185): the dp(54) box on
                // the left picks a flag, and the part from dp(64) edits it.
                if (EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen), UiDraw.dp(185) + EditorScreen2.getSideY(screen),
                        UiDraw.dp(54), UiDraw.dp(36))) {
                    SoundManager.getInstance().play(click);
                    EditorScreen2.pickCountryFlag(screen);
                    return true;
                }
                if (EditorScreen2.hitTest(screen, x, y, UiDraw.dp(64) + EditorScreen2.getSideX(screen), UiDraw.dp(185) + EditorScreen2.getSideY(screen),
                        EditorScreen2.getSideW(screen) - UiDraw.dp(64), UiDraw.dp(36))) { EditorScreen2.editCountryFlag(screen); return true; }
            }
        } else if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.LANDSCAPE) {
            if (EditorScreen2.getSelectedTerrain(screen) != null) {
                if (EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen), UiDraw.dp(20) + EditorScreen2.getSideY(screen),
                        UiDraw.dp(150), UiDraw.dp(35))) { EditorScreen2.editTerrainColor(screen); return true; }
                if (EditorScreen2.hitTest(screen, x, y, UiDraw.dp(170) + EditorScreen2.getSideX(screen), UiDraw.dp(20) + EditorScreen2.getSideY(screen),
                        Numbers.cellWidth(170, EditorScreen2.getSideW(screen), 2), UiDraw.dp(35))) {
                    EditorScreen2.getSelectedTerrain(screen).passable = !EditorScreen2.getSelectedTerrain(screen).passable;
                    EditorScreen2.markDirty(screen);
                    SoundManager.getInstance().play(click);
                    return true;
                }
                int secondStart = UiDraw.dp(170) + EditorScreen2.getSideX(screen);
                float secondX = Layout.nextCellX(170, EditorScreen2.getSideW(screen), 2, secondStart);
                if (EditorScreen2.hitTest(screen, x, y, secondX, UiDraw.dp(20) + EditorScreen2.getSideY(screen),
                        Numbers.cellWidth(170, EditorScreen2.getSideW(screen), 2), UiDraw.dp(35))) {
                    EditorScreen2.getSelectedTerrain(screen).buildable = !EditorScreen2.getSelectedTerrain(screen).buildable;
                    EditorScreen2.markDirty(screen);
                    SoundManager.getInstance().play(click);
                    return true;
                }
                if (EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen), UiDraw.dp(75) + EditorScreen2.getSideY(screen),
                        Numbers.cellWidth(10, EditorScreen2.getSideW(screen), 3), UiDraw.dp(35))) { EditorScreen2.editTerrainMoveCost(screen); return true; }
                int middleX = Layout.nextCellX(10, EditorScreen2.getSideW(screen), 3, EditorScreen2.getSideX(screen));
                if (EditorScreen2.hitTest(screen, x, y, UiDraw.dp(5) + middleX, UiDraw.dp(75) + EditorScreen2.getSideY(screen),
                        Numbers.cellWidth(10, EditorScreen2.getSideW(screen), 3), UiDraw.dp(35))) { EditorScreen2.editTerrainDefense(screen); return true; }
                int thirdX = (EditorScreen2.getSideW(screen) - UiDraw.dp(10)) / 3 * 2 + EditorScreen2.getSideX(screen);
                if (EditorScreen2.hitTest(screen, x, y, UiDraw.dp(10) + thirdX, UiDraw.dp(75) + EditorScreen2.getSideY(screen),
                        Numbers.cellWidth(10, EditorScreen2.getSideW(screen), 3), UiDraw.dp(35))) { EditorScreen2.editTerrainIncome(screen); return true; }
                if (EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen), UiDraw.dp(130) + EditorScreen2.getSideY(screen),
                        EditorScreen2.getSideW(screen), UiDraw.dp(35))) { EditorScreen2.editTerrainName(screen); return true; }
                if (EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen), UiDraw.dp(185) + EditorScreen2.getSideY(screen),
                        EditorScreen2.getSideW(screen), UiDraw.dp(35))) { EditorScreen2.editTerrainDescription(screen); return true; }
                // Presets form a three-column grid of dp(28) rows starting dp(263) down. Example:
                // preset 4 sits in row 4 / 3 = 1, column 4 % 3 = 1.
                int presetW = EditorScreen2.getSideW(screen) / 3;
                int presetH = UiDraw.dp(28);
                int presetTop = UiDraw.dp(263) + EditorScreen2.getSideY(screen);
                for (int i = 0; i < screen.terrainPresets.length; i++) {
                    int row = i / 3;
                    int presetX = i % 3 * presetW + EditorScreen2.getSideX(screen);
                    if (EditorScreen2.hitTest(screen, x, y, presetX, row * presetH + presetTop, presetW, presetH)) {
                        EditorScreen2.applyTerrainPreset(screen, screen.terrainPresets[i]);
                        return true;
                    }
                }
            }
        } else if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.GROWTH) {
            if (screen.selectedGrowth == null) {
                if (screen.createPressed) {
                    EditorScreen2.setCreatePressed(screen, false);
                    if (EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen), UiDraw.dp(60) + EditorScreen2.getSideY(screen),
                            EditorScreen2.getSideW(screen), UiDraw.dp(45))) {
                        EditorScreen2.addGrowthEntry(screen);
                    }
                    return true;
                }
            } else {
                if (screen.createPressed) {
                    EditorScreen2.setCreatePressed(screen, false);
                    if (EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen), UiDraw.dp(130) + EditorScreen2.getSideY(screen),
                            Numbers.cellWidth(10, EditorScreen2.getSideW(screen), 2), UiDraw.dp(35))) {
                        EditorScreen2.addGrowthEntry(screen);
                    }
                    return true;
                }
                if (screen.deletePressed) {
                    screen.deletePressed = false;
                    int rightX = Layout.nextCellX(10, EditorScreen2.getSideW(screen), 2, EditorScreen2.getSideX(screen));
                    if (EditorScreen2.hitTest(screen, x, y, UiDraw.dp(10) + rightX, UiDraw.dp(130) + EditorScreen2.getSideY(screen),
                            Numbers.cellWidth(10, EditorScreen2.getSideW(screen), 2), UiDraw.dp(35))) {
                        EditorScreen2.deleteGrowthEntry(screen);
                    }
                    return true;
                }
                if (EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen), UiDraw.dp(20) + EditorScreen2.getSideY(screen),
                        EditorScreen2.getSideW(screen), UiDraw.dp(35))) { EditorScreen2.editGrowthColor(screen); return true; }
                if (EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen), UiDraw.dp(75) + EditorScreen2.getSideY(screen),
                        EditorScreen2.getSideW(screen), UiDraw.dp(35))) { EditorScreen2.editGrowthName(screen); return true; }
            }
        } else {
            // The background add button acts on release within its centred rectangle.
            if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.BACKGROUND && EditorScreen2.isAddLayerPressed(screen)) {
                screen.addLayerPressed = false;
                int addW = UiDraw.dp(220);
                int addH = UiDraw.dp(36);
                int addX = (screen.sideAreaW - addW) / 2;
                int addY = UiDraw.dp(150) + EditorScreen2.getSideY(screen);
                if (EditorScreen2.hitTest(screen, screenX, screenY, addX, addY, addW, addH)) {
                    EditorScreen2.addBackgroundLayer(screen);
                }
                return true;
            }
            if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.CITIES) {
                if (EditorScreen2.isCityAddPressed(screen)) {
                    screen.cityAddPressed = false;
                    if (EditorScreen2.hitTest(screen, screenX, screenY, screen.cityAddX, screen.cityAddY, screen.cityAddW, screen.cityAddH)) {
                        // The add button toggles add mode, which stays on until toggled again or
                        // until a city is picked from the list.
                        screen.cityAddMode = !screen.cityAddMode;
                        SoundManager.getInstance().play(click);
                    }
                    return true;
                }
                if (EditorScreen2.getSelectedCity(screen) != null) {
                    if (EditorScreen2.isCityRenamePressed(screen)) {
                        screen.cityRenamePressed = false;
                        if (EditorScreen2.hitTest(screen, screenX, screenY, screen.cityRenameX, screen.cityRenameY, screen.cityRenameW, screen.cityRenameH)) {
                            SoundManager.getInstance().play(click);
                            EditorScreen2.renameCity(screen);
                        }
                        return true;
                    }
                    if (EditorScreen2.isCityLevelDownPressed(screen)) {
                        screen.cityLevelDownPressed = false;
                        if (EditorScreen2.hitTest(screen, screenX, screenY, screen.cityLevelDownX, screen.cityLevelDownY, screen.cityLevelDownW, screen.cityLevelDownH)) {
                            SoundManager.getInstance().play(click);
                            // MapNode level stays between 1 and 10. At a bound, the press still plays
                            // the click but changes nothing.
                            if (EditorScreen2.getSelectedCity(screen).level > 1) {
                                EditorScreen2.getSelectedCity(screen).level--;
                                EditorScreen2.markDirty(screen);
                                if (EditorScreen2.getCityOverlay(screen) != null) EditorScreen2.getCityOverlay(screen).rebuild(EditorScreen2.getCities(screen));
                                screen.refreshCityList();
                            }
                        }
                        return true;
                    }
                    if (EditorScreen2.isCityLevelUpPressed(screen)) {
                        screen.cityLevelUpPressed = false;
                        if (EditorScreen2.hitTest(screen, screenX, screenY, screen.cityLevelUpX, screen.cityLevelUpY, screen.cityLevelUpW, screen.cityLevelUpH)) {
                            SoundManager.getInstance().play(click);
                            if (EditorScreen2.getSelectedCity(screen).level < 10) {
                                EditorScreen2.getSelectedCity(screen).level++;
                                EditorScreen2.markDirty(screen);
                                if (EditorScreen2.getCityOverlay(screen) != null) EditorScreen2.getCityOverlay(screen).rebuild(EditorScreen2.getCities(screen));
                                screen.refreshCityList();
                            }
                        }
                        return true;
                    }
                    if (EditorScreen2.isCityMainPressed(screen)) {
                        screen.cityMainPressed = false;
                        if (EditorScreen2.hitTest(screen, screenX, screenY, screen.cityMainX, screen.cityMainY, screen.cityMainW, screen.cityMainH)) {
                            SoundManager.getInstance().play(click);
                            EditorScreen2.getSelectedCity(screen).main = !EditorScreen2.getSelectedCity(screen).main;
                            EditorScreen2.markDirty(screen);
                            if (EditorScreen2.getCityOverlay(screen) != null) EditorScreen2.getCityOverlay(screen).rebuild(EditorScreen2.getCities(screen));
                            screen.refreshCityList();
                        }
                        return true;
                    }
                    if (EditorScreen2.isCityDeletePressed(screen)) {
                        screen.cityDeletePressed = false;
                        if (EditorScreen2.hitTest(screen, screenX, screenY, screen.cityDeleteX, screen.cityDeleteY, screen.cityDeleteW, screen.cityDeleteH)) {
                            SoundManager.getInstance().play(click);
                            // Deleting a city also clears the selection and any drag state
                            // pointing at it before the overlay and list are rebuilt.
                            EditorScreen2.getCities(screen).remove(EditorScreen2.getSelectedCity(screen));
                            screen.selectedCity = null;
                            screen.draggedCity = null;
                            screen.draggedCityIndex = -1;
                            screen.cityMoved = false;
                            EditorScreen2.markDirty(screen);
                            if (EditorScreen2.getCityOverlay(screen) != null) EditorScreen2.getCityOverlay(screen).rebuild(EditorScreen2.getCities(screen));
                            screen.refreshCityList();
                        }
                        return true;
                    }
                    if (EditorScreen2.isCityUpPressed(screen)) {
                        screen.cityUpPressed = false;
                        if (EditorScreen2.hitTest(screen, screenX, screenY, screen.cityUpX, screen.cityUpY, screen.cityUpW, screen.cityUpH)) {
                            SoundManager.getInstance().play(click);
                            // The arrow buttons move the selected city by moveStep; up is negative
                            // y.
                            EditorScreen2.moveCity(screen, 0, -screen.moveStep);
                        }
                        return true;
                    }
                    if (EditorScreen2.isCityDownPressed(screen)) {
                        screen.cityDownPressed = false;
                        if (EditorScreen2.hitTest(screen, screenX, screenY, screen.cityDownX, screen.cityDownY, screen.cityDownW, screen.cityDownH)) {
                            SoundManager.getInstance().play(click);
                            EditorScreen2.moveCity(screen, 0, screen.moveStep);
                        }
                        return true;
                    }
                    if (EditorScreen2.isCityLeftPressed(screen)) {
                        screen.cityLeftPressed = false;
                        if (EditorScreen2.hitTest(screen, screenX, screenY, screen.cityLeftX, screen.cityLeftY, screen.cityLeftW, screen.cityLeftH)) {
                            SoundManager.getInstance().play(click);
                            EditorScreen2.moveCity(screen, -screen.moveStep, 0);
                        }
                        return true;
                    }
                    if (EditorScreen2.isCityRightPressed(screen)) {
                        screen.cityRightPressed = false;
                        if (EditorScreen2.hitTest(screen, screenX, screenY, screen.cityRightX, screen.cityRightY, screen.cityRightW, screen.cityRightH)) {
                            SoundManager.getInstance().play(click);
                            EditorScreen2.moveCity(screen, screen.moveStep, 0);
                        }
                        return true;
                    }
                    if (EditorScreen2.isCityStepPressed(screen)) {
                        screen.cityStepPressed = false;
                        if (EditorScreen2.hitTest(screen, screenX, screenY, screen.cityStepX, screen.cityStepY, screen.cityStepW, screen.cityStepH)) {
                            SoundManager.getInstance().play(click);
                            // The step button cycles 1, 5, 10, 25 and back to 1. A moveStep that
                            // is not in the list counts as index 0, so the next value is 5.
                            int[] steps = {1, 5, 10, 25};
                            int current = 0;
                            for (int i = 0; i < 4; i++) {
                                if (steps[i] == screen.moveStep) { current = i; break; }
                            }
                            EditorScreen2.setMoveStep(screen, steps[(current + 1) % 4]);
                            return true;
                        }
                        return true;
                    }
                }
            } else if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.RESOURCES) {
                // Steppers come in pairs per resource: stepper / 2 is the resource index, and even
                // numbers decrease. Example: stepper 5 raises resource 2 by one.
                int stepper = EditorScreen2.resStepperAt(screen, screenX, screenY);
                if (stepper >= 0) {
                    EditorScreen2.adjustResource(screen, stepper / 2, stepper % 2 == 0 ? -1 : 1);
                    return true;
                }
                // The deposits section header only responds while deposits are enabled; it toggles
                // the expansion and relayouts the screen.
                if (EditorScreen2.getDepositSettings(screen).generateProcedural
                        && EditorScreen2.hitTest(screen, screenX, screenY, EditorScreen2.getSideX(screen), screen.depositsToggleY,
                        EditorScreen2.getSideW(screen), screen.depositsToggleH)) {
                    SoundManager.getInstance().play(click);
                    EditorScreen2.setDepositsExpanded(screen, !screen.depositsExpanded);
                    EditorScreen2.relayout(screen);
                    return true;
                }
                if (EditorScreen2.getDepositSettings(screen).generateProcedural && screen.depositsExpanded
                        && EditorScreen2.hitTest(screen, screenX, screenY, screen.regenX, screen.regenY, screen.regenW, screen.regenH)) {
                    EditorScreen2.regenerateDeposits(screen);
                    return true;
                }
                if (EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen), screen.previewY,
                        UiDraw.dp(240) + screen.previewSize, screen.previewSize)) {
                    SoundManager.getInstance().play(click);
                    DepositPreview preview = screen.depositPreview;
                    preview.setShown(!preview.isShown());
                    EditorScreen2.relayout(screen);
                    return true;
                }
                // Enabling or disabling deposits refreshes them, marks the map dirty, relayouts
                // the screen, and flashes the preview highlight for 0.45.
                if (EditorScreen2.hitTest(screen, x, y, screen.enableX, screen.enableY, UiDraw.dp(220) + screen.enableSize, screen.enableSize)) {
                    SoundManager.getInstance().play(click);
                    EditorScreen2.getDepositSettings(screen).generateProcedural = !EditorScreen2.getDepositSettings(screen).generateProcedural;
                    EditorScreen2.refreshDeposits(screen);
                    EditorScreen2.markDirty(screen);
                    EditorScreen2.relayout(screen);
                    DepositPreview preview = screen.depositPreview;
                    if (preview != null) {
                        preview.ready = true;
                        preview.delay = 0.45F;
                    }
                    return true;
                }
                if (EditorScreen2.hitTest(screen, x, y, screen.resPrevX, screen.resArrowY, screen.resArrowW, screen.resArrowH)) {
                    EditorScreen2.cycleResource(screen, -1);
                    return true;
                }
                if (EditorScreen2.hitTest(screen, x, y, screen.resNextX, screen.resArrowY, screen.resArrowW, screen.resArrowH)) {
                    EditorScreen2.cycleResource(screen, 1);
                    return true;
                }
            } else if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.REGIONS && EditorScreen2.getSelectedRegion(screen) != null) {
                // Region side fields: deletion needs its press flag, while fields 0 to 3 and the
                // flag field act directly on release.
                if (EditorScreen2.isDeleteRegionPressed(screen)) {
                    screen.deleteRegionPressed = false;
                    if (EditorScreen2.hitTest(screen, screenX, screenY, EditorScreen2.getSideX(screen), UiDraw.dp(245) + EditorScreen2.getSideY(screen),
                            EditorScreen2.getSideW(screen), UiDraw.dp(35))) {
                        SoundManager.getInstance().play(click);
                        EditorScreen2.deleteRegion(screen);
                    }
                    return true;
                }
                if (EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen), UiDraw.dp(20) + EditorScreen2.getSideY(screen),
                        UiDraw.dp(150), UiDraw.dp(35))) { EditorScreen2.editRegionField(screen, 0); return true; }
                if (EditorScreen2.hitTest(screen, x, y, UiDraw.dp(170) + EditorScreen2.getSideX(screen), UiDraw.dp(20) + EditorScreen2.getSideY(screen),
                        EditorScreen2.getSideW(screen) - UiDraw.dp(170), UiDraw.dp(35))) { EditorScreen2.editRegionField(screen, 1); return true; }
                if (EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen), UiDraw.dp(75) + EditorScreen2.getSideY(screen),
                        EditorScreen2.getSideW(screen), UiDraw.dp(35))) { EditorScreen2.editRegionField(screen, 2); return true; }
                if (EditorScreen2.hitTest(screen, x, y, EditorScreen2.getSideX(screen), UiDraw.dp(130) + EditorScreen2.getSideY(screen),
                        EditorScreen2.getSideW(screen), UiDraw.dp(35))) { EditorScreen2.editRegionField(screen, 3); return true; }
                if (EditorScreen2.hitTest(screen, x, y, UiDraw.dp(64) + EditorScreen2.getSideX(screen), UiDraw.dp(185) + EditorScreen2.getSideY(screen),
                        EditorScreen2.getSideW(screen) - UiDraw.dp(64), UiDraw.dp(36))) { EditorScreen2.editRegionFlag(screen); return true; }
            }
        }

        // A pending list tap runs only if the finger moved less than dp(10) since the press. Each
        // tab reads the row differently, and the pressed row and list drag are reset afterwards.
        if (EditorScreen2.getListPressedRow(screen) != -1) {
            if (Math.abs(screenY - EditorScreen2.getListTouchY(screen)) < UiDraw.dp(10)) {
                SoundManager.getInstance().play(click);
                // On the wasteland tab, row 0 paints white and any other row paints black.
                if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.WASTELAND) {
                    EditorScreen2.setPaintColor(screen, EditorScreen2.getListPressedRow(screen) == 0 ? new Color(Color.WHITE) : new Color(Color.BLACK));
                    EditorScreen2.setListPressedRow(screen, -1);
                    EditorScreen2.setListDragging(screen, false);
                    return true;
                }
                if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.RESOURCES) {
                    int row = EditorScreen2.getListPressedRow(screen);
                    // On the resources tab, row 0 means no resource (-1), and later rows are
                    // shifted down by one.
                    EditorScreen2.selectResource(screen, row == 0 ? -1 : row - 1);
                    EditorScreen2.setPaintColor(screen, EditorScreen2.getResourceColor(screen));
                    EditorScreen2.relayout(screen);
                    EditorScreen2.setListPressedRow(screen, -1);
                    EditorScreen2.setListDragging(screen, false);
                    return true;
                }
                if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.CITIES) {
                    int row = EditorScreen2.getListPressedRow(screen);
                    // Picking a city from the list selects it, leaves add mode and centres the
                    // view on it.
                    if (row >= 0 && row < screen.visibleCities.size()) {
                        MapNode city = screen.visibleCities.get(row);
                        screen.selectedCity = city;
                        screen.cityAddMode = false;
                        EditorScreen2.centerViewOn(screen, city.x, city.y);
                    }
                    EditorScreen2.setListPressedRow(screen, -1);
                    EditorScreen2.setListDragging(screen, false);
                    return true;
                }
                // Region list: row 0 adds a region, row 1 selects none, and rows from 2 onward
                // select regions in list order.
                if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.REGIONS) {
                    int row = EditorScreen2.getListPressedRow(screen);
                    if (row == 0) {
                        EditorScreen2.addRegion(screen);
                    } else if (row == 1) {
                        screen.selectedRegion = null;
                        EditorScreen2.setPaintColor(screen, EditorScreen2.regionColor(null));
                    } else {
                        int index = row - 2;
                        if (index >= 0 && index < screen.regions.regions.size()) {
                            screen.selectedRegion = screen.regions.regions.get(index);
                            EditorScreen2.setPaintColor(screen, EditorScreen2.regionColor(EditorScreen2.getSelectedRegion(screen)));
                        }
                    }
                    EditorScreen2.setListPressedRow(screen, -1);
                    EditorScreen2.setListDragging(screen, false);
                    return true;
                }
                EditorScreen2.ActionKind tab = EditorScreen2.currentTab(screen);
                if (tab != EditorScreen2.ActionKind.POLITICAL && EditorScreen2.currentTab(screen) != EditorScreen2.ActionKind.DIPLOMACY) {
                    if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.LANDSCAPE) {
                        // On the landscape tab the row indexes terrainTypes directly, and the
                        // paint colour is set from the terrain's 0xRRGGBB value.
                        screen.selectedTerrain = screen.terrainTypes.get(EditorScreen2.getListPressedRow(screen));
                        float red = (EditorScreen2.getSelectedTerrain(screen).color >> 16 & 0xff) / 255.0F;
                        float green = (EditorScreen2.getSelectedTerrain(screen).color >> 8 & 0xff) / 255.0F;
                        float blue = (EditorScreen2.getSelectedTerrain(screen).color & 0xff) / 255.0F;
                        EditorScreen2.getPaintColor(screen).set(red, green, blue, 1.0F);
                    } else if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.GROWTH) {
                        // Growth row 0 adds an entry. Any other row selects entry row - 1 and
                        // paints with its colour.
                        if (EditorScreen2.getListPressedRow(screen) == 0) {
                            EditorScreen2.addGrowthEntry(screen);
                        } else {
                            EditorScreen2.ColorEntry entry = screen.selectedGrowth = screen.growthEntries.get(EditorScreen2.getListPressedRow(screen) - 1);
                            try {
                                EditorScreen2.setPaintColor(screen, Color.valueOf(entry.color.replace("#", "")));
                            } catch (Exception e) {}
                        }
                    } else if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.LANDSCAPE) {
                        if (EditorScreen2.getListPressedRow(screen) == 0) {
                            EditorScreen2.setPaintColor(screen, new Color(Color.BLACK));
                        } else {
                            EditorScreen2.setPaintColor(screen, new Color(Color.WHITE));
                        }
                    } else if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.BACKGROUND && EditorScreen2.getListPressedRow(screen) >= 0
                            && EditorScreen2.getListPressedRow(screen) < screen.backgroundLayers.size()) {
                        EditorScreen2.MapLayer layer = screen.backgroundLayers.get(EditorScreen2.getListPressedRow(screen));
                        // Selecting a different background layer empties both history stacks at
                        // index 3 and disposes their snapshots. Reselecting the same layer keeps
                        // them.
                        if (EditorScreen2.getSelectedLayer(screen) != layer) {
                            screen.selectedLayer = layer;
                            // history snapshots of the background tab belong to the previous layer
                            for (EditorScreen2.HistoryEntry entry : screen.undoStacks[3]) {
                                entry.snapshot.dispose();
                            }
                            screen.undoStacks[3].clear();
                            for (EditorScreen2.HistoryEntry entry : screen.redoStacks[3]) {
                                entry.snapshot.dispose();
                            }
                            screen.redoStacks[3].clear();
                        }
                    }
                } else {
                    // Political rows are shifted by one because row 0 creates a country, while
                    // diplomacy rows index countries directly. The paint colour follows the
                    // selected country; an unparsable colour leaves it unchanged.
                    boolean political = EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.POLITICAL;
                    if (political && EditorScreen2.getListPressedRow(screen) == 0) {
                        EditorScreen2.createCountry(screen);
                    } else {
                        int index = political ? EditorScreen2.getListPressedRow(screen) - 1 : EditorScreen2.getListPressedRow(screen);
                        if (index >= 0 && index < screen.countries.size()) {
                            screen.selectedCountry = screen.countries.get(index);
                            if (EditorScreen2.currentTab(screen) == EditorScreen2.ActionKind.DIPLOMACY) {
                                screen.refreshRelations();
                            }
                            try {
                                EditorScreen2.setPaintColor(screen, Color.valueOf(EditorScreen2.getSelectedCountry(screen).color.replace("#", "")));
                            } catch (Exception e) {}
                        }
                    }
                }
            }
            EditorScreen2.setListPressedRow(screen, -1);
            EditorScreen2.setListDragging(screen, false);
            return true;
        }
        // A release that matched nothing above ends panning, painting and list dragging.
        screen.panning = false;
        screen.painting = false;
        EditorScreen2.setListDragging(screen, false);
        return true;
    }

    /** Offers to create a country for a picked color that no country owns yet. */
    static final class CreateCountryAction implements ConfirmDialog.ConfirmListener {
        /**
         * The handler whose screen receives the new country.
         */
        private final MapEditorInputHandler handler;
        /**
         * Colour for the new country, as the hash-prefixed string built in touchDown.
         */
        private final String hexColor;

        CreateCountryAction(MapEditorInputHandler handler, String hexColor) {
            this.handler = handler;
            this.hexColor = hexColor;
        }

        @Override
        public void onCancel() {}

        /**
         * Adds a country named New Country with the picked colour, selects it, makes that colour
         * the paint colour and marks the map dirty. Cancelling leaves everything unchanged.
         */
        @Override
        public void onConfirm() {
            EditorScreen2 screen = handler.screen;
            EditorScreen2.CountryData country = new EditorScreen2.CountryData();
            country.color = hexColor;
            country.tag = MapEditor.newTag(screen);
            screen.countries.add(country);
            screen.selectedCountry = country;
            try {
                EditorScreen2.setPaintColor(screen, Color.valueOf(hexColor.replace("#", "")));
            } catch (Exception e) {}
            EditorScreen2.markDirty(screen);
        }
    }
}
