/*
 * Routes keyboard, mouse and touch input for the mods screen, writing hover, press and scroll
 * state straight into the host's fields. While the host's overlay list is visible it takes every
 * event first: the handled keys and taps outside it close it, and scroll, drag and tap events go
 * to its list view. Otherwise a press only records what was hit, drags scroll the list, and the
 * matching release acts only if the pointer is still over the same target. Only pointer 0 is
 * handled.
 */
package app.ui;

import com.badlogic.gdx.utils.Array;
import app.editor.ScenarioData;
import app.editor.UiKit;
import app.game.TradeRules;
import app.game.SoundManager;
import app.render.ListView;
import com.badlogic.gdx.files.FileHandle;
import app.input.InputAdapter;

public final class TerritoryInputHandler extends InputAdapter {
    public final ModsScreen host;

    public TerritoryInputHandler(ModsScreen host) {
        this.host = host;
    }

    @Override
    public final boolean keyDown(int keycode) {
        // Only keycodes 111 and 4 are considered, and they are consumed only when they close a
        // visible overlay; otherwise false lets other handlers see the key.
        if (keycode != 111 && keycode != 4) {
            return false;
        }
        ListLayout toast = this.host.toast;
        if (toast.visible) {
            toast.dispose();
            return true;
        }
        return false;
    }

    @Override
    public final boolean mouseMoved(int screenX, int screenY) {
        ModsScreen host = this.host;
        // Hover flags are recomputed from scratch on every move, so each one stays true only while
        // the cursor is inside its rectangle.
        host.backHover = ModsScreen.contains(host, screenX, screenY, host.backX, host.backY, host.backWidth, host.backHeight);
        // -1 means no row. The index from indexAt is kept only if it names an existing mod,
        // because the area below the last row can still lie inside the list rectangle.
        host.hoveredRow = -1;
        if (screenX >= host.rowX && screenX <= host.rowX + host.rowWidth
                && screenY >= host.rowY && screenY <= host.rowY + host.rowsHeight) {
            int i = ModsScreen.indexAt(host, screenY);
            if (i >= 0 && i < host.mods.size()) {
                host.hoveredRow = i;
            }
        }
        if (host.selectedMod != null) {
            host.enableHighlighted = ModsScreen.contains(host, screenX, screenY, host.enableX, host.enableY, host.enableWidth, host.enableHeight);
            // The what's-new button can highlight only when the selected mod has a details handle.
            host.whatsNewHover = host.modDetailsLease != null
                    && ModsScreen.contains(host, screenX, screenY, host.whatsNewX, host.whatsNewY, host.whatsNewWidth, host.whatsNewHeight);
        } else {
            host.enableHighlighted = false;
            host.whatsNewHover = false;
        }
        return true;
    }

    @Override
    public final boolean scrolled(float amountX, float amountY) {
        ModsScreen host = this.host;
        ListLayout toast = host.toast;
        if (toast.visible) {
            if (toast.listView != null) {
                toast.listView.handleScroll(amountY);
            }
            return true;
        }
        // Wheel scrolling ignores magnitude: each event moves one fixed scaled step of 80 in the
        // wheel's direction, then clamps to 0..maxScrollOffset. With a step of 80, maxScrollOffset
        // 100 and offset 50, one downward step gives 130, which clamps to 100.
        host.scrollOffset += Math.signum(amountY) * UiKit.scaled(80);
        host.scrollOffset = Math.max(0.0F, Math.min(host.maxScrollOffset, host.scrollOffset));
        // Clears any leftover scroll velocity so the list does not keep moving after the wheel
        // step.
        host.scrollVelocity = 0.0F;
        return true;
    }

