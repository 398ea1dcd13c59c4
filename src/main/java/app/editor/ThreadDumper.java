/*
 * Collects thread diagnostics and writes them to files. It formats a stack snapshot as text and
 * finds the thread whose stack contains AndroidInput.processEvents. It starts the RenderWatchdog
 * and HeapWatch daemon threads at most once each, sharing the volatile watchdogRunning and
 * lastActivityTime statics with the tasks they run. dumpToFile writes a timestamped file and keeps
 * the count of older files with the same prefix in check.
 */
package app.editor;

import app.core.AppSupport;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import com.badlogic.gdx.files.FileHandle;

public final class ThreadDumper {

    public static void appendThreadStacks(StringBuilder sb, Map<Thread, StackTraceElement[]> allThreads) {
        for (Map.Entry<Thread, StackTraceElement[]> threadEntry : allThreads.entrySet()) {
            Thread t = threadEntry.getKey();
            // Emits a header such as --- Thread: "main" (state=RUNNABLE, daemon=false) ---
            // followed by tab-indented "at" frames, with a blank line after each thread.
            sb.append("--- Thread: \"").append(t.getName()).append("\" (state=").append(t.getState()).append(", daemon=").append(t.isDaemon()).append(") ---\n");
            for (StackTraceElement frame : threadEntry.getValue()) {
                sb.append("\tat ").append(frame).append("\n");
            }
            sb.append("\n");
        }
    }

    /** Name of the thread currently inside AndroidInput.processEvents, or null. */
    public static String findRenderThreadName(Map<Thread, StackTraceElement[]> snapshot) {
        for (Map.Entry<Thread, StackTraceElement[]> e : snapshot.entrySet()) {
            for (StackTraceElement elem : e.getValue()) {
                // Both the method name and a substring of the class name must match. The first
                // matching thread in the map's iteration order wins.
                if ("processEvents".equals(elem.getMethodName()) && elem.getClassName().contains("AndroidInput")) {
                    return e.getKey().getName();
                }
            }
        }
        return null;
    }

    public static volatile boolean watchdogRunning = false;
    /**
     * Starts at class-load time, so the first read gives the time ThreadDumper was initialized.
     */
    public static volatile long lastActivityTime = System.currentTimeMillis();
    public static Thread renderWatchdogThread;

    public static synchronized void startRenderWatchdog() {
        // Set before the null check, so a repeat call re-raises the flag even when the thread
        // already exists.
        watchdogRunning = true;
        // Together with synchronized, this guard keeps a second RenderWatchdog thread from ever
        // being created.
        if (renderWatchdogThread != null) return;
        renderWatchdogThread = new Thread(new GameCommandTask(1), "RenderWatchdog");
        renderWatchdogThread.setDaemon(true); // daemon so it never blocks exit
        renderWatchdogThread.start();
    }

    public static synchronized void startHeapWatch() {
        if (heapWatchThread != null) return;
        heapWatchThread = new Thread(new GameCommandTask(0), "HeapWatch");
        heapWatchThread.setDaemon(true);
        // Minimum priority keeps the heap watcher from competing with game threads.
        heapWatchThread.setPriority(Thread.MIN_PRIORITY);
        heapWatchThread.start();
    }

    public static Thread heapWatchThread;

    public static void dumpToFile(String prefix, String text, String label) throws IOException {
        // Uses local time at second resolution, so two dumps with the same prefix in the same
        // second get the same file name.
        String ts = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        String fileName = prefix + ts + ".txt";
        com.badlogic.gdx.backends.android.t_2 files = AppSupport.fileHandler;
        if (files != null) {
            com.badlogic.gdx.backends.android.g_2 fh = files.d(fileName);
            try {
                FileHandle dir = fh.parent();
                if (dir != null) {
                    List logs = new ArrayList();
                    FileHandle[] listed;
                    // Collects sibling files whose names start with the prefix, which includes
                    // earlier dumps of the same kind.
                    for (int idx = 0, len = (listed = dir.list()).length; idx < len; idx++) { FileHandle f = listed[idx]; if (f.file().getName().startsWith(prefix)) logs.add(f); }
                    // Keep only the newest four dumps with this prefix
                    if (logs.size() >= 5) {
                        Collections.sort(logs, new SortComparator(0));
                        // With 7 matching files, 3 are deleted. Pruning runs before the new dump
                        // is written, so up to five files with the prefix remain afterward.
                        int deleteCount = logs.size() - 4;
                        for (int i = 0; i < deleteCount; i++) {
                            ((FileHandle) logs.get(i)).delete();
                        }
                    }
                }
            } catch (Throwable ignored) {}
            fh.writeString(text, false, null);
        } else {
            // Without a file handler, the name is used as a path relative to the working
            // directory.
            FileWriter fw = new FileWriter(fileName);
            try {
                fw.write(text);
            } finally {
                fw.close();
            }
        }
        boolean appAvailable;
        try {
            // Wrapped in a Throwable catch so that a failure just reading the field still lets the
            // message below be printed.
            appAvailable = AppSupport.platformConfig != null;
        } catch (Throwable t) {
            appAvailable = false;
        }
        if (appAvailable) {
            // When the platform config exists, the whole dump goes to stderr. Otherwise only a
            // one-line summary naming the file is printed.
            System.err.println(text);
            return;
        }
        System.err.println(label + " \u2014 dumped all thread stacks to " + fileName);
    }

}
