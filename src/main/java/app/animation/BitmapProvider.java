/*
 * Supplies the Bitmap to draw for a given ImageAsset.
 */
package app.animation;

import android.graphics.Bitmap;

public interface BitmapProvider {
    Bitmap fetchBitmap(ImageAsset asset);
}
