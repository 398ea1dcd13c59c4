/*
 * Builds and maintains an undirected road graph over the first n cities of a CityManager, rebuilt
 * at most once per BUILD_INTERVAL from update() unless the city count or manager changes. Roads
 * live in parallel edge arrays plus a linked adjacency list that addEdge keeps in step, bumping
 * version on every change. update marks new or re-levelled cities dirty, buckets all cities in a
 * uniform grid and collects nearest-neighbour candidates. It then joins disconnected components
 * shortest-first with union-find, and adds extra local roads per level where no short detour
 * exists. findPath, nearestCity and hasShorterPath share the heap and scratch arrays that update
 * sizes, so they need a prior update and must not overlap.
 */
package app.editor;

import app.core.AppSupport;
import app.core.Align;
import com.badlogic.gdx.utils.IntArray;
import java.util.Arrays;
import java.util.List;
import ru.nortarex.david.cgs.game.CityManager;
import ru.nortarex.david.cgs.game.WarBalance;
import app.util.MathUtil;

/**
 * Road network between cities. Roads connect nearby cities whose connecting line passes the map clearance check.
 */
public final class RoadNetwork {
	/**
	 * Base cell size in world units; update multiplies it by WarBalance.scale and enlarges it when
	 * the grid would exceed about a million cells.
	 */
	private static final float GRID_CELL = 25f;
	/**
	 * Radius, scaled and then squared in update, within which a dirty city's neighbours become
	 * road candidates.
	 */
	private static final float MAIN_ROAD_SEARCH = 200f;
	/**
	 * Pass 3 skips a pair when existing roads already link it within 1.3 times the straight
	 * distance.
	 */
	private static final float DETOUR_FACTOR = 1.3f;
	/**
	 * Highest level handled by pass 3; pairs whose higher level lies outside 2..10 never get
	 * pass-3 roads.
	 */
	private static final int FLOODFILL_RANK = 10;
	/**
	 * Caps the neighbours kept per dirty city and sizes the fixed nearest* buffers.
	 */
	private static final int NEIGHBOR_CAP = 10;
	/**
	 * Stagger in seconds between successive timed roads from the same source city.
	 */
	private static final float RANK_STEP_FRACTION = 0.18f;
	/**
	 * Initial candidate capacity; doubled in update when full.
	 */
	private static final int MAX_CANDIDATES = 1024;
	/**
	 * Sample count for a road is ceil(length * 1.1 / 0.7) + 1, at least 2; a road of length 70
	 * gets 111 samples.
	 */
	private static final float WOBBLE_LENGTH_FRACTION = 1.1f;
	private static final float BUILD_INTERVAL = 1.5f; // seconds between incremental topology rebuilds

	/**
	 * Road i joins edgeFrom[i] and edgeTo[i]; all seven per-road arrays grow together so one index
	 * addresses every attribute.
	 */
	public int[] edgeFrom = new int[64];
	public int[] edgeTo = new int[64];
	// Per-road: weight 0..1 (from rank), split = crosses a region border, source = city it is built from (-1 = no build timing).
	public float[] edgeWeight = new float[64];
	public boolean[] edgeSplit = new boolean[64];
	public int[] edgeSource = new int[64];
	// Build timing, used for drawing a road growing out of its source city.
	// A road is fully built at startTime + duration; finishTime = when ALL timings finish.
	public long[] edgeStartTime = new long[64];
	public long[] edgeDuration = new long[64];
	/**
	 * Slots at or past edgeCount are stale and ignored.
	 */
	public int edgeCount = 0;
	// Incremented whenever the edge set changes or the network is reset; used as the component cache key.
	public int version = 0;

	/**
	 * adjHead[city] is the first adjacency entry or -1; each entry stores the neighbour, the road
	 * index and the next entry of the same city.
	 */
	public int[] adjHead = new int[0];
	public int[] adjNext = new int[128];
	public int[] adjTarget = new int[128];
	public int[] adjEdge = new int[128];
	/**
	 * Always twice edgeCount, since addEdge appends two entries per road and reset clears both
	 * counts.
	 */
	public int adjCount = 0;
	/**
	 * Number of roads touching each city; pass 3 uses it to cap extra roads.
	 */
	public int[] degree = new int[0];
	/**
	 * Number of cities the graph covers; graphHash is computed over exactly this prefix.
	 */
	public int nodeCount = 0;
	// Hash of city geometry. Lets you tell apart "appended cities"
	// (hash of previous stays the same) from "city list fully rebuilt" (hash changed).
	public long graphHash = 0;

	// Per city: coalition id and level as of the last update (-1 = not known yet).
	public int[] cityRegion = new int[0];
	public int[] cityRank = new int[0];

	/**
	 * Cities that get a neighbour search in the current rebuild.
	 */
	public final IntArray dirty = new IntArray();
	/**
	 * Seconds accumulated since the last rebuild attempt.
	 */
	public float elapsed = 0;
	// edgeDelayed[city]: true if the city is new or its level grew in an incremental update,
	// so its new roads get an animated build timing.
	public boolean[] edgeDelayed = new boolean[0];
	// Number of timed roads already assigned to each source city in the current batch;
	// each further road from the same source starts a little later.
	public int[] cityEdgeCount = new int[0];
	// startTime/finishTime of build timings: base nanoTime and max of (start + duration).
	public long baseTime = 0;
	public long finishTime = 0;
	// Time of previous update() frame: if frames are more than a second apart,
	// the next rebuild is not animated.
	public long lastFrameTime = 0;
	/**
	 * Cleared by the next rebuild right after it decides on animation, so one long frame
	 * suppresses animation for one batch only.
	 */
	public boolean hitch = false;
	/**
	 * Compared by reference in update to detect a switch to another manager.
	 */
	public CityManager graph;

