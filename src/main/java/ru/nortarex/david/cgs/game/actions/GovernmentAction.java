/*
 * Applies one government command to one country's state when executed against a GameState. The
 * action type, chosen by a constructor or factory, selects a branch of execute. That branch looks
 * up the country by name, checks costs or rules, deducts diplomacy points and gold, and updates
 * course, form, support, focus or perk fields. Form switches then pass through InstitutionRules,
 * RegimeHelper and refreshMapName so focus slots, rebel naming and the map entry match the new
 * form. Sounds and achievements fire only when the affected country is the state's player country;
 * simple branches queue one sound for the end, while the others play theirs directly.
 */
package ru.nortarex.david.cgs.game.actions;

import app.draw.CountryFlagManager;
import app.editor.WarManager;
import app.game.Achievements;
import app.game.SoundManager;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GovernmentDesign;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ru.nortarex.david.cgs.game.GovernmentAspects;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.PlayerFormUtils;
import ru.nortarex.david.cgs.game.RegimeHelper;

public class GovernmentAction extends InputAction {
    public enum ActionType {
        CYCLE_COURSE,
        HOLD_COURSE,
        PROPAGANDA,
        REFORM,
        REVOLUTION,
        SET_COURSE,
        SET_FOCUS,
        SET_PERK,
        ADOPT_REFORM,
        REVOKE_REFORM,
        DESIGN_FORM
    }

    private ActionType actionType;
    private String countryName;
    /**
     * Read only by PROPAGANDA as the number of support points bought; a value of zero or below
     * falls back to 10.
     */
    public int propagandaPercent = 10;
    /**
     * SET_FOCUS treats these as slot and branch, with -1 in focusBranch meaning "clear the slot";
     * ADOPT_REFORM and REVOKE_REFORM reuse them as the track and the bit index within that track's
     * perk mask.
     */
    public int focusSlot = -1;
    public int focusBranch = -1;

    /** Form id that SET_COURSE applies as the target course. */
    public String targetFormId;

    /** Design applied by DESIGN_FORM. */
    public GovernmentDesign design;

    /**
     * DESIGN_FORM reads the design field directly, so this factory (or setting the public field)
     * is how the design reaches execute.
     */
    public static GovernmentAction design(int playerId, String countryName, GovernmentDesign design) {
        GovernmentAction a = new GovernmentAction(playerId, countryName, ActionType.DESIGN_FORM);
        a.design = design;
        return a;
    }

    /** Adopts a perk (civicKey = slot, tier = branch). */
    public static GovernmentAction adopt(int playerId, String countryName, int civicKey, int tier) {
        return new GovernmentAction(playerId, countryName, ActionType.ADOPT_REFORM, civicKey, tier);
    }

    /** Revokes a perk (civicKey = slot, tier = branch). */
    public static GovernmentAction revoke(int playerId, String countryName, int civicKey, int tier) {
        return new GovernmentAction(playerId, countryName, ActionType.REVOKE_REFORM, civicKey, tier);
    }

    public GovernmentAction() {
    }

    public GovernmentAction(int playerId, String countryName, ActionType actionType) {
        super();
        this.playerId = playerId;
        this.countryName = countryName;
        this.actionType = actionType;
    }

    public GovernmentAction(int playerId, String countryName, ActionType actionType, String targetFormId) {
        super();
        this.playerId = playerId;
        this.countryName = countryName;
        this.actionType = actionType;
        this.targetFormId = targetFormId;
    }

    public GovernmentAction(int playerId, String countryName, ActionType actionType, int propagandaPercent) {
        super();
        this.playerId = playerId;
        this.countryName = countryName;
        this.actionType = actionType;
        this.propagandaPercent = propagandaPercent;
    }

    /**
     * adopt and revoke route through this constructor, so their civicKey lands in focusSlot and
     * their tier in focusBranch.
     */
    public GovernmentAction(int playerId, String countryName, ActionType actionType, int focusSlot, int focusBranch) {
        super();
        this.playerId = playerId;
        this.countryName = countryName;
        this.actionType = actionType;
        this.focusSlot = focusSlot;
        this.focusBranch = focusBranch;
    }

