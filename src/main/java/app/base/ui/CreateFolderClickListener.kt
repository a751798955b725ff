/*
 * Handles the two buttons of a folder-creation screen: type 0 checks the entered name and asks the
 * activity to create the folder, and any other type closes the activity. The checks run in a fixed
 * order: resolve the parent id, trim the name, reject an empty name, require a connected network,
 * then look for a folder with the same name under that parent. Each failed check shows an error
 * and returns early, so `createFolder` is reached only when every check passes.
 */
package app.base.ui

import android.content.Context
import android.database.Cursor
import android.net.ConnectivityManager
import android.view.View
import app.filedb.FileStore2
import com.fenrilix.clouddrive.provider.ProviderContract
import com.fenrilix.clouddrive.ui.folders.CreateFolderActivity
import com.fenrilix.procloud.R

class CreateFolderClickListener(private val activity: CreateFolderActivity, private val type: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (type) {
            0 -> {
                // This is the plain parent from the intent, and it may be swapped for the share id
                // just below.
                var parentId: String? = activity.intent.getStringExtra("EXTRAS_PARENT_ID")
                // When isShareRoot is true for the parent id, the folder goes under the share id
                // instead.
                if (FileStore2.instance.isShareRoot(activity.applicationContext, activity.intent.getStringExtra("EXTRAS_PARENT_ID")!!)) {
                    parentId = activity.intent.getStringExtra("EXTRAS_SHARE_ID")
                }
                val rawName = activity.folderNameEditText.text.toString()
                // Strip leading and trailing whitespace from the entered name.
                var start = 0
                // The end index is inclusive. For an empty entry it is -1, so the loop never runs
                // and `subSequence(0, 0)` yields an empty name.
                var end = rawName.length - 1
                var startFound = false
                while (start <= end) {
                    // The loop first moves `start` forward until it finds a non-blank character,
                    // then moves `end` backward from the tail.
                    val c = rawName[if (!startFound) start else end]
                    // Any character at or below the space code counts as blank, so tabs and
                    // newlines are trimmed too. For example, "\t docs \n" gives start 2 and end 5,
                    // which yields "docs".
                    val isBlank = c.compareTo(' ') <= 0
                    if (!startFound) {
                        if (!isBlank) {
                            startFound = true
                        } else {
                            start++
                        }
                    } else if (!isBlank) {
                        break
                    } else {
                        end--
                    }
                }
                val folderName = rawName.subSequence(start, end + 1).toString()
                // An empty or all-blank name puts an error on the field, and nothing is created.
                if (folderName.isEmpty()) {
                    activity.folderNameEditText.error = activity.getString(R.string.cannot_be_empty)
                    return
                }
                // The network is checked only after the name passes, so an empty name gets the
                // field error even while offline.
                val networkInfo = (activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
                // No active network (null) and a network that is not connected both count as
                // offline. This error goes to the separate message view rather than onto the
                // field.
                if (!(networkInfo != null && networkInfo.isConnected)) {
                    activity.errorMessageTextView.visibility = View.VISIBLE
                    activity.errorMessageTextView.setText(R.string.can_t_create_folder_white_offline)
                    return
                }
                // Only whether any row exists matters here, so a single column is projected. The
                // match uses the resolved `parentId`, so a share root is checked under the share
                // id.
                val query: Cursor? = activity.applicationContext.contentResolver.query(
                        ProviderContract.FilesUris
                                .filesUriAlt.buildUpon()
                                .build(), arrayOf("parent_id"), "parent_id=? and public_name=?",
                        arrayOf(parentId!!, folderName), null)
                // A null cursor counts as no match, so creation goes ahead. The cursor is closed
                // before branching, so no return path leaves it open.
                val nameTaken = query != null && query.count > 0
                query?.close()
                if (nameTaken) {
                    // The message shows the trimmed name, not the raw entry.
                    activity.folderNameEditText.error = String.format(activity.getString(R.string.the_name_file_is_already_taken_please_choose_a_different_name), folderName)
                    return
                }
                activity.createFolder(parentId, folderName)
            }
            else -> activity.finish()
        }
    }
}
