package app.base.ui;

import android.text.InputFilter;
import android.text.Spanned;

import com.fenrilix.clouddrive.ui.folders.CreateFolderActivity;
import textutils.StringUtils;

public final class FileNameFilter implements InputFilter {
    public static final FileNameFilter INSTANCE = new FileNameFilter();

    @Override  // android.text.InputFilter
    public final CharSequence filter(CharSequence charSequence, int i, int i2, Spanned spanned, int i3, int i4) {
        int companion = CreateFolderActivity.Companion;
        while (i < i2) {
            char charAt = charSequence.charAt(i);
            String chars = Character.toString(charAt);
            c2.f_2.d(chars, "toString(xChar)");
            if (!StringUtils.contains("/:?\"<>|*\r\n", chars, false, 2)) {
                i++;
            } else {
                return "";
            }
        }
        return null;
    }
}
