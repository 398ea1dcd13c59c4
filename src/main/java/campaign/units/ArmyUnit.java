/*
 * Holds one army unit's simulation state and advances it once per tick through update. Each tick
 * runs a death countdown, surrender and retreat rules on hostile land, then movement toward a
 * muster slot or an automatically chosen enemy front, and otherwise holds. Movement has three
 * layers: marchAlongField walks down a WarManager.FlowGrid, driftToPoint heads straight at a
 * point, and moveToward splits a step into sub-steps for stepOnce, which tries rotated headings
 * and pushes away from the nearest friendly unit. Rendering uses displayX/displayY, which
 * smoothDisplay or updateDisplay move toward x/y separately from update.
 */
package campaign.units;

import calc.FloatOps;

import com.badlogic.gdx.utils.IntArray;
import nav.Steering;

import world.SpeedMath;
import app.editor.WarManager;

import java.util.ArrayList;
import java.util.Arrays;

import ru.nortarex.david.cgs.game.WarBalance;

/**
 * Юнит (отряд): состояние, движение по карте и сглаженное отображение.
 */
public class ArmyUnit {

    /**
     * Shared by all units. The constructor pre-increments it, so the first id after a reset is 1,
     * while the no-argument constructor leaves id at 0.
     */
    private static int ID_COUNTER;

    // --- Данные ---
    public int id;
    public int ownerColorKey;
    /**
     * Authoritative simulation position in map pixels, written by the constructor, stepOnce and
     * tryStand; the display fields chase it. Truncating to int gives the pixel used for every map
     * lookup.
     */
    public volatile float x, y;
    /**
     * Current goal pixel, set from the muster goal, the retarget search or seaRescue's home tile.
     * The constructor starts it at the truncated spawn position.
     */
    public int targetX, targetY;
    public int orderX, orderY;
    public String name;
    public String iconKey;
    public String templateId;
    public transient int roleIconId = -1;
    public ArmyComposition composition = new ArmyComposition();
    /**
     * update calls die once strength drops to zero, but only if maxStrength is positive, so a unit
     * whose maxStrength is still 0 is never killed by that check.
     */
    public float strength;
    public float maxStrength;
    public transient int marchDuty = -1;
    public int lineX1, lineY1, lineX2, lineY2;
    public transient float[] route;
    public transient int routeLen, routeIdx;
    public float organization = 1f;
    public float supply = 1f;
    public transient boolean staticSynced;

    public boolean hasOrder = false;
    public boolean orderFromPlan = false;
    public boolean attacking = false;
    public boolean parked = false;
    public boolean holdLine = false;
    /**
     * Starts at 0, so the first update without a muster slot searches for an enemy at once. After
     * that the search repeats every RETARGET_INTERVAL seconds.
     */
    private transient float retargetTimer = 0f;

    /**
     * Cleared only in the muster branch of update and read through getPath.
     */
    private transient IntArray path;

    /** Оставшееся время после смерти, пока юнит ещё не удалён. */
    public transient float deathTimer = 1f;

    /** Кого мы сейчас преследуем (color id врага). -1 — никого. */
    public int targetEnemyColor = -1;

    // --- сглаженное отображение ---
    public transient float displayX, displayY;
    /**
     * While false, both display methods copy x/y straight into displayX/displayY on their next
     * call instead of smoothing.
     */
    public transient boolean displayInitialized = false;

    /**
     * Immediate-mode glide in updateDisplay: it runs from the display position at the moment x/y
     * changed to the new x/y.
     */
    private transient float segFromX, segFromY, segToX, segToY;
    private transient float segDuration;
    private transient float segElapsed;
    private transient boolean segActive;
    /**
     * Last x/y that updateDisplay saw, and the seconds since they changed. The elapsed time
     * becomes the duration of the next glide.
     */
    private transient float lastAuthX, lastAuthY, timeSinceAuth;

    public static final int STATE_PREPARING = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_MOVING = 2;
    public static final int STATE_HOLDING = 3;
    public static final int STATE_FIGHTING = 4;
    public static final int STATE_RETREATING = 5;
    public static final int STATE_DEAD = 6;

    /**
     * Holds one of the STATE_ constants. update sets MOVING or HOLDING each tick, and PREPARING
     * units are skipped by update and by the neighbour search in moveToward.
     */
    public int state = STATE_READY;
    public float prepProgress = 0f;
    public float prepTimeTotal = 0f;

    /** Базовая скорость в пикселях/сек (до масштаба карты). */
    private static final float SPEED = 11.25f;
    private static final boolean SURRENDER_APPLIES_TO_PLAYER = true;
    /** Сколько секунд юнит может простоять на вражеской суше, прежде чем сдастся. */
    private static final float SURRENDER_SEC = 8f;

    public transient boolean hasMusterSlot = false;
    public transient int musterX, musterY;

    public transient boolean ferrying = false;
    public transient long ferryBeachKey = 0L;
    public transient long landedBeachKey = 0L;
    public transient int marchRank = 0;
    public transient int marchDutyRank = 0;
    public transient int marchDutyCount = 1;
    public transient int marchDutySlot = -1;

    private static final float ATTRACT_RADIUS = 72f;
    private static final float ATTRACT_STANDOFF = 10f;
    private static final float ATTRACT_ARRIVE_SQ = 7f * 7f;
    private static final float ATTRACT_SETTLED_SQ = 10f * 10f;
    private static final float NOISE_ALONG = 3f;
    private static final float NOISE_DEPTH = 0.9f;

    public transient float marchReplanCd;

    public transient boolean marchDefenceLine;
    public transient boolean marchArrived;

    public transient float marchStuckT;
    public transient float marchGoalCd;
    public transient float marchGoalX, marchGoalY;
    public transient float marchLastX, marchLastY;
    public transient long marchPostId;
    public transient boolean marchQuietFront;
    public transient boolean marchSeaRoute;
    public transient int marchAllyLand = -1;

    /**
     * Set by moveToward: true when no sub-step succeeded, false when the unit is already within 1
     * px of the target.
     */
    private transient boolean lastMoveBlocked = false;

    private transient float stuckTimer = 0f;

    /**
     * seaRescue's cached home tile and the countdown to the next search for it. A home x of -1
     * means no tile is cached.
     */
    private transient float seaRescueTimer = 0f;
    private transient int seaHomeX = -1, seaHomeY = -1;

    /**
     * Seconds spent on hostile land whose owner borders this unit's owner, on a pixel where
     * isReachable is false. Reaching SURRENDER_SEC kills the unit.
     */
    private transient float foreignSoilTimer = 0f;

