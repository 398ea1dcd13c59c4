/*
 * Runs the in-game tutorial as a chain of chapters: intro, own-country diplomacy, other-country
 * diplomacy, territory capture and completion. startTutorial builds each chapter into a list of
 * Analytics steps. UI events reach onClickEvent, which moves stepIndex forward through nextStep.
 * runStepEnter fires each step's onEnter hook, and advanceStepsWhileResearched skips tech-click
 * steps that are already satisfied. finishTutorial records the chapter id and starts the next
 * chapter waiting in pendingSteps, while checkTriggers decides from the war state which chapter to
 * request or queue. All state lives in one shared instance, including the target nation that
 * selectTarget picks with a flood fill over the map's color grid.
 */
package ru.nortarex.david.cgs.game;

import app.core.AppSupport;
import app.ui.GameCommand;
import app.ui.ConfirmDialog;
import app.editor.ActionRunnable;
import app.editor.DispatchTask;
import app.editor.FolderHintTask;
import app.editor.GameCommandTask;
import app.editor.GameContext;
import app.editor.IntGrid;
import app.editor.LayoutMath;
import app.editor.MainThreadTask;
import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.WarManager;
import deposits.TerrainManager;
import deposits.TerrainType;
import app.ui.ArgRunnable;
import com.badlogic.gdx.backends.android.b_2;
import com.esotericsoftware.kryonet.a_2;
import ui.settings.SettingsClickTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * A single mutable state machine reached through getInstance; apart from the volatile paused flag,
 * nothing here coordinates access between threads.
 */
public final class TutorialManager {

    /**
     * Resource keys whose amounts are copied into resourceSnapshot the first time the intro
     * chapter starts.
     */
    public static final String[] RESOURCE_NAMES = {
        "iron", "coal", "oil", "timber", "rubber",
        "aluminum", "copper", "uranium", "steel", "ammo", "mechparts"
    };

    /**
     * Chapter ids, stored in currentStep, completedSteps and pendingSteps; checkTriggers moves
     * through them in the order intro, own diplomacy, other diplomacy, territory capture,
     * complete.
     */
    private static final String TUT_INTRO            = "INTRO";
    private static final String TUT_DIPLOMACY_OWN    = "DIPLOMACY_OWN";
    private static final String TUT_DIPLOMACY_OTHER  = "DIPLOMACY_OTHER";
    private static final String TUT_TERRITORY_CAPTURE = "TERRITORY_CAPTURE";
    private static final String TUT_COMPLETE         = "TUTORIAL_COMPLETE";

    /**
     * Step objects of the active chapter, indexed by stepIndex; startTutorial replaces the whole
     * list and finishTutorial and reset clear it.
     */
    public ArrayList steps = new ArrayList();

    public static TutorialManager instance;

    // Mine buildings offered in the intro, in order of preference
    public static final String[] MINE_BUILDINGS = {
        "iron_mine", "coal_mine", "oil_well", "sawmill",
        "copper_mine", "rubber_plantation", "aluminum_mine"
    };


    /**
     * Creates the instance on first call and returns the same object afterwards.
     */
    public static TutorialManager getInstance() {
        if (instance == null) instance = new TutorialManager();
        return instance;
    }

    /**
     * Set to true by showFinishDialog and back to false by stop.
     */
    public boolean running = false;
    public volatile boolean paused = false;
    public MapScreen.Callback callback;

    /**
     * True while a chapter's steps are being walked; while false, currentStep() returns null, so
     * onClickEvent and the step hooks do nothing.
     */
    public boolean active = false;
    /**
     * Holds chapter ids, not step indices; requestTutorial and queueTutorial refuse any id found
     * here, and checkTriggers reads it to choose the next chapter.
     */
    public final HashSet completedSteps = new HashSet();
    /**
     * -1 while idle; otherwise an index into steps, and reaching steps.size() ends the chapter.
     */
    public int stepIndex = -1;
    /**
     * FIFO of chapter ids waiting while another chapter runs; finishTutorial drains it and
     * requestTutorial empties it.
     */
    public final LinkedList pendingSteps = new LinkedList();
    /**
     * Cached isDone() of the current step, refreshed only by updateStepDone.
     */
    public boolean stepDone = false;
    /**
     * Reset to 0 by runStepEnter on every step entry; isStepReady compares it with the step's
     * threshold.
     */
    public float stepTimer = 0f;
    public float stepElapsed = 0f;
    /**
     * Id of the running chapter, not a step object; the step object comes from currentStep().
     */
    public String currentStep;

    /**
     * Enemy color taken from the player's war when territory capture starts; findFrontEntry
     * prefers the war against this color.
     */
    public int targetProvince = -1;
    /**
     * Name of that enemy nation, shown in the capture and completion texts.
     */
    public String targetName = null;
    /**
     * Pixel count used as a baseline; only when it is 0 or more does the completion chapter check
     * whether the player's territory grew past it.
     */
    public int baselineStrength = -1;
    public int unusedCounter = 0;

    /**
     * Techs taken away from the player when the intro starts, recorded here as they are removed.
     */
    public final ArrayList upgradesToRestore  = new ArrayList();
    /**
     * Makes sure the gold and resource snapshot is taken only once, even if the intro chapter is
     * started again.
     */
    public boolean initialized = false;
    public final HashMap resourceSnapshot = new HashMap();
    public long startGold = 0;

    public int focusIndex = -1;
    public long startTime = 0L;
    public long unusedTime = 0;

    /**
     * Color of the nation chosen by selectTarget, or -1 when none has been chosen; the diplomacy
     * chapters call selectTarget only while this is -1.
     */
    public int targetId = -1;
    public String targetCountry = null;
    public boolean targetSelected = false;

    /**
     * Advances the current step when an event of its category arrives with a matching tag. For
     * steps with requiredCount above 0, the count is kept on the step; for example the intro's map
     * step needs 5 map_eco_own clicks, so the fifth matching click calls nextStep. Only targetTag
     * is compared here, never altTag.
     */
    public final void onClickEvent(String tag, Analytics.EventCategory cat) {
        if (!active) return; // clicks outside a running tutorial are ignored
        Analytics step = currentStep();
        if (step == null) return;
        
        // This early return means ANY_CLICK steps are never advanced by this method.
        if (step.category == Analytics.EventCategory.ANY_CLICK) return;
        
        if (step.category != cat) return;
        // A step with a null targetTag accepts any tag of its category.
        if (step.targetTag != null && !step.targetTag.equals(tag)) return;
        
        int reqCount = step.requiredCount;
        if (reqCount > 0) {
            step.count++;
            if (step.count >= reqCount) {
                nextStep();
            }
        } else {
            nextStep();
        }
    }

