/*
 * Holds the settings of one terrain type in public fields set by the constructor; TerrainManager
 * keeps an array of these, indexed by each type's byte ID in its grid.
 */
package deposits;

/**
 * One terrain type from TERRAIN.json.
 */
public final class TerrainType {
    public String name;
    public int    color;              // RGB color
    public float  captureSpeed;
    public int    attackBonus;
    public int    defenseBonus;
    public float  movementSpeed;
    public boolean isWater;
    public boolean transparent;
    public String[] resourceTags;
    /** Map editor flags (terrain.json PASSABLE / BUILDABLE; by default land is both). */
    public boolean passable = true, buildable = true;

    public TerrainType(String name, int color, float captureSpeed,
                int attackBonus, int defenseBonus,
                float movementSpeed, boolean isWater, boolean transparent,
                String[] resourceTags) {
        this.name = name;
        this.color = color;
        this.captureSpeed = captureSpeed;
        this.attackBonus = attackBonus;
        this.defenseBonus = defenseBonus;
        this.movementSpeed = movementSpeed;
        this.isWater = isWater;
        this.transparent = transparent;
        this.resourceTags = resourceTags;
    }

    public static final TerrainType DEFAULT;

    static {
        // Returned by TerrainManager.getTerrainType for pixels without a known type. Its numbers
        // match the second arguments parseTerrainJson passes for each field: color #000000, speeds
        // of 1 and bonuses of 10.
        DEFAULT = new TerrainType("default", 0x000000, 1f, 10, 10, 1f, false, false, null);
    }
}
