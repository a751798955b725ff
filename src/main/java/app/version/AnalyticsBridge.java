/*
 * One class serves several roles, chosen by which constructor is used and recorded in counter: a
 * forwarder of breadcrumb and analytics events, a holder of library versions, and a cache of
 * SHA-256 hex digests. The single untyped field value holds whatever the role needs, and each
 * method casts it back to its own type. Calling a method meant for another role therefore fails
 * with ClassCastException. LibraryVersionRegistrar creates the shared instance with type 0, which
 * gives getLibraryVersions a HashSet.
 */
package app.version;

import android.os.Bundle;
import android.util.Log;

import analytics.AnalyticsEventLogger;
import breadcrumbs.BreadcrumbHandler;
import breadcrumbs.BreadcrumbSource;
import cache.BoundedCache;
import cache.HexUtil;
import keys.CacheKey;
import measurement.AnalyticsClient;
import support.BridgeTarget;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class AnalyticsBridge implements BreadcrumbSource, AnalyticsEventLogger {

    /**
     * Declared volatile so that the double-checked creation in LibraryVersionRegistrar publishes a
     * fully built object to other threads.
     */
    public static volatile AnalyticsBridge instance;
    /**
     * Records the role: 5 from the BridgeTarget constructor, 8 from AnalyticsClient, 10 from
     * Field, or the id passed to the int constructor.
     */
    public final int counter;
    public Object value;

    public AnalyticsBridge(BridgeTarget breadcrumbHandler) {
        this.counter = 5;
        this.value = breadcrumbHandler;
    }

    @Override
    public void logEvent(String event, Bundle arguments) {
        ((AnalyticsClient) this.value)
                .logEvent("clx", event, arguments);
    }

    @Override
    public void onAnalyticsConnected(BreadcrumbHandler eventReceiver) {
        // Replaces whatever value held before, so later calls use the receiver.
        this.value = eventReceiver;
        boolean loggable = Log.isLoggable("FirebaseCrashlytics", 3);
        if (loggable) {
            Log.d("FirebaseCrashlytics",
                    "Registered Firebase Analytics event receiver for breadcrumbs", null);
        }
    }

    public Set<LibraryVersion> getLibraryVersions() {
        Set<LibraryVersion> with;
        // Locks on the set itself so that code which also synchronizes on it does not change it
        // mid-read. The returned view is read-only but still reflects later changes.
        synchronized ((Set) this.value) {
            with = Collections.unmodifiableSet((Set<LibraryVersion>) this.value);
        }
        return with;
    }

    // The type id decides what the shared value holds
    public AnalyticsBridge(int i) {
        this.counter = i;
        // For example, type 6 gives getHash a cache bounded at 1000 entries, type 0 or any
        // unlisted id gives a HashSet, and 7 or 9 leave value null.
        switch (i) {
            case 1:
                this.value = new ArrayDeque();
                return;
            case 2:
                this.value = new HashMap();
                return;
            case 6:
                this.value = new BoundedCache<>(1000);
                return;
            case 7:
            case 9:
                return;
            default:
                this.value = new HashSet();
                return;
        }
    }

    public AnalyticsBridge(AnalyticsClient analytics) {
        this.counter = 8;
        this.value = analytics;
    }

    public AnalyticsBridge(Field chain) {
        this.counter = 10;
        this.value = chain;
    }

    public String getHash(CacheKey key) {
        String value;
        // Checks the cache under its lock but hashes outside the lock, so other threads are not
        // blocked during hashing. Two threads that miss the same key may both compute it and store
        // it.
        synchronized ((BoundedCache) this.value) {
            value = (String) ((BoundedCache) this.value).entries.get(key);
        }
        String s = value;
        if (s == null) {
            try {
                final MessageDigest instance = MessageDigest.getInstance("SHA-256");
                // The key writes its own content into the digest, so the resulting hex string
                // depends only on what the key feeds in.
                key.updateDigest(instance);
                final byte[] digest = instance.digest();
                s = HexUtil.toHex(digest);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException ex) {
                ex.printStackTrace();
            }
            // If hashing threw, s is still null, and that null is stored and returned.
            synchronized ((BoundedCache) this.value) {
                ((BoundedCache) this.value).put(key, s);
            }
        }
        return s;
    }
}
