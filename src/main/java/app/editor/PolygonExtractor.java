/*
 * Turns a color-coded map image into one triangulated polygon per closed boundary of each color.
 * Pixels are packed into an int grid of RGB keys with a bounding box per color, then
 * collectBoundaryEdges emits directed unit edges around each color's pixels, and a walk links them
 * into closed contours whose points are labelled with the color across each edge. Contours are cut
 * into spans wherever that neighbor changes. A span shared by two colors is smoothed once, cached
 * under an order-independent key and reused reversed by the other side, so both polygons get
 * identical vertices along their common border. The outlines are then flipped to y-up,
 * triangulated and returned together with the grid.
 */
package app.editor;

import app.core.AppSupport;
import com.badlogic.gdx.graphics.Color;

import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.ShortArray;
import com.badlogic.gdx.graphics.Pixmap;
import geometry.Triangulator;
import ru.nortarex.david.cgs.game.GameSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static, and one call to extractPolygons does the whole job without keeping any
 * state between calls.
 */
public final class PolygonExtractor {

    // --- Public API ---

    public static ExtractionResult extractPolygons(String mapPath) {
        // Prepare tolerance (99 selects the automatic quality level)
        GameSettings settings = GameSettings.get();
        int quality = settings.graphicsQuality;
        // Any other quality value is passed straight through to simplificationTolerance. A larger
        // tolerance lets the final Douglas-Peucker pass drop more vertices.
        float tolerance = simplificationTolerance(quality == 99 ? settings.graphicsCustomBase : quality);

        int[][] grid = null;
        int width = 0;
        int height = 0;
        HashMap<Integer, Color> colorIndex = null;
        IntMap<Color> foundColors = null;
        IntMap<int[]> colorBounds = null;

        Pixmap mapPixmap = new Pixmap(ScenarioFileResolver.resolveFile(mapPath));
        // Mobile optimization: Downscale if large
        Pixmap raw = mapPixmap;
        // Both pixmap dimensions are halved with integer division, so an odd size loses its last
        // pixel (3001 becomes 1500). Every later coordinate, including the returned grid, is in
        // the reduced size.
        if (shouldDownscale(raw.getWidth(), mapPath)) {
            int scale = 2;
            int nw = raw.getWidth() / scale;
            int nh = raw.getHeight() / scale;

            AppSupport.platformConfig.log("PolygonExtractor",
                "Mobile memory optimization: scaling map from " + raw.getWidth() + "x" + raw.getHeight() + " to " + nw + "x" + nh);

            Pixmap downscaled = new Pixmap(nw, nh, mapPixmap.getFormat());
            // The nearest-neighbour mode is set before drawing so the scaled copy keeps source
            // colors rather than mixing them. Blended colors would otherwise appear as extra
            // regions.
            downscaled.setFilter(Pixmap.Filter.NearestNeighbour);
            // Use drawPixmap to scale down
            downscaled.drawPixmap(mapPixmap, 0, 0, raw.getWidth(), raw.getHeight(), 0, 0, nw, nh);
            
            // The source is released as soon as its copy exists, and mapPixmap is repointed so the
            // finally block below disposes the downscaled copy instead.
            mapPixmap.dispose();
            mapPixmap = downscaled;
        }
        try {
            Pixmap pixmap = mapPixmap;
            width = pixmap.getWidth();
            height = pixmap.getHeight();
            AppSupport.platformConfig.log("PolygonExtractor", "Extract All: " + width + "x" + height);
            // The grid is indexed [y][x], and each cell ends up as either a packed RGB key or -1
            // for background.
            grid = new int[height][width];
            foundColors = new IntMap();
            colorIndex = new HashMap<>();
            colorBounds = new IntMap();
            int lastColor = -1;
            int[] lastRegionBox = null;

            // Phase 1: Build Grid and per-color bounding boxes
            for (int y = 0; y < height; ++y) {
                for (int x = 0; x < width; ++x) {
                    int pixel = pixmap.getPixel(x, y);
                    int r = (pixel >>> 24) & 255;
                    int g = (pixel >>> 16) & 255;
                    int b = (pixel >>> 8) & 255;
                    int a = pixel & 255;

                    // Nearly transparent pixels (alpha under 10) and near-white ones count as
                    // background and belong to no region. They still serve as the -1 neighbor
                    // label for adjacent regions.
                    if (a < 10 || (r >= 250 && g >= 250 && b >= 250)) {
                        grid[y][x] = -1;
                        continue;
                    }

                    // Only RGB is kept, in 24 bits, so the key is never negative and cannot clash
                    // with the -1 marker; for example r=255, g=0, b=128 gives 0xFF0080. Pixels
                    // that differ only in alpha share a key.
                    int key = (r << 16) | (g << 8) | b;
                    grid[y][x] = key;

                    // A run of same-colored pixels reuses lastRegionBox without a map lookup. The
                    // cache carries over row ends, which is harmless because it still holds that
                    // color's box.
                    if (key != lastColor) {
                        lastRegionBox = colorBounds.get(key);
                        if (lastRegionBox == null) {
                            Color col = new Color(r / 255f, g / 255f, b / 255f, 1f);
                            foundColors.put(key, col);
                            colorIndex.put(key, col);
                            // The box is {minX, minY, maxX, maxY}. minY never needs updating: rows
                            // are scanned top to bottom, so the first pixel found has the smallest
                            // y.
                            lastRegionBox = new int[]{x, y, x, y};
                            colorBounds.put(key, lastRegionBox);
                        }
                        lastColor = key;
                    }

                    if (x < lastRegionBox[0]) lastRegionBox[0] = x;
                    if (x > lastRegionBox[2]) lastRegionBox[2] = x;
                    // y only grows during the scan, so the current row is always the largest seen
                    // for this color.
                    lastRegionBox[3] = y;
                }
            }
        } finally {
            mapPixmap.dispose();
        }

        // Phase 2: Extract Contours (Exact Pixel Boundaries)
        Map<Integer, List<Contour>> contoursPerColor = new LinkedHashMap<>();

        // Every found color also has a box, because both maps are filled together; the full-grid
        // branch below only covers a missing box.
        IntMap.Entries colorEntries = foundColors.entries();
        while (colorEntries.hasNext()) {
            IntMap.Entry entry = colorEntries.next();
            int colorKey = entry.key;
            
            // Scan only the color's bounding box when it is known
            int[] bounds = colorBounds.get(colorKey);
            List<BoundaryEdge> edges;
            if (bounds != null) {
                edges = collectBoundaryEdges(grid, width, height, colorKey, bounds[0], bounds[1], bounds[2], bounds[3]);
            } else {
                edges = collectBoundaryEdges(grid, width, height, colorKey, 0, 0, width - 1, height - 1);
            }

            if (edges.isEmpty()) continue;

            // Edges are indexed by their start vertex, packed as x in the high 32 bits and y in
            // the low 32. This lets the walk find which edges leave the point it has just reached.
            HashMap<Long, List<BoundaryEdge>> adj = new HashMap<Long, List<BoundaryEdge>>();
            for (BoundaryEdge e : edges) {
                long u = ((long) e.x1 << 32) | (e.y1 & 0xFFFFFFFFL);
                adj.computeIfAbsent(u, k -> new ArrayList<BoundaryEdge>(2)).add(e);
            }

            ArrayList<Contour> colorContours = new ArrayList<>();
            boolean[] visited = new boolean[edges.size()];

            // Index edges for fast lookup
            HashMap<BoundaryEdge, Integer> edgeIndices = new HashMap<>();
            for (int i = 0; i < edges.size(); i++) edgeIndices.put(edges.get(i), i);

            // Each edge not yet consumed starts a new contour, so a color with separate areas or
            // holes yields several contours. Visited marks are never reset, so each edge lies on
            // at most one contour.
            for (int i = 0; i < edges.size(); i++) {
                if (visited[i]) continue;

                ArrayList<int[]> pathRaw = new ArrayList<int[]>();
                ArrayList<Integer> neighborPath = new ArrayList<Integer>();
                BoundaryEdge start = edges.get(i);
                visited[i] = true;

                int startX = start.x1;
                int startY = start.y1;
                // points and labels grow in step: the label at index i is the neighbor of the edge
                // that leaves point i.
                pathRaw.add(new int[]{startX, startY});
                neighborPath.add(start.neighbor);

                int cx = start.x1;
                int cy = start.y1;
                int nx = start.x2;
                int ny = start.y2;

                // Use a larger margin for potentially complex paths
                int margin = edges.size() + 10;
                int safetyCounter = 0;

                while (safetyCounter++ < margin) {
                    // Reaching the first point closes the contour. That point is not added again,
                    // so the list wraps implicitly.
                    if (nx == startX && ny == startY) break;
                    pathRaw.add(new int[]{nx, ny});

                    long v = ((long) nx << 32) | (ny & 0xFFFFFFFFL);
                    List<BoundaryEdge> nextOutEdges = adj.get(v);
                    if (nextOutEdges == null) break;

                    BoundaryEdge bestB = null;
                    int bestBIdx = -1;
                    int dx1 = nx - cx;
                    int dy1 = ny - cy;

                    double bestAngleScore = -1.0;

                    // Where two diagonal pixels of this color touch, two unused edges can leave
                    // the same point, and the score decides which one the walk follows.
                    for (BoundaryEdge cand : nextOutEdges) {
                        Integer cIdx = edgeIndices.get(cand);
                        if (cIdx == null || visited[cIdx]) continue;

                        int dx2 = cand.x2 - nx;
                        int dy2 = cand.y2 - ny;

                        // Turn choice (Prefer Right Turn / Outer Boundary)
                        double cross = (double) dx1 * dy2 - (double) dy1 * dx2;
                        double dot = (double) dx1 * dx2 + (double) dy1 * dy2;
                        
                        // Example coming along a top edge (dx1=1, dy1=0): a candidate going (0,1)
                        // gives cross 1 and score 3; going (1,0) gives dot 1 and score 2; going
                        // (0,-1) gives cross -1 and score 1. A reversal (-1,0) scores 0, which
                        // still beats the initial -1. On ties the earlier candidate is kept.
                        double score = 0;
                        if (cross > 0.5) score = 3;       // Right turn (Outer edges)
                        else if (dot > 0.5) score = 2;     // Straight
                        else if (cross < -0.5) score = 1;  // Left turn
                        
                        if (score > bestAngleScore) {
                            bestAngleScore = score;
                            bestB = cand;
                            bestBIdx = cIdx;
                        }
                    }
                    
                    if (bestB == null) break;
                    neighborPath.add(bestB.neighbor);
                    visited[bestBIdx] = true;
                    cx = nx;
                    cy = ny;
                    nx = bestB.x2;
                    ny = bestB.y2;
                }

                // Paths of fewer than three points cannot enclose area and are discarded.
                if (pathRaw.size() >= 3) {
                    Contour c = new Contour();
                    c.points = pathRaw;
                    c.labels = neighborPath;
                    colorContours.add(c);
                }
            }
            // Colors without any kept contour get no entry, and phase 3 skips them.
            if (!colorContours.isEmpty()) {
                contoursPerColor.put(colorKey, colorContours);
            }
        }

        // Phase 3: Process and Splitting
        HashMap<String, List<float[]>> segmentSimplifyCache = new HashMap<>();

        ArrayList<ColoredPolygon> polygons = new ArrayList<ColoredPolygon>();
        Triangulator triangulator = new Triangulator();

        IntMap.Entries polygonEntries = foundColors.entries();
        while (polygonEntries.hasNext()) {
            IntMap.Entry entry = polygonEntries.next();
            int colorKey = entry.key;
            Color color = (Color) entry.value;
            List<Contour> contours = contoursPerColor.get(colorKey);
            if (contours == null) continue;

            for (Contour contour : contours) {
                if (contour.points.size() < 3) continue;

                // Signed area check before splitting
                ArrayList<int[]> rawPts = contour.points;
                int n = rawPts.size();
                float area = 0;
                if (n >= 3) {
                    for (int i = 0; i < n; i++) {
                        int[] p1 = rawPts.get(i);
                        int[] p2 = rawPts.get((i + 1) % n);
                        // Shoelace sum over the wrapped point list. A lone pixel walks
                        // (0,0),(1,0),(1,1),(0,1) and sums 0+1+1+0=2, giving area 1, so the check
                        // below drops it; any contour enclosing under two pixels is discarded.
                        area += (float) p1[0] * p2[1] - (float) p2[0] * p1[1];
                    }
                    area *= 0.5f;
                }
                if (Math.abs(area) < 2.0f) continue;

                boolean outer = area > 0;

                // --- PATH SPLITTING ---
                // Split the path into segments by neighboring color
                ArrayList<int[]> rawPtsCurrent = contour.points;
                int currentN = rawPtsCurrent.size();
                List<PathSpan> splitPaths;
                // Contours under three points were skipped above, so currentN is at least 3 here.
                if (currentN != 0) {
                    ArrayList<PathSpan> spans = new ArrayList<>();
                    // Start at the first point where the neighbor changes
                    int anchorIdx = 0;
                    boolean hasNeighborChange = false;
                    for (int i = 0; i < currentN; i++) {
                        int lbl1 = contour.labels.get(i);
                        int lbl2 = contour.labels.get((i - 1 + currentN) % currentN);
                        if (lbl1 != lbl2) {
                            hasNeighborChange = true;
                            anchorIdx = i;
                            break;
                        }
                    }

                    if (!hasNeighborChange) {
                        // Single neighbor: anchor at the leftmost, then topmost point
                        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
                        // Choosing the anchor by position rather than by walk order makes the cut
                        // point independent of which edge the walk happened to start from.
                        for (int i = 0; i < currentN; i++) {
                            int[] pt = rawPtsCurrent.get(i);
                            if (pt[0] < minX || (pt[0] == minX && pt[1] < minY)) {
                                minX = pt[0];
                                minY = pt[1];
                                anchorIdx = i;
                            }
                        }
                    }

                    int currentLbl = contour.labels.get(anchorIdx);
                    int currentStart = anchorIdx;

                    for (int i = 1; i <= currentN; i++) {
                        int idx = (anchorIdx + i) % currentN;
                        // On the last pass the label is -999, and the i == currentN test forces
                        // the final span to be closed back at the anchor.
                        int lbl = (i < currentN) ? contour.labels.get(idx) : -999;

                        if (lbl != currentLbl || i == currentN) {
                            ArrayList<int[]> segmentPts = new ArrayList<>();
                            int endIdx = (i == currentN) ? anchorIdx % currentN : idx;
                            // Example with currentN=10, anchorIdx=2 and the label changing at
                            // index 5: the first span has currentStart 2, endIdx 5 and segLen 3,
                            // taking points 2 to 5. A last span starting at 8 ends at the anchor
                            // with segLen 4: points 8, 9, 0, 1, 2.
                            int segLen = (endIdx - currentStart + currentN) % currentN;
                            // When no label ever changed, the only span runs the whole loop with
                            // segLen equal to currentN, so the anchor appears at both ends.
                            if (i == currentN && currentStart == anchorIdx) segLen = currentN;
                            else if (segLen == 0) segLen = currentN;

                            // j <= segLen includes the end point, so neighboring spans share a
                            // vertex. The joining step below drops each span's last point so it is
                            // not doubled.
                            for (int j = 0; j <= segLen; j++) {
                                segmentPts.add(rawPtsCurrent.get((currentStart + j) % currentN));
                            }

                            EdgeKey cachekey = null;
                            boolean reversed = false;
                            // Borders with background or the image edge (label -1) get no key and
                            // are smoothed privately, since no other polygon shares them.
                            if (currentLbl != -1) {
                                cachekey = new EdgeKey(colorKey, currentLbl);
                                // The two colors on a border walk it in opposite directions.
                                // reversed marks the side with the larger key, which flips its
                                // points so that both sides present the same orientation.
                                reversed = colorKey > currentLbl;
                            }
                            PathSpan span = new PathSpan();
                            span.points = segmentPts;
                            span.edge = cachekey;
                            span.reversed = reversed;
                            spans.add(span);

                            currentLbl = lbl;
                            currentStart = idx;
                        }
                    }
                    splitPaths = spans;
                } else {
                    splitPaths = Collections.emptyList();
                }

                // --- SEAMLESS SMOOTHING & JOINING ---
                ArrayList<float[]> finalPolyOutline = new ArrayList<>();

                for (int si = 0; si < splitPaths.size(); si++) {
                    PathSpan sp = splitPaths.get(si);
                    ArrayList<int[]> segPts = sp.points;

                    ArrayList<float[]> segRaw = new ArrayList<>(segPts.size());
                    for (int[] pt : segPts) segRaw.add(new float[]{pt[0], pt[1]});

                    List<float[]> segSimplified;
                    if (sp.edge != null) {
                        boolean isReversed = sp.reversed;
                        ArrayList<int[]> fw = sp.points;
                        int[] actualStart = isReversed ? fw.get(fw.size() - 1) : fw.get(0);
                        int[] actualEnd = isReversed ? fw.get(0) : fw.get(fw.size() - 1);
                        // The cache name is built in the lower color's direction: both colors, the
                        // start and end points after undoing the reversal, and the point count.
                        // Both sides of one border span therefore produce the same string, while
                        // different spans between the same two colors stay apart.
                        String cn = sp.edge.low + ":" + sp.edge.high + ":" +
                                actualStart[0] + "," + actualStart[1] + "->" +
                                actualEnd[0] + "," + actualEnd[1] + "#" + fw.size();

                        segSimplified = segmentSimplifyCache.get(cn);
                        if (segSimplified == null) {
                            // The cache always holds the result in the lower-key direction; the
                            // larger-key side flips before smoothing and flips the result back.
                            // reversePath returns a new list, so the cached list itself is never
                            // reordered.
                            ArrayList<float[]> pathToSimp = isReversed ? reversePath(segRaw) : segRaw;
                            segSimplified = smoothPath(pathToSimp, tolerance);
                            segmentSimplifyCache.put(cn, segSimplified);
                            if (isReversed) segSimplified = reversePath(segSimplified);
                        } else if (isReversed) {
                            segSimplified = reversePath(segSimplified);
                        }
                    } else {
                        segSimplified = smoothPath(segRaw, tolerance);
                    }

                    // Each span's last point is the next span's first, so it is skipped here.
                    // After the final span, the anchor that was added first is likewise not
                    // repeated.
                    for (int i = 0; i < segSimplified.size() - 1; i++) {
                        finalPolyOutline.add(segSimplified.get(i));
                    }
                }

                // Smoothing can collapse a small contour to fewer than three vertices, which
                // cannot be triangulated.
                if (finalPolyOutline.size() < 3) continue;

                // Coordinates are interleaved as x,y pairs. They lie on pixel corners, so they
                // range over 0..width and 0..height.
                float[] finalPoly = new float[finalPolyOutline.size() * 2];
                for (int i = 0; i < finalPolyOutline.size(); i++) {
                    finalPoly[i * 2] = finalPolyOutline.get(i)[0];
                    finalPoly[i * 2 + 1] = height - finalPolyOutline.get(i)[1]; // Screen Y -> GDX Y
                }

                try {
                    // triangles.size counts indices, three per triangle, so at least three means
                    // at least one triangle. A polygon the triangulator rejects with an exception
                    // is silently left out.
                    ShortArray triangles = triangulator.triangulate(finalPoly);
                    int count = triangles.size;
                    if (count >= 3) {
                        short[] tris = new short[count];
                        for (int i = 0; i < triangles.size; i++) {
                            tris[i] = triangles.get(i);
                        }
                        polygons.add(new ColoredPolygon(colorKey, color, finalPoly, tris, outer));
                    }
                } catch (Exception e) {
                }
            }
        }

        // The pixel grid is returned alongside the polygons, in the same possibly downscaled size
        // and y-down orientation as the scan.
        ExtractionResult result = new ExtractionResult();
        result.polygons = polygons;
        PixelGrid pixelGrid = new PixelGrid();
        result.grid = pixelGrid;
        pixelGrid.grid = grid;
        pixelGrid.width = width;
        pixelGrid.height = height;
        pixelGrid.colorIndex = colorIndex;
        return result;
    }

