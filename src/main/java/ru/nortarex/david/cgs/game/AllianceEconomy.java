/*
 * Runs the periodic upkeep for military alliances and economic unions across all countries.
 * updateEconomy copies the country map into a list sorted by name, then runs a fixed sequence over
 * that list: alliance upkeep for both bloc kinds, a rebuild of the union member map, lend-lease
 * deliveries, union fund payouts and the monthly statistics roll. The static arrays hold a sort
 * cache that persists between calls, and unionMembersByLeader must be rebuilt before
 * distributeUnionFund reads it. applyTariff is a separate helper that works out the tariff share
 * of a gross amount.
 */
package ru.nortarex.david.cgs.game;

import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.editor.WarManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

 public final class AllianceEconomy {

 /**
  * Maps each economic union leader name to its member list, with the leader at index 0.
  * rebuildUnionMap replaces the whole map in one assignment, so readers see either the old map or
  * the new one, never one that is half built.
  */
 public static volatile HashMap unionMembersByLeader = new HashMap();

 /**
  * countries and countryNames are parallel scratch arrays indexed by map iteration position;
  * countries is emptied after every update, while countryNames is kept so the next call can check
  * the cache.
  */
 public static CountryState[] countries = new CountryState[0];
 public static String[] countryNames = new String[0];
 /**
  * The country count the sorted order was built for; -1 marks the cache as stale and forces a
  * re-sort.
  */
 public static int cachedCount = -1;
 public static int[] sortedIndices = new int[0];
 public static int sortedCount;
 /**
  * Reused across calls and cleared in the finally block, so it holds countries only while an
  * update is running.
  */
 public static final ArrayList<CountryState> countryList = new ArrayList<CountryState>();

 /**
  * days is the number of elapsed days since the last update and is used only for lend-lease
  * timing; the other steps are driven by state.day.
  */
 public static void updateEconomy(GameState state, WarManager wm, int days) {
 if (state == null) return;
 ConcurrentHashMap<String, CountryState> countriesMap = state.countriesByName;
 if (countriesMap == null || countriesMap.isEmpty()) return;
 int day = state.day;

 // The sorted order is only rebuilt when the set of country names changes.
 int count = 0;
 for (CountryState cs : countriesMap.values()) {
 if (count == countries.length) {
 // Capacity doubles with a floor of 16, so it grows 0 → 16 → 32 → 64 as the map grows.
 int newCap = Math.max(16, count * 2);
 countries = Arrays.copyOf(countries, newCap);
 countryNames = Arrays.copyOf(countryNames, newCap);
 }
 String name = (cs == null) ? null : cs.getName();
 // Names are compared by reference, so any new slot past the cached count, or a different String
 // object, marks the cache stale. An equal but distinct name costs only a re-sort.
 if (count >= cachedCount || countryNames[count] != name) {
 cachedCount = -1;
 countryNames[count] = name;
 }
 countries[count++] = cs;
 }

 if (count != cachedCount) {
 cachedCount = -1;
 // Clears names left over from a larger earlier map, so slots past count cannot match on the next
 // call.
 Arrays.fill(countryNames, count, countryNames.length, null);
 Integer[] idx = new Integer[count];
 int n = 0;
 for (int i = 0; i < count; i++) {
 // Null entries and unnamed countries are left out of the sorted order, so later steps never see
 // them.
 if (countryNames[i] != null) {
 idx[n++] = i;
 }
 }
 Arrays.sort(idx, 0, n, new KeyedComparator(0, countryNames));
 if (sortedIndices.length < n) sortedIndices = new int[n];
 for (int i = 0; i < n; i++) {
 sortedIndices[i] = idx[i];
 }
 sortedCount = n;
 cachedCount = count;
 }

 // Building the list in sorted name order makes every later step visit countries in the same
 // order, whatever order the map iterates in.
 ArrayList<CountryState> countryList = AllianceEconomy.countryList;
 countryList.clear();
 for (int i = 0; i < sortedCount; i++) {
 countryList.add(countries[sortedIndices[i]]);
 }

 // Order matters here: alliance upkeep clears dead members before the union map is rebuilt, and
 // distributeUnionFund reads the map that rebuildUnionMap has just published.
 try {
 // kind 0 is the military alliance, kind 1 the economic union
 updateAlliances(state, wm, countryList, 0, day);
 updateAlliances(state, wm, countryList, 1, day);
 rebuildUnionMap(countryList);
 processLendLeases(state, countryList, days);
 distributeUnionFund(countryList, day);
 rollMonthlyStats(countryList, day);
 } finally {
 countryList.clear();
 Arrays.fill(countries, null);
 }
 }
 /**
  * Works in three passes: members with no territory are dropped, members at war with a fellow
  * member are split off, and then each remaining bloc is regrouped by leader name to handle
  * succession, dissolution, cohesion and AI policy.
  */
 public static void updateAlliances(GameState state, WarManager wm, ArrayList<CountryState> all, int kind, int nowDay) {
 ConcurrentHashMap<String, CountryState> countriesMap = state.countriesByName;

 for (CountryState cs : all) {
 boolean present = kind == 1
 ? AllianceHelper.hasEconUnion(cs)
 : (cs != null && cs.isAlly);
 if (present && cs.getTerritorySize() <= 0) {
 AllianceHelper.clearLeader(kind, cs);
 }
 }

 if (wm != null) {
 ArrayList<WarManager.War> warsList = wm.wars;
 boolean isSilent = state.silent;
 // The index loop catches IndexOutOfBoundsException, so if the war list shrinks during the scan,
 // the scan ends instead of failing.
 for (int wi = 0; wi < warsList.size(); wi++) {
 WarManager.War war;
 try {
 war = warsList.get(wi);
 } catch (IndexOutOfBoundsException oobEx) {
 break;
 }
 if (war == null || war.ended) continue;
 NationInfo fromInfo = war.from;
 if (fromInfo == null || war.to == null) continue;
 CountryState fromCS = countriesMap.get(fromInfo.name);
 CountryState toCS = countriesMap.get(war.to.name);
 if (fromCS == null || toCS == null) continue;
 if (!AllianceHelper.sameLeader(fromCS, toCS, kind)) continue;
 // A member at war with a fellow member leaves the bloc.
 boolean fromIsLeader = AllianceHelper.isLeader(kind, fromCS);
 // The attacker leaves unless it is the leader. It also stays when it is the player attacking a
 // non-player, non-leader member outside silent mode, in which case the defender leaves. For
 // example, a player attacking an AI fellow member keeps its seat and the AI member is expelled.
 CountryState deserter = (!fromIsLeader && (AllianceHelper.isLeader(kind, toCS) || isSilent
 || !state.isPlayerName(fromCS.getName()) || state.isPlayerName(toCS.getName()))) ? fromCS : toCS;
 CountryState kept = (deserter == fromCS) ? toCS : fromCS;
 // The leader is read before clearLeader runs, so the message can still name the bloc the deserter
 // left.
 CountryState oldLeader = AllianceHelper.getLeader(kind, kept);
 AllianceHelper.clearLeader(kind, deserter);
 CountryState player = state.playerCountry;
 if (player != null && !state.silent) {
 String kindKey = kind == 1 ? "alliance_kind_economic" : "alliance_kind_military";
 String kindText = LanguageManager.translate(kindKey);
 String oldAllianceName = oldLeader == null ? "" : (kind == 1 ? oldLeader.econUnionName : oldLeader.allianceName);
 // An unnamed bloc is shown under its leader's localized name.
 if ((oldAllianceName == null || oldAllianceName.isEmpty()) && oldLeader != null) {
 oldAllianceName = oldLeader.getLocalizedName();
 }
 String msgText;
 // Only the player sees a message, and only when the player deserted or is still in the bloc that
 // kept the other side.
 if (deserter == player) {
 msgText = LanguageManager.format("alliance_toast_war_you_left",
 oldAllianceName, kindText, kept.getLocalizedName());
 } else if (AllianceHelper.sameLeader(player, kept, kind)) {
 msgText = LanguageManager.format("alliance_toast_war_left",
 deserter.getLocalizedName(), oldAllianceName, kindText, kept.getLocalizedName());
 } else {
 msgText = null;
 }
 if (msgText != null) {
 MapScreen ms = MapScreen.instance;
 if (ms != null) ms.showToast(msgText);
 }
 }
 }
 }

 // Distinct leader names are sorted so blocs are processed in a stable order; the list search is
 // linear in the number of leaders.
 ArrayList<String> leaderNames = new ArrayList<String>();
 for (CountryState cs : all) {
 String leaderName = AllianceHelper.getLeaderName(kind, cs);
 if (leaderName == null || leaderNames.contains(leaderName)) continue;
 leaderNames.add(leaderName);
 }
 Collections.sort(leaderNames);
 for (String leaderName : leaderNames) {
 ArrayList<CountryState> members = new ArrayList<CountryState>();
 for (CountryState cs : all) {
 if (leaderName.equals(AllianceHelper.getLeaderName(kind, cs))) {
 members.add(cs);
 }
 }
 CountryState leader = countriesMap.get(leaderName);
 // A leader counts as gone when it is missing from the map, has no territory left, or no longer
 // names itself as leader.
 if (leader == null || leader.getTerritorySize() <= 0 || !leaderName.equals(AllianceHelper.getLeaderName(kind, leader))) {
 // The leader is gone: the strongest remaining member takes over.
 members.remove(leader);
 // At least two remaining members are needed for a succession; otherwise every remaining member is
 // released.
 if (members.size() >= 2) {
 int bestStrength = Integer.MIN_VALUE;
 CountryState bestSuccessor = null;
 for (CountryState member : members) {
 int strength = member.calculateTotalStrength();
 // The strict comparison keeps the earlier member in name order on ties, and the null check lets
 // the first member win even at Integer.MIN_VALUE.
 if (bestSuccessor == null || strength > bestStrength) {
 bestStrength = strength;
 bestSuccessor = member;
 }
 }
 transferLeadership(leader, bestSuccessor, members, kind);
 notifyAllianceEvent(state, members, kind, "alliance_toast_new_leader",
 bestSuccessor.getLocalizedName());
 } else {
 for (CountryState member : members) {
 AllianceHelper.clearLeader(kind, member);
 }
 notifyAllianceEvent(state, members, kind, "alliance_toast_dissolved", null);
 }
 continue;
 }
 // members includes the leader, so a size of one or less means the leader stands alone and the
 // bloc dissolves.
 if (members.size() <= 1) {
 AllianceHelper.clearLeader(kind, leader);
 notifyAllianceEvent(state, members, kind, "alliance_toast_dissolved", null);
 continue;
 }
 // Cohesion is the average over allied countries of the midpoint of both relations, plus 10 if any
 // member shares a neighbour with the leader, capped through clamp at 100. For example, peers at
 // 50 and 70 give 60, and a shared front makes it 70. With no peers it stays 50.
 if (kind == 0) {
 int avgRel = 50;
 CountryState leaderCS = countriesMap.get(leaderName);
 if (leaderCS != null) {
 ArrayList<String> leaderNeighbors = AllianceHelper.getAdjacentCountries(wm, leaderName);
 long sum = 0L;
 int peers = 0;
 boolean sharedFront = false;
 for (CountryState other : countriesMap.values()) {
 if (other == null || other == leaderCS || !other.isAlly || !leaderName.equals(other.getAllianceLeaderName())) continue;
 int toLeader = other.getAiRelation(leaderName);
 int toOther = leaderCS.getAiRelation(other.getName());
 sum += (toLeader + toOther) / 2;
 peers++;
 if (!sharedFront && !leaderNeighbors.isEmpty()) {
 ArrayList<String> otherNeighbors = AllianceHelper.getAdjacentCountries(wm, other.getName());
 for (int ni = 0; ni < otherNeighbors.size(); ni++) {
 if (leaderNeighbors.contains(otherNeighbors.get(ni))) {
 sharedFront = true;
 break;
 }
 }
 }
 }
 if (peers != 0) {
 int cohesion = (int) (sum / peers) + (sharedFront ? 10 : 0);
 avgRel = AllianceHelper.clamp(cohesion, 100);
 }
 }
 leader.allianceCohesion = avgRel;
 }

 // Blocs led by the player keep their policies; only AI leaders get doctrine and union settings
 // assigned automatically.
 if (leader.isPlayerCountry()) continue;
 GovernmentForm leaderForm = leader.currentForm;
 GovernmentForm.Regime regime = (leaderForm == null) ? null : leaderForm.regime;

 if (kind == 0) {
 // The doctrine is recomputed when it is not a valid tier or when 720 days have passed since it
 // was set.
 if (!AllianceHelper.isValidTier(leader.allianceDoctrine) || nowDay - leader.allianceDoctrineDay >= 720) {
 int supportVotes = 0;
 int opposeVotes = 0;
 int financialStrain = 0;
 for (CountryState member : members) {
 String memName = member.getName();
 ArrayList<WarManager.War> memWars = new ArrayList<WarManager.War>();
 if (wm != null && memName != null) {
 try {
 ArrayList<WarManager.War> activeWars = wm.wars;
 for (int wi = 0; wi < activeWars.size(); wi++) {
 WarManager.War w = activeWars.get(wi);
 if (w == null || w.ended || w.from == null || w.to == null) continue;
 if (memName.equals(w.from.name) || memName.equals(w.to.name)) {
 memWars.add(w);
 }
 }
 } catch (Exception e) {
 // stop scanning; keep the wars collected so far
 }
 }
 for (WarManager.War memberWar : memWars) {
 // A war where the member is the target counts as a support vote; a war it started counts as an
 // oppose vote.
 if (member.getName().equals(memberWar.to.name)) {
 supportVotes++;
 } else {
 opposeVotes++;
 }
 }
 long income = member.lastGrossGold;
 // A member is strained when army cost exceeds 35% of gross income. For example, income 1000 with
 // cost 400 exceeds 350.
 if (income > 0L && member.lastArmyCost > income * 0.35f) {
 financialStrain++;
 }
 }
 int doctrine = 4;
 // Rules are checked in order: more target wars give 1. Otherwise, any started war under
 // totalitarianism or communism gives 2, half or more strained members give 3, and no wars at all
 // give a regime default. Example: 4 members, 2 strained, one started war, democracy gives 3.
 if (supportVotes <= opposeVotes) {
 if (opposeVotes > 0 && (regime == GovernmentForm.Regime.TOTALITARIANISM || regime == GovernmentForm.Regime.COMMUNISM)) {
 doctrine = 2;
 } else if (financialStrain * 2 >= members.size()) {
 doctrine = 3;
 } else if (opposeVotes + supportVotes <= 0) {
 if (regime == GovernmentForm.Regime.DEMOCRACY) doctrine = 1;
 else if (regime == GovernmentForm.Regime.AUTHORITARIANISM) doctrine = 3;
 else doctrine = 4;
 }
 } else {
 doctrine = 1;
 }
 leader.allianceDoctrine = doctrine;
 leader.allianceDoctrineDay = nowDay;
 leader.setAllianceMandatoryWar(regime == GovernmentForm.Regime.TOTALITARIANISM || regime == GovernmentForm.Regime.COMMUNISM);
 }
 } else if (nowDay - leader.econUnionPolicyDay >= 360) {
 leader.econUnionPolicyDay = nowDay;
 leader.econUnionCommonMarket = true;
 leader.econUnionDiscount = members.size() >= 4 ? 15 : 10;
 if (regime == GovernmentForm.Regime.DEMOCRACY) {
 leader.econUnionTariff = 5;
 leader.econUnionFundMode = 1;
 } else if (regime == GovernmentForm.Regime.AUTHORITARIANISM) {
 leader.econUnionTariff = 10;
 leader.econUnionFundMode = 0;
 } else {
 leader.econUnionTariff = 15;
 leader.econUnionFundMode = 0;
 }
 }
 }
 }

 /**
  * Shows a toast only when the player belongs to the affected members and silent mode is off;
  * extraArg decides whether the message takes one or two arguments.
  */
 public static void notifyAllianceEvent(GameState state, ArrayList<CountryState> members, int kind, String msgKey, String extraArg) {
 CountryState player = state.playerCountry;
 if (player == null || state.silent || !members.contains(player)) {
 return;
 }
 String kindKey = kind == 1 ? "alliance_kind_economic" : "alliance_kind_military";
 String kindText = LanguageManager.translate(kindKey);
 String txt = (extraArg != null)
 ? LanguageManager.format(msgKey, kindText, extraArg)
 : LanguageManager.format(msgKey, kindText);
 MapScreen ms = MapScreen.instance;
 if (ms != null && txt != null) ms.showToast(txt);
 }

 /**
  * For kind 1 the union settings move to the new leader, the funds are merged and every member is
  * repointed. For kind 0 the alliance settings are copied, and each member becomes an ally of the
  * new leader, which itself gets no ally pointer.
  */
 public static void transferLeadership(CountryState oldLeader, CountryState newLeader, ArrayList<CountryState> members, int kind) {
 if (newLeader == null) {
 return;
 }
 String newName = newLeader.getName();
 if (kind == 1) {
 if (oldLeader != null) {
 newLeader.econUnionName = oldLeader.econUnionName;
 newLeader.econUnionDiscount = oldLeader.econUnionDiscount;
 newLeader.econUnionTariff = oldLeader.econUnionTariff;
 newLeader.econUnionCommonMarket = oldLeader.econUnionCommonMarket;
 newLeader.econUnionFundMode = oldLeader.econUnionFundMode;
 // The fund is added rather than copied and the old leader's fund is then zeroed, so no gold is
 // lost or counted twice.
 newLeader.econUnionFund += oldLeader.econUnionFund;
 newLeader.econUnionPayoutDay = oldLeader.econUnionPayoutDay;
 oldLeader.econUnionFund = 0L;
 oldLeader.econUnionName = null;
 }
 for (CountryState member : members) {
 member.econUnionLeader = newName;
 }
 return;
 }
 if (oldLeader != null) {
 newLeader.allianceName = oldLeader.allianceName;
 newLeader.allianceDoctrine = oldLeader.allianceDoctrine;
 newLeader.allianceDoctrineDay = oldLeader.allianceDoctrineDay;
 newLeader.allianceCohesion = oldLeader.allianceCohesion;
 newLeader.setAllianceSubsidiesPercent(oldLeader.getAllianceSubsidiesPercent());
 newLeader.setAllianceMandatoryWar(oldLeader.isAllianceMandatoryWar());
 oldLeader.allianceName = null;
 oldLeader.allianceDoctrine = 0;
 }
 for (CountryState member : members) {
 member.setAlly(true);
 member.setAllyOfCountryName((member == newLeader) ? null : newName);
 }
 }

 /**
  * The map is built in a local variable and published with a single assignment at the end.
  */
 public static void rebuildUnionMap(ArrayList<CountryState> all) {
 HashMap newMap = new HashMap();
 for (CountryState cs : all) {
 if (!AllianceHelper.hasEconUnion(cs)) continue;
 List m = (List)newMap.get(cs.econUnionLeader);
 if (m == null) {
 m = new ArrayList();
 newMap.put(cs.econUnionLeader, m);
 }
 // the leader always comes first in its member list
 if (cs.getName().equals(cs.econUnionLeader)) {
 m.add(0, cs);
 } else {
 m.add(cs);
 }
 }
 unionMembersByLeader = newMap;
 }

 /**
  * Every 30 days, this moves each month counter into its last-month field, a 12-slot yearly ring
  * and an all-time total, then zeroes it.
  */
 public static void rollMonthlyStats(ArrayList<CountryState> all, int nowDay) {
 for (CountryState cs : all) {
 if (nowDay - cs.econStatsMonthDay < 30) continue;
 boolean empty = (cs.econMarketBoughtMonth == 0)
 && (cs.econMarketSoldMonth == 0)
 && (cs.econFundMonth == 0)
 && (cs.econTariffMonth == 0)
 && !AllianceHelper.hasEconUnion(cs);
 // A country with no activity, no union and an all-zero yearly history is skipped and keeps its
 // old stamp, unless the stamp is at or below -100000; in that case it is rolled once so the stamp
 // gets set.
 if (empty) {
 for (int i = 0; i < 12; i++) {
 if ((cs.econYearBought[i] != 0) || (cs.econYearSold[i] != 0)
 || (cs.econYearFund[i] != 0) || (cs.econYearTariff[i] != 0)) {
 empty = false;
 break;
 }
 }
 if (empty && cs.econStatsMonthDay > -100000) {
 continue;
 }
 }
 long b = cs.econMarketBoughtMonth;
 cs.econMarketBoughtLast = b;
 long s = cs.econMarketSoldMonth;
 cs.econMarketSoldLast = s;
 long f = cs.econFundMonth;
 cs.econFundLast = f;
 long t = cs.econTariffMonth;
 cs.econTariffLast = t;
 // floorMod keeps the slot within 0–11 even when econYearAt is negative; -1 maps to slot 11, and
 // the next roll writes slot 0.
 int ai = Math.floorMod(cs.econYearAt, 12);
 cs.econYearBought[ai] = b;
 cs.econYearSold[ai] = s;
 cs.econYearFund[ai] = f;
 cs.econYearTariff[ai] = t;
 cs.econYearAt = (ai + 1) % 12;
 cs.econMarketBoughtAll += b;
 cs.econMarketSoldAll += s;
 cs.econFundAll += f;
 cs.econTariffAll += t;
 cs.econMarketBoughtMonth = 0L;
 cs.econMarketSoldMonth = 0L;
 cs.econFundMonth = 0L;
 cs.econTariffMonth = 0L;
 cs.econStatsMonthDay = nowDay;
 }
 }

 public static void processLendLeases(GameState state, ArrayList<CountryState> all, int days) {
 ConcurrentHashMap<String, CountryState> countriesMap = state.countriesByName;
 CountryState player = state.playerCountry;
 for (CountryState giver : all) {
 List<CountryState.AidShipment> contracts = giver.lendLeases;
 if (contracts == null || contracts.isEmpty()) {
 continue;
 }
 // Iterating backwards lets contracts be removed without shifting entries that are still to be
 // visited.
 for (int i = contracts.size() - 1; i >= 0; i--) {
 CountryState.AidShipment aidShipment = contracts.get(i);
 String rname = (aidShipment == null) ? null : aidShipment.receiverName;
 CountryState receiver = (aidShipment != null && rname != null) ? countriesMap.get(rname) : null;
 // A contract is dropped when its receiver is gone, it has no shipments left, it sends zero units
 // per shipment, or the two countries are no longer allied; the player gets a toast only as the
 // giver.
 boolean valid = aidShipment != null && receiver != null
 && aidShipment.shipmentsLeft > 0 && aidShipment.perShipment > 0L
 && AllianceHelper.areAllied(state, giver, receiver);
 if (!valid) {
 contracts.remove(i);
 if (aidShipment != null && giver == player && receiver != null) {
 String endMsg = LanguageManager.format("lendlease_toast_ended", receiver.getLocalizedName());
 MapScreen ms = MapScreen.instance;
 if (ms != null && endMsg != null) ms.showToast(endMsg);
 }
 continue;
 }
 // The timer advances by at least one day, even when days is 0.
 aidShipment.daysToNext -= Math.max(1, days);
 // at most four overdue shipments are delivered per update
 int deliveredBursts = 0;
 // Example: daysToNext 5 and days 100 give -95; four deliveries bring it to -5, and the fifth
 // overdue shipment waits for the next update.
 while (aidShipment.daysToNext <= 0 && aidShipment.shipmentsLeft > 0 && deliveredBursts < 4) {
 deliverLendLease(state, giver, receiver, aidShipment);
 // A shipment is used up even when deliverLendLease sends nothing because the giver has no stock.
 aidShipment.shipmentsLeft--;
 aidShipment.daysToNext += 30;
 deliveredBursts++;
 }
 if (aidShipment.shipmentsLeft <= 0) {
 contracts.remove(i);
 }
 }
 }
 }

 public static void distributeUnionFund(ArrayList<CountryState> all, int nowDay) {
 for (CountryState leader : all) {
 if (!AllianceHelper.isLeader(1, leader)) continue;
 // A stamp below -99999 is set to today, so the first payout comes 30 days later.
 if (leader.econUnionPayoutDay < -99999) {
 leader.econUnionPayoutDay = nowDay;
 }
 if (nowDay - leader.econUnionPayoutDay < 30) continue;
 leader.econUnionPayoutDay = nowDay;

 List<CountryState> members = AllianceHelper.hasEconUnion(leader)
 ? (List<CountryState>)unionMembersByLeader.get(leader.econUnionLeader)
 : null;
 if (members == null) {
 members = Collections.emptyList();
 }
 long fund = leader.econUnionFund;
 if (fund <= 0L || members.isEmpty()) continue;
 leader.econUnionFund = 0L;

 int payoutMode = leader.econUnionFundMode;
 if (payoutMode == 2 || members.size() < 2) {
 // the leader keeps the whole fund, which the other members resent
 leader.addGold(fund);
 leader.econFundMonth += fund;
 for (CountryState member : members) {
 if (member != leader) {
 member.modifyAiRelation(leader.getName(), -1);
 }
 }
 } else {
 long[] shares = new long[members.size()];
 if (payoutMode == 1) {
 // poorer members get larger shares
 long maxIncome = 0L;
 for (CountryState member : members) {
 long memberIncome = Math.max(0L, member.lastGrossGold);
 maxIncome = Math.max(maxIncome, memberIncome);
 }
 long[] weights = new long[members.size()];
 long sum = 0L;
 for (int i = 0; i < members.size(); i++) {
 long income = Math.max(0L, members.get(i).lastGrossGold);
 // Weights favour lower incomes. With incomes 1000 and 400, the weights are 101 and 701; a fund of
 // 802 pays 101 and 701.
 long deficit = (maxIncome - income) + (maxIncome / 10L) + 1L;
 weights[i] = Math.max(1L, deficit);
 sum += weights[i];
 }
 for (int i = 0; i < members.size(); i++) {
 shares[i] = fund * weights[i] / Math.max(1L, sum);
 }
 } else {
 for (int i = 0; i < members.size(); i++) {
 // Equal shares are truncated: a fund of 10 over 3 members pays 3 each, and the leftover 1 goes to
 // the leader as remainder.
 shares[i] = fund / members.size();
 }
 }

 long distributed = 0L;
 for (int i = 0; i < members.size(); i++) {
 CountryState member = members.get(i);
 if (shares[i] > 0L) {
 member.addGold(shares[i]);
 member.econFundMonth += shares[i];
 distributed += shares[i];
 // In mode 1, members paid more than an equal share gain 1 relation with the leader.
 if (member != leader && payoutMode == 1 && shares[i] > fund / members.size()) {
 member.modifyAiRelation(leader.getName(), 1);
 }
 }
 }
 long remainder = fund - distributed;
 if (remainder > 0L) {
 leader.addGold(remainder);
 leader.econFundMonth += remainder;
 }
 }
 }
 }

 /**
  * Sends up to perShipment units, limited by the giver's stock, and returns the number of units
  * that arrived, or 0 when the giver has none.
  */
 public static long deliverLendLease(GameState state, CountryState giver, CountryState receiver, CountryState.AidShipment aid) {
 long stock = AllianceHelper.getUnitCount(aid.type, giver);
 long sent = Math.min(aid.perShipment, stock);
 if (sent <= 0L) {
 return 0L;
 }
 AllianceHelper.addUnits(aid.type, -sent, giver);

 int doctrine = 0;
 if (giver.isAlly) {
 CountryState leader = AllianceHelper.getAllianceLeader(giver);
 if (leader != null && AllianceHelper.isValidTier(leader.allianceDoctrine)) {
 doctrine = leader.allianceDoctrine;
 }
 }
 // ten percent is lost in transit unless the alliance doctrine is 3
 float lossRate = doctrine == 3 ? 0.0f : 0.1f;
 // Example: 25 units sent at a 10% loss give round(22.5) = 23 delivered.
 long delivered = Math.max(0L, Math.round(sent * (1.0f - lossRate)));

 int relationGain;
 if (delivered <= 0L) {
 relationGain = 0;
 } else {
 // Load is measured against the receiver's stock before delivery. For example, a stock of 100
 // receiving 50 gives a load of 0.5, round(2.5) = 3, and a relation gain of 4.
 long capacity = Math.max(1L, AllianceHelper.getUnitCount(aid.type, receiver));
 float load = Math.min(1.0f, delivered / (float) capacity);
 relationGain = 1 + Math.round(load * 5.0f);
 }
 AllianceHelper.addUnits(aid.type, delivered, receiver);

 aid.deliveredTotal += delivered;
 giver.lendLeaseSentUnits += sent;
 receiver.lendLeaseReceivedUnits += delivered;

 if (relationGain > 0) {
 receiver.modifyAiRelation(giver.getName(), relationGain);
 CountryState player = state == null ? null : state.playerCountry;
 if (player != null && giver == player) {
 // When the player is the giver, the receiver's updated relation is also pushed to its
 // player-facing relation.
 receiver.syncPlayerRelation(receiver.getAiRelation(giver.getName()));
 }
 }

 CountryState player = state == null ? null : state.playerCountry;
 if (player != null && receiver == player && delivered > 0L) {
 String txt = LanguageManager.format("lendlease_toast_received",
 giver.getLocalizedName(),
 UiDraw.formatAmount(delivered),
 LanguageManager.translate(AllianceHelper.getResourceKey(aid.type)));
 MapScreen ms = MapScreen.instance;
 if (ms != null && txt != null) ms.showToast(txt);
 }
 return delivered;
 }

 /**
  * Treats grossGold as a price that already includes the tariff and returns the tariff part. At
  * 10%, a gross of 110 returns 110 − round(100) = 10. It returns 0 without a union leader, with a
  * non-positive tariff or with a non-positive gross.
  */
 public static long applyTariff(long grossGold, CountryState receiver) {
 CountryState leader = AllianceHelper.getEconUnionLeader(receiver);
 int tariffPct = (leader != null) ? AllianceHelper.clamp(leader.econUnionTariff, 100) : 0;
 float mult = (tariffPct <= 0) ? 1.0f : (1.0f + (tariffPct / 100.0f));
 return (mult <= 1.0f || grossGold <= 0L) ? 0L : Math.max(0L, grossGold - Math.round((double) grossGold / mult));
 }
}
