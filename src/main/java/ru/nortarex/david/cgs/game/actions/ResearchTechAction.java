/*
 * Edits a country's research queue in one of three modes chosen by the fields: moving a queued
 * technology by moveDir, adding techId when enqueue is set, or removing it otherwise. Moves and
 * removals rescan the whole queue so that each known technology has its prerequisites and virtual
 * parent either researched or placed earlier in the queue. In that scan, queue entries are
 * compared with underscores removed and case folded. A move that breaks the rule is undone, while
 * a removal drops every entry that stops qualifying.
 */
package ru.nortarex.david.cgs.game.actions;

import java.util.ArrayList;
import java.util.Locale;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.Technology;
import ru.nortarex.david.cgs.game.TutorialManager;
import ru.nortarex.david.cgs.game.WarBalance;

public class ResearchTechAction extends InputAction {
    private String countryName;
    private String techId;
    /**
     * Only used when moveDir is 0: true adds techId and false removes it.
     */
    private boolean enqueue;
    /**
     * Example: -1 swaps the tech with the one just before it and +1 with the one after; a target
     * outside the queue leaves it unchanged.
     */
    private int moveDir; // 0 = no move, otherwise the offset within the queue

    public ResearchTechAction() {}

    public ResearchTechAction(int playerId, String countryName, String techId, boolean enqueue) {
        this.playerId = playerId;
        this.countryName = countryName;
        this.techId = techId;
        this.enqueue = enqueue;
        this.moveDir = 0;
    }

    public ResearchTechAction(int playerId, String countryName, String techId, int moveDir) {
        this.playerId = playerId;
        this.countryName = countryName;
        this.techId = techId;
        this.enqueue = false; // irrelevant for move
        this.moveDir = moveDir;
    }

    @Override
    public String describe() {
        if (moveDir != 0) return "Move technology " + techId + " in queue with dir " + moveDir + " for " + countryName;
        return (enqueue ? "Enqueue" : "Dequeue") + " technology " + techId + " for " + countryName;
    }

