/*
 * The match history panel: five tabs of entries in a scrolled list (rowHeight a row); Home opens
 * the selected entry's detail view.
 */
package ui;

import app.editor.UiDraw;
import app.game.SoundManager;
import app.ui.TitledPanel;

public final class HistoryPanel extends TitledPanel {
    public static final String[] TAB_KEYS = {"history_wars", "history_treaties", "history_events", "history_borders",
            "history_economy"};

    public int tab;
    public float scroll, maxScroll, scrollTarget = -1.0F, scrollVelocity;
    public int viewHeight;
    public Object selectedEntry, detailEntry;
    public float detailAlpha;
    /** 0 no detail, 1 opening, 2 open. */
    public int detailState;

    public HistoryPanel() {
        super(TAB_KEYS[0]);
        viewHeight = height - rowHeight();
    }

    public static int rowHeight() {
        return UiDraw.dp(40);
    }

    public static void playSound(SoundManager.SoundEffect effect) {
        SoundManager.getInstance().play(effect);
    }

    public void setTab(int tab) {
        this.tab = Math.max(0, Math.min(TAB_KEYS.length - 1, tab));
        titleKey = TAB_KEYS[this.tab];
        scroll = 0;
        selectedEntry = detailEntry = null;
        detailState = 0;
    }
}
