/*
 * TODO p4
 */
package ru.nortarex.david.cgs.game;

public class EventLog {

    public static class Category {
    }

    public static class EventCategory {
    }
}