	// Resets the network and bumps the version, which invalidates the cached components.
	public void reset (CityManager system) {
		// Arrays keep their capacity; zeroed counts hide stale edge data, and the -1 fills mark
		// every city's level and coalition as unknown.
		this.edgeCount = 0;
		this.adjCount = 0;
		java.util.Arrays.fill(this.adjHead, -1);
		java.util.Arrays.fill(this.degree, 0);
		java.util.Arrays.fill(this.cityRegion, -1);
		java.util.Arrays.fill(this.cityRank, -1);
		this.nodeCount = 0;
		this.graphHash = 0;
		this.dirty.size = 0;
		this.graph = system;
		this.version++;
		// Forces updateComponents to recompute on its next call.
		this.cachedEdgeCount = -1;
		this.finishTime = 0;
	}

	// Bounded Dijkstra over existing roads: returns true if b can be reached from a
	// with a total length of at most limit.
	public boolean hasShorterPath (List<MapNode> cities, int a, int b, float limit) {
		// Relies on every pathCost entry being +infinity on entry; the touched list restores that
		// at the end, so an early break still leaves the array clean.
		heapSize = 0;
		touchedCount = 0;
		pathCost[a] = 0f;
		touched[touchedCount++] = a;
		pushHeap(0f, a);
		boolean found = false;
		while (heapSize > 0) {
			int node = heapNode[0];
			float cost = heapKey[0];
			popHeap();
			// Lazy deletion: a node may sit in the heap several times and only the entry matching
			// its current cost is expanded.
			if (cost > pathCost[node]) {
				continue;
			}
			if (node == b) {
				found = true;
				break;
			}
			MapNode ciNode = cities.get(node);
			int e = adjHead[node];
			while (e != -1) {
				int next = adjTarget[e];
				MapNode ciNext = cities.get(next);
				float dx = ciNode.x - ciNext.x;
				float dy = ciNode.y - ciNext.y;
				float weight = cost + (float) Math.sqrt(dy * dy + dx * dx);
				// Costs above limit are never queued, so the search stays within distance limit of
				// a, and only strict improvements are pushed.
				if (!(weight > limit) && !(weight >= pathCost[next])) {
					// A cost of +infinity marks a node not yet touched, so each node enters the
					// reset list once.
					if (pathCost[next] == Float.POSITIVE_INFINITY) {
						touched[touchedCount++] = next;
					}
					pathCost[next] = weight;
					pushHeap(weight, next);
				}
				e = adjNext[e];
			}
		}
		for (int i = 0; i < touchedCount; i++) {
			pathCost[touched[i]] = Float.POSITIVE_INFINITY;
		}
		return found;
	}

	// Fills edgeWeight/edgeSplit for ALL roads. Called after roads are added
	// and when coalitions change (cityRegion changed).
	public void updateEdgeStats () {
		for (int i = 0; i < edgeCount; i++) {
			int a = edgeFrom[i];
			int b = edgeTo[i];
			// The lower endpoint rank maps to 0..1: rank 1 or below gives 0, rank 5 gives 4/9 ≈
			// 0.44, rank 10 or more gives 1.
			edgeWeight[i] = Math.min(1f, (Math.max(1, Math.min(cityRank[a], cityRank[b])) - 1) / 9f);
			int regionA = cityRegion[a];
			int regionB = cityRegion[b];
			// When either coalition is unknown the previous split flag is kept, which is false for
			// roads fresh from addEdge.
			if (regionA != -1 && regionB != -1) {
				edgeSplit[i] = regionA != regionB;
			}
		}
	}

	// Deterministic hashing of contiguous city geometry. Any shift of city
	// coordinates changes it, so old roads won't reference new positions.
	public static long hashCities (int n, List<MapNode> cities) {
		// Mixes id and exact float bits of each city in order, so reordering cities or moving one
		// changes the result.
		long h = 1125899906842597L;
		for (int i = 0; i < n; i++) {
			MapNode city = cities.get(i);
			h = h * 31L + city.id;
			h = h * 31L + Float.floatToIntBits(city.x);
			h = h * 31L + Float.floatToIntBits(city.y);
		}
		return h;
	}

