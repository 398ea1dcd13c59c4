/*
 * Runs one of a fixed set of game and UI actions, picked by the integer given to the constructor.
 * Modes 0 and 1 are long-running monitors that loop until their thread is interrupted and write
 * thread-stack reports through ThreadDumper. Every other mode does one short action and returns.
 * The short actions read and change shared singletons, mostly MapScreen.instance,
 * GameActions.currentGame() and GameState.getInstance(), and each does nothing when the screen it
 * needs is null.
 */
package app.editor;

import app.core.AppSupport;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import app.ui.BuildMode;
import app.ui.CountryPanel;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameActions;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;
import ru.nortarex.david.cgs.menus.MainMenu;

public final class GameCommandTask implements Runnable {
    /**
     * Selects the branch run() takes; it is fixed at construction, so one instance always repeats
     * the same action.
     */
    public final int mode;

    public GameCommandTask(int mode) {
        this.mode = mode;
    }

    private final void idle() {
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Heap watch: dumps all thread stacks once the heap stays above 85% for three samples.
                int frames = 0;
                // frames counts consecutive samples at or above 85%, dumps caps reports at three
                // for the life of this loop, and lastDump keeps reports at least 60 seconds apart.
                int dumps = 0;
                long lastDump = 0L;
                while (true) {
                    float pct;
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                        // Interruption is the only way out of this loop; the thread then ends
                        // quietly.
                        return;
                    }
                    try {
                        Runtime rt = Runtime.getRuntime();
                        long maxMem = rt.maxMemory();
                        // Fraction of the maximum heap in use: maxMemory 512 MB, totalMemory 480
                        // MB and freeMemory 20 MB give 460/512, about 0.90; a non-positive maximum
                        // yields 0.
                        pct = maxMem <= 0L ? 0.0f : (float) (((double) (rt.totalMemory() - rt.freeMemory())) / ((double) maxMem));
                    } catch (Throwable th2) {
                        // A failed reading skips the sample without touching frames, so the streak
                        // neither grows nor resets.
                        continue;
                    }
                    if (pct < 0.85f) {
                        // Any sample below the mark restarts the streak.
                        frames = 0;
                        continue;
                    }
                    // With 2-second sleeps, three samples in a row means about six seconds of
                    // steady pressure before the first dump. frames is not reset after a dump, so
                    // pressure that lasts can trigger the next one as soon as the 60-second gap
                    // allows.
                    if (++frames < 3 || dumps >= 3) {
                        continue;
                    }
                    long now = System.currentTimeMillis();
                    if (lastDump != 0L && now - lastDump < 60000L) {
                        continue;
                    }
                    // Truncates, so 0.898 is reported as 89.
                    int pctInt = (int) (pct * 100.0f);
                    try {
                        StringBuilder sb = new StringBuilder(8192);
                        sb.append("=== CGS Heap Watch: heap ").append(pctInt).append("% full ===\n");
                        sb.append("Time: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).append("\n");
                        sb.append("Heap: ").append(CrashReport.heapUsage()).append("\n");
                        sb.append("(Written BEFORE any OutOfMemoryError, so the memory below is still live -\n").append(" whichever thread is deep in an allocation-heavy call is the suspect.)\n\n");
                        ThreadDumper.appendThreadStacks(sb, Thread.getAllStackTraces());
                        ThreadDumper.dumpToFile("heap_pressure_", sb.toString(), "[HeapWatch] Heap " + pctInt + "% full");
                    } catch (Throwable th) {
                    }
                    // The count and timestamp advance even when building or writing the report
                    // threw, so a failed dump still uses up one of the three.
                    dumps++;
                    lastDump = now;
                }
            }
            case 1: {
                // Render watchdog: dumps all thread stacks while the main thread has been stalled for 6s or more.
                long lastDumpTime = 0L;
                boolean stalled = false;
                // stalled remembers whether the previous check already saw a stall, so the dump
                // budget resets only when a new stall episode begins.
                int dumps3 = 0;
                while (true) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e2) {
                        return;
                    }
                    // While ThreadDumper.watchdogRunning is set, no stall is tracked and the
                    // episode state is cleared.
                    if (ThreadDumper.watchdogRunning) {
                        stalled = false;
                        continue;
                    }
                    long stalledFor = System.currentTimeMillis() - ThreadDumper.lastActivityTime;
                    // The main thread counts as stalled once ThreadDumper.lastActivityTime is at
                    // least 6000 ms old.
                    boolean stalledNow = stalledFor >= 6000L;
                    if (stalledNow) {
                        // Entering a new episode clears both counters, giving each stall its own
                        // budget.
                        if (!stalled) {
                            lastDumpTime = 0L;
                            dumps3 = 0;
                        }
                        long now2 = System.currentTimeMillis();
                        // Up to five dumps per episode, at least 15 seconds apart. A stall first
                        // seen at 6 s is dumped at about 6, 21, 36, 51 and 66 s, and not again
                        // until activity resumes and a fresh stall begins.
                        if (dumps3 < 5 && (lastDumpTime == 0L || now2 - lastDumpTime >= 15000L)) {
                            try {
                                StringBuilder sb2 = new StringBuilder(4096);
                                String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                                sb2.append("=== CGS Render Watchdog: main thread unresponsive for ").append(stalledFor).append("ms ===\n");
                                sb2.append("Time: ").append(timestamp).append("\n");
                                sb2.append("Heap: ").append(CrashReport.heapUsage()).append("\n\n");
                                // One snapshot of all stacks feeds both the render-thread search
                                // and the appended dump, so the banner and the stacks describe the
                                // same moment.
                                Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
                                String renderThread = ThreadDumper.findRenderThreadName(traces);
                                // The extra banner appears only when findRenderThreadName picks
                                // out a thread from that snapshot.
                                if (renderThread != null) {
                                    sb2.append("!! ANR IN THE MAKING: thread \"").append(renderThread).append("\" is inside DefaultAndroidInput.processEvents(),\n");
                                    sb2.append("!! which dispatches input while holding the monitor that the Android main\n");
                                    sb2.append("!! thread needs in AndroidTouchHandler.onTouch(). Every frame below that\n");
                                    sb2.append("!! call runs under that lock, and past ~5s the system reports \"Input\n");
                                    sb2.append("!! dispatching timed out\". Whatever that thread is doing IS the ANR.\n\n");
                                }
                                ThreadDumper.appendThreadStacks(sb2, traces);
                                ThreadDumper.dumpToFile("watchdog_stall_", sb2.toString(), "[RenderWatchdog] Main thread stalled " + stalledFor + "ms");
                            } catch (Throwable th3) {
                            }
                            // Counted even if the report failed, as in the heap watch.
                            dumps3++;
                            lastDumpTime = now2;
                        }
                    }
                    // Recorded after the dump logic so the next check can tell when a new episode
                    // starts.
                    stalled = stalledNow;
                }
            }
            case 2:
                AppSupport.platformConfig.log("WarManager", "Player acknowledged capitulation warning.");
                return;
            case 3:
                MapScreen ms = MapScreen.instance;
                if (ms != null) {
                    // Flips MapScreen.hovered and copies the new value into GameState.shipsHidden,
                    // so the two end up equal whatever they held before; the build queue panel is
                    // then refreshed if present.
                    boolean shipsHidden = !ms.hovered;
                    ms.hovered = shipsHidden;
                    GameState.getInstance().shipsHidden = shipsHidden;
                    CountryPanel bp = ms.buildQueuePanel;
                    if (bp != null) {
                        bp.refresh();
                        return;
                    }
                    return;
                }
                return;
            case 4:
                // XOR with true flips the flag in place.
                GameState.getInstance().displayToggle ^= true;
                return;
            case 5:
                // Same in-place flip for the second display flag.
                GameState.getInstance().extraDisplayToggle ^= true;
                return;
            case 6:
                return;
            case 8:
                AppSupport.platformConfig.log("Coalition", "Player acknowledged the coalition.");
                return;
            case 9:
                // Identical to mode 15: the diplomacy view opens first, then the clock resumes.
                GameActions.openDiplomacy();
                GameActions.resumeClock();
                return;
            case 10:
                MapScreen screen = GameActions.currentGame();
                if (screen != null) {
                    MainMenu mainMenu = screen.menu;
                    // The switch happens only when the menu is in neither eUPGRADES nor eMAP mode.
                    // A null menu counts as neither, so panels are hidden and the economy screen
                    // opens even though no mode can be set.
                    if ((mainMenu != null ? mainMenu.activeMode : null) != BuildMode.eUPGRADES) {
                        MainMenu mainMenu2 = screen.menu;
                        if ((mainMenu2 != null ? mainMenu2.activeMode : null) != BuildMode.eMAP) {
                            screen.hidePanels();
                            MainMenu mainMenu3 = screen.menu;
                            if (mainMenu3 != null) {
                                mainMenu3.setMode(BuildMode.eUPGRADES);
                            }
                            Navigator.getInstance().open(Navigator.ScreenType.ECONOMY);
                        }
                    }
                }
                // Resumes the clock in every case, even with no current game or when the switch
                // was skipped.
                GameActions.resumeClock();
                return;
            case 11:
                MapScreen screen2 = GameActions.currentGame();
                // Opens the city panel only when it exists and is hidden, passing -1 to
                // showCityPanel.
                if (screen2 != null && screen2.cityPanel != null && !screen2.cityPanel.visible) {
                    screen2.showCityPanel(-1);
                    return;
                }
                return;
            case 12:
                MapScreen mc = MapScreen.instance;
                if (mc != null && mc.cityPanel != null) {
                    mc.cityPanel.activate();
                    return;
                }
                return;
            case 13:
                MapScreen screen3 = GameActions.currentGame();
                if (screen3 != null) {
                    MainMenu mainMenu4 = screen3.menu;
                    // Skipped when eUPGRADES mode is already active. Otherwise it opens the
                    // buildings category and then calls rebuild(false) on the resulting upgrades
                    // menu if there is one.
                    if ((mainMenu4 != null ? mainMenu4.activeMode : null) != BuildMode.eUPGRADES) {
                        screen3.openUpgrades(CGSUpgradesMenu.UpgradeCategory.BUILDINGS, CGSUpgradesMenu.UpgradeItem.UPGRADES);
                        CGSUpgradesMenu cGSUpgradesMenu = screen3.upgradesMenu;
                        if (cGSUpgradesMenu != null) {
                            cGSUpgradesMenu.rebuild(false);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 14:
                MapScreen screen4 = GameActions.currentGame();
                if (screen4 != null) {
                    MainMenu mainMenu5 = screen4.menu;
                    // Deposits open unless the menu is already in eTRADE mode.
                    if ((mainMenu5 != null ? mainMenu5.activeMode : null) != BuildMode.eTRADE) {
                        screen4.openDeposits();
                        return;
                    }
                    return;
                }
                return;
            case 15:
                GameActions.openDiplomacy();
                GameActions.resumeClock();
                return;
            case 16:
                MapScreen screen5 = GameActions.currentGame();
                if (screen5 != null) {
                    CGSUpgradesMenu cGSUpgradesMenu2 = screen5.upgradesMenu;
                    // Unlike mode 13, nothing opens when the screen has no upgrades menu yet.
                    if (cGSUpgradesMenu2 == null) {
                        return;
                    }
                    // Returns early only when the buildings category is already shown and the menu
                    // mode is eUPGRADES; any other combination reopens it.
                    if (cGSUpgradesMenu2.shown && cGSUpgradesMenu2.category == CGSUpgradesMenu.UpgradeCategory.BUILDINGS) {
                        MainMenu mainMenu6 = screen5.menu;
                        if ((mainMenu6 != null ? mainMenu6.activeMode : null) == BuildMode.eUPGRADES) {
                            return;
                        }
                    }
                    screen5.openUpgrades(CGSUpgradesMenu.UpgradeCategory.BUILDINGS, CGSUpgradesMenu.UpgradeItem.UPGRADES);
                    return;
                }
                return;
            case 17:
                // Selects a technology by its string id; mode 18 does the same with a different
                // id.
                GameActions.selectTech("tech_armor");
                return;
            case 18:
                GameActions.selectTech("tech_aviation");
                return;
            case 19:
                MapScreen ms2 = MapScreen.instance;
                if (ms2 != null) {
                    CGSUpgradesMenu cGSUpgradesMenu3 = ms2.upgradesMenu;
                    if (cGSUpgradesMenu3 != null) {
                        cGSUpgradesMenu3.rebuild(false);
                        return;
                    }
                    return;
                }
                return;
            case 20:
                // Works only on the player's country and returns if none is set.
                CountryState cs2 = GameState.getInstance().playerCountry;
                if (cs2 == null) {
                    return;
                }
                // Fills focus slot 0 with 0 only when it reads -1, leaving an existing choice
                // alone.
                if (InstitutionRules.getFocusSlot(0, cs2) == -1) {
                    InstitutionRules.setFocusSlot(cs2, 0, 0);
                }
                int floor = InstitutionRules.pointsThreshold(2);
                // Raises the XP of track 0 to the value of InstitutionRules.pointsThreshold(2) but
                // never lowers it: with a floor of 300, an XP of 120 becomes 300 and 450 stays
                // 450.
                if (InstitutionRules.getTrackXp(0, cs2) < floor) {
                    InstitutionRules.setTrackXp(cs2, 0, floor);
                    return;
                }
                return;
            case 21:
                MapScreen ms3 = MapScreen.instance;
                if (ms3 != null) {
                    ms3.dirty = true;
                    return;
                }
                return;
            case 22:
                MapScreen ms4 = MapScreen.instance;
                if (ms4 != null) {
                    ms4.updateAutoSelection();
                    return;
                }
                return;
            case 23:
                MapScreen ms5 = MapScreen.instance;
                // Resolves only when conferenceState is non-null.
                if (ms5 != null && ms5.conferenceState != null) {
                    ms5.resolveConference();
                    return;
                }
                return;
            case 24:
                // Same sequence as mode 28: back to the map, then resume the clock.
                GameActions.returnToMap();
                GameActions.resumeClock();
                return;
            case 25:
                GameActions.openMilitary();
                return;
            case 26:
                MapScreen ms6 = MapScreen.instance;
                if (ms6 != null) {
                    // Sets armyPlanType to 1 and clears the click count, both point lists, flip,
                    // drag, hover (both coordinates -1) and animation state directly, rather than
                    // through the reset() call used by mode 27.
                    ms6.armyPlanType = 1;
                    ms6.clickCount3 = 0;
                    ms6.dragStart2.count = 0;
                    ms6.cameraBounds.count = 0;
                    ms6.flipped = false;
                    ms6.dragging5 = false;
                    ms6.hoverX = -1;
                    ms6.hoverY = -1;
                    ms6.animating = false;
                    ms6.animationTime = 0.0f;
                    return;
                }
                return;
            case 27:
                MapScreen ms7 = MapScreen.instance;
                if (ms7 != null) {
                    ms7.reset();
                    return;
                }
                return;
            case 28:
                GameActions.returnToMap();
                GameActions.resumeClock();
                return;
            case 7:
                int i = AlarmManagerSchedulerBroadcastReceiver.a;
                return;
            default:
                // Reached by every mode without its own case, including negative values and
                // anything above 28. It forces eUPGRADES mode and rebuilds the upgrades menu when
                // present.
                MapScreen ms8 = MapScreen.instance;
                if (ms8 != null) {
                    MainMenu mainMenu7 = ms8.menu;
                    if (mainMenu7 != null) {
                        mainMenu7.setMode(BuildMode.eUPGRADES);
                    }
                    CGSUpgradesMenu cGSUpgradesMenu4 = ms8.upgradesMenu;
                    if (cGSUpgradesMenu4 != null) {
                        cGSUpgradesMenu4.rebuild(false);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
