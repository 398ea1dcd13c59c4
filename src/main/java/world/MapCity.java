/*
 * TODO p5
 */
package world;

public class MapCity {
}
