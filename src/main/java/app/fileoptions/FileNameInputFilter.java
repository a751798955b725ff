/*
 * Input filter for file-name fields that keeps or drops each edit as a whole, based on the
 * characters it inserts.
 */
package app.fileoptions;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects input that contains characters not allowed in file names.
 */
public final class FileNameInputFilter implements InputFilter {
    public static final FileNameInputFilter instance = new FileNameInputFilter();

    @Override
    public final CharSequence filter(CharSequence charSequence, int start, int end, Spanned spanned, int dstart, int dend) {
        CharSequence charSequence2 = "";
        // Only the inserted range start..end is scanned. One forbidden character, such as the '/'
        // in a pasted "a/b", returns the empty string so nothing is inserted. Returning null tells
        // the framework to keep the edit as typed.
        while (start < end) {
            int i = start + 1;
            if (kotlin.text.StringsKt.contains("/:?\"<>|*\r\n", String.valueOf(charSequence.charAt(start)), false)) {
                return charSequence2;
            }
            start = i;
        }
        return null;
    }
}
