/*
 * Packs many small callbacks into one Runnable type. Each constructor fixes an integer kind, a
 * target object and an argument, and run() switches on that kind to cast both back and perform one
 * action. The three fields are set once and never changed, so the kind must match the stored
 * types, or the casts in run() throw ClassCastException. The kinds finish a scheduled job, fill
 * Firebase providers and deliver events, show a popup or hide the keyboard, update preview
 * fragments, and leave the loading screen. The PDF kinds write a cache file and then post a second
 * runnable to the main looper to open it.
 */
package app.dispatch

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity
import com.fenrilix.clouddrive.ui.folders.options.RenameActivity
import com.fenrilix.clouddrive.ui.login.LoadingActivity
import com.fenrilix.procloud.R

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

import com.google.firebase.events.Event
import com.google.firebase.events.EventHandler
import com.google.firebase.inject.Provider
import app.model.sync.FileEntry
import app.events.PlayerEvent
import app.base.ui.FolderListFragment
import app.base.ui.VirtualFileBaseActivity
import app.ui.files.ConfirmationPopupFragment
import app.preview.AudioPreviewFragment
import app.preview.PdfOpenRunnable
import app.preview.PdfPreviewFragment

/**
 * Anything that accepts a Runnable, such as a Handler or an executor, can run these actions, and
 * the work done is chosen entirely by which constructor built the instance.
 */
class DispatchRunnable : Runnable {
    /**
     * Set only by the constructors. Values 0 to 3 and 5 to 11 have their own branches, and 12
     * reaches the else branch.
     */
    private val kind: Int
    /**
     * Object the action works on. It is typed Any so one field serves every kind, and run() casts
     * it back according to kind.
     */
    private val target: Any
    /**
     * Second input for the action, such as job parameters, a provider, an event, a URI or raw
     * bytes. It is cast back in run() the same way as target.
     */
    private val argument: Any

