/*
 * Routes libGDX key, character, mouse-move, wheel and touch events for MapScreen through a fixed
 * order of receivers: the focused debug console first, then the modal target reported by
 * currentTarget, then open panels and HUD controls, and finally map actions such as speed changes,
 * panning, laser aiming and taps. Parallel arrays indexed by pointer id (only ids below 20 are
 * tracked) carry each touch from touchDown through touchDragged to touchUp. They record whether
 * the UI took the touch, whether it began under a modal, where and when it went down, and whether
 * it pans the map. touchUp reads these flags and then clears them, so state stays correct only
 * when every press is followed by a release for the same pointer. Middle-button camera drags use
 * pressX and pressY instead of the arrays.
 */
package app.editor;

import app.core.Platform;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;

import java.util.ArrayList;
import java.util.Iterator;

import camera.CameraFlight;
import app.editor2.ConfirmDialog;
import engine.IdleTimer;
import app.game.GameStatistics;
import engine.PanelStack;
import app.game.SoundManager;
import app.game.SoundManager.SoundEffect;
import com.badlogic.gdx.graphics.Texture;
import layout.Grid;
import app.util.MathUtil;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import platform.Helpers;
import app.core.Budget;
import ru.nortarex.david.cgs.game.Analytics;
import ru.nortarex.david.cgs.game.ColonizationMap;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.IntroAnimation;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.CharmCollection;
import ru.nortarex.david.cgs.game.ItemKind;
import ru.nortarex.david.cgs.game.TutorialManager;
import ru.nortarex.david.cgs.game.actions.DeclareWarAction;
import ru.nortarex.david.cgs.game.actions.LaunchLaserAction;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;
import ru.nortarex.david.cgs.menus.HudMenu;
import ru.nortarex.david.cgs.menus.Minimap;
import ru.nortarex.david.cgs.menus.SideMenu;
import ru.nortarex.david.cgs.menus.TerrainToolbar;
import ru.nortarex.david.cgs.menus.UpgradesModal;
import ui.AlertPopup;
import app.ui.AllianceTransferPanel;
import app.ui.AllianceView;
import ui.ArmyPanel;
import ui.ContextMenu;
import ui.CountryEditor;
import app.ui.DebugConsole;
import ui.DiplomacyBar;
import app.ui.DiplomacyPanel;
import ui.EditorToolbar;
import ui.EpidemicPanel;
import app.ui.EventDialog;
import ui.HelpPopup;
import ui.HistoryPanel;
import ui.HudTab;
import ui.InfoPopup;
import app.ui.UiLinks;
import ui.ListPopup;
import ui.LoadGamePanel;
import ui.LogPanel;
import app.ui.MilitaryPanel;
import ui.NoticePopup;
import ui.NumberEntryPanel;
import app.ui.Panel;
import ui.ProvincePanel;
import app.ui.RatingPanel;
import ui.SandboxPanel;
import ui.ScenarioPanel;
import ui.ShopPanel;
import ui.TimelinePanel;
import app.ui.Tooltip;
import app.viewport.Viewport;
import app.core.Layout;

/**
 * Input processor for {@link MapScreen}: routes keyboard, mouse and touch input to the
 * screen's dialogs and panels, and pans the map camera.
 */
public final class GameInputProcessor extends InputAdapter {
    // Last cursor position of a middle-button drag, -1 while none is active.
    public float pressX = -1.0F;
    /**
     * touchDown sets both coordinates on a middle-button press, and touchDragged replaces them on
     * every event while the middle button is held. touchDragged moves the camera only when neither
     * coordinate is -1. It resets both to -1 on any drag without the middle button, and touchUp
     * for button 2 resets them as well.
     */
    public float pressY = -1.0F;

    // Pointers whose touch was taken by the UI rather than the map.
    public final boolean[] touchConsumed = new boolean[20];

    // Pointers that went down while a modal dialog was open.
    public final boolean[] touchActive = new boolean[20];

    // Where and when each pointer went down, for tap detection.
    public final float[] touchDownX = new float[20];
    public final float[] touchDownY = new float[20];
    /**
     * Milliseconds from System.currentTimeMillis at press time. touchUp counts a release as a tap
     * only when it comes less than 300 ms after this and within 40 px of the stored down position,
     * since the squared distance must stay below 1600.
     */
    public final long[] touchDownTime = new long[20];
    // True once a pointer moved past the drag threshold.
    public final boolean[] touchMoved = new boolean[20];

    // Double-tap detection
    public long lastTapTime = 0L;
    /**
     * These fields are shared by all pointers. A new tap raises tapCount when it lands within 400
     * ms of lastTapTime and less than 60 px from the last tap on each axis; otherwise tapCount
     * restarts at 1.
     */
    public float lastTapX = 0.0F;
    public float lastTapY = 0.0F;
    /**
     * For example, taps at (100,100) and then (130,120) 250 ms later give tapCount 2. A third tap
     * 500 ms after the second resets the count to 1.
     */
    public int tapCount = 0;

    // Last position of each pointer that pans the map.
    public final float[] dragStartX = new float[20];
    public final float[] dragStartY = new float[20];
    /**
     * Although the arrays are named as start points, touchDragged overwrites dragStartX and
     * dragStartY with the latest position after every pan step, so each step moves by the delta
     * since the previous event. dragging is set only in touchDown for a touch that no panel took
     * while isDragPanMode is true, and touchUp clears it.
     */
    public final boolean[] dragging = new boolean[20];

    /**
     * Every handler reads and writes screen state through this reference, including panels,
     * camera, modes and flags such as suppressTap and panning.
     */
    public final MapScreen game;

    public GameInputProcessor(MapScreen game) {
        // A processor instance is tied to a single MapScreen for its lifetime, and the per-pointer
        // arrays belong to that instance.
        this.game = game;
    }

