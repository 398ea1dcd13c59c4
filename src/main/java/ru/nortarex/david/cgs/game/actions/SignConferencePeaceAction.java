/*
 * Ends a war through a peace conference. It finds the active war between the initiator and the
 * loser and builds a ConquestPlan from that war. It then moves tiles between the plan's entries:
 * occupied land goes back to its owners, tiles the ledgers have lost are swept up, gifts are added
 * and overlapping claims are settled. Optional steps restore a released nation, free the loser's
 * puppets and break its alliance. After that every entry's war is signed and reparations are
 * charged. All of these steps sit in the labelled block "signing", so any failed lookup skips the
 * remaining steps but still reaches the haptic pulse and the final log line.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.editor.LayoutMath;
import app.editor.ConquestPlan;
import app.editor.WarManager;
import app.editor.NationInfo;

import app.core.LongSet;
import app.core.Align;

import app.game.HapticManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.WarBalance;

/**
 * Game command that signs a peace conference ending the active war between the
 * initiator and the loser, sharing the loser's land among all plan entries.
 */
public class SignConferencePeaceAction extends InputAction {

	/**
	 * Colour keys identify nations in the war manager's grids and war endpoints; the pair is
	 * matched against a war in either direction.
	 */
	public int initiatorColorKey;
	public int loserColorKey;
	/**
	 * Tile keys pack x into the high 32 bits and y into the low 32 bits; null is read as an empty
	 * claim throughout.
	 */
	public Set<Long> initiatorClaim;

	/** Peace type for the initiator's war: 0 = type 5, 1 = type 6, 2 = type 7. */
	public int conferenceOption = 0;
	/**
	 * How reparations are imposed on the loser: 0 = none, 2 = a tribute debt owed to the
	 * winner ({@code reparationsDebtRemaining}), any other value = a lump sum taken from
	 * the loser's gold at once.
	 */
	public int reparationsMode = 0;
	/** Share of the loser's gold taken as reparations, clamped to [0, 100]. */
	public int reparationsPercent = 0;
	/** If true, the loser's puppets are freed. */
	public boolean releaseVassals = false;

	/** Colour key of a nation whose homeland is restored from the loser, or {@code -1} for none. */
	public int releaseCountryColorKey = -1;

	/** If true, the loser's alliance is broken and it may not join one for 1825 days. */
	public boolean breakAlliance = false;

	/** Optional extra tiles handed by the initiator to other participants, keyed by their colour key. */
	public Map<Integer, Set<Long>> giftedClaims;

	/**
	 * Leaves every field at its default: no claim, option 0, no reparations, no release and no
	 * alliance break.
	 */
	public SignConferencePeaceAction() { }

	/**
	 * Delegates with no gifted claims and reparations mode and percent both 0, so no gold changes
	 * hands.
	 */
	public SignConferencePeaceAction(int playerId, int initiatorColorKey, int loserColorKey,
			Set<Long> initiatorClaim, int conferenceOption) {
		this(playerId, initiatorColorKey, loserColorKey, initiatorClaim, conferenceOption, null, 0, 0);
	}

	public SignConferencePeaceAction(int playerId, int initiatorColorKey, int loserColorKey,
			Set<Long> initiatorClaim, int conferenceOption,
			Map<Integer, Set<Long>> giftedClaims) {
		this(playerId, initiatorColorKey, loserColorKey, initiatorClaim, conferenceOption,
				giftedClaims, 0, 0);
	}

	public SignConferencePeaceAction(int playerId, int initiatorColorKey, int loserColorKey,
			Set<Long> initiatorClaim, int conferenceOption,
			Map<Integer, Set<Long>> giftedClaims, int reparationsMode, int reparationsPercent) {
		this.playerId = playerId;
		this.initiatorColorKey = initiatorColorKey;
		this.loserColorKey = loserColorKey;
		this.initiatorClaim = initiatorClaim;
		this.conferenceOption = conferenceOption;
		this.giftedClaims = giftedClaims;
		this.reparationsMode = reparationsMode;
		this.reparationsPercent = reparationsPercent;
	}

