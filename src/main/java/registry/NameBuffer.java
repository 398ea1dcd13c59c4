/*
 * A reusable buffer of names kept in order; libGDX's Array does the work.
 */
package registry;

import com.badlogic.gdx.utils.Array;

/**
 * Name buffer.
 */
public class NameBuffer<T> extends Array<T> {

    public NameBuffer(boolean ordered, int capacity) {
        super(ordered, capacity);
    }
}
