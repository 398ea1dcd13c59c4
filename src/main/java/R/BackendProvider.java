/*
 * Factory that builds an EventBackend from a BackendConfig.
 */
package R;

public interface BackendProvider {
    EventBackend create(BackendConfig config);
}
