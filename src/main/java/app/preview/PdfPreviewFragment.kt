/*
 * Shows a document preview, choosing between two paths by extension. For "PDF" it hands the
 * content URI from the arguments to a DispatchRunnable on a new background HandlerThread. For any
 * other extension it checks connectivity, looks up the stored entry by internal name and runs
 * PdfConvertTask, which posts a conversion request on the sync bus. The converted bytes come back
 * as a ByteResult on the main bus, which this fragment listens to only between onResume and
 * onPause. Those bytes go to another DispatchRunnable on its own thread. The hosting context must
 * implement PdfPreviewListener, which hears about a missing connection, a failed conversion or a
 * failed load.
 */
package app.preview

import com.squareup.otto.Subscribe

import android.content.Context
import android.graphics.pdf.PdfRenderer
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.dispatch.DispatchRunnable
import app.events.dispatch.TaskExecutor
import app.events.model.ByteResult
import events.SingleRequest
import app.filedb.FileStore2
import app.model.sync.FileEntry
import com.airbnb.lottie.LottieAnimationView
import com.fenrilix.clouddrive.service.ServiceGlobals
import com.fenrilix.procloud.R

class PdfPreviewFragment(filePath: String? = null, fileExtension: String? = null) : Fragment() {
    // A fragment recreated by the framework has only its arguments, which PreviewActivity set.
    private val filePath by lazy { filePath ?: arguments?.getString("EXTRAS_INTERNAL_NAME") }
    private val fileExtension by lazy { fileExtension ?: arguments?.getString("EXTENSION") }

    @JvmField
    var listener: PdfPreviewListener? = null
    /**
     * Set in onCreateView; reading it or animationView before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var recyclerView: RecyclerView
    lateinit var animationView: LottieAnimationView

    /**
     * Both this and renderer start null and are closed in onDestroy through safe calls, so either
     * may stay unset.
     */
    var fileDescriptor: ParcelFileDescriptor? = null
    @JvmField
    var renderer: PdfRenderer? = null

    companion object {
        /**
         * Matching in onCreateView is exact and case-sensitive against these upper-case entries. Index 0
         * ("PDF") selects the direct-render branch.
         */
        @JvmField
        val DOCUMENT_EXTENSIONS = arrayOf("PDF", "ONE", "PPT", "POT", "PPS", "PPTX", "POTX", "PPSX", "ODP", "PPTM", "RTF", "HTM", "HTML",
                "MHTML", "TXT", "DOC", "DOX", "XML", "FLATOPC", "ODT", "OOXML", "ODS", "CSV", "SPREADSHEETML", "XLS", "XLSM", "XLSX", "XLSB", "CCITT",
                "EMF", "EXIF", "ICON", "ICO", "MEMORYBMP", "MEMORYUNPACKED", "TIFF", "TIF", "WMF", "DOCX", "VDW", "VDX", "VSD", "VSDX", "VSS", "VST", "VSX", "VTX")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            // A host that does not implement PdfPreviewListener fails the cast here and is
            // rethrown with a message naming the host.
            listener = context as PdfPreviewListener?
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement PDFPreviewFragmentListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_pdf_preview, container, false)

        animationView = view.findViewById(R.id.animationView)
        recyclerView = view.findViewById(R.id.recyclerView)

        // With no extension, nothing is loaded and the view keeps its layout defaults.
        if (fileExtension != null) {
            when (fileExtension) {
                // Only "PDF" is tested; every other value, including one missing from
                // DOCUMENT_EXTENSIONS, takes the conversion branch.
                DOCUMENT_EXTENSIONS[0] -> {
                    val uri =  Uri.parse(requireArguments().getString("EXTRAS_FILE_URI"))

                    if(uri != null) {
                        animationView.visibility = View.VISIBLE

                        // The URI is read on this thread's looper, so the file work stays off the
                        // main thread.
                        val fileHandlerThread = HandlerThread("FileFromContentURIThread")
                        fileHandlerThread.start()

                        val fileHandler = Handler(fileHandlerThread.looper)
                        fileHandler.post(DispatchRunnable(this, uri))
                    }
                } else -> {
                    val fileName = filePath
                    // Without an internal name, the conversion branch does nothing at all.
                    if (fileName != null) {
                        val connectivityManager = requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        val isConnected = connectivityManager.activeNetworkInfo
                        // A null activeNetworkInfo means there is no active network; in that case,
                        // as with a disconnected one, only onNoConnection is called and the
                        // animation stays hidden.
                        if (isConnected == null || !isConnected.isConnected) {
                            listener?.onNoConnection()
                        } else {
                            animationView.visibility = View.VISIBLE
                            // A name with no stored entry has nothing to convert: it fails at once.
                            val file = FileStore2.instance.findByInternalName(requireActivity(), fileName)
                            // PdfConvertTask only posts the request, and the result arrives later
                            // through onConvertVirtualFileResponse.
                            if (file != null) TaskExecutor.execute(PdfConvertTask(file)) else listener?.onLoadFailed()
                        }
                    }
                }
            }
        }

        return view
    }

    override fun onDestroy() {
        // The renderer is closed before the descriptor it reads from.
        renderer?.close()
        fileDescriptor?.close()

        super.onDestroy()
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onPause() {
        // While paused the fragment is off the bus, so a ByteResult posted then is not delivered
        // here.
        ServiceGlobals.mainBus.unregister(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        ServiceGlobals.mainBus.register(this)
    }

    interface PdfPreviewListener {
        fun onNoConnection()
        fun onConversionError()
        fun onLoadFailed()
    }

    @Subscribe
    fun onConvertVirtualFileResponse(response: ByteResult) {
        val data = response.data
        if(data != null) {
            val fileHandlerThread = HandlerThread("FileFromContentURIThread")
            fileHandlerThread.start()

            val fileHandler = Handler(fileHandlerThread.looper)
            fileHandler.post(DispatchRunnable(this, data))
        }

        // Data and exception are checked independently; a response carrying both starts rendering
        // and also reports a conversion error.
        if(response.exception != null) {
            listener?.onConversionError()
        }
    }

    class PdfConvertTask(var file: FileEntry?): Runnable {

        override fun run() {
            // A null file throws NullPointerException here, on the executor's thread.
            ServiceGlobals.syncBus.post(SingleRequest(file!!, 5))
        }
    }
}
