/*
 * Short-lived map effects of strikes: a nuke flying from a silo to its target (the strike's damage
 * is dealt when it is launched), a satellite strike on a point. Each effect lives for a few
 * seconds from its start; the map renderer draws the ones still alive.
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
        nukeHit(target);
    }

    /**
     * The nuke lands on the target nation unless its air defence (a site it built, or the sandbox's)
     * stops it: a fifth more of the country is devastated (its income shrinks by that share) and it
     * loses a third of its army and a fifth of its manpower.
     */
    private static void nukeHit(int targetColorKey) {
        ru.nortarex.david.cgs.game.GameState gs = ru.nortarex.david.cgs.game.GameState.current;
        if (gs == null || gs.warManager == null || gs.airDefenses.contains(targetColorKey)) return;
        for (app.editor.WarManager.Artillery site : gs.warManager.airDefenses) if (site.ownerColorKey == targetColorKey) return;
        app.editor.NationInfo nation = gs.warManager.getPlayerByColor(targetColorKey);
        ru.nortarex.david.cgs.game.CountryState c = nation != null ? gs.countries.get(nation.name) : null;
        if (c == null) return;
        c.nuclearDevastation = Math.min(1f, c.nuclearDevastation + 0.2f);
        c.infantry -= c.infantry / 3L;
        c.artillery -= c.artillery / 3L;
        c.tanks -= c.tanks / 3L;
        c.manpower -= c.manpower / 5L;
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
