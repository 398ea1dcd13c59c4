/*
 * One step of the in-game tutorial: the text shown for it, the kind of player event that advances
 * it (category, with the tag it must carry), how many such events it needs, and the hooks and
 * checks TutorialManager runs around it. The step is done when its done check (onCancel) holds.
 */
package ru.nortarex.david.cgs.game;

public final class Analytics {

    /** The kinds of player event a tutorial step can wait for. */
    public enum EventCategory {
        CLICK_UI,
        CLICK_MAP,
        ANY_CLICK,
        BUY_UPGRADE,
        ATTACK_ENEMY
    }

    /** A check a step polls, such as whether a front war has ended. */
    public interface Condition {
        boolean isSatisfied();
    }

    public final String text;
    public final EventCategory category;
    /** Tag the advancing event must carry; null accepts any tag of the category. */
    public String targetTag;
    /** Second tag the step points the player at. */
    public String altTag;
    /** Matching events needed, when above 0, and those counted so far. */
    public int requiredCount;
    public int count;
    /** Seconds before the step is ready for its hint; 0 or less means the default. */
    public float threshold;
    public Runnable onEnter;
    public Runnable onComplete;
    public Runnable onSkip;
    /** The step's done check. */
    public Condition onCancel;
    /** Check whose owner gives the front war the step reports progress on. */
    public PlayerActionCondition onAlternate;

    public Analytics(String text, EventCategory category) {
        this.text = text;
        this.category = category;
    }

    public boolean isDone() {
        return onCancel != null && onCancel.isSatisfied();
    }
}