    // Simplification tolerance for a map quality level.
    public static float simplificationTolerance(int quality) {
        // A higher quality gives a smaller tolerance and keeps more vertices. Values outside the
        // listed cases, such as 1, fall through to 0.6.
        if (quality == 3) {
            return 0.12f;
        }
        if (quality == -1) {
            return 1.8f;
        }
        if (quality == 0) {
            return 1.0f;
        }
        if (quality == 2) {
            return 0.22f;
        }
        return 0.6f;
    }

    // --- Helpers ---

    // Collect all pixel-boundary edges for a given color region.
    // The boundary follows the EXTERNAL edges of those pixels.
    public static ArrayList<BoundaryEdge> collectBoundaryEdges(int[][] grid, int width, int height, int color, int x1, int y1, int x2, int y2) {
        // Edges are directed so the region's pixel always lies on their right-hand side when y
        // points down, which gives every closed walk a consistent turning sense. A lone pixel
        // emits four edges forming a square. The box passed in must lie within the grid.
        ArrayList<BoundaryEdge> edges = new ArrayList<>();
        for (int y = y1; y <= y2; ++y) {
            for (int x = x1; x <= x2; ++x) {
                if (grid[y][x] != color) continue;

                // Look up neighbors
                int nTop = (y == 0) ? -1 : grid[y - 1][x];
                int nBottom = (y == height - 1) ? -1 : grid[y + 1][x];
                int nLeft = (x == 0) ? -1 : grid[y][x - 1];
                int nRight = (x == width - 1) ? -1 : grid[y][x + 1];

                // Top edge: (x, y) -> (x+1, y)
                if (y == 0 || grid[y - 1][x] != color)
                    edges.add(new BoundaryEdge(x, y, x + 1, y, nTop));
                // Bottom edge: (x+1, y+1) -> (x, y+1)
                if (y == height - 1 || grid[y + 1][x] != color)
                    edges.add(new BoundaryEdge(x + 1, y + 1, x, y + 1, nBottom));
                // Left edge: (x, y+1) -> (x, y)
                if (x == 0 || grid[y][x - 1] != color)
                    edges.add(new BoundaryEdge(x, y + 1, x, y, nLeft));
                // Right edge: (x+1, y) -> (x+1, y+1)
                if (x == width - 1 || grid[y][x + 1] != color)
                    edges.add(new BoundaryEdge(x + 1, y, x + 1, y + 1, nRight));
            }
        }
        return edges;
    }