    /**
     * Returns true when the key was used. The checks run in strict priority order and each block
     * returns as soon as it consumes the key, so moving a block changes which receiver wins. A key
     * that reaches the end opens the pause menu only if it is Escape or Back.
     */
    @Override
    public final boolean keyDown(int keycode) {
        MapScreen game = this.game;
        DebugConsole console = game.overlayPanel;
        // A visible but unfocused console does not take keys. Clicking outside it in touchDown
        // clears focus, and Escape does the same in the switch below.
        if (console != null && console.visible && console.focused) {
            // While a cheat is pending, the editing switch is skipped. Only Escape and Back act,
            // cancelling the shown option dialog, and every key except F1 to F12 is swallowed.
            if (!DebugConsole.isCheatPending()) {
                // In libGDX, 129 and 130 are the left and right Control keys. Either one turns on
                // the word-wise and clipboard shortcuts.
                boolean ctrlHeld = Platform.input.isKeyPressed(129) || Platform.input.isKeyPressed(130);
                switch (keycode) {
                    case 3: // Home
                        console.caret = 0;
                        return true;
                    case 61: { // Tab cycles the suggestions, Shift+Tab goes backwards
                        // 59 and 60 are the left and right Shift keys. Holding either makes Tab
                        // step backwards through the suggestions.
                        int step = !Platform.input.isKeyPressed(59) && !Platform.input.isKeyPressed(60) ? 1 : -1;
                        ArrayList suggestions = console.suggestions;
                        if (!suggestions.isEmpty()) {
                            // The index wraps at both ends. With three suggestions and index 0,
                            // Shift+Tab gives -1, which becomes 2. Tab from index 2 gives 3, which
                            // becomes 0.
                            if ((console.suggestionIndex += step) < 0) {
                                console.suggestionIndex = suggestions.size() - 1;
                            }
                            if (console.suggestionIndex >= suggestions.size()) {
                                console.suggestionIndex = 0;
                            }
                            // The chosen suggestion replaces the whole input, and the caret moves
                            // to its end.
                            console.caret = (console.input = (String) suggestions.get(console.suggestionIndex)).length();
                            console.blinkTime = 0.0F;
                            // The suggestion scroll is adjusted so the selected row stays inside
                            // the visible window. For example, with 5 visible rows, scroll 0 and
                            // index 7, the scroll becomes 3 so that rows 3 to 7 are shown.
                            int rows = console.getVisibleSuggestionRows();
                            int index = console.suggestionIndex;
                            if (index < console.suggestionScroll) {
                                console.suggestionScroll = index;
                            }
                            if (index >= console.suggestionScroll + rows) {
                                console.suggestionScroll = index - rows + 1;
                            }
                        }
                        return true;
                    }
                    case 123: // End
                        console.caret = console.input.length();
                        return true;
                    case 66: // Enter
                    case 160: // Numpad Enter
                        console.submitInput();
                        return true;
                    case 92: // Page Up
                        // A page scroll moves by the number of visible rows minus one, but at
                        // least one row, so one row of context stays visible. With 10 visible rows
                        // the log moves 9 rows.
                        console.scrollLog(-Math.max(1, console.getVisibleLogRows() - 1));
                        return true;
                    case 93: // Page Down
                        console.scrollLog(Math.max(1, console.getVisibleLogRows() - 1));
                        return true;
                    case 111: // Escape
                        // Escape works in two stages. The first press only clears an open
                        // suggestion list. The next press removes focus while the console stays
                        // visible.
                        if (!console.suggestions.isEmpty()) {
                            console.suggestions.clear();
                            return true;
                        }
                        console.focused = false;
                        return true;
                    case 112: // Forward delete
                        // At the end of the input, forward delete changes nothing but the key is
                        // still consumed.
                        if (console.caret < console.input.length()) {
                            String text = console.input.substring(0, console.caret)
                                    + console.input.substring(console.caret + 1);
                            console.setInput(console.caret, text);
                        }
                        return true;
                    case 19: // Up
                        console.browseHistory(-1);
                        return true;
                    case 20: // Down
                        console.browseHistory(1);
                        return true;
                    case 21: { // Left, Ctrl+Left jumps a word
                        int caret = console.caret;
                        // Without Control the caret moves one character left and stops at 0.
                        // Resetting caretBlink keeps the caret drawn right after it moves.
                        console.caret = ctrlHeld ? console.previousWordStart(caret) : Math.max(0, caret - 1);
                        console.blinkTime = 0.0F;
                        return true;
                    }
                    case 22: { // Right, Ctrl+Right jumps a word
                        int caret;
                        if (ctrlHeld) {
                            caret = console.caret;
                            int length = console.input.length();
                            // Ctrl+Right first skips the rest of the current word, then the spaces
                            // after it, and lands on the start of the next word. In "ab cd" the
                            // caret goes from 0 to 3.
                            while (caret < length && console.input.charAt(caret) != ' ') {
                                caret++;
                            }
                            while (caret < length && console.input.charAt(caret) == ' ') {
                                caret++;
                            }
                        } else {
                            caret = Math.min(console.input.length(), console.caret + 1);
                        }
                        console.caret = caret;
                        console.blinkTime = 0.0F;
                        return true;
                    }
                    case 67: // Backspace, Ctrl+Backspace deletes a word
                        if (ctrlHeld) {
                            // Ctrl+Backspace removes the text between previousWordStart and the
                            // caret and leaves the caret at the word start.
                            int wordStart = console.previousWordStart(console.caret);
                            console.setInput(wordStart,
                                    console.input.substring(0, wordStart) + console.input.substring(console.caret));
                            return true;
                        }
                        // Plain Backspace at caret 0 leaves the input unchanged but still consumes
                        // the key.
                        if (console.caret > 0) {
                            String text = console.input.substring(0, console.caret - 1)
                                    + console.input.substring(console.caret);
                            console.setInput(console.caret - 1, text);
                        }
                        return true;
                    // Grave leaves the switch rather than returning, so it travels down to the
                    // console toggle near the end of keyDown. That toggle is skipped whenever an
                    // earlier block consumes the key or isMenuOpen returns false first.
                    case 68: // Grave is handled below and toggles the console
                        break;
                    default:
                        // The letter keys checked here are libGDX codes 50 (V), 31 (C), 40 (L) and
                        // 49 (U). They act only with Control held. Without Control they fall to
                        // the final return and are swallowed.
                        if (ctrlHeld && keycode == 50) { // Ctrl+V
                            String clip = Budget.app.getClipboard().getContents();
                            // Carriage returns, line feeds and tabs in pasted text become spaces,
                            // so the input stays on one line.
                            if (clip != null) {
                                console.insertText(clip.replaceAll("[\\r\\n\\t]", " "));
                            }
                            return true;
                        }
                        if (ctrlHeld && keycode == 31) { // Ctrl+C
                            // Any exception from setting the clipboard is dropped and the key
                            // still counts as handled.
                            try {
                                Budget.app.getClipboard().setContents(console.input);
                            } catch (Exception e) {
                                // the clipboard may be unavailable
                            }
                            return true;
                        }
                        if (ctrlHeld && keycode == 40) { // Ctrl+L
                            console.clearLog();
                            return true;
                        }
                        if (ctrlHeld && keycode == 49) { // Ctrl+U deletes up to the caret
                            console.setInput(0, console.input.substring(console.caret));
                            return true;
                        }
                        // Function keys F1-F12 still reach the game.
                        if (keycode >= 131 && keycode <= 142) {
                            // F1 to F12 are libGDX codes 131 to 142. They leave the switch so that
                            // game shortcuts such as F2 and F3 keep working while the console has
                            // focus; all other keys are swallowed.
                            break;
                        }
                        return true;
                }
            } else {
                // 111 is Escape and 4 is the Android Back key. onCancel runs before the dialog is
                // dismissed.
                if (keycode == 111 || keycode == 4) {
                    MapScreen screen = MapScreen.instance;
                    if (screen != null) {
                        OptionDialog dialog = screen.optionDialog;
                        if (dialog != null && dialog.shown) {
                            Runnable onCancel = dialog.onCancel;
                            if (onCancel != null) {
                                onCancel.run();
                            }
                            dialog.dismiss();
                            SoundManager.getInstance().play(SoundEffect.BUTTON_CLICK);
                        }
                    }
                }
                // Function keys fall through to the normal handling below. Everything else stops
                // here while the cheat is pending.
                if (keycode < 131 || keycode > 142) {
                    return true;
                }
            }
        }

        // Returning false while a menu is open lets the key pass on to any later input processor
        // instead of being used by the map screen; Escape / Back close its topmost open thing.
        if (game.isMenuOpen()) {
            return (keycode == 111 || keycode == 4) && MapScreen.handleBack(game);
        }

        // Space (62), Enter (66) and numpad Enter (160) skip the intro only after it has played at
        // least 0.35 of its progress, or when no intro object exists. The key is consumed either
        // way.
        if (MapScreen.isIntroShowing(game) && (keycode == 62 || keycode == 66 || keycode == 160)) {
            IntroAnimation intro = game.intro;
            if (intro == null || intro.progress >= 0.35F) {
                MapScreen.skipIntro(game);
            }
            return true;
        }

        // A non-null target is the current modal. The notice popup, diplomacy bar, alert popup and
        // upgrades panel handle keys here. Any other target falls through to the panel checks
        // below.
        Object target = game.currentTarget();
        if (target != null) {
            // An open dialog cancels on Escape / Back, as its Cancel does.
            if (target == game.optionDialog && (keycode == 111 || keycode == 4)) {
                return MapScreen.handleBack(game);
            }
            NoticePopup notice = game.noticePopup;
            // Every key is consumed while the notice popup is the target. Only Enter, Space,
            // Escape and Back actually close it.
            if (target == notice) {
                if (keycode == 66 || keycode == 160 || keycode == 62 || keycode == 111 || keycode == 4) {
                    notice.close();
                }
                return true;
            }
            DiplomacyBar bar = game.diplomacyBar;
            if (target == bar) {
                // A hidden diplomacy bar returns false, which leaves the key unhandled instead of
                // passing it to the panels below.
                if (!bar.shown) {
                    return false;
                }
                ConfirmDialog confirm = bar.confirmDialog;
                // While the bar's confirm dialog is active, keys are consumed without acting on
                // the bar.
                if (confirm == null || !confirm.active) {
                    switch (keycode) {
                        case 4:
                        case 111:
                            bar.shown = false;
                            bar.transition.hide();
                            SoundManager.getInstance().play(SoundEffect.BUTTON_CLICK);
                            break;
                        case 29:
                        case 51:
                        case 19:
                        case 21: {
                            // A, W, Up and Left step the selection backwards among the three
                            // entries. From 0, or from -1 when nothing is selected, the selection
                            // wraps to 2.
                            int selected = bar.selectedIndex;
                            bar.select(selected > 0 ? selected - 1 : 2);
                            break;
                        }
                        case 32:
                        case 47:
                        case 20:
                        case 22: {
                            // D, S, Down and Right step forwards modulo 3. With nothing selected
                            // (-1) the first entry is chosen, and 2 wraps to 0.
                            int selected = bar.selectedIndex;
                            bar.select(selected < 0 ? 0 : (selected + 1) % 3);
                            return true;
                        }
                        case 62:
                        case 66:
                        case 160: {
                            // Confirm keys open the confirmation only when an entry is already
                            // selected. With no selection they select the first entry instead.
                            int selected = bar.selectedIndex;
                            if (selected != -1) {
                                bar.showConfirm(selected);
                            } else {
                                bar.select(0);
                            }
                            break;
                        }
                        // Top-row 1 to 3 (8 to 10) and numpad 1 to 3 (145 to 147) jump straight to
                        // an entry.
                        case 8:
                        case 145:
                            bar.select(0);
                            break;
                        case 9:
                        case 146:
                            bar.select(1);
                            break;
                        case 10:
                        case 147:
                            bar.select(2);
                            break;
                        default:
                            break;
                    }
                }
                return true;
            }
            AlertPopup alert = game.alertPopup;
            if (target == alert) {
                if (!alert.shown) {
                    return false;
                }
                if (keycode == 66 || keycode == 160 || keycode == 62 || keycode == 111 || keycode == 4) {
                    alert.shown = false;
                    alert.transition.hide();
                    SoundManager.getInstance().play(SoundEffect.BUTTON_CLICK);
                }
                return true;
            }
            // The upgrades panel's own handleKey decides whether the key is consumed; its false
            // result is returned directly.
            if (target == game.getUpgradesPanel()) {
                return game.getUpgradesPanel().handleKey(keycode);
            }
        } else {
            // With no modal target, the visible upgrades menu closes its layers one Escape at a
            // time: an open modal first, then the detail view, then a selected tech-tree node, and
            // finally the menu itself. Keys other than Escape or Back fall through unless an open
            // modal consumes them.
            CGSUpgradesMenu upgradesMenu = game.upgradesMenu;
            if (upgradesMenu != null && upgradesMenu.visible) {
                boolean cgsConsumed;
                UpgradesModal modal = upgradesMenu.activeModal;
                if (modal != null && modal.shown) {
                    cgsConsumed = modal.handleKey(keycode);
                } else {
                    boolean isEsc = keycode == 111 || keycode == 4;
                    if (upgradesMenu.isDetailOpen()) {
                        if (!isEsc) {
                            cgsConsumed = false;
                        } else {
                            upgradesMenu.closeDetail();
                            SoundManager.getInstance().play(SoundEffect.BUTTON_CLICK);
                            cgsConsumed = true;
                        }
                    } else if (isEsc && upgradesMenu.category == CGSUpgradesMenu.UpgradeCategory.TECH_TREE
                            && upgradesMenu.selectedNode != null) {
                        // The first Escape only clears the selected tech node.
                        upgradesMenu.setSelectedNode(null);
                        // This Escape leaves the menu open. Only a later Escape with no node
                        // selected hides it.
                        SoundManager.getInstance().play(SoundEffect.BUTTON_CLICK);
                        cgsConsumed = true;
                    } else if (!isEsc) {
                        cgsConsumed = false;
                    } else {
                        upgradesMenu.setVisible(false);
                        SoundManager.getInstance().play(SoundEffect.BUTTON_CLICK);
                        // Closing by key reports the same tutorial event name as the close button,
                        // so tutorial steps waiting for that event still advance.
                        TutorialManager.getInstance().onClickEvent("upg_close_btn",
                                Analytics.EventCategory.CLICK_UI);
                        cgsConsumed = true;
                    }
                }
                if (cgsConsumed) {
                    return true;
                }
            }
        }

        // The country picker takes the keys while it shows: its Back closes its list, else runs its own back;
        // a key it does not use reaches nothing else, but grave still toggles the console.
        app.ui.CountrySelectScreen picker = game.countrySelect;
        if (picker != null && picker.visible && (picker.onKeyDown(keycode) || keycode != 68)) {
            return true;
        }

        // While the number entry is open, every key except grave is consumed, so only the console
        // toggle can pass through it.
        NumberEntryPanel entry = game.numberEntryPanel;
        if (entry != null && entry.isOpen()) {
            boolean handled = false;
            if (entry.isOpen() && keycode != 68) {
                if (keycode == 4 || keycode == 111) {
                    entry.close();
                } else if (keycode == 160 || keycode == 66) {
                    entry.confirm();
                } else if (keycode == 67) {
                    // pendingTarget chooses the field being edited. When it is set, amountText is
                    // edited; otherwise valueText is. keyTyped makes the same choice when adding
                    // digits.
                    if (entry.pendingTarget != null) {
                        if (!entry.amountText.isEmpty()) {
                            // The call runs only on a non-empty field, and the field is replaced
                            // by its result.
                            entry.amountText = com.esotericsoftware.kryonet.a_2.f(1, 0, entry.amountText);
                        }
                    } else if (!entry.valueText.isEmpty()) {
                        entry.valueText = com.esotericsoftware.kryonet.a_2.f(1, 0, entry.valueText);
                    }
                    entry.caretBlink = 0.0F;
                }
                handled = true;
            }
            if (handled) {
                return true;
            }
        }

        DiplomacyPanel diplomacy = game.diplomacyPanel;
        // While game.relocating is true the diplomacy panel takes no keys, and they continue to
        // the panels below.
        if (diplomacy != null && diplomacy.visible && !game.relocating) {
            boolean handled;
            if (keycode == 111 || keycode == 4) {
                // Escape first leaves the current diplomatic action and keeps the panel open. A
                // second Escape closes the panel.
                if (diplomacy.action != null) {
                    diplomacy.setAction(null);
                    DiplomacyPanel.playSound(SoundEffect.TAB_SWITCH);
                } else {
                    DiplomacyPanel.playSound(SoundEffect.BUTTON_CLICK);
                    diplomacy.close();
                }
                handled = true;
            } else if (keycode == 66 || keycode == 160) {
                // Enter is consumed even when canConfirm is false; in that case it only plays the
                // denied sound.
                if (diplomacy.canConfirm()) {
                    diplomacy.confirm();
                } else {
                    DiplomacyPanel.playSound(SoundEffect.DENIED);
                }
                handled = true;
            } else if (keycode == 21 || keycode == 22) {
                int direction = keycode == 21 ? -1 : 1;
                DiplomacyPanel.Action action = diplomacy.action;
                // Left and Right change the export or import amount by one. updateGoods receives
                // false for export and true for import.
                if (action == DiplomacyPanel.Action.GOODS_EXPORT) {
                    diplomacy.exportAmount += direction;
                    diplomacy.updateGoods(false);
                    DiplomacyPanel.playSound(SoundEffect.SELECT);
                    handled = true;
                } else if (action == DiplomacyPanel.Action.GOODS_IMPORT) {
                    diplomacy.importAmount += direction;
                    diplomacy.updateGoods(true);
                    DiplomacyPanel.playSound(SoundEffect.SELECT);
                    handled = true;
                } else if (action != DiplomacyPanel.Action.DECLARE_WAR_ON_3RD) {
                    handled = false;
                } else {
                    ArrayList warTargets = diplomacy.warTargets;
                    if (warTargets.isEmpty()) {
                        handled = false;
                    } else {
                        // The second modulo keeps the index non-negative. With three targets and
                        // index 0, Left gives (0 - 1) % 3 = -1 in Java, and (3 - 1) % 3 = 2
                        // selects the last target.
                        int index = (diplomacy.warTargetIndex + direction) % warTargets.size();
                        diplomacy.warTargetIndex = (warTargets.size() + index) % warTargets.size();
                        DiplomacyPanel.playSound(SoundEffect.SELECT);
                        handled = true;
                    }
                }
            } else {
                handled = false;
            }
            if (handled) {
                return true;
            }
        }

        MilitaryPanel military = game.militaryPanel;
        // While the military panel is visible it consumes every key, so later handlers, the grave
        // toggle among them, are not reached.
        if (military != null && military.visible) {
            // Escape unwinds one level per press: first the war report open over it, then the
            // selected unit, then the details view, and only then the panel itself.
            if (keycode == 111 || keycode == 4) {
                MilitaryPanel.playSound(SoundEffect.BUTTON_CLICK);
                if (game.peaceDialog != null && game.peaceDialog.visible) {
                    game.peaceDialog.onBackPressed();
                } else if (military.selectedUnit >= 0) {
                    military.deselectUnit();
                } else if (military.showingDetails) {
                    military.showingDetails = false;
                } else {
                    military.close();
                }
            } else if (keycode == 21 || keycode == 22) {
                // The panel has six tabs. Right adds 1, and Left adds 5, which equals -1 modulo 6.
                // From tab 0, Left gives tab 5.
                military.selectTab((military.tab + (keycode == 22 ? 1 : 5)) % 6);
            } else if (keycode >= 8 && keycode < 14) {
                // Top-row digits 1 to 6 (codes 8 to 13) select tabs 0 to 5 directly.
                military.selectTab(keycode - 8);
            }
            return true;
        }

        RatingPanel rating = game.ratingPanel;
        if (rating != null && rating.visible) {
            boolean handled;
            if (keycode == 111 || keycode == 4) {
                RatingPanel.playSound(SoundEffect.BUTTON_CLICK);
                rating.setVisible(false);
                handled = true;
            } else if (keycode == 61) {
                // Tab switches between the panel's two tabs, 0 and 1.
                rating.setTab(rating.tab == 0 ? 1 : 0);
                handled = true;
            } else {
                handled = false;
            }
            if (handled) {
                return true;
            }
        }

        HistoryPanel history = game.historyPanel;
        if (history != null && history.visible) {
            boolean handled;
            if (keycode == 111 || keycode == 4) {
                HistoryPanel.playSound(SoundEffect.BUTTON_CLICK);
                history.close();
                handled = true;
            } else if (keycode == 61) {
                Input input = Platform.input;
                // Shift+Tab adds 4, which equals -1 modulo 5, so it steps back through the five
                // tabs. From tab 0 it gives tab 4.
                boolean shiftHeld = input != null && (input.isKeyPressed(59) || Platform.input.isKeyPressed(60));
                history.setTab((history.tab + (shiftHeld ? 4 : 1)) % 5);
                handled = true;
            } else if (keycode == 20 || keycode == 19) {
                int direction = keycode == 20 ? 1 : -1;
                // Arrow keys scroll by exactly one row. Resetting scrollTarget to -1 and
                // scrollVelocity to 0 clears any animated scroll before Layout.scrollBy applies
                // the step between the bounds maxScroll and 0.
                int delta = HistoryPanel.rowHeight() * direction;
                history.scrollTarget = -1.0F;
                history.scrollVelocity = 0.0F;
                float maxScroll = history.maxScroll;
                history.scroll = Layout.scrollBy(history.scroll, delta, maxScroll, 0.0F);
                handled = true;
            } else if (keycode == 93 || keycode == 92) {
                int direction = keycode == 93 ? 1 : -1;
                // A page step is the view height minus one row, but at least one row. With
                // viewHeight 500 and rows of 40, the step is 460.
                int delta = Math.max(HistoryPanel.rowHeight(), history.viewHeight - HistoryPanel.rowHeight()) * direction;
                history.scrollTarget = -1.0F;
                history.scrollVelocity = 0.0F;
                float maxScroll = history.maxScroll;
                history.scroll = Layout.scrollBy(history.scroll, delta, maxScroll, 0.0F);
                handled = true;
            } else if (keycode == 3) {
                // Home opens the detail view of the selected entry at full opacity with
                // detailState 2. The key is consumed even when no entry is selected.
                if (history.selectedEntry != null) {
                    HistoryPanel.playSound(SoundEffect.TAB_SWITCH);
                    history.detailEntry = history.selectedEntry;
                    history.detailAlpha = 1.0F;
                    history.detailState = 2;
                }
                handled = true;
            } else {
                handled = false;
            }
            if (handled) {
                return true;
            }
        }

        LoadGamePanel loadGame = game.loadGamePanel;
        if (loadGame != null && loadGame.visible) {
            boolean handled;
            if (keycode == 111 || keycode == 4) {
                // In mode 2, Escape calls confirm just as Enter does. Otherwise Escape first
                // cancels a pending confirmation, and only then hides the panel and runs its
                // onClose callback.
                if (loadGame.mode == 2) {
                    loadGame.confirm();
                } else if (loadGame.confirming) {
                    loadGame.confirming = false;
                    LoadGamePanel.playSound(SoundEffect.TAB_SWITCH);
                } else {
                    LoadGamePanel.playSound(SoundEffect.BUTTON_CLICK);
                    if (loadGame.visible) {
                        loadGame.setVisible(false);
                        Runnable onClose = loadGame.onClose;
                        if (onClose != null) {
                            onClose.run();
                        }
                    }
                }
                handled = true;
            } else {
                int mode = loadGame.mode;
                if (mode == 0 && (keycode == 19 || keycode == 20)) {
                    loadGame.moveSelection(keycode == 20 ? 1 : -1);
                    handled = true;
                } else if (mode == 0 && (keycode == 21 || keycode == 22)) {
                    // Column selection wraps in both directions. Left adds length - 1, so with 4
                    // columns, column 0 goes to column 3.
                    int length = loadGame.columns.length;
                    loadGame.setColumn((loadGame.column + (keycode == 22 ? 1 : length - 1)) % length);
                    handled = true;
                } else if (mode == 2 && (keycode == 66 || keycode == 160)) {
                    loadGame.confirm();
                    handled = true;
                } else {
                    // Keys this panel does not use are still consumed, except grave, so the
                    // console stays reachable.
                    handled = keycode != 68;
                }
            }
            if (handled) {
                return true;
            }
        }

        ScenarioPanel scenario = game.scenarioPanel;
        if (scenario != null && scenario.visible) {
            boolean handled;
            boolean back = keycode == 111 || keycode == 4;
            // In mode 1 only Escape and Back act. goBack returns true when it stepped back inside
            // the panel. When it returns false, the panel closes.
            if (scenario.mode == 1) {
                if (!back) {
                    handled = false;
                } else {
                    if (scenario.goBack()) {
                        ScenarioPanel.playSound(SoundEffect.TAB_SWITCH);
                    } else {
                        ScenarioPanel.playSound(SoundEffect.BUTTON_CLICK);
                        scenario.close();
                    }
                    handled = true;
                }
            } else if (back) {
                ScenarioPanel.playSound(SoundEffect.BUTTON_CLICK);
                if (scenario.visible) {
                    scenario.setVisible(false);
                    Runnable onClose = scenario.onClose;
                    if (onClose != null) {
                        onClose.run();
                    }
                }
                handled = true;
            } else if (keycode == 19 || keycode == 20) {
                scenario.moveSelection(keycode == 20 ? 1 : -1);
                handled = true;
            } else if (keycode == 21 || keycode == 22) {
                int length = scenario.columns.length;
                scenario.setColumn((scenario.column + (keycode == 22 ? 1 : length - 1)) % length);
                handled = true;
            } else if (keycode == 66 || keycode == 160) {
                scenario.confirm();
                handled = true;
            } else {
                handled = keycode != 68;
            }
            if (handled) {
                return true;
            }
        }

        ShopPanel shop = game.shopPanel;
        if (shop != null && shop.visible) {
            boolean handled;
            boolean enter = keycode == 66 || keycode == 160;
            boolean back = keycode == 111 || keycode == 4;
            MapScreen screen = MapScreen.instance;
            OptionDialog dialog;
            // dialogShown is true when MapScreen.instance has an option dialog on screen.
            boolean dialogShown = screen != null && (dialog = screen.optionDialog) != null && dialog.shown;
            // When an option dialog is shown that the shop did not open (confirmPending is false),
            // every key is consumed and the shop does nothing.
            if (!dialogShown || shop.confirmPending) {
                if (shop.confirmPending && dialogShown) {
                    if (back) {
                        ShopPanel.playSound(SoundEffect.BUTTON_CLICK);
                        screen.optionDialog.dismiss();
                        shop.confirmPending = false;
                    } else if (enter && System.currentTimeMillis() - shop.confirmShownAt >= 300L) {
                        // Enter right after the confirmation opened is ignored.
                        ShopPanel.Item item = shop.pendingItem;
                        // An item that is missing or no longer available plays the denied sound
                        // and leaves the confirmation open.
                        if (item != null && item.available) {
                            ShopPanel.playSound(SoundEffect.BUTTON_CLICK);
                            screen.optionDialog.dismiss();
                            shop.confirmPending = false;
                            shop.purchase(item);
                        } else {
                            ShopPanel.playSound(SoundEffect.DENIED);
                        }
                    }
                    handled = true;
                } else if (back) {
                    ShopPanel.playSound(SoundEffect.BUTTON_CLICK);
                    shop.close();
                    handled = true;
                } else if (keycode == 19) {
                    shop.moveSelection(-1);
                    handled = true;
                } else if (keycode == 20) {
                    shop.moveSelection(1);
                    handled = true;
                } else if (!enter) {
                    handled = false;
                } else {
                    // Enter with nothing selected is consumed without any effect.
                    ShopPanel.Item selected = shop.selectedItem;
                    if (selected != null) {
                        shop.select(selected);
                    }
                    handled = true;
                }
            } else {
                handled = true;
            }
            if (handled) {
                return true;
            }
        }

        // Grave toggles the debug console.
        if (keycode == 68) {
            // The key is consumed even when no console exists. Opening closes the other menus
            // first, then shows and focuses the console with the caret blink reset. Closing hides
            // the console and removes its focus.
            DebugConsole debugConsole = game.overlayPanel;
            if (debugConsole != null) {
                if (debugConsole.visible) {
                    debugConsole.setVisible(false);
                    game.overlayPanel.focused = false;
                } else {
                    game.closeMenus();
                    game.overlayPanel.setVisible(true);
                    DebugConsole opened = game.overlayPanel;
                    opened.focused = true;
                    opened.blinkTime = 0.0F;
                }
            }
            return true;
        }

        // The sandbox panel receives keys only in sandbox mode, while no country is selected and
        // the country editor is hidden.
        if (game.sandboxMode) {
            SandboxPanel sandbox = game.sandboxPanel;
            // When sandbox.handleKey returns false, the key continues to the general hotkeys.
            if (sandbox != null && sandbox.visible && !game.countrySelected) {
                Panel editor = game.countryEditor;
                if ((editor == null || !editor.visible) && sandbox.handleKey(keycode)) {
                    return true;
                }
            }
        }

        // handleHotkey runs before the fixed keys below, so any key it consumes there, including
        // the digit and function keys, never reaches the speed or overlay handling.
        if (MapScreen.handleHotkey(game, keycode)) {
            return true;
        }

        // Number keys 1-5 set the game speed.
        if (keycode == 8) {
            // Keys 1 to 5 (codes 8 to 12) select speeds 1, 2, 4, 8 and 16. Speed 0 is pause, which
            // the Space handler uses.
            SoundManager.getInstance().play(SoundEffect.TAB_SWITCH);
            GameState.getInstance();
            GameState.getInstance().setSpeed(1);
            return true;
        }
        if (keycode == 9) {
            SoundManager.getInstance().play(SoundEffect.TAB_SWITCH);
            GameState.getInstance();
            GameState.getInstance().setSpeed(2);
            return true;
        }
        if (keycode == 10) {
            SoundManager.getInstance().play(SoundEffect.TAB_SWITCH);
            GameState.getInstance();
            GameState.getInstance().setSpeed(4);
            return true;
        }
        if (keycode == 11) {
            SoundManager.getInstance().play(SoundEffect.TAB_SWITCH);
            GameState.getInstance();
            GameState.getInstance().setSpeed(8);
            return true;
        }
        if (keycode == 12) {
            SoundManager.getInstance().play(SoundEffect.TAB_SWITCH);
            GameState.getInstance();
            GameState.getInstance().setSpeed(16);
            return true;
        }

        // F2 toggles the free land overlay.
        if (keycode == 132) {
            // F2 (132) flips showFreeLand. Turning it off disposes the overlay texture and clears
            // the reference. Turning it on only reports statistics; no overlay is created here.
            MapSettings settings = MapSettings.getInstance();
            boolean wasShown = settings.showFreeLand;
            settings.showFreeLand = !wasShown;
            WorldMap worldMap = game.worldMap;
            if (worldMap != null) {
                ColonizationMap freeLand = worldMap.freeLand;
                if (wasShown) {
                    Texture overlay = freeLand.overlay;
                    if (overlay != null) {
                        overlay.dispose();
                        freeLand.overlay = null;
                    }
                    game.showToast("Free land: off");
                } else if (freeLand.hasOwnedLand()) {
                    // The percentage is free pixels over land pixels, with one decimal. With 250
                    // free and 1000 land pixels the toast shows 25.0%. With zero land pixels it
                    // shows 0.0 rather than dividing by zero.
                    int freePixels = freeLand.ownedCount;
                    int landPixels = freeLand.landCount;
                    game.showToast(Helpers.concat(freePixels, "Free land: ", " px (")
                            .append(String.format("%.1f",
                                    Float.valueOf(landPixels > 0 ? freePixels * 100.0F / landPixels : 0.0F)))
                            .append("% of land), source=").append(freeLand.source).toString());
                } else {
                    game.showToast("Free land: none in this scenario (source=" + freeLand.source + ")");
                }
            }
            return true;
        }

        // F3 starts or cancels colony placement.
        if (keycode == 133) {
            // F3 (133) cancels colony mode when it is active. Otherwise, when a colony can be
            // founded, it turns on the free-land display and shows the start toast; no other mode
            // state is set here.
            if (game.isColonyMode()) {
                game.cancelMode();
            } else if (!game.canFoundColony()) {
                game.showToast(LanguageManager.get("colony_none_here"));
            } else {
                MapSettings.getInstance().showFreeLand = true;
                game.showToast(LanguageManager.get("colony_mode_start"));
            }
            return true;
        }

        // Zoom keys are consumed without further handling here.
        if (keycode == 81 || keycode == 70 || keycode == 157 || keycode == 92) {
            // 81 is Plus, 70 Equals, 157 numpad Add and 92 Page Up. They return true without any
            // action in this method.
            return true;
        }
        // 69 is Minus, 156 numpad Subtract and 93 Page Down, consumed in the same way.
        if (keycode == 69 || keycode == 156 || keycode == 93) {
            return true;
        }

        // 49 is U. It toggles Display.uiHidden, and the toast is chosen from the value before the
        // toggle. While the UI is hidden, touchDown skips all panel hit testing.
        if (keycode == 49) {
            boolean wasHidden = Display.uiHidden;
            Display.uiHidden = !wasHidden;
            game.showToast(LanguageManager.get(!wasHidden ? "toast_ui_hidden" : "toast_ui_visible"));
            return true;
        }

        // 34 is F. With the army panel visible the key is consumed, and it recentres on the
        // selection only when one exists. Without the panel, F continues down and ends up
        // unhandled.
        if (keycode == 34) {
            ArmyPanel army = game.armyPanel;
            if (army != null && army.visible) {
                if (army.hasSelection()) {
                    army.focusSelection();
                }
                return true;
            }
        }

        // Space leaves cinematic mode or toggles pause.
        if (keycode == 62) {
            // In cinematic mode Space returns to the political map mode and the map HUD tab
            // without changing the game speed.
            if (Navigator.getInstance().screenType == Navigator.ScreenType.CINEMATIC) {
                Navigator.getInstance().setScreen(Navigator.ScreenType.POLITICAL);
                HudMenu hud = game.hud;
                if (hud != null) {
                    hud.selectTab(HudTab.eMAP);
                }
                game.showToast(LanguageManager.get("mapmode_political"));
                return true;
            }
            GameState world = GameState.getInstance();
            // Pausing saves the current speed in lastSpeed. Resuming restores it, but never below
            // 1. After pausing at speed 8, Space resumes at 8; if lastSpeed holds 0, play resumes
            // at speed 1.
            int speed = world.speed;
            if (speed == 0) {
                world.setSpeed(Math.max(1, world.lastSpeed));
            } else {
                world.lastSpeed = speed;
                world.setSpeed(0);
            }
            game.showToast(LanguageManager.get(GameState.getInstance().speed == 0
                    ? "toast_game_paused" : "toast_game_resumed"));
            return true;
        }

        // Only Escape, Back, Enter, numpad Enter and Backspace continue past this point. All other
        // keys are reported as unhandled.
        if (keycode != 111 && keycode != 4 && keycode != 66 && keycode != 160 && keycode != 67) {
            return false;
        }

        // Any of those five keys leaves cinematic mode first and does nothing else.
        if (Navigator.getInstance().screenType == Navigator.ScreenType.CINEMATIC) {
            Navigator.getInstance().setScreen(Navigator.ScreenType.POLITICAL);
            HudMenu hud = game.hud;
            if (hud != null) {
                hud.selectTab(HudTab.eMAP);
            }
            game.showToast(LanguageManager.get("mapmode_political"));
            return true;
        }

        // Enter and Backspace are not used on the map itself and stay unhandled. Only Escape and
        // Back reach the close chain below.
        if (keycode == 66 || keycode == 160 || keycode == 67) {
            return false;
        }

        // Escape / Back closes the topmost open thing, else opens the pause menu.
        if (game.sandboxMode) {
            // In sandbox mode Escape closes the toolbar's modifier menu, or else the country
            // editor, or else deselects the country. It is always consumed, so the pause menu
            // never opens from here in sandbox mode.
            EditorToolbar toolbar = game.editorToolbar;
            if (toolbar != null && toolbar.menuOpen) {
                toolbar.menuOpen = false;
                toolbar.menuTarget = null;
            } else {
                CountryEditor editor = game.countryEditor;
                if (editor != null && editor.visible) {
                    editor.setVisible(false);
                } else if (game.countrySelected) {
                    game.deselectCountry();
                }
            }
            return true;
        }
        // From here on, each step closes one thing and returns. Repeated Escape presses peel
        // layers off in this order until nothing is open, and only then does the pause menu
        // appear.
        EpidemicPanel epidemic = MapScreen.epidemicPanel;
        if (epidemic != null && epidemic.shown) {
            epidemic.shown = false;
            epidemic.selectedRow = -1;
            epidemic.dragging = false;
            epidemic.transition.hide();
            SoundManager.getInstance().play(SoundEffect.BUTTON_CLICK);
            return true;
        }
        // The context menu is checked after the epidemic panel, so an open epidemic panel closes
        // first.
        ContextMenu contextMenu = game.contextMenu;
        if (contextMenu != null && contextMenu.open) {
            game.contextMenu.close();
            SoundManager.getInstance().play(SoundEffect.BUTTON_CLICK);
            return true;
        }
        // A true result from handleTutorialInput consumes Escape before tooltips or modes are
        // cleared.
        if (game.handleTutorialInput()) {
            return true;
        }
        if (Tooltip.hoverText != null) {
            Tooltip.hoverText = null;
            SoundManager.getInstance().play(SoundEffect.BUTTON_CLICK);
            return true;
        }
        if (game.armyPlanSlot >= 0) {
            game.cancelArmyPlan();
            game.showToast(LanguageManager.get("army_plan_aim_cancelled"));
            return true;
        }
        if (game.isColonyMode()) {
            game.cancelMode();
            game.showToast(LanguageManager.get("colony_mode_cancel"));
            return true;
        }
        if (game.isPlacementMode()) {
            game.cancelMode();
            return true;
        }
        if (game.relocating) {
            game.cancelMode();
            return true;
        }
        // dismissSelection returns true when it cleared a selection, and that takes the place of
        // opening the pause menu.
        if (MapScreen.dismissSelection(game)) {
            return true;
        }
        if (MapScreen.getActiveWindow(game) != null && MapScreen.getActiveWindow(game).isShowing()) {
            MapScreen.getActiveWindow(game).close();
            return true;
        }
        // Only an EventDialog on top of the panel stack takes Escape, and it takes it only by
        // running its onClose callback. Other top panels let the chain continue.
        PanelStack panelStack = game.panels;
        if (panelStack != null && !panelStack.panels.isEmpty()) {
            // Helpers.fromEnd with 1 is used here to get the top, most recently pushed panel of
            // the stack.
            Panel top = (Panel) Helpers.fromEnd(panelStack.panels, 1);
            if (top.isShowing() && (Object) top instanceof EventDialog) {
                Runnable onClose = ((EventDialog) (Object) top).onClose;
                if (onClose != null) {
                    onClose.run();
                }
                return true;
            }
        }
        // handleBack gets the last chance to consume Escape before the pause menu opens.
        if (MapScreen.handleBack(game)) {
            return true;
        }
        // Other menus close before the pause menu is shown, and menuRequested is set in
        // MapSettings as a global flag for other code to read.
        game.closeMenus();
        game.pauseMenu.setVisible(true);
        MapSettings.getInstance().menuRequested = true;
        return true;
    }

