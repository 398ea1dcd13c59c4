/*
 * TODO p5
 */
package combat;

public class DivisionStats {
}
