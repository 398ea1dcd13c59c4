/*
 * Runnable that stores an index and a flag and, when run, passes them to
 * CountryState.postCrisisCard2, so that call can be deferred.
 */
package ru.nortarex.david.cgs.game;

public final class FlagSetTask implements Runnable {
    public final boolean flag;
    public final int index;
    public FlagSetTask(boolean flag, int index) { this.flag = flag; this.index = index; }
    @Override
    public final void run() { CountryState.postCrisisCard2(index, flag); }
}