	/**
	 * Runs the eight-argument constructor first, then sets the three post-war terms that no
	 * shorter constructor exposes.
	 */
	public SignConferencePeaceAction(int playerId, int initiatorColorKey, int loserColorKey,
			Set<Long> initiatorClaim, int conferenceOption,
			Map<Integer, Set<Long>> giftedClaims, int reparationsMode, int reparationsPercent,
			boolean releaseVassals, int releaseCountryColorKey, boolean breakAlliance) {
		this(playerId, initiatorColorKey, loserColorKey, initiatorClaim, conferenceOption,
				giftedClaims, reparationsMode, reparationsPercent);
		this.releaseVassals = releaseVassals;
		this.releaseCountryColorKey = releaseCountryColorKey;
		this.breakAlliance = breakAlliance;
	}

	@Override
	public void execute(GameState game) {
		WarManager wm = game.warManager;
		// Returning here skips the haptic pulse and the describe() log; every later failure still
		// reaches them.
		if (wm == null) return;
		// Snapshot the fields before the world is changed.
		final int myInitiator = initiatorColorKey;
		final int myLoser = loserColorKey;
		final Set<Long> myInitiatorClaim = initiatorClaim;
		final int myOption = conferenceOption;
		final Map<Integer, Set<Long>> myGiftedClaims = giftedClaims;
		final int myReparType = reparationsMode;
		final int myReparPct = reparationsPercent;
		final boolean myReleaseVassals = releaseVassals;
		final int myReleaseCountry = releaseCountryColorKey;
		final boolean myBreakAlliance = breakAlliance;
		// Find the active war for this pair in either direction, skipping ended wars.
		WarManager.War targetWar = null;
		// The first unended war matching the pair in either direction wins; later duplicates are
		// ignored.
		for (WarManager.War w : wm.wars) {
			if (w.ended) continue;
			if ((w.from.id == myInitiator && w.to.id == myLoser)
				|| (w.to.id == myInitiator && w.from.id == myLoser)) {
				targetWar = w;
				break;
			}
		}
		// Every "break signing" jumps to the haptic call after this block, so partial failures
		// never sign any war.
		signing: {
			if (targetWar == null) {
				AppSupport.app.log("WarManager",
					"executeConferencePeace: no active war between "
						+ Integer.toHexString(myInitiator) + " and "
						+ Integer.toHexString(myLoser));
				break signing;
			}
			// The plan is built from the initiator's point of view; its anchor is the nation whose
			// land and gold are taken in the log messages and the reparations.
			ConquestPlan plan = ConquestPlan.create(wm, targetWar, myInitiator);
			if (plan == null) break signing;
			int anchorK = plan.anchor.colorKey;

			// Each entry gets back its own land still held by the anchor or by a co-belligerent.
			for (ConquestPlan.PlanEntry entry : plan.entries) {
				// When side is true this reads claimsB, otherwise claimsA.
				LongSet claimed = entry.side ? entry.pair.claimsB : entry.pair.claimsA;
				if (claimed.size == 0) continue;
				// Keys are copied into an array first because the loop removes them from the same
				// set it would otherwise be iterating.
				long[] keys = new long[claimed.size];
				LongSet.LongSetIterator it = claimed.iterator();
				int count = 0;
				while (it.hasNext) {
					keys[count] = it.next();
					count++;
				}
				int purged = 0;
				int transferred = 0;

				for (int n = 0; n < count; n++) {
					long key = keys[n];
					// Unpacking example: key (3L << 32) | 7 gives tx = 3, ty = 7.
					int tx = (int)(key >> 32), ty = (int)(key & 0xFFFFFFFFL);
					// Keys outside the grid are skipped and stay in the ledger.
					if (tx < 0 || tx >= wm.width || ty < 0 || ty >= wm.height) continue;
					int owner = wm.colorGrid.get(tx, ty);
					// A tile the entry already owns only needs its ledger entry dropped; nothing
					// is counted.
					if (owner == entry.city.id) {
						claimed.remove(key);
					} else if (owner == anchorK) {
						// Tiles still held by the anchor return to the entry with strength reset,
						// and are removed from every ledger of the pair so no later pass moves
						// them again.
						wm.ownershipTransitionApplier(tx, ty, entry.city.id, anchorK, null, false);
						wm.strengthLayer.set(tx, ty, 0);
						claimed.remove(key);
						entry.pair.pendingClaims.remove(key);
						entry.pair.claimsA.remove(key);
						entry.pair.claimsB.remove(key);
						purged++;
					} else {
						// Third case: the tile is held by some other plan entry. If the holder is
						// not a plan entry at all, the tile and its key are left as they are.
						ConquestPlan.PlanEntry defender = null;
						for (ConquestPlan.PlanEntry candidate : plan.entries) {
							if (candidate != entry && candidate.city.id == owner) {
								defender = candidate;
								break;
							}
						}
						if (defender == null) continue;
						wm.ownershipTransitionApplier(tx, ty, entry.city.id, owner, null, false);
						wm.strengthLayer.set(tx, ty, 0);
						claimed.remove(key);
						// The defender's ledger is the opposite set from the one read above for
						// the returning entry, since side true selects claimsA here.
						LongSet defenderClaimed = defender.side ? defender.pair.claimsA : defender.pair.claimsB;
						defenderClaimed.remove(key);
						defender.pair.pendingClaims.remove(key);
						transferred++;
					}
				}
				// Only entries that actually regained or received tiles are logged.
				if (purged > 0 || transferred > 0) {
					AppSupport.app.log("WarManager", "CONFERENCE: " + entry.city.name + " gets back " + purged
						+ "px of its own land occupied by " + plan.anchor.name
						+ (transferred > 0 ? " (+" + transferred + "px liberated by co-belligerents)" : ""));
				}
			}

			// Anchor tiles that an entry's holder grid points at but no ledger tracks any more go to that entry.
			Set<Long> ownTiles = wm.ownerSets.get(anchorK);
			// The anchor's owner set is copied into an array, so the loop walks the tiles as they
			// stood before any transfer below.
			if (ownTiles != null && !ownTiles.isEmpty()) {
				Map<Integer, ConquestPlan.PlanEntry> byColor = new HashMap<Integer, ConquestPlan.PlanEntry>();
				for (ConquestPlan.PlanEntry entry : plan.entries) byColor.put(entry.city.id, entry);
				int swept = 0;
				long[] snap = new long[ownTiles.size()];
				{ int i = 0; for (long k : ownTiles) snap[i++] = k; }
				for (long key : snap) {
					int tx = (int)(key >> 32), ty = (int)(key & 0xFFFFFFFFL);
					if (tx < 0 || tx >= wm.width || ty < 0 || ty >= wm.height) continue;
					// The colour grid is checked again because the owner set may list tiles the
					// anchor no longer holds.
					if (wm.colorGrid.get(tx, ty) != anchorK) continue;
					// MetropolisField yields a colour key; only tiles whose key belongs to a plan
					// entry are handed over.
					ConquestPlan.PlanEntry holder = byColor.get(wm.MetropolisField.get(tx, ty));
					if (holder == null) continue;
					wm.ownershipTransitionApplier(tx, ty, holder.city.id, anchorK, null, false);
					wm.strengthLayer.set(tx, ty, 0);
					LongSet holderClaimed = holder.side ? holder.pair.claimsA : holder.pair.claimsB;
					holderClaimed.remove(key);
					holder.pair.pendingClaims.remove(key);
					swept++;
				}
				if (swept > 0) {
					AppSupport.app.log("WarManager", "CONFERENCE: swept " + swept + "px off " + plan.anchor.name + " that the capture ledgers had lost track of");
				}
			}

			// Wars against the anchor that take part without a claim end with peace type 8.
			for (int i = 0; i < plan.skippedEntries.size(); i++) {
				WarManager.War skip = plan.skippedEntries.get(i);
				// Null entries and wars already ended are passed over, so a war is never signed
				// twice.
				if (skip == null || skip.ended) continue;
				// Peace type 8 closes these wars without any land changing hands.
				wm.signPeace(skip, 8);
			}

			// Adding the initiator's claim to the root's covered set lets the overlap pass below
			// pull those tiles from other entries.
			if (myInitiatorClaim != null) plan.root.covered.addAll(myInitiatorClaim);

			// Tiles the initiator hands to other participants.
			if (myGiftedClaims != null) {
				for (ConquestPlan.PlanEntry entry : plan.entries) {
					// Gifts are looked up by each entry's colour key; keys for nations outside the
					// plan are never used.
					Set<Long> gifted = myGiftedClaims.get(entry.city.id);
					if (gifted != null && !gifted.isEmpty()) {
						for (Long key : gifted) {
							// insert is true only for a key not yet covered, so giftedTiles counts
							// new tiles only, while the log reports the full size of the gift.
							if (entry.covered.insert(key)) entry.giftedTiles++;
						}
						AppSupport.app.log("WarManager", "CONFERENCE GIFT: " + plan.root.city.name + " hands "
							+ gifted.size() + "px to " + entry.city.name);
					}
				}
			}

			if (plan.multiTarget) {
				// Expand the entries in turn, with a guard against endless rounds.
				int guard = plan.entries.size() * 3 + 2;
				// The guard allows entries × 3 + 2 rounds: with 4 entries at most 14 advances run
				// even if the plan never reports finished. The root itself is never expanded.
				while (!plan.finished && guard-- > 0) {
					ConquestPlan.PlanEntry te = plan.currentEntry();
					if (te != null && te != plan.root) plan.expandEntry(wm, te);
					plan.advance();
				}
			}

			// Tiles an entry covers but another entry holds move to the covering entry; anchor tiles stay.
			int anchorColor = plan.anchor.colorKey;
			// Entries are processed in plan order, so when two entries cover the same tile, the
			// later entry takes it from the earlier one.
			for (ConquestPlan.PlanEntry entry : plan.entries) {
				int entryColor = entry.city.id;
				for (Long key : entry.covered) {
					int tx = (int)(key >> 32), ty = (int)(key & 0xFFFFFFFFL);
					if (tx < 0 || tx >= wm.width || ty < 0 || ty >= wm.height) continue;
					int cur = wm.colorGrid.get(tx, ty);
					// Tiles the entry already holds, and tiles still held by the anchor, are left
					// to the individual peace signings.
					if (cur == entryColor || cur == anchorColor) continue;
					// The current holder must be another plan entry; tiles held by outsiders keep
					// their owner.
					for (ConquestPlan.PlanEntry other : plan.entries) {
						if (other == entry || other.city.id != cur) continue;
						(other.side ? other.pair.claimsA : other.pair.claimsB).remove(key);
						other.pair.pendingClaims.remove(key);
						// Discarding from the holder's covered set keeps its later signing from
						// claiming the tile back.
						other.covered.discard(key);
						wm.ownershipTransitionApplier(tx, ty, entryColor, cur, null, false);
						(entry.side ? entry.pair.claimsA : entry.pair.claimsB).add(key);
						break;
					}
				}
			}

			// Restore the chosen nation's homeland from the loser's land (or hand it to its puppet master).
			if (myReleaseCountry != -1) {
				// The release target is looked up by colour key; an unknown key or one equal to
				// the anchor or a plan entry cancels the release.
				NationInfo replace = wm.playersByColor.get(myReleaseCountry);
				if (replace != null && myReleaseCountry != plan.anchor.colorKey
					&& !plan.hasEntryFor(myReleaseCountry)) {
					// If the chosen nation is a puppet, its puppet master becomes the recipient of
					// the restored land.
					NationInfo puppetMaster = WarBalance.resolvePuppetMaster(replace, WarBalance.indexPuppetsByName(wm.playersByColor.values()));
					final boolean selectedPuppet = puppetMaster != null;
					NationInfo releasedNation = selectedPuppet ? puppetMaster : replace;
					int recipientColor = releasedNation.id;
					// The same anchor and plan-entry exclusion is applied to the actual recipient.
					if (recipientColor != plan.anchor.colorKey && !plan.hasEntryFor(recipientColor)) {
						// A puppet master bordering the loser or a participant gets nothing.
						boolean bordersBelligerent = selectedPuppet ? wm.hasBorder(recipientColor, plan.anchor.colorKey) : false;
						if (selectedPuppet && !bordersBelligerent) {
							for (ConquestPlan.PlanEntry entry : plan.entries) {
								if (wm.hasBorder(recipientColor, entry.city.id)) {
									bordersBelligerent = true;
									break;
								}
							}
						}
						if (!bordersBelligerent) {
							// An empty target list ends the release step with no change.
							long[] targets = plan.collectTargets(myReleaseCountry, wm);
							if (targets.length != 0) {
								// Tiles grouped by their current owner, in a fixed order.
								Map<Integer, Set<Long>> transfers = new TreeMap<>();
								for (long key : targets) {
									// Tiles claimed by another participant stay where they are.
									if (plan.isClaimedByOther(key, null)) continue;
									int tx = (int)(key >> 32), ty = (int)(key & 0xFFFFFFFFL);
									if (tx < 0 || tx >= wm.width || ty < 0 || ty >= wm.height) continue;
									int owner = wm.colorGrid.get(tx, ty);
									// Tiles held by a plan entry are taken out of that entry's
									// ledgers before moving; tiles held by any other non-anchor
									// nation are skipped.
									if (owner != plan.anchor.colorKey) {
										ConquestPlan.PlanEntry prevOwnerEntry = plan.entryById(owner);
										if (prevOwnerEntry == null) continue;
										LongSet ownerClaims = prevOwnerEntry.side ? prevOwnerEntry.pair.claimsA : prevOwnerEntry.pair.claimsB;
										ownerClaims.remove(key);
										prevOwnerEntry.pair.pendingClaims.remove(key);
									}
									// The TreeMap groups tiles by owner key in ascending order, so
									// transfers run in the same order on every execution.
									Set<Long> bucket = transfers.get(owner);
									if (bucket == null) { bucket = new HashSet<Long>(); transfers.put(owner, bucket); }
									bucket.add(key);
								}
								if (!transfers.isEmpty()) {
									// The gain is measured from population before and after the
									// transfers: starting at 120 and reaching 180 gives gained =
									// 60. A negative start counts as 0.
									int recipientStart = Math.max(0, releasedNation.population);
									for (Map.Entry<Integer, Set<Long>> e : transfers.entrySet()) {
										wm.transferTiles(recipientColor, e.getKey(), e.getValue());
									}
									int gained = releasedNation.population - recipientStart;
									if (gained > 0) {
										// Peak and maximum population are only raised, never
										// lowered.
										releasedNation.maxPopulation = Math.max(releasedNation.maxPopulation, releasedNation.population);
										releasedNation.maxPopulation = Math.max(releasedNation.maxPopulation, releasedNation.population);
										GameState peaceGM = GameState.current();
										CountryState cs = peaceGM.countries.get(plan.root.city.name);
										CountryState proxyCS = WarBalance.applyStartingCountry(peaceGM, releasedNation, selectedPuppet, cs);
										// The restored nation starts with a +40 relation towards
										// the initiator when both country states exist.
										if (proxyCS != null && cs != null) proxyCS.modifyAiRelation(cs.getName(), 40);
										AppSupport.app.log("WarManager", "CONFERENCE RELEASE: " + releasedNation.name
											+ (selectedPuppet ? " gets back " : " restored on ")
											+ (releasedNation.population - recipientStart) + "px of its homeland from "
											+ plan.anchor.name);
									}
								}
							}
						}
					}
				}
			}

			// Free the loser's puppets and end their wars against conference participants.
			if (myReleaseVassals) {
				// Puppets are looked up in the current game state, keyed by country name rather
				// than colour key.
				ConcurrentHashMap<String, CountryState> vassalCountries = GameState.current().countries;
				CountryState lc = vassalCountries.get(plan.anchor.name);
				if (lc != null) {
					String loserName = lc.getName();
					String allianceLeader = lc.getAllianceLeaderName();
					String winnerName = plan.root.city.name;
					ArrayList<String> ordered = new ArrayList<String>(vassalCountries.keySet());
					// Sorting the names fixes the order in which puppets are freed.
					Collections.sort(ordered);
					int freedCount = 0;
					for (int vi = 0; vi < ordered.size(); vi++) {
						CountryState cs = vassalCountries.get(ordered.get(vi));
						// Only puppets whose master is the loser are freed; other puppets are
						// untouched.
						if (cs == null || !cs.isPuppet() || !loserName.equals(cs.getPuppetMasterName())) continue;
						cs.setPuppet(false, null);
						cs.setLibertyDesire(0.0F);
						cs.setGoldTributePercent(0);
						cs.setResourceTributePercent(0);
						// A freed puppet leaves its alliance only if it shared the loser's
						// alliance leader.
						if (cs.isAlly() && allianceLeader != null
							&& allianceLeader.equals(cs.getAllianceLeaderName())) {
							cs.setAlly(false);
							cs.setAllyOfCountryName(null);
						}
						cs.modifyAiRelation(winnerName, 40);
						cs.modifyAiRelation(loserName, -30);
						// Relations change on both sides: the freed puppet gains 40 with the
						// winner, and it and the loser each lose 30 towards the other.
						lc.modifyAiRelation(cs.getName(), -30);
						freedCount++;
						// Without a NationInfo entry the puppet stays freed and counted, but its
						// wars are left running.
						NationInfo subject = wm.findPlayerByName(cs.getName());
						if (subject == null) continue;
						// Wars are read from a copy of the list, so signing peace inside the loop
						// works on a fixed list.
						ArrayList<WarManager.War> warsCopy = new ArrayList<WarManager.War>(wm.wars);
						for (int wi = 0; wi < warsCopy.size(); wi++) {
							WarManager.War w = warsCopy.get(wi);
							// Locked and ended wars are skipped.
							if (w == null || w.ended || w.locked) continue;
							int enemy = w.from.id;
							// Whichever endpoint is not the freed puppet is the enemy; wars not
							// involving the puppet are skipped.
							if (enemy == subject.id) {
								enemy = w.to.id;
							} else if (w.to.id != subject.id) {
								continue;
							}
							// Only wars against conference participants end; wars with outsiders
							// continue.
							if (plan.hasEntryFor(enemy)) wm.signPeace(w, 8);
						}
					}
					if (freedCount > 0) {
						AppSupport.app.log("WarManager", "CONFERENCE: " + freedCount
							+ " subject(s) of " + loserName + " freed by " + winnerName);
					}
				}
			}

			// Break the loser's alliance; its own allied puppets stay with it.
			if (myBreakAlliance) {
				GameState allianceGM = GameState.current();
				ConcurrentHashMap<String, CountryState> allianceCountries = allianceGM.countries;
				CountryState lc = allianceCountries.get(plan.anchor.name);
				// A loser that is itself a puppet is left alone: no ban and no alliance change.
				if (lc != null && !lc.isPuppet()) {
					String loserName = lc.getName();
					// The ban ends 1825 game days after the current day, whether or not the loser
					// was in an alliance.
					lc.allianceBanUntilDay = allianceGM.day + 1825;
					if (lc.isAlly()) {
						ArrayList<String> ordered = new ArrayList<String>(allianceCountries.keySet());
						Collections.sort(ordered);
						String allianceLeader = lc.getAllianceLeaderName();

						int pulled = 0;
						boolean keepOurPuppets = false;

						// The loser is a member of another leader's alliance. Its allied puppets
						// inside that alliance are re-pointed to the loser, which then stays an
						// ally only as their head.
						if (allianceLeader != null && !allianceLeader.equals(loserName)) {
							for (int ai = 0; ai < ordered.size(); ai++) {
								CountryState cs = allianceCountries.get(ordered.get(ai));
								if (cs == null || cs == lc) continue;
								if (!cs.isPuppet() || !loserName.equals(cs.getPuppetMasterName())) continue;
								if (cs.isAlly() && allianceLeader.equals(cs.getAllianceLeaderName())) {
									cs.setAllyOfCountryName(loserName);
									keepOurPuppets = true;
								}
							}
							if (keepOurPuppets) {
								lc.setAlly(true);
								lc.setAllyOfCountryName(loserName);
							} else {
								lc.setAlly(false);
								lc.setAllyOfCountryName(null);
							}
							// Leaving another leader's alliance always reports one country pulled.
							pulled = 1;
						} else {
							// The loser leads its own alliance: members that are not its puppets
							// are released and counted, while its puppets stay.
							for (int ai = 0; ai < ordered.size(); ai++) {
								CountryState cs = allianceCountries.get(ordered.get(ai));
								if (cs == null || cs == lc) continue;
								if (cs.isAlly() && loserName.equals(cs.getAllianceLeaderName())) {
									if (cs.isPuppet() && loserName.equals(cs.getPuppetMasterName())) {
										keepOurPuppets = true;
									} else {
										cs.setAlly(false);
										cs.setAllyOfCountryName(null);
										pulled++;
									}
								}
							}
							if (!keepOurPuppets) {
								lc.setAlly(false);
								lc.setAllyOfCountryName(null);
							}
							// The alliance name is cleared even when the loser keeps its puppets
							// as allies.
							lc.allianceName = null;
						}

						AppSupport.app.log("WarManager", "CONFERENCE: alliance of " + loserName
							+ " broken (" + pulled
							+ (allianceLeader != null && !allianceLeader.equals(loserName) ? " left " + allianceLeader : " member(s) released")
							+ ")");
					}
				}
			}

			// Every other entry signs its own war with what it covers.
			for (ConquestPlan.PlanEntry entry : plan.otherEntries()) {
				// Each entry's war claims exactly what the entry covers after gifts, expansion and
				// overlap settling; strength is +1 or −1 by side.
				entry.pair.claimed.clear();
				entry.pair.claimed.addAll(entry.covered);
				entry.pair.playerSide = entry.side;
				entry.pair.strength = entry.side ? 1f : -1f;
				wm.signPeace(entry.pair, 5);
				AppSupport.app.log("WarManager",
					"CONFERENCE: " + entry.city.name + " takes " + entry.covered.size() + "px from "
					+ plan.anchor.name + " (score " + entry.rank + ")");
			}

			// The initiator's war takes its claim with the chosen peace type.
			targetWar.claimed.clear();
			// The initiator's war gets only its explicit claim, not the root's covered set.
			if (myInitiatorClaim != null) targetWar.claimed.addAll(myInitiatorClaim);
			targetWar.playerSide = plan.root.side;
			targetWar.strength = plan.root.side ? 1f : -1f;
			// Option 1 maps to peace type 6, option 2 to type 7, and every other value to type 5.
			int rootOft = 5;
			if (myOption == 1) rootOft = 6;
			else if (myOption == 2) rootOft = 7;
			wm.signPeace(targetWar, rootOft);

			// The summary is logged before reparations, so it is written even if no gold changes
			// hands.
			AppSupport.app.log("WarManager",
				"CONFERENCE SIGNED: " + plan.root.city.name + " takes "
				+ (myInitiatorClaim != null ? myInitiatorClaim.size() : 0) + "px from "
				+ plan.anchor.name + ", option " + myOption
				+ ", participants " + plan.entries.size()
				+ ", score " + plan.root.rank + " for a " + plan.maxUnits + "-point country"
				+ (myReleaseVassals ? ", vassals freed" : "")
				+ (myReleaseCountry != -1 ? ", nation #" + Integer.toHexString(myReleaseCountry) + " released" : "")
				+ (myBreakAlliance ? ", alliance broken" : ""));

			// Reparations: a share of the loser's gold, as a debt (mode 2) or as a lump sum.
			if (myReparType != 0 && myReparPct > 0) {
				GameState reparationsGM = GameState.current();
				ConcurrentHashMap<String, CountryState> reparationsCountries = reparationsGM.countries;
				CountryState loc = reparationsCountries.get(plan.anchor.name);
				CountryState wc = reparationsCountries.get(plan.root.city.name);
				if (loc != null && wc != null) {
					// The percent is clamped to [0, 100]: a percent of 25 on 1000 gold gives 250,
					// and 150 would take all of it.
					float rPct = Math.max(0, Math.min(100, myReparPct)) / 100f;
					// Negative gold counts as zero, and the product is truncated, so small
					// treasuries can yield 0 and nothing happens.
					long amount = (long) (Math.max(0L, loc.getGold()) * rPct);
					if (amount > 0L) {
						if (myReparType == 2) {
							// Assigning the debt replaces any debt the loser already owed,
							// together with its creditor.
							loc.reparationsDebtRemaining = amount;
							loc.reparationsCreditorName = wc.getName();
							AppSupport.app.log("WarManager", "CONFERENCE REPARATIONS: " + wc.getName()
								+ " imposes " + amount + "g tribute debt on " + loc.getName());
						} else {
							// The lump sum moves at once and is added to both countries' running
							// reparations totals.
							loc.addGold(-amount);
							wc.addGold(amount);
							loc.reparationsGoldPaid += amount;
							wc.reparationsGoldReceived += amount;
							AppSupport.app.log("WarManager", "CONFERENCE REPARATIONS: " + wc.getName()
								+ " takes " + amount + "g lump sum from " + loc.getName());
						}
					}
				}
			}
		}
		// The haptic pulse and the describe() log run after every outcome except a missing war
		// manager.
		HapticManager.getInstance().trigger(3);
		AppSupport.app.log("InputAction", describe());
	}

	/**
	 * Builds a one-line summary from the fields, not from the snapshot taken in execute. The
	 * colour keys go through LayoutMath.appendHex, and the alliance flag and closing bracket
	 * through Align.finish.
	 */
	@Override
	public String describe() {
		StringBuilder sb = new StringBuilder("SignConferencePeace(");
		LayoutMath.appendHex(initiatorColorKey, " vs ", sb);
		LayoutMath.appendHex(loserColorKey, ", claim=", sb);
		sb.append(initiatorClaim != null ? initiatorClaim.size() : 0).append("px, opt=")
			.append(conferenceOption).append(", repar=").append(reparationsMode).append("/").append(reparationsPercent).append("%")
			.append(releaseVassals ? ", freeVassals" : "")
			.append(releaseCountryColorKey != -1 ? ", release=" + Integer.toHexString(releaseCountryColorKey) : "");
		return Align.finish(breakAlliance ? ", breakAlliance" : "", ")", sb);
	}
}
