/*
 * Short-lived map effects of strikes: a nuke flying from a silo to its target, a satellite strike
 * on a point. Each effect lives for a few seconds from its start; the map renderer draws the ones
 * still alive.
 */
package app.game;

import java.util.ArrayList;

public final class Effects {

    /** One effect: kind, from and to, the colour keys involved and when it started. */
    public static final class Effect {
        public final int kind;
        public final int fromX, fromY, toX, toY;
        public final int ownerColorKey, targetColorKey;
        public final long startMillis;

        Effect(int kind, int fromX, int fromY, int toX, int toY, int owner, int target) {
            this.kind = kind;
            this.fromX = fromX;
            this.fromY = fromY;
            this.toX = toX;
            this.toY = toY;
            this.ownerColorKey = owner;
            this.targetColorKey = target;
            this.startMillis = System.currentTimeMillis();
        }
    }

    public static final int NUKE = 0;
    public static final int STRIKE = 1;
    public static final long LIFETIME_MILLIS = 4000L;

    private static Effects instance;
    private final ArrayList<Effect> effects = new ArrayList<>();

    public static synchronized Effects getInstance() {
        if (instance == null) instance = new Effects();
        return instance;
    }

    public synchronized void spawnNukeEffect(int fromX, int fromY, int toX, int toY, int owner, int target) {
        effects.add(new Effect(NUKE, fromX, fromY, toX, toY, owner, target));
    }

    public synchronized void launchStrike(int fromX, int fromY, int toX, int toY, int owner, int target) {
        effects.add(new Effect(STRIKE, fromX, fromY, toX, toY, owner, target));
    }

    /** The effects still alive now; older ones are dropped. */
    public synchronized ArrayList<Effect> active() {
        long now = System.currentTimeMillis();
        effects.removeIf(e -> now - e.startMillis > LIFETIME_MILLIS);
        return new ArrayList<>(effects);
    }
}
