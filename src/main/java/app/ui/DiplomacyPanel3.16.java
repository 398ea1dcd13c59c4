/*
 * Rebuilds the diplomacy panel's buttons for the currently selected nation: every call to
 * refresh() sets each button's visibility, label (text2), tooltip (text) and colours. It reads the
 * GameState singleton and its player, plus the panel's selected NationInfo and its CountryState.
 * There are three paths: nothing selected; the player's own nation, which offers bloc management
 * and loads policy values; and a foreign nation, where each action is judged on war status, pacts,
 * truces, influence and diplomacy-point cost. The flag fields (actionOneSet … actionEightSet)
 * protect values the player is editing from being overwritten. The method finishes with
 * layoutWidgets() so placement matches the visibility just chosen.
 */
package app.ui;

import app.draw.ImageAssets;
import app.editor.InputActionForwarderAlt;
import app.editor.LayoutMath;
import app.editor.NationInfo;
import app.editor.UiDraw;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.EpochManager;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.SupportCalc;
import ru.nortarex.david.cgs.game.UprisingHelper;
import ru.nortarex.david.cgs.game.WarBalance;
import ui.cell.Button;
import ui.cell.TextButton;

import java.util.ArrayList;
import ru.nortarex.david.cgs.game.actions.AllianceInviteAction;
import ru.nortarex.david.cgs.game.actions.CallAlliesAction;
import ru.nortarex.david.cgs.game.actions.CedeLandAction;
import ru.nortarex.david.cgs.game.actions.JoinAllyWarAction;
import ru.nortarex.david.cgs.game.actions.JustifyWarAction;
import ru.nortarex.david.cgs.game.actions.NonAggressionPactAction;

/**
 * Holds the selected target, the player-side colour key, in-progress edit values with their guard
 * flags, and one final button per diplomatic action; refresh() is the single place that restyles
 * those buttons from game state.
 */
public final class DiplomacyPanel3 extends Panel {
    /** Text color used on unavailable actions. */
    public static final Color            neutralColor        = UiDraw.mutedText;
    /** Muted disabled-button color. */
    public static final Color DISABLED_BUTTON_COLOR = UiDraw.pairColor("bfb3a1ff", "56565bff");
    /** Gold accent color. */
    public static final Color               colorGold = Color.valueOf("d4af37ff");
    /** Olive green for the military bloc and call-allies buttons. */
    public static final Color               OLIVE = Color.valueOf("57624dff");
    /** Strong blue for the puppet action. */
    public static final Color               BLUE = Color.valueOf("1e3a8aff");
    /** Purple for espionage/intel actions. */
    public static final Color         colorPurple = Color.valueOf("4c1d95ff");
    /** Dark green for support actions. */
    public static final Color         FOREST_GREEN = Color.valueOf("2d6a4fff");
    /** Success green for relation improvement and ceding land. */
    public static final Color              GREEN = Color.valueOf("1b8a4eff");
    /** Color of the sign-pact button. */
    public static final Color NEUTRAL = UiDraw.accentText;
    /** Color of the break-pact button. */
    public static final Color GREY_BROWN = UiDraw.pairColor("665a47ff", "b0acb8ff");
    /** Maroon for covert actions: regime change, uprising and pull-out. */
    public static final Color MAROON = UiDraw.pairColor("7a1f4bff", "8f2c5bff");

    public int buttonHeight;

    /** Name of the ally at war with the selected nation, or {@code null} when there is none. */
    public String            joinWarTarget;

    /**
     * Nation whose actions are shown; when it or country is null, refresh() only resets the title
     * and re-enables the buttons.
     */
    public NationInfo selected;
    /**
     * Game-side state of the selected nation; refresh() reads strength, influence, puppet,
     * alliance and pact data from it and assumes it belongs to selected.
     */
    public CountryState country;

    public InputActionForwarderAlt mapRef;

    public  boolean dirty;
    public int     cachedHeight = Integer.MIN_VALUE;

    public String            detailText;
    public int               buttonHeight3;

    public String title = null;
    public BitmapFont font = null;
    /**
     * Colour key used as the player's side in the war and truce lookups, and compared with
     * selected.colorKey to detect the own nation; -1 means no key, so the own-nation path is never
     * taken.
     */
    public int selectedId = -1;
    /**
     * When true, the espionage button is drawn in its active, selected state and no cost is shown.
     */
    public boolean enabled = false;
    public boolean clickPending = false;
    public int cropX = 0;
    public int cropY = 0;
    public float dragStartX = -1.0F;
    public float fadeAlpha = -1.0F;
    /**
     * Guard flags for the tribute percentages; while set, refresh() keeps the panel's goldTribute
     * and resourceTribute rather than reloading them from the puppet.
     */
    public boolean actionOneSet = false;
    public boolean actionTwoSet = false;
    public int goldTribute = 0;
    public int resourceTribute = 0;
    /**
     * Guard flags for the six policy rates below, in the same order (tax, conscription, social
     * security, science, military, nuclear); while a flag is set, that rate keeps the player's
     * pending edit.
     */
    public boolean actionThreeSet = false;
    public boolean actionFourSet = false;
    public boolean actionFiveSet = false;
    public boolean actionSixSet = false;
    public boolean actionSevenSet = false;
    public boolean actionEightSet = false;
    /**
     * Starting values only; on every own-nation refresh each rate is replaced by the player's
     * matching target unless its guard flag is set.
     */
    public int taxRate = 50;
    public int conscriptionRate = 0;
    public int socialSecurityRate = 20;
    public int scienceRate = 20;
    public int militarySpendingRate = 50;
    public int nuclearSpendingRate = 50;
    public int armor = 0;
    public final ArrayList<int[]> rowEntries = new ArrayList<>();
    public int rowHighlight = 0;
    public int armyBoxX = 0;
    public int armyBoxY = 0;
    public int armyBoxHeight = 0;
    public int tabWidth = 0;
    public int tabHeight = 0;
    public int armyRowX = 0;
    public int buttonX2 = 0;

