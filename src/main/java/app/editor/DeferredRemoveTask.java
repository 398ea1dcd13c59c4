/*
 * Removes from owner.fronts every front matched by a FrontFilter built from the five stored ints.
 * The values are captured at construction, so the task can run later.
 */
package app.editor;

/** Removes the fronts matched by a {@link FrontFilter} built from five values. */
public final class DeferredRemoveTask implements Runnable {
    public final WarManager owner;
    public final int first, second, third, fourth, fifth;
    public DeferredRemoveTask(WarManager owner, int first, int second, int third, int fourth, int fifth) {
        this.owner = owner; this.first = first; this.second = second; this.third = third; this.fourth = fourth; this.fifth = fifth;
    }
    @Override public void run() {
        CompatUtils.removeFronts(owner.fronts, new FrontFilter(first, second, third, fourth, fifth));
    }
}
