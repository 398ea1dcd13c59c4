/*
 * Tracks which map cells are unclaimed land and grows colonization regions across them. load
 * builds two bitmasks, one for all land and one for ownerless land, from a scenario wasteland
 * image or, failing that, from terrain types. isFreeLand, isLand and canTraverse read those bits,
 * and isFreeLand also rechecks the live owner grid. expandFrontier grows a region from seed cells
 * in order of a noisy, terrain-weighted distance and fills a ScanState, which computeStats,
 * buildPrefixSums and buildBorderOverlay then summarize or draw. Cells travel packed as x in the
 * high 16 bits and y in the low 16, so x=3, y=5 becomes 196613.
 */
package ru.nortarex.david.cgs.game;

import ru.nortarex.david.cgs.game.ActiveCountrySet;
import com.badlogic.gdx.utils.IntIntMap;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.IntSet;
import app.core.LogText;
import app.editor.IntGrid;
import app.editor.LayoutMath;
import app.editor.ScenarioFileResolver;
import app.editor.WarManager;
import deposits.TerrainManager;
import deposits.TerrainType;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import app.editor.Easing;

import com.esotericsoftware.kryonet.a_2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import app.core.Budget;

public final class ColonizationMap {

	/**
	 * Result bundle for one expansion: expandFrontier fills cells and borderIds, computeStats
	 * fills visited and the averages, and buildPrefixSums fills the cum arrays.
	 */
	public static final class ScanState {
		/** Cells reached by the last expansion, in the order they were taken. */
		public final IntArray cells = new IntArray();
		/** Current frontier cells. */
		public final IntArray frontier = new IntArray(4);
		/**
		 * Seed cell, which setFrontier unpacks from the first coordinate of the region.
		 */
		public int seedX;
		public int seedY;
		/** Cells excluded from expansion. */
		public IntSet blocked;
		/** Average per-cell terrain speed multiplier. */
		public float avgCost = 1.0f;
		/** 0..1 — share of wetland cells. */
		public float wetlandRatio;
		/** 0..1 — share of water cells. */
		public float flaggedRatio;
		/** Prefix sums (length cells.size + 1) for O(1) terrain cost of any exact prefix. */
		public float[] cumCost;
		/**
		 * cumWetland[k] counts cells with wet terrain names among the first k cells.
		 */
		public int[] cumWetland;
		/**
		 * Laid out like cumWetland, but counts water cells.
		 */
		public int[] cumFlagged;
		public int spanCount;
		/**
		 * Filled only by computeStats in topology mode, keyed as x in the high 32 bits and y in
		 * the low 32.
		 */
		public final HashSet<Long> visited = new HashSet<>();
		/**
		 * Positive warManager values found next to cells that are not free land; neither
		 * expandFrontier nor computeStats clears it, so ids accumulate across their calls on the
		 * same state.
		 */
		public final HashSet<Integer> borderIds = new HashSet<>();

		public final int cellCount() {
			// Prefers the visited set and falls back to the cell list when that set is empty.
			return visited.isEmpty() ? cells.size : visited.size();
		}
	}

	/**
	 * Eight neighbor offsets, paired by index with neighborDy; indices 0, 2, 5 and 7 are the
	 * diagonals.
	 */
	public static final int[] neighborDx = { -1, 0, 1, -1, 1, -1, 0, 1 };
	public static final int[] neighborDy = { -1, -1, -1, 0, 0, 1, 1, 1 };
	/**
	 * Memo for isWetTerrain, keyed by the exact terrain name; being a concurrent map, it can be
	 * shared by calls from different threads.
	 */
	public static final ConcurrentHashMap<String, Boolean> cache = new ConcurrentHashMap<>();

	/**
	 * Scratch state for expandFrontier: buckets is indexed by distance, spareLists pools emptied
	 * lists, bestDist and costMap map packed cells to best distance and step cost, and reached
	 * holds finalized cells.
	 */
	public static final class Workspace {
		public final ArrayList<IntArray> buckets = new ArrayList<>();
		public final ArrayList<IntArray> spareLists = new ArrayList<>();
		public final IntIntMap bestDist = new IntIntMap(64, 0.8f);
		public final IntIntMap costMap = new IntIntMap(64, 0.8f);
		public final IntSet reached = new IntSet(64);
	}

	/**
	 * One Workspace per thread, so concurrent expansions never share buckets or tables.
	 */
	public static final ThreadLocal<Workspace> workspace = new ThreadLocal<Workspace>() {
		@Override
		public final Workspace initialValue() {
			return new Workspace();
		}
	};

	public int width, height;
	public long[] ownedMask;    // free land bitmap (index: y*width + x)
	public long[] landMask; // all land bitmap (index: y*width + x)
	/**
	 * ownedCount counts the set bits of ownedMask and landCount those of landMask; both stay zero
	 * until load builds the masks.
	 */
	public int ownedCount, landCount;
	public IntGrid owners; // for quick dynamic check canTraverse
	/**
	 * Set by load to none, wasteland, terrain or unreliable, naming where the masks came from.
	 */
	public String source = "none";
	public boolean dirty = true;
	public Texture overlay;
	/**
	 * getOverlay rebuilds only while this is true and overlayTime, the time of the last rebuild,
	 * is at least 1200 ms past.
	 */
	public boolean overlayStale;
	public long overlayTime;

