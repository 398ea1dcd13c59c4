/*
 * Maps a numeric action id to a change on the owning country panel or its map screen, so one
 * Runnable type serves every panel button. Ids 0 to 6 have fixed meanings, and any other id
 * collapses the panel.
 */
package app.ui;

import app.editor.MapScreen;
import app.editor.UiDraw;

import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.menus.MainMenu;

/**
 * Runs one of the country panel's button actions, selected by its id.
 */
public final class PendingAction implements Runnable {
    public final int actionId;
    public final CountryPanel owner;
    public PendingAction(CountryPanel owner, int actionId) {
        this.actionId = actionId; this.owner = owner;
    }
    @Override public final void run() {
        switch (actionId) {
            // Id 0 expands the panel, refreshing the colour group's items before the panel itself.
            case 0: owner.expanded = true; if (owner.colorGroup != null) { owner.colorGroup.updateItems(); } owner.refresh(); break;
            // Ids 1 and 2 do nothing when the panel has no screen or the screen has no menu.
            case 1: if (owner.screen != null) { MainMenu menu = owner.screen.menu; if (menu != null) menu.showPrevious(); } break;
            case 2: if (owner.screen != null) { MainMenu menu = owner.screen.menu; if (menu != null) menu.showNext(); } break;
            // Flips the screen's hovered flag and copies the new value into the global
            // countryLocked, then refreshes the build queue and toasts the matching locked or
            // unlocked text.
            case 3: if (owner.screen != null) { MapScreen screen = owner.screen; boolean locked = screen.hovered ^= true; GameState.getInstance().sandboxCountryLocked = locked; if (screen.buildQueuePanel != null) screen.buildQueuePanel.refresh(); screen.showToast(screen.hovered ? LanguageManager.translate("sandbox_country_locked") : LanguageManager.translate("sandbox_country_unlocked")); } break;
            // Ids 4 and 5 step the selection back or forward by one from the current
            // selectedIndex.
            case 4: owner.changeSelection(-1, owner.selectedIndex); break;
            case 5: owner.changeSelection(1, owner.selectedIndex); break;
            // A click closes an open submenu first, then the open group, and opens the group only
            // when it is closed; the popup is placed right of the panel, past the icon width (or
            // dp(40) without an icon) plus dp(8), with its selection cleared and items rebuilt
            // before opening.
            case 6: if (owner.colorGroup != null) { if (owner.colorGroup.subMenuOpen && owner.colorGroup.open) owner.colorGroup.closeSubMenu(); else if (owner.colorGroup.open) owner.colorGroup.setOpen(false); else { ColorSelectionGroup s = owner.colorGroup; int px1 = owner.x + owner.width + (owner.icon != null ? owner.icon.width : UiDraw.dp(40)) + UiDraw.dp(8); int py1 = owner.y; s.popupX = px1; s.popupY = py1; s.subMenuOpen = false; s.selectedItem = null; s.rebuild(); s.setOpen(true); } } break;
            default: owner.expanded = false; owner.refresh(); break;
        }
    }
}
