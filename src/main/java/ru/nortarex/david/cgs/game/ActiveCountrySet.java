/*
 * TODO p4
 */
package ru.nortarex.david.cgs.game;

public class ActiveCountrySet {

    public static class Cursor {
    }
}
