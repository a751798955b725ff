package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kotlin.jvm.internal.Intrinsics;

/**
 * Inflates a layout with the null checks that Kotlin callers expect; the strings name the
 * parameter and the expression for the messages.
 */
public final class ViewInflater {
    public static View inflate(LayoutInflater inflater, String paramName, int layoutRes, ViewGroup container, boolean attachToRoot, String expressionText) {
        Intrinsics.checkNotNullParameter(inflater, paramName);
        View view = inflater.inflate(layoutRes, container, attachToRoot);
        Intrinsics.checkNotNullExpressionValue(view, expressionText);
        return view;
    }
}
