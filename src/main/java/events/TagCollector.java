/*
 * TODO p5
 */
package events;

public class TagCollector {
}
