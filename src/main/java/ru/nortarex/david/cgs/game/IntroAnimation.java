/*
 * The match's opening animation: progress runs from 0 to 1 over its length; a key skips it once
 * it is far enough along.
 */
package ru.nortarex.david.cgs.game;

public final class IntroAnimation {
    public static final float SECONDS = 3.0F;
    public float progress;

    public void update(float delta) {
        progress = Math.min(1.0F, progress + delta / SECONDS);
    }
}
