/*
 * TODO p5
 */
package events;

public class Scopes {
}
