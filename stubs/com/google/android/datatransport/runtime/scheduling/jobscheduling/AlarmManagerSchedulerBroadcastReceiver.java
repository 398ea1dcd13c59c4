/*
 * Stand-in for the transport library's alarm receiver (that library is not on Maven Central): only
 * the static int a, which a merged branch of GameCommandTask reads.
 */
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

public class AlarmManagerSchedulerBroadcastReceiver {
    public static int a;
}