    /**
     * Each branch ends with return, so one action runs per call. The casts are not checked by the
     * compiler and rely on the constructor having paired kind with the right types.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val service = this.target as JobService
                val params = this.argument as JobParameters
                // Passing false as wantsReschedule tells JobScheduler the job is done and should
                // not be retried.
                service.jobFinished(params, false)
                return
            }
            1 -> {
                val provider = target as OptionalProvider
                val newProvider: Provider<Any?> = this.argument as Provider<Any?>
                // Once delegate has been replaced below, any further call fails here.
                if (provider.delegate != EmptyProvider.instance) throw IllegalStateException("provide() can be called only once.")
                // Swap in the new provider under the lock, then notify the handler outside it
                val handler = synchronized(provider) {
                    val current = provider.handler
                    provider.handler = null
                    provider.delegate = newProvider
                    current
                }
                // Called after the synchronized block has ended, so the handler's own work does
                // not run while the provider's monitor is held.
                handler.handle(newProvider)
                return
            }
            2 -> {
                val providers = this.target as LazySet
                val newProvider: Provider<Any?> = this.argument as Provider<Any?>
                // The null test and the add share one lock, so another thread holding this lock
                // cannot change actualSet between them.
                synchronized(providers) {
                    // While actualSet is null, providers are only queued. Once it exists, each new
                    // provider is resolved at once through get() and its value is added.
                    if (providers.actualSet == null) {
                        providers.providers.add(newProvider)
                    }
                    else {
                        providers.actualSet.add(newProvider.get())
                    }
                }
                return
            }
            3 -> {
                val entry = target as Map.Entry<*, *>
                val event: Event<Any?> = this.argument as Event<Any?>
                (entry.key as EventHandler<Any?>).handle(event)
                return
            }
            5 -> {
                val activity = target as VirtualFileBaseActivity
                val confirmationText: String = this.argument as String
                // Adds a ConfirmationPopupFragment over the popup container with fades for enter,
                // exit, pop-enter and pop-exit. Because the transaction is on the back stack, the
                // back button removes the popup.
                val transaction = activity.supportFragmentManager.beginTransaction()
                transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                transaction.add(R.id.popupFragmentContainer, ConfirmationPopupFragment(confirmationText))
                transaction.addToBackStack(null)
                transaction.commit()
                return
            }
            6 -> {
                val activity = target as VirtualFileBaseActivity
                val fileEntry: FileEntry = this.argument as FileEntry
                activity.handleFileEntry(fileEntry)
                return
            }
            7 -> {
                val fragment = target as Fragment
                val activity: FileBrowserActivity = this.argument as FileBrowserActivity
                // The target must be a FolderListFragment even though the constructor accepts any
                // Fragment, otherwise ClassCastException.
                if ((fragment as FolderListFragment).isListEmpty()) {
                    // Hides the sort and filter bar when the list is empty and shows it otherwise.
                    // If rootShareListFragment or its layout is null, the safe calls skip the
                    // update.
                    activity.rootShareListFragment
                        ?.sortAndFilterConstraintLayout?.visibility = View.GONE
                }
                else {
                    activity.rootShareListFragment
                        ?.sortAndFilterConstraintLayout?.visibility = View.VISIBLE
                }
                return
            }
            8 -> {
                val activity = target as RenameActivity
                val rootView: View = this.argument as View
                // Hides the soft keyboard using the window token of the passed root view. The
                // explicit throw gives the same failure that casting a null service would give.
                val systemService: Any? = activity.getSystemService(Context.INPUT_METHOD_SERVICE)
                if (systemService == null) throw NullPointerException("null cannot be cast to non-null type android.view.inputmethod.InputMethodManager")
                val imm: InputMethodManager = systemService as InputMethodManager
                val window: IBinder = rootView.windowToken
                imm.hideSoftInputFromWindow(window, 0)
                return
            }
            9 -> {
                val fragment = target as AudioPreviewFragment
                val event: PlayerEvent = this.argument as PlayerEvent
                // Binds the event's player to the controller and shows it with timeout 0, which
                // keeps it visible until it is hidden. The progress bar is hidden even when there
                // is no controller.
                val controller = fragment.mediaController
                if (controller != null) {
                    controller.setMediaPlayer(event.player)
                    fragment.mediaController!!.show(0)
                }
                fragment.progressBar?.visibility = View.GONE
                return
            }
            10 -> {
                val fragment = target as PdfPreviewFragment
                val fileUri: Uri = this.argument as Uri
                val context: Context = fragment.requireActivity()
                // ParcelFileDescriptor.open needs a real file, so the content is copied to
                // cacheDir/temp.pdf. Both PDF kinds use this same name, so a later copy overwrites
                // an earlier one.
                val file = File(context.cacheDir, "temp.pdf")
                // Returns false if the file already exists. FileOutputStream below truncates it
                // either way.
                file.createNewFile()
                try {
                    val stream = FileOutputStream(file)
                    val input: InputStream? = context.contentResolver.openInputStream(fileUri)
                    // If the resolver gives no stream, nothing is copied and the truncated, empty
                    // file is opened below.
                    if (input != null) {
                        // Copies in 8192-byte chunks. read returns -1 at the end of the stream,
                        // and a result of 0 also ends the loop.
                        val buffer = ByteArray(8192)
                        while (true) {
                            val read = input.read(buffer)
                            if (read <= 0) {
                                break
                            }
                            stream.write(buffer, 0, read)
                        }
                        stream.flush()
                        input.close()
                    }
                    stream.close()
                } catch (e: Exception) {
                    // Any copy error only shows a toast. Execution continues and opens whatever
                    // was written.
                    Toast.makeText(fragment.requireActivity(), R.string.error_saving_to_files, Toast.LENGTH_SHORT).show()
                }
                // The descriptor is stored on the fragment, and then PdfOpenRunnable is posted to
                // the main thread with third argument 0, where the byte-array kind passes 1.
                val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                fragment.fileDescriptor = descriptor
                if (descriptor != null) {
                    Handler(Looper.getMainLooper()).post(PdfOpenRunnable(fragment, descriptor, 0))
                }
                return
            }
            11 -> {
                val fragment = target as PdfPreviewFragment
                // Same flow as kind 10, but the PDF bytes are already in memory and are written in
                // a single call.
                val fileContent: ByteArray = this.argument as ByteArray
                val context: Context = fragment.requireActivity()
                val file = File(context.cacheDir, "temp.pdf")
                file.createNewFile()
                try {
                    val stream = FileOutputStream(file)
                    stream.write(fileContent)
                    stream.flush()
                    stream.close()
                } catch (e: Exception) {
                    Toast.makeText(fragment.requireActivity(), R.string.error_saving_to_files, Toast.LENGTH_SHORT).show()
                }
                val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                fragment.fileDescriptor = descriptor
                if (descriptor != null) {
                    Handler(Looper.getMainLooper()).post(PdfOpenRunnable(fragment, descriptor, 1))
                }
                return
            }
            else -> {
                val activity = target as LoadingActivity
                val intent: Intent = this.argument as Intent
                // Finishing right after starting the next screen removes the loading activity from
                // the back stack, so Back does not return to it.
                activity.startActivity(intent)
                activity.finish()
                return
            }
        }
    }

    /**
     * Kind 0. run() treats the owner as a JobService and finishes the given job.
     */
    constructor(
        owner: JobInfoSchedulerService,
        argument: JobParameters) {
        this.kind = 0
        this.target = owner
        this.argument = argument
    }

