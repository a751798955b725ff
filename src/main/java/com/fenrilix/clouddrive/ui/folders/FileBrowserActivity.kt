package com.fenrilix.clouddrive.ui.folders

import app.ui.BaseActivity

/**
 * The main screen: the shares and folders of the signed-in user.
 */
class FileBrowserActivity : BaseActivity() {

    companion object {
        /** While set, single-share syncs pushed by the server are ignored. */
        @JvmField
        @Volatile
        var shareSyncBlocked = false
    }
}