	/**
	 * Origin and size in cells of the border overlay; buildBorderOverlay sets them and reset
	 * zeroes them.
	 */
	public int minX, minY, spanWidth, spanHeight;
	public Texture borderOverlay;

	public static void setFrontier(ScanState state, IntArray region) {
		// The frontier is overwritten with the region unless the caller passed the frontier
		// itself; the region must hold at least one cell, because the seed comes from its first
		// entry.
		IntArray frontier = state.frontier;

		if(frontier != region) {
			frontier.size = 0;
			frontier.addAll(region.items, 0, region.size);
		}

		// For 196613, x is 196613 >>> 16 = 3 and y is 196613 & 0xFFFF = 5.
		state.seedX = region.get(0) >>> 16;
		state.seedY = region.get(0) & 0xFFFF;
	}

	// Prefix sums over the cells so the cost / wetland / flagged totals of any prefix can be read in O(1).
	public static void buildPrefixSums(ScanState state, TerrainManager terrain) {
		// Index 0 is the empty prefix, so capture speeds 0.8 and 1.2 give cumCost [0, 0.8, 2.0],
		// and cells i to j-1 cost cumCost[j] - cumCost[i].
		IntArray cells = state.cells;
		int count = cells.size;
		state.cumCost = new float[count + 1];
		state.cumWetland = new int[count + 1];
		state.cumFlagged = new int[count + 1];

		// Without loaded terrain, every cell counts as speed 1.0 and as neither wet nor water, so
		// cumCost[k] equals k.
		boolean hasTerrain = terrain != null && terrain.loaded;

		for(int index = 0; index < count; index++) {
			int coordinate = cells.get(index);
			float costSpeed = 1.0f;
			int wetland = 0, flagged = 0;

			if(hasTerrain) {
				TerrainType type = terrain.getTerrainType(coordinate >>> 16, coordinate & 0xFFFF);

				if(type != null) {
					costSpeed = type.captureSpeed;
					if(isWetTerrain(type.name)) wetland = 1;
					if(type.isWater) flagged = 1;
				}
			}

			state.cumCost[index + 1] = state.cumCost[index] + costSpeed;
			state.cumWetland[index + 1] = state.cumWetland[index] + wetland;
			state.cumFlagged[index + 1] = state.cumFlagged[index] + flagged;
		}
	}

	public static IntArray extractRegion(ScanState state, boolean[] queued, int queuedWidth, int queuedHeight, int minX, int minY) {
		// The seed is marked queued first and always leads the region; it must lie inside the
		// window, since this index is used directly.
		queued[(state.seedY - minY) * queuedWidth + state.seedX - minX] = true;

		IntArray frontier = state.frontier;
		IntArray region = new IntArray(Math.max(1, frontier.size));
		// Frontier cells follow in frontier order when they lie inside the window and are marked
		// queued; copies of the seed are skipped, but other repeats are kept.
		int seedCoordinate = (state.seedX << 16) | (state.seedY & 0xFFFF);
		region.add(seedCoordinate);

		for(int index = 0; index < frontier.size; index++) {
			int coordinate = frontier.get(index);
			int x = (coordinate >>> 16) - minX;
			int y = (coordinate & 0xFFFF) - minY;

			if(x >= 0 && y >= 0 && x < queuedWidth && y < queuedHeight) {
				int queuedIndex = y * queuedWidth + x;

				if(queued[queuedIndex] && coordinate != region.get(0)) region.add(coordinate);
			}
		}

		return region;
	}

	public static float hashNoise(int x, int y, int salt) {
		// Integer products wrap on overflow as part of the mixing; the same x, y and salt always
		// give the same value.
		int sample = x * 374761393 + y * 668265263 + salt * 1442695041;
		sample = (sample ^ (sample >>> 13)) * 1274126177;

		// The low 16 bits are scaled to 0..1, so 65535 maps to 1.0 and 0 maps to 0.0.
		return ((sample ^ (sample >>> 16)) & 65535) / 65535f;
	}

	public static boolean isWetTerrain(String name) {
		if(name == null) return false;

		Boolean cached = cache.get(name);
		if(cached != null) return cached.booleanValue();

		// A case-insensitive substring test, so any name containing one of these words is wet; a
		// null name is never cached.
		String lowerName = name.toLowerCase();
		boolean wet = lowerName.contains("jungle") || lowerName.contains("savanna") || lowerName.contains("marsh") || lowerName.contains("swamp") || lowerName.contains("rain");
		cache.put(name, wet);
		return wet;
	}

