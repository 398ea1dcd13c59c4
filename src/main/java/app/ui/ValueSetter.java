/*
 * A deferred assignment: running it stores value into the target CountryStatsPanel's tabIndex when
 * useFirstSlot is true, otherwise into rangeIndex.
 */
package app.ui;

public final class ValueSetter implements Runnable {
    public final CountryStatsPanel target;
    public final boolean useFirstSlot;
    public final int value;

    public ValueSetter(CountryStatsPanel target, boolean useFirstSlot, int value) {
        this.target = target;
        this.useFirstSlot = useFirstSlot;
        this.value = value;
    }

    @Override
    public final void run() {
        if (useFirstSlot) {
            target.tabIndex = value;
        } else { // Второй слот
            target.rangeIndex = value;
        }
    }
}
