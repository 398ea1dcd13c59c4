/*
 * TODO p5
 */
package model;

public class EventContext {
}