	public static void floodFill(boolean[] mask, int width, int height, int minX, int minY, IntArray seeds) {
		// Cells use the flat index y*width+x inside a window whose origin is minX, minY; seeds
		// must fall inside it and are kept even where the mask is false.
		boolean[] visited = new boolean[mask.length];
		IntArray stack = new IntArray(512);

		for(int index = 0; index < seeds.size; index++) {
			int coordinate = seeds.get(index);
			int x = (coordinate >>> 16) - minX;
			int y = (coordinate & 0xFFFF) - minY;
			int maskIndex = y * width + x;

			if(!visited[maskIndex]) {
				visited[maskIndex] = true;
				stack.add(maskIndex);
			}
		}

		// Uses an explicit stack instead of recursion, so large regions cannot exhaust the call
		// stack; growth only enters cells whose mask is true.
		while(stack.size > 0) {
			int index = stack.pop();
			int x = index % width;
			int y = index / width;

			for(int direction = 0; direction < neighborDx.length; direction++) {
				int nextX = x + neighborDx[direction];
				int nextY = y + neighborDy[direction];

				if(nextX >= 0 && nextY >= 0 && nextX < width && nextY < height) {
					int nextIndex = nextY * width + nextX;

					if(mask[nextIndex] && !visited[nextIndex]) {
						visited[nextIndex] = true;
						stack.add(nextIndex);
					}
				}
			}
		}

		// The mask becomes the reached set, so mask cells that no seed reaches in 8 directions are
		// cleared.
		System.arraycopy(visited, 0, mask, 0, mask.length);
	}

	public static void enqueueCell(boolean[] frontierMask, boolean[] visited, IntArray frontier, int x, int y, int width) {
		// Stores a flat index, not a packed coordinate; cells already visited or queued are
		// ignored, so each cell enters the frontier at most once.
		int index = y * width + x;

		if(visited[index] || frontierMask[index]) return;

		frontierMask[index] = true;
		frontier.add(index);
	}

	/**
	 * Pads the list with nulls up to the distance, so pushing 34 onto 25 buckets first adds 10
	 * nulls; a pooled list is reused when one exists.
	 */
	public static void pushBucket(ArrayList<IntArray> buckets, ArrayList<IntArray> spareLists, int distance, int x, int y) {
		while(buckets.size() <= distance) buckets.add(null);

		IntArray bucket = buckets.get(distance);
		if(bucket == null) {
			bucket = spareLists.isEmpty() ? new IntArray(64) : spareLists.remove(spareLists.size() - 1);
			buckets.set(distance, bucket);
		}

		bucket.add((x << 16) | (y & 0xFFFF));
	}

	/** Keeps each cell of the list that lies in the mask, once. */
	public static IntArray filterByMask(IntArray cells, IntSet mask) {
		IntArray out = new IntArray(cells.size);
		// The output keeps first-occurrence order, and seen drops later repeats.
		IntSet seen = new IntSet(cells.size * 2);

		for(int index = 0; index < cells.size; index++) {
			int coordinate = cells.get(index);
			if(mask.contains(coordinate) && seen.add(coordinate)) out.add(coordinate);
		}

		return out;
	}

	// Value noise: hash values at the corners of the size x size cell, blended with a smoothstep curve.
	public static float smoothNoise(int x, int y, int size, int salt) {
		// floorDiv puts negative coordinates in the right cell: x = -1 with size 10 gives cellX =
		// -1 and localX = 0.9.
		int cellX = Math.floorDiv(x, size);
		int cellY = Math.floorDiv(y, size);
		float localX = (x - cellX * size) / (float)size;
		float localY = (y - cellY * size) / (float)size;
		localX = Easing.smoothCurve(localX, 2, 3, localX * localX);
		localY = Easing.smoothCurve(localY, 2, 3, localY * localY);

		// Neighboring cells share corner hashes under the same salt, so the field is continuous
		// across cell edges.
		float topLeft = hashNoise(cellX, cellY, salt);
		float topRight = hashNoise(cellX + 1, cellY, salt);
		float bottomLeft = hashNoise(cellX, cellY + 1, salt);
		float bottomRight = hashNoise(cellX + 1, cellY + 1, salt);

		// The top edge is blended through Easing.interpolate and the bottom edge linearly by
		// localX; localY then blends the two edges.
		float top = Easing.interpolate(topRight, topLeft, localX, topLeft);
		float bottom = (bottomRight - bottomLeft) * localX + bottomLeft;

		return (bottom - top) * localY + top;
	}

