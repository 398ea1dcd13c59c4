/*
 * Moves one army across the pixel map a step at a time, either along a list of waypoints or
 * straight at a target with a detour when blocked, and decides whether it keeps going. advance
 * reads the map through WarManager: isReachable and colorAt decide where it may step, while
 * colorAt and ownerAt decide whether it stands on home ground. path and pathIndex are the route
 * state; while a route is followed each waypoint is copied into targetX and targetY, and once it
 * is used up those hold the destination.
 */
package ru.nortarex.david.cgs.game;

import app.editor.WarManager;

import java.util.ArrayList;

public final class Army
{
    /**
     * Shared by all armies; the first constructor pre-increments it, so ids start at 1. The
     * restoring constructor takes its id as given and leaves the counter alone.
     */
    public static int idCounter = 0;
    public final int id;
    public final int ownerId;
    // Owner color the army started from; movement terrain checks use this fixed value.
    public final int terrainOwner;
    public float posX, posY;
    /**
     * Countdown of steps off home ground: reset to 5 on home ground and lowered by 5/75 on each
     * step elsewhere.
     */
    public float patience = 5f;
    public int targetX, targetY;
    /**
     * Each entry holds x at index 0 and y at index 1.
     */
    public ArrayList<int[]> path;
    public int pathIndex = 0;

    public Army(float startX, float startY, int ownerId, int terrainOwner, int targetX,
            int targetY)
    {
        this.id = ++idCounter;
        this.ownerId = ownerId;
        this.terrainOwner = terrainOwner;
        this.posX = startX;
        this.posY = startY;
        this.targetX = targetX;
        this.targetY = targetY;
    }

    /**
     * Recreates an army with a given id, position and patience. The route and target are not
     * restored.
     */
    public Army(int id, int ownerId, int terrainOwner, float posX, float posY,
            float patience)
    {
        this.id = id;
        this.ownerId = ownerId;
        this.terrainOwner = terrainOwner;
        this.posX = posX;
        this.posY = posY;
        this.patience = patience;
    }

    /**
     * Takes one small step. Returns {@code true} to keep marching, {@code false} once this army
     * has stayed off its home ground long enough that it gives up and stands down.
     */
    public boolean advance(WarManager wm, int mapW, int mapH)
    {
        final int originalTerritory = this.terrainOwner;
        // Following an explicit strategic route: steer toward the next waypoint.
        if (this.path != null && pathIndex < path.size())
        {
            final int[] wp = path.get(pathIndex);
            targetX = wp[0];
            targetY = wp[1];
            final float wdx = targetX - posX;
            final float wdy = targetY - posY;
            final float wdist = (float) Math.sqrt(wdx * wdx + wdy * wdy);
            // Within one unit the waypoint counts as reached and the army does not move on that
            // step.
            if (wdist < 1f)
            {
                pathIndex++; // reached this waypoint; aim at the next
            }
            else
            {
                // 30 × scale × 5/75 is 2 × WarBalance.scale per step; s is never more than the
                // remaining distance to the waypoint.
                final float speed = 30f * WarBalance.scale * (5f / 75f);
                final float s = speed < wdist ? speed : wdist;
                posX = TextUtils.stepAlong(wdx, wdist, s, posX);
                posY = TextUtils.stepAlong(wdy, wdist, s, posY);
            }
        }
        else
        {
            // Head straight for the target; if that step is neither walkable nor home territory,
            // try six alternative directions instead.
            final float dx = targetX - posX;
            final float dy = targetY - posY;
            final float distance = (float) Math.sqrt(dx * dx + dy * dy);
            // Within one unit of the target the army stays put; a step that would land off the map
            // also leaves it in place with no detour.
            if (distance > 1f)
            {
                final float unx = dx / distance;
                final float uny = dy / distance;
                final float speed = 30f * WarBalance.scale * (5f / 75f);
                final float stepX = posX + unx * speed;
                final float stepY = posY + uny * speed;
                final int cx = (int) stepX;
                final int cy = (int) stepY;
                if (cx >= 0 && cx < mapW && cy >= 0 && cy < mapH)
                {
                    final boolean chosenLand = wm.isReachable(cx, cy);
                    final int chosenOwner = wm.colorAt(cx, cy);

                    if (chosenLand || chosenOwner == originalTerritory)
                    {
                        posX = stepX;
                        posY = stepY;
                    }
                    else
                    {
                        // Blocked: try 6-dir candidates
                        float bestDot = -99f, bestX = 0f, bestY = 0f;
                        // Candidates are straight ahead, both perpendiculars, two 45° diagonals
                        // (0.707 keeps them about unit length) and straight back. Their dot
                        // products with the heading are 1, 0, 0.707 and -1, so the most forward
                        // allowed direction wins and retreat is chosen only when nothing else is
                        // open.
                        final float[][] dirs =
                        {
                            { unx, uny }, { uny, -unx }, { -uny, unx },
                            { (unx + uny) * 0.707f, (uny - unx) * 0.707f },
                            { (unx - uny) * 0.707f, (unx + uny) * 0.707f },
                            { -unx, -uny }
                        };
                        for (int i = 0; i < 6; i++)
                        {
                            final float[] d = dirs[i];
                            final int tx = (int) (posX + d[0] * speed);
                            final int ty = (int) (posY + d[1] * speed);
                            if (tx < 0 || tx >= mapW || ty < 0 || ty >= mapH)
                            {
                                continue;
                            }
                            final boolean walk = wm.isReachable(tx, ty);
                            final boolean homeTerritory = wm.colorAt(tx, ty) == originalTerritory;
                            if (!walk && !homeTerritory)
                            {
                                continue;
                            }
                            final float dot = d[0] * unx + d[1] * uny;
                            if (dot > bestDot)
                            {
                                bestDot = dot;
                                bestX = d[0];
                                bestY = d[1];
                            }
                        }
                        // -99 is below any dot product, so it still standing means no direction
                        // was allowed and the army does not move.
                        if (bestDot > -99f)
                        {
                            posX += bestX * speed;
                            posY += bestY * speed;
                        }
                    }
                }
            }
        }

        final int px = (int) posX, py = (int) posY;

        if (px >= 0 && px < mapW && py >= 0 && py < mapH)
        {
            final int c = wm.colorAt(px, py);
            final int liveOwner = wm.ownerAt(px, py);
            // Home ground is the fixed starting color, the owner's own color, or a pixel now owned
            // by the owner.
            final boolean homeGround = (c == originalTerritory)
                    || (c == ownerId) || (liveOwner == ownerId);
            if (homeGround)
            {
                patience = 5f;
            }
            else if ((patience -= 5f / 75f) <= 0f)
            {
                return false;
            }
        }
        return true;
    }
}
