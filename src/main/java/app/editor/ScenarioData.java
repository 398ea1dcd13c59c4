/*
 * TODO p5
 */
package app.editor;

public class ScenarioData {

    public static class ScenarioGroup {
    }
}
