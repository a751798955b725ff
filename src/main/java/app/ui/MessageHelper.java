/*
 * Joins the context's string form and a message into one string, used to build exception text.
 */
package app.ui;

import android.content.Context;

public final class MessageHelper
{
    public static final String joinMessage(Context context, String message) {
        StringBuilder builder = new StringBuilder();
        builder.append(context);
        builder.append(message);
        return builder.toString();
    }
}