    // Perpendicular distance from a point to a line segment.
    public static float perpendicularDistance(float[] point, float[] lineStart, float[] lineEnd) {
        // The projection t is clamped to [0,1], so this is the distance to the segment, not the
        // infinite line. For segment (0,0)-(2,0), point (1,1) projects at t=0.5 and is 1 away;
        // point (3,0) clamps to t=1 and is also 1 away.
        float dx = lineEnd[0] - lineStart[0];
        float dy = lineEnd[1] - lineStart[1];
        float lenSq = dx * dx + dy * dy;
        // A segment whose squared length is under 0.0001 is treated as a single point, which
        // avoids dividing by a near-zero length.
        if (lenSq < 0.0001f) {
            float ex = point[0] - lineStart[0];
            float ey = point[1] - lineStart[1];
            return (float) Math.sqrt(ex * ex + ey * ey);
        }
        float t = Math.max(0, Math.min(1, ((point[0] - lineStart[0]) * dx + (point[1] - lineStart[1]) * dy) / lenSq));
        float px = lineStart[0] + t * dx;
        float py = lineStart[1] + t * dy;
        float ex = point[0] - px;
        float ey = point[1] - py;
        return (float) Math.sqrt(ex * ex + ey * ey);
    }

    // Simplify a path using the Douglas-Peucker algorithm.
    public static ArrayList<float[]> simplifyPath(ArrayList<float[]> pts, float tol) {
        // Paths of two or fewer points are returned as a new list holding the same points.
        if (pts.size() <= 2) return new ArrayList<>(pts);
        float[] start = pts.get(0);
        float[] end = pts.get(pts.size() - 1);
        float maxDist = 0;
        int maxIdx = 0;
        for (int i = 1; i < pts.size() - 1; i++) {
            float d = perpendicularDistance(pts.get(i), start, end);
            if (d > maxDist) { maxDist = d; maxIdx = i; }
        }
        // The farthest point beyond tol is kept and both halves are simplified recursively; that
        // point ends the left half and starts the right, so the right half's first point is
        // skipped when joining. Otherwise only the endpoints survive. The float[] points are
        // shared, not copied.
        if (maxDist > tol) {
            ArrayList<float[]> left = simplifyPath(new ArrayList<>(pts.subList(0, maxIdx + 1)), tol);
            ArrayList<float[]> right = simplifyPath(new ArrayList<>(pts.subList(maxIdx, pts.size())), tol);
            ArrayList<float[]> res = new ArrayList<>(left);
            for (int i = 1; i < right.size(); i++) res.add(right.get(i));
            return res;
        } else {
            ArrayList<float[]> res = new ArrayList<>();
            res.add(start);
            res.add(end);
            return res;
        }
    }

