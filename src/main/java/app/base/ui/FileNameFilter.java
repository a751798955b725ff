/*
 * Rejects any typed or pasted text that contains a slash, colon, question mark, double quote,
 * angle bracket, pipe, asterisk, carriage return or newline.
 */
package app.base.ui;

import kotlin.jvm.internal.Intrinsics;

import android.text.InputFilter;
import android.text.Spanned;

import com.fenrilix.clouddrive.ui.folders.CreateFolderActivity;
import kotlin.text.StringsKt;

public final class FileNameFilter implements InputFilter {
    public static final FileNameFilter INSTANCE = new FileNameFilter();

    @Override  // android.text.InputFilter
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Scans source from start up to end. One bad character makes the whole insertion return an
        // empty string, so pasting "a/b" inserts nothing. Returning null tells the framework to
        // keep the input unchanged.
        while (start < end) {
            char charAt = source.charAt(start);
            String chars = Character.toString(charAt);
            Intrinsics.checkNotNullExpressionValue(chars, "toString(xChar)");
            if (!StringsKt.contains("/:?\"<>|*\r\n", chars, false)) {
                start++;
            } else {
                return "";
            }
        }
        return null;
    }
}
