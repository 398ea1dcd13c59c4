/*
 * TODO p4
 */
package ru.nortarex.david.cgs.game;

public class Player {
}
