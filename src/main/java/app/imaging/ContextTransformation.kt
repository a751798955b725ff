package app.imaging

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils

/**
 * Fits the decoded picture into the target size, never larger than the screen of the context, so
 * a full-size photo is kept at display resolution.
 */
class ContextTransformation(context: Context) : BitmapTransformation(context) {

    private val screenWidth = context.resources.displayMetrics.widthPixels
    private val screenHeight = context.resources.displayMetrics.heightPixels

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val width = if (screenWidth > 0) minOf(outWidth, screenWidth) else outWidth
        val height = if (screenHeight > 0) minOf(outHeight, screenHeight) else outHeight
        return TransformationUtils.fitCenter(toTransform, pool, width, height)
    }

    override fun getId(): String = "app.imaging.ContextTransformation"
}