	/**
	 * Performs no duplicate check; callers use union-find or findEdge first, and a and b must be
	 * below adjHead.length.
	 */
	public void addEdge (int a, int b) {
		// Doubling keeps all per-road arrays aligned on the same capacity.
		if (edgeCount == edgeFrom.length) {
			int cap = edgeFrom.length * 2;
			edgeFrom = Arrays.copyOf(edgeFrom, cap);
			edgeTo = Arrays.copyOf(edgeTo, cap);
			edgeWeight = Arrays.copyOf(edgeWeight, cap);
			edgeSplit = Arrays.copyOf(edgeSplit, cap);
			edgeSource = Arrays.copyOf(edgeSource, cap);
			edgeStartTime = Arrays.copyOf(edgeStartTime, cap);
			edgeDuration = Arrays.copyOf(edgeDuration, cap);
		}
		int eIdx = edgeCount++;
		edgeFrom[eIdx] = a;
		edgeTo[eIdx] = b;
		edgeWeight[eIdx] = 0f;
		edgeSplit[eIdx] = false;
		edgeSource[eIdx] = -1;
		// Both adjacency entries (a -> b and b -> a) are reserved at once.
		if (adjCount + 2 > adjTarget.length) {
			int cap = adjTarget.length * 2;
			adjTarget = Arrays.copyOf(adjTarget, cap);
			adjNext = Arrays.copyOf(adjNext, cap);
			adjEdge = Arrays.copyOf(adjEdge, cap);
		}
		int i = adjCount++;
		adjTarget[i] = b;
		adjEdge[i] = eIdx;
		// New entries go to the front of each city's list, so lists run newest road first.
		adjNext[i] = adjHead[a];
		adjHead[a] = i;
		i = adjCount++;
		adjTarget[i] = a;
		adjEdge[i] = eIdx;
		adjNext[i] = adjHead[b];
		adjHead[b] = i;
		degree[a]++;
		degree[b]++;
		// The version bump invalidates the component cache in updateComponents.
		version++;
	}

	/**
	 * Returns the highest-level city of the coalition, or -1; on equal level a main city replaces
	 * a non-main best, otherwise the lowest index stays.
	 */
	public static int findBestCity (CityManager system, int allianceIndex) {
		int best = -1;
		if (system == null || allianceIndex == -1) {
			return best;
		}
		int bestLevel = -1;
		for (int i = 0, n = system.cityCount; i < n; i++) {
			if (system.coalitionIds[i] != allianceIndex) {
				continue;
			}
			int level = system.levels[i];
			if (level > bestLevel || level == bestLevel && system.isMainCity(i) &&
					(best < 0 || !system.isMainCity(best))) {
				best = i;
				bestLevel = level;
			}
		}
		return best;
	}

	/**
	 * Clamping puts cities on the maximum edge into the last row or column; with gridMinX 0 and
	 * cellSize 25, x = 60 gives column 2.
	 */
	public int cellOf (MapNode city) {
		int gx = Math.min(gridCols - 1, Math.max(0, (int) ((city.x - gridMinX) / cellSize)));
		int gy = Math.min(gridRows - 1, Math.max(0,
				(int) ((city.y - gridMinY) / cellSize)));
		return gy * gridCols + gx;
	}

	/**
	 * Walks a's adjacency list and returns the road index or -1; b is only compared, so an
	 * out-of-range b simply yields -1.
	 */
	public int findEdge (int a, int b) {
		if (a < 0 || a >= adjHead.length) {
			return -1;
		}
		int e = adjHead[a];
		while (e != -1) {
			if (adjTarget[e] == b) {
				return adjEdge[e];
			}
			e = adjNext[e];
		}
		return -1;
	}

	// Build progress of a road at time now:
	// 0 = not started, 1 = complete (also for roads without build timing).
	public float progress (int eIdx, long now) {
		// Roads with no source have no timing and count as complete.
		if (edgeSource[eIdx] < 0) {
			return 1f;
		}
		long passed = now - edgeStartTime[eIdx];
		long duration = edgeDuration[eIdx];
		if (passed >= duration) {
			return 1f;
		}
		if (passed <= 0L) {
			return 0f;
		}
		// With start 0, duration 2e9 ns and now 5e8 ns the result is 0.25.
		return (float) passed / duration;
	}

	// Checks the road between two cities; the seed comes from the ordered pair of indices,
	// so the same pair always samples the same wobble path.
	public boolean canConnect (WarManager system, List<MapNode> cities, int a, int b) {
		// Ordering the pair makes (a, b) and (b, a) test the same path; cities 3 and 5 get seed
		// 3*733+5 = 2204.
		int first = Math.min(a, b);
		int last = Math.max(a, b);
		MapNode c1 = cities.get(first);
		MapNode c2 = cities.get(last);
		return isClearLine(system, c1.x, c1.y, c2.x, c2.y, first * 733 + last);
	}

