/*
 * The bundled event transport's guard that runs one task at a time against its store.
 */
package tasks;

public interface TaskQueue {

    /** A unit of work run under the guard. */
    interface Task {
        Object execute();
    }
}
