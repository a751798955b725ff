package app.preview.listener

import app.model.sync.FileEntry

/**
 * Host of the slide preview's thumbnail strip: a tapped, downloaded thumbnail is opened.
 */
interface PreviewListener {
    fun openFile(loadedEntry: FileEntry)
}
