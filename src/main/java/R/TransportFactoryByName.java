/*
 * Factory that builds an EventBackend chosen by a name string.
 */
package R;

public interface TransportFactoryByName {
    EventBackend newTransport(String name);
}
