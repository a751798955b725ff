/*
 * Shows a list of choices loaded from a string-array resource, with a check mark on the currently
 * selected one. The host context becomes the listener at attach and is cleared at detach. Taps on
 * rows go to `KeepDownloadedFilesItemClickListener`. The nested adapter styles each row by its
 * position, giving the list rounded ends and separators.
 */
package app.ui.files

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import app.base.ui.DismissListener
import com.fenrilix.procloud.R
import resources.ResourceCompatUtils

class KeepDownloadedFilesFragment() : Fragment() {

  // Kept in the arguments, so the fragment that a restore makes again has them too.
  constructor(arrayResId: Int, selectedIndex: Int) : this() {
    arguments = Bundle().apply { putInt("arrayResId", arrayResId); putInt("selectedIndex", selectedIndex) }
  }
  /**
   * Both values are read from the arguments on every access, so they survive a restore.
   */
  private val arrayResId get() = requireArguments().getInt("arrayResId")
  private val selectedIndex get() = requireArguments().getInt("selectedIndex")

  private lateinit var keepDownloadedFilesListView: ListView
  /**
   * This is set from the context in `onAttach` and is null again after `onDetach`.
   */
  var listener: KeepDownloadedFilesFragmentListener? = null

  override fun onAttach(context: Context) {
    super.onAttach(context)
    try {
      // A host that does not implement the listener fails here at attach rather than later on a
      // click.
      listener = context as KeepDownloadedFilesFragmentListener
    } catch (e: ClassCastException) {
      throw ClassCastException("${context} must implement KeepDownloadedFilesFragmentListener")
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val view = inflater.inflate(R.layout.fragment_keep_downloaded_files, container, false)
    // A resource id of zero or below throws `IllegalStateException` before any view is set up.
    if (arrayResId <= 0) {
      error("Wrong array string resource in Spinner activity")
    }
    // The array is read twice: once for the items and once for its size. The size lets the adapter
    // spot the last row.
    val adapter = KeepFilesAdapter(context = requireActivity(), strings = resources.getStringArray(arrayResId), checkedPosition = selectedIndex, count = resources.getStringArray(arrayResId).size)
    keepDownloadedFilesListView = view.findViewById(R.id.keepDownloadedFilesListView)
    // `setPadding` takes pixels. With `clipToPadding` off, rows scroll into the padded area
    // instead of being cut off at it.
    keepDownloadedFilesListView.setPadding(0, 24, 0, 24)
    keepDownloadedFilesListView.clipToPadding = false
    keepDownloadedFilesListView.adapter = adapter
    keepDownloadedFilesListView.onItemClickListener = KeepDownloadedFilesItemClickListener(this)
    return view
  }

  override fun onDetach() {
    listener = null
    super.onDetach()
  }

  interface KeepDownloadedFilesFragmentListener : DismissListener {
    fun onOptionSelected(position: Int)
  }

  /**
   * The layout id 0 given to `ArrayAdapter` is never inflated, because `getView` is overridden and
   * inflates its own row layout.
   */
  class KeepFilesAdapter(context: Context, strings: Array<String>, private val checkedPosition: Int, private val count: Int) : ArrayAdapter<String>(context, 0, strings) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
      var view = convertView
      // A recycled view is reused. Its background, separator and check mark are all set again
      // below, so nothing carries over from the row it showed before.
      if (view == null) {
        view = LayoutInflater.from(context).inflate(R.layout.keep_downloaded_files_item, parent, false)
      }
      val str = getItem(position)
      val containerConstraintLayout = view?.findViewById<ConstraintLayout>(R.id.containerConstraintLayout)
      val separatorLineView = view?.findViewById<View>(R.id.separatorLineView)
      // The first row gets rounded top corners, the last row rounded bottom corners and no separator.
      when {
        position == 0 -> {
          containerConstraintLayout?.background = ResourceCompatUtils.getDrawable(context, R.drawable.rounded_top_view)
          separatorLineView?.visibility = View.VISIBLE
        }
        // Row 0 is caught first, so this branch covers the middle rows. With four items, row 0 is
        // rounded top, rows 1 and 2 are white, and row 3 is rounded bottom. With a single item,
        // row 0 takes the first branch.
        position in 0 until count - 1 -> {
          containerConstraintLayout?.background = ResourceCompatUtils.getDrawable(context, R.color.white)
          separatorLineView?.visibility = View.VISIBLE
        }
        position == count - 1 -> {
          containerConstraintLayout?.background = ResourceCompatUtils.getDrawable(context, R.drawable.rounded_bottom_view)
          separatorLineView?.visibility = View.GONE
        }
      }
      (view?.findViewById<View>(R.id.periodTextView) as TextView).text = str
      // Only the row equal to `checkedPosition` shows the check. An index outside the list leaves
      // every row unchecked.
      view.findViewById<View>(R.id.checkImageView).visibility = if (position == checkedPosition) {
        View.VISIBLE
      } else {
        View.GONE
      }
      return view
    }
  }
}
