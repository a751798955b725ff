/*
 * Returns a new Uri equal to the given one plus one path segment, which Uri.Builder encodes before
 * appending.
 */
package app.filedb;

import android.net.Uri;

public final class UriUtils {

    public static Uri appendPath(Uri uri,String path){
        return uri.buildUpon().appendPath(path).build();
    }

}