    // Reverse a float-coordinate path.
    public static ArrayList<float[]> reversePath(List<float[]> path) {
        // Only the list order is new: the same float[] points are placed in it, and the input list
        // is left unchanged.
        ArrayList<float[]> res = new ArrayList<>(path.size());
        for (int i = path.size() - 1; i >= 0; i--) res.add(path.get(i));
        return res;
    }

    // Smooth a float-coordinate path.
    public static ArrayList<float[]> smoothPath(ArrayList<float[]> path, float simplificationTolerance) {
        // A greedy pass first replaces runs of points with longer chords, then Douglas-Peucker
        // runs on the result with the given tolerance. The 1.2 chord limit is fixed and does not
        // depend on that tolerance.
        ArrayList<float[]> result = null;
        if (path.size() <= 2) {
            result = new ArrayList<>(path);
        } else {
            ArrayList<float[]> res = new ArrayList<>();
            res.add(path.get(0));
            int n = path.size();
            int i = 0;
            while (i < n - 1) {
                // best starts at i+1, so each pass advances at least one point, and the last point
                // of the path is always kept.
                int best = i + 1;
                boolean posX = false, negX = false, posY = false, negY = false;
                // Example: for the staircase (0,0),(1,0),(1,1),(2,1),(2,2), no step reverses on
                // either axis and the corners lie about 0.71 from the diagonal. The whole run
                // therefore becomes the single chord (0,0)-(2,2).
                for (int j = i + 1; j < n; j++) {
                    float dx = path.get(j)[0] - path.get(j - 1)[0];
                    float dy = path.get(j)[1] - path.get(j - 1)[1];
                    if (dx > 0.01f) posX = true;
                    if (dx < -0.01f) negX = true;
                    if (dy > 0.01f) posY = true;
                    if (dy < -0.01f) negY = true;
                    // A run that moves both ways on one axis folds back on itself, so the
                    // extension stops there.
                    if ((posX && negX) || (posY && negY)) break;
                    float[] A = path.get(i);
                    float[] B = path.get(j);
                    boolean ok = true;
                    for (int k = i + 1; k < j; k++) {
                        if (perpendicularDistance(path.get(k), A, B) > 1.2f) {
                            ok = false;
                            break;
                        }
                    }
                    if (!ok) break;
                    best = j;
                }
                res.add(path.get(best));
                i = best;
            }
            result = simplifyPath(res, simplificationTolerance);
        }
        return result;
    }