	// Tests sample points of the wobbled road path against the map; points close to either end are skipped.
	public boolean isClearLine (WarManager system, float sx, float sy, float tx, float ty, int seed) {
		// wobblePath receives y flipped against the map height; samples are flipped back before
		// probing.
		float h2 = system.height;
		int len = Math.max(2, (int) Math.ceil((float) Math.sqrt((ty - sy) * (ty - sy) + (tx - sx) * (tx - sx))
				* WOBBLE_LENGTH_FRACTION / 0.7f) + 1);
		// Buffers are reallocated with 64 spare slots; old contents need not survive since
		// wobblePath rewrites the first len entries.
		if (sampleX.length < len) {
			int cap = len + 64;
			sampleX = new float[cap];
			sampleY = new float[cap];
		}
		RoadRenderer.wobblePath(sx, h2 - sy, tx, h2 - ty, seed, sampleX, sampleY, len);
		// Probe offsets for the eight neighbours of each sample; diag is margin scaled by about
		// 1/√2 so diagonal probes sit at roughly the same distance.
		int margin = MathUtil.roundScaled(1f, WarBalance.scale, 1);
		int diag = MathUtil.roundScaled(margin, 0.7071f, 1);
		// Samples within 2 * scale of either endpoint are skipped, so the area at the cities
		// themselves does not decide the test.
		float endExtra = 2f * WarBalance.scale;
		float endExtra2 = endExtra * endExtra;
		for (int i = 0; i < len; i++) {
			float x = sampleX[i];
			float y = h2 - sampleY[i];
			float da1 = x - sx;
			float da2 = y - sy;
			float db1 = x - tx;
			float db2 = y - ty;
			if (da1 * da1 + da2 * da2 <= endExtra2 || db1 * db1 + db2 * db2 <= endExtra2) {
				continue;
			}
			int px = (int) Math.floor(x);
			int py = (int) Math.floor(y);
			// The method returns false as soon as one sample has all nine probes reporting
			// isFreeOrOutside, and true if no sample does.
			if (system.isFreeOrOutside(px, py) && system.isFreeOrOutside(px + margin, py) &&
					system.isFreeOrOutside(px - margin, py) && system.isFreeOrOutside(px, py + margin) &&
					system.isFreeOrOutside(px, py - margin) && system.isFreeOrOutside(px + diag, py + diag) &&
					system.isFreeOrOutside(px - diag, py - diag) && system.isFreeOrOutside(px + diag, py - diag) &&
					system.isFreeOrOutside(px - diag, py + diag)) {
				return false;
			}
		}
		return true;
	}

	// Assigns build timing to a new road. The source is the endpoint that is new or grew
	// (the higher-ranked one if both did); each further road from the same source starts
	// 0.18 s later, and the build time grows with the road length, clamped to 1.1..3.4 s.
	// Roads between two unchanged cities get no timing.
	public void assignEdgeTiming (int eIdx, List<MapNode> cities) {
		int from = edgeFrom[eIdx];
		int to = edgeTo[eIdx];
		int source;
		// If both ends are delayed the higher-ranked one becomes the source, with ties going to
		// from.
		if (edgeDelayed[from] && edgeDelayed[to]) {
			source = cityRank[to] > cityRank[from] ? to : from;
		} else if (edgeDelayed[from]) {
			source = from;
		} else if (edgeDelayed[to]) {
			source = to;
		} else {
			return;
		}
		MapNode a = cities.get(from);
		MapNode b = cities.get(to);
		float dx = a.x - b.x;
		float dy = a.y - b.y;
		float dist = (float) Math.sqrt(dy * dy + dx * dx);
		// Duration in seconds grows with scaled length: at scale 1 a 90-unit road gives 90/36 +
		// 0.8 = 3.3, a 10-unit road gives 1.08, clamped to 1.1.
		float k = dist / Math.max(0.0001f, 1f * WarBalance.scale) / 36f + 0.8f;
		k = Math.max(1.1f, Math.min(3.4f, k));
		edgeSource[eIdx] = source;
		// Post-increment staggers roads from one source: the first starts at baseTime, the second
		// 0.18 s later, and so on; update zeroes the counter for dirty cities.
		edgeStartTime[eIdx] = baseTime + (long) (cityEdgeCount[source]++ * RANK_STEP_FRACTION * 1E09);
		edgeDuration[eIdx] = (long) (k * 1E09);
		finishTime = Math.max(finishTime, edgeStartTime[eIdx] + edgeDuration[eIdx]);
	}

	// Uniform grid for spatial query: for each city, find neighbours inside the search radius.
	public float gridMinX, gridMinY, cellSize;
	public int gridCols, gridRows;
	public int[] cellStart = new int[0];
	public int[] cellCursor = new int[0];
	public int[] cellItems = new int[0];

	// Up to NEIGHBOR_CAP nearest neighbours of a city, sorted by squared distance.
	public final int[] nearestIdx = new int[NEIGHBOR_CAP];
	public final float[] nearestDist = new float[NEIGHBOR_CAP];

	// Candidates for new roads: key = (float bits of distSq << 32) | (a << 16) | b, sortable by distance.
	public long[] candidates = new long[MAX_CANDIDATES];
	public int candidateCount = 0;

	// Union-find parents; costs of the bounded search with the entries it touched, so only those
	// are reset afterwards; binary heap shared by the searches.
	public int[] parent = new int[0];
	public float[] pathCost = new float[0];
	public int[] touched = new int[0];
	public int touchedCount = 0;
	public int[] heapNode = new int[64];
	public float[] heapKey = new float[64];
	public int heapSize = 0;

	// Dijkstra buffers for findPath (heapNode/Key above are reused).
	public float[] queueDist = new float[0];
	public int[] pathPrev = new int[0];

	// Helper for canConnect: coordinate table of wobble path, grown on demand.
	public float[] sampleX = new float[256];
	public float[] sampleY = new float[256];
	/**
	 * Path halving shortens chains while searching; parent must be initialised for every index
	 * reached.
	 */
	public int find (int x) {
		int rx = x;
		while (parent[rx] != rx) {
			parent[rx] = parent[parent[rx]];
			rx = parent[rx];
		}
		return rx;
	}

	// Component root per city, cached by updateComponents.
	public int[] rootOf = new int[0];

	/**
	 * Holds the version seen by the last updateComponents, or -1 to force a rebuild.
	 */
	public int cachedEdgeCount = -1;
	public int cachedNodeCount = -1;