    private transient float surrenderProgressTimer = 0f;
    /**
     * Position where the current 1.5 s movement window began. Moving more than 16 px from it
     * restarts the surrender count.
     */
    private transient float surrenderAnchorX = 0f, surrenderAnchorY = 0f;

    /** Сколько секунд на вражеской суше до начала отхода домой. */
    private static final float RETREAT_GRACE = 0.6f;

    /**
     * Seconds on any hostile, non-allied land. After RETREAT_GRACE the unit retreats home every
     * tick instead of following orders.
     */
    private transient float onEnemySoilTimer = 0f;

    public ArmyUnit() {
    }

    /** A unit read back from a save keeps its id: new units are numbered after it. */
    public static void reserveId(int id) {
        if (id > ID_COUNTER) ID_COUNTER = id;
    }

    /**
     * The target starts at the spawn pixel, so the unit has no pending move. A null composition is
     * replaced with an empty one.
     */
    public ArmyUnit(int ownerColorKey, float x, float y, ArmyComposition comp) {
        this.id = ++ID_COUNTER;
        this.ownerColorKey = ownerColorKey;
        this.x = x;
        this.y = y;
        this.targetX = (int) x;
        this.targetY = (int) y;
        this.composition = (comp != null) ? comp : new ArmyComposition();
    }

    /**
     * Raises the shared counter so units constructed later get ids above minId. For example,
     * ensureIdAbove(10) makes the next id 11. Values below the counter are ignored, so this call
     * never lowers it.
     */
    public static void ensureIdAbove(int minId) {
        if (minId >= ID_COUNTER) ID_COUNTER = minId;
    }

    /**
     * After this call the next constructed unit gets id 1. Existing units keep their ids.
     */
    public static void resetIdCounter() {
        ID_COUNTER = 0;
    }

    /**
     * True when the unit's pixel, or any pixel up to 3 px away along the four axes, belongs to
     * enemyId; diagonals are not checked. A position outside the W by H area never counts as a
     * front.
     */
    private boolean isAtEnemyFront(WarManager map, int ux, int uy, int enemyId, int W, int H) {
        if (ux < 0 || uy < 0 || ux >= W || uy >= H) return false;
        if (map.colorAt(ux, uy) == enemyId) return true;
        for (int r = 1; r <= 3; r++) {
            if (ux - r >= 0 && map.colorAt(ux - r, uy) == enemyId) return true;
            if (ux + r < W && map.colorAt(ux + r, uy) == enemyId) return true;
            if (uy - r >= 0 && map.colorAt(ux, uy - r) == enemyId) return true;
            if (uy + r < H && map.colorAt(ux, uy + r) == enemyId) return true;
        }
        return false;
    }

    /** Вспомогательная: «блокирует ли пиксель движение». */
    private boolean isBlockedPixel(int nx, int ny, int ux, int uy, boolean ownedOnly,
                                   boolean strictReachable, int uColor, WarManager map) {
        // The local named blocked is true when the pixel may be entered, and the method returns
        // its negation. It starts as strictReachable, so a reachable pixel excluded by ownedOnly
        // is blocked exactly when strictReachable is false. Off-map pixels are always blocked.
        // Other pixels may be entered if they are own or allied colour, the foreign colour the
        // unit stands on, colour -1 or 0 where isPassable holds, or a bordering colour when
        // ownedOnly holds and the unit stands on own or non-reachable land.
        final int col = this.ownerColorKey;
        boolean blocked = strictReachable;
        if (nx >= 0 && ny >= 0 && nx < map.width && ny < map.height) {
            if (map.isReachable(nx, ny)) {
                if (!ownedOnly || map.isOwnedBy(col, nx, ny)) blocked = true;
            } else {
                int c = map.colorAt(nx, ny);
                if (c == col) blocked = true;
                else if ((uColor != col && uColor != -1) && uColor != 0 && c == uColor) blocked = true;
                else if (c == -1 || c == 0) blocked = map.isPassable(nx, ny);
                else if (map.areAllied(col, c)) blocked = true;
                else if (ownedOnly && map.hasBorder(col, c)
                        && (!map.isReachable(ux, uy) || map.isOwnedBy(col, ux, uy))) blocked = true;
                else blocked = false;
            }
        } else {
            blocked = false;
        }
        return !blocked;
    }

    /** Преследовательное движение по полю. */
    private boolean marchAlongField(WarManager.FlowGrid f, float dt, WarManager map) {
        // Same as the four-argument form with a caller multiplier of 1.
        return marchAlongField(f, dt, map, 1f);
    }

    /**
     * Scratch vector reused by marchAlongField, so no array is allocated per step. It holds the
     * unit-length heading.
     */
    private transient float[] fieldDir;

