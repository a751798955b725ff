/*
 * Writes log messages under one fixed tag. Warnings and errors are always logged; lower levels are
 * logged only when the platform enables them for that tag.
 */
package app.crashlytics;

import android.util.Log;

public class CrashlyticsLogger {

    public static final CrashlyticsLogger DEFAULT = new CrashlyticsLogger("FirebaseCrashlytics");

    public CrashlyticsLogger(String str) {
    }

    public final boolean isLoggable(int i) {
        // Levels are android.util.Log priorities. Level 4 and above pass at once, so warn (5) and
        // error (6) always log, while debug (3) and verbose (2) depend on Log.isLoggable for the
        // tag.
        return 4 <= i || Log.isLoggable("FirebaseCrashlytics", i);
    }

    public void debug(String str) {
        if (isLoggable(3)) {
            Log.d("FirebaseCrashlytics", str, null);
        }
    }

    public void error(String str) {
        if (isLoggable(6)) {
            Log.e("FirebaseCrashlytics", str, null);
        }
    }

    public void verbose(String str) {
        if (isLoggable(2)) {
            Log.v("FirebaseCrashlytics", str, null);
        }
    }

    public void warn(String str) {
        if (isLoggable(5)) {
            Log.w("FirebaseCrashlytics", str, null);
        }
    }

    public void warnWithCause(String str, Throwable th) {
        if (isLoggable(5)) {
            Log.w("FirebaseCrashlytics", str, th);
        }
    }
}
