package app.ui.files

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.fenrilix.procloud.R

/**
 * Popup telling the user that saving the profile failed; the overlay or the OK button closes it.
 */
class ProfileErrorFragment(private val errorTitle: String, private val errorMessage: String) : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_profile_error_popup, container, false)
        view.findViewById<TextView>(R.id.errorTitleTextView).text = errorTitle
        view.findViewById<TextView>(R.id.errorMessageTextView).text = errorMessage
        // The popup was added with addToBackStack, so popping removes it.
        val close = View.OnClickListener { parentFragmentManager.popBackStack() }
        view.findViewById<View>(R.id.overlayConstraintLayout).setOnClickListener(close)
        view.findViewById<View>(R.id.okButton).setOnClickListener(close)
        return view
    }
}
