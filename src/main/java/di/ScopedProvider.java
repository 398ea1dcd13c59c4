/*
 * Caches the result of a ScopedFactory so that its get() runs at most once per ScopedProvider,
 * built through of(). The first get() call calls the factory under the provider's lock, stores the
 * result in value, and drops the factory. Later calls read the volatile value without locking. A
 * nested call on the same provider that stores a different object makes the outer call throw.
 */
package di;

import w0.a_2;

public final class ScopedProvider<T> implements a_2<T> {
    /**
     * Sentinel that means "not computed yet", so a factory that returns null still gets cached as
     * null and is not called again.
     */
    public static final Object UNSET = new Object();
    /**
     * Volatile so that a thread reading value outside the lock also sees the delegate being
     * cleared; it is set to null once a result is stored.
     */
    public volatile ScopedFactory delegate;
    public volatile Object value;

    /**
     * Wraps the factory in a new provider whose value starts at UNSET. An argument that is already
     * a ScopedProvider is returned unchanged rather than wrapped twice.
     */
    public static a_2 of(ScopedFactory scopedFactory) {
        if ((Object) scopedFactory instanceof ScopedProvider) {
            return scopedFactory;
        }
        ScopedProvider scopedProvider = new ScopedProvider();
        scopedProvider.value = UNSET;
        scopedProvider.delegate = scopedFactory;
        return scopedProvider;
    }

    @Override
    public final T get() {
        Object result = this.value;
        if (result == UNSET) {
            // Double-checked locking: the factory runs at most once, then is released.
            synchronized (this) {
                result = this.value;
                if (result == UNSET) {
                    result = this.delegate.get();
                    // The lock is reentrant, so if the factory called get() on this same provider,
                    // that inner call may already have stored a value; reading value again detects
                    // this.
                    Object stored = this.value;
                    // A nested result that is the same object is accepted; any other stored object
                    // means two different instances were created, which is reported.
                    if (stored == UNSET || stored == result) {
                        this.value = result;
                        this.delegate = null;
                    } else {
                        throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + stored + " & " + result + ". This is likely due to a circular dependency.");
                    }
                }
            }
        }
        return (T) result;
    }
}
