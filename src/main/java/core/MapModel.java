/*
 * TODO p5
 */
package core;

public class MapModel {
}