    @Override
    public void execute(GameState state) {
        if (state == null) return;
        CountryState cs = resolveSourceCountry(state);
        if (cs == null) return;

        // Creates both lists lazily so the later code can index and add without null checks.
        if (cs.researchedTechs == null) cs.researchedTechs = new java.util.ArrayList<>();
        if (cs.researchQueue == null) cs.researchQueue = new java.util.ArrayList<>();

        if (moveDir != 0) {
            // indexOf uses exact string equality, so a techId that differs from the queued entry
            // only in case or underscores is not found and nothing moves.
            int idx = cs.researchQueue.indexOf(techId);
            if (idx != -1) {
                // Example: idx 2 with moveDir -1 gives swapIdx 1; a move past either end is
                // ignored.
                int swapIdx = idx + moveDir;
                if (swapIdx >= 0 && swapIdx < cs.researchQueue.size()) {
                    // Perform swap temporarily to verify prerequisites
                    String temp = cs.researchQueue.get(idx);
                    cs.researchQueue.set(idx, cs.researchQueue.get(swapIdx));
                    cs.researchQueue.set(swapIdx, temp);

                    // Re-verify the entire queue for prerequisites and virtual parent deadlocks
                    boolean valid = true;
                    for (int i = 0; i < cs.researchQueue.size(); i++) {
                        String currentId = cs.researchQueue.get(i);
                        Technology t = Technology.getById(currentId);

                        // Entries whose id has no Technology are never rejected by this scan.
                        if (t != null) {
                            // 1. Check standard hard prerequisites
                            boolean prereqsMet = true;
                            for (String p : t.prerequisites) {
                                if (!cs.hasTech(p)) {
                                    boolean prereqInQueueBefore = false;
                                    for (int j = 0; j < i; j++) {
                                        // Matching ignores underscores and case, so a queued
                                        // steam_engine satisfies a prerequisite written
                                        // SteamEngine. Only entries before position i count.
                                        if (cs.researchQueue.get(j).replace("_", "").toLowerCase(Locale.ROOT).equals(p.replace("_", "").toLowerCase(Locale.ROOT))) {
                                            prereqInQueueBefore = true;
                                            break;
                                        }
                                    }
                                    if (!prereqInQueueBefore) {
                                        prereqsMet = false;
                                        break;
                                    }
                                }
                            }
                            if (!prereqsMet) {
                                valid = false;
                                break;
                            }

                            // 2. Check virtual parents
                            Technology vParent = Technology.getVirtualParent(t);
                            // A virtual parent, when present, must be researched or appear earlier
                            // in the queue, just like a hard prerequisite.
                            if (vParent != null && !cs.hasTech(vParent.id)) {
                                boolean vParentInQueueBefore = false;
                                for (int j = 0; j < i; j++) {
                                    if (cs.researchQueue.get(j).replace("_", "").toLowerCase(Locale.ROOT).equals(vParent.id.replace("_", "").toLowerCase(Locale.ROOT))) {
                                        vParentInQueueBefore = true;
                                        break;
                                    }
                                }
                                if (!vParentInQueueBefore) {
                                    valid = false;
                                    break;
                                }
                            }
                        }
                    }

                    if (!valid) {
                        // Revert swap if it creates a deadlocked queue sequence
                        cs.researchQueue.set(swapIdx, cs.researchQueue.get(idx));
                        cs.researchQueue.set(idx, temp);
                    }
                }
            }
        } else if (enqueue) {
            // Re-enqueueing a researched or already queued tech is a no-op.
            if (!cs.hasTech(techId) && !cs.isTechQueued(techId)) {
                // Skip technologies that are blocked for this country
                Technology t = Technology.getById(techId);
                if (t != null) {
                    if (WarBalance.isTechBlocked(t, cs)) {
                        return;
                    }
                }

                // Unlike the move and removal scans, a prerequisite here only has to be researched
                // or queued anywhere, not earlier. Because new entries go to the end, any queued
                // prerequisite does end up before it. An id with no Technology passes and is
                // queued.
                boolean prereqsMet = true;
                if (t != null) {
                    for (String p : t.prerequisites) {
                        if (!cs.hasTech(p) && !cs.isTechQueued(p)) {
                            prereqsMet = false;
                            break;
                        }
                    }
                    if (prereqsMet) {
                        Technology vParent = Technology.getVirtualParent(t);
                        if (vParent != null && !cs.hasTech(vParent.id) && !cs.isTechQueued(vParent.id)) {
                            prereqsMet = false;
                        }
                    }
                }

                if (prereqsMet) {
                    // Branch focus: first enqueued tech in branch sets focus (if not already set)
                    if (t != null && t.branch != null) {
                        // The first enqueued tech with a branch sets the research focus, but only
                        // while none is set and no tutorial is running. If querying the tutorial
                        // throws, the focus is set anyway.
                        boolean focusEmpty = (cs.researchFocusBranch == null || cs.researchFocusBranch.isEmpty());
                        boolean autoSet = false;
                        if (focusEmpty) {
                            try {
                                autoSet = !TutorialManager.getInstance().isRunning();
                            } catch (Throwable ignored) {
                                autoSet = true;
                            }
                            if (autoSet) {
                                cs.researchFocusBranch = t.branch;
                            }
                        }
                    }
                    cs.researchQueue.add(techId);
                }
            }
        } else {
            // Removing an absent id changes nothing, but the cascade below still runs.
            cs.researchQueue.remove(techId);

            boolean valid = true;
            // Each pass removes at most one invalid entry and restarts, because dropping it can
            // invalidate later entries; the loop ends once a full pass finds nothing. Example: in
            // queue [A, B, C] where B needs A and C needs B, removing A drops B on the first pass
            // and C on the second.
            do {
                valid = true;
                for (int i = 0; i < cs.researchQueue.size(); i++) {
                    String currentId = cs.researchQueue.get(i);
                    Technology t = Technology.getById(currentId);
                    if (t != null) {
                        boolean prereqsMet = true;
                        for (String p : t.prerequisites) {
                            if (!cs.hasTech(p)) {
                                boolean prereqInQueueBefore = false;
                                for (int j = 0; j < i; j++) {
                                    if (cs.researchQueue.get(j).replace("_", "").toLowerCase(Locale.ROOT).equals(p.replace("_", "").toLowerCase(Locale.ROOT))) {
                                        prereqInQueueBefore = true;
                                        break;
                                    }
                                }
                                if (!prereqInQueueBefore) {
                                    prereqsMet = false;
                                    break;
                                }
                            }
                        }
                        if (prereqsMet) {
                            Technology vParent = Technology.getVirtualParent(t);
                            if (vParent != null && !cs.hasTech(vParent.id)) {
                                boolean vParentInQueueBefore = false;
                                for (int j = 0; j < i; j++) {
                                    if (cs.researchQueue.get(j).replace("_", "").toLowerCase(Locale.ROOT).equals(vParent.id.replace("_", "").toLowerCase(Locale.ROOT))) {
                                        vParentInQueueBefore = true;
                                        break;
                                    }
                                }
                                if (!vParentInQueueBefore) {
                                    // Unlike the move scan, a missing virtual parent here removes
                                    // the entry rather than rejecting the whole change.
                                    prereqsMet = false;
                                }
                            }
                        }

                        if (!prereqsMet) {
                            cs.researchQueue.remove(i);
                            valid = false;
                            break;
                        }
                    }
                }
            } while (!valid);
        }
    }

    /**
     * Read-only accessors for the private fields, which have no setters.
     */
    public String getCountryName() { return countryName; }
    public String getTechId() { return techId; }
    public boolean isEnqueue() { return enqueue; }
    public int getMoveDir() { return moveDir; }
}