    @Override
    public void execute(GameState state) {
        // A missing state or an unknown country name turns the whole action into a silent no-op.
        if (state == null || state.countries == null)
            return;
        CountryState c = state.countries.get(countryName);
        if (c == null)
            return;

        SoundManager.SoundEffect snd = null;
        switch (actionType) {
            case CYCLE_COURSE:
                // Finds the current target's index among values(); a null or unmatched target
                // leaves idx at -1, so the result is forms[0]. The modulo wraps the last form back
                // to the first, e.g. with 5 forms, index 4 becomes (4+1)%5 = 0.
                GovernmentForm[] forms = GovernmentForm.values();
                int idx = -1;
                for (int i = 0; i < forms.length; i++)
                    if (forms[i] == c.targetCourse) { idx = i; break; }
                c.targetCourse = forms[(idx + 1) % forms.length];
                snd = SoundManager.SoundEffect.CLICK;
                break;
            case SET_COURSE:
                // An unknown id makes valueOf throw; the exception is printed, the course stays
                // unchanged and no sound is queued.
                if (targetFormId != null && !targetFormId.isEmpty()) {
                    try {
                        c.targetCourse = GovernmentForm.valueOf(targetFormId);
                        snd = SoundManager.SoundEffect.CLICK;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case HOLD_COURSE:
                c.holdCourse = !c.holdCourse;
                snd = SoundManager.SoundEffect.CLICK;
                break;
            case PROPAGANDA: {
                if (c.targetCourse == null)
                    break;
                // Costs scale with pct: diplomacy = pct*5, gold = pct% of 0.24 × population. For
                // example, pct 10 and population 1,000,000 give 50 diplomacy and 0.1 × 240,000 =
                // 24,000 gold. Both are checked before either is deducted, so a failed purchase
                // costs nothing and queues DENIED.
                int pct = (propagandaPercent > 0) ? propagandaPercent : 10;
                long diploCost = pct * 5;
                long goldCost = (long) (pct / 100.0f * (c.getTotalPopulation() * 0.24f));
                if (c.getDiplomacyPoints() >= diploCost && c.gold >= goldCost) {
                    c.diplomacyPoints -= diploCost;
                    c.gold -= goldCost;
                    GovernmentForm target = c.targetCourse;
                    // Adds pct points to the target form's support; normalizeSupportForms then
                    // rebalances all forms after the increase.
                    c.setSupportForm(target, c.getSupportForm(target) + pct);
                    c.normalizeSupportForms();
                    snd = SoundManager.SoundEffect.UPGRADE_LEVELUP;
                } else
                    snd = SoundManager.SoundEffect.DENIED;
                break;
            }
            case REFORM: {
                GovernmentForm target = c.targetCourse;
                if (target == null)
                    break;
                // A reform within the same regime is cheaper and needs less support.
                boolean sameRegime = c.currentForm != null && c.currentForm.regime == target.regime;
                // Thresholds by case: same regime needs 40 support, 50 diplomacy and 12% of
                // population in gold; a regime change needs 60, 100 and 24%. With population
                // 500,000 the gold cost is 60,000 versus 120,000.
                float minSupport = sameRegime ? 40.0f : 60.0f;
                long diploCost = sameRegime ? 50L : 100L;
                long goldCost = (long) (c.getTotalPopulation() * (sameRegime ? 0.12f : 0.24f));
                if (c.getSupportForm(c.targetCourse) >= minSupport && c.getDiplomacyPoints() >= diploCost
                        && c.gold >= goldCost) {
                    c.diplomacyPoints -= diploCost;
                    c.gold -= goldCost;
                    // currentForm is switched before the InstitutionRules and RegimeHelper calls
                    // so they work on the new form; revolution risk is then reset to zero. Success
                    // plays its two sounds here and leaves snd null.
                    c.currentForm = c.targetCourse;
                    InstitutionRules.clearInvalidFocus(c);
                    InstitutionRules.adjustAfterReform(c, 5, 40);
                    RegimeHelper.applyRebelName(c);
                    refreshMapName(state, c);
                    c.revolutionRisk = 0.0f;
                    if (state.playerCountry == c) {
                        SoundManager.getInstance().play(SoundManager.SoundEffect.UPGRADE_LEVELUP);
                        SoundManager.getInstance().play(SoundManager.SoundEffect.EVENT_IDEOLOGY_CHANGE);
                    }
                } else
                    snd = SoundManager.SoundEffect.DENIED;
                break;
            }
            case REVOLUTION:
                // Unlike REFORM there is no cost or support check. The old form's support, the
                // same-regime flag and the old form name are recorded before currentForm is
                // overwritten, because all three read the outgoing form.
                if (c.targetCourse != null) {
                    c.lastRevolutionOldSupport = c.getSupportForm(c.currentForm);
                    c.lastRevolutionSameRegime = c.currentForm.regime == c.targetCourse.regime;
                    c.isRevolutionActive = true;
                    c.lastRevolutionOldFormId = c.currentForm.name();
                    c.currentForm = c.targetCourse;
                    InstitutionRules.clearInvalidFocus(c);
                    RegimeHelper.applyRebelName(c);
                    refreshMapName(state, c);
                    // The price of a revolution: gold and the four unit counts are halved,
                    // revolution risk is set to its maximum of 1, and war exhaustion rises by 0.5
                    // capped at 1.
                    c.gold /= 2;
                    c.infantry /= 2;
                    c.artillery /= 2;
                    c.tanks /= 2;
                    c.aircraft /= 2;
                    c.revolutionRisk = 1.0f;
                    c.warExhaustion = Math.min(1.0f, c.warExhaustion + 0.5f);
                    snd = SoundManager.SoundEffect.EVENT_IDEOLOGY_CHANGE;
                }
                break;
            case SET_FOCUS: {
                // The slot's branch is captured before any change so the achievement check below
                // can compare old and new focus.
                int oldAspect = InstitutionRules.getFocusSlot(focusSlot, c);
                // 0 = changed, 1 = nothing to change, 2 = denied
                int result = 2;
                // Only slots 0 and 1 are accepted, and only once focus is unlocked; anything else
                // stays at result 2 and plays DENIED for the player.
                if (focusSlot >= 0 && focusSlot < 2 && InstitutionRules.focusUnlocked(c)) {
                    int currentBranch = InstitutionRules.getFocusSlot(focusSlot, c);
                    // Clearing a slot is free and resets its timer; clearing an already empty slot
                    // gives result 1, which plays nothing.
                    if (focusBranch == -1) {
                        if (currentBranch != -1) {
                            InstitutionRules.setFocus(c, focusSlot, -1);
                            InstitutionRules.setFocusTimer(c, focusSlot, 0);
                            result = 0;
                        } else {
                            result = 1;
                        }
                    } else if (InstitutionRules.isValidBranch(focusBranch)) {
                        if (currentBranch != focusBranch) {
                            // A branch may occupy only one slot (findFocusSlot must report none)
                            // and must be allowed by the current form. Both costs are checked
                            // before either is deducted, and a successful set starts the slot's
                            // timer at 120.
                            if (InstitutionRules.findFocusSlot(focusBranch, c) < 0
                                    && InstitutionRules.allowsBranch(c.currentForm, focusBranch)) {
                                long diploCost = InstitutionRules.diplomacyCost(focusBranch, c);
                                long goldCost = InstitutionRules.goldCost(focusBranch, c);
                                if (c.getDiplomacyPoints() >= diploCost && c.gold >= goldCost) {
                                    c.diplomacyPoints -= diploCost;
                                    c.gold -= goldCost;
                                    InstitutionRules.setFocus(c, focusSlot, focusBranch);
                                    InstitutionRules.setFocusTimer(c, focusSlot, 120);
                                    result = 0;
                                }
                            }
                        } else {
                            result = 1;
                        }
                    }
                }
                // Result 1 is silent. Otherwise a denial plays DENIED, while success plays
                // UPGRADE_LEVELUP when setting a branch and CLICK when clearing one.
                if (state.playerCountry == c && result != 1) {
                    SoundManager.SoundEffect effect = result != 0
                        ? SoundManager.SoundEffect.DENIED
                        : (focusBranch != -1
                        ? SoundManager.SoundEffect.UPGRADE_LEVELUP
                        : SoundManager.SoundEffect.CLICK);
                    SoundManager.getInstance().play(effect);
                    if (result == 0) {
                        Achievements ach = Achievements.getInstance();
                        if (!InstitutionRules.isValidBranch(focusBranch)) {
                            // Focus dropped: remember it to detect a later switch to the opposite one.
                            if (InstitutionRules.isValidBranch(oldAspect))
                                ach.lastDroppedFocus = oldAspect;
                        } else {
                            // If the slot was empty, the focus dropped by an earlier action is
                            // used instead, so dropping a focus and later picking its opposite
                            // still counts. The stored drop is cleared on every set. The
                            // achievement needs the new branch to be the opposite track of the old
                            // one, with at least 3 bits set in the old track's tree.
                            if (!InstitutionRules.isValidBranch(oldAspect))
                                oldAspect = ach.lastDroppedFocus;
                            ach.lastDroppedFocus = -1;
                            if (InstitutionRules.isValidBranch(oldAspect)
                                    && focusBranch == InstitutionRules.oppositeTrack(oldAspect)
                                    && Long.bitCount(InstitutionRules.getTrackTree(oldAspect, c)) >= 3) {
                                ach.unlock("ach_u_turn");
                            }
                        }
                        Achievements.getInstance().evaluate(c);
                    }
                }
                break;
            }
            // Accepted but has no effect and queues no sound.
            case SET_PERK:
                break;
            case ADOPT_REFORM: {
                // 0 = adopted, 1 = already adopted, 2 = denied
                int result = 2;
                // A perk is addressed by track (focusSlot) and bit (focusBranch). No diplomacy or
                // gold is deducted in this branch; adoption only requires perkAdoptStatus to
                // return 1.
                if (InstitutionRules.focusUnlocked(c) && InstitutionRules.isValidPerk(focusSlot, focusBranch)) {
                    if (InstitutionRules.hasPerk(c, focusSlot, focusBranch)) {
                        result = 1;
                    } else if (InstitutionRules.perkAdoptStatus(c, focusSlot, focusBranch) == 1) {
                        // The shift binds tighter than |, so this is (1L << focusBranch) | tree.
                        // For example, branch 3 on mask 0b0001 gives 0b1001.
                        InstitutionRules.setPerkMask(focusSlot,
                            1L << focusBranch | InstitutionRules.getTrackTree(focusSlot, c), c);
                        result = 0;
                    }
                }
                if (state.playerCountry == c && result != 1) {
                    SoundManager.getInstance().play(result != 0
                        ? SoundManager.SoundEffect.DENIED
                        : SoundManager.SoundEffect.UPGRADE_LEVELUP);
                    if (result == 0)
                        Achievements.getInstance().evaluate(c);
                }
                break;
            }
            case REVOKE_REFORM: {
                // 0 = revoked, 1 = not adopted, 2 = denied
                int result = 2;
                if (InstitutionRules.focusUnlocked(c) && InstitutionRules.isValidPerk(focusSlot, focusBranch)) {
                    if (!InstitutionRules.hasPerk(c, focusSlot, focusBranch)) {
                        result = 1;
                    } else if (InstitutionRules.canRevokePerk(c, focusSlot, focusBranch)) {
                        // Revoking charges half the track's adoption costs, floored at 20
                        // diplomacy and 500 gold. For example, a diplomacy cost of 30 halves to
                        // 15, so 20 is charged.
                        c.diplomacyPoints -= Math.max(20L, InstitutionRules.diplomacyCost(focusSlot, c) / 2L);
                        c.gold -= Math.max(500L, InstitutionRules.goldCost(focusSlot, c) / 2L);
                        // Clears only the perk's bit, e.g. tree 0b1011 with branch 1 becomes
                        // 0b1001.
                        InstitutionRules.setPerkMask(focusSlot,
                            InstitutionRules.getTrackTree(focusSlot, c) & ~(1L << focusBranch), c);
                        result = 0;
                    }
                }
                if (state.playerCountry == c && result != 1)
                    SoundManager.getInstance().play(result != 0
                        ? SoundManager.SoundEffect.DENIED
                        : SoundManager.SoundEffect.CLICK);
                break;
            }
            case DESIGN_FORM: {
                // The form held before the action is kept so the end of the branch can tell
                // whether the country actually switched form.
                GovernmentForm current = c.currentForm;
                GovernmentDesign d = design;
                // validateDesign decides everything that follows: only status 0 proceeds. The
                // returned check also carries the flags (new form, current form, aspects differ,
                // regime changed) and the costs used below.
                PlayerFormUtils.DesignCheck check = PlayerFormUtils.validateDesign(c, d);
                int status = check.status;
                if (status == 0) {
                    GovernmentForm.Regime regime = d.regimeValue();
                    String name = PlayerFormUtils.sanitizeLabel(d.name);
                    String countryLabel = PlayerFormUtils.sanitizeLabel(d.countryName);
                    String color = PlayerFormUtils.regimeColor(d.colorHex, regime);
                    int[] aspects = GovernmentAspects.limitAspects(d.aspects);
                    GovernmentForm oldForm = c.currentForm != null
                        ? c.currentForm : GovernmentForm.getDefault();
                    GovernmentForm form;
                    // A new design gets a fresh id derived from its name and the country as owner;
                    // the form returned by registerPlayerForm is the one edited afterwards. An
                    // edit instead looks up the existing form by editId.
                    if (check.isNewForm) {
                        form = PlayerFormUtils.createPlayerForm(
                            GovernmentForm.newPlayerFormId(name), name, regime);
                        form.ownerName = c.getName();
                        form = GovernmentForm.registerPlayerForm(form);
                    } else {
                        form = PlayerFormUtils.findPlayerForm(d.editId);
                    }
                    // Both new and edited forms have every design field overwritten, then
                    // touchDesign is called on them.
                    form.displayName = name;
                    form.regime = regime;
                    form.colorHex = color;
                    form.aspects = aspects;
                    form.countryName = countryLabel;
                    form.emblemPng = d.emblemPng;
                    form.flagPng = d.flagPng;
                    form.touchDesign();
                    boolean changed = check.aspectsDiffer;
                    // Costs are charged, and the country's form can change, only when the aspects
                    // differ and the design counts as the current form.
                    if (changed && check.isCurrentForm) {
                        c.diplomacyPoints -= check.diplomacyCost;
                        c.gold -= check.goldCost;
                        if (check.isNewForm && oldForm != null && oldForm != form) {
                            float old = c.getSupportForm(oldForm);
                            // A regime change moves 60% of the old form's support to the new form;
                            // otherwise all of it moves. For example, with old support 50 the
                            // shift is 30, leaving 20, or else 50, leaving 0.
                            // normalizeSupportForms then rebalances all forms.
                            float shift = check.regimeChanged ? old * 0.6f : old;
                            c.setSupportForm(form, c.getSupportForm(form) + shift);
                            c.setSupportForm(oldForm, old - shift);
                            c.normalizeSupportForms();
                            c.lastRevolutionOldFormId = oldForm.name();
                            c.currentForm = form;
                            c.targetCourse = form;
                        }
                        if (check.regimeChanged)
                            c.revolutionRisk = Math.min(1.0f, c.revolutionRisk + 0.15f);
                        InstitutionRules.clearInvalidFocus(c);
                        RegimeHelper.applyRebelName(c);
                    }
                    // Any Throwable from these refresh steps is swallowed so the design stays
                    // applied. This block reaches the war manager through GameState.current()
                    // rather than the state argument.
                    try {
                        WarManager wm = GameState.current().warManager;
                        if (wm != null)
                            wm.selectCountry(c.getName());
                        CountryFlagManager.getInstance().scenarioVersion++;
                    } catch (Throwable ignored) {
                    }
                    status = 0;
                }
                // The map entry is refreshed only when the country really switched form, not on a
                // cosmetic edit.
                if (status == 0 && current != c.currentForm)
                    refreshMapName(state, c);
                if (state.playerCountry == c) {
                    // The own-form achievement needs a successful design with no editId, i.e. a
                    // newly created form. This branch returns early, so it skips the shared sound
                    // at the end of execute.
                    if (status == 0 && design.editId == null)
                        Achievements.getInstance().unlock("ach_own_form");
                    if (status != 0)
                        SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
                    else if (current != c.currentForm) {
                        SoundManager.getInstance().play(SoundManager.SoundEffect.UPGRADE_LEVELUP);
                        SoundManager.getInstance().play(SoundManager.SoundEffect.EVENT_IDEOLOGY_CHANGE);
                    } else
                        SoundManager.getInstance().play(SoundManager.SoundEffect.UI_MODIFIER_APPLY);
                }
                return;
            }
            default:
                break;
        }
        // The sound queued by CYCLE_COURSE, SET_COURSE, HOLD_COURSE, PROPAGANDA, REVOLUTION or a
        // denied REFORM is played once here, and only for the player's own country.
        if (snd != null && state.playerCountry == c)
            SoundManager.getInstance().play(snd);
    }

    // Refreshes the map's entry for the country after its form changed.
    private static void refreshMapName(GameState state, CountryState c) {
        if (state == null || c == null)
            return;
        WarManager wm = state.warManager;
        if (wm != null)
            wm.selectCountry(c.getName());
    }
    @Override
    public String describe() {
        return "Government action " + actionType + " by " + countryName;
    }
}
