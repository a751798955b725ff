/*
 * Forwards touches on a preview view to one of three targets chosen by the constructor: a picture
 * preview's tap callback, a zoom fragment's gesture detector, or the slide activity's auto-hide
 * timer. Only the zoom case can consume the event. The other two return false, so the view still
 * handles the touch itself.
 */
package app.preview;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.fenrilix.clouddrive.ui.folders.preview.PreviewSlideActivity;

import kotlin.jvm.internal.Intrinsics;

/** Ties a handler to a view on touch event. */
public final class TouchHandler implements View.OnTouchListener {

  public final int kind;
  public final Object target;

  public TouchHandler(PreviewSlideActivity activity) {
    this.kind = 2;
    this.target = activity;
  }

  public TouchHandler(PicturePreviewFragment fragment) {
    this.kind = 0;
    this.target = fragment;
  }

  public TouchHandler(PictureZoomFragment fragment) {
    this.kind = 1;
    this.target = fragment;
  }

  @Override
  public final boolean onTouch(View view, MotionEvent motionEvent) {
    switch (this.kind) {
      case 0:
        PicturePreviewFragment previewFragment = (PicturePreviewFragment) this.target;
        Intrinsics.checkNotNullParameter(previewFragment, "this$0");
        PdfViewCallbacks pdfViewCallbacks = previewFragment.listener;
        // Throws if the fragment has no listener, so one must be set before touches arrive.
        Intrinsics.checkNotNull(pdfViewCallbacks);
        pdfViewCallbacks.onTap();
        return false;
      case 1:
        PictureZoomFragment zoomFragment = (PictureZoomFragment) this.target;
        Intrinsics.checkNotNullParameter(zoomFragment, "this$0");
        GestureDetector gestureDetector = zoomFragment.gestureDetector;
        Intrinsics.checkNotNull(gestureDetector);
        // Returns the detector's result, which lets it consume the gestures it recognizes.
        return gestureDetector.onTouchEvent(motionEvent);
      default:
        PreviewSlideActivity slideActivity = (PreviewSlideActivity) this.target;
        Intrinsics.checkNotNullParameter(slideActivity, "this$0");
        slideActivity.resetAutoHideTimer();
        return false;
    }
  }
}