    /**
     * Kind 1 delivers the provider to the waiting OptionalProvider, and kind 2 below delivers it
     * to a LazySet.
     */
    constructor(
        owner: OptionalProvider,
        argument: Provider<Any?>) {
        this.kind = 1
        this.target = owner
        this.argument = argument
    }

    constructor(
        owner: LazySet,
        argument: Provider<Any?>) {
        this.kind = 2
        this.target = owner
        this.argument = argument
    }

    /**
     * Kind 3. The entry's key must be an EventHandler.
     */
    constructor(
        owner: Map.Entry<*, *>,
        argument: Event<Any?>) {
        this.kind = 3
        this.target = owner
        this.argument = argument
    }

    /**
     * Kinds 5 and 6 share the owner type and differ by the argument: popup text or a file entry.
     */
    constructor(
        owner: VirtualFileBaseActivity,
        argument: String) {
        this.kind = 5
        this.target = owner
        this.argument = argument
    }

    constructor(
        owner: VirtualFileBaseActivity,
        argument: FileEntry) {
        this.kind = 6
        this.target = owner
        this.argument = argument
    }

    /**
     * Kind 7. The owner must in fact be a FolderListFragment for run() to succeed.
     */
    constructor(
        owner: Fragment,
        argument: FileBrowserActivity) {
        this.kind = 7
        this.target = owner
        this.argument = argument
    }

    constructor(
        owner: RenameActivity,
        argument: View) {
        this.kind = 8
        this.target = owner
        this.argument = argument
    }

    constructor(
        owner: AudioPreviewFragment,
        argument: PlayerEvent) {
        this.kind = 9
        this.target = owner
        this.argument = argument
    }

    /**
     * Kinds 10 and 11 both load a PDF into the fragment, from a URI or from bytes.
     */
    constructor(
        owner: PdfPreviewFragment,
        argument: Uri) {
        this.kind = 10
        this.target = owner
        this.argument = argument
    }

    constructor(
        owner: PdfPreviewFragment,
        argument: ByteArray) {
        this.kind = 11
        this.target = owner
        this.argument = argument
    }

    /**
     * Kind 12, handled by the else branch in run().
     */
    constructor(
        owner: LoadingActivity,
        argument: Intent) {
        this.kind = 12
        this.target = owner
        this.argument = argument
    }
}
