/*
 * Turns keyboard, mouse-move, wheel and touch events into edits of a LayoutEditorScreen's layout and
 * on-screen state. Every handler first asks LayoutEditorScreen.isInputBlocked; a blocked key, move or
 * wheel event is reported as unhandled, while a blocked touch is still consumed. A touch gesture
 * runs in order: touchDown records the press point and picks dragMode (1 move, 2 resize, 3
 * element-list scroll, 4 property-area scroll), touchDragged applies the offset from that press
 * point to values captured at touchDown, and touchUp ends the drag or, if a panel region is still
 * pressed, runs the button named by the region id. All shared state lives on the editor; edits set
 * its dirty flag, which is handed to EditorScreen on leaving.
 */
package app.editor;

import app.core.AppSupport;
import app.editor2.WidgetPanel;
import app.game.SoundManager;
import app.util.ScrollMath;
import events.EventElement;
import events.EventLayout;
import events.EventStore;
import events.TemplateStore;
import java.util.List;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class EditorInputProcessor extends app.input.InputAdapter {
    /**
     * Every handler copies this into a local and reads and writes all gesture, scroll, overlay and
     * layout state through it; this class keeps no state of its own.
     */
    public final LayoutEditorScreen editor;

    public EditorInputProcessor(LayoutEditorScreen editor) {
        this.editor = editor;
    }

    @Override
    public final boolean keyDown(int keyCode) {
        LayoutEditorScreen self = editor;
        if (LayoutEditorScreen.isInputBlocked(self)) return false;
        EventLayout layout = self.layout;
        // 111 = Escape, 4 = Back
        if (keyCode == 111 || keyCode == 4) {
            // Escape or Back closes an open overlay first and only leaves the editor when none is
            // open; clearing onConfirm and overlayItems drops the pending callback along with the
            // list.
            if (self.overlayOpen) {
                self.overlayOpen = false;
                self.onConfirm = null;
                self.overlayItems = new java.util.ArrayList<>();
            } else {
                // Same exit path as the "back" button: the layout is sanitized, then the dirty
                // flag is passed to the new EditorScreen together with the editor's layoutEditor,
                // layoutStore and index.
                layout.sanitize();
                boolean dirty = self.dirty;
                GameContext game = self.game;
                game.screenChangePending = true;
                game.changeScreen(new EventEditor(game, self.layoutEditor, self.layoutStore, self.index, dirty));
            }
            return true;
        }
        // 129 / 130 = left / right Control
        boolean ctrl = AppSupport.inputHandler.isKeyPressed(129)
                || AppSupport.inputHandler.isKeyPressed(130);
        // 47 = S
        if (ctrl && keyCode == 47) {
            // Ctrl+S is tested before the selection branch, so saving works with or without a
            // selected element.
            self.save();
            return true;
        }
        if (self.selectedElement >= 0) {
            // Element coordinates are fractions of the canvas (touchDragged divides pixels by its
            // size), so one arrow press moves 1% of the canvas, or 0.1% with Ctrl held; for
            // example x 0.25 becomes 0.26 after one right press.
            float step = ctrl ? 0.001f : 0.01f;
            // Up lowers y and down raises it, so y grows downward; delete returns straight after
            // removeElement, and any other key returns false without marking the layout dirty.
            EventElement e = layout.elements.get(self.selectedElement);
            // 21 = left, 22 = right, 19 = up, 20 = down, 112 = forward delete
            if (keyCode == 21) e.x -= step;
            else if (keyCode == 22) e.x += step;
            else if (keyCode == 19) e.y -= step;
            else if (keyCode == 20) e.y += step;
            else if (keyCode == 112) { self.removeElement(self.selectedElement); return true; }
            else return false;
            // Reached only after one of the four arrow keys moved the element.
            self.dirty = true;
            return true;
        }
        // With no selection, every key other than Escape, Back and Ctrl+S goes unhandled.
        return false;
    }

    @Override
    public final boolean mouseMoved(int screenX, int screenY) {
        LayoutEditorScreen self = editor;
        if (LayoutEditorScreen.isInputBlocked(self)) return false;
        // Only refreshes the hover highlight and returns false, so the move is not consumed.
        self.elementsPanel.setHoverRegion(self.elementsPanel.findRegionAt(screenX, screenY));
        return false;
    }

    @Override
    public final boolean scrolled(float amountX, float amountY) {
        LayoutEditorScreen self = editor;
        if (LayoutEditorScreen.isInputBlocked(self)) return false;
        int mx = AppSupport.inputHandler.getX();
        int my = AppSupport.inputHandler.getY();
        // An open overlay takes every wheel event wherever the pointer is; otherwise the element
        // list scrolls when the pointer is inside its rectangle and the property area scrolls in
        // all other cases. Each call passes a step of dp(46), the current offset, its maximum and
        // 0 to ScrollMath.scrollClamp.
        if (self.overlayOpen) self.overlayScroll = ScrollMath.scrollClamp(amountY, Dimens.dp(46), self.overlayScroll, self.overlayMaxScroll, 0);
        else if (LayoutEditorScreen.contains(mx, my, self.elementsListX, self.elementsListY, self.elementsListWidth, self.elementsListHeight)) {
            self.elementScroll = ScrollMath.scrollClamp(amountY, Dimens.dp(46), self.elementScroll, self.elementScrollMax, 0);
        } else {
            self.inspectorScroll = ScrollMath.scrollClamp(amountY, Dimens.dp(46), self.inspectorScroll, self.inspectorScrollMax, 0);
        }
        // The wheel event is consumed even when the offset did not change.
        return true;
    }

    @Override
    public final boolean touchDown(int screenX, int screenY, int pointer, int button) {
        LayoutEditorScreen self = editor;
        if (LayoutEditorScreen.isInputBlocked(self)) return true;
        WidgetPanel panel = self.elementsPanel;
        WidgetPanel.HitRegion hit = panel.findRegionAt(screenX, screenY);
        // dragMode is reset and the press point stored on every press, because touchDragged
        // measures dx and dy from pressX and pressY.
        self.dragMode = 0;
        self.pressX = screenX;
        self.pressY = screenY;
        EventLayout layout = self.layout;
        // Handles are tested before elements, and only while an element is selected; hit.index is
        // the handle number that touchDragged turns into the edges to move.
        if (hit != null && "handle".equals(hit.id) && self.selectedElement >= 0) {
            int handle = hit.index;
            EventElement e = layout.elements.get(self.selectedElement);
            self.dragMode = 2;
            self.dragHandle = handle;
            // The starting geometry is snapshotted so each drag event recomputes from it instead
            // of adding to the last snapped value.
            self.dragStartX = e.x;
            self.dragStartY = e.y;
            self.dragStartW = e.w;
            self.dragStartH = e.h;
            return true;
        }
        if (hit != null && "elem".equals(hit.id)) {
            // Pressing an element both selects it and starts a move in the same gesture.
            self.selectedElement = hit.index;
            EventElement e = layout.elements.get(self.selectedElement);
            self.dragMode = 1;
            self.dragStartX = e.x;
            self.dragStartY = e.y;
            self.dragStartW = e.w;
            self.dragStartH = e.h;
            return true;
        }
        // Any other panel region is only marked pressed; its action waits for touchUp so that a
        // vertical drag can still cancel it.
        if (hit != null) {
            panel.setPressed(hit);
            return true;
        }
        panel.clearPressed();
        // While an overlay is open, a press outside any region neither clicks nor starts a list
        // scroll.
        if (self.overlayOpen) return true;
        // 3 = scrolling the element list, 4 = scrolling the property area
        if (LayoutEditorScreen.contains(screenX, screenY, self.elementsListX, self.elementsListY, self.elementsListWidth, self.elementsListHeight)) {
            self.dragMode = 3;
            // dragStartScroll holds the offset at the press so the drag can add the finger travel
            // to it.
            self.dragStartScroll = self.elementScroll;
        } else if (LayoutEditorScreen.contains(screenX, screenY, self.inspectorContentX, self.inspectorContentY, self.inspectorContentWidth, self.inspectorContentHeight)) {
            self.dragMode = 4;
            self.dragStartScroll = self.inspectorScroll;
        }
        return true;
    }

    @Override
    public final boolean touchDragged(int screenX, int screenY, int pointer) {
        LayoutEditorScreen self = editor;
        if (LayoutEditorScreen.isInputBlocked(self)) return true;
        // dx and dy are the total travel since the press, not since the previous drag event.
        int dx = screenX - self.pressX;
        int dy = screenY - self.pressY;
        if (self.dragMode == 1) {
            // The canvas size is kept at least 1 so the division cannot be by zero; with an
            // 800-pixel canvas, a 40-pixel drag adds 0.05 to the starting x.
            int rw = Math.max(1, self.layoutCanvas.windowWidth);
            int rh = Math.max(1, self.layoutCanvas.windowHeight);
            EventElement e = self.layout.elements.get(self.selectedElement);
            e.x = self.snapValue(self.dragStartX + dx / (float) rw);
            e.y = self.snapValue(self.dragStartY + dy / (float) rh);
            self.dirty = true;
            return true;
        }
        if (self.dragMode == 2) {
            int rw = Math.max(1, self.layoutCanvas.windowWidth);
            int rh = Math.max(1, self.layoutCanvas.windowHeight);
            float fx = dx / (float) rw;
            float fy = dy / (float) rh;
            EventElement e = self.layout.elements.get(self.selectedElement);
            float x = self.dragStartX;
            float y = self.dragStartY;
            float w = self.dragStartW;
            float h = self.dragStartH;
            int handle = self.dragHandle;
            // From these flags, handle 0 is the top-left corner, 1 top, 2 top-right, 3 right, 4
            // bottom-right, 5 bottom, 6 bottom-left and 7 left.
            boolean moveLeft = handle == 0 || handle == 6 || handle == 7;
            boolean moveRight = handle == 2 || handle == 3 || handle == 4;
            boolean moveTop = handle == 0 || handle == 1 || handle == 2;
            boolean moveBottom = handle == 4 || handle == 5 || handle == 6;
            // Moving the left or top edge shifts the origin and shrinks the size by the same
            // amount, so the opposite edge stays put.
            if (moveLeft) { x += fx; w -= fx; }
            else if (moveRight) { w += fx; }
            if (moveTop) { y += fy; h -= fy; }
            else if (moveBottom) { h += fy; }
            // Width is kept at least 0.02 and height at least 0.01; when a left or top edge is
            // dragged past that, the origin is pinned to the start's far edge. For example, x 0.3
            // and w 0.1 dragged by 0.2 gives w -0.1, which becomes w 0.02 and x 0.3 + 0.1 - 0.02 =
            // 0.38.
            if (w < 0.02f) { if (moveLeft) x = self.dragStartX + self.dragStartW - 0.02f; w = 0.02f; }
            if (h < 0.01f) { if (moveTop) y = self.dragStartY + self.dragStartH - 0.01f; h = 0.01f; }
            // All four values go through snapValue, just like the plain move.
            e.x = self.snapValue(x);
            e.y = self.snapValue(y);
            e.w = self.snapValue(w);
            e.h = self.snapValue(h);
            self.dirty = true;
            return true;
        }
        WidgetPanel panel = self.elementsPanel;
        // A pressed button becomes a scroll once the finger travels more than dp(10) vertically;
        // horizontal travel never cancels it. Clearing the press means touchUp will not run the
        // button.
        if (panel.isPressed() && Math.abs(dy) > Dimens.dp(10)) {
            panel.clearPressed();
            if (LayoutEditorScreen.contains(screenX, screenY, self.elementsListX, self.elementsListY, self.elementsListWidth, self.elementsListHeight)) {
                self.dragMode = 3;
                self.dragStartScroll = self.elementScroll;
            } else if (LayoutEditorScreen.contains(screenX, screenY, self.inspectorContentX, self.inspectorContentY, self.inspectorContentWidth, self.inspectorContentHeight)) {
                self.dragMode = 4;
                self.dragStartScroll = self.inspectorScroll;
            }
            // The press point is moved to the current position and dy zeroed, so scrolling starts
            // from here instead of jumping by the distance already travelled.
            self.pressY = screenY;
            dy = 0;
        }
        // The offset moves opposite to the finger and is clamped to the range 0 to the maximum;
        // for example a start of 100 with the finger 30 pixels higher (dy -30) gives 130.
        if (self.dragMode == 3) self.elementScroll = Math.max(0, Math.min(self.elementScrollMax, self.dragStartScroll - dy));
        else if (self.dragMode == 4) self.inspectorScroll = Math.max(0, Math.min(self.inspectorScrollMax, self.dragStartScroll - dy));
        return true;
    }

    @Override
    public final boolean touchUp(int screenX, int screenY, int pointer, int button) {
        LayoutEditorScreen self = editor;
        if (LayoutEditorScreen.isInputBlocked(self)) return true;
        // Ending a move or resize never triggers a button, even if the finger lifts over one.
        if (self.dragMode == 1 || self.dragMode == 2) {
            self.dragMode = 0;
            self.dragHandle = -1;
            return true;
        }
        self.dragMode = 0;
        WidgetPanel panel = self.elementsPanel;
        // Without a pressed region, either because nothing was pressed or because the press turned
        // into a scroll, there is nothing to click.
        if (!panel.isPressed()) {
            panel.clearPressed();
            return true;
        }
        WidgetPanel.HitRegion hit = panel.findRegionAt(screenX, screenY);
        // The click runs only if panel.isSelected accepts the region found under the release
        // point; otherwise the press is just dropped.
        if (!panel.isSelected(hit)) {
            panel.clearPressed();
            return true;
        }
        String id = hit.id;
        int index = hit.index;
        panel.clearPressed();
        // The click sound plays once the click is confirmed and before dispatch, so every id below
        // is heard.
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        if ("ov_cancel".equals(id)) {
            self.overlayOpen = false;
            self.onConfirm = null;
            self.overlayItems = new java.util.ArrayList<>();
            return true;
        }
        // An index outside overlayItems is ignored. The overlay state is cleared before the
        // callback runs, so a callback that opens a new overlay is not wiped afterward.
        if ("ov_item".equals(id)) {
            if (index >= 0 && index < self.overlayItems.size()) {
                LayoutEditorScreen.StringConsumer callback = self.onConfirm;
                String result = ((LayoutEditorScreen.OverlayItem) self.overlayItems.get(index)).key;
                self.overlayOpen = false;
                self.onConfirm = null;
                self.overlayItems = new java.util.ArrayList<>();
                if (callback != null) callback.accept(result);
            }
            return true;
        }
        EventLayout layout = self.layout;
        // Mirrors the Escape/Back exit path in keyDown.
        if ("back".equals(id)) {
            layout.sanitize();
            boolean dirty = self.dirty;
            GameContext game = self.game;
            game.screenChangePending = true;
            game.changeScreen(new EventEditor(game, self.layoutEditor, self.layoutStore, self.index, dirty));
        } else if ("save".equals(id)) {
            self.save();
        } else if ("grid".equals(id)) {
            self.showGrid = !self.showGrid;
        } else if ("snap".equals(id)) {
            self.snapToGrid = !self.snapToGrid;
        } else if ("hidden".equals(id)) {
            self.showHidden = !self.showHidden;
        } else if ("tpl_save".equals(id)) {
            // The name entry is prefilled with the layout name, or an empty string when the name
            // is null.
            self.inspectorPanel.open(LanguageManager.translate("evla_tpl_save"), layout.name == null ? "" : layout.name, "", new TemplateSaveListener(self));
        } else if ("tpl_load".equals(id)) {
            List<TemplateStore.TemplateEntry> templates = TemplateStore.list();
            if (templates.isEmpty()) {
                self.showStatus(LanguageManager.translate("evla_tpl_none"));
            } else {
                java.util.ArrayList<LayoutEditorScreen.OverlayItem> items = new java.util.ArrayList<>();
                // Each overlay item id is the template's position as a string. The same templates
                // list is given to TemplateActionListener, and a final "delete" item comes after
                // the templates.
                for (int i = 0; i < templates.size(); i++) {
                    TemplateStore.TemplateEntry entry = templates.get(i);
                    items.add(new LayoutEditorScreen.OverlayItem(String.valueOf(i), entry.layout.name,
                            LanguageManager.format("evla_tpl_elements", String.valueOf(entry.layout.elements.size()))));
                }
                items.add(new LayoutEditorScreen.OverlayItem("delete", LanguageManager.translate("evla_tpl_manage"), null));
                self.openOverlay(LanguageManager.translate("evla_tpl_load"), items, new TemplateActionListener(self, templates));
            }
        } else if ("stage".equals(id)) {
            // Deselecting shows the stage settings, so the property scroll goes back to the top.
            self.selectedElement = -1;
            self.inspectorScroll = 0;
            return true;
        } else if ("add".equals(id)) {
            java.util.ArrayList<LayoutEditorScreen.OverlayItem> items = new java.util.ArrayList<>();
            // A throwaway element is built for each kind only to read its kindLabel.
            for (String kind : EventElement.KINDS) {
                EventElement sample = new EventElement(); sample.kind = kind;
                items.add(new LayoutEditorScreen.OverlayItem(kind, sample.kindLabel(), kind));
            }
            self.openOverlay(LanguageManager.translate("evla_add"), items, new EditorElementListener(self));
            return true;
        } else if ("row".equals(id)) {
            self.selectedElement = index;
            self.inspectorScroll = 0;
            return true;
        } else if ("vis".equals(id)) {
            if (index >= 0 && index < layout.elements.size()) { layout.elements.get(index).visible = !layout.elements.get(index).visible; self.dirty = true; }
            return true;
        } else if ("up".equals(id)) {
            // A row moves by removing it and inserting it one place up; the selection follows only
            // when the moved row was the selected one. "up" needs index > 0 and "down" needs index
            // < size - 1.
            if (index > 0 && index < layout.elements.size()) { layout.elements.add(index - 1, layout.elements.remove(index)); if (self.selectedElement == index) self.selectedElement = index - 1; self.dirty = true; }
            return true;
        } else if ("down".equals(id)) {
            if (index >= 0 && index < layout.elements.size() - 1) { layout.elements.add(index + 1, layout.elements.remove(index)); if (self.selectedElement == index) self.selectedElement = index + 1; self.dirty = true; }
            return true;
        } else if ("del".equals(id)) {
            self.removeElement(index);
            return true;
        } else if (id.startsWith("win_")) {
            if ("win_style".equals(id)) {
                // The region index picks an entry of EventLayout.STYLES; an index outside the
                // array changes nothing.
                if (index >= 0 && index < EventLayout.STYLES.length) { layout.windowStyle = EventLayout.STYLES[index]; self.dirty = true; }
            } else if ("win_accent".equals(id)) {
                layout.accentBar = !layout.accentBar; self.dirty = true;
            } else if ("win_reset".equals(id)) {
                // Resetting first asks for confirmation in textPanel; ResetLayoutListener receives
                // the answer.
                self.textPanel.open(LanguageManager.translate("evla_reset_default"), LanguageManager.translate("evla_reset_confirm"), new RegionResetAction(self));
                return true;
            } else if ("win_name".equals(id)) {
                self.inspectorPanel.open(LanguageManager.translate("evla_name"), layout.name, "", new NameEntryListener(self));
            } else if ("win_bg".equals(id) || "win_border".equals(id)) {
                boolean bg = "win_bg".equals(id);
                String color = bg ? layout.bgColor : layout.borderColor;
                BgColorListener listener = new BgColorListener(self, bg);
                // A null or empty color opens the picker at "#FFFFFF".
                self.colorPanel.open(LanguageManager.translate("evla_colors"), color == null || color.isEmpty() ? "#FFFFFF" : color, new StringCallbackAdapter(listener));
                return true;
            } else {
                // Percentage fields are shown times 100 (widthPct 0.6 appears as 60), while
                // minimum sizes and border width are shown as stored; an unlisted win_ id starts
                // at 0.
                float value = "win_w".equals(id) ? layout.widthPct * 100 : "win_h".equals(id) ? layout.heightPct * 100 : "win_cx".equals(id) ? layout.centerXPct * 100 : "win_cy".equals(id) ? layout.centerYPct * 100 : "win_minw".equals(id) ? layout.minWidth : "win_minh".equals(id) ? layout.minHeight : "win_borderw".equals(id) ? layout.borderWidth : "win_vignette".equals(id) ? layout.vignette * 100 : 0;
                self.addNumberField(id, value, new WindowPropertySetter(self, id));
            }
        } else if (id.startsWith("el_")) {
            // Element buttons are ignored when nothing is selected.
            if (self.selectedElement < 0) return true;
            EventElement e = layout.elements.get(self.selectedElement);
            // Toggles and index choices apply at once. "el_full_w" leaves a 0.06 margin on both
            // sides (0.06 + 0.88 = 0.94). "el_center_h" with w 0.4 gives x 0.3. A duplicate is
            // placed 0.03 lower, capped at 0.95, added at the end and selected.
            if ("el_visible".equals(id)) { e.visible = !e.visible; self.dirty = true; }
            else if ("el_shadow".equals(id)) { e.shadow = !e.shadow; self.dirty = true; }
            else if ("el_wrap".equals(id)) { e.wrap = !e.wrap; self.dirty = true; }
            else if ("el_horizontal".equals(id)) { e.horizontal = !e.horizontal; self.dirty = true; }
            else if ("el_font".equals(id)) { e.font = index; self.dirty = true; }
            else if ("el_align".equals(id)) { e.align = index; self.dirty = true; }
            else if ("el_fit".equals(id)) { e.fit = index; self.dirty = true; }
            else if ("el_full_w".equals(id)) { e.x = 0.06f; e.w = 0.88f; self.dirty = true; }
            else if ("el_center_h".equals(id)) { e.x = (1 - e.w) / 2f; self.dirty = true; }
            else if ("el_duplicate".equals(id)) { EventElement copy = e.copy(); copy.y = Math.min(0.95f, copy.y + 0.03f); layout.elements.add(copy); self.selectedElement = layout.elements.size() - 1; self.dirty = true; }
            else if ("el_kind".equals(id)) {
                // Changing kind opens the same kind list as "add", but KindSelectCallback is given
                // the selected element.
                java.util.ArrayList<LayoutEditorScreen.OverlayItem> items = new java.util.ArrayList<>();
                for (String kind : EventElement.KINDS) {
                    EventElement sample = new EventElement(); sample.kind = kind;
                    items.add(new LayoutEditorScreen.OverlayItem(kind, sample.kindLabel(), kind));
                }
                self.openOverlay(LanguageManager.translate("evla_kind"), items, new KindSelectCallback(self, e));
                return true;
            }
            else if ("el_text".equals(id)) {
                String language = GameSettings.getInstance().language;
                // Text is edited for the current language only: the title shows the language and
                // the raw text for it is prefilled.
                self.stylePanel.openText(LanguageManager.translate("evla_own_text") + " [" + language + "]", e.text.getRaw(language), 600, new TextFieldListener(self, e, language));
                return true;
            } else if ("el_imgslot".equals(id)) { e.imageSlot = index == 1 ? 1 : 0; self.dirty = true; }
            else if ("el_imgoverride".equals(id)) {
                java.util.ArrayList<LayoutEditorScreen.OverlayItem> items = new java.util.ArrayList<>();
                // The first item, with an empty id, means the event's own image is used. Labels
                // drop everything up to the first '/', and a name without '/' is shown whole,
                // since indexOf returns -1.
                items.add(new LayoutEditorScreen.OverlayItem("", LanguageManager.translate("evla_image_from_event"), null));
                for (String pic : EventStore.listScenarioImages(self.layoutEditor.directory)) {
                    String label = pic.substring(pic.indexOf('/') + 1);
                    items.add(new LayoutEditorScreen.OverlayItem(pic, label, pic));
                }
                self.openOverlay(LanguageManager.translate("evla_image"), items, new ImageOverrideListener(self, e));
                return true;
            }
            else if ("el_optalign".equals(id)) { e.optionAlign = index < 0 || index > 2 ? 1 : index; self.dirty = true; }
            else if ("el_bg".equals(id) || "el_border".equals(id) || "el_textcolor".equals(id) || "el_accentcolor".equals(id) || "el_optcolor".equals(id) || "el_optborder".equals(id) || "el_opttext".equals(id)) {
                // Picks the current value of the field named by the id; "el_optcolor" falls
                // through to optionColor.
                String color = "el_bg".equals(id) ? e.bgColor : "el_border".equals(id) ? e.borderColor : "el_textcolor".equals(id) ? e.textColor : "el_accentcolor".equals(id) ? e.accentColor : "el_optborder".equals(id) ? e.optionBorderColor : "el_opttext".equals(id) ? e.optionTextColor : e.optionColor;
                ColorPropertyListener listener = new ColorPropertyListener(self, e, id);
                self.colorPanel.open(LanguageManager.translate("evla_colors"), color == null || color.isEmpty() ? "#FFFFFF" : color, new StringCallbackAdapter(listener));
                return true;
            } else {
                // Position and size are shown as percentages (times 100), the rest as stored; an
                // unlisted el_ id starts at 0.
                float value = "el_x".equals(id) ? e.x * 100 : "el_y".equals(id) ? e.y * 100 : "el_w".equals(id) ? e.w * 100 : "el_h".equals(id) ? e.h * 100 : "el_borderw".equals(id) ? e.borderWidth : "el_padding".equals(id) ? e.padding : "el_accentbar".equals(id) ? e.accentBar : "el_fontscale".equals(id) ? e.fontScale : "el_gap".equals(id) ? e.gap : "el_optcols".equals(id) ? e.optionColumns : "el_optheight".equals(id) ? e.optionHeight : 0;
                self.addNumberField(id, value, new ElementFieldUpdater(self, e, id));
            }
        }
        // Every click that reaches dispatch is consumed, including ids that match no branch.
        return true;
    }
}
