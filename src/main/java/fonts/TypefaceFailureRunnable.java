/*
 * Passes a stored failure reason on to a font callback when run.
 */
package fonts;

public class TypefaceFailureRunnable implements Runnable {
    public final FontCallback mCallback;
    public final int mFailReason;

    public TypefaceFailureRunnable(CallbackDispatcher dispatcher, FontCallback callback, int failReason) {
        this.mCallback = callback;
        this.mFailReason = failReason;
    }

    @Override
    public void run() {
        // The cast throws unless the callback is a b0.f_2.a_2; a null field a drops the reason.
        a0.g_2.c_2 fontCallback = ((b0.f_2.a_2) this.mCallback).a;
        if (fontCallback != null) {
            fontCallback.d(this.mFailReason);
        }
    }
}
