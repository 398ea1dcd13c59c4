/*
 * Produces a plain-text crash report in one shared StringBuilder. buildReport is the entry point:
 * it drops the memory reserve on OutOfMemoryError, locks and clears the buffer, lets writeReport
 * append the header, optional context and cause chain, then trims the text and copies it out.
 * writeReport relies on both that lock and that cleared buffer. If formatting fails, a short
 * summary is built by concatenation, and if that also fails a fixed string is returned.
 */
package app.editor;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats crash reports.
 *
 * When the crash being reported is an OutOfMemoryError, the {@link #reserve} buffer is
 * released right before the report is formatted. If formatting fails, a minimal report
 * is returned instead.
 */
public final class CrashReport {
    public static final SimpleDateFormat timeFormat =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /** Memory reserve released when an OutOfMemoryError is reported. */
    public static volatile byte[] reserve;

    /** Source of the optional context line included in the report. */
    public static volatile ScreenFactory contextSource;

    /**
     * Reused buffer for the report, so formatting does not grow a fresh builder.
     * Guarded by synchronizing on it.
     */
    public static final StringBuilder reportBuffer = new StringBuilder(16 * 1024);

    /**
     * Appends the crash report to {@link #reportBuffer} (caller holds the buffer lock).
     */
    public static void writeReport(Thread thread, Throwable throwable) {
        StringBuilder sb = reportBuffer;
        sb.append("=== CGS Crash Report ===\n");
        sb.append("Time: ");
        // SimpleDateFormat is not thread-safe, so the shared formatter is used under
        // its own lock.
        try {
            synchronized (timeFormat) { sb.append(timeFormat.format(new Date())); }
        } catch (Throwable ignored) { sb.append("(unavailable)"); }
        sb.append("\n");
        // A null thread reports the thread that is writing the report.
        sb.append("Thread: ").append(thread != null ? thread.getName() : Thread.currentThread().getName()).append("\n");
        sb.append("Exception: ").append(throwable != null ? throwable.getClass().getName() : "null").append("\n");
        // A null message is appended as the text "null".
        sb.append("Message: ").append(throwable != null ? throwable.getMessage() : null).append("\n");
        sb.append("Heap: ").append(heapUsage()).append("\n");

        // Current context, if a source is set.
        String ctx = null;
        // Reading the volatile field once into a local keeps the null check and the call on the
        // same object even if another thread changes the field.
        ScreenFactory src = contextSource;
        if (src != null) {
            // Exceptions from describeState are swallowed and the Context line is left out, so a
            // failing source cannot stop the report.
            try { ctx = src.describeState(); } catch (Throwable ignored) {}
        }
        if (ctx != null) sb.append("Context: ").append(ctx).append("\n");

        // Up to 8 throwables of the cause chain, at most 64 frames each.
        sb.append("\n--- Stack Trace ---\n");
        if (throwable != null) {
            Throwable cur = throwable;
            // A chain of twelve throwables prints only the first eight.
            for (int depth = 0; cur != null && depth < 8; depth++) {
                if (depth > 0) sb.append("Caused by: ");
                sb.append(cur.getClass().getName());
                String msg = cur.getMessage();
                if (msg != null) sb.append(": ").append(msg);
                sb.append('\n');
                StackTraceElement[] el = cur.getStackTrace();
                if (el != null) {
                    // A throwable with 100 frames prints 64 of them, then "... 36 more frames".
                    int n = Math.min(el.length, 64);
                    for (int i = 0; i < n; i++) sb.append("\tat ").append(el[i]).append('\n');
                    if (el.length > n) sb.append("\t... ").append(el.length - n).append(" more frames\n");
                }
                Throwable cause = cur.getCause();
                // A throwable that names itself as its cause ends the walk; longer cycles end at
                // the depth limit of 8.
                if (cause == cur) break;
                cur = cause;
            }
        } else {
            sb.append("(no throwable)\n");
        }

        // An empty stack trace: note it and fall back to the current call stack so the
        // report at least shows the subsystem.
        if (throwable != null) {
            StackTraceElement[] el = throwable.getStackTrace();
            if (el == null || el.length == 0) {
                sb.append("\n[!] The stack trace is EMPTY. This is a JVM/ART \"fast-throw\"\n")
                  .append("    optimization: an implicit exception (AIOOBE/NPE/etc.) thrown many\n")
                  .append("    times from the same JIT site is replaced by a shared, stackless\n")
                  .append("    instance. The real throw site is not recoverable from this object.\n")
                  .append("    Look in logcat for the FIRST occurrence (it still has a full stack),\n")
                  .append("    or check the \"first render failure\" trace in the saved crash log.\n")
                  .append("    Catch-site stack (subsystem, not the throw site):\n");
                // These are the frames of the thread running writeReport at this moment, at most
                // 64 of them.
                StackTraceElement[] cur = Thread.currentThread().getStackTrace();
                int n = Math.min(cur.length, 64);
                for (int i = 0; i < n; i++) sb.append("\tat ").append(cur[i]).append("\n");
            }
        }
    }

    /**
     * Builds the report string. The shared buffer is reset and reused per call, under
     * its lock, and the report is capped at 96 KB.
     */
    public static String buildReport(Thread thread, Throwable throwable) {
        // A crash taken on OOM: free the reserve before formatting grows the buffer.
        if (throwable instanceof OutOfMemoryError) reserve = null;
        try {
            synchronized (reportBuffer) {
                // Clearing first is required because writeReport only appends; without it the
                // previous report would come before this one.
                reportBuffer.setLength(0);
                writeReport(thread, throwable);
                // 96 * 1024 is 98,304 characters; longer text is cut at that point, possibly
                // mid-line.
                if (reportBuffer.length() > 96 * 1024) reportBuffer.setLength(96 * 1024);
                // toString copies the text while the lock is still held, so the next report cannot
                // overwrite it before it is returned.
                return reportBuffer.toString();
            }
        } catch (Throwable ignored) {
            // Formatting failed: return a short summary with the exception, thread,
            // top frame and heap instead.
            reserve = null;
            try {
                String exc = throwable != null ? throwable.getClass().getName() : "null";
                StackTraceElement[] el = throwable != null ? throwable.getStackTrace() : null;
                String frame = el != null && el.length > 0 ? el[0].toString() : "(none)";
                return "=== CGS Crash Report (minimal — formatting ran out of memory) ===\n"
                     + "Exception: " + exc + "\n"
                     + "Thread: " + (thread != null ? thread.getName() : "?") + "\n"
                     + "Top frame: " + frame + "\n"
                     + "Heap: " + heapUsage() + "\n";
            } catch (Throwable t2) {
                // Reached only when even the summary fails; a string literal needs no further
                // formatting.
                return "=== CGS Crash Report (unavailable) ===";
            }
        }
    }

    /**
     * Each figure is shifted right by 20 bits on its own, giving whole mebibytes rounded down;
     * with total 256 MB and free 63.5 MB it prints used 193, because free rounds down to 63 before
     * the subtraction.
     */
    public static String heapUsage() {
        try {
            Runtime rt = Runtime.getRuntime();
            long max = rt.maxMemory() >> 20, total = rt.totalMemory() >> 20, free = rt.freeMemory() >> 20;
            return "used " + (total - free) + "MB / total " + total + "MB / max " + max + "MB (free " + free + "MB)";
        } catch (Throwable ignored) { return "(unavailable)"; }
    }

}
