/* Stand-in for WorkManager's logcat logger: the process-wide logger and its minimum logging level. */
package androidx.work;

import android.util.Log;

public final class Logger$LogcatLogger {
    private static final Logger$LogcatLogger INSTANCE = new Logger$LogcatLogger(Log.INFO);

    public final int mLoggingLevel;

    public Logger$LogcatLogger(int loggingLevel) {
        mLoggingLevel = loggingLevel;
    }

    public static Logger$LogcatLogger get() {
        return INSTANCE;
    }
}
