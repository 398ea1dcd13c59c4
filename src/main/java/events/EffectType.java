/*
 * TODO p5
 */
package events;

public class EffectType {

    public static class CategoryKind {
    }

    public static class Definition {
    }

    public static class Info {
    }
}