    /**
     * Moves to the next step. Past the last step it finishes the chapter; otherwise it runs the
     * new step's onEnter hook and then skips tech steps that are already satisfied. This method
     * calls neither onComplete nor onSkip.
     */
    public final void nextStep() {
        stepIndex++;
        if (stepIndex >= steps.size()) {
            finishTutorial();
            return;
        }
        runStepEnter();
        advanceStepsWhileResearched();
    }


    /**
     * Shows the end-of-tutorial dialog with two choices wrapped as CheatTask modes 1 and 2.
     * Without a MapScreen it calls stop, and without a dialog it runs the mode 2 runnable
     * directly. finished2 is set before the dialog opens.
     */
    public final void showFinishDialog() {
        MapScreen screen = MapScreen.instance;
        if (screen == null) {
            stop();
            return;
        }
        
        this.running = true;
        final Runnable onStay = new CheatTask(this, 1);
        final Runnable onMenu = new CheatTask(this, 2);
        
        ConfirmDialog dlg = screen.board;
        if (dlg != null) {
            screen.finished2 = true;
            dlg.show(LanguageManager.translate("tut_finish_title"),
                LanguageManager.translate("tut_finish_msg"),
                LanguageManager.translate("tut_finish_stay"),
                LanguageManager.translate("tut_finish_menu"),
                new DispatchTask(screen, 17, onStay),
                new DispatchTask(screen, 18, onMenu));
        } else {
            onMenu.run();
        }
    }

    /**
     * Raises diplomacy points to a floor and never lowers them: needed = round(70 × cost
     * multiplier) + 20. With a multiplier of 1.5 the floor is 125, so a player with 100 points
     * gets 25 added.
     */
    public static void topUpDiplomacyPoints() {
        CountryState pc = GameState.getInstance().playerCountry;
        if (pc == null) return;
        long needed = Math.round(70f * pc.getDiplomacyCostMultiplier()) + 20;
        long have = pc.getDiplomacyPoints();
        if (have < needed) pc.addDiplomacyPoints(needed - have);
    }

    /**
     * The key is translated when the step is built, so a change of language shows up only in
     * chapters built afterwards.
     */
    public static Analytics createStep(String key, Analytics.EventCategory cat) {
        return new Analytics(LanguageManager.translate(key), cat);
    }

    public static Analytics createClickStep(String key, String targetTag) {
        Analytics s = createStep(key, Analytics.EventCategory.ANY_CLICK);
        s.targetTag = targetTag;
        return s;
    }

    /**
     * Builds a BUY_UPGRADE step whose tag is "upg_" plus the upgrade; for example "steel_mill"
     * becomes "upg_steel_mill", which onClickEvent compares with the purchase tag. onEnter gets
     * the action key, the upgrade and mode 12.
     */
    public final Analytics createUpgradeStep(String key, String upgrade, String actionKey) {
        Analytics s = createStep(key, Analytics.EventCategory.BUY_UPGRADE);
        s.targetTag = "upg_".concat(upgrade);
        s.onEnter = new ActionRunnable(this, actionKey, upgrade, 12);
        s.onComplete = new FolderHintTask(upgrade, 1);
        return s;
    }

    /**
     * Returns add unchanged when base is null or empty. Otherwise it picks between two joining
     * calls: when base ends in the full-width marks 。！？ it passes only base and add, and otherwise
     * it passes a single space between them.
     */
    public static String joinSentence(String base, String add) {
        if (base == null || base.isEmpty()) return add;
        char last = base.charAt(base.length() - 1);
        return (last == '。' || last == '！' || last == '？')
            ? a_2.h(base, add)
            : a_2.i(base, " ", add);
    }

    /**
     * Does nothing when no platform config is set; the message names the hook that threw.
     */
    public static void logHookFailure(String hook, RuntimeException e) {
        b_2 cfg = AppSupport.platformConfig;
        if (cfg != null) cfg.error("TutorialManager", "tutorial hook failed in " + hook, e);
    }

    /**
     * Counts a tech as done if it is researched or only queued; without a player country it
     * returns false.
     */
    public static boolean isResearched(String techTag) {
        CountryState pc = GameState.getInstance().playerCountry;
        return pc != null && (pc.researchedTechs.contains(techTag)
            || pc.researchQueue.contains(techTag));
    }

    /**
     * Skips every consecutive CLICK_UI step whose tag starts with "tech_" and whose tech
     * isResearched reports as done, running each next step's onEnter on the way. For example, if
     * tech_armor and tech_aviation are both queued, the intro's two tech steps are passed over and
     * play resumes at the close-button step. Finishing the chapter sets active to false, which
     * ends the loop unless a pending chapter started meanwhile.
     */
    public final void advanceStepsWhileResearched() {
        GameState gs = GameState.getInstance();
        // Without a player country nothing can be checked, so only the stepDone cache is
        // refreshed.
        if (gs.playerCountry == null) { updateStepDone(); return; }
        while (this.active && stepIndex >= 0 && stepIndex < steps.size()) {
            Analytics s = (Analytics) steps.get(stepIndex);
            if (s.category != Analytics.EventCategory.CLICK_UI) break;
            String t = s.targetTag;
            if (t == null || !t.startsWith("tech_") || !isResearched(s.targetTag)) break;
            stepIndex++;
            if (stepIndex >= steps.size()) {
                finishTutorial();
            } else {
                runStepEnter();
            }
        }
        updateStepDone();
    }

