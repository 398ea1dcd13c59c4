/*
 * TODO p5
 */
package events;

public class EffectTypes {

    public static class CategoryKind {
    }

    public static class EffectType {
    }
}
