/*
 * A contested region of a war shown by the diplomacy panel: where it is, who holds and who
 * attacks it, and how the fight for it goes (strength, phase and progress over ticks).
 */
package ru.nortarex.david.cgs.game;

public class Region {
    public int x, y;
    public int ownerId;
    public int targetId;
    public int warId;
    public int phase;
    public float phaseTime;
    public float progress;
    public float progressRate;
    public float strength;
    public float startStrength;
    public float intensity;
    public int tick;
    public int tickLimit;
}