    /**
     * Picks the candidate with the lowest priority score, breaking ties by the smallest
     * effectiveDist; ties in both keep the earlier candidate, and an empty list returns null. myPx
     * must not be zero, since it divides.
     */
    public static NationInfo pickTutorialTarget(GameState gs, WarManager mgr,
                                                  ArrayList nats,
                                                  HashMap zoneInfo,
                                                  int myPx) {
        int smallThreshold = WarBalance.scaleBySpeed(800);
        int bestScore = Integer.MAX_VALUE;
        float bestDist = Float.MAX_VALUE;
        NationInfo best = null;

        for (Object o : nats) {
            NationInfo zi = (NationInfo) o;
        ZoomState zInfo = (zoneInfo != null) ? (ZoomState) zoneInfo.get(zi.id) : null;
        // Without zone data the share counts as full, so the +4 penalty below applies only when
        // zoneInfo is supplied.
        float ownShare = (zInfo != null) ? zInfo.borderRatio : 1f;
        int priority = 0;
        // A candidate whose contact-reachable area is under half its size, for example a
        // borderRatio of 0.3, is pushed back by 4.
        if (zoneInfo != null && ownShare < 0.5f) priority += 4;
        CountryState cs = gs.countryMap.get(zi.name);
        if (cs != null) {
            boolean allied = cs.isAlly() || cs.allyOfCountryName != null
                    || cs.allianceName != null || cs.isPuppet();
            // Allied, aligned or puppet countries add 2; so does any country that some puppet
            // names as its master, found by scanning every country.
            if (!allied) {
                // A country that is some puppet's master counts as protected too
                for (Object other : gs.countryMap.values()) {
                    CountryState ocs = (CountryState) other;
                    if (ocs != null && ocs.isPuppet() && zi.name.equals(ocs.getPuppetMasterName())) {
                        allied = true;
                        break;
                    }
                }
            }
            if (allied) { priority += 2; }
        }
        // Nations smaller than the speed-scaled threshold add 1, so they rank after larger nations
        // of the same score.
        if (zi.pixels < smallThreshold) priority++;
        float sizePenalty = zi.pixels * 0.25f;
        // The terrain average is floored at 0.1 so the division below cannot blow up.
        float logBonus = (zInfo != null) ? Math.max(0.1f, zInfo.terrainAverage) : 1f;
        // Size relative to the player: a nation of 400 pixels against a player of 1000 gives 0.4,
        // which goes to speedPenalty, while shares of 1 or more go to the log factor.
        float share = (float) zi.pixels / myPx;
        float wf = share < 1f
                ? WarManager.speedPenalty(share, 1f)
                : WarManager.computeLogFactor(share, 1f, 0.65f, 3f);
        float zoneBonus = (zInfo != null)
                ? LayoutMath.clampQuotient(zInfo.borderRatio, 0.25f, 1f, 0.05f) : 1f;
        // Smaller is better. The value grows with the candidate's size and size factor and shrinks
        // with a higher terrain average and a higher clamped border ratio.
        float effectiveDist = sizePenalty * wf / logBonus / zoneBonus;

        if (best == null || priority < bestScore
                || (priority == bestScore && effectiveDist < bestDist)) {
            bestDist = effectiveDist;
            bestScore = priority;
            best = zi;
        }
    }
        return best;
    }

    /**
     * True when any unended war has the player's color on either side; false while the war
     * manager, the screen or the player color is missing.
     */
    public static boolean hasTutorialFront() {
        GameState gs = GameState.getInstance();
        MapScreen scr = MapScreen.instance;
        WarManager mgr = gs.warManager;
        if (mgr == null || scr == null) return false;
        int playerColor = scr.playerColorKey;
        if (playerColor == -1) return false;
        ArrayList wars = mgr.wars;
        int wn = wars.size();
        for (int i = 0; i < wn; i++) {
            WarManager.War w = (WarManager.War) wars.get(i);
            if (w == null || w.ended || w.from == null || w.to == null) continue;
            if (w.from.id == playerColor || w.to.id == playerColor) return true;
        }
        return false;
    }

    /**
     * Returns the war against targetProvince, even an ended one, as soon as it is found. Otherwise
     * it returns the first unended war that involves the player, or null.
     */
    public final WarManager.War findFrontEntry() {
        GameState gs = GameState.getInstance();
        MapScreen scr = MapScreen.instance;
        WarManager mgr = gs.warManager;
        if (mgr == null || scr == null) return null;
        int playerColor = scr.playerColorKey;
        WarManager.War fallback = null;
        ArrayList wars = mgr.wars;
        int wn = wars.size();
        for (int i = 0; i < wn; i++) {
            WarManager.War w = (WarManager.War) wars.get(i);
            if (w == null || w.from == null || w.to == null) continue;
            int otherPid = w.to.id;
            int atkr = w.from.id;
            if (atkr != playerColor && otherPid != playerColor) continue;
            int enemyPid = (atkr == playerColor) ? otherPid : atkr;
            if (enemyPid == this.targetProvince) return w;
            if (fallback == null && !w.ended) fallback = w;
        }
        return fallback;
    }

    /**
     * UI tags that click events are compared with in onClickEvent.
     */
    private static final String TAG_MAP_ECO_OWN       = "map_eco_own";
    private static final String TAG_MAP_FIN_OWN       = "map_fin_own";
    private static final String TAG_MAP_DIP_OWN       = "map_dip_own";
    private static final String TAG_MAP_WAR_ENEMY     = "map_war_enemy";
    private static final String TAG_DIP_BUDGET        = "dip_budget";
    private static final String TAG_DIP_TAX           = "dip_tax";
    private static final String TAG_DIP_SPENDING      = "dip_spending";
    private static final String TAG_DIP_REV_RISK      = "dip_rev_risk";
    private static final String TAG_DIP_SELECT_OTHER  = "dip_select_other";
    private static final String TAG_DIP_JUSTIFY_WAR   = "dip_justify_war";
    private static final String TAG_DIP_JUSTIFY_WAR_DONE = "dip_justify_war_done";
    private static final String TAG_DIP_DECLARE_WAR   = "dip_declare_war";
    private static final String TAG_DIP_DECLARE_WAR_DONE = "dip_declare_war_done";

    /**
     * Ready once the step is not done and its timer has reached the threshold; a threshold of 0 or
     * less means 40, while the push step sets 180.
     */
    public final boolean isStepReady() {
        Analytics s = currentStep();
        return s != null
            && !s.isDone()
            && stepTimer >= (s.threshold > 0f ? s.threshold : 40f);
    }

    /**
     * The timers are cleared before the hook runs. A RuntimeException from the hook is logged
     * rather than passed on, so a failing hook does not stop progress through the steps.
     */
    public final void runStepEnter() {
        stepTimer = 0f;
        stepElapsed = 0f;
        Analytics s = currentStep();
        if (s == null) return;
        Runnable hook = s.onEnter;
        if (hook != null) {
            try { 
                hook.run(); 
            } catch (RuntimeException e) {
                logHookFailure("onEnter", e);
            }
        }
    }

