/*
 * Switches a PdfPreviewFragment from its loading animation to the page list, then builds a
 * PdfRenderer from the given descriptor and a PdfPageAdapter sized to the display width. The
 * renderer is stored on the fragment and also handed to the adapter. Any failure while opening the
 * PDF or wiring the list goes to the fragment's listener instead of propagating. Both kinds run
 * the same steps.
 */
package app.preview;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

import kotlin.jvm.internal.Intrinsics;

/**
 * Runnable function to load Raw PDF files into memory. Posted on the main looper by
 * DispatchRunnable once the PDF is in the cache file: kind 0 for a PDF read from the provider,
 * 1 for the bytes of a converted document.
 */
public final class PdfOpenRunnable implements Runnable {

  /**
   * 0 takes the first branch and any other value takes the second.
   */
  public final int kind;
  public final PdfPreviewFragment owner;
  /**
   * Descriptor of the cached PDF. The PdfRenderer built from it takes ownership of it.
   */
  public final ParcelFileDescriptor parcelFileDescriptor;

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        {
          PdfPreviewFragment fragment = owner;
          ParcelFileDescriptor descriptor = parcelFileDescriptor;
          Intrinsics.checkNotNullParameter(fragment, "this$0");
          Intrinsics.checkNotNullParameter(descriptor, "$parcelFileDescriptor");

          // animationView is read twice, once as an ImageView to hide it and once as a
          // LottieAnimationView to stop it. A null field throws
          // UninitializedPropertyAccessException before anything changes.
          ImageView imageView = fragment.animationView;
          if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("animationView");
            throw null;
          }

          imageView.setVisibility(View.GONE);
          LottieAnimationView lottieAnimationView = fragment.animationView;
          if (lottieAnimationView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("animationView");
            throw null;
          }

          lottieAnimationView.cancelAnimation();
          ViewGroup viewGroup = fragment.recyclerView;
          if (viewGroup == null) {
            Intrinsics.throwUninitializedPropertyAccessException("recyclerView");
            throw null;
          }

          // The views are switched before parsing starts. If the PDF fails to open, the list is
          // left visible and empty while onLoadFailed runs.
          viewGroup.setVisibility(View.VISIBLE);
          try {
            // Use the PdfRenderer of the PdfPreviewFragment
            fragment.renderer = new PdfRenderer(descriptor);
            // The page width is the full display width in pixels, so every page bitmap spans the
            // screen. The adapter derives each page's height from it.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // requireActivity throws IllegalStateException when the fragment is detached. Since
            // this is inside the try, that also ends in onLoadFailed.
            fragment.requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int pageWidth = displayMetrics.widthPixels;
            RecyclerView recyclerView = fragment.recyclerView;
            if (recyclerView == null) {
              Intrinsics.throwUninitializedPropertyAccessException("recyclerView");
              throw null;
            }

            fragment.requireActivity();
            // Orientation 1 is LinearLayoutManager.VERTICAL, and false keeps normal order, so
            // pages scroll top to bottom starting at page 0.
            recyclerView.setLayoutManager(new LinearLayoutManager(fragment.requireActivity(), 1, false));
            RecyclerView recyclerView2 = fragment.recyclerView;
            if (recyclerView2 == null) {
              Intrinsics.throwUninitializedPropertyAccessException("recyclerView");
              throw null;
            }

            FragmentActivity activity = fragment.requireActivity();
            recyclerView2.setAdapter(new PdfPageAdapter(activity, fragment.renderer, pageWidth));
          } catch (Exception ex) {
            PdfPreviewFragment.PdfPreviewListener pdfPreviewListener = fragment.listener;
            if (pdfPreviewListener != null) {
              pdfPreviewListener.onLoadFailed();
            }
          }
          return;
        }
      default:
        {
          // Mirrors the kind 0 branch step for step, so any change to one needs the same change
          // here.
          PdfPreviewFragment fragment = owner;
          ParcelFileDescriptor descriptor = parcelFileDescriptor;
          Intrinsics.checkNotNullParameter(fragment, "this$0");
          Intrinsics.checkNotNullParameter(descriptor, "$parcelFileDescriptor");

          ImageView imageView = fragment.animationView;
          if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("animationView");
            throw null;
          }

          imageView.setVisibility(View.GONE);
          LottieAnimationView lottieAnimationView = fragment.animationView;
          if (lottieAnimationView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("animationView");
            throw null;
          }

          lottieAnimationView.cancelAnimation();
          ViewGroup viewGroup = fragment.recyclerView;
          if (viewGroup == null) {
            Intrinsics.throwUninitializedPropertyAccessException("recyclerView");
            throw null;
          }

          viewGroup.setVisibility(View.VISIBLE);
          try {
            // Use the PdfRenderer of the PdfPreviewFragment
            fragment.renderer = new PdfRenderer(descriptor);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            fragment.requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int pageWidth = displayMetrics.widthPixels;
            RecyclerView recyclerView = fragment.recyclerView;
            if (recyclerView == null) {
              Intrinsics.throwUninitializedPropertyAccessException("recyclerView");
              throw null;
            }

            fragment.requireActivity();
            recyclerView.setLayoutManager(new LinearLayoutManager(fragment.requireActivity(), 1, false));
            RecyclerView recyclerView2 = fragment.recyclerView;
            if (recyclerView2 == null) {
              Intrinsics.throwUninitializedPropertyAccessException("recyclerView");
              throw null;
            }

            FragmentActivity activity = fragment.requireActivity();
            recyclerView2.setAdapter(new PdfPageAdapter(activity, fragment.renderer, pageWidth));
          } catch (Exception ex) {
            PdfPreviewFragment.PdfPreviewListener pdfPreviewListener = fragment.listener;
            if (pdfPreviewListener != null) {
              pdfPreviewListener.onLoadFailed();
            }
          }
          return;
        }
    }
  }

  /**
   * Unlike the other handlers, kind is the last parameter here.
   */
  public PdfOpenRunnable(PdfPreviewFragment owner, ParcelFileDescriptor parcelFileDescriptor, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.parcelFileDescriptor = parcelFileDescriptor;
  }
}
