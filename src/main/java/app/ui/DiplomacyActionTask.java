/*
 * Dispatches one diplomacy panel button, chosen by actionId, against the panel's selected nation
 * and its CountryState. Each case takes the player's country from the GameState singleton and
 * checks its preconditions. It then either shows a red message with the denied sound, opens a
 * confirmation or selection on the MapScreen whose callbacks do the work, submits an action, or
 * switches which panel is visible. Tasks built here can come back into this class with another id,
 * as case 9 creates case 21, so each id's meaning must stay fixed. Unknown ids run the panel's
 * fallbackAction.
 */
package app.ui;

import app.editor.MapScreen;
import app.editor.MiscActionTask;
import app.editor.NationInfo;
import app.editor.DeferredActionTask;
import app.game.SoundManager;

import com.badlogic.gdx.graphics.Color;

import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.EpochManager;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.WarBalance;
import ru.nortarex.david.cgs.game.actions.AllianceInviteAction;
import ru.nortarex.david.cgs.game.actions.CallAlliesAction;
import ru.nortarex.david.cgs.game.actions.CedeLandAction;
import ru.nortarex.david.cgs.game.actions.IntegrateVassalAction;
import ru.nortarex.david.cgs.game.actions.NonAggressionPactAction;
import ru.nortarex.david.cgs.game.actions.PuppetAction;
import app.editor.DiplomacyController;

public final class DiplomacyActionTask implements Runnable {
    public final int actionId;
    public final DiplomacyPanel3 screen;

    public DiplomacyActionTask(DiplomacyPanel3 screen, int actionId) {
        this.actionId = actionId;
        this.screen = screen;
    }

