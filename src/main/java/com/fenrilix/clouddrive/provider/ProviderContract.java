/*
 * Holds the content URIs that clients use to reach CloudDriveProvider, all under the authority its
 * UriMatcher registers.
 */
package com.fenrilix.clouddrive.provider;

import android.net.Uri;

import app.filedb.UriUtils;

public final class ProviderContract {

    public static final Uri baseUri = Uri.parse("content://com.fenrilix.procloud.provider");

    public static final class FilesUris {
        public static final Uri filesUri = UriUtils.appendPath(baseUri, "files");
        /**
         * filesUri and filesUriAlt both point at the files path, which matches code 3. One
         * appended segment reaches the single-file code 4.
         */
        public static final Uri filesUriAlt = UriUtils.appendPath(baseUri, "files");
        /**
         * files_stable is matched only with four more segments (code 8), so the bare URI is
         * unknown to the provider.
         */
        public static final Uri stableFilesUri = UriUtils.appendPath(baseUri, "files_stable");

    }

    public static final class SharesUris {
        public static final Uri uri = UriUtils.appendPath(baseUri, "shares");
    }

    public static final class DownloadsUris {
        /**
         * The downloads path is backed by the upload_queue table.
         */
        public static final Uri uri = UriUtils.appendPath(baseUri, "downloads");
    }

    public static final class TempUris {
        public static final Uri uri = UriUtils.appendPath(baseUri, "temp");
    }

}
