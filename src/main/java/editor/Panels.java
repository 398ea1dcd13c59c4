/*
 * The country picker's callbacks from the map screen: ResourceSet runs on play (the chosen
 * nation's match starts), ScreenListener on back (the match is left); EntryItem is a listed
 * nation.
 */
package editor;

import app.editor.MapScreen;
import app.editor.NationInfo;

public final class Panels {
    private Panels() {
    }

    public static final class ResourceSet implements Runnable {
        public final MapScreen screen;

        public ResourceSet(MapScreen screen) {
            this.screen = screen;
        }

        @Override
        public void run() {
            screen.startMatch();
        }
    }

    public static final class ScreenListener implements Runnable {
        public final MapScreen screen;

        public ScreenListener(MapScreen screen) {
            this.screen = screen;
        }

        @Override
        public void run() {
            screen.leaveCountrySelect();
        }
    }

    public static final class EntryItem {
        public NationInfo nation;
    }
}