    /**
     * Steps downhill on a flow grid whose cell values fall toward the goal. Returns false without
     * moving when the grid or its cells are missing, when the current value is 0 or less, when no
     * neighbour is lower, or when neither the straight step nor any slide offset can be entered.
     * True means tryStand advanced at least one sub-step.
     */
    private boolean marchAlongField(WarManager.FlowGrid f, float dt, WarManager map, float speedMul) {
        if (f == null) return false;
        if (fieldDir == null) fieldDir = new float[2];

        final int ux = (int) x, uy = (int) y;
        float[] dir = fieldDir;
        {
            if (f.cells == null) return false;
            final int cs = f.cellSize;
            final int cx = ux / cs, cy = uy / cs;
            final int cur = f.valueAt(cx, cy);
            // A value of 0 or below ends field marching, and callers then fall back to moving
            // straight at the point.
            if (cur <= 0) return false;
            // Недоступные соседи считаются на шаг дальше текущей клетки.
            final int nAny = f.valueAt(cx - 1, cy);
            final int eAny = f.valueAt(cx + 1, cy);
            final int sAny = f.valueAt(cx, cy - 1);
            final int sAny2 = f.valueAt(cx, cy + 1);
            final int n = nAny >= 0 ? nAny : cur + 1;
            final int e = eAny >= 0 ? eAny : cur + 1;
            final int s = sAny >= 0 ? sAny : cur + 1;
            final int s2 = sAny2 >= 0 ? sAny2 : cur + 1;
            // Central differences over the four neighbours; the minus sign points the heading
            // downhill. Example: cur 5 with left (cx-1) at 6 and right (cx+1) at 4 gives gx = -(4
            // - 6) = 2, so the unit heads right. gy compares cy+1 against cy-1 the same way.
            float gx = -(e - n);
            float gy = -(s2 - s);
            float mag = (float) Math.sqrt(gx * gx + gy * gy);
            // The gradient is flat when opposite neighbours are equal, including when both were
            // replaced by cur + 1.
            if (mag > 0.001f) {
                dir[0] = gx / mag;
                dir[1] = gy / mag;
            } else {
                // Градиент нулевой — берём соседа с наименьшим значением.
                int bestVal = cur, bestDx = 0, bestDy = 0;
                for (int i = 0; i < 4; i++) {
                    int v = f.valueAt(cx + WarManager.FlowGrid.DIRECTIONS[i][0],
                            cy + WarManager.FlowGrid.DIRECTIONS[i][1]);
                    if (v < 0) continue;
                    if (v < bestVal) {
                        bestVal = v;
                        bestDx = WarManager.FlowGrid.DIRECTIONS[i][0];
                        bestDy = WarManager.FlowGrid.DIRECTIONS[i][1];
                    }
                }
                // No strictly lower neighbour means a local minimum, so the method reports no
                // progress instead of moving.
                if (bestVal >= cur) return false;
                mag = (float) Math.sqrt(bestDx * bestDx + bestDy * bestDy);
                dir[0] = bestDx / mag;
                dir[1] = bestDy / mag;
            }
        }

        final float speedFactor = map.getTerrainFactor((int) x, (int) y);
        // Length of this tick's move, built from the base pixel speed, composition multiplier,
        // caller multiplier and terrain factor at the current pixel, then scaled by pace and dt.
        float stepLen = FloatOps.product(speedPx(), speedMul(), speedMul, speedFactor) * pace() * dt;
        dir = fieldDir;
        float nx = dir[0], ny = dir[1];
        if (tryStand(map, nx * stepLen, ny * stepLen)) return true;
        // Прямо не вышло — пробуем боковые отклонения.
        for (int i = 0; i < SLIDE_OFFSETS.length; i++) {
            float cs = SLIDE_COS[i], sn = SLIDE_SIN[i];
            float dx = (nx * cs - ny * sn) * stepLen;
            float dy = (nx * sn + ny * cs) * stepLen;
            if (tryStand(map, dx, dy)) return true;
        }
        return false;
    }

    // Боковые отклонения (рад) для скольжения вдоль препятствия.
    private static final float[] SLIDE_OFFSETS = {0.5f, -0.5f, 1.0f, -1.0f, 1.6f, -1.6f, 2.2f, -2.2f, 2.8f, -2.8f};
    /**
     * Cosines and sines of SLIDE_OFFSETS are computed once in the static block below, so the
     * per-step loop needs no trigonometry.
     */
    private static final float[] SLIDE_COS = new float[SLIDE_OFFSETS.length];
    private static final float[] SLIDE_SIN = new float[SLIDE_OFFSETS.length];
    static {
        for (int i = 0; i < SLIDE_OFFSETS.length; i++) {
            SLIDE_COS[i] = (float) Math.cos(SLIDE_OFFSETS[i]);
            SLIDE_SIN[i] = (float) Math.sin(SLIDE_OFFSETS[i]);
        }
    }

    /**
     * Distance in unscaled pixels from the muster point inward to the unit's actual goal.
     */
    private static final float MUSTER_STANDOFF = 5f;

    /**
     * 48 px squared. A holding unit within this distance of its muster goal only drifts, instead
     * of running field movement again.
     */
    private static final float MUSTER_REPATH_SQ = 48f * 48f;

    /**
     * A flow-grid value must exceed this before field marching is used. At that value or below,
     * the unit moves directly.
     */
    private static final int FIELD_MARCH_MIN_CELLS = 2;
    private static final int FIELD_BAND_CELLS = 2;
    private static final int FOLLOW_RADIUS = 40;

    private boolean driftToPoint(float dt, WarManager map, float d2, float tx, float ty) {
        return driftToPoint(dt, map, d2, tx, ty, 1f);
    }

    /** Движение к точке; вблизи цели замедляемся до половины скорости. */
    private boolean driftToPoint(float dt, WarManager map, float d2, float tx, float ty, float speedMul) {
        // Returns true without moving when already within 0.35 px, so callers can treat that as
        // arrival.
        float dist = (float) Math.sqrt(d2);
        if (dist < 0.35f) return true;
        final float zz = map.getTerrainFactor((int) x, (int) y);

        // Slowdown factor between 0.5 and 1: full speed from the scaled ATTRACT_RADIUS outward,
        // falling linearly to half at the point. Example with scale 1 and dist 36: 36/72 = 0.5,
        // times 0.5 plus 0.5 gives 0.75.
        float zm = Math.min(1f, dist / (ATTRACT_RADIUS * WarBalance.scale)) * 0.5f + 0.5f;

        float step = speedPx() * speedMul() * speedMul * zz * zm * pace() * dt;
        // Clamping the step to the remaining distance keeps the unit from overshooting the point.
        if (step > dist) step = dist;
        return tryStand(map, (tx - x) / dist * step, (ty - y) / dist * step);
    }

    /**
     * Clears the order flags and the muster slot. targetEnemyColor, targetX/targetY and the muster
     * coordinates keep their values.
     */
    public void clearOrders() {
        this.hasOrder = false;
        this.orderFromPlan = false;
        this.attacking = false;
        this.holdLine = false;
        this.parked = false;
        this.hasMusterSlot = false;
    }

    public String debugNav() {
        return String.format("state=%d muster=(%d,%d) target=(%d,%d)",
                state, musterX, musterY, targetX, targetY);
    }

    public void issueMoveOrder(int gx, int gy) {
    }

    public void issueMoveOrder(int gx, int gy, boolean append) {
    }

    public void issueMoveOrderPath(IntArray path, boolean append) {
    }

    public void issueDefendLine(int x1, int y1, int x2, int y2) {

    }

    public IntArray getPath() {
        return path;
    }

    /**
     * True once stuckTimer exceeds 1.5 seconds.
     */
    public boolean isStuckMoving() {
        return stuckTimer > 1.5f;
    }

    /**
     * Both killInBlast and disbandNow go through die, so the unit enters STATE_DEAD with a
     * one-second removal timer; strength is not changed.
     */
    public void killInBlast() {
        die();
    }

    public void disbandNow() {
        die();
    }

    /**
     * Calling this again has no effect: a unit that is already dead keeps its running deathTimer.
     * It returns true because update returns die(), which keeps the unit through its death
     * countdown.
     */
    private boolean die() {
        if (state != STATE_DEAD) {
            state = STATE_DEAD;
            deathTimer = 1f;
        }
        return true;
    }

