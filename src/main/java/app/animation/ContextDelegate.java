/*
 * Wraps an Android Context, kept in appContext, as a q1.d_2 implementation.
 */
package app.animation;

import android.content.Context;

public class ContextDelegate implements q1.d_2 {
    public final Context appContext;

    public ContextDelegate(Context context) {
        this.appContext = context;
    }
}