    public static boolean shouldDownscale(int width, String mapPath) {
        // Returns false when platformConfig is null or width is under 1500. It also returns false
        // when the name ScenarioData.getFileName gives for the map's directory (up to and
        // including the last slash, with backslashes turned into slashes) is in
        // mobileScenarioNames. A null path skips that check.
        if (AppSupport.platformConfig == null || width < 1500) return false;
        
        String root = ScenarioFileResolver.scenariosRoot;
        if (mapPath != null) {
            String p = mapPath.replace('\\', '/');
            int lastSlash = p.lastIndexOf('/');
            String dir = (lastSlash >= 0) ? p.substring(0, lastSlash + 1) : "";
            String folderName = ScenarioData.getFileName(dir);

            if (folderName != null && ScenarioFileResolver.mobileScenarioNames.contains(folderName)) {
                return false;
            }
        }
        return true;
    }

    // --- Data types ---

    public static final class ColoredPolygon {
        /**
         * The constructor does not set this, so it stays null until other code assigns it.
         */
        public float[] scaledPoints;
        /**
         * The packed RGB key of the region's color.
         */
        public final int id;
        public final Color color;
        /**
         * Starts as a copy of color, so it can be changed without altering color.
         */
        public Color fillColor;
        public final float[] originalPoints;   // raw vertices
        public final short[] triangles;    // indices into points array
        /**
         * Begins as the same array as originalPoints. It is not final and can be repointed while
         * originalPoints keeps its reference.
         */
        public float[] points;
        /**
         * Taken from the sign of the contour's shoelace sum: true when that sum is positive.
         */
        public final boolean outer;
        /** Outlines a topology attaches for border drawing: the reduced ring and the smoothed one. */
        public float[] innerOutline;
        public float[] outline;

