/*
 * Stand-in for the proprietary SIP SDK (org.abtollc), which no registry serves. Written from the
 * app's calls alone; it keeps real state but places no real SIP calls. See README.md.
 */
package org.abtollc.utils;

/** The SDK's logger: passes to android.util.Log at or above the level set. */
public final class Log {
    private static int level = android.util.Log.VERBOSE;

    private Log() {
    }

    public static void setLogLevel(int logLevel) {
        level = logLevel;
    }

    public static void d(String tag, String message) {
        if (level <= android.util.Log.DEBUG) {
            android.util.Log.d(tag, String.valueOf(message));
        }
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable error) {
        android.util.Log.e(tag, String.valueOf(message), error);
    }
}
