/*
 * An action a TaskRunner of an unnamed kind runs on its target.
 */
package remote;

public interface RemoteAction {
    void execute();
}
