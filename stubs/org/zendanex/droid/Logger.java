// Stand-in for the SFU client library's logger (native core not served): logs through android.util.Log by level.
package org.zendanex.droid;

import android.util.Log;

public class Logger {
    public enum LogLevel { LOG_DEBUG, LOG_WARN, LOG_ERROR, LOG_NONE }

    private static LogLevel level = LogLevel.LOG_NONE;
    private static boolean handler;

    public static void setLogLevel(LogLevel logLevel) {
        level = logLevel;
    }

    /** Sends the library's log lines to android.util.Log. */
    public static void setDefaultHandler() {
        handler = true;
    }

    private static boolean allows(LogLevel l) {
        return handler && l.ordinal() >= level.ordinal() && l != LogLevel.LOG_NONE;
    }

    public static void d(String tag, String msg) {
        if (allows(LogLevel.LOG_DEBUG)) Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (allows(LogLevel.LOG_WARN)) Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (allows(LogLevel.LOG_ERROR)) Log.e(tag, msg);
    }
}
