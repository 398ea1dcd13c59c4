/*
 * TODO p4
 */
package app.ranking;

public class LivingStandardRanking {
}