    /**
     * Sets the slot and the enemy it faces together. update drops the slot on its next call unless
     * the owner is at war with that enemy.
     */
    public void setMusterSlot(int targetEnemyColor, int musterX, int musterY) {
        this.hasMusterSlot = true;
        this.targetEnemyColor = targetEnemyColor;
        this.musterX = musterX;
        this.musterY = musterY;
    }

    /** Юнит в море: ведём его к ближайшей своей клетке. */
    private boolean seaRescue(WarManager map, int ux, int uy, float dt,
                              int fxh, int fyh) {
        // Acts only while isReachable is true at the unit's pixel and returns false otherwise, so
        // callers continue with their normal logic.
        if (!map.isReachable(ux, uy)) return false;
        seaRescueTimer -= dt;
        // Searches again for the nearest own tile every 4 seconds, on first use, or when the
        // cached tile has changed owner.
        if (seaRescueTimer <= 0f || seaHomeX < 0
                || map.colorAt(seaHomeX, seaHomeY) != ownerColorKey) {
            seaRescueTimer = 4f;
            int[] home = map.findNearestTile(ownerColorKey, ux, uy);
            // With no own tile at all the rescue gives up and callers choose another action.
            if (home == null) { seaHomeX = -1; return false; }
            seaHomeX = home[0];
            seaHomeY = home[1];
        }
        parked = false;
        state = STATE_MOVING;
        targetX = seaHomeX;
        targetY = seaHomeY;
        // ownedOnly is true here, so stepOnce passes false for ownedOnly to isBlockedPixel while
        // heading home.
        moveToward(targetX, targetY, dt, map, fxh, fyh, 1f, true);
        return true;
    }

    /** Множитель скорости от состава отряда и снабжения. Пустой состав — 1. */
    private float speedMul() {
        // Weights are cavalry 1.8, infantry and support 1, artillery 0.7 and siege 0.5. Example:
        // 10 infantry and 10 cavalry give a sum of 28, and with a total of 20 the raw average is
        // 1.4. SpeedMath.clampedAverage receives that average with the bounds 2 and 0.4, and
        // SpeedMath.withSupply then combines the result with supply.
        ArmyComposition c = this.composition;
        if (c == null) return 1f;
        int t = c.getTotal();
        if (t <= 0) return 1f;
        float sum = c.infantry * 1f + c.cavalry * 1.8f + c.artillery * 0.7f
                + c.siege * 0.5f + c.support * 1f;
        float avg = SpeedMath.clampedAverage(sum, t, 2f, 0.4f);
        return SpeedMath.withSupply(supply, 0.6f, 0.4f, avg);
    }

    /**
     * Base speed scaled by WarBalance.scale. With scale 1 and all multipliers at 1, a unit covers
     * 11.25 px per second.
     */
    private static float speedPx() {
        return SPEED * WarBalance.scale;
    }

    private float pace() {
        return 1f;
    }

    private void moveToward(int tx, int ty, float dt, WarManager map, int fxh, int fyh,
                            float speedMul) {
        moveToward(tx, ty, dt, map, fxh, fyh, speedMul, false);
    }