    public final void updateStepDone() {
        Analytics s = currentStep();
        stepDone = (s != null) && s.isDone();
    }

    public final void updateCanAdvance() {
        updateStepDone();
    }

    /**
     * Null when idle or when the index is out of range, which callers use as the "no step" signal.
     */
    public final Analytics currentStep() {
        return (!active || stepIndex < 0 || stepIndex >= steps.size())
            ? null : (Analytics) steps.get(stepIndex);
    }

    /** Returns target country ID selected for diplomacy/invasion steps (-1 until selected). */
    public final int getTargetId() {
        return targetId;
    }

    /** Returns target country name selected for diplomacy/invasion steps (null until selected). */
    public final String getTargetName() {
        return targetCountry;
    }

    /**
     * Does nothing while an overlay is pending, while the war manager's dirty flag is set, before
     * the intro is done, or after completion. The later chapters are requested, which interrupts
     * the running one, while the diplomacy chapters are only queued.
     */
    public final void checkTriggers(MapScreen screen) {
        if (screen.hasPendingOverlay()) return;
        WarManager mgr = GameState.getInstance().warManager;
        if (mgr != null && mgr.dirty6) return;
        if (!completedSteps.contains(TUT_INTRO)) return;
        if (completedSteps.contains(TUT_COMPLETE)) return;

        if (completedSteps.contains(TUT_TERRITORY_CAPTURE)) {
            requestTutorial(TUT_COMPLETE);
        } else if (hasTutorialFront()) {
            requestTutorial(TUT_TERRITORY_CAPTURE);
        } else if (!completedSteps.contains(TUT_DIPLOMACY_OWN)) {
            queueTutorial(TUT_DIPLOMACY_OWN);
        } else if (!completedSteps.contains(TUT_DIPLOMACY_OTHER)) {
            queueTutorial(TUT_DIPLOMACY_OTHER);
        } else {
            completedSteps.remove(TUT_DIPLOMACY_OTHER);
            queueTutorial(TUT_DIPLOMACY_OTHER);
        }
    }

    /**
     * Interrupts the current chapter: the queue is emptied first, so finishing the running chapter
     * starts nothing else before id begins. The interrupted chapter is still added to
     * completedSteps.
     */
    public final void requestTutorial(String id) {
        if (!GameState.getInstance().tutorialsAllowed) return;
        if (completedSteps.contains(id)) return;
        if (active && id.equals(currentStep)) return;
        pendingSteps.clear();
        if (active) finishTutorial();
        if (active && id.equals(currentStep)) return;
        startTutorial(id);
    }

    /**
     * Starts the chapter right away when idle; otherwise appends it once to pendingSteps.
     */
    public final void queueTutorial(String id) {
        if (!GameState.getInstance().tutorialsAllowed) return;
        if (completedSteps.contains(id)) return;
        if (active && id.equals(currentStep)) return;
        if (active) {
            if (!pendingSteps.contains(id)) pendingSteps.add(id);
        } else {
            startTutorial(id);
        }
    }

