/*
 * TODO p5
 */
package nav;

public class Steering {
}
