/*
 * Something a MiscActionTask can be built from; such a task gets kind 11, which has no action.
 */
package app.core;

public interface TaskSource {
}
