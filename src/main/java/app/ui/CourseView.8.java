/*
 * Handles touch input for a grid of reform cells grouped into six tracks: pressAt records where a
 * press began, and onTouchUp turns a clean tap into a hit test that runs in a fixed priority
 * order. That order is the close card, the selected cell's action button, the track cells, the
 * track's focus button, the two slot-choice buttons, the two focus-slot buttons and the 42 reform
 * cells. Resulting actions leave through dispatchAction. Revoking a reform and setting a focus
 * both need a second tap on the same target within 3 seconds. refreshCell caches each cell's label
 * text and width, keyed on form and font.
 */
package app.ui;

import editor.EditorScreen;
import app.editor.UiDraw;
import app.game.SoundManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.actions.GovernmentAction;

public final class CourseView extends HudBase {
    public BitmapFont font;
    public EditorScreen.Listener listener;
    public float animTarget;
    public float animTime;
    public long animStart = 0L;
    public final Rect actionButton = new Rect();
    public final Rect[] actionButtons = new Rect[2];
    public final Rect actionRect = new Rect();
    public final Rect buttonRect = new Rect();
    public final Rect[] buttonRects = new Rect[2];
    public final Rect cursorRect = new Rect();
    public final Rect cardRect = new Rect();
    public final Rect clampScroll = new Rect();
    public final Rect[] cellRects = new Rect[6];
    public final Rect[] cellButtons = new Rect[42];
    public final int[][] cachedForms;
    public final int[][] cellWidths2;
    public long focusTime = 0L;
    public int lastFocus = -1;
    public boolean pressed = false;
    public boolean slotChooserOpen = false;
    public int selectedIndex = 0;
    public int focusIndex;
    public int focusIndex2 = -1;
    public int downX = -1;
    public int pressedIndex = -1;
    public int dragY = 0;
    public boolean dirty = false;
    public boolean changed = false;
    public final String[][] labelTable;
    public final String[][] subLabelTable;
    public final Color borderColor = new Color();
    public float idleTime;
    public final Color[] cachedFills;

    // Касание
    @Override
    public final boolean pressAt(int px, int py) {
        // A hidden panel returns false so the touch can reach other handlers.
        if (!visible) return false;
        // downX >= 0 marks a press in progress, and changed starts false so a later drag can flag
        // this press as not a tap.
        downX = px; pressedIndex = py; dragY = py; changed = false;
        // dirty is true only for a press inside cursorRect, and not inside clampScroll while a
        // reform cell is selected.
        dirty = cursorRect.contains(px, py) && (focusIndex2 < 0 || !clampScroll.contains(px, py));
        if (dirty) idleTime = 0.0f;
        return true;
    }

