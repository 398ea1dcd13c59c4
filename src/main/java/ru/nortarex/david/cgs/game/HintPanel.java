/*
 * Holds a hint's queue, timing values and padding style; dispose releases the queue and nulls it,
 * so a second call does nothing.
 */
package ru.nortarex.david.cgs.game;

import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

/**
 * Display data and style configuration for a hint.
 */
public final class HintPanel implements Disposable {
    public ShapeRenderer texture;
    public float startTime;
    public float speed;
    public static final class HintStyle { public boolean enabled; public float paddingLeft, paddingTop, paddingRight, paddingBottom; }
    public HintStyle style;

    @Override
    public final void dispose() {
        if (texture != null) { texture.dispose(); texture = null; }
    }
}
