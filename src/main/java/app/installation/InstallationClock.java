/*
 * Gives the current time in milliseconds and seconds through a lazily created process-wide
 * instance. It also holds the one-hour threshold used for token expiry checks and an ID format
 * pattern.
 */
package app.installation;

import c2.f_2;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public final class InstallationClock {

    public static InstallationClock instance;
    public final f_2 delegate;

    public InstallationClock(f_2 delegate) {
        this.delegate = delegate;
    }

    /**
     * The first call creates the shared delegate and then the instance. Later calls return the
     * cached instance, which keeps the delegate it was first built with.
     */
    public static InstallationClock getInstance() {
        if (f_2.a == null) {
            f_2.a = new f_2(4);
        }
        f_2 clock = f_2.a;
        if (instance == null) {
            instance = new InstallationClock(clock);
        }
        return instance;
    }

    public long getCurrentTimeSeconds() {
        return TimeUnit.MILLISECONDS.toSeconds(getCurrentTimeMillis());
    }

    public long getCurrentTimeMillis() {
        // The delegate is only checked for null; the time itself comes from
        // System.currentTimeMillis.
        Objects.requireNonNull(delegate);
        return System.currentTimeMillis();
    }

    public static final long ONE_HOUR_SECONDS = TimeUnit.HOURS.toSeconds(1);
    /**
     * Matches a whole string made of A followed by exactly 38 word characters or hyphens, 39
     * characters in all.
     */
    public static final Pattern FID_PATTERN = Pattern.compile("\\AA[\\w-]{38}\\z");
}
