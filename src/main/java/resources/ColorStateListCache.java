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
    public static final ThreadLocal<TypedValue> a = new ThreadLocal<>();
    public static final WeakHashMap<b_2, SparseArray<a_2>> b = new WeakHashMap<>();
    public static final Object c = new Object();

    /** A cached list and the configuration it was inflated for. */
    public static final class a_2 {
        public final ColorStateList a;
        public final Configuration b;

        public a_2(ColorStateList value, Configuration configuration) {
            this.a = value;
            this.b = configuration;
        }
    }

    /** Cache key: resources and theme. */
    public static final class b_2 {
        public final Resources a;
        private final Resources.Theme theme;

        public b_2(Resources resources, Resources.Theme theme) {
            this.a = resources;
            this.theme = theme;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof b_2 && a.equals(((b_2) o).a) && Objects.equals(theme, ((b_2) o).theme);
        }

        @Override
        public int hashCode() {
            return Objects.hash(a, theme);
        }
    }
}
