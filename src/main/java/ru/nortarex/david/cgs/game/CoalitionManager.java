/*
 * Runs the coalition system on each periodic update: it counts and prunes existing coalition
 * memberships, lets each coalition try to recruit one more nation, then walks every nation to
 * decay infamy, send threat and embargo notices to the player, set trade embargo levels and roll
 * for a new coalition. The two static collections are scratch state rebuilt inside
 * updateCoalitions on each call, so their contents only hold until the next call. WarManager
 * supplies nation indices, borders, war declarations and the single pending player prompt in
 * activeDemand. CoalitionCandidate carries one possible member's score between ranking and war
 * declaration, and coalitionChance repeats the formation formula as a yearly figure that rates how
 * urgent a threat notice is.
 */
package ru.nortarex.david.cgs.game;

import app.draw.ImageAssets;
import app.editor.GameCommandTask;
import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.editor.WarManager;
import app.ui.CardTray;
import app.ui.Notice;
import app.ui.NoticeBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import app.core.Budget;

/**
 * The coalition system: coalitions against high-infamy nations, infamy decay, trade embargoes
 * and the related notices.
 */
public final class CoalitionManager
{
    /**
     * Names of both sides of every war that has not ended. It is refilled at the start of each
     * updateCoalitions call and consulted per nation when infamy decays.
     */
    public static final HashSet adjacencyIds = new HashSet();
    /**
     * Members per coalition target name, rebuilt in the first pass of updateCoalitions; targets
     * with nine or more members are not offered recruits.
     */
    public static final HashMap<String, Integer> coalitionCounts = new HashMap<>();

    /**
     * Whether the nation is the player's own nation. Always false once the game is over.
     */
    public static boolean isSameAsPlayer(GameState state, CountryState n)
    {
        if (state.gameOver)
        {
            return false;
        }
        final CountryState player = state.playerCountry;
        // Compares by name rather than by reference, so any CountryState carrying the player's
        // name counts as the player; a missing player, nation or player name gives false.
        return player != null && n != null && player.getName() != null
                && player.getName().equals(n.getName());
    }

