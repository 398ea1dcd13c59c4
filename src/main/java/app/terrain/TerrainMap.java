/*
 * TODO p5
 */
package app.terrain;

public class TerrainMap {
}
