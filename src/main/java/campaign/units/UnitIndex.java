/*
 * Spatial index of the army units, rebuilt from the registry; buckets holds the current
 * UnitBuckets (16 px cells), replaced as a whole on each rebuild so readers see a stable grid.
 */
package campaign.units;

public final class UnitIndex {
    public volatile Object buckets;

    public UnitIndex(int width, int height) {
        buckets = new UnitBuckets(new java.util.ArrayList<ArmyUnit>(), width, height, 16);
    }

    public void rebuild(UnitRegistry registry, int width, int height) {
        java.util.ArrayList<ArmyUnit> units = new java.util.ArrayList<ArmyUnit>();
        for (ArmyUnit unit : registry.units.values()) units.add(unit);
        buckets = new UnitBuckets(units, width, height, 16);
    }
}
