package app.ui.files

import android.view.View
import android.widget.AdapterView

/**
 * A tap on a row of the period list hands its position (index into
 * keep_downloaded_files_options_array) to the fragment's host.
 */
class KeepDownloadedFilesItemClickListener(private val fragment: KeepDownloadedFilesFragment) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Nothing happens once the fragment has been detached and dropped its host.
        fragment.listener?.onOptionSelected(position)
    }
}
