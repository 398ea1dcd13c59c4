/*
 * TODO p5
 */
package app.editing;

public class FormableMask {
}