    @Override
    public final boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Touches from other pointers return false and are left to other handlers.
        if (pointer != 0) {
            return false;
        }
        ModsScreen host = this.host;
        ListLayout toast = host.toast;
        // With the overlay hidden, hit testing checks the back button, then the list area, then
        // the selected mod's buttons. The first match wins, and nothing acts until touchUp.
        if (!toast.visible) {
            if (ModsScreen.contains(host, screenX, screenY, host.backX, host.backY, host.backWidth, host.backHeight)) {
                host.backHover = true;
                return true;
            }
            if (screenX >= host.rowX && screenX <= host.rowX + host.rowWidth
                    && screenY >= host.rowY && screenY <= host.rowY + host.rowsHeight) {
                // Pressing a row arms it for selection and also starts a possible drag:
                // scrollCount keeps the press y and scrollTime the offset at the press, which
                // touchDragged uses as its base.
                int i = ModsScreen.indexAt(host, screenY);
                if (i >= 0 && i < host.mods.size()) {
                    host.hoveredRow = i;
                    host.scrollCount = screenY;
                    host.scrollSettled = true;
                    host.scrollTime = host.scrollOffset;
                    host.scrollVelocity = 0.0F;
                    return true;
                }
                // A press in the list area below the last row can still start a drag, but it arms
                // no row.
                host.scrollSettled = true;
                host.scrollCount = screenY;
                host.scrollTime = host.scrollOffset;
                host.scrollVelocity = 0.0F;
                return true;
            }
            if (host.selectedMod != null) {
                if (ModsScreen.contains(host, screenX, screenY, host.enableX, host.enableY, host.enableWidth, host.enableHeight)) {
                    // The enable button's press is stored in whatsNewPressed and the what's-new
                    // button's press in whatsNewHover; touchUp reads them under those names.
                    host.whatsNewPressed = true;
                    return true;
                }
                if (host.modDetailsLease != null
                        && ModsScreen.contains(host, screenX, screenY, host.whatsNewX, host.whatsNewY, host.whatsNewWidth, host.whatsNewHeight)) {
                    host.whatsNewHover = true;
                    return true;
                }
            }
            // Touches that hit nothing are still consumed.
            return true;
        }
        if (toast.visible) {
            toast.prepare();
            if (screenX >= toast.originX && screenX < toast.originX + toast.width
                    && screenY >= toast.originY && screenY < toast.originY + toast.height) {
                // A press on the overlay's button only sets dirty, and the close waits for a
                // release on the same button. A press elsewhere inside goes to the list, and a
                // press outside closes the overlay at once.
                if (screenX >= toast.buttonX && screenX < toast.buttonX + toast.buttonWidth
                        && screenY >= toast.buttonY && screenY < toast.buttonY + toast.itemHeight) {
                    toast.dirty = true;
                } else if (toast.listView != null) {
                    toast.listView.handleTouchDown(screenX, screenY);
                }
            } else {
                toast.dispose();
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean touchDragged(int screenX, int screenY, int pointer) {
        if (pointer != 0) {
            return false;
        }
        ModsScreen host = this.host;
        ListLayout toast = host.toast;
        if (toast.visible) {
            if (toast.visible && toast.listView != null) {
                toast.listView.handleDrag(screenY);
            }
            return true;
        }
        // Dragging scrolls only after a press in the list area, and only when the content
        // overflows. The offset is the press-time offset plus the distance moved up: a press at y
        // 300 with offset 40, dragged to y 260, gives 40 + 40 = 80 before clamping.
        if (host.scrollSettled && host.maxScrollOffset > 0.0F) {
            host.scrollOffset = host.scrollTime + (host.scrollCount - screenY);
            host.scrollOffset = Math.max(0.0F, Math.min(host.maxScrollOffset, host.scrollOffset));
            // Moving more than a scaled 10 from the press disarms the row, so a scroll gesture
            // never turns into a selection.
            if (Math.abs(screenY - host.scrollCount) > UiKit.scaled(10)) {
                host.hoveredRow = -1;
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (pointer != 0) {
            return false;
        }
        ModsScreen host = this.host;
        ListLayout toast = host.toast;
        if (toast.visible) {
            if (toast.visible) {
                // If the press began on the overlay button, the overlay closes with a click only
                // when the release is also on the button; otherwise the release goes to the list
                // view.
                if (!toast.dirty) {
                    if (toast.listView != null) {
                        toast.listView.handleTouchUp(screenX, screenY);
                    }
                } else {
                    toast.dirty = false;
                    if (screenX >= toast.buttonX && screenX < toast.buttonX + toast.buttonWidth
                            && screenY >= toast.buttonY && screenY < toast.buttonY + toast.itemHeight) {
                        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                        toast.dispose();
                    }
                }
            }
            return true;
        }
        // Back acts only if released inside the button it was pressed on; wideLayout decides which
        // back navigation the game uses.
        if (host.backHover) {
            host.backHover = false;
            if (ModsScreen.contains(host, screenX, screenY, host.backX, host.backY, host.backWidth, host.backHeight)) {
                SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                if (host.wideLayout) {
                    host.game.goBackWide();
                } else {
                    host.game.goBack();
                }
            }
            return true;
        }
        if (host.hoveredRow != -1) {
            // A row is selected only when the release is less than a scaled 10 in y from the
            // press, so small jitter still counts as a tap.
            if (Math.abs(screenY - host.scrollCount) < UiKit.scaled(10)) {
                host.select((ScenarioData) host.mods.get(host.hoveredRow));
            }
            // Row and drag state are reset whether or not a selection happened.
            host.hoveredRow = -1;
            host.scrollSettled = false;
            return true;
        }
        if (host.whatsNewHover) {
            host.whatsNewHover = false;
            if (host.modDetailsLease != null
                    && ModsScreen.contains(host, screenX, screenY, host.whatsNewX, host.whatsNewY, host.whatsNewWidth, host.whatsNewHeight)) {
                SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                ListLayout toastCopy = host.toast;
                FileHandle handle = host.modDetailsLease;
                String modName = host.selectedMod.title;
                // The details list opens only if a handle exists and its parsed content has at
                // least one item. The overlay is cleared first, then filled, and a null mod title
                // becomes an empty label.
                if (handle != null) {
                    ListView lv = new ListView(handle);
                    if (!lv.content.items.isEmpty()) {
                        toastCopy.dispose();
                        toastCopy.listView = lv;
                        toastCopy.labelText = modName != null ? modName : "";
                        toastCopy.visible = true;
                        toastCopy.lastScreenWidth = -1;
                    }
                }
            }
            return true;
        }
        if (host.selectedMod != null && host.whatsNewPressed) {
            host.whatsNewPressed = false;
            if (ModsScreen.contains(host, screenX, screenY, host.enableX, host.enableY, host.enableWidth, host.enableHeight)) {
                SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                // If the mod is currently disabled, setValue(folderName, false) is applied to the
                // disabled list. If it is enabled, the name is removed from that list when present
                // and added when not.
                boolean currentlyEnabled = TradeRules.getInstance().isEnabled(host.selectedMod.folderName);
                TradeRules mm = TradeRules.getInstance();
                String folderName = host.selectedMod.folderName;
                Array<String> buffer = mm.disabledMods;
                if (!currentlyEnabled) {
                    buffer.removeValue(folderName, false);
                } else if (!buffer.removeValue(folderName, false)) {
                    buffer.add(folderName);
                }
                // The list is saved immediately and the game's modsChanged flag is set.
                mm.save();
                host.game.modsChanged = true;
            }
            return true;
        }
        // Any other release just ends a drag that started in the list area.
        if (host.scrollSettled) {
            host.scrollSettled = false;
        }
        return true;
    }
}
