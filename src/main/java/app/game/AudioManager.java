/*
 * The sound manager under the name AudioManager (settings screens stop and re-apply the audio
 * through it): every member is SoundManager's.
 */
package app.game;

public final class AudioManager extends SoundManager {
    private AudioManager() {
    }
}
