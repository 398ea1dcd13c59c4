/*
 * TODO p5
 */
package army;

public class DivisionTemplate {
}