    @Override
    public final boolean onTouchUp(int px, int py) {
        int touched;
        CountryState country;
        if (!visible) return false;
        // State is reset before the tap test, so the next press always starts clean even when this
        // release is ignored.
        boolean wasPressed = downX >= 0;
        boolean wasDragged = changed;
        changed = false; downX = -1; pressedIndex = -1; dirty = false;
        if (!wasPressed || wasDragged) return true;
        if (cardRect.contains(px, py)) {
            postEvent(SoundManager.SoundEffect.BUTTON_CLICK);
            closePanel();
            return true;
        }
        // Without a player country the touch is consumed but nothing else happens.
        country = GameState.instance == null ? null : GameState.instance.playerCountry;
        if (country == null) return true;
        if (this.focusIndex2 >= 0) {
            if (actionButton.contains(px, py)) {
                touched = this.selectedIndex;
                int reform = this.focusIndex2;
                // A result of 1 adopts at once, 0 goes down the afford-and-confirm path, and any
                // other value is denied. Example: the first tap on reform 5 sets lastFocus=5 and
                // stamps animStart; a second tap 2000 ms later revokes, while one 3500 ms later
                // only re-arms.
                int registered = InstitutionRules.blockReason(country, touched, reform);
                if (registered == 1) {
                    GameState gameState = GameState.instance;
                    this.dispatchAction(GovernmentAction.adopt(
                            gameState != null ? gameState.turn : 0, country.getName(), touched, reform));
                } else if (registered == 0) {
                    if (!InstitutionRules.canAfford(country, touched, reform)) {
                        postEvent(SoundManager.SoundEffect.DENIED);
                    } else if (this.lastFocus == reform && System.currentTimeMillis() - this.animStart <= 3000L) {
                        // a second tap within 3 s confirms
                        this.lastFocus = -1;
                        GameState gameState = GameState.instance;
                        this.dispatchAction(GovernmentAction.revoke(
                                gameState != null ? gameState.turn : 0, country.getName(), touched, reform));
                    } else {
                        this.lastFocus = reform;
                        this.animStart = System.currentTimeMillis();
                        postEvent(SoundManager.SoundEffect.TAB_SWITCH);
                    }
                } else {
                    postEvent(SoundManager.SoundEffect.DENIED);
                }
                return true;
            }
            // Taps inside clampScroll are swallowed so they don't fall through to the cells
            // beneath.
            if (this.clampScroll.contains(px, py)) {
                return true;
            }
        }
        // Track cells are tested before the cursorRect bounds check, so they work even outside
        // that area.
        for (int i = 0; i < 6; ++i) {
            if (!this.cellRects[i].contains(px, py)) continue;
            this.selectTrack(i);
            return true;
        }
        // A tap outside cursorRect drops the current selection.
        if (!this.cursorRect.contains(px, py)) {
            this.clearSelection();
            return true;
        }
        if (this.buttonRect.contains(px, py)) {
            touched = this.selectedIndex;
            // slot >= 0 means the selected track already occupies a focus slot; confirming sends
            // SET_FOCUS with that slot and -1.
            int slot = InstitutionRules.focusSlotOf(touched, country);
            if (slot >= 0) {
                // a second tap within 3 s confirms
                if (this.pressed && System.currentTimeMillis() - this.focusTime <= 3000L) {
                    this.pressed = false;
                    GameState gameState = GameState.instance;
                    GovernmentAction action = new GovernmentAction(gameState != null ? gameState.turn : 0, country.getName(), GovernmentAction.ActionType.SET_FOCUS, slot, -1);
                    this.dispatchAction(action);
                } else {
                    this.pressed = true;
                    this.focusTime = System.currentTimeMillis();
                    postEvent(SoundManager.SoundEffect.TAB_SWITCH);
                }
            } else if (!InstitutionRules.isFormAllowed(country.currentForm, touched)) {
                postEvent(SoundManager.SoundEffect.DENIED);
            } else {
                // Otherwise a free slot is taken directly, and when both are full the slot chooser
                // is toggled so actionButtons can pick one.
                int freeSlot = InstitutionRules.findFreeFocusSlot(country);
                if (freeSlot >= 0) {
                    this.trySetFocus(country, touched, freeSlot);
                } else {
                    this.slotChooserOpen = !this.slotChooserOpen;
                    postEvent(SoundManager.SoundEffect.TAB_SWITCH);
                }
            }
            return true;
        }
        // The index of the slot-choice button is the slot passed to trySetFocus.
        for (int i = 0; i < 2; ++i) {
            if (!this.actionButtons[i].contains(px, py)) continue;
            this.trySetFocus(country, this.selectedIndex, i);
            return true;
        }
        for (int i = 0; i < 2; ++i) {
            if (!this.buttonRects[i].contains(px, py)) continue;
            // A focus-slot button selects the track stored in that slot, if it is valid.
            int track = InstitutionRules.getFocusSlot(i, country);
            if (InstitutionRules.isValidTrack(track)) {
                this.selectTrack(track);
            }
            return true;
        }
        for (int i = 0; i < 42; ++i) {
            if (!this.cellButtons[i].contains(px, py)) continue;
            // Tapping the selected cell again deselects it. Choosing a new cell clears lastFocus
            // so an armed revoke can't carry over to another reform.
            if (this.focusIndex2 == i) {
                this.clearSelection();
            } else {
                this.focusIndex2 = i;
                this.focusIndex = -1;
                this.lastFocus = -1;
            }
            postEvent(SoundManager.SoundEffect.TAB_SWITCH);
            return true;
        }
        // A tap that hits nothing clears the selection and also disarms the focus confirmation.
        this.clearSelection();
        this.pressed = false;
        return true;
    }

    public final void dispatchAction(GovernmentAction governmentAction) {
        // The listener's outer object takes precedence. With neither a listener nor a game state,
        // the action is dropped.
        if (this.listener != null) {
            this.listener.outer.queueAction(governmentAction);
        } else if (GameState.instance != null) {
            GameState.instance.queueAction(governmentAction);
        }
    }

    public final void refreshCell(int row, int col, int form) {
        BitmapFont oldFont = this.font;
        BitmapFont current = UiDraw.mainFont;
        int[][] cachedForms = this.cachedForms;
        // Widths depend on the font, so a font change resets all 6×42 cached forms to -1 and
        // forces every cell to be laid out again on its next refresh.
        if (oldFont != current) {
            this.font = current;
            for (int r = 0; r < 6; ++r) {
                for (int c = 0; c < 42; ++c) {
                    cachedForms[r][c] = -1;
                }
            }
        }
        int[] rowForms = cachedForms[row];
        int cur = rowForms[col];
        String[][] labelTable = this.labelTable;
        // Work is redone only when the form changed or no label exists yet. splitLabel fills both
        // label tables for this cell, and the stored width is the wider of the two lines.
        if (cur != form || labelTable[row][col] == null) {
            rowForms[col] = form;
            String topMain = LanguageManager.translate(InstitutionRules.reformKey(row, col));
            splitLabel(UiDraw.mainFont, topMain, form, true, labelTable[row], this.subLabelTable[row], col);
            int labelWidth = UiDraw.textWidth(UiDraw.mainFont, labelTable[row][col]);
            int subWidth = UiDraw.textWidth(UiDraw.mainFont, this.subLabelTable[row][col]);
            this.cellWidths2[row][col] = Math.max(labelWidth, subWidth);
        }
    }
}
