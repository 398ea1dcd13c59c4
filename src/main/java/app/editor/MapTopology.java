/*
 * Turns a grid of per-pixel color IDs into a polygon topology with shared edges. Each color
 * region's pixel boundary is traced into rings, and each ring is cut wherever the neighbouring
 * color changes. Each piece becomes an Edge that is stored once under a key and referenced by
 * every adjacent Polygon through a direction-aware EdgeRef. Edges are reduced, flipped to y-up
 * coordinates, smoothed and optionally pulled onto a coast field. Polygons assemble outlines and
 * triangles from their edges lazily when marked dirty. build creates everything from scratch,
 * while partialRebuild replaces only changed colors and their neighbours and reuses edges whose
 * keys still match.
 */
package app.editor;

import app.core.AppSupport;
import com.badlogic.gdx.graphics.Color;
import app.core.Align;
import app.core.DailyLongHistory;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.ShortArray;
import geometry.Triangulator;
import com.badlogic.gdx.graphics.Pixmap;
import app.util.ParcelZipUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public final class MapTopology {

    /** Four-neighbour offsets (x, y). */
    public static final int[][] DIRS = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};

    /** Border noise settings the renderer attaches when it creates the topology. */
    public NoiseFactory noise;

    /**
     * Coast field read by snapEdgeToCoast during build and partialRebuild; while it is null, no
     * edge endpoint is moved and no edge is marked snapped.
     */
    public CoastField coastSampler;
    // Douglas-Peucker tolerance used when edges are built
    public float topoTolerance;
    // Shared edges keyed by edgeKey()
    public final LinkedHashMap<String, Edge> edges = new LinkedHashMap<>();
    /**
     * Next edge ID to hand out. Only build resets it, so edges created by partialRebuild keep
     * counting upward and no ID is issued twice between builds.
     */
    public int edgeCount = 0;
    // Polygons indexed by color ID for fast lookup
    public final LinkedHashMap<Integer, List<Polygon>> polygonsByColor = new LinkedHashMap<>();
    // Flat list of all polygons
    public final ArrayList<Polygon> polygons = new ArrayList<>();
    // Bounding box (x0, y0, x1, y1)
    public final float[] bounds = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
    // Extra outline rings returned by collectOutlines()
    public final ArrayList<float[]> boundaryRings = new ArrayList<>();

    /** Shared edge between two colors. */
    public static final class Edge {
        public float[] points;          // polyline in world coords (reduced via Douglas-Peucker)
        public float[] smoothPoints;    // fully smoothed polyline
        public float[] renderPoints;    // smoothed polyline simplified for fill polygons
        public boolean onBorder;        // true if the edge lies along one side of the map
        public boolean snapped;         // true if the edge was fitted to the coast
        /**
         * Taken from edgeCount at creation; reprocessAffected, computeBounds, collectOutlines and
         * partialRebuild select edges by this number rather than by key.
         */
        public final int id;
        public final int colorA;        // lower of the two color IDs

        /**
         * colorA is the smaller ID, so it is -1 whenever one side is unpainted or lies outside the
         * map; snapEdgeToCoast treats exactly those edges as coast candidates.
         */
        public Edge(int id, int colorX, int colorY) {
            this.id = id;
            colorA = Math.min(colorX, colorY);
            Math.max(colorX, colorY);
        }
    }

    /** Reference to an edge within a polygon boundary, with direction. */
    public static final class EdgeRef {
        public final Edge edge;
        public final boolean reversed; // true = traverse edge points in reverse order

        /**
         * When reversed is true the owning polygon walks the edge's stored points from last to
         * first; rebuildBuffers reverses a copy and never the edge's own array.
         */
        public EdgeRef(Edge edge, boolean reversed) { this.edge = edge; this.reversed = reversed; }
    }

    /** Polygon representation with shared edge references. */
    public static final class Polygon {
        // cached buffers (rebuilt when dirty)
        public float[] outline;        // outline built from the smooth edge points
        /**
         * Set from fillShape when its triangulation passes both checks in rebuildBuffers,
         * otherwise from innerOutline, so triangle indices always refer to vertices of this ring.
         */
        public float[] fillOutline;    // ring the triangles index into
        public short[] triangles;
        public float[] innerOutline;   // outline built from the reduced edge points
        /**
         * Set again by reprocessEdges, reprocessAffected and partialRebuild together with nulling
         * the buffers; only the end of rebuildBuffers clears it.
         */
        public boolean dirty = true;
        public final int polygonId; // Color ID from the pixel array
        public final Color color;
        public final ArrayList<EdgeRef> edgeRefs;
        /**
         * True when the traced ring had negative signed area in grid coordinates, meaning it winds
         * opposite to the outer rings produced by collectBoundarySegments.
         */
        public final boolean hole;

        /**
         * The edgeRefs list is stored as given, so later changes to that list are seen by this
         * polygon.
         */
        public Polygon(int polygonId, Color color, ArrayList<EdgeRef> edgeRefs, boolean hole) {
            this.polygonId = polygonId;
            this.color = color;
            new Color(color);
            this.edgeRefs = edgeRefs;
            this.hole = hole;
        }

        /** Remove consecutive near-duplicate points from a float[] polygon. */
        public static float[] dedupeRing(float[] ring, int count) {
        	// Precondition: at least three points (six floats), otherwise an empty ring is
        	// returned. Example: (0,0),(0.01,0),(1,0),(1,1),(0,1),(0,0) with count 12 drops
        	// (0.01,0) as a near-duplicate, then drops the closing (0,0), leaving four points.
        	if (ring == null || count < 6) return new float[0];
        	float[] r = new float[count];
        	int n = 0;
        	r[n++] = ring[0];
        	r[n++] = ring[1];
        	float lastX = ring[0], lastY = ring[1];
        	// count must be even: with an odd count the loop reaches a lone x value and throws
        	// instead of reading past the pair.
        	for (int i = 2; i < count; i += 2) {
        		if (i + 1 >= count) {
        			throw new IndexOutOfBoundsException("Index " + (i + 1) + " out of bounds for length " + count);
        		}
        		float x = ring[i];
        		float y = ring[i + 1];
        		// A point is kept only if it moves more than 0.05 on either axis from the last
        		// kept point, not from its raw predecessor, so a slow drift of tiny steps still
        		// collapses.
        		if (Math.abs(x - lastX) > 0.05f || Math.abs(y - lastY) > 0.05f) {
        			r[n++] = x;
        			r[n++] = y;
        			lastX = x;
        			lastY = y;
        		}
        	}
        	// remove closing duplicate if present
        	while (n >= 6) {
        		float fx = r[0], fy = r[1];
        		float lx = r[n - 2], ly = r[n - 1];
        		if (Math.abs(lx - fx) <= 0.05f && Math.abs(ly - fy) <= 0.05f) {
        			n -= 2;
        		} else {
        			break;
        		}
        	}
        	if (n < 6) return new float[0];
        	// Returns the working array itself when nothing was dropped, and a trimmed copy
        	// otherwise; the input array is never returned.
        	return n == count ? r : Arrays.copyOf(r, n);
        }

        /** Compute signed area of a polygon ring (float pairs). */
        public static double ringArea(float[] ring) {
        	// Works on the implicit closing segment from the last point back to the first, so the
        	// ring must not repeat its first point at the end.
        	int n = ring.length / 2;
        	if (n < 3) return 0;
        	double area = 0;
        	for (int i = 0; i < n; i++) {
        		int i2 = i * 2;
        		int j2 = ((i + 1) % n) * 2;
        		// Shoelace term in double precision. Example: the square (0,0),(1,0),(1,1),(0,1)
        		// sums to 2 and gives area 1; listing it the other way gives -1.
        		area += (double) ring[i2] * ring[j2 + 1] - (double) ring[j2] * ring[i2 + 1];
        	}
        	return area / 2;
        }

        /** Validate triangulation output: the triangles must cover the ring's area within 2%. */
        public static boolean isTriangulationValid(float[] ring, short[] tris) {
        	// Fewer than three indices means no triangle at all, which is reported as invalid
        	// rather than as zero area.
        	if (tris.length < 3) return false;

        	// Compute expected area from ring vertices using shoelace formula
        	double expectedArea = Math.abs(ringArea(ring));
        	// Rings with absolute area under 0.01 are rejected outright, so a relative 2% check is
        	// never applied against a near-zero area.
        	if (expectedArea < 0.01) return false; // degenerate ring

        	// Compute total triangulated area
        	double triArea = 0;
        	for (int i = 0; i < tris.length; i += 3) {
        		int a = tris[i] * 2, b = tris[i + 1] * 2, c = tris[i + 2] * 2;
        		// An index pointing past the ring rejects the whole triangulation instead of
        		// throwing.
        		if (a >= ring.length || b >= ring.length || c >= ring.length) return false;

        		double ax = ring[a], ay = ring[a + 1];
        		float bx = ring[b];
        		double by = ring[b + 1];
        		float cx = ring[c];
        		double cy = ring[c + 1];

        		// Half the absolute cross product of each triangle is summed, so overlapping or
        		// flipped triangles add area instead of cancelling out.
        		triArea = Math.abs(((ay - by) * cx + ((cy - ay) * bx + (by - cy) * ax)) * 0.5) + triArea;
        	}

        	double areaError = Math.abs(triArea - expectedArea);
        	// Example: a ring of area 100 accepts a triangle total from 98.01 to 101.99; a total
        	// of 103 from overlapping triangles fails.
        	return areaError < expectedArea * 0.02;
        }

        /** Rebuild cached outlines and triangles. */
        public final void rebuildBuffers() {
        	// Builds three rings from the same edge list at three levels of detail: reduced
        	// points, smooth points and render points. Each edge contributes every point except
        	// its last, because the next edge in a traced ring starts at that shared vertex.
        	ArrayList<EdgeRef> refs = this.edgeRefs;

        	// Outline from the reduced edge points
        	DailyLongHistory buf = new DailyLongHistory(false, 256);
        	for (EdgeRef ref : refs) {
        		float[] pts = ref.edge.points;
        		if (pts == null) pts = new float[0];
        		else if (ref.reversed) pts = reverseFloatPairs(pts);
        		int segCount = pts.length / 2;
        		// With segCount - 1 iterations an edge with a single point adds nothing, and an
        		// edge with k points adds k - 1.
        		for (int i = 0; i < segCount - 1; i++) {
        			buf.add(pts[i * 2]);
        			buf.add(pts[i * 2 + 1]);
        		}
        	}
        	// innerOutline always ends up non-null, at worst an empty array, so later null checks
        	// on it only fire after a reprocess clears it.
        	this.innerOutline = dedupeRing(buf.items, buf.size);

        	// Outline from the smooth edge points
        	DailyLongHistory smoothBuf = new DailyLongHistory(false, 1024);
        	for (EdgeRef ref : refs) {
        		Edge e = ref.edge;
        		// Falls back to the reduced points for edges that smoothEdge has not processed
        		// yet.
        		float[] pts = (e.smoothPoints != null) ? e.smoothPoints : e.points;
        		if (pts == null) pts = new float[0];
        		else if (ref.reversed) pts = reverseFloatPairs(pts);
        		int segCount = pts.length / 2;
        		for (int i = 0; i < segCount - 1; i++) {
        			smoothBuf.add(pts[i * 2]);
        			smoothBuf.add(pts[i * 2 + 1]);
        		}
        	}
        	this.outline = dedupeRing(smoothBuf.items, smoothBuf.size);

        	// Fill shape from the render points
        	DailyLongHistory renderBuf = new DailyLongHistory(false, 256);
        	for (EdgeRef ref : refs) {
        		Edge e = ref.edge;
        		float[] pts = e.renderPoints;
        		// Prefers renderPoints, then smoothPoints, then the reduced points, so polygons
        		// can still be filled before any smoothing has run.
        		if (pts == null) pts = (e.smoothPoints != null) ? e.smoothPoints : e.points;
        		if (pts == null) pts = new float[0];
        		else if (ref.reversed) pts = reverseFloatPairs(pts);
        		int segCount = pts.length / 2;
        		for (int i = 0; i < segCount - 1; i++) {
        			renderBuf.add(pts[i * 2]);
        			renderBuf.add(pts[i * 2 + 1]);
        		}
        	}
        	float[] fillShape = dedupeRing(renderBuf.items, renderBuf.size);
        	// The area of the reduced outline is the reference used to reject fill triangulations
        	// that cover too little.
        	final double innerArea = Math.abs(ringArea(this.innerOutline));

        	// Leaving the inner block by break fallback, by a failed check or by an exception runs
        	// the reduced-outline triangulation below; break triangulated skips it.
        	triangulated:
        	{
        		fallback:
        		{
        			if (fillShape.length >= 6) {
        				try {
        					ShortArray mesh = new Triangulator().computeTriangles(fillShape);
        					int triFloats = mesh.size;
        					if (triFloats >= 3) {
        						short[] tris = new short[triFloats];
        						for (int i = 0; i < mesh.size; i++) tris[i] = mesh.get(i);
        						if (isTriangulationValid(fillShape, tris)) {
        							// The coverage test is skipped when the reduced outline is
        							// degenerate (area under 0.01), so the fill triangles are
        							// accepted on the 2% check alone.
        							if (!(innerArea < 0.01)) {
        								// the triangles must also cover the reduced outline
        								double triangulatedArea = 0;
        								for (int ti = 0; ti + 2 < triFloats; ti += 3) {
        									int ia = tris[ti] * 2, ib = tris[ti + 1] * 2, ic = tris[ti + 2] * 2;
        									if (ia + 1 < fillShape.length && ib + 1 < fillShape.length && ic + 1 < fillShape.length) {
        										float ax = fillShape[ia];
        										double ay = fillShape[ia + 1];
        										double bx = fillShape[ib], by = fillShape[ib + 1];
        										double cx = fillShape[ic], cy = fillShape[ic + 1];
        										triangulatedArea = Math.abs(((ay - by) * cx + ((cy - ay) * bx + (by - cy) * ax)) * 0.5)
        												+ triangulatedArea;
        									}
        								}
        								// Example: reduced area 200 needs at least 180
        								// triangulated area; 175 falls back to the reduced outline
        								// even though the fill triangles matched their own ring.
        								if (!(triangulatedArea >= innerArea * 0.9)) break fallback;
        							}
        							// Outline and triangles are set together, so the triangle
        							// indices always refer to the stored fillOutline.
        							this.fillOutline = fillShape;
        							this.triangles = tris;
        							break triangulated;
        						}
        					}
        				} catch (Exception earcutFailure) {
        					// fall through to the reduced outline
        				}
        			}
        		}

        		// Fallback: triangulate the reduced outline
        		float[] simplexShape = this.innerOutline;
        		// fillOutline becomes the reduced outline whether or not triangulation succeeds,
        		// so a failure leaves a ring with an empty index array, which buildRenderPolygons
        		// skips.
        		this.fillOutline = simplexShape;
        		short[] simplexTris;
        		if (simplexShape != null && simplexShape.length >= 6) {
        			try {
        				float[] simplexShapeCleaned;
        				if (simplexShape.length < 6) {
        					simplexShapeCleaned = new float[0];
        				} else {
        					simplexShapeCleaned = dedupeRing(simplexShape, simplexShape.length);
        				}
        				if (simplexShapeCleaned.length < 6) {
        					simplexTris = new short[0];
        				} else {
        					Triangulator triangulator = new Triangulator();
        					ShortArray mesh = triangulator.computeTriangles(simplexShapeCleaned);
        					simplexTris = new short[mesh.size];
        					for (int i = 0; i < mesh.size; i++) simplexTris[i] = mesh.get(i);
        					if (!isTriangulationValid(simplexShapeCleaned, simplexTris)) {
        						// perturb shape and try again once
        						float[] perturbed = new float[simplexShapeCleaned.length];
        						for (int i = 0; i < simplexShapeCleaned.length; i += 2) {
        							float dx = (float) Math.sin(simplexShapeCleaned[i] * 1000f) * 0.01f;
        							float dy = (float) Math.cos(simplexShapeCleaned[i + 1] * 1000f) * 0.01f;
        							perturbed[i] = simplexShapeCleaned[i] + dx;
        							perturbed[i + 1] = simplexShapeCleaned[i + 1] + dy;
        						}
        						ShortArray mesh2 = triangulator.computeTriangles(perturbed);
        						simplexTris = new short[mesh2.size];
        						for (int i = 0; i < mesh2.size; i++) simplexTris[i] = mesh2.get(i);
        						// A second failed validation leaves no triangles rather than
        						// keeping a mesh with the wrong area.
        						if (!isTriangulationValid(perturbed, simplexTris)) simplexTris = new short[0];
        					}
        				}
        			} catch (Exception simplexFailure) {
        				// Any exception from the triangulator leaves an empty index array instead
        				// of propagating to the render loop.
        				simplexTris = new short[0];
        			}
        		} else {
        			simplexTris = new short[0];
        		}
        		this.triangles = simplexTris;
        	}
        	// Cleared only after every buffer is assigned; an exception thrown earlier would leave
        	// the polygon dirty, and it would be rebuilt again on the next call.
        	this.dirty = false;
        }
    }

    /**
     * Build the full topology from the colorMap integer array and color palette.
     * tolerance: Douglas-Peucker tolerance for reduction (in world-pixel units).
     */
    public final void build(int[][] colorMap, int mW, int mH, HashMap<Integer, Color> colors, float tolerance) {
        // Discards all edges and polygons and rebuilds from colorMap, which is indexed [y][x] and
        // uses -1 for unpainted cells. Each color is traced only inside its own bounding box.
        // Later colors find already created edges by key, so every shared boundary is reduced,
        // smoothed and snapped once.
        long setupStartTime = System.currentTimeMillis();
        this.topoTolerance = tolerance;
        // bounds and boundaryRings are left as they are here; only partialRebuild resets them.
        edges.clear();
        edgeCount = 0;
        polygonsByColor.clear();
        polygons.clear();

        // Bounding box accumulator: {minX, minY, maxX, maxY} per color in a single scan
        IntMap<Color> colorById = new IntMap<>();
        IntMap<int[]> bboxById = new IntMap<>();
        int lastId = -1;
        int[] cur = null;

        // One row-major pass records every color's first appearance and bounding box without
        // keeping per-color cell lists.
        for (int iy = 0; iy < mH; iy++)
            for (int x = 0; x < mW; x++) {
                int id = colorMap[iy][x];
                if (id == -1) continue;

                // Runs of the same ID along a row reuse cur and skip the map lookup; cur is always
                // set here before it is first used, because the first non-empty cell differs from
                // -1.
                if (id != lastId) {
                    cur = bboxById.get(id);
                    if (cur == null) {
                        // First encounter of this color — create color entry + bbox
                        Color c = colors.get(id);
                        // Colors missing from the palette are derived from the ID's low 24 bits as
                        // RGB. Example: 0xFF8000 gives (1.0, about 0.502, 0.0) with full alpha.
                        if (c == null) c = new Color(((id >> 16) & 0xff) / 255f, ((id >> 8) & 0xff) / 255f, (id & 0xff) / 255f, 1f);
                        colorById.put(id, c);
                        cur = new int[]{x, iy, x, iy};
                        bboxById.put(id, cur);
                    }
                    lastId = id;
                }
                // Rows are visited top to bottom, so minY is fixed at the first sighting and maxY
                // is simply overwritten with the current row, while x needs both comparisons.
                if (x < cur[0]) cur[0] = x;
                if (x > cur[2]) cur[2] = x;
                cur[3] = iy;
            }

        // Per-color boundary extraction using bounding box subregions
        IntMap.Entries it = colorById.entries();
        // Colors are processed in IntMap iteration order; which color creates a shared edge does
        // not change its points, because closed chains are reversed into a common direction.
        while (it.hasNext()) {
            IntMap.Entry e = it.next();
            int colorId = e.key;
            Color color = (Color) e.value;
            int[] bb = bboxById.get(colorId);

            // Only the bounding box is scanned, but each cell's neighbours are still read from the
            // full map, so segments on the box border still get the correct neighbour color.
            ArrayList<Segment> bSegs = collectBoundarySegments(colorMap, mW, mH, colorId, bb[0], bb[1], bb[2], bb[3]);
            if (bSegs.isEmpty()) continue;

            // One color may produce several rings: separate islands and holes each become their
            // own contour.
            ArrayList<Contour> rings = chainSegments(bSegs);

            for (Contour ring : rings) {
                // Rings with an absolute area under 6 square pixels are dropped, so regions
                // smaller than that produce no polygon at all; a single pixel has area 1.
                if (ring.vertices.size() < 3) continue;
                double area = signedArea(ring.vertices);
                if (Math.abs(area) < 6) continue;
                // Outer rings from collectBoundarySegments have positive area in grid coordinates,
                // while rings around enclosed other-color cells wind the other way and come out
                // negative.
                boolean hole = area < 0;

                // Split ring into chains at each color transition
                List<Chain> chains = splitChains(ring, colorId);

                // Build or find shared edges for each chain
                ArrayList<EdgeRef> edgeRefs = new ArrayList<>();
                for (Chain chain : chains) {
                    // Both regions beside a boundary produce the same key for the same point
                    // sequence, so the second region finds the edge here instead of creating a
                    // duplicate.
                    String key = edgeKey(chain, colorId);
                    Edge edge = edges.get(key);
                    // The region with the higher ID walks a shared boundary opposite to the lower
                    // one, so it reverses the chain; both then store points in the lower ID's
                    // direction, and the EdgeRef flag restores each region's own order.
                    boolean reversed = chain.closed; // closed = reverse chain so edge pts align with polygon direction
                    if (edge == null) {
                        // The edge ID is consumed only when the key is new, so reused edges keep
                        // their original ID.
                        int eid = edgeCount++;
                        int cA = Math.min(colorId, chain.color);
                        int cB = Math.max(colorId, chain.color);
                        edge = new Edge(eid, cA, cB);
                        // Convert chain points to [x,y] float pairs, reversing for closed chains
                        ArrayList<float[]> fpts = toFloatPairs(chain.points);
                        // Order matters: the path is reduced in grid coordinates, then y is
                        // flipped to mH - y, and only then tested for the border, smoothed and
                        // snapped in world coordinates.
                        if (reversed) fpts = reversePoints(fpts);
                        // reduce, then flip y into world coords
                        edge.points = toFlippedFloatArray(reducePath(fpts, tolerance), mH);
                        // Edges along a map side are left unsmoothed
                        edge.onBorder = touchesBorder(mW, mH, edge.points);
                        // Border edges keep their reduced points exactly, so polygons along a map
                        // side meet that side straight; all other edges are smoothed first and
                        // then offered to the coast field.
                        if (!edge.onBorder) {
                            edge.points = smoothPolyline(edge.points);
                            snapEdgeToCoast(edge, colorMap, mW, mH);
                        }
                        // Stored under the key computed before reversal and smoothing, so the key
                        // depends only on the traced pixel chain and not on later changes to the
                        // points.
                        edges.put(key, edge);
                    }
                    edgeRefs.add(new EdgeRef(edge, reversed));
                }
                // A ring normally yields at least one chain; the check keeps polygons without
                // edges out of both lists.
                if (!edgeRefs.isEmpty()) {
                    Polygon poly = new Polygon(colorId, color, edgeRefs, hole);
                    polygons.add(poly);
                    polygonsByColor.computeIfAbsent(colorId, k -> new ArrayList<>()).add(poly);
                }
            }
        }

        long elapsed = System.currentTimeMillis() - setupStartTime;
        // Logs timing and counts through the platform config logger; it does not affect the
        // topology.
        AppSupport.platformConfig.log("MapTopology", "Built topology in " + elapsed + "ms: " +
            edges.size() + " unique edges, " + polygons.size() + " polygons for " + polygonsByColor.size() + " colors");
    }

    /** Re-smooth all edges and mark every polygon dirty. */
    public final void reprocessEdges(int iterations, float inflation, int padding) {
        // The parameters are reordered for smoothEdge: iterations is the recursion depth, padding
        // becomes the minimum recursion depth and inflation is the target sub-segment length.
        for (Edge e : edges.values()) {
            smoothEdge(e, iterations, padding, inflation);
        }
        // Every polygon's buffers are nulled and marked dirty, so the next buildRenderPolygons
        // rebuilds all of them from the new edge points.
        for (Polygon p : polygons) {
            p.dirty = true;
            p.outline = null;
            p.fillOutline = null;
            p.triangles = null;
            p.innerOutline = null;
        }
    }

    /** Selective re-smoothing: only edges whose IDs are in affectedIds,
     *  and only polygons referencing them are marked dirty. */
    public final void reprocessAffected(HashSet<Integer> affectedIds, int iterations, int padding, float inflation) {
        // Only edges whose IDs are in affectedIds are smoothed again, and only polygons that
        // reference at least one of them lose their buffers; the inner loop breaks after the first
        // match.
        for (Edge e : edges.values()) {
            if (!affectedIds.contains(e.id)) continue;
            smoothEdge(e, iterations, padding, inflation);
        }
        for (Polygon p : polygons) {
            for (EdgeRef ref : p.edgeRefs) {
                if (affectedIds.contains(ref.edge.id)) {
                    p.dirty = true;
                    p.outline = null;
                    p.fillOutline = null;
                    p.triangles = null;
                    p.innerOutline = null;
                    break;
                }
            }
        }
    }

    /** Compute the bounding box of all edges whose IDs are in affectedIds. */
    public final float[] computeBounds(HashSet<Integer> affectedIds) {
        // Starts inverted, so an empty set or no matching edge returns min greater than max;
        // callers must test r[0] > r[2] before using the box.
        float[] r = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        if (affectedIds.isEmpty()) return r;
        for (Edge e : edges.values()) {
            if (!affectedIds.contains(e.id)) continue;
            // Uses smoothed points when present, so the box covers the wobble added by smoothEdge,
            // and falls back to the reduced points for edges not yet smoothed.
            float[] pts = e.smoothPoints != null ? e.smoothPoints : e.points;
            if (pts == null) continue;
            for (int i = 0; i + 1 < pts.length; i += 2) {
                if (pts[i] < r[0]) r[0] = pts[i];
                if (pts[i + 1] < r[1]) r[1] = pts[i + 1];
                if (pts[i] > r[2]) r[2] = pts[i];
                if (pts[i + 1] > r[3]) r[3] = pts[i + 1];
            }
        }
        return r;
    }

    /** Boundary rings plus the point arrays of all edges whose IDs are in affectedIds. */
    public final ArrayList<float[]> collectOutlines(HashSet<Integer> affectedIds) {
        // The list is new, but the float arrays it holds are the boundary rings' and edges' own
        // arrays, so writing into them changes the topology.
        ArrayList<float[]> result = new ArrayList<>(boundaryRings);
        if (!affectedIds.isEmpty()) {
            for (Edge e : edges.values()) {
                if (!affectedIds.contains(e.id)) continue;
                float[] pts = e.smoothPoints != null ? e.smoothPoints : e.points;
                if (pts != null && pts.length >= 2) result.add(pts);
            }
        }
        return result;
    }

    // ==================== BUILD HELPERS ====================

    public static final class Segment {
        /**
         * A directed unit step along one side of a cell; the winding puts the owning color's cell
         * on the same side of every segment, and neighborColor is the cell across it, or -1 off
         * the map.
         */
        public final int x1, y1, x2, y2;
        public final int neighborColor;

        public Segment(int x1, int y1, int x2, int y2, int neighborColor) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.neighborColor = neighborColor;
        }
    }

    /** Raw boundary contour with per-segment neighbor colors. */
    public static final class Contour {
        /**
         * vertices[i] is a grid corner and colors[i] is the neighbour color of the segment leaving
         * that corner, so both lists have the same length when the walk closes.
         */
        public ArrayList<int[]> vertices;
        public ArrayList<Integer> colors;
    }

    /** A color-transition chain within a contour. */
    public static final class Chain {
        /**
         * Consecutive chains share their end vertex, and a chain covering a whole uniform ring
         * repeats its first vertex at the end.
         */
        public ArrayList<int[]> points;
        public int color;    // color on the other side
        public boolean closed; // true = reverse chain direction for polygon traversal
    }

    /**
     * The box must lie inside the map. For every cell of colorId, each of its four sides that
     * faces the map edge or another color becomes a segment, so a lone pixel yields four segments
     * forming a closed square.
     */
    public static ArrayList<Segment> collectBoundarySegments(int[][] colorMap, int mW, int mH,
                                                             int colorId, int startX, int startY, int endX, int endY) {
        ArrayList<Segment> segs = new ArrayList<>();
        for (int iy = startY; iy <= endY; iy++)
            for (int x = startX; x <= endX; x++) {
                if (colorMap[iy][x] != colorId) continue;
                // Top side runs right, right side runs down, bottom side runs left and left side
                // runs up (y grows downward), so an outer boundary walks (0,0)→(1,0)→(1,1)→(0,1)
                // with positive shoelace area.
                if (iy == 0 || colorMap[iy - 1][x] != colorId) {
                    int nb = iy == 0 ? -1 : colorMap[iy - 1][x];
                    segs.add(new Segment(x, iy, x + 1, iy, nb));
                }
                if (iy == mH - 1 || colorMap[iy + 1][x] != colorId) {
                    int nb = iy == mH - 1 ? -1 : colorMap[iy + 1][x];
                    segs.add(new Segment(x + 1, iy + 1, x, iy + 1, nb));
                }
                if (x == 0 || colorMap[iy][x - 1] != colorId) {
                    int nb = x == 0 ? -1 : colorMap[iy][x - 1];
                    segs.add(new Segment(x, iy + 1, x, iy, nb));
                }
                if (x == mW - 1 || colorMap[iy][x + 1] != colorId) {
                    int nb = x == mW - 1 ? -1 : colorMap[iy][x + 1];
                    segs.add(new Segment(x + 1, iy, x + 1, iy + 1, nb));
                }
            }
        return segs;
    }

    /**
     * Links segments end to start into closed contours by walking from each unused segment. At
     * corners where two cells of the color touch only diagonally, two unused segments start at the
     * same point, and the turn preference decides which ring each continues into.
     */
    public static ArrayList<Contour> chainSegments(ArrayList<Segment> segs) {
        // Build adjacency map: startPointKey → list of segments starting there
        HashMap<Long, List<Segment>> startMap = new HashMap<>();
        // Start points are packed as x in the high 32 bits and y in the low 32 bits of a long, so
        // negative or large coordinates cannot collide.
        for (Segment s : segs)
            startMap.computeIfAbsent(((long) s.x1 << 32) | (s.y1 & 0xFFFFFFFFL), k -> new ArrayList<>(4)).add(s);

        ArrayList<Contour> contours = new ArrayList<>();
        // Each segment is used by at most one contour; segIdx maps a segment object back to its
        // slot in used.
        boolean[] used = new boolean[segs.size()];

        // Map segment → index for O(1) lookup during walk
        HashMap<Segment, Integer> segIdx = new HashMap<>();
        for (int i = 0; i < segs.size(); i++) segIdx.put(segs.get(i), i);

        for (int si = 0; si < segs.size(); si++) {
            if (used[si]) continue;
            ArrayList<int[]> verts = new ArrayList<>();
            ArrayList<Integer> vColors = new ArrayList<>();
            Segment first = segs.get(si);
            used[si] = true;
            verts.add(new int[]{first.x1, first.y1});
            vColors.add(first.neighborColor);

            int startX = first.x1, startY = first.y1;
            // The walk can never take more steps than there are segments plus a margin, so a
            // broken chain ends instead of looping.
            int guard = 0, maxIter = segs.size() + 10;
            int prevDX = first.x1, prevDY = first.y1;
            int nx = first.x2, ny = first.y2;

            // The walk ends when it returns to the first segment's start; a dead end breaks out
            // and keeps the partial path.
            while (nx != startX || ny != startY) {
                if (guard++ >= maxIter) break;
                verts.add(new int[]{nx, ny});

                long key = ((long) nx << 32) | (ny & 0xFFFFFFFFL);
                List<Segment> cands = startMap.get(key);
                // No segment starts here, which only happens when the segment list is not closed,
                // for example when cells were left out of the list.
                if (cands == null) break;

                // prefer left turn, then straight, then right turn
                int dx = nx - prevDX, dy = ny - prevDY;
                Segment best = null;
                int bestIdx = -1;
                double bestScore = -1;

                for (Segment cand : cands) {
                    Integer ci = segIdx.get(cand);
                    if (ci == null || used[ci]) continue;
                    int dx2 = cand.x2 - nx, dy2 = cand.y2 - ny;
                    double cross = (double) dx * dy2 - (double) dy * dx2;
                    double dot = (double) dy * dy2 + (double) dx * dx2;
                    double ccw;
                    // Ranking: positive cross 3, straight 2, negative cross 1, U-turn 0. Example:
                    // moving right (1,0), a candidate going down (0,1) has cross 1 and scores 3,
                    // while one going up (0,-1) has cross -1 and scores 1.
                    if (cross > 0.5) ccw = 3;
                    else if (dot > 0.5) ccw = 2;
                    else if (cross < -0.5) ccw = 1;
                    else ccw = 0;
                    if (ccw > bestScore) {
                        bestScore = ccw;
                        best = cand;
                        bestIdx = ci;
                    }
                }

                // The current point becomes the tail of the next direction vector before the walk
                // advances.
                prevDX = nx;
                prevDY = ny;
                if (best == null) break;
                vColors.add(best.neighborColor);
                used[bestIdx] = true;
                nx = best.x2;
                ny = best.y2;
            }

            // Open paths shorter than three vertices are dropped, but longer dead-end paths are
            // returned like closed contours.
            if (verts.size() >= 3) {
                Contour c = new Contour();
                c.vertices = verts;
                c.colors = vColors;
                contours.add(c);
            }
        }
        return contours;
    }

    /**
     * Cuts a contour into runs of one neighbour color. Example: 4 vertices with colors [A,A,B,B]
     * start at 0 and give chain v0,v1,v2 facing A and chain v2,v3,v0 facing B.
     */
    public static List<Chain> splitChains(Contour ring, int colorId) {
        ArrayList<int[]> verts = ring.vertices;
        int n = verts.size();
        if (n == 0) return Collections.emptyList();

        ArrayList<Chain> chains = new ArrayList<>();
        ArrayList<Integer> vcolors = ring.colors;

        // Find a color transition to start splitting
        int start = 0;
        boolean found = false;
        // Starting at a color change puts every chain boundary on a real transition, so no chain
        // wraps across the ring's arbitrary start vertex.
        for (int i = 0; i < n; i++) {
            if (vcolors.get(i).intValue() != vcolors.get((i - 1 + n) % n).intValue()) {
                start = i;
                found = true;
                break;
            }
        }
        // Without any transition the start is the leftmost, then topmost, vertex, so both regions
        // sharing a closed loop start at the same corner and produce matching keys.
        if (!found) {
            // Ring all same color — pick leftmost (then topmost) vertex for canonical start
            int bestX = Integer.MAX_VALUE, bestY = Integer.MAX_VALUE, bestIdx = 0;
            for (int i = 0; i < n; i++) {
                int[] v = verts.get(i);
                if (v[0] < bestX || (v[0] == bestX && v[1] < bestY)) {
                    bestX = v[0];
                    bestY = v[1];
                    bestIdx = i;
                }
            }
            start = bestIdx;
        }

        int chainEnd = start;
        int chainColor = vcolors.get(start);

        for (int i = 1; i <= n; i++) {
            int idx = (start + i) % n;
            // The sentinel -999 differs from every color the loop compares, forcing the last run
            // to close at i == n.
            int nc = (i < n) ? vcolors.get(idx) : -999;
            if (nc != chainColor || i == n) {
                ArrayList<int[]> cpts = new ArrayList<>();
                int ce = (i == n) ? start % n : idx;
                // A ring that never changed color spans all n steps; otherwise the span is the
                // modular distance from the previous cut to the current one.
                int len = (i == n && chainEnd == start) ? n : ((ce - chainEnd + n) % n);
                if (len == 0) len = n;
                // len + 1 points are copied, so each chain includes both of its end vertices.
                for (int j = 0; j <= len; j++) cpts.add(verts.get((chainEnd + j) % n));

                // reverse the chain when the neighbor is a real color with a lower id
                boolean closed = (chainColor != -1) && (colorId > chainColor);
                // Chains facing -1 are never reversed, because no other region traverses them.
                Chain ch = new Chain();
                ch.points = cpts;
                ch.color = chainColor;
                ch.closed = closed;
                chains.add(ch);
                chainEnd = idx;
                chainColor = nc;
            }
        }
        return chains;
    }

    /**
     * Builds the lookup key for a chain in canonical order: sorted colors, start and end point,
     * point count and a rolling hash of the points. For reversed chains every part is read from
     * the end, so the higher region's chain yields the same key as the lower region's opposite
     * chain.
     */
    public static String edgeKey(Chain chain, int colorId) {
        int cA = Math.min(colorId, chain.color);
        int cB = Math.max(colorId, chain.color);
        ArrayList<int[]> pts = chain.points;
        // For closed chains we traverse in reverse, so first/last swap in key
        int[] key1 = chain.closed ? pts.get(pts.size() - 1) : pts.get(0);
        int[] key2 = chain.closed ? pts.get(0) : pts.get(pts.size() - 1);
        // Include content hash to avoid collision with different chains sharing endpoints
        int ch = 1;
        // Walks backwards for reversed chains and forwards otherwise; the int hash may overflow,
        // which only mixes the bits.
        for (int i = chain.closed ? pts.size() - 1 : 0; i >= 0 && i < pts.size(); i += chain.closed ? -1 : 1) {
            int[] p = pts.get(i);
            ch = ch * 31 + p[0];
            ch = ch * 31 + p[1];
        }
        // Example shape: "3:7:10,4->12,9#6_" followed by the hash, with the lower color first.
        return cA + ":" + cB + ":" + key1[0] + "," + key1[1] + "->" + key2[0] + "," + key2[1] + "#" + pts.size() + "_" + ch;
    }

    /** Signed area (shoelace) of an integer ring. */
    public static double signedArea(ArrayList<int[]> verts) {
        // Same shoelace sum as ringArea but over integer grid corners; the sign gives winding and
        // build reads negative as a hole.
        int n = verts.size();
        if (n < 3) return 0;
        double area = 0;
        for (int i = 0; i < n; i++) {
            int[] a = verts.get(i), b = verts.get((i + 1) % n);
            area += (double) a[0] * b[1] - (double) b[0] * a[1];
        }
        return area * 0.5;
    }

    /**
     * The projection parameter is clamped to [0,1], so points beyond an end measure to that
     * endpoint. Example: p (1,1), a (0,0), b (2,0) gives t = 0.5, closest (1,0), distance 1.
     * Segments with squared length under 0.0001 measure to a.
     */
    public static float pointToSegmentDistance(float[] p, float[] a, float[] b) {
        float dx = b[0] - a[0], dy = b[1] - a[1];
        float lSq = dx * dx + dy * dy;
        if (lSq < 0.0001f) {
            dx = p[0] - a[0];
            dy = p[1] - a[1];
            return (float) Math.sqrt(dx * dx + dy * dy);
        }
        float t = Math.max(0, Math.min(1, ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / lSq));
        float cx = a[0] + t * dx, cy = a[1] + t * dy;
        dx = p[0] - cx;
        dy = p[1] - cy;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /** Douglas-Peucker polyline simplification: removes intermediate points within `tolerance` of the line. */
    public static ArrayList<float[]> douglasPeucker(ArrayList<float[]> pts, float tolerance) {
        // Two or fewer points are returned as a copy, so callers may change the result without
        // touching the input.
        if (pts.size() <= 2) return new ArrayList<>(pts);
        float[] first = pts.get(0), last = pts.get(pts.size() - 1);
        float maxDist = 0;
        int maxIdx = 0;
        for (int i = 1; i < pts.size() - 1; i++) {
            float d = pointToSegmentDistance(pts.get(i), first, last);
            if (d > maxDist) { maxDist = d; maxIdx = i; }
        }
        // Splits at the farthest point only when it lies strictly beyond tolerance; both halves
        // contain that point, so the right half's first point is skipped when joining.
        if (maxDist > tolerance) {
            ArrayList<float[]> left = douglasPeucker(new ArrayList<>(pts.subList(0, maxIdx + 1)), tolerance);
            ArrayList<float[]> right = douglasPeucker(new ArrayList<>(pts.subList(maxIdx, pts.size())), tolerance);
            ArrayList<float[]> result = new ArrayList<>(left);
            for (int i = 1; i < right.size(); i++) result.add(right.get(i));
            return result;
        }
        ArrayList<float[]> result = new ArrayList<>();
        result.add(first);
        result.add(last);
        return result;
    }

    /**
     * Merge runs that move monotonically on both axes and stay within 1.2px of the
     * straight line from the run start, then apply Douglas-Peucker.
     */
    public static ArrayList<float[]> reducePath(ArrayList<float[]> pts, float tolerance) {
        // Two stages: first each run from an anchor is extended while it keeps moving one way on
        // each axis and stays near the straight line; then Douglas-Peucker removes what is left
        // within tolerance.
        ArrayList<float[]> kept;
        if (pts.size() <= 2) {
            kept = new ArrayList<>(pts);
        } else {
            kept = new ArrayList<>();
            kept.add(pts.get(0));
            int size = pts.size();
            int end = 0;
            // end always advances at least to anchor + 1, so the outer loop ends after at most one
            // pass over the points.
            for (int anchor = 0; anchor < size - 1; anchor = end) {
                int next = anchor + 1;
                boolean movedRight = false, movedLeft = false, movedDown = false, movedUp = false;
                end = next;
                scan:
                for (int k = next; k < size; k++) {
                    float[] prev = pts.get(k - 1);
                    float[] cur = pts.get(k);
                    float dx = cur[0] - prev[0];
                    float dy = cur[1] - prev[1];
                    if (dx > 0.01f) movedRight = true;
                    if (dx < -0.01f) movedLeft = true;
                    if (dy > 0.01f) movedDown = true;
                    if (dy < -0.01f) movedUp = true;
                    // stop once the run turns back on either axis
                    if (movedRight && movedLeft || movedDown && movedUp) break;
                    float[] a = pts.get(anchor);
                    float[] b = pts.get(k);
                    for (int m = next; m < k; m++) {
                        // Every interior point must stay within 1.2 of the chord from the anchor
                        // to the candidate end; the first violation keeps the previous end.
                        if (pointToSegmentDistance(pts.get(m), a, b) > 1.2f) break scan;
                    }
                    end = k;
                }
                // The last point of each run is kept; together with the first point this preserves
                // both ends of the path.
                kept.add(pts.get(end));
            }
        }
        return douglasPeucker(kept, tolerance);
    }

    /** True if all points lie within 0.5px of the same map side. */
    public static boolean touchesBorder(float mW, float mH, float[] pts) {
        // Needs at least two points. All points must lie within 0.5 of one side; an edge that
        // wraps around a corner onto a second side is not a border edge.
        if (pts.length < 4) return false;
        boolean allLeft = true, allRight = true, allTop = true, allBottom = true;
        for (int t = 0; t < pts.length; t += 2) {
            if (pts[t] > 0.5f) allLeft = false;
            if (pts[t] < mW - 0.5f) allRight = false;
            if (pts[t + 1] > 0.5f) allTop = false;
            if (pts[t + 1] < mH - 0.5f) allBottom = false;
        }
        return allLeft || allRight || allTop || allBottom;
    }

    /**
     * Three stages: an arc-length weighted average moves each inner point by at most 1.2, then two
     * rounds of corner cutting, then a final simplification at 0.28. Endpoints stay fixed
     * throughout, so neighbouring edges still meet.
     */
    public static float[] smoothPolyline(float[] points) {
        float[] result = points;
        // Paths under three points are returned as the same array without any stage applied.
        if (points == null || points.length < 6) return result;
        int original = points.length / 2;
        if (original >= 3) {
            float[] cumulative = new float[original];
            for (int i = 1; i < original; i++) {
                float dx = points[i * 2] - points[(i - 1) * 2];
                float dy = points[i * 2 + 1] - points[(i - 1) * 2 + 1];
                cumulative[i] = cumulative[i - 1] + (float) Math.sqrt(dy * dy + dx * dx);
            }
            float totalLen = cumulative[original - 1];
            if (!(totalLen < 0.001f)) {
                // Radius is one sixth of the length, capped at 3. Example: length 12 gives radius
                // 2; lengths under 1.5 give a radius under 0.25, which skips the averaging stage
                // but still applies corner cutting.
                float smoothRadius = Math.min(3.0f, 0.16666667f * totalLen);
                if (!(smoothRadius < 0.25f)) {
                    float[] smoothed = new float[points.length];
                    smoothed[0] = points[0];
                    smoothed[1] = points[1];
                    smoothed[(original - 1) * 2] = points[(original - 1) * 2];
                    smoothed[(original - 1) * 2 + 1] = points[(original - 1) * 2 + 1];
                    for (int i = 1; i < original - 1; i++) {
                        float dist = cumulative[i];
                        // The radius shrinks near the ends, so a point 1 unit from the start
                        // averages only within 1 unit; this stops the weights from leaning toward
                        // the fixed endpoints.
                        float localRadius = Math.min(smoothRadius, Math.min(dist, totalLen - dist));
                        if (localRadius <= 0.0001f) {
                            smoothed[i * 2] = points[i * 2];
                            smoothed[i * 2 + 1] = points[i * 2 + 1];
                            continue;
                        }
                        float tx = 0, ty = 0, total = 0;
                        // Triangular weights 1 - d/r along the path in both directions, with the
                        // centre point weighted 1; the scans stop at the first point beyond the
                        // radius.
                        for (int k = i; k >= 0; k--) {
                            float d = cumulative[i] - cumulative[k];
                            if (!(d <= localRadius)) break;
                            float w = 1.0f - d / localRadius;
                            tx = points[k * 2] * w + tx;
                            ty = points[k * 2 + 1] * w + ty;
                            total += w;
                        }
                        for (int k = i + 1; k < original; k++) {
                            float d = cumulative[k] - cumulative[i];
                            if (!(d <= localRadius)) break;
                            float w = 1.0f - d / localRadius;
                            tx = points[k * 2] * w + tx;
                            ty = points[k * 2 + 1] * w + ty;
                            total += w;
                        }
                        if (total <= 0.000001f) {
                            smoothed[i * 2] = points[i * 2];
                            smoothed[i * 2 + 1] = points[i * 2 + 1];
                            continue;
                        }
                        float mdx = tx / total - points[i * 2];
                        float mdy = ty / total - points[i * 2 + 1];
                        float mdist = (float) Math.sqrt(mdy * mdy + mdx * mdx);
                        // Example: an average 2.4 away is scaled by 0.5 to a 1.2 move in the same
                        // direction.
                        if (mdist > 1.2f) {
                            float scale = 1.2f / mdist;
                            mdx *= scale;
                            mdy *= scale;
                        }
                        smoothed[i * 2] = points[i * 2] + mdx;
                        smoothed[i * 2 + 1] = points[i * 2 + 1] + mdy;
                    }
                    result = smoothed;
                }
            }
        }
        // Second pass: corner cutting - each inner vertex is replaced by two points toward its neighbours
        for (int pass = 0; pass < 2; pass++) {
            // Each round turns n points into 2n - 2: endpoints kept, every inner vertex split into
            // two. Example: 5 points become 8, then 14.
            int n = result.length / 2;
            if (n < 3) break;
            // Sized as two points per inner vertex plus the two endpoints.
            float[] pass2 = new float[(n - 2) * 2 * 2 + 2 * 2];
            pass2[0] = result[0]; pass2[1] = result[1];
            int o = 2;
            for (int i = 1; i < n - 1; i++) {
                float px = result[(i - 1) * 2], py = result[(i - 1) * 2 + 1];
                float cx = result[i * 2], cy = result[i * 2 + 1];
                float nx = result[(i + 1) * 2], ny = result[(i + 1) * 2 + 1];
                float dx1 = px - cx, dy1 = py - cy;
                float dx2 = nx - cx, dy2 = ny - cy;
                float d1 = (float) Math.sqrt(dy1 * dy1 + dx1 * dx1);
                float d2 = (float) Math.sqrt(dy2 * dy2 + dx2 * dx2);
                // Coincident neighbours write the vertex twice, keeping the output size fixed.
                if (d1 < 0.0001f || d2 < 0.0001f) {
                    pass2[o++] = cx; pass2[o++] = cy;
                    pass2[o++] = cx; pass2[o++] = cy;
                    continue;
                }
                // Each new point moves a quarter of the way toward its neighbour, at most 2.2, so
                // long straight stretches keep most of their length.
                float off1 = Math.min(d1 * 0.25f, 2.2f);
                float off2 = Math.min(d2 * 0.25f, 2.2f);
                pass2[o++] = dx1 / d1 * off1 + cx; pass2[o++] = dy1 / d1 * off1 + cy;
                pass2[o++] = dx2 / d2 * off2 + cx; pass2[o++] = dy2 / d2 * off2 + cy;
            }
            pass2[o++] = result[(n - 1) * 2]; pass2[o++] = result[(n - 1) * 2 + 1];
            result = pass2;
        }
        // Final light simplification - remove points within 0.28px of the line
        return simplifyPolyline(0.28f, result);
    }

    /**
     * Only paths of more than four points are simplified. The original array is returned when
     * nothing was removed or when the input is null, so callers cannot assume a copy.
     */
    public static float[] simplifyPolyline(float tolerance, float[] points) {
        if (points != null && points.length > 8) {
            ArrayList<float[]> pts = new ArrayList<>(points.length / 2);
            for (int t = 0; t + 1 < points.length; t += 2) pts.add(new float[]{points[t], points[t + 1]});
            ArrayList<float[]> simplified = douglasPeucker(pts, tolerance);
            if (simplified.size() < pts.size()) {
                float[] result = new float[simplified.size() * 2];
                for (int t = 0; t < simplified.size(); t++) {
                    float[] p = simplified.get(t);
                    result[t * 2] = p[0];
                    result[t * 2 + 1] = p[1];
                }
                return result;
            }
        }
        return points;
    }

    /**
     * Scales midpoint displacement by how sharply the path turns at the middle vertex, from the
     * angle between the incoming and outgoing directions. Example: a right-angle turn has dot 0
     * and angle about 1.571, returning 0.85; a near reversal returns 0.70.
     */
    public static float cornerWeight(float pX, float pY, float cX, float cY, float nX, float nY) {
        float inDX = cX - pX;
        float inDY = cY - pY;
        float outDX = nX - cX;
        float outDY = nY - cY;
        float inLen = (float) Math.sqrt(inDY * inDY + inDX * inDX);
        float outLen = (float) Math.sqrt(outDY * outDY + outDX * outDX);
        // Zero-length neighbours cannot define an angle, so the lowest fixed factor 0.30 is used.
        if (inLen < 0.001f || outLen < 0.001f) return 0.30f;
        float dot = (inDY * outDY + inDX * outDX) / (inLen * outLen);
        double angle = (float) Math.acos(Math.max(-1.0f, Math.min(1.0f, dot)));
        // Under about 1.047 rad the path is nearly straight and keeps the full displacement.
        if (angle < 1.0471975511965976) return 1.0f;
        if (angle < 2.0943951023931953) return 0.85f;
        return 0.70f;
    }

    /**
     * Sets smoothPoints and renderPoints from the edge's points. Plain edges get recursive
     * midpoint displacement on each segment, seeded only by the segment's endpoints, so both sides
     * of a boundary get identical wobble.
     */
    public static void smoothEdge(Edge edge, int recursionDepth, int minRecursionDepth, float inflation) {
        // Border-touching edges: no smoothing at all (renderPoints = raw = smoothPoints).
        if (edge.onBorder) {
            edge.smoothPoints = edge.points;
            edge.renderPoints = edge.points;
            return;
        }

        // Coast-snapped edges: apply only the light final polyline cleanup
        if (edge.snapped) {
            // Snapped edges keep their coast-fitted points as the smooth version, and only the
            // render version is lightly simplified.
            edge.smoothPoints = edge.points;
            edge.renderPoints = simplifyPolyline(0.1f, edge.smoothPoints);
            return;
        }

        float[] points = edge.points;
        // Edges of fewer than two points, or of exactly two points, are used as they are, so a
        // single straight segment never gets wobble.
        if (points == null || points.length < 4) {
            edge.smoothPoints = points;
            edge.renderPoints = points;
            return;
        }
        int n = points.length / 2;
        if (n == 2) {
            edge.smoothPoints = points;
            edge.renderPoints = points;
            return;
        }

        // Sub-edge smoothing: split into per-segment smoothing for fine detail
        ArrayList<float[]> subSegs = new ArrayList<>();
        // Each segment becomes a sub-polyline from its start to its end; later the sub-polylines
        // are joined and their shared endpoints written once.
        for (int seg = 0; seg < n - 1; seg++) {
            float sx1 = points[seg * 2], sy1 = points[seg * 2 + 1];
            float sx2 = points[(seg + 1) * 2], sy2 = points[(seg + 1) * 2 + 1];
            float sLen = ParcelZipUtil.distance(sx1, sy1, sx2, sy2);
            // Segments shorter than 0.5 stay straight so that tiny steps do not jitter.
            if (sLen < 0.5f) {
                subSegs.add(new float[]{sx1, sy1, sx2, sy2});
                continue;
            }

            // Wider sub-edges get proportionally more wobble
            float segWeight = (sLen < 3f) ? (sLen / 3f) : 1.0f;

            // Corner awareness: reduce displacement at sharp turns
            float cornerFactor = 1.0f;
            // The smaller of the corner factors at either end is used. Example: a right angle at
            // the start and a straight end give min(0.85, 1.0) = 0.85.
            if (seg > 0) cornerFactor = Math.min(cornerFactor,
                cornerWeight(points[(seg-1)*2], points[(seg-1)*2+1], sx1, sy1, sx2, sy2));
            if (seg < n - 2) cornerFactor = Math.min(cornerFactor,
                cornerWeight(sx1, sy1, sx2, sy2, points[(seg+2)*2], points[(seg+2)*2+1]));

            // Base amplitude is 0.14 scaled by segment weight and corner factor; segments of at
            // least 3 get full weight.
            float segMaxOffset = 0.14f * segWeight * cornerFactor;
            // recursion depth: number of halvings until the segment is no longer than `inflation`
            int autoRec = 0;
            // Example: length 10 and inflation 2 halve to 5, 2.5, 1.25, so autoRec is 3; the count
            // stops at 8, and inflation of 0 or less gives 0.
            if (!(sLen <= 0) && !(inflation <= 0)) {
                float lenTmp = sLen;
                while (lenTmp > inflation && autoRec < 8) { lenTmp /= 2.0f; autoRec++; }
            }
            // The requested depth caps autoRec and minRecursionDepth raises it; the result can
            // exceed 8 if minRecursionDepth does.
            int depth = Math.max(minRecursionDepth, Math.min(recursionDepth, autoRec));

            // Recursive midpoint displacement; retry with half the offset if it crosses the previous sub-segment
            int attempts = 0;
            float[] ptsSeg = null;
            attemptLoop:
            while (attempts < 4) {
                // Depth 0 yields a straight segment, so the crossing check below can still only
                // shrink an offset that is not used.
                if (depth <= 0) {
                    ptsSeg = new float[]{sx1, sy1, sx2, sy2};
                } else {
                    float baseLen = ParcelZipUtil.distance(sx1, sy1, sx2, sy2);
                    if (baseLen < 0.001f) {
                        ptsSeg = new float[]{sx1, sy1, sx2, sy2};
                    } else {
                        // Canonicalize endpoints so A→B and B→A are identical
                        boolean flip = (sx1 != sx2) ? (sx1 > sx2) : (sy1 > sy2);
                        // Endpoints are ordered by x, then y, so a segment traversed A→B or B→A is
                        // displaced identically and only read back in the other order.
                        float cx1 = flip ? sx2 : sx1, cy1 = flip ? sy2 : sy1;
                        float cx2 = flip ? sx1 : sx2, cy2 = flip ? sy1 : sy2;
                        // The seed mixes the bit patterns of all four canonical coordinates, so
                        // equal segments always produce equal wobble and different segments
                        // differ.
                        long wSeed = Float.floatToIntBits(cx1) * -49064778989728563L ^ 0x9E3779B97F4A7C15L
                                ^ Float.floatToIntBits(cy1) * -4265267296055464877L
                                ^ Float.floatToIntBits(cx2) * -49064778989728563L
                                ^ Float.floatToIntBits(cy2) * -4265267296055464877L;
                        wSeed = (wSeed ^ (wSeed >>> 33)) * -49064778989728563L;
                        wSeed = (wSeed ^ (wSeed >>> 33)) * -4265267296055464877L;
                        // depth d gives 2^d sub-steps and 2^d + 1 points, with the fixed ends at
                        // index 0 and segCount.
                        int segCount = 1 << depth;
                        int dispMax = segCount + 1;
                        float[] dispX = new float[dispMax], dispY = new float[dispMax];
                        dispX[0] = cx1; dispY[0] = cy1;
                        dispX[segCount] = cx2; dispY[segCount] = cy2;
                        // Passes the unit normal of the canonical segment and a relative amplitude
                        // capped so that length times amplitude stays at most 6. Example: length
                        // 50 with 0.14 would be 7, so 0.12 is passed instead.
                        ParcelZipUtil.displaceMidpoints(dispX, dispY, 0, segCount, -(cy2 - cy1) / baseLen, (cx2 - cx1) / baseLen,
                                baseLen * segMaxOffset > 6f ? 6f / baseLen : segMaxOffset, depth, wSeed ^ (wSeed >>> 33), dispMax);

                        float[] orderedPts = new float[dispMax * 2];
                        // Restores the caller's direction for segments that were flipped.
                        if (flip) {
                            for (int t = 0; t < dispMax; t++) { int src = segCount - t; orderedPts[t * 2] = dispX[src]; orderedPts[t * 2 + 1] = dispY[src]; }
                        } else {
                            for (int t = 0; t < dispMax; t++) { orderedPts[t * 2] = dispX[t]; orderedPts[t * 2 + 1] = dispY[t]; }
                        }
                        ptsSeg = orderedPts;
                    }
                }

                // The first segment has no predecessor to compare with and is accepted at once.
                if (seg <= 0 || subSegs.size() <= 0) break;
                // Check the tail of the previous sub-segment against the head of this one
                float[] prev = subSegs.get(subSegs.size() - 1);
                int prevPtCount = prev.length / 2;
                int curPtCount = ptsSeg.length / 2;
                int prevLast = prevPtCount - 1;
                // Only the last five steps of the previous sub-polyline and the first five of this
                // one are tested, because displacement crossings occur near the shared vertex.
                int prevN = Math.min(prevLast, 5);
                int curN = Math.min(curPtCount - 1, 5);
                for (int pi = Math.max(0, prevLast - prevN); pi < prevLast; pi++) {
                    float pax = prev[pi * 2], pay = prev[pi * 2 + 1];
                    float pbx = prev[(pi + 1) * 2], pby = prev[(pi + 1) * 2 + 1];
                    for (int ci = 0; ci < curN; ci++) {
                        float cax = ptsSeg[ci * 2], cay = ptsSeg[ci * 2 + 1];
                        float cbx = ptsSeg[(ci + 1) * 2], cby = ptsSeg[(ci + 1) * 2 + 1];
                        float dpx = pbx - pax, dpy = pby - pay;
                        float dcx = cbx - cax, dcy = cby - cay;
                        float denom = dpx * dcy - dpy * dcx;
                        if (Math.abs(denom) < 1e-10f) continue;
                        float dax = cax - pax, day = cay - pay;
                        float t = (dcy * dax - dcx * day) / denom;
                        float u = (dax * dpy - day * dpx) / denom;
                        // A proper crossing away from both ends halves the amplitude and
                        // recomputes; touching at the shared endpoint is not counted. After four
                        // attempts the last result is kept as it is.
                        if (t > 0.01f && t < 0.99f && u > 0.01f && u < 0.99f) {
                            // Shrink offset and retry
                            segMaxOffset *= 0.5f;
                            attempts++;
                            continue attemptLoop;
                        }
                    }
                }
                // No crossing found, so the current displacement is accepted.
                break;
            }
            // Appended in segment order, so each entry's first point equals the previous entry's
            // last point.
            subSegs.add(ptsSeg);
        }
        // Build final smooth polyline from sub-segments (shared endpoints written once)
        int totalPts = 0; for (float[] s : subSegs) totalPts += s.length / 2;
        // n sub-polylines share n - 1 endpoints, which are written once.
        int finalSize = totalPts - (subSegs.size() - 1);
        float[] smoothed0 = new float[finalSize * 2];
        int ti = 0;
        for (int si = 0; si < subSegs.size(); si++) {
            float[] ch = subSegs.get(si);
            // Skipping index 0 after the first sub-polyline avoids repeating the shared vertex.
            int start = (si == 0) ? 0 : 1;  // skip first point for non-first sub-segs (shared endpoints)
            for (int t = start; t < ch.length / 2; t++) {
                smoothed0[ti++] = ch[t * 2];
                smoothed0[ti++] = ch[t * 2 + 1];
            }
        }
        // Trim to actual written size
        if (ti < smoothed0.length) {
            float[] trimmed = new float[ti];
            System.arraycopy(smoothed0, 0, trimmed, 0, ti);
            smoothed0 = trimmed;
        }
        float[] smoothed = smoothed0;
        edge.smoothPoints = smoothed;

        // Render outline: smooth points simplified with a 0.3 tolerance
        if (smoothed.length > 8) {
            // Same as simplifyPolyline with tolerance 0.30: only paths of more than four points
            // are simplified, and the array is replaced only if a point was removed.
            ArrayList<float[]> pts = new ArrayList<>(smoothed.length / 2);
            for (int t = 0; t + 1 < smoothed.length; t += 2) pts.add(new float[]{smoothed[t], smoothed[t + 1]});
            ArrayList<float[]> simplified = douglasPeucker(pts, 0.30f);
            if (simplified.size() < pts.size()) {
                smoothed = new float[simplified.size() * 2];
                for (int t = 0; t < simplified.size(); t++) {
                    float[] p = simplified.get(t);
                    smoothed[t * 2] = p[0];
                    smoothed[t * 2 + 1] = p[1];
                }
            }
        }
        // renderPoints may be the same array as smoothPoints when nothing was simplified away.
        edge.renderPoints = smoothed;
    }

    /**
     * Snap an edge's end points to the nearest coast isoline where land and water meet.
     * Edges with no painted color on one side (colorA == -1) that mostly run near the coast
     * are marked snapped and have their intermediate points pulled onto the coast as well.
     */
    public final void snapEdgeToCoast(Edge edge, int[][] baseMap, int mW, int mH) {
        // Works in world coordinates and changes edge.points in place for endpoints. Edges on the
        // unpainted side that mostly follow the coast are also densified, fitted and marked
        // snapped, which later makes smoothEdge skip the wobble.
        CoastField sampler = coastSampler;
        float[] pts = edge.points;
        if (sampler == null || pts == null || pts.length < 4) return;

        // Snap end points to nearest isoline (within radius)
        float[] pt = new float[2];
        for (int end = 0; end < 2; end++) {
            int off = (end == 0) ? 0 : pts.length - 2;
            float x = pts[off], y = pts[off + 1];
            // Converts the world point back to a grid corner with y = mH - y; the four cells
            // around it are (cellX-1..cellX, cellY-1..cellY).
            int cellX = Math.round(x), cellY = mH - Math.round(y);
            boolean hasLand = false, hasWater = false;
            for (int dy = -1; dy <= 0; dy++)
                for (int dx = -1; dx <= 0; dx++) {
                    int cx = cellX + dx, cy = cellY + dy;
                    if (cx >= 0 && cy >= 0 && cx < mW && cy < mH) {
                        if (baseMap[cy][cx] == -1) hasWater = true;
                        else hasLand = true;
                    }
                }
            // An endpoint moves only where land and water both touch that corner, so endpoints
            // between two painted colors stay fixed.
            if (!hasWater || !hasLand) continue;
            // The endpoint moves only if the sampler finds its zero within 1.5; otherwise the
            // point stays unchanged.
            if (sampler.solveZeroPoint(pts[off], pts[off + 1], pt, 1.5f)) {
                pts[off] = pt[0];
                pts[off + 1] = pt[1];
            }
        }

        // Only edges with an unpainted or off-map side are candidates for full coast fitting.
        if (edge.colorA == -1) {
            // Auto edge: classify as "snapped" if most points are near coast
    		int totalPts = pts.length / 2;
    		int nearCoastPts = 0;
    		for (int p = 0; p < totalPts; p++) {
    			if (Math.abs(sampler.sample(pts[p * 2], pts[p * 2 + 1])) < 2.5f) nearCoastPts++;
    		}
    		// At least 60% of points, rounded up and never fewer than one, must sample within 2.5
    		// of zero. Example: 10 points need 6.
    		if (nearCoastPts >= Math.max(1, (int) Math.ceil(totalPts * 0.6))) {
    			edge.snapped = true;
    			// Densify: subdivide long segments so perpendicular sampling catches curves
    			float step = 0.5f;
    			// Resamples every segment at steps of at most 0.5. Example: a segment of length
    			// 2.2 gets ceil(4.4) = 5 sub-steps, each ending at an interpolated point.
    			DailyLongHistory dense = new DailyLongHistory(true, pts.length * 4);
    			dense.addPair(pts[0], pts[1]);
    			for (int s = 0; s + 3 < pts.length; s += 2) {
    				float ax = pts[s], ay = pts[s + 1];
    				float bx = pts[s + 2], by = pts[s + 3];
    				float sdx = bx - ax, sdy = by - ay;
    				float slen = (float) Math.hypot(sdx, sdy);
    				int subs = Math.max(1, (int) Math.ceil(slen / step));
    				for (int i = 1; i <= subs; i++) {
    					float u = (float) i / subs;
    					dense.addPair(sdx * u + ax, u * sdy + ay);
    				}
    			}
    			int dpCount = dense.size / 2;
    			float[] dpts = dense.items;
    			float[] offX = new float[dpCount], offY = new float[dpCount];
    			float[] arcLen = new float[dpCount];
    			boolean[] pinned = new boolean[dpCount];
    			float[] hitScratch = new float[2];

    			// Pin points whose two sides straddle the coast onto the coast; end points stay pinned in place
    			for (int p = 0; p < dpCount; p++) {
    				if (p > 0) {
    					float ddx = dpts[p * 2] - dpts[(p - 1) * 2];
    					float ddy = dpts[p * 2 + 1] - dpts[(p - 1) * 2 + 1];
    					arcLen[p] = arcLen[p - 1] + (float) Math.hypot(ddx, ddy);
    				}
    				// Endpoints are pinned with zero offset, so fitting never moves the ends
    				// already placed above and neighbouring edges stay joined.
    				boolean isEndp = (p == 0 || p == dpCount - 1);
    				if (isEndp) { pinned[p] = true; continue; }
    				float ox = dpts[p * 2], oy = dpts[p * 2 + 1];
    				float dx = dpts[(p + 1) * 2] - dpts[(p - 1) * 2];
    				float dy = dpts[(p + 1) * 2 + 1] - dpts[(p - 1) * 2 + 1];
    				float seglen = (float) Math.hypot(dx, dy);
    				if (seglen < 0.000001f) continue;
    				float sampleDist = 0.7f;
    				// Probes 0.7 to each side along the normal of the chord between the two
    				// neighbours; a point is fitted only where one probe hits water (-1) and the
    				// other hits land.
    				float prX = -dy / seglen * sampleDist, prY = dx / seglen * sampleDist;
    				float pl_x = ox + prX, pl_y = oy + prY;
    				float pr_x = ox - prX, pr_y = oy - prY;
    				int cellL = CoastField.sampleCell(baseMap, mW, mH, pl_x, pl_y);
    				int cellR = CoastField.sampleCell(baseMap, mW, mH, pr_x, pr_y);
    				// Integer.MIN_VALUE from sampleCell is treated as having no cell, and the
    				// point is left unpinned.
    				if (cellL == Integer.MIN_VALUE || cellR == Integer.MIN_VALUE) continue;
    				boolean waterL = cellL == -1, waterR = cellR == -1;
    				if (waterL == waterR) continue;
    				float coastL = sampler.sample(pl_x, pl_y), coastR = sampler.sample(pr_x, pr_y);
    				float nearerLand = waterL ? coastR : coastL, nearerWater = waterL ? coastL : coastR;
    				// Both probe values must lie on the expected sides within 0.30 and the zero
    				// must be found within 2.5; only then is the offset stored and the point
    				// pinned.
    				if (nearerLand > -0.30f && nearerWater < 0.30f && sampler.solveZeroPoint(ox, oy, hitScratch, 2.5f)) {
    					offX[p] = hitScratch[0] - ox; offY[p] = hitScratch[1] - oy; pinned[p] = true;
    				}
    				// Otherwise offX/offY = 0 (stay unpinned, will interpolate)
    			}

    			// Interpolate offsets of unpinned runs between their pinned neighbours
    			int p = 0;
    			// Fills unpinned runs from their pinned neighbours; a pinned point always exists
    			// before and after any run because both endpoints are pinned.
    			while (p < dpCount) {
    				if (pinned[p]) { p++; continue; }
    				int prevP = p - 1, nextP = p;
    				while (nextP < dpCount && !pinned[nextP]) nextP++;
    				float arcRange = arcLen[nextP] - arcLen[prevP];
    				for (int q = p; q < nextP; q++) {
    					float distFromPrev = arcLen[q] - arcLen[prevP];
    					float distFromNext = arcLen[nextP] - arcLen[q];
    					// Gaps of arc length up to 3 blend linearly between the two offsets.
    					// Example: a point 1 into a gap of 2 takes half of each.
    					if (arcRange <= 3.0f) {
    						float t = distFromPrev / arcRange;
    						offX[q] = offX[nextP] * t + offX[prevP] * (1 - t);
    						offY[q] = offY[nextP] * t + offY[prevP] * (1 - t);
    					} else {
    						// long gaps: offsets fade out within 2px of each pinned end
    						float strength = 2.0f;
    						// In longer gaps each offset fades to zero within 2 units of its
    						// pinned point. Example: in a gap of 10, a point 1 from the previous
    						// pin gets half that pin's offset and nothing from the next.
    						float wSeg = Math.max(0, 1.0f - distFromPrev / strength);
    						float wProp = Math.max(0, 1.0f - distFromNext / strength);
    						offX[q] = offX[nextP] * wProp + offX[prevP] * wSeg;
    						offY[q] = offY[nextP] * wProp + offY[prevP] * wSeg;
    					}
    				}
    				p = nextP;
    			}

    			// Apply blended offsets to densified points
    			float[] result = new float[dpCount * 2];
    			for (int q = 0; q < dpCount; q++) {
    				result[q * 2] = dpts[q * 2] + offX[q];
    				result[q * 2 + 1] = dpts[q * 2 + 1] + offY[q];
    			}
    			// Removes the many collinear points added by densification while keeping detail
    			// above 0.05.
    			edge.points = simplifyPolyline(0.05f, result);
    		}
		}
	}

    // ==================== PARTIAL REBUILD ====================

    /**
     * Partially rebuild topology only for the given colors and their neighbours.
     * Uses the trackers' cell lists when available, otherwise rescans the map.
     * Returns the set of newly created edge IDs.
     */
    public final HashSet<Integer> partialRebuild(HashSet<Integer> dirty, int[][] colorMap, int mW, int mH,
                                                 HashMap<Integer, Color> colors, TerritoryRenderer.PixelIndex tracker1, TerritoryRenderer.PixelIndex tracker2) {
        // Rebuilds only the colors in dirty plus every color touching their cells. The edge map is
        // not cleared, so boundaries whose keys still match keep their existing Edge, ID and
        // smoothing. Returns the IDs of edges created here, which have no smoothPoints until
        // reprocessAffected is called with them.
        long t0 = System.currentTimeMillis();

        // Either tracker enables the indexed path; when both are null the map rows are scanned
        // instead.
        boolean useFastPath = (tracker1 != null || tracker2 != null);

        // 1. Remove polygons for dirty colors only
        for (int id : dirty) {
            // polygonsByColor and polygons must stay in step: whatever is removed from the map is
            // also removed from the flat list.
            List<Polygon> toRemove = polygonsByColor.remove(id);
            if (toRemove != null) polygons.removeAll(toRemove);
        }

        // 2. Find neighbouring colors of the dirty cells
        int[] dirtyArr = new int[dirty.size()];
        int di = 0;
        for (int d : dirty) dirtyArr[di++] = d;

        // Collects painted neighbour colors that are not themselves dirty; -1 cells are never
        // added.
        HashSet<Integer> adjacentEmpty = new HashSet<>();
        int[][] DIRS4 = DIRS;

        if (useFastPath) {
            // FAST PATH: Use tracked cell references
            RebuildListener listener = tracker1 != null ? tracker1 : tracker2;
            // Called with dirty before any tracker list is read for neighbour search.
            if (listener != null) listener.notifyAffected(dirty);

            for (int i = 0; i < dirtyArr.length; i++) {
                long[] refs1 = null;
				int[] refs2 = null;

                if (tracker1 != null) {
                    refs1 = (long[]) tracker1.get(dirtyArr[i]);
                }
                // tracker2 is consulted only when tracker1 is null, so with both present only
                // tracker1's long lists are used.
                if (tracker1 == null) {
                    refs2 = (int[]) tracker2.get(dirtyArr[i]);
                }
                if (refs1 == null && refs2 == null) continue;

                int refCount = refs1 != null ? refs1.length : refs2.length;
                for (int j = 0; j < refCount; j++) {
                    int x, y;

					if (refs1 != null) {
                        // Long entries hold x in the high 32 bits and y in the low 32 bits.
                        long packed = refs1[j];
                        y = (int) (packed & 0xFFFFFFFFL);
                        x = (int) (packed >> 32);
                    } else {
                        // Int entries hold x in the high 16 bits and y in the low 16 bits, so
                        // coordinates must stay below 65536.
                        int packed = refs2[j];
                        y = packed & 0xFFFF;
                        x = packed >>> 16;
                    }

                    if (x < 0 || x >= mW || y < 0 || y >= mH) continue;

                    // Tracked cells whose current color is no longer dirty are skipped; the cell's
                    // color now decides.
                    int originalColor = colorMap[y][x];
                    boolean isDirty = false;
                    for (int dId : dirtyArr) {
                        if (dId == originalColor) {
                            isDirty = true;
                            break;
                        }
                    }

                    // Only the four direct neighbours of a dirty cell are checked, matching the
                    // four-neighbour rule collectBoundarySegments uses for boundaries.
                    if (isDirty) {
                        for (int[] dir : DIRS4) {
                            int nx = x + dir[0], ny = dir[1] + y;
                            if (nx >= 0 && nx < mW && ny >= 0 && ny < mH) {
                                int nc = colorMap[ny][nx];
                                if (nc != -1) {
                                    boolean neighborDirty = false;
                                    for (int d2 : dirtyArr) {
                                        if (d2 == nc) {
                                            neighborDirty = true;
                                            break;
                                        }
                                    }
                                    if (!neighborDirty) adjacentEmpty.add(nc);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // FALLBACK PATH: find the rows holding dirty colors, then rescan them
            int dirtyMinY = mH, dirtyMaxY = 0;
            // First finds the first and last rows containing any dirty color, stopping each row at
            // its first match.
            for (int y = 0; y < mH; y++) {
                rowScan:
                for (int x = 0; x < mW; x++) {
                    int c = colorMap[y][x];
                    for (int d : dirtyArr) {
                        if (c == d) {
                            if (y < dirtyMinY) dirtyMinY = y;
                            dirtyMaxY = y;
                            break rowScan;
                        }
                    }
                }
            }
            // One row of margin on each side catches neighbours above the topmost and below the
            // bottommost dirty cell.
            int scanMinY = Math.max(0, dirtyMinY - 1), scanMaxY = Math.min(mH - 1, dirtyMaxY + 1);

            // Every column of each row in the band is checked, since no x range was recorded.
            for (int y = scanMinY; y <= scanMaxY; y++) {
                for (int x = 0; x < mW; x++) {
                    int c = colorMap[y][x];
                    boolean isDirty = false;
                    for (int dInj : dirtyArr) {
                        if (c == dInj) {
                            isDirty = true;
                            break;
                        }
                    }
                    if (!isDirty) continue;

                    for (int[] dir : DIRS4) {
                        int nx = x + dir[0], ny = dir[1] + y;
                        if (nx >= 0 && nx < mW && ny >= 0 && ny < mH) {
                            int nc = colorMap[ny][nx];
                            if (nc != -1) {
                                boolean neighborDirty = false;
                                for (int d : dirtyArr) {
                                    if (d == nc) {
                                        neighborDirty = true;
                                        break;
                                    }
                                }
                                if (!neighborDirty) adjacentEmpty.add(nc);
                            }
                        }
                    }
                }
            }
        }

        // 3. Remove polygons for neighbouring colors (shared edges change shape)
        for (int id : adjacentEmpty) {
            // Neighbour polygons are dropped too, because their rings run along the changed
            // boundary and must be traced again.
            List<Polygon> toRemove = polygonsByColor.remove(id);
            if (toRemove != null) polygons.removeAll(toRemove);
        }

        // 4. Rebuild polygons for dirty + neighbouring colors
        HashSet<Integer> affectedColors = new HashSet<>(dirty);
        affectedColors.addAll(adjacentEmpty);
        HashSet<Integer> newEdgeIds = new HashSet<>();

        if (useFastPath) {
            RebuildListener listener = tracker1 != null ? tracker1 : tracker2;
            // Called again with the widened set before the tracker lists for rebuilding are read.
            if (listener != null) listener.notifyAffected(affectedColors);
        }

        for (Integer colorKey : affectedColors) {
            int colorId = colorKey;
            Color color = colors.get(colorKey);
            if (color == null) {
                color = new Color(((colorId >> 16) & 0xff) / 255f, ((colorId >> 8) & 0xff) / 255f, (colorId & 0xff) / 255f, 1f);
            }
            // Same rule as above: long lists from tracker1, int lists only when tracker1 is
            // absent.
            long[] refs1 = tracker1 != null ? (long[]) tracker1.get(colorKey) : null;
            int[] refs2 = (tracker1 == null && tracker2 != null) ? (int[]) tracker2.get(colorKey) : null;

            ArrayList<Segment> segs;
            // Only tracked cells still holding colorId contribute segments, so the tracker lists
            // must include every cell of the color for the rings to close.
            if (refs1 != null) {
                // boundary segments of the tracked cells only
                segs = new ArrayList<>();
                for (long packed : refs1) {
                    int x = (int) (packed >> 32);
                    int y = (int) (packed & 0xFFFFFFFFL);
                    if (x >= 0 && x < mW && y >= 0 && y < mH && colorMap[y][x] == colorId) {
                        if (y == 0 || colorMap[y - 1][x] != colorId) {
                            int nb = y == 0 ? -1 : colorMap[y - 1][x];
                            segs.add(new Segment(x, y, x + 1, y, nb));
                        }
                        if (y == mH - 1 || colorMap[y + 1][x] != colorId) {
                            int nb = y == mH - 1 ? -1 : colorMap[y + 1][x];
                            segs.add(new Segment(x + 1, y + 1, x, y + 1, nb));
                        }
                        if (x == 0 || colorMap[y][x - 1] != colorId) {
                            int nb = x == 0 ? -1 : colorMap[y][x - 1];
                            segs.add(new Segment(x, y + 1, x, y, nb));
                        }
                        if (x == mW - 1 || colorMap[y][x + 1] != colorId) {
                            int nb = x == mW - 1 ? -1 : colorMap[y][x + 1];
                            segs.add(new Segment(x + 1, y, x + 1, y + 1, nb));
                        }
                    }
                }
            } else if (refs2 != null) {
                segs = new ArrayList<>();
                for (int packed : refs2) {
                    int x = packed >>> 16;
                    int y = packed & 0xFFFF;
                    if (x >= 0 && x < mW && y >= 0 && y < mH && colorMap[y][x] == colorId) {
                        if (y == 0 || colorMap[y - 1][x] != colorId) {
                            int nb = y == 0 ? -1 : colorMap[y - 1][x];
                            segs.add(new Segment(x, y, x + 1, y, nb));
                        }
                        if (y == mH - 1 || colorMap[y + 1][x] != colorId) {
                            int nb = y == mH - 1 ? -1 : colorMap[y + 1][x];
                            segs.add(new Segment(x + 1, y + 1, x, y + 1, nb));
                        }
                        if (x == 0 || colorMap[y][x - 1] != colorId) {
                            int nb = x == 0 ? -1 : colorMap[y][x - 1];
                            segs.add(new Segment(x, y + 1, x, y, nb));
                        }
                        if (x == mW - 1 || colorMap[y][x + 1] != colorId) {
                            int nb = x == mW - 1 ? -1 : colorMap[y][x + 1];
                            segs.add(new Segment(x + 1, y, x + 1, y + 1, nb));
                        }
                    }
                }
            } else {
                // Without tracker data the whole map is scanned for this color, as build does with
                // a bounding box.
                segs = collectBoundarySegments(colorMap, mW, mH, colorId, 0, 0, mW - 1, mH - 1);
            }
            if (segs.isEmpty()) continue;

            ArrayList<Contour> rings = chainSegments(segs);
            for (Contour ring : rings) {
                if (ring.vertices.size() < 3) continue;
                double area = signedArea(ring.vertices);
                if (Math.abs(area) < 6) continue;

                boolean hole = area < 0;
                List<Chain> chains = splitChains(ring, colorId);
                ArrayList<EdgeRef> edgeRefs = new ArrayList<>();
                for (Chain chain : chains) {
                    String key = edgeKey(chain, colorId);
                    // A key match reuses the existing edge with its smoothed points; only new keys
                    // go through reduction, smoothing and snapping.
                    Edge edge = edges.get(key);
                    boolean reversed = chain.closed;
                    if (edge == null) {
                        int eid = edgeCount++;
                        int cA = Math.min(colorId, chain.color);
                        int cB = Math.max(colorId, chain.color);
                        edge = new Edge(eid, cA, cB);
                        ArrayList<float[]> fpts = toFloatPairs(chain.points);
                        if (reversed) fpts = reversePoints(fpts);
                        // Uses the tolerance stored by the last build, so rebuilt edges are
                        // reduced the same way as the rest.
                        edge.points = toFlippedFloatArray(reducePath(fpts, topoTolerance), mH);
                        // Edges along a map side are left unsmoothed
                        edge.onBorder = touchesBorder(mW, mH, edge.points);
                        if (!edge.onBorder) {
                            edge.points = smoothPolyline(edge.points);
                            snapEdgeToCoast(edge, colorMap, mW, mH);
                        }
                        edges.put(key, edge);
                        // Only edges created in this call are reported.
                        newEdgeIds.add(eid);
                    }
                    edgeRefs.add(new EdgeRef(edge, reversed));
                }
                if (!edgeRefs.isEmpty()) {
                    Polygon poly = new Polygon(colorId, color, edgeRefs, hole);
                    polygons.add(poly);
                    polygonsByColor.computeIfAbsent(colorKey, k -> new ArrayList<>()).add(poly);
                }
            }
        }

        // Mark polygons that reference any not-yet-smoothed edges for rebuild
        for (Polygon p : polygons) {
            // A polygon touching any edge without smoothPoints loses its buffers; reused polygons
            // that only touch already smoothed edges keep theirs.
            for (EdgeRef ref : p.edgeRefs) {
                if (ref.edge.smoothPoints == null) {
                    p.dirty = true;
                    p.outline = null;
                    p.fillOutline = null;
                    p.triangles = null;
                    p.innerOutline = null;
                    break;
                }
            }
        }

        // IDs of all edges still referenced by a polygon
        HashSet<Integer> activeEdgeIds = new HashSet<>();
        // Collects every edge ID that any remaining polygon still uses.
        for (Polygon p : polygons) {
            for (EdgeRef ref : p.edgeRefs) {
                activeEdgeIds.add(ref.edge.id);
            }
        }
        // bounds and boundaryRings are reset right before the edge map is passed, with
        // activeEdgeIds, to MapUtils.removeIfW.
        bounds[0] = Float.MAX_VALUE;
        bounds[1] = Float.MAX_VALUE;
        bounds[2] = -Float.MAX_VALUE;
        bounds[3] = -Float.MAX_VALUE;
        boundaryRings.clear();

        MapUtils.removeIfW(edges.entrySet(), new BoundsCollector(this, activeEdgeIds));

        long elapsed = System.currentTimeMillis() - t0;
        com.badlogic.gdx.backends.android.b_2 log = AppSupport.platformConfig;
        // The tag records whether tracker data or the row scan found the neighbours.
        String method = useFastPath ? " [INDEXED]" : " [FALLBACK]";
        Align.logWithSuffix(new StringBuilder("Partial rebuild in ").append(elapsed).append("ms for ").append(dirty.size())
            .append(" affected + ").append(adjacentEmpty.size()).append(" neighbors. Total: ")
            .append(edges.size()).append(" edges, ").append(polygons.size()).append(" polygons, ")
            .append(newEdgeIds.size()).append(" new edges"), method, log, "MapTopology");
        return newEdgeIds;
    }

    /**
     * Converts grid corners to float pairs without flipping y; the flip happens later in
     * toFlippedFloatArray.
     */
    public static ArrayList<float[]> toFloatPairs(ArrayList<int[]> cpts) {
        ArrayList<float[]> fpts = new ArrayList<>(cpts.size());
        for (int[] v : cpts) fpts.add(new float[]{v[0], v[1]});
        return fpts;
    }

    /**
     * A new list with the same point arrays in reverse order; the arrays are shared, not copied.
     */
    public static ArrayList<float[]> reversePoints(ArrayList<float[]> pts) {
        ArrayList<float[]> rev = new ArrayList<>(pts.size());
        for (int t = pts.size() - 1; t >= 0; t--) rev.add(pts.get(t));
        return rev;
    }

    /**
     * Reverses whole x,y pairs. Example: [1,2,3,4,5,6] becomes [5,6,3,4,1,2]; an odd trailing
     * value is left as 0 in the result.
     */
    public static float[] reverseFloatPairs(float[] pts) {
        int total = pts.length;
        float[] rev = new float[total];
        int count = total / 2;
        for (int i = 0; i < count; i++) {
            int a = i * 2;
            int b = (count - 1 - i) * 2;
            rev[a]     = pts[b];
            rev[a + 1] = pts[b + 1];
        }
        return rev;
    }

    /** Convert [x, y] pairs to a flat array, flipping y against the map height. */
    public static float[] toFlippedFloatArray(ArrayList<float[]> fpts, int mH) {
        // Example: with mH 100, a grid y of 30 becomes 70, so world y grows upward.
        float[] arr = new float[fpts.size() * 2];
        for (int t = 0; t < fpts.size(); t++) {
            arr[t * 2] = fpts.get(t)[0];
            arr[t * 2 + 1] = mH - fpts.get(t)[1];
        }
        return arr;
    }

    // ==================== RENDER RINGS ====================
    /** Build render entries for all polygons with a valid ring and triangles, rebuilding dirty buffers on demand. */
    public final ArrayList<PolygonExtractor.ColoredPolygon> buildRenderPolygons() {
        // Rebuilds dirty polygons on demand and emits only those with a fill ring of at least
        // three points and at least one triangle.
        ArrayList<PolygonExtractor.ColoredPolygon> entries = new ArrayList<>();
        for (Polygon p : polygons) {
            // rebuildBuffers clears dirty and fills every buffer, so the later checks normally run
            // it at most once per polygon.
            if (p.dirty || p.fillOutline == null) p.rebuildBuffers();
            float[] ring = p.fillOutline;
            if (p.dirty || p.triangles == null) p.rebuildBuffers();
            short[] tris = p.triangles;
            // Skip degenerate polygons
            if (ring != null && ring.length >= 6 && tris != null && tris.length >= 3) {
                PolygonExtractor.ColoredPolygon ce = new PolygonExtractor.ColoredPolygon(p.polygonId, p.color, ring, tris, p.hole);
                if (p.dirty || p.innerOutline == null) p.rebuildBuffers();
                ce.innerOutline = p.innerOutline;
                if (p.dirty || p.outline == null) p.rebuildBuffers();
                ce.outline = p.outline;
                entries.add(ce);
            }
        }
        return entries;
    }

    /**
     * Implemented by TerritoryRenderer.PixelIndex, since partialRebuild assigns its trackers to this type;
     * partialRebuild calls it with the dirty colors and again with the full set of affected
     * colors.
     */
    public interface RebuildListener {
        void notifyAffected(Set<Integer> colors);
    }
}
