/*
 * Keeps the state of a diplomacy panel for one selected nation and turns the player's pending
 * choices into game actions. Every outgoing action takes the same route: it goes through
 * actionHandler when one is set, and otherwise runs directly on the GameState singleton.
 * containsPoint widens hit testing from the panel body to its visible buttons unless the panel is
 * compact. computeRowY places rows from a stored anchor. updateInviteButton sets an invite
 * button's label, colors and tooltip from alliance leadership, war status and eligibility.
 */
package app.ui;

import app.editor.ClickListener;
import app.editor.ConfirmListener;
import app.editor.InputActionForwarderAlt;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.game.SoundManager;
import ui.cell.Button;
import ui.cell.TextButton;

import com.badlogic.gdx.graphics.Color;

import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.actions.AllianceInviteAction;
import ru.nortarex.david.cgs.game.actions.InternalPoliticsAction;
import ru.nortarex.david.cgs.game.actions.NonAggressionPactAction;
import ru.nortarex.david.cgs.game.actions.TributeAction;

public final class DiplomacyPanel3 extends Panel {

    // ── State ─────────────────────────────────────────────────────────────

    public NationInfo selectedNation;
    public CountryState country;
    public InputActionForwarderAlt actionHandler;
    public ClickListener clickListener;
    public ConfirmListener audioCue;
    /**
     * Integer.MIN_VALUE is the "no anchor" marker; while it holds, computeRowY returns -1.
     */
    public int anchorY2 = Integer.MIN_VALUE;
    public boolean enabled = false;
    public boolean compact = false;
    public float fadeAlpha = -1f;

    // Pending policy changes
    public boolean actionOneSet = false;
    public boolean actionTwoSet = false;
    public int goldTribute = 0;
    public int resourceTribute = 0;
    /**
     * If any of these six flags is set, one InternalPoliticsAction is sent that carries all the
     * policy values below together, not just the one that changed.
     */
    public boolean actionThreeSet = false;
    public boolean actionFourSet = false;
    public boolean actionFiveSet = false;
    public boolean actionSixSet = false;
    public boolean actionSevenSet = false;
    public boolean actionEightSet = false;
    /**
     * These values go into InternalPoliticsAction in this order: taxRate, artilleryLimit,
     * maxIconHeight, barWidth, artilleryBudget, scienceRate.
     */
    public int taxRate = 50;
    public int artilleryLimit = 0;
    public int artilleryBudget = 20;
    public int scienceRate = 20;
    public int maxIconHeight = 50;
    public int barWidth = 50;
    public int nuclearRowY;
    public int armor = 0;

    public long lastUpdateTime = 0;

    public int hoverIndex = 0;
    public int activeTab2 = 0;
    public int armyRowX = 0;
    public int tabWidth = 0;
    public int tabHeight = 0;
    public String tooltipText2 = null;
    public Color accentColor = UiDraw.ACCENT;

    public final Button button;
    public final TextButton secondaryButton;
    public final TextButton btnDetails;
    public final TextButton btnOk;
    public final TextButton activeIndicator;
    public final TextButton bribeButton;
    public final TextButton btnLocked;

    // Colors
    public static final Color neutralColor = UiDraw.TEXT_MUTED;
    public static final Color DISABLED_BUTTON_COLOR = UiDraw.themed("bfb3a1ff", "56565bff");
    public static final Color colorGold = Color.valueOf("d4af37ff");
    public static final Color OLIVE = Color.valueOf("57624dff");

