/*
 * TODO p5
 */
package ru.nortarex.david.cgs.game;

public class LandMask {
}
