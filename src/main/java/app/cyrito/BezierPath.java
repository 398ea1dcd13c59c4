/*
 * Builds a chain of cubic Bézier anchors point by point and flattens it into vertex lists.
 * addPoint appends corner anchors, and callers edit the public handle fields afterwards.
 * isNearStart lets a caller detect a click back on the first anchor to close the shape. tessellate
 * walks consecutive anchor pairs through appendSegment into two caller-owned DailyLongHistory
 * buffers, which are reset through their public size field. It can then add a closing segment back
 * to the start.
 */
package app.cyrito;

import app.core.Collections2;
import app.core.DailyLongHistory;
import app.util.MathUtil;

import java.util.ArrayList;

/**
 * Ordered chain of cubic-Bézier anchors, each carrying an optional handle offset relative to its
 * own position, plus the arithmetic that flattens it into x/y vertex lists.
 */
public final class BezierPath {
    /**
     * One control point of the path under construction. (handleIn, handleOut) is the x/y handle
     * offset from this point's (x,y): the control point after this anchor sits at position + offset,
     * the one before it at position - offset. A corner point leaves both at 0, so a segment between
     * two corner points is a straight line.
     */
    public static final class Anchor {
        public final float x;
        public final float y;
        /**
         * Despite the names, handleIn is the x component and handleOut the y component of the one
         * handle offset.
         */
        public float handleIn;
        public float handleOut;

        public Anchor(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public boolean hasHandles() {
            return handleIn != 0f || handleOut != 0f;
        }
    }

    public final ArrayList<Anchor> points = new ArrayList<Anchor>();

    public Anchor getLastPoint() {
        // Returns null rather than failing when no anchor has been added yet.
        return points.isEmpty() ? null : (Anchor) Collections2.fromEnd(points, 1);
    }

    /** Appends a new anchor at (x,y), initialized with no handles (a corner point). */
    public void addPoint(float x, float y) {
        points.add(new Anchor(x, y));
    }

    /** True when (x,y) is within cornerRadius of the first anchor. */
    public boolean isNearStart(float x, float y, float cornerRadius) {
        Anchor start = points.isEmpty() ? null : points.get(0);
        if (start == null) {
            return false;
        }
        // Squared distances are compared, so no square root is needed; the boundary counts as
        // near. For example, with radius 5, a point 3 and 4 away gives 25 <= 25, which is true.
        float dx = start.x - x;
        float dy = start.y - y;
        return dx * dx + dy * dy <= cornerRadius * cornerRadius;
    }

    private static float dist(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Appends the flattened segment p0->p3 to xs/ys, without p0 itself. When neither end has a
     * handle only p3 is appended; otherwise the curve is sampled in a number of steps equal to its
     * control-polygon length divided by cornerRadius (at least 0.25), clamped to [2, 512].
     */
    public static void appendSegment(DailyLongHistory xs, DailyLongHistory ys,
            Anchor p0, Anchor p3, float cornerRadius) {
        // Inner control points follow the Anchor rule: p1 is p0 plus its offset, and p2 is p3
        // minus its offset, so both ends share one tangent line through their anchor.
        float p1x = p0.x + p0.handleIn;
        float p1y = p0.y + p0.handleOut;
        float p2x = p3.x - p3.handleIn;
        float p2y = p3.y - p3.handleOut;
        if (!p0.hasHandles() && !p3.hasHandles()) {
            xs.add(p3.x);
            ys.add(p3.y);
            return;
        }
        // Sums the three control-polygon legs, which is never shorter than the curve. For example,
        // a total of 40 with cornerRadius 0.1 uses the 0.25 floor, giving 160 steps.
        float chord = dist(p0.x, p0.y, p1x, p1y) + dist(p1x, p1y, p2x, p2y) + dist(p2x, p2y, p3.x, p3.y);
        int seg = MathUtil.clamp(MathUtil.toInt(chord / Math.max(0.25f, cornerRadius)), 2, 512);
        // k starts at 1, so t = 0 (p0, already emitted by the previous segment or the start
        // vertex) is skipped. At k == seg, t is 1 and mt is 0, so the last sample lands exactly on
        // p3.
        for (int k = 1; k <= seg; k++) {
            float t = k / (float) seg;
            float mt = 1f - t;
            // Cubic Bernstein form: mt³·p0 + 3·mt²·t·p1 + 3·mt·t²·p2 + t³·p3.
            float outX = t * t * t * p3.x + (3f * mt * t * t * p2x + (3f * mt * mt * t * p1x + mt * mt * mt * p0.x));
            float outY = t * t * t * p3.y + (3f * mt * t * t * p2y + (3f * mt * mt * t * p1y + mt * mt * mt * p0.y));
            xs.add(outX);
            ys.add(outY);
        }
    }

    /**
     * Flattens the whole path into x/y lists, reusing (and clearing) the given buffers rather than
     * allocating.
     */
    public void tessellate(DailyLongHistory xs, DailyLongHistory ys, boolean closed, float cornerRadius) {
        // Setting size to 0 empties the buffers but keeps their storage for reuse.
        xs.size = 0;
        ys.size = 0;
        int n = points.size();
        if (n == 0) {
            return;
        }
        Anchor start = points.get(0);
        // The start vertex is emitted once here, because appendSegment never emits a segment's
        // first point.
        xs.add(start.x);
        ys.add(start.y);
        for (int i = 0; i + 1 < n; i++) {
            appendSegment(xs, ys, points.get(i), points.get(i + 1), cornerRadius);
        }
        // A single anchor has no closing segment, so closing needs at least two.
        if (closed && n >= 2) {
            appendSegment(xs, ys, points.get(n - 1), start, cornerRadius);
            // The closing segment ends on the start point, which is already the first vertex.
            if (xs.size > 1) {
                xs.size--;
                ys.size--;
            }
        }
    }
}