	/** Adds the visited cells that lie in the mask, then every mask cell connected to them in 8 directions. */
	public static void expandNeighbors(IntArray frontier, IntSet blocked, IntArray visited) {
		// seen is sized from the blocked set's capacity and stops this call from adding any cell
		// twice.
		IntSet seen = new IntSet(blocked.size * 2);

		for(int index = 0; index < visited.size; index++) {
			int coordinate = visited.get(index);

			if(blocked.contains(coordinate) && seen.add(coordinate)) {
				frontier.add(coordinate);
			}
		}

		// frontier grows while it is read, so the size check picks up appended cells and this runs
		// as a breadth-first search; only negative coordinates are skipped, and the blocked set
		// alone bounds growth in the other directions.
		for(int index = 0; index < frontier.size; index++) {
			int coordinate = frontier.get(index);
			int x = coordinate >>> 16;
			int y = coordinate & 0xFFFF;

			for(int direction = 0; direction < 8; direction++) {
				int nextX = x + neighborDx[direction];
				int nextY = y + neighborDy[direction];
				if(nextX < 0 || nextY < 0) continue;

				int nextCoordinate = (nextX << 16) | (nextY & 0xFFFF);
				if(blocked.contains(nextCoordinate) && seen.add(nextCoordinate)) frontier.add(nextCoordinate);
			}
		}

	}

	public final void computeStats(ScanState state, int regionSize, TerrainManager terrainManager, WarManager warManager, boolean topologyConnectivity) {
		IntArray region = state.cells;
		// Summarizes only the first regionSize cells, clamped to the list length and floored at 1
		// so no average divides by zero; regionSize 50 on 30 cells uses 30.
		int count = Math.max(1, Math.min(regionSize, region.size));
		boolean hasTerrain = terrainManager != null && terrainManager.loaded;
		HashSet<Long> gridCoordinates = state.visited;
		// The visited set is rebuilt only in topology mode; otherwise its earlier contents stay.
		if(topologyConnectivity) gridCoordinates.clear();
		long sumX = 0, sumY = 0;
		double costSum = 0.0;
		int wetlandCount = 0, flaggedCount = 0;

		for(int index = 0; index < count; index++) {
			int coordinate = region.get(index);
			int cellX = coordinate >>> 16;
			int cellY = coordinate & 0xFFFF;
			sumX += cellX;
			sumY += cellY;
			if(topologyConnectivity) gridCoordinates.add(Long.valueOf(((long)cellX << 32) | ((long)cellY & 0xFFFFFFFFL)));
			// A cell without a terrain type counts as speed 1.0 and as neither wet nor water.
			TerrainType type = hasTerrain ? terrainManager.getTerrainType(cellX, cellY) : null;

			if(type != null) {
				costSum += type.captureSpeed;
				if(isWetTerrain(type.name)) wetlandCount++;
				if(type.isWater) flaggedCount++;
			} else {
				costSum += 1.0;
			}

			if(topologyConnectivity && warManager != null) {
				// Checks only the four straight neighbors, unlike the eight used in expansion;
				// free-land neighbors are skipped.
				for(int direction = 0; direction < 4; direction++) {
					int nextX = cellX + (direction == 0 ? -1 : direction == 1 ? 1 : 0);
					int nextY = cellY + (direction == 2 ? -1 : direction == 3 ? 1 : 0);

					if(isFreeLand(nextX, nextY)) continue;
					int neighborId = warManager.getCellValueAt(nextX, nextY);
					if(neighborId > 0) state.borderIds.add(neighborId);
				}
			}
		}

		int centerX = (int)(sumX / count);
		int centerY = (int)(sumY / count);
		// Averages are taken over count, so 40 cells with 10 wet give a wetlandRatio of 0.25.
		state.avgCost = (float)(costSum / count);
		state.wetlandRatio = wetlandCount / (float)count;
		state.flaggedRatio = flaggedCount / (float)count;
	}

