/*
 * A source of values: get() hands out the value it provides (the shape of javax.inject.Provider,
 * under the shrunk name the game's code uses).
 */
package w0;

public interface a_2<T> {
    T get();
}
