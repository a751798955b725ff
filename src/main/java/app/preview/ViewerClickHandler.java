/*
 * Maps the preview screen's buttons to activity actions by kind: 0 closes the screen, 1 shows the
 * popup and reloads the current file, 2 downloads it, and any other value asks for delete
 * confirmation.
 */
package app.preview;

import android.app.Activity;
import android.view.View;

import app.base.ui.VirtualFileBaseActivity;
import app.model.sync.FileEntry;

import com.fenrilix.clouddrive.ui.folders.preview.PreviewActivity;

import kotlin.jvm.internal.Intrinsics;

/** Handles the clicks on the preview screen's buttons. */
public final class ViewerClickHandler implements View.OnClickListener {

  public final PreviewActivity activity;
  /**
   * Selects the button action. Every value above 2 means delete.
   */
  public final int kind;

  public ViewerClickHandler(PreviewActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    switch (this.kind) {
      case 0:
        Activity closingActivity = this.activity;
        Intrinsics.checkNotNullParameter(closingActivity, "this$0");
        closingActivity.finish();
        return;
      case 1:
        VirtualFileBaseActivity baseActivity = this.activity;
        Intrinsics.checkNotNullParameter(baseActivity, "this$0");
        FileEntry fileEntry = baseActivity.getVirtualFile();
        // With no current file, the name is null, yet the popup is still shown and loadFile still
        // runs with that null name.
        String internalName = fileEntry == null ? null : fileEntry.getInternalName();
        baseActivity.setPopupVisible(true);
        baseActivity.loadFile(internalName);
        return;
      case 2:
        VirtualFileBaseActivity downloadActivity = this.activity;
        Intrinsics.checkNotNullParameter(downloadActivity, "this$0");
        downloadActivity.downloadCurrentFile();
        return;
      default:
        VirtualFileBaseActivity deleteActivity = this.activity;
        Intrinsics.checkNotNullParameter(deleteActivity, "this$0");
        deleteActivity.showDeleteConfirmation();
        return;
    }
  }
}