	public final void load(IntGrid owners, int width, int height, String scenarioPath, TerrainManager terrain) {
		var ctx = Budget.platformConfig;

		// Both textures are released before the masks change, the border overlay through reset.
		if(overlay != null) {
			overlay.dispose();
			overlay = null;
		}

		reset();
		this.dirty = true;
		this.source = "none";
		this.width = width;
		this.height = height;
		this.ownedCount = 0;
		this.landCount = 0;
		this.ownedMask = null;
		this.landMask = null;
		this.owners = owners;

		// With no owner grid or an empty size, the masks stay null and the source stays none, so
		// every land query answers false.
		if(owners == null || width <= 0 || height <= 0) {
			return;
		}

		long[] waste = null;

		// An empty path skips the image lookup and goes straight to the terrain fallback.
		if(!scenarioPath.isEmpty()) {
			String folder = scenarioPath.endsWith("/") ? a_2.f(1, 0, scenarioPath) : scenarioPath;
			// Looks for the folder's last path segment plus _wasteland.png under scenarioPath,
			// then for a plain wasteland.png.
			String name = folder.substring(folder.lastIndexOf('/') + 1);
			FileHandle wastePng = ScenarioFileResolver.resolveFile(scenarioPath + name + "_wasteland.png");

			if(!wastePng.exists()) wastePng = ScenarioFileResolver.resolveFile(scenarioPath + "wasteland.png");

			if(wastePng.exists()) {
				Pixmap pixmap = null;

				try {
					pixmap = new Pixmap(wastePng);
					Pixmap handle = pixmap;

					// The image is used only at the exact map size, with one bit per cell rounded
					// up to whole 64-bit words.
					if(handle.getWidth() == width && handle.getHeight() == height) {
						waste = new long[(width * height + 63) >>> 6];

						ByteBuffer pixels = pixmap.getPixels();
						Pixmap.Format format = pixmap.getFormat();
						// RGB888 and RGBA8888 pixels are read directly at 3 or 4 bytes each; any
						// other format falls back to getPixel, with red in the top byte.
						int bytesPerPixel = format == Pixmap.Format.RGB888 ? 3 : format == Pixmap.Format.RGBA8888 ? 4 : 0;

						for(int y = 0; y < height; y++) {
							int row = y * width;

							for(int x = 0; x < width; x++) {
								int red, green, blue;

								if(bytesPerPixel != 0) {
									int offset = (row + x) * bytesPerPixel;
									red = pixels.get(offset) & 255;
									green = pixels.get(offset + 1) & 255;
									blue = pixels.get(offset + 2) & 255;
								} else {
									int rgba = handle.getPixel(x, y);
									green = (rgba >>> 16) & 255;
									blue = (rgba >>> 8) & 255;
									red = (rgba >>> 24) & 255;
								}

								// Channels summing above 400 mark wasteland: 200+150+60 = 410 is
								// set, while three channels of 130 sum to 390 and are not.
								if(red + green + blue > 400) {
									int index = row + x;
									// Each mask here stores cell i in word i >>> 6, bit i & 63, so
									// with width 100 the cell (70, 1) is index 170, in word 2, bit
									// 42.
									waste[index >>> 6] |= 1L << (index & 63);
								}
							}
						}
					} else {
						ctx.log("ColonizationMap", "Wasteland layer size " + handle.getWidth() + "x" + handle.getHeight() + " != map " + width + "x" + height + " — ignored");
					}
				} catch(Exception exception) {
					ctx.error("ColonizationMap", "Failed to read wasteland layer: " + exception.getMessage());
					waste = null;
				} finally {
					// The bitmap is disposed on every path, including a failed read.
					if(pixmap != null) pixmap.dispose();
				}
			}

			if(waste != null) {
				// The layer is rejected when nothing is owned or when more than 3% of owned cells,
				// those with an owner other than -1, fall outside it: 31 of 1000 is rejected, 30
				// is kept.
				long owned = 0, outside = 0;

				for(int cellY = 0; cellY < height; cellY++) {
					for(int cellX = 0; cellX < width; cellX++) {
						if(owners.get(cellX, cellY) != -1) {
							owned++;
							int maskIndex = cellY * width + cellX;
							if((waste[maskIndex >>> 6] & (1L << (maskIndex & 63))) == 0) outside++;
						}
					}
				}

				if(owned == 0 || (float)outside / owned > 0.03f) {
					ctx.log("ColonizationMap", "Wasteland layer rejected — it does not cover owned territory");
					waste = null;
				}
			}
		}

		boolean[] terrainLand = null;

		if(waste != null) {
			this.source = "wasteland";
		} else if(terrain != null && terrain.loaded) {
			this.source = "terrain";
			// Counts each terrain index among unowned cells and ignores indices out of range.
			int terrainCount = terrain.terrainTypes != null ? terrain.terrainTypes.length : 0;

			if(terrainCount > 0) {
				int[] terrainCounts = new int[terrainCount];
				long unownedCount = 0;

				for(int cellY = 0; cellY < height; cellY++) {
					for(int cellX = 0; cellX < width; cellX++) {
						if(owners.get(cellX, cellY) != -1) continue;

						int terrainIndex = terrain.getTerrainIndex(cellX, cellY);

						if(terrainIndex >= 0 && terrainIndex < terrainCount) {
							terrainCounts[terrainIndex]++;
							unownedCount++;
						}
					}
				}

				if(unownedCount != 0) {
					terrainLand = new boolean[terrainCount];

					// A type covering at least 10% of the unowned cells is flagged and later left
					// out of the land mask: of 5000 unowned cells, a type on 500 is flagged and a
					// type on 499 is not.
					for(int typeIndex = 0; typeIndex < terrainCount; typeIndex++) terrainLand[typeIndex] = terrainCounts[typeIndex] >= unownedCount * 0.1f;
				}
			}
		} else {
			// Without a wasteland layer or loaded terrain, the masks stay null.
			ctx.log("ColonizationMap", "No land data for this scenario — free land unknown");
			return;
		}

		int maskWords = (width * height + 63) >>> 6;
		ownedMask = new long[maskWords];
		landMask = new long[maskWords];

		// On the wasteland path, land is the marked cells; on the terrain path, land is cells that
		// are neither water nor a flagged type; land cells with owner -1 also enter ownedMask.
		for(int cellY = 0; cellY < height; cellY++) {
			for(int cellX = 0; cellX < width; cellX++) {
				int maskIndex = cellY * width + cellX;

				if(waste != null) {
					if((waste[maskIndex >>> 6] & (1L << (maskIndex & 63))) == 0) continue;
				} else {
					TerrainType type = terrain.getTerrainType(cellX, cellY);
					int terrainIndex = terrain.getTerrainIndex(cellX, cellY);
					if(type != null && type.isWater) continue;
					if(terrainLand != null && terrainIndex >= 0 && terrainIndex < terrainLand.length && terrainLand[terrainIndex]) continue;
				}

				landCount++;
				landMask[maskIndex >>> 6] |= 1L << (maskIndex & 63);

				if(owners.get(cellX, cellY) == -1) {
					ownedMask[maskIndex >>> 6] |= 1L << (maskIndex & 63);
					ownedCount++;
				}
			}
		}

		// A terrain-derived mask on which more than 60% of the land reads ownerless is not trusted
		// (the wasteland layer was already checked above).
		if(waste == null && ownedCount > landCount * 0.6f) {
			// Trips at 601 ownerless out of 1000 land cells but not at 600; clearing the masks and
			// counts makes every land query return false.
			LayoutMath.logWithValue(new StringBuilder("Terrain-derived mask rejected: ").append(ownedCount).append("/"), landCount, " land px came out ownerless — no reliable land data for this scenario", ctx, "ColonizationMap");
			ownedMask = null;
			landMask = null;
			ownedCount = 0;
			landCount = 0;
			source = "unreliable";
			return;
		}

		LogText.appendAndLog(
			new StringBuilder("Free land: ").append(ownedCount).append(" px of ").append(landCount).append(" land px (")
				.append(String.format("%.1f", landCount > 0 ? ownedCount * 100f / landCount : 0f)).append("%), source="),
			source, ctx, "ColonizationMap"
		);
	}

