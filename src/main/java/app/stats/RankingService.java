/*
 * TODO p4
 */
package app.stats;

public class RankingService {
}
