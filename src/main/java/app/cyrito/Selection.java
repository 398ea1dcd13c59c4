/*
 * TODO p5
 */
package app.cyrito;

public class Selection {
}
