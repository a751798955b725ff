/*
 * Lets the user choose a destination folder for files shared into the app through ACTION_SEND or
 * ACTION_SEND_MULTIPLE, then imports them on a background executor. onFolderChosen first checks
 * for a stored password, then storage permission. The permission result for code 83 reads the
 * share and parent ids from the current FolderSelectFragment, collects the URIs with
 * getSharedFileUris and runs MultipleFileUploadTask. The task reports through mainBus with
 * UploadQueuedEvent or ErrorEvent, and the activity receives these only between onResume and
 * onPause. Picking an existing file instead opens a dialog offering to update that file.
 */
package com.fenrilix.clouddrive.ui.acceptfiles

import com.squareup.otto.Bus

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.snackbar.Snackbar
import com.fenrilix.clouddrive.provider.ProviderContract
import com.fenrilix.clouddrive.service.ServiceGlobals
import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity
import com.fenrilix.procloud.R
import com.squareup.otto.Subscribe
import app.events.dispatch.TaskExecutor
import app.folderselector.FolderSelectFragment
import app.folderselector.FolderSelectorBaseActivity
import app.fileimport.FileImporter
import listeners.NoOpClickListener
import listeners.SnackbarActionListener
import listeners.UpdateFileClickListener
import timber.log.Timber
import androidx.core.app.ActivityCompat
import events.FileActionEvent
import app.settings.AppSettings
import app.events.status.ImportUploadEvent
import app.upload.UploadException
import app.uploads.ErrorEvent
import uploadevents.UploadQueuedEvent
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedList
import java.util.Queue

class PickFolderActivity : FolderSelectorBaseActivity() {

    /**
     * Error snackbars in arrival order, held weakly so the queue does not keep them alive; a new
     * one is shown at once only when this queue is empty.
     */
    val pendingSnackbars: Queue<WeakReference<Snackbar>> = LinkedList()

    override fun getDefaultText(): String = getString(R.string.upload_file_to_this_folder)
    override fun getSelectFolderLabel(): Int = R.string.upload_here

    /**
     * Closes the activity whenever the base class reports that the folder list is ready.
     */
    override fun onFolderListReady() {
        finish()
    }

    override fun onSelectionConfirmed(shareId: String, parentId: String, name: String, fileName: String) {
        // The URI is filesUri followed by four segments; for example, shareId "s1", parentId "p9",
        // name "docs" and fileName "a.txt" give filesUri/s1/p9/docs/a.txt. Nothing changes until
        // the user confirms, because only UpdateFileClickListener receives this URI.
        val existingPath = ProviderContract.FilesUris.filesUri.buildUpon()
                .appendPath(shareId)
                .appendPath(parentId)
                .appendPath(name)
                .appendPath(fileName)
                .build()

        AlertDialog.Builder(this, R.style.AppTheme_AlertDialogStyle)
                .setTitle(R.string.file_update)
                .setMessage(getString(R.string.do_you_want_to_update_a_file, fileName))
                .setPositiveButton(R.string.update, UpdateFileClickListener(this, existingPath))
                .setNegativeButton(R.string.cancel, NoOpClickListener)
                .show()
    }

