/*
 * The pixel the local player is attacking in the click-attack mini-game (AttackController): the
 * war and the two sides, the hits so far against the limit, strength draining and progress
 * filling while it is open, and the phase (0 open, 1 won by hits, 2 ran out).
 */
package app.editor;

public class Region {
    public int warId;
    public int ownerId;
    public int targetId;
    public int x;
    public int y;
    public int phase;
    public float phaseTime;
    public int tick;
    public int tickLimit;
    public float intensity;
    public float startStrength;
    public float strength;
    public float progress;
    public float progressRate;
}
