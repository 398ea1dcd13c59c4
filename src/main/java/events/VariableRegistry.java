/*
 * TODO p5
 */
package events;

public class VariableRegistry {

    public static class VariableDef {
    }

    public static class VariableKind {
    }
}
