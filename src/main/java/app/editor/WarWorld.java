/*
 * TODO p5
 */
package app.editor;

public class WarWorld {
}