    /**
     * Handles typed characters, while keyDown handles the editing and navigation keys. Printable
     * characters go to the focused console, digits to the number entry, search text to the sandbox
     * panel, and every character is offered to the secret-code matcher last.
     */
    @Override
    public final boolean keyTyped(char character) {
        MapScreen game = this.game;
        DebugConsole console = game.overlayPanel;
        if (console != null && console.visible && console.focused) {
            // A pending cheat swallows all typed characters, as keyDown does for keys.
            if (DebugConsole.isCheatPending()) {
                return true;
            }
            // Enter arrives both as a key code in keyDown and as a '\n' or '\r' character here,
            // and both paths call submitInput.
            if (character == '\n' || character == '\r') {
                console.submitInput();
                return true;
            }
            // Backtick and tilde are never inserted, so pressing the console toggle key does not
            // type its character.
            if (character == '`' || character == '~') {
                return true;
            }
            // Printable means a code at or above space, excluding DEL (127). Control characters
            // fall through to the checks below.
            if (character >= ' ' && character != '\u007f') {
                console.insertText(String.valueOf(character));
                return true;
            }
        }

        NumberEntryPanel entry = game.numberEntryPanel;
        if (entry != null && entry.isOpen()) {
            // Only digits are accepted. amountText is limited to 7 characters and valueText to 12;
            // once a field is full, further digits are consumed but dropped.
            if (entry.isOpen() && character >= '0' && character <= '9') {
                if (entry.pendingTarget != null) {
                    if (entry.amountText.length() < 7) {
                        entry.amountText = entry.amountText + character;
                    }
                } else if (entry.valueText.length() < 12) {
                    entry.valueText = entry.valueText + character;
                }
                entry.caretBlink = 0.0F;
                return true;
            }
        }

        if (game.sandboxMode) {
            SandboxPanel sandbox = game.sandboxPanel;
            if (sandbox != null && sandbox.visible && sandbox.searchFocused
                    && character >= ' ' && character != '\u007f') {
                // A null searchText is treated as empty before the first character is added.
                if (sandbox.searchText == null) {
                    sandbox.searchText = "";
                }
                // The search is limited to 40 characters, and applySearch runs after each accepted
                // character. Characters beyond the limit are still consumed.
                if (sandbox.searchText.length() < 40) {
                    sandbox.searchText = sandbox.searchText + character;
                    sandbox.applySearch();
                }
                return true;
            }
        }

        // Every character not consumed above is offered to secretCode. accept returns true once
        // the sequence is recognised.
        if (game.secretCode.accept(character)) {
            CharmCollection trophies = CharmCollection.getInstance();
            trophies.refresh();
            // refresh runs first so the statuses are current. The loop takes the first trophy with
            // status PLAY and ignores any later ones.
            Iterator iterator = trophies.charms.iterator();
            CharmCollection.Item playing = null;
            while (iterator.hasNext()) {
                CharmCollection.Item trophy = (CharmCollection.Item) iterator.next();
                if (trophy.target == CharmCollection.Target.PLAY) {
                    playing = trophy;
                    break;
                }
            }
            // full is true unless that playing trophy has the SILHOUETTE style. With no playing
            // trophy, full is also true.
            boolean full = playing == null || playing.kind != ItemKind.SILHOUETTE;
            // grantCharm returns the granted charm's name, or null on failure. That result picks
            // between the formatted success message and the failure message.
            String charm = MapScreen.grantCharm(game, full);
            HudMenu hud = game.hud;
            if (hud != null) {
                hud.showMessage(charm != null ? LanguageManager.format("charm_granted", charm)
                        : LanguageManager.get("charm_trophy_failed"));
            }
            return true;
        }
        return false;
    }

