/*
 * A map position a city's battle is anchored at (the slot its defenders muster on).
 */
package registry;

public class AnchorPoint {
    public int x;
    public int y;
}
