/*
 * TODO p4
 */
package app.game;

public class GameFlow {

    public static class Mode {
    }
}
