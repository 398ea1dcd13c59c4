/*
 * TODO p4
 */
package ru.nortarex.david.cgs.game;

public class GameSession {

    public static class CourseRow {
    }

    public static class EditorButton {
    }

    public static class GovernmentEntry {
    }

    public static class ListRow {
    }
}
