/*
 * TODO p5
 */
package editor;

public class MapValues {
}
