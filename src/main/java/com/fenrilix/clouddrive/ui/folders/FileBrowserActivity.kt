package com.fenrilix.clouddrive.ui.folders

import android.os.Build
import android.os.Bundle
import android.view.View
import app.ui.BaseActivity
import com.fenrilix.procloud.R

/**
 * The main screen: the shares and folders of the signed-in user.
 */
class FileBrowserActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // As on the other screens, the status bar is set up before BaseActivity adjusts it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = getColor(R.color.white)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        super.onCreate(savedInstanceState)
    }

    companion object {
        /** While set, single-share syncs pushed by the server are ignored. */
        @JvmField
        @Volatile
        var shareSyncBlocked = false
    }
}