    /**
     * Periodic update: drops lapsed coalition memberships, lets existing coalitions recruit new
     * members, decays infamy, sends threat notices, recomputes trade embargoes and may form a
     * new coalition against a high-infamy nation.
     */
    public static void updateCoalitions(GameState state, WarManager static_wm, int monthsPassed)
    {
        // Nothing is touched when either argument is null, when coalitions are switched off or
        // when there are no nations; the static scratch collections then keep their contents from
        // the previous call.
        if (static_wm == null || state == null)
        {
            return;
        }
        if (state.coalitionsDisabled)
        {
            return;
        }
        final ConcurrentHashMap countries = state.countries;
        if (countries == null || countries.isEmpty())
        {
            return;
        }
        // Cleared first so that nations whose wars have all ended drop out; ended wars are skipped
        // below.
        adjacencyIds.clear();
        Iterator warIt = static_wm.wars.iterator();
        while (warIt.hasNext())
        {
            final WarManager.War w = (WarManager.War) warIt.next();
            if (w.ended)
            {
                continue;
            }
            adjacencyIds.add(w.from.name);
            adjacencyIds.add(w.to.name);
        }
        final int turn = state.day;
        final Difficulty difficulty = state.difficulty;
        // Difficulty scales both recruitment and formation chances: ordinal 0 gives 0.3, ordinal 1
        // gives 0.6, ordinal 3 gives 1.6, and any other ordinal or no difficulty gives 1.
        float factor;
        if (difficulty != null)
        {
            final int ordinal = difficulty.ordinal();
            if (ordinal == 0)
            {
                factor = 0.3f;
            }
            else if (ordinal == 1)
            {
                factor = 0.6f;
            }
            else if (ordinal == 3)
            {
                factor = 1.6f;
            }
            else
            {
                factor = 1f;
            }
        }
        else
        {
            factor = 1f;
        }
        final HashMap memberCount = coalitionCounts;
        memberCount.clear();
        // First pass: a membership survives while the member still borders its target by
        // hasBorder, or for 30 turns after joining; otherwise it is cleared. Surviving members are
        // tallied per target. A target with no nation index gives -1, so only the 30-turn window
        // can keep its members.
        for (Object entry : countries.entrySet())
        {
            final CountryState cs = (CountryState) ((Map.Entry) entry).getValue();
            if (cs == null || !cs.isInCoalition())
            {
                continue;
            }
            final CountryState target = (CountryState) countries.get(cs.coalitionAgainst);
            final NationInfo nation;
            final int coalitionIdx = (nation = static_wm.findPlayerByName((String) ((Map.Entry) entry).getKey())) != null
                    ? nation.id : -1;
            final NationInfo nation2;
            final int targetIdx = (target != null
                    && (nation2 = static_wm.findPlayerByName(cs.coalitionAgainst)) != null)
                            ? nation2.id : -1;
            final boolean stillAdjacent = coalitionIdx != -1 && targetIdx != -1
                    && static_wm.hasBorder(coalitionIdx, targetIdx);
            // Example: a nation that joined on turn 100 is kept on turn 129 whatever the border;
            // from turn 130 on only the border keeps it.
            final boolean withinDuration = turn
                    - cs.coalitionJoinedDay < 30;
            if (stillAdjacent || withinDuration)
            {
                final Integer prev = (Integer) memberCount.get(cs.coalitionAgainst);
                memberCount.put(cs.coalitionAgainst, prev == null ? 1 : prev + 1);
            }
            else
            {
                cs.clearCoalition();
            }
        }
        // Second pass: each coalition under nine members may pick up at most one recruit per
        // update, and only while its target still holds territory.
        if (!memberCount.isEmpty())
        {
            for (Object entry : memberCount.entrySet())
            {
                if (((Integer) ((Map.Entry) entry).getValue()) >= 9)
                {
                    continue;
                }
                final CountryState cs = (CountryState) countries.get(((Map.Entry) entry).getKey());
                if (cs == null || cs.getTerritorySize() <= 0)
                {
                    continue;
                }
                // Chance that another nation joins the existing coalition against this one,
                // scaled by difficulty and infamy pressure.
                final float monthlyChance = (0.0018f * factor * Math.max(1, monthsPassed))
                        * Math.max(0.35f, cs.getInfamyPressure());
                // Example: factor 1, two months passed and a pressure of 0.2, raised to the 0.35
                // floor, give 0.0018 × 2 × 0.35 = 0.00126 for this roll.
                if (!state.rng.roll(monthlyChance))
                {
                    continue;
                }
                final String key = (String) ((Map.Entry) entry).getKey();
                final int targetPid;
                final NationInfo nation3;
                if ((nation3 = static_wm.findPlayerByName(key)) != null)
                {
                    targetPid = nation3.id;
                }
                else
                {
                    targetPid = -1;
                }
                final int targetIdx_ = targetPid;
                if (targetPid == -1)
                {
                    continue;
                }
                // The target's neighbours by map color feed only the border bonus; cripple is the
                // target's strength floored at 1, so the ratios below never divide by zero.
                final Set targetBorders = static_wm.getColorNeighbors(targetPid);
                final float cripple = Math.max(1f, cs.calculateTotalStrength());
                CoalitionCandidate best = null;
                // A recruit must be a different, landed nation outside any coalition, not the
                // target's puppet, not in its alliance or under a pact with it, mapped to a nation
                // index, not bordering it by hasBorder, not recently at war with it and not marked
                // by isLocalOrAllied.
                for (Object candEntry : countries.entrySet())
                {
                    final CountryState cand = (CountryState) ((Map.Entry) candEntry).getValue();
                    final String cName = (String) ((Map.Entry) candEntry).getKey();
                    if (cand == null)
                    {
                        continue;
                    }
                    if (cand == cs)
                    {
                        continue;
                    }
                    if (cName.equals(key))
                    {
                        continue;
                    }
                    if (cand.isInCoalition())
                    {
                        continue;
                    }
                    if (cand.getTerritorySize() <= 0)
                    {
                        continue;
                    }
                    if (cand.isPuppet() && key.equals(cand.getPuppetMasterName()))
                    {
                        continue;
                    }
                    if (!WarBalance.isFullPuppet(cand))
                    {
                        continue;
                    }
                    if (cand.isInSameAlliance(key, countries))
                    {
                        continue;
                    }
                    if (cand.hasNonAggressionPactWith(key, turn))
                    {
                        continue;
                    }
                    final NationInfo nation4;
                    final int candIdx = (nation4 = static_wm.findPlayerByName(cName)) != null
                            ? nation4.id : -1;
                    if (candIdx == -1)
                    {
                        continue;
                    }
                    if (static_wm.hasBorder(candIdx, targetIdx_))
                    {
                        continue;
                    }
                    if (static_wm.wasRecentlyFought(candIdx, targetIdx_))
                    {
                        continue;
                    }
                    if (static_wm.isLocalOrAllied(candIdx))
                    {
                        continue;
                    }
                    final int feelTowardTarget = cand.getAiRelation(key);
                    final float memberStrength = Math.max(1f, cand.calculateTotalStrength());
                    final float strengthRatio = memberStrength / cripple;
                    final boolean borders = targetBorders.contains(candIdx);
                    final boolean significant = strengthRatio >= 0.35f;
                    // Needs a real reason to join: enough strength, a shared border with the
                    // target, or dislike of the target.
                    if (!(significant || feelTowardTarget <= -25 || borders))
                    {
                        continue;
                    }
                    // A truly trivial member is pointless to recruit.
                    if (strengthRatio < 0.06f)
                    {
                        continue;
                    }
                    // Rank the recruit: strength dominates, with bonuses for being significant,
                    // bordering the target and disliking it.
                    float score = Math.min(60f, strengthRatio * 60f)
                            + (significant ? 20f : 0f)
                            + (borders ? 25f : 0f)
                            + Math.max(0, -feelTowardTarget) * 0.5f;
                    // Worked example: ratio 0.5 gives 30, plus 20 for significance, 25 for a
                    // border and 20 for a relation of -40, so 95; a ratio of 1 or more caps the
                    // strength part at 60. Ties keep the earlier candidate, since only a strictly
                    // higher score replaces best.
                    if (best == null || score > best.score)
                    {
                        best = new CoalitionCandidate();
                        best.name = cName;
                        best.nation = cand;
                        best.provinceId = candIdx;
                        best.strength = Math.max(1f, cand.calculateTotalStrength());
                        best.ratio = strengthRatio;
                        best.score = score;
                    }
                }
                if (best == null)
                {
                    continue;
                }
                // Membership and the -80 relation are set only when declareWar returns non-null,
                // so a refused declaration leaves the candidate untouched and the coalition
                // unchanged for this update.
                if (static_wm.declareWar(best.provinceId, targetIdx_, "Coalition",
                        false) != null)
                {
                    best.nation.joinCoalitionAgainst(key, turn);
                    best.nation.setAiRelation(key, -80);
                    Budget.platformConfig.log("Coalition",
                            best.name + " joined the coalition against " + key);
                    // The player hears about a new recruit only when the player is the coalition's
                    // target.
                    if (isSameAsPlayer(state, cs))
                    {
                        final String memberName = best.name;
                        final String memberLabel = best.nation.getLocalizedName();
                        final ArrayList<String> allMembers = new ArrayList<>();
                        // Collects every nation whose coalitionAgainst equals the target, read
                        // after the new member joined, to size the member chip.
                        for (Object e : countries.entrySet())
                        {
                            final CountryState c = (CountryState) ((Map.Entry) e).getValue();
                            if (c == null)
                            {
                                continue;
                            }
                            if (key.equals(c.coalitionAgainst))
                            {
                                allMembers.add((String) ((Map.Entry) e).getKey());
                            }
                        }
                        final Notice n = new Notice(Notice.NoticeType.COALITION);
                        n.kicker = LanguageManager.translate("notice_kicker_coalition");
                        n.setMessage(LanguageManager.format("coalition_joined_toast", memberLabel));
                        n.setSubject(memberName);
                        int partnerCount = 1; // the member that just joined is the subject
                        // Example: the new member plus two other members found in allMembers give
                        // 1 + 2 = 3; the new member's own entry is skipped so it is not counted
                        // twice.
                        Iterator itPartners = allMembers.iterator();
                        while (itPartners.hasNext())
                        {
                            Object p = itPartners.next();
                            if (p != null && !p.equals(memberName))
                            {
                                ++partnerCount;
                            }
                        }
                        n.memberCount = Math.max(0, partnerCount);
                        n.addChip(ImageAssets.decoSwordsIcon, CardTray.negativeColor, LanguageManager
                                .format("notice_chip_coalition_members", String.valueOf(partnerCount)));
                        n.nation = memberName;
                        n.id = com.esotericsoftware.kryonet.a_2.l("coalition:", memberName);
                        NoticeBuilder.pushNotice(n);
                    }
                }
            }
        }
        // Third pass over every landed nation: infamy decay, threat notices, embargo update and a
        // roll for a new coalition, in that order, so every later step sees the decayed infamy.
        for (Object entry2 : countries.entrySet())
        {
            final CountryState state_C = (CountryState) ((Map.Entry) entry2).getValue();
            if (state_C == null || state_C.getTerritorySize() <= 0)
            {
                continue;
            }
            // The flag tells decayInfamy whether this nation is on either side of an unfinished
            // war, from the set built at the top.
            state_C.decayInfamy(monthsPassed,
                    adjacencyIds.contains(((Map.Entry) entry2).getKey()));
            // Infamy of 28 or more raises notices and below 12 the notice flags reset; between the
            // two they stay as they are, so a nation hovering near 28 is not announced again on
            // every update.
            if (state_C.getInfamy() >= 28f)
            {
                // The player's own warning repeats at most once per 720 turns, tracked in
                // lastCoalitionWarningDay.
                if (isSameAsPlayer(state, state_C)
                        && turn - state_C.lastCoalitionWarningDay >= 720)
                {
                    state_C.lastCoalitionWarningDay = turn;
                    Notice warn = new Notice(Notice.NoticeType.THREAT_SELF);
                    warn.kicker = LanguageManager.translate("notice_kicker_infamy_self");
                    warn.setMessage(LanguageManager.translate("infamy_warning_toast"));
                    warn.setSubject(state_C.getName());
                    NoticeBuilder.addInfamyNotice(warn, state, state_C);
                    warn.id = "threat_self";
                    NoticeBuilder.pushNotice(warn);
                }
                final String name = (String) ((Map.Entry) entry2).getKey();
                if (!isSameAsPlayer(state, state_C))
                {
                    // highThre is true when coalitionChance reaches 0.4; a nation is announced
                    // once as rogue and then once more when it also becomes highly threatening.
                    final boolean highThre = coalitionChance(state,
                            state_C) >= 0.4000000059604645f;
                    if (!state_C.rogueNotified || (highThre
                            && !state_C.rogueThreatNotified))
                    {
                        final CountryState player2 = state.playerCountry;
                        if (player2 != null && !state.gameOver)
                        {
                            final int plId = static_wm.findNameId(player2.getName());
                            final int rgId = static_wm.findNameId(name);
                            // The notice goes out only for a nation that borders the player by map
                            // color or is at least as strong; otherwise the flags stay unset and
                            // the check repeats on later updates.
                            if (plId != -1 && rgId != -1)
                            {
                                static_wm.getColorNeighbors(plId);
                                final boolean borders2 = static_wm.getColorNeighbors(plId)
                                        .contains(rgId);
                                final boolean stronger = state_C.calculateTotalStrength() >= player2
                                        .calculateTotalStrength();
                                if (borders2 || stronger)
                                {
                                    state_C.rogueNotified = true;
                                    if (highThre)
                                    {
                                        state_C.rogueThreatNotified = true;
                                    }
                                    final String lname = state_C.getLocalizedName();
                                    final Notice n2 = new Notice(Notice.NoticeType.THREAT);
                                    n2.kicker = LanguageManager.translate(
                                            highThre ? "notice_kicker_threat_high" : "notice_kicker_threat");
                                    n2.setMessage(highThre
                                            ? LanguageManager.format("notice_threat_high", lname)
                                            : LanguageManager.format("infamy_rogue_toast", lname));
                                    n2.setSubject(state_C.getName());
                                    NoticeBuilder.addInfamyNotice(n2, state, state_C);
                                    n2.nation = state_C.getName();
                                    // The id is keyed by nation name, giving one threat notice per
                                    // nation.
                                    n2.id = "threat:" + state_C.getName();
                                    NoticeBuilder.pushNotice(n2);
                                }
                            }
                        }
                    }
                }
            }
            else if (state_C.getInfamy() < 12f)
            {
                state_C.rogueNotified = false;
                state_C.rogueThreatNotified = false;
            }
            final String mrName = (String) ((Map.Entry) entry2).getKey();
            // Below 30 infamy the embargo and its notice flag reset; from 30 up it is recomputed
            // at most every 30 turns, and between checks the last value stands.
            if (state_C.getInfamy() < 30f)
            {
                state_C.tradeEmbargo = 0f;
                state_C.embargoNotified = false;
            }
            else if (turn - state_C.lastEmbargoCheckDay
                    >= 30)
            {
                state_C.lastEmbargoCheckDay = turn;
                float allStrength = 0f;
                float hostileStrength = 0f;
                // Sums the strength, floored at 1, of every other landed nation, and separately of
                // those that are not its puppets, not allied with it, not under a pact and have a
                // relation of -25 or lower toward it.
                for (Object sentinel : countries.entrySet())
                {
                    final CountryState n3 = (CountryState) ((Map.Entry) sentinel).getValue();
                    if (n3 != null)
                    {
                        if (n3 == state_C)
                        {
                            continue;
                        }
                        if (((String) ((Map.Entry) sentinel).getKey()).equals(mrName))
                        {
                            continue;
                        }
                        if (n3.getTerritorySize() <= 0)
                        {
                            continue;
                        }
                        final float strength = Math.max(1f, n3.calculateTotalStrength());
                        allStrength += strength;
                        if (n3.isPuppet() && mrName.equals(n3.getPuppetMasterName()))
                        {
                            continue;
                        }
                        if (n3.isInSameAlliance(mrName, countries))
                        {
                            continue;
                        }
                        if (n3.hasNonAggressionPactWith(mrName, turn))
                        {
                            continue;
                        }
                        if (n3.getAiRelation(mrName) > -25)
                        {
                            continue;
                        }
                        hostileStrength += strength;
                    }
                }
                if (allStrength <= 0f)
                {
                    state_C.tradeEmbargo = 0f;
                }
                else
                {
                    // reach rises from 0 at infamy 30 to 1 at 60. Example: infamy 45 gives 0.5,
                    // and hostile strength 40 out of 100 gives 0.4, so the embargo is 0.2, which
                    // passes the 0.15 alert threshold and shows as 20 percent.
                    final float reach = Math.min(1f,
                            (state_C.getInfamy() - 30f) / 30f);
                    state_C.tradeEmbargo = reach
                            * Math.min(1f, hostileStrength / allStrength);
                    // The alert fires once per embargo episode for the player, since
                    // embargoNotified clears only when infamy drops under 30; the flag is set even
                    // when no map screen or alert panel exists to show it.
                    if (state_C.tradeEmbargo >= 0.15f && !state_C.embargoNotified
                            && isSameAsPlayer(state, state_C))
                    {
                        state_C.embargoNotified = true;
                        final MapScreen ms = MapScreen.instance;
                        if (ms != null && ms.menu != null)
                        {
                            final int pct = Math.round(state_C.tradeEmbargo * 100f);
                            if (ms.menu.alertPanel != null)
                            {
                                ms.menu.alertPanel.show(ImageAssets.goldIcon,
                                        UiDraw.alertColor,
                                        LanguageManager.translate("alert_embargo_title"),
                                        LanguageManager.format("alert_embargo_body", pct),
                                        LanguageManager.translate("cip_diplomacy"), "diplomacy");
                            }
                        }
                    }
                }
            }
            final float pressure = state_C.getInfamyPressure();
            // Nations with no infamy pressure skip formation; the continue also ends this nation's
            // pass, since formation is the last step.
            if (pressure <= 0f)
            {
                continue;
            }
            // A new coalition against the same nation needs 1460 turns since the last one formed.
            if (turn - state_C.lastCoalitionDay
                    >= 1460)
            {
                // Same per-tick formula as coalitionChance, scaled by months passed. Example:
                // pressure 1, factor 1, a multiplier of 1 and one month give 0.0028.
                final float chancePerMonth = InstitutionRules.totalMultiplier(20, state_C)
                        * (pressure * 0.0028f * factor * Math.max(1, monthsPassed));
                if (!state.rng.roll(chancePerMonth))
                {
                    continue;
                }
                final String targetName = state_C.getName();
                final int tid;
                final NationInfo nation5;
                if ((nation5 = static_wm.findPlayerByName(targetName)) != null)
                {
                    tid = nation5.id;
                }
                else
                {
                    tid = -1;
                }
                final int targetIdx_2 = tid;
                if (tid == -1)
                {
                    continue;
                }
                final Set borders3 = static_wm.getColorNeighbors(tid);
                final float cripple2 = Math.max(1f, state_C.calculateTotalStrength());
                // Gathers every eligible nation into a scored list; unlike recruitment, nations
                // already in a coalition and those marked by isLocalOrAllied are kept here.
                final ArrayList candidates = new ArrayList();
                for (Object sub : countries.entrySet())
                {
                    final CountryState cand2 = (CountryState) ((Map.Entry) sub).getValue();
                    final String cName2 = (String) ((Map.Entry) sub).getKey();
                    if (cand2 == state_C)
                    {
                        continue;
                    }
                    if (cName2.equals(targetName))
                    {
                        continue;
                    }
                    if (cand2.getTerritorySize() <= 0)
                    {
                        continue;
                    }
                    if (cand2.isPuppet() && targetName.equals(cand2.getPuppetMasterName()))
                    {
                        continue;
                    }
                    if (!WarBalance.isFullPuppet(cand2))
                    {
                        continue;
                    }
                    if (cand2.isInSameAlliance(targetName, countries))
                    {
                        continue;
                    }
                    if (cand2.hasNonAggressionPactWith(targetName, turn))
                    {
                        continue;
                    }
                    final NationInfo nation6 = static_wm.findPlayerByName(cName2);
                    final int candIdx2;
                    if (nation6 != null)
                    {
                        candIdx2 = nation6.id;
                    }
                    else
                    {
                        candIdx2 = -1;
                    }
                    if (candIdx2 == -1)
                    {
                        continue;
                    }
                    if (static_wm.hasBorder(candIdx2, targetIdx_2))
                    {
                        continue;
                    }
                    if (static_wm.wasRecentlyFought(candIdx2, targetIdx_2))
                    {
                        continue;
                    }
                    final int rel = cand2.getAiRelation(targetName);
                    final float candStrength = Math.max(1f, cand2.calculateTotalStrength());
                    final float ratio2 = candStrength / cripple2;
                    final boolean bordersIt = borders3.contains(candIdx2);
                    final boolean tooWeak = ratio2 < 0.8f;
                    final boolean significant2 = ratio2 >= 0.35f;
                    // A candidate passes on being significant, on a relation of -10 or lower, on a
                    // ratio under 0.8 or on a border; a ratio under 0.8 also earns 10 extra
                    // points.
                    if (!(significant2 || rel <= -10 || tooWeak || bordersIt))
                    {
                        continue;
                    }
                    // Example: ratio 0.5 scores 30, plus 20 for significance, 10 for being under
                    // 0.8, 25 for a border and 10 for a relation of -20, so 95.
                    float score2 = Math.min(60f, ratio2 * 60f);
                    if (significant2)
                    {
                        score2 += 20f;
                    }
                    if (bordersIt)
                    {
                        score2 += 25f;
                    }
                    if (tooWeak)
                    {
                        score2 += 10f;
                    }
                    score2 += Math.max(0, -rel) * 0.5f;
                    final CoalitionCandidate cand3 = new CoalitionCandidate();
                    cand3.name = cName2;
                    cand3.nation = cand2;
                    cand3.provinceId = candIdx2;
                    cand3.strength = candStrength;
                    cand3.ratio = ratio2;
                    cand3.score = score2;
                    candidates.add(cand3);
                }
                // At least two candidates are needed before members are drawn.
                if (candidates.size() < 2)
                {
                    continue;
                }
                // The order ScoreComparator gives decides which candidates the loop below takes
                // first.
                Collections.sort(candidates,
                        new ScoreComparator());
                // forceCap is a multiple of the target's strength: pressure 1 gives 1.8, so
                // drawing stops once at least two outside members together reach 1.8 times the
                // target's strength, or at six members.
                final float forceCap = state_C.getInfamyPressure() * 0.6999999f + 1.1f;
                final ArrayList members = new ArrayList();
                float forceTotal = 0.0f;
                int outsiders = 0;
                for (Object o : candidates)
                {
                    final CoalitionCandidate cand3 = (CoalitionCandidate) o;
                    // Very weak candidates, with a ratio under 0.06, are skipped only once two
                    // outside members are in.
                    if (cand3.ratio < 0.06f && outsiders >= 2)
                    {
                        continue;
                    }
                    members.add(cand3);
                    // Only members for which isLocalOrAllied is false count as outsiders and add
                    // to forceTotal; the others are still listed.
                    if (!static_wm.isLocalOrAllied(cand3.provinceId))
                    {
                        forceTotal += cand3.strength;
                        ++outsiders;
                    }
                    if (members.size() >= 6)
                    {
                        break;
                    }
                    if (outsiders >= 2 && forceTotal >= forceCap * cripple2)
                    {
                        break;
                    }
                }
                // Without two outsiders no coalition forms and nothing below runs.
                if (outsiders < 2)
                {
                    continue;
                }
                final ArrayList formed = new ArrayList();
                for (Object o2 : members)
                {
                    final CoalitionCandidate a = (CoalitionCandidate) o2;
                    // Members marked by isLocalOrAllied never declare war here; if such a member
                    // is the player it gets an invitation instead, and any other such member is
                    // left out.
                    if (static_wm.isLocalOrAllied(a.provinceId))
                    {
                        if (isSameAsPlayer(state, a.nation))
                        {
                            final CountryState invitee = a.nation;
                            final int inviterPid = a.provinceId;
                            final WarManager.PendingAction invite = new WarManager.PendingAction();
                            invite.kind = 5;
                            invite.title = state_C.getLocalizedName();
                            final StringBuilder others = new StringBuilder();
                            for (Object o3 : members)
                            {
                                final CoalitionCandidate m = (CoalitionCandidate) o3;
                                if (m == a)
                                {
                                    continue;
                                }
                                if (static_wm.isLocalOrAllied(m.provinceId))
                                {
                                    continue;
                                }
                                if (others.length() > 0)
                                {
                                    others.append(", ");
                                }
                                others.append(m.nation.getLocalizedName());
                            }
                            // pct is the outsiders' combined strength as a share of the target's,
                            // so 180 against 100 shows 180; a target with no strength shows 100.
                            final int pct = state_C.calculateTotalStrength() > 0
                                    ? Math.round(100.0f * forceTotal / state_C.calculateTotalStrength())
                                    : 100;
                            invite.label = LanguageManager.format("event_coalition_invite_force",
                                    others.length() > 0 ? others.toString()
                                            : LanguageManager.translate("event_coalition_invite_nobody"),
                                    String.valueOf(pct),
                                    String.valueOf(state_C.getInfamy()));
                            // The invitation is stored only when no other prompt is pending,
                            // otherwise it is dropped; accepting runs CoalitionJoinTask with the
                            // invitee's index and the target.
                            invite.onAccept = new CoalitionJoinTask(static_wm,
                                    inviterPid, targetIdx_2, invitee, targetName, state);
                            invite.onEnd = null;
                            if (static_wm.activeDemand == null)
                            {
                                static_wm.activeDemand = invite;
                            }
                        }
                    }
                    else
                    {
                        // The relation drops to -90 before the declaration, so it stays even if
                        // declareWar returns null.
                        a.nation.setAiRelation(targetName, -90);
                        if (static_wm.declareWar(a.provinceId, targetIdx_2,
                                "Coalition", false) != null)
                        {
                            formed.add(a);
                        }
                    }
                }
                // Only members whose declaration succeeded count; with fewer than two, the wars
                // already declared stand, but no membership, cooldown or infamy change is
                // recorded.
                if (formed.size() < 2)
                {
                    continue;
                }
                final StringBuilder memberLabels = new StringBuilder();
                for (Object o4 : formed)
                {
                    final CoalitionCandidate a = (CoalitionCandidate) o4;
                    a.nation.joinCoalitionAgainst(targetName, turn);
                    if (memberLabels.length() > 0)
                    {
                        memberLabels.append(", ");
                    }
                    memberLabels.append(a.nation.getLocalizedName());
                }
                // Forming resets the 1460-turn cooldown and removes 25 infamy; the log shows the
                // reduced value.
                state_C.lastCoalitionDay = turn;
                state_C.addInfamy(-25.0f);
                Budget.platformConfig.log("Coalition",
                        TextUtils.build("COALITION FORMED against ", targetName, " (infamy ")
                                .append(state_C.getInfamy()).append(") \u2014 members: ")
                                .append(memberLabels).toString());
                final String allLabels = memberLabels.toString();
                if (!isSameAsPlayer(state, state_C))
                {
                    continue;
                }
                // When the target is the player, a backlash prompt carrying the member names is
                // queued, unless another prompt is already pending, in which case it is dropped.
                final WarManager.PendingAction backlash = new WarManager.PendingAction();
                backlash.kind = 4;
                backlash.title = allLabels;
                backlash.label = "";
                backlash.onAccept = new GameCommandTask(8);
                backlash.onEnd = null;
                if (static_wm.activeDemand != null)
                {
                    continue;
                }
                static_wm.activeDemand = backlash;
            }
        }
    }