    override fun onFolderChosen(shareId: String, parentId: String, name: String) {
        // Without a stored password, a dialog names the app: its labelRes string when labelRes is
        // nonzero, otherwise nonLocalizedLabel.
        if (!AppSettings.instance.hasPassword()) {
            AlertDialog.Builder(this, R.style.AppTheme_AlertDialogStyle)
                    .setPositiveButton(R.string.OK, NoOpClickListener)
                    .setMessage(getString(R.string.user_is_not_validated_you_have_to_start_app_application_first,
                            applicationInfo.labelRes.takeIf { it != 0 }?.let { getString(it) } ?: applicationInfo.nonLocalizedLabel.toString()))
                    .show()
        } else {
            // When a rationale is due, an indefinite snackbar whose listener is tagged 1 appears
            // first; otherwise the request goes out directly and its result returns through
            // onRequestPermissionsResult with code 83.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Snackbar.make(mainHolder, mainHolder.resources.getText(R.string.we_need_your_permission_to_import_files), Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.OK, SnackbarActionListener(this, 1))
                        .show()
            } else {
                // 83 is the storage permission request code
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 83)
            }
        }
    }

    class SingleFileCopyTask(val context: Context, val oldFileUri: Uri, val newFileUri: Uri)
        : Runnable {
        /**
         * On success, ImportUploadEvent goes to syncBus before UploadQueuedEvent goes to mainBus;
         * on an UploadException, only an ErrorEvent is posted.
         */
        override fun run() {
            try {
                FileImporter.importSharedFile(context, oldFileUri, newFileUri)
                ServiceGlobals.syncBus.post(ImportUploadEvent())
                ServiceGlobals.mainBus.post(UploadQueuedEvent())
            } catch (e: UploadException) {
                ServiceGlobals.mainBus.post(ErrorEvent(e))
            }

        }
    }

    class MultipleFileUploadTask(
            val context: Context,
            val shareId: String,
            val parentId: String,
            val fileUris: ArrayList<Uri>) : Runnable {

        override fun run() {
            // shouldUpdateSheet turns true after any one success, and everthingGoesOK turns false
            // after any one failure. For example, with three URIs where the second fails with code
            // 2, the loop goes on, the third succeeds, and only ImportUploadEvent is posted.
            var shouldUpdateSheet = false
            var everthingGoesOK = true
            for (uri in fileUris) {
                try {
                    FileImporter.importFileFromUri(context, uri, null, shareId, parentId)
                    shouldUpdateSheet = true
                } catch (e: UploadException) {
                    ServiceGlobals.mainBus.post(ErrorEvent(e))
                    everthingGoesOK = false
                    // error type 1: no space left on device, stop importing
                    if (e.code == 1) {
                        // Code 1 skips every remaining URI, so if the first file fails this way,
                        // neither success event is posted.
                        break
                    }
                }

            }
            // don't go here if there is no space left on device
            if (everthingGoesOK) {
                // This is posted only when no URI failed, because onFileAddedToUploadQueue
                // finishes the activity, which would remove the error snackbars.
                ServiceGlobals.mainBus.post(UploadQueuedEvent())
            }

            if (shouldUpdateSheet) {
                ServiceGlobals.syncBus.post(ImportUploadEvent())
            }
        }
    }

    /**
     * Returns null rather than an empty list when nothing usable was shared, after showing a
     * dialog and logging the extras and clipData.
     */
    fun getSharedFileUris(): ArrayList<Uri>? {
        val intent = intent

        val sharedFileUris = ArrayList<Uri>()

        if (Intent.ACTION_SEND == intent.action) {
            val shareUri: Uri? = intent.getParcelableExtra(Intent.EXTRA_STREAM)
            if (null != shareUri) {
                sharedFileUris.add(shareUri)
            }
        } else if (Intent.ACTION_SEND_MULTIPLE == intent.action) {
            val imageUris: ArrayList<Uri>? = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
            if (null != imageUris) {
                // Removing a singleton null set strips every null entry, so [u1, null, u2] becomes
                // [u1, u2].
                val nullSet = Collections.singleton<Uri>(null)
                imageUris.removeAll(nullSet)
                sharedFileUris.addAll(imageUris)
            }
        }

        // Reached for any other intent action, a missing EXTRA_STREAM, or a list that held only
        // nulls.
        if (sharedFileUris.size == 0) {
            AlertDialog.Builder(this)
                    .setPositiveButton(R.string.OK, NoOpClickListener)
                    .setMessage(R.string.selected_files_cannot_be_shared)
                    .show()

            val extras = intent.extras
            if (extras != null) {
                Timber.d(extras.toString())
            }

            val clipData = intent.clipData
            if (clipData != null) {
                Timber.d(clipData.toString())
            }
            Timber.w("Uri of the files to be shared are null!")
            return null
        }

        return sharedFileUris
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.actionTextView).setText(R.string.pick_folder_or_file_for_upload)
        // The redirect runs only on first creation, not on recreation from saved state. NEW_TASK
        // together with CLEAR_TASK starts a fresh task, so Back cannot return to this picker.
        if (savedInstanceState == null && !AppSettings.instance.hasPassword()) {
            val intent = Intent(this, FileBrowserActivity::class.java ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            startActivity(intent)
            finish()
        }
    }

    @Subscribe
    fun onFileAddedToUploadQueue(event:UploadQueuedEvent) {
        Toast.makeText(this, R.string.file_was_added_to_folder, Toast.LENGTH_LONG).show()
        finish()
    }

    @Subscribe
    fun onFailedToAddFileToUploadQueue(event: ErrorEvent) {

        // Undoes the loading state set in onRequestPermissionsResult so the user can pick again.
        loadingInProgress = false
        updateButtons(false)

        val exception = event.error
        // Code 2 means the file is already queued and code 1 means no space is left; any other
        // code gives the generic message with the exception's fileName.
        var errorMessage: String? = when (exception.code) {
            2 -> getString(R.string.file_is_already_in_upload_queue)
            1 -> getString(R.string.upload_failed_no_space_left_on_device)
            else -> getString(R.string.failed_to_upload_file, exception.fileName)
        }

        val snackbar = Snackbar.make(mainHolder, errorMessage!!, Snackbar.LENGTH_INDEFINITE)
        snackbar.setAction(R.string.OK, SnackbarActionListener(this, 0))

        // Only the first pending snackbar is shown; later ones are queued behind it.
        if (pendingSnackbars.isEmpty()) {
            snackbar.show()
        }

        // Every snackbar is enqueued, including the one just shown, so the queue's head is the
        // visible one.
        pendingSnackbars.add(WeakReference(snackbar))
    }

    public override fun onResume() {
        super.onResume()
        // Registering only while resumed means bus events posted while paused never reach this
        // activity.
        ServiceGlobals.mainBus.register(this)
    }

    public override fun onPause() {
        // Unregistering before super.onPause mirrors the registration order in onResume.
        ServiceGlobals.mainBus.unregister(this)
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            83 -> {
                // Requires exactly one result, and it must be a grant; an empty array from a
                // cancelled request goes to the else branch.
                if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
                    if (fragment != null && fragment is FolderSelectFragment) {
                        val folderSelectFragment: FolderSelectFragment = fragment

                        // Throws if the fragment was created without share or parent arguments.
                        val shareId = folderSelectFragment.getShareIdArg()!!
                        val parentId = folderSelectFragment.getParentIdArg()!!

                        val sharedFileUris = getSharedFileUris()
                        if (sharedFileUris != null) {
                            loadingInProgress = true
                            updateButtons(true)

                            // The application context is passed because the task can outlive this
                            // activity.
                            TaskExecutor.execute(MultipleFileUploadTask(applicationContext, shareId, parentId, sharedFileUris))
                        }
                    }

                } else {
                    Snackbar.make(mainHolder, mainHolder.resources.getText(R.string.permission_not_granted), Snackbar.LENGTH_SHORT).show()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    companion object {
        const val DEFAULT_FLAGS = 0
    }

    @Subscribe
    fun onSearchSuggestionItemClickedEvent(event: FileActionEvent) {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        if (fragment != null) {
            // Records the current fragment before navigating; only entries that are not files open
            // a subfolder, using shareId, internalName and publicName, each of which must be
            // non-null.
            fragments.add(fragment)

            if ( !event.file.isFile ) {
                openSubFolder(event.file.shareId!!, event.file.internalName!!, event.file.publicName!!)
            }
        }
    }
}
