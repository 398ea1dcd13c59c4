/*
 * A session's candidates ranked by score: refresh puts them in ascending score order
 * (SortComparator2 kind 0). waiting is set while a refresh is pending; DelayedResetTask clears it
 * after its delay and then asks for the refresh on the render thread (MainThreadTask kind 2).
 */
package app.editor;

import java.util.ArrayList;

public final class MatchSession {

    public static final class Candidate {
        public float score;
    }

    public final ArrayList<Candidate> candidates = new ArrayList<>();
    public volatile boolean waiting;

    public void refresh() {
        candidates.sort(new SortComparator2(0));
    }
}
