/*
 * Adapter (outside code): libGDX's InputAdapter, which the game's code names InputAdapter in several
 * packages (and x.h_2). It adds touchCancelled, the callback of later libGDX versions that the code
 * overrides; libGDX 1.11 never calls it, so it answers false like the other default handlers.
 */
package app.input;

public class InputAdapter extends com.badlogic.gdx.InputAdapter {
    public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
        return false;
    }
}