	public final int[] bestCity = new int[NEIGHBOR_CAP];
	public final float[] bestScore = new float[NEIGHBOR_CAP];

	public final int[] bestRoute = new int[NEIGHBOR_CAP];

	/**
	 * Dijkstra by straight road length from lastNodeId to targetNodeId; avoid blocks intermediate
	 * cities but never the target, and queueDist/pathPrev must already hold at least nodeCount
	 * entries.
	 */
	public boolean findPath (CityManager system, int lastNodeId, int targetNodeId, IntArray out, boolean[] avoid) {
		out.size = 0;
		int n = nodeCount;
		if (system == null || n <= 0 ||
				lastNodeId < 0 || targetNodeId < 0 ||
				lastNodeId >= n || targetNodeId >= n) {
			return false;
		}
		if (lastNodeId == targetNodeId) {
			out.add(lastNodeId);
			return true;
		}
		List<MapNode> cities = system.cities;
		if (cities.size() < n) {
			return false;
		}
		Arrays.fill(queueDist, 0, n, Float.POSITIVE_INFINITY);
		Arrays.fill(pathPrev, 0, n, -1);
		heapSize = 0;
		queueDist[lastNodeId] = 0f;
		pushHeap(0f, lastNodeId);
		while (heapSize > 0) {
			int current = heapNode[0];
			float dist = heapKey[0];
			popHeap();
			if (dist > queueDist[current]) {
				continue;
			}
			if (current == targetNodeId) {
				// Follows pathPrev back from the target, collecting nodes until the start.
				int path = targetNodeId;
				while (path != -1) {
					out.add(path);
					if (path == lastNodeId) {
						break;
					}
					path = pathPrev[path];
				}
				// Reverse so the path runs from start to target.
				int[] items = out.items;
				int last = out.size - 1;
				int half = out.size / 2;
				for (int k = 0; k < half; k++) {
					int tmp = items[k];
					items[k] = items[last - k];
					items[last - k] = tmp;
				}
				// True only for a path of at least two cities beginning at the start.
				return out.size >= 2 && out.items[0] == lastNodeId;
			}
			MapNode ci = cities.get(current);
			int e = adjHead[current];
			while (e != -1) {
				int next = adjTarget[e];
				// Cities at or beyond n are ignored, as are avoided ones unless they are the
				// target or lie past avoid's length.
				if (next < n && (avoid == null || next == targetNodeId || next >= avoid.length || !avoid[next])) {
					MapNode cn = cities.get(next);
					float dx = ci.x - cn.x;
					float dy = ci.y - cn.y;
					float nd = (float) Math.sqrt(dy * dy + dx * dx) + dist;
					if (nd < queueDist[next]) {
						queueDist[next] = nd;
						pathPrev[next] = current;
						pushHeap(nd, next);
					}
				}
				e = adjNext[e];
			}
		}
		// Target unreachable: out stays empty.
		return false;
	}

	/**
	 * Min-heap sift-up keyed by cost; parents move down until the new key's slot is found, and
	 * both arrays double together when full.
	 */
	public void pushHeap (float key, int node) {
		if (heapSize == heapNode.length) {
			heapNode = Arrays.copyOf(heapNode, heapSize * 2);
			heapKey = Arrays.copyOf(heapKey, heapSize * 2);
		}
		int hi = heapSize++;
		while (hi > 0) {
			int parent_ = (hi - 1) >> 1;
			if (heapKey[parent_] <= key) {
				break;
			}
			heapNode[hi] = heapNode[parent_];
			heapKey[hi] = heapKey[parent_];
			hi = parent_;
		}
		heapNode[hi] = node;
		heapKey[hi] = key;
	}

	/**
	 * Removes the root by sifting the last entry down from the top; emptying the heap needs no
	 * moves.
	 */
	public void popHeap () {
		if (--heapSize <= 0) {
			return;
		}
		int lastRoad = heapNode[heapSize];
		float lastInt = heapKey[heapSize];
		int hi = 0;
		while (true) {
			int child = hi * 2 + 1;
			if (child >= heapSize) {
				break;
			}
			if (child + 1 < heapSize && heapKey[child + 1] < heapKey[child]) {
				child++;
			}
			if (heapKey[child] >= lastInt) {
				break;
			}
			heapNode[hi] = heapNode[child];
			heapKey[hi] = heapKey[child];
			hi = child;
		}
		heapNode[hi] = lastRoad;
		heapKey[hi] = lastInt;
	}

