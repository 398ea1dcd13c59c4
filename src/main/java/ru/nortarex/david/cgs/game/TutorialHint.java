/*
 * Where the current tutorial step points: the target rectangle it highlights and the clip
 * rectangle of its instruction window.
 */
package ru.nortarex.david.cgs.game;

import com.badlogic.gdx.math.Rectangle;

public class TutorialHint {
    public final Rectangle targetRect = new Rectangle();
    public final Rectangle clipRect = new Rectangle();
}
