/*
 * Builds new front units for every id pair in pixelRuns, then hands them to a runnable that swaps
 * them into the matching live wars of the WarManager. For each pair, findNearestTiles scans in
 * both directions. The pixels found are grouped into clusters, and each cluster is cut into units
 * that aim at the other side's centroid. Naval-invasion units already held in navalByKey are
 * appended unchanged. Build and merge both key by packPair2(from, to), so a war only gets units
 * when its from and to ids match a pair in that order. manager.paused2 is cleared on every exit;
 * on success, only once the merge has run.
 */
package app.editor;

import app.core.AppSupport;
import app.util.MathUtil;
import com.badlogic.gdx.backends.android.b_2;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Rebuilds the {@link FrontUnit}s of each war pair. Pixel scanning runs on
 * the current thread; the results are merged into the wars on the
 * application thread.
 */
public final class FrontRebuildTask implements Runnable {

    /**
     * Shared with the posted merge runnable, which reads its wars, visited2 and paused2 after run
     * has returned.
     */
    public final WarManager manager;

    /**
     * Each element is an int[] {from, to}; swapping the two gives a different packPair2 key and
     * swaps which side's units are built first.
     */
    public final ArrayList pixelRuns;
    /**
     * Read on both threads: here for the naval-invasion units to carry into each pair, and in the
     * merge for the units whose tactic and weight are copied.
     */
    public final java.util.HashMap navalByKey;

    public FrontRebuildTask(WarManager owner,
                             ArrayList pairs,
                             java.util.HashMap navalFrontsByKey) {
        this.manager = owner;
        this.pixelRuns = pairs;
        this.navalByKey = navalFrontsByKey;
    }

