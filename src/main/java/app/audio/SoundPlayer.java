/*
 * The sound manager under the name SoundPlayer: every member, and the Sound and SoundEffect ids,
 * are SoundManager's.
 */
package app.audio;

import app.game.SoundManager;

public final class SoundPlayer extends SoundManager {
    private SoundPlayer() {
    }
}