    /**
     * Moves up to one tick's distance toward (tx, ty) in sub-steps of at most 1 px, each handled
     * by stepOnce, and does nothing within 1 px. The terrain factor is replaced by 0.35 while
     * isReachable holds at the current pixel. The nearest friendly unit is looked up only when the
     * unit is not in STATE_MOVING.
     */
    private void moveToward(int tx, int ty, float dt, WarManager map, int fxh, int fyh,
                            float speedMul, boolean ownedOnly) {
        float fx = tx, fy = ty;
        float dx = fx - this.x, dy = fy - this.y;
        float dist = (float) Math.sqrt(dy * dy + dx * dx);
        if (dist < 1f) {
            lastMoveBlocked = false;
            return;
        }
        boolean atSea = map.isReachable((int) this.x, (int) this.y);
        float terrain = map.getTerrainFactor((int) this.x, (int) this.y);
        if (atSea) terrain = 0.35f;
        ArmyUnit nearU = null;
        if (state != STATE_MOVING) {
            // Ближайший свой юнит в радиусе 16 px по сетке ячеек 16x16 — его обходим.
            UnitIndex index = map.unitIndex;
            int col = this.ownerColorKey;
            float ux = this.x, uy = this.y;
            UnitBuckets grid = (UnitBuckets) index.buckets;
            if (grid.count != 0) {
                // r is always 1, so exactly the 3 by 3 block of 16 px cells around the unit is
                // scanned, clamped at the grid edges. That block covers every point within the 16
                // px search radius.
                int r = Math.max(1, (int) Math.ceil(1.0f));
                int cx = (int) ux / 16;
                if (cx < 0) cx = 0;
                else if (cx >= grid.cols) cx = grid.cols - 1;
                int cy = (int) uy / 16;
                if (cy < 0) cy = 0;
                else if (cy >= grid.rows) cy = grid.rows - 1;
                int y0 = Math.max(0, cy - r), y1 = Math.min(grid.rows - 1, cy + r);
                int x0 = Math.max(0, cx - r), x1 = Math.min(grid.cols - 1, cx + r);
                float best = Float.MAX_VALUE;
                for (int gy = y0; gy <= y1; gy++) {
                    int row = grid.cols * gy;
                    for (int gx = x0; gx <= x1; gx++) {
                        int cell = row + gx;
                        // cellStart is a prefix array: the units of cell c occupy grid.units from
                        // index cellStart[c] up to, but not including, cellStart[c + 1].
                        int end = grid.cellStart[cell + 1];
                        for (int k = grid.cellStart[cell]; k < end; k++) {
                            ArmyUnit u = grid.units[k];
                            if (u != this && u.ownerColorKey == col && u.state != STATE_PREPARING) {
                                float ox = u.x - ux, oy = u.y - uy;
                                float d2 = oy * oy + ox * ox;
                                // 256 is 16 squared, matching the search radius; the closest
                                // qualifying unit wins.
                                if (d2 <= 256f && d2 < best) {
                                    best = d2;
                                    nearU = u;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Step length for the whole tick; unlike marchAlongField and driftToPoint, pace is not
        // applied here.
        float step = speedPx() * speedMul() * speedMul * terrain * dt;
        // Keeps the smaller of step and remaining distance. Example with scale 1, multipliers 1,
        // terrain 1 and dt 0.5: step is 5.625, giving 6 sub-steps of 0.9375 px and a repulsion
        // budget of 0.2 px each.
        if (!(step > dist)) dist = step;
        int steps = Math.max(1, Math.min(64, (int) Math.ceil(dist / 1f)));
        float sub = dist / steps;
        // MAX_REPULSE_STEP is divided among the sub-steps, so the total push per call stays at 1.2
        // px however finely the move is split.
        float rep = MAX_REPULSE_STEP / steps;
        int i = 0;
        boolean moved = false;
        // Stops at the first failed sub-step or once within 1 px of the target. Any successful
        // sub-step counts as moved.
        while (i < steps && stepOnce(tx, ty, sub, map, fxh, fyh, ownedOnly, nearU, atSea, rep)) {
            float rx = fx - this.x, ry = fy - this.y;
            if (ry * ry + rx * rx < 1f) {
                moved = true;
                break;
            }
            i++;
            moved = true;
        }
        lastMoveBlocked = !moved;
    }

    /** Один шаг к цели с перебором направлений и расталкиванием от соседа. */
    private boolean stepOnce(int tx, int ty, float sl, WarManager map, int fxh, int fyh,
                             boolean ownedOnly, ArmyUnit nearU, boolean strictReachable,
                             float rwU) {
        // Tries up to three passes, halving the step each time and stopping below 0.5 px. Within a
        // pass it tries the straight heading first, then the last successful offset, then the
        // remaining STEER_OFFSETS in order. The first candidate that passes the checks is written
        // to x/y and its index stored in lastSteerK.
        int ux = (int) this.x, uy = (int) this.y;
        // isBlockedPixel receives the inverse of ownedOnly. uReach is true when the unit stands on
        // a reachable pixel its owner does not own.
        boolean checkOwned = !ownedOnly;
        int uColor = map.colorAt(ux, uy);
        boolean uReach = map.isReachable(ux, uy) && !map.isOwnedBy(ownerColorKey, ux, uy);
        float dx = tx - this.x, dy = ty - this.y;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        float nx, ny;
        // On top of the target any heading works, so +x is used to avoid dividing by zero.
        if (dist < 1e-4f) { nx = 1f; ny = 0f; }
        else { nx = dx / dist; ny = dy / dist; }

        for (int pass = 0; pass < 3; pass++) {
            for (int trial = 0; trial <= STEER_OFFSETS.length; trial++) {
                int ti;
                if (trial == 0) {
                    ti = 0;
                } else if (trial == 1) {
                    // Сначала направление, сработавшее в прошлый раз.
                    ti = lastSteerK;
                    // Trial 1 is skipped when the last heading was straight, because trial 0
                    // already tried it. Later trials skip both indices so no heading is tried
                    // twice in a pass.
                    if (ti == 0) continue;
                } else {
                    ti = trial - 1;
                    if (ti == 0 || ti == lastSteerK) continue;
                }
                float tcx = STEER_COS[ti], tsn = STEER_SIN[ti];
                float vx = nx * tcx - ny * tsn;
                float vy = nx * tsn + ny * tcx;
                float candX = x + vx * sl, candY = y + vy * sl;
                float pushX = candX, pushY = candY;
                if (nearU != null) {
                    float ddx = candX - nearU.x, ddy = candY - nearU.y;
                    float dn = (float) Math.sqrt(ddx * ddx + ddy * ddy);
                    // Pushes only when the candidate is within 11.5 px of the neighbour. The push
                    // weight is the smaller of the remaining overlap and the per-sub-step budget
                    // rwU.
                    if (dn < 11.5f) {
                        if (dn < 0.1f) {
                            // Точки совпали: направление расталкивания по золотому углу от id.
                            double ang = id * 2.399963f;
                            ddx = (float) Math.cos(ang);
                            ddy = (float) Math.sin(ang);
                            dn = 1f;
                        }
                        float maxMv = Math.max(1f, dn);
                        float mw = Math.min(11.5f - dn, rwU);
                        pushX = Steering.nudge(ddx, maxMv, mw, candX);
                        pushY = Steering.nudge(ddy, maxMv, mw, candY);
                    }
                }
                // Расталкивание не должно выводить с суши в воду.
                boolean ok = !(!strictReachable && (pushX != candX || pushY != candY)
                        && map.isReachable((int) pushX, (int) pushY))
                        && !isBlockedPixel((int) pushX, (int) pushY, ux, uy, checkOwned, uReach, uColor, map)
                        && (sl <= 2.5f || !isBlockedPixel((int) ((x + pushX) / 2f), (int) ((y + pushY) / 2f),
                        ux, uy, checkOwned, uReach, uColor, map));
                // If the pushed point fails, the unpushed candidate is retried, so repulsion never
                // prevents a step that would otherwise be valid.
                if (!ok && nearU != null) {
                    ok = !isBlockedPixel((int) candX, (int) candY, ux, uy, checkOwned, uReach, uColor, map)
                            && (sl <= 2.5f || !isBlockedPixel((int) ((x + candX) / 2f), (int) ((y + candY) / 2f),
                            ux, uy, checkOwned, uReach, uColor, map));
                } else {
                    candX = pushX;
                    candY = pushY;
                }
                if (ok) {
                    // Storing the index lets the next call try the same sideways angle first, so a
                    // unit keeps sliding along an obstacle in one direction.
                    x = candX; y = candY;
                    lastSteerK = ti;
                    return true;
                }
            }
            // Example: a 1 px sub-step is tried at 1 px, then at 0.5 px. The next halving gives
            // 0.25 and ends the loop.
            sl /= 2f;
            if (sl < 0.5f) break;
        }
        return false;
    }

    // Углы (рад) пробных направлений шага: сначала прямо, затем всё шире в обе стороны.
    private static final float[] STEER_OFFSETS;
    private static final float[] STEER_COS;
    private static final float[] STEER_SIN;
    /**
     * Index into STEER_OFFSETS of the last heading that succeeded; 0 means straight ahead.
     */
    private transient int lastSteerK = 0;
    static {
        float[] d = {0f, 0.45f, -0.45f, 0.9f, -0.9f, 1.35f, -1.35f, 1.8f, -1.8f, 2.4f, -2.4f, 2.9f, -2.9f};
        STEER_OFFSETS = d;
        STEER_COS = new float[d.length];
        STEER_SIN = new float[d.length];
        for (int i = 0; i < d.length; i++) {
            STEER_COS[i] = (float) Math.cos(d[i]);
            STEER_SIN[i] = (float) Math.sin(d[i]);
        }
    }

    /**
     * Total repulsion in pixels that one moveToward call may apply, divided among its sub-steps.
     */
    private static final float MAX_REPULSE_STEP = 1.2f;
    private static final float ANCHOR_STAGGER_MIN = 0.12f;
    private static final float ANCHOR_STAGGER_STEP = 0.09f;

    /** Сдвиг на (dx, dy) подшагами; останавливается перед первой недоступной клеткой. */
    private boolean tryStand(WarManager map, float dx, float dy) {
        // Splits the move into at most 16 sub-steps of about 1.5 px and keeps the prefix that
        // canEnter accepts. Example: dx 4, dy 0 gives 3 sub-steps of 1.333 px. Returns false when
        // the move is under 0.01 px or not even the first sub-step fits.
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        if (dist < 0.01f) return false;
        int subs = Math.max(1, Math.min(16, (int) Math.ceil(dist / 1.5f)));
        float dxs = dx / subs, dys = dy / subs;
        float px = x, py = y;
        boolean advanced = false;
        for (int s = 0; s < subs; s++) {
            float tx = px + dxs, ty = py + dys;
            if (!map.canEnter(ownerColorKey, (int) tx, (int) ty)) break;
            px = tx; py = ty; advanced = true;
        }
        if (!advanced) return false;
        // x/y are written once at the end, so a move blocked at its first sub-step leaves the
        // position unchanged.
        x = px; y = py;
        return true;
    }

    public void clearMusterSlot() { this.hasMusterSlot = false; }

    /**
     * Advances the unit by dt seconds. It returns false only when a dead unit's removal timer has
     * run out, so the caller keeps the unit while this returns true. Checks run in this order:
     * death countdown, preparation, zero strength, surrender and retreat on hostile soil, muster
     * slot, then automatic enemy targeting.
     */
    public boolean update(float dt, WarManager map, int W, int H) {
        if (state == STATE_DEAD) {
            // Capping the decrement at about 1/30 s per call stretches the one-second death phase
            // over at least 30 updates, even after a long frame.
            deathTimer -= Math.min(dt, 0.033333335f);
            return deathTimer > 0f;
        }
        if (state == STATE_PREPARING) return true;
        if (map == null) return true;
        // die() returns true, so a unit killed here is kept for its death countdown.
        if (strength <= 0f && maxStrength > 0f) return die();

        int ux = (int) x, uy = (int) y;
        int here = map.colorAt(ux, uy);
        // Colour -1 never counts as hostile, and allied owners are excluded.
        boolean onEnemySoil = here != ownerColorKey && here != -1 && !map.areAllied(ownerColorKey, here);
        // Off hostile land, every surrender and retreat timer resets and the surrender anchor
        // follows the unit.
        if (!onEnemySoil) {
            foreignSoilTimer = 0f;
            surrenderProgressTimer = 0f;
            surrenderAnchorX = x;
            surrenderAnchorY = y;
            onEnemySoilTimer = 0f;
        } else {
            onEnemySoilTimer += dt;
            // Surrender only counts down where the owner borders the land's owner and isReachable
            // is false at the pixel. Elsewhere on hostile land the count is cleared.
            if (map.hasBorder(ownerColorKey, here) && !map.isReachable(ux, uy)) {
                // Если юнит заметно сдвинулся, отсчёт до сдачи начинается заново.
                surrenderProgressTimer += dt;
                if (surrenderProgressTimer >= 1.5f) {
                    float ddx = x - surrenderAnchorX, ddy = y - surrenderAnchorY;
                    // 256 is 16 px squared. Example: a unit that moves 20 px within a 1.5 s window
                    // restarts the 8 s count, while one that creeps 10 px per window surrenders
                    // after 8 s.
                    if (ddy * ddy + ddx * ddx > 256f) foreignSoilTimer = 0f;
                    surrenderAnchorX = x;
                    surrenderAnchorY = y;
                    surrenderProgressTimer = 0f;
                }
                foreignSoilTimer += dt;
                if (foreignSoilTimer >= SURRENDER_SEC) return die();
            } else {
                foreignSoilTimer = 0f;
            }
            // A chased enemy that no longer shares a border with the owner is dropped once the
            // unit stands on its land.
            if (targetEnemyColor == here && !map.hasBorder(ownerColorKey, here)) {
                targetEnemyColor = -1;
            }
            // After 0.6 s on hostile land the unit heads for the nearest own tile at 2.2 times
            // speed. If no tile is found and isReachable is false, it heads for the owner's centre
            // instead. Returning early skips the muster and targeting logic for this tick.
            if (onEnemySoilTimer >= RETREAT_GRACE) {
                int[] home = map.findNearestTile(ownerColorKey, ux, uy);
                if (home == null && !map.isReachable(ux, uy)) {
                    float[] center = map.centerOf(ownerColorKey);
                    if (center != null) home = new int[]{(int) center[0], (int) center[1]};
                }
                if (home != null) {
                    state = STATE_MOVING;
                    moveToward(home[0], home[1], dt, map, W, H, 2.2f, true);
                } else if (map.isReachable(ux, uy)) {
                    seaRescue(map, ux, uy, dt, W, H);
                } else {
                    state = STATE_HOLDING;
                }
                return true;
            }
        }

        // The muster slot is dropped as soon as the owner is no longer at war with its target
        // colour.
        if (hasMusterSlot && !map.isAtWarWith(ownerColorKey, targetEnemyColor)) {
            hasMusterSlot = false;
        }

        if (hasMusterSlot) {
            // Направление вглубь своей земли от точки сбора; кэшируется на карте
            // по ячейке 6x6 и цвету, пока не сменится версия территории.
            int col = ownerColorKey;
            float mx = musterX, my = musterY;
            long[] stamps = map.musterCacheStamp;
            if (!map.musterCacheReady) {
                Arrays.fill(stamps, -1L);
                map.musterCacheReady = true;
            }
            int px = (int) mx, py = (int) my;
            // The key mixes the 6 px cell of the muster point with the owner colour. Its low 12
            // bits pick one of 4096 slots, so the cache arrays must hold at least that many
            // entries. A slot is used only if both key and territory version match, so a collision
            // or a territory change recomputes it.
            long key = (((px / 6 & 0xffffffffL) << 32) | (py / 6 & 0xffffffffL)) ^ col * 2654435761L;
            int slot = (int) (key & 0xfffL);
            long stamp = map.territoryVersion(col);
            long[] values = map.musterCacheValue;
            long[] keys = map.musterCacheKey;
            long packed;
            if (stamps[slot] == stamp && keys[slot] == key) {
                packed = values[slot];
            } else {
                int n = 0;
                float sx = 0f, sy = 0f;
                // Sums the offsets of enterable samples on a 5 by 5 grid spaced 3 px, centre
                // excluded, giving a vector that points toward enterable own land. When none are
                // enterable, a grid spaced 7 px reaching out to 14 px is tried.
                for (int oy = -6; oy <= 6; oy += 3) {
                    for (int ox = -6; ox <= 6; ox += 3) {
                        if ((ox != 0 || oy != 0) && map.canEnter(col, px + ox, py + oy)) {
                            sx += ox;
                            sy += oy;
                            n++;
                        }
                    }
                }
                if (n == 0) {
                    for (int oy = -14; oy <= 14; oy += 7) {
                        for (int ox = -14; ox <= 14; ox += 7) {
                            if ((ox != 0 || oy != 0) && map.canEnter(col, px + ox, py + oy)) {
                                sx += ox;
                                sy += oy;
                                n++;
                            }
                        }
                    }
                }
                float len, inX, inY;
                // A zero sum, for example with enterable samples on every side, yields a zero
                // vector, and the goal then falls back to the muster point.
                if (n > 0 && (len = (float) Math.sqrt(sy * sy + sx * sx)) > 0.001f) {
                    inX = sx / len;
                    inY = sy / len;
                } else {
                    inY = 0f;
                    inX = 0f;
                }
                // Вектор упакован в long: x — в старших 32 битах, y — в младших.
                packed = ((long) Float.floatToRawIntBits(inX) << 32) | (Float.floatToRawIntBits(inY) & 0xffffffffL);
                keys[slot] = key;
                values[slot] = packed;
                stamps[slot] = stamp;
            }
            // Unpacks the two cached floats bit for bit, reversing the packing above.
            float inX = Float.intBitsToFloat((int) (packed >>> 32));
            float inY = Float.intBitsToFloat((int) packed);
            float gx = inX * MUSTER_STANDOFF + musterX;
            float gy = MUSTER_STANDOFF * inY + musterY;
            // The goal is 5 unscaled px inward from the muster point. If that pixel cannot be
            // entered, or the vector is zero, the muster point itself is used.
            if (inX == 0f && inY == 0f || !map.canEnter(ownerColorKey, (int) gx, (int) gy)) {
                gx = musterX;
                gy = musterY;
            }
            targetX = (int) gx;
            targetY = (int) gy;
            // Units where isReachable holds are handled by seaRescue instead of muster movement.
            if (map.isReachable(ux, uy)) {
                seaRescue(map, ux, uy, dt, W, H);
            } else {
                float ddx = gx - x, ddy = gy - y;
                float d2 = ddy * ddy + ddx * ddx;
                // Double speed beyond 35 px, since 1225 is 35 squared.
                float mul = d2 > 1225f ? 2f : 1f;
                // A holding unit within 48 px stays in STATE_HOLDING and only drifts back once it
                // is more than 7 px off.
                if (state == STATE_HOLDING && d2 <= MUSTER_REPATH_SQ) {
                    if (d2 > ATTRACT_ARRIVE_SQ) driftToPoint(dt, map, d2, gx, gy, 1f);
                    return true;
                }
                path = null;
                WarManager.FlowGrid field = map.flowGridFor(ownerColorKey, targetEnemyColor);
                // Field marching needs a grid value above 2 cells. Otherwise, or when there is no
                // grid, the unit drifts straight at the goal.
                if ((field != null ? field.valueAtPixel(ux, uy) : -1) > FIELD_MARCH_MIN_CELLS) {
                    marchAlongField(field, dt, map, mul);
                } else {
                    driftToPoint(dt, map, d2, gx, gy, mul);
                }
                // Within 7 px the unit holds. Whether the movement calls succeeded does not affect
                // the state.
                state = d2 <= ATTRACT_ARRIVE_SQ ? STATE_HOLDING : STATE_MOVING;
            }
        } else {
            retargetTimer -= dt;
            int fieldDist = -1;
            if (retargetTimer <= 0f) {
                // Example: at 60 updates per second of 1/60 s each, the search below runs every 90
                // updates.
                retargetTimer = RETARGET_INTERVAL;
                int col = ownerColorKey;
                float sx = x, sy = y;
                ArrayList wars = map.wars;
                int[] found = null;
                // Есть своя война — ищем вражеский пиксель рядом с юнитом.
                for (int w = 0; w < wars.size(); w++) {
                    WarManager.War war = (WarManager.War) wars.get(w);
                    // Only the first active war involving the owner is scanned. The outer loop
                    // breaks after it whether or not a pixel was found.
                    if (war.ended || (war.from.id != col && war.to.id != col)) continue;
                    int bx = (int) sx, by = (int) sy;
                    for (int k = 0; k < WarManager.RING_OFFSETS.length; k++) {
                        // Each ring offset packs dx in the high 16 bits and dy in the low 16 bits
                        // as signed shorts. The scan takes the first match in array order and
                        // accepts any foreign colour that borders the owner.
                        int off = WarManager.RING_OFFSETS[k];
                        int cx = (short) (off >> 16) + bx;
                        int cy = (short) off + by;
                        if (cx >= 0 && cy >= 0 && cx < map.width && cy < map.height) {
                            int c = map.colorAt(cx, cy);
                            if (c != col && c != -1 && c != 0 && map.hasBorder(col, c)) {
                                found = new int[]{c, cx, cy};
                                break;
                            }
                        }
                    }
                    break;
                }
                if (found == null) {
                    // Рядом врага нет — идём к центру ближайшего противника.
                    float best = Float.MAX_VALUE;
                    int bestColor = -1;
                    float bestX = 0f, bestY = 0f;
                    for (int w = 0; w < wars.size(); w++) {
                        WarManager.War war = (WarManager.War) wars.get(w);
                        if (war.ended) continue;
                        // Takes the other side of each active war the owner is in and skips wars
                        // that do not involve the owner.
                        int enemy = war.from.id;
                        if (enemy == col) enemy = war.to.id;
                        else if (war.to.id != col) continue;
                        float[] center = map.centers.get(enemy);
                        if (center != null) {
                            float ox = center[0] - sx, oy = center[1] - sy;
                            float d2 = oy * oy + ox * ox;
                            if (d2 < best) {
                                bestY = center[1];
                                bestColor = enemy;
                                bestX = center[0];
                                best = d2;
                            }
                        }
                    }
                    found = bestColor == -1 ? null : new int[]{bestColor, (int) bestX, (int) bestY};
                }
                // The goal is the own tile nearest to the found point, or the point itself when
                // findNearestTile returns null.
                if (found != null) {
                    targetEnemyColor = found[0];
                    int[] stand = map.findNearestTile(ownerColorKey, found[1], found[2]);
                    targetX = stand != null ? stand[0] : found[1];
                    targetY = stand != null ? stand[1] : found[2];
                } else {
                    targetEnemyColor = -1;
                }
            }
            int enemy = targetEnemyColor;
            // Without an enemy the unit is either rescued by seaRescue or holds.
            if (enemy == -1) {
                if (seaRescue(map, ux, uy, dt, W, H)) return true;
                state = STATE_HOLDING;
                return true;
            }
            // Within 3 px of enemy land along an axis, the unit stops and holds.
            if (isAtEnemyFront(map, ux, uy, enemy, W, H)) {
                state = STATE_HOLDING;
                return true;
            }
            float ddx = targetX - x, ddy = targetY - y;
            float d2 = ddy * ddy + ddx * ddx;
            // Moves while 4 px or more from the goal.
            if (!(d2 < 16f)) {
                if (map.isReachable(ux, uy) && seaRescue(map, ux, uy, dt, W, H)) return true;
                state = STATE_MOVING;
                WarManager.FlowGrid field = map.flowGridFor(ownerColorKey, targetEnemyColor);
                if (field != null) fieldDist = field.valueAtPixel(ux, uy);
                float mul = d2 > 1225f ? 2f : 1f;
                // Falls back to moveToward, with ownedOnly true, when the grid value is 2 cells or
                // less or the field step fails.
                if (fieldDist <= FIELD_MARCH_MIN_CELLS || !marchAlongField(field, dt, map, mul)) {
                    moveToward(targetX, targetY, dt, map, W, H, mul, true);
                }
                return true;
            }
            state = STATE_HOLDING;
        }
        return true;
    }

    /**
     * Rate of the non-immediate blend in updateDisplay: each second closes about 1 - e^-3.5,
     * roughly 97 percent, of the gap.
     */
    private static final float DISPLAY_LERP_SPEED = 3.5f;
    /**
     * Bounds in seconds for an immediate-mode glide.
     */
    private static final float MAX_GLIDE = 1.4f;
    private static final float MIN_GLIDE = 0.05f;
    private static final float RETARGET_INTERVAL = 1.5f;
    /**
     * Time constant and unscaled snap distance used by smoothDisplay.
     */
    private static final float CLASSIC_DISPLAY_TAU = 0.12f;
    private static final float CLASSIC_DISPLAY_SNAP = 48f;

    /**
     * Экспоненциальное сглаживание отображаемой позиции; при большом разрыве — снэп.
     */
    public void smoothDisplay(float dt) {
        // The first call, or a gap larger than 48 px times scale, snaps instead of smoothing.
        if (!displayInitialized) { snapDisplay(); return; }
        float dx = x - displayX, dy = y - displayY;
        float snap = CLASSIC_DISPLAY_SNAP * WarBalance.scale;
        if (dx * dx + dy * dy > snap * snap) { snapDisplay(); return; }
        // The blend does not depend on frame rate, and dt is capped at 0.1 s. Example: dt 0.016
        // gives 1 - e^(-0.133), closing about 0.125 of the gap.
        float step = 1f - (float) Math.exp(-Math.min(dt, 0.1f) / CLASSIC_DISPLAY_TAU);
        displayX += dx * step;
        displayY += dy * step;
    }

    /** Мгновенно переносит отображение на текущие x/y. */
    public void snapDisplay() {
        // Also cancels any active glide and restarts the time since the last position change, so
        // updateDisplay's next glide is measured from here.
        displayX = x;
        displayY = y;
        displayInitialized = true;
        segActive = false;
        lastAuthX = x;
        lastAuthY = y;
        timeSinceAuth = 0f;
    }

    /** Порог снэпа отображения (квадрат расстояния, до масштаба карты). */
    private static final float SNAP_DIST_SQ = 176400f;

    /**
     * Обновляет отображаемую позицию: без {@code immediate} — экспоненциально,
     * иначе — скольжением по отрезку к каждой новой позиции.
     */
    public void updateDisplay(float realDt, boolean immediate) {
        // Reads the volatile x and y once, so the whole call uses one consistent pair.
        float ax = this.x, ay = this.y;
        if (!displayInitialized) {
            displayX = ax;
            displayY = ay;
            lastAuthX = ax;
            lastAuthY = ay;
            timeSinceAuth = 0f;

            segActive = false;
            displayInitialized = true;
            return;
        }
        final float cap = 0.05f;
        // Frame time is capped at 0.05 s, so a long pause advances the display by at most that
        // much.
        float dt = Math.min(realDt, cap);
        if (!immediate) {
            float f = 1f - (float) Math.exp(dt * -DISPLAY_LERP_SPEED);
            displayX = FloatOps.lerp(ax, displayX, f, displayX);
            displayY = FloatOps.lerp(ay, displayY, f, displayY);
            return;
        }
        float sinceAuth = timeSinceAuth += dt;
        // Any change of x or y starts a new glide lasting the time since the previous change,
        // current frame included, clamped to 0.05 to 1.4 s. Example: position updates every 0.2 s
        // give 0.2 s glides, so the display reaches each position as the next one arrives.
        if (ax != lastAuthX || ay != lastAuthY) {
            // Новая позиция: скользим к ней за время, прошедшее с прошлой.
            timeSinceAuth = 0f;
            lastAuthX = ax; lastAuthY = ay;
            float dx = ax - displayX, dy = ay - displayY;
            float jumpD2Px = dx * dx + dy * dy;
            // Jumps larger than the scaled SNAP_DIST_SQ threshold are applied at once, with no
            // glide.
            if (jumpD2Px > WarBalance.speedSquared() * SNAP_DIST_SQ) {
                displayX = ax; displayY = ay;
                segActive = false;
            } else {
                segFromX = displayX;
                segFromY = displayY;
                segToX   = ax;
                segToY   = ay;
                segDuration = Math.max(MIN_GLIDE, Math.min(MAX_GLIDE, sinceAuth));
                segElapsed  = 0f;
                segActive   = true;
            }
        }

        if (segActive) {
            segElapsed += dt;
            // t reaches 1 once elapsed time covers the duration. The glide then ends and the
            // display rests at the target.
            float t = segElapsed >= segDuration ? 1f : segElapsed / segDuration;
            displayX = FloatOps.lerp(segToX, segFromX, t, segFromX);
            displayY = FloatOps.lerp(segToY, segFromY, t, segFromY);
            if (t >= 1f) segActive = false;
        }
    }

    public void applyBoost(float boostTimeRemaining) {

    }
}
