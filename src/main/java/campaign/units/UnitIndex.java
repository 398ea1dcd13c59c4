/*
 * TODO p5
 */
package campaign.units;

public class UnitIndex {
}
