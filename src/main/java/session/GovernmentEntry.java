/*
 * TODO p5
 */
package session;

public class GovernmentEntry {
}
