/*
 * The battalions of one division template: infantry, artillery, cavalry (tanks), siege and
 * support counts. getTotal counts every battalion; copy gives an independent template.
 */
package campaign.units;

public class ArmyComposition {
    public int infantry;
    public int artillery;
    public int cavalry;
    public int siege;
    public int support;

    public ArmyComposition() {
    }

    public ArmyComposition(int infantry, int artillery, int cavalry, int siege, int support) {
        this.infantry = infantry;
        this.artillery = artillery;
        this.cavalry = cavalry;
        this.siege = siege;
        this.support = support;
    }

    public int getTotal() {
        return infantry + artillery + cavalry + siege + support;
    }

    public ArmyComposition copy() {
        return new ArmyComposition(infantry, artillery, cavalry, siege, support);
    }
}
