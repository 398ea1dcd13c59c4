/*
 * TODO p5
 */
package deposits;

public class TerrainData {
}
