/*
 * TODO p5
 */
package app.editor;

public class FrontUnit {

    public static class Tactic {
    }
}