    /**
     * When true, the intelligence button is drawn active and selected, and its cost check is
     * skipped.
     */
    public boolean finished = false;

    public String statusText = null;
    public String             tooltipText2   = null;
    public float tooltipAlpha = 0.0F;
    public Color highlightColor = UiDraw.baseColor;
    public int highlightIndex = 0;

    /**
     * Its title is the panel heading: a generic translated title with no selection, otherwise the
     * selected nation's name in upper case.
     */
    public final Button dragOverlay;
    /**
     * The main war button: sign peace, declare war, justify or cancel a justification, depending
     * on the state worked out at the end of refresh().
     */
    public final TextButton         armyArea;
    /**
     * Ultimatum button; only its colours and tooltip change here, and it is disabled whenever war,
     * a pact or a truce applies.
     */
    public final TextButton                btnNext;
    /**
     * Finance button, which depends on integration cost and war status.
     */
    public final TextButton                btnClose;
    /**
     * Improve-relations button; btnRemove below is its worsen counterpart, and both are hidden at
     * war.
     */
    public final TextButton                btnAdd;
    public final TextButton             btnRemove;
    public final TextButton              allianceButton;
    public final TextButton               cedeLandButton;
    /**
     * Transfer-reserves button, shown only for an ally in the player's own alliance when not at
     * war.
     */
    public final TextButton                btnUp;
    public final TextButton             puppetButton;
    /**
     * Coloured from influence alone: enabled look at 30 or more influence over the selected nation
     * when not at war; its label is never set in refresh().
     */
    public final TextButton               addButton;
    public final TextButton           espionageButton;
    /**
     * Intelligence-report button, costed at 80% of the espionage base cost.
     */
    public final TextButton             btnFilter;
    public final TextButton             supportButton;
    public final TextButton       regimeChangeButton;
    public final TextButton              uprisingButton;
    /**
     * Pull-out button, shown only when the selected nation belongs to a bloc led by someone other
     * than the player's leader.
     */
    public final TextButton                   btnHelp;
    public final TextButton                 pactButton;
    public final TextButton          callAlliesButton;
    /**
     * Join-ally-war button, shown only when an ally of the player is at war with the selected
     * nation.
     */
    public final TextButton               btnMinus;
    /**
     * Economic-bloc button on the own nation; otherwise styled by updateInviteButton with index 1.
     */
    public final TextButton                btnPlus;
    /**
     * Alliance indicator, visible only when the two nations are allied and not at war.
     */
    public final TextButton           allianceCheck;
    /**
     * Shown on the own nation; refresh() never hides it on the other paths.
     */
    public final TextButton              btnDetails;