	// Drops the border overlay and its bounds.
	public final void reset() {
		// load and buildBorderOverlay both call this before rebuilding, so the old border texture
		// is always released first.
		if(borderOverlay != null) {
			borderOverlay.dispose();
			borderOverlay = null;
		}

		spanWidth = 0;
		spanHeight = 0;
		minX = 0;
		minY = 0;
	}

	/**
	 * Texture of the free land. Once marked stale it is rebuilt, but not before it is 1.2 seconds old.
	 */
	public final Texture getOverlay() {
		// With no mask or no free cells, the current texture, possibly null, is returned and
		// nothing is built.
		if(ownedMask == null || ownedCount == 0) return overlay;

		if(overlay != null) {
			// The texture is reused unless it is stale and at least 1200 ms old, so frequent
			// marking still causes at most one rebuild per interval.
			if(!overlayStale || System.currentTimeMillis() - overlayTime < 1200L) return overlay;

			overlay.dispose();
			overlay = null;
		}

		Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
		ByteBuffer pixels = pixmap.getPixels();
		long[] mask = this.ownedMask;

		// Walk only the set bits of the free-land mask; cells taken since the mask was built are skipped.
		for(int word = 0; word < mask.length; word++) {
			long bits = mask[word];

			while(bits != 0L) {
				// numberOfTrailingZeros finds the lowest set bit and bits &= bits - 1 clears it;
				// in word 0, bits 0b1010 yield index 1, then index 3, then stop.
				int index = (word << 6) + Long.numberOfTrailingZeros(bits);
				bits &= bits - 1L;
				int x = index % width;
				int y = index / width;
				if(!isFreeLand(x, y)) continue;

				// index << 2 is the byte offset of the cell's 4-byte RGBA8888 pixel in the
				// full-map bitmap.
				pixels.putInt(index << 2, 0xFF3CC48C);
			}
		}

		overlay = new Texture(pixmap);
		overlay.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
		pixmap.dispose();
		// Clearing the flag and stamping the time restart the 1200 ms window.
		this.overlayStale = false;
		overlayTime = System.currentTimeMillis();

		return overlay;
	}

	public final int getSpanWidth() {
		return spanWidth;
	}

	// True when a free-land mask was built and it has free cells.
	public final boolean hasOwnedLand() {
		return ownedMask != null && ownedCount > 0;
	}

	public final boolean isFreeLand(int x, int y) {
		// Outside the map, or before a mask exists, no cell is free land.
		if(ownedMask == null || x < 0 || y < 0 || x >= width || y >= height) return false;
		int index = y * width + x;
		if((ownedMask[index >>> 6] & (1L << (index & 63))) == 0) return false;
		// The mask is a snapshot taken by load, so a cell claimed since then reads as not free;
		// without an owner grid, the mask alone decides.
		return owners == null || owners.get(x, y) == -1;
	}

	public final boolean isLand(int x, int y) {
		if(landMask == null || x < 0 || y < 0 || x >= width || y >= height) return false;
		int index = y * width + x;

		return (landMask[index >>> 6] & (1L << (index & 63))) != 0;
	}

	// Free land that is not in the given set.
	public final boolean canTraverse(IntSet exploredPassability, int x, int y) {
		if(!isFreeLand(x, y)) return false;

		// Looks up the packed coordinate, so (3, 5) becomes 196613; a null set excludes nothing.
		return exploredPassability == null || !exploredPassability.contains((x << 16) | (y & 0xFFFF));
	}