    /**
     * When a modal target exists, only that target updates its hover state and the move is always
     * consumed. Otherwise the panel stack handles hover.
     */
    @Override
    public final boolean mouseMoved(int screenX, int screenY) {
        MapScreen game = this.game;
        Object target = game.currentTarget();
        // Targets not listed below, and listed targets that are not shown, still consume the move
        // without any effect.
        if (target != null) {
            OptionDialog dialog = game.optionDialog;
            if (target == dialog) {
                if (dialog.shown) {
                    // Button-style content gets the move in addition to the dialog's own OK and
                    // Cancel hover test below.
                    OptionDialog.Content content = dialog.content;
                    OptionDialog.ButtonContent buttons;
                    if (content instanceof OptionDialog.ButtonContent) {
                        buttons = (OptionDialog.ButtonContent) content;
                    } else {
                        buttons = null;
                    }
                    if (buttons != null) {
                        buttons.mouseMoved(screenX, screenY);
                    }
                    // Hover is cleared first, then OK (0) is tested before Cancel (1), and a hit
                    // on OK returns immediately. Bounds are inclusive on both edges, so a pixel
                    // exactly at okX + buttonWidth still counts.
                    dialog.hoveredButton = -1;
                    int okX = dialog.okX;
                    if (screenX >= okX && screenX <= okX + dialog.buttonWidth) {
                        int okY = dialog.okY;
                        if (screenY >= okY && screenY <= okY + dialog.buttonHeight) {
                            dialog.hoveredButton = 0;
                            return true;
                        }
                    }
                    int cancelX = dialog.cancelX;
                    if (screenX >= cancelX && screenX <= cancelX + dialog.buttonWidth) {
                        int cancelY = dialog.cancelY;
                        if (screenY >= cancelY && screenY <= cancelY + dialog.buttonHeight) {
                            dialog.hoveredButton = 1;
                        }
                    }
                }
            } else if (target == game.contextMenu) {
                // the context menu has no hover state
            } else if (target == MapScreen.epidemicPanel) {
                // The epidemic panel stores pointer coordinates in its own panel space. scrolled
                // later uses mouseX and mouseY to find the row under the cursor.
                EpidemicPanel epidemic = MapScreen.epidemicPanel;
                epidemic.mouseX = epidemic.toPanelX(screenX);
                epidemic.mouseY = epidemic.toPanelY(screenY);
            } else if (target == game.infoPopup) {
                InfoPopup info = game.infoPopup;
                if (info.shown) {
                    info.mouseX = screenX;
                    info.mouseY = screenY;
                }
            } else if (target == game.listPopup) {
                ListPopup list = game.listPopup;
                if (list.shown) {
                    // itemAt gives the hovered list index for the pointer position.
                    list.hoveredIndex = list.itemAt(screenX, screenY);
                }
            } else if (target == game.diplomacyBar) {
                DiplomacyBar bar = game.diplomacyBar;
                // On the diplomacy bar, hovering also changes the selection. The select sound
                // plays only when the pointer enters a different entry, not while it stays on the
                // same one.
                if (bar.shown && bar.interactive) {
                    bar.hoverRegion = bar.regionAt(screenX, screenY);
                    int previous = bar.hoveredIndex;
                    int index = bar.indexAt(screenX, screenY);
                    bar.hoveredIndex = index;
                    if (index != -1 && index != previous) {
                        bar.selectedIndex = index;
                        SoundManager.getInstance().play(SoundEffect.SELECT);
                    }
                }
            } else if (target == game.noticePopup) {
                NoticePopup notice = game.noticePopup;
                if (notice.shown) {
                    notice.hoveredButton = notice.buttonAt(screenX, screenY);
                }
            } else {
                HelpPopup help = game.helpPopup;
                if (target == help && help.shown) {
                    help.mouseX = screenX;
                    help.mouseY = screenY;
                }
            }
            return true;
        }
        // Without a modal, the panel stack decides whether the move is consumed.
        return game.panels.mouseMoved(screenX, screenY);
    }

