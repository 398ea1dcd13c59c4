/*
 * How long the player has left the map alone, in game days (the match's day tick adds them): the
 * map's touch handler sets idleTime back to 0.
 */
package engine;

public final class IdleTimer {
    public static IdleTimer instance;

    public float idleTime;

    public static IdleTimer getInstance() {
        if (instance == null) {
            instance = new IdleTimer();
        }
        return instance;
    }
}
