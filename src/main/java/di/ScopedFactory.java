/*
 * Factory type whose get() result ScopedProvider calls once and caches.
 */
package di;

import w0.a_2;

public interface ScopedFactory<T> extends a_2<T> {
}