        public ColoredPolygon(int id, Color color,
                       float[] points, short[] triangles, boolean outer) {
            this.id = id;
            this.color = color;
            this.fillColor = new Color(color);
            this.originalPoints = points;
            this.triangles = triangles;
            this.points = points;
            this.outer = outer;
        }
    }

    public static final class PixelGrid {
        /**
         * Indexed [y][x]; each cell holds a packed RGB key, or -1 for background.
         */
        public int[][] grid;
        public int width;
        public int height;
        /**
         * Maps each packed key found in the grid to its Color.
         */
        public HashMap<Integer, Color> colorIndex;
    }

    /**
     * A directed edge in the pixel-boundary graph.
     * Tracks the ID of the neighboring color region.
     */
    public static final class BoundaryEdge {
        /**
         * Endpoints lie on pixel corners, and the region's pixel is on the right-hand side when y
         * points down.
         */
        public final int x1, y1, x2, y2;
        /**
         * The grid value of the pixel across the edge, or -1 at the image border.
         */
        public final int neighbor;

        public BoundaryEdge(int x1, int y1, int x2, int y2, int neighbor) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.neighbor = neighbor;
        }
    }

    public static final class Contour {
        /**
         * Corner points of a walk; the start is not repeated at the end.
         */
        public ArrayList<int[]> points;
        /**
         * Parallel to points: entry i is the neighbor label of the edge leaving point i.
         */
        public ArrayList<Integer> labels;
    }

    public static final class PathSpan {
        /**
         * Consecutive contour points including both ends, so adjacent spans share one vertex.
         */
        public ArrayList<int[]> points;
        /**
         * Null when the neighbor is -1; otherwise holds the pair of colors on this border.
         */
        public EdgeKey edge;
        /**
         * True when this polygon's key is the larger of the pair, so its points run opposite to
         * the cached direction.
         */
        public boolean reversed;
    }

    public static final class EdgeKey {
        public final int low;
        public final int high;

        /**
         * The pair is ordered, so EdgeKey(5, 3) equals EdgeKey(3, 5), both having low 3 and high
         * 5.
         */
        public EdgeKey(int a, int b) {
            if (a <= b) { low = a; high = b; }
            else        { low = b; high = a; }
        }

        @Override public final boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof EdgeKey)) return false;
            EdgeKey k = (EdgeKey) o;
            return low == k.low && high == k.high;
        }

        @Override public final int hashCode() {
            // Consistent with equals; an overflow here only wraps the int.
            return 31 * low + high;
        }
    }

    public static final class ExtractionResult {
        /**
         * One entry per contour that passed the area, size and triangulation checks.
         */
        public ArrayList<ColoredPolygon> polygons;
        public PixelGrid grid;
    }
}