    /**
     * Probability that a coalition forms against the nation over 365 update ticks.
     */
    public static float coalitionChance(GameState state, CountryState n)
    {
        // Returns 0 without a state, with no pressure, or within 1460 turns of the last coalition,
        // matching the gates of the formation roll.
        if (state == null)
        {
            return 0f;
        }
        final float pressure = n.getInfamyPressure();
        if (pressure <= 0f)
        {
            return 0f;
        }
        if (state.day - n.lastCoalitionDay < 1460)
        {
            return 0f;
        }
        final float base = pressure * 0.0028f;
        final Difficulty difficulty = state.difficulty;
        // Same ordinal mapping as updateCoalitions, written as nested checks; ordinal 2 and any
        // other ordinal keep 1.
        float factor = 1f;
        if (difficulty != null)
        {
            final int ordinal = difficulty.ordinal();
            if (ordinal != 0)
            {
                if (ordinal != 1)
                {
                    if (ordinal == 3)
                    {
                        factor = 1.6f;
                    }
                }
                else
                {
                    factor = 0.6f;
                }
            }
            else
            {
                factor = 0.3f;
            }
        }
        final float monthly = factor * base;
        // Treats each tick as an independent trial: 1 - (1 - p)^365, with p capped at 1. Example:
        // pressure 1, factor 1 and a multiplier of 1 give p = 0.0028 and about 0.64, above the 0.4
        // that threat notices call high.
        return (float) (1.0 - Math.pow(1.0 - Math.min(1.0, InstitutionRules.totalMultiplier(20, n) * monthly), 365.0));
    }

    /**
     * Scratch record for one possible member: provinceId holds the nation index from
     * findPlayerByName, strength is floored at 1, ratio is that strength over the target's, and
     * score is the rank used to pick or sort.
     */
    public static final class CoalitionCandidate
    {
        public String name;
        public CountryState nation;
        public int provinceId;
        public float strength;
        public float ratio;
        public float score;
    }
}
