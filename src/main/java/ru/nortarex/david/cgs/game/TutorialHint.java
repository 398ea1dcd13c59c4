/*
 * Where the current tutorial step points: the target rectangle it highlights and the clip
 * rectangle of its instruction window.
 */
package ru.nortarex.david.cgs.game;

import geom.Rect;

public class TutorialHint {
    public final Rect targetRect = new Rect();
    public final Rect clipRect = new Rect();
}
