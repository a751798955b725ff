package app.backup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.base.ui.DeleteCacheConfirmationFragment
import app.preview.ClickHandler
import app.settings.AppSettings
import com.fenrilix.procloud.R

/**
 * General settings page: how long downloaded copies are kept (the row opens
 * KeepDownloadedFilesFragment through ClickHandler) and deleting the downloaded copies (the row
 * opens DeleteCacheConfirmationFragment; the host activity implements its listener).
 */
class GeneralSettingsFragment : Fragment() {

    companion object {
        const val NONE = 0
    }

    /** The period list lies over this page while resumed, so its closing shows the new value. */
    private val periodListener = FragmentManager.OnBackStackChangedListener { showKeepPeriod() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        parentFragmentManager.addOnBackStackChangedListener(periodListener)
        val view = inflater.inflate(R.layout.fragment_general_settings, container, false)
        val settings = AppSettings.instance
        view.findViewById<View>(R.id.keepDownloadedFilesConstraintLayout).setOnClickListener(ClickHandler(this, settings))
        view.findViewById<View>(R.id.deleteCacheConstraintLayout).setOnClickListener {
            val transaction = parentFragmentManager.beginTransaction()
            transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
            transaction.add(R.id.popupFragmentContainer, DeleteCacheConfirmationFragment())
            transaction.addToBackStack(null)
            transaction.commit()
        }
        return view
    }

    override fun onDestroyView() {
        parentFragmentManager.removeOnBackStackChangedListener(periodListener)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        showKeepPeriod()
    }

    /** Shows the stored period; it changes while KeepDownloadedFilesFragment is on top. */
    private fun showKeepPeriod() {
        val view = view ?: return
        val options = resources.getStringArray(R.array.keep_downloaded_files_options_array)
        val index = AppSettings.instance.keepDownloadedFiles
        view.findViewById<TextView>(R.id.keepDownloadedFilesValueTextView).text =
            if (index in options.indices) options[index] else null
    }
}
