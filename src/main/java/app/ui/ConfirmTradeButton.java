/*
 * Colony menu button: action 0 confirms the selected map cells as a new colony when the menu's
 * requirement is met, and any other action closes the menu. On a successful start it packs the
 * started cells into the screen's bounce set, then clears the selection, pending tiles and
 * overlay, resets both path endpoints and refreshes the colony path. A missing or unmet
 * requirement plays the denied sound and changes nothing.
 */
package app.ui;

import com.badlogic.gdx.utils.IntSet;
import app.editor.MapScreen;
import app.editor.PixelSet;
import app.game.HapticManager;
import app.game.SoundManager;
import ui.cell.BaseActor;

import java.util.HashSet;

public final class ConfirmTradeButton extends BaseActor {
    public final int actionId;
    public final ColonyMenu menu;
    public ConfirmTradeButton(ColonyMenu owner, int x, int y, int w, int h, int action) {
        super(x, y, w, h, true, true);
        this.actionId = action;
        this.menu = owner;
    }

    @Override
    public final void act() {
        final ColonyMenu owner = this.menu;

        switch (actionId) {
            case 0: {
                // A null requirement counts as unmet.
                if (owner.requirement != null && owner.requirement.isMet()) {
                    SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                    HapticManager.getInstance().vibrate(4);
                    if (owner.parentScreen != null) {
                        final MapScreen screen = owner.parentScreen.mapScreen;
                        if (screen.isColony()) {
                            final PixelSet pending = screen.selectedCells;
                            if (!pending.isEmpty()) {
                                // The region is claimed for any non-empty selection before the
                                // start is attempted, even if the start then fails.
                                screen.claimRegion(true);
                                // Uses a separate copy, so clearing selectedCells below does not
                                // empty the set that the loop reads.
                                final HashSet<Long> boundStates = new HashSet<>(pending);

                                final boolean launched = screen.startColonyWithSet(boundStates);
                                if (launched) {
                                    final int bsSize = boundStates.size();
                                    final IntSet bouncing = screen.bounceState;
                                    bouncing.ensureCapacity(bsSize);

                                    // Packs the high and low halves of each cell key into 16 bits each.
                                    for (final Long val : boundStates) {
                                        // The upper 32 bits hold x and the lower 32 bits hold y:
                                        // key (5 << 32) | 7 gives cx 5 and cy 7, packed as (5 <<
                                        // 16) | 7 = 327687.
                                        final int cx = (int) (val.longValue() >> 32);
                                        final int cy = (int) (val.longValue() & 0xFFFFFFFFL);
                                        bouncing.add(((cx & 0xFFFF) << 16) | (cy & 0xFFFF));
                                    }

                                    screen.selectedCells.clear();
                                    screen.pendingTiles.clear();
                                    screen.selectionOverlay.reset();
                                    // -1 marks that there is no path endpoint, and pathDirty makes
                                    // the path get rebuilt.
                                    screen.pathEnd = -1;
                                    screen.pathStart = -1;
                                    screen.pathDirty = true;
                                    screen.refreshColonyPath();
                                }
                            }
                        }
                    }
                } else {
                    SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
                }
                break;
            }
            default: {
                // Any non-zero action only closes the menu.
                owner.close();
                break;
            }
        }
    }
}