    /**
     * Builds and starts the chapter's steps. It returns false when nothing was built, for example
     * for an unknown id: steps becomes empty and currentStep null, while active keeps its value.
     */
    public final boolean startTutorial(String id) {
        // Set first, so that setup code and finishTutorial see the new id.
        currentStep = id;
        GameState gs = GameState.getInstance();
        CountryState pc = gs.playerCountry;

        if (TUT_INTRO.equals(id) && pc != null) {
            // Gold and every resource in RESOURCE_NAMES are copied once.
            if (!initialized) {
                initialized = true;
                startGold = pc.getGold();
                resourceSnapshot.clear();
                for (String res : RESOURCE_NAMES) {
                    resourceSnapshot.put(res, pc.getResourceAmount(res));
                }
            }

            // Taking away the armor and aviation techs means the intro's two tech steps are not
            // skipped as already satisfied; each tech actually removed is recorded, and the two
            // derived tech fields are reset along with the change.
            if (pc.researchedTechs != null) {
                upgradesToRestore.clear();
                if (pc.researchedTechs.remove("tech_armor")) upgradesToRestore.add("tech_armor");
                if (pc.researchedTechs.remove("tech_aviation")) upgradesToRestore.add("tech_aviation");
                pc.researchedTechsNormalized = null;
                pc.lastResearchedTechsSize = -1;
            }

            // isResearched also counts queued techs, so both are removed from the queue as well.
            if (pc.researchQueue != null) {
                pc.researchQueue.remove("tech_armor");
                pc.researchQueue.remove("tech_aviation");
            }
        }

        // The target is chosen the first time either diplomacy chapter starts and is then reused.
        if ((TUT_DIPLOMACY_OWN.equals(id) || TUT_DIPLOMACY_OTHER.equals(id)) && targetId == -1) {
            selectTarget();
        }

        // The enemy of a war against targetId wins outright; otherwise the first unended war of
        // the player is used. With wars against colors 7 and 12, a targetId of 12 gives 12 and a
        // targetId of 5 gives 7.
        if (TUT_TERRITORY_CAPTURE.equals(id)) {
            GameState gs2 = GameState.getInstance();
            MapScreen scr = MapScreen.instance;
            WarManager mgr = gs2.warManager;
            if (mgr != null && scr != null) {
                int pc2 = scr.playerColorKey;
                ArrayList wars = mgr.wars;
                int enemyPid = -1;
                int wn = wars.size();
                for (int i = 0; i < wn; i++) {
                    WarManager.War w = (WarManager.War) wars.get(i);
                    if (w == null || w.ended || w.from == null || w.to == null) continue;
                    int otherPid = w.to.id;
                    int atkr = w.from.id;
                    if (atkr != pc2 && otherPid != pc2) continue;
                    int enemyCandidate = (atkr == pc2) ? otherPid : atkr;
                    if (enemyCandidate == this.targetId) { enemyPid = enemyCandidate; break; }
                    if (enemyPid == -1) enemyPid = enemyCandidate;
                }
                if (enemyPid != -1) {
                    this.targetProvince = enemyPid;
                    NationInfo enemyProv = mgr.getPlayerByColor(enemyPid);
                    this.targetName = (enemyProv != null) ? enemyProv.name : null;
                }
            }
        }

        ArrayList built = new ArrayList();
        if (TUT_INTRO.equals(id)) {

            Analytics s0 = createStep("tut_intro_0", Analytics.EventCategory.CLICK_UI);
            s0.targetTag = "nav_upgrades";
            built.add(s0);

            {
                String txt1a = LanguageManager.translate("tut_intro_1a");
                // With hold-to-click enabled, an extra sentence is joined onto the instruction.
                if (GameSettings.getInstance().holdToClick)
                    txt1a = joinSentence(txt1a, LanguageManager.translate("tut_intro_click_hold"));
                Analytics s1a = new Analytics(txt1a, Analytics.EventCategory.CLICK_MAP);
                s1a.targetTag     = TAG_MAP_ECO_OWN;
                s1a.requiredCount = 5;
                s1a.onEnter    = new ArgRunnable(new GameCommandTask(29), 3, new SelectCountryTask(this, true));
                s1a.onComplete = new GameCommandTask(10);
                built.add(s1a);
            }

            built.add(createUpgradeStep("tut_intro_4", "click_power", "clickpower"));

            {
                CountryState pcHud = GameState.getInstance().playerCountry;
                // When there is a player, this picks the first mine building whose deposit is
                // present, and the mine step is left out if all are missing. Without a player it
                // falls back to the first entry.
                String mineTag = MINE_BUILDINGS[0];
                if (pcHud != null) {
                    String chosen = null;
                    for (String t : MINE_BUILDINGS) if (!BuildingMath.isDepositMissing(t, pcHud)) { chosen = t; break; }
                    mineTag = chosen;
                }
                if (mineTag != null) built.add(createUpgradeStep("tut_intro_5", mineTag, mineTag));
            }

            built.add(createUpgradeStep("tut_intro_7", "steel_mill", "steel_mill"));
            built.add(createUpgradeStep("tut_intro_weapons", "weapons_factory", "weapons_factory"));

            Analytics s8b = createStep("tut_intro_production", Analytics.EventCategory.CLICK_UI);
            s8b.targetTag = "tab_production";
            s8b.onComplete = new GameCommandTask(16);
            built.add(s8b);

            Analytics s8c = createStep("tut_intro_15", Analytics.EventCategory.CLICK_UI);
            s8c.targetTag = "topbar_research";
            s8c.onCancel = new a_2(13);
            built.add(s8c);

            // These two CLICK_UI steps with tech_ tags are the kind that
            // advanceStepsWhileResearched skips.
            Analytics s9 = createStep("tut_intro_16", Analytics.EventCategory.CLICK_UI);
            s9.targetTag   = "tech_armor";
            s9.onComplete  = new GameCommandTask(17);
            s9.onCancel    = new a_2(14);
            built.add(s9);

            Analytics s10 = createStep("tut_intro_17", Analytics.EventCategory.CLICK_UI);
            s10.targetTag  = "tech_aviation";
            s10.onComplete = new GameCommandTask(18);
            s10.onCancel   = new a_2(15);
            built.add(s10);

            Analytics s11 = createStep("tut_intro_18", Analytics.EventCategory.CLICK_UI);
            s11.targetTag = "upg_close_btn";
            s11.onCancel  = new a_2(16);
            s11.onSkip    = new GameCommandTask(19);
            built.add(s11);

            Analytics s11b = createStep("tut_course_open", Analytics.EventCategory.CLICK_UI);
            s11b.targetTag = "topbar_course";
            s11b.onEnter   = new GameCommandTask(20);
            s11b.onCancel  = new a_2(11);
            built.add(s11b);

            Analytics s11c = createClickStep("tut_course_goals", "course_goals");
            s11c.onComplete = new GameCommandTask(11);
            built.add(s11c);

            Analytics s11d = createClickStep("tut_course_tree", "course_tree");
            s11d.onComplete = new GameCommandTask(11);
            built.add(s11d);

            Analytics s11e = createStep("tut_course_close", Analytics.EventCategory.CLICK_UI);
            s11e.targetTag = "course_close";
            s11e.onCancel  = new a_2(12);
            s11e.onSkip    = new GameCommandTask(12);
            built.add(s11e);

            {
                String txtSpd = LanguageManager.translate("tut_intro_speed");
                // An ANY_CLICK step, which onClickEvent never advances.
                Analytics sSpd = new Analytics(txtSpd, Analytics.EventCategory.ANY_CLICK);
                sSpd.targetTag = "topbar_speed";
                built.add(sSpd);
            }

            Analytics s12 = createStep("tut_intro_12", Analytics.EventCategory.CLICK_UI);
            s12.targetTag  = "nav_trade";
            s12.onComplete = new GameCommandTask(13);
            built.add(s12);

            {
                Analytics sTF = createClickStep("tut_intro_13_trade", "trade_finder");
                sTF.onComplete = new GameCommandTask(14);
                built.add(sTF);
            }

            Analytics s13 = createStep("tut_intro_14", Analytics.EventCategory.CLICK_UI);
            s13.targetTag  = "nav_diplomacy";
            s13.onEnter    = new CheatTask(this, 3);
            built.add(s13);

            Analytics s14_eco = createStep("tut_dip_intro_0", Analytics.EventCategory.CLICK_MAP);
            s14_eco.targetTag = TAG_MAP_DIP_OWN;
            // Needs three matching clicks on the player's own diplomacy map area.
            s14_eco.requiredCount = 3;
            s14_eco.onEnter    = new ArgRunnable(new UiResetTask(1), 3, new SelectCountryTask(this, true));
            s14_eco.onComplete = new GameCommandTask(15);
            built.add(s14_eco);

        } else if (TUT_DIPLOMACY_OWN.equals(id)) {

            Analytics s0 = createStep("tut_dip_own_1", Analytics.EventCategory.CLICK_UI);
            s0.targetTag = TAG_DIP_TAX;
            // The step's own tag is passed to the enter hook.
            s0.onEnter    = new ArgRunnable(this, 4, TAG_DIP_TAX);
            s0.onComplete = new UiResetTask(0);
            built.add(s0);

            Analytics s1 = createClickStep("tut_dip_own_spending", TAG_DIP_SPENDING);
            s1.onEnter    = new ArgRunnable(this, 4, TAG_DIP_SPENDING);
            s1.onComplete = new UiResetTask(0);
            built.add(s1);

            Analytics s2 = createClickStep("tut_dip_own_3", TAG_DIP_REV_RISK);
            s2.onEnter    = new ArgRunnable(this, 4, TAG_DIP_REV_RISK);
            s2.onComplete = new UiResetTask(0);
            built.add(s2);

            Analytics s3 = createClickStep("tut_dip_own_budget", TAG_DIP_BUDGET);
            s3.onComplete = new UiResetTask(0);
            built.add(s3);

            // The instruction names the chosen target when there is one, and otherwise uses the
            // generic text.
            String targetFullName = (this.targetCountry != null) ? LanguageManager.countryName(this.targetCountry) : null;
            String s6text = (targetFullName != null)
                ? LanguageManager.format("tut_dip_own_6_with_target", targetFullName)
                : LanguageManager.translate("tut_dip_own_6");
            Analytics s6 = new Analytics(s6text, Analytics.EventCategory.CLICK_UI);
            s6.targetTag  = TAG_DIP_SELECT_OTHER;
            s6.onEnter    = new ArgRunnable(new UiResetTask(1), 3, new SelectCountryTask(this, false));
            s6.onComplete = new GameCommandTask(9);
            s6.onSkip     = new CheatTask(this, 0);
            built.add(s6);

        } else if (TUT_DIPLOMACY_OTHER.equals(id)) {

            // The target id is fixed when the chapter is built, so every command below carries the
            // value selectTarget left, which may be -1.
            int tid = this.targetId;
            // One reset callback is shared by several steps of this chapter.
            Runnable resetCb = new GameCommand(tid, 3);

            Analytics o0 = createClickStep("tut_dip_other_1", "dip_finance");
            o0.onEnter    = new GameCommand(tid, 4);
            o0.onComplete = resetCb;
            built.add(o0);

            Analytics o2 = createClickStep("tut_dip_other_3", "dip_ultimatum");
            o2.onComplete = resetCb;
            built.add(o2);

            Analytics casusStep = createStep("tut_dip_other_justify_click", Analytics.EventCategory.CLICK_UI);
            casusStep.targetTag  = TAG_DIP_JUSTIFY_WAR_DONE;
            // The step's main tag is the "done" variant, and the justify button goes in altTag.
            casusStep.altTag     = TAG_DIP_JUSTIFY_WAR;
            casusStep.onEnter    = new GameCommand(tid, 5);
            casusStep.onComplete = new MainThreadTask(14, resetCb);
            casusStep.onCancel   = new CasusBelliCondition(tid);
            casusStep.onSkip     = new GameCommand(tid, 6);
            built.add(casusStep);

            Analytics atkClick = createStep("tut_dip_other_8", Analytics.EventCategory.CLICK_UI);
            atkClick.targetTag  = TAG_DIP_DECLARE_WAR_DONE;
            atkClick.altTag     = TAG_DIP_DECLARE_WAR;
            atkClick.onComplete = resetCb;
            atkClick.onCancel   = new a_2(18);
            atkClick.onSkip     = new GameCommand(tid, 7);
            built.add(atkClick);

        } else if (TUT_TERRITORY_CAPTURE.equals(id)) {

            // An empty name is used when no enemy was found.
            String name = (this.targetName != null) ? LanguageManager.countryName(this.targetName) : "";
            Analytics c1 = new Analytics(LanguageManager.format("tut_cap_1", name), Analytics.EventCategory.ANY_CLICK);
            c1.targetTag = "mil_strength";
            c1.onEnter = new CheatTask(this, 4);
            built.add(c1);

            {
                String txtC1a = LanguageManager.translate("tut_cap_1_attack");
                if (GameSettings.getInstance().holdToClick)
                    txtC1a = joinSentence(txtC1a, LanguageManager.translate("tut_cap_attack_hold"));
                Analytics cAtk = new Analytics(txtC1a, Analytics.EventCategory.ATTACK_ENEMY);
                // Ten attacks are needed.
                cAtk.requiredCount = 10;
                cAtk.altTag  = TAG_MAP_WAR_ENEMY;
                cAtk.onEnter    = new CheatTask(this, 8);
                cAtk.onComplete = new GameCommandTask(24);
                built.add(cAtk);
            }

            Analytics c2 = createStep("tut_cap_orders", Analytics.EventCategory.CLICK_UI);
            c2.targetTag  = "plan_attack";
            c2.onComplete = new GameCommandTask(25);
            c2.onCancel   = new a_2(17);
            c2.onSkip     = new GameCommandTask(26);
            built.add(c2);

            Analytics c3 = createStep("tut_cap_orders_set", Analytics.EventCategory.CLICK_MAP);
            c3.targetTag  = "plan_attack_set";
            c3.altTag     = TAG_MAP_WAR_ENEMY;
            c3.onComplete = new CheatTask(this, 9);
            c3.onCancel   = new PlayerActionCondition(this, 5);
            built.add(c3);

            Analytics c4 = createStep("tut_cap_push", Analytics.EventCategory.CLICK_UI);
            c4.targetTag   = "war_ready";
            c4.altTag      = "topbar_speed";
            c4.onEnter     = new GameCommandTask(27);
            c4.onComplete  = new GameCommandTask(28);
            c4.onCancel    = new PlayerActionCondition(this, 0);
            c4.onSkip      = new GameCommandTask(21);
            // Waits 180 instead of the default 40 before isStepReady turns true.
            c4.threshold   = 180f;
            c4.onAlternate = new PlayerActionCondition(this, 1);
            built.add(c4);

            // The index the dictate step will get: c1, cAtk, c2, c3 and c4 come first, so it is 5.
            // Both peace steps pass this index in their shared onComplete runnable.
            int pushCheckIdx = built.size();

            Analytics stepDict = createStep("tut_cap_dictate", Analytics.EventCategory.CLICK_UI);
            stepDict.targetTag  = "wr_dictate";
            stepDict.onEnter    = new CheatTask(this, 5);
            stepDict.onComplete = new CheatTask(this, 6);
            stepDict.onCancel   = new PlayerActionCondition(this, 2);
            stepDict.onSkip     = new CheatTask(this, 7);
            built.add(stepDict);

            Runnable restartPush = new SettingsClickTask(this, pushCheckIdx, 2);

            Analytics c5 = createStep("tut_cap_peace", Analytics.EventCategory.CLICK_UI);
            c5.targetTag  = "peace_select_all";
            c5.onComplete = restartPush;
            c5.onCancel   = new PlayerActionCondition(this, 3);
            c5.onSkip     = new GameCommandTask(22);
            built.add(c5);

            Analytics c6 = createStep("tut_cap_sign", Analytics.EventCategory.CLICK_UI);
            c6.targetTag  = "peace_sign";
            c6.onComplete = restartPush;
            c6.onCancel   = new PlayerActionCondition(this, 4);
            c6.onSkip     = new GameCommandTask(23);
             built.add(c6);
        } else if (TUT_COMPLETE.equals(id)) {
            GameState gs2 = GameState.getInstance();
            MapScreen scr = MapScreen.instance;
            WarManager mgr = gs2.warManager;
            boolean isIntegrated = false;
            // Counts as integrated only when a baseline was recorded and the player's current
            // pixel count is above it.
            if (mgr != null && scr != null && this.baselineStrength >= 0) {
                NationInfo playerNat = mgr.getPlayerByColor(scr.playerColorKey);
                if (playerNat != null && playerNat.pixels > this.baselineStrength) isIntegrated = true;
            }

            String name = (this.targetName != null) ? LanguageManager.countryName(this.targetName) : null;
            // Without any gain the peace text is used; with a gain, the named text if the enemy
            // name is known, and the generic text otherwise.
            String txt1 = !isIntegrated
                ? LanguageManager.translate("tut_complete_1_peace")
                : (name != null)
                    ? LanguageManager.format("tut_complete_1", name)
                    : LanguageManager.translate("tut_complete_1_generic");
            Analytics endStart = new Analytics(txt1, Analytics.EventCategory.ANY_CLICK);
            endStart.targetTag = TAG_MAP_FIN_OWN;
            endStart.onEnter   = new SelectCountryTask(this, true);
            built.add(endStart);

            // The extra land_chip step is added only when territory grew.
            if (isIntegrated) {
                built.add(createClickStep("tut_complete_integration", "land_chip"));
            }

            Analytics endFinish = new Analytics(LanguageManager.translate("tut_complete_2"), Analytics.EventCategory.ANY_CLICK);
            built.add(endFinish);
        }

        this.steps = built;
        // An empty chapter leaves the tutorial idle and reports failure, so finishTutorial can try
        // the next queued id.
        if (built.isEmpty()) { this.currentStep = null; return false; }
        this.active = true;
        // Starts at the first step, runs its onEnter hook, then skips tech steps that are already
        // satisfied.
        this.stepIndex = 0;
        runStepEnter();
        advanceStepsWhileResearched();
        return true;
    }