    /**
     * Order matters: each section may overwrite an earlier section's change to the same button,
     * and the final layoutWidgets() call must come after every visibility change. Null checks mark
     * buttons that may be absent; a section whose button is null is skipped.
     */
    public final void refresh() {
        // Local aliases give each button the role it plays below, which often differs from its
        // field name.
        final Button      cb  = dragOverlay;
        final TextButton btRem = btnRemove;
        final TextButton btAdd = btnAdd;
        final TextButton btnScore = btnMinus;
        final TextButton coupBtn       = uprisingButton;
        final TextButton regimeChangeBtn = regimeChangeButton;
        final TextButton pullOutBtn    = btnHelp;
        final TextButton supportBtn     = supportButton;
        final TextButton financeBtn      = btnClose;
        final TextButton callAlliesBtn   = callAlliesButton;
        final TextButton transferBtn     = btnUp;
        final TextButton cedeLandBtn     = cedeLandButton;
        final TextButton puppetBtn         = puppetButton;
        final TextButton intelBtn = btnFilter;
        final TextButton ultimatumBtn = btnNext;
        final TextButton espionageBtn  = espionageButton;
        final TextButton traitorBtn     = addButton;
        final TextButton pactBtn           = pactButton;
        final TextButton actionBtn        = armyArea;

        // With no target, only the heading and enabled state are reset; labels and colours keep
        // whatever the last refresh set, and no layout pass runs.
        if (selected == null || country == null) {
            cb.setTitle(LanguageManager.translate("dip_title"));
            setButtonsEnabled(true);
            return;
        }

        // The player comes from the global state, not from this panel, so it can be null before a
        // game is running.
        GameState vs      = GameState.getInstance();
        CountryState          player = vs.player;

        // The heading is set before the player check, so it shows the nation even when the buttons
        // end up disabled.
        cb.setTitle(selected.getDisplayName().toUpperCase());
        final boolean sameNation = (selectedId != -1 && selected.colorKey == selectedId);

        // Without a player no costs can be judged, so everything is disabled and the method
        // returns before layout.
        if (player == null) {
            setButtonsEnabled(false);
            return;
        }

        // Own nation selected: only bloc management is offered
        if (sameNation) {
            // Disabled first, then only the bloc buttons are made visible and styled, so every
            // foreign-only action stays inert.
            setButtonsEnabled(false);
            callAlliesBtn.visible     = false;
            if (cedeLandBtn  != null) cedeLandBtn.visible   = false;
            if (transferBtn  != null) transferBtn.visible = false;
            if (btnDetails != null) btnDetails.visible = true;

            // Sync policy values from the country unless the player has pending edits
            if (!actionThreeSet)                   taxRate  = player.targetTaxation;
            if (!actionFourSet)                    conscriptionRate  = player.targetConscription;
            if (!actionFiveSet)                    socialSecurityRate  = player.targetSocialSecurity;
            if (!actionSixSet)                     scienceRate   = player.targetScienceFunding;
            if (!actionSevenSet)                   militarySpendingRate  = player.targetMilitarySpending;
            if (!actionEightSet)                   nuclearSpendingRate  = player.targetNuclearSpending;

            // Military and economic bloc buttons
            allianceButton.visible = true;
            // The label switches to the manage text when the player already belongs to a military
            // bloc.
            allianceButton.text2 = LanguageManager.translate(
                    player.isAlly() ? "alliance_manage_title" : "dip_blocs_military");
            allianceButton.color  = OLIVE;   // olive military blocs
            allianceButton.textColor       = Color.WHITE;
            allianceButton.text            = LanguageManager.translate("tt_dip_blocs");

            // The economic-bloc button gets the same treatment, with its label chosen by whether
            // the player already has an economic bloc.
            if (btnPlus != null) {
                btnPlus.visible = true;
                btnPlus.text2 = LanguageManager.translate(
                        AllianceHelper.hasEconomicBloc(player) ? "dip_econ_manage" : "dip_blocs_economic");
                btnPlus.color  = colorGold;   // gold — economic blocs
                btnPlus.textColor       = UiDraw.highlightText;
                btnPlus.text            = LanguageManager.translate("tt_dip_blocs");
            }
            // The join-war button and alliance indicator make no sense for the own nation, so they
            // are hidden.
            if (btnScore  != null)  btnScore .visible = false;
            if (allianceCheck != null) allianceCheck.visible = false;

            // Laid out here because this branch returns before the layout call at the end.
            layoutWidgets();
            return;
        }
        // On the foreign path everything starts enabled; each section then sets its own look, and
        // at-war checks recur throughout.
        setButtonsEnabled(true);
        callAlliesBtn.visible     = false;

        // ---- Finance cost ----
        final long    integCost   = getIntegrationCost();

        // ---- Improve / worsen relations cost ----
        final boolean atWar = vs.wars.isAtWar(selectedId, selected.colorKey);
        // Relation changes are hidden during a war between selectedId and the selected colour key;
        // otherwise the step cost comes from the player, the target's power and the current AI
        // relation.
        if (btAdd != null && btRem != null) {
            if (atWar || selected == null) {
                btAdd.visible = false;
                btRem.visible = false;
            } else {
                btAdd.visible = true;
                btRem.visible = true;
                final long   relCost = WarBalance.diplomacyStepCost(
                        GameState.getInstance().player, selected.power,
                        getAiRelation());
                final long      dp   = player.getDiplomacyPoints();
                // One affordability test covers both buttons; each is then also capped by the
                // relation range, so at relation 100 with enough points only worsen is enabled,
                // and at -100 only improve.
                final boolean canAfford = dp >= relCost;
                final int        relations   = getAiRelation();
                // Both labels share one cost suffix made of two spaces, the cost, a space and the
                // short points word.
                final String costLabel = LayoutMath.appendLocalizedOne("dip_dp_short", new StringBuilder("  ").append(relCost).append(" "));
                btAdd.text2 = LayoutMath.appendLocalized("dip_improve_rel", costLabel, new StringBuilder());
                btRem.text2 = LayoutMath.appendLocalized("dip_worsen_rel", costLabel, new StringBuilder());

                final boolean canImprove = canAfford && relations < 100;
                final boolean canWorsen  = canAfford && relations > -100;

                btAdd.color  = canImprove ? GREEN  : DISABLED_BUTTON_COLOR;
                btAdd.textColor       = canImprove ? Color.WHITE : neutralColor;
                btRem.color  = canWorsen  ? UiDraw.warnColor : DISABLED_BUTTON_COLOR;
                btRem.textColor       = canWorsen  ? Color.WHITE : neutralColor;
            }
        }

        if (tooltipText2 == null) {
            tooltipText2 = null;
            tooltipAlpha         = 0f;
        }

        // Influence gained through financing, shown on the finance button
        final int financeInfluence = Math.max(2, 6 - country.calculateTotalStrength() / 250);

        // Financing shows influence max(2, 6 - strength / 250) using integer division: strength 0
        // gives 6, 500 gives 4, and 1000 or more clamps at 2. A war overrides the gold check,
        // which compares the player's gold with getIntegrationCost().
        if (atWar) {
            financeBtn.text2          = LanguageManager.translate("dip_finance") + " (" + LanguageManager.translate("dip_war_status") + ")";
            financeBtn.color  = DISABLED_BUTTON_COLOR;
            financeBtn.textColor      = neutralColor;
        } else if (player.getGold() >= integCost) {
            financeBtn.text2          = LanguageManager.format("dip_finance_infl", UiDraw.formatAmount(integCost), financeInfluence);
            financeBtn.color = colorGold;
            financeBtn.textColor      = UiDraw.highlightText;
        } else {
            financeBtn.text2          = LanguageManager.format("dip_finance_need", UiDraw.formatAmount(integCost));
            financeBtn.color = DISABLED_BUTTON_COLOR;
            financeBtn.textColor      = neutralColor;
        }

        // The epoch speed multiplier scales the relation threshold for the puppet override further
        // down.
        final float spdMul = EpochManager.getInstance().getSpeedMultiplier();
        // Index 0 styles the military-bloc invite and 1 the economic one; both receive the war
        // flag.
        updateInviteButton(allianceButton,  vs, player, atWar, 0);
        updateInviteButton(btnPlus, vs, player, atWar, 1);

        // ---- Call Allies (join your wars) ----
        // Shown only while at war and allied.
        if (atWar && player.isAlly()) {
            // The button stays visible with zero callable allies, just disabled, so the player can
            // see why.
            final int  enlistableAllies = CallAlliesAction.callableCount(vs, player, country);
            callAlliesBtn.visible         = true;
            if (enlistableAllies > 0) {
                callAlliesBtn.text2       = LanguageManager.format("dip_call_allies_n", enlistableAllies);
                callAlliesBtn.color = OLIVE;
                callAlliesBtn.textColor      = Color.WHITE;
                callAlliesBtn.text      = LanguageManager.translate("tt_dip_call_allies");
            } else {
                callAlliesBtn.text2       = LanguageManager.translate("dip_call_allies_none");
                callAlliesBtn.color = DISABLED_BUTTON_COLOR;
                callAlliesBtn.textColor      = neutralColor;
                callAlliesBtn.text      = LanguageManager.translate("tt_dip_call_allies");
            }
        } else {
            callAlliesBtn.visible         = false;
        }

        // ---- Join ally in their war ----
        if (btnScore != null) {
            // Looked up only when not already at war with the target; joinWarTarget is cleared to
            // null whenever no such ally exists.
            CountryState allyAtWar = atWar ? null
                    : JoinAllyWarAction.allyAtWarWith(vs, player, country);
            joinWarTarget = allyAtWar != null ? allyAtWar.getName() : null;
            btnScore.visible         = allyAtWar != null;
            if (allyAtWar != null) {
                btnScore.text2       = LanguageManager.format("dip_join_ally_war", allyAtWar.getLocalizedName());
                btnScore.color = UiDraw.warnColor;
                btnScore.textColor      = Color.WHITE;
                btnScore.text      = LanguageManager.format("alliance_tt_join_war", selected.getDisplayName());
            }
        }

        // ---- Alliance indicator ----
        if (allianceCheck != null) {
            // Hidden at war even if both are still recorded as allied.
            allianceCheck.visible = !atWar && AllianceHelper.areAllied(vs, player, country);
        }

        // ---- Cede land ----
        if (cedeLandBtn != null) {
            // The cost is taken from the player alone; when it cannot be paid, the tooltip gains a
            // newline and the need-more-points hint.
            boolean showCede = CedeLandAction.canCedeTo(vs, player, country);
            cedeLandBtn.setVisible(showCede);
            if (showCede) {
                long dpCost    = CedeLandAction.dpCost(player);
                boolean canAfford = player.getDiplomacyPoints() >= dpCost;
                cedeLandBtn.setText2(LanguageManager.format("dip_cede_land_cost", dpCost));
                cedeLandBtn.setColor(canAfford ? GREEN  : DISABLED_BUTTON_COLOR);
                cedeLandBtn.setTextColor(canAfford ? Color.WHITE : neutralColor);
                cedeLandBtn.setText(LanguageManager.translate("tt_dip_cede_land") + (canAfford ? "" : LayoutMath.appendLocalizedOne("dip_need_more_points_hint", new StringBuilder("\n"))));
            }
        }

        // ---- Transfer reserves ----
        if (transferBtn != null) {
            // Requires the selected nation's own ally flag, shared alliance membership looked up
            // by name, and peace.
            boolean showTransfer = country.isAlly()
                    && player.isInSameAlliance(selected.countryName, vs.getAlliances())
                    && !atWar
                    ;
            transferBtn.setVisible(showTransfer);
            if (showTransfer) {
                transferBtn.setText2(LanguageManager.translate("dip_transfer_reserves"));
                transferBtn.setColor(colorGold);
                transferBtn.setTextColor(Color.WHITE);
                transferBtn.setText(LanguageManager.translate("tt_dip_transfer_reserves"));
            }
        }

        // The puppet-master test compares names, so it holds only for puppets whose master's name
        // equals the player's; a puppet of anyone else takes the else branch and shows as already
        // a puppet.
        if (country.isPuppet() && country.getPuppetMasterName() != null
                && country.getPuppetMasterName().equals(player.getName())) {
            // Player is the puppet master — show tribute info
            puppetBtn.setVisible(false);
            if (traitorBtn  != null) traitorBtn .setVisible(false);
            // Tribute values reload only when no edit is pending, then the integration buttons are
            // refreshed for the player.
            if (!actionOneSet) goldTribute    = country.getGoldTributePercent();
            if (!actionTwoSet) resourceTribute = country.getResourceTributePercent();
            updateIntegrationButtons(player);
        } else {
            // Not the master: the puppet button is shown and styled from strength and influence.
            puppetBtn.setVisible(true);
            setWidgetsVisible(false);
            // ---- Puppet state ----
            final boolean enemyStrongTarget =
                    calculateAllianceStrength(player, vs.getAlliances())
                    > calculateAllianceStrength(country, vs.getAlliances()) * 2;
            // Override: the player's bloc strength must exceed twice the target's and relation
            // must reach 90 / spdMul, for example 90 at multiplier 1 and 45 at multiplier 2.
            final boolean isOnIdealOrGoodTerms = getAiRelation() >= 90.0F / spdMul;
            final int     mp         = country.getInfluence(player.getName());
            // Required influence is a strength-ratio percentage from WarBalance, compared with the
            // player's current influence mp.
            final int  puppetReq  = WarBalance.strengthRatioPercent(player, country);
            // Target strength divided by player strength, with the divisor at least 1; a target of
            // 900 against a player of 200 gives 4.5, above 3, so it counts as too strong.
            final float    playerSTR  = country == null ? 1f : country.calculateTotalStrength() / (float) Math.max(1, player.calculateTotalStrength());
            final boolean tooStrong  = playerSTR > 3f;
            final boolean canPuppet = !tooStrong && (mp >= puppetReq)
                    ;
            // Precedence: war first, then already a puppet, then the influence and strength tests,
            // and only then the enabled look.
            if (atWar) {
                puppetBtn.setText2(LanguageManager.translate("dip_puppet") + " (" + LanguageManager.translate("dip_war_status") + ")");
                puppetBtn.setColor(DISABLED_BUTTON_COLOR);
                puppetBtn.setTextColor(neutralColor);
            } else if (country.isPuppet()) {
                puppetBtn.setText2(LanguageManager.translate("dip_already_puppet"));
                puppetBtn.setColor(DISABLED_BUTTON_COLOR);
                puppetBtn.setTextColor(neutralColor);
            } else if (!canPuppet && !(enemyStrongTarget && isOnIdealOrGoodTerms)) {
                // Of the two disabled reasons, too-strong is shown first; otherwise the label
                // gives current against required influence.
                if (tooStrong) {
                    puppetBtn.setText2(LanguageManager.translate("dip_puppet_too_strong"));
                    puppetBtn.setColor(DISABLED_BUTTON_COLOR);
                    puppetBtn.setTextColor(neutralColor);
                } else {
                    puppetBtn.setText2(LanguageManager.format("dip_puppet_infl", mp, puppetReq));
                    puppetBtn.setColor(DISABLED_BUTTON_COLOR);
                    puppetBtn.setTextColor(neutralColor);
                }
            } else {
                puppetBtn.setText2(LanguageManager.translate("dip_puppet"));
                puppetBtn.setColor(BLUE);
                puppetBtn.setTextColor(Color.WHITE);
            }
        }

        // Influence is re-read here because the puppet section's value is scoped to its branch.
        if (traitorBtn != null) {
            final int mp = country.getInfluence(player.getName());
            if (atWar) {
                traitorBtn.setColor(DISABLED_BUTTON_COLOR);
                traitorBtn.setTextColor(neutralColor);
            } else if (mp >= 30) {
                traitorBtn.setColor(UiDraw.warnColor);
                traitorBtn.setTextColor(Color.WHITE);
            } else {
                traitorBtn.setColor(DISABLED_BUTTON_COLOR);
                traitorBtn.setTextColor(neutralColor);
            }
        }

        // ---- Espionage ----
        if (enabled) {
            // The active state drops the cost label and marks the button selected.
            espionageBtn.setText2(LanguageManager.translate("dip_espionage_active"));
            espionageBtn.setColor(UiDraw.warnColor);
            espionageBtn.setTextColor(Color.WHITE);
            espionageBtn.setSelected(true);
        } else {
            // Cost 4 + strength / 140 with integer division and strength floored at 0: strength
            // 700 gives 9 and strength 0 gives 4.
            long   cost   = 4 + Math.max(0, country.calculateTotalStrength()) / 140;
            espionageBtn.setText2(LanguageManager.format("dip_espionage_cost", cost));
            if (player.getDiplomacyPoints() >= cost) {
                espionageBtn.setColor(colorPurple);
                espionageBtn.setTextColor(Color.WHITE);
                espionageBtn.setText(null);
            } else {
                espionageBtn.setColor(DISABLED_BUTTON_COLOR);
                espionageBtn.setTextColor(neutralColor);
                espionageBtn.setText(LanguageManager.translate("dip_need_more_points_hint"));
            }
            espionageBtn.setSelected(false);
        }

        // ---- Intelligence report ----
        long intelCost = (long)((4 + Math.max(0, country.calculateTotalStrength()) / 140) * 0.8f);
        // The intel cost is the same base times 0.8, truncated: a base of 9 gives 7 and a base of
        // 4 gives 3.
        if (finished) {
            intelBtn.setColor(UiDraw.warnColor);
            intelBtn.setTextColor(Color.WHITE);
            intelBtn.setSelected(true);
            intelBtn.setText(LanguageManager.translate("dip_intel_active_tt"));
        } else {
            // The cost is written into the tooltip in both states; only the disabled one adds the
            // hint on a new line.
            if (player.getDiplomacyPoints() >= intelCost) {
                intelBtn.setColor(colorPurple);
                intelBtn.setTextColor(Color.WHITE);
                intelBtn.setText(LanguageManager.translate("dip_intel_tt") + " (" + intelCost + " DP)");
            } else {
                intelBtn.setColor(DISABLED_BUTTON_COLOR);
                intelBtn.setTextColor(neutralColor);
                intelBtn.setText(LanguageManager.translate("dip_intel_tt") + " (" + intelCost + " DP)\n"
                        + LanguageManager.translate("dip_need_more_points_hint"));
            }
            intelBtn.setSelected(false);
        }

        // ---- Support ----
        if (atWar) {
            // Support is blocked only by war; there is no cost or influence check here.
            supportBtn.setText2(LanguageManager.translate("dip_support") + " (" + LanguageManager.translate("dip_war_status") + ")");
            supportBtn.setColor(DISABLED_BUTTON_COLOR);
            supportBtn.setTextColor(neutralColor);
        } else {
            supportBtn.setText2(LanguageManager.translate("dip_support"));
            supportBtn.setColor(FOREST_GREEN);
            supportBtn.setTextColor(Color.WHITE);
        }

        // ---- Regime change ----
        if (regimeChangeBtn != null) {
            // A null block reason means the coup is allowed by SupportCalc; the button also needs
            // positive influence.
            String block2 = SupportCalc.getCoupBlockReason(vs, player, country);
            int    mp    = country.getInfluence(player.getName());
            regimeChangeBtn.setText2(LanguageManager.format("dip_regime_change_infl", mp));
            boolean enBtn = block2 == null && mp > 0;
            regimeChangeBtn.setColor(enBtn ? MAROON : DISABLED_BUTTON_COLOR);
            regimeChangeBtn.setTextColor(enBtn ? Color.WHITE : neutralColor);
            String tip = LanguageManager.translate("tt_dip_regime_change");
            // The tooltip starts from the base text plus a newline, then the block reason, or the
            // no-influence text when only influence is missing.
            if (block2 != null) {
                StringBuilder tipBuilder = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(tip, "\n");
                // The cooldown reason is formatted with the remaining days, floored at 0: cooldown
                // until day 120 on day 100 shows 20; every other reason is translated plainly.
                String blHide = ("coup_block_cooldown".equals(block2))
                        ? LanguageManager.format(block2, country == null ? 0 : Math.max(0, country.regimeChangeCooldownUntilDay - vs.day))
                        : LanguageManager.translate(block2);
                tip = tipBuilder.append(blHide).toString();
            } else if (mp <= 0) {
                tip = LayoutMath.appendLocalizedOne("coup_no_influence", com.badlogic.gdx.scenes.scene2d.actions.a_2.b(tip, "\n"));
            }
            regimeChangeBtn.setText(tip);
        }

        // ---- Foment uprising ----
        if (coupBtn != null) {
            // While an uprising is pending, no block reason is looked up, so the button keeps the
            // enabled colours and shows the running label and tooltip.
            boolean hasPendingUprising = UprisingHelper.getUprisingStatus(vs, player, country) != null;
            String block3 = hasPendingUprising ? null : UprisingHelper.getUprisingBlockReason(vs, player, country);
            coupBtn.setText2(hasPendingUprising
                    ? LanguageManager.translate("dip_uprising_running")
                    : LanguageManager.format("dip_uprising_cost", UiDraw.formatAmount(UprisingHelper.getUprisingCost(country))));
            // Enablement rests only on the block reason; the cost is shown but not compared with
            // the player's funds here.
            boolean en3 = block3 == null;
            coupBtn.setColor(en3 ? MAROON : DISABLED_BUTTON_COLOR);
            coupBtn.setTextColor(en3 ? Color.WHITE : neutralColor);
            String uprisingTip = LanguageManager.translate(hasPendingUprising ? "tt_dip_uprising_running" : "tt_dip_uprising");
            coupBtn.setText(block3 != null
                    ? com.badlogic.gdx.scenes.scene2d.actions.a_2.b(uprisingTip, "\n")
                            .append(UprisingHelper.getUprisingTooltipDetail(vs, player, country, block3))
                            .toString()
                    : uprisingTip);
        }

        // ---- Pull out ----
        if (pullOutBtn != null) {
            // Uses the isAlly field, not the method used elsewhere, and compares player and
            // country by reference.
            boolean canPullOut = country != null && player != country && country.isAlly && !AllianceHelper.sameLeader(player, country, 0);
            pullOutBtn.setVisible(canPullOut);
            if (canPullOut) {
                String block4 = AllianceHelper.getPullOutBlockReason(vs, player, country);
                int    mp    = country.getInfluence(player.getName());
                int    thr   = AllianceHelper.getRelationFactor(country);
                // Needs no block reason and influence at or above the selected nation's relation
                // factor; with 40 influence against 50 the button is disabled and the tooltip
                // shows both numbers.
                boolean enBtn = block4 == null && mp >= thr;
                // The cost label appears only when no block reason applies; otherwise the plain
                // pull-out label is used.
                pullOutBtn.setText2(block4 == null ? LanguageManager.format("dip_pullout_cost", mp, thr) : LanguageManager.translate("dip_pullout"));
                pullOutBtn.setColor(enBtn ? MAROON : DISABLED_BUTTON_COLOR);
                pullOutBtn.setTextColor(enBtn ? Color.WHITE : neutralColor);
                // The tooltip names the bloc of the selected nation's alliance leader; a block
                // reason or an influence shortfall is appended on a new line.
                String tip = LanguageManager.format("tt_dip_pullout", AllianceInviteAction.blocTitle(AllianceHelper.getAllianceLeader(country), 0), 730);
                if (block4 != null)
                    tip = LayoutMath.appendLocalizedOne(block4, com.badlogic.gdx.scenes.scene2d.actions.a_2.b(tip, "\n"));
                else if (mp < thr)
                    tip = LayoutMath.appendFormatted("dip_pullout_no_influence", new Object[]{thr, mp}, com.badlogic.gdx.scenes.scene2d.actions.a_2.b(tip, "\n"));
                pullOutBtn.setText(tip);
            }
        }

        // ---- Non-Aggression Pact button ----
        if (pactBtn != null) {
            // Today's day drives both the pact-in-force test and the remaining-time display.
            final int ndNpa  = vs.currentDay();
            final boolean alliedNpa = country.isInSameAlliance(player.getName(), vs.getAlliances());
            // A pact recorded on either side counts as in force.
            final boolean pactActive  = player.hasNonAggressionPactWith(selected.countryName, ndNpa)
                    || country.hasNonAggressionPactWith(player.getName(), ndNpa);
            // Same-alliance partners get no pact button at all, whatever the pact state.
            if (alliedNpa) {
                pactBtn.setVisible(false);
            } else {
                pactBtn.setVisible(true);
                if (atWar) {
                    pactBtn.setText2(LanguageManager.translate("dip_pact") + " (" + LanguageManager.translate("dip_war_status") + ")");
                    pactBtn.setColor(DISABLED_BUTTON_COLOR);
                    pactBtn.setTextColor(neutralColor);
                    pactBtn.setText(LanguageManager.translate("tt_dip_pact"));
                } else if (pactActive) {
                    // Break button — shows days/years remaining (max of either side's entry).
                    int npaRem = Math.max(0,
                            Math.max(player.getNonAggressionPactExpiry(selected.countryName),
                                     country.getNonAggressionPactExpiry(player.getName())) - ndNpa);
                    // Remaining time is the later of the two sides' expiries minus today, floored
                    // at 0; 800 days shows 2 years by integer division, and 300 days shows 300
                    // days.
                    if (npaRem >= 365) {
                        pactBtn.setText2(LanguageManager.format("dip_pact_break_years", npaRem / 365));
                    } else {
                        pactBtn.setText2(LanguageManager.format("dip_pact_break_days", npaRem));
                    }
                    pactBtn.setColor(GREY_BROWN);
                    pactBtn.setTextColor(Color.WHITE);
                    pactBtn.setText(LanguageManager.translate("tt_dip_pact_break"));
                } else {
                    // Sign button
                    final long npaSignCost = NonAggressionPactAction.signCost(player);
                    // The relation test runs before the point test, so a nation below 30 shows the
                    // relation message even when the player can pay.
                    final boolean npaRelOk = getAiRelation() >= 30;                              // AI must be well-disposed
                    final boolean npaDpOk  = player.getDiplomacyPoints() >= npaSignCost;
                    if (!npaRelOk) {
                        pactBtn.setText2(LanguageManager.format("dip_pact_need_rel", 30));
                        pactBtn.setColor(DISABLED_BUTTON_COLOR);
                        pactBtn.setTextColor(neutralColor);
                        pactBtn.setText(LanguageManager.translate("tt_dip_pact"));
                    } else if (!npaDpOk) {
                        pactBtn.setText2(LanguageManager.format("dip_pact_cost", npaSignCost));
                        pactBtn.setColor(DISABLED_BUTTON_COLOR);
                        pactBtn.setTextColor(neutralColor);
                        pactBtn.setText(LanguageManager.translate("tt_dip_pact") + "\n" + LanguageManager.translate("dip_need_more_points_hint"));
                    } else {
                        pactBtn.setText2(LanguageManager.format("dip_pact_cost", npaSignCost));
                        pactBtn.setColor(NEUTRAL);
                        pactBtn.setTextColor(Color.WHITE);
                        pactBtn.setText(LanguageManager.translate("tt_dip_pact"));
                    }
                }
            }
        }

        // ---- Declare War / Peace and ultimatum ----
        final boolean isTruce = vs.getDiplomacyState().hasTruce(selectedId, selected.colorKey);
        // The icon follows war status alone, independent of the pact and truce branches below.
        actionBtn.setIcon(atWar ? ImageAssets.diploTruceIcon : ImageAssets.diploWarIcon);
        // Precedence for the war button: active war, then a pact, then a truce, then casus belli
        // and justification states.
        if (atWar) {
            actionBtn.setText2(LanguageManager.translate("dip_sign_peace"));
            actionBtn.setColor(UiDraw.successColor);
            actionBtn.setTextColor(Color.WHITE);
            actionBtn.setText(LanguageManager.translate("tt_dip_sign_peace"));
            ultimatumBtn.setColor(DISABLED_BUTTON_COLOR);
            ultimatumBtn.setTextColor(neutralColor);
        } else if (player.hasNonAggressionPactWith(selected.countryName, vs.currentDay())
                || country.hasNonAggressionPactWith(player.getName(), vs.currentDay())) {
            // A pact recorded on either side blocks declaring war.
            actionBtn.setText2(LanguageManager.translate("dip_pact_war_blocked"));
            // The pact test repeats the one in the pact section; either side's record blocks war
            // and the ultimatum.
            actionBtn.setColor(DISABLED_BUTTON_COLOR);
            actionBtn.setTextColor(neutralColor);
            actionBtn.setText(LanguageManager.translate("tt_dip_pact_war_blocked"));
            ultimatumBtn.setColor(DISABLED_BUTTON_COLOR);
            ultimatumBtn.setTextColor(neutralColor);
        } else if (isTruce) {
            // The truce suffix is a fixed, untranslated string.
            actionBtn.setText2(LanguageManager.translate("dip_declare_war") + " (Truce)");
            actionBtn.setColor(DISABLED_BUTTON_COLOR);
            actionBtn.setTextColor(neutralColor);
            ultimatumBtn.setColor(DISABLED_BUTTON_COLOR);
            ultimatumBtn.setTextColor(neutralColor);
        } else {
            // All costs here are in diplomacy points, scaled by the player's cost multiplier and
            // rounded: at 1.2, justifying costs 84 and the ultimatum 66.
            final int     ndWar          = vs.currentDay();
            // An existing casus belli skips justification and offers direct war.
            final boolean hasCasusBelli      = player.hasCasusBelliAgainst(selected.colorKey, ndWar);
            // Only one justification can run at a time; a target colour key of -1 means none, so
            // any other value aimed elsewhere blocks a new one.
            final boolean jpThis = player.justificationTargetColorKey == selected.colorKey;
            final boolean jpOther     = !jpThis && player.justificationTargetColorKey != -1;
            // Points are narrowed to int before the cost comparisons.
            final int     npDips     = (int) player.getDiplomacyPoints();
            final long    dclCost        = Math.round(player.getDiplomacyCostMultiplier() * 70f);
            final long    npUlt     = Math.round(player.getDiplomacyCostMultiplier() * 55f);

            // Shared hint, with a leading newline, appended to tooltips whose action cannot be
            // paid.
            final String  insuff   = LayoutMath.appendLocalizedOne("dip_need_more_points_hint", new StringBuilder("\n"));
            if (hasCasusBelli) {
                actionBtn.setText2(LanguageManager.translate("dip_declare_war_ready"));
                actionBtn.setColor(UiDraw.warnColor);
                actionBtn.setTextColor(Color.WHITE);
                actionBtn.setText(LanguageManager.translate("tt_dip_war"));
            } else if (jpThis) {
                // Remaining days are total minus days passed, shown on the cancel label.
                int npDays  = player.justificationTotalDays - player.justificationDaysPassed;
                actionBtn.setText2(LanguageManager.translate("dip_cancel_justification") + " (" + npDays + " " + LanguageManager.translate("dip_days") + ")");
                actionBtn.setColor(UiDraw.warnColor);
                actionBtn.setTextColor(Color.WHITE);
                String warGoalHint = LanguageManager.translate("tt_dip_cancel_justification");
                // The war-goal description, when non-empty, is appended to the cancel tooltip
                // after a newline.
                if (player.hasWarGoalAgainst(selected.colorKey)) {
                    String wg = JustifyWarAction.describeWarGoal(player.warGoalReason, player.warGoalClaimCells, player.warGoalClaimShare, selected);
                    if (!wg.isEmpty()) warGoalHint = com.esotericsoftware.kryonet.a_2.i(warGoalHint, "\n", wg);
                }
                actionBtn.setText(warGoalHint);
            } else if (jpOther) {
                actionBtn.setText2(LanguageManager.translate("dip_justify_war"));
                actionBtn.setColor(DISABLED_BUTTON_COLOR);
                actionBtn.setTextColor(neutralColor);
                actionBtn.setText(LanguageManager.translate("dip_already_justifying"));
            } else {
                // The cost is shown on the label whether or not it can be paid; only colours and
                // the tooltip hint change.
                actionBtn.setText2(LanguageManager.translate("dip_justify_war") + " (" + dclCost + " DP)");
                if (npDips >= dclCost) {
                    actionBtn.setColor(UiDraw.warnColor);
                    actionBtn.setTextColor(Color.WHITE);
                    actionBtn.setText(LanguageManager.translate("tt_dip_justify"));
                } else {
                    actionBtn.setColor(DISABLED_BUTTON_COLOR);
                    actionBtn.setTextColor(neutralColor);
                    actionBtn.setText(LanguageManager.translate("tt_dip_justify") + insuff);
                }
            }

            // Ultimatum availability depends on points alone, whichever justification state
            // applied above.
            if (npDips >= npUlt) {
                ultimatumBtn.setColor(UiDraw.warnColor);
                ultimatumBtn.setTextColor(Color.WHITE);
                ultimatumBtn.setText(LanguageManager.translate("dip_btn_ultimatum_tt") + " (" + npUlt + " DP)");
            } else {
                ultimatumBtn.setColor(DISABLED_BUTTON_COLOR);
                ultimatumBtn.setTextColor(neutralColor);
                ultimatumBtn.setText(LanguageManager.translate("dip_btn_ultimatum_tt") + " (" + npUlt + " DP)" + insuff);
            }
        }

        // Runs after every visibility change on the foreign path, so hidden buttons are excluded
        // from placement.
        layoutWidgets();
    }


}
