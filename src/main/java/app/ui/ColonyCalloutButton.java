/*
 * Handles taps on the colony callout's buttons. For kind 0, a chain of guards must pass. The code
 * then collapses the menu's claimants callout if it is open, writes the chosen tile and reset
 * values into MapScreen, and computes the colony region through ColonyRules. It starts "colony"
 * painting over that region and shows the brush preview. For any other kind, the tap collapses
 * this tracker's own callout. The collapse steps are the same in both places: set phase to OUT,
 * zero progress, and deactivate both children.
 */
package app.ui;

import app.editor.MapScreen;
import app.editor.Navigator;
import app.editor.SetListenerAdapter;
import app.game.HapticManager;
import app.game.SoundManager;
import ru.nortarex.david.cgs.game.ColonizationMap;
import ru.nortarex.david.cgs.game.ColonyRules;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.menus.MainMenu;
import ui.cell.BaseActor;

import java.util.HashSet;
import app.editor.ClaimantsListener;

/** Colony callout button: kind 0 starts colony painting at the tracked tile, any other kind closes the callout. */
public final class ColonyCalloutButton extends BaseActor {
    public final ClaimantsListener tracker;
    /**
     * The kind is fixed at construction and selects the branch in both act and getText.
     */
    public ColonyCalloutButton(ClaimantsListener tracker, int kind) {
        super(0, 0, 0, 0, true, false);
        this.kind = kind;
        this.tracker = tracker;
    }
    @Override public void act() {
        switch (kind) {
            case 0: {
                ClaimantsListener tracker = this.tracker;
                // Sound and vibration play before any guard, so even a tap that ends up doing
                // nothing gives feedback.
                SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK); HapticManager.getInstance().vibrate(4);
                if (tracker.owner == null) break;
                int tx = tracker.tileX, ty = tracker.tileY;
                final MapScreen ms = MapScreen.instance;
                // Painting needs a brush preview, an interactive screen and no drag in progress.
                // Otherwise the tap ends silently.
                if (ms == null || ms.brushPreview == null || !ms.isInteractive() || ms.dragging) break;
                ColonizationMap probe = ms.world.blockedCells;
                // A negative tile coordinate or a cell that is not free land shows a toast instead
                // of painting.
                if (tx < 0 || ty < 0 || !probe.isFreeLand(tx, ty)) {
                    ms.showToast(LanguageManager.translate("colony_no_free_land")); break;
                }
                GameState gs = GameState.current();
                CountryState owner = gs.playerCountry;
                // A missing player state or a playerColorKey of -1 also ends the tap without a
                // message.
                if (owner == null || ms.playerColorKey == -1) break;
                // Close the menu's claimants callout if it is still showing
                MainMenu panel = ms.menu;
                if (panel != null && panel.claimants != null) {
                    ClaimantsListener fastForward = panel.claimants;
                    // IDLE and OUT are left alone. Any other phase is forced to OUT with progress
                    // restarted from 0.
                    if (fastForward.phase != ClaimantsListener.Phase.IDLE && fastForward.phase != ClaimantsListener.Phase.OUT) {
                        fastForward.phase = ClaimantsListener.Phase.OUT;
                        fastForward.progress = 0.0f;
                        fastForward.primary.active = false;
                        fastForward.secondary.active = false;
                    }
                }
                // The tile is stored in drawOrder and colSpan, and these fields are reset before
                // painting starts.
                ms.drawOrder = tx;
                ms.colSpan = ty;
                ms.gameState2 = null;
                ms.isBlended = false;
                ms.fadeAlpha = 0.0f;
                ms.dragDistance = 0.0f;
                Navigator.get().routeDirty = true;
                probe.dirty = false;

                // Cover the computed colony region, or only the chosen tile when the region is empty
                HashSet<Long> covered = new HashSet<>();
                ColonyRules rules = gs.colonyRules;
                // The region is computed with default rules and the flag set to true, for the
                // player's country and colour key at the tapped tile.
                ColonyRules.ColonyResult claim = rules.computeColony(gs, ms.world, owner, ms.playerColorKey, tx, ty, ColonyRules.defaults(), true, null);
                // A null or empty region falls back to the single packed tile, so painting always
                // gets at least one cell.
                if (claim.region != null && !claim.region.visited.isEmpty()) covered.addAll(claim.region.visited);
                else covered.add(MapScreen.packIntPair(tx, ty));

                int paintKey = ms.playerColorKey;
                ms.startPainting(paintKey, paintKey, "colony", covered, false, new SetListenerAdapter(ms));
                ColonyMenu ph = ms.brushPreview;
                // The preview keeps the plan startPainting priced. A second click sound plays only
                // when the preview was hidden and is now shown.
                if (!ph.visible) { SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK); ph.setVisible(true); }
                ms.cinematicLocked = true;
                ms.refreshColonyPath();
                break;
            }
            default: {
                ClaimantsListener tracker = this.tracker;
                // Only a callout that is still open or opening is collapsed, so repeated taps do
                // not restart an exit already under way.
                if (tracker.phase == ClaimantsListener.Phase.IDLE || tracker.phase == ClaimantsListener.Phase.OUT) break;
                tracker.phase = ClaimantsListener.Phase.OUT;
                tracker.progress = 0.0f;
                tracker.primary.active = false;
                tracker.secondary.active = false;
                break;
            }
        }
    }
    @Override public String getText() {
        switch (kind) {
            // Only kind 0 has its own tooltip text. Other kinds use BaseActor's text.
            case 0: return LanguageManager.translate("colony_callout_tooltip");
        }
        return super.getText();
    }
    public final int kind;
}