    @Override
    public void run() {
        // While the manager is running, nothing is rebuilt, but paused2 is still released so the
        // caller is not left waiting.
        if (manager.running) {
            manager.paused2 = false;
            return;
        }
        try {
            // Holds one list per packed pair key; a later pair with the same key overwrites the
            // earlier entry.
            HashMap<Long, List<FrontUnit>> built = new HashMap<Long, List<FrontUnit>>();
            for (Iterator<int[]> it = pixelRuns.iterator(); it.hasNext();) {
                int[] pair = it.next();
                int from = pair[0];
                int to = pair[1];
                long key = WarManager.packPair2(from, to);

                List<int[]> rollPixels = new ArrayList<int[]>();
                List<int[]> annexPixels = new ArrayList<int[]>();
                // One-element arrays let findNearestTiles write a slot number back; if nothing
                // writes to them, -1 is copied into every unit's slot.
                int[] rollSlot = new int[] { -1 };
                int[] annexSlot = new int[] { -1 };
                // If the first scan throws, both lists stay empty; if only the second throws, the
                // roll side keeps its pixels and the annex side builds no units.
                try {
                    rollPixels = manager.findNearestTiles(from, to, rollSlot);
                    annexPixels = manager.findNearestTiles(to, from, annexSlot);
                } catch (Exception ex) {
                    AppSupport.platformConfig.error(
                        "WarManager", "Front rebuild pixel scan failed: " + ex.getMessage());
                }

                List<List<int[]>> rollClusters = WarManager.groupNearbyPoints(rollPixels);
                List<List<int[]>> annexClusters = WarManager.groupNearbyPoints(annexPixels);

                // A side with no stored centroid aims at the map centre; for example, a 1000×600
                // map gives the target (500, 300).
                float[] rollEnd = manager.centroids.getOrDefault(from,
                    new float[] { manager.width / 2f, manager.height / 2f });
                float[] annexEnd = manager.centroids.getOrDefault(to,
                    new float[] { manager.width / 2f, manager.height / 2f });

                List<FrontUnit> fronts = new ArrayList<FrontUnit>();
                FrontUnit.Tactic[] cycle = {
                    FrontUnit.Tactic.PUSH,
                    FrontUnit.Tactic.THRUST,
                    FrontUnit.Tactic.ENCIRCLE
                };
                int cycleIdx = 0;

                for (Iterator<List<int[]>> cit = rollClusters.iterator(); cit.hasNext();) {
                    List<int[]> cluster = cit.next();
                    if (cluster.size() < 1) continue;
                    // Clusters under 200 cells give one unit. A 350-cell cluster gives splits = 3
                    // and chunk = 116, so its units take cells [0,116), [116,232) and [232,350).
                    int splits = Math.max(1, cluster.size() / 100);
                    int chunk = cluster.size() / splits;
                    for (int t = 0; t < splits; t++) {
                        int l = t * chunk;
                        // The last chunk runs to the cluster's end so that the cells left over by
                        // integer division are not dropped.
                        int r = (t == splits - 1) ? cluster.size() : l + chunk;
                        FrontUnit unit = new FrontUnit(
                            from, to, cycle[cycleIdx++ % cycle.length]);
                        unit.slot = rollSlot[0];
                        for (int k = l; k < r; k++) {
                            int[] p = cluster.get(k);
                            unit.addCell(p[0], p[1]);
                        }
                        unit.seal();
                        // Sealed units of the attacking side are aimed at the defender's centroid;
                        // the loop below does the same with the roles reversed.
                        unit.setTarget(annexEnd[0], annexEnd[1]);
                        fronts.add(unit);
                    }
                }
                // Each side starts its own tactic cycle.
                cycleIdx = 0;
                for (Iterator<List<int[]>> cit = annexClusters.iterator(); cit.hasNext();) {
                    List<int[]> cluster = cit.next();
                    if (cluster.size() < 1) continue;
                    int splits = Math.max(1, cluster.size() / 100);
                    int chunk = cluster.size() / splits;
                    for (int t = 0; t < splits; t++) {
                        int l = t * chunk;
                        int r = (t == splits - 1) ? cluster.size() : l + chunk;
                        FrontUnit unit = new FrontUnit(
                            to, from, cycle[cycleIdx++ % cycle.length]);
                        unit.slot = annexSlot[0];
                        for (int k = l; k < r; k++) {
                            int[] p = cluster.get(k);
                            unit.addCell(p[0], p[1]);
                        }
                        unit.seal();
                        unit.setTarget(rollEnd[0], rollEnd[1]);
                        fronts.add(unit);
                    }
                }

                // Only naval-invasion entries are copied into the new list, and they are the same
                // objects, so changes made in the merge also show through navalByKey.
                List<FrontUnit> navals = (List<FrontUnit>) navalByKey.get(key);
                if (navals != null) {
                    for (Iterator<FrontUnit> nit = navals.iterator(); nit.hasNext();) {
                        FrontUnit naval = nit.next();
                        if (naval.tactic == FrontUnit.Tactic.NAVAL_INVASION) {
                            fronts.add(naval);
                        }
                    }
                }
                built.put(key, fronts);
            }

            // Merge the rebuilt fronts into the live wars on the application
            // thread, keyed by each war's pair of ids.
            final HashMap<Long, List<FrontUnit>> capturedFronts = built;
            b_2 platform = AppSupport.platformConfig;
            // The runnable reads only capturedFronts and navalByKey, never pixelRuns, so the scan
            // results it applies are fixed once this run has returned.
            platform.postRunnable(new Runnable() {
                @Override
                public void run() {
                    for (Iterator<WarManager.War> it = manager.wars.iterator(); it.hasNext();) {
                        WarManager.War w = it.next();
                        // Ended wars are skipped, and so are wars whose pair got no rebuilt list;
                        // both keep their current units.
                        if (w.ended) continue;
                        long k0 = WarManager.packPair2(w.from.id, w.to.id);

                        List<FrontUnit> fresh = capturedFronts.get(k0);
                        if (fresh == null) continue;
                        List<FrontUnit> navals = (List<FrontUnit>) navalByKey.getOrDefault(k0,
                            Collections.<FrontUnit>emptyList());

                        // The war's units are replaced wholesale, so any unit not in the rebuilt
                        // list, naval ones included, is dropped here.
                        w.units.clear();
                        w.units.addAll(fresh);
                        for (Iterator<FrontUnit> uit = w.units.iterator(); uit.hasNext();) {
                            FrontUnit unit = uit.next();
                            // Carry over tactic and weight from the nearest previous
                            // non-naval unit of the same pair.
                            FrontUnit bestNaval = null;
                            if (unit.tactic != FrontUnit.Tactic.NAVAL_INVASION) {
                                // Squared distance picks the same nearest unit as true distance
                                // without a square root; for offsets (3, 4), d2 is 25.
                                float bestD2 = Float.MAX_VALUE;
                                for (Iterator<FrontUnit> nit = navals.iterator(); nit.hasNext();) {
                                    FrontUnit cand = nit.next();
                                    if (cand.fromId != unit.fromId
                                            || cand.toId != unit.toId
                                            || cand.tactic == FrontUnit.Tactic.NAVAL_INVASION) continue;
                                    float dx = cand.posX - unit.posX;
                                    float dy = cand.posY - unit.posY;
                                    float d2 = dx * dx + dy * dy;
                                    if (d2 < bestD2) { bestD2 = d2; bestNaval = cand; }
                                }
                            }
                            if (bestNaval != null) {
                                unit.tactic = bestNaval.tactic;
                                unit.weight = bestNaval.weight;
                            }
                            // Ownership is taken from the unit's fromId, so a unit of a visited
                            // side never keeps DEFEND, even when it was copied from the nearest
                            // match.
                            unit.playerOwned = manager.visited2.contains(unit.fromId);
                            if (unit.playerOwned && unit.tactic == FrontUnit.Tactic.DEFEND) {
                                unit.tactic = FrontUnit.Tactic.THRUST;
                            }
                        }
                        ListOps.removeIfX(w.units, new KindPredicate(0));
                    }
                    manager.paused2 = false;
                }
            });
            // Returning here skips the reset below, so paused2 stays set until the posted merge
            // clears it.
            return;
        } catch (Exception ex) {
            MathUtil.logException(ex,
                new StringBuilder("Background front rebuild failed: "),
                AppSupport.platformConfig, "WarManager");
        }
        // Reached only after an exception in the build or in posting the merge; the early-return
        // and success paths clear paused2 themselves.
        manager.paused2 = false;
    }
}
