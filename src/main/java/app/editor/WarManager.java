/*
 * TODO p5
 */
package app.editor;

public class WarManager {

    public static class Artillery {
    }

    public static class AttackDecision {
    }

    public static class BitGrid {
    }

    public static class Building {
    }

    public static class FlowGrid {
    }

    public static class Launcher {
    }

    public static class MinHeap {
    }

    public static class PendingAction {
    }

    public static class War {
    }

    public static class WarRecord {
    }
}
