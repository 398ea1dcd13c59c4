/*
 * A running camera flight on the map. A new touch stops it, which leaves the camera where the
 * flight had brought it.
 */
package camera;

public final class CameraFlight {
    public boolean running = true;

    public void stop() {
        running = false;
    }
}