    /** True when the point is within the panel or one of its visible buttons. */
    @Override
    public final boolean containsPoint(int x, int y) {
        // A hidden panel never reports a hit, even where one of its buttons lies.
        if (!visible) return false;
        if (super.containsPoint(x, y)) return true;
        // In compact mode only the panel body counts, so clicks on the buttons fall through.
        if (compact) return false;
        // Both edges are inclusive. A button at x=10 with width 40 accepts x from 10 to 50.
        if (btnOk != null && btnOk.visible
                && x >= btnOk.x && x <= btnOk.x + btnOk.width
                && y >= btnOk.y && y <= btnOk.y + btnOk.height) return true;
        if (btnDetails != null && btnDetails.visible
                && x >= btnDetails.x && x <= btnDetails.x + btnDetails.width
                && y >= btnDetails.y && y <= btnDetails.y + btnDetails.height) return true;
        if (activeIndicator != null && activeIndicator.visible
                && x >= activeIndicator.x && x <= activeIndicator.x + activeIndicator.width
                && y >= activeIndicator.y && y <= activeIndicator.y + activeIndicator.height) return true;
        if (bribeButton != null && bribeButton.visible
                && x >= bribeButton.x && x <= bribeButton.x + bribeButton.width
                && y >= bribeButton.y && y <= bribeButton.y + bribeButton.height) return true;
        if (btnLocked != null && btnLocked.visible
                && x >= btnLocked.x && x <= btnLocked.x + btnLocked.width
                && y >= btnLocked.y && y <= btnLocked.y + btnLocked.height) return true;
        return false;
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  APPLY PENDING ORDERS
    // ═══════════════════════════════════════════════════════════════════════

    public final void sendPendingOrders() {
        // The flags are cleared before selectedNation is checked. With no nation selected, the
        // pending policy changes are dropped rather than kept for later.
        if (actionThreeSet || actionFourSet || actionFiveSet || actionSixSet
                || actionSevenSet || actionEightSet) {
            actionThreeSet = false; actionFourSet = false; actionFiveSet = false;
            actionSixSet = false; actionSevenSet = false; actionEightSet = false;
            if (selectedNation != null) {
                CountryState pc = GameState.getInstance().playerCountry;
                // If there is no player country, the infantry and artillery targets fall back to
                // 60 and 25.
                int di = pc != null ? pc.targetInfantryPct : 60;
                int da = pc != null ? pc.targetArtilleryPct : 25;
                InternalPoliticsAction action = new InternalPoliticsAction(
                    0, selectedNation.id,
                    taxRate, artilleryLimit, maxIconHeight, barWidth,
                    artilleryBudget, scienceRate, di, da
                );
                if (actionHandler != null) actionHandler.forward(action);
                else action.execute(GameState.getInstance());
                // The apply sound plays only when a politics action was actually built and sent.
                SoundManager.getInstance().play(SoundManager.SoundEffect.UI_MODIFIER_APPLY);
            }
        }
        // This check is separate from the politics block, so one call can send both actions,
        // politics first and tribute second.
        if (actionOneSet || actionTwoSet) {
            actionOneSet = false; actionTwoSet = false;
            if (selectedNation != null) {
                TributeAction action = new TributeAction(0, selectedNation.id, goldTribute, resourceTribute);
                if (actionHandler != null) actionHandler.forward(action);
                else action.execute(GameState.getInstance());
            }
        }
    }

    /** Sends an alliance invite, shows a confirmation and refreshes. */
    public final void sendAllianceInvite(int targetId, String allianceName, String initialLeader) {
        // The sender is the current playerId taken from GameState.
        AllianceInviteAction action = new AllianceInviteAction(GameState.getInstance().playerId, allianceName, targetId, initialLeader);
        if (actionHandler != null) actionHandler.forward(action);
        else action.execute(GameState.getInstance());
        // The confirmation is shown whatever the action's outcome, because nothing from forward or
        // execute is checked.
        showMessage(LanguageManager.translate("dip_invite_sent"), Color.GREEN);
        refresh();
    }

    /** Y of the row below the anchor, or -1 when no anchor is set; the card height is skipped in policy view. */
    public final int computeRowY(boolean isPolicy) {
        // Example: with anchor 100, card height 80, body line height 20 and a scaled gap of 4, the
        // result is 204 outside policy view and 124 in policy view.
        if (anchorY2 == Integer.MIN_VALUE) return -1;
        int y = anchorY2;
        if (!isPolicy) y += getCardHeight();
        y += getBodyLineHeight();
        y += UiDraw.scale(4);
        return y;
    }

    /**
     * This is the same forward-or-execute route as the typed senders, for callers that already
     * hold an action.
     */
    public final void dispatchAction(InputAction action) {
        if (actionHandler != null) actionHandler.forward(action);
        else action.execute(GameState.getInstance());
    }

    public final void updateInviteButton(TextButton btn, GameState gs, CountryState target, boolean atWar, int allianceKind) {
        if (btn == null) return;
        btn.visible = true;
        // Only allianceKind 0 uses the alliance keys and olive fill; any other value uses the
        // economic keys and gold fill with dark text.
        boolean isA = allianceKind == 0;
        Color allyColor = isA ? OLIVE : colorGold;
        Color allyText  = isA ? Color.WHITE : UiDraw.TEXT_DARK;

        String allyBase = isA ? "dip_alliance" : "dip_econ";
        String allyTip  = isA ? "tt_dip_alliance_invite" : "tt_dip_econ_invite";

        // Shared leadership is checked first, so it wins over war. Only the manage branch sets the
        // tooltip to the blocs text. The war branch leaves btn.text as it was.
        if (AllianceHelper.sameLeader(target, country, allianceKind)) {
            btn.text2 = LanguageManager.translate(isA ? "alliance_manage_title" : "dip_econ_manage");
            btn.fillColor = allyColor;
            btn.textColor = allyText;
            btn.text = LanguageManager.translate("tt_dip_blocs");
        } else if (atWar) {
            btn.text2 = LanguageManager.translate(allyBase + "_invite") + " (" + LanguageManager.translate("dip_war_status") + ")";
            btn.fillColor = DISABLED_BUTTON_COLOR;
            btn.textColor = neutralColor;
        } else {
            // Determine if this is a standard invite, a poach or a request to join their alliance
            String targetAlliance = AllianceHelper.getLeaderName(allianceKind, target);
            String myAlliance = AllianceHelper.getLeaderName(allianceKind, country);
            // Suffix choice: both sides led gives "_poach"; only the player's side led gives
            // "_join_their"; otherwise it stays "_invite". Example: target unled and player led
            // gives key "dip_alliance_join_their" for kind 0.
            String suffix = "_invite";
            if (targetAlliance != null && myAlliance != null) suffix = "_poach";
            else if (targetAlliance == null && myAlliance != null) suffix = "_join_their";

            AllianceHelper.AllianceResult result = AllianceHelper.checkAllianceEligibility(gs, country, target, allianceKind);
            boolean eligible = result.allowed;
            // The tooltip embeds either the acceptance text or the refusal reason from
            // describeAllianceReason, marked up according to eligibility.
            btn.text = LanguageManager.format(allyTip, Tooltip.linkMarkup(eligible
                ? LanguageManager.translate("dip_invite_will_accept")
                : LanguageManager.format("dip_invite_refuses", AllianceHelper.describeAllianceReason(result)), eligible));
            if (eligible) {
                btn.text2 = LanguageManager.translate(allyBase + suffix);
                btn.fillColor = allyColor;
                btn.textColor = allyText;
            } else if (result.minLevel > 0) {
                btn.text2 = LanguageManager.format(allyBase + "_need", result.minLevel);
                btn.fillColor = DISABLED_BUTTON_COLOR;
                btn.textColor = neutralColor;
            } else {
                btn.text2 = LanguageManager.translate(allyBase + suffix);
                btn.fillColor = DISABLED_BUTTON_COLOR;
                btn.textColor = neutralColor;
            }
        }
    }

    public final void sendNonAggressionPact(boolean sign) {
        // Nothing is sent without a selected nation. The sign flag is passed straight through to
        // the pact action.
        if (selectedNation == null) return;
        NonAggressionPactAction action = new NonAggressionPactAction(GameState.getInstance().playerId, selectedNation.id, sign);
        if (actionHandler != null) actionHandler.forward(action);
        else action.execute(GameState.getInstance());
    }
}
