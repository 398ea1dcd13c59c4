/*
 * The bundled event transport's answer from an upload backend: how the upload went and how long to
 * wait before the next one.
 */
package app.core;

public abstract class BackendResponse {

    public enum Status {
        OK,
        TRANSIENT_ERROR,
        FATAL_ERROR
    }

    public abstract Status status();

    public abstract long nextRequestWaitMillis();
}
