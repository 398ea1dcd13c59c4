/*
 * TODO p5
 */
package world;

public class SpeedMath {
}
