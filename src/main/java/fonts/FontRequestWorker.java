/*
 * Fetches a Typeface for a font request, returning early when typefaceCache.a yields one for the
 * id, otherwise fetching the font family, checking each font's result, creating the typeface and
 * storing it under the id. Results are wrapped in FontRequestResult, holding either a typeface
 * with status 0 or a non-zero status and no typeface.
 */
package fonts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FontRequestWorker {
    public static final p.f_2<String, Typeface> typefaceCache = new p.f_2<>(16);
    public static final ExecutorService executor;
    public static final Object lock;
    public static final p.h_2<String, ArrayList<h0.a_2<FontRequestResult>>> pendingRequests;

    static {
        CustomThreadFactory nf = new CustomThreadFactory("fonts-androidx", 10);
        // Zero core threads, at most one worker and an unbounded queue mean submitted tasks run
        // one at a time, and the thread ends after 10 seconds idle.
        ExecutorService threadPoolExecutor = new ThreadPoolExecutor(0, 1, 10000L, TimeUnit.MILLISECONDS, new LinkedBlockingDeque(), nf);
        ((ThreadPoolExecutor)threadPoolExecutor).allowCoreThreadTimeOut(true);
        executor = threadPoolExecutor;
        lock = new Object();
        pendingRequests = new p.h_2<>();
    }

    public static FontRequestResult requestFont(String id, Context context, FontRequest request, int style) {
        Typeface typeface = typefaceCache.a(id);
        if (typeface != null) {
            return new FontRequestResult(typeface);
        } else {
            FontFamilyResult result;
            try {
                result = FontFetcher.getFontFamilyResult(context, request, null);
            } catch (PackageManager.NameNotFoundException e) {
                // -1 reports a NameNotFoundException from the fetch.
                return new FontRequestResult(-1);
            }

            int status = getFontFamilyResultStatus(result);
            if (status != 0) {
                return new FontRequestResult(status);
            } else {
                // Reached only when all fonts reported success; a null typeface from creation
                // becomes -3 and is not cached.
                typeface = b0.f_2.a.b(context, null, result.fonts, style);
                if (typeface != null) {
                    typefaceCache.b(id, typeface);
                    return new FontRequestResult(typeface);
                } else {
                    return new FontRequestResult(-3);
                }
            }
        }
    }

    /**
     * Returns 0 when every font was fetched, otherwise the code to report.
     */
    private static int getFontFamilyResultStatus(FontFamilyResult result) {
        if (result.statusCode != 0) {
            // A fetch status of 1 maps to -2 and any other non-zero status to -3, before
            // individual fonts are examined.
            return result.statusCode == 1 ? -2 : -3;
        }

        FontInfo[] fonts = result.fonts;
        // No fonts at all gives 1, which is non-zero, so requestFont reports it as a failure.
        if (fonts == null || fonts.length == 0) {
            return 1;
        }

        // The first font with a non-zero code decides: for codes [0, 2, -1] the result is 2, while
        // a first failure of -1 would give -3.
        for (FontInfo font : fonts) {
            int resultCode = font.resultCode;
            if (resultCode != 0) {
                return resultCode < 0 ? -3 : resultCode;
            }
        }

        return 0;
    }

    public static final class FontRequestResult {
        public final Typeface typeface;
        public final int statusCode;

        @SuppressLint({"WrongConstant"})
        public FontRequestResult(Typeface typeface) {
            this.typeface = typeface;
            this.statusCode = 0;
        }

        public FontRequestResult(int statusCode) {
            this.typeface = null;
            this.statusCode = statusCode;
        }
    }
}
