/*
 * Resolves ColorStateList resources through a shared cache keyed by Resources and Theme, inflating
 * XML colour lists itself and leaving plain colours or failed inflations to the framework;
 * drawable lookup is delegated to AppCompatResources.
 */
package resources;

import androidx.core.content.res.ColorStateListInflaterCompat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;

@SuppressLint("RestrictedAPI")
public final class ResourceCompatUtils {
    public static ColorStateList getColorStateList(final Context context, final int id) {
        final Resources resources = context.getResources();
        final Resources.Theme theme = context.getTheme();

        final ColorStateListCache.Key key = new ColorStateListCache.Key(resources, theme);

        // Cached entries are only valid for the configuration they were created with.
        ColorStateList csl = null;
        // All reads and writes of the shared cache synchronize on ColorStateListCache.lock, so
        // threads never see a half-updated map.
        synchronized (ColorStateListCache.lock) {
            final SparseArray<ColorStateListCache.Entry> targetCache = ColorStateListCache.caches.get(key);
            if (targetCache != null && targetCache.size() > 0) {
                final ColorStateListCache.Entry value = targetCache.get(id);
                if (value != null) {
                    // A stale entry is removed rather than replaced here; the fresh value is
                    // appended after inflation below.
                    if (value.configuration.equals(resources.getConfiguration())) {
                        csl = value.value;
                    } else {
                        targetCache.remove(id);
                    }
                }
            }
        }

        if (csl != null) {
            return csl;
        }

        // Each thread reuses its own TypedValue, created on first use, so the lookup needs no
        // allocation or locking.
        TypedValue tv = ColorStateListCache.tempTypedValue.get();
        if (tv == null) {
            tv = new TypedValue();
            ColorStateListCache.tempTypedValue.set(tv);
        }

        resources.getValue(id, tv, true);
        final boolean inColorRange = tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT;
        // A plain colour value skips XML inflation; an inflation error is logged and csl stays
        // null, falling through to the framework.
        if (!inColorRange) {
            final XmlResourceParser rp = resources.getXml(id);
            try {
                csl = ColorStateListInflaterCompat.createFromXml(resources, rp, theme);
            } catch (Exception ex) {
                Log.w("ResourcesCompat", "Failed to inflate ColorStateList, leaving it to the framework", ex);
            }
        }

        if (csl != null) {
            synchronized (ColorStateListCache.lock) {
                // The map is read again inside this lock because another thread may have added the
                // key since the first lookup; the stored configuration is the one current now,
                // matching the check on later reads.
                SparseArray<ColorStateListCache.Entry> entries = ColorStateListCache.caches.get(key);

                if (entries == null) {
                    entries = new SparseArray<>();
                    ColorStateListCache.caches.put(key, entries);
                }

                entries.append(id, new ColorStateListCache.Entry(csl, key.resources.getConfiguration()));
            }
            return csl;
        }

        // Framework results are returned uncached; on API 23 and above the theme is applied, below
        // it the theme is ignored.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? resources.getColorStateList(id, theme)
                : resources.getColorStateList(id);
    }

    public static Drawable getDrawable(final Context context, final int id) {
        return AppCompatResources.getDrawable(context, id);
    }
}
