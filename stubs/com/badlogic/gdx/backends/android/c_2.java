/*
 * Adapter (outside code): libGDX's AndroidApplicationBase under the shrunk name c_2 that the game's
 * code uses.
 */
package com.badlogic.gdx.backends.android;

public interface c_2 extends AndroidApplicationBase {
}
