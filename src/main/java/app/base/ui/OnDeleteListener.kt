package app.base.ui

/**
 * Host of the delete confirmation: confirming deletes the tracked file (null) or the selection
 * (true/false); onDelete closes the popup.
 */
interface OnDeleteListener {
    fun onDelete()
    fun openSelectedFiles(fromFileBrowser: Boolean?)
}
