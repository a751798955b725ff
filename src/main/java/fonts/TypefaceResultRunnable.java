/*
 * Passes a stored Typeface on to a font callback when run.
 */
package fonts;

import android.graphics.Typeface;

public class TypefaceResultRunnable implements Runnable {
    public final FontCallback mCallback;
    public final Typeface mTypeface;

    public TypefaceResultRunnable(CallbackDispatcher dispatcher, FontCallback callback, Typeface typeface) {
        this.mCallback = callback;
        this.mTypeface = typeface;
    }

    @Override
    public void run() {
        // The cast throws unless the callback is a b0.f_2.a_2; when its field a is null, nothing
        // is delivered.
        a0.g_2.c_2 fontCallback = ((b0.f_2.a_2) this.mCallback).a;
        if (fontCallback != null) {
            fontCallback.e(this.mTypeface);
        }
    }
}