	// White overlay of the cells in state.visited, cropped to their bounds.
	public final void buildBorderOverlay(ScanState state) {
		// Runs first, so a null or empty state leaves no overlay and zero bounds.
		reset();

		if(state == null) return;

		HashSet<Long> visited = state.visited;
		if(visited.isEmpty()) return;

		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		minX = Integer.MAX_VALUE;
		minY = Integer.MAX_VALUE;

		// Bounds of the visited cells.
		for(long coordinate : visited) {
			// x comes from the high 32 bits and y from the low 32, matching the keys computeStats
			// writes.
			int x = (int)(coordinate >> 32);
			int y = (int)coordinate;

			if(x < minX) minX = x;
			if(x > maxX) maxX = x;
			if(y < minY) minY = y;
			if(y > maxY) maxY = y;
		}

		// Bounds are inclusive, so x from 10 to 14 gives spanWidth 5; minX and minY remain the
		// texture's origin in map cells.
		spanWidth = maxX - minX + 1;
		spanHeight = maxY - minY + 1;
		if(spanWidth <= 0 || spanHeight <= 0) return;

		Pixmap pixmap = new Pixmap(spanWidth, spanHeight, Pixmap.Format.RGBA8888);
		// Starts fully transparent, so only visited cells show.
		pixmap.setColor(0f, 0f, 0f, 0f);
		pixmap.fill();
		ByteBuffer pixels = pixmap.getPixels();

		for(long coordinate : visited) {
			int x = (int)(coordinate >> 32);
			int y = (int)coordinate;
			// Offsets are relative to the cropped box, at 4 bytes per pixel.
			pixels.putInt(((y - minY) * spanWidth + (x - minX)) << 2, 0xFFFFFFFF);
		}

		borderOverlay = new Texture(pixmap);
		borderOverlay.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
		pixmap.dispose();
	}

