/*
 * Shows a rename form for one file entry, pre-filled from the fragment arguments with the part
 * before the first dot selected. submitRename trims the input and checks it in a fixed order: not
 * empty, no leading dot, device online, changed from the original, and not already used in the
 * same parent folder. The first check that fails shows its message and stops. When all pass, it
 * disables the inputs, writes the new public name into the stored entry and hands a RenameRunnable
 * to TaskExecutor. The reply arrives as a FailureHolder on the main bus, re-enables the inputs and
 * reports to the host through OnRenameListener.
 */
package app.fileoptions

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.squareup.otto.Subscribe
import events.SingleRequest
import app.events.model.FailureHolder
import app.filedb.FileStore2
import app.model.sync.FileEntry
import app.events.dispatch.TaskExecutor
import com.airbnb.lottie.LottieAnimationView
import com.fenrilix.clouddrive.provider.ProviderContract
import com.fenrilix.clouddrive.service.ServiceGlobals
import com.fenrilix.procloud.R

class RenameFragment : Fragment() {

    private lateinit var renameEditText: EditText
    private lateinit var saveTextView: TextView
    private lateinit var errorMessageTextView: TextView
    private lateinit var progressBar: LottieAnimationView


    /**
     * Saved under "EXTRA_LOADING_IN_PROGRESS" so that a rename still pending when the fragment is
     * re-created leaves the form disabled.
     */
    private var loadingInProgress: Boolean = false
    /**
     * Set to the host context in onAttach and cleared in onDetach, so every call through it checks
     * for null first.
     */
    @JvmField var listener: OnRenameListener? = null
    private var originalFileName: String? = null
    private val cloudService = ServiceGlobals.mainBus


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_rename, container, false)

        renameEditText = view.findViewById(R.id.renameEditText)
        saveTextView = view.findViewById(R.id.saveTextView)
        errorMessageTextView = view.findViewById(R.id.errorMessageTextView)
        progressBar = view.findViewById(R.id.progressBar)

        val cancelTextView: Button = view.findViewById(R.id.cancelButton)


        // Defaults to an empty string when the argument is missing, which gives an empty field and
        // an empty selection.
        originalFileName = requireArguments().getString("EXTRAS_FILE_NAME", "")

        // On re-creation only the loading flag is read; the field's text and selection are not
        // reset from the arguments here.
        if (savedInstanceState != null) {
            loadingInProgress = savedInstanceState.getBoolean(
                    "EXTRA_LOADING_IN_PROGRESS", false)

        } else {

            renameEditText.setText(originalFileName)

            val nameEndIndex: Int

            // The selection ends at the first dot, so "report.final.pdf" selects "report" (0 to 6)
            // and "notes" selects all 5 characters.
            if (originalFileName!!.contains(".")) {
                nameEndIndex = originalFileName!!.indexOf(".")
            } else {
                nameEndIndex = originalFileName!!.length
            }

            // A failed selection is logged and skipped, so view creation still completes.
            try {
                renameEditText.setSelection(0, nameEndIndex)
            } catch (e: IndexOutOfBoundsException) {
                e.printStackTrace()
            }

            if (renameEditText.requestFocus()) {
                val imm = activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(renameEditText, InputMethodManager.SHOW_FORCED)
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
            }
        }


        // Runs on both paths, so a pending rename restored from state keeps the inputs disabled
        // and the progress animation visible.
        setInputsEnabled(!loadingInProgress)

        // Paired with unregister in onDestroyView, so bus responses reach this fragment only while
        // its view exists.
        cloudService.register(this)

        renameEditText.setOnEditorActionListener(DoneEditorActionListener(this))
        // The integer passed is 0 for the save view and 1 for the cancel button.
        saveTextView.setOnClickListener(ActionClickListener(this, 0))
        cancelTextView.setOnClickListener(ActionClickListener(
                this, 1))

        // The text was already set above, so these filters apply only to later edits; the length
        // filter caps the name at 255 characters.
        renameEditText.filters = kotlin.arrayOf(FileNameInputFilter.instance, InputFilter.LengthFilter(255))




        return view
    }

    /**
     * Only the last branch changes state, by setting the loading flag, disabling the inputs and
     * starting the rename; every other branch just shows an error or notifies the listener.
     */
    fun submitRename() {

        val obj = renameEditText.text

        var st = 0
        var en = obj.length - 1
        var chunkStarted = false

        // Trims characters up to and including the space from both ends
        while (st <= en) {
            // The loop reads from the front until a non-space is found and from the back after
            // that. For example, "  a.txt " stops st at 2, moves en from 7 to 6 and yields
            // "a.txt". An empty or all-space input leaves st past en, which gives an empty string.
            val charAtPos = obj[if (!chunkStarted) st else en]

            // True for the space and for every control character, that is, any char at or below
            // 0x20.
            val validChar = charAtPos.compareTo(0x20.toChar()) <= 0

            if (!chunkStarted) {
                if (!validChar) {
                    chunkStarted = true
                } else {
                    st++
                }
            } else {
                if (validChar) {
                    en--
                } else {
                    break
                }
            }
        }

        val newFileName = obj.subSequence(st, en + 1).toString()
        val parentId = requireArguments().getString("EXTRAS_PARENT_ID")


        if (TextUtils.isEmpty(newFileName)) {

            renameEditText.error = getString(R.string.cannot_be_empty)
            errorMessageTextView.visibility = View.GONE

        } else if (newFileName.indexOf(".") == 0) {

            // A name that starts with a dot, such as ".txt", gets the same message as an empty
            // one.
            renameEditText.error = getString(R.string.cannot_be_empty)
            errorMessageTextView.visibility = View.GONE

        } else {

            val connMgr = activity!!
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connMgr.activeNetworkInfo

            // When there is no active network, or it is not connected, the offline message is
            // shown instead.
            if (networkInfo == null || !networkInfo.isConnected) {

                errorMessageTextView.visibility = View.VISIBLE
                errorMessageTextView.setText(R.string.can_t_rename_while_offline)

            } else if (newFileName == originalFileName) {

                // The comparison uses the trimmed text, so adding only outer spaces to the
                // original name counts as unchanged.
                if (listener != null) {
                    listener!!.onRenameSkipped()
                }

            } else {
                val contentResolver = requireActivity().contentResolver


                val parentIdColumnName = "parent_id"
                val publicNameColumn = "public_name"
                // Looks for any row in the same parent folder whose public name equals the trimmed
                // input; only the row count matters, so a single column is projected.
                val projection = arrayOf(parentIdColumnName)
                val selection = "$parentIdColumnName=? and $publicNameColumn=?"
                // EXTRAS_PARENT_ID must be present in the arguments, or this line throws.
                val selectionArgs = arrayOf(parentId!!, newFileName)
                val sortOrder: String? = null

                val cur = contentResolver.query(
                        ProviderContract.FilesUris.filesUri.buildUpon().build(),
                        projection, selection, selectionArgs, sortOrder)

                val hasEntriesInCurrentFolder = cur != null && cur.count > 0
                // The cursor is closed before branching, and a null cursor counts as no match.
                cur?.close()

                if (hasEntriesInCurrentFolder) {

                    renameEditText.error = java.lang.String.format(getString(R.string.the_name_file_is_already_taken_please_choose_a_different_name),
                            newFileName)
                    errorMessageTextView.visibility = View.GONE

                } else {

                    errorMessageTextView.visibility = View.GONE

                    // Set before the request starts, so a re-creation during the wait restores the
                    // disabled state.
                    loadingInProgress = true
                    setInputsEnabled(false)


                    val fileInternalName = requireArguments().getString("EXTRAS_INTERNAL_NAME")
                    // EXTRAS_INTERNAL_NAME must be present in the arguments; the stored entry is
                    // looked up by that name.
                    val file: FileEntry? = FileStore2.instance.findByInternalName(requireActivity(),
                            fileInternalName!!)

                    if (file != null) {
                        // The new name is written into the entry object before the entry is handed
                        // to RenameRunnable.
                        file.publicName = newFileName
                        TaskExecutor.execute(RenameRunnable(file))
                    } else {
                        // When no stored entry exists, the response handler runs at once: it
                        // re-enables the inputs and shows the failure toast.
                        onRenameVirtualFileResponse(FailureHolder(IllegalStateException("no entry $fileInternalName")))
                    }
                }
            }
        }
    }

    /**
     * This posts a SingleRequest carrying the edited entry and the value 1 on the sync bus.
     */
    private class RenameRunnable internal constructor(internal var file: FileEntry?) : Runnable {

        override fun run() {
            ServiceGlobals.syncBus
                    .post(SingleRequest(file!!, 1))
        }
    }

    /**
     * The progress animation is visible exactly while the inputs are disabled; the cancel button
     * is not touched, so it stays usable during a rename.
     */
    private fun setInputsEnabled(enabled: Boolean) {
        renameEditText.isEnabled = enabled
        saveTextView.isEnabled = enabled
        progressBar.visibility = if (enabled) View.INVISIBLE else View.VISIBLE
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The host must implement OnRenameListener; any other context fails attachment with a
            // ClassCastException that names it.
            listener = context as OnRenameListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement OnRenameFragmentListener")
        }

    }

    override fun onDestroyView() {
        cloudService.unregister(this)
        super.onDestroyView()
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("EXTRA_LOADING_IN_PROGRESS", loadingInProgress)
    }

    @Subscribe
    fun onRenameVirtualFileResponse(response: FailureHolder) {

        setInputsEnabled(true)

        loadingInProgress = false

        if (response.throwable != null) {

            Toast.makeText(activity, R.string.renaming_failed_try_again, Toast.LENGTH_LONG).show()

        } else if (listener != null) {
            listener!!.onRenameSucceeded()
        }
    }


    /**
     * onRenameSucceeded follows a response without a throwable; onRenameSkipped follows a submit
     * whose trimmed name equals the original.
     */
    interface OnRenameListener {
        fun onRenameSucceeded()

        fun onRenameSkipped()
    }

    companion object {
        const val DEFAULT_FLAG = 0
    }
}