    @Override
    public final void run() {
        DiplomacyPanel3 diplomacyPanel3 = this.screen;
        boolean canPuppet = false;
        switch (actionId) {
            case 0:
                // A country that is already a puppet cannot be puppeted again, and a border
                // conflict between the pair also blocks the attempt.
                if (diplomacyPanel3.country == null || diplomacyPanel3.selectedNation == null || diplomacyPanel3.country.isPuppet()) {
                    return;
                }
                GameState instance = GameState.getInstance();
                if (instance.warManager.hasBorder(diplomacyPanel3.selectedId, diplomacyPanel3.selectedNation.id)) {
                    diplomacyPanel3.showMessage(LanguageManager.translate("dip_war_status"), Color.RED);
                    return;
                }
                CountryState country = instance.playerCountry;
                ConcurrentHashMap<String, CountryState> concurrentHashMap = instance.countries;
                // Alliance strength of the player and of the target, both computed over the full
                // countries map. The player's value must exceed twice the target's on the
                // relation-based route.
                int strongmanArmy = DiplomacyPanel3.calculateAllianceStrength(country, concurrentHashMap);
                int calculateAllianceStrength = DiplomacyPanel3.calculateAllianceStrength(diplomacyPanel3.country, concurrentHashMap);
                // The required AI relation shrinks as the epoch speed multiplier grows: a
                // multiplier of 1 needs 90, and a multiplier of 2 needs 45.
                float strongmanArmy2 = 90.0f / EpochManager.getInstance().getSpeedMultiplier();
                CountryState nation = country;
                CountryState puppet = diplomacyPanel3.country;
                // The target's total strength divided by the player's, with the divisor clamped to
                // at least 1 so a zero-strength player cannot cause division by zero. With no
                // player country the ratio is 1. Example: target 700 against player 200 gives 3.5,
                // which is above 3, so the target counts as dominant.
                float ratio = (nation == null || puppet == null) ? 1.0f : (float) puppet.calculateTotalStrength() / Math.max(1, nation.calculateTotalStrength());
                boolean dominantAlly = ratio > 3.0f;
                // Influence route: a target that is not dominant, and whose influence value for
                // the player meets the WarBalance requirement, skips the relation and strength
                // test.
                if (nation != null && !dominantAlly && puppet.getInfluence(nation.getName()) >= WarBalance.requiredPuppetInfluence(nation, puppet)) {
                    canPuppet = true;
                }
                // A dominant target is refused unless the relation reaches the threshold and the
                // player's alliance strength is more than twice the target's.
                if (dominantAlly && (!(diplomacyPanel3.getAiRelation() >= strongmanArmy2) || strongmanArmy <= calculateAllianceStrength * 2)) {
                    diplomacyPanel3.showMessage(LanguageManager.translate("dip_puppet_too_strong"), Color.RED);
                    return;
                }
                // Without the influence route, both tests must pass. The message names the failing
                // test, checking the relation first.
                if (!canPuppet && (!(diplomacyPanel3.getAiRelation() >= strongmanArmy2) || strongmanArmy <= calculateAllianceStrength * 2)) {
                    if (diplomacyPanel3.getAiRelation() < strongmanArmy2) {
                        diplomacyPanel3.showMessage(LanguageManager.translate("dip_msg_req_90"), Color.RED);
                        return;
                    } else {
                        diplomacyPanel3.showMessage(LanguageManager.translate("dip_msg_must_2x"), Color.RED);
                        return;
                    }
                }
                PuppetAction action = new PuppetAction(instance.localPlayerId, diplomacyPanel3.selectedNation.name);
                // With no actionHandler, the action runs directly on the local game state;
                // otherwise it is queued. The success message is shown either way, without
                // checking the action's outcome.
                if (diplomacyPanel3.actionHandler != null) {
                    diplomacyPanel3.actionHandler.submit(action);
                } else {
                    action.execute(instance);
                }
                diplomacyPanel3.showMessage(LanguageManager.translate("dip_msg_puppet_est"), Color.GREEN);
                diplomacyPanel3.refresh();
                return;
            case 1:
                if (diplomacyPanel3.selectedNation != null && diplomacyPanel3.selectedId != -1 && diplomacyPanel3.country != null && GameState.getInstance().playerCountry != null) {
                    CountryState proxySponsor = GameState.getInstance().playerCountry;
                    // A proxy war needs the target's influence value for the player to be at least
                    // 30. The war itself is left to proxyWarAction, and a null action makes the
                    // button do nothing.
                    if (diplomacyPanel3.country.getInfluence(proxySponsor.getName()) >= 30) {
                        if (diplomacyPanel3.proxyWarAction != null) {
                            diplomacyPanel3.proxyWarAction.run();
                            return;
                        }
                        return;
                    } else {
                        diplomacyPanel3.showMessage(LanguageManager.translate("proxy_war_not_enough_influence"), Color.RED);
                        return;
                    }
                }
                return;
            case 2:
                if (diplomacyPanel3.country == null || diplomacyPanel3.selectedNation == null) {
                    return;
                }
                GameState instance2 = GameState.getInstance();
                CountryState country2 = instance2.playerCountry;
                // Only the player's own puppet can be integrated: the target must be a puppet
                // whose master name equals the player's name.
                if (country2 == null || !diplomacyPanel3.country.isPuppet() || !country2.getName().equals(diplomacyPanel3.country.getPuppetMasterName())) {
                    return;
                }
                // Liberty desire of 50 or more blocks integration. The message shows the value
                // truncated to an int, so 57.8 displays as 57.
                if (diplomacyPanel3.country.getLibertyDesire() >= 50.0f) {
                    diplomacyPanel3.showMessage(LanguageManager.format("dip_vassal_msg_ld_blocked", (int) diplomacyPanel3.country.getLibertyDesire()), Color.RED);
                    SoundManager.instance().play(SoundManager.SoundEffect.DENIED);
                    return;
                }
                String str = diplomacyPanel3.selectedNation.name;
                // At a support score of 100 or more, integration is finished through a
                // confirmation whose OK runs DeferredActionTask with code 1, and without a map board
                // nothing happens. Below 100, the player invests instead.
                if (diplomacyPanel3.computeSupportScore(country2) >= 100.0f) {
                    MapScreen integrateScreen = MapScreen.instance;
                    if (integrateScreen != null && integrateScreen.board != null) {
                        integrateScreen.board.show(LanguageManager.translate("dip_vassal_confirm_integrate_title"), LanguageManager.format("dip_vassal_confirm_integrate_msg", diplomacyPanel3.selectedNation.getDisplayName()), LanguageManager.translate("menu_ok"), LanguageManager.translate("menu_cancel"), new DeferredActionTask(diplomacyPanel3, 1, str), new MiscActionTask(7));
                        return;
                    }
                    return;
                }
                long goldCost = WarBalance.integrationGoldCost(diplomacyPanel3.country);
                long pointCost = WarBalance.integrationPointCost(country2, diplomacyPanel3.country);
                // Both gold and diplomacy points must cover their costs. The investment goes out
                // as an IntegrateVassalAction, and nothing is deducted here.
                if (country2.getGold() >= goldCost && country2.diplomacyPoints >= pointCost) {
                    diplomacyPanel3.sendAction(new IntegrateVassalAction(instance2.localPlayerId, str, 0));
                    diplomacyPanel3.showMessage(LanguageManager.translate("dip_vassal_msg_invested"), Color.GREEN);
                    diplomacyPanel3.refresh();
                    return;
                } else {
                    diplomacyPanel3.showMessage(LanguageManager.translate("dip_vassal_msg_no_funds"), Color.RED);
                    SoundManager.instance().play(SoundManager.SoundEffect.DENIED);
                    return;
                }
            case 3:
                // Cases 3 and 4 pass true and false to the same primary choice handler. Cases 22
                // and 23 do the same for the secondary handler.
                DiplomacyPanel3.applyPrimaryChoice(diplomacyPanel3, true);
                return;
            case 4:
                DiplomacyPanel3.applyPrimaryChoice(diplomacyPanel3, false);
                return;
            case 5:
                // Toggling confirmed also resets the gift form to 25 and the first resource, then
                // rebuilds the content so the form shows those defaults.
                diplomacyPanel3.confirmed = !diplomacyPanel3.confirmed;
                diplomacyPanel3.giftAmount = 25;
                diplomacyPanel3.resourceIndex = 0;
                diplomacyPanel3.rebuildContent();
                return;
            case 6:
                // Cases 6 and 7 only forward to the panel's callbacks when a nation pair is
                // selected. A null callback leaves the button inert.
                if (diplomacyPanel3.selectedNation != null && diplomacyPanel3.selectedId != -1 && diplomacyPanel3.clickListener != null) {
                    diplomacyPanel3.clickListener.run();
                    return;
                }
                return;
            case 7:
                if (diplomacyPanel3.selectedNation != null && diplomacyPanel3.selectedId != -1 && diplomacyPanel3.audioCue != null) {
                    diplomacyPanel3.audioCue.run();
                    return;
                }
                return;
            case 8:
                if (diplomacyPanel3.country == null || diplomacyPanel3.selectedNation == null) {
                    return;
                }
                GameState instance3 = GameState.getInstance();
                CountryState country3 = instance3.playerCountry;
                if (country3 == null) {
                    return;
                }
                // pulloutBlockReason gives a translation key when leaving is forbidden, or null
                // when it is allowed. A non-null reason takes priority over an influence shortfall
                // in the message at the end.
                String translationKey = AllianceHelper.pulloutBlockReason(instance3, country3, diplomacyPanel3.country);
                int influence = diplomacyPanel3.country.getInfluence(country3.getName());
                int requiredInfluence = AllianceHelper.pulloutInfluenceCost(diplomacyPanel3.country);
                // Leaving requires no block reason and influence at least equal to the bloc's
                // pullout cost. Without a map board, the pullout runs immediately with no
                // confirmation.
                if (translationKey == null && influence >= requiredInfluence) {
                    String str2 = diplomacyPanel3.selectedNation.name;
                    AllianceActionTask pulloutTask = new AllianceActionTask(diplomacyPanel3, instance3, str2);
                    MapScreen pulloutScreen = MapScreen.instance;
                    if (pulloutScreen != null && pulloutScreen.board != null) {
                        CountryState currentBloc = AllianceHelper.getBlocLeader(diplomacyPanel3.country);
                        pulloutScreen.board.show(LanguageManager.format("dip_pullout_confirm_title", diplomacyPanel3.selectedNation.getDisplayName()), LanguageManager.format("dip_pullout_confirm_desc", requiredInfluence, AllianceInviteAction.blocTitle(AllianceHelper.getBlocLeader(diplomacyPanel3.country), 0), 730, currentBloc != null ? currentBloc.getLocalizedName() : ""), LanguageManager.translate("menu_ok"), LanguageManager.translate("menu_cancel"), pulloutTask, new MiscActionTask(5));
                        return;
                    } else {
                        pulloutTask.run();
                        return;
                    }
                }
                // Example: a cost of 40 with influence 25 formats dip_pullout_no_influence with 40
                // and then 25.
                diplomacyPanel3.showMessage(translationKey != null ? LanguageManager.translate(translationKey) : LanguageManager.format("dip_pullout_no_influence", Integer.valueOf(requiredInfluence), Integer.valueOf(influence)), Color.RED);
                SoundManager.instance().play(SoundManager.SoundEffect.DENIED);
                return;
            case 9:
                if (diplomacyPanel3.country == null || diplomacyPanel3.selectedNation == null || diplomacyPanel3.selectedId == -1) {
                    return;
                }
                GameState instance4 = GameState.getInstance();
                CountryState player = instance4.playerCountry;
                if (player == null) {
                    return;
                }
                // An ongoing border conflict between the pair rules out both signing and breaking
                // a pact.
                if (instance4.warManager.hasBorder(diplomacyPanel3.selectedId, diplomacyPanel3.selectedNation.id)) {
                    diplomacyPanel3.showMessage(LanguageManager.translate("dip_war_status"), Color.RED);
                    SoundManager.instance().play(SoundManager.SoundEffect.DENIED);
                    return;
                }
                int turn = instance4.day;
                // A pact in either direction turns the button into a break. Confirming comes back
                // into this class as case 21. Without a map board, nothing happens.
                if (player.hasNonAggressionPactWith(diplomacyPanel3.selectedNation.name, turn) || diplomacyPanel3.country.hasNonAggressionPactWith(player.getName(), turn)) {
                    MapScreen pactScreen = MapScreen.instance;
                    if (pactScreen != null && pactScreen.board != null) {
                        pactScreen.board.show(LanguageManager.translate("dip_pact_break_confirm_title"), LanguageManager.format("dip_pact_break_confirm_desc", diplomacyPanel3.selectedNation.getDisplayName()), LanguageManager.translate("menu_ok") != null ? LanguageManager.translate("menu_ok") : "OK", LanguageManager.translate("menu_cancel") != null ? LanguageManager.translate("menu_cancel") : "Cancel", new DiplomacyActionTask(diplomacyPanel3, 21), new MiscActionTask(4));
                        return;
                    }
                    return;
                } else if (diplomacyPanel3.country.isInSameAlliance(player.getName(), instance4.countries)) {
                    return;
                } else {
                    // Signing needs an AI relation of at least 30 and enough diplomacy points to
                    // meet signCost. v0(false) then signs, and the success message follows without
                    // checking the result.
                    if (diplomacyPanel3.getAiRelation() < 30) {
                        diplomacyPanel3.showMessage(LanguageManager.format("dip_pact_msg_low_rel", 30), Color.RED);
                        SoundManager.instance().play(SoundManager.SoundEffect.DENIED);
                        return;
                    } else if (player.getDiplomacyPoints() < NonAggressionPactAction.signCost(player)) {
                        diplomacyPanel3.showMessage(LanguageManager.translate("dip_need_more_points_hint"), Color.RED);
                        SoundManager.instance().play(SoundManager.SoundEffect.DENIED);
                        return;
                    } else {
                        diplomacyPanel3.v0(false);
                        diplomacyPanel3.showMessage(LanguageManager.translate("dip_pact_msg_signed"), Color.GREEN);
                        diplomacyPanel3.refresh();
                        return;
                    }
                }
            case 10:
                // Allies are called only through the action queue, so with no actionHandler the
                // button does nothing.
                if (diplomacyPanel3.selectedNation != null && diplomacyPanel3.selectedId != -1 && diplomacyPanel3.actionHandler != null) {
                    diplomacyPanel3.actionHandler.submit(new CallAlliesAction(GameState.getInstance().localPlayerId, diplomacyPanel3.selectedNation.name));
                    diplomacyPanel3.showMessage(LanguageManager.translate("dip_msg_calling_allies"), Color.GREEN);
                    return;
                }
                return;
            case 11:
                // joinWarTarget must name a country in the countries map, and an unknown name ends
                // silently. With no map board, the join runs without confirmation.
                if (diplomacyPanel3.selectedNation == null || diplomacyPanel3.joinWarTarget == null) {
                    return;
                }
                GameState instance5 = GameState.getInstance();
                CountryState country4 = instance5.countries.get(diplomacyPanel3.joinWarTarget);
                if (country4 != null) {
                    NationInfo nation2 = diplomacyPanel3.selectedNation;
                    String str3 = nation2.name;
                    String targetName = diplomacyPanel3.joinWarTarget;
                    MapScreen joinScreen = MapScreen.instance;
                    JoinAllianceTask joinTask = new JoinAllianceTask(diplomacyPanel3, instance5, str3, targetName, 0);
                    if (joinScreen != null && joinScreen.board != null) {
                        joinScreen.board.show(LanguageManager.format("alliance_confirm_join_title", nation2.getDisplayName()), LanguageManager.format("alliance_confirm_join_desc", country4.getLocalizedName()), LanguageManager.translate("menu_ok"), LanguageManager.translate("menu_cancel"), joinTask, new MiscActionTask(6));
                        return;
                    } else {
                        joinTask.run();
                        return;
                    }
                }
                return;
            case 12:
                if (diplomacyPanel3.country == null || diplomacyPanel3.selectedNation == null) {
                    return;
                }
                CountryState viewer = GameState.getInstance().playerCountry;
                // When no id is set, or the selected nation's key differs from selectedId, and the
                // viewer shares no bloc with the target, the foreign alliance tab 1 opens instead.
                if ((diplomacyPanel3.selectedId == -1 || diplomacyPanel3.selectedNation.id != diplomacyPanel3.selectedId) && !AllianceHelper.sharesBloc(viewer, diplomacyPanel3.country)) {
                    DiplomacyPanel3.showForeignTab(diplomacyPanel3, 1);
                    return;
                } else if (diplomacyPanel3.confirmDialog != null) {
                    // the callback belongs to a map screen; open the alliance panel there
                    MapScreen allianceScreen = diplomacyPanel3.confirmDialog.owner;
                    // closeOverlays runs before showTab, so the alliance tab opens with other
                    // overlays hidden. It runs even when buildPanel is null.
                    allianceScreen.closeOverlays();
                    if (allianceScreen.buildPanel != null) {
                        allianceScreen.buildPanel.showTab(1);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case 13:
                if (diplomacyPanel3.selectedNation != null && diplomacyPanel3.confirmDialog != null) {
                    NationInfo selected = diplomacyPanel3.selectedNation;
                    String targetColorKey = selected.name;
                    MapScreen focusScreen = diplomacyPanel3.confirmDialog.owner;
                    focusScreen.closeOverlays();
                    if (focusScreen.buildPanel != null) {
                        AllianceView allianceView = focusScreen.buildPanel;
                        // The country name is stored before the tab opens, and focusPending with
                        // focusMode 1 are set right after showTab(0).
                        allianceView.focusCountryName = targetColorKey;
                        allianceView.showTab(0);
                        allianceView.focusPending = true;
                        allianceView.focusMode = 1;
                        return;
                    }
                    return;
                }
                return;
            case 14:
                DiplomacyController controller = DiplomacyController.getInstance();
                if (controller != null) {
                    // Cases 14 and 15 keep the diplomacy controller and gameScreen exclusive:
                    // showing one hides the other, while hiding one leaves the other unchanged.
                    controller.setShown(!controller.shown);
                    if (controller.shown && diplomacyPanel3.gameScreen != null) {
                        diplomacyPanel3.gameScreen.setShown(false);
                        return;
                    }
                    return;
                }
                return;
            case 15:
                if (diplomacyPanel3.gameScreen != null) {
                    diplomacyPanel3.gameScreen.setShown(!diplomacyPanel3.gameScreen.shown);
                    if (diplomacyPanel3.gameScreen.shown) {
                        DiplomacyController otherController = DiplomacyController.getInstance();
                        if (otherController != null) {
                            otherController.setShown(false);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 16:
                // Creates the BalanceMath singleton on first use. needsRefresh is set only when
                // the panel was hidden, so reopening recomputes but a repeat click while it is
                // shown does not. The diplomacy panel and controller are hidden afterwards.
                if (BalanceMath.instance == null) {
                    BalanceMath.instance = new BalanceMath();
                }
                BalanceMath balanceMath = BalanceMath.instance;
                if (balanceMath != null) {
                    if (balanceMath == null) {
                        BalanceMath.instance = new BalanceMath();
                    }
                    BalanceMath balanceMath2 = BalanceMath.instance;
                    if (!balanceMath2.shown) {
                        balanceMath2.needsRefresh = true;
                    }
                    balanceMath2.setShown(true);
                    diplomacyPanel3.setShown(false);
                    DiplomacyController controller2 = DiplomacyController.getInstance();
                    if (controller2 != null) {
                        controller2.setShown(false);
                        return;
                    }
                    return;
                }
                return;
            case 17:
                MapScreen overviewScreen = MapScreen.instance;
                // Shows the overview panel and hides the diplomacy panel, the controller and
                // gameScreenPanel. Nothing changes when the map screen has no overview panel.
                if (overviewScreen != null && overviewScreen.overviewPanel != null) {
                    overviewScreen.overviewPanel.setShown(true);
                    diplomacyPanel3.setShown(false);
                    DiplomacyController controller3 = DiplomacyController.getInstance();
                    if (controller3 != null) {
                        controller3.setShown(false);
                    }
                    if (overviewScreen.gameScreenPanel != null) {
                        overviewScreen.gameScreenPanel.setShown(false);
                        return;
                    }
                    return;
                }
                return;
            case 18:
                MapScreen claimScreen = MapScreen.instance;
                if (claimScreen != null && diplomacyPanel3.selectedNation != null && diplomacyPanel3.selectedId != -1) {
                    if (claimScreen.board != null) {
                        claimScreen.board.dismiss();
                    }
                    // Any open board dialog is dismissed first. The selection runs in claim mode,
                    // from selectedId toward the target's key, on a new HashSet copy of
                    // claimedProvinces rather than the panel's own set.
                    claimScreen.openProvinceSelection(diplomacyPanel3.selectedId, diplomacyPanel3.selectedNation.id, "claim", new HashSet<>(diplomacyPanel3.claimedProvinces), false, new OwnerStore(diplomacyPanel3));
                    return;
                }
                return;
            case 19:
                MapScreen reasonScreen = MapScreen.instance;
                if (reasonScreen != null && reasonScreen.textInputDialog != null) {
                    ConfirmDialog board = reasonScreen.board;
                    if (board != null) {
                        reasonScreen.board.dismiss();
                    }
                    String reasonTitle = LanguageManager.translate("jw_goal_reason_title");
                    // A translation counts as missing when translate returns null or the key
                    // itself. The title then falls back to English text, and the hint falls back
                    // to an empty string.
                    if (reasonTitle == null || reasonTitle.equals("jw_goal_reason_title")) {
                        reasonTitle = "Reason for war";
                    }
                    String reasonDesc = LanguageManager.translate("jw_goal_reason_hint");
                    if (reasonDesc == null || reasonDesc.equals("jw_goal_reason_hint")) {
                        reasonDesc = "";
                    }
                    // The input dialog starts with the current warGoalReason. CustomNameListener
                    // receives what the user enters, and nothing opens without a textInputDialog.
                    reasonScreen.textInputDialog.open(reasonTitle, diplomacyPanel3.filter, reasonDesc, new CustomNameListener(diplomacyPanel3));
                    return;
                }
                return;
            case 20:
                // -1 is passed where the justification path in DeclareWarTask passes the target's
                // key.
                diplomacyPanel3.resetFilter(-1);
                return;
            case 21:
                // Reached from the pact-break confirmation of case 9. v0(true) breaks the pact,
                // and the message and refresh follow without checking the result.
                diplomacyPanel3.v0(true);
                diplomacyPanel3.showMessage(LanguageManager.translate("dip_pact_msg_broken"), Color.RED);
                diplomacyPanel3.refresh();
                return;
            case 22:
                DiplomacyPanel3.applySecondaryChoice(diplomacyPanel3, true);
                return;
            case 23:
                DiplomacyPanel3.applySecondaryChoice(diplomacyPanel3, false);
                return;
            case 24:
                if (diplomacyPanel3.country == null || diplomacyPanel3.selectedNation == null) {
                    DiplomacyPanel3.showForeignTab(diplomacyPanel3, 0);
                    return;
                }
                GameState gs = GameState.getInstance();
                CountryState ownCountry = gs.playerCountry;
                // Without a matching pair, the foreign tab 0 opens unless the target is an ally in
                // the player's alliance. This line reads ownCountry with no null check.
                if ((diplomacyPanel3.selectedId == -1 || diplomacyPanel3.selectedNation.id != diplomacyPanel3.selectedId) && !(diplomacyPanel3.country.isAlly() && ownCountry.isInSameAlliance(diplomacyPanel3.selectedNation.name, gs.countries))) {
                    DiplomacyPanel3.showForeignTab(diplomacyPanel3, 0);
                    return;
                } else if (diplomacyPanel3.confirmDialog != null) {
                    MapScreen ownAllianceScreen = diplomacyPanel3.confirmDialog.owner;
                    ownAllianceScreen.closeOverlays();
                    if (ownAllianceScreen.buildPanel != null) {
                        ownAllianceScreen.buildPanel.showTab(0);
                        return;
                    }
                    return;
                } else if (diplomacyPanel3.alliancePanelAction != null) {
                    diplomacyPanel3.alliancePanelAction.run();
                    return;
                } else {
                    return;
                }
            case 25:
                if (diplomacyPanel3.country == null || diplomacyPanel3.selectedNation == null || diplomacyPanel3.selectedId == -1) {
                    return;
                }
                GameState instance6 = GameState.getInstance();
                CountryState cedingPlayer = instance6.playerCountry;
                // canCedeTo ends the action silently when it fails. Only a diplomacy point
                // shortfall against dpCost produces a message.
                if (cedingPlayer == null || !CedeLandAction.canCedeTo(instance6, cedingPlayer, diplomacyPanel3.country)) {
                    return;
                }
                if (cedingPlayer.diplomacyPoints < CedeLandAction.dpCost(cedingPlayer)) {
                    diplomacyPanel3.showMessage(LanguageManager.translate("dip_cede_msg_no_dp"), Color.RED);
                    SoundManager.instance().play(SoundManager.SoundEffect.DENIED);
                    return;
                }
                MapScreen cedeScreen = MapScreen.instance;
                if (cedeScreen != null) {
                    NationInfo target = diplomacyPanel3.selectedNation;
                    // The selection is opened with the target's key first and selectedId second,
                    // the reverse of case 18, in ally_cede mode with no preselected provinces.
                    // CedeLandCallback receives the target's name.
                    cedeScreen.openProvinceSelection(target.id, diplomacyPanel3.selectedId, "ally_cede", null, false, new CedeLandCallback(diplomacyPanel3, target.name));
                    return;
                }
                return;
            case 26:
                // Opens the info panel for the target country, and does nothing when the map
                // screen or its countryInfoPanel is missing.
                if (diplomacyPanel3.country != null) {
                    MapScreen infoScreen = MapScreen.instance;
                    if (infoScreen != null && infoScreen.countryInfoPanel != null) {
                        infoScreen.countryInfoPanel.showCountry(diplomacyPanel3.country);
                        return;
                    }
                    return;
                }
                return;
            default:
                // Any id not handled above goes to fallbackAction, and a null fallback leaves the
                // click without effect.
                if (diplomacyPanel3.fallbackAction != null) {
                    diplomacyPanel3.fallbackAction.run();
                    return;
                }
                return;
        }
    }
}