    /**
     * Records the chapter as completed and clears the step state. For the completion chapter it
     * saves tutorialPassed and shows the finish dialog. Otherwise it drains pendingSteps, dropping
     * completed ids and ids that build no steps, until one chapter starts.
     */
    public final void finishTutorial() {
        String finishedId = this.currentStep;
        if (finishedId != null) this.completedSteps.add(finishedId);
        this.active = false;
        this.stepDone = false;
        this.stepIndex = -1;
        this.currentStep = null;
        // The cleared list is the finished chapter's own, because startTutorial assigns a new list
        // for each chapter.
        this.steps.clear();

        if (TUT_COMPLETE.equals(finishedId)) {
            GameSettings gs = GameSettings.getInstance();
            gs.tutorialPassed = true;
            gs.save();
            showFinishDialog();
        } else {
            while (!pendingSteps.isEmpty()) {
                String nextId = (String) pendingSteps.poll();
                if (completedSteps.contains(nextId)) continue;
                if (startTutorial(nextId)) break;
            }
        }
    }

    /**
     * Chooses the tutorial target. Eligible nations go into anyPool, and also into borderPref if
     * they touch the player or into safePool if they only share a neighbor with the player. Only
     * bordering nations get flood-fill zone data, and the pools are tried in order until one
     * yields a nation. targetSelected is set even when the method returns early.
     */
    public final void selectTarget() {
        targetSelected = true;
        GameState gs = GameState.getInstance();
        CountryState pc = gs.playerCountry;
        if (pc == null) return;
        WarManager mgr = gs.warManager;
        if (mgr == null) return;

        String myName = pc.getName();
        int myPid = mgr.findNameId(myName);
        if (myPid == -1) return;

        NationInfo bf = mgr.getPlayerByColor(myPid);
        // myPx is at least 1, so the share division in pickTutorialTarget is always defined.
        int myPx = (bf != null) ? Math.max(1, bf.pixels) : 1;
        Set<Integer> zis = mgr.getColorNeighbors(myPid);

        ArrayList borderPref = new ArrayList();
        ArrayList safePool = new ArrayList();
        ArrayList anyPool = new ArrayList();

        Collection<NationInfo> all = mgr.playersByColor.values();
        for (NationInfo p : all) {
            int pid = p.id;
            // Excluded: the player itself, nations with no pixels, allies, fellow alliance
            // members, recent opponents, the player's own puppets and the player's master.
            if (pid == myPid || p.pixels <= 0) continue;
            if (mgr.areAllied(myPid, pid)) continue;
            String pName = p.name;
            if (pc.isInSameAlliance(pName, gs.countryMap)) continue;
            if (mgr.wasRecentlyFought(myPid, p.id)) continue;
            CountryState cs = gs.countryMap.get(p.name);
            if (cs != null && cs.isPuppet() && myName.equals(cs.getPuppetMasterName())) continue;
            if (pc.isPuppet() && p.name.equals(pc.getPuppetMasterName())) continue;
            anyPool.add(p);
            if (zis.contains(p.id)) borderPref.add(p);
            else if (mgr.hasSharedNeighbor(myPid, p.id)) safePool.add(p);
        }

        NationInfo best = null;
        if (!borderPref.isEmpty()) {
            HashMap<Integer, ZoomState> zoneInfo = new HashMap<Integer, ZoomState>();
            {
                ArrayList<NationInfo> zoneProvs = borderPref;
                IntGrid cg = mgr.colorGrid;
                int wf = mgr.width;
                int he = mgr.height;
                if (cg != null && wf > 0 && he > 0 && !zoneProvs.isEmpty()) {
                    HashSet<Integer> provColors = new HashSet<Integer>();
                    // Sample limit per candidate is a quarter of its pixels, at least 1: a nation
                    // of 1000 pixels has its terrain sampled on 250 tiles.
                    HashMap<Integer, Integer> cap = new HashMap<Integer, Integer>();
                    for (NationInfo prov : zoneProvs) {
                        provColors.add(prov.id);
                        cap.put(prov.id, Math.max(1, prov.pixels / 4));
                    }
                    // Marks tiles already queued, indexed as y × width + x over the whole grid.
                    BitSet bVisited = new BitSet(wf * he);
                    // Queue of tiles, seeded with candidate tiles that touch the player's territory
                    int[] buf = new int[4096];
                    int bc = 0;
                    // Seeding pass: every candidate tile next to a player tile is queued once.
                    for (int by = 0; by < he; by++) {
                        for (int bx = 0; bx < wf; bx++) {
                            int c = cg.get(bx, by);
                            if (c != myPid) continue;
                            for (int d = 0; d < 4; d++) {
                                int nx = bx + (d == 0 ? 1 : (d == 1 ? -1 : 0));
                                int ny = by + (d == 2 ? 1 : (d == 3 ? -1 : 0));
                                if (nx < 0 || ny < 0 || nx >= wf || ny >= he) continue;
                                int ni = ny * wf + nx;
                                if (bVisited.get(ni)) continue;
                                int nc = cg.getFlat(ni);
                                if (!provColors.contains(nc)) continue;
                                bVisited.set(ni);
                                // The buffer doubles when full, so there is no fixed limit on how
                                // many tiles can be queued.
                                if (bc == buf.length) buf = Arrays.copyOf(buf, buf.length * 2);
                                buf[bc++] = ni;
                            }
                        }
                    }
                    // Per candidate: {reached tiles, sampled tiles} and the sum of sampled terrain modifiers
                    HashMap<Integer, int[]> tileCounts = new HashMap<Integer, int[]>();
                    HashMap<Integer, double[]> modifierSums = new HashMap<Integer, double[]>();
                    // Flood-fill each candidate from its border; the queue grows while it is walked
                    for (int b = 0; b < bc; b++) {
                        int bi = buf[b];
                        int bc2 = cg.getFlat(bi);
                        int bx = bi % wf;
                        int by = bi / wf;
                        int[] counts = tileCounts.get(bc2);
                        if (counts == null) {
                            counts = new int[2];
                            tileCounts.put(bc2, counts);
                            modifierSums.put(bc2, new double[1]);
                        }
                        counts[0]++;
                        if (counts[1] < cap.get(bc2).intValue()) {
                            counts[1]++;
                            double[] sum = modifierSums.get(bc2);
                            TerrainManager terrain = mgr.terrain;
                            float modifier;
                            // A modifier of 1 is used when terrain is not loaded or the tile is
                            // missing.
                            if (terrain != null && terrain.loaded && bx >= 0 && by >= 0
                                    && bx < mgr.width && by < mgr.height) {
                                TerrainType tile = terrain.getTerrainType(bx, by);
                                modifier = tile != null ? tile.captureSpeed : 1f;
                            } else {
                                modifier = 1f;
                            }
                            sum[0] += modifier;
                        }
                        for (int d = 0; d < 4; d++) {
                            int nx = bx + (d == 0 ? 1 : (d == 1 ? -1 : 0));
                            int ny = by + (d == 2 ? 1 : (d == 3 ? -1 : 0));
                            if (nx < 0 || ny < 0 || nx >= wf || ny >= he) continue;
                            int ni = ny * wf + nx;
                            if (bVisited.get(ni) || cg.getFlat(ni) != bc2) continue;
                            bVisited.set(ni);
                            if (bc == buf.length) buf = Arrays.copyOf(buf, buf.length * 2);
                            buf[bc++] = ni;
                        }
                    }

                    // borderRatio is reached tiles over pixels; for example 600 of 1000 gives 0.6.
                    // terrainAverage is the sampled sum over sampled tiles. Nations never reached
                    // keep ZoomState's default values.
                    for (NationInfo brf : zoneProvs) {
                        ZoomState si = new ZoomState();
                        int[] counts = tileCounts.get(brf.id);
                        int color = brf.id;
                        if (counts != null) {
                            si.borderRatio = (float) counts[0] / Math.max(1, brf.pixels);
                            if (counts[1] > 0) si.terrainAverage = (float) (modifierSums.get(color)[0] / counts[1]);
                        }
                        zoneInfo.put(color, si);
                    }
                }
            }
            best = pickTutorialTarget(gs, mgr, borderPref, zoneInfo, myPx);
        }

        // The fallback pools are scored without zone data, so the border-share penalty does not
        // apply to them.
        if (best == null && !safePool.isEmpty()) best = pickTutorialTarget(gs, mgr, safePool, null, myPx);
        if (best == null && !anyPool.isEmpty()) best = pickTutorialTarget(gs, mgr, anyPool, null, myPx);

        // The chosen nation's color and name are stored and logged; with no candidate the target
        // is cleared to -1 and null.
        if (best != null) {
            this.targetId = best.id;
            this.targetCountry = best.name;
            b_2 cfg = AppSupport.platformConfig;
            LayoutMath.logAppended(new StringBuilder("Selected tutorial target: ").append(best.name).append(" ("),
                best.pixels, " px)", cfg, "TutorialManager");
        } else {
            this.targetId = -1;
            this.targetCountry = null;
        }
    }

    /**
     * Also false once tutorials are no longer allowed, even if a chapter is still marked active.
     */
    public final boolean isActive() { return active && GameState.getInstance().tutorialsAllowed; }
    public final boolean isRunning() { return isActive(); }
    public final boolean isCompleted(String id) { return completedSteps.contains(id); }

    /**
     * Clears only the runtime step state; completedSteps, the target and the snapshot are kept.
     */
    public final void reset() {
        active = false; stepDone = false; stepIndex = -1; currentStep = null;
        steps.clear(); pendingSteps.clear();
    }

    /**
     * Shuts the tutorial down: resets it, sets game speed to 1, unpauses, disables tutorials so
     * later requests and queue calls return at once, and restarts the GameContext when a platform
     * config holds one.
     */
    public final void stop() {
        this.running = false;
        reset();
        GameState tgs = GameState.getInstance();
        tgs.speed = 1;
        tgs.paused = false;
        tgs.tutorialsAllowed = false;
        b_2 cfg = AppSupport.platformConfig;
        if (cfg == null) return;
        GameContext ctx = (GameContext) cfg.getApplicationListener();
        if (ctx instanceof GameContext) ctx.restart();
    }

}
