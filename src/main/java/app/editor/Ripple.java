/*
 * One expanding ripple with fixed start and far points. The radius starts at min(6, maxRadius) and
 * grows 2.8 per advance until capped at maxRadius, and radiusSquared is cached for distance tests.
 * The remaining public mutable fields hold cell, grid, target and direction state.
 */
package app.editor;

public final class Ripple {
    public final int startX, startY, farX, farY;
    public final float maxRadius, strength;
    public float radius, radiusSquared;
    public float age;
    public final float lifetime;
    public int cellCount;
    public int cellX, cellY, ownerId;
    public ru.nortarex.david.cgs.game.CityManager.SpatialGrid grid;
    public int[] cells;
    public boolean blocked = false;
    public int targetIndex = -1;
    public int stepX, stepY;
    public boolean finished, reversed;
    public float offsetX, offsetY;

    public Ripple(int startX, int startY, int farX, int farY, float maxRadius, float strength, float lifetime) {
        this.startX = startX; this.startY = startY;
        this.farX = farX; this.farY = farY;
        // When maxRadius is below 6, the ripple starts at its full size.
        this.radius = Math.min(6.0f, maxRadius);
        this.radiusSquared = radius * radius;
        this.maxRadius = maxRadius;
        this.strength = strength;
        this.age = 0.0f;
        this.lifetime = lifetime;
    }

    /** Ages the ripple one step and grows its radius; false once its lifetime is over. */
    public boolean advance() {
        age += 0.1f;
        // Returns false before growing, so the expired ripple keeps its last radius.
        if (age >= lifetime) return false;
        // With maxRadius 20, the radius goes 6, 8.8, 11.6, 14.4, 17.2, then stays at 20.
        radius = Math.min(radius + 2.8f, maxRadius);
        radiusSquared = radius * radius;
        return true;
    }
}
