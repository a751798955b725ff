/*
 * Shows a popup that lets the user pick where a profile picture comes from. `onAttach` takes the
 * host activity as the listener and `onDetach` clears it again. `onCreateView` gives each row its
 * own `ConfirmClickListener` with a distinct index from 0 to 4. The remove row appears and gets a
 * listener only when the constructor argument asked for it.
 */
package app.base.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.fenrilix.procloud.R

class ProfilePictureSourceFragment() : Fragment() {

    // Kept in the arguments, so the fragment that a restore makes again has it too.
    constructor(showRemoveOption: Boolean) : this() {
        arguments = Bundle().apply { putBoolean("showRemoveOption", showRemoveOption) }
    }
    /**
     * This is read from the arguments on every access. If the fragment was built without
     * arguments, `requireArguments` throws.
     */
    private val showRemoveOption get() = requireArguments().getBoolean("showRemoveOption")

    /**
     * This is exposed as a plain field for Java callers. It is set during attach and is null again
     * after detach.
     */
    @JvmField var listener: SelectMediaSourceFragmentListener? = null
    private lateinit var removePictureTextView: TextView

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The cast is to the host activity, not to the given context. A host that does not
            // implement the interface fails at attach with a message naming it.
            listener = activity as SelectMediaSourceFragmentListener
        } catch (e: ClassCastException) {
            throw ClassCastException("${activity} must implement SelectMediaSourceFragmentListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_profile_picture_source_popup, container, false)
        // The index tells the shared listener class which row was tapped, including the overlay
        // behind the popup.
        view.findViewById<View>(R.id.overlayConstraintLayout).setOnClickListener(ConfirmClickListener(this, 0))
        view.findViewById<TextView>(R.id.takePictureTextView).setOnClickListener(ConfirmClickListener(this, 1))
        view.findViewById<TextView>(R.id.uploadPictureTextView).setOnClickListener(ConfirmClickListener(this, 2))
        removePictureTextView = view.findViewById(R.id.removePictureTextView)
        if (showRemoveOption) {
            removePictureTextView.visibility = View.VISIBLE
            removePictureTextView.setOnClickListener(ConfirmClickListener(this, 3))
        } else {
            removePictureTextView.visibility = View.GONE
        }
        view.findViewById<ConstraintLayout>(R.id.cancelConstraintLayout).setOnClickListener(ConfirmClickListener(this, 4))
        return view
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    /**
     * Extending `DismissListener` means the host also has to handle dismissal of the popup.
     */
    interface SelectMediaSourceFragmentListener : DismissListener {
        fun onUploadPicture()
        fun onTakePicture()
        fun onRemovePicture()
    }
}
