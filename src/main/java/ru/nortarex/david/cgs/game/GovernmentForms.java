/*
 * Per-form figures of the government catalogue used by the living-standard projection: the
 * form ids in display order and each form's living-standard factor (from its stability).
 */
package ru.nortarex.david.cgs.game;

public final class GovernmentForms {

    public static final int[] IDS = GovernmentAspects.displayOrder;

    /** What a form does to the living standard. */
    public static final class Entry {
        public final float livingStandardFactor;

        Entry(float factor) { this.livingStandardFactor = factor; }
    }

    public static Entry get(GovernmentForm form) {
        GovernmentAspects.GovernmentProfile p = form != null ? GovernmentAspects.profileFor(form) : null;
        return new Entry(p == null ? 1f : Math.max(0.7f, Math.min(1.3f, 0.85f + p.stability * 0.003f)));
    }
}
