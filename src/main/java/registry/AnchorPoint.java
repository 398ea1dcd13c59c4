/*
 * TODO p5
 */
package registry;

public class AnchorPoint {
}