    /**
     * Only the vertical wheel amount is used. A modal target consumes every wheel event. Without
     * one, panels are tried from the top down, then the root panel, then the upgrades menu, info
     * panel and log panel under the cursor, and anything left over zooms the map.
     */
    @Override
    public final boolean scrolled(float amountX, float amountY) {
        MapScreen game = this.game;
        Object target = game.currentTarget();
        boolean handled = true;
        if (target != null) {
            ListPopup list = game.listPopup;
            // The list popup scrolls by the raw wheel amount.
            if (target == list) {
                list.scroll(amountY);
            } else {
                EpidemicPanel epidemic = MapScreen.epidemicPanel;
                if (target == epidemic) {
                    if (epidemic.shown) {
                        // Only the hovered row is changed: row 0 is the economy share, row 1
                        // diplomacy, and any other row quarantine.
                        int row = epidemic.rowAt(epidemic.mouseX, epidemic.mouseY);
                        // Without a world or a player nation the wheel event is consumed and
                        // nothing changes.
                        GameState world = GameState.instance;
                        CountryState player;
                        if (world != null) {
                            player = world.playerCountry;
                        } else {
                            player = null;
                        }
                        // Wheel steps the hovered cure share by 0.05.
                        if (row >= 0 && player != null && amountY != 0.0F && epidemic.scrollLimiter.tryAcquire(1)) {
                            // Each accepted wheel step moves the share by 0.05, where positive
                            // amountY lowers it. The result is rounded to the 0.05 grid and
                            // clamped by clampShare. For example, economy 0.30 scrolled down gives
                            // 0.25, so 0.25 × 20 = 5, rounded to 5, divided by 20 gives 0.25.
                            // scrollLimiter.tryAcquire can reject steps, and rejected steps change
                            // nothing.
                            float share = EpidemicPanel.clampShare(Math.round(((row == 0 ? player.epidemicCureEconomy
                                    : row == 1 ? player.epidemicCureDiplomacy : player.epidemicCureQuarantine)
                                    + (amountY > 0.0F ? -0.05F : 0.05F)) * 20.0F) / 20.0F);
                            if (row == 0) {
                                player.epidemicCureEconomy = share;
                            } else if (row == 1) {
                                player.epidemicCureDiplomacy = share;
                            } else {
                                player.epidemicCureQuarantine = share;
                            }
                        }
                    }
                } else if (target == game.getUpgradesPanel()) {
                    game.getUpgradesPanel().scroll(amountY);
                }
            }
            return true;
        }
        PanelStack panels = game.panels;
        ArrayList<Panel> stack = panels.panels;
        // Panels are searched from the end of the list, which is the topmost panel, and the first
        // visible one whose scrolled returns true wins.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Panel panel = stack.get(i);
            if (panel != null && panel.visible && panel.scrolled(amountY)) {
                return true;
            }
        }
        // A visible root panel that handles the wheel ends the search and returns true.
        Panel root = panels.root;
        if (root == null || !root.visible || !root.scrolled(amountY)) {
            // Hovering the visible upgrades menu or info panel consumes the wheel without
            // scrolling anything here, which keeps the map from zooming under them.
            CGSUpgradesMenu upgradesMenu = game.upgradesMenu;
            if (upgradesMenu.visible && upgradesMenu.contains(Platform.input.getX(), Platform.input.getY())) {
                return true;
            }
            Panel info = game.infoPanel;
            if (info != null && info.visible && info.contains(Platform.input.getX(), Platform.input.getY())) {
                return true;
            }
            LogPanel log = game.logPanel;
            if (log != null && log.visible && log.contains(Platform.input.getX(), Platform.input.getY())) {
                LogPanel logPanel = game.logPanel;
                // A log panel that is hidden or locked leaves the wheel unhandled and returns
                // false. The wheel still does not zoom the map.
                if (logPanel.visible && !logPanel.locked) {
                    logPanel.stopAutoScroll();
                    // One wheel unit is 120 px of log scroll, clamped to 0..maxScroll. Auto-scroll
                    // stops and scrollVelocity is cleared, so the new position is kept.
                    logPanel.scroll = MathUtil.clamp(amountY * 120.0F + logPanel.scroll, 0.0F, logPanel.maxScroll);
                    logPanel.scrollVelocity = 0.0F;
                } else {
                    handled = false;
                }
                return handled;
            }
            // The map zooms only when no panel under the cursor took the wheel.
            game.zoomBy(amountY);
            return true;
        }
        return true;
    }

    /**
     * Returns true when the UI or a modal took the touch and false when it belongs to the map.
     * touchConsumed[pointer] is set on every return path for tracked pointers, and touchDragged
     * and touchUp rely on that flag.
     */
    @Override
    public final boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Every touch is counted in the statistics, including touches on modals and touches that are
        // later ignored.
        GameStatistics stats = GameStatistics.getInstance();
        stats.totalClicks += 1L;
        stats.dirty = true;
        MapScreen game = this.game;
        Object target = game.currentTarget();
        // The idle timer resets only when there is no modal or the modal is one of the listed
        // targets. Touches on the other modals leave idleTime unchanged.
        if (target == null || target == game.optionDialog || target == game.contextMenu
                || target == MapScreen.epidemicPanel || target == game.getUpgradesPanel()) {
            IdleTimer.getInstance().idleTime = 0.0F;
        }
        // A new primary pointer ends any map panning and stops a running camera flight, even if
        // the touch then goes to the UI.
        if (pointer == 0) {
            game.panning = false;
            CameraFlight flight = game.cameraFlight;
            if (flight != null) {
                flight.stop();
            }
        }
        // A touch outside an open number entry closes it. The touch is then processed normally
        // rather than consumed.
        NumberEntryPanel entry = game.numberEntryPanel;
        if (entry != null && entry.isOpen() && !game.numberEntryPanel.contains(screenX, screenY)) {
            game.numberEntryPanel.close();
        }
        Object modal = game.currentTarget();
        // A modal takes the whole touch. touchActive routes the later drags of this pointer to
        // dragModal, and in touchUp it skips the non-modal panel release.
        if (modal != null) {
            if (pointer < 20) {
                touchConsumed[pointer] = true;
                touchActive[pointer] = true;
            }
            // touchDownModal receives the touch even when the pointer is 20 or more and is not
            // tracked.
            game.touchDownModal(modal, screenX, screenY);
            return true;
        }

        // Left clicks on links in the pinned or the hovered tooltip.
        if (button == 0) {
            // A left press anywhere over the pinned tooltip is consumed, even away from a link. A
            // hit link clears the pinned tooltip before it is opened, and the sound reflects
            // whether UiLinks.openLink succeeded.
            if (Tooltip.isOverPinned(screenX, screenY)) {
                String link = Tooltip.pinnedLinks.linkAt(screenX, screenY);
                if (link != null) {
                    Tooltip.hoverText = null;
                    boolean opened = UiLinks.openLink(link);
                    SoundManager.getInstance().play(opened ? SoundEffect.BUTTON_CLICK : SoundEffect.DENIED);
                }
                if (pointer < 20) {
                    touchConsumed[pointer] = true;
                }
                return true;
            }
            Tooltip.TooltipRegions hoverLinks = Tooltip.hoverLinks;
            // Links in the hover tooltip respond only once its fade has reached half opacity. A
            // press that misses a link continues normally.
            if (hoverLinks.alpha >= 0.5F) {
                String link = hoverLinks.linkAt(screenX, screenY);
                if (link != null) {
                    Tooltip.lastText = null;
                    boolean opened = UiLinks.openLink(link);
                    SoundManager.getInstance().play(opened ? SoundEffect.BUTTON_CLICK : SoundEffect.DENIED);
                    if (pointer < 20) {
                        touchConsumed[pointer] = true;
                    }
                    return true;
                }
            }
        }

        // The press is recorded for tap detection and the drag slop check. pointerOrder receives
        // an increasing sequence number, so later code can tell which tracked pointer went down
        // most recently.
        if (pointer >= 0 && pointer < 20) {
            touchDownX[pointer] = screenX;
            touchDownY[pointer] = screenY;
            touchDownTime[pointer] = System.currentTimeMillis();
            touchMoved[pointer] = false;
            // pointerOrder is bounds-checked separately because its length is set by MapScreen,
            // not by this class.
            long[] pointerOrder = game.pointerOrder;
            if (pointer < pointerOrder.length) {
                pointerOrder[pointer] = game.pointerCounter += 1L;
            }
        }

        // Middle button starts a camera drag.
        if (button == 2) {
            // A middle press records the drag anchor and clears pan and zoom velocity, so the
            // camera moves only by cursor deltas from then on.
            pressX = screenX;
            pressY = screenY;
            game.panVelocity.reset();
            game.zoomVelocity.reset();
            return true;
        }

        // In sandbox mode a left press never reaches the HUD, laser or normal panel handling
        // below. It returns false when neither the editor, the toolbar, a drag start nor the
        // sandbox panel took it.
        if (button == 0 && game.sandboxMode) {
            CountryEditor editor = game.countryEditor;
            if (editor != null && editor.visible) {
                editor.touchDown(screenX, screenY);
                if (pointer < 20) {
                    touchConsumed[pointer] = true;
                }
                return true;
            }
            // With a country selected, any press while the modifier menu is open, or any press on
            // the toolbar, is consumed. The actual toolbar action happens in touchUp.
            if (game.countrySelected) {
                EditorToolbar toolbar = game.editorToolbar;
                if (toolbar != null) {
                    if (toolbar.menuOpen || toolbar.contains(screenX, screenY)) {
                        if (pointer < 20) {
                            touchConsumed[pointer] = true;
                        }
                        return true;
                    }
                    game.draggingCountry = false;
                    game.dragMoved = false;
                    if (game.selectedCountry != null) {
                        // Pressing on the selected country itself starts a country drag. touchUp
                        // opens a modifier menu, or applies the active tab, only if the drag moved
                        // past the slop onto a different country.
                        int countryId = game.countryIdAt(screenX, screenY);
                        // Dragging the selected country onto another one.
                        if (countryId == game.selectedCountry.id) {
                            game.draggingCountry = true;
                            game.dragPointer = pointer;
                            game.dragStartX = screenX;
                            game.dragStartY = screenY;
                            game.dragX = screenX;
                            game.dragY = screenY;
                            if (pointer < 20) {
                                // touchConsumed is cleared, but touchDragged and touchUp check
                                // draggingCountry before this flag, so they handle the drag first.
                                touchConsumed[pointer] = false;
                            }
                            return true;
                        }
                    }
                }
            }
            // The sandbox panel gets the press only after the editor and toolbar checks.
            SandboxPanel sandbox = game.sandboxPanel;
            if (sandbox != null && sandbox.visible && sandbox.touchDown(screenX, screenY)) {
                if (pointer < 20) {
                    touchConsumed[pointer] = true;
                }
                return true;
            }
            // A sandbox press that nothing took is left to the map and returns false.
            if (pointer < 20) {
                touchConsumed[pointer] = false;
            }
            return false;
        }

        // During the intro, while input is locked or while loading, none of the UI or map handling
        // below runs, and the press is reported unhandled.
        if (!MapScreen.isIntroShowing(game) && !game.inputLocked && !game.loading) {
            PanelStack panels = game.panels;
            if (!Display.uiHidden && Navigator.getInstance().screenType != Navigator.ScreenType.CINEMATIC) {
                Panel root = panels.root;
                // interceptTouch gives the root panel first claim on the press before the army
                // panel and HUD buttons. lastButton and the last touch position are stored for
                // panel code that reads them.
                if (root != null && root.visible && root.interceptTouch(screenX, screenY)) {
                    PanelStack.lastButton = button;
                    Budget.volatileCounterI = screenX;
                    Budget.volatileCounterJ = screenY;
                    if (pointer < 20) {
                        touchConsumed[pointer] = true;
                    }
                    return true;
                }
            }
            // The army panel is tested before the HUD weapon buttons, so it wins where they
            // overlap.
            ArmyPanel army = game.armyPanel;
            if (army != null && army.visible && army.touchDown(screenX, screenY)) {
                if (pointer < 20) {
                    touchConsumed[pointer] = true;
                }
                return true;
            }

            // Laser and nuke buttons of the HUD.
            HudMenu hud = game.hud;
            if (hud != null) {
                boolean hudHit = false;
                // The laser button's hit box is enlarged by dp(20) on every side. The toggle works
                // only when the player has at least one satellite and the tech_space_beam tech.
                // Turning laser mode on also clears nuke mode and nuke arming.
                if (hud.laserButtonSize > 0) {
                    int slop = UiDraw.dp(20);
                    int buttonX = hud.laserButtonX;
                    int size = hud.laserButtonSize;
                    int buttonY = hud.laserButtonY;
                    if (screenX >= buttonX - slop && screenX <= buttonX + size + slop
                            && screenY >= buttonY - slop && screenY <= buttonY + size + slop) {
                        CountryState player = GameState.getInstance().playerCountry;
                        if (player != null && player.satellites > 0L && player.hasTech("tech_space_beam")) {
                            boolean wasLaser = hud.laserMode;
                            hud.laserMode = !wasLaser;
                            if (!wasLaser) {
                                hud.nukeMode = false;
                                hud.nukeArmed = false;
                            }
                            hudHit = true;
                        }
                    }
                }
                if (!hudHit && hud.nukeButtonSize > 0) {
                    // The arm button exists only while nuke mode is on. Its margin is dp(12), and
                    // it is tested before the nuke button, so it wins where the enlarged boxes
                    // overlap.
                    if (hud.armButtonSize > 0 && hud.nukeMode) {
                        int slop = UiDraw.dp(12);
                        int buttonX = hud.armButtonX;
                        int size = hud.armButtonSize;
                        int buttonY = hud.armButtonY;
                        if (screenX >= buttonX - slop && screenX <= buttonX + size + slop
                                && screenY >= buttonY - slop && screenY <= buttonY + size + slop) {
                            CountryState player = GameState.getInstance().playerCountry;
                            if (player != null && player.nuclearWeapons > 0L) {
                                hud.nukeArmed ^= true;
                                hudHit = true;
                            }
                        }
                    }
                    // The nuke button with weapons in stock toggles nuke mode, always disarms, and
                    // clears laser mode when turning nuke mode on.
                    if (!hudHit) {
                        int slop = UiDraw.dp(20);
                        int buttonX = hud.nukeButtonX;
                        int size = hud.nukeButtonSize;
                        int buttonY = hud.nukeButtonY;
                        if (screenX >= buttonX - slop && screenX <= buttonX + size + slop
                                && screenY >= buttonY - slop && screenY <= buttonY + size + slop) {
                            CountryState player = GameState.getInstance().playerCountry;
                            if (player != null && player.nuclearWeapons > 0L) {
                                hud.nukeArmed = false;
                                boolean wasNuke = hud.nukeMode;
                                hud.nukeMode = !wasNuke;
                                if (!wasNuke) {
                                    hud.laserMode = false;
                                }
                                hudHit = true;
                            } else if (player != null && (player.nuclearReactorLevel > 0 || player.nuclearWeapons > 0L)) {
                                hud.nukeMode = false;
                                hud.nukeArmed = false;
                                hud.laserMode = false;
                                hudHit = true;
                            }
                        }
                    }
                }
                // Any HUD weapon hit consumes the press, so it does not also reach the map.
                if (hudHit) {
                    if (pointer < 20) {
                        touchConsumed[pointer] = true;
                    }
                    return true;
                }
            }

            TerrainToolbar terrainToolbar = game.terrainToolbar;
            if (terrainToolbar != null && terrainToolbar.shown && terrainToolbar.contains(screenX, screenY)) {
                // The toolbar layout is recomputed here for hit testing. Its total height is n ×
                // buttonSize + 2 × padding + (n - 1) × spacing, centred vertically on screen. For
                // example, 4 tools of size 48 with padding 8 and spacing 6 give 192 + 16 + 18 =
                // 226.
                ArrayList tools = TerrainToolbar.tools();
                int padding = terrainToolbar.padding * 2;
                int buttonSize = terrainToolbar.buttonSize;
                int content = tools.size() * buttonSize + padding;
                int spacing = terrainToolbar.spacing;
                int height = (tools.size() - 1) * spacing + content;
                int top = UiDraw.height / 2 - height / 2;
                for (int i = 0; i < tools.size(); i++) {
                    int left = terrainToolbar.left;
                    int width = terrainToolbar.width;
                    int size = terrainToolbar.buttonSize;
                    int buttonX = Helpers.center(width, size, 2, left);
                    int offset = terrainToolbar.padding + top;
                    int buttonY = Grid.stack(size, terrainToolbar.spacing, i, offset);
                    // Each button is tested against its square, inclusive on both edges. The first
                    // button that contains the press is used.
                    if (screenX < buttonX || screenX > buttonX + size || screenY < buttonY || screenY > buttonY + size) {
                        continue;
                    }
                    TerrainToolbar.Tool tool = (TerrainToolbar.Tool) tools.get(i);
                    // The buildings and brush entries are independent on/off switches. Any other
                    // tool becomes the selected tool, and pressing the selected tool again
                    // deselects it.
                    if (tool == TerrainToolbar.Tool.TOGGLE_BUILDINGS) {
                        terrainToolbar.showBuildings ^= true;
                    } else if (tool == TerrainToolbar.Tool.BRUSH_MODE) {
                        terrainToolbar.brushMode ^= true;
                    } else if (terrainToolbar.selectedTool == tool) {
                        terrainToolbar.selectedTool = null;
                    } else {
                        terrainToolbar.selectedTool = tool;
                    }
                    break;
                }
                // A press anywhere inside the toolbar is consumed, even in a gap between buttons.
                if (pointer < 20) {
                    touchConsumed[pointer] = true;
                }
                return true;
            }

            // Aiming the laser at a country.
            HudMenu laserHud = game.hud;
            // In laser mode a press not over a panel aims at the map. The laser is never aimed
            // through a panel.
            if (laserHud != null && laserHud.laserMode && !game.panels.hitsPanel(screenX, screenY)) {
                Vector3 point = game.screenToMap(screenX, screenY);
                int mapX = (int) point.x;
                // Map y is flipped against the map image height to turn the screen-to-map result
                // into image row coordinates. touchDragged and the firing code use the same
                // conversion.
                int mapY = (int) (game.mapImage.height - point.y);
                int countryId = game.worldMap.countryIdAt(mapX, mapY);
                // Aiming at the player's own country turns laser mode off with a warning instead
                // of starting to charge.
                if (countryId == game.playerCountryId) {
                    game.showToast(LanguageManager.get("nuke_self_target"));
                    game.hud.laserMode = false;
                } else {
                    // Charging starts from zero. laserPointer ties the aim to this pointer, so
                    // only its drags move the aim and only its release fires.
                    game.aimingLaser = true;
                    game.laserCharge = 0.0F;
                    game.laserPulse = 0.0F;
                    game.laserX = mapX;
                    game.laserY = mapY;
                    game.laserPointer = pointer;
                }
                if (pointer < 20) {
                    touchConsumed[pointer] = true;
                }
                return true;
            }

            // The tutorial gets the press after the HUD controls and before the general panels.
            if (game.handleTutorialInput()) {
                if (pointer < 20) {
                    touchConsumed[pointer] = true;
                }
                return true;
            }
            DebugConsole console = game.overlayPanel;
            // A press outside the focused console removes its focus but leaves it visible. The
            // press is still processed.
            if (console != null && console.visible && console.focused && !console.contains(screenX, screenY)) {
                game.overlayPanel.focused = false;
            }
            // overPanel is computed before any panel handles the press. It is used later to keep
            // the press off the map even when no panel reports a hit.
            boolean overPanel = game.panels.hitsPanel(screenX, screenY);
            PanelStack stack = game.panels;
            PanelStack.lastButton = button;
            boolean uiHit = false;
            // With the UI hidden, panels are skipped entirely and uiHit stays false. In cinematic
            // mode only the root panel's touchDown is asked.
            if (!Display.uiHidden) {
                Budget.volatileCounterI = screenX;
                Budget.volatileCounterJ = screenY;
                stack.mouseMoved(screenX, screenY);
                if (Navigator.getInstance().screenType == Navigator.ScreenType.CINEMATIC) {
                    Panel root = stack.root;
                    uiHit = root != null && root.visible && root.touchDown(screenX, screenY);
                } else {
                    Panel root = stack.root;
                    if (root != null && root.visible && root.interceptTouch(screenX, screenY)) {
                        uiHit = true;
                    } else {
                        // Panels are searched from the top down. A visible panel counts as hit
                        // when it handled the press or merely contains it, so a press on a panel's
                        // empty background never reaches the map.
                        for (int i = stack.panels.size() - 1; i >= 0; i--) {
                            Panel panel = stack.panels.get(i);
                            if (panel != null && panel.visible
                                    && (panel.touchDown(screenX, screenY) || panel.contains(screenX, screenY))) {
                                uiHit = true;
                                break;
                            }
                        }
                        // The root panel's own touchDown runs only when no stacked panel took the
                        // press and the stack is not blocked.
                        if (!uiHit) {
                            Panel stackRoot = stack.root;
                            if (stackRoot != null && stackRoot.visible && !stack.isBlocked()
                                    && stack.root.touchDown(screenX, screenY)) {
                                uiHit = true;
                            }
                        }
                    }
                }
            }
            // Only a press clear of all panels reaches the map. It may start single-finger panning
            // and a hold-to-select, and it returns false so the map treats it as unhandled UI
            // input.
            if (!overPanel && !uiHit) {
                if (pointer < 20) {
                    touchConsumed[pointer] = false;
                }
                if (pointer < 20) {
                    dragging[pointer] = false;
                    // Panning starts only in drag-pan mode. The start position is recorded and pan
                    // and zoom velocity are cleared.
                    if (game.isDragPanMode()) {
                        dragStartX[pointer] = screenX;
                        dragStartY[pointer] = screenY;
                        dragging[pointer] = true;
                        game.panVelocity.reset();
                        game.zoomVelocity.reset();
                    }
                }
                // A pending hold is cancelled before a new one may start, so at most one hold is
                // tracked at a time.
                game.cancelHold();
                // Hold-to-select applies only to the primary pointer with the left button, when
                // enabled in GameSettings and when taps are not suppressed.
                if (pointer == 0 && button == 0 && GameSettings.getInstance().holdToClick && !game.suppressTap) {
                    game.holdPointer = pointer;
                    game.holdX = screenX;
                    game.holdY = screenY;
                }
                return false;
            }
            if (pointer < 20) {
                touchConsumed[pointer] = true;
            }
            return true;
        }
        if (pointer < 20) {
            touchConsumed[pointer] = false;
        }
        return false;
    }

    /**
     * Drags go to the first matching receiver in this order: a country drag, the laser aim, a
     * touch begun under a modal, a touch the UI took, the current modal, a middle-button camera
     * drag, and finally single-finger panning.
     */
    @Override
    public final boolean touchDragged(int screenX, int screenY, int pointer) {
        MapScreen game = this.game;
        // Only the pointer that started the country drag moves it. dragMoved becomes true once the
        // drag leaves the slop circle and stays true until touchUp.
        if (game.draggingCountry && pointer == game.dragPointer) {
            game.dragX = screenX;
            game.dragY = screenY;
            if (!game.dragMoved) {
                // The slop is dp(8), compared with squared distances to avoid a square root. With
                // a slop of 8, moving 6 px on each axis gives 72, which is at least 64, so the
                // drag counts as moved.
                float dx = screenX - game.dragStartX;
                float dy = screenY - game.dragStartY;
                float slop = UiDraw.dp(8);
                if (dy * dy + dx * dx >= slop * slop) {
                    game.dragMoved = true;
                }
            }
            return true;
        }
        // Only the aiming pointer moves the laser target, using the same flipped-y conversion as
        // touchDown.
        if (game.aimingLaser && pointer == game.laserPointer) {
            Vector3 point = game.screenToMap(screenX, screenY);
            game.laserX = (int) point.x;
            game.laserY = (int) (game.mapImage.height - point.y);
            return true;
        }
        Object target = game.currentTarget();
        // A touch that began under a modal keeps going to dragModal for the whole gesture, even
        // when currentTarget has changed or is null by now.
        if (pointer < 20 && touchActive[pointer]) {
            MapScreen.dragModal(game, target, screenX, screenY);
            return true;
        }
        // A touch the UI took never pans the map. If a modal has appeared since the press, it
        // receives the drag.
        if (pointer < 20 && touchConsumed[pointer]) {
            if (target != null) {
                MapScreen.dragModal(game, target, screenX, screenY);
                return true;
            }
            boolean[] moved = touchMoved;
            // Until the pointer leaves the dp(8) slop circle, drags are consumed without being
            // forwarded, so small jitter during a click does not scroll panels. Once past it,
            // touchMoved stays true until touchUp.
            if (!moved[pointer]) {
                float dx = screenX - touchDownX[pointer];
                float dy = screenY - touchDownY[pointer];
                float slop = UiDraw.dp(8);
                if (dy * dy + dx * dx < slop * slop) {
                    return true;
                }
                // From here on, every later drag event of this pointer is forwarded without
                // repeating the slop check.
                moved[pointer] = true;
            }
            HudMenu hud = game.hud;
            if (hud != null) {
                Minimap minimap = hud.minimap;
                // An active minimap drag takes priority over the panels.
                if (minimap != null && minimap.activeDrag != null && minimap.touchDragged(screenX, screenY)) {
                    return true;
                }
            }
            PanelStack panels = game.panels;
            // Panels get the drag from the top down, and the root panel only when none of them
            // took it. In cinematic mode panels receive no drags.
            if (Navigator.getInstance().screenType != Navigator.ScreenType.CINEMATIC) {
                ArrayList<Panel> stack = panels.panels;
                boolean dragged = false;
                for (int i = stack.size() - 1; i >= 0; i--) {
                    Panel panel = stack.get(i);
                    if (panel != null && panel.visible && panel.touchDragged(screenX, screenY)) {
                        dragged = true;
                        break;
                    }
                }
                if (!dragged) {
                    Panel root = panels.root;
                    if (root != null && root.visible) {
                        root.touchDragged(screenX, screenY);
                    }
                }
            }
            // These panels receive the drag whenever they are visible, whether or not a stacked
            // panel already used it.
            CGSUpgradesMenu upgradesMenu = game.upgradesMenu;
            if (upgradesMenu != null && upgradesMenu.visible) {
                upgradesMenu.touchDragged(screenX, screenY);
            }
            SideMenu sideMenu = game.sideMenu;
            if (sideMenu != null && sideMenu.visible) {
                sideMenu.touchDragged(screenX, screenY);
            }
            ArmyPanel army = game.armyPanel;
            if (army != null && army.visible) {
                army.touchDragged(screenX, screenY);
            }
            ProvincePanel province = game.provincePanel;
            if (province != null && province.visible) {
                province.touchDragged(screenX, screenY);
            }
            LogPanel log = game.logPanel;
            if (log != null && log.visible) {
                log.touchDragged(screenX, screenY);
            }
            TimelinePanel timeline = game.timelinePanel;
            if (timeline != null && timeline.visible) {
                timeline.touchDragged(screenX, screenY);
            }
            return true;
        }
        // A modal present on a touch that was neither modal-started nor UI-consumed still takes
        // the drag, so the map does not move under it.
        if (target != null) {
            MapScreen.dragModal(game, target, screenX, screenY);
            return true;
        }

        // Middle-button state is read from the input device rather than from this event, because
        // touchDragged gives no button.
        boolean middleHeld = Platform.input.isButtonPressed(2);
        Vector2 cameraTarget = game.cameraTarget;
        if (middleHeld) {
            float lastX = pressX;
            if (lastX != -1.0F) {
                float lastY = pressY;
                if (lastY != -1.0F) {
                    float dx = screenX - lastX;
                    // For example, on a 1920 px wide window a horizontal jump of more than 768 px
                    // is skipped, but the anchor is still updated below, so the next small step
                    // moves normally.
                    float dy = screenY - lastY;
                    // Large jumps (e.g. the cursor re-entering the window) are ignored.
                    if (!(Math.abs(dx) > Platform.graphics.getWidth() * 0.4F)
                            && !(Math.abs(dy) > Platform.graphics.getHeight() * 0.4F)) {
                        if (dx != 0.0F || dy != 0.0F) {
                            game.stopFrontCamera("toast_front_cam_off");
                        }
                        Viewport viewport = game.viewport;
                        // Screen pixels are scaled to world units by viewport size and camera
                        // zoom. x is negated so the map follows the cursor. y is not negated
                        // because libGDX screen y grows downward while world y grows upward.
                        float scaleX = viewport.worldWidth / viewport.screenWidth;
                        float scaleY = viewport.worldHeight / viewport.screenHeight;
                        float zoom = game.camera.zoom;
                        float moveX = -dx * scaleX * zoom;
                        float moveY = dy * scaleY * zoom;
                        // A zero screen size would make the scale infinite or NaN, and such a step
                        // is replaced by 0 so the camera position stays finite. cameraTarget is
                        // then set to the new position.
                        float safeX = Float.isNaN(moveX) || Float.isInfinite(moveX) ? 0.0F : moveX;
                        float safeY = Float.isNaN(moveY) || Float.isInfinite(moveY) ? 0.0F : moveY;
                        game.camera.position.add(safeX, safeY, 0.0F);
                        Vector3 position = game.camera.position;
                        float positionX = position.x;
                        float positionY = position.y;
                        cameraTarget.x = positionX;
                        cameraTarget.y = positionY;
                    }
                }
            }
            // The anchor moves to the current position, so each event applies only the delta since
            // the previous one.
            pressX = screenX;
            pressY = screenY;
            return true;
        }
        // Any drag without the middle button clears the anchor, so a later middle drag starts
        // fresh from its own press.
        pressX = -1.0F;
        pressY = -1.0F;

        // Single-finger map panning.
        if (pointer < 20 && dragging[pointer] && (game.holdPointer < 0 || game.holdState == 0)) {
            // Panning needs a pointer flagged in touchDown and no active hold: either no hold
            // pointer or holdState 0. While the terrain toolbar is shown in brush mode, drags do
            // not pan.
            TerrainToolbar terrainToolbar = game.terrainToolbar;
            if (terrainToolbar == null || !terrainToolbar.shown || !terrainToolbar.brushMode) {
                float currentX = screenX;
                float[] lastX = dragStartX;
                float dx = currentX - lastX[pointer];
                float currentY = screenY;
                float[] lastY = dragStartY;
                float dy = currentY - lastY[pointer];
                Viewport viewport = game.viewport;
                float scaleX = viewport.worldWidth / viewport.screenWidth;
                float scaleY = viewport.worldHeight / viewport.screenHeight;
                float zoom = game.camera.zoom;
                float moveX = -dx * scaleX * zoom;
                float moveY = dy * scaleY * zoom;
                // Non-finite steps are skipped per axis, so one bad axis does not block movement
                // along the other.
                if (!Float.isNaN(moveX) && !Float.isInfinite(moveX)) {
                    game.camera.position.x += moveX;
                }
                if (!Float.isNaN(moveY) && !Float.isInfinite(moveY)) {
                    game.camera.position.y += moveY;
                }
                Vector3 position = game.camera.position;
                float positionX = position.x;
                float positionY = position.y;
                cameraTarget.x = positionX;
                cameraTarget.y = positionY;
                // Pan and zoom velocity are cleared on every step. panning stays true until
                // touchUp or the next primary press, and while it is true touchUp does not count
                // the release as a tap.
                game.panVelocity.reset();
                game.zoomVelocity.reset();
                game.panning = true;
                // The last position is saved per pointer, so two fingers panning at once each
                // apply their own deltas.
                lastX[pointer] = currentX;
                lastY[pointer] = currentY;
                return true;
            }
        }
        return false;
    }

    /**
     * Releases the touch in the reverse order of its setup: hold, middle drag, editor toolbar
     * actions, panning, laser firing, then modal and panel releases. Finally it checks for a tap
     * on the map. suppressTap is cleared on every path that reaches the end.
     */
    @Override
    public final boolean touchUp(int screenX, int screenY, int pointer, int button) {
        MapScreen game = this.game;
        // Lifting the hold pointer always cancels the hold, whatever else the release does.
        if (pointer == game.holdPointer) {
            game.cancelHold();
        }
        // A middle-button release ends the camera drag and returns before any tap or panel logic.
        if (button == 2) {
            pressX = -1.0F;
            pressY = -1.0F;
            return true;
        }
        // This is an alias of touchConsumed. The toolbar branches clear it for this pointer before
        // returning.
        boolean[] consumed = touchConsumed;
        // These branches run whenever a country is selected, regardless of sandbox mode, and each
        // one consumes the release.
        if (game.countrySelected) {
            EditorToolbar toolbar = game.editorToolbar;
            if (toolbar != null) {
                // Release on the modifier menu opened by dropping a country.
                if (toolbar.menuOpen) {
                    // Any release while the modifier menu is open closes it and ends the country
                    // drag. A modifier is applied only when the release lands on one of its 7
                    // rows.
                    int row;
                    if (EditorToolbar.hit(screenX, screenY, toolbar.menuX, toolbar.menuY, toolbar.menuWidth,
                            toolbar.menuHeight)) {
                        // The row index is the offset below a dp(5) top inset divided by the row
                        // height. With menuY 100, an inset of 5, rowHeight 30 and a release at y
                        // 170, the row is 65 / 30 = 2.
                        row = (screenY - toolbar.menuY - UiDraw.dp(5)) / toolbar.rowHeight;
                        if (row < 0 || row >= 7) {
                            row = -1;
                        }
                    } else {
                        row = -1;
                    }
                    EditorToolbar menuToolbar = game.editorToolbar;
                    CountryState menuTarget = menuToolbar.menuTarget;
                    // menuTarget is read before the menu state is cleared, because the modifier
                    // needs it.
                    menuToolbar.menuOpen = false;
                    menuToolbar.menuTarget = null;
                    game.draggingCountry = false;
                    game.dragMoved = false;
                    game.dragPointer = -1;
                    if (row != -1) {
                        // applyModifier applies the modifier from the selected country to the
                        // menu's target and reports success. On success the editor refreshes
                        // whichever view it is showing, list or details.
                        boolean applied = EditorToolbar.applyModifier(row, game.selectedCountry, menuTarget);
                        SoundManager.getInstance().play(applied ? SoundEffect.UI_MODIFIER_APPLY : SoundEffect.DENIED);
                        if (applied) {
                            CountryEditor editor = game.countryEditor;
                            if (editor != null) {
                                if (editor.listMode) {
                                    editor.refreshList();
                                } else {
                                    editor.refreshDetails();
                                }
                            }
                        }
                    }
                    if (pointer < 20) {
                        consumed[pointer] = false;
                    }
                    return true;
                }
                // Dropping the dragged country onto another one.
                if (game.draggingCountry && pointer == game.dragPointer) {
                    // Drag state is reset before the drop is evaluated, so a later press starts
                    // clean even if nothing is applied.
                    boolean moved = game.dragMoved;
                    game.draggingCountry = false;
                    game.dragMoved = false;
                    game.dragPointer = -1;
                    // A drag that never left the slop circle is not a drop. It only clears an
                    // active tab.
                    if (moved) {
                        CountryState dropTarget = null;
                        int countryId = game.countryIdAt(screenX, screenY);
                        if (countryId != -1) {
                            WorldMap worldMap = game.worldMap;
                            if (worldMap != null) {
                                dropTarget = worldMap.getCountry(countryId);
                            }
                        }
                        if (dropTarget != null) {
                            CountryState selected = game.selectedCountry;
                            // Dropping onto empty map, or back onto the selected country, plays
                            // the denied sound.
                            if (selected != null && countryId != selected.id) {
                                EditorToolbar dropToolbar = game.editorToolbar;
                                int tab = dropToolbar.activeTab;
                                // With no active tab, the drop opens the modifier menu at the
                                // release point. With an active tab, that tab's modifier is
                                // applied directly.
                                if (tab == -1) {
                                    dropToolbar.menuTarget = dropTarget;
                                    dropToolbar.menuOpen = true;
                                    int marginX = UiDraw.dp(6);
                                    // The menu position is clamped to stay on screen and above the
                                    // toolbar panel. The margin argument is dp(6).
                                    dropToolbar.menuX = Layout.clampToScreen(6, UiDraw.width - dropToolbar.menuWidth,
                                            screenX, marginX);
                                    int marginY = UiDraw.dp(6);
                                    dropToolbar.menuY = Layout.clampToScreen(6, dropToolbar.panelY - dropToolbar.menuHeight,
                                            screenY, marginY);
                                    SoundManager.getInstance().play(SoundEffect.BUTTON_CLICK);
                                } else {
                                    game.applyModifier(tab, dropTarget);
                                }
                            } else {
                                SoundManager.getInstance().play(SoundEffect.DENIED);
                            }
                        } else {
                            SoundManager.getInstance().play(SoundEffect.DENIED);
                        }
                    } else if (toolbar.activeTab != -1) {
                        // A plain click on the selected country with a tab active clears the tab.
                        toolbar.activeTab = -1;
                        SoundManager.getInstance().play(SoundEffect.TAB_SWITCH);
                    }
                    if (pointer < 20) {
                        consumed[pointer] = false;
                    }
                    return true;
                }
                // Toolbar buttons act on release. A release inside the toolbar's bounds is
                // consumed even when it misses every button.
                if (toolbar.contains(screenX, screenY)) {
                    EditorToolbar bar = game.editorToolbar;
                    if (bar.visible && EditorToolbar.hit(screenX, screenY, bar.panelX, bar.panelY, bar.panelWidth,
                            bar.panelHeight)) {
                        int tab = -1;
                        // The tab strip is first tested as one block six tabs wide, and then tab
                        // by tab. Pressing the active tab again sets activeTab to -1.
                        if (EditorToolbar.hit(screenX, screenY, bar.tabsX, bar.tabsY,
                                (bar.tabWidth + bar.tabSpacing) * 6, bar.tabHeight)) {
                            for (int i = 0; i < 6; i++) {
                                int tabsX = bar.tabsX;
                                int tabWidth = bar.tabWidth;
                                if (EditorToolbar.hit(screenX, screenY, Grid.stack(tabWidth, bar.tabSpacing, i, tabsX),
                                        bar.tabsY, tabWidth, bar.tabHeight)) {
                                    tab = i;
                                    break;
                                }
                            }
                        }
                        if (tab != -1) {
                            SoundManager.getInstance().play(SoundEffect.TAB_SWITCH);
                            bar.activeTab = bar.activeTab != tab ? tab : -1;
                        } else if (EditorToolbar.hit(screenX, screenY, bar.editButtonX, bar.buttonsY,
                                bar.editButtonWidth, bar.buttonHeight)) {
                            // The edit and info buttons both open the country editor on the
                            // selected country. They differ only in the width used for their hit
                            // box.
                            SoundManager.getInstance().play(SoundEffect.BUTTON_CLICK);
                            MapScreen screen = MapScreen.instance;
                            if (screen != null) {
                                CountryEditor editor = screen.countryEditor;
                                if (editor != null) {
                                    editor.open(screen.selectedCountry);
                                }
                            }
                        } else if (EditorToolbar.hit(screenX, screenY, bar.infoButtonX, bar.buttonsY, bar.buttonWidth,
                                bar.buttonHeight)) {
                            SoundManager.getInstance().play(SoundEffect.BUTTON_CLICK);
                            MapScreen screen = MapScreen.instance;
                            if (screen != null) {
                                CountryEditor editor = screen.countryEditor;
                                if (editor != null) {
                                    editor.open(screen.selectedCountry);
                                }
                            }
                        } else if (EditorToolbar.hit(screenX, screenY, bar.toggleButtonX, bar.buttonsY, bar.buttonWidth,
                                bar.buttonHeight)) {
                            SoundManager.getInstance().play(SoundEffect.BUTTON_CLICK);
                            // The toggle button flips showAll.
                            bar.showAll ^= true;
                        } else if (EditorToolbar.hit(screenX, screenY, bar.closeButtonX, bar.buttonsY, bar.buttonWidth,
                                bar.buttonHeight)) {
                            SoundManager.getInstance().play(SoundEffect.BUTTON_CLICK);
                            MapScreen screen = MapScreen.instance;
                            if (screen != null) {
                                screen.deselectCountry();
                            }
                        }
                    }
                    if (pointer < 20) {
                        consumed[pointer] = false;
                    }
                    return true;
                }
            }
        }

        // panning is cleared only when this pointer was panning, so lifting another finger does
        // not end a running pan.
        boolean[] panPointers = dragging;
        if (pointer < 20 && panPointers[pointer]) {
            panPointers[pointer] = false;
            game.panning = false;
        } else if (pointer < 20) {
            panPointers[pointer] = false;
        }

        // Releasing an aimed laser fires it once it is charged.
        if (game.aimingLaser && pointer == game.laserPointer) {
            // Aim state is cleared on every release of the aiming pointer. The laser fires only
            // when charged to at least 0.2, and a release below that cancels the shot.
            game.aimingLaser = false;
            game.laserPointer = -1;
            if (pointer < 20) {
                consumed[pointer] = false;
            }
            // The satellite and tech requirements are checked again here because they may have
            // changed while charging.
            if (game.laserCharge >= 0.2F) {
                CountryState player = GameState.getInstance().playerCountry;
                if (player != null && player.satellites > 0L && player.hasTech("tech_space_beam")) {
                    int targetId = game.worldMap.countryIdAt(game.laserX, game.laserY);
                    CountryState targetCountry = game.worldMap.getCountry(targetId);
                    int playerId = game.playerCountryId;
                    if (targetId == playerId) {
                        game.showToast(LanguageManager.get("nuke_self_target"));
                        game.hud.laserMode = false;
                    } else {
                        // Against a country not yet at war, the player needs a casus belli or at
                        // least 100 diplomacy points. Without either, nothing is sent and laser
                        // mode stays on.
                        if (!game.worldMap.atWar(playerId, targetId) && targetCountry != null) {
                            if (!player.hasCasusBelli() && player.getDiplomacyPoints() < 100L) {
                                game.showToast(LanguageManager.get("nuke_need_diplo_for_war"));
                                SoundManager.getInstance().play(SoundEffect.DENIED);
                                return true;
                            }
                            // The war declaration is sent before the laser action, so the two
                            // actions are queued in that order.
                            game.sendAction(new DeclareWarAction(0, game.playerCountryId, targetId));
                        }
                        game.sendAction(new LaunchLaserAction(0, game.laserX, game.laserY, game.playerCountryId, targetId));
                        // A localized text is used when the key exists, otherwise the built-in
                        // literal.
                        game.showToast(LanguageManager.has("laser_strike_launched")
                                ? LanguageManager.get("laser_strike_launched")
                                : "\u041b\u0430\u0437\u0435\u0440\u043d\u044b\u0439 \u0443\u0434\u0430\u0440 \u0430\u043a\u0442\u0438\u0432\u0438\u0440\u043e\u0432\u0430\u043d!");
                        // With at most one satellite left, laser mode is turned off after
                        // launching.
                        if (player.satellites <= 1L) {
                            game.hud.laserMode = false;
                        }
                    }
                }
            }
            return true;
        }

        // The consumed flag is read before being cleared, because the tap check needs it.
        boolean wasConsumed = pointer < 20 && consumed[pointer];
        if (pointer < 20) {
            consumed[pointer] = false;
            touchMoved[pointer] = false;
        }
        boolean modalTouch;
        // touchActive is read and cleared here. A touch that began under a modal skips the
        // non-modal panel release below.
        if (pointer >= 0 && pointer < 20) {
            boolean[] active = this.touchActive;
            modalTouch = active[pointer];
            active[pointer] = false;
        } else {
            modalTouch = false;
        }
        // hadModal blocks the tap check whenever a modal is open at release time, even if the
        // press was on the map.
        Object modal = game.currentTarget();
        boolean hadModal = modal != null;
        // touchUpModal is called on every release that reaches this point, even when there is no
        // modal and the argument is null.
        game.touchUpModal(modal, screenX, screenY);
        // Log drag and fling state end on any release not started under a modal.
        if (!modalTouch) {
            LogPanel log = game.logPanel;
            if (log != null) {
                log.dragging = false;
                log.flinging = false;
            }
        }
        // suppressTap set elsewhere skips the army panel and stacked panel releases for this one
        // touch. It is cleared at the end of this method.
        boolean suppressTap = game.suppressTap;
        boolean uiReleased;
        if (!modalTouch) {
            ArmyPanel army;
            boolean armyHit;
            // The army panel gets the release first. Its result counts as a UI release, which
            // prevents a tap.
            if (!suppressTap && (army = game.armyPanel) != null && army.visible) {
                armyHit = army.touchUp(screenX, screenY);
            } else {
                armyHit = false;
            }
            // The army panel's interaction flags are cleared on every non-modal release, whether
            // or not the release landed on the panel.
            ArmyPanel armyPanel = game.armyPanel;
            if (armyPanel != null) {
                armyPanel.dragging = false;
                armyPanel.scrolling = false;
                armyPanel.pressed = false;
                armyPanel.selecting = false;
                armyPanel.resizing = false;
                armyPanel.resizeEdge = -1;
                armyPanel.draggingUnit = false;
                armyPanel.dragUnitIndex = -1;
            }
            HudMenu hud = game.hud;
            if (hud != null) {
                Minimap minimap = hud.minimap;
                // An active minimap drag that accepts the release ends handling here, which skips
                // the cleanup below and the tap check.
                if (minimap != null && minimap.activeDrag != null && minimap.touchUp(screenX, screenY)) {
                    return true;
                }
            }
            boolean panelHit = false;
            // Panels get the release from the top down, and the root panel only when none of them
            // took it. In cinematic mode only the root panel is asked.
            if (!suppressTap) {
                PanelStack panels = game.panels;
                if (Navigator.getInstance().screenType != Navigator.ScreenType.CINEMATIC) {
                    ArrayList<Panel> stack = panels.panels;
                    for (int i = stack.size() - 1; i >= 0; i--) {
                        Panel panel = stack.get(i);
                        if (panel != null && panel.visible && panel.touchUp(screenX, screenY)) {
                            panelHit = true;
                            break;
                        }
                    }
                    if (!panelHit) {
                        Panel root = panels.root;
                        if (root != null && root.visible && root.touchUp(screenX, screenY)) {
                            panelHit = true;
                        }
                    }
                } else {
                    Panel root = panels.root;
                    panelHit = root != null && root.visible && root.touchUp(screenX, screenY);
                }
            }
            // A UI release consumes the event and blocks the tap below.
            uiReleased = armyHit || panelHit;
            // These panels have their pressed, slider, drag and scroll state cleared on every
            // non-modal release, whether or not the release landed on them.
            ProvincePanel province = game.provincePanel;
            if (province != null) {
                province.pressedButton = 0;
                province.pressed = false;
                province.sliderActive = false;
                province.sliderIndex = -1;
                province.releaseScroll();
                province.scrolling = false;
            }
            NumberEntryPanel entry = game.numberEntryPanel;
            if (entry != null) {
                entry.pressed = false;
                entry.dragging = false;
                entry.pressedKey = null;
                entry.holding = false;
                entry.heldKey = null;
                entry.holdStart = 0L;
            }
            AllianceView alliances = game.allianceView;
            if (alliances != null) {
                alliances.pressed = false;
                alliances.dragging = false;
                alliances.scrolling = false;
                alliances.dragItem = null;
                alliances.dragIndex = -1;
                alliances.hoverIndex = -1;
            }
            AllianceTransferPanel transfer = game.allianceTransferPanel;
            if (transfer != null) {
                transfer.pressed = false;
                transfer.dragging = false;
                transfer.scrolling = false;
                transfer.dragItem = null;
                transfer.dragIndex = -1;
                transfer.hoverIndex = -1;
            }
        } else {
            uiReleased = false;
        }

        // A short, still press on the map is a tap; taps close together count as a multi-tap.
        if (!hadModal && !wasConsumed && !uiReleased && !game.suppressTap && pointer >= 0 && pointer < 20
                && !game.panning && !game.isDragPanMode()) {
            // A tap needs no modal, no UI use at press or release, no suppression, no panning and
            // no drag-pan mode. The touch must also last under 300 ms and stay within 40 px, since
            // 1600 is 40 squared, and acceptTap must agree.
            long downTime = touchDownTime[pointer];
            long elapsed = System.currentTimeMillis() - downTime;
            float upX = screenX;
            float dx = upX - touchDownX[pointer];
            float upY = screenY;
            float dy = upY - touchDownY[pointer];
            // For example, a 150 ms touch that moved 30 px right and 20 px down gives 900 + 400 =
            // 1300, which is below 1600, so it counts as a tap.
            if (elapsed < 300L && dy * dy + dx * dx < 1600.0F && game.acceptTap(pointer)) {
                long now = System.currentTimeMillis();
                // Taps within 400 ms and less than 60 px apart on each axis build up a multi-tap
                // count. onTap runs for every tap and can read tapCount.
                if (now - lastTapTime < 400L && Math.abs(upX - this.lastTapX) < 60.0F
                        && Math.abs(upY - lastTapY) < 60.0F) {
                    this.tapCount++;
                } else {
                    this.tapCount = 1;
                }
                lastTapTime = now;
                this.lastTapX = upX;
                lastTapY = upY;
                game.onTap(upX, upY, button);
            }
        }
        // The release is reported handled when the UI took the press or the release. Map taps
        // return false even after onTap has run.
        boolean result = wasConsumed || uiReleased;
        // suppressTap lasts for one release only and is cleared on every path that reaches the end
        // of this method.
        game.suppressTap = false;
        return result;
    }
}
