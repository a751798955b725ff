package app.base.ui;

import kotlin.jvm.internal.Intrinsics;

import android.text.InputFilter;
import android.text.Spanned;

import com.fenrilix.clouddrive.ui.folders.CreateFolderActivity;
import kotlin.text.StringsKt;

public final class FileNameFilter implements InputFilter {
    public static final FileNameFilter INSTANCE = new FileNameFilter();

    @Override  // android.text.InputFilter
    public final CharSequence filter(CharSequence charSequence, int i, int i2, Spanned spanned, int i3, int i4) {
        while (i < i2) {
            char charAt = charSequence.charAt(i);
            String chars = Character.toString(charAt);
            Intrinsics.checkNotNullExpressionValue(chars, "toString(xChar)");
            if (!StringsKt.contains("/:?\"<>|*\r\n", chars, false)) {
                i++;
            } else {
                return "";
            }
        }
        return null;
    }
}
