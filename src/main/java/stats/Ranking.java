/*
 * TODO p4
 */
package stats;

public class Ranking {
}
