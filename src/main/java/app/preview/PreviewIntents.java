/*
 * Builds the Intent that opens a file preview, choosing the target activity and an EXTRAS_TYPE
 * code from the file's upper-cased suffix, then attaching a content URI and the file's metadata.
 * The suffix is tested against the extension lists of the picture-zoom, picture, video, audio and
 * PDF preview fragments in that order, and anything unmatched falls back to PreviewActivity with
 * type 5.
 */
package app.preview;

import kotlin.jvm.internal.Intrinsics;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.model.sync.FileEntry;
import com.fenrilix.clouddrive.provider.ProviderContract;
import com.fenrilix.clouddrive.ui.folders.preview.PreviewActivity;
import com.fenrilix.clouddrive.ui.folders.preview.PreviewSlideActivity;

import java.util.Arrays;

/**
 * Creates preview activity intents based on file type.
 */
public final class PreviewIntents {

    /**
     * Returns null when the file has no suffix; orderBy and isWritable pass through untouched as
     * extras for the opened screen.
     */
    public static Intent createPreviewIntent(final Context baseContext, final FileEntry virtualFile,
                                             final String orderBy, final boolean isWritable) {
        Intrinsics.checkNotNullParameter(virtualFile, "virtualFile");

        final String fileExtension = virtualFile.getFileTypeSuffix();
        if (TextUtils.isEmpty(fileExtension)) {
            return null;
        }

        // Matching uses the upper-cased form, so "jpg" and "Jpg" both look up "JPG"; toUpperCase
        // follows the default locale.
        final String fileExtensionUpperCase = fileExtension.toUpperCase();
        Intrinsics.checkNotNullExpressionValue(fileExtensionUpperCase, "this as java.lang.String).toUpperCase()");

        final Intent result;
        // The first matching list wins: an extension listed for both picture fragments opens the
        // slide screen with type 0, never type 1. Each test copies its array into a list, one copy
        // per branch checked.
        if (Arrays.asList(Arrays.copyOf(PictureZoomFragment.IMAGE_EXTENSIONS,
                PictureZoomFragment.IMAGE_EXTENSIONS.length)).contains(fileExtensionUpperCase)) {
            result = new Intent(baseContext, PreviewSlideActivity.class);
            result.putExtra("EXTRAS_TYPE", 0);
        } else if (Arrays.asList(Arrays.copyOf(PicturePreviewFragment.IMAGE_EXTENSIONS,
                PicturePreviewFragment.IMAGE_EXTENSIONS.length)).contains(fileExtensionUpperCase)) {
            result = new Intent(baseContext, PreviewSlideActivity.class);
            result.putExtra("EXTRAS_TYPE", 1);
        } else if (Arrays.asList(Arrays.copyOf(VideoPreviewFragment.VIDEO_EXTENSIONS,
                VideoPreviewFragment.VIDEO_EXTENSIONS.length)).contains(fileExtensionUpperCase)) {
            result = new Intent(baseContext, PreviewActivity.class);
            result.putExtra("EXTRAS_TYPE", 1);
        } else if (Arrays.asList(Arrays.copyOf(AudioPreviewFragment.SUPPORTED_EXTENSIONS,
                AudioPreviewFragment.SUPPORTED_EXTENSIONS.length)).contains(fileExtensionUpperCase)) {
            result = new Intent(baseContext, PreviewActivity.class);
            result.putExtra("EXTRAS_TYPE", 2);
        } else if (Arrays.asList(Arrays.copyOf(PdfPreviewFragment.DOCUMENT_EXTENSIONS,
                PdfPreviewFragment.DOCUMENT_EXTENSIONS.length)).contains(fileExtensionUpperCase)) {
            result = new Intent(baseContext, PreviewActivity.class);
            result.putExtra("EXTRAS_TYPE", 4);
            // Only documents also carry the upper-cased extension itself.
            result.putExtra("EXTENSION", fileExtensionUpperCase);
            result.putExtra("EXTRAS_INTERNAL_NAME", virtualFile.getInternalName());
        } else {
            result = new Intent(baseContext, PreviewActivity.class);
            result.putExtra("EXTRAS_TYPE", 5);
        }

        // The URI path is stableFilesUri followed by share id, parent id, internal name and public
        // name; appendPath encodes each segment, so a name containing a slash stays one segment.
        final Uri fileUri = ProviderContract.FilesUris.stableFilesUri
                .buildUpon()
                .appendPath(virtualFile.getShareId())
                .appendPath(virtualFile.getParentId())
                .appendPath(virtualFile.getInternalName())
                .appendPath(virtualFile.getPublicName())
                .build();

        // These extras are added on every branch, so each target activity gets the same file
        // identity, ordering and writability information.
        result.putExtra("EXTRAS_FILE_URI", fileUri.toString());
        result.putExtra("EXTRAS_FILE_NAME", virtualFile.getPublicName());
        result.putExtra("EXTRAS_INTERNAL_NAME", virtualFile.getInternalName());
        result.putExtra("EXTRAS_FILE_LAST_WRITE_TIME", Long.valueOf(virtualFile.getLastWriteTime()));

        result.putExtra("EXTRAS_CLEAN_UP", true);
        result.putExtra("EXTRAS_ORDER_BY", orderBy);
        result.putExtra("EXTRAS_PARENT_ID", virtualFile.getParentId());
        result.putExtra("EXTRAS_SHARE_ID", virtualFile.getShareId());
        result.putExtra("EXTRA_IS_WRITABLE", isWritable);

        return result;
    }
}
