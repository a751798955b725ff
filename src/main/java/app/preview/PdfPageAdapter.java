package app.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.fenrilix.procloud.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

/**
 * The adapter to allow RecyclerView to display all PDF pages at once
 */
public final class PdfPageAdapter extends RecyclerView.Adapter {

  public final Context context;
  public final PdfRenderer renderer;
  public final int pageWidth;
  public HashMap<Integer, Bitmap> bitmapCache;

  public PdfPageAdapter(Context context, PdfRenderer renderer, int pageWidth) {
    this.context = context;
    this.renderer = renderer;
    this.pageWidth = pageWidth;
    this.bitmapCache = new HashMap<Integer, Bitmap>();
  }

  @Override
  public int getItemCount() {
    // One list item per PDF page.
    return renderer.getPageCount();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int page) {
    PageViewHolder holder = (PageViewHolder) viewHolder;
    Intrinsics.checkNotNullParameter(holder, "holder");
    // Positions past the page count are left unbound.
    if (renderer.getPageCount() > page) {
      // Open the page of the Pdf File
      PdfRenderer.Page p = renderer.openPage(page);

      // If the image is found in the cache recycle the bitmap and set it to null
      if (bitmapCache.get(page) != null) {
        // The bitmap this page showed before is recycled, so rebinding does not keep two full-page
        // bitmaps.
        Bitmap b = bitmapCache.get(page);
        if (b != null) {b.recycle();}
        bitmapCache.put(page, null);
      }

      // Create a new Bitmap with the Pdf Page Dimensions
      int densityPixelWidth = dpToPx(p.getWidth(), context);
      int densityPixelHeight = dpToPx(p.getHeight(), context);
      int desiredWidth = pageWidth; // Match the device size
      // Scales the page to the given width. Density cancels out apart from rounding: a 612x792
      // page at width 1080 gives 1080/1224*1584 = 1397 px high at density 2.
      int desiredHeight = (int) ((((float) desiredWidth) / densityPixelWidth) * densityPixelHeight);
      Bitmap b = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888);

      // Fill the Bitmap with a white background and some padding
      Canvas c = new Canvas(b);
      c.drawColor(Color.WHITE);
      c.drawBitmap(b, dpToPx(16, context), dpToPx(16, context), null);

      // Render the page to the Bitmap and set it to the view
      p.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
      holder.pageImage.resetScaleAndCenter();
      holder.pageImage.setImage(ImageSource.bitmap(b));

      // Add the new created Bitmap to the cache and close the rendered page
      bitmapCache.put(page, b);
      // Closes the page so the next openPage call does not fail.
      p.close();
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    Intrinsics.checkNotNullParameter(parent, "parent");
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pdf_item, parent, false);
    Intrinsics.checkNotNullExpressionValue(view, "view");
    return new PageViewHolder(view);
  }

  /**
   * Static Holder class
   */
  public static final class PageViewHolder extends RecyclerView.ViewHolder {

    public final SubsamplingScaleImageView pageImage;

    public PageViewHolder(View view) {
      super(view);
      View findViewById = view.findViewById(R.id.pageImageView);
      Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById(R.id.pageImageView)");
      this.pageImage = (SubsamplingScaleImageView) findViewById;
    }
  }

  /**
   * Helper method to convert density pixels to pixels
   */
  public final int dpToPx(int dp, Context context) {
    float density = context.getResources().getDisplayMetrics().density;
    // Truncates toward zero: 16 dp at density 2.625 gives 42 px.
    return (int)((float)dp * density);
  }
}
