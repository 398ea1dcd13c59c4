/*
 * TODO p4
 */
package ru.nortarex.david.cgs.game;

public class UpgradeRegistry2 {

    public static class CountryInfo {
    }
}
