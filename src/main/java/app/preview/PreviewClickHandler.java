/*
 * Dispatches a click to one of four actions on a PreviewSlideActivity, chosen by the integer given
 * at construction: 0 closes the screen, 1 reloads the current file, 2 downloads it, and any other
 * value asks for delete confirmation. Because the owner is also used as a VirtualFileBaseActivity,
 * the last three actions go through that base class.
 */
package app.preview;

import kotlin.jvm.internal.Intrinsics;
import android.view.View;

import app.base.ui.VirtualFileBaseActivity;
import app.model.sync.FileEntry;
import com.fenrilix.clouddrive.ui.folders.preview.PreviewSlideActivity;

/**
 * Handles click actions for the preview slide screen's buttons.
 */
public final class PreviewClickHandler implements View.OnClickListener {
    public final int action;
    public final PreviewSlideActivity owner;

    public PreviewClickHandler(final PreviewSlideActivity owner, final int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(final View view) {
        switch (action) {
            case 0:
                final PreviewSlideActivity previewSlideActivity = owner;
                // Throws if the owner is null, so a handler built with a null owner fails on its
                // first click instead of doing nothing.
                Intrinsics.checkNotNullParameter(previewSlideActivity, "this$0");
                previewSlideActivity.finish();
                return;
            case 1:
                final VirtualFileBaseActivity baseActivity = owner;
                Intrinsics.checkNotNullParameter(baseActivity, "this$0");
                final FileEntry virtualFile = baseActivity.getVirtualFile();
                // With no current file the click does nothing; otherwise the popup is shown before
                // loadFile starts on the file's internal name.
                if (virtualFile != null) {
                    final String internalName = virtualFile.getInternalName();
                    baseActivity.setPopupVisible(true);
                    baseActivity.loadFile(internalName);
                }
                return;
            case 2:
                final VirtualFileBaseActivity baseActivity2 = owner;
                Intrinsics.checkNotNullParameter(baseActivity2, "this$0");
                baseActivity2.downloadCurrentFile();
                return;
            default:
                final VirtualFileBaseActivity baseActivity3 = owner;
                Intrinsics.checkNotNullParameter(baseActivity3, "this$0");
                baseActivity3.showDeleteConfirmation();
                return;
        }
    }
}