	/**
	 * Finds the city closest to (worldX, worldY) by squared distance among those reachable by road
	 * from civId, or -1 for bad input.
	 */
	public int nearestCity (CityManager system, int civId, float worldX, float worldY, boolean[] avoid, boolean[] canScan) {
		int best = -1;
		float bestDs = Float.MAX_VALUE;
		int n = nodeCount;
		// With filters a BFS is needed: avoided cities are never entered, and only canScan cities
		// may be chosen; the start is always visited.
		if (avoid != null || canScan != null) {
			if (system == null || civId < 0 || civId >= n) {
				return -1;
			}
			List<MapNode> cities = system.cities;
			if (cities.size() < n) {
				return -1;
			}
			boolean[] visited = new boolean[n];
			int[] queue = new int[n];
			int head = 0;
			int tail = 0;
			visited[civId] = true;
			queue[tail++] = civId;
			while (head < tail) {
				int i = queue[head++];
				MapNode c = cities.get(i);
				float dx = c.x - worldX;
				float dy = c.y - worldY;
				float d = dx * dx + dy * dy;
				if ((canScan == null || i < canScan.length && canScan[i]) && d < bestDs) {
					bestDs = d;
					best = i;
				}
				int e = adjHead[i];
				while (e != -1) {
					int next = adjTarget[e];
					if (next < n && !visited[next] && (avoid == null || next >= avoid.length || !avoid[next])) {
						visited[next] = true;
						queue[tail++] = next;
					}
					e = adjNext[e];
				}
			}
			return best;
		}
		if (system == null || civId < 0 || civId >= n) {
			return -1;
		}
		List<MapNode> cities = system.cities;
		if (cities.size() < n) {
			return -1;
		}
		// Without filters the cached union-find components give reachability, including civId
		// itself.
		updateComponents(n);
		int root = rootOf[civId];
		for (int i = 0; i < n; i++) {
			if (rootOf[i] != root) {
				continue;
			}
			MapNode c = cities.get(i);
			float dx = c.x - worldX;
			float dy = c.y - worldY;
			float d = dx * dx + dy * dy;
			if (d < bestDs) {
				bestDs = d;
				best = i;
			}
		}
		return best;
	}

	/**
	 * Rebuilds components only when version or n changed; roads touching cities at or beyond n are
	 * ignored. rootOf is separate from parent, so update reusing parent leaves the cached roots
	 * intact.
	 */
	public void updateComponents (int n) {
		if (cachedEdgeCount == version && cachedNodeCount == n) {
			return;
		}
		for (int i = 0; i < n; i++) {
			parent[i] = i;
		}
		for (int i = 0; i < edgeCount; i++) {
			int a = edgeFrom[i];
			int b = edgeTo[i];
			if (a < n && b < n) {
				int ra = find(a);
				int rb = find(b);
				if (ra != rb) {
					parent[ra] = rb;
				}
			}
		}
		for (int i = 0; i < n; i++) {
			rootOf[i] = find(i);
		}
		cachedEdgeCount = version;
		cachedNodeCount = n;
	}