	// Bucketed shortest-path growth from the seeds with noisy, terrain-based step costs, up to maxCells cells.
	public final void expandFrontier(ScanState res, IntArray seeds, IntSet cachedBlocked, int maxCells, TerrainManager terrain, WarManager warManager) {
		IntArray region = res.cells;
		// seeds must hold at least one cell; the noise salt is hashed from the first one, so the
		// same first seed always gives the same noise field.
		region.size = 0;
		int seedCoordinate = seeds.get(0);
		int seedHash = (seedCoordinate & 0xFFFF) * 19349663 ^ (seedCoordinate >>> 16) * 73856093;
		seedHash ^= seedHash >>> 15;
		seedHash *= 739982445;
		int noiseSalt = seedHash ^ (seedHash >>> 12);
		// Noise cell sizes come from WarBalance.scaleSpeed, floored at 6 and 3 cells.
		int terrainNoiseSize = Math.max(6, WarBalance.scaleSpeed(46));
		int localNoiseSize = Math.max(3, WarBalance.scaleSpeed(15));
		// Size hint: twice the cached set's capacity, or twice maxCells capped at 4194304, and at
		// least 64; maxCells 1000 with no cached set gives 2000.
		int expectedCells = Math.max(64, (cachedBlocked != null ? cachedBlocked.size : Math.min(maxCells, 4 * 1024 * 1024)) * 2);
		Workspace workspace = ColonizationMap.workspace.get();
		ArrayList<IntArray> buckets = workspace.buckets;
		ArrayList<IntArray> spareLists = workspace.spareLists;

		// Buckets left by the previous call, including one kept after a limit stop, are emptied
		// and pooled before the list is cleared.
		for(int index = 0; index < buckets.size(); index++) {
			IntArray bucket = buckets.get(index);

			if(bucket != null) {
				bucket.size = 0;
				spareLists.add(bucket);
			}
		}

		buckets.clear();
		IntIntMap bestDistance = workspace.bestDist;
		bestDistance.clear(expectedCells);
		// Tables whose key arrays are shorter than the computed capacity are rehashed now rather
		// than during the search.
		bestDistance.ensureCapacity(expectedCells);
		IntIntMap terrainCost = workspace.costMap;
		terrainCost.clear(expectedCells);
		terrainCost.ensureCapacity(expectedCells);
		IntSet finalized = workspace.reached;
		finalized.clear(expectedCells);
		finalized.ensureCapacity(expectedCells);

		// Every seed starts at distance 0 in bucket 0, and a repeated seed is pushed only once.
		for(int index = 0; index < seeds.size; index++) {
			int coordinate = seeds.get(index);

			if(!bestDistance.containsKey(coordinate)) {
				bestDistance.put(coordinate, 0);
				pushBucket(buckets, spareLists, 0, coordinate >>> 16, coordinate & 0xFFFF);
			}
		}

		boolean limitReached = false;
		int distance = 0;

		// Buckets are read in rising distance; every step costs at least 1, so pushes always land
		// in a later bucket, never in the one being read.
		while(distance < buckets.size()) {
			IntArray bucket = buckets.get(distance);

			if(bucket == null) {
				distance++;

				continue;
			}

			for(int index = 0; index < bucket.size; index++) {
				int coordinate = bucket.get(index);

				// Skips stale entries: a cell pushed again at a smaller distance leaves an old
				// entry that fails the distance check, and finalized.add rejects a cell already
				// taken.
				if(bestDistance.get(coordinate, -1) != distance || !finalized.add(coordinate)) continue;

				if(region.size >= maxCells) {
					limitReached = true;

					break;
				}

				region.add(coordinate);
				int x = coordinate >>> 16;
				int y = coordinate & 0xFFFF;

				for(int direction = 0; direction < 8; direction++) {
					int neighborX = x + neighborDx[direction];
					int neighborY = y + neighborDy[direction];

					if(neighborX < 0 || neighborY < 0 || neighborX >= width || neighborY >= height) continue;

					int neighborCoordinate = (neighborX << 16) | (neighborY & 0xFFFF);

					// With a cached set, only its cells are walkable; otherwise a neighbor must be
					// free land, non-free neighbors add their positive ids to borderIds, and cells
					// in res.blocked are excluded.
					if(cachedBlocked != null) {
						if(!cachedBlocked.contains(neighborCoordinate)) continue;
					} else {
						if(!isFreeLand(neighborX, neighborY)) {
							if(warManager != null) {
								int neighborId = warManager.getCellValueAt(neighborX, neighborY);
								if(neighborId > 0) res.borderIds.add(neighborId);
							}
							continue;
						}

						if(res.blocked != null && res.blocked.contains(neighborCoordinate)) continue;
					}

					if(finalized.contains(neighborCoordinate)) continue;

					// Each cell's step cost is computed once and cached in costMap; -1 means not
					// yet computed.
					int movementCost = terrainCost.get(neighborCoordinate, -1);

					if(movementCost < 0) {
						float terrainCostMultiplier = 1.0f;
						TerrainType type = terrain != null && terrain.loaded ? terrain.getTerrainType(neighborX, neighborY) : null;

						if(type != null) {
							// Capture speed is clamped to 0.3..1.5 and inverted, so speed 0.5
							// gives 2.0 and speed 2.0 gives about 0.667; water multiplies by 1.7.
							terrainCostMultiplier = 1.0f / Math.max(0.3f, Math.min(1.5f, type.captureSpeed));
							if(type.isWater) terrainCostMultiplier *= 1.7f;
						}

						// A cell with a positive warManager value on any straight side costs 0.55
						// times as much, which draws growth along those cells.
						if(warManager != null && (warManager.getCellValueAt(neighborX - 1, neighborY) > 0 || warManager.getCellValueAt(neighborX + 1, neighborY) > 0 || warManager.getCellValueAt(neighborX, neighborY - 1) > 0 || warManager.getCellValueAt(neighborX, neighborY + 1) > 0)) {
							terrainCostMultiplier *= 0.55f;
						}

						float elevation = smoothNoise(neighborX, neighborY, terrainNoiseSize, noiseSalt) * 0.65f + smoothNoise(neighborX, neighborY, localNoiseSize, noiseSalt ^ 0x5BF03635) * 0.35f;
						// The cost is 24 times (0.45 + 1.1 times elevation) times the multiplier,
						// and at least 1: elevation 0.5 gives 24 with multiplier 1 and 48 with
						// multiplier 2.
						movementCost = Math.max(1, Math.round((0.45f + elevation * 1.1f) * terrainCostMultiplier * 24.0f));
						terrainCost.put(neighborCoordinate, movementCost);
					}

					// A diagonal step scales the cost by 1.414, so 24 becomes round(33.936) = 34.
					int stepCost = neighborDx[direction] != 0 && neighborDy[direction] != 0 ? Math.round(movementCost * 1.414f) : movementCost;
					int nextDistance = distance + stepCost;

					// Only a strict improvement is pushed, so each push makes any older entry for
					// the cell stale.
					if(nextDistance < bestDistance.get(neighborCoordinate, Integer.MAX_VALUE)) {
						bestDistance.put(neighborCoordinate, nextDistance);
						pushBucket(buckets, spareLists, nextDistance, neighborX, neighborY);
					}
				}
			}

			// After a limit stop, the emptied bucket stays in the list, and the next call pools
			// it.
			bucket.size = 0;

			if(limitReached) break;

			buckets.set(distance, null);
			spareLists.add(bucket);
			distance++;
		}

		if(!limitReached) {
			while(distance < buckets.size()) {
				IntArray bucket = buckets.get(distance);

				if(bucket != null && bucket.size > 0) {
					limitReached = true;

					break;
				}

				distance++;
			}
		}

		// Large runs end by resetting the thread's tables with a small hint, so their size is not
		// carried into later calls.
		if(expectedCells > 128 * 1024) {
			bestDistance.clear(64);
			terrainCost.clear(64);
			finalized.clear(64);
		}
	}
}
