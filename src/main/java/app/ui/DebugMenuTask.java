/*
 * Runs one debug console command, chosen by actionKey, when its button fires. Each key maps to a
 * single DebugConsole operation, and the task keeps no other state.
 */
package app.ui;

import app.core.Budget;

import java.util.ArrayList;
import java.util.Iterator;

import ru.nortarex.david.cgs.game.LanguageManager;

public final class DebugMenuTask implements Runnable {
    public final int actionKey;
    public final DebugConsole menu;

    public DebugMenuTask(DebugConsole menu, int actionKey) {
        this.actionKey = actionKey;
        this.menu = menu;
    }

    @Override
    public final void run() {
        DebugConsole menu = this.menu;
        // Key 0 lowers the click multiplier by 10, and any key outside 0 to 5 raises it by 10.
        // Keys 1 and 5 both max all resources.
        switch (actionKey) {
            default:
                DebugConsole.adjustClickMultiplier(menu, 10);
                return;
            case 0:
                DebugConsole.adjustClickMultiplier(menu, -10);
                return;
            case 1:
                DebugConsole.maxAllResources(menu);
                return;
            case 2:
                menu.clearLog();
                return;
            case 3:
                // Joins every log line's text, each followed by a newline, so three entries give
                // three newline-terminated rows. The count reported afterwards is the number of
                // lines, not characters.
                StringBuilder sb = new StringBuilder();
                ArrayList arrayList = DebugConsole.logLines;
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    sb.append(((DebugConsole.LogLine) it.next()).text).append('\n');
                }
                try {
                    Budget.platformConfig.getClipboard().setContents(sb.toString());
                    menu.log(2, LanguageManager.format("debug_log_copied", Integer.valueOf(arrayList.size())));
                    return;
                } catch (Exception e) {
                    menu.log(3, LanguageManager.translate("debug_copy_failed") + e.getMessage());
                    return;
                }
            case 4:
                menu.applyPreset("sandbox");
                return;
            case 5:
                DebugConsole.maxAllResources(menu);
                return;
        }
    }
}
