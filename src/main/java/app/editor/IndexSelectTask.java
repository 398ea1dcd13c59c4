/*
 * Applies an index selection to one of three targets chosen by kind: a language select screen, a
 * HUD mod panel's tab, or a generic selectable list. The target is cast according to kind, so the
 * object's type must match the kind or a ClassCastException is thrown.
 */
package app.editor;

import com.badlogic.gdx.math.Rectangle;
import app.util.SelectableList;
import ru.nortarex.david.cgs.menus.HudModPanel;

public final class IndexSelectTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int index;

    public IndexSelectTask(Object target, int index, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
    }

    @Override
    public final void run() {
        switch(this.kind) {
        case 0:
            LanguageSelectScreen screen = (LanguageSelectScreen)this.target;
            screen.focusedIndex = -1;
            // Picking the Chinese entry while a traditional variant exists lays out the dialog
            // again instead of selecting the language straight away.
            if (this.index == screen.chineseIndex && screen.traditionalChineseIndex >= 0) {
                screen.layoutDialog();
            } else {
                screen.selectLanguage(this.index);
            }
            break;
        case 1:
            HudModPanel panel = (HudModPanel)this.target;
            // Reselecting the current tab does nothing. A real change resets scrolling and
            // recentres on the fallback rect's middle (x 100 and width 400 give 300), or on half
            // the screen width when the rect has no width.
            if (panel.tabIndex != this.index) {
                panel.tabIndex = this.index;
                panel.scrollTarget = 0.0F;
                panel.scrollPos = 0.0F;
                panel.refreshItems(true);
                Rectangle rect = panel.fallbackRect;
                float center;
                if (rect.width > 0.0F) {
                    center = rect.width / 2.0F + rect.x;
                } else {
                    center = (float)(Theme.screenWidth / 2);
                }

                panel.layoutPanel((int)center);
            }
            break;
        default:
            ((SelectableList)this.target).setSelected(this.index);
        }
    }
}
