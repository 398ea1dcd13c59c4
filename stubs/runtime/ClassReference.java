/*
 * Replacement (outside code, Kotlin runtime): the KClass that wraps a Java class.
 */
package runtime;

import types.KClass;

public final class ClassReference implements KClass {
    private final Class<?> javaClass;

    public ClassReference(Class<?> javaClass) {
        this.javaClass = javaClass;
    }

    public Class<?> getJavaClass() {
        return javaClass;
    }
}
