package app.ui.files

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.base.ui.OnDeleteListener
import com.fenrilix.procloud.R

/**
 * Delete confirmation popup. The host must implement OnDeleteListener: confirming calls
 * openSelectedFiles(multiple) (true for the browser's selection, null for the tracked file), and
 * every tap closes the popup through onDelete().
 */
class ConfirmationPopupFragment(private val message: String, private val multiple: Boolean? = null) : Fragment() {

    private var listener: OnDeleteListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            listener = context as OnDeleteListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement OnDeleteListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_confirmation_popup, container, false)
        view.findViewById<TextView>(R.id.confirmationTextView).text = message
        // The overlay around the popup and the cancel button only close it.
        view.findViewById<View>(R.id.overlayConstraintLayout).setOnClickListener { listener?.onDelete() }
        view.findViewById<View>(R.id.cancelButton).setOnClickListener { listener?.onDelete() }
        view.findViewById<View>(R.id.okButton).setOnClickListener {
            val host = listener
            host?.openSelectedFiles(multiple)
            host?.onDelete()
        }
        return view
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }
}
