/*
 * Draws the road network between cities as curved ribbons, plus dust particles where roads are
 * still growing. Each visible edge gets a wobbly seven-point path, which is fitted to a spline and
 * expanded into 19 nodes of vertex data; the data is cached per edge in a Segment and rebuilt only
 * when its endpoints, width or style change. Finished edges are packed into shared static meshes,
 * rebuilt only when that set changes. Edges still animating go into a separate 24-edge mesh and
 * are drawn one at a time, with the shader clipping each to its current length. If the road shader
 * fails to compile, drawLegacy redraws every edge each frame through an immediate-mode batch
 * instead.
 */
package app.editor;

import app.core.Platform;
import app.editor.Easing;
import app.core.AnimBuffer;
import app.core.DailyLongHistory;
import com.badlogic.gdx.utils.IntArray;
import app.effects.SplineTrail;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.OrthographicCamera;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ru.nortarex.david.cgs.game.CityManager;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.UpgradeIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class RoadRenderer {

    /**
     * Rows are indexed by the road style, clamped to 0..4. The light shade colours the narrow core
     * ribbon, drawn second.
     */
    public static final float[][] LIGHT_SHADES = {
        {0.62f, 0.54f, 0.41f},
        {0.63f, 0.54f, 0.40f},
        {0.73f, 0.66f, 0.54f},
        {0.44f, 0.42f, 0.39f},
        {0.36f, 0.37f, 0.40f},
    };
    /**
     * Same row order as LIGHT_SHADES. The dark shade colours the wider outline ribbon, which is
     * drawn first so that the core sits on top of it.
     */
    public static final float[][] DARK_SHADES = {
        {0.27f, 0.23f, 0.16f},
        {0.28f, 0.23f, 0.16f},
        {0.33f, 0.27f, 0.20f},
        {0.17f, 0.16f, 0.15f},
        {0.15f, 0.15f, 0.17f},
    };

    /**
     * Shared scratch spline. buildQuads overwrites the quad and normal arrays that putGlowQuads
     * and putQuads read next, so fitting, building and vertex writing for one edge must stay
     * together.
     */
    public final SplineTrail strand = new SplineTrail();
    /**
     * Scratch output of wobblePath: seven sampled points per edge, reused for every edge.
     */
    public final float[] pathX = new float[7];
    public final float[] pathY = new float[7];
    /**
     * Per-frame cache of railroadBonus results keyed by coalition id. It is cleared at the start
     * of each draw so that upgrade changes show up on the next frame.
     */
    public final AnimBuffer bonusCache = new AnimBuffer();
    /**
     * Created lazily, only when the fallback drawing path is taken.
     */
    public ShapeRenderer batch;

    /**
     * Indexed by edge index. A slot stays null until that edge is first seen on screen, and the
     * array grows by at least doubling.
     */
    public Segment[] segments = new Segment[0];
    /**
     * Count of non-null entries in segments. It drives the eviction pass once it exceeds 1024.
     */
    public int segmentCount;
    public boolean[] keepFlags = new boolean[0];
    /**
     * Edges still growing this frame, at most 24 to match the capacity of the fast mesh.
     */
    public final IntArray fastList = new IntArray();

    /**
     * Zero until the first draw, which makes that first frame's dt come out as 1 second.
     */
    public long lastTimeNanos;
    /**
     * Edges drawn from the static meshes this frame. Compared with lastRegularIndices to decide
     * whether the meshes need new vertex data.
     */
    public final IntArray regularIndices = new IntArray();
    public final IntArray lastRegularIndices = new IntArray();
    public int lastMode = -1;
    /**
     * Forces a static mesh upload on the next draw even when nothing else changed; set again by
     * clearMeshes.
     */
    public boolean meshDirty = true;
    /**
     * Static meshes, each holding up to perMesh edges; meshCounts holds the number of edges
     * actually filled in each.
     */
    public final ArrayList<Mesh> meshes = new ArrayList<>();
    public final IntArray meshCounts = new IntArray();
    /**
     * Vertices per edge that the static meshes were built for, or -1 when none exist. A change of
     * style that toggles the decoration strip forces a rebuild.
     */
    public int batchStride = -1;
    public float[] batchVertices = new float[0];

    /**
     * Separate mesh for up to 24 growing edges, rebuilt only when its per-edge vertex count
     * changes.
     */
    public Mesh mesh;
    public float[] meshVertices = new float[0];

    /**
     * Growth progress values, kept parallel to fastList by index.
     */
    public final DailyLongHistory fastDecay = new DailyLongHistory();
    /**
     * Holds the previous frame's fastList, so that edges which just started or just finished
     * growing can be detected.
     */
    public final IntArray spawnList = new IntArray();
    /**
     * Tip position followed by the unit direction along the path, for the growing edge processed
     * last.
     */
    public final float[] pointOut = new float[4];
    public int fastStride = -1;

    public final ParticleSystem particles = new ParticleSystem();

    /**
     * Compiled on the first draw. shaderFailed stops further compile attempts after one failure.
     */
    public ShaderProgram shader;
    public boolean shaderFailed;

    /**
     * Culls edges to the view, refreshes cached Segments, splits visible edges into static and
     * growing sets, updates the static meshes, spawns dust particles, then renders the static
     * meshes followed by each growing edge with a clip range.
     */
    public final void draw(OrthographicCamera camera, RoadNetwork network, CityManager cities,
                           float zoom, float worldHeight) {
        if (network == null || cities == null || network.edgeCount == 0) return;
        // Roads fade out with camera zoom; below an alpha of 0.02 nothing is drawn at all.
        float alpha = CityGrid.zoomAlpha(camera.zoom) * 1f;
        if (alpha <= 0.02f) return;

        if (shader == null) {
            if (!shaderFailed) {
                ShaderProgram program = new ShaderProgram(VERT, FRAG);
                if (program.isCompiled()) {
                    shader = program;
                } else {
                    Platform.app.log("RoadRenderer",
                        "Road shader failed, drawing the old way:\n" + program.getLog());
                    program.dispose();
                    shaderFailed = true;
                }
            }
            // Covers both the failure just now and failures on earlier frames, so the fallback
            // runs every frame once shaderFailed is set.
            if (shader == null) {
                // Fallback: immediate-mode drawing without the road shader
                if (batch == null) batch = new ShapeRenderer();
                batch.setProjectionMatrix(camera.combined);
                Platform.gl.glEnable(GL20.GL_BLEND);
                // end runs in finally so that an exception inside drawLegacy cannot leave the
                // batch begun.
                batch.begin(ShapeRenderer.ShapeType.Filled);
                try {
                    drawLegacy(batch, camera, network, cities, zoom, worldHeight);
                } finally {
                    batch.end();
                }
                return;
            }
        }
        // Clamped so that it always indexes the five-row shade tables. Style 3 adds chip marks,
        // and style 4 adds a dashed centre line.
        int mode = Math.min(Math.max(UpgradeIndex.roadStyle(), 0), 4);
        boolean roughMode = mode == 3;
        boolean ornamentMode = mode >= 3;

        List<MapNode> list = cities.cities;
        // Visible world rectangle. The 80 * zoom margin keeps edges whose curve bulges slightly
        // into view from being culled early.
        float halfW = camera.viewportWidth * camera.zoom * 0.5f;
        float halfH = camera.viewportHeight * camera.zoom * 0.5f;
        float minX = camera.position.x - halfW;
        float maxX = camera.position.x + halfW;
        float minY = camera.position.y - halfH;
        float maxY = camera.position.y + halfH;
        float margin = 80f * zoom;

        GameState state = GameState.current;
        bonusCache.clear();

        int edgeCount = network.edgeCount;
        // Grows to the edge count or double the old length, whichever is larger, keeping the
        // Segments that are already cached.
        if (segments.length < edgeCount) {
            segments = Arrays.copyOf(segments, Math.max(edgeCount, segments.length * 2));
        }
        long now = System.nanoTime();
        // dt is seconds since the last draw. The first call yields 1, which is over the 0.25 spawn
        // limit, so no particles spawn on that frame.
        float dt = lastTimeNanos == 0L ? 1f : (now - lastTimeNanos) / 1_000_000_000f;
        lastTimeNanos = now;
        // While the network's animation is running, individual edges may still be growing.
        boolean animating = now < network.finishTime;

        fastList.size = 0;
        fastDecay.size = 0;
        regularIndices.size = 0;
        boolean segmentsChanged = false;
        for (int e = 0; e < edgeCount; e++) {
            int fromCity = network.edgeFrom[e];
            int toCity = network.edgeTo[e];
            // Edges whose endpoint index is past the current city list are skipped rather than
            // read out of bounds.
            if (fromCity >= list.size() || toCity >= list.size()) continue;
            MapNode a = list.get(fromCity);
            MapNode b = list.get(toCity);
            float fax = a.x;
            // City y is flipped against worldHeight into the camera's y-up space.
            float fay = worldHeight - a.y;
            float fbx = b.x;
            float fby = worldHeight - b.y;
            // Bounding-box test on the straight chord between the two cities, expanded by the
            // margin.
            if (Math.max(fax, fbx) < minX - margin || Math.min(fax, fbx) > maxX + margin) continue;
            if (Math.max(fay, fby) < minY - margin || Math.min(fay, fby) > maxY + margin) continue;

            // The weaker of the two coalitions' bonuses sets the road width.
            float bonus = Math.min(
                railroadBonus(state, cities, cities.coalitionIds[fromCity]),
                railroadBonus(state, cities, cities.coalitionIds[toCity]));
            // Width runs from 1.25 up to 4.15 when both the bonus and the edge weight are 1. For
            // example, bonus 0.5 and weight 1 give 1.25 + 2.9 * 0.725 ≈ 3.35. Split edges are 18%
            // thinner. There is no zoom factor here because the vertex shader scales offsets by
            // zoom.
            float width = 1.25f + 2.9f * (0.55f * bonus + 0.45f * network.edgeWeight[e]);
            if (network.edgeSplit[e]) width *= 0.82f;

            Segment segment = segments[e];
            if (segment == null) {
                segment = new Segment();
                segments[e] = segment;
                segmentCount++;
            }
            // Any change in endpoints, width or style invalidates the cached geometry and vertex
            // data for this edge.
            if (segment.fromIndex != fromCity || segment.toIndex != toCity || segment.fromX != fax
                || segment.fromY != fay || segment.toX != fbx || segment.toY != fby
                || segment.width != width || segment.kind != mode) {
                segment.fromIndex = fromCity;
                segment.toIndex = toCity;
                segment.fromX = fax;
                segment.fromY = fay;
                segment.toX = fbx;
                segment.toY = fby;
                segment.width = width;
                segment.kind = mode;

                // The seed depends only on the two city indices, so an edge keeps the same curve
                // on every rebuild.
                wobblePath(fax, fay, fbx, fby, fromCity * 733 + toCity, pathX, pathY, 7);
                segment.culled = strand.fitSpline(pathX, pathY, 7) < 2;
                if (!segment.culled) {
                    strand.buildQuads(1f, false);
                    // The cached arrays and the index layout assume exactly 19 nodes, so any other
                    // quad count hides the edge.
                    segment.culled = strand.quadCount != 19;
                }
                if (!segment.culled) {
                    for (int q = 0; q < 19; q++) {
                        segment.pathX[q] = strand.quadX[q];
                        segment.pathY[q] = strand.quadY[q];
                        segment.pathLength[q] = strand.cumulativeLength[q];
                    }
                    // Total path length, used as the end of the growth clip and of the tip
                    // interpolation.
                    segment.endHeight = segment.pathLength[18];

                    float[] light = LIGHT_SHADES[mode];
                    float[] dark = DARK_SHADES[mode];
                    float[] data = segment.vertices;
                    int pos = 0;
                    // Dark outline first: opaque out to 1.15 beyond the core, then feathered over
                    // one more unit. The light core follows, feathering over 0.6. Each call writes
                    // 19 * 4 vertices of 7 floats.
                    pos = putGlowQuads(data, pos, width, 1.15f, 1f, dark, 0.85f);
                    pos = putGlowQuads(data, pos, width, 0f, 0.6f, light, 1f);
                    // The decoration strip goes after the 152 ribbon vertices, which is where
                    // buildMesh expects it. Its pattern value selects the shader's chip mode (2 +
                    // chip width) or dash mode (1).
                    if (roughMode) {
                        float chipWidth = Math.max(0.8f, 0.22f * width);
                        putQuads(data, pos, 0.85f * width, Color.toFloatBits(0.19f, 0.17f, 0.15f, 0.95f), chipWidth + 2f);
                    } else if (ornamentMode) {
                        putQuads(data, pos, 0.08f * width, Color.toFloatBits(0.88f, 0.84f, 0.62f, 0.75f), 1f);
                    }
                }
                segmentsChanged = true;
            }
            // A culled edge keeps its Segment, so the change test can skip it cheaply until its
            // inputs change again.
            if (segment.culled) continue;

            if (animating) {
                float p = network.progress(e, now);
                // Growing edges beyond the first 24 fall through to the static set and appear at
                // full length.
                if (p < 1f && fastList.size < 24) {
                    fastList.add(e);
                    fastDecay.add(p);
                    continue;
                }
            }
            regularIndices.add(e);
        }

        // Vertex data is uploaded only when some Segment changed, the style changed, a rebuild was
        // forced, or the set of static edges differs from last frame.
        boolean rebuild = segmentsChanged || meshDirty || mode != lastMode
            || !regularIndices.equals(lastRegularIndices);
        if (rebuild) {
            boolean glowPass = mode == 3 || mode == 4;
            // 152 vertices are two feathered ribbons of 19 × 4. Styles 3 and 4 add a 19 × 2 strip.
            // Indices are 648 (2 × 18 × 6 triangles) plus 108 (18 × 2 triangles), three indices
            // each.
            int batchVerts = 152 + (glowPass ? 38 : 0);
            int batchIndices = 648 + (glowPass ? 108 : 0);
            // Edges per mesh are limited so that all vertex numbers fit 16-bit indices: 65535 /
            // 152 gives 431 edges, and 65535 / 190 gives 344.
            int perMesh = Math.max(1, 65535 / batchVerts);

            if (batchStride != batchVerts) {
                clearMeshes();
                batchStride = batchVerts;
                batchVertices = new float[perMesh * batchVerts * 7];
            }
            // Number of meshes needed for the static edges. Existing meshes are never dropped
            // here; unused ones just get a count of 0.
            int needed = LayoutMath.chunkCount(regularIndices.size, perMesh, 1, perMesh);
            while (meshes.size() < needed) {
                meshes.add(buildMesh(perMesh, batchVerts, batchIndices, glowPass));
            }
            meshCounts.size = 0;
            int stride = batchVerts * 7;
            // Each mesh takes the next perMesh entries of regularIndices. Copies go through the
            // shared scratch array and are uploaded once per mesh.
            for (int m = 0; m < meshes.size(); m++) {
                int chunkStart = m * perMesh;
                int chunkEnd = Math.min(regularIndices.size, chunkStart + perMesh);
                int count = Math.max(0, chunkEnd - chunkStart);
                for (int i = 0; i < count; i++) {
                    System.arraycopy(segments[regularIndices.get(chunkStart + i)].vertices, 0,
                        batchVertices, i * stride, stride);
                }
                if (count > 0) meshes.get(m).setVertices(batchVertices, 0, count * stride);
                meshCounts.add(count);
            }
            lastRegularIndices.size = 0;
            lastRegularIndices.addAll(regularIndices.items, 0, regularIndices.size);
            lastMode = mode;
            meshDirty = false;
        }

        // Once more than 1024 Segments are cached, every Segment not drawn this frame is dropped,
        // to be rebuilt if it comes back into view.
        if (segmentCount > 1024) {
            if (keepFlags.length < segments.length) keepFlags = new boolean[segments.length];
            java.util.Arrays.fill(keepFlags, false);
            for (int i = 0; i < regularIndices.size; i++) keepFlags[regularIndices.get(i)] = true;
            for (int i = 0; i < fastList.size; i++) keepFlags[fastList.get(i)] = true;
            for (int i = 0; i < segments.length; i++) {
                if (segments[i] != null && !keepFlags[i]) {
                    segments[i] = null;
                    segmentCount--;
                }
            }
        }

        // After a long pause (dt of 0.25 s or more), particle emission and start/finish bursts are
        // suppressed for this frame, and the memory of last frame's growing edges is cleared.
        boolean spawnAllowed = dt < 0.25f;
        if (!spawnAllowed) dt = 0f;
        if (!spawnAllowed) spawnList.size = 0;

        for (int i = 0; i < fastList.size; i++) {
            float p = fastDecay.get(i);
            if (p <= 0f) continue;
            int e = fastList.get(i);
            Segment s = segments[e];
            boolean fwd = network.edgeSource[e] == network.edgeFrom[e];

            float total = s.endHeight;
            // Maps growth progress p to a distance along the path, mirrored for edges that grow
            // from the toCity end.
            float dist = LayoutMath.blend(Easing.ease(p, 2f, 3f, p * p), 0.5f, p * 0.5f, total);
            if (!fwd) dist = total - dist;

            int q = 0;
            while (q < 17 && s.pathLength[q + 1] < dist) q++;
            float span = s.pathLength[q + 1] - s.pathLength[q];
            // A zero-length interval yields t = 0 instead of dividing by zero.
            float t = span > 1E-4f
                ? Math.max(0f, Math.min(1f, (dist - s.pathLength[q]) / span))
                : 0f;
            float dx = s.pathX[q + 1] - s.pathX[q];
            float dy = s.pathY[q + 1] - s.pathY[q];
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            // A degenerate interval falls back to the +x direction so that the unit vector stays
            // finite.
            if (len < 1E-4f) {
                len = 1f;
                dx = 1f;
                dy = 0f;
            }
            float px = s.pathX[q] + t * dx;
            float py = s.pathY[q] + t * dy;
            float ux = dx / len;
            float uy = dy / len;
            pointOut[0] = px;
            pointOut[1] = py;
            pointOut[2] = ux;
            pointOut[3] = uy;

            // Turns the direction to face the way the road grows, so that dust trails behind the
            // tip.
            if (!fwd) { ux = -ux; uy = -uy; }

            // Dust particles along the growing tip, about 30 per second
            float emit = dt * 30f;
            int emitCount = (int) emit;
            // The fractional part of the emit count becomes a random extra particle. For example,
            // dt = 0.016 gives emit 0.48: zero particles, plus one with 48% chance.
            if (MathUtil.random.nextFloat() < emit - emitCount) emitCount++;
            // (nx, ux) is the left-hand normal of the direction (ux, uy).
            float nx = -uy;
            float sizeScale = s.width * 0.15f + 0.85f;
            float spread = s.width * 0.5f + 3f;
            for (int k = 0; k < emitCount; k++) {
                int slot = particles.obtainSlot();
                if (slot < 0) break;
                float along = MathUtil.randomRange(-6f, 1.5f);
                float side = MathUtil.randomRange(-1f, 1f) * spread;
                particles.particleX[slot] = px;
                particles.particleY[slot] = py;
                // The velocity arrays hold a fixed start offset from the tip, scaled by mpp at
                // draw time: up to 6 units behind to 1.5 ahead, and up to spread to either side.
                particles.velocityX[slot] = nx * side + ux * along;
                particles.velocityY[slot] = ux * side + along * uy;
                // A zero side offset would give a zero sign and no sideways drift, so it is
                // re-rolled for the sign only.
                if (side == 0f) side = MathUtil.randomRange(-1f, 1f);
                float sign = Math.signum(side);
                float driftSide = MathUtil.randomRange(4f, 14f) * sign;
                float driftBack = -MathUtil.randomRange(1f, 8f);
                particles.driftX[slot] = ux * driftBack + nx * driftSide;
                // Drift pushes the particle outward to its side and backward, plus 1 to 4 units of
                // extra upward y.
                particles.driftY[slot] = MathUtil.randomRange(1f, 4f) + (driftBack * uy + driftSide * ux);
                particles.particleLifetime[slot] = MathUtil.randomRange(0.6f, 1.1f);
                particles.particleStartSize[slot] = MathUtil.randomRange(2f, 3.2f) * sizeScale;
                particles.particleEndSize[slot] = MathUtil.randomRange(7f, 12f) * sizeScale;
                particles.particleShade[slot] = MathUtil.random.nextFloat() < 0.4f
                    ? MathUtil.randomRange(0.75f, 1f)
                    : MathUtil.randomRange(0f, 0.3f);
                particles.particleMaxAlpha[slot] = MathUtil.randomRange(0.5f, 0.75f);
            }

            // An edge that was not growing last frame and is still under 20% progress gets a
            // 5-particle burst at its starting end.
            if (spawnAllowed && !spawnList.contains(e) && p < 0.20f) {
                int endIndex = fwd ? 0 : 18;
                particles.emitBurst(s.pathX[endIndex], s.pathY[endIndex], 5, s.width);
            }
        }
        // Edges that were growing last frame but have now finished get an 8-particle burst at
        // their arrival end.
        for (int i = 0; i < spawnList.size; i++) {
            int e = spawnList.get(i);
            if (fastList.contains(e)) continue;
            if (e >= segments.length) continue;
            Segment s = segments[e];
            if (s == null || s.culled) continue;
            if (network.progress(e, now) < 1f) continue;
            Segment w = segments[e];
            // Arrival end: node 18 when growth ran from fromCity, node 0 otherwise, the opposite
            // of the starting end used above.
            int endIndex = network.edgeSource[e] == network.edgeFrom[e] ? 18 : 0;
            particles.emitBurst(w.pathX[endIndex], w.pathY[endIndex], 8, w.width);
        }
        spawnList.size = 0;
        // Remembers this frame's growing edges for the start and finish checks on the next frame.
        spawnList.addAll(fastList.items, 0, fastList.size);
        if (meshes.isEmpty() && fastList.size == 0) return;

        Platform.gl.glEnable(GL20.GL_BLEND);
        shader.bind();
        // u_onePx receives zoom, which scales every vertex offset and the dash and clip lengths in
        // the shaders.
        shader.setUniformMatrix("u_projTrans", camera.combined);
        shader.setUniformf("u_onePx", zoom);
        shader.setUniformf("u_alpha", alpha);
        shader.setUniformf("u_grow", 0f);

        // Index count follows the style the static meshes were last filled for.
        boolean glowPass = lastMode == 3 || lastMode == 4;
        int indicesPerMesh = 648 + (glowPass ? 108 : 0);
        for (int m = 0; m < meshes.size(); m++) {
            int count = meshCounts.get(m);
            if (count <= 0) continue;
            meshes.get(m).render(shader, GL20.GL_TRIANGLES, 0, count * indicesPerMesh);
        }

        if (fastList.size > 0) {
            boolean glow = mode == 3 || mode == 4;
            int vertsPer = 152 + (glow ? 38 : 0);
            int idxPer = 648 + (glow ? 108 : 0);
            // The fast mesh always holds 24 edges. It is rebuilt only when the per-edge vertex
            // count changes between styles.
            if (mesh == null || fastStride != vertsPer) {
                if (mesh != null) mesh.dispose();
                mesh = buildMesh(24, vertsPer, idxPer, glow);
                fastStride = vertsPer;
                meshVertices = new float[24 * vertsPer * 7];
            }
            int stride = vertsPer * 7;
            int fastCount = fastList.size;
            for (int i = 0; i < fastCount; i++) {
                System.arraycopy(segments[fastList.get(i)].vertices, 0, meshVertices, i * stride, stride);
            }
            mesh.setVertices(meshVertices, 0, stride * fastCount);

            // Length of the soft fade at each end of the clip window. Growth starts 2 * growth
            // before the path start, so the first node is fully opaque.
            float growth = zoom * 2.5f;
            shader.setUniformf("u_grow", 1f);
            for (int i = 0; i < fastCount; i++) {
                float p = fastDecay.get(i);
                if (p <= 0f) continue;
                int e = fastList.get(i);
                float total = segments[e].endHeight;
                float dist = LayoutMath.blend(Easing.ease(p, 2f, 3f, p * p), 0.5f, p * 0.5f, total);
                boolean fwd = network.edgeSource[e] == network.edgeFrom[e];
                // The clip window is [start, dist] for forward edges and [total - dist, end] for
                // reversed ones. The fragment shader fades alpha to zero at both bounds.
                if (fwd) shader.setUniformf("u_clip", -2f * growth, dist);
                else shader.setUniformf("u_clip", total - dist, total + 2f * growth);
                // Each edge is drawn with its own index range so that it gets its own clip
                // uniform.
                mesh.render(shader, GL20.GL_TRIANGLES, i * idxPer, idxPer);
            }
            // Reset so that a later render with this shader does not inherit the clip.
            shader.setUniformf("u_grow", 0f);
        }
    }

    /**
     * Frees all static meshes and marks state so that the next draw reallocates the scratch array
     * and uploads everything again. Dispose failures are ignored so that the remaining meshes are
     * still freed.
     */
    public final void clearMeshes() {
        for (int i = 0; i < meshes.size(); i++) {
            try { meshes.get(i).dispose(); } catch (Exception ignored) {}
        }
        meshes.clear();
        meshCounts.size = 0;
        batchStride = -1;
        meshDirty = true;
    }

    /**
     * Ages particles on their own clock, removes expired ones, builds the sprite texture on first
     * use, then draws each particle. mpp scales offsets and sizes, and budget scales opacity.
     */
    public final void drawParticles(SpriteBatch sb, float mpp, float budget) {
        ParticleSystem particles = this.particles;
        long now = System.nanoTime();
        float dt = particles.lastUpdateTime == 0L ? 0f
            : (now - particles.lastUpdateTime) / 1_000_000_000f;
        particles.lastUpdateTime = now;

        // After a gap of more than half a second, all particles are dropped instead of being aged
        // in one large step.
        if (dt > 0.5f) particles.particleCount = 0;
        if (particles.particleCount != 0) {
            int i = 0;
            // Swap-remove: the last particle moves into slot i and i is not advanced, so the moved
            // particle is aged on the next pass through the loop.
            while (i < particles.particleCount) {
                particles.particleAge[i] += dt;
                if (particles.particleAge[i] >= particles.particleLifetime[i]) {
                    particles.particleCount--;
                    int last = particles.particleCount;
                    if (last != i) {
                        particles.particleX[i] = particles.particleX[last];
                        particles.particleY[i] = particles.particleY[last];
                        particles.velocityX[i] = particles.velocityX[last];
                        particles.velocityY[i] = particles.velocityY[last];
                        particles.driftX[i] = particles.driftX[last];
                        particles.driftY[i] = particles.driftY[last];
                        particles.particleAge[i] = particles.particleAge[last];
                        particles.particleLifetime[i] = particles.particleLifetime[last];
                        particles.particleStartSize[i] = particles.particleStartSize[last];
                        particles.particleEndSize[i] = particles.particleEndSize[last];
                        particles.particleStartAngle[i] = particles.particleStartAngle[last];
                        particles.particleSpinSpeed[i] = particles.particleSpinSpeed[last];
                        particles.particleShade[i] = particles.particleShade[last];
                        particles.particleMaxAlpha[i] = particles.particleMaxAlpha[last];
                    }
                } else {
                    i++;
                }
            }
            // Below a budget of 0.02 every particle would be nearly invisible, so drawing is
            // skipped; ageing has already happened.
            if (particles.particleCount == 0 || budget <= 0.02f) return;

            Texture texture = particles.particleTexture;
            if (texture == null) {
                // Soft cloud sprite built from a few overlapping circular puffs
                float[][] puffs = {
                    {0f, 0f, 0.60f},
                    {0.30f, 0.12f, 0.42f},
                    {-0.28f, 0.18f, 0.40f},
                    {0.06f, -0.30f, 0.42f},
                    {-0.20f, -0.22f, 0.34f}
                };
                Pixmap pixmap = new Pixmap(64, 64, Pixmap.Format.RGBA8888);
                pixmap.setBlending(Pixmap.Blending.None);
                // Normalises pixel coordinates to about -0.98..0.98, with the texture centre at
                // 31.5.
                float center = (64 - 1) * 0.5f;
                float radius = 64 * 0.5f;
                for (int y = 0; y < 64; y++) {
                    for (int x = 0; x < 64; x++) {
                        float fx = (x - center) / radius;
                        float fy = (y - center) / radius;
                        float bodyRad2 = 1f;
                        for (float[] puff : puffs) {
                            float dx = fx - puff[0];
                            float dy = fy - puff[1];
                            float u = (float) Math.sqrt(dx * dx + dy * dy) / puff[2];
                            if (u >= 1f) continue;
                            // Smoothstep falloff: 1 at a puff's centre, down to 0 at its radius.
                            float fall = 1f - u * u * (3f - 2f * u);
                            // Each covering puff leaves 15% to 100% of the remaining transparency,
                            // so overlapping puffs build up opacity. One puff alone reaches at
                            // most 0.85 alpha.
                            bodyRad2 *= 1f - 0.85f * fall;
                        }
                        float alpha = MathUtil.clamp(1f - bodyRad2, 0f, 1f);
                        // Writes white RGBA8888 with the computed alpha in the low byte.
                        pixmap.drawPixel(x, y, 0xFFFFFF00 | Math.round(alpha * 255f));
                    }
                }
                texture = new Texture(new PixmapTextureData(pixmap, null, true, false, true));
                texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
                particles.particleTexture = texture;
            }
            // The whole texture is used as the source region.
            int region = texture.getTextureData().getWidth();

            for (i = 0; i < particles.particleCount; i++) {
                float age = particles.particleAge[i];
                float tNorm = age / particles.particleLifetime[i];
                float eased = Easing.ease(tNorm, 0.5f, 1f, age);
                // Position is the spawn point plus the fixed start offset plus drift scaled by the
                // eased age, all offsets multiplied by mpp.
                float worldX = (particles.driftX[i] * eased + particles.velocityX[i]) * mpp
                    + particles.particleX[i];
                float worldY = (particles.driftY[i] * eased + particles.velocityY[i]) * mpp
                    + particles.particleY[i];
                float fade = 1f - tNorm;
                float decel = Easing.falloff(fade, fade, fade, 1f);
                float startSize = particles.particleStartSize[i];
                float size = ((particles.particleEndSize[i] - startSize) * decel + startSize) * mpp;
                // Fades in over the first 12% of life. out ramps from 0 at 35% to 1 at end of
                // life, and 1 - (3 - 2·out)·out² turns that into a smooth fade-out.
                float in = Math.min(1f, tNorm / 0.12f);
                float out = MathUtil.clamp((tNorm - 0.35f) / 0.65f, 0f, 1f);
                float alpha = Easing.combine(particles.particleMaxAlpha[i], in,
                    1f - (3f - out * 2f) * (out * out), budget);
                if (alpha <= 0.01f) continue;
                float shade = particles.particleShade[i];
                // Shade 0 tints toward (0.93, 0.88, 0.77), and shade 1 toward the darker (0.56,
                // 0.47, 0.35).
                sb.setColor(-0.37f * shade + 0.93f, -0.41f * shade + 0.88f, shade * -0.42f + 0.77f, alpha);
                // The origin sits at (size, size) on a 2·size square, so each sprite is centred on
                // its position and rotates about its centre.
                sb.draw(texture, worldX - size, worldY - size, size, size,
                    size * 2f, size * 2f, 1f, 1f,
                    particles.particleSpinSpeed[i] * particles.particleAge[i] + particles.particleStartAngle[i],
                    0, 0, region, region, false, false);
            }
            // Restores the batch tint so that later draws are not coloured by the last particle.
            sb.setColor(Color.WHITE);
        }
    }

    /**
     * Railroad upgrade level mapped to 0..1, reaching the cap at level 6; for example, level 3
     * gives 0.5. It is memoised per coalition id for the current frame, using -1 to mark a miss. A
     * null state, a city of -1 or no faction gives 0.
     */
    public final float railroadBonus(GameState state, CityManager cities, int city) {
        if (state == null || city == -1) return 0f;
        float remembered = bonusCache.get(-1f, city);
        if (remembered >= 0f) return remembered;
        float bonus = 0f;
        CountryState faction = CityManager.factionOf(state, city);
        if (faction != null) {
            int level = faction.getUpgradeLevel("railroad");
            if (level > 0) bonus = Math.min(1f, level / 6f);
        }
        bonusCache.put(bonus, city);
        return bonus;
    }

    /**
     * Fallback used when the road shader cannot compile. It refits and draws every visible edge
     * each frame through the batch, with no caching. Growing edges fade in by progress instead of
     * being clipped.
     */
    public final void drawLegacy(ShapeRenderer givenBatch, OrthographicCamera camera, RoadNetwork network,
                                 CityManager cities, float zoom, float worldHeight) {
        if (network == null || cities == null || network.edgeCount == 0) return;
        float alpha = CityGrid.zoomAlpha(camera.zoom) * 1f;
        if (alpha <= 0.02f) return;

        int mode = Math.min(Math.max(UpgradeIndex.roadStyle(), 0), 4);
        float[] light = LIGHT_SHADES[mode];
        float[] dark = DARK_SHADES[mode];
        boolean ornamentMode = mode == 3 || mode == 4;

        List<MapNode> list = cities.cities;
        float halfW = camera.viewportWidth * camera.zoom * 0.5f;
        float halfH = camera.viewportHeight * camera.zoom * 0.5f;
        float minX = camera.position.x - halfW;
        float maxX = camera.position.x + halfW;
        float minY = camera.position.y - halfH;
        float maxY = camera.position.y + halfH;
        float margin = 80f * zoom;

        GameState state = GameState.current;
        bonusCache.clear();

        long now = System.nanoTime();
        boolean animating = now < network.finishTime;

        int edgeCount = network.edgeCount;
        for (int e = 0; e < edgeCount; e++) {
            int fromCity = network.edgeFrom[e];
            int toCity = network.edgeTo[e];
            if (fromCity >= list.size() || toCity >= list.size()) continue;
            MapNode a = list.get(fromCity);
            MapNode b = list.get(toCity);
            float fax = a.x;
            float fay = worldHeight - a.y;
            float fbx = b.x;
            float fby = worldHeight - b.y;
            if (Math.max(fax, fbx) < minX - margin || Math.min(fax, fbx) > maxX + margin) continue;
            if (Math.max(fay, fby) < minY - margin || Math.min(fay, fby) > maxY + margin) continue;

            float g = 1f;
            if (animating) {
                g = network.progress(e, now);
                // Edges that have not started growing are skipped.
                if (g <= 0f) continue;
            }

            float bonus = Math.min(
                railroadBonus(state, cities, cities.coalitionIds[fromCity]),
                railroadBonus(state, cities, cities.coalitionIds[toCity]));
            float score = 0.45f * network.edgeWeight[e] + 0.55f * bonus;
            // Zoom is applied here directly, because this path has no shader to scale offsets.
            float width = (1.25f + 2.9f * score) * zoom;
            if (network.edgeSplit[e]) width *= 0.82f;
            float op = alpha * g;

            wobblePath(fax, fay, fbx, fby, fromCity * 733 + toCity, pathX, pathY, 7);
            int n = strand.fitSpline(pathX, pathY, 7);
            if (n < 2) continue;

            // Half the width is passed to buildQuads, then the dark outline and the light core are
            // drawn as in the shader path.
            strand.buildQuads(0.5f * width, false);
            strand.drawTrail(givenBatch, dark[0], dark[1], dark[2], 0.85f * op, 0.85f * op, 1.15f * zoom, zoom);
            strand.drawTrail(givenBatch, light[0], light[1], light[2], op, op, 0f, zoom * 0.6f);

            if (ornamentMode) {
                if (mode == 3) {
                    SplineTrail strand = this.strand;
                    int count = strand.splineCount;
                    if (count >= 2) {
                        givenBatch.setColor(0.19f, 0.17f, 0.15f, 0.95f * op);
                        float chipStep = zoom * 5.5f;
                        float chipHalf = 0.85f * width;
                        float accum = 0f;
                        // Chips are placed every 5.5 * zoom along the spline, as short bars across
                        // the path.
                        for (int i = 0; i + 1 < count; i++) {
                            float sx = strand.splineX[i], sy = strand.splineY[i];
                            float dx = strand.splineX[i + 1] - sx;
                            float dy = strand.splineY[i + 1] - sy;
                            float slen = (float) Math.sqrt(dx * dx + dy * dy);
                            if (slen < 1E-4f) continue;
                            float ux = -dy / slen;
                            float uy = dx / slen;
                            while (accum < slen) {
                                float s = accum / slen;
                                float cx = sx + s * dx;
                                float cy = sy + s * dy;
                                float ox = ux * chipHalf;
                                float oy = uy * chipHalf;
                                givenBatch.rectLine(
                                    cx - ox, cy - oy,
                                    cx + ox, cy + oy,
                                    Math.max(0.8f * zoom, 0.22f * width));
                                accum += chipStep;
                            }
                            // The leftover distance carries into the next spline span, so chip
                            // spacing stays even across span joins.
                            accum -= slen;
                        }
                    }
                } else {
                    givenBatch.setColor(0.88f, 0.84f, 0.62f, 0.75f * op);
                    // Dashes of 7 * zoom with gaps of 6 * zoom, matching the shader's dash
                    // pattern.
                    strand.drawDashed(givenBatch, strand.totalLength, 7f * zoom, 6f * zoom, 0.16f * width);
                }
            }
        }
    }

    // Samples a gently curved path between the two points; the bend size is derived from the seed.
    public static void wobblePath(float fax, float fay, float fbx, float fby, int seed,
                                  float[] out, float[] outY, int n) {
        float dx = fbx - fax;
        float dy = fby - fay;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // Coincident endpoints fall back to a length of 1, so the normal below stays finite and
        // the bend is 0.
        if (len < 1E-4f) len = 1f;
        // Unit normal of the chord; the bends are applied along it.
        float ux = -dy / len;
        float uy = dx / len;
        // An integer hash of the seed, so that the same seed always gives the same bend.
        long s1 = seed * -7046029254386353131L + 2685821657736338717L;
        s1 ^= s1 >>> 29;
        float roll = ((s1 >>> 11) & 0xFFFFL) / 65535f;
        // Main bow of up to ±5.5% of the chord length; the secondary S-wave is up to ±2.475%.
        float curve = (roll * 2f - 1f) * 0.055f * len;
        float roll2 = ((s1 >>> 31) & 0xFFFFL) / 65535f;
        float secondary = (roll2 * 2f - 1f) * 0.055f * 0.45f * len;
        for (int i = 0; i < n; i++) {
            float t = i / (n - 1f);
            float bow = (float) Math.sin(Math.PI * t) * curve;
            // Both sines are zero at t = 0 and t = 1, so the path always starts and ends exactly
            // at the two cities.
            float wave = bow + (float) Math.sin(6.283185307179586 * t) * secondary;
            out[i] = fax + t * dx + ux * wave;
            outY[i] = fay + t * dy + uy * wave;
        }
    }

    // Per edge: two ribbon sides of 19 nodes x 4 vertices, plus an optional 19 x 2 decoration strip.
    public static Mesh buildMesh(int edges, int vertsPerEdge, int indicesPerEdge, boolean ornament) {
        int maxVertices = edges * vertsPerEdge;
        int maxIndices = edges * indicesPerEdge;
        // Each vertex takes 7 floats (position, offset, a packed colour, pattern), matching the
        // layout putVertex writes.
        Mesh vb = new Mesh(false, maxVertices, maxIndices, new VertexAttribute[]{
            new VertexAttribute(1, 2, "a_position"),
            new VertexAttribute(32, 2, "a_offset"),
            new VertexAttribute(4, 4, "a_color"),
            new VertexAttribute(32, 2, "a_pattern")});
        // 16-bit indices; callers keep the edge count low enough that vertex numbers fit.
        short[] idx = new short[maxIndices];
        int p = 0;
        for (int e = 0; e < edges; e++) {
            int b = e * vertsPerEdge;
            for (int side = 0; side < 2; side++) {
                // The second ribbon starts 76 vertices (19 × 4) after the first.
                int s = b + side * 76;
                for (int i = 0; i + 1 < 19; i++) {
                    int a0 = s + i * 4, a1 = a0 + 1, a2 = a0 + 2;
                    int a3 = a0 + 3;
                    int b0 = a0 + 4, b1 = b0 + 1, b2 = b0 + 2, b3 = b0 + 3;
                    // Per node, a0 to a3 are: outer and inner on the +normal side, then inner and
                    // outer on the -normal side. The first pair of triangles fills the opaque
                    // core, and the other two pairs fill the feathered edges.
                    p = putTriangle(idx, p, a1, a2, b2);
                    p = putTriangle(idx, p, a1, b2, b1);
                    p = putTriangle(idx, p, a1, a0, b0);
                    p = putTriangle(idx, p, a1, b0, b1);
                    p = putTriangle(idx, p, a2, a3, b3);
                    p = putTriangle(idx, p, a2, b3, b2);
                }
            }
            if (ornament) {
                // The decoration strip starts after the 152 ribbon vertices and uses two vertices
                // per node.
                int base = b + 152;
                for (int i = 0; i + 1 < 19; i++) {
                    int B0 = base + i * 2, B1 = base + i * 2 + 1;
                    int B2 = base + (i + 1) * 2, B3 = base + (i + 1) * 2 + 1;
                    p = putTriangle(idx, p, B0, B1, B3);
                    p = putTriangle(idx, p, B0, B3, B2);
                }
            }
        }
        vb.setIndices(idx, 0, maxIndices);
        return vb;
    }

    public static int putTriangle(short[] a, int p, int i0, int i1, int i2) {
        a[p++] = (short) i0;
        a[p++] = (short) i1;
        a[p++] = (short) i2;
        return p;
    }

    /**
     * Writes one pair of vertices per node, straddling the path by ±halfWidth. The pattern value
     * goes into the pattern slot for the fragment shader, and the length along the path is used
     * for dash or chip placement.
     */
    public final void putQuads(float[] out, int idx, float halfWidth, float packedColor, float pattern) {
        for (int i = 0; i < 19; i++) {
            float cx = strand.quadX[i];
            float cy = strand.quadY[i];
            float nx = strand.normalX[i];
            float ny = strand.normalY[i];
            float v = strand.cumulativeLength[i];
            idx = putVertex(out, idx, cx, cy, nx * halfWidth, ny * halfWidth, packedColor, v, pattern);
            idx = putVertex(out, idx, cx, cy, -nx * halfWidth, -ny * halfWidth, packedColor, v, pattern);
        }
    }

    // Feathered ribbon: transparent outer edge, opaque core on both sides of each node.
    public final int putGlowQuads(float[] out, int idx, float width, float centerOffset,
                                  float halfSpread, float[] color, float alpha) {
        // Same colour at two alphas; the outer vertices are fully transparent, so edges fade out
        // across the spread.
        float innerColor = Color.toFloatBits(color[0], color[1], color[2], alpha);
        float outerColor = Color.toFloatBits(color[0], color[1], color[2], 0f);

        for (int i = 0; i < 19; i++) {
            float cx = strand.quadX[i];
            float cy = strand.quadY[i];
            float nx = strand.normalX[i];
            float ny = strand.normalY[i];
            // The per-node width from the spline is scaled by half the road width. For example,
            // width 4 with halfWidth 1 gives 2; the dark pass then runs from 3.15 to 4.15, and the
            // light pass from 2 to 2.6.
            float baseOffset = 0.5f * width * strand.halfWidth[i] + centerOffset;
            float inner = Math.max(0f, baseOffset);
            float outer = inner + halfSpread;
            float v = strand.cumulativeLength[i];

            idx = putVertex(out, idx, cx, cy, nx * outer, ny * outer, outerColor, v, 0f);
            idx = putVertex(out, idx, cx, cy, nx * inner, ny * inner, innerColor, v, 0f);
            idx = putVertex(out, idx, cx, cy, -nx * inner, -ny * inner, innerColor, v, 0f);
            idx = putVertex(out, idx, cx, cy, -nx * outer, -ny * outer, outerColor, v, 0f);
        }
        return idx;
    }

    /**
     * Appends one 7-float vertex and returns the next write index.
     */
    public static int putVertex(float[] out, int idx, float x, float y, float ox, float oy,
                                float packedColor, float u, float v) {
        out[idx++] = x;
        out[idx++] = y;
        out[idx++] = ox;
        out[idx++] = oy;
        out[idx++] = packedColor;
        out[idx++] = u;
        out[idx++] = v;
        return idx;
    }

    /**
     * Cached geometry for one edge: the inputs used for change detection, the 19-node path for tip
     * lookup, and ready-made vertex data.
     */
    public static final class Segment {
        public int fromIndex = -1;
        public int toIndex = -1;
        public float fromX, fromY, toX, toY;
        public float width;
        public int kind = -1;
        /**
         * Room for 190 vertices × 7 floats, the largest per-edge layout, which includes the
         * decoration strip.
         */
        public final float[] vertices = new float[1330];
        /**
         * Set when the spline fit or quad build gives unusable output; culled edges are never
         * drawn.
         */
        public boolean culled;
        public final float[] pathX = new float[19];
        public final float[] pathY = new float[19];
        public final float[] pathLength = new float[19];
        public float endHeight;
    }

    /**
     * Vertices are the path node plus an offset scaled by u_onePx, so ribbon widths follow zoom
     * while the node stays in world space.
     */
    private static final String VERT =
        "attribute vec4 a_position;\n"
        + "attribute vec2 a_offset;\n"
        + "attribute vec4 a_color;\n"
        + "attribute vec2 a_pattern;\n"
        + "uniform mat4 u_projTrans;\n"
        + "uniform float u_onePx;\n"
        + "varying vec4 v_color;\n"
        + "varying vec2 v_pattern;\n"
        + "void main() {\n"
        + "    v_color = a_color;\n"
        + "    v_pattern = a_pattern;\n"
        + "    vec4 p = a_position;\n"
        + "    p.xy += a_offset * u_onePx;\n"
        + "    gl_Position = u_projTrans * p;\n"
        + "}\n";

    /**
     * pattern.x is the length along the path and pattern.y a mode code. Code 0 is solid. Code 1
     * keeps 7 of every 13 length units (dashes). Code 2 + w keeps a w-wide chip every 5.5 units.
     * When u_grow is set, alpha fades to zero over 2.5·u_onePx at both ends of the u_clip range.
     */
    private static final String FRAG =
        "#ifdef GL_ES\n"
        + "#ifdef GL_FRAGMENT_PRECISION_HIGH\n"
        + "precision highp float;\n"
        + "#else\n"
        + "precision mediump float;\n"
        + "#endif\n"
        + "#endif\n"
        + "varying vec4 v_color;\n"
        + "varying vec2 v_pattern;\n"
        + "uniform float u_onePx;\n"
        + "uniform float u_alpha;\n"
        + "uniform float u_grow;\n"
        + "uniform vec2 u_clip;\n"
        + "void main() {\n"
        + "    float code = v_pattern.y;\n"
        + "    if (code > 0.5) {\n"
        + "        float t = v_pattern.x / u_onePx;\n"
        + "        if (code < 1.5) {\n"
        + "            if (mod(t, 13.0) >= 7.0) discard;\n"
        + "        } else {\n"
        + "            float th = code - 2.0;\n"
        + "            if (mod(t + 0.5 * th, 5.5) >= th) discard;\n"
        + "        }\n"
        + "    }\n"
        + "    float a = v_color.a * u_alpha;\n"
        + "    if (u_grow > 0.5) {\n"
        + "        float f = 2.5 * u_onePx;\n"
        + "        a *= clamp((v_pattern.x - u_clip.x) / f, 0.0, 1.0) * clamp((u_clip.y - v_pattern.x) / f, 0.0, 1.0);\n"
        + "    }\n"
        + "    gl_FragColor = vec4(v_color.rgb, a);\n"
        + "}\n";
}
