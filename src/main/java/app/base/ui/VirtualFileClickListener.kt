/*
 * Handles clicks on share list rows. The `FileEntry` is read from the clicked view's tag and an
 * event is posted on the adapter's `shareManager`: a click event for type 0, and a sync event for
 * any other type.
 */
package app.base.ui

import android.view.View
import app.events.FileClickEvent
import app.events.FileSyncEvent
import app.model.sync.FileEntry

class VirtualFileClickListener(private val adapter: ShareListAdapter, private val type: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (type) {
            0 -> {
                adapter.shareManager.post(FileClickEvent(view.tag as FileEntry))
            }
            else -> {
                val shareId = (view.tag as FileEntry).shareId
                val publicName = (view.tag as FileEntry).publicName
                val sync = (view.tag as FileEntry).sync
                // When the share id or public name is missing, the sync click is dropped without
                // an event.
                if (shareId != null && publicName != null) {
                    adapter.shareManager.post(FileSyncEvent(shareId, publicName, sync))
                }
            }
        }
    }
}
