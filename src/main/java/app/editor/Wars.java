/*
 * TODO p5
 */
package app.editor;

public class Wars {

    public static class War {
    }
}
