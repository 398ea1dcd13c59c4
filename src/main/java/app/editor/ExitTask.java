/*
 * Waits 800 ms, flushes stdout and stderr, then halts the JVM with status 0, skipping shutdown
 * hooks.
 */
package app.editor;

public final class ExitTask implements Runnable {
    @Override public final void run() {
        try {
            Thread.sleep(800L);
        } catch (InterruptedException ignored) {
        }
        System.out.flush();
        System.err.flush();
        Runtime.getRuntime().halt(0);
    }
}
