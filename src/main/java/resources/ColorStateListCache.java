/*
 * Holds the shared state of a colour-state-list cache. Lists are grouped per resources-and-theme
 * Key, and within a group a SparseArray maps an int to an Entry that keeps the Configuration the
 * list was inflated for. WeakHashMap is not synchronized on its own, and lock is the object
 * provided for synchronizing on.
 */
package resources;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.Objects;
import java.util.WeakHashMap;

/**
 * The colour-state-list cache of androidx.core's ResourcesCompat, which resources.ResourceCompatUtils
 * reads; the served class keeps it private.
 */
public final class ColorStateListCache {
    /**
     * Gives each thread its own TypedValue to reuse, so lookups on different threads never share
     * one instance.
     */
    public static final ThreadLocal<TypedValue> tempTypedValue = new ThreadLocal<>();
    /**
     * The weak keys let a Key and all its cached lists be dropped once nothing else refers to that
     * Key.
     */
    public static final WeakHashMap<Key, SparseArray<Entry>> caches = new WeakHashMap<>();
    public static final Object lock = new Object();

    /** A cached list and the configuration it was inflated for. */
    public static final class Entry {
        public final ColorStateList value;
        public final Configuration configuration;

        public Entry(ColorStateList value, Configuration configuration) {
            this.value = value;
            this.configuration = configuration;
        }
    }

    /** Cache key: resources and theme. */
    public static final class Key {
        public final Resources resources;
        private final Resources.Theme theme;

        public Key(Resources resources, Resources.Theme theme) {
            this.resources = resources;
            this.theme = theme;
        }

        @Override
        public boolean equals(Object o) {
            // The theme may be null, so it is compared with Objects.equals. Two keys with equal
            // resources and null themes are equal.
            return o instanceof Key && resources.equals(((Key) o).resources) && Objects.equals(theme, ((Key) o).theme);
        }

        @Override
        public int hashCode() {
            return Objects.hash(resources, theme);
        }
    }
}
