package app.ui

/**
 * The row views bound for transfer progress; dropped when the list's rows are replaced.
 */
class ViewCache {
    fun clear() {
        TransferProgress.instance.clear()
    }

    companion object {
        @JvmField
        val instance = ViewCache()
    }
}
