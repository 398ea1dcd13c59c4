/*
 * Whether the app shows the menus or a match, and the fade between them: switching mode restarts
 * the fade, and applyMode finishes the switch (instantly when asked).
 */
package app.game;

public final class GameFlow {

    public enum Mode { MENU, GAME }

    private static GameFlow instance;

    public Mode mode = Mode.MENU;
    public boolean switched = true;
    public float fadeTime;
    public float fadeLevel = 1f;

    public static GameFlow getInstance() {
        if (instance == null) instance = new GameFlow();
        return instance;
    }

    /** Completes the switch to the current mode; instant skips the fade. */
    public void applyMode(boolean instant) {
        switched = true;
        if (instant) {
            fadeTime = 0f;
            fadeLevel = 1f;
        }
    }
}