	/**
	 * Called every frame; rebuilds the network at most once per BUILD_INTERVAL unless the city
	 * count or manager changes.
	 */
	public void update (float deltaTime, CityManager cityData, WarManager warData) {
		long nanoTime = System.nanoTime();
		if (lastFrameTime != 0 && nanoTime - lastFrameTime > 1_000_000_000L) {
			hitch = true;
		}
		lastFrameTime = nanoTime;
		// Missing data or an empty city list drops the network.
		if (cityData == null || warData == null) {
			if (graph != null) {
				reset(null);
			}
			return;
		}
		int total = cityData.cityCount;
		if (total == 0) {
			if (graph != null) {
				reset(null);
			}
			return;
		}
		elapsed += deltaTime;
		// Cities are capped at 65535 because candidate keys hold each index in 16 bits.
		if (graph == cityData && elapsed < BUILD_INTERVAL &&
				Math.min(Math.min(total, cityData.cities.size()), 65535) == nodeCount) {
			return;
		}
		elapsed = 0;
		// elapsed is already zeroed, so a map without grid data is retried only after another
		// interval.
		if (!warData.hasGridData()) {
			return;
		}
		List<MapNode> cities = cityData.cities;
		int n = Math.min(Math.min(cityData.cityCount, cities.size()), 65535);
		// Resets when the manager changed, cities were removed, or existing cities moved; cities
		// only appended keep their roads.
		if (graph != cityData) {
			reset(cityData);
		} else if (n < nodeCount || hashCities(nodeCount, cities) != graphHash) {
			reset(cityData);
		}
		// New roads are animated only when a previous state exists and there was no long pause between frames.
		boolean buildFired = nodeCount > 0 && !hitch;
		hitch = false;
		baseTime = nanoTime;
		// Per-city arrays grow together; pathCost is refilled with +infinity because
		// hasShorterPath depends on it.
		if (adjHead.length < n) {
			int length = adjHead.length;
			int capacity = Math.max(n, length * 2);
			adjHead = Arrays.copyOf(adjHead, capacity);
			Arrays.fill(adjHead, length, capacity, -1);
			degree = Arrays.copyOf(degree, capacity);
			cityRegion = Arrays.copyOf(cityRegion, capacity);
			Arrays.fill(cityRegion, length, capacity, -1);
			cityRank = Arrays.copyOf(cityRank, capacity);
			Arrays.fill(cityRank, length, capacity, -1);
			edgeDelayed = new boolean[capacity];
			cityEdgeCount = new int[capacity];
			parent = new int[capacity];
			pathCost = new float[capacity];
			Arrays.fill(pathCost, Float.POSITIVE_INFINITY);
			touched = new int[capacity];
			queueDist = new float[capacity];
			pathPrev = new int[capacity];
			rootOf = new int[capacity];
			cachedEdgeCount = -1;
		}
		// Cities that are new or changed level become dirty; a coalition change alone only needs the edge stats refreshed.
		dirty.size = 0;
		boolean statsChanged = false;
		for (int i = 0; i < n; i++) {
			int rank = cityData.levels[i];
			if (i >= nodeCount || rank != cityRank[i]) {
				dirty.add(i);
			}
			// A new city, or an existing one whose level rose, such as 3 to 4, is delayed; a drop
			// in level or a freshly reset rank of -1 is not. After a reset nodeCount is 0, so
			// nothing is animated.
			edgeDelayed[i] = buildFired && (i >= nodeCount ? true : cityRank[i] >= 0 && rank > cityRank[i]);
			cityRank[i] = rank;
			int al = cityData.coalitionIds[i];
			if (al != cityRegion[i]) {
				cityRegion[i] = al;
				statsChanged = true;
			}
		}
		// The hash changes only with the count here; moved cities at the same count were already
		// caught by the reset check.
		if (n != nodeCount) {
			nodeCount = n;
			graphHash = hashCities(n, cities);
		}
		if (dirty.size > 0) {
			long start = System.nanoTime();
			int edgesBefore = edgeCount;
			// Grid over the city bounding box; cells are enlarged so there are at most about a million of them.
			float mx = Float.MAX_VALUE, my = Float.MAX_VALUE;
			float Mx = -Float.MAX_VALUE, My = -Float.MAX_VALUE;
			for (int i = 0; i < n; i++) {
				MapNode c = cities.get(i);
				if (c.x < mx) {
					mx = c.x;
				}
				if (c.y < my) {
					my = c.y;
				}
				if (c.x > Mx) {
					Mx = c.x;
				}
				if (c.y > My) {
					My = c.y;
				}
			}
			cellSize = GRID_CELL * WarBalance.scale;
			float w = Math.max(1f, Mx - mx);
			float h = Math.max(1f, My - my);
			// Example: a 100000 by 100000 box gives minCell 100, so cells become 100 wide and the
			// grid about 1001 by 1001.
			float minCell = (float) Math.sqrt((w * h) / 1E06);
			if (cellSize < minCell) {
				cellSize = minCell;
			}
			gridMinX = mx;
			gridMinY = my;
			gridCols = (int) (w / cellSize) + 1;
			gridRows = (int) (h / cellSize) + 1;
			int cells = gridCols * gridRows;
			if (cellStart.length < cells + 1) {
				cellStart = new int[cells + 1];
			} else {
				Arrays.fill(cellStart, 0, cells + 1, 0);
			}
			if (cellCursor.length < cells) {
				cellCursor = new int[cells];
			}
			if (cellItems.length < n) {
				cellItems = new int[n];
			}
			for (int i = 0; i < n; i++) {
				// Counting sort: counts are stored one slot ahead so the prefix sums leave the
				// start offset of each cell.
				cellStart[cellOf(cities.get(i)) + 1]++;
			}
			for (int i = 0; i < cells; i++) {
				cellStart[i + 1] += cellStart[i];
			}
			System.arraycopy(cellStart, 0, cellCursor, 0, cells);
			for (int i = 0; i < n; i++) {
				cellItems[cellCursor[cellOf(cities.get(i))]++] = i;
			}
			for (int k = 0; k < dirty.size; k++) {
				cityEdgeCount[dirty.get(k)] = 0;
			}
			// Union-find over the existing roads.
			for (int i = 0; i < n; i++) {
				parent[i] = i;
			}
			for (int e = 0; e < edgeCount; e++) {
				int a = edgeFrom[e];
				int b = edgeTo[e];
				int ra = find(a);
				int rb = find(b);
				if (ra != rb) {
					parent[ra] = rb;
				}
			}
			// Squared once here and reused for every dirty city.
			float mainRadiusSq = MAIN_ROAD_SEARCH * WarBalance.scale;
			mainRadiusSq *= mainRadiusSq;

			// Pass 1: for each dirty city, up to NEIGHBOR_CAP nearest neighbours within the search radius.
			// Grid rings are scanned outwards until the next ring cannot hold a closer city.
			candidateCount = 0;
			for (int di = 0; di < dirty.size; di++) {
				int i = dirty.get(di);
				float radiusSq = mainRadiusSq;
				int nearCount = 0;
				MapNode ci = cities.get(i);
				int cgx = Math.min(gridCols - 1, Math.max(0, (int) ((ci.x - gridMinX) / cellSize)));
				int cgy = Math.min(gridRows - 1, Math.max(0,
						(int) ((ci.y - gridMinY) / cellSize)));
				int maxRing = Math.max(gridCols, gridRows);
				for (int ring = 0; ring <= maxRing; ring++) {
					if (ring > 0) {
						float b = (ring - 1) * cellSize;
						// Ring r's cells are at least (r - 1) * cellSize away, so scanning stops
						// once that squared bound exceeds the current tenth-best or the radius.
						if (b * b > (nearCount == NEIGHBOR_CAP ? nearestDist[NEIGHBOR_CAP - 1] : radiusSq)) {
							break;
						}
					}
					for (int gy = cgy - ring; gy <= cgy + ring; gy++) {
						if (gy < 0 || gy >= gridRows) {
							continue;
						}
						// Top and bottom rows of a ring scan every cell; middle rows jump straight
						// between the two edge columns. Ring 0 steps by 1.
						int dx = (gy == cgy - ring || gy == cgy + ring) ? 1 : Math.max(1, 2 * ring);
						for (int gx = cgx - ring; gx <= cgx + ring; gx += dx) {
							if (gx < 0 || gx >= gridCols) {
								continue;
							}
							int ci2 = gy * gridCols + gx;
							for (int k = cellStart[ci2]; k < cellStart[ci2 + 1]; k++) {
								int j = cellItems[k];
								if (j == i) {
									continue;
								}
								MapNode cj = cities.get(j);
								float ddx = ci.x - cj.x, ddy = ci.y - cj.y;
								float d = ddx * ddx + ddy * ddy;
								// Skips cities beyond the radius or not closer than the current
								// tenth-nearest.
								if (d > radiusSq || nearCount == NEIGHBOR_CAP && d >= nearestDist[NEIGHBOR_CAP - 1]) {
									continue;
								}
								// Insertion sort: when the buffer is full the worst slot is
								// overwritten and shifted into place.
								int p = nearCount < NEIGHBOR_CAP ? nearCount++ : NEIGHBOR_CAP - 1;
								while (p > 0 && nearestDist[p - 1] > d) {
									nearestDist[p] = nearestDist[p - 1];
									nearestIdx[p] = nearestIdx[p - 1];
									p--;
								}
								nearestDist[p] = d;
								nearestIdx[p] = j;
							}
						}
					}
				}
				for (int k = 0; k < nearCount; k++) {
					if (candidateCount == candidates.length) {
						candidates = Arrays.copyOf(candidates, candidates.length * 2);
					}
					// Ordering lo/hi gives both cities of a pair the same key; non-negative float
					// bits rise with value, so sorting longs sorts by distance.
					int lo = Math.min(i, nearestIdx[k]);
					int hi = Math.max(i, nearestIdx[k]);
					candidates[candidateCount++] = (long) Float.floatToIntBits(nearestDist[k]) << 32
							| ((long) lo << 16) | hi;
				}
			}
			Arrays.sort(candidates, 0, candidateCount);
			// Pass 2: check candidates and build roads between disconnected components.
			long prevKey = -1;
			for (int k = 0; k < candidateCount; k++) {
				long key = candidates[k];
				if (key == prevKey) {
					continue; // (a, b) pair could be double candidate
				}
				prevKey = key;
				// Unpacks the two 16-bit city indices.
				int a = (int) ((key >>> 16) & 0xFFFF);
				int b = (int) (key & 0xFFFF);
				int ra = find(a);
				int rb = find(b);
				// Shortest candidates first, a road is added only between different components,
				// which are then merged.
				if (ra != rb && canConnect(warData, cities, a, b)) {
					addEdge(a, b);
					assignEdgeTiming(edgeCount - 1, cities);
					parent[ra] = rb;
				}
			}
			// Pass 3: from level FLOODFILL_RANK down to 2, add extra roads from cities of that level to nearby
			// cities when both still have few roads, no road joins them yet and no short detour exists.
			for (int level = FLOODFILL_RANK; level >= 2; level--) {
				// Level 10 at scale 1 gives a radius of 86, level 2 gives 30.
				float localRadius = (level * 7f + 16f) * WarBalance.scale;
				float localRadiusSq = localRadius * localRadius;
				long prev = -1;
				for (int k = 0; k < candidateCount; k++) {
					long key = candidates[k];
					if (key == prev) {
						continue; // (a, b) pair could be double candidate
					}
					prev = key;
					float distSq = Float.intBitsToFloat((int) (key >>> 32));
					if (distSq > localRadiusSq) {
						break; // candidates sorted by distance
					}
					int a = (int) ((key >>> 16) & 0xFFFF);
					int b = (int) (key & 0xFFFF);
					int levelA = cityRank[a];
					int levelB = cityRank[b];
					// Each pair is handled only in the pass for its higher-level city.
					if (Math.max(levelA, levelB) != level) {
						continue;
					}
					// Degree cap is 2 + max(1, level) / 2: level 1 allows 2 roads, level 4 allows
					// 4, level 10 allows 7.
					if (degree[a] >= 2 + Math.max(1, levelA) / 2 || degree[b] >= 2 + Math.max(1, levelB) / 2) {
						continue;
					}
					if (findEdge(a, b) >= 0) {
						continue;
					}
					float mainDist = (float) Math.sqrt(distSq);
					// The detour search runs before the clear-line test; a pair with a short
					// enough existing route gets no road.
					if (!hasShorterPath(cities, a, b, mainDist * DETOUR_FACTOR) && canConnect(warData, cities, a, b)) {
						addEdge(a, b);
						assignEdgeTiming(edgeCount - 1, cities);
					}
				}
			}
			// All roads are restated because levels and coalitions may have changed for old roads
			// too.
			updateEdgeStats();
			int created = edgeCount - edgesBefore;
			long elapsedMs = (System.nanoTime() - start) / 1_000_000L;
			// Logs only when roads were created or the rebuild took at least 4 ms.
			if (created > 0 || elapsedMs >= 4) {
				com.badlogic.gdx.backends.android.b_2 platform = AppSupport.platformConfig;
				Align.appendAndLog(
						Align.concat(created, "+", " roads (").append(edgeCount)
								.append(" total) around ").append(dirty.size).append(" cities, ").append(elapsedMs),
						" ms", platform, "RoadNetwork");
			}
		} else if (statsChanged) {
			// Coalitions changed: refresh which roads cross a border.
			updateEdgeStats();
		}
	}
}
